/*
 * Wraps a native palette pointer. The object owns the pointer only when it is built with
 * ownership, and every accessor passes the pointer and the wrapper to PaletteJNI.
 */
package galbeto.animation.nativeCore;

public class PFC_Palette {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected PFC_Palette(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PFC_Palette obj)
  {
    // A null wrapper maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Frees the native object only if the pointer is nonzero and owned. Ownership is cleared before
   * the free and the pointer is zeroed after it, so a later delete or finalize does nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        PaletteJNI.delete_PFC_Palette(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

    public PFC_Palette() {
        this(PaletteJNI.new_PFC_Palette(), true);
    }

  public void setIsLimitedColors(boolean value)
  {
    PaletteJNI.PFC_Palette_isLimitedColors_set(swigCPtr, this, value);
  }

  public boolean getIsLimitedColors()
  {
    return PaletteJNI.PFC_Palette_isLimitedColors_get(swigCPtr, this);
  }

  public int numColors()
  {
    return PaletteJNI.PFC_Palette_numColors(swigCPtr, this);
  }

  public SWIGTYPE_p_PFC_RGBA color(int arg0)
  {
    // The returned color is built with ownership false, so deleting it never frees the palette's
    // native data.
    return new SWIGTYPE_p_PFC_RGBA(PaletteJNI.PFC_Palette_color(swigCPtr, this, arg0), false);
  }
}
