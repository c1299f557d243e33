/*
 * Shows a resizable statistics dialog for one image, built from an InfoData that carries
 * per-channel statistics for an L layer and for R, G and B layers. createDialogArea fills a tab
 * folder with a Statistics tab and then a Histogram tab. Each tab builder puts up to two segment
 * buttons above a StackLayout that holds a single-channel panel and an RGB panel, then chooses
 * which panel shows first. The stack layouts and panel composites are fields: a tab builder writes
 * them, and that tab's button listeners read them again at click time. Every table row fills
 * exactly four grid columns through the add overloads.
 */
package org.torretix.sfits.info.composite;

import cz.cytefen.fits.util.FitsHeaderItem;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.SComposite;
import cz.cytefen.swt.util.StyledUtil;

import java.util.List;
import java.util.Optional;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;
import org.torretix.image.statsimple.MedianByHistCalc.HistBasedCalcResult;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.composite.PushSegmentButtonComposite;
import org.torretix.sfits.info.InfoData;
import org.torretix.sfits.info.util.RoundUtil;
import org.torretix.sfits.util.BRoundUtil;

public class StatisticsDialog extends TitleAreaDialog {
	/**
	 * Shown in the title-area message, and in the error message when no InfoData is available.
	 */
	private String fileIdentification;
	private StyledText fitsHeaderText;
	private InfoData infoData;
	/**
	 * stackLayout and stackComposite switch the Statistics tab's panels, and the fields with Hist in
	 * their names switch the Histogram tab's panels; listeners read them at click time, so they
	 * must stay assigned to the widgets the builders created.
	 */
	private StackLayout stackLayout;
	private Composite rgbWrapperComposite;
	private Composite stackComposite;
	private Composite singleWrapperComposite;
	private Composite singleWrapperHistComposite;
	private Composite rgbWrapperHistComposite;
	private StackLayout stackHistLayout;
	private Composite stackHistComposite;
	/**
	 * Set once in the constructor; rgbLayerPresent is true only when R, G and B are all present,
	 * so an incomplete RGB set gets no RGB button.
	 */
	private boolean lLayerPresent;
	private boolean rgbLayerPresent;
	private boolean defaultViewRGB;

	/**
	 * Reads the presence flags and the default-view choice once, so both tab builders and their
	 * default-panel logic agree; infoData is dereferenced here, so it must be non-null.
	 */
	public StatisticsDialog(Shell shell, String fileIdentification, InfoData infoData) {
		super(null);
		this.fileIdentification = fileIdentification;
		this.infoData = infoData;
		lLayerPresent = infoData.directStatsData().rgblStatsData.getL().isPresent();
		rgbLayerPresent = infoData.directStatsData().rgblStatsData.getR().isPresent()
				&& infoData.directStatsData().rgblStatsData.getG().isPresent()
				&& infoData.directStatsData().rgblStatsData.getB().isPresent();
		defaultViewRGB = infoData.directStatsData().rgblStatsData.isDefaultViewRGB();
	}

	@Override
	public boolean close() {
		return super.close();
	}

	@Override
	protected Control createContents(Composite parent) {
		// The title is set after super.createContents because TitleAreaDialog creates its title
		// widgets there, and setTitle needs them to exist.
		final Control contents = super.createContents(parent);
		setTitle("Statistics");
		return contents;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		// Message is the file identification, plus " - " and the layer distinguish when that is
		// non-null; for example "a.fits" with layer "2" gives "a.fits - 2".
		setMessage(fileIdentification + (infoData.fitsData().getLayerDistinguish() != null ? " - "
				+ infoData.fitsData().getLayerDistinguish() : ""));
		final Composite composite = (Composite) super.createDialogArea(parent);
		GridLayout layout = new GridLayout();
		layout.marginLeft = 10;
		layout.marginRight = 10;
		composite.setLayout(layout);
		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
		tabFolder.setLayout(new GridLayout());

		// The width hint keeps the preferred width at 200 pixels so wide tab contents do not
		// inflate the computed dialog size; FILL plus grab still stretches the folder to the
		// available width.
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.widthHint = 200;
		tabFolder.setLayoutData(gridData);
		if (infoData != null) {
			// Building Statistics before Histogram fixes the tab order in the folder.
			createStatisticsTab(tabFolder);
			createHistTab(tabFolder);
			if (!infoData.fitsData().fitsHeaderInfo().items.isEmpty()) {
			}
		} else {
			setErrorMessage("Problems to obtain statistics about " + fileIdentification);
		}
		// Escape anywhere in the shell goes through cancelPressed, which sets the CANCEL return
		// code and closes the dialog.
		getShell().addTraverseListener(e -> {
			if (e.detail == SWT.TRAVERSE_ESCAPE) {
				cancelPressed();
			}
		});
		return composite;
	}

