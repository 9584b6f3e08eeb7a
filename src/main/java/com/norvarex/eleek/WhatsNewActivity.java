/*
 * Shows a four-page swipeable introduction with a row of dot indicators, one per page, and moves
 * on to the login screen through startbutton. onCreate inflates the pages into mPageViews and
 * builds one ImageView dot per page into mViewPoints, with the first dot focused. It then installs
 * NavigationPageAdapter, which serves the views from mPageViews, and NavigationPageChangeListener,
 * which moves the focused dot. mImageViews and mPageViews must stay the same length, because the
 * listener indexes dots by page position.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import java.util.ArrayList;

public class WhatsNewActivity extends Activity {

	private ViewPager mViewPager;
	private ArrayList<View> mPageViews;
	private ViewGroup mViewPictures;
	private ViewGroup mViewPoints;
	private ImageView mImageView;
	private ImageView[] mImageViews;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which runs further down.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LayoutInflater inflater = getLayoutInflater();
		mPageViews = new ArrayList<View>();
		mPageViews.add(inflater.inflate(R.layout.activity_whats_new_a, null));
		mPageViews.add(inflater.inflate(R.layout.activity_whats_new_b, null));
		mPageViews.add(inflater.inflate(R.layout.activity_whats_new_c, null));
		mPageViews.add(inflater.inflate(R.layout.activity_whats_new_x, null));

		// The dot array is sized from the page list, so adding a page layout also adds a dot.
		mImageViews = new ImageView[mPageViews.size()];
		mViewPictures = (ViewGroup) inflater.inflate(
				R.layout.activity_whats_new_pager, null);
		mViewPager = (ViewPager) mViewPictures.findViewById(R.id.guidePagers);
		mViewPoints = (ViewGroup) mViewPictures.findViewById(R.id.viewPoints);
		for (int i = 0; i < mPageViews.size(); i++) {
			mImageView = new ImageView(this);
			// These LayoutParams values are in pixels, not density-independent units.
			mImageView.setLayoutParams(new ViewGroup.LayoutParams(20, 20));
			mImageView.setPadding(5, 0, 5, 0);
			mImageViews[i] = mImageView;
			if (i == 0) {
				mImageViews[i].setImageDrawable(getResources().getDrawable(
						R.drawable.whatsnew_focus));
			} else {
				mImageViews[i].setImageDrawable(getResources().getDrawable(
						R.drawable.whatsnew_normal));
			}
			mViewPoints.addView(mImageViews[i]);
		}
		setContentView(mViewPictures);

		mViewPager.setAdapter(new NavigationPageAdapter());
		mViewPager.setOnPageChangeListener(new NavigationPageChangeListener());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.whats_new, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	class NavigationPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mPageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Identity comparison works because instantiateItem returns the page view itself as
			// the key.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mPageViews.get(position));

			// Each page view is created once in onCreate and reused, so the pager only attaches
			// and detaches it.
			return mPageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mPageViews.get(position));
		}

	}

	class NavigationPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Every dot is first set focused, then every dot except the selected one is reset.
			// With position 2, only the third dot stays focused.
			for (int i = 0; i < mImageViews.length; i++) {
				mImageViews[i].setImageDrawable(getResources().getDrawable(
						R.drawable.whatsnew_focus));
				if (position != i) {
					mImageViews[i].setImageDrawable(getResources()
							.getDrawable(R.drawable.whatsnew_normal));
				}
			}
		}
	}

	/**
	 * Finishing here means pressing back from the login screen does not return to this
	 * introduction.
	 */
	public void startbutton(View v) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
}
