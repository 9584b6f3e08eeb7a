/*
 * Shows a small white-text label pinned to the top-right corner of another view. show() adds the
 * badge straight into the target's parent when that parent is a FrameLayout. Otherwise it wraps
 * the target in a new FrameLayout that takes over the target's slot.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

// 角标: show() 时显示在目标 View 的右上角
public class BadgeView extends TextView {
	private View mTarget;

	public BadgeView(Context context, View target) {
		super(context);
		mTarget = target;
		// 3 dp of side padding converted to pixels, e.g. 6 px at density 2.
		int pad = (int) (3 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setGravity(Gravity.CENTER);
		setTextColor(Color.WHITE);
	}

	public void show() {
		// The target must already have a parent. show() adds this view, and addView rejects a view
		// that already has a parent, so show() can run only once.
		ViewGroup parent = (ViewGroup) mTarget.getParent();
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.RIGHT);
		if (parent instanceof FrameLayout) {
			parent.addView(this, lp);
		} else {
			// 用 FrameLayout 代替目标, 目标与角标都放进去
			FrameLayout container = new FrameLayout(getContext());
			// The wrapper reuses the target's index and layout params so the siblings keep their
			// places. The target is removed before it is re-added because a view can have only one
			// parent.
			int index = parent.indexOfChild(mTarget);
			ViewGroup.LayoutParams targetParams = mTarget.getLayoutParams();
			parent.removeView(mTarget);
			parent.addView(container, index, targetParams);
			container.addView(mTarget, new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			container.addView(this, lp);
		}
	}
}
