/*
 * An image button that always reports a click as handled, whatever the superclass returns.
 */
package jp.co.ralrovia.ProRecord;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class CustomImageButton extends AppCompatImageButton {
    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean performClick() {
        // The superclass result is discarded, so true is returned even when no click listener is
        // set.
        super.performClick();
        return true;
    }
}
