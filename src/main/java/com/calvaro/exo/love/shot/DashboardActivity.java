/*
 * Base for dashboard screens. On create it either hides the action bar or finds this activity's
 * position in getActivityNames(), optionally shows a content ad, and notifies AdHelper. The
 * options menu adds a share action that is handled before the shared OptionsMenuHandler.
 * Subclasses choose the behaviour through the two abstract methods.
 */
package com.calvaro.exo.love.shot;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity
{
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private ImageView logoImage;
	/**
	 * Stays -1 when the action bar is hidden or no entry matches.
	 */
	int matchedIndex = -1;

	protected abstract boolean isActionBarHidden();

	protected abstract boolean hasContentAd();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (isActionBarHidden()) {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.hide();
			}
		} else if (matchedIndex == -1) {
			// Each entry is compared with the fully qualified class name, built from the package
			// name and a dot; the first match wins.
			String[] classes = getActivityNames();
			String className = getClass().getName();
			String classNamePrefix = getPackageName() + ".";
			for (int i = 0, length = classes.length; i < length; ++i) {
				if (className.equals(classNamePrefix + classes[i])) {
					matchedIndex = i;
					break;
				}
			}
		}
		if (hasContentAd()) {
			AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
		AdHelper.onActivityCreated();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		if (menuInflater != null) {
			menuInflater.inflate(R.menu.dashboard_options_menu, menu);
		}
		// The share item is added in code after the menu resource is inflated, and is always shown
		// as an action.
		MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
		if (menuItem != null) {
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setIcon(R.drawable.ic_share_black_24dp);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (logoImage != null) {
			logoImage.setImageDrawable(null);
			logoImage.setBackgroundDrawable(null);
			logoImage = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.share) {
			startActivity(ShareIntents.createShareIntent(this));
			return true;
		} else {
			// Items that are not share go to OptionsMenuHandler first, then to the superclass if
			// it did not handle them.
			return OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

}
