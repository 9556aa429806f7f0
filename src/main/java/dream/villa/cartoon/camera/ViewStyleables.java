package dream.villa.cartoon.camera;

/**
 * Styleables of the app's own views, declared in res/values/attrs.xml.
 */
public class ViewStyleables {
    public static class TextViewStyleable {
        public static final int[] MyTextView = R.styleable.MyTextView;
    }
}
