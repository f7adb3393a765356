// Stand-in for the colour-picker library's "colour selected" listener (obfuscated name o2.d_2, as
// ColorActivity and FloatButtonActivity call it; no registry serves that library): told each colour the
// user touches on the wheel o2.c_2.
package o2;

public interface d_2 {
    void a(int selectedColor);
}
