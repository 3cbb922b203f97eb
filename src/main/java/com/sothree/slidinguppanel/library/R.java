package com.sothree.slidinguppanel.library;

/**
 * Resource ids and attribute indexes of the sliding panel library.
 */
public final class R {

	/**
	 * Resource ids of the SlidingUpPanelLayout attributes. Each value must equal its entry in
	 * styleable.SlidingUpPanelLayout. For example, collapsedHeight 2130772086 is 0x7f010076 and
	 * dragView 2130772090 is 0x7f01007a. Changing one side alone makes attribute lookups miss.
	 */
	public static final class attr {

		/** Optional height of the area to be visible in the collapsed state of
		            the SlidingUpPanelLayout
		            Must be height greater than zero. 
		 <p>May be a dimension value, which is a floating point number appended with a suffix indicating the type of units being used.</p> */
		public static final int collapsedHeight = 2130772086;

		/** The id of the child in the SlidingUpPanelLayout that will act
		            as the drag view. Clicking and dragging on the panel 
		            with this view will also cause it to slide  
		 <p>May be a resource reference to an ID.</p> */
		public static final int dragView = 2130772090;

		/** Fading color for the area below the sliding panel. Alpha value will 
		            be modified based on the current panel slide offset 
		 <p>May be a color value, in the form of "#<i>rgb</i>", "#<i>argb</i>", "#<i>rrggbb</i>", or "#<i>aarrggbb</i>".</p> */
		public static final int fadeColor = 2130772088;

		/** Velocity to use when a fling action checking if we want
		            to slide the view 
		 <p>May be a floating point value, such as "<code>1.2</code>".</p> */
		public static final int flingVelocity = 2130772089;

		/** Optional height of the gradient drop shadow, if one exists.
		            Can be 0 to disable shadows
		 <p>May be a dimension value, which is a floating point number appended with a suffix indicating the type of units being used.</p> */
		public static final int shadowHeight = 2130772087;

	}

	/**
	 * Holds the resource id of the above_shadow 9-patch drawable.
	 */
	public static final class drawable {

		/** A drawable created to be used with the SlidingUpPanelLayout
		            library project 
		 <p>This is a 9-patch formatted resource.</p> */
		public static final int above_shadow = 2130837558;

	}

	/**
	 * The SlidingUpPanelLayout_* constants are positions in the array below, not resource ids.
	 */
	public static final class styleable {

		/** Optional height of the area to be visible in the collapsed state of
		            the SlidingUpPanelLayout
		            Must be height greater than zero. 
		 */
		public static final int SlidingUpPanelLayout_collapsedHeight = 0;
		/** Optional height of the gradient drop shadow, if one exists.
		            Can be 0 to disable shadows
		 */
		public static final int SlidingUpPanelLayout_shadowHeight = 1;
		/** Fading color for the area below the sliding panel. Alpha value will 
		            be modified based on the current panel slide offset 
		 */
		public static final int SlidingUpPanelLayout_fadeColor = 2;
		/** Velocity to use when a fling action checking if we want
		            to slide the view 
		 */
		public static final int SlidingUpPanelLayout_flingVelocity = 3;
		/** The id of the child in the SlidingUpPanelLayout that will act
		            as the drag view. Clicking and dragging on the panel 
		            with this view will also cause it to slide  
		 */
		public static final int SlidingUpPanelLayout_dragView = 4;
		/**
		 * The order must match those index constants: entry 0 is 0x7f010076, the collapsedHeight id.
		 * Reordering makes indexed reads of the styled attributes return the wrong attribute.
		 */
		public static final int[] SlidingUpPanelLayout = {
				0x7f010076, 0x7f010077, 0x7f010078, 0x7f010079, 
				0x7f01007a
		};

	}

}
