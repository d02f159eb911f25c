package com.selnoren.burungcenderawasih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView that resizes itself to keep the aspect ratio of its drawable. It can also
 * limit its size to a fraction of a specified parent view's dimensions.
 */
@SuppressWarnings("unused")
public class AspectRatioImageView extends ImageView {

	private final boolean matchHeightRatio;
	private final boolean matchWidthRatio;
	private final double heightRatio;
	private final double widthRatio;
	private final int parentId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// matchRatio is a bit set: 1 = match width, 2 = match height, 3 = both.
		matchWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 1) == 1);
		matchHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_matchRatio, 0) & 2) == 2);
		// -1 means no parent id was given and disables the parent-size limit.
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray must be recycled once its values are read.
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Determine available size excluding padding
		double widthValue = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double heightValue = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

		// If parent width or height ratios and id are specified, try to lookup the parent view and use its
		// size in order to make view size relative
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			View parentView = (View)getParent();
			// Walks up the ancestors and stops at the first id match; with no match, size is not
			// limited.
			while (parentView != null) {
				if (parentView.getId() == parentId) {
					ViewGroup.LayoutParams params = parentView.getLayoutParams();
					if (params != null) {
						double parentWidth;
						double parentHeight;
						// A fixed layout size (> 0, which excludes MATCH_PARENT and WRAP_CONTENT)
						// is used before the measured size. e.g. width 400, ratio 0.5, padding 20
						// gives 180.
						if (params.width > 0) {
							parentWidth = params.width * widthRatio - paddingWidth;
						} else {
							parentWidth = parentView.getMeasuredWidth() * widthRatio - paddingWidth;
						}
						if (params.height > 0) {
							parentHeight = params.height * heightRatio - paddingHeight;
						} else {
							parentHeight = parentView.getMeasuredHeight() * heightRatio - paddingHeight;
						}

						// If parent size is greater than zero, use it to limit own size
						widthValue = ((parentWidth > 0 && widthValue > parentWidth) ? parentWidth : widthValue);
						heightValue = ((parentHeight > 0 && heightValue > parentHeight) ? parentHeight : heightValue);
					}

					break;
				}

				parentView = (View)parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			// Overall size must match aspect ratio; use the largest scale that fits
			// both horizontally and vertically
			if (matchWidthRatio && matchHeightRatio) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				// Zero or negative intrinsic sizes fall back to plain super measuring.
				if (intrinsicWidth > 0.0 && intrinsicHeight > 0.0) {
					double horizontalScale = Math.abs(widthValue / intrinsicWidth);
					double verticalScale = Math.abs(heightValue / intrinsicHeight);
					// Takes the smaller scale so the result fits both ways. e.g. available
					// 300x300, drawable 200x100: scales 1.5 and 3, so 1.5, giving 300x150 plus
					// padding.
					double scale = Math.min(horizontalScale, verticalScale);
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					int widthMeasure = (int)(intrinsicWidth * scale + 0.5) + paddingWidth;
					int heightMeasure = (int)(intrinsicHeight * scale + 0.5) + paddingHeight;
					int measureSpecWidth = MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY);
					int measureSpecHeight = MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY);
					super.onMeasure(measureSpecWidth, measureSpecHeight);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// Height is derived from the available width and the drawable's aspect ratio
			else if (matchWidthRatio) {
				double intrinsicWidth = drawable.getIntrinsicWidth();
				if (intrinsicWidth > 0.0) {
					double intrinsicHeight = drawable.getIntrinsicHeight();
					// e.g. width 300 and drawable 200x100 give height 150 plus padding; the width
					// spec passes through unchanged.
					int heightMeasure = (int)(widthValue * intrinsicHeight / intrinsicWidth + 0.5) + paddingHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(heightMeasure, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// Width is derived from the available height and the drawable's aspect ratio
			else if (matchHeightRatio) {
				double intrinsicHeight = drawable.getIntrinsicHeight();
				if (intrinsicHeight > 0.0) {
					double intrinsicWidth = drawable.getIntrinsicWidth();
					// e.g. height 150 and drawable 200x100 give width 300 plus padding.
					int widthMeasure = (int)(intrinsicWidth * heightValue / intrinsicHeight + 0.5) + paddingWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasure, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}

			// No ratio matching requested: just call super
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}

		// Default: Just call super, if we have no drawable
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
