/*
 * Launches the launcher activity through DashboardTest.launch() and prints what the screen shows.
 * That covers the activity's class, the action-bar state and title, and each menu action with its
 * icon size. It also covers the number of views in the content-ad slot and the grid's manager,
 * column count and width.
 */
package com.calvaro.exo.love.shot;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, not a test: launches the launcher activity under Robolectric as Android would
 * and prints what the screen shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		DashboardActivity activity = DashboardTest.launch();
		System.out.println("Screen: " + activity.getClass().getSimpleName());
		System.out.println("Action bar: " + (activity.getSupportActionBar().isShowing() ? "shown" : "hidden") + ", title \"" + activity.getSupportActionBar().getTitle() + "\"");
		Menu menu = ((Toolbar) activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
		// Reads the menu from the toolbar that backs the support action bar, so it lists the items
		// the bar carries; an item without an icon prints "none".
		for (int i = 0; i < menu.size(); i++) {
			Drawable icon = menu.getItem(i).getIcon();
			System.out.println("Action: \"" + menu.getItem(i).getTitle() + "\", icon " + (icon == null ? "none" : icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight() + " px"));
		}
		LinearLayout ad = (LinearLayout) activity.findViewById(R.id.contentAdLayout);
		System.out.println("Content-ad slot: " + ad.getChildCount() + " views (the ad service is a stand-in)");
		RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);
		// The width is read after launch() has idled the main looper, so it reflects the first
		// layout pass.
		System.out.println("Grid: " + grid.getLayoutManager().getClass().getSimpleName() + ", " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() + " columns, " + grid.getWidth() + " px wide");
	}
}
