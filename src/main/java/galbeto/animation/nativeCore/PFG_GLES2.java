/*
 * Gives Java access to a native GLES2 renderer held as a long handle. Each instance method passes
 * that handle and the wrapper itself to GLES2JNI. The static methods for shaders, logging, the
 * model-view-projection matrix, the watermark and soft rendering reach native state with no
 * handle. Colour arrays, vertex arrays and counts go through unchanged, so this class checks no
 * array length and no call order between begin, the setCurrent methods and end.
 */
package galbeto.animation.nativeCore;

public class PFG_GLES2 {
  /**
   * Native address of the renderer; after delete() it is 0, and instance calls then hand 0 to
   * native code.
   */
  private long swigCPtr;
  /**
   * True only when this wrapper must free the native object; instance() always sets it to false.
   */
  protected boolean swigCMemOwn;
  
  protected PFG_GLES2(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  /**
   * Maps a null wrapper to 0, so callers can send a null renderer as a null handle without their
   * own check.
   */
  protected static long getCPtr(PFG_GLES2 obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  /**
   * A non-owning wrapper, the kind instance() returns, makes no native call here and only zeroes
   * the handle. Being synchronized, a second call sees 0 and does nothing. No finalize() calls it,
   * so it runs only when called explicitly.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        throw new UnsupportedOperationException("C++ destructor does not have public access");
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * Each call builds a new non-owning wrapper, so two calls give distinct Java objects; a native
   * result of 0 yields null.
   */
  public static PFG_GLES2 instance() {
    long cPtr = GLES2JNI.PFG_GLES2_instance();
    return (cPtr == 0) ? null : new PFG_GLES2(cPtr, false);
  }
  
  public static void recreateShaders() {
    GLES2JNI.PFG_GLES2_recreateShaders();
  }
  
  public void setSurfaceSize(int w, int h) {
    GLES2JNI.PFG_GLES2_setSurfaceSize(swigCPtr, this, w, h);
  }
  
  public void clearViewportWithColor(float[] c) {
    GLES2JNI.PFG_GLES2_clearViewportWithColor(swigCPtr, this, c);
  }
  
  /**
   * The two begin overloads reach separate native entry points, so the no-argument form picks no
   * value for pIsAliased in Java.
   */
  public void begin(boolean pIsAliased) {
    GLES2JNI.PFG_GLES2_begin__SWIG_0(swigCPtr, this, pIsAliased);
  }
  
  public void begin() {
    GLES2JNI.PFG_GLES2_begin__SWIG_1(swigCPtr, this);
  }
  
  public void setCurrentColor(float[] c) {
    GLES2JNI.PFG_GLES2_setCurrentColor(swigCPtr, this, c);
  }
  
  /**
   * verticesCount and componentCount are not checked against vertices.length here; the shorter
   * overload omits componentCount and uses its own native entry point.
   */
  public void setCurrentVertices(float[] vertices, int verticesCount, int componentCount) {
    GLES2JNI.PFG_GLES2_setCurrentVertices__SWIG_0(swigCPtr, this, vertices, verticesCount, componentCount);
  }
  
  public void setCurrentVertices(float[] vertices, int verticesCount) {
    GLES2JNI.PFG_GLES2_setCurrentVertices__SWIG_1(swigCPtr, this, vertices, verticesCount);
  }
  
  public void end() {
    GLES2JNI.PFG_GLES2_end(swigCPtr, this);
  }
  
  /**
   * A null ctx becomes handle 0 through getCPtr before it reaches native code.
   */
  public void prepareRenderingContext(SWIGTYPE_p_CORE__MO_Context ctx, float[] bgColor) {
    GLES2JNI.PFG_GLES2_prepareRenderingContext(swigCPtr, this, SWIGTYPE_p_CORE__MO_Context.getCPtr(ctx), bgColor);
  }
  
  public void endRendering(SWIGTYPE_p_CORE__MO_Context ctx) {
    GLES2JNI.PFG_GLES2_endRendering(swigCPtr, this, SWIGTYPE_p_CORE__MO_Context.getCPtr(ctx));
  }
  
  public void setShade(float shade) {
    GLES2JNI.PFG_GLES2_setShade(swigCPtr, this, shade);
  }
  
  public static void printLog(String message) {
    GLES2JNI.PFG_GLES2_printLog(message);
  }
  
  /**
   * The matrix is static and belongs to no wrapper, so a value set here is what every later
   * getMvpMatrix call reads from native code.
   */
  public static void setMvpMatrix(float[] value) {
    GLES2JNI.PFG_GLES2_mvpMatrix_set(value);
  }
  
  public static float[] getMvpMatrix() {
    return GLES2JNI.PFG_GLES2_mvpMatrix_get();
  }
  
  /**
   * The overloads take two, one or no colour arrays and each has its own native entry point, so no
   * default colour is filled in on the Java side.
   */
  public void drawLines(float[] startEnd, int numLinesPairs, float[] color0, float[] color1) {
    GLES2JNI.PFG_GLES2_drawLines__SWIG_0(swigCPtr, this, startEnd, numLinesPairs, color0, color1);
  }
  
  public void drawLines(float[] startEnd, int numLinesPairs, float[] color0) {
    GLES2JNI.PFG_GLES2_drawLines__SWIG_1(swigCPtr, this, startEnd, numLinesPairs, color0);
  }
  
  public void drawLines(float[] startEnd, int numLinesPairs) {
    GLES2JNI.PFG_GLES2_drawLines__SWIG_2(swigCPtr, this, startEnd, numLinesPairs);
  }
  
  /**
   * Both corner points are unwrapped with getCPtr, so a null point is sent as 0.
   */
  public void drawRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2, float[] color0, float[] color1) {
    GLES2JNI.PFG_GLES2_drawRect__SWIG_0(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2), color0, color1);
  }
  
