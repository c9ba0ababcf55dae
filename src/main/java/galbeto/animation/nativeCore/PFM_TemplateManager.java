/*
 * Wraps a native template manager that the constructor creates and owns and that delete() or
 * finalize() frees once. Its methods read the default category, template counts and thumbnails by
 * category and template id, and library() returns a non-owning wrapper or null.
 */
package galbeto.animation.nativeCore;

public class PFM_TemplateManager {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_TemplateManager(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_TemplateManager obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        TemplateManagerJNI.delete_PFM_TemplateManager(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public PFM_TemplateManager() {
    this(TemplateManagerJNI.new_PFM_TemplateManager(), true);
  }
  
  public long defaultCategory() {
    return TemplateManagerJNI.PFM_TemplateManager_defaultCategory(swigCPtr, this);
  }
  
  public long numTemplatesForCategory(long categoryId) {
    return TemplateManagerJNI.PFM_TemplateManager_numTemplatesForCategory(swigCPtr, this, categoryId);
  }
  
  public long thumbnailSizeForTemplate(long categoryId, long templateId) {
    return TemplateManagerJNI.PFM_TemplateManager_thumbnailSizeForTemplate(swigCPtr, this, categoryId, templateId);
  }
  
  /**
   * Passes the caller's data array and a separate size to native code, with the same ids that
   * thumbnailSizeForTemplate takes. Java does not compare size with data.length, and the long
   * result comes back unchanged.
   */
  public long thumbnailForTemplate(long categoryId, long templateId, byte[] data, long size) {
    return TemplateManagerJNI.PFM_TemplateManager_thumbnailForTemplate(swigCPtr, this, categoryId, templateId, data, size);
  }
  
  public SWIGTYPE_p_CORE__MO_LibraryDb library() {
    long cPtr = TemplateManagerJNI.PFM_TemplateManager_library(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_CORE__MO_LibraryDb(cPtr, false);
  }
  
}
