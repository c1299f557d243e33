/*
 * Mutable holder for one position, in image, screen and display coordinates, with zoom, image size
 * and drawing info. The boxed fields can hold null.
 */
package cz.cytefen.pureraster;

public class PositionData {
  public Double imageX;
  public Double imageY;
  public double zoom;
  public Integer imageWidth;
  public Integer imageHeight;
  public Integer screenX;
  public Integer screenY;
  public Integer displayX;
  public Integer displayY;
  public DrawScreenInfo drawScreenInfo;
  
  @Override
  public String toString() {
    // Prints only the image coordinates and zoom and leaves out the other fields.
    return "PositionData{" +
        "imageX=" + imageX +
        ", imageY=" + imageY +
        ", zoom=" + zoom +
        '}';
  }
}
