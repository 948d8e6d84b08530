package com.calvaro.exo.love.shot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base of the app's screens: a grid of columns above which sits the content-ad slot.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity
{
	protected static final int DEFAULT_SPAN_COUNT = 3;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dashboard);
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, DEFAULT_SPAN_COUNT));
	}

	/**
	 * The app's activity class names, relative to the package.
	 */
	protected String[] getActivityNames()
	{
		return getResources().getStringArray(R.array.activity_names);
	}
}
