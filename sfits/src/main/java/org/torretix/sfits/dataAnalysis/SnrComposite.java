/*
 * Lets the user compute a signal-to-noise ratio from two rectangles drawn on the current image,
 * and appends each result to a scrolling log. The Calculate handler reads the main and secondary
 * selections from the application and gets statistics for each area from the current loaded file.
 * It then chooses between the luminance layer and the three colour channels. Each layer goes to
 * calcAndPrintSnr, which picks the brighter area as the signal, rejects backgrounds with no
 * spread, and writes one result line. Failures go both into the log and to the application's
 * warning.
 */
package org.torretix.sfits.dataAnalysis;

import cz.cytefen.swt.font.FontUtil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.dialog.ChooseLayerDialog;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.stats.RGBLStatsData;
import org.torretix.sfits.util.BRoundUtil;

public class SnrComposite extends Composite {
    private StyledText outputText;
    private StyledText infoText;

    public SnrComposite(Composite parent, int style, StackedFitsApp app, DataAnalysisPanel dataAnalysisPanel) {
        super(parent, style);
        // Two columns: the Calculate and Clear Output buttons share one row, and every text area
        // spans both columns.
        this.setLayout(new GridLayout(2, false));
        StyledText instructionText = new StyledText(this, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
        GridData instructionGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
        instructionGridData.heightHint = 40;
        instructionText.setLayoutData(instructionGridData);
        instructionText.setFont(FontUtil.getFont(90));
        instructionText.setText("Select two regions of interest. One represents the signal and the other the background.");

        Button calcButton = new Button(this, SWT.PUSH);
        calcButton.setText("Calculate");
        // The handler writes to outputText, which is only assigned further down; this works
        // because the handler runs only after the constructor has finished.
        calcButton.addListener(SWT.Selection, e -> {
            RectangleDto selectedArea = app.getSelectedArea() != null ? app.getSelectedArea().toRectangleDto() : null;
            RectangleDto secondarySelectedArea = app.getSecondarySelectedArea() != null
                    ? app.getSecondarySelectedArea().toRectangleDto()
                    : null;

            // Both selections are required; each missing case gets its own warning, and nothing is
            // calculated.
            if (selectedArea == null && secondarySelectedArea == null) {
                app.setWarn("Please, make 2 selections (main and secondary selection) and try again");
                return;
            } else if (selectedArea == null) {
                app.setWarn("Main selection ROI not defined, please draw the red rectangle first");
                return;
            } else if (secondarySelectedArea == null) {
                app.setWarn("Secondary selection ROI not defined, please draw the blue rectangle first");
                return;
            }

            app.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
                RGBLStatsData mainRgblStatsData = currentLoadedFile.getRGBLStatsData(selectedArea);
                RGBLStatsData secondaryRgblStatsData = currentLoadedFile.getRGBLStatsData(secondarySelectedArea);

                StatsData mainStatsData, secondaryStatsData = null;
                ChooseLayerDialog.ResultLayer resultLayer = null;
                boolean rgb = false;
                // Luminance is used only when the default view is not RGB and an L layer exists;
                // otherwise mainStatsData stays null and the colour path is tried.
                mainStatsData = mainRgblStatsData.isDefaultViewRGB() ? null : mainRgblStatsData.getL().orElse(null);
                if (mainStatsData == null) {
                    // The colour path needs R, G and B all present on the main area; if any is
                    // missing, only the warning is shown and no file header is logged.
                    if (mainRgblStatsData.getR().isEmpty() || mainRgblStatsData.getG().isEmpty()
                            || mainRgblStatsData.getB().isEmpty()) {
                        app.setWarn("The calculation is not supported for current layer type");
                        return;
                    } else {
                        rgb = true;
                    }
                } else {
                    // Assumes the secondary area has an L layer whenever the main one does;
                    // Optional.get throws if it is absent.
                    secondaryStatsData = secondaryRgblStatsData.getL().get();
                }

                // A newline separates this run from earlier output, and the file path then heads
                // this run's result lines.
                if (!outputText.getText().isEmpty())
                    this.outputText.append("\n");
                this.outputText.append(currentLoadedFile.getPath().toString() + "\n");

                if (rgb) {
                    // Channels run Red, Green, Blue; if one throws, lines already logged for
                    // earlier channels remain and the later channels are skipped.
                    try {
                        calcAndPrintSnr(selectedArea, secondarySelectedArea,
                                mainRgblStatsData.getR().get(),
                                secondaryRgblStatsData.getR().get(),
                                "Red");
                        calcAndPrintSnr(selectedArea, secondarySelectedArea,
                                mainRgblStatsData.getG().get(),
                                secondaryRgblStatsData.getG().get(),
                                "Green");
                        calcAndPrintSnr(selectedArea, secondarySelectedArea,
                                mainRgblStatsData.getB().get(),
                                secondaryRgblStatsData.getB().get(),
                                "Blue");
                    } catch (SnrException e1) {
                        app.setWarn(e1.getMessage());
                        return;
                    }
                } else {
                    try {
                        // When no result layer is chosen, the label comes from the layer of the
                        // file's current render option.
                        String layerName = resultLayer != null ? resultLayer.getDisplayName()
                                : currentLoadedFile
                                        .getCurrentRenderOption()
                                        .toImageData()
                                        .getLayerDistinguish();
                        calcAndPrintSnr(selectedArea, secondarySelectedArea,
                                mainStatsData,
                                secondaryStatsData,
                                layerName);
                    } catch (SnrException e1) {
                        app.setWarn(e1.getMessage());
                        return;
                    }

                }
            }, () -> app.setWarn("No file for detection"));
        });

