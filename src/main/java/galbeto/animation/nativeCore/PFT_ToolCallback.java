/*
 * Wraps a native tool callback whose virtual methods can be overridden in Java: the constructor
 * creates the native object and connects it as a director, so native code can call back into this
 * Java object. Each event method checks the runtime class to choose which native entry to use.
 * Ownership can be moved between Java and native code with swigReleaseOwnership and
 * swigTakeOwnership, and asPFT_Tool hands out a borrowing PFT_Tool view.
 */
package galbeto.animation.nativeCore;

public class PFT_ToolCallback {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PFT_ToolCallback(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PFT_ToolCallback obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ToolJNI.delete_PFT_ToolCallback(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Clears ownership first, so delete only zeroes the pointer and does not call the native
   * destructor.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Java stops freeing the native object in delete, and the native side is told of the change
   * through change_ownership.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    ToolJNI.PFT_ToolCallback_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    ToolJNI.PFT_ToolCallback_change_ownership(this, swigCPtr, true);
  }

  /**
   * The director connection needs swigCPtr, so it must follow this(...); it passes the owning
   * flag, which is true here.
   */
  public PFT_ToolCallback() {
    this(ToolJNI.new_PFT_ToolCallback(), true);
    ToolJNI.PFT_ToolCallback_director_connect(this, swigCPtr, swigCMemOwn, true);
  }

  /**
   * The returned wrapper does not own its pointer, so deleting it never frees the native object.
   */
  public PFT_Tool asPFT_Tool() {
    long cPtr = ToolJNI.PFT_ToolCallback_asPFT_Tool(swigCPtr, this);
    return (cPtr == 0) ? null : new PFT_Tool(cPtr, false);
  }

  /**
   * An exact PFT_ToolCallback uses the normal native call. A Java subclass uses the SwigExplicit
   * entry, which in SWIG director wrappers runs the native base implementation, so an override
   * that calls super is not sent back into Java in a loop. Every event method below makes the same
   * test.
   */
  public boolean resetInitialClick(EventContext context, float inX, float inY) {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_resetInitialClick(swigCPtr, this, context.swigValue(), inX, inY) : ToolJNI.PFT_ToolCallback_resetInitialClickSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue(), inX, inY);
  }

  public boolean pointerDown(EventContext context, float inX, float inY) {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_pointerDown(swigCPtr, this, context.swigValue(), inX, inY) : ToolJNI.PFT_ToolCallback_pointerDownSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue(), inX, inY);
  }

  /**
   * Unlike PFT_Tool.pointerMove, this takes one point rather than arrays with a count.
   */
  public boolean pointerMove(EventContext context, float inX, float inY) {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_pointerMove(swigCPtr, this, context.swigValue(), inX, inY) : ToolJNI.PFT_ToolCallback_pointerMoveSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue(), inX, inY);
  }

  public boolean pointerUp(EventContext context) {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_pointerUp(swigCPtr, this, context.swigValue()) : ToolJNI.PFT_ToolCallback_pointerUpSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue());
  }

  public boolean gesture(EventContext context, float deltaX, float deltaY, float scale, float rotation, float pivotX, float pivotY) {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_gesture(swigCPtr, this, context.swigValue(), deltaX, deltaY, scale, rotation, pivotX, pivotY) : ToolJNI.PFT_ToolCallback_gestureSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue(), deltaX, deltaY, scale, rotation, pivotX, pivotY);
  }

  public void draw(EventContext context) {
    if (getClass() == PFT_ToolCallback.class) ToolJNI.PFT_ToolCallback_draw(swigCPtr, this, context.swigValue()); else ToolJNI.PFT_ToolCallback_drawSwigExplicitPFT_ToolCallback(swigCPtr, this, context.swigValue());
  }

  public void cancelCurrentOperation() {
    if (getClass() == PFT_ToolCallback.class) ToolJNI.PFT_ToolCallback_cancelCurrentOperation(swigCPtr, this); else ToolJNI.PFT_ToolCallback_cancelCurrentOperationSwigExplicitPFT_ToolCallback(swigCPtr, this);
  }

  public boolean needsFiltering() {
    return (getClass() == PFT_ToolCallback.class) ? ToolJNI.PFT_ToolCallback_needsFiltering(swigCPtr, this) : ToolJNI.PFT_ToolCallback_needsFilteringSwigExplicitPFT_ToolCallback(swigCPtr, this);
  }

  /**
   * A separate type from PFT_Tool.EventContext, with the same constant and numbering; a value of
   * one cannot be passed where the other is expected.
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
     * Looks at the array slot equal to the value first, then falls back to a linear scan; only 0
     * resolves, to DRAWING_VIEW, and anything else throws.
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
      this.swigValue = swigNext++;
    }

    private EventContext(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private EventContext(String swigName, EventContext swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Initialized after DRAWING_VIEW, so it holds the finished constant. The swigNext initializer
     * below then resets the counter to 0, after DRAWING_VIEW has taken value 0.
     */
    private static EventContext[] swigValues = { DRAWING_VIEW };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

}
