/*
 * Unchecked exception for an image whose size differs from an expected size. Alongside its
 * message, it keeps the actual and expected width and height as plain ints. These are exposed
 * through read-only getters so a handler can compare them or build its own text.
 */
package org.torretix.sfits.exception;

public class WrongDimensionException extends RuntimeException {

    private static final long serialVersionUID = 4914243482102989980L;
    
    private int imageWidth;
    private int imageHeight;
    private int expectedWidth;
    private int expectedHeight;
    
    public WrongDimensionException(String message, int imageWidth, int imageHeight, int expectedWidth, int expectedHeight) {
        super(message);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.expectedWidth = expectedWidth;
        this.expectedHeight = expectedHeight;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getExpectedWidth() {
        return expectedWidth;
    }

    public int getExpectedHeight() {
        return expectedHeight;
    }

}
