/*
 * Plain stand-in for TapTargetView's TapTarget (a tutorial overlay's target, not rebuilt here): it
 * keeps the view and texts it is made for and accepts the styling calls under the names the app
 * calls them, drawing nothing.
 */
package com.getkeepsafe.taptargetview;

import android.graphics.drawable.Drawable;
import android.view.View;

public class b_2 {

    final View view;
    final CharSequence title;
    final CharSequence description;

    b_2(View view, CharSequence title, CharSequence description) {
        this.view = view;
        this.title = title;
        this.description = description;
    }

    /** A target for the given view. */
    public static b_2 k(View view, CharSequence title, CharSequence description) {
        return new b_2(view, title, description);
    }

    public b_2 p(int color) { return this; }
    public b_2 o(float alpha) { return this; }
    public b_2 r(int color) { return this; }
    public b_2 x(int sp) { return this; }
    public b_2 e(int sp) { return this; }
    public b_2 u(int color) { return this; }
    public b_2 g(int color) { return this; }
    public b_2 j(boolean value) { return this; }
    public b_2 b(boolean value) { return this; }
    public b_2 v(boolean value) { return this; }
    public b_2 z(boolean value) { return this; }
    public b_2 l(Drawable icon) { return this; }
    public b_2 t(int dp) { return this; }
}
