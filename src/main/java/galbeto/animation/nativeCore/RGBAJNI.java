/*
 * Declares native entry points for a four-channel object: a float getter and setter for each of r,
 * g, b and a, each taking the object's address and its PFC_RGBA wrapper, plus creation entries
 * that return an address and a delete entry that takes one.
 */
package galbeto.animation.nativeCore;

public class RGBAJNI {
  public final static native float PFC_RGBA_a_get(long jarg1, PFC_RGBA jarg1_);
  public final static native void PFC_RGBA_a_set(long jarg1, PFC_RGBA jarg1_, float jarg2);
  public final static native float PFC_RGBA_b_get(long jarg1, PFC_RGBA jarg1_);
  public final static native void PFC_RGBA_b_set(long jarg1, PFC_RGBA jarg1_, float jarg2);
  /**
   * Takes four shorts, while new_PFC_RGBA__SWIG_0 takes four floats and __SWIG_1 takes none.
   */
  public final static native long PFC_RGBA_create(short jarg1, short jarg2, short jarg3, short jarg4);
  public final static native float PFC_RGBA_g_get(long jarg1, PFC_RGBA jarg1_);
  public final static native void PFC_RGBA_g_set(long jarg1, PFC_RGBA jarg1_, float jarg2);
  public final static native float PFC_RGBA_r_get(long jarg1, PFC_RGBA jarg1_);
  public final static native void PFC_RGBA_r_set(long jarg1, PFC_RGBA jarg1_, float jarg2);
  public final static native void delete_PFC_RGBA(long jarg1);
  public final static native long new_PFC_RGBA__SWIG_0(float jarg1, float jarg2, float jarg3, float jarg4);
  public final static native long new_PFC_RGBA__SWIG_1();
}
