/*
 * Wraps a native project object that handles project files (new, save, load, rename, copy,
 * delete), the panels of a scene and template drops. Each instance method passes its handle and
 * the wrapper to ProjectJNI. The public constructor owns the native object, which delete() or
 * finalize() frees. instance(), project() and createNewDrawing() return non-owning wrappers, so
 * dropping those frees nothing. The nested DropOption turns four placement choices into the ints 0
 * to 3 that movePanelTo and dropTemplateAtFrame send.
 */
package galbeto.animation.nativeCore;

public class PFM_Project {
  private long swigCPtr;
  protected boolean swigCMemOwn;
  
  protected PFM_Project(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }
  
  protected static long getCPtr(PFM_Project obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }
  
  protected void finalize() {
    delete();
  }
  
  /**
   * The ownership flag is cleared before the native delete, so a repeated call, or finalize()
   * after an explicit delete(), cannot free twice; the handle is zeroed either way.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        ProjectJNI.delete_PFM_Project(swigCPtr);
      }
      swigCPtr = 0;
    }
  }
  
  public PFM_Project() {
    this(ProjectJNI.new_PFM_Project(), true);
  }
  
  /**
   * Each call makes a new non-owning wrapper, or returns null when native code reports 0.
   */
  public static PFM_Project instance() {
    long cPtr = ProjectJNI.PFM_Project_instance();
    return (cPtr == 0) ? null : new PFM_Project(cPtr, false);
  }
  
  public void newProject(String filename) {
    ProjectJNI.PFM_Project_newProject(swigCPtr, this, filename);
  }
  
  public void saveProject() {
    ProjectJNI.PFM_Project_saveProject(swigCPtr, this);
  }
  
  public void loadProject(String filename) {
    ProjectJNI.PFM_Project_loadProject(swigCPtr, this, filename);
  }
  
  public void loadDemoProject(String demoName, String filename) {
    ProjectJNI.PFM_Project_loadDemoProject(swigCPtr, this, demoName, filename);
  }
  
  public void renameProject(String oldFilename, String newFilename) {
    ProjectJNI.PFM_Project_renameProject(swigCPtr, this, oldFilename, newFilename);
  }
  
  public void copyProject(String fromName, String toName) {
    ProjectJNI.PFM_Project_copyProject(swigCPtr, this, fromName, toName);
  }
  
  public void deleteProject(String filename) {
    ProjectJNI.PFM_Project_deleteProject(swigCPtr, this, filename);
  }
  
  /**
   * w, h and dataArg32 go through unchecked; the array length is not compared with w times h here.
   */
  public void setProjectPanelBackgroundImagePixels(int w, int h, int[] dataArg32) {
    ProjectJNI.PFM_Project_setProjectPanelBackgroundImagePixels(swigCPtr, this, w, h, dataArg32);
  }
  
  public void clearProjectPanelBackgroundImage() {
    ProjectJNI.PFM_Project_clearProjectPanelBackgroundImage(swigCPtr, this);
  }
  
  public int getNumberOfPanelsInScene() {
    return ProjectJNI.PFM_Project_getNumberOfPanelsInScene(swigCPtr, this);
  }
  
  public int getCurrentPanel() {
    return ProjectJNI.PFM_Project_getCurrentPanel(swigCPtr, this);
  }
  
  public void setCurrentPanel(int p) {
    ProjectJNI.PFM_Project_setCurrentPanel(swigCPtr, this, p);
  }
  
  /**
   * The boolean results of the panel edits come straight from native code; Java does not
   * range-check the panel indices.
   */
  public boolean insertBlankPanelAfter(int p) {
    return ProjectJNI.PFM_Project_insertBlankPanelAfter(swigCPtr, this, p);
  }
  
  public boolean duplicatePanel(int p) {
    return ProjectJNI.PFM_Project_duplicatePanel(swigCPtr, this, p);
  }
  
  public boolean deletePanel(int p) {
    return ProjectJNI.PFM_Project_deletePanel(swigCPtr, this, p);
  }
  
  public void drawPanel(int scenePanelNumberToDraw) {
    ProjectJNI.PFM_Project_drawPanel(swigCPtr, this, scenePanelNumberToDraw);
  }
  
