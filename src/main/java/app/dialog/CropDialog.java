/*
 * Shows a crop selector whose starting rectangle comes from saved preferences, or from a default
 * if none is stored. The minimum crop side is a quarter of the shorter screen dimension.
 * Confirming stores a five-value array through BaseDataPrefs.setInappMenuRect: a marker of 1
 * followed by the first four values from getCroppedImageRectF. onCreate sets the content view
 * before setupConfirmButton, because that method looks up the button in it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.veltazo.comicscreen.R;
import com.veltazo.widget.ImageFAButton;

import app.archive.FileUtils;
import app.prefs.BaseDataPrefs;
import app.prefs.SettingsStore;
import app.prefs2.PageSize;

public class CropDialog extends Dialog {

    CropImageView cropView;
    BaseDataPrefs cropPrefs;

    public CropDialog(Context context) {
        super(context);
    }

    public void setupConfirmButton() {
        ImageFAButton confirmButton = findViewById(R.id.fab_confirm_crop);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored as the first element; onCreate reads a non-zero first value as meaning a
                // rectangle was saved.
                float x0 = 1.0f;
                float[] values = cropView.getCroppedImageRectF();
                // Only the first four crop values are saved; values[4] and values[5] are only
                // logged.
                float[] rect = new float[]{x0, values[0], values[1], values[2], values[3]};
                Log.d("debug float x", String.valueOf(values[0]));
                Log.d("debug float y", String.valueOf(values[1]));
                Log.d("debug float width", String.valueOf(values[2]));
                Log.d("debug float height", String.valueOf(values[3]));
                Log.d("debug crop_width", String.valueOf(values[4]));
                Log.d("debug crop_height", String.valueOf(values[5]));
                cropPrefs.setInappMenuRect(rect);
                // Closes the dialog once the rectangle is saved.
                cancel();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsStore settingsStore = new SettingsStore(getContext());
        int theme = FileUtils.getThemeDialogStyle(getContext(), settingsStore.getSystemTheme());
        // The dialog theme is applied to the context before the layout is inflated.
        getContext().setTheme(theme);
        setContentView(R.layout.crop_layout);
        cropView = findViewById(R.id.CropImageView);
        cropView.setGuidelines(2);
        cropPrefs = new BaseDataPrefs(getContext());
        float[] prefs = cropPrefs.getInappMenuRect();
        // the first value is 1 once a rect has been saved
        if (prefs[0] == 0f) {
            cropView.setInitRect(new RectF(0.1f, 0.0f, 0.8f, 0.3f));
            //value_x, value_y, value_width, value_height
        } else {
            cropView.setInitRect(new RectF(prefs[1], prefs[2], prefs[3], prefs[4]));
            //value_x, value_y, value_width, value_height
        }
        final PageSize pageSize = FileUtils.getScreenSize(getContext());
        // On a 1080x2400 screen, the minimum crop length is 1080 / 4 = 270 px.
        int roundedSize = Math.min(pageSize.getHeight(), pageSize.getWidth()) / 4;
        cropView.setMinCropLength((int) roundedSize);
        cropView.m();
        setupConfirmButton();
    }
}
