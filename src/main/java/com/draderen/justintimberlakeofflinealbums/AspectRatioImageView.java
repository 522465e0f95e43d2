package com.draderen.justintimberlakeofflinealbums;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView subclass that adjusts its size according to aspect ratio / image
 * aspect ratio.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * Set when bit 2 of the first style attribute is on; the height is then derived from the width
	 * and the drawable's aspect ratio.
	 */
	private final boolean adjustHeight;

	/**
	 * Set when bit 1 of the first style attribute is on. With both bits on (value 3), the drawable
	 * is scaled to fit inside both limits.
	 */
	private final boolean adjustWidth;

	/**
	 * -1 means no ancestor limit is applied.
	 */
	private final int parentId;

	/**
	 * Fraction of the ancestor's width this view may use; 1.0 together with heightRatio 1.0 skips
	 * the ancestor walk.
	 */
	private final double widthRatio;
	
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Makes a new TypedArray from the XML attributes

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

		// Sets fields from XML attributes
		adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1)==1);
		// Both flags read the same attribute as a bit mask, so 3 enables both modes.
		adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2)==2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		// Recycles the TypedArray
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int pad_hor = getPaddingLeft() + getPaddingRight(); 
		int pad_vert = getPaddingTop() + getPaddingBottom(); 

		// These are content sizes without padding. Padding is added back before the measure specs
		// are built.
		double width = MeasureSpec.getSize(widthMeasureSpec) - pad_hor;
		double height = MeasureSpec.getSize(heightMeasureSpec) - pad_vert;

		// Limit the size to a fraction of the ancestor with the configured id

		if (parentId != -1 && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
			ViewParent p = getParent();
			// Walks up to the first ancestor whose id matches. Only that one is used, and the loop
			// stops there, or at the window's root, which is not a View.
			while (p instanceof View) {
				View p2 = (View)p;
				if (p2.getId() == parentId) {
					ViewGroup.LayoutParams lp = p2.getLayoutParams();
					if (lp != null) {
						// Calculate width
						double maxW = (lp.width > 0 ? lp.width : p2.getMeasuredWidth());
						maxW = (widthRatio * maxW) - pad_hor;
						// Calculate height
						double maxH = (lp.height > 0 ? lp.height : p2.getMeasuredHeight());
						maxH = (heightRatio * maxH) - pad_vert;
						// Update values
						if (maxW > 0 && width > maxW) {
							width = maxW;
						}
						if (maxH > 0 && height > maxH) {
							height = maxH;
						}
					}
					break;
				}
				p = p2.getParent();
			}
		}

		// Without a drawable there is no aspect ratio to honour, so measuring falls back to the
		// default.
		final Drawable _subject =  getDrawable();

		// Return if there is nothing for us to do

		if (_subject == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		// Adjust

		if (adjustWidth && adjustHeight) {
			double subjectWidth = _subject.getIntrinsicWidth(); 
			double subjectHeight = _subject.getIntrinsicHeight();
			// Drawables without an intrinsic size report -1, and dividing by 0 or -1 would give a
			// meaningless scale.
			if ((subjectWidth <= 0) || (subjectHeight <= 0)) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
			double scalew = Math.abs(width / subjectWidth); 
			double scaleh = Math.abs(height / subjectHeight);
			// Fit inside both limits. For example, a 200x100 drawable in 400x400 gives scales 2
			// and 4, so the scale is 2 and the result is 400x200 plus padding.
			double scale = Math.min(scalew, scaleh);

			// The + 0.5 rounds to the nearest pixel instead of truncating.
			width = pad_hor + (int)((subjectWidth * scale) + 0.5);

			height = pad_vert + (int)((subjectHeight * scale) + 0.5);

			super.onMeasure(MeasureSpec.makeMeasureSpec((int)width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.EXACTLY));
		} else {
			// Derive the height from the width

			if (adjustWidth) {
				double subjectWidth = _subject.getIntrinsicWidth();
				if (subjectWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				// Set the height.
				double subjectHeight = _subject.getIntrinsicHeight();
				// height = width * h / w. For example, width 300 with a 200x100 drawable gives
				// 150.
				width *= subjectHeight;
				width /= subjectWidth;
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(pad_vert + ((int)(width + 0.5)), MeasureSpec.EXACTLY));
			} else {
				// Derive the width from the height
				if (adjustHeight) { 
					double subjectHeight = _subject.getIntrinsicHeight();
					if (subjectHeight <= 0) {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						return;
					}
					// width = height * w / h, the mirror of the branch above.
					height *= _subject.getIntrinsicWidth();
					height /= subjectHeight;
					super.onMeasure(MeasureSpec.makeMeasureSpec((pad_hor + ((int)(height+0.5))), MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec); 		
				}		
			}
		}
	}
}
