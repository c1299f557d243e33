/*
 * Builds the bad-pixel detection group: a Hot/Cold type combo, a sigma-factor threshold field, a
 * helper button that derives that threshold from a wanted count of worst pixels, and a Detect
 * button with a merge-operation chooser. Detection reads the form on the UI thread and computes a
 * per-pixel z array on the common ForkJoinPool. It keeps pixels whose z lies strictly between the
 * form's bounds and returns them to the UI thread through a merge consumer that rewrites
 * DataHolder's bad-pixel set. doBPProcess drives the same path from a request and can also save a
 * Siril list.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.file.PathUtil;
import cz.cytefen.file.UniqueFilenameUtil;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;

import java.io.File;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.util.BRoundUtil;
import org.torretix.sfits.util.CompLayoutUtil;
import org.torretix.toImageData.LayerToImageData;

public class DetectNeighComposite extends Composite {
    /**
     * Parallel arrays: the combo index picks both the label and its type code, so index 0 is hot
     * ('H') and index 1 is cold ('C'); their order must stay in step.
     */
    private static final String[] TYPES_STRINGS = new String[] {"Hot", "Cold"};
    private static final char[] TYPES_CODES = new char[] {'H', 'C'};

    private static final String HOT_PIXEL_TOOLTIP_TEXT = "Pixels with a sigma factor greater than the threshold will be hot pixels.";
    private static final String COLD_PIXEL_TOOLTIP_TEXT = "Pixels with a sigma factor less than the threshold value will be cold pixels.\nIt\'s negative kappa value.";

    private String title;

    private Group detectionGroup;

    private Combo typeCombo;

    private Text kappaSigmaText;


    private BadPixelsComposite badPixelsComposite;
    private DataHolder dataHolder;

    private Button detectButton;

    private MergeOperationComposite detectOperation;

    private Label fromToLabel;
    
    /**
     * Last count of worst cold pixels; it is the default in the sigma-factor dialog and the count
     * put into new cold process requests, and it is replaced whenever the dialog is confirmed for
     * Cold or doBPProcess runs for Cold.
     */
    private Integer requiredColdNumber = 1000;

    /**
     * Hot counterpart of requiredColdNumber, with the same default and update rules.
     */
    private Integer requiredHotNumber = 1000;

    /**
     * Last sigma factor computed by doBPProcess for cold pixels; while it is null, switching the
     * combo to Cold blanks the field.
     */
    private Double kappaSigmaColdNumber;

    private Double kappaSigmaHotNumber;

    public DetectNeighComposite(Composite parent, int style, BadPixelsComposite badPixelsComposite, DataHolder dataHolder) {
        super(parent, style);
        this.badPixelsComposite = badPixelsComposite;
        this.dataHolder = dataHolder;
        this.title = "Detection (3x3 σ window) - lights, darks";
        createContent();
    }

    private void createContent() {
        setLayout(new FillLayout());

        ImageUtil.put("control", "/image/control.png");

        detectionGroup = new Group(this, SWT.NONE);
        detectionGroup.setText(title);
        detectionGroup.setLayout(new GridLayout());

        Composite typeComposite = new Composite(detectionGroup, SWT.NONE);
        RowLayout typeRowLayout = new RowLayout();
        typeRowLayout.center = true;
        typeComposite.setLayout(typeRowLayout);
        typeComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        Create.label(typeComposite, "Defect type: ");
        typeCombo = Create.combo(typeComposite);
        typeCombo.setItems(TYPES_STRINGS);
        typeCombo.select(0);
        // Index 0 is Hot and any higher index is Cold; switching swaps the comparison sign and
        // tooltip and restores the threshold remembered for that type, or blanks the field.
        typeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            if (typeCombo.getSelectionIndex() > 0) {
                kappaSigmaText.setToolTipText(COLD_PIXEL_TOOLTIP_TEXT);
                fromToLabel.setText("< ");
                kappaSigmaText.setText(kappaSigmaColdNumber != null ? BRoundUtil.doubleToString3Decimal(kappaSigmaColdNumber) : "");
            } else {
                kappaSigmaText.setToolTipText(HOT_PIXEL_TOOLTIP_TEXT);
                fromToLabel.setText("> ");
                kappaSigmaText.setText(kappaSigmaHotNumber != null ? BRoundUtil.doubleToString3Decimal(kappaSigmaHotNumber) : "");
            }
        }));

        Composite sigmaComposite = new Composite(detectionGroup, SWT.NONE);
        RowLayout rowLayout = new RowLayout();
        rowLayout.center = true;
        sigmaComposite.setLayout(rowLayout);
        sigmaComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        Create.label(sigmaComposite, "Sigma factor");
        fromToLabel = Create.label(sigmaComposite, "> ");
        kappaSigmaText = Create.text(sigmaComposite, "", te -> {
            RowData layoutData = new RowData();
            layoutData.width = 50;
            te.setLayoutData(layoutData);
        });
        kappaSigmaText.setToolTipText(HOT_PIXEL_TOOLTIP_TEXT);
        Create.label(sigmaComposite, "σ");
        // Derives the threshold from a count: the user enters how many worst pixels of the
        // selected type to catch, and BadPixelCalc.findZ returns the z value for that count; the
        // calculation runs on the UI thread.
        Create.imageButton(sigmaComposite, ImageUtil.get("support"), "Determine sigma factor", () -> {
            badPixelsComposite.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
                // A negative layer means no single layer is rendered, and no z array is computed
                // for that case.
                if (currentLoadedFile.getCurrentRenderOption().layer() < 0) {
                    badPixelsComposite.getStackedFitsApp().setError("Bad pixels can be calculated only for single layer");
                    return;
                }
                char type = TYPES_CODES[typeCombo.getSelectionIndex()];
                String pixStr = type == 'C' ? "cold" : "hot";
                int defaultCount = type == 'C' ? requiredColdNumber : requiredHotNumber;
                InputDialog inputDialog = new InputDialog(getShell(), "Sigma Factor Calculation", "Number of worst " + pixStr + " pixels:",
                        String.valueOf(defaultCount), s -> {
                    try {
                        int val = Integer.valueOf(s);
                        if (val > 0)
                            return null;
                        return "value must be positive";
                    } catch (NumberFormatException e) {
                        return "invalid count";
                    }
                });
                if (inputDialog.open() == Window.OK) {
                    String userInput = inputDialog.getValue();
                    int count = Integer.parseInt(userInput);
                    // The confirmed count is remembered per type even if the calculation below is
                    // interrupted.
                    if (type == 'C')
                        requiredColdNumber = count;
                    else
                        requiredHotNumber = count;

                    try {
                        calcSigmaFactorByRequiredCount(currentLoadedFile, count, type)
                                .ifPresent(d -> kappaSigmaText.setText(BRoundUtil.doubleToString3Decimal(d)));
                    } catch (InterruptedException e1) {
                        kappaSigmaText.setText("");
                    }
                }
            }, () -> {
                badPixelsComposite.getStackedFitsApp().setWarn("No file for detection");
            });          
        });

        Composite detectComposite = CompLayoutUtil.createRowCompositeLineIntoGridComposite(detectionGroup, gd -> {});
        detectButton = Create.button(detectComposite, "Detect   ", b -> b.setImage(ImageUtil.get("control")), () -> {
            badPixelsComposite.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
                // Detection needs the greyscale layer renderer; any other renderer is refused with
                // a warning.
                if (!(currentLoadedFile.getCurrentRenderOption().toImageData() instanceof LayerToImageData)) {
                  badPixelsComposite.getStackedFitsApp().setWarn("Use the greyscale layer for calculation");
                  return;
                }
                // Validated here so a bad form stops before the merge consumer is built;
                // doDetectUsingZArray reads and validates the form again on its own.
                DetectFormData detectFormData = getDetectFormData();
                if (detectFormData == null) {
                  return;
                }
                // The merge consumer is fixed now from the operation combo and the form's type, so
                // changing the combo while the background run is going does not affect this run.
                doDetectUsingZArray(currentLoadedFile, OperationMerger.getConsumer(detectOperation.getMergeOperation(), dataHolder, detectFormData.type), null);
            }, () -> {
              badPixelsComposite.getStackedFitsApp().setError("No current file selected");
            });
        });    
        Create.label(detectComposite, "↦");
        detectOperation = new MergeOperationComposite(detectComposite, SWT.NONE);
    }

    /**
     * Runs detection off the UI thread. The form and widgets are read before submitting, the pool
     * thread only computes, and every widget update goes back through Display.asyncExec. The
     * Detect button is disabled from submission until the finally block re-enables it, which
     * blocks a second click while a run is going. When path is non-null, the result is also
     * written with BadPixelsPersister.saveSiril after the UI update has been queued.
     */
    private void doDetectUsingZArray(LoadedFile currentLoadedFile, Consumer<Set<BadPixel>> resultConsumer, String path) {
      DetectFormData detectFormData = getDetectFormData();
      if (detectFormData == null)
        return;
  
      if (currentLoadedFile.getCurrentRenderOption().layer() < 0) {
        badPixelsComposite.getStackedFitsApp().setError("Bad pixels can be calculated only for single layer");
        detectButton.setEnabled(true);
        return;
      }
      
      detectButton.setEnabled(false);
      
      ForkJoinPool.commonPool().submit(() -> {
        Display.getDefault().asyncExec(() -> badPixelsComposite.getStackedFitsApp().setInfo("Calculating bad pixels"));
        try {
            // The z array is indexed [row][column]; NaN entries are skipped by
            // detectBadByThresholds.
            double[][] zArray = ZArrayUtil.calcZArray(currentLoadedFile);
            Set<BadPixel> result = detectBadByThresholds(zArray, detectFormData.type, detectFormData.greaterThan, detectFormData.lessThan);
            Display.getDefault().asyncExec(() -> {
                resultConsumer.accept(result);
                badPixelsComposite.setDirty(true);
                badPixelsComposite.updatePointsCountText();
                badPixelsComposite.getStackedFitsApp().refresh();
                badPixelsComposite.getStackedFitsApp().setInfo("Done");
            });
            // Saving runs on the pool thread; if it throws, the result has already been queued for
            // merging but the status still shows 'Calculating failed'.
            if (path != null) {
                BadPixelsPersister.saveSiril(path, result);
            }
        } catch (Exception e) {
            Display.getDefault().asyncExec(() -> {
                badPixelsComposite.getStackedFitsApp().setError("Calculating failed");
            });
        } finally {
          Display.getDefault().asyncExec(() -> detectButton.setEnabled(true));
        }
      });
    }

    /**
     * Collects every non-NaN pixel whose z lies strictly inside (zFrom, zTo), passing column j
     * before row i to BadPixel. With zFrom 3.0 and a larger zTo, a pixel at z 3.0 is left out and
     * one at 3.2 is kept. A new set is built on each call.
     */
    private Set<BadPixel> detectBadByThresholds(double[][] zArray, char type, double zFrom, double zTo) {
        Set<BadPixel> result = new HashSet<>();
        for (int i = 0; i < zArray.length; i++) {
            double[] row = zArray[i];
            for (int j = 0; j < row.length; j++) {
                double z = row[j];
                if (Double.isNaN(z)) {
                    continue;
                }
                if (z > zFrom && z < zTo) {
                    result.add(new BadPixel('P', j, i, type));
                }
            }
        }
        return result;
    }

    /**
     * Reads and checks the form, returning null after posting an error when the text is blank, not
     * a number, negative for Hot or positive for Cold; zero passes for either type. Hot stores the
     * threshold as the lower bound greaterThan and Cold as the upper bound lessThan, while the
     * other bound keeps DetectFormData's default. Example: Cold with '-2.5' sets lessThan to -2.5,
     * so a pixel needs z below -2.5 to be detected.
     */
    private DetectFormData getDetectFormData() {
        char type = TYPES_CODES[typeCombo.getSelectionIndex()];
        String kappaStr = kappaSigmaText.getText();
        double kappa = 0;
        if (kappaStr.isBlank()) {
          badPixelsComposite.getStackedFitsApp().setError("Sigma factor threshold must be populated");
          return null;
        }
        try {
            kappa = Double.parseDouble(kappaStr);
            if (type == 'H' && kappa < 0) {
              badPixelsComposite.getStackedFitsApp().setError("Sigma factor must be positive for hot pixels");
              return null;
            }
            if (type == 'C' && kappa > 0) {
              badPixelsComposite.getStackedFitsApp().setError("Sigma factor must be negative for cold pixels");
              return null;
            }
        } catch (NumberFormatException e) {
          badPixelsComposite.getStackedFitsApp().setError("Sigma factor is not a valid number");
            return null;
        }
        DetectFormData detectFormData = new DetectFormData(type);
        if (type == 'C') {
          detectFormData.lessThan = kappa;
        } else {
          detectFormData.greaterThan = kappa;
        }
        return detectFormData;
    }

    /**
     * Returns empty for a multi-layer render instead of failing; otherwise it recomputes the z
     * array on the calling thread and asks BadPixelCalc.findZ for the threshold that matches
     * requiredCount worst pixels of the type.
     */
    private Optional<Double> calcSigmaFactorByRequiredCount(LoadedFile currentLoadedFile, int requiredCount, char type) throws InterruptedException {
        if (currentLoadedFile.getCurrentRenderOption().layer() < 0)
            return Optional.empty();

        double[][] zArray = ZArrayUtil.calcZArray(currentLoadedFile);
        return Optional.of(BadPixelCalc.findZ(zArray, requiredCount, type));
    }

    /**
     * Runs a full detection from a request. The combo is switched first so that
     * updateKappaSigmaTextByType finds it showing the request's type and writes the computed
     * threshold into the field. doDetectUsingZArray then reads that value back through
     * getDetectFormData, so the order of the steps matters.
     */
    public void doBPProcess(BPProcessRequest request) {
      badPixelsComposite.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
        char type = request.getType();
        int worstNumber = request.getWorstNumber();
        try {
            //1. set type combo based on request
            updateTypeCombo(type);
            //2. calculate sigma factor based on request
            Optional<Double> sigmaOpt = calcSigmaFactorByRequiredCount(currentLoadedFile, worstNumber, type);
            if (sigmaOpt.isEmpty()) {
                //unable to calculate
                this.badPixelsComposite.getStackedFitsApp().setError("Unable to calculate for RGB composition");
                return;
            }
            double sigma = sigmaOpt.get();
            //3. set also sigma factor field based on request and type
            updateKappaSigmaTextByType(type, sigma, worstNumber);
            //4. detect
            String path = null;
            if (request.isSaveToFile()) {
                String outputPath = request.getOutputFile();
                File file = new File(outputPath);
                // An absolute path that already names a file is replaced by the path
                // UniqueFilenameUtil.nonexistingFile returns for it; an absolute path to no
                // existing file is used as given.
                if (file.isAbsolute()) {
                    if (file.isFile()) {
                        file = UniqueFilenameUtil.nonexistingFile(file.toString());
                    }
                } else {
                    // A relative path keeps only its last name element and is placed beside the
                    // loaded file, so 'sub/bad.lst' becomes bad.lst in the loaded file's
                    // directory.
                    file = new File(currentLoadedFile.getPath().getParent(), file.getName());
                }
                path = file.toString();
            }
            // The merge operation and type come from the request, not from the form's operation
            // combo.
            doDetectUsingZArray(currentLoadedFile, OperationMerger.getConsumer(request.getMergeOperation(), dataHolder, request.getType()), path);
        } catch (InterruptedException e) {
            this.badPixelsComposite.getStackedFitsApp().setWarn("Calculation was interrupted");
        }
      }, () -> {
        badPixelsComposite.getStackedFitsApp().setWarn("No file for detection");
      });
    }

    /**
     * Remembers the computed threshold and count for the type so that later combo switches and
     * requests reuse them; the visible field changes only when the combo shows that type. Types
     * other than 'H' and 'C' change nothing.
     */
    private void updateKappaSigmaTextByType(char type, double sigma, int worstNumber) {
        if (type == 'H') {
            kappaSigmaHotNumber = sigma;
            if (typeCombo.getSelectionIndex() == new String(TYPES_CODES).indexOf('H')) {
                kappaSigmaText.setText(BRoundUtil.doubleToString3Decimal(sigma));
            }
            requiredHotNumber = worstNumber;
        } else if (type == 'C') {
            kappaSigmaColdNumber = sigma;
            if (typeCombo.getSelectionIndex() == new String(TYPES_CODES).indexOf('C')) {
                kappaSigmaText.setText(BRoundUtil.doubleToString3Decimal(sigma));
            }
            requiredColdNumber = worstNumber;
        }
    }

    /**
     * Maps a type code to its combo position through TYPES_CODES, so 'C' gives 1, and fires the
     * combo's selection listener, which select alone does not, so the sign and tooltip follow.
     */
    private void updateTypeCombo(char type) {
        int index = new String(TYPES_CODES).indexOf(type);
        typeCombo.select(index);
        typeCombo.notifyListeners(SWT.Selection, new Event());
    }

    /**
     * Prefills a request with the remembered worst-pixel count for the type and an output name.
     * The name is the loaded file's name passed through PathUtil.replaceSuffix with '.lst', or
     * 'bad-pixels.lst' when no file is loaded. The name is relative, so doBPProcess places it
     * beside the loaded file. Types other than 'H' and 'C' throw IllegalArgumentException.
     */
    public BPProcessRequest createBPProcessRequestByCurrent(char type) {
        BPProcessRequest bpProcessRequest = new BPProcessRequest();
        if (type == 'H') {
            bpProcessRequest.setWorstNumber(requiredHotNumber);
        } else if (type == 'C') {
            bpProcessRequest.setWorstNumber(requiredColdNumber);
        } else {
            throw new IllegalArgumentException("Unknown type " + type + " required");
        }
        bpProcessRequest.setType(type);

        Optional<LoadedFile> currentLoadedFileOpt = badPixelsComposite.getCurrentLoadedFile();
        if (currentLoadedFileOpt.isPresent()) {
            LoadedFile currentLoadedFile = currentLoadedFileOpt.get();
            String name = currentLoadedFile.getPath().getName();
            String lstName = PathUtil.replaceSuffix(name, ".lst");
            bpProcessRequest.setOutputFile(lstName);
        } else {
            bpProcessRequest.setOutputFile("bad-pixels.lst");
        }

        return bpProcessRequest;
    }

}
