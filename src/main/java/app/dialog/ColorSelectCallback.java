/*
 * Applies a colour chosen in ColorPickerDialog. It writes the colour into the settings dialog's
 * field, repaints the swatch, notifies the listener and refreshes the toolbar highlight.
 */
package app.dialog;

import android.widget.LinearLayout;
import app.archive.ColorPickerDialog;
import app.archive.FileUtils;

/** 컬러피커 선택 콜백 */
class ColorSelectCallback implements ColorPickerDialog.ColorChangeListener {

    final ColorPickerClickListener owner;

    ColorSelectCallback(ColorPickerClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onColorChanged(int color) {
        // Writing this field is what makes the dismiss listener save the picked colour.
        owner.displaySettings.backgroundColor = color;

        // 배경색 적용
        owner.colorView.setBackgroundColor(owner.displaySettings.backgroundColor);

        // 배경색상 변화 통보
        owner.listener.onColorChanged(owner.displaySettings.backgroundColor);

        // 바탕화면 읽기 모드 하이라이트 처리
        LinearLayout layout = owner.colorLayout;
        FileUtils.setHighlightBackground(layout, owner.displaySettings.darkMode, owner.displaySettings.backgroundColor);
    }

}
