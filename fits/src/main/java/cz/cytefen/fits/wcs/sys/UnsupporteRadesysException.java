/*
 * Unchecked exception carrying the unrecognised RADESYS value, upper-cased by the factory, so
 * callers can report it.
 */
package cz.cytefen.fits.wcs.sys;

public class UnsupporteRadesysException extends RuntimeException {
	private final String radeSys;
	public UnsupporteRadesysException(String msg, String radeSys) {
		super(msg);
		this.radeSys = radeSys;
	}
	public String getRadeSys() {
		return radeSys;
	}

}
