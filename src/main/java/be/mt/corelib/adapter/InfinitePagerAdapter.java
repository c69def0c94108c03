/*
 * Wraps another PagerAdapter and maps every pager position onto it with position % getRealCount().
 * All other calls pass straight through, so saved state and view matching stay with the wrapped
 * adapter.
 */
package be.mt.corelib.adapter;

import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Repeats the pages of the wrapped adapter without end: page n is the wrapped page n % getRealCount().
 * Each wrapped page is shown at one place at a time, so the wrapped adapter needs at least three pages
 * with the pager's default off-screen limit.
 */
public class InfinitePagerAdapter extends PagerAdapter {

	private final PagerAdapter mAdapter;

	public InfinitePagerAdapter(PagerAdapter adapter) {
		mAdapter = adapter;
	}

	public int getRealCount() {
		return mAdapter.getCount();
	}

	@Override
	public int getCount() {
		// Returning 0 when the wrapped adapter is empty keeps the pager from asking for items, so
		// the modulo below never divides by zero; otherwise the count is Integer.MAX_VALUE.
		return getRealCount() == 0 ? 0 : Integer.MAX_VALUE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Example: with 4 real pages, position 10 gives 10 % 4 = 2, the third wrapped page.
		return mAdapter.instantiateItem(container, position % getRealCount());
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The wrapped adapter receives the same reduced position it was given in instantiateItem.
		mAdapter.destroyItem(container, position % getRealCount(), object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mAdapter.setPrimaryItem(container, position % getRealCount(), object);
	}

	@Override
	public void startUpdate(ViewGroup container) {
		mAdapter.startUpdate(container);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		mAdapter.finishUpdate(container);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return mAdapter.isViewFromObject(view, object);
	}

	@Override
	public Parcelable saveState() {
		return mAdapter.saveState();
	}

	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		mAdapter.restoreState(state, loader);
	}
}
