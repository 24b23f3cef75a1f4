/*
 * Plain stand-in for TapTargetView's TapTargetSequence (not rebuilt here): start (d) walks the
 * targets in order as if each were tapped, telling the listener of each step and of the end.
 */
package com.getkeepsafe.taptargetview;

import android.app.Activity;
import android.view.View;

public class c_2 {

    /** The sequence's listener: a step started (a), the sequence finished (b), a target was clicked (c). */
    public interface b_2 {
        void a(com.getkeepsafe.taptargetview.b_2 target);

        void b();

        void c(com.getkeepsafe.taptargetview.b_2 target, boolean longClick);
    }

    final Activity activity;
    View parent;
    com.getkeepsafe.taptargetview.b_2[] targets = new com.getkeepsafe.taptargetview.b_2[0];
    b_2 listener;

    public c_2(Activity activity) {
        this.activity = activity;
    }

    public c_2 b(View parent) {
        this.parent = parent;
        return this;
    }

    public c_2 e(com.getkeepsafe.taptargetview.b_2... targets) {
        this.targets = targets;
        return this;
    }

    public c_2 a(b_2 listener) {
        this.listener = listener;
        return this;
    }

    public void d() {
        for (com.getkeepsafe.taptargetview.b_2 target : targets) {
            if (listener != null) {
                listener.a(target);
                listener.c(target, false);
            }
        }
        if (listener != null) listener.b();
    }
}
