/*
 * Panel with buttons that launch the bad pixel wizard for hot or cold detection on the current
 * image, a read-only explanation and a Save button. Each detect button checks that a file is
 * loaded, that its render option maps through LayerToImageData and that a layer is chosen, warning
 * otherwise. It then builds a request via the ToolBadPixelsPanel, forces the type and a REPLACE
 * merge, and passes that same request object first to BadPixelWizard. Only if the dialog ends with
 * OK does it pass the request on to doNeighBPProcess. Save delegates to the panel's doSave.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.util.Create;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.badPixels.wizard.BadPixelWizard;
import org.torretix.toImageData.LayerToImageData;

/**
 * Composite for starting wizard for bad pixels detection.
 */
public class BadPixelsWizardStarterComposite extends Composite {

    /**
     * Read-only, wrapping help text spanning both grid columns.
     */
    private StyledText infoText;

    public BadPixelsWizardStarterComposite(Composite parent, int style, StackedFitsApp app, ToolBadPixelsPanel toolBadPixelsPanel) {
        super(parent, style);
        // Two columns put both detect buttons on one row, while the help text and Save button span
        // both columns.
        setLayout(new GridLayout(2, false));
        Button hotButton = new Button(this, SWT.PUSH);
        hotButton.setText("Detect Hot Pixels");
        hotButton.addListener(SWT.Selection, e -> {
            toolBadPixelsPanel.getBadPixelsComposite().getCurrentLoadedFile().ifPresentOrElse(lf -> {
                // Detection requires a single greyscale layer view; any other image data mapping
                // stops with a warning.
                if (!(lf.getCurrentRenderOption().toImageData() instanceof LayerToImageData)) {
                    app.setWarn("Use the greyscale layer for calculation");
                    return;
                }
                int layer = lf.getCurrentRenderOption().layer();
                // A negative layer means no layer is selected for the view.
                if (layer < 0) {
                    app.setWarn("Please, select layer for detection in the view type options");
                    return;
                }
                BPProcessRequest bpProcessRequest = toolBadPixelsPanel.createBPProcessRequestByCurrent('H');
                // Type and REPLACE are set after creation, so they apply whatever the created
                // request held.
                bpProcessRequest.setType('H');
                bpProcessRequest.setMergeOperation(MergeOperation.REPLACE);
                BadPixelWizard wizard = new BadPixelWizard(bpProcessRequest);
                WizardDialog dialog = new WizardDialog(parent.getShell(), wizard);
                // The wizard receives the same request object, so any changes it makes to it are
                // what the process runs with. On any result other than OK, nothing is processed.
                if (dialog.open() == Window.OK) {
                    toolBadPixelsPanel.doNeighBPProcess(bpProcessRequest);
                }
            }, () -> app.setWarn("No file for detection"));
        });
        Button coldButton = new Button(this, SWT.PUSH);
        coldButton.setText("Detect Cold Pixels");
        // Same checks and flow as the hot button, with type 'C'; only the layer warning text
        // differs.
        coldButton.addListener(SWT.Selection, e -> {
            toolBadPixelsPanel.getBadPixelsComposite().getCurrentLoadedFile().ifPresentOrElse(lf -> {
                if (!(lf.getCurrentRenderOption().toImageData() instanceof LayerToImageData)) {
                    app.setWarn("Use the greyscale layer for calculation");
                    return;
                }
                int layer = lf.getCurrentRenderOption().layer();
                if (layer < 0) {
                    app.setWarn("Please, select layer for detection in the image preview options");
                    return;
                }
                BPProcessRequest bpProcessRequest = toolBadPixelsPanel.createBPProcessRequestByCurrent('C');
                bpProcessRequest.setType('C');
                bpProcessRequest.setMergeOperation(MergeOperation.REPLACE);
                BadPixelWizard wizard = new BadPixelWizard(bpProcessRequest);
                WizardDialog dialog = new WizardDialog(parent.getShell(), wizard);
                if (dialog.open() == Window.OK) {
                    toolBadPixelsPanel.doNeighBPProcess(bpProcessRequest);
                }
            }, () -> app.setWarn("No file for detection"));
        });
        // Grabbing the extra space and aligning to the end pushes the cold button to the right
        // edge of the row.
        GridData coldGridData = new GridData();
        coldGridData.grabExcessHorizontalSpace = true;
        coldGridData.horizontalAlignment = SWT.END;
        coldButton.setLayoutData(coldGridData);
        infoText = new StyledText(this, SWT.WRAP | SWT.READ_ONLY | SWT.BORDER);
        infoText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        infoText.setFont(FontUtil.getFont(90.0));
        // The \s escape keeps the trailing space of the text block, which would otherwise be
        // stripped.
        infoText.setText("""
                Use the buttons above to detect hot and cold pixels in the current image. Detected pixels will be marked in the image and can be further processed in the next step.
                Using algoritm suitable for both light and dark frames, the detection is based on the analysis of pixel values in the context of their neighbors.\s""");
        // Save spans both columns and is centred below the help text.
        Create.button(this, "Save", b -> {
            GridData layoutData = new GridData();
            layoutData.horizontalSpan = 2;
            layoutData.grabExcessHorizontalSpace = true;
            layoutData.horizontalAlignment = SWT.CENTER;
            b.setLayoutData(layoutData);
        }, () -> {
            toolBadPixelsPanel.doSave();
        });
    }

}
