/*
 * Sizes an ImageView to its drawable's aspect ratio when dimensionFlags asks for it, optionally
 * capped by a fraction of a chosen ancestor's size. onMeasure first takes the content box offered
 * by the parent spec, then may shrink it by the ancestor cap. It then turns the drawable's
 * intrinsic size into EXACTLY specs for the matched dimensions before passing them to ImageView's
 * own measuring.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// dimensionFlags is a bit set: bit value 1 turns on matchWidth and bit value 2 turns on
		// matchHeight, so 3 enables both.
		matchWidth = ((a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 1) == 1);
		matchHeight = ((a.getInt(R.styleable.AspectRatioImageView_dimensionFlags, 0) & 2) == 2);
		// No id means no ancestor cap.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1, and with both at 1 the ancestor lookup in onMeasure is skipped
		// even when relativeTo is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
				
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		// Content box offered by the parent, with padding removed; it can go negative when padding
		// exceeds the spec size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		
		// The ancestor cap applies only when an id is given and at least one ratio differs from 1.
		if (relativeToId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			View v = (View) this.getParent();
			
			// Walks up the parent chain and stops at the first ancestor whose id matches; if none
			// matches, the spec-based limits stay as they are.
			while (v != null) {
				if (v.getId() == relativeToId) {
					android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
						
					if (lp != null) {
						double vMaxWidth;
						double vMaxHeight;
						
						// A fixed layout size is preferred; otherwise the ancestor's size from its
						// last measure pass is used. For example lp.width 400, widthRatio 0.5 and
						// paddingX 20 give 180.
						if (lp.width > 0) {
							vMaxWidth = lp.width * widthRatio - paddingX;
						} else {
							vMaxWidth = v.getMeasuredWidth() * widthRatio - paddingX;
						}
						
						if (lp.height > 0) {
							vMaxHeight = lp.height * heightRatio - paddingY;
						} else {
							vMaxHeight = v.getMeasuredHeight() * heightRatio - paddingY;
						}
						
						// The cap can only shrink a limit, and only when it is positive.
						maxHeight = (vMaxHeight > 0 && maxHeight > vMaxHeight) ? vMaxHeight : maxHeight;
						maxWidth = (vMaxWidth > 0 && maxWidth > vMaxWidth) ? vMaxWidth : maxWidth;
					}
					
					break;
				} else {
					v = (View) v.getParent();	
				}
			}
		}
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			if (matchWidth && matchHeight) {		
				final double drawableWidth = d.getIntrinsicWidth();
				final double drawableHeight = d.getIntrinsicHeight();
				
				if (drawableWidth > 0 && drawableHeight > 0) {
					// Scales the drawable to the largest size that fits both limits. For example
					// limits 300×200 and a 100×100 drawable give ratios 3 and 2; the smaller one,
					// 2, yields 200×200 plus padding.
					final double receivedWidthRatio = Math.abs(maxWidth / drawableWidth);
					final double receivedHeightRatio = Math.abs(maxHeight / drawableHeight);
					final double ratio = Math.min(receivedWidthRatio, receivedHeightRatio);
			
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) ((drawableWidth * ratio) + 0.5) + paddingX,
									MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec((int) ((drawableHeight * ratio) + 0.5) + paddingY,
											MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchWidth) {
				final double drawableWidth = d.getIntrinsicWidth();
				
				if (drawableWidth > 0) {
					final double drawableHeight = d.getIntrinsicHeight();
					
					// Width stays as the parent gave it, and height follows the drawable's aspect.
					// For example maxWidth 300 and a 200×100 drawable give a height of 150 plus
					// paddingY.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (((maxWidth * drawableHeight) / drawableWidth) + 0.5) + paddingY,
									MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (matchHeight) {
				final double drawableHeight = d.getIntrinsicHeight();
				
				if (drawableHeight > 0) {
					final double drawableWidth = d.getIntrinsicWidth();
					
					// Mirror of the width case: height is kept and width is derived. For example
					// maxHeight 100 and a 200×100 drawable give a width of 200 plus paddingX.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (((maxHeight * drawableWidth) / drawableHeight) + 0.5) + paddingX,
								MeasureSpec.EXACTLY),
							heightMeasureSpec);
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
