package com.calvaro.exo.love.shot;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils
{
	/**
	 * A tablet is a screen whose smallest width is at least 600dp.
	 */
	public static boolean isTablet(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The smaller of the display's width and height, in pixels.
	 */
	public static int getReferenceWidth(Context context)
	{
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}
}
