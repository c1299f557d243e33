/*
 * Shows the loaded FITS files as a multi-line SWT table and keeps its own list of SessionFile rows
 * in step with the application's files, matching rows by UUID. updateLoadedFilesList either
 * updates the rows at once or, when a batch completes, queues the update on a debouncer. Each
 * update fills metrics and header values into the rows and then posts repopulate to the display
 * thread. repopulate reads the check buttons and rebuilds the Data column text. Table actions
 * (reorder, remove, load directories, double-click, rebuild shortcuts) edit the row list and pass
 * the change to StackedFitsApp, while the drawing and mouse callbacks do nothing here.
 */
package org.torretix.sfits.files;

import cz.cytefen.concurrent.Debouncer;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.table.MultiRowsTable;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.SComposite;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.CompositeListener;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.files.util.FitsTypeDeterminator;
import org.torretix.sfits.info.headForm.CcdTempHeadForm;
import org.torretix.sfits.info.headForm.DateTimeHeadForm;
import org.torretix.sfits.info.headForm.ExposureHeadForm;
import org.torretix.sfits.info.headForm.FirstStringHeadForm;
import org.torretix.sfits.info.headForm.GainOffsetHeadForm;
import org.torretix.sfits.info.headForm.ModeHeadForm;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.loadedFile.stats.StarMetrics;
import org.torretix.sfits.util.BRoundUtil;
import org.torretix.sfits.util.ListUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilesPanel extends Composite implements CompositeListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(FilesPanel.class);

    private final StackedFitsApp stackedFitsApp;
    
    /**
     * Renders sessionFiles, and its row-to-columns function is replaced on every repopulate.
     */
    private MultiRowsTable<SessionFile> multiRowsTable;

    /**
     * The order of this list is the display order and also the UUID order sent to reorderedUuids,
     * so the reorder buttons move rows here and not in the widget.
     */
    private List<SessionFile> sessionFiles = new ArrayList<>();

    /**
     * Receives the updateTable tasks for completed batches and is shut down in onClose.
     */
    private Debouncer debouncer = new Debouncer(1000, "SessionWatcherDebouncer");
    
    /**
     * Check buttons that choose the lines of the Data column, and each toggle calls repopulate,
     * which reads their current selection.
     */
    private Button hfrButton;
    private Button roundnessButton;
    private Button starsButton;
    private Button medianButton;
    private Button utcButton;
    private Button exposureButton;
    private Button gainButton;
    private Button ccdTemperatureButton;
    private Button modeButton;
    private Button filterButton;
    private Button typeButton;
    
    private Link rebuildShortcutsLink;
    private Label selectionCountLabel;

    /**
     * Formatters for the optional header lines; filterForm is built with four candidate header
     * keywords.
     */
    private DateTimeHeadForm dateTimeHeadForm = new DateTimeHeadForm();
    private GainOffsetHeadForm gainOffsetHeadForm = new GainOffsetHeadForm();
    private CcdTempHeadForm ccdTempHeadForm = new CcdTempHeadForm();
    private ModeHeadForm modeHeadForm = new ModeHeadForm();
    private FirstStringHeadForm filterForm = new FirstStringHeadForm("FILTER", "FILTNAM", "FILTNAME", "FNAME");
    private ExposureHeadForm exposureHeadForm = new ExposureHeadForm();

    public FilesPanel(Composite parent, StackedFitsApp stackedFitsApp) {
        super(parent, SWT.NONE);
        this.stackedFitsApp = stackedFitsApp;
        setLayout(new GridLayout(1, false));


        Composite mainLineComposite = SComposite.createHorizontalGridCell(this, 2);
        Create.label(mainLineComposite, "Files", l -> {
            l.setFont(FontUtil.getBold());
            GridData layoutData = new GridData();
            l.setLayoutData(layoutData);
            layoutData.horizontalSpan = 1;
        });
        
        Composite columnSelComposite = new Composite(this, SWT.NONE);
        columnSelComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        columnSelComposite.setLayout(new RowLayout());
        
        Create.label(columnSelComposite, "Data:");

        // Median starts checked, but repopulate is not called in the constructor, so the first
        // rows use the constructor's row function until a repopulate happens.
        medianButton = Create.checkButton(columnSelComposite, true, b -> b.setText("Median"), button -> repopulate());
        hfrButton = Create.checkButton(columnSelComposite, false, b -> b.setText("HFR"), button -> repopulate());
        roundnessButton = Create.checkButton(columnSelComposite, false, b -> b.setText("Roudness"), button -> repopulate());
        starsButton = Create.checkButton(columnSelComposite, false, b -> b.setText("Stars"), button -> repopulate());
        Create.label(columnSelComposite, ""); //space

        // Acts as a toggle for the extra buttons. The initial "▾" is replaced by "▶" when
        // updateNextViewsState runs below, because the flag starts false.
        Label nextViewsLabel = Create.label(columnSelComposite, "▾");
        nextViewsLabel.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        // Each of these extra buttons starts hidden and disabled, and only updateNextViewsState
        // shows them.
        utcButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("UTC");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        exposureButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("Exposure");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        gainButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("Gain/Offs.");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        ccdTemperatureButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("CCD Temp.");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        modeButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("Mode");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        filterButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("Filter");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());
        typeButton = Create.checkButton(columnSelComposite, false, b -> {
            b.setText("Type");
            b.setVisible(false);
            b.setEnabled(false);
        }, button -> repopulate());


        // A one-element array, because a lambda can only capture effectively final locals, yet the
        // mouse handler must flip this flag.
        final boolean[] nextViewsEnabled = new boolean[] {false};
        Runnable updateNextViewsState = () -> {
            boolean extraButtons = nextViewsEnabled[0];
            utcButton.setVisible(extraButtons);
            utcButton.setEnabled(extraButtons);
            gainButton.setVisible(extraButtons);
            gainButton.setEnabled(extraButtons);
            ccdTemperatureButton.setVisible(extraButtons);
            ccdTemperatureButton.setEnabled(extraButtons);
            modeButton.setVisible(extraButtons);
            modeButton.setEnabled(extraButtons);
            typeButton.setVisible(extraButtons);
            typeButton.setEnabled(extraButtons);
            filterButton.setVisible(extraButtons);
            filterButton.setEnabled(extraButtons);
            exposureButton.setVisible(extraButtons);
            exposureButton.setEnabled(extraButtons);
            nextViewsLabel.setText(extraButtons ? "▾" : "▶");
            // Lays out again so the row reflects the changed visibility and arrow text.
            columnSelComposite.layout();
        };
        nextViewsLabel.addMouseListener(MouseListener.mouseUpAdapter(e -> {
            nextViewsEnabled[0] = !nextViewsEnabled[0];
            updateNextViewsState.run();
        }));

        // Runs once so the initial state matches the false flag: extra buttons hidden and the
        // label showing "▶".
        updateNextViewsState.run();

        Composite tableAndStrip = new Composite(this, SWT.NONE);
        tableAndStrip.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        tableAndStrip.setLayout(new GridLayout(2, false));

        // The initial row function shows the file name and the raw median and exposure values
        // without labels, and it stays in use until repopulate replaces it.
        multiRowsTable = new MultiRowsTable<>(
                tableAndStrip,
                SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL,
                sessionFile -> new String[] {
                        String.valueOf(sessionFile.getLoadedFile().getPath().getName()),
                        sessionFile.getMedianAdu() + "\n" + sessionFile.getCcdExposure(),
                }
        );
        multiRowsTable.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        multiRowsTable.setColumnTitles(new String[]{"Name", "Data"});
        // These are starting widths, and the resize listener later stretches the last column to
        // fill the table.
        multiRowsTable.setColumnWidths(new int[] {200, 600});
        
        Table table = multiRowsTable.getTable();
        // A double-click shows the image of the selected file.
        table.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> {
            switchImage();
        }));

        Composite buttonStrip = new Composite(tableAndStrip, SWT.NONE);
        GridData stripGD = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        buttonStrip.setLayoutData(stripGD);
        buttonStrip.setLayout(new GridLayout(1, false));
        
        // Moves the selected rows up in sessionFiles, redraws, and then sends the app the complete
        // new UUID order, not just the moved ones.
        Create.button(buttonStrip, "↑", () -> {
            int[] selectedIndices = multiRowsTable.getSelectedIndices();
            ListUtil.moveUp(sessionFiles, selectedIndices);
            repopulate();
            stackedFitsApp.reorderedUuids(sessionFiles.stream().map(sf -> sf.getUuid()).toList());
        });

        Create.button(buttonStrip, "↓", () -> {
            int[] selectedIndices = multiRowsTable.getSelectedIndices();
            ListUtil.moveDown(sessionFiles, selectedIndices);
            repopulate();
            stackedFitsApp.reorderedUuids(sessionFiles.stream().map(sf -> sf.getUuid()).toList());
        });

        Menu menuTable = new Menu(table);
        table.setMenu(menuTable);

        // On every resize, makes the last column fill the rest of the client area.
        table.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(ControlEvent e) {
                stretchLastColumn();
            }
        });

        MenuItem miRemove = new MenuItem(menuTable, SWT.NONE);
        miRemove.setText("Remove");
        miRemove.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> doRemove()));

        MenuItem miLoadDir = new MenuItem(menuTable, SWT.NONE);
        miLoadDir.setText("Load Entire Directory");
        miLoadDir.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> doLoadEntireDirectories()));

        // Sets the full file path as the tooltip only while the pointer is over the Name cell of a
        // row, and clears it anywhere else, including empty space below the rows.
        table.addListener(SWT.MouseMove, event -> {
            Point pt = new Point(event.x, event.y);
            TableItem item = table.getItem(pt);
            if (item != null) {
                int columnIndex = 0; //idx of the column where you expect the tooltip to appear
                Rectangle rect = item.getBounds(columnIndex);
                if (rect.contains(pt)) {
                    // Casts the item data to SessionFile, so this relies on the table storing each
                    // row's element as the item data.
                    SessionFile sessionFile = (SessionFile) item.getData();
                    table.setToolTipText(sessionFile.getLoadedFile().getPath().toString());
                } else {
                    table.setToolTipText(null);
                }
            } else {
                table.setToolTipText(null);
            }
        });

        table.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> updateSelectionInfo()));

        Composite bottomStrip = new Composite(tableAndStrip, SWT.NONE);
        GridData bottomGD = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
        bottomStrip.setLayoutData(bottomGD);
        bottomStrip.setLayout(new GridLayout(2, false));

        rebuildShortcutsLink = new Link(bottomStrip, SWT.NONE);
        // The <a> markup makes the arrow clickable; its Selection event asks the app to rebuild
        // shortcuts.
        rebuildShortcutsLink.setText("<a>↻</a>");
        rebuildShortcutsLink.setToolTipText("Rebuild Shortcuts");
        rebuildShortcutsLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        rebuildShortcutsLink.addListener(SWT.Selection, e -> stackedFitsApp.rebuildShortcuts());        
        
        selectionCountLabel = Create.label(bottomStrip, "");
        selectionCountLabel.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));

        // Binds the list, still empty here; later updates change this same list object.
        multiRowsTable.setInput(sessionFiles);
    }

    /**
     * Collects the parent directory of each selected file and drops null parents, as for a file at
     * a filesystem root. distinct then passes each directory once, so two files in the same folder
     * give one entry.
     */
    private void doLoadEntireDirectories() {
        List<SessionFile> selectedElements = multiRowsTable.getSelectedElements();
        List<String> dirs = selectedElements.stream().map(sf -> sf.getLoadedFile().getPath().getAbsoluteFile().getParent()).filter(f -> f != null).distinct().toList();
        stackedFitsApp.loadDirectories(dirs);
    }

    /**
     * Removes the selected rows locally, tells the app their UUIDs, and then redraws. With an
     * empty selection, nothing is removed and the app gets an empty list.
     */
    private void doRemove() {
        List<SessionFile> selectedElements = multiRowsTable.getSelectedElements();
        sessionFiles.removeAll(selectedElements);
        stackedFitsApp.removeFiles(selectedElements.stream().map(sf -> sf.getUuid()).toList());
        repopulate();
    }

    /**
     * Shows "Count: selected / total", for example "Count: 3 / 12", and treats null indices as
     * zero. With no rows the label is blanked and the early return skips the re-layout.
     */
    private void updateSelectionInfo() {
        if (sessionFiles.size() == 0) {
            selectionCountLabel.setText("");
            return;
        }
        int[] sel = multiRowsTable.getSelectedIndices();
        selectionCountLabel.setText("Count: " + String.valueOf(sel == null ? 0 : sel.length) + " / " + sessionFiles.size());
        // Lays out the parent again so the label's width fits the new text.
        selectionCountLabel.getParent().layout();
    }

    /**
     * Asks the app to show the image of the selected file, and does nothing when no row is
     * selected.
     */
    private void switchImage() {
        SessionFile sessionFile = multiRowsTable.getSelected();
        if (sessionFile == null) {
            //nothing selected
            return;
        }
        stackedFitsApp.switchImage(sessionFile.getLoadedFile().getUuid(), false);        
    }

    /**
     * Gives the last column the client width minus the sum of the other columns, with a floor of
     * 50. With a client width of 900 and Name at 200, Data gets 700. With a client width of 220 it
     * would get 20, which is raised to 50.
     */
    private void stretchLastColumn() {
        Table table = multiRowsTable.getTable();
        if (table.getColumnCount() == 0) {
            return;
        }
        int width = table.getClientArea().width;
        int otherWidth = 0;
        for (int i = 0;i < table.getColumnCount() - 1; i++) {
            otherWidth += table.getColumn(i).getWidth();
        }
        TableColumn last = table.getColumn(table.getColumnCount() - 1);
        last.setWidth(Math.max(50, width - otherWidth));
    }

    /**
     * Touches SWT widgets, so it must run on the display thread; updateTable posts it there with
     * asyncExec.
     */
    public void repopulate() {
        // Reads the button states into locals so the row function below works from one fixed set
        // of choices.
        boolean median = medianButton.getSelection();
        boolean roundness = roundnessButton.getSelection();
        boolean hfr = hfrButton.getSelection();
        boolean stars = starsButton.getSelection();
        boolean utc = utcButton.getSelection();
        boolean gain = gainButton.getSelection();
        boolean ccdTemp = ccdTemperatureButton.getSelection();
        boolean mode = modeButton.getSelection();
        boolean filter = filterButton.getSelection();
        boolean type = typeButton.getSelection();
        boolean exposure = exposureButton.getSelection();
        // Each checked option adds one "Label: value" line in this fixed order, whatever order the
        // buttons appear in. A null value leaves the text after the colon empty, and no checked
        // option gives an empty Data cell.
        multiRowsTable.setRowToColumns(sf -> {
            StringJoiner stringJoiner = new StringJoiner("\n");
            if (median) {
                stringJoiner.add("Median ADU: " + (sf.getMedianAdu() != null ? BRoundUtil.round1(sf.getMedianAdu()) : ""));
            }
            if (hfr) {
                stringJoiner.add("HFR: " + (sf.getHfr() != null ? BRoundUtil.round(sf.getHfr(), 2) : ""));
            }
            if (roundness) {
                stringJoiner.add("Roudness: " + (sf.getRoundness() != null ? BRoundUtil.round(sf.getRoundness(), 2) : ""));
            }
            if (stars) {
                stringJoiner.add("Stars: " + (sf.getDetectedStars() != null ? sf.getDetectedStars() : ""));
            }
            if (utc) {
                String utcValue = dateTimeHeadForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("UTC: " + (utcValue != null ? utcValue : ""));
            }
            if (exposure) {
                String expValue = exposureHeadForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("Exposure: " + (expValue != null ? expValue : ""));
            }
            if (gain) {
                String gainValue = gainOffsetHeadForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("Gain/Offset: " + (gainValue != null ? gainValue : ""));
            }
            if (ccdTemp) {
                String tempValue = ccdTempHeadForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("CCD Temperature: " + (tempValue != null ? tempValue : ""));
            }
            if (mode) {
                String modeValue = modeHeadForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("Mode: " + (modeValue != null ? modeValue : ""));
            }
            if (filter) {
                String filterValue = filterForm.format(sf.getFitsHeaderInfo());
                stringJoiner.add("Filter: " + (filterValue != null ? filterValue : ""));
            }
            if (type) {
                stringJoiner.add("Type: " + (sf.getSessionFileType() != null ? sf.getSessionFileType().name() : ""));
            }
            // The name comes from getName, which updateTable sets to the file name, and not from
            // the path as the constructor's function did.
            return new String[] {
                    String.valueOf(sf.getName()),
                    stringJoiner.toString(),
            };
        });
        multiRowsTable.setInput(sessionFiles);
        // Refreshes the count, because setInput may have changed the total.
        updateSelectionInfo();
    }

    /**
     * The panel draws nothing on the image and ignores pointer events; mouseClickEvent returns
     * false without acting.
     */
    @Override
    public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {
    }

    @Override
    public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
        return false;
    }

    public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
    }

    @Override
    public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
    }

    /**
     * An empty list clears the rows at once and posts a redraw without going through the
     * debouncer. A completed batch gets a debounced update that waits for image data. Any other
     * call updates at once and skips files whose data is not loaded yet. The rows are changed on
     * the display thread only, which also draws them.
     */
    @Override
    public void updateLoadedFilesList(List<LoadedFile> files, boolean batchComplete) {
        if (files.isEmpty()) {
            sessionFiles.clear();
            Display.getDefault().asyncExec(() -> repopulate());
            return;
        }
        if (batchComplete) {
            debouncer.addTask(() -> Display.getDefault().syncExec(() -> updateTable(files, true)));
        } else {
            Display.getDefault().syncExec(() -> updateTable(files, false));
        }
    }

    /**
     * If any exception occurs it is only logged, and then the rows keep whatever changes were made
     * before it and no redraw is posted.
     */
    private void updateTable(List<LoadedFile> files, boolean waitForData) {
        try {
            // Drops rows whose UUID no longer appears among the given files before any rows are
            // matched or added.
            sessionFiles.removeIf(sf -> files.stream().filter(f -> f.getUuid().equals(sf.getUuid())).findAny().isEmpty());
            List<SessionFile> addingFiles = new ArrayList<>();
            files.stream().forEach(f -> {
                //check if already indexed
                Optional<SessionFile> sfOpt = sessionFiles.stream().filter(sf1 -> sf1.getUuid().equals(f.getUuid())).findFirst();
                SessionFile sf = null;
                if (sfOpt.isPresent()) {
                    sf = sfOpt.get();
                } else {
                    sf = new SessionFile(f);
                    sf.setUuid(f.getUuid());
                    sf.setName(f.getPath().getName());
                    // A new row is collected here before the data check, so a file without loaded
                    // data still gets a row that has only its name.
                    addingFiles.add(sf);
                }
                ImageRawData imageRawData = f.getImageRawDataOrNull();
                if (imageRawData == null && !waitForData) {
                    //data not loaded yet and not waiting for it
                    return;
                }
                // Reached only when waitForData is true; it then falls back to getImageRawData.
                if (imageRawData == null) {
                    imageRawData = f.getImageRawData();
                }
                StarMetrics starMetrics = f.getStarMetricsOrNull();
                StatsData overallStatsData = f.getOverallStatsDataOrNull();
                SessionFile.SessionFileType fileType = FitsTypeDeterminator.determineFileType(imageRawData.fitsHeaderInfo);
                sf.setSessionFileType(fileType);
                // Star metrics are copied only for LIGHT frames whose metrics exist, so other
                // frame types get no HFR, star count or roundness from this step.
                if (fileType == SessionFile.SessionFileType.LIGHT && starMetrics != null) { //star metrics only for light frames
                    sf.setHfr(starMetrics.getMedianHfr());
                    sf.setDetectedStars(starMetrics.getStarCount());
                    sf.setRoundness(starMetrics.getMedianRoundness());
                }
                FitsHeaderInfo info = imageRawData.fitsHeaderInfo;
                if (overallStatsData != null) { //could contain not calculated value yet
                    sf.setMedianAdu(overallStatsData.median);
                }
                // The first file added to an empty session becomes the reference and stays so.
                sf.setReferenceFile(sf.isReferenceFile() || addingFiles.indexOf(sf) == 0 && sessionFiles.isEmpty());
                // The lookups are nested, so each inner result is the outer call's second
                // argument: CCD-TEMP, then CCDTEMP, then DETECTOR-TEMP, then SENSOR-TEMP. Java
                // evaluates all four calls every time.
                Double ccdTemperature = info.getDouble("CCD-TEMP", info.getDouble("CCDTEMP", info.getDouble("DETECTOR-TEMP", info.getDouble("SENSOR-TEMP"))));
                sf.setCcdTemperature(ccdTemperature);
                // Uses the same nesting for EXPTIME with EXPOSURE as its second argument, and null
                // as the innermost one.
                sf.setCcdExposure(info.getDouble("EXPTIME", info.getDouble("EXPOSURE", null)));
                sf.setGain(info.getInt("GAIN", null));
                sf.setOffset(info.getInt("OFFSET", null));
            });
            // New rows are appended only after the loop, so they go to the end of the list in the
            // order they appear in files.
            sessionFiles.addAll(addingFiles);
            // The redraw is posted to the display thread's queue, so it runs after the current
            // event.
            Display.getDefault().asyncExec(() -> repopulate());
        } catch (Exception e) {
            LOGGER.error("adding failed", e);
        }
    }

    @Override
    public boolean onClose() {
        // Stops the debouncer so no queued update runs after the panel closes.
        debouncer.shutdown();
        return true;
    }

    /**
     * Selects the row whose UUID matches, and does nothing if no row has that UUID.
     */
    public void setCurrentUuid(String uuid) {
        sessionFiles.stream().filter(sf -> sf.getUuid().equals(uuid)).findFirst().ifPresent(sf -> multiRowsTable.setSelection(sf, true));
    }
}
