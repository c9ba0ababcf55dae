/*
 * Holds an opaque native address as a long; getCPtr returns it, or 0 when given null.
 */
package galbeto.animation.nativeCore;

public class SWIGTYPE_p_PFC_RGBA {
  private long swigCPtr;

  protected SWIGTYPE_p_PFC_RGBA(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_PFC_RGBA() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_PFC_RGBA obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
