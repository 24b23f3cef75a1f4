/*
 * Floating action button that adds nothing to the Material base class beyond exposing its
 * layout-inflation constructor.
 */
package com.veltazo.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ImageFAButton extends FloatingActionButton {

    public ImageFAButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