	/**
	 * Returns a label and a value for addSpanned. For a selection with x1=10, y1=20, x2=40, y2=60
	 * the value is "x:10, y:20, w:30, h:40"; without a selection it is the image width and height,
	 * for example "800 x 600".
	 */
	public String[] inAreaText() {
		return (infoData.inArea() != null) ? new String[] { "Selection:",
				"x:" + infoData.inArea().x1 + ", y:" + infoData.inArea().y1 + ", w:"
						+ (infoData.inArea().x2 - infoData.inArea().x1) + ", h:"
						+ (infoData.inArea().y2 - infoData.inArea().y1) }
				: new String[] { "Dimensions:", infoData.fitsData().getWidthHeightDepth().width + " x "
						+ infoData.fitsData().getWidthHeightDepth().height };
	}

	@Deprecated
	private void createFitsHeaderTab(TabFolder tabFolder, List<FitsHeaderItem> fitsHeaderItems) {
		// Builds a tab with a wrapping, scrolling StyledText and fills it from the header items.
		TabItem fitsTab = new TabItem(tabFolder, SWT.NONE);
		fitsTab.setText("Fits Header");
		fitsHeaderText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		gd.grabExcessVerticalSpace = true;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		fitsHeaderText.setLayoutData(gd);
		fitsTab.setControl(fitsHeaderText);
		// fitsHeaderText must be assigned first, since generateFitsText appends to that field.
		generateFitsText(fitsHeaderItems);
	}

