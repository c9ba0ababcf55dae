/*
 * Native drawing interface split into two groups. Static functions take no handle: the watermark
 * and soft-render flags, the shared mvp matrix, instance, shader recreation and logging. Instance
 * functions take the long handle from PFG_GLES2_instance, followed by its Java wrapper.
 */
package galbeto.animation.nativeCore;

public class GLES2JNI {
  public final static native long PFG_GLES2_getWatermark(long jarg1, long jarg2, long jarg3);
  public final static native boolean PFG_GLES2_wantSoftRender();
  public final static native void PFG_GLES2_setWantSoftRender(boolean jarg1);
  public final static native void PFG_GLES2_setPreventWatermark(boolean jarg1);
  /**
   * Returns the handle that every instance call below takes as its first argument.
   */
  public final static native long PFG_GLES2_instance();
  public final static native void PFG_GLES2_drawWatermark(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3);
  /**
   * The __SWIG_ suffixes mark overloads. Each higher-numbered variant drops one trailing argument,
   * as with begin with or without its boolean.
   */
  public final static native void PFG_GLES2_begin__SWIG_0(long jarg1, PFG_GLES2 jarg1_, boolean jarg2);
  public final static native void PFG_GLES2_begin__SWIG_1(long jarg1, PFG_GLES2 jarg1_);
  public final static native void PFG_GLES2_prepareRenderingContext(long jarg1, PFG_GLES2 jarg1_, long jarg2, float[] jarg3);
  /**
   * The two vertex variants differ only by the final int argument.
   */
  public final static native void PFG_GLES2_setCurrentVertices__SWIG_0(long jarg1, PFG_GLES2 jarg1_, float[] jarg2, int jarg3, int jarg4);
  public final static native void PFG_GLES2_setCurrentVertices__SWIG_1(long jarg1, PFG_GLES2 jarg1_, float[] jarg2, int jarg3);
  public final static native void PFG_GLES2_setCurrentColor(long jarg1, PFG_GLES2 jarg1_, float[] jarg2);
  public final static native void PFG_GLES2_setSurfaceSize(long jarg1, PFG_GLES2 jarg1_, int jarg2, int jarg3);
  /**
   * Viewport width and height each have a getter and a setter on the instance, while
   * setSurfaceSize sets both in one call.
   */
  public final static native int PFG_GLES2_viewportWidth_get(long jarg1, PFG_GLES2 jarg1_);
  public final static native void PFG_GLES2_viewportWidth_set(long jarg1, PFG_GLES2 jarg1_, int jarg2);
  public final static native int PFG_GLES2_viewportHeight_get(long jarg1, PFG_GLES2 jarg1_);
  public final static native void PFG_GLES2_viewportHeight_set(long jarg1, PFG_GLES2 jarg1_, int jarg2);
  public final static native void PFG_GLES2_setShade(long jarg1, PFG_GLES2 jarg1_, float jarg2);
  /**
   * The mvp matrix is read and written without a handle, as a float array.
   */
  public final static native float[] PFG_GLES2_mvpMatrix_get();
  public final static native void PFG_GLES2_mvpMatrix_set(float[] jarg1);
  public final static native float PFG_GLES2_pixelToModel(long jarg1, PFG_GLES2 jarg1_, int jarg2);
  /**
   * drawRect, fillRect and drawLines each come in three variants that drop trailing arguments in
   * turn.
   */
  public final static native void PFG_GLES2_drawRect__SWIG_0(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3, float[] jarg4, float[] jarg5);
  public final static native void PFG_GLES2_drawRect__SWIG_1(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3, float[] jarg4);
  public final static native void PFG_GLES2_drawRect__SWIG_2(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3);
  public final static native void PFG_GLES2_fillRect__SWIG_0(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3, int jarg4, float[] jarg5);
  public final static native void PFG_GLES2_fillRect__SWIG_1(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3, int jarg4);
  public final static native void PFG_GLES2_fillRect__SWIG_2(long jarg1, PFG_GLES2 jarg1_, long jarg2, long jarg3);
  public final static native void PFG_GLES2_drawLines__SWIG_0(long jarg1, PFG_GLES2 jarg1_, float[] jarg2, int jarg3, float[] jarg4, float[] jarg5);
  public final static native void PFG_GLES2_drawLines__SWIG_1(long jarg1, PFG_GLES2 jarg1_, float[] jarg2, int jarg3, float[] jarg4);
  public final static native void PFG_GLES2_drawLines__SWIG_2(long jarg1, PFG_GLES2 jarg1_, float[] jarg2, int jarg3);
  /**
   * begin and end, and prepareRenderingContext and endRendering, are declared as separate calls on
   * the same handle.
   */
  public final static native void PFG_GLES2_end(long jarg1, PFG_GLES2 jarg1_);
  public final static native void PFG_GLES2_endRendering(long jarg1, PFG_GLES2 jarg1_, long jarg2);
  public final static native void PFG_GLES2_clearViewportWithColor(long jarg1, PFG_GLES2 jarg1_, float[] jarg2);
  public final static native void PFG_GLES2_recreateShaders();
  public final static native void PFG_GLES2_printLog(String jarg1);
}
