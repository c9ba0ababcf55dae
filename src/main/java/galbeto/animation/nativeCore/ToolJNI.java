/*
 * Bridges tool callbacks between native code and Java in both directions. Native code calls the
 * public static SwigDirector_ methods. Each one turns the int event context into a
 * PFT_ToolCallback.EventContext with swigToEnum, forwards to the Java object's matching method and
 * returns its result unchanged. Java calls the native declarations, which take a native address
 * plus its Java wrapper, and the SwigExplicit variants let a Java override reach the base native
 * implementation. The static initializer runs swig_module_init once, when the class is first
 * initialized.
 */
package galbeto.animation.nativeCore;

public class ToolJNI {
  static {
    swig_module_init();
  }

  /**
   * Called from native code when resetInitialClick is dispatched to Java. self is dereferenced
   * without a null check, and ctx goes through swigToEnum, so what an unknown value does depends
   * on that method.
   */
  public static boolean SwigDirector_PFT_ToolCallback_resetInitialClick(PFT_ToolCallback self, int ctx, float x, float y) {
    return self.resetInitialClick(PFT_ToolCallback.EventContext.swigToEnum(ctx), x, y);
  }

  public static boolean SwigDirector_PFT_ToolCallback_pointerDown(PFT_ToolCallback self, int ctx, float x, float y) {
    return self.pointerDown(PFT_ToolCallback.EventContext.swigToEnum(ctx), x, y);
  }

  public static boolean SwigDirector_PFT_ToolCallback_pointerMove(PFT_ToolCallback self, int ctx, float x, float y) {
    return self.pointerMove(PFT_ToolCallback.EventContext.swigToEnum(ctx), x, y);
  }

  /**
   * Unlike pointerDown and pointerMove, pointerUp carries only the context and no coordinates.
   */
  public static boolean SwigDirector_PFT_ToolCallback_pointerUp(PFT_ToolCallback self, int ctx) {
    return self.pointerUp(PFT_ToolCallback.EventContext.swigToEnum(ctx));
  }

  /**
   * The six floats are passed through in the same order, dx, dy, scale, rotation, pivotX, pivotY,
   * so the native side must supply them in that order.
   */
  public static boolean SwigDirector_PFT_ToolCallback_gesture(PFT_ToolCallback self, int ctx, float dx, float dy, float scale, float rotation, float pivotX, float pivotY) {
    return self.gesture(PFT_ToolCallback.EventContext.swigToEnum(ctx), dx, dy, scale, rotation, pivotX, pivotY);
  }

  public static void SwigDirector_PFT_ToolCallback_draw(PFT_ToolCallback self, int ctx) {
    self.draw(PFT_ToolCallback.EventContext.swigToEnum(ctx));
  }

  /**
   * cancelCurrentOperation and needsFiltering take no context, so no enum conversion happens.
   */
  public static void SwigDirector_PFT_ToolCallback_cancelCurrentOperation(PFT_ToolCallback self) {
    self.cancelCurrentOperation();
  }

  public static boolean SwigDirector_PFT_ToolCallback_needsFiltering(PFT_ToolCallback self) {
    return self.needsFiltering();
  }

  /**
   * These create and destroy pairs, for both the callback and PFT_Tool, carry only the native
   * address and no Java wrapper argument.
   */
  public final static native void delete_PFT_ToolCallback(long jarg1);
  public final static native long new_PFT_ToolCallback();
  public final static native long PFT_ToolCallback_asPFT_Tool(long jarg1, PFT_ToolCallback jarg1_);
  public final static native void delete_PFT_Tool(long jarg1);
  public final static native long new_PFT_Tool();
  public final static native boolean PFT_Tool_pointerDown(long jarg1, PFT_Tool jarg1_, int jarg2, float jarg3, float jarg4);
  /**
   * Unlike the callback's pointerMove, this takes two ints and two float arrays instead of a
   * single x, y pair, so director arguments cannot be forwarded to it unchanged.
   */
  public final static native boolean PFT_Tool_pointerMove(long jarg1, PFT_Tool jarg1_, int jarg2, int jarg3, float[] jarg4, float[] jarg5);
  public final static native boolean PFT_Tool_pointerUp(long jarg1, PFT_Tool jarg1_, int jarg2);
  public final static native boolean PFT_Tool_gesture(long jarg1, PFT_Tool jarg1_, int jarg2, float jarg3, float jarg4, float jarg5, float jarg6, float jarg7, float jarg8);
  public final static native boolean PFT_Tool_resetInitialClick(long jarg1, PFT_Tool jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native void PFT_Tool_draw(long jarg1, PFT_Tool jarg1_, int jarg2);
  public final static native void PFT_Tool_cancelCurrentOperation(long jarg1, PFT_Tool jarg1_);
  public final static native boolean PFT_Tool_needsFiltering(long jarg1, PFT_Tool jarg1_);

  /**
   * Both calls take the Java callback object itself with its native address, and the boolean flags
   * choose whether the native side takes ownership.
   */
  public final static native void PFT_ToolCallback_change_ownership(PFT_ToolCallback cls, long jCptr, boolean take);
  public final static native void PFT_ToolCallback_director_connect(PFT_ToolCallback cls, long jCptr, boolean using, boolean takeOwnership);
  /**
   * The SwigExplicit calls run the base native implementation instead of redispatching. A Java
   * override uses them to reach the default behaviour without looping back through the
   * SwigDirector_ methods.
   */
  public final static native boolean PFT_ToolCallback_pointerDownSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native boolean PFT_ToolCallback_pointerMoveSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native boolean PFT_ToolCallback_pointerUpSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2);
  public final static native boolean PFT_ToolCallback_gestureSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4, float jarg5, float jarg6, float jarg7, float jarg8);
  public final static native boolean PFT_ToolCallback_resetInitialClickSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native void PFT_ToolCallback_drawSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_, int jarg2);
  public final static native void PFT_ToolCallback_cancelCurrentOperationSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_);
  public final static native boolean PFT_ToolCallback_needsFilteringSwigExplicitPFT_ToolCallback(long jarg1, PFT_ToolCallback jarg1_);
  /**
   * These plain calls dispatch virtually, so for a connected director they can come back into Java
   * through the SwigDirector_ methods above.
   */
  public final static native boolean PFT_ToolCallback_pointerDown(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native boolean PFT_ToolCallback_pointerMove(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native boolean PFT_ToolCallback_pointerUp(long jarg1, PFT_ToolCallback jarg1_, int jarg2);
  public final static native boolean PFT_ToolCallback_gesture(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4, float jarg5, float jarg6, float jarg7, float jarg8);
  public final static native boolean PFT_ToolCallback_resetInitialClick(long jarg1, PFT_ToolCallback jarg1_, int jarg2, float jarg3, float jarg4);
  public final static native void PFT_ToolCallback_draw(long jarg1, PFT_ToolCallback jarg1_, int jarg2);
  public final static native void PFT_ToolCallback_cancelCurrentOperation(long jarg1, PFT_ToolCallback jarg1_);
  public final static native boolean PFT_ToolCallback_needsFiltering(long jarg1, PFT_ToolCallback jarg1_);

  /**
   * Private, so it is reached only from the static initializer.
   */
  private final static native void swig_module_init();
}
