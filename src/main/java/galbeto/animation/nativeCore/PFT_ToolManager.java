/*
 * Wraps a native tool-manager object in a Java object that keeps its address as a long and
 * forwards each call through ToolManagerJNI. Enum-like nested classes are turned into plain ints
 * on the way in and back into constants on the way out. A wrapper either owns its native object
 * (public constructor) or borrows it (instance()), and delete() frees it only when owned, and at
 * most once. Each instance call passes both the address and this, so the wrapper stays reachable
 * during the native call and the finalizer cannot free the object underneath it. Static methods
 * reach class-wide native settings and need no wrapper.
 */
package galbeto.animation.nativeCore;

public class PFT_ToolManager {
  /**
   * Native address of the wrapped object; it becomes 0 once delete() has run, and later instance
   * calls then pass 0 to the native side.
   */
  private long swigCPtr;
  /**
   * True only while this wrapper must free the native object; delete() clears it before freeing,
   * so the free happens at most once.
   */
  protected boolean swigCMemOwn;

  protected PFT_ToolManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  /**
   * Gives 0 for a null wrapper, so a caller can pass the result straight to native code without
   * its own null check.
   */
  protected static long getCPtr(PFT_ToolManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Runs delete() when the collector finalizes the wrapper, so an owned native object is freed
   * even if nobody called delete(); borrowed objects are left alone.
   */
  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  /**
   * Synchronized so that two threads, or a thread and the finalizer, cannot both pass the checks
   * and free the same native object; a second call is a no-op because the pointer is already 0.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        // Cleared before the native free, so a later call finds nothing owned even if the free
        // throws.
        swigCMemOwn = false;
        ToolManagerJNI.delete_PFT_ToolManager(swigCPtr);
      }
      // Zeroed for borrowed objects too, so this wrapper stops referring to the native object
      // either way.
      swigCPtr = 0;
    }
  }

  /**
   * Fixed set of tool constants, each carrying a name and the int that is sent to and read back
   * from the native side.
   */
  public static final class ToolId {
    public static final ToolId SELECT = new ToolId("SELECT");
    public static final ToolId BRUSH = new ToolId("BRUSH");
    public static final ToolId ERASER = new ToolId("ERASER");
    public static final ToolId PAINT = new ToolId("PAINT");
    public static final ToolId TEXT = new ToolId("TEXT");
    public static final ToolId GRABBER = new ToolId("GRABBER");
    /**
     * Gets the value 6, equal to the number of tool constants declared before it.
     */
    public static final ToolId NUM_TOOLS = new ToolId("NUM_TOOLS");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Tries the value as an array index first, which works while values match positions, as they
     * do here (3 gives PAINT at once); otherwise it scans every constant and throws
     * IllegalArgumentException when none matches, for example for 7 or -1.
     */
    public static ToolId swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + ToolId.class + " with value " + swigValue);
    }

