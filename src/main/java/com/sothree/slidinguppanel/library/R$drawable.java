package com.sothree.slidinguppanel.library;

/**
 * Holds the resource id of the above_shadow 9-patch drawable.
 */
public final class R$drawable {

	/** A drawable created to be used with the SlidingUpPanelLayout
	            library project 
	 <p>This is a 9-patch formatted resource.</p> */
	public static final int above_shadow = 2130837558;

}
