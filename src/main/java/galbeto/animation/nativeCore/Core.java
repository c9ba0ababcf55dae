/*
 * Loads the ffmpeg and animationish native libraries on first use and declares a native check.
 */
package galbeto.animation.nativeCore;

public class Core
{
	public static final int LOADED_CODE = 192345;

	static
	{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("animationish");
	}

	public static native int libraryLoaded();
}
