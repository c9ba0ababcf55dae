/*
 * Chooses drawable resources for the current visual theme and applies them to views. The current
 * theme (one of six) is held in static state. Most lookups pass it through sThemeMapping to one of
 * three style indexes, which pick from three-entry wood, metal and stone arrays. The main frame
 * image is chosen by the theme directly. Every method reads sCurrentTheme when it is called, so
 * setCurrentTheme must come first.
 */
package galbeto.animation;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import galbeto.FlipBoomToshiba.R;

public class ThemeSwitcher {
	
	public final static int kTheme0 = 0;
	public final static int kTheme1 = 1;
	public final static int kTheme2 = 2;
	public final static int kTheme3 = 3;
	public final static int kTheme4 = 4;
	public final static int kTheme5 = 5;
	public final static int kNumThemes = 6;
	public final static int kUseCurrent = -1;
	
	/**
	 * Maps each theme to a style index for the three-entry arrays below; with these defaults theme
	 * 1 gives 2 and theme 2 gives 1. It needs at least kNumThemes entries, each from 0 to 2, or
	 * the lookups throw ArrayIndexOutOfBoundsException.
	 */
	public static int[] sThemeMapping = {0, 2, 1, 1, 0, 0};
	
	/**
	 * Replaces the default table with the styleMapping integer array from resources; the same
	 * length and range rules apply to it.
	 */
	public static void initStyleMapping(Context context){
		sThemeMapping = context.getResources().getIntArray(R.array.styleMapping);
	}
	
	public static int sCurrentTheme = kTheme0;
	
	/**
	 * Returns false only when the theme is already current; an out-of-range value leaves
	 * sCurrentTheme unchanged yet still returns true.
	 */
	public static boolean setCurrentTheme(int theme)
	{
		if (theme == sCurrentTheme)
			return false;
		
		if (theme >= 0 && theme < kNumThemes)
			sCurrentTheme = theme;
		return true;
	}
	
	public static int currentTheme()
	{
		return sCurrentTheme;
	}
	
	/**
	 * A null view is ignored. Large and small variants share the metal drawable at index 1.
	 * Example: with the default mapping, theme 1 maps to 2 and gets the stone background.
	 */
	public static void applyBackgroundTo(View view, boolean isLarge) 
	{
		if (view == null)
			return;
		
		int resourcesArrayLarge[] = {
			R.drawable.wood_large_boxesbg,
			R.drawable.metal_boxesbg,
			R.drawable.stone_large_boxesbg,
		};
		
		int resourcesArray[] = {
			R.drawable.wood_boxesbg,
			R.drawable.metal_boxesbg,
			R.drawable.stone_boxesbg,
		};
		
		if (isLarge)
			view.setBackgroundResource(resourcesArrayLarge[sThemeMapping[sCurrentTheme]]);
		else	
			view.setBackgroundResource(resourcesArray[sThemeMapping[sCurrentTheme]]);
		
	}
	
	/**
	 * The activity's layout must contain fullframeview, timelineLayout and libraryFrameLayout,
	 * because their results are cast and used directly.
	 */
	public static void applyCurrentThemeTo(AnimationishActivity activity)
	{
		// Six entries, indexed by the theme itself rather than through sThemeMapping, so each
		// theme gets its own frame.
		int resourcesArray[] = {
			R.drawable.theme0_mainframe,
			R.drawable.theme1_mainframe,
			R.drawable.theme2_mainframe,
			R.drawable.theme3_mainframe,
			R.drawable.theme4_mainframe,
			R.drawable.theme5_mainframe,
		};
		ImageView iv = (ImageView) activity.findViewById(R.id.fullframeview);
		iv.setImageResource(resourcesArray[sCurrentTheme]);
		
		LinearLayout timelineLayout = (LinearLayout) activity.findViewById(R.id.timelineLayout);
		int timelinebgs[] = {
				R.drawable.wood_timelinebg,
				R.drawable.metal_timelinebg,
				R.drawable.stone_timelinebg,
			};
		timelineLayout.setBackgroundResource(timelinebgs[sThemeMapping[sCurrentTheme]]);
		
		
		
		View libraryFrameLayout = activity.findViewById(R.id.libraryFrameLayout);
		applyBackgroundTo(libraryFrameLayout, true);
		
		// Runs last, so the timeline is notified only after every background here reflects the new
		// theme.
		activity.mTimeline.onThemeChanged();
	}
	
