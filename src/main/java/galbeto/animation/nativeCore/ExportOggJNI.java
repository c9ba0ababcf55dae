/*
 * Native entry points for three exporters, Avi, Mpg and Ogg, each addressed by the long handle
 * returned from its new_ function. Each exporter has start, per-frame processing, cancel, finish
 * and delete calls; Avi and Mpg also report a percentage, while Ogg has no such call. Every
 * instance call takes the handle first and its Java wrapper second.
 */
package galbeto.animation.nativeCore;

public class ExportOggJNI {
  /**
   * Avi has two constructors: this one takes three handles and a float array, and the next takes
   * no arguments.
   */
  public final static native long new_PFM_ExportAvi__SWIG_0(long jarg1, long jarg2, long jarg3, float[] jarg4);

  public final static native long new_PFM_ExportAvi__SWIG_1();
  public final static native void delete_PFM_ExportAvi(long jarg1);
  /**
   * The String argument is passed to the native start call, which returns a boolean.
   */
  public final static native boolean PFM_ExportAvi_startExport(long jarg1, PFM_ExportAvi jarg1_, String jarg2);
  /**
   * Returns a boolean for each frame processed, so a caller can loop until the result changes.
   */
  public final static native boolean PFM_ExportAvi_processOneFrame(long jarg1, PFM_ExportAvi jarg1_);
  public final static native void PFM_ExportAvi_cancelExport(long jarg1, PFM_ExportAvi jarg1_);
  public final static native void PFM_ExportAvi_finishExport(long jarg1, PFM_ExportAvi jarg1_);
  public final static native int PFM_ExportAvi_percentageAccomplished(long jarg1, PFM_ExportAvi jarg1_);
  public final static native long new_PFM_ExportMpg(long jarg1, long jarg2, long jarg3, float[] jarg4);
  public final static native void delete_PFM_ExportMpg(long jarg1);
  public final static native boolean PFM_ExportMpg_startExport(long jarg1, PFM_ExportMpg jarg1_, String jarg2);
  public final static native boolean PFM_ExportMpg_processOneFrame(long jarg1, PFM_ExportMpg jarg1_);
  public final static native void PFM_ExportMpg_cancelExport(long jarg1, PFM_ExportMpg jarg1_);
  public final static native void PFM_ExportMpg_finishExport(long jarg1, PFM_ExportMpg jarg1_);
  public final static native int PFM_ExportMpg_percentageAccomplished(long jarg1, PFM_ExportMpg jarg1_);
  public final static native long new_PFM_ExportOgg(long jarg1, long jarg2, long jarg3, float[] jarg4);
  public final static native void delete_PFM_ExportOgg(long jarg1);
  public final static native boolean PFM_ExportOgg_startExport(long jarg1, PFM_ExportOgg jarg1_, String jarg2);
  public final static native boolean PFM_ExportOgg_processOneFrame(long jarg1, PFM_ExportOgg jarg1_);
  /**
   * Ogg declares no percentageAccomplished, unlike Avi and Mpg.
   */
  public final static native void PFM_ExportOgg_cancelExport(long jarg1, PFM_ExportOgg jarg1_);
  public final static native void PFM_ExportOgg_finishExport(long jarg1, PFM_ExportOgg jarg1_);
}
