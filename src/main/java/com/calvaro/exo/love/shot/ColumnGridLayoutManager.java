/*
 * A grid layout manager that, on tablets, raises the column count so that each column comes close
 * to a preferred width: the reference width divided by the count given to the constructor. The
 * count is recomputed when the manager is attached to a RecyclerView. If that view has not been
 * measured yet (width 0), a one-shot global layout listener recomputes the count after layout. The
 * view is held through a weak reference, which is cleared on detach.
 */
package com.calvaro.exo.love.shot;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);
	// Each recompute starts from the span count given here, not from its last result
	protected final int defaultSpanCount;

	public ColumnGridLayoutManager(Context context, int count)
	{
		super(context, count);
		defaultSpanCount = count;
	}

	/**
	 * Tries span counts from the default up to default+8. Example: default 2, reference width 1200
	 * (preferred column width 600), view width 1800: 2 spans give 900 (diff 300), 3 give 600 (diff
	 * 0), 4 give 450 (diff 150 > previous 0), so it returns 3. Off tablets it always returns the
	 * default.
	 */
	protected final int computeSpanCount(int defaultSpanCount)
	{
		final RecyclerView recyclerView = recyclerRef.get();
		if (recyclerView == null) {
			return defaultSpanCount;
		} else if (recyclerView.getWidth() == 0) {
			// A new listener is added on each call made while the width is still 0.
			recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutSpanUpdater(recyclerView));
			return defaultSpanCount;
		} else {
			final Context context = recyclerView.getContext();
			if (ScreenUtils.isTablet(context)) {
				final int recyclerViewWidth = recyclerView.getWidth();
				final int preferredColumnWidth = ScreenUtils.getReferenceWidth(context) / defaultSpanCount;
				int bestDifference = Integer.MAX_VALUE;
				int bestSpanCount = defaultSpanCount;
				int prevDifference = Integer.MAX_VALUE;
				int difference;
				// try up to 9 span counts and stop once the column width moves away from the preferred one
				for (int i = 0; i < 9; i++) {
					int spanCount = defaultSpanCount + i;
					difference = Math.abs((recyclerViewWidth / spanCount) - preferredColumnWidth);
					if (difference < bestDifference) {
						bestDifference = difference;
						bestSpanCount = spanCount;
					} else if (difference > prevDifference) {
						return bestSpanCount;
					}
					prevDifference = difference;
				}
				return bestSpanCount;
			} else {
				return defaultSpanCount;
			}
		}
	}

	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);

		recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		setSpanCount(computeSpanCount(defaultSpanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);

		recyclerRef = new WeakReference<RecyclerView>(null);
	}

	/**
	 * Removes itself on the first layout pass, so it recomputes the span count once, using the
	 * same default.
	 */
	protected final class GlobalLayoutSpanUpdater implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;

		public GlobalLayoutSpanUpdater(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout()
		{
			// Before JELLY_BEAN only the older removeGlobalOnLayoutListener exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(defaultSpanCount));
		}
	}
}