	private void createStatisticsTab(TabFolder tabFolder) {
		// ImageStats
		TabItem statisticsTab = new TabItem(tabFolder, SWT.NONE | SWT.V_SCROLL);
		statisticsTab.setText("Statistics");

		// FillLayout makes the single inner composite take the whole tab page.
		Composite wrapComposite = new Composite(tabFolder, SWT.NONE);
		FillLayout wLayout = new FillLayout();
		wrapComposite.setLayout(wLayout);

		Composite comp = new Composite(wrapComposite, SWT.NONE);
		comp.setLayout(new GridLayout());

		// Four equal columns: a blank label, the L button, the RGB button and a blank label; when
		// a button is absent its cell is simply not created.
		Composite switchButtonsComp = createHorizontalGridCell(comp, 4);
		// left white space
		Create.label(switchButtonsComp);
		Optional<PushSegmentButtonComposite> intensityButton = Optional.empty();
		if (lLayerPresent) {
			// Inside this branch lLayerPresent is already true, so the label always comes from the
			// L stats type.
			intensityButton = Optional.of(new PushSegmentButtonComposite(switchButtonsComp, SWT.NONE,
					lLayerPresent ? infoData.directStatsData().rgblStatsData.getlStatsType().getLabel()
							: "Single Channel"));
			intensityButton.get().setLayoutData(cellCentered());
		}
		Optional<PushSegmentButtonComposite> rgbButton = Optional.empty();
		if (rgbLayerPresent) {
			rgbButton = Optional.of(new PushSegmentButtonComposite(switchButtonsComp, SWT.NONE,
					rgbLayerPresent ? infoData.directStatsData().rgblStatsData.getRgbStatsType().getLabel() : "RGB"));
			rgbButton.get().setLayoutData(cellCentered());
		}

		// The Optionals are reassigned above, so effectively final copies are needed to use them
		// inside the lambdas.
		final Optional<PushSegmentButtonComposite> intensityButtonFinal = intensityButton;
		final Optional<PushSegmentButtonComposite> rgbButtonFinal = rgbButton;

		// Shows the single-channel panel and marks only this button selected;
		// stackComposite.layout() is what actually applies the new topControl.
		intensityButton.ifPresent(b -> b.addSelectionListener(e -> {
			stackLayout.topControl = singleWrapperComposite;
			stackComposite.layout();
			rgbButtonFinal.ifPresent(b2 -> b2.setSelected(false));
			intensityButtonFinal.get().setSelected(true);
		}));

		// Mirror of the listener above: shows the RGB panel and deselects the L button if it
		// exists.
		rgbButton.ifPresent(b -> b.addSelectionListener(e -> {
			stackLayout.topControl = rgbWrapperComposite;
			stackComposite.layout();
			rgbButtonFinal.get().setSelected(true);
			intensityButtonFinal.ifPresent(b2 -> b2.setSelected(false));
		}));

		Create.label(switchButtonsComp, "", l -> l.setLayoutData(cellCentered()));

		// Computed once and reused as the first row of both panels.
		String[] inAreaText = inAreaText();

		// The stack holds both panels; only the topControl child is visible.
		stackComposite = new Composite(comp, SWT.NONE);
		GridData stackGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackComposite.setLayoutData(stackGD);
		stackLayout = new StackLayout();
		stackComposite.setLayout(stackLayout);

		singleWrapperComposite = new Composite(stackComposite, SWT.NONE);
		singleWrapperComposite.setLayout(new GridLayout());
		singleWrapperComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Four-column table; every add call below contributes exactly four cells so the rows stay
		// aligned.
		Composite singleComposite = createHorizontalGridCell(singleWrapperComposite, 4);

		addSpanned(singleComposite, inAreaText[0], inAreaText[1]);

		// An absent L layer falls back to a freshly constructed StatsData so the rows can still be
		// built.
		StatsData lStats = infoData.directStatsData().rgblStatsData.getL().orElse(new StatsData());

		add(singleComposite, "Bits per channel:", infoData.directStatsData().valuesRange.getType().getBits());
		// Integer ranges are shown only up to 16 bits: 8 bits gives " 0 → 255" and 16 bits gives "
		// 0 → 65535"; wider types leave the range empty.
		String rangeStr = "";
		if (infoData.directStatsData().valuesRange.getType().getBits() <= 16) {
			rangeStr = " 0 \u2192 "
					+ ((int) Math.pow(2, infoData.directStatsData().valuesRange.getType().getBits()) - 1);
		}
		add(singleComposite, "Range:", rangeStr);
		// Blank separator row spanning all four columns.
		add(singleComposite);

		add(singleComposite, "Pixels count:", lStats.count);
		add(singleComposite, "Mean:", lStats.mean);
		add(singleComposite, "Median:", lStats.median);
		add(singleComposite, "Avg dev:", lStats.avgDev);
		add(singleComposite, "\u03c3:", lStats.std);
		add(singleComposite, "\u03c3 robust:", lStats.robustSigma);
		add(singleComposite, "MAD:", lStats.mad);
		add(singleComposite, "Min:", lStats.min);
		add(singleComposite, "Max:", lStats.max);
		add(singleComposite, "Percentile[0.5%]:", lStats.perc0005);
		add(singleComposite, "Percentile[99.5%]:", lStats.perc0995);

		// The RGB panel is always built, with fallback StatsData for missing channels, even when
		// no RGB button exists to reach it.
		rgbWrapperComposite = new Composite(stackComposite, SWT.NONE);
		rgbWrapperComposite.setLayout(new GridLayout());
		rgbWrapperComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		Composite rgbComposite = createHorizontalGridCell(rgbWrapperComposite, 4);

		StatsData rStats = infoData.directStatsData().rgblStatsData.getR().orElse(new StatsData());
		StatsData gStats = infoData.directStatsData().rgblStatsData.getG().orElse(new StatsData());
		StatsData bStats = infoData.directStatsData().rgblStatsData.getB().orElse(new StatsData());

		addSpanned(rgbComposite, inAreaText[0], inAreaText[1]);
		add(rgbComposite, "Bits per channel:", infoData.directStatsData().valuesRange.getType().getBits());
		String rgbRangeStr = "";
		if (infoData.directStatsData().valuesRange.getType().getBits() <= 16) {
			rgbRangeStr = " 0 \u2192 "
					+ ((int) Math.pow(2, infoData.directStatsData().valuesRange.getType().getBits()) - 1);
		}
		add(rgbComposite, "Range:", rgbRangeStr);
		add(rgbComposite);
		// Header row: an empty cell above the labels, then R, G and B centered over their value
		// columns.
		Create.label(rgbComposite);
		Create.label(rgbComposite, "R", l -> l.setLayoutData(cellCentered()));
		Create.label(rgbComposite, "G", l -> l.setLayoutData(cellCentered()));
		Create.label(rgbComposite, "B", l -> l.setLayoutData(cellCentered()));

		add(rgbComposite, "Pixels count:", rStats.count, gStats.count, bStats.count);
		add(rgbComposite, "Mean:", rStats.mean, gStats.mean, bStats.mean);
		add(rgbComposite, "Median:", rStats.median, gStats.median, bStats.median);
		add(rgbComposite, "Avg dev:", rStats.avgDev, gStats.avgDev, bStats.avgDev);
		add(rgbComposite, "\u03c3:", rStats.std, gStats.std, bStats.std);
		add(rgbComposite, "\u03c3 robust:", rStats.robustSigma, gStats.robustSigma, bStats.robustSigma);
		add(rgbComposite, "MAD:", rStats.mad, gStats.mad, bStats.mad);
		add(rgbComposite, "Min:", rStats.min, gStats.min, bStats.min);
		add(rgbComposite, "Max:", rStats.max, gStats.max, bStats.max);
		add(rgbComposite, "Percentile[0.5%]:", rStats.perc0005, gStats.perc0005, bStats.perc0005);
		add(rgbComposite, "Percentile[99.5%]:", rStats.perc0995, gStats.perc0995, bStats.perc0995);

		// Both layers present: defaultViewRGB decides. Only one present: that one is shown.
		// Neither present: defaultComp stays null.
		Composite defaultComp = null;
		if (lLayerPresent) {
			if (rgbLayerPresent) {
				if (defaultViewRGB) {
					rgbButton.ifPresent(b -> b.setSelected(true));
					defaultComp = rgbWrapperComposite;
				} else {
					intensityButton.ifPresent(b -> b.setSelected(true));
					defaultComp = singleWrapperComposite;
				}
			} else {
				intensityButton.ifPresent(b -> b.setSelected(true));
				defaultComp = singleWrapperComposite;
			}
		} else if (rgbLayerPresent) {
			rgbButton.ifPresent(b -> b.setSelected(true));
			defaultComp = rgbWrapperComposite;
		}
		// A null topControl leaves every panel of the stack hidden; layout() applies the choice.
		stackLayout.topControl = defaultComp;
		stackComposite.layout();

		statisticsTab.setControl(wrapComposite);
	}

