/*
 * Radio button styled as a selectable tile. Every constructor runs initializeView. That method
 * swaps the default check graphic for an empty StateListDrawable, centres the text and applies a
 * drawable resource as the background.
 */
package com.valtavo.iprovpn.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;

import com.valtavo.iprovpn.R;

public class CustomRadioButton extends AppCompatRadioButton {
    public CustomRadioButton(Context context) {
        super(context);
        initializeView(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView(context);
    }

    public CustomRadioButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeView(context);
    }

    public void initializeView(Context context) {
        // A null context skips all styling, leaving a plain AppCompatRadioButton.
        if (context != null) {
            // This will prevent showing of the default button graphics that is normally used in selecting radio button.
            setButtonDrawable(new StateListDrawable());
            setGravity(Gravity.CENTER);
            setClickable(true);
            Drawable background = ContextCompat.getDrawable(context, R.drawable.setting_selector_protocol_bg);
            // setBackground exists from API 16 onward; older versions fall back to the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                setBackground(background);
            } else {
                setBackgroundDrawable(background);
            }
        }
    }
}
