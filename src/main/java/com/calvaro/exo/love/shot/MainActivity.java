package com.calvaro.exo.love.shot;

/**
 * The launcher: the dashboard with its action bar and content ad.
 */
public class MainActivity extends DashboardActivity
{
	@Override
	protected boolean isActionBarHidden()
	{
		return false;
	}

	@Override
	protected boolean hasContentAd()
	{
		return true;
	}
}
