/*
 * Robolectric tests that start the dashboard the way the system launcher would, then check its
 * action bar, share action, content-ad slot and column grid. Most tests go through launch(). It
 * resolves the package's launch intent, builds the named activity through its full setup, and runs
 * the main looper so that posted layout work has finished before any assertion. A subclass that
 * hides the bar covers the other branch. Two tests pin the grid's column count on a wide screen
 * and on the default one.
 */
package com.calvaro.exo.love.shot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
	/**
	 * Turns off both the action bar and the content ad through the two hooks. The hidden-bar test
	 * then checks that the dashboard shows no bar and leaves matchedIndex at -1.
	 */
	public static class HiddenBarDashboard extends DashboardActivity
	{
		@Override
		protected boolean isActionBarHidden()
		{
			return true;
		}

		@Override
		protected boolean hasContentAd()
		{
			return false;
		}
	}

	/** Starts the launcher activity as Android does, from the package's launch intent. */
	static DashboardActivity launch() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// Asking the package manager, rather than naming DashboardActivity, makes the test follow
		// whichever activity the manifest marks as launcher. asSubclass then throws at once if
		// that activity is not a DashboardActivity.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends DashboardActivity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(DashboardActivity.class);
		DashboardActivity activity = Robolectric.buildActivity(launcher, intent).setup().get();
		// setup() runs create through resume and makes the window visible. Work posted to the main
		// looper, such as the layout pass that gives the grid its width, only runs once the looper
		// is idled here.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private static int spanCount(DashboardActivity activity)
	{
		// Assumes the grid's layout manager is a GridLayoutManager; any other manager makes this
		// cast throw.
		return ((GridLayoutManager) ((RecyclerView) activity.findViewById(R.id.recycler_view)).getLayoutManager()).getSpanCount();
	}

	@Test
	public void launcherOpensTheDashboard() throws Exception
	{
		DashboardActivity activity = launch();

		assertTrue(activity.getSupportActionBar().isShowing());
		assertEquals("Love Shot", activity.getSupportActionBar().getTitle());
		MenuItem share = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.share);
		assertEquals("Share", share.getTitle());
		assertNotNull(share.getIcon());
		assertTrue(((RecyclerView) activity.findViewById(R.id.recycler_view)).getLayoutManager() instanceof ColumnGridLayoutManager);
		assertNotNull(activity.findViewById(R.id.contentAdLayout));
		assertEquals("MainActivity", activity.getActivityNames()[activity.matchedIndex]);
	}

	@Test
	public void shareStartsAChooserOverPlainText() throws Exception
	{
		DashboardActivity activity = launch();

		shadowOf(activity).clickMenuItem(R.id.share);

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void otherItemsGoToTheHandlerThenToSuper() throws Exception
	{
		DashboardActivity activity = launch();

		// The content-ad layout id serves only as an id that matches no menu entry. Such an item
		// is not consumed and the activity keeps running, while the home item returns true and
		// finishes the activity.
		assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(R.id.contentAdLayout)));
		assertFalse(activity.isFinishing());
		assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void hiddenBarDashboardShowsNoBar()
	{
		DashboardActivity activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();

		assertFalse(activity.getSupportActionBar().isShowing());
		assertEquals(-1, activity.matchedIndex);
	}

	@Test
	@Config(qualifiers = "w1600dp-h1200dp-mdpi")
	public void tabletSpanCountFollowsTheWidthOnceLaidOut() throws Exception
	{
		DashboardActivity activity = launch();

		// With the w1600dp and mdpi qualifiers one dp is one pixel, so the laid-out grid is 1600
		// px wide and the manager has moved from its default to four columns.
		assertEquals(1600, activity.findViewById(R.id.recycler_view).getWidth());
		assertEquals(4, spanCount(activity));
		// Attached again, the grid starts from the same default and keeps its columns
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// Detaching and reattaching the grid makes it lay out again; after the looper runs, the
		// count must still be four.
		ViewGroup parent = (ViewGroup) grid.getParent();
		parent.removeView(grid);
		parent.addView(grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, spanCount(activity));
	}

	@Test
	public void phoneOrDetachedKeepsTheDefault() throws Exception
	{
		assertEquals(3, spanCount(launch()));
		// A manager that was never attached computes 3 from a default of 3. That is the same count
		// the default-size screen shows after launch.
		assertEquals(3, new ColumnGridLayoutManager(RuntimeEnvironment.getApplication(), 3).computeSpanCount(3));
	}
}
