/*
 * Unchecked exception signalling that no coordinate system could be determined.
 */
package cz.cytefen.fits.wcs.sys;

public class MissingRadesysException extends RuntimeException {
	public MissingRadesysException(String msg) {
		super(msg);
	}
}
