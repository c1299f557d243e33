/*
 * Shows the file currently open in the application as a side panel: its absolute path, a fixed
 * list of values read from the FITS header, a summary line, the rotation, and a link that opens
 * the full header. The static headForms map and the infoTexts list are built in the same order and
 * matched by position. fileShowChanged reads the current LoadedFile from StackedFitsApp and fills
 * every widget, or blanks them all when no file is open. The other listener callbacks do nothing.
 */
package org.torretix.sfits.info;

import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.wcs.FitsRotationUtil;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.status.StatusUtil;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.SMessage;

import java.awt.Desktop;
import java.io.File;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.sfits.CompositeListener;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.info.headForm.BinHeadForm;
import org.torretix.sfits.info.headForm.BitpixLabelHeadForm;
import org.torretix.sfits.info.headForm.CcdTempHeadForm;
import org.torretix.sfits.info.headForm.DateTimeHeadForm;
import org.torretix.sfits.info.headForm.ExposureHeadForm;
import org.torretix.sfits.info.headForm.FirstIntHeadForm;
import org.torretix.sfits.info.headForm.FirstStringHeadForm;
import org.torretix.sfits.info.headForm.GainOffsetHeadForm;
import org.torretix.sfits.info.headForm.HeadForm;
import org.torretix.sfits.info.headForm.ModeHeadForm;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.util.FileManagerUtil;

public class ToolInfoPanel extends Composite implements CompositeListener {
	/** Reference to main Application */
	private final StackedFitsApp stackedFitsApp;
	
	private final Text pathText;

	/**
	 * Value widgets in the order addInfoControls created them, which is the iteration order of
	 * headForms. fillHeaderInfo finds the widget for each form by this index alone.
	 */
	private final List<Text> infoTexts = new ArrayList<>();

	private Label subinfoLabel;
	
	/**
	 * Keys are the visible row captions and values turn a header into display text. A
	 * LinkedHashMap keeps insertion order, so rows appear on screen in the order they are put
	 * here.
	 */
	private static final Map<String, HeadForm> headForms;
	
	static {
		headForms = new LinkedHashMap<>();
		headForms.put("Bit Depth", new BitpixLabelHeadForm());
		headForms.put("Observation Timestamp", new DateTimeHeadForm());
		headForms.put("Exposure Time", new ExposureHeadForm());
		headForms.put("Gain/Offset", new GainOffsetHeadForm());
		headForms.put("Mode", new ModeHeadForm());
		headForms.put("CCD Temperature", new CcdTempHeadForm());
		headForms.put("Type of Image", new FirstStringHeadForm("IMAGETYP", "OBSTYPE", "FRAME", "FNAME"));
		// FirstStringHeadForm takes an array of keys, so the BAYER_KEYS collection is copied into
		// an array sized to match.
		headForms.put("Bayer Pattern", new FirstStringHeadForm(FitUtil.BAYER_KEYS.toArray(new String[FitUtil.BAYER_KEYS.size()])));
		headForms.put("Filter", new FirstStringHeadForm("FILTER", "FILTNAM", "FILTNAME", "FNAME"));
		headForms.put("Bin", new BinHeadForm());
		headForms.put("Stack Count", new FirstIntHeadForm("STACKCNT", "NCOMBINE", "NUMFRAMES", "FRAMENUM", "FRAMECNT", "NSTACK", "NUMEXP"));
	}
	private Label rotationLabel;
	
	public ToolInfoPanel(Composite parent, StackedFitsApp stackedFitsApp) {
		super(parent, SWT.NONE);
		
		this.stackedFitsApp = stackedFitsApp;
		
		setLayout(new GridLayout(2, false));
		
		Create.label(this, "Current File Info", l -> {
			l.setFont(FontUtil.getBold());
			GridData layoutData = new GridData();
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});

		pathText = Create.text(this, SWT.WRAP | SWT.READ_ONLY, "", t -> {
			GridData pathLayoutData = new GridData();
			pathLayoutData.horizontalSpan = 2;
			pathLayoutData.grabExcessHorizontalSpace = true;
			pathLayoutData.horizontalAlignment = GridData.FILL;
			t.setLayoutData(pathLayoutData);
			t.setBackground(getBackground());
			t.setEnabled(false);
		});
		// Default colours are read once, after the field's background has been set, so that
		// mouseExit can restore them after the hover colours were applied.
		Color normalBg = pathText.getBackground();
		Color hoverBg = getDisplay().getSystemColor(SWT.COLOR_INFO_BACKGROUND);
		Color normalFg = pathText.getForeground();
		Color hoverFg = getDisplay().getSystemColor(SWT.COLOR_INFO_FOREGROUND);
		pathText.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				pathText.setBackground(hoverBg);
				pathText.setForeground(hoverFg);
			}

