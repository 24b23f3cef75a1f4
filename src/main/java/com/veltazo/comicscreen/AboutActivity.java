/*
 * Builds a centered two-line screen in code, with no layout resource: the app's label in large
 * text, then the version text of the installed package.
 */
package com.veltazo.comicscreen;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The developer info screen that the settings open: the app's name and its installed version.
 */
public class AboutActivity extends AppCompatActivity {
    TextView nameView;
    TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        nameView = new TextView(this);
        // Size 20 is in sp, the default unit of setTextSize.
        nameView.setTextSize(20);
        nameView.setText(getApplicationInfo().loadLabel(getPackageManager()));

        versionView = new TextView(this);
        versionView.setText(getVersionText());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Centers both text views inside the vertical layout.
        layout.setGravity(Gravity.CENTER);
        layout.addView(nameView);
        layout.addView(versionView);
        setContentView(layout);
    }

    /** The version name and code of the app's own package, for example "1.0 (1)". */
    String getVersionText() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }
}
