// Stand-in for the colour observer of top.defaults.colorpicker (no registry serves that library): told each
// colour the user picks on a ColorPickerView.
package top.defaults.colorpicker;

public interface ColorObserver {
    /**
     * @param color         the picked colour, opaque ARGB
     * @param fromUser      true when a touch picked it
     * @param stillChanging true while the finger is still down
     */
    void onColor(int color, boolean fromUser, boolean stillChanging);
}