  public void drawRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2, float[] color0) {
    GLES2JNI.PFG_GLES2_drawRect__SWIG_1(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2), color0);
  }
  
  public void drawRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2) {
    GLES2JNI.PFG_GLES2_drawRect__SWIG_2(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2));
  }
  
  /**
   * Leaving out w and clrs selects a different native entry point rather than a Java default
   * value.
   */
  public void fillRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2, int w, float[] clrs) {
    GLES2JNI.PFG_GLES2_fillRect__SWIG_0(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2), w, clrs);
  }
  
  public void fillRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2, int w) {
    GLES2JNI.PFG_GLES2_fillRect__SWIG_1(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2), w);
  }
  
  public void fillRect(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2) {
    GLES2JNI.PFG_GLES2_fillRect__SWIG_2(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2));
  }
  
  public void drawWatermark(SWIGTYPE_p_CORE__Math__Point2d p1, SWIGTYPE_p_CORE__Math__Point2d p2) {
    GLES2JNI.PFG_GLES2_drawWatermark(swigCPtr, this, SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p1), SWIGTYPE_p_CORE__Math__Point2d.getCPtr(p2));
  }
  
  public float pixelToModel(int delta) {
    return GLES2JNI.PFG_GLES2_pixelToModel(swigCPtr, this, delta);
  }
  
  public static void setPreventWatermark(boolean pointless) {
    GLES2JNI.PFG_GLES2_setPreventWatermark(pointless);
  }
  
  /**
   * The three pointer arguments are unwrapped with getCPtr. The returned byte pointer is wrapped
   * as non-owning, so dropping that wrapper frees nothing, and a result of 0 gives null.
   */
  public static SWIGTYPE_p_unsigned_char getWatermark(SWIGTYPE_p_unsigned_int width, SWIGTYPE_p_unsigned_int height, SWIGTYPE_p_unsigned_int bytesPp) {
    long cPtr = GLES2JNI.PFG_GLES2_getWatermark(SWIGTYPE_p_unsigned_int.getCPtr(width), SWIGTYPE_p_unsigned_int.getCPtr(height), SWIGTYPE_p_unsigned_int.getCPtr(bytesPp));
    return (cPtr == 0) ? null : new SWIGTYPE_p_unsigned_char(cPtr, false);
  }
  
  public static void setWantSoftRender(boolean want) {
    GLES2JNI.PFG_GLES2_setWantSoftRender(want);
  }
  
  public static boolean wantSoftRender() {
    return GLES2JNI.PFG_GLES2_wantSoftRender();
  }
  
  /**
   * Each viewport accessor reads or writes the native field on every call; nothing is cached in
   * Java.
   */
  public void setViewportWidth(int value) {
    GLES2JNI.PFG_GLES2_viewportWidth_set(swigCPtr, this, value);
  }
  
  public int getViewportWidth() {
    return GLES2JNI.PFG_GLES2_viewportWidth_get(swigCPtr, this);
  }
  
  public void setViewportHeight(int value) {
    GLES2JNI.PFG_GLES2_viewportHeight_set(swigCPtr, this, value);
  }
  
  public int getViewportHeight() {
    return GLES2JNI.PFG_GLES2_viewportHeight_get(swigCPtr, this);
  }
  
}
