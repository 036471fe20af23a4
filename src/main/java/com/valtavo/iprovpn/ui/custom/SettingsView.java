package com.valtavo.iprovpn.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One tappable row of the settings list (kill switch, split tunnel, upgrade, share, terms,
 * policy): a text row that layouts fill with android:text and, optionally, android:drawableStart.
 */
public class SettingsView extends AppCompatTextView {

    /**
     * Layout inflation calls this two-argument constructor, so without it the row cannot be
     * created from XML.
     */
    public SettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
