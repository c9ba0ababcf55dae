/*
 * Wraps a native RGBA color with float channels. Instances from the public constructors and from
 * create own their native object, while the SWIGTYPE constructor only borrows a pointer. delete
 * and finalize free the object only when it is owned.
 */
package galbeto.animation.nativeCore;

public class PFC_RGBA {
  protected boolean swigCMemOwn;
  private long swigCPtr;

  protected PFC_RGBA(long cPtr, boolean cMemoryOwn)
  {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PFC_RGBA obj)
  {
    // A null wrapper maps to pointer 0.
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * The free runs only while the pointer is nonzero and owned. Clearing ownership first and
   * zeroing the pointer afterwards makes a second delete, or a finalize after delete, do nothing.
   */
  public synchronized void delete() {
    if (swigCPtr != 0)
    {
      if (swigCMemOwn)
      {
        swigCMemOwn = false;
        RGBAJNI.delete_PFC_RGBA(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Borrows the pointer without taking ownership, so delete never frees it; this is how a color
   * from PFC_Palette.color can be read through the channel getters.
   */
  public PFC_RGBA(SWIGTYPE_p_PFC_RGBA r)
  {
    swigCMemOwn = false;
    swigCPtr = SWIGTYPE_p_PFC_RGBA.getCPtr(r);
  }

  /**
   * Builds the color natively from four short arguments and owns the result, unlike the borrowing
   * constructor.
   */
  public static PFC_RGBA create(short arg0, short arg1, short arg2, short arg3)
  {
    return new PFC_RGBA(RGBAJNI.PFC_RGBA_create(arg0, arg1, arg2, arg3), true);
  }

  public PFC_RGBA(float ir, float ig, float ib, float ia) {
    this(RGBAJNI.new_PFC_RGBA__SWIG_0(ir, ig, ib, ia), true);
  }

  public PFC_RGBA() {
    this(RGBAJNI.new_PFC_RGBA__SWIG_1(), true);
  }

  public void setR(float value)
  {
    RGBAJNI.PFC_RGBA_r_set(swigCPtr, this, value);
  }

  public float getR()
  {
    return RGBAJNI.PFC_RGBA_r_get(swigCPtr, this);
  }

  public void setG(float value)
  {
    RGBAJNI.PFC_RGBA_g_set(swigCPtr, this, value);
  }

  public float getG()
  {
    return RGBAJNI.PFC_RGBA_g_get(swigCPtr, this);
  }

  public void setB(float value)
  {
    RGBAJNI.PFC_RGBA_b_set(swigCPtr, this, value);
  }

  public float getB()
  {
    return RGBAJNI.PFC_RGBA_b_get(swigCPtr, this);
  }

  public void setA(float value)
  {
    RGBAJNI.PFC_RGBA_a_set(swigCPtr, this, value);
  }

  public float getA()
  {
    return RGBAJNI.PFC_RGBA_a_get(swigCPtr, this);
  }
}
