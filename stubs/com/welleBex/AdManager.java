package com.welleBex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad.
 */
public class AdManager {

	/**
	 * Shows no ad; the ad layout, when there is one, is hidden.
	 */
	public static void showAds(Activity activity, LinearLayout adLayout) {
		if (adLayout != null) {
			adLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Nothing to refresh.
	 */
	public static void refresh() {
	}
}
