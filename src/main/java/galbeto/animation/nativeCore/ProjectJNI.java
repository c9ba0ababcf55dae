/*
 * Declares native entry points for a project object; the JVM binds each one to a function in a
 * loaded native library, and calling one before that library is loaded throws
 * UnsatisfiedLinkError. Instance entries take the object's address as a long plus the PFM_Project
 * wrapper. The application data directory, the file suffixes and instance() take no address at
 * all. new_PFM_Project returns an address as a long and is paired with delete_PFM_Project, which
 * takes one.
 */
package galbeto.animation.nativeCore;

public class ProjectJNI {
  public final static native String PFM_Project_applicationDataDirectory();
  public final static native void PFM_Project_clearProjectPanelBackgroundImage(long jarg1, PFM_Project jarg1_);
  public final static native void PFM_Project_copyProject(long jarg1, PFM_Project jarg1_, String jarg2, String jarg3);
  public final static native long PFM_Project_createNewDrawing(long jarg1, PFM_Project jarg1_);
  public final static native boolean PFM_Project_deletePanel(long jarg1, PFM_Project jarg1_, int jarg2);
  public final static native void PFM_Project_deleteProject(long jarg1, PFM_Project jarg1_, String jarg2);
  public final static native void PFM_Project_drawPanel(long jarg1, PFM_Project jarg1_, int jarg2);
  /**
   * One of three overloads of the same operation: this one takes two trailing floats, _SWIG_1
   * takes one, and _SWIG_2 takes none.
   */
  public final static native void PFM_Project_dropTemplateAtFrame__SWIG_0(long jarg1, PFM_Project jarg1_, long jarg2, long jarg3, int jarg4, int jarg5, float jarg6, float jarg7);
  public final static native void PFM_Project_dropTemplateAtFrame__SWIG_1(long jarg1, PFM_Project jarg1_, long jarg2, long jarg3, int jarg4, int jarg5, float jarg6);
  public final static native void PFM_Project_dropTemplateAtFrame__SWIG_2(long jarg1, PFM_Project jarg1_, long jarg2, long jarg3, int jarg4, int jarg5);
  public final static native boolean PFM_Project_duplicatePanel(long jarg1, PFM_Project jarg1_, int jarg2);
  public final static native int PFM_Project_getCurrentPanel(long jarg1, PFM_Project jarg1_);
  public final static native int PFM_Project_getNumberOfPanelsInScene(long jarg1, PFM_Project jarg1_);
  public final static native boolean PFM_Project_insertBlankPanelAfter(long jarg1, PFM_Project jarg1_, int jarg2);
  /**
   * Takes no address and returns one as a long.
   */
  public final static native long PFM_Project_instance();
  public final static native void PFM_Project_loadDemoProject(long jarg1, PFM_Project jarg1_, String jarg2, String jarg3);
  public final static native void PFM_Project_loadProject(long jarg1, PFM_Project jarg1_, String jarg2);
  public final static native void PFM_Project_movePanelTo(long jarg1, PFM_Project jarg1_, int jarg2, int jarg3, int jarg4);
  public final static native void PFM_Project_newProject(long jarg1, PFM_Project jarg1_, String jarg2);
  public final static native long PFM_Project_project(long jarg1, PFM_Project jarg1_);
  public final static native String PFM_Project_projectFileSufix();
  public final static native String PFM_Project_projectFilename(long jarg1, PFM_Project jarg1_);
  public final static native String PFM_Project_projectThumbnailFile(long jarg1, PFM_Project jarg1_);
  public final static native String PFM_Project_projectThumbnailSuffix();
  public final static native void PFM_Project_renameProject(long jarg1, PFM_Project jarg1_, String jarg2, String jarg3);
  public final static native void PFM_Project_saveProject(long jarg1, PFM_Project jarg1_);
  public final static native void PFM_Project_setApplicationDataDirectory(String jarg1);
  public final static native void PFM_Project_setCurrentPanel(long jarg1, PFM_Project jarg1_, int jarg2);
  /**
   * Takes two ints and an int array; nothing in this declaration ties the array length to the
   * ints.
   */
  public final static native void PFM_Project_setProjectPanelBackgroundImagePixels(long jarg1, PFM_Project jarg1_, int jarg2, int jarg3, int[] jarg4);
  public final static native void delete_PFM_Project(long jarg1);
  public final static native long new_PFM_Project();
}
