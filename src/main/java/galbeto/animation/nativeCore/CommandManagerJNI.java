/*
 * Native functions that create, delete and undo on a command manager identified by a long handle.
 */
package galbeto.animation.nativeCore;

public class CommandManagerJNI {
  public final static native long new_PFM_CommandManager();
  public final static native void delete_PFM_CommandManager(long jarg1);
  public final static native void PFM_CommandManager_undoLastOperation(long jarg1, PFM_CommandManager jarg1_);
}
