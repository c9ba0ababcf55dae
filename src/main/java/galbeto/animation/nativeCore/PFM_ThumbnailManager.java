/*
 * Wraps a native thumbnail manager reached through a raw pointer and forwards each call to
 * ThumbnailManagerJNI. Wrappers made with the public constructor own the native object and free it
 * in delete, while instance() returns a wrapper that only borrows it.
 */
package galbeto.animation.nativeCore;

public class PFM_ThumbnailManager {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected PFM_ThumbnailManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(PFM_ThumbnailManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected void finalize() {
    delete();
  }

  /**
   * Once the pointer is zeroed, later calls do nothing, including the one from finalize; the
   * native destructor runs only for an owning wrapper.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ThumbnailManagerJNI.delete_PFM_ThumbnailManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public PFM_ThumbnailManager() {
    this(ThumbnailManagerJNI.new_PFM_ThumbnailManager(), true);
  }

  public static PFM_ThumbnailManager instance() {
    long cPtr = ThumbnailManagerJNI.PFM_ThumbnailManager_instance();
    // A zero pointer maps to null, and the wrapper does not own the object, so deleting it never
    // frees the shared native manager.
    return (cPtr == 0) ? null : new PFM_ThumbnailManager(cPtr, false);
  }

  public void clear() {
    ThumbnailManagerJNI.PFM_ThumbnailManager_clear(swigCPtr, this);
  }

  public void setResolution(int w, int h, float[] matrix) {
    ThumbnailManagerJNI.PFM_ThumbnailManager_setResolution(swigCPtr, this, w, h, matrix);
  }

  public long thumbnailForPanel(int panel, byte[] BYTE, long LENGTH) {
    return ThumbnailManagerJNI.PFM_ThumbnailManager_thumbnailForPanel(swigCPtr, this, panel, BYTE, LENGTH);
  }

}
