/*
 * Declares static native entry points for a template manager. new_PFM_TemplateManager returns a
 * native address as a long, and delete_PFM_TemplateManager and the instance calls take such an
 * address as jarg1. Each instance call also passes the Java wrapper object next to that address.
 * thumbnailForTemplate passes a byte array together with a trailing long.
 */
package galbeto.animation.nativeCore;

public class TemplateManagerJNI {
    public final static native long new_PFM_TemplateManager();
  public final static native void delete_PFM_TemplateManager(long jarg1);
  public final static native long PFM_TemplateManager_library(long jarg1, PFM_TemplateManager jarg1_);
  public final static native long PFM_TemplateManager_defaultCategory(long jarg1, PFM_TemplateManager jarg1_);
  public final static native long PFM_TemplateManager_thumbnailSizeForTemplate(long jarg1, PFM_TemplateManager jarg1_, long jarg2, long jarg3);
  public final static native long PFM_TemplateManager_thumbnailForTemplate(long jarg1, PFM_TemplateManager jarg1_, long jarg2, long jarg3, byte[] jarg4, long jarg5);
  public final static native long PFM_TemplateManager_numTemplatesForCategory(long jarg1, PFM_TemplateManager jarg1_, long jarg2);
}
