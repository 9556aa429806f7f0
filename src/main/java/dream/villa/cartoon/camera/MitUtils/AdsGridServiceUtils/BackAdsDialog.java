package dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import dream.villa.cartoon.camera.R;

/**
 * The exit dialog: the ad grid with an exit action, which closes the activity, and a way to stay.
 */
public class BackAdsDialog extends AdsGridDialog {
    public BackAdsDialog(Activity activity) {
        super(activity);
    }

    @Override
    protected AlertDialog.Builder build() {
        return super.build()
                .setTitle(R.string.exit_title)
                .setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                })
                .setNegativeButton(R.string.stay, null);
    }
}
