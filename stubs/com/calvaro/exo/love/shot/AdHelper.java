package com.calvaro.exo.love.shot;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it fetches and shows no ad, so the
 * content-ad slot stays empty.
 */
public class AdHelper
{
	public static void showContentAd(Activity activity, LinearLayout contentAdLayout)
	{
	}

	public static void onActivityCreated()
	{
	}
}
