/*
 * Adds nothing to ImageView. The two-argument constructor lets layout XML inflate it by class
 * name.
 */
package com.norvarex.eleek;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

// 磁贴: 可点击、可换图片的 ImageView
public class MagnetView extends ImageView {

	public MagnetView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
