/*
 * Stand-in for Google Play's in-app billing service (the Play Store app, com.android.vending).
 * Only what the app (galbeto.animation.FeatureTokens) calls: connect, list the owned products,
 * purchase. Nothing is ever paid: every purchase answers RESPONSE_USER_CANCELED and owns nothing.
 * A product is owned only through a test's own call to setOwnedForTest.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling {
	public static final int RESPONSE_OK = 0;
	public static final int RESPONSE_USER_CANCELED = 1;

	public interface PurchaseListener {
		void onPurchaseFinished(String product, int response);
	}

	// The products owned on this device: none, unless a test marks one.
	private static final List<String> sOwned = new ArrayList<String>();

	private boolean mConnected = false;

	public InAppBilling(Context context) {
	}

	public boolean connect() {
		mConnected = true;
		return true;
	}

	public void disconnect() {
		mConnected = false;
	}

	/** The owned products' ids; empty when not connected. */
	public List<String> getOwnedProducts() {
		return mConnected ? new ArrayList<String>(sOwned) : new ArrayList<String>();
	}

	/** The purchase is never paid: the listener hears RESPONSE_USER_CANCELED. */
	public void purchase(Activity activity, String product, PurchaseListener listener) {
		listener.onPurchaseFinished(product, RESPONSE_USER_CANCELED);
	}

	/** For tests only: marks a product as owned (or not). No app code calls this. */
	public static void setOwnedForTest(String product, boolean owned) {
		sOwned.remove(product);
		if (owned)
			sOwned.add(product);
	}
}
