/*
 * Declares static native entry points for a thumbnail manager. instance takes no address and
 * returns one, while clear, setResolution and thumbnailForPanel take an address as jarg1 together
 * with its Java wrapper. setResolution passes two ints and a float array.
 */
package galbeto.animation.nativeCore;

public class ThumbnailManagerJNI {
    public final static native long new_PFM_ThumbnailManager();
  public final static native void delete_PFM_ThumbnailManager(long jarg1);
  public final static native long PFM_ThumbnailManager_instance();
  public final static native void PFM_ThumbnailManager_clear(long jarg1, PFM_ThumbnailManager jarg1_);
  public final static native void PFM_ThumbnailManager_setResolution(long jarg1, PFM_ThumbnailManager jarg1_, int jarg2, int jarg3, float[] jarg4);
  public final static native long PFM_ThumbnailManager_thumbnailForPanel(long jarg1, PFM_ThumbnailManager jarg1_, int jarg2, byte[] jarg3, long jarg4);
}
