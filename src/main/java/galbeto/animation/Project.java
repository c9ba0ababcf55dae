/*
 * Keeps the app's one open animation project in step with the stored preferences. The constructor
 * reads the last-opened path from the default SharedPreferences. It then opens that project in the
 * native PFM_Project, or creates a fresh one in the projects directory, and pushes the stored
 * tool, theme and credential values into their static holders. loadProject, newProject and
 * loadDemo each change mProjectName and then call savePreferences, which writes the path back with
 * the current settings, so the next start reopens the same project. Delete and rename refuse to
 * act on the open project.
 */
package galbeto.animation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFG_GLES2;
import galbeto.animation.nativeCore.PFM_Project;
import galbeto.animation.nativeCore.PFT_ToolManager;

public class Project {

    /**
     * Taken from the native layer; the project filter, name stripping and unique-name code here
     * and in the gallery all use it as the project file suffix.
     */
    public static final String kProjectExtension = PFM_Project.projectFileSufix();
    /**
     * Each of these keys is read in the constructor and written in savePreferences, so renaming
     * one orphans the value already stored under the old name.
     */
    public static final String kLastProject = "lastEditedProject";
    public static final String kPensize = "pensize";
    public static final String kOnion = "onionSkin";
    public static final String kTool = "currentTool";
    public static final String kDropboxSecret = "dropBoxSecret";
    public static final String kDropboxkey = "dropBoxKey";
    public static final String kCurrentTheme = "currentTheme";

    private String mProjectName = "";
	private Context mContext = null;
	
	/**
	 * Native project model; every load, save, copy, rename and delete goes through it, and its
	 * projectFilename() is what the open-project guards compare against.
	 */
	public PFM_Project mProject = new PFM_Project();
	
	/**
	 * Null means no stored value: the constructor turns an empty stored string into null, and
	 * savePreferences turns null back into an empty string.
	 */
	public static String DropBoxKey = null,
						 DropBoxSecret = null;
	
	public static final String kYoutubeUsername = "youtubeUsername";
	public static final String kYoutubePassword = "youtubePassword";
	public static final String kYoutubeAuth = "youtubeAuth";
	public static final String kYoutubeAuthTime = "youtubeAuthTime";
			
	public static final String kToonGogglesUsername = "tgUsername";
	public static final String kToonGogglesPassword = "tgPassword";
	public static final String kToonGogglesAuth = "tgAuth";	
	public static final String kToonGogglesAuthTime = "tgAuthTime";

	
    /**
     * Needs AnimationishActivity.sActivity and AnimationishActivity.mToolManager to be set
     * already, because the new-name helper and the tool settings read them.
     */
    Project(Context context) {
    	mContext = context;
    
		// load the last project or create a new one...
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String projectName = sharedPref.getString(kLastProject, "");
		
		// if there is no project, create a new one anyways.
		if( projectName.isEmpty() ) {
			// Can be an empty string when the projects directory can't be created, and that empty
			// name is stored and used as it is.
			projectName = getNewProjectFilename();
			
			// and store it for later...
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putString(kLastProject, projectName);
			// commit() writes synchronously, so the name is persisted before the native project is
			// created.
			editor.commit();
			
			// prepare the project
			mProject.newProject(projectName);
		}
		else {
			// load the project
			mProject.loadProject(projectName);
		}
		mProjectName = projectName;
		Log.i("BoomGoggles", "Projectfile: " + mProjectName);
		
		// some other configurations we want to load at the same time.
		AnimationishActivity.mToolManager.setPensize( sharedPref.getFloat(kPensize, 75.0f) );
		// Enums are stored as their SWIG int values and mapped back with swigToEnum. With nothing
		// stored, the defaults are pen size 75, onion skin ON and the BRUSH tool.
		AnimationishActivity.mToolManager.setOnionSkinState( PFT_ToolManager.OnionSkinState.swigToEnum( sharedPref.getInt(kOnion, PFT_ToolManager.OnionSkinState.ON.swigValue()) ) );
		AnimationishActivity.mToolManager.setCurrentTool( PFT_ToolManager.ToolId.swigToEnum( sharedPref.getInt(kTool, PFT_ToolManager.ToolId.BRUSH.swigValue()) ) );
		// The stored theme is applied only when the resource flag is set; the default is the
		// current theme, so a missing key leaves the theme unchanged.
		if (context.getResources().getBoolean(R.bool.defaultsToLastTheme))
			ThemeSwitcher.setCurrentTheme( sharedPref.getInt(kCurrentTheme, ThemeSwitcher.sCurrentTheme) );
		
		DropBoxKey = sharedPref.getString(kDropboxkey, "");
		if (DropBoxKey.isEmpty()) 
			DropBoxKey = null;
		DropBoxSecret = sharedPref.getString(kDropboxSecret, "");
		if (DropBoxSecret.isEmpty()) 
			DropBoxSecret = null;
		
		CredentialRepository.youtubeUsername = sharedPref.getString(kYoutubeUsername, "");
		CredentialRepository.youtubeAuth = sharedPref.getString(kYoutubeAuth, "");
		CredentialRepository.youtubeAuthTime = sharedPref.getLong(kYoutubeAuthTime, 0);
		CredentialRepository.tgUsername = sharedPref.getString(kToonGogglesUsername, "");
		CredentialRepository.tgAuth = sharedPref.getString(kToonGogglesAuth, "");
		CredentialRepository.tgAuthTime = sharedPref.getLong(kToonGogglesAuthTime, 0);
    }
    
