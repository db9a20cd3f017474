package com.welleBex;

/** Attribute arrays of the custom views, in the index order that the views read them. */
final class ViewAttributes {

	static final class Styleable {
		/** 0 aspectFit (flags), 1 heightRatio, 2 parentId, 3 widthRatio, as in the R that aapt makes. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
