// Stand-in for com.flask.colorpicker.OnColorSelectedListener (no registry serves that library): told each
// colour the user touches on the wheel ColorPickerView.
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
