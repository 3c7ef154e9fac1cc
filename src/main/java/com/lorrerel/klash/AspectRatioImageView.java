/*
 * Sizes an ImageView so that its box follows the drawable's intrinsic aspect ratio, with an
 * optional cap taken from a fraction of an ancestor view's size. The constructor reads the flags,
 * the ancestor id and the two ratios from the styled attributes once. onMeasure first shrinks the
 * available content width and height to those caps. It then replaces one or both measure specs
 * with EXACTLY sizes derived from the drawable and hands them to ImageView.
 */
package com.lorrerel.klash;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int matchParentWidthAndHeightFlags = typedArray.getInt(0, 0);
		// Bit 1 of the flags attribute turns on width adjustment and bit 2 turns on height
		// adjustment, so the value 3 turns on both.
		this.adjustWidth = (matchParentWidthAndHeightFlags & 1) == 1;
		this.adjustHeight = (matchParentWidthAndHeightFlags & 2) == 2;
		// -1 means there is no reference ancestor, and onMeasure then skips the cap search
		// entirely.
		this.referenceViewId = typedArray.getResourceId(2, -1);
		this.widthRatio = typedArray.getFloat(3, 1.0f);
		this.heightRatio = typedArray.getFloat(1, 1.0f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
		int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
		// Both values are content sizes with padding removed, and either can go negative when the
		// padding exceeds the spec size.
		double wDouble = (double)(MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
		double hDouble = (double)(MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

		// Determine maximum bounds:
		if (this.referenceViewId != -1 && !(this.widthRatio == 1.0 && this.heightRatio == 1.0)) {
			// Walks up the parent chain and stops at the first ancestor whose id matches; caps
			// apply only when at least one ratio differs from 1.
			View anc = (View)this.getParent();
			while (anc != null) {
				if (anc.getId() == this.referenceViewId) {
					ViewGroup.LayoutParams lp = anc.getLayoutParams();
					if (lp != null) {
						// Uses a positive fixed layout size if there is one, otherwise the
						// ancestor's last measured size. For example, an ancestor 1000px wide with
						// widthRatio 0.5 and 20px of padding gives a cap of 480.
						double mw = (lp.width > 0 ? lp.width : anc.getMeasuredWidth()) * this.widthRatio - (double)paddingWidth;
						double mh = (lp.height > 0 ? lp.height : anc.getMeasuredHeight()) * this.heightRatio - (double)paddingHeight;
						// Caps can only shrink the bounds, and a non-positive cap, such as one
						// from an ancestor not yet measured, is ignored.
						if (mw > 0 && wDouble > mw) {
							wDouble = mw;
						}
						if (mh > 0 && hDouble > mh) {
							hDouble = mh;
						}
					}
					break;
				}
				anc = (View)anc.getParent();
			}
		}

		// Determine how to set desired dimensions:
		Drawable drawable = this.getDrawable();
		if (drawable != null) {
			if (this.adjustWidth && this.adjustHeight) {
				// Assuming that the bounds are the max we can stretch outward, then
				// determine which component of the drawables dimensions (width or height) would
				// be needed to stretch by the greatest degree while retaining it's aspect ratio and
				// fit within the bounds.
				double dw = (double)(drawable.getIntrinsicWidth());
				double dh = (double)(drawable.getIntrinsicHeight());
				if (dw > 0 && dh > 0) {
					// Takes the smaller scale so the drawable fits inside both bounds. For
					// example, bounds of 400x300 and a 200x100 drawable give min(2, 3) = 2, so the
					// result is 400x200 plus padding.
					double mult = Math.min(Math.abs(wDouble / dw), Math.abs(hDouble / dh));
					// Adding 0.5 before the int cast rounds the size to the nearest pixel instead
					// of truncating it.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + (dw * mult)) + paddingWidth, MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + (dh * mult)) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					// A drawable with no intrinsic size reports -1, so measuring falls back to
					// ImageView's default.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.adjustWidth) {
				double dw = (double)(drawable.getIntrinsicWidth());
				if (dw > 0) {
					double dh = (double)(drawable.getIntrinsicHeight());
					// Keeps the incoming width spec and derives the height from the content width
					// by the drawable's ratio; a width of 300 with a 200x100 drawable gives a
					// height of 150.
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + ((wDouble * dh) / dw)) + paddingHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (this.adjustHeight) {
				double dh = (double)(drawable.getIntrinsicHeight());
				if (dh > 0) {
					double dw = (double)(drawable.getIntrinsicWidth());
					// Mirrors the width case, deriving width from height: a height of 100 with a
					// 200x100 drawable gives a width of 200.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int)(0.5 + ((hDouble * dw) / dh)) + paddingWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
