/*
 * Wraps a native video exporter that this object owns: the constructors create it through
 * ExportOggJNI, delete() or finalize() frees it once, and each method forwards the handle. No
 * export state is kept in Java, so the order of startExport, processOneFrame, finishExport and
 * cancelExport is not checked here.
 */
package galbeto.animation.nativeCore;

public class PFM_ExportAvi {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_ExportAvi(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_ExportAvi obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ExportOggJNI.delete_PFM_ExportAvi(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  /**
   * The four-argument and no-argument constructors call separate native constructors; the
   * no-argument one sets no fps or size from Java.
   */
  public PFM_ExportAvi(long fps, long widthDpi, long heightDpi, float[] m) {
    this(ExportOggJNI.new_PFM_ExportAvi__SWIG_0(fps, widthDpi, heightDpi, m), true);
  }
  
  public PFM_ExportAvi() {
    this(ExportOggJNI.new_PFM_ExportAvi__SWIG_1(), true);
  }
  
  public boolean startExport(String filename) {
    return ExportOggJNI.PFM_ExportAvi_startExport(swigCPtr, this, filename);
  }
  
  public boolean processOneFrame() {
    return ExportOggJNI.PFM_ExportAvi_processOneFrame(swigCPtr, this);
  }
  
  public void cancelExport() {
    ExportOggJNI.PFM_ExportAvi_cancelExport(swigCPtr, this);
  }
  
  public void finishExport() {
    ExportOggJNI.PFM_ExportAvi_finishExport(swigCPtr, this);
  }
  
  public int percentageAccomplished() {
    return ExportOggJNI.PFM_ExportAvi_percentageAccomplished(swigCPtr, this);
  }
  
}
