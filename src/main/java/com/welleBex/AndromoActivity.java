package com.welleBex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens: sets the content view through setContentView(), titles the
 * action bar and offers up-navigation to a parent screen when there is one.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * True when a parent screen can be reached, which shows the up arrow.
	 */
	protected abstract boolean isParentReachable();

	/**
	 * Class names of the candidate parent screens, in order of preference.
	 */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/**
	 * Sets the screen's layout; called from onCreate.
	 */
	protected abstract void setContentView();

	/**
	 * Colours taken from the toolbar image, -1 when there is none.
	 */
	protected abstract void onToolbarSwatchReady(int mutedColor, int vibrantColor);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isParentReachable()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Called when ads may be loaded; there is nothing to load here.
	 */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleRes) {
		getSupportActionBar().setTitle(titleRes);
	}

	/**
	 * For subclasses that inflate their own menu; the inflater and the flag are not used here.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up goes to the parent screen and closes this one
			String parent = findParentClassName(this);
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent));
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The first of the activity's parent class names that is a loadable Activity class other than
	 * its own, or null.
	 */
	static String findParentClassName(AndromoActivity activity) {
		for (String name : activity.getParentClassNamesArray()) {
			if (name.equals(activity.getClass().getName())) {
				continue;
			}
			try {
				if (Activity.class.isAssignableFrom(Class.forName(name))) {
					return name;
				}
			}
			catch (ClassNotFoundException e) {
				// Not a class of this app; try the next name
			}
		}
		return null;
	}

	/**
	 * Tells a screen whether it has a parent screen to go up to.
	 */
	public static class ParentActivityHelper {

		/**
		 * True when the activity is an AndromoActivity whose parent class names hold a loadable
		 * Activity class other than its own. The style name does not change the answer.
		 */
		public boolean isReachable(Activity activity, String style) {
			return activity instanceof AndromoActivity && findParentClassName((AndromoActivity)activity) != null;
		}
	}
}
