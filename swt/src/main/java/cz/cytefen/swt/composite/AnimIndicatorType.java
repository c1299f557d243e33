/*
 * Selects which built-in frame set AnimatedIndicator cycles through.
 */
package cz.cytefen.swt.composite;

public enum AnimIndicatorType {
	LINE, WHEEL
	
}
