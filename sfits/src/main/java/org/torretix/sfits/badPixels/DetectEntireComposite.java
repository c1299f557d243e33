/*
 * Builds the dark-frame detection panel, where the user picks hot or cold defects and an ADU
 * threshold, optionally derived from a wanted count of worst pixels through a dialog. Pressing
 * Detect validates the form, then scans the current visual image on the common fork-join pool. The
 * found pixels go to a consumer chosen from the merge operation, which updates the shared
 * DataHolder. Results and errors return to the SWT display thread, where the Detect button,
 * disabled while work runs, is enabled again.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.util.BRoundUtil;
import org.torretix.sfits.util.CompLayoutUtil;
import org.torretix.toImageData.LayerToImageData;

public class DetectEntireComposite extends Composite {
	/**
	 * Indexes match: combo item i maps to type code i, and the code is looked up by selection
	 * index.
	 */
	private static final String[] TYPES_STRINGS = new String[] { "Hot", "Cold" };
	private static final char[] TYPES_CODES = new char[] { 'H', 'C' };
	private static final String HOT_PIXEL_TOOLTIP_TEXT = "Pixels with an ADU greater or equal than the threshold will be hot pixels.";
	private static final String COLD_PIXEL_TOOLTIP_TEXT = "Pixels with an ADU less or equal than the threshold value will be cold pixels.\n";
	private String title;
	private Group detectionGroup;
	private Combo typeCombo;
	private Text aduText;
	private BadPixelsComposite badPixelsComposite;
	private DataHolder dataHolder;
	private Button detectButton;
	private MergeOperationComposite detectOperation;
	private Label fromToLabel;

	public DetectEntireComposite(Composite parent, int style, BadPixelsComposite badPixelsComposite, DataHolder dataHolder) {
		super(parent, style);
		this.badPixelsComposite = badPixelsComposite;
		this.dataHolder = dataHolder;
		this.title = "Detection (ADU threshold) - darks";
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
		typeCombo.select(0); // hot pixel by default
		// The listener references aduText and fromToLabel, which are assigned further down; this
		// works because it only runs on user selection after createContent has finished.
		typeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			if (typeCombo.getSelectionIndex() > 0) { // cold pixel
				aduText.setToolTipText(COLD_PIXEL_TOOLTIP_TEXT);
				fromToLabel.setText("to: ");
			} else {
				aduText.setToolTipText(HOT_PIXEL_TOOLTIP_TEXT);
				fromToLabel.setText("from: ");
			}
		}));
		
		Composite enterComposite = new Composite(detectionGroup, SWT.NONE);
		RowLayout rowLayout = new RowLayout();
		rowLayout.center = true;
		enterComposite.setLayout(rowLayout);
		enterComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		Create.label(enterComposite, "ADU");
		fromToLabel = Create.label(enterComposite, "from: ");
		aduText = Create.text(enterComposite, "100", te -> {
			RowData layoutData = new RowData();
			layoutData.width = 50;
			te.setLayoutData(layoutData);
		});
		aduText.setToolTipText(HOT_PIXEL_TOOLTIP_TEXT);
		Create.label(enterComposite, "ADU");
		// Opens a dialog asking how many worst pixels are wanted and fills the ADU field with the
		// threshold that yields that count; only single-layer renders are accepted.
		Create.imageButton(enterComposite, ImageUtil.get("support"),
				"Determine ADU threshold for required number", () -> badPixelsComposite.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
					if (currentLoadedFile.getCurrentRenderOption().layer() < 0) {
						badPixelsComposite.getStackedFitsApp().setError("Bad pixels can be calculated only for single layer");
					} else {
						char type = TYPES_CODES[typeCombo.getSelectionIndex()];
						String pixStr = (type == 'C') ? "cold" : "hot";
						
						// Proposes the current bad-pixel count, or 1000 when there are none; the
						// validator returns null to accept, so only integers above zero get
						// through.
						InputDialog inputDialog = new InputDialog(getShell(), "ADU Threshold Calculation", "Number of worst " + pixStr + " pixels:", String.valueOf(dataHolder.getSize() != 0 ? dataHolder.getSize() : 1000), (s) -> {
							try {
								int val = Integer.valueOf(s);
								if (val > 0) {
									return null;
								}
								return "value must be positive";
							} catch (NumberFormatException e) {
								return "invalid count";
							}
						});
						if (inputDialog.open() == InputDialog.OK) {
							String userInput = inputDialog.getValue();
							// Cannot throw here because the validator has already accepted the
							// text.
							int count = Integer.parseInt(userInput);
							double aduThreshold;
							try {
								aduThreshold = calcAduThresholdByRequiredCount(currentLoadedFile, count, type);
							} catch (InterruptedException e1) {
								badPixelsComposite.getStackedFitsApp().setWarn("Interrupted");
								return;
							}
							// The computed threshold is written rounded to three decimals, so
							// Detect then reads it back through getDetectFormData.
							aduText.setText(BRoundUtil.doubleToString3Decimal(aduThreshold));
						}
					}
				}, () -> {
					badPixelsComposite.getStackedFitsApp().setWarn("No file exists");
				}));

		Composite detectComposite = CompLayoutUtil.createRowCompositeLineIntoGridComposite(detectionGroup, gd -> {
		});
		detectButton = Create.button(detectComposite, "Detect   ", b -> b.setImage(ImageUtil.get("control")),
				() -> badPixelsComposite.getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
					// Detection reads the visual image, so only greyscale layer renders are
					// accepted here; doDetection still checks the layer index.
					if (!(currentLoadedFile.getCurrentRenderOption().toImageData() instanceof LayerToImageData)) {
						badPixelsComposite.getStackedFitsApp().setWarn("Use the greyscale layer for calculation");
					} else {
						// Disabled first to block repeated clicks; every early return below has to
						// re-enable it.
						detectButton.setEnabled(false);
						DetectFormData detectFormData = getDetectFormData();
						if (detectFormData == null) {
							detectButton.setEnabled(true);
							return;
						}
						// detectOperation is read at click time, so its current merge choice
						// decides how the result combines with the existing set.
						doDetection(currentLoadedFile, OperationMerger.getConsumer(detectOperation.getMergeOperation(), dataHolder, detectFormData.type));
					}
				}, () -> {
					badPixelsComposite.getStackedFitsApp().setWarn("No file exists");
				}));
		Create.label(detectComposite, "\u21a6");
		detectOperation = new MergeOperationComposite(detectComposite, SWT.NONE);
	}

	private void doDetection(LoadedFile currentLoadedFile, Consumer<Set<BadPixel>> resultConsumer) {
		DetectFormData detectFormData = getDetectFormData();
		if (detectFormData == null) {
			detectButton.setEnabled(true);
			return;
		}
		
		// A negative layer index means the render is not a single layer, which this scan cannot
		// use.
		if (currentLoadedFile.getCurrentRenderOption().layer() < 0) {
			badPixelsComposite.getStackedFitsApp().setError("Bad pixels can be calculated only for single layer");
			detectButton.setEnabled(true);
			return;
		}
		badPixelsComposite.getStackedFitsApp().setInfo("Calculating");
		// The scan runs off the UI thread; it touches no widgets until it posts back through
		// asyncExec.
		ForkJoinPool.commonPool().submit(() -> {
			ImageRawData imageRawData = currentLoadedFile.getImageRawData();

			int width = imageRawData.widthHeightDepth.width;
			int height = imageRawData.widthHeightDepth.height;

			// Indexed as [row][column], so i walks the height and j the width.
			double[][] imageAsVisual = currentLoadedFile.getCurrentImageAsVisual();

			Set<BadPixel> result = new HashSet<>();
			double aduFrom = detectFormData.greaterThan;
			double aduTo = detectFormData.lessThan;
			char type = detectFormData.type;
			try {
				for (int i = 0; i < height; i++) {
					for (int j = 0; j < width; j++) {
						double luminance = imageAsVisual[i][j];
						// One bound is always pushed to an extreme: for hot with threshold 100,
						// aduTo is -Double.MAX_VALUE, so only values of 100 or more match; for cold,
						// aduFrom is Double.MAX_VALUE, so only values at or below the threshold
						// match.
						if (luminance >= aduFrom || luminance <= aduTo) {
							// Stored with x = j and y = i.
							result.add(new BadPixel('P', j, i, type));
							// Caps the result at one million pixels; the exception is caught below
							// and its message shown as a warning, and nothing is passed to the
							// consumer.
							if (result.size() >= 1000000) {
								throw new IllegalStateException("Too much points detecting, over 1000000");
							}
						}
					}
				}
			} catch (Exception e) {
				Display.getDefault().asyncExec(() -> {
					badPixelsComposite.getStackedFitsApp().setWarn(e.getMessage());
					detectButton.setEnabled(true);
				});
				return;
			}

			// Merging, repainting and count updates happen on the display thread; finally
			// re-enables the button even if the consumer throws.
			Display.getDefault().asyncExec(() -> {
				try {
					resultConsumer.accept(result);
					badPixelsComposite.setDirty(true);
					badPixelsComposite.getStackedFitsApp().refresh();
					badPixelsComposite.updatePointsCountText();
					badPixelsComposite.getStackedFitsApp().setInfo("Done");
				} finally {
					detectButton.setEnabled(true);
				}
			});
		});
	}
	
	private DetectFormData getDetectFormData() {
		// Relies on a selected combo item; index 0 is selected at creation.
		char type = TYPES_CODES[typeCombo.getSelectionIndex()];
		String aduStr = aduText.getText();
		double aduThreshold = 0;
		if (aduStr.isBlank()) {
			badPixelsComposite.getStackedFitsApp().setError("ADU threshold must be populated");
			return null;
		}
		try {
			aduThreshold = Double.parseDouble(aduStr);
			// Zero is accepted; only negative values are rejected.
			if (aduThreshold < 0) {
				badPixelsComposite.getStackedFitsApp().setError("ADU threshold must be positive");
				return null;
			}
		} catch (NumberFormatException e) {
			badPixelsComposite.getStackedFitsApp().setError("ADU threshold a valid number");
			return null;
		}
		DetectFormData detectFormData = new DetectFormData(type);
		// Sets only the bound for the chosen type and pushes the other to the extreme, e.g. cold
		// at 50 gives lessThan 50 and greaterThan Double.MAX_VALUE.
		if (type == 'C') {
			detectFormData.lessThan = aduThreshold;
			detectFormData.greaterThan = Double.MAX_VALUE;
		} else {
			detectFormData.greaterThan = aduThreshold;
			detectFormData.lessThan = -Double.MAX_VALUE;
		}
		return detectFormData;
	}

	private double calcAduThresholdByRequiredCount(LoadedFile currentLoadedFile, int requiredCount, char type) throws InterruptedException {
		// Works on the raw image data array rather than the visual image, and may be interrupted.
		return BadPixelCalc.calcAduThreshold(currentLoadedFile.getImageRawData().data, requiredCount, type);
	}

}