  /**
   * Wrapped as non-owning, so deleting the result frees nothing; a native 0 gives null.
   */
  public SWIGTYPE_p_CORE__MO_Project project() {
    long cPtr = ProjectJNI.PFM_Project_project(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_CORE__MO_Project(cPtr, false);
  }
  
  public SWIGTYPE_p_CORE__MO_Drawing createNewDrawing() {
    long cPtr = ProjectJNI.PFM_Project_createNewDrawing(swigCPtr, this);
    return (cPtr == 0) ? null : new SWIGTYPE_p_CORE__MO_Drawing(cPtr, false);
  }
  
  /**
   * Static, so the directory is shared native state rather than a setting of one project wrapper.
   */
  public static void setApplicationDataDirectory(String a) {
    ProjectJNI.PFM_Project_setApplicationDataDirectory(a);
  }
  
  public static String applicationDataDirectory() {
    return ProjectJNI.PFM_Project_applicationDataDirectory();
  }
  
  /**
   * opt.swigValue() runs before the native call, so a null opt throws NullPointerException in
   * Java; REPLACE, for example, is sent as 2.
   */
  public void movePanelTo(int fromIdx, int toIdx, DropOption opt) {
    ProjectJNI.PFM_Project_movePanelTo(swigCPtr, this, fromIdx, toIdx, opt.swigValue());
  }
  
  /**
   * The shorter overloads drop mY, then mX as well, and each reaches its own native entry point
   * instead of a Java default.
   */
  public void dropTemplateAtFrame(long category, long tpl, int scnFrame, DropOption opt, float mX, float mY) {
    ProjectJNI.PFM_Project_dropTemplateAtFrame__SWIG_0(swigCPtr, this, category, tpl, scnFrame, opt.swigValue(), mX, mY);
  }
  
  public void dropTemplateAtFrame(long category, long tpl, int scnFrame, DropOption opt, float mX) {
    ProjectJNI.PFM_Project_dropTemplateAtFrame__SWIG_1(swigCPtr, this, category, tpl, scnFrame, opt.swigValue(), mX);
  }
  
  public void dropTemplateAtFrame(long category, long tpl, int scnFrame, DropOption opt) {
    ProjectJNI.PFM_Project_dropTemplateAtFrame__SWIG_2(swigCPtr, this, category, tpl, scnFrame, opt.swigValue());
  }
  
  public String projectThumbnailFile() {
    return ProjectJNI.PFM_Project_projectThumbnailFile(swigCPtr, this);
  }
  
  public static String projectThumbnailSuffix() {
    return ProjectJNI.PFM_Project_projectThumbnailSuffix();
  }
  
  public String projectFilename() {
    return ProjectJNI.PFM_Project_projectFilename(swigCPtr, this);
  }
  
  public static String projectFileSufix() {
    return ProjectJNI.PFM_Project_projectFileSufix();
  }
  
  /**
   * The constants take consecutive values from swigNext in declaration order: INSERT_LEFT 0,
   * INSERT_RIGHT 1, REPLACE 2, PASTE 3. They are built before swigNext's own initializer runs, so
   * they count up from its default of 0.
   */
  public final static class DropOption {
    public final static DropOption INSERT_LEFT = new DropOption("INSERT_LEFT");
    public final static DropOption INSERT_RIGHT = new DropOption("INSERT_RIGHT");
    public final static DropOption REPLACE = new DropOption("REPLACE");
    public final static DropOption PASTE = new DropOption("PASTE");
    
    public final int swigValue() {
      return swigValue;
    }
    
    public String toString() {
      return swigName;
    }
    
    /**
     * Tries the value as an array index first, which hits when a constant sits at its own value,
     * so 2 gives REPLACE at once. Otherwise it scans every entry, and a value such as 7 or -1 ends
     * in IllegalArgumentException.
     */
    public static DropOption swigToEnum(int swigValue) {
      if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
        return swigValues[swigValue];
      for (int i = 0; i < swigValues.length; i++)
        if (swigValues[i].swigValue == swigValue)
          return swigValues[i];
      throw new IllegalArgumentException("No enum " + DropOption.class + " with value " + swigValue);
    }
    
    private DropOption(String swigName) {
      this.swigName = swigName;
      this.swigValue = swigNext++;
    }
    
    private DropOption(String swigName, int swigValue) {
      this.swigName = swigName;
      this.swigValue = swigValue;
      swigNext = swigValue+1;
    }
    
    private DropOption(String swigName, DropOption swigEnum) {
      this.swigName = swigName;
      this.swigValue = swigEnum.swigValue;
      swigNext = this.swigValue+1;
    }
    
    /**
     * Lists the constants in value order so the index shortcut in swigToEnum finds them.
     */
    private static DropOption[] swigValues = { INSERT_LEFT, INSERT_RIGHT, REPLACE, PASTE };
    private static int swigNext = 0;
    private final int swigValue;
    private final String swigName;
  }


}
