/*
 * Four size constants, declared in order from SMALL to LARGE, so ordinals follow that order.
 */
package cz.cytefen.imageviewer;

public enum ViewerSize {

	SMALL, MEDIUM_SMALL, MEDIUM, LARGE;
	
}