	/**
	 * Null becomes an empty cell instead of the text "null".
	 */
	private String toTxt(Integer number) {
		if (number == null) {
			return "";
		}
		return String.valueOf(number);
	}

	/**
	 * Returns a new GridData on each call because SWT layout data objects must not be shared
	 * between controls.
	 */
	private GridData cellCentered() {
		GridData layoutData = new GridData();
		layoutData.horizontalAlignment = SWT.CENTER;
		layoutData.grabExcessHorizontalSpace = true;
		return layoutData;
	}

	/**
	 * One empty label spanning four columns makes a blank row.
	 */
	private void add(Composite tableComp) {
		Create.label(tableComp, "", l -> {
			GridData layoutData = new GridData();
			layoutData.horizontalSpan = 4;
			l.setLayoutData(layoutData);
		});
	}

	/**
	 * Label and formatted value, padded with two empty labels to fill the four-column row.
	 */
	private void add(Composite tableComp, String label, Double value) {
		Create.label(tableComp, label);
		Create.labelText(tableComp, RoundUtil.rn8(value));
		Create.label(tableComp);
		Create.label(tableComp);
	}

	/**
	 * Same row as the one-value overload, with the hint shown as a tooltip on the label.
	 */
	private void add(Composite tableComp, String label, Double value, String hint) {
		Create.label(tableComp, label, l -> l.setToolTipText(hint));
		Create.labelText(tableComp, RoundUtil.rn8(value));
		Create.label(tableComp);
		Create.label(tableComp);
	}

	/**
	 * Label, value text spanning two columns, then one filler: four cells in total.
	 */
	private void addSpanned(Composite tableComp, String label, String str) {
		Create.label(tableComp, label);
		Text labelText = Create.labelText(tableComp, str);
		GridData layoutData = new GridData();
		layoutData.horizontalSpan = 2;
		labelText.setLayoutData(layoutData);
		Create.label(tableComp);
	}

	/**
	 * String value row padded with two empty labels.
	 */
	private void add(Composite tableComp, String label, String str) {
		Create.label(tableComp, label);
		Create.labelText(tableComp, str);
		Create.label(tableComp);
		Create.label(tableComp);
	}

