/*
 * Declares static native entry points for a tool manager, covering pointer and gesture input,
 * panel drawing and rendering, thumbnails, colour, pen size, onion skin, draw-behind and
 * selection. Instance calls take the manager's native address as jarg1 together with its Java
 * wrapper. Calls without that pair, such as instance, setTempFolder, the pen size limits and the
 * pencil-line flag, act at class level. Matching getters and setters share a type, so an int read
 * from currentTool can be passed back to setCurrentTool.
 */
package galbeto.animation.nativeCore;

public class ToolManagerJNI {
  public final static native long new_PFT_ToolManager();
  public final static native void delete_PFT_ToolManager(long jarg1);
  /**
   * instance takes no address and returns one as a long, which the instance calls below accept as
   * jarg1.
   */
  public final static native long PFT_ToolManager_instance();
  public final static native int PFT_ToolManager_currentTool(long jarg1, PFT_ToolManager jarg1_);
  public final static native void PFT_ToolManager_setCurrentTool(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  public final static native boolean PFT_ToolManager_pointerDown(long jarg1, PFT_ToolManager jarg1_, int jarg2, float jarg3, float jarg4);
  /**
   * pointerMove has the same shape as PFT_Tool_pointerMove in ToolJNI, two ints and two float
   * arrays, while pointerDown takes a single x, y pair.
   */
  public final static native boolean PFT_ToolManager_pointerMove(long jarg1, PFT_ToolManager jarg1_, int jarg2, int jarg3, float[] jarg4, float[] jarg5);
  public final static native boolean PFT_ToolManager_pointerUp(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  public final static native boolean PFT_ToolManager_gesture(long jarg1, PFT_ToolManager jarg1_, int jarg2, float jarg3, float jarg4, float jarg5, float jarg6, float jarg7, float jarg8);
  /**
   * Returns void here, unlike the boolean PFT_Tool_resetInitialClick, so callers get no result
   * from it.
   */
  public final static native void PFT_ToolManager_resetInitialClick(long jarg1, PFT_ToolManager jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native void PFT_ToolManager_drawCurrentPanel(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  public final static native void PFT_ToolManager_drawPanel(long jarg1, PFT_ToolManager jarg1_, int jarg2, int jarg3);
  public final static native void PFT_ToolManager_performOperations(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  /**
   * Takes only a String and no manager address, so it applies without an instance.
   */
  public final static native void PFT_ToolManager_setTempFolder(String jarg1);
  public final static native long PFT_ToolManager_currentColor(long jarg1, PFT_ToolManager jarg1_);
  public final static native void PFT_ToolManager_setCurrentColor(long jarg1, PFT_ToolManager jarg1_, long jarg2);
  public final static native float PFT_ToolManager_pensize(long jarg1, PFT_ToolManager jarg1_);
  public final static native void PFT_ToolManager_setPensize(long jarg1, PFT_ToolManager jarg1_, float jarg2);
  /**
   * minPensize and maxPensize take no address, so their results do not depend on any particular
   * manager.
   */
  public final static native float PFT_ToolManager_minPensize();
  public final static native float PFT_ToolManager_maxPensize();
  public final static native int PFT_ToolManager_onionSkinState(long jarg1, PFT_ToolManager jarg1_);
  public final static native void PFT_ToolManager_setOnionSkinState(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  public final static native int PFT_ToolManager_drawBehind(long jarg1, PFT_ToolManager jarg1_);
  public final static native void PFT_ToolManager_setDrawBehindState(long jarg1, PFT_ToolManager jarg1_, int jarg2);
  public final static native void PFT_ToolManager_cancelCurrentToolOperation(long jarg1, PFT_ToolManager jarg1_);
  /**
   * Takes no address and returns an int. The misspelt name must be kept as written, because the
   * JNI symbol is derived from the method name.
   */
  public final static native int PFT_ToolManager_numberOfSuccesfullPaint();
  public final static native void PFT_ToolManager_setTextTool(long jarg1, PFT_ToolManager jarg1_, long jarg2);
  /**
   * thumbnailForPanel, thumbnailForProject and renderPanel all pass a float array, a byte array
   * and a trailing long, and each returns a long.
   */
  public final static native long PFT_ToolManager_thumbnailForPanel(long jarg1, PFT_ToolManager jarg1_, int jarg2, int jarg3, long jarg4, long jarg5, float[] jarg6, byte[] jarg7, long jarg8);
  public final static native long PFT_ToolManager_thumbnailForProject(long jarg1, PFT_ToolManager jarg1_, long jarg2, long jarg3, float[] jarg4, byte[] jarg5, long jarg6);
  public final static native boolean PFT_ToolManager_brushToolUsesPencilLines();
  public final static native void PFT_ToolManager_setBrushToolUsesPencilLines(boolean jarg1);
  public final static native long PFT_ToolManager_renderPanel(long jarg1, PFT_ToolManager jarg1_, int jarg2, long jarg3, long jarg4, float[] jarg5, byte[] jarg6, long jarg7);
  public final static native boolean PFT_ToolManager_hasValidSelection(long jarg1, PFT_ToolManager jarg1_);
  /**
   * selectionBox and selectionUprightCorner return a boolean and take float arrays that the caller
   * supplies.
   */
  public final static native boolean PFT_ToolManager_selectionBox(long jarg1, PFT_ToolManager jarg1_, float[] jarg2);
  public final static native boolean PFT_ToolManager_selectionUprightCorner(long jarg1, PFT_ToolManager jarg1_, float[] jarg2, float[] jarg3);
  public final static native boolean PFT_ToolManager_makeSureSelectionIsNotEmptyIfPossible(long jarg1, PFT_ToolManager jarg1_);
}
