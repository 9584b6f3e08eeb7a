/*
 * Custom ViewGroup that places a center button inside a ring of icon-and-label items. The first
 * child declared in layout XML becomes the center at inflate time. setMenuItemIconsAndTexts then
 * builds one vertical item per icon and appends it. onMeasure sizes everything from the smaller
 * side, and onLayout spaces the items evenly on a circle. Clicks go to the listener, which must be
 * set before any tap.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.ViewGroup;

// 圆形菜单: 菜单项(图标+文字)排在圆周上, 布局中写在本控件里的子View为中心按钮
public class RollCircleMenu extends ViewGroup {
	private View mCenter;
	private View[] mItems = new View[0];
	private ImageView[] mItemIcons = new ImageView[0];
	private int[] mIcons;
	private int[] mPressedIcons;
	private OnMenuItemClickListener mListener;

	public interface OnMenuItemClickListener {
		void itemClick(View view, int pos);

		void itemCenterClick(View view);
	}

	public RollCircleMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (getChildCount() > 0) {
			mCenter = getChildAt(0);
			mCenter.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					mListener.itemCenterClick(v);
				}
			});
		}
	}

	/**
	 * icons, pressedIcons and texts must have the same length. Each item's index is the position
	 * reported to itemClick.
	 */
	public void setMenuItemIconsAndTexts(int[] icons, int[] pressedIcons, String[] texts) {
		mIcons = icons;
		mPressedIcons = pressedIcons;
		mItems = new View[icons.length];
		mItemIcons = new ImageView[icons.length];
		for (int i = 0; i < icons.length; i++) {
			LinearLayout item = new LinearLayout(getContext());
			item.setOrientation(LinearLayout.VERTICAL);
			item.setGravity(Gravity.CENTER_HORIZONTAL);

			ImageView icon = new ImageView(getContext());
			icon.setImageResource(icons[i]);
			// The icon starts at zero size. onMeasure sets its real width and height on every
			// pass.
			item.addView(icon, new LinearLayout.LayoutParams(0, 0));

			TextView text = new TextView(getContext());
			text.setText(texts[i]);
			text.setGravity(Gravity.CENTER);
			item.addView(text);

			final int pos = i;
			item.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// Shows the pressed icon only on the tapped item and restores the normal icon
					// on all the others.
					for (int j = 0; j < mItemIcons.length; j++) {
						mItemIcons[j].setImageResource(j == pos ? mPressedIcons[j] : mIcons[j]);
					}
					mListener.itemClick(v, pos);
				}
			});
			addView(item);
			mItems[i] = item;
			mItemIcons[i] = icon;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// An unconstrained height becomes equal to the width. An AT_MOST height is capped at the
		// width. An exact height is kept.
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			height = width;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(width, height);
		}
		setMeasuredDimension(width, height);

		int size = Math.min(width, height);
		// Each item gets a quarter of the smaller side and its icon two thirds of that. For
		// example, size 400 gives items up to 100 px and icons of 66 px.
		int itemSize = size / 4;
		for (int i = 0; i < mItems.length; i++) {
			LayoutParams lp = mItemIcons[i].getLayoutParams();
			lp.width = itemSize * 2 / 3;
			lp.height = itemSize * 2 / 3;
			int spec = MeasureSpec.makeMeasureSpec(itemSize, MeasureSpec.AT_MOST);
			mItems[i].measure(spec, spec);
		}
		if (mCenter != null) {
			int spec = MeasureSpec.makeMeasureSpec(size / 3, MeasureSpec.EXACTLY);
			measureChild(mCenter, spec, spec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int cx = (r - l) / 2;
		int cy = (b - t) / 2;
		int size = Math.min(r - l, b - t);
		for (int i = 0; i < mItems.length; i++) {
			View item = mItems[i];
			int w = item.getMeasuredWidth();
			int h = item.getMeasuredHeight();
			// Keeps each item inside the bounds, e.g. size 400 and a 100 px item give a radius of
			// 150.
			float radius = (size - Math.max(w, h)) / 2f;
			// 从正上方开始顺时针排列
			double angle = Math.toRadians(-90 + 360.0 * i / mItems.length);
			// Screen y grows downward, so increasing angles run clockwise from the top. With four
			// items, the angles -90, 0, 90 and 180 place them at top, right, bottom and left.
			int x = cx + (int) (radius * Math.cos(angle));
			int y = cy + (int) (radius * Math.sin(angle));
			item.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
		}
		if (mCenter != null) {
			int w = mCenter.getMeasuredWidth();
			int h = mCenter.getMeasuredHeight();
			mCenter.layout(cx - w / 2, cy - h / 2, cx - w / 2 + w, cy - h / 2 + h);
		}
	}
}
