/*
 * Holds an opaque native address as a long; getCPtr returns it, or 0 when given null, and the
 * no-argument constructor stores 0.
 */
package galbeto.animation.nativeCore;

public class SWIGTYPE_p_PFT_ToolCallback {
  private long swigCPtr;

  protected SWIGTYPE_p_PFT_ToolCallback(long cPtr, boolean futureUse) {
    swigCPtr = cPtr;
  }

  protected SWIGTYPE_p_PFT_ToolCallback() {
    swigCPtr = 0;
  }

  protected static long getCPtr(SWIGTYPE_p_PFT_ToolCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
}
