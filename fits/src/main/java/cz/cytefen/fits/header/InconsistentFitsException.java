/*
 * Unchecked exception for a FITS file whose header contradicts itself or lacks a keyword its
 * structure needs, such as an image HDU without NAXIS.
 */
package cz.cytefen.fits.header;

public class InconsistentFitsException extends RuntimeException {
    public InconsistentFitsException(String msg) {
        super(msg);
    }
}