        Button clearOutputButton = new Button(this, SWT.PUSH);
        clearOutputButton.setText("Clear Output");
        clearOutputButton.addListener(SWT.Selection, e -> this.outputText.setText(""));
        GridData clearGridData = new GridData();
        // Grabbing the spare width and aligning right pushes this button to the far edge of the
        // row it shares with Calculate.
        clearGridData.grabExcessHorizontalSpace = true;
        clearGridData.horizontalAlignment = SWT.RIGHT;
        clearOutputButton.setLayoutData(clearGridData);

        outputText = new StyledText(this, SWT.BORDER | SWT.V_SCROLL | SWT.READ_ONLY | SWT.WRAP);
        outputText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        outputText.setFont(FontUtil.getFont(90));

        infoText = new StyledText(this, SWT.BORDER | SWT.READ_ONLY | SWT.WRAP);
        GridData infoGridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1);
        infoGridData.heightHint = 60;
        infoText.setLayoutData(infoGridData);
        infoText.setFont(FontUtil.getFont(80));
        infoText.setText(
                "SNR is calculated as the difference between the mean object signal and the mean background level, divided by the background standard deviation: SNR = (μ_obj − μ_bg) / σ_bg, where μ denotes the mean value and σ is the standard deviation of the background.");
    }

    /**
     * Computes SNR = (μ_sig − μ_bg) / σ_bg for one layer and appends one line to the log; if the
     * background cannot give a non-zero σ, it logs an error line and throws SnrException. The two
     * stats may be passed in either order.
     */
    private void calcAndPrintSnr(RectangleDto selectedArea, RectangleDto secondarySelectedArea,
            StatsData mainStatsData, StatsData secondaryStatsData, String layerName) throws SnrException {
        StatsData signalData = mainStatsData;
        StatsData backgroundData = secondaryStatsData;
        RectangleDto backArea = secondarySelectedArea;
        // the region with the lower mean is treated as the background
        if (signalData.mean < backgroundData.mean) {
            // Example: main mean 20 with σ 4 and secondary mean 120 swap, so the background is
            // main and SNR = (120 − 20) / 4 = 25. Equal means do not swap, keep main as the signal
            // and give SNR 0. backArea follows the swap so the size check applies to the real
            // background.
            signalData = secondaryStatsData;
            backgroundData = mainStatsData;
            backArea = selectedArea;
        }

        // A 1×1 background holds a single pixel, whose standard deviation is zero. Only the
        // background is checked, so a 1×1 signal area is accepted.
        if (backArea.getWidth() == 1 && backArea.getHeight() == 1) {
            this.outputText.append(" - error: Select larger area for background (σ_bg musn't be 0)\n");
            throw new SnrException("Select larger area for background (σ_bg musn't be 0)");
        }

        // Catches any other flat background, such as a region of identical pixel values, before
        // the division.
        if (backgroundData.std == 0) {
            this.outputText.append(
                    " - error: σ_bg = 0 - cannot be divided by zero. Please select different background area\n");
            throw new SnrException("σ_bg = 0 - cannot be divided by zero. Please select different background area");
        }

        // Means are rounded to 5 significant digits for display only; the SNR below uses the
        // unrounded values.
        this.outputText.append(layerName + " - μ_sig: " + BRoundUtil.roundToSignificant(signalData.mean, 5)
                + ", μ_bckg: " + BRoundUtil.roundToSignificant(backgroundData.mean, 5));

        this.outputText.append(", SNR: "
                + BRoundUtil.roundToSignificant(
                        ((signalData.mean - backgroundData.mean) / backgroundData.std), 5)
                + "\n");
    }

}
