/*
 * Measures AspectRatioImageView under Robolectric with a 200 by 100 drawable, an exact width and
 * an at-most height. It covers each adjust mode, and a limiting ancestor found through parentId
 * and widthRatio.
 */
package com.draderen.justintimberlakeofflinealbums;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Activity	activity	= Robolectric.buildActivity(Activity.class).get();

	/** Measures a view showing a 200 x 100 drawable and returns its width and height. */
	private String measure(AttributeSet attributes, int width, int height, FrameLayout parent) {
		AspectRatioImageView view = new AspectRatioImageView(activity, attributes);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		if (parent != null) {
			parent.addView(view);
		}
		// Width is exact and height only an upper bound, leaving the view room to set its height
		// from the ratio.
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	private static Robolectric.AttributeSetBuilder adjust(String value) {
		return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, value);
	}

	@Test
	public void sizeFollowsTheDrawablesAspectRatio() {
		// With a 2:1 drawable, adjusting width at 300 gives height 150, adjusting height under a
		// 100 cap gives width 200, and both at 400 give 400x200.
		assertEquals("300x150", measure(adjust("width").build(), 300, 1000, null));
		assertEquals("200x100", measure(adjust("height").build(), 1000, 100, null));
		assertEquals("400x200", measure(adjust("width|height").build(), 400, 400, null));
	}

	@Test
	public void anAncestorLimitsTheSize() {
		FrameLayout parent = new FrameLayout(activity);
		parent.setId(R.id.root);
		// A fixed 1000 by 1000 size is the base for the ratio below.
		parent.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
		AttributeSet limited = adjust("width|height").addAttribute(R.attr.parentId, "@id/root")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		// The root parent is 1000 wide and widthRatio 0.5 caps the width at 500, giving 500x250
		// though 800 was offered.
		assertEquals("500x250", measure(limited, 800, 800, parent));

		// no ancestor in a shown window carries the id: the walk ends at the window's root, unlimited
		Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout content = new FrameLayout(shown);
		shown.setContentView(content);
		AttributeSet elsewhere = adjust("width|height").addAttribute(R.attr.parentId, "@id/tracks")
				.addAttribute(R.attr.widthRatio, "0.5").build();
		assertEquals("800x400", measure(elsewhere, 800, 800, content));
	}
}
