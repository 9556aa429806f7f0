package dream.villa.cartoon.camera.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import dream.villa.cartoon.camera.R;

/**
 * TextView that applies the bundled Nunito Bold font.
 */
public class TextFont extends TextView {
    public TextFont(Context context) {
        super(context);
        applyFont(null);
    }

    public TextFont(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(attrs);
    }

    public TextFont(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(attrs);
    }

    private void applyFont(AttributeSet attrs) {
        // The font is set however the view is made. The styled attributes, when there are any, are
        // obtained and recycled without being read.
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/Nunito-Bold.ttf"));
        if (null != attrs) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.MyTextView);
            a.recycle();
        }
    }
}