    /**
     * Returns the resource-named folder under external storage and creates it on first use.
     * Returns null when the folder is absent and mkdirs() fails, and callers check for that.
     */
    public static File getProjectsDirectory() {
        String folder_name = AnimationishActivity.sActivity.getString(R.string.BoomGogglesFolder);
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory(), folder_name);
        if (!mediaStorageDir.exists()) {
            if (! mediaStorageDir.mkdirs()){
            	mediaStorageDir = null;
            }
        }
        return mediaStorageDir; }
	
	/**
	 * Reads the path from preferences rather than from the native project, and reduces it to the
	 * bare name without extension.
	 */
	public static String getCurrentProjectName() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( AnimationishActivity.sActivity.getApplicationContext() );
		
		File f = new File(sharedPref.getString(kLastProject, ""));
		return getFileNameFromPath(f.getAbsolutePath(), false);		
	}
    
    /**
     * Probes for the first free name: the base name plus the extension, then the base name, a
     * space and 2, 3 and so on. If the plain name and " 2" both exist, " 3" is returned. Returns
     * an empty string when the directory is unavailable.
     */
    private static String getNewProjectFilename() {
    	File projectDir = getProjectsDirectory();
    	if ( projectDir == null ) {
    		return "";
    	}
    	else {
        	String projectBaseName = AnimationishActivity.sActivity.getString(R.string.ProjectBaseName);
        	File file = new File(projectDir, 
        			projectBaseName + kProjectExtension);
        	int count = 2;
        	while ( file.exists() ) {
            	file = new File(projectDir, 
            			projectBaseName + " " + count + kProjectExtension);
            	++count;
        	}
        	return file.getAbsolutePath();
    	}
    }
    /**
     * Same probing on a caller-built path, but the counter has no space before it: for "X (Copy)"
     * it tries "X (Copy)", then "X (Copy)2", then "X (Copy)3", each with the extension.
     */
    private static String getUniqueProjectFilename(String suggestedname) {
    	File file = new File(suggestedname + kProjectExtension);
    	int count = 2;
    	while ( file.exists() ) {
        	file = new File(suggestedname + count + kProjectExtension);
        	++count;
    	}
    	return file.getAbsolutePath();
    }

	/**
	 * Does nothing when the path is already the native project's file, so re-selecting the open
	 * project neither reloads it nor rewrites preferences.
	 */
	void loadProject(String projectFilename) {
		if( !filesAreTheSame(projectFilename, mProject.projectFilename()) ) {
			mProjectName = projectFilename;
			mProject.loadProject(mProjectName);
			savePreferences();
		}
	}

	/**
	 * Case-sensitive string equality with no path normalisation, so two spellings of one file
	 * count as different.
	 */
	static boolean filesAreTheSame(String absFileName1, String absFileName2) {
		return (absFileName1.compareTo(absFileName2) == 0);
	}
	
	
	/**
	 * Returns false for the open project. Otherwise it returns true once the native delete has
	 * been called; nothing from that call is checked.
	 */
	boolean deleteProject(String projectFilename) {
		boolean deleted = false;
		String currentProjectFilename = mProject.projectFilename();
		
		if( !filesAreTheSame(projectFilename, currentProjectFilename) ) {
			mProject.deleteProject(projectFilename);
			deleted = true;
		}
		return deleted;
	}
	
	/**
	 * This method will always add a ".bogo" extension to a file... technically.
	 */
	boolean renameProject(String oldname, String newname) {
		// we limit the characters in the names. It's what it is.
		// so all the fancy names are verboten!
		if( !newname.endsWith(".bogo") ) {
			newname += ".bogo";
		}
		
		// The name must differ from the old one and contain none of the listed characters;
		// otherwise the method falls through to return false.
		if(		!filesAreTheSame(oldname, newname) && 
				newname.indexOf("\n") == -1	&& newname.indexOf("?") == -1 && newname.indexOf(",") == -1 &&
				newname.indexOf("'") == -1	&& newname.indexOf("\"") == -1 && newname.indexOf("*") == -1 &&
				newname.indexOf("\\") == -1	&& newname.indexOf("#") == -1 && newname.indexOf("@") == -1 &&
				newname.indexOf(":") == -1	&& newname.indexOf("<") == -1 && newname.indexOf(">") == -1 &&
				newname.indexOf("|") == -1	&& newname.indexOf("&") == -1 )
		{
			// The target must not exist yet, so no other project is overwritten, and the open
			// project itself is never renamed.
			String currentProjectFilename = mProject.projectFilename();
			File f = new File(newname);
			// if it does exist then we can't rename it overtop the other project
			// and, we can't rename the current open project.
			if(	!f.exists() &&
				!filesAreTheSame(oldname, currentProjectFilename) )	{
				mProject.renameProject(oldname, newname);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Strips the extension and adds " (Copy)" only if the name lacks it, then finds a free name.
	 * Duplicating "Walk (Copy)" therefore gives "Walk (Copy)2", because the source itself occupies
	 * the plain copy name.
	 */
	void duplicateProject(String fileToDuplicate) {
		String newfilename = fileToDuplicate;
		
		// First we rip off the extension so that we can get a new filename
		if(newfilename.endsWith(kProjectExtension))
			newfilename = newfilename.replaceAll(kProjectExtension + "$", "");
				
		if( newfilename.indexOf(" (Copy)") == -1) {
			// add ' (Copy)' to the filename
			newfilename += " (Copy)";
		}
		
		// Then add a unique suffix to the end of the filename
		newfilename = getUniqueProjectFilename( newfilename );
		
		// Then save to to disk
		mProject.copyProject(fileToDuplicate, newfilename);
	}
	/**
	 * Loads the named demo into a freshly numbered project path and records that path as the last
	 * project.
	 */
	void loadDemo(String demoProjectFilename) {
		mProjectName = getNewProjectFilename();
		mProject.loadDemoProject(demoProjectFilename, mProjectName);
		savePreferences();
	}

	void newProject() {
		mProjectName = getNewProjectFilename();
		mProject.newProject(mProjectName);
		savePreferences();
	}
	
	/**
	 * Writes the open project path and every setting the constructor reads, in one commit; values
	 * changed without a later call here are not persisted.
	 */
	void savePreferences() {
		//	 preparing to store the project name as a preference
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(kLastProject, mProjectName);

		// storing some preferences while I am at it is cool too
		editor.putFloat(kPensize, 	AnimationishActivity.mToolManager.pensize());
		editor.putInt(kOnion, 		AnimationishActivity.mToolManager.onionSkinState().swigValue());
		editor.putInt(kTool, 		AnimationishActivity.mToolManager.currentTool().swigValue());

		editor.putString(kDropboxSecret, 	(DropBoxSecret==null?"":DropBoxSecret));
		editor.putString(kDropboxkey, 		(DropBoxKey==null?"":DropBoxKey));
		
		editor.putInt(kCurrentTheme,	ThemeSwitcher.sCurrentTheme);
		
		editor.putString(kYoutubeUsername, 	CredentialRepository.youtubeUsername);
		editor.putString(kYoutubeAuth, 		CredentialRepository.youtubeAuth);
		editor.putLong(kYoutubeAuthTime, 	CredentialRepository.youtubeAuthTime);
		editor.putString(kToonGogglesUsername, 	CredentialRepository.tgUsername);
		editor.putString(kToonGogglesAuth, 		CredentialRepository.tgAuth);
		editor.putLong(kToonGogglesAuthTime, 	CredentialRepository.tgAuthTime);
		editor.commit();   
	}
	
	/**
	 * Passing null clears a value, since null is saved as an empty string and read back as null.
	 */
	public void storeDropboxKeys(String key, String secret) {
		DropBoxKey = key;
		DropBoxSecret = secret;
		savePreferences();
	} 
	
	/**
	 * 120 × 90 gives 10800 pixels and a 43200-byte RGBA buffer.
	 */
	public static final long 	kThumbnailWidth  = 120;
	public static final long 	kThumbnailHeight = 90;
	
	/**
	 * Saves the native project and preferences first, then optionally renders a PNG thumbnail to
	 * the path the native project reports; an empty path skips the thumbnail.
	 */
	void save(boolean shouldCreateThumbnail) {
		mProject.saveProject();
		savePreferences(); 

		// generate the thumbnails here.. Save them
		// with the same filename + .png
		if( shouldCreateThumbnail ) {
			String filename = mProject.projectThumbnailFile();
			
			if( !filename.isEmpty() ) {
				// Ask tool manager to render the scene at a reduced resolution
				float[] mvpMatrix = new float[16];
				// Fills a 4×4 matrix (16 floats) that maps the scene onto the thumbnail size.
				GLRenderer.getMVPMatrixForExport(mvpMatrix, kThumbnailWidth, kThumbnailHeight);

				// get imag data
				byte[] pixels = new byte[(int)(kThumbnailWidth * kThumbnailHeight * 4)];
				// The flag is set only around this render and cleared right after it.
				PFG_GLES2.setPreventWatermark(true);
				long result	= PFT_ToolManager.instance().thumbnailForProject(kThumbnailWidth, kThumbnailHeight, mvpMatrix, pixels, kThumbnailWidth * kThumbnailHeight * 4);
				PFG_GLES2.setPreventWatermark(false);

				// transform it to a bitmap
	            Bitmap bitmap;
	            // The buffer is used only when all 43200 bytes were reported; otherwise no PNG is
	            // written and any earlier thumbnail file is left untouched.
	            if( result == kThumbnailWidth * kThumbnailHeight * 4) {
	            	// pack the 4 bytes of each pixel into an ARGB int
	            	int argbPixels[] = new int[(int)(kThumbnailWidth * kThumbnailHeight)];
	            	for (int i = 0; i < (kThumbnailWidth * kThumbnailHeight); ++i) {
	            		// Source bytes are R, G, B, A per pixel and are reordered into an ARGB
	            		// int, so bytes 0x10, 0x20, 0x30, 0xFF become 0xFF102030. The & 0xFF stops
	            		// sign extension of bytes above 0x7F.
	            		argbPixels[i] =	((pixels[i*4+3] & 0xFF) << 24) |
	            						((pixels[i*4] & 0xFF) << 16) |
	            						((pixels[i*4+1] & 0xFF) << 8)  |
	            						(pixels[i*4+2] & 0xFF);
	            	}
		            bitmap = Bitmap.createBitmap(argbPixels, (int)kThumbnailWidth, (int)kThumbnailHeight, Bitmap.Config.ARGB_8888);
		            
					// write it to disk
		            try
		            {
		                FileOutputStream out = new FileOutputStream(filename);
		                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
		                out.close();
		            }
		            catch (Exception e)
		            {
		                // Write failures are only logged; the save itself has already completed.
		                e.printStackTrace();
		            }
	            }
			}
		}
	}
	/**
	 * Drops the directories and, when withExtension is false, everything from the last dot on:
	 * "/p/My Anim.x" gives "My Anim". A name with no dot is returned whole.
	 */
	private static String getFileNameFromPath(String fullPath, boolean withExtension) {
		String separator = System.getProperty("file.separator");
		String name;
		String result;
		
		int lastSeparator = fullPath.lastIndexOf(separator);
		if (lastSeparator == -1)
			name = fullPath;
		else
			name = fullPath.substring(lastSeparator + 1);

		int extensionPosition = name.lastIndexOf(".");
		if ( !withExtension && extensionPosition != -1)
			result = name.substring(0, extensionPosition);
		else
			result = name;

		return result;
	}	
}
