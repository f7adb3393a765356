// Stand-in for com.flask.colorpicker.builder.ColorPickerClickListener (no registry serves that library):
// the dialog's positive-button listener, told the picked colour when that button is pressed.
package com.flask.colorpicker.builder;

import android.content.DialogInterface;

public interface ColorPickerClickListener {
    void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
