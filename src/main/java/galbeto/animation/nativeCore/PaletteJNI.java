/*
 * Declares native entry points for a palette object, each taking its address as a long plus the
 * PFC_Palette wrapper, with paired new and delete entries; color returns another address as a
 * long.
 */
package galbeto.animation.nativeCore;

public class PaletteJNI {
  public final static native long PFC_Palette_color(long jarg1, PFC_Palette jarg1_, int jarg2);
  public final static native boolean PFC_Palette_isLimitedColors_get(long jarg1, PFC_Palette jarg1_);
  public final static native void PFC_Palette_isLimitedColors_set(long jarg1, PFC_Palette jarg1_, boolean jarg2);
  public final static native int PFC_Palette_numColors(long jarg1, PFC_Palette jarg1_);
  public final static native void delete_PFC_Palette(long jarg1);
  public final static native long new_PFC_Palette();
}
