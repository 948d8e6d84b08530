package com.calvaro.exo.love.shot;

import android.app.Activity;
import android.content.Intent;

public class ShareIntents
{
	/**
	 * A chooser over the apps that take plain text, offering the app's share text.
	 */
	public static Intent createShareIntent(Activity activity)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
		return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
	}
}
