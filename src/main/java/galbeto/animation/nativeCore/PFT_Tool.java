/*
 * Wraps a native tool object that receives pointer, gesture and draw events, passing each to
 * ToolJNI with the enum's integer value in place of the Java EventContext. The public constructor
 * creates and owns a native tool. delete frees it at most once, and finalize calls delete as a
 * fallback.
 */
package galbeto.animation.nativeCore;

public class PFT_Tool {
  private transient long swigCPtr;
  /**
   * When false, delete only forgets the pointer and leaves the native object alive.
   */
  protected transient boolean swigCMemOwn;

  protected PFT_Tool(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PFT_Tool obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ToolJNI.delete_PFT_Tool(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PFT_Tool() {
    this(ToolJNI.new_PFT_Tool(), true);
  }

  public boolean resetInitialClick(EventContext context, float inX, float inY) {
    return ToolJNI.PFT_Tool_resetInitialClick(swigCPtr, this, context.swigValue(), inX, inY);
  }

  public boolean pointerDown(EventContext context, float inX, float inY) {
    return ToolJNI.PFT_Tool_pointerDown(swigCPtr, this, context.swigValue(), inX, inY);
  }

  /**
   * Takes a batch of points: nbPoints travels with the two coordinate arrays, unlike the
   * single-point pointerDown.
   */
  public boolean pointerMove(EventContext context, int nbPoints, float[] inX, float[] inY) {
    return ToolJNI.PFT_Tool_pointerMove(swigCPtr, this, context.swigValue(), nbPoints, inX, inY);
  }

  public boolean pointerUp(EventContext context) {
    return ToolJNI.PFT_Tool_pointerUp(swigCPtr, this, context.swigValue());
  }

  public void draw(EventContext context) {
    ToolJNI.PFT_Tool_draw(swigCPtr, this, context.swigValue());
  }

  public void cancelCurrentOperation() {
    ToolJNI.PFT_Tool_cancelCurrentOperation(swigCPtr, this);
  }

  public boolean gesture(EventContext context, float deltaX, float deltaY, float scale, float rotation, float pivotX, float pivotY) {
    return ToolJNI.PFT_Tool_gesture(swigCPtr, this, context.swigValue(), deltaX, deltaY, scale, rotation, pivotX, pivotY);
  }

  public boolean needsFiltering() {
    return ToolJNI.PFT_Tool_needsFiltering(swigCPtr, this);
  }

  /**
   * Enum-like class whose constants carry an int for native code; it is a distinct type from
   * PFT_ToolCallback.EventContext, even though both hold DRAWING_VIEW.
   */
  public final static class EventContext {
    public final static EventContext DRAWING_VIEW = new EventContext("DRAWING_VIEW");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Tries the array slot whose index equals the value first, then scans every constant; 0
     * returns DRAWING_VIEW, and any other value, such as 1 or -1, throws.
     */
    public static EventContext swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + EventContext.class + " with value " + swigValue);
    }

    private EventContext(String swigName) {
      this.swigName = swigName;
      // Static fields initialize in text order, so DRAWING_VIEW runs this while swigNext still
      // holds its default 0 and gets value 0; the initializer of swigNext then sets it back to 0.
      this.swigValue = swigNext++;
    }

    private EventContext(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      // A constant built with an explicit value makes the next auto-numbered constant follow it,
      // e.g. value 5 makes the next one 6.
      swigNext = swigValue+1;
    }

    private EventContext(String swigName, EventContext swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static EventContext[] swigValues = { DRAWING_VIEW };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
