/*
 * Gathers bad-pixel processing settings in a three-page JFace wizard. All pages are seeded from a
 * BPProcessRequest, and on Finish their current values are written back into that same request
 * object for the caller to read.
 */
package org.torretix.sfits.badPixels.wizard;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.torretix.sfits.badPixels.BPProcessRequest;

public class BadPixelWizard extends Wizard {
    private MaxNumberPage maxPage;
    private MergeOperationPage mergePage;
    private FileSavePage filePage;
    private BPProcessRequest bpProcessRequest;
    /**
     * The default page image; JFace does not dispose an image wrapped by createFromImage.
     */
    private Image pageImage;

    public BadPixelWizard(BPProcessRequest bpProcessRequest) {
        this.bpProcessRequest = bpProcessRequest;
        
        setWindowTitle("Bad Pixels Wizard");
        // The type picks the hot or cold wording, and a non-null worst number is shown as the
        // starting value.
        maxPage = new MaxNumberPage(bpProcessRequest.getType(), bpProcessRequest.getWorstNumber());
        mergePage = new MergeOperationPage(bpProcessRequest.getMergeOperation());
        filePage = new FileSavePage(bpProcessRequest.isSaveToFile(), bpProcessRequest.getOutputFile());
        setDefaultPageImageDescriptor(createMatchingImageDescriptor());
    }

    @Override
    public void addPages() {
        addPage(maxPage);
        addPage(mergePage);
        addPage(filePage);
    }

    @Override
    public boolean performFinish() {
        bpProcessRequest.setWorstNumber(maxPage.getValue());
        bpProcessRequest.setMergeOperation(mergePage.getResultMergeOperation());
        bpProcessRequest.setSaveToFile(filePage.isResultSaveToFile());
        bpProcessRequest.setOutputFile(filePage.getResultPath());
        return true;
    }

    @Override
    public void dispose() {
        super.dispose();
        pageImage.dispose();
    }

    /**
     * Builds a 1×1 image painted in the system title-area background colour, used as the default
     * page image. Display.getCurrent is null off the UI thread, so this must run there.
     */
    private ImageDescriptor createMatchingImageDescriptor() {
        Display display = Display.getCurrent();

        // Create a 1x1 image, disposed with the wizard
        Image image = pageImage = new Image(display, 1, 1);

        // Create a GC to paint onto the image
        GC gc = new GC(image);

        // Get the title area background color
        Color bg = display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND);
        gc.setBackground(bg);
        gc.fillRectangle(0, 0, 1, 1);
        // Frees the native drawing context once the single pixel is painted.
        gc.dispose();

        // Return an ImageDescriptor wrapping this image
        return ImageDescriptor.createFromImage(image);
    }

}
