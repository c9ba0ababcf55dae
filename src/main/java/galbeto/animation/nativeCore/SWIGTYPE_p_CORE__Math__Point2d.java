/*
 * Holds a bare native address as a long, with no ownership flag and no release method, so nothing
 * here frees it.
 */
package galbeto.animation.nativeCore;

public class SWIGTYPE_p_CORE__Math__Point2d {
  private long swigCPtr;

  /**
   * The boolean is ignored; only the address is kept.
   */
  protected SWIGTYPE_p_CORE__Math__Point2d(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_CORE__Math__Point2d() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_CORE__Math__Point2d obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