	public static int getTimelineFrame()
	{
		int frameArray[] = {
				R.drawable.timeline_frame_transparent,
				R.drawable.metallic_timeline_frame_transparent,
				R.drawable.stone_timeline_frame_transparent, 
		};
		// Each timeline getter follows this pattern; TimelineCellView.setFrame picks among them by
		// cell state.
		int frameIndex = sThemeMapping[sCurrentTheme];
		return frameArray[frameIndex];
	}
	
	public static int getTimelineUnusedFrame()
	{
		int frameArray[] = {
				R.drawable.timeline_frame_transparent_unused,
				R.drawable.metallic_timeline_frame_transparent_unused,
				R.drawable.stone_timeline_frame_transparent_selected_unused, 
		};
		int frameIndex = sThemeMapping[sCurrentTheme];
		return frameArray[frameIndex];
	}
	
	public static int getTimelineSelectedFrame()
	{
		int frameArray[] = {
				R.drawable.timeline_frame_transparent_selected,
				R.drawable.metallic_timeline_frame_transparent_selected,
				R.drawable.stone_timeline_frame_transparent_selected, 
		};
		int frameIndex = sThemeMapping[sCurrentTheme];
		return frameArray[frameIndex];
	}
	
	public static int getTimelineSelectedRightFrame()
	{
		int frameArray[] = {
				R.drawable.timeline_frame_transparent_selected_right,
				R.drawable.metallic_timeline_frame_transparent_selected_right,
				R.drawable.stone_timeline_frame_transparent_selected_right, 
		};
		int frameIndex = sThemeMapping[sCurrentTheme];
		return frameArray[frameIndex];
	}
	
	public static int getTimelineSelectedLeftFrame()
	{
		int frameArray[] = {
				R.drawable.timeline_frame_transparent_selected_left,
				R.drawable.metallic_timeline_frame_transparent_selected_left,
				R.drawable.stone_timeline_frame_transparent_selected_left, 
		};
		int frameIndex = sThemeMapping[sCurrentTheme];
		return frameArray[frameIndex];
	}
	
	public static int getColoritem(boolean isSelected)
	{
		int colorItems[] = {
				R.drawable.coloritem_wood,
				R.drawable.coloritem_metal,
				R.drawable.coloritem_stone,
			};
		int colorItemsSelected[] = {
				R.drawable.coloritem_wood_selected,
				R.drawable.coloritem_metal_selected,
				R.drawable.coloritem_stone_selected,
			};
		// Example: theme 2 with the default mapping gives style 1, so a selected item gets
		// coloritem_metal_selected.
		return isSelected ? colorItemsSelected[sThemeMapping[sCurrentTheme]] : colorItems[sThemeMapping[sCurrentTheme]];
	}
	
	public static int getProjectGalleryFrame()
	{
		int dashBoardFrames[] = {
				R.drawable.dashboard_frame_wood,
				R.drawable.dashboard_frame_metal,
				R.drawable.dashboard_frame_stone,
				};
		return dashBoardFrames[sThemeMapping[sCurrentTheme]];
	}
	
	public static int getProjectGallerySelectedFrame()
	{
		int dashBoardFrames[] = {
				R.drawable.dashboard_frame_wood_selected,
				R.drawable.dashboard_frame_metal_selected,
				R.drawable.dashboard_frame_stone_selected,
				};
		return dashBoardFrames[sThemeMapping[sCurrentTheme]];
	}

}
