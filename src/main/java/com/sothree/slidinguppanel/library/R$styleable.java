package com.sothree.slidinguppanel.library;

/**
 * The SlidingUpPanelLayout_* constants are positions in the array below, not resource ids.
 */
public final class R$styleable {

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
