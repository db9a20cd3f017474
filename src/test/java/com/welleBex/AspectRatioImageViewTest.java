package com.welleBex;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * The view, made from XML attributes, measures as the comments in AspectRatioImageView
 * compute. Every case offers 400x300 inside 10 px of padding on each side and a 200x100 drawable.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private AspectRatioImageView view(String fit, String... more) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectFit, fit);
		for (int i = 0; i < more.length; i += 2) {
			builder.addAttribute(Integer.parseInt(more[i]), more[i + 1]);
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(app, attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		view.setPadding(10, 10, 10, 10);
		return view;
	}

	private static String measure(AspectRatioImageView view) {
		view.measure(MeasureSpec.makeMeasureSpec(420, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void fitsTheDrawableRatio() {
		// Both: r = min(400/200, 300/100) = 2, so 400x200 plus padding.
		assertEquals("420x220", measure(view("width|height")));
		// Width: the height follows, 400 * 100 / 200 = 200.
		assertEquals("420x220", measure(view("width")));
		// Height: the width follows, 300 * 200 / 100 = 600.
		assertEquals("620x320", measure(view("height")));
	}

	@Test
	public void capsTheSpaceAtTheAncestorsRatio() {
		AspectRatioImageView view = view("width|height", String.valueOf(R.attr.parentId), "@id/recycler", String.valueOf(R.attr.widthRatio), "0.5");
		FrameLayout ancestor = new FrameLayout(app);
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new ViewGroup.LayoutParams(200, 1000));
		FrameLayout parent = new FrameLayout(app);
		ancestor.addView(parent);
		parent.addView(view);
		// The width is capped at 200 * 0.5 - 20 = 80, so r = min(80/200, 300/100) = 0.4: 80x40.
		assertEquals("100x60", measure(view));

		// On a screen without that ancestor the walk ends at the window's root: no cap.
		parent.removeView(view);
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(view);
		assertEquals("420x220", measure(view));
	}
}