	/**
	 * Integer value row; null shows as an empty cell through toTxt.
	 */
	private void add(Composite tableComp, String label, Integer number) {
		Create.label(tableComp, label);
		Create.labelText(tableComp, toTxt(number));
		Create.label(tableComp);
		Create.label(tableComp);
	}

	/**
	 * Label plus one formatted value per channel, filling all four columns without padding.
	 */
	private void add(Composite tableComp, String label, Double rValue, Double gValue, Double bValue) {
		Create.label(tableComp, label);
		Create.labelText(tableComp, RoundUtil.rn8(rValue));
		Create.labelText(tableComp, RoundUtil.rn8(gValue));
		Create.labelText(tableComp, RoundUtil.rn8(bValue));
	}

	private void add(Composite tableComp, String label, Double rValue, Double gValue, Double bValue, String hint) {
		// The hint appears as a tooltip on the row label.
		Create.label(tableComp, label, l -> l.setToolTipText(hint));
		Create.labelText(tableComp, RoundUtil.rn8(rValue));
		Create.labelText(tableComp, RoundUtil.rn8(gValue));
		Create.labelText(tableComp, RoundUtil.rn8(bValue));
	}

	/**
	 * A null channel value shows as an empty cell.
	 */
	private void add(Composite tableComp, String label, Integer rValue, Integer gValue, Integer bValue) {
		Create.label(tableComp, label);
		Create.labelText(tableComp, rValue == null ? "" : String.valueOf(rValue));
		Create.labelText(tableComp, gValue == null ? "" : String.valueOf(gValue));
		Create.labelText(tableComp, bValue == null ? "" : String.valueOf(bValue));
	}

	/**
	 * Maps a bin position to a percentage of the histogram's last index: for a 256-entry array,
	 * value 51 gives 51*100/255 = 20, passed through RoundUtil.round1 before "%" is appended; a
	 * one-entry array makes the divisor zero, giving infinity or NaN.
	 */
	public String percent(int[] hist, double value) {
		return RoundUtil.round1(value * 100.0 / (hist.length - 1)) + "%";
	}

	/**
	 * Same button-and-stack pattern as the Statistics tab, but each panel shows a fixed-size
	 * histogram and a table of the first two and last two bins; its listeners use the Hist
	 * fields.
	 */
	public void createHistTab(TabFolder tabFolder) {
		TabItem histTab = new TabItem(tabFolder, SWT.NONE);
		histTab.setText("Histogram");

		Composite comp = SComposite.createGridCompositeIntoGridComposite(tabFolder, 1);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Blank, L button, RGB button, blank, as in the Statistics tab.
		Composite switchButtonsComp = createHorizontalGridCell(comp, 4);
		// left white space
		Create.label(switchButtonsComp);
		
		Optional<PushSegmentButtonComposite> intensityButton = Optional.empty();
		if (lLayerPresent) {
			intensityButton = Optional.of(new PushSegmentButtonComposite(switchButtonsComp, SWT.NONE,
					infoData.directStatsData().rgblStatsData.getlStatsType().getLabel()));
			intensityButton.ifPresent(b -> b.setLayoutData(cellCentered()));
		}
		Optional<PushSegmentButtonComposite> rgbButton = Optional.empty();
		if (rgbLayerPresent) {
			rgbButton = Optional.of(new PushSegmentButtonComposite(switchButtonsComp, SWT.NONE,
					infoData.directStatsData().rgblStatsData.getRgbStatsType().getLabel()));
			rgbButton.ifPresent(b -> b.setLayoutData(cellCentered()));
		}

		final Optional<PushSegmentButtonComposite> intensityButtonFinal = intensityButton;
		final Optional<PushSegmentButtonComposite> rgbButtonFinal = rgbButton;

		intensityButton.ifPresent(b -> b.addSelectionListener(e -> {
			stackHistLayout.topControl = singleWrapperHistComposite;
			stackHistComposite.layout();
			rgbButtonFinal.ifPresent(b2 -> b2.setSelected(false));
			intensityButtonFinal.ifPresent(b2 -> b2.setSelected(true));
		}));

		rgbButton.ifPresent(b -> b.addSelectionListener(e -> {
			stackHistLayout.topControl = rgbWrapperHistComposite;
			stackHistComposite.layout();
			rgbButtonFinal.ifPresent(b2 -> b2.setSelected(true));
			intensityButtonFinal.ifPresent(b2 -> b2.setSelected(false));
		}));

		Create.label(switchButtonsComp, "", l -> l.setLayoutData(cellCentered()));

		stackHistComposite = new Composite(comp, SWT.NONE);
		GridData stackGD = new GridData(SWT.FILL, SWT.FILL, true, true);
		stackHistComposite.setLayoutData(stackGD);
		stackHistLayout = new StackLayout();
		stackHistComposite.setLayout(stackHistLayout);

		singleWrapperHistComposite = new Composite(stackHistComposite, SWT.NONE);
		singleWrapperHistComposite.setLayout(new GridLayout());
		singleWrapperHistComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// The L panel gets content only when the L layer exists, so get() below has a value.
		if (lLayerPresent) {
			StatsData lStatsData = infoData.directStatsData().rgblStatsData.getL().get();
			FixedSizeHistogramComposite histogram = new FixedSizeHistogramComposite(singleWrapperHistComposite, SWT.NONE,
					512, 300, true);
			histogram.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));
			// The histogram is fed the scaled histogram and displays the data range it was
			// computed over.
			histogram.setlData(lStatsData.histBasedCalcResult.histogramScaled255());
			histogram.setRangeToDisplay(lStatsData.histBasedCalcResult.rangeFrom(),
					lStatsData.histBasedCalcResult.rangeTo());