			public void mouseExit(MouseEvent e) {
				pathText.setBackground(normalBg);
				pathText.setForeground(normalFg);
			}
		});
		// Right-click menu on the path field. Every action reads the path from the field's current
		// text, not from the LoadedFile.
		Menu popup = new Menu(pathText);
		MenuItem miOpenFile = new MenuItem(popup, SWT.NONE);
		miOpenFile.setText("Open");
		miOpenFile.setToolTipText("Open with default application");
		miOpenFile.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
			String filePath = pathText.getText();
			Desktop desktop = Desktop.getDesktop();
			try {
				// Hands the path to the platform's default handler. Any failure, including an
				// empty path or no desktop support, only produces a status message.
				desktop.open(new File(filePath));
			} catch (Exception e1) {
				StatusUtil.errorMessage("Unable to open file manager");
			}
		}));
		MenuItem miOpenManager = new MenuItem(popup, SWT.NONE);
		miOpenManager.setText("Open in File Manager");
		miOpenManager.setToolTipText("Go to default file manager");
		miOpenManager.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> FileManagerUtil.showFile(pathText.getText())));
		MenuItem copyItem = new MenuItem(popup, SWT.NONE);
		copyItem.setText("Copy Path");
		copyItem.setToolTipText("Copy path to clipboard");
		copyItem.addListener(SWT.Selection, e -> {
			String text = pathText.getText();
			// Nothing is copied when no file is shown. The Clipboard holds native resources, so it
			// is disposed right after its contents are set.
			if (!text.isEmpty()) {
				Clipboard cb = new Clipboard(getDisplay());
				cb.setContents(new Object[] { text }, new Transfer[] { TextTransfer.getInstance() });
				cb.dispose();
			}
		});
		MenuItem closeItem = new MenuItem(popup, SWT.NONE);
		closeItem.setText("Close");
		closeItem.addListener(SWT.Selection, e -> stackedFitsApp.doCloseCurrentFile());
		pathText.setMenu(popup);
		
		Create.label(this, "", l -> {
			GridData layoutData = new GridData();
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});
		
		// Builds one caption and value row for each header form, which fills the infoTexts list in
		// map order.
		for (String headerKey : headForms.keySet()) {
			addInfoControls(headerKey);
		}

		Create.label(this, "", l -> {
			GridData layoutData = new GridData();
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});


		
		// Empty until fileShowChanged writes the layer count, the CFA marker and the modification
		// time here.
		subinfoLabel = Create.label(this, "", l -> {
			l.setFont(FontUtil.getFont(90.0));
			GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});
		
		rotationLabel = Create.label(this, "", l -> {
			l.setFont(FontUtil.getFont(90.0));
			GridData layoutData = new GridData();
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});
		
		Create.label(this, "", l -> {
			GridData layoutData = new GridData();
			l.setLayoutData(layoutData);
			layoutData.horizontalSpan = 2;
		});
		
        Link fitsHeaderLink = new Link(this, SWT.NONE);
        fitsHeaderLink.setText("<a>Show FITS header</a>");
        fitsHeaderLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        fitsHeaderLink.addListener(SWT.Selection, e -> SMessage.withErrorStatus(stackedFitsApp::doFitsHeader));
        // This second layout data replaces the first one, so the link spans both grid columns.
        fitsHeaderLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
}

	/**
	 * Adds a caption in the first column and a read-only wrapping value field in the second. The
	 * field is appended to infoTexts, so it must be called once per headForms entry and in map
	 * order.
	 */
	private void addInfoControls(String labelValue) {
		Create.label(this, labelValue + ":");
		Text valueText = Create.text(this, SWT.WRAP | SWT.READ_ONLY, "", t -> {
			GridData valueLayoutData = new GridData();
			valueLayoutData.grabExcessHorizontalSpace = true;
			valueLayoutData.horizontalAlignment = GridData.FILL;
			t.setLayoutData(valueLayoutData);
			t.setBackground(getBackground());
			});
		infoTexts.add(valueText);
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}

	@Override
	public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {
	}

	/**
	 * Always returns false for every click.
	 */
	@Override
	public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
		return false;
	}

	public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
	}

	@Override
	public void undo() {
	}

	@Override
	public void redo() {
	}

	@Override
	public void fileShowChanged() {
		// Reading the current file once sets the path, fills the header rows, and builds the
		// summary and rotation from the same ImageRawData.
		Optional<LoadedFile> currentLoadedFile = stackedFitsApp.getCurrentLoadedFile();
		if (currentLoadedFile.isPresent()) {
			pathText.setText(currentLoadedFile.get().getPath().getAbsolutePath());
			ImageRawData imageRawData = currentLoadedFile.get().getImageRawData();
			fillHeaderInfo(imageRawData.fitsHeaderInfo);
			// Enabled only while a file is shown. Because the path field is enabled here, its
			// hover colours and popup menu apply to a real path.
			pathText.setEnabled(true);
	        StringJoiner sub = new StringJoiner(", ");
	        // The depth of the image data counts as the layer count. CFA is added only for
	        // single-layer data whose header FitUtil.hasBayer accepts, so a 3-layer image never
	        // shows CFA.
	        int layersCount = currentLoadedFile.get().getImageRawData().widthHeightDepth.depth;
			sub.add("Layers: " + layersCount);
			if (layersCount == 1 && FitUtil.hasBayer(currentLoadedFile.get().getImageRawData().fitsHeaderInfo)) {
				sub.add("CFA");
			}
			sub.add("Modification: " + formatFileTimestampLocal(currentLoadedFile.get().getPath()));
			subinfoLabel.setText(sub.toString());
			
			// Converts the header's rotation from radians to degrees with one decimal place; for
			// example, 0.5236 rad gives "Rotation: 30.0° E of N". The position angle in brackets
			// comes from FitsRotationUtil and is formatted the same way. With no rotation
			// available, the label is cleared.
			FitsRotationUtil.rotationRad(imageRawData.fitsHeaderInfo).ifPresentOrElse(rotationRad -> {
				rotationLabel.setText("Rotation: " + String.format("%.1f", Math.toDegrees(rotationRad)) + "° E of N" + "   (PA " + String.format("%.1f", Math.toDegrees(FitsRotationUtil.rotationRadToPositionAngle(rotationRad))) + "°" + ")");
			}, () -> {
				rotationLabel.setText("");
			});
			
			// Recomputes the layout because the new text can change the height of the wrapping
			// fields and labels.
			layout();
		} else {
			pathText.setText("");
			// Passes an empty header instead of null, so each HeadForm runs against no cards and
			// every row is rewritten, usually to an empty string.
			fillHeaderInfo(new FitsHeaderInfo(new ArrayList<>()));
			pathText.setEnabled(false);
			subinfoLabel.setText("");
			rotationLabel.setText("");
		}
	}

	/**
	 * Walks headForms in the same order the rows were created, so index n refers to the nth
	 * widget. A null result from format is shown as an empty string.
	 */
	private void fillHeaderInfo(FitsHeaderInfo fitsHeaderInfo) {
		int index = 0;
		for (Map.Entry<String, HeadForm> entry : headForms.entrySet()) {
			HeadForm headForm = entry.getValue();
			String value = headForm.format(fitsHeaderInfo);
			infoTexts.get(index).setText(value != null ? value : "");
			index++;
		}
	}

	@Override
	public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
	}

	/**
	 * Always returns true.
	 */
	@Override
	public boolean onClose() {
		return true;
	}
	
	/**
	 * File.lastModified returns 0 for a missing or unreadable file, so that case prints the epoch
	 * instant rather than failing. The text has no zone suffix because the formatter is fixed to
	 * UTC.
	 */
	public static String formatFileTimestampUTC(File file) {
		// Convert milliseconds to Instant
		Instant instant = Instant.ofEpochMilli(file.lastModified());
		
		// Define a formatter with UTC zone
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
	
		// Format the instant
		return formatter.format(instant);
	}
	
	/**
	 * The "z" pattern letter adds a short zone name after the time, taken from the JVM default
	 * zone. This is the form shown in the summary line, and a missing file again yields the epoch
	 * instant, here in local time.
	 */
	public static String formatFileTimestampLocal(File file) {
		// Convert milliseconds to Instant
		Instant instant = Instant.ofEpochMilli(file.lastModified());
	
		// Convert to ZonedDateTime (uses system default zone automatically)
		ZonedDateTime zdt = instant.atZone(ZoneId.systemDefault());
	
		// Define a formatter including the zone name
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
	
		// Format the local time
		return zdt.format(formatter);
	}
}
