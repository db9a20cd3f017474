/*
 * An ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads a fit
 * bit mask, an optional ancestor id and two ratios from XML attributes. onMeasure may first shrink
 * the available content size to a fraction of that ancestor. It then scales the drawable's
 * intrinsic size to the width, the height or both, and hands ImageView EXACTLY specs for the
 * computed sides. Without a drawable, a usable intrinsic size or any fit bit, it measures as a
 * plain ImageView.
 */
package com.welleBex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentId;
	/**
	 * Both ratios default to 1.0, and the ancestor cap is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray aryAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// aspectFit is a bit mask: bit 1 fits width and bit 2 fits height, so a value of 3 sets
		// both.
		this.fitWidth = ((aryAttrs.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 1) == 1);
		this.fitHeight = ((aryAttrs.getInt(R.styleable.AspectRatioImageView_aspectFit, 0) & 2) == 2);
		// NO_ID means no ancestor cap, and onMeasure tests for exactly this value.
		this.parentId = aryAttrs.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
		this.widthRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		this.heightRatio = aryAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		aryAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Padding is removed so the fit works on the content area and is added back to each
		// computed side.
		int chromeWidth = getPaddingLeft() + getPaddingRight();
		int chromeHeight = getPaddingTop() + getPaddingBottom();

		double ww = MeasureSpec.getSize(widthMeasureSpec) - chromeWidth;
		double wh = MeasureSpec.getSize(heightMeasureSpec) - chromeHeight;
		double capWidth = 0.0;
		double capHeight = 0.0;

		boolean hasParent = false;
		ViewParent parent;

		// Limit the available size to a fraction of the ancestor with the configured id
		if(parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent views and stops at the first ancestor whose id matches.
			parent = getParent();
			while(parent instanceof View) {
				if(((View)parent).getId() == parentId) {
					hasParent = true;
					break;
				}
				parent = parent.getParent();
			}
			if(hasParent) {
				ViewGroup.LayoutParams lp = ((View)parent).getLayoutParams();
				if(lp != null) {
					// A positive layout width is a fixed pixel size and is preferred; MATCH_PARENT
					// and WRAP_CONTENT are negative, so they fall back to the ancestor's last
					// measured width. For example, width 600, ratio 0.5 and padding 20 give a cap
					// of 280.
					if(lp.width > 0)
						capWidth = lp.width * widthRatio - chromeWidth;
					else
						capWidth = ((View)parent).getMeasuredWidth() * widthRatio - chromeWidth;
					if(lp.height > 0)
						capHeight = lp.height * heightRatio - chromeHeight;
					else
						capHeight = ((View)parent).getMeasuredHeight() * heightRatio - chromeHeight;
					// A cap can only shrink the available size, and a cap of zero or less is
					// ignored.
					if(capWidth > 0 && ww > capWidth)
						ww = capWidth;
					if(capHeight > 0 && wh > capHeight)
						wh = capHeight;
				}
			}
		}

		Drawable d = getDrawable();
		if(d != null) {
			if(fitWidth && fitHeight) {
				double dw = d.getIntrinsicWidth();
				double dh = d.getIntrinsicHeight();
				int w = 0;
				int h = 0;
				if(dw > 0.0 && dh > 0.0) {
					double r;
					// Taking the smaller scale factor keeps the image inside both limits. With
					// 300x400 available and a 200x100 drawable, r = min(1.5, 4) = 1.5, which gives
					// 300x150.
					r = Math.abs(ww / dw);
					r = Math.min(r, (Math.abs(wh / dh)));
					dw *= r;
					dh *= r;
					// Adding 0.5 before the int cast rounds to the nearest pixel.
					w = (int)(dw + 0.5);
					w += chromeWidth;
					h = (int)(dh + 0.5);
					h += chromeHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), 
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					// Drawables without an intrinsic size report -1 or 0, so they get the default
					// measurement.
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(fitWidth) {
				double dw = d.getIntrinsicWidth();
				int h;
				if(dw > 0.0) {
					double dh = d.getIntrinsicHeight();
					// The height follows the available width. With a width of 300 and a 200x100
					// drawable, the height is 150 plus padding, and the width spec is passed on
					// unchanged.
					dh = ww * dh / dw;
					h = (int)(dh + 0.5);
					h += chromeHeight;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if(fitHeight) {
				double dh = d.getIntrinsicHeight();
				int w;
				if(dh > 0.0) {
					double dw = d.getIntrinsicWidth();
					// The width follows the available height in the same way, and the height spec
					// is passed on unchanged.
					dw = wh * dw / dh;
					w = (int)(dw + 0.5);
					w += chromeWidth;
					super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
				}
				else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}

	}

}
