/*
 * Projection codes recognised from a CTYPE axis value; UNKNOWN covers anything else.
 */
package cz.cytefen.fits.wcs;

public enum Projection {
	TAN,
	SIN,
	CAR,
	AIT,
	ARC,
	UNKNOWN
}
