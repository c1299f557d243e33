/*
 * The span of values an image's samples take (from..to) together with the sample type they were
 * stored in.
 */
package cz.cytefen.fits.image;

public class ValuesRange {

    /**
     * Sample storage type; getBits gives the bits per sample, as the absolute FITS BITPIX.
     */
    public enum Type {
        BYTE(8), SHORT(16), INT(32), FLOAT(32), DOUBLE(64);

        private final int bits;

        Type(int bits) {
            this.bits = bits;
        }

        public int getBits() {
            return bits;
        }
    }

    private double from;
    private double to;
    private Type type;

    public double getFrom() {
        return from;
    }

    public void setFrom(double from) {
        this.from = from;
    }

    public double getTo() {
        return to;
    }

    public void setTo(double to) {
        this.to = to;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }
}
