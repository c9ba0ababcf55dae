/*
 * Wraps an owned native exporter built from fsp, widthDpi, heightDpi and m; delete() or finalize()
 * frees it once, and the start, per-frame, cancel and finish calls forward the handle unchanged.
 * It has no percentageAccomplished method, so progress cannot be read through this class.
 */
package galbeto.animation.nativeCore;

public class PFM_ExportOgg {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_ExportOgg(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_ExportOgg obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ExportOggJNI.delete_PFM_ExportOgg(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public PFM_ExportOgg(long fsp, long widthDpi, long heightDpi, float[] m) {
    this(ExportOggJNI.new_PFM_ExportOgg(fsp, widthDpi, heightDpi, m), true);
  }
  
  public boolean startExport(String filename) {
    return ExportOggJNI.PFM_ExportOgg_startExport(swigCPtr, this, filename);
  }
  
  public boolean processOneFrame() {
    return ExportOggJNI.PFM_ExportOgg_processOneFrame(swigCPtr, this);
  }
  
  public void cancelExport() {
    ExportOggJNI.PFM_ExportOgg_cancelExport(swigCPtr, this);
  }
  
  public void finishExport() {
    ExportOggJNI.PFM_ExportOgg_finishExport(swigCPtr, this);
  }
  
}
