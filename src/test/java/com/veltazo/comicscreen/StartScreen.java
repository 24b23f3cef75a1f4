package com.veltazo.comicscreen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): starts the launcher activity that the manifest names, or, given
 * -Dstart.file=PATH or URI, ImgActivity with ACTION_VIEW on it; prints the texts that the screen
 * shows and writes a PNG of it to -Dstart.png (target/start.png by default).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        String file = System.getProperty("start.file", "");
        Intent intent;
        if (file.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(context.getPackageName());
        } else {
            Uri uri = file.contains("://") ? Uri.parse(file) : Uri.fromFile(new File(file).getAbsoluteFile());
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, typeOf(file)).setPackage(context.getPackageName());
        }
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("No activity in the manifest answers " + intent);
        }
        String name = found.get(0).activityInfo.name;
        intent.setClassName(context, name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        if (!file.isEmpty() && new File(file).isFile()) {
            // Robolectric's native graphics set themselves up on first use, which several threads
            // at once crash: the first decode of a descriptor is made here.
            try (FileInputStream in = new FileInputStream(file)) {
                BitmapFactory.decodeFileDescriptor(in.getFD());
            }
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        // Books and thumbnails load on background threads, which post back to the main looper.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + name + (activity.isFinishing() ? " (finishing)" : ""));
        printTexts(root, "  ");

        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png"));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }

    /** The type a file manager hands over with the file, by its extension. */
    private static String typeOf(String file) {
        String ext = file.substring(file.lastIndexOf('.') + 1).toLowerCase(java.util.Locale.ROOT);
        switch (ext) {
            case "cbz": case "zip": return "application/zip";
            case "cbr": case "rar": return "application/x-rar-compressed";
            case "cb7": case "7z": return "application/x-7z-compressed";
            case "pdf": return "application/pdf";
            default: return "image/" + ext;
        }
    }
}
