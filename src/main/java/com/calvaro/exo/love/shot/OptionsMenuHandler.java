package com.calvaro.exo.love.shot;

import android.app.Activity;
import android.view.MenuItem;

public class OptionsMenuHandler
{
	/**
	 * Returns true for the items handled here: the Up (home) item finishes the activity.
	 */
	public static boolean handleOptionsItem(Activity activity, MenuItem item)
	{
		if (item.getItemId() == android.R.id.home) {
			activity.finish();
			return true;
		}
		return false;
	}
}
