/*
 * Wraps a native command manager that the public constructor creates and owns; undoLastOperation
 * forwards the handle, and delete(), also run from finalize(), frees the native object at most
 * once because the ownership flag is cleared first.
 */
package galbeto.animation.nativeCore;

public class PFM_CommandManager {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_CommandManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_CommandManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        CommandManagerJNI.delete_PFM_CommandManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public PFM_CommandManager() {
    this(CommandManagerJNI.new_PFM_CommandManager(), true);
  }
  
  public void undoLastOperation() {
    CommandManagerJNI.PFM_CommandManager_undoLastOperation(swigCPtr, this);
  }
  
}
