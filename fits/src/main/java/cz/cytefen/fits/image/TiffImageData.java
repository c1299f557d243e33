/*
 * Writes image samples to a TIFF file as 32-bit float pixels scaled into 0..1, with extra metadata
 * nodes attached. saveImageRawData32bit picks a source range and maps each planar sample to an
 * interleaved float buffer. It wraps that buffer in a float raster and colour model, then passes
 * the image to saveTiffWithMetadata. That method appends the caller's nodes to the first image
 * directory of the writer's default metadata and then writes the file.
 */
package cz.cytefen.fits.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferFloat;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

public class TiffImageData {
    /**
     * Accepts only 1 or 3 channels, and data holding at least width*height*depth samples. With
     * verticalFlip set, output row 0 is taken from source row h-1.
     */
    public static void saveImageRawData32bit(String filePath, ImageRawData imageRawData, boolean verticalFlip,
    		Collection<IIOMetadataNode> metadataChildren) throws IOException {
        int w = imageRawData.widthHeightDepth.width;
        int h = imageRawData.widthHeightDepth.height;
        int depth = imageRawData.widthHeightDepth.depth;
        if (depth != 1 && depth != 3) {
            throw new IllegalArgumentException("Unsupported channel count: " + depth + ". Only 1 or 3 are supported.");
        }
        int pixels = w * h;
        if (imageRawData.data == null || imageRawData.data.length < pixels * depth) {
            throw new IllegalArgumentException("ImageRawData.data has insufficient length for declared dimensions");
        }

        // prepare normalized float data in [0,1] (interleaved HxWxC)
        float[] floatData = new float[pixels * depth];
        double src_min = 0.0;
        double src_max = 1.0;
        if (imageRawData.valuesRange != null) {
            src_min = imageRawData.valuesRange.getFrom();
            src_max = imageRawData.valuesRange.getTo();
        } else {
            // Without a given range, min and max come from finite samples only, so NaN and
            // infinities do not stretch the scale.
            double mn = Double.MAX_VALUE;
            double mx = -Double.MAX_VALUE;
            for (int i = 0; i < pixels * depth; i++) {
                double v = imageRawData.data[i];
                if (Double.isFinite(v)) {
                    if (v < mn) mn = v;
                    if (v > mx) mx = v;
                }
            }
            // If no sample is finite, the range falls back to 0..1.
            if (mn == Double.MAX_VALUE) { mn = 0.0; mx = 1.0; }
            src_min = mn;
            src_max = mx;
        }
        double src_range = src_max - src_min;
        // A flat range would divide by zero; with range 1, samples equal to the minimum map to 0.
        if (src_range == 0.0) src_range = 1.0;

        // read planar (C,H,W) source, fill interleaved (H,W,C)
        for (int idx = 0; idx < pixels; idx++) {
            int r = idx / w;
            int c = idx % w;
            int srcRow = verticalFlip ? (h - 1 - r) : r;
            for (int ch = 0; ch < depth; ch++) {
                // The source is plane-major. Without a flip, for w=4, h=2, depth 3, channel 1 at
                // row 1, column 2 is read from 8+4+2 = 14 and written to (1*4+2)*3+1 = 19.
                int srcIndex = ch * pixels + srcRow * w + c;
                double v = imageRawData.data[srcIndex];
                float fv = 0f;
                // Non-finite samples become 0, and scaled results are clamped, so samples outside
                // the range saturate at 0 or 1.
                if (Double.isFinite(v)) {
                    fv = (float) ((v - src_min) / src_range);
                }
                if (fv < 0f) fv = 0f;
                if (fv > 1f) fv = 1f;
                floatData[idx * depth + ch] = fv;
            }
        }

        // create writable raster and buffered image with 4-byte component sample model
        DataBufferFloat db = new DataBufferFloat(floatData, floatData.length);
        // A pixel stride equal to the channel count and band offsets 0..depth-1 describe the
        // interleaved layout filled above.
        int pixelStride = depth;
        int scanlineStride = w * pixelStride;
        int[] bandOffsets = new int[depth];
        for (int i = 0; i < depth; i++) bandOffsets[i] = i;
        ComponentSampleModel sm = new ComponentSampleModel(DataBuffer.TYPE_FLOAT, w, h, pixelStride, scanlineStride, bandOffsets);
        WritableRaster raster = Raster.createWritableRaster(sm, db, null);

        ColorSpace cs = (depth == 3) ? ColorSpace.getInstance(ColorSpace.CS_sRGB) : ColorSpace.getInstance(ColorSpace.CS_GRAY);
        int[] bits = new int[depth];
        for (int i = 0; i < depth; i++) bits[i] = Float.SIZE;
        // Each component is a 32-bit float with no alpha, so the writer sees a float grey or sRGB
        // image.
        ComponentColorModel cm = new ComponentColorModel(cs, bits, false, false, Transparency.OPAQUE, DataBuffer.TYPE_FLOAT);
        BufferedImage outImage = new BufferedImage(cm, raster, false, null);

        saveTiffWithMetadata(outImage, new File(filePath), metadataChildren);
    }

    public static void saveTiffWithMetadata(BufferedImage bufferedImage, File outputFile,
    		Collection<IIOMetadataNode> metadataChildren) throws IOException {
        // Takes the first TIFF writer ImageIO finds; next() throws NoSuchElementException if there
        // is none.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();

        try (ImageOutputStream ios = ImageIO.createImageOutputStream(outputFile)) {
            ImageWriteParam param = writer.getDefaultWriteParam();

            ImageTypeSpecifier type = ImageTypeSpecifier.createFromRenderedImage(bufferedImage);
            IIOMetadata metadata = writer.getDefaultImageMetadata(type, param);

            // The native TIFF metadata tree is edited directly, and its first child is taken as
            // the directory that receives the caller's fields.
            String nativeFormat = "javax_imageio_tiff_image_1.0";
            Node root = metadata.getAsTree(nativeFormat);

            // Locate the first IFD
            Node ifd = root.getFirstChild(); // "TIFFIFD"

            // Nodes are appended in the collection's iteration order; metadataChildren must not be
            // null.
            for (IIOMetadataNode metadataChild : metadataChildren) {
	            // Add the custom field
	            ifd.appendChild(metadataChild);
            }

            // Merge and commit
            metadata.mergeTree(nativeFormat, root);

            // The output is set only after the merged metadata is ready, and passing null as
            // stream metadata means only the image metadata is written.
            writer.setOutput(ios);
            writer.write(null, new IIOImage(bufferedImage, null, metadata), param);
        } finally {
            // The writer is disposed even if writing fails, and try-with-resources closes the
            // stream.
            writer.dispose();
        }
    }
}
