/*
 * Wraps a native exporter that the single constructor builds from fps, widthDpi, heightDpi and the
 * array m, and that this object owns; delete(), also reached from finalize(), frees it once. Every
 * other method forwards the handle through ExportOggJNI and keeps no state in Java, so call order
 * is not checked here.
 */
package galbeto.animation.nativeCore;

public class PFM_ExportMpg {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_ExportMpg(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_ExportMpg obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ExportOggJNI.delete_PFM_ExportMpg(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public PFM_ExportMpg(long fps, long widthDpi, long heightDpi, float[] m) {
    this(ExportOggJNI.new_PFM_ExportMpg(fps, widthDpi, heightDpi, m), true);
  }
  
  public boolean startExport(String filename) {
    return ExportOggJNI.PFM_ExportMpg_startExport(swigCPtr, this, filename);
  }
  
  public boolean processOneFrame() {
    return ExportOggJNI.PFM_ExportMpg_processOneFrame(swigCPtr, this);
  }
  
  public void cancelExport() {
    ExportOggJNI.PFM_ExportMpg_cancelExport(swigCPtr, this);
  }
  
  public void finishExport() {
    ExportOggJNI.PFM_ExportMpg_finishExport(swigCPtr, this);
  }
  
  /**
   * Returns the native progress value as it comes; Java does not clamp its range.
   */
  public int percentageAccomplished() {
    return ExportOggJNI.PFM_ExportMpg_percentageAccomplished(swigCPtr, this);
  }
  
}