			// Header row: "bin" and "number" plus two fillers to complete four columns.
			Composite tableComp = createHorizontalGridCell(singleWrapperHistComposite, 4);
			GridData tableLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
			tableComp.setLayoutData(tableLayoutData);
			Create.label(tableComp, "bin");
			Create.label(tableComp, "number");
			Create.label(tableComp);
			Create.label(tableComp);

			infoData.directStatsData().rgblStatsData.getL().ifPresent(lStats -> {
				HistBasedCalcResult lHist = lStats.histBasedCalcResult; // Get L histogram data
				// With integer bin widths the rows are labelled by bin index, for example 0, 1,
				// 254 and 255 for 256 bins.
				if (lHist.integerBinWidth()) {
					add(tableComp, "0", lHist.bin0());
					add(tableComp, "1", lHist.bin1());
					add(tableComp, String.valueOf(lHist.penultimateIndex()), lHist.binPenultimate()); // Dynamic
																												// index
					add(tableComp, String.valueOf(lHist.lastIndex()), lHist.binLast()); // Dynamic index
				} else {
					// Otherwise each label is a value range; with rangeFrom 0, rangeTo 1 and
					// binWidth 0.25 the rows read 0–0.25, 0.25–0.5, 0.5–0.75 and 0.75–1.
					add(tableComp, formatRange(lHist.rangeFrom(), lHist.rangeFrom() + lHist.binWidth()),
							lHist.bin0(), "First bin");
					add(tableComp, formatRange(lHist.rangeFrom() + lHist.binWidth(),
							lHist.rangeFrom() + 2 * lHist.binWidth()), lHist.bin1(), "Second bin");
					add(tableComp, formatRange(lHist.rangeTo() - 2 * lHist.binWidth(), lHist.rangeTo() - lHist.binWidth()),
							lHist.binPenultimate(), "Penultimate bin");
					add(tableComp, formatRange(lHist.rangeTo() - lHist.binWidth(), lHist.rangeTo()),
							lHist.binLast(), "Last bin");
				}
			});

		}

		// Created even when RGB is absent, so the stack always has both children.
		rgbWrapperHistComposite = new Composite(stackHistComposite, SWT.NONE);
		rgbWrapperHistComposite.setLayout(new GridLayout());
		rgbWrapperHistComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		if (rgbLayerPresent) {
			StatsData rStatsData = infoData.directStatsData().rgblStatsData.getR().get();
			StatsData gStatsData = infoData.directStatsData().rgblStatsData.getG().get();
			StatsData bStatsData = infoData.directStatsData().rgblStatsData.getB().get();

			FixedSizeHistogramComposite histogramRGB = new FixedSizeHistogramComposite(rgbWrapperHistComposite, SWT.NONE,
					512, 300, true);
			histogramRGB.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

			HistBasedCalcResult rHist = rStatsData.histBasedCalcResult;
			HistBasedCalcResult gHist = gStatsData.histBasedCalcResult;
			HistBasedCalcResult bHist = bStatsData.histBasedCalcResult;

			// Get histogram data (using default of 256 if no histogram data is available)
			int[] rHistogramScaled255 = (rHist != null) ? rHist.histogramScaled255() : new int[256];
			int[] gHistogramScaled255 = (gHist != null) ? gHist.histogramScaled255() : new int[256];
			int[] bHistogramScaled255 = (bHist != null) ? bHist.histogramScaled255() : new int[256];

			// Set the histograms in the RGB composite
			histogramRGB.setHistogramData(rHistogramScaled255, gHistogramScaled255, bHistogramScaled255);

			// Handle range setting (use first non-null histogram's range if available)
			Double from = firstNonNull((rHist != null) ? rHist.rangeFrom() : null,
					(gHist != null) ? gHist.rangeFrom() : null, (bHist != null) ? bHist.rangeFrom() : null);

			Double to = firstNonNull((rHist != null) ? rHist.rangeTo() : null, (gHist != null) ? gHist.rangeTo() : null,
					(bHist != null) ? bHist.rangeTo() : null);

			// The range is set only when both ends were found.
			if (from != null && to != null) {
				histogramRGB.setRangeToDisplay(from, to);
			}

			// Handle table data
			Composite tableCompRGB = createHorizontalGridCell(rgbWrapperHistComposite, 4);
			GridData tableLayoutDataRGB = new GridData(SWT.FILL, SWT.FILL, true, true);
			tableCompRGB.setLayoutData(tableLayoutDataRGB);

			// Create headers for the table
			Create.label(tableCompRGB, "bin \t number");
			Create.label(tableCompRGB, "R", l -> l.setLayoutData(cellCentered()));
			Create.label(tableCompRGB, "G", l -> l.setLayoutData(cellCentered()));
			Create.label(tableCompRGB, "B", l -> l.setLayoutData(cellCentered()));

			// Bin rows need all three channel results; otherwise only the header is shown.
			if (rHist != null && gHist != null && bHist != null) {
				// R's bin width and range decide the labels for all three channels.
				if (rHist.integerBinWidth()) {
					add(tableCompRGB, "0", rHist.bin0(), gHist.bin0(), bHist.bin0());
					add(tableCompRGB, "1", rHist.bin1(), gHist.bin1(), bHist.bin1());
					// Indices come from R's bin count: with 256 bins the last two rows are
					// labelled 254 and 255.
					add(tableCompRGB, String.valueOf(rHist.numberOfBins() - 2), rHist.binPenultimate(),
							gHist.binPenultimate(), bHist.binPenultimate());
					add(tableCompRGB, String.valueOf(rHist.numberOfBins() - 1), rHist.binLast(),
							gHist.binLast(), bHist.binLast());
				} else {
					add(tableCompRGB, formatRange(rHist.rangeFrom(), rHist.rangeFrom() + rHist.binWidth()),
							rHist.bin0(), gHist.bin0(), bHist.bin0(), "First bin");
					add(tableCompRGB, formatRange(rHist.rangeFrom() + rHist.binWidth(),
							rHist.rangeFrom() + 2 * rHist.binWidth()), rHist.bin1(), gHist.bin1(),
							bHist.bin1(), "Second bin");
					add(tableCompRGB,
							formatRange(rHist.rangeTo() - 2 * rHist.binWidth(), rHist.rangeTo() - rHist.binWidth()),
							rHist.binPenultimate(), gHist.binPenultimate(),
							bHist.binPenultimate(), "Penultimate bin");
					add(tableCompRGB,
							formatRange(rHist.rangeTo() - rHist.binWidth(), rHist.rangeTo()),
							rHist.binLast(), gHist.binLast(),
							bHist.binLast(), "Last bin");
				}
			}

		}

		// Same default-panel rule as the Statistics tab, applied to the histogram stack.
		Composite defaultComp = null;
		if (lLayerPresent) {
			if (rgbLayerPresent) {
				if (defaultViewRGB) {
					rgbButton.ifPresent(b -> b.setSelected(true));
					defaultComp = rgbWrapperHistComposite;
				} else {
					intensityButton.ifPresent(b -> b.setSelected(true));
					defaultComp = singleWrapperHistComposite;
				}
			} else {
				intensityButton.ifPresent(b -> b.setSelected(true));
				defaultComp = singleWrapperHistComposite;
			}
		} else if (rgbLayerPresent) {
			rgbButton.ifPresent(b -> b.setSelected(true));
			defaultComp = rgbWrapperHistComposite;
		}
		stackHistLayout.topControl = defaultComp;
		stackHistComposite.layout();

		histTab.setControl(comp);
	}

	/**
	 * Both ends of a bin range go through BRoundUtil with fixed arguments, so every range label in
	 * the tables uses the same formatting.
	 */
	private static String formatRange(Double from, Double to) {
		return BRoundUtil.roundToRangeSignificant(from, to, 2, 7, 7);
	}

	/**
	 * Writes one "name: value" line per header item with the name in bold; items whose value is
	 * null are skipped.
	 */
	private void generateFitsText(List<FitsHeaderItem> fitsHeaderItems) {
		for (FitsHeaderItem fitsHeaderItem : fitsHeaderItems) {
			if (fitsHeaderItem.getValue() == null)
				continue;
			StyledUtil.addBoldText(fitsHeaderText, fitsHeaderItem.getName());
			fitsHeaderText.append(": ");
			fitsHeaderText.append(fitsHeaderItem.getValue());
			StyledUtil.addLF(fitsHeaderText);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Only a Cancel button is created, and it is the default button; the dialog has no OK
		// button.
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 620 by 690 pixels; RESIZE in the shell style lets the user change
		// it.
		return new Point(620, 690);
	}

	@Override
	protected int getShellStyle() {
		// Only trim and resize flags are given, so no SWT modality flag is requested for the
		// shell.
		return SWT.DIALOG_TRIM | SWT.RESIZE;
	}

	/**
	 * Creates a new composite acting as a grid panel within a grid composite
	 * context. The same as SComposite.createGridCompositeIntoGridComposite but you
	 * can choose number of columns for newly created cell. Defaults to: -
	 * grabExcessHorizontalSpace = true - grabExcessVerticalSpace = false -
	 * horizontalAlignment = SWT.FILL
	 *
	 * @param parentComposite The parent composite to which the grid composite will
	 *                        be added into new cell.
	 * @param columns         The number of columns in the grid composite.
	 * @return The newly created grid composite cell.
	 */
	public static Composite createHorizontalGridCell(Composite parentComposite, final int columns) {
		// Delegates with zero left columns, so the new cell spans every column of the parent grid.
		return createHorizontalGridCell(parentComposite, columns, 0);
	}

	/**
	 * Creates a new composite acting as a grid panel within a grid composite
	 * context. The same as SComposite.createGridCompositeIntoGridComposite but you
	 * can choose number of columns for newly created cell. Defaults to: -
	 * grabExcessHorizontalSpace = true - grabExcessVerticalSpace = false -
	 * horizontalAlignment = SWT.FILL
	 *
	 * @param parentComposite        The parent composite to which the grid
	 *                               composite will be added into new cell.
	 * @param columns                The number of columns in the grid composite.
	 * @param numberOfColumnsInLeft  The number of columns in the left (which also
	 *                               means column index where grid will start)
	 * @return The newly created grid composite.
	 */
	public static Composite createHorizontalGridCell(Composite parentComposite, final int columns,
			int numberOfColumnsInLeft) {
		// The span below is computed from the parent's GridLayout, so any other layout is rejected
		// with IllegalArgumentException.
		Layout layout = parentComposite.getLayout();
		if (!(layout instanceof GridLayout)) {
			throw new IllegalArgumentException("Parent composite must have GridLayout");
		}
		GridLayout parentGridLayout = (GridLayout) layout;
		int parentNumColumns = parentGridLayout.numColumns;
		Composite panelComposite = new Composite(parentComposite, SWT.NONE);
		// true makes all columns equal width, which keeps the button row symmetric and the table
		// columns even.
		GridLayout gridLayout = new GridLayout(columns, true);
		panelComposite.setLayout(gridLayout);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = false;
		gridData.verticalAlignment = SWT.BEGINNING;
		gridData.horizontalAlignment = SWT.FILL;
		// For a parent with 4 columns and numberOfColumnsInLeft 1 the span is 3; the one-column
		// parents in this dialog give a span of 1.
		gridData.horizontalSpan = parentNumColumns - numberOfColumnsInLeft;
		panelComposite.setLayoutData(gridData);
		return panelComposite;
	}
	
	/**
	 * Returns the first non-null argument, so a 0.0 is returned like any other value: (null, 0.0,
	 * 5.0) gives 0.0. A null array or all-null arguments give null.
	 */
	private static Double firstNonNull(Double... values) {
		if (values == null) {
			return null;
		}
		for (Double d : values) {
			if (d != null) {
				return d;
			}
		}
		return null;
	}

}
