/*
 * Binds AdItem objects to grid cells. getView reuses a recycled cell when the grid offers one and
 * otherwise inflates the layout given to the constructor; AdsGridDialog builds one of these over
 * the loaded ad list.
 */
package dream.villa.cartoon.camera.MitUtils.AdsGridServiceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dream.villa.cartoon.camera.R;

import java.util.ArrayList;

/**
 * Shows each ad's icon and name in the given item layout.
 */
public class AdGridAdapter extends ArrayAdapter<AdItem> {
    /**
     * The layout must hold an ImageView with id ad_icon and a TextView with id ad_name, since
     * getView casts and fills both without checks.
     */
    private final int layout;

    public AdGridAdapter(Context context, int layout, ArrayList<AdItem> items) {
        super(context, layout, items);
        this.layout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled cell still shows its old ad until both views are overwritten below.
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        AdItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.ad_icon)).setImageBitmap(item.getIcon());
        ((TextView) view.findViewById(R.id.ad_name)).setText(item.getName());
        return view;
    }
}
