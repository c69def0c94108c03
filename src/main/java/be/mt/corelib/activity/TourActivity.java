/*
 * Shows a swipeable tour that appears to loop endlessly, where each page pairs a tour image with a
 * tour message. The real pages sit in a FragmentPagerAdapter, which InfinitePagerAdapter wraps for
 * the visible pager. A second pager, never displayed and holding only the real page count, feeds
 * the page indicator. A page-change listener keeps that second pager in step with the visible one.
 */
package be.mt.corelib.activity;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import be.mt.cherry.R;
import be.mt.cherry.activities.base.SherlockBaseActivity;
import be.mt.corelib.adapter.InfinitePagerAdapter;
import be.mt.corelib.fragment.TourPageFragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.viewpagerindicator.IconPagerAdapter;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

public class TourActivity extends SherlockBaseActivity {
	private ViewPager mInfiniteViewPager;
	private PageIndicator mPageIndicator;
	private InfinitePagerAdapter mInfinitePagerAdapter;
	private List<SherlockFragment> mFragments;
	private ViewPager mDummieViewPager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_activity);
		
		this.mInfiniteViewPager = (ViewPager) findViewById(R.id.viewpager);
		this.mPageIndicator = (PageIndicator) findViewById(R.id.titleIndicator);
		
		iniPager();	
	}

	private void iniPager() {
		this.mFragments = new ArrayList<SherlockFragment>();
		TypedArray images = getResources().obtainTypedArray(R.array.tour_images);
		String[] messages = getResources().getStringArray(R.array.tour_messages);
		// Pages are paired by index, so extra entries in the longer array are ignored. A missing
		// image resource yields id 0.
		int max = Math.min(images.length(), messages.length);
		for(int i = 0; i < max; i++) {
			TourPageFragment tpf = new TourPageFragment(messages[i], images.getResourceId(i, 0));
			this.mFragments.add(tpf);
		}
		// The TypedArray is recycled once all ids are read and must not be used after this point.
		images.recycle();
		
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int pos) {
				return TourActivity.this.mFragments.get(pos);
			}
			
			@Override
			public int getCount() {
				return TourActivity.this.mFragments.size();
			}
		};
		
		// InfinitePagerAdapter handles the mapping from position to page. Its getRealCount, used
		// below, gives the number of tour pages.
		this.mInfinitePagerAdapter = new InfinitePagerAdapter(adapter);
		this.mInfiniteViewPager.setAdapter(this.mInfinitePagerAdapter);
		
		// The indicator follows a dummy pager that holds only the real page count
		this.mDummieViewPager = new ViewPager(this);
		this.mDummieViewPager.setAdapter(new DummiePageAdapter());
		this.mPageIndicator.setViewPager(this.mDummieViewPager);
		
		this.mInfiniteViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int index) {
				// Maps the looping position onto the real page. For example, with 3 pages,
				// position 7 gives 7 % 3 = 1, the second dot.
				TourActivity.this.mDummieViewPager.setCurrentItem(index % TourActivity.this.mInfinitePagerAdapter.getRealCount(), true);
			}
			
		});
	}
	
	/**
	 * Exists only for the indicator: it supplies the real page count and the same circle drawable
	 * for every page. It builds no views, so isViewFromObject always returns false.
	 */
	private class DummiePageAdapter extends PagerAdapter implements IconPagerAdapter {
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return false;
		}

		@Override
		public int getCount() {
			return TourActivity.this.mInfinitePagerAdapter.getRealCount();
		}

		@Override
		public int getIconResId(int index) {
			return R.drawable.tour_progress_circles;
		}
	}
}
