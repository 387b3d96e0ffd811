package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for androidx.appcompat's AppCompatImageView (served only as an AAR that this Maven
 * build cannot use): the framework's ImageView.
 */
public class AppCompatImageView extends ImageView {

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
