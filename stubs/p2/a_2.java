// Stand-in for the colour-picker library's dialog button listener (obfuscated name p2.a_2, as ColorActivity
// and FloatButtonActivity call it; no registry serves that library): told the picked colour when the
// positive button is pressed.
package p2;

import android.content.DialogInterface;

public interface a_2 {
    void a(DialogInterface dialog, int selectedColor, Integer[] allColors);
}
