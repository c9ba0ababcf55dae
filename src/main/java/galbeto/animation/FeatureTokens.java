/*
 * Decides which paid features are open and counts trial uses. The activity runs the constructor,
 * which stores the resources in a static and reads the store's owned products into static flags.
 * The static checks therefore need an instance to have been made first. onStart re-reads the owned
 * list, and onDestroy disconnects the store. Every has* check comes down to the premium edition or
 * the premium product being owned. The trial counts come from shared preferences for the selection
 * tools and from the tool manager for paint.
 */
package galbeto.animation;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.android.vending.billing.InAppBilling;

import java.util.List;

import galbeto.FlipBoomToshiba.R;
import galbeto.animation.nativeCore.PFT_ToolManager;

/**
 * Licensing and trial. The premium features are open in the premium edition
 * (R.bool.isPremiumFeatureLocked false) or once "bg_premium" is owned in the store. Otherwise,
 * when R.bool.enableUsageCount is set, a few trial uses are let through: each selection operation
 * R.integer.maxUsageGlobal times in all (counted across launches), the paint bucket
 * R.integer.maxUsagePerProject times per project, and the first R.integer.numberOfUnlockedTemplates
 * templates.
 */
public class FeatureTokens {
	public static final String kPremiumProduct = "bg_premium";
	private static final String kPrefsName = "featureTokens";
	private static final String kToolTokensUsed = "toolTokensUsed";

	// Static, as most checks are static; set by the constructor (AnimationishActivity.onCreate).
	private static Resources sResources = null;
	/**
	 * Refreshed from the store in the constructor, in onStart and after a successful purchase.
	 */
	private static boolean sPremiumOwned = false;
	private static boolean sBoughtAnything = false;

	private Activity mActivity;
	private SharedPreferences mPrefs;
	private InAppBilling mStore;

	public FeatureTokens(Activity activity) {
		mActivity = activity;
		sResources = activity.getResources();
		mPrefs = activity.getSharedPreferences(kPrefsName, Context.MODE_PRIVATE);
		mStore = new InAppBilling(activity);
		// Connected before readOwnedProducts, which queries the store straight away.
		mStore.connect();
		// Read now, as onCreate sets up the buy buttons before onStart.
		readOwnedProducts();
	}

	private void readOwnedProducts() {
		List<String> owned = mStore.getOwnedProducts();
		sPremiumOwned = owned.contains(kPremiumProduct);
		// Any owned product counts, the premium one or another.
		sBoughtAnything = !owned.isEmpty();
	}

	public void onStart() {
		readOwnedProducts();
	}

	public void onStop() {
		// The store stays connected until onDestroy.
	}

	public void onDestroy() {
		mStore.disconnect();
	}

	public void buyPremium() {
		mStore.purchase(mActivity, kPremiumProduct, new InAppBilling.PurchaseListener() {
			@Override
			public void onPurchaseFinished(String product, int response) {
				// Only a paid purchase unlocks anything.
				if (response == InAppBilling.RESPONSE_OK) {
					readOwnedProducts();
					// Lets the activity update its buttons and tools to the new flags.
					AnimationishActivity.sActivity.reflectLicensing();
				}
			}
		});
	}

	/**
	 * True when a premium edition, a package "galbeto." + one of R.array.validPremiumApp, is
	 * installed.
	 */
	public boolean isPremiumInstalled() {
		PackageManager pm = mActivity.getPackageManager();
		// Stops at the first installed package; a missing one throws NameNotFoundException, and
		// the loop goes on to the next name.
		for (String app : sResources.getStringArray(R.array.validPremiumApp)) {
			try {
				pm.getPackageInfo("galbeto." + app, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	private int usedToolTokens(int operation) {
		// There is one counter per operation, keyed kToolTokensUsed followed by the operation
		// number; it is 0 when the operation was never used.
		return mPrefs.getInt(kToolTokensUsed + operation, 0);
	}

	/**
	 * Whether the selection operation (AnimationishActivity.kCopyOperation..kUngroupOperation)
	 * has trial uses left.
	 */
	public boolean isToolTokenStillAvailable(int operation) {
		// With trial counting off, no trial uses are given at all.
		return sResources.getBoolean(R.bool.enableUsageCount)
				&& usedToolTokens(operation) < sResources.getInteger(R.integer.maxUsageGlobal);
	}

	/**
	 * True when the operation may run: tools owned, or a trial use left, which this uses up.
	 */
	public boolean consumeToolToken(int operation) {
		if (hasTools())
			return true;
		if (!isToolTokenStillAvailable(operation))
			return false;
		// commit writes the count synchronously. With a limit of 3, counts 0, 1 and 2 pass and
		// become 1, 2 and 3; the fourth call finds 3 and returns false.
		mPrefs.edit().putInt(kToolTokensUsed + operation, usedToolTokens(operation) + 1).commit();
		return true;
	}

	/** The premium edition. */
	public static boolean isPremium() {
		// Reads the edition flag from resources, so it needs the constructor to have stored
		// sResources.
		return !sResources.getBoolean(R.bool.isPremiumFeatureLocked);
	}

	/** Premium bought in the store. */
	public static boolean hasPremium() {
		return sPremiumOwned;
	}

	/** Anything bought: the premium edition or any product owned. */
	public static boolean hasBoughtAnything() {
		return isPremium() || sBoughtAnything;
	}

	public static boolean hasCamera() {
		return isPremium() || hasPremium();
	}

	public static boolean hasTools() {
		return isPremium() || hasPremium();
	}

	public static boolean hasPaint() {
		return isPremium() || hasPremium();
	}

	public static boolean hasTemplates() {
		return isPremium() || hasPremium();
	}

	/** Trial paint-bucket fills left in this project. */
	public static boolean isPaintStillAvailable() {
		return sResources.getBoolean(R.bool.enableUsageCount)
				&& PFT_ToolManager.numberOfSuccesfullPaint() < sResources.getInteger(R.integer.maxUsagePerProject);
	}

	public static boolean isTemplateValid(long index) {
		// Templates below the unlocked count stay open; with 4 unlocked, indexes 0 to 3 are valid
		// without premium.
		return hasTemplates() || index < sResources.getInteger(R.integer.numberOfUnlockedTemplates);
	}
}