    /**
     * Numbers constants in declaration order: while the constants are being built, swigNext still
     * holds its default 0, so SELECT gets 0, BRUSH 1, and so on up to NUM_TOOLS at 6.
     */
    private ToolId(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    /**
     * Sets an explicit value and makes later name-only constants continue counting from value+1.
     */
    private ToolId(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    /**
     * Copies another constant's value, giving an alias with the same int; numbering resumes right
     * after it.
     */
    private ToolId(String swigName, ToolId swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    /**
     * Listed in declaration order, so each constant's index equals its value, which the fast path
     * in swigToEnum relies on.
     */
    private static ToolId[] swigValues = { SELECT, BRUSH, ERASER, PAINT, TEXT, GRABBER, NUM_TOOLS };
    /**
     * Static fields initialize in textual order, so this initializer runs only after the constants
     * above are built; they count up from the default 0, and this line then resets the counter to
     * 0.
     */
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Tells the native side where an input or draw call comes from; numbered like ToolId, from
   * DRAWING_VIEW at 0 to EXPORTER at 3.
   */
  public static final class EventContext {
    public static final EventContext DRAWING_VIEW = new EventContext("DRAWING_VIEW");
    public static final EventContext TIMELINE_CELL = new EventContext("TIMELINE_CELL");
    public static final EventContext PLAYBACK_VIEW = new EventContext("PLAYBACK_VIEW");
    public static final EventContext EXPORTER = new EventContext("EXPORTER");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    /**
     * Same lookup as ToolId.swigToEnum; any value outside 0 to 3 throws.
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

    private static EventContext[] swigValues = { DRAWING_VIEW, TIMELINE_CELL, PLAYBACK_VIEW, EXPORTER };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * OFF maps to 0 and ON to 1, by declaration order.
   */
  public static final class OnionSkinState {
    public static final OnionSkinState OFF = new OnionSkinState("OFF");
    public static final OnionSkinState ON = new OnionSkinState("ON");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static OnionSkinState swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + OnionSkinState.class + " with value " + swigValue);
    }

    private OnionSkinState(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private OnionSkinState(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private OnionSkinState(String swigName, OnionSkinState swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static OnionSkinState[] swigValues = { OFF, ON };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * NO maps to 0 and YES to 1, by declaration order.
   */
  public static final class DrawBehindState {
    public static final DrawBehindState NO = new DrawBehindState("NO");
    public static final DrawBehindState YES = new DrawBehindState("YES");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static DrawBehindState swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + DrawBehindState.class + " with value " + swigValue);
    }

    private DrawBehindState(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private DrawBehindState(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private DrawBehindState(String swigName, DrawBehindState swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static DrawBehindState[] swigValues = { NO, YES };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  /**
   * Creates a fresh native object and owns it, so delete() or finalization frees it.
   */
  public PFT_ToolManager() {
    this(ToolManagerJNI.new_PFT_ToolManager(), true);
  }

  /**
   * A null tool throws NullPointerException in Java before any native call; the same holds for
   * every enum parameter below.
   */
  public void setCurrentTool(ToolId tool) {
    ToolManagerJNI.PFT_ToolManager_setCurrentTool(swigCPtr, this, tool.swigValue());
  }

  /**
   * Converts the native int back through swigToEnum, which throws IllegalArgumentException if the
   * native side returns a value with no matching constant.
   */
  public ToolId currentTool() {
    return ToolId.swigToEnum(ToolManagerJNI.PFT_ToolManager_currentTool(swigCPtr, this));
  }

  public boolean makeSureSelectionIsNotEmptyIfPossible() {
    return ToolManagerJNI.PFT_ToolManager_makeSureSelectionIsNotEmptyIfPossible(swigCPtr, this);
  }

  /**
   * Returns null when the native side gives 0; otherwise it returns a new non-owning wrapper on
   * every call, so deleting one of these never frees the shared object.
   */
  public static PFT_ToolManager instance() {
    long cPtr = ToolManagerJNI.PFT_ToolManager_instance();
    return (cPtr == 0) ? null : new PFT_ToolManager(cPtr, false);
  }

  public OnionSkinState onionSkinState() {
    return OnionSkinState.swigToEnum(ToolManagerJNI.PFT_ToolManager_onionSkinState(swigCPtr, this));
  }

  public void setOnionSkinState(OnionSkinState state) {
    ToolManagerJNI.PFT_ToolManager_setOnionSkinState(swigCPtr, this, state.swigValue());
  }

  /**
   * Static, with no address passed, so this setting can be read and written without any wrapper,
   * even after delete().
   */
  public static boolean brushToolUsesPencilLines() {
    return ToolManagerJNI.PFT_ToolManager_brushToolUsesPencilLines();
  }

  public static void setBrushToolUsesPencilLines(boolean enabled) {
    ToolManagerJNI.PFT_ToolManager_setBrushToolUsesPencilLines(enabled);
  }

  public float pensize() {
    return ToolManagerJNI.PFT_ToolManager_pensize(swigCPtr, this);
  }

  /**
   * Passes the value unchanged; nothing here checks it against minPensize or maxPensize.
   */
  public void setPensize(float pensize) {
    ToolManagerJNI.PFT_ToolManager_setPensize(swigCPtr, this, pensize);
  }

  public static float maxPensize() {
    return ToolManagerJNI.PFT_ToolManager_maxPensize();
  }

  public static float minPensize() {
    return ToolManagerJNI.PFT_ToolManager_minPensize();
  }

  public void setCurrentColor(SWIGTYPE_p_PFC_RGBA c) {
    ToolManagerJNI.PFT_ToolManager_setCurrentColor(swigCPtr, this, SWIGTYPE_p_PFC_RGBA.getCPtr(c));
  }

  /**
   * Builds a new pointer wrapper around the returned native address on each call.
   */
  public SWIGTYPE_p_PFC_RGBA currentColor() {
    return new SWIGTYPE_p_PFC_RGBA(ToolManagerJNI.PFT_ToolManager_currentColor(swigCPtr, this), false);
  }

  public DrawBehindState drawBehind() {
    return DrawBehindState.swigToEnum(ToolManagerJNI.PFT_ToolManager_drawBehind(swigCPtr, this));
  }

  public void setDrawBehindState(DrawBehindState state) {
    ToolManagerJNI.PFT_ToolManager_setDrawBehindState(swigCPtr, this, state.swigValue());
  }

  public boolean pointerDown(EventContext ctx, float x, float y) {
    return ToolManagerJNI.PFT_ToolManager_pointerDown(swigCPtr, this, ctx.swigValue(), x, y);
  }

  /**
   * num is sent to native code beside the arrays, with no check here against their lengths.
   */
  public boolean pointerMove(EventContext ctx, int num, float[] x, float[] y) {
    return ToolManagerJNI.PFT_ToolManager_pointerMove(swigCPtr, this, ctx.swigValue(), num, x, y);
  }

  public boolean pointerUp(EventContext ctx) {
    return ToolManagerJNI.PFT_ToolManager_pointerUp(swigCPtr, this, ctx.swigValue());
  }

  public void cancelCurrentToolOperation() {
    ToolManagerJNI.PFT_ToolManager_cancelCurrentToolOperation(swigCPtr, this);
  }

  public boolean gesture(EventContext ctx, float dx, float dy, float scale, float rotation, float pivotX, float pivotY) {
    return ToolManagerJNI.PFT_ToolManager_gesture(swigCPtr, this, ctx.swigValue(), dx, dy, scale, rotation, pivotX, pivotY);
  }

  public void resetInitialClick(EventContext ctx, float x, float y) {
    ToolManagerJNI.PFT_ToolManager_resetInitialClick(swigCPtr, this, ctx.swigValue(), x, y);
  }

  public void setTextTool(SWIGTYPE_p_PFT_ToolCallback callback) {
    ToolManagerJNI.PFT_ToolManager_setTextTool(swigCPtr, this, SWIGTYPE_p_PFT_ToolCallback.getCPtr(callback));
  }

  public void drawCurrentPanel(EventContext ctx) {
    ToolManagerJNI.PFT_ToolManager_drawCurrentPanel(swigCPtr, this, ctx.swigValue());
  }

  public void drawPanel(EventContext ctx, int panel) {
    ToolManagerJNI.PFT_ToolManager_drawPanel(swigCPtr, this, ctx.swigValue(), panel);
  }

  public boolean selectionUprightCorner(float[] x, float[] y) {
    return ToolManagerJNI.PFT_ToolManager_selectionUprightCorner(swigCPtr, this, x, y);
  }

  public boolean selectionBox(float[] coords) {
    return ToolManagerJNI.PFT_ToolManager_selectionBox(swigCPtr, this, coords);
  }

  /**
   * Values run from COPY_OPERATION at 0 to UNGROUP_OPERATION at 5 in declaration order;
   * performOperations sends one of them.
   */
  public static final class SelectionOperation {
    public static final SelectionOperation COPY_OPERATION = new SelectionOperation("COPY_OPERATION");
    public static final SelectionOperation DELETE_OPERATION = new SelectionOperation("DELETE_OPERATION");
    public static final SelectionOperation RAISE_OPERATION = new SelectionOperation("RAISE_OPERATION");
    public static final SelectionOperation LOWER_OPERATION = new SelectionOperation("LOWER_OPERATION");
    public static final SelectionOperation GROUP_OPERATION = new SelectionOperation("GROUP_OPERATION");
    public static final SelectionOperation UNGROUP_OPERATION = new SelectionOperation("UNGROUP_OPERATION");

    public final int swigValue() {
      return swigValue;
    }

    public String toString() {
      return swigName;
    }

    public static SelectionOperation swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + SelectionOperation.class + " with value " + swigValue);
    }

    private SelectionOperation(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }

    private SelectionOperation(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }

    private SelectionOperation(String swigName, SelectionOperation swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }

    private static SelectionOperation[] swigValues = { COPY_OPERATION, DELETE_OPERATION, RAISE_OPERATION, LOWER_OPERATION, GROUP_OPERATION, UNGROUP_OPERATION };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }

  public void performOperations(SelectionOperation op) {
    ToolManagerJNI.PFT_ToolManager_performOperations(swigCPtr, this, op.swigValue());
  }

  public boolean hasValidSelection() {
    return ToolManagerJNI.PFT_ToolManager_hasValidSelection(swigCPtr, this);
  }

  /**
   * Hands the caller's buffer and the LENGTH value to native code together; nothing here checks
   * LENGTH against BYTE.length, and the long result comes back as is.
   */
  public long thumbnailForProject(long w, long h, float[] matrix, byte[] BYTE, long LENGTH) {
    return ToolManagerJNI.PFT_ToolManager_thumbnailForProject(swigCPtr, this, w, h, matrix, BYTE, LENGTH);
  }

  /**
   * Uses the same buffer handling as thumbnailForProject, plus an event context and a panel index.
   */
  public long thumbnailForPanel(EventContext ctx, int panel, long w, long h, float[] matrix, byte[] BYTE, long LENGTH) {
    return ToolManagerJNI.PFT_ToolManager_thumbnailForPanel(swigCPtr, this, ctx.swigValue(), panel, w, h, matrix, BYTE, LENGTH);
  }

  /**
   * Like thumbnailForPanel, but without an event context.
   */
  public long renderPanel(int panel, long w, long h, float[] matrix, byte[] BYTE, long LENGTH) {
    return ToolManagerJNI.PFT_ToolManager_renderPanel(swigCPtr, this, panel, w, h, matrix, BYTE, LENGTH);
  }

  /**
   * Static, so it can be called before any wrapper exists.
   */
  public static void setTempFolder(String folder) {
    ToolManagerJNI.PFT_ToolManager_setTempFolder(folder);
  }

  public static int numberOfSuccesfullPaint() {
    return ToolManagerJNI.PFT_ToolManager_numberOfSuccesfullPaint();
  }

}
