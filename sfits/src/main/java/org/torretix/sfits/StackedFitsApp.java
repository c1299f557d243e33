/*
 * Builds the main window of a viewer for astronomical image sequences whose raw data carries FITS
 * header info: a toolbar, a raster canvas with a left tool column, a statistics strip with a
 * histogram, and a stack of swappable side panels. Every way of adding files (open dialog, drag
 * and drop, start-up paths, directory loading, the directory watcher) ends in loadImages, which
 * reads pixels on one low-priority loader thread and registers files in filesMap on the UI thread
 * in request order. The shown file is the one keyed by currentUuid. Switching files, restretching
 * and statistics are rendered in background threads and posted back with asyncExec, and each post
 * is dropped if the user has since moved to another file, closed it or changed its render
 * settings. Main and secondary rectangle selections are drawn through a SquaredDrawer tool and
 * feed the statistics and star-metric labels, while clicks, cursor moves and overlay drawing go to
 * whichever side panel is on top.
 */
package org.torretix.sfits;

import cz.cytefen.concurrent.AsyncUtil;
import cz.cytefen.config.AppConfig;
import cz.cytefen.exception.ExceptionMessage;
import cz.cytefen.file.PathUtil;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;
import cz.cytefen.fits.util.WidthHeightDepth;
import cz.cytefen.imageviewer.util.PointInt;
import cz.cytefen.os.AppHelper;
import cz.cytefen.os.PlatformType;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.pureraster.RasterCursorMoveListener;
import cz.cytefen.pureraster.RasterToolListener;
import cz.cytefen.rastercomposite.RGBLValues;
import cz.cytefen.rastercomposite.RasterComposite;
import cz.cytefen.swt.action.ActionOperation;
import cz.cytefen.swt.action.RadioOperation;
import cz.cytefen.swt.action.SwitchOperation;
import cz.cytefen.swt.color.ColorUtil;
import cz.cytefen.swt.composite.AnimIndicatorType;
import cz.cytefen.swt.composite.AnimatedIndicator;
import cz.cytefen.swt.composite.ProgressThreadIndicator;
import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.key.MouseLogger;
import cz.cytefen.swt.status.StatusUtil;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.OpenUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.ApplicationWindow;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.torretix.fitsSwt.util.FitUtil;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.badPixels.ToolBadPixelsPanel;
import org.torretix.sfits.dataAnalysis.DataAnalysisPanel;
import org.torretix.sfits.dialog.AboutDialog;
import org.torretix.sfits.dialog.SelectionRemoveDialog;
import org.torretix.sfits.draw.SquareDrawnListener;
import org.torretix.sfits.draw.SquaredDrawer;
import org.torretix.sfits.exception.WrongDimensionException;
import org.torretix.sfits.files.FilesPanel;
import org.torretix.sfits.indi.IndiControlPanel;
import org.torretix.sfits.info.FitsData;
import org.torretix.sfits.info.InfoData;
import org.torretix.sfits.info.ToolInfoPanel;
import org.torretix.sfits.info.composite.FitsHeaderDialog;
import org.torretix.sfits.info.composite.FixedSizeHistogramComposite;
import org.torretix.sfits.info.composite.StatisticsDialog;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.loadedFile.RenderSettings;
import org.torretix.sfits.loadedFile.selection.MainAndSecSelection;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.selection.SelectionType;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.loadedFile.stats.LStatsType;
import org.torretix.sfits.loadedFile.stats.RGBLStatsCalc;
import org.torretix.sfits.loadedFile.stats.RGBLStatsData;
import org.torretix.sfits.loadedFile.stats.StarMetrics;
import org.torretix.sfits.loadedFile.stats.StarMetricsCalc;
import org.torretix.sfits.loadedFile.stretch.StretchType;
import org.torretix.sfits.loadedFile.toImageData.RenderOptionsGen;
import org.torretix.sfits.loadedFile.toImageData.ToStackedImageData;
import org.torretix.sfits.siril.SirilActions;
import org.torretix.sfits.siril.util.SirilUtil;
import org.torretix.sfits.util.ActionOperationNameUtil;
import org.torretix.sfits.util.BRoundUtil;
import org.torretix.sfits.util.CanvasTextInput;
import org.torretix.sfits.util.ExportImportUtil;
import org.torretix.sfits.util.ImageSuffixesUtil;
import org.torretix.sfits.util.KeyLogger;
import org.torretix.sfits.util.LastPathUtil;
import org.torretix.sfits.util.MapUtil;
import org.torretix.sfits.util.PreferredCfaViewType;
import org.torretix.sfits.util.PreferredRgbCompViewType;
import org.torretix.sfits.util.RGBDoubles;
import org.torretix.sfits.util.RaspberryPiDetector;
import org.torretix.sfits.util.RasterImageCache;
import org.torretix.sfits.util.RawImageOperations;
import org.torretix.sfits.watcher.RecursiveWatcher;
import org.torretix.sfits.watcher.WatchDirectoryDialog;
import org.torretix.sfits.watcher.WatcherUtil;
import org.torretix.statis.entity.Coordinate;
import org.torretix.toImageData.CfaDebayerToLuminanceData;
import org.torretix.toImageData.CfaDebayerToRGBData;
import org.torretix.toImageData.CompositeRGBToLuminanceData;
import org.torretix.toImageData.CompositeRGBToRGBData;
import org.torretix.toImageData.LayerToImageData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StackedFitsApp extends ApplicationWindow implements RasterToolListener, RasterCursorMoveListener, SquareDrawnListener {
    public static final Logger LOGGER = LoggerFactory.getLogger(StackedFitsApp.class);

    /**
     * Used as the shell title in initializeBounds, so setAppName only takes effect if it is called
     * before the window is created.
     */
    private String appName = "Stacked Fits Viewer";

    /**
     * One status line manager is shared by the window (through createStatusLineManager), by every
     * action built with withStatus, and by the key and mouse loggers.
     */
    StatusLineManager slm = new StatusLineManager();

    private MenuManager menuManager = new MenuManager();

    private MenuManager menuFile;

    private MenuManager menuEdit;

    private MenuManager menuView;

    private MenuManager menuStretch;

    private MenuManager menuTool;

    private MenuManager menuHelp;

    private ActionOperation openFileOperation;

    private ActionOperation closeFileOperation;

    private ActionOperation closeAllFilesOperation;

    private ActionOperation flipOperation;

    private ActionOperation undoOperation;

    private ActionOperation redoOperation;

    private ActionOperation autostretchOperation;

    private SwitchOperation selectOperation;
    private Button selectButton;

    private ActionOperation selectSecondaryOperation;
    
    private ActionOperation previousFileOperation;

    private ActionOperation nextFileOperation;

    private ActionOperation firstFileOperation;

    private ActionOperation lastFileOperation;

    private ActionOperation zoomFitOperation;

    private IAction aboutOperation;

    private ActionOperation deselectAction;

    private Action showBasicInfoPanelAction;

    private Action showBadPixelsPanelAction;

    private ActionOperation debayerOperation;
    
    private ActionOperation showStatisticsOperation;
    
    private ActionOperation saveSelectionOperation;

    private Action showIndiControlPanelAction;

    private RasterComposite rasterComposite;

    /**
     * Keyed by the random UUID given to each loaded file. Insertion order is the sequence order
     * that first/last/next/previous navigation and the Files panel follow. It is written on the UI
     * thread, and the reorder methods replace the whole map, which is why the field is volatile
     * for the background readers.
     */
    private volatile LinkedHashMap<String, LoadedFile> filesMap = new LinkedHashMap<>();

    /**
     * Normalized absolute paths that have been queued for loading but whose loader task has not
     * finished yet. It lets loadImages skip a path that is requested again while it is still in
     * flight, for example by the watcher and a drop arriving together.
     */
    private final Set<String> loadingPaths = ConcurrentHashMap.newKeySet();

    /**
     * Applied to every loaded file by switchStretchType, and to each new file inside the loader's
     * syncExec block, so all files in the sequence share one stretch.
     */
    private StretchType currentStretchType = StretchType.LINEAR;

    /**
     * Null while no file is shown. getCurrentLoadedFile then finds nothing, because a lookup of a
     * null key in a LinkedHashMap returns null. The background render callbacks compare against
     * this field to decide whether their result is still wanted.
     */
    private String currentUuid;

    private Label positionInfoLabel;

    /**
     * Width and height fixed by the first image that loads. Every later image must match it,
     * otherwise loadImage rejects it. It is reset to null only when removeFiles empties filesMap.
     */
    private PointInt pictureDimensions;

    private List<String> passedFiles;

    private Label filenameLabel;

    private Combo renderTypeCombo;

    private Composite rightContainer;

    private StackLayout stackLayout;

    /**
     * The side panel that is stacked on top. It receives canvas clicks, cursor moves, overlay
     * drawing and undo/redo. It is first set in createRightPanel and then changed only through
     * showPanel with activate true.
     */
    private CompositeListener currentPanel;

    /**
     * Main rectangle in image pixel coordinates. When set, the statistics and star-metric labels
     * are computed inside it instead of over the whole image.
     */
    private Roi selectedArea;

    private Roi secondarySelectedArea;
    
    /**
     * Decides which of the two selections the next SquaredDrawer session replaces. It is null
     * until the first selection starts, and every check here only tests for SECONDARY, so null
     * behaves like MAIN.
     */
    private SelectionType selectionType;

    /**
     * Every side panel (built-in and custom) that is told about file list changes, file switches
     * and window close. The initial list is rebuilt inside createRightPanel.
     */
    private List<CompositeListener> allComposite = new ArrayList<>();

    private ToolBadPixelsPanel toolBadPixelsPanel;

    private ToolInfoPanel toolInfoPanel;

    private IndiControlPanel indiControlPanel;

    private DataAnalysisPanel dataAnalysisPanel;

    private AnimatedIndicator animIndicator;
    
    private ProgressThreadIndicator progressThreadIndicator;

    /**
     * Loader threads run at minimum priority so that decoding large images competes less with the
     * UI thread.
     */
    ThreadFactory loaderThreadFactory = (runnable) -> {
        Thread t = new Thread(runnable);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    };
    
    /**
     * A single worker, so file loads and selection star-metric jobs run one at a time in
     * submission order. A star-metric request therefore waits behind any loads still queued.
     */
    private final ExecutorService loaderExecutor = Executors.newFixedThreadPool(1, loaderThreadFactory);

    private Label sequenceInfoLabel;

    private SwitchOperation watchOperation;

    private RecursiveWatcher recursiveWatcher;

    private Thread watchThread;

    private Action showDataAnalysisPanelAction;

    private ActionOperation loadSelectionOperation;

    private ActionOperation mergeSequencesOperation;

    private FixedSizeHistogramComposite histogramComposite;

    private Button watchButton;

    /**
     * Start-up options read in this class: watchDirectory, stretch, bpm (shows the bad pixels
     * panel menu entry) and sirilPath.
     */
    private Map<String, String> opts = new HashMap<>();

    private RadioOperation linearClipOperation;
    
    private RadioOperation linearOperation;
    private RadioOperation asinhOperation;
    private RadioOperation logOperation;

    private Thread watcherThread;

    private Label starsStatsInfoLabel;

    private FilesPanel filesPanel;

    private Action filesAction;

    private Menu preferredViewTypeMenu;

    /**
     * Static and assigned in createContents. It is shared by the position and star-metric labels.
     */
    private static Font smallerFont;

    /**
     * Default only. loadPreferredViewType overwrites it from the config store before the popup
     * menu is built.
     */
    private PreferredCfaViewType preferredCfaViewType = PreferredCfaViewType.GREYSCALE;

    private PreferredRgbCompViewType preferredRgbCompViewType = PreferredRgbCompViewType.RGB;

    /**
     * Read once in createContents, so it must be set before the window's contents are created
     * (before open) to have any effect.
     */
    private CustomPanelsProvider customPanelsProvider;

    /**
     * Only builds the menu bar skeleton and the image cache. The actions and widgets need a shell,
     * so they are created later in createContents.
     */
    public StackedFitsApp(List<String> files, Map<String, String> opts) {
        super(null);
        this.passedFiles = files;
        this.opts = opts;
        menuManager.add(menuFile = new MenuManager("File")); //$NON-NLS-1$
        menuManager.add(menuView = new MenuManager("View")); //$NON-NLS-1$
        menuManager.add(menuEdit = new MenuManager("Edit")); //$NON-NLS-1$
        menuManager.add(menuStretch = new MenuManager("Stretch")); //$NON-NLS-1$
        menuManager.add(menuTool = new MenuManager("Tool")); //$NON-NLS-1$
        menuManager.add(menuHelp = new MenuManager("Help")); //$NON-NLS-1$
        addMenuBar();
        addStatusLine();
        
        // The cache is initialized with a smaller size argument on a Raspberry Pi than elsewhere.
        // The rendered images that the load and switch paths acquire and release come from this
        // cache.
        RasterImageCache.init(Display.getDefault(), RaspberryPiDetector.isRaspberryPi() ? 2 : 10);
    }

    @Override
    protected Control createContents(Composite parent) {
        // Images must be registered before any button or action looks them up by key, and actions
        // must exist before the toolbar lambdas and menus refer to them.
        initImages();
        initActions();
        smallerFont = FontUtil.getFont(83);
        // Both loggers report to the shared status line; KeyLogger also gets this window.
        KeyLogger.initWithStatus(slm, this);
        MouseLogger.initWithStatus(slm);
        StatusUtil.setStatusLineManager(slm);

        Composite appComposite = new Composite(parent, SWT.NONE);
        GridLayout appLayout = new GridLayout(1, false);
        appLayout.marginHeight = 0;
        appLayout.marginWidth = 0;
        appComposite.setLayout(appLayout);
        appComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite toolsComposite = new Composite(appComposite, SWT.NONE);
        GridLayout toolsLayout = new GridLayout(20, false);
        toolsLayout.marginHeight = 0;
        toolsLayout.marginWidth = 6;
        toolsLayout.marginTop = 0;
        toolsLayout.marginBottom = 0;
        toolsComposite.setLayout(toolsLayout);
        GridData toolsData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        toolsData.heightHint = 34;
        toolsComposite.setLayoutData(toolsData);

        Create.imageButton(toolsComposite, ImageUtil.get("folder"), "Open Images", () -> { openFileOperation.run(); });
        // The toggle's own selection state decides whether watching starts or stops. doWatch keeps
        // this button and the menu SwitchOperation in sync.
        watchButton = Create.imageButton(toolsComposite, SWT.FLAT | SWT.TOGGLE, ImageUtil.get("watch"), "Watch Directory", () -> { doWatch(watchButton.getSelection(), null); });
        String watchDirectory = opts.get("watchDirectory");
        // A watchDirectory option starts recursive watching at start-up without showing the
        // directory dialog.
        if (watchDirectory != null) {
			doWatch(true, watchDirectory);
		}
        Create.label(toolsComposite, "  View Type:");
        renderTypeCombo = new Combo(toolsComposite, SWT.READ_ONLY);
        GridData layoutData = new GridData();
        renderTypeCombo.setLayoutData(layoutData);
        layoutData.widthHint = 180;
        // A single blank item stands in until a file is shown; fillAndSelectRenderTypeCombo later
        // replaces the items with the file's render options.
        renderTypeCombo.setItems(new String[] {"                                         "});
        renderTypeCombo.addSelectionListener(SelectionListener.widgetSelectedAdapter(e -> {
            LoadedFile loadedFile = filesMap.get(currentUuid);
            if (loadedFile == null) {
				return;
			}
            // The combo index maps straight onto getRenderOptions(), which holds because
            // fillAndSelectRenderTypeCombo adds the items in that same list order. The manual
            // choice is stored on the file and then the image is re-rendered.
            ToStackedImageData renderOption = loadedFile.getRenderOptions().get(renderTypeCombo.getSelectionIndex());
            loadedFile.setManualRenderOption(renderOption);
            switchImage(currentUuid, false);
        }));
        // Clickable arrow that opens the preferred view type popup. initDefaultViewType must build
        // that menu first, because the MouseDown listener only calls setVisible on it.
        Label arrow = Create.label(toolsComposite, "\u2bc6");
        arrow.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
        arrow.setToolTipText("Preferred View Type");
        initDefaultViewType();
        arrow.addListener(SWT.MouseDown, e -> preferredViewTypeMenu.setVisible(true));

        animIndicator = new AnimatedIndicator(toolsComposite, SWT.NONE, AnimIndicatorType.WHEEL); 
        animIndicator.setWidth(26);
        animIndicator.setHeight(16);
        // Background tasks in this class report start and stop to this indicator, which drives the
        // spinning wheel beside the file name.
        progressThreadIndicator = new ProgressThreadIndicator(animIndicator);
        filenameLabel = Create.label(toolsComposite, "", l -> {
            GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
            gridData.verticalAlignment = SWT.CENTER;
            l.setLayoutData(gridData);
        });
        
        SashForm sashForm = new SashForm(appComposite, SWT.HORIZONTAL);
        GridLayout gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        sashForm.setLayout(gridLayout);
        GridData sashLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        sashForm.setLayoutData(sashLayoutData);

        Composite leftComposite = new Composite(sashForm, SWT.NONE);
        GridLayout leftLayout = new GridLayout();
        leftLayout.marginHeight = 0;
        leftLayout.marginWidth = 0;
        leftComposite.setLayout(leftLayout);

        Composite sequenceComposite = new Composite(leftComposite, SWT.NONE);
        sequenceComposite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
        sequenceComposite.setLayout(new GridLayout(1, false));
        sequenceInfoLabel = Create.label(sequenceComposite, "");
        sequenceInfoLabel.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

        Composite mainAreaComposite = new Composite(leftComposite, SWT.NONE);
        GridLayout mainAreaLayout = new GridLayout(2, false);
        mainAreaLayout.marginHeight = 0;
        mainAreaLayout.marginWidth = 0;
        mainAreaLayout.horizontalSpacing = 0;
        mainAreaLayout.verticalSpacing = 0;
        mainAreaComposite.setLayout(mainAreaLayout);
        mainAreaComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite leftToolbarComposite = new Composite(mainAreaComposite, SWT.NONE);
        GridLayout leftTbLayout = new GridLayout(1, false);
        leftTbLayout.marginHeight = 0;
        leftTbLayout.marginWidth = 0;
        leftTbLayout.marginLeft = 6;
        leftToolbarComposite.setLayout(leftTbLayout);
        GridData leftTbData = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        leftTbData.widthHint = 32;
        leftToolbarComposite.setLayoutData(leftTbData);
        Create.imageButton(leftToolbarComposite, ImageUtil.get("zoom-fit"), "Fit image to window", () -> { zoomFitOperation.run(); });
        Create.imageButton(leftToolbarComposite, ImageUtil.get("info"), "Show statistics", () -> { showStatisticsOperation.run(); });
        selectButton = Create.imageButton(leftToolbarComposite, SWT.FLAT | SWT.TOGGLE, ImageUtil.get("selection"), "Select Area", () -> { doMainSelection(selectButton.getSelection()); });
        Create.imageButton(leftToolbarComposite, ImageUtil.get("deselect"), "Deselect", () -> { deselectAction.run(); });

        // The composite asks for pixel values at the cursor through this hook; getColorForShow
        // reads them from the raw data, not from the rendered image.
        rasterComposite = new RasterComposite(mainAreaComposite, SWT.NONE, 11) {
			@Override
			protected RGBLValues getColorOnCoords(PositionData positionData) {
				return StackedFitsApp.this.getColorForShow(positionData);
			}
		};
        // The image is dragged with mouse button 1.
        rasterComposite.setDragButton(1);
        // Overlays are painted in this order: first the selections, then whatever the current side
        // panel draws, so panel graphics end up on top.
        rasterComposite.setDrawObjectsListener((gc, drawScreenInfo) -> {
            drawSelection(gc, drawScreenInfo);
            currentPanel.drawObjects(gc, drawScreenInfo);
        });
        GridData dataLeft = new GridData(SWT.FILL, SWT.FILL, true, true);
        leftComposite.setLayoutData(dataLeft);
        // The window is the default tool listener and passes clicks to the current panel. doSelect
        // and the square callbacks swap in a SquaredDrawer while a selection is being
        // drawn.
        rasterComposite.setRasterToolListener(this);  
        rasterComposite.setRasterCursorMoveListener(this);  
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(rasterComposite);
        
        Composite compositePosInfo = new Composite(leftComposite, SWT.NONE);
        compositePosInfo.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));  
        compositePosInfo.setLayout(new GridLayout(3, false));
        positionInfoLabel = Create.label(compositePosInfo, "");
        positionInfoLabel.setFont(smallerFont);
        starsStatsInfoLabel = Create.label(compositePosInfo, "");
        GridData starStatsLayoutData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
        starStatsLayoutData.widthHint = 120;
        starStatsLayoutData.horizontalAlignment = SWT.RIGHT;
        starsStatsInfoLabel.setLayoutData(starStatsLayoutData);
        starsStatsInfoLabel.setText("");
        starsStatsInfoLabel.setFont(smallerFont);
        starsStatsInfoLabel.setToolTipText("HFR/FWHM/Roundness/Star Count");
        // Small 80 by 30 histogram with no Y labels, and a bottom margin left for its axis. It
        // stays hidden until updateStats has statistics to show.
        histogramComposite = new FixedSizeHistogramComposite(compositePosInfo, SWT.NONE, 80, 30, new FixedSizeHistogramComposite.FixedSizeHistogramConfig().withMarginLeft(0).withMarginRight(0).withMarginTop(0).withMarginBottom(15).withBackColor(Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND), Display.getDefault().getSystemColor(SWT.COLOR_WIDGET_BACKGROUND)).withShowYLabels(false)
                .withLForeColor(ColorUtil.getColor("#4C5B5D"), ColorUtil.getColor("#CDF5FA")));
        histogramComposite.setVisible(false);
        GridData histLayoutData = new GridData();
        // Negative indent pulls the histogram up to line up with the text labels in the same row.
        histLayoutData.verticalIndent = -5;
        histogramComposite.setLayoutData(histLayoutData);
        GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(true, false).applyTo(positionInfoLabel);
        histogramComposite.setToolTipText("Histogram");
        // The menus are filled only after initActions has created the operations they add, and
        // after the panels they switch between exist; createRightPanel runs before the custom
        // panel hook that needs rightContainer.
        populateMenuFile();
        populateMenuView();
        populateMenuEdit();
        populateMenuStretch();
        populateMenuTool();
        createRightPanel(sashForm);
        // Custom panels are added to the View menu and stacked in the same right container, and
        // they join allComposite so they get the same notifications as the built-in panels.
        if (customPanelsProvider != null) {
			List<CompositeListener> customPanels = customPanelsProvider.getCustomPanels(menuView, rightContainer, this);
			allComposite.addAll(customPanels);
			rightContainer.layout();
		}
        populateMenuHelp();
        menuManager.updateAll(true);
        menuFile.update(true);
        menuEdit.update(true);
        menuStretch.update(true);
        menuTool.update(true);
        initDrop();
        // Start-up file paths are loaded only after the drop target, menus and panels exist,
        // because loading notifies all of them.
        if (passedFiles != null) {
            loadImages(passedFiles);
        }
        // The canvas side gets 60 percent of the sash and the right panel 40 percent.
        sashForm.setWeights(new int[] {60, 40});

        return appComposite;
    }

    /**
     * Builds the popup menu opened by the toolbar arrow. It has one radio group for CFA (colour
     * filter array) files and one for RGB layer files, and the current preferences are
     * pre-checked. Picking an item only changes and persists the preference. The preference is
     * applied by changePreferredRenderOptionByViewType the next time a file is switched or loaded,
     * not to the image already shown.
     */
    private void initDefaultViewType() {
        loadPreferredViewType();
        this.preferredViewTypeMenu = new Menu(getShell(), SWT.POP_UP);
        // The popup is also set as the shell's context menu.
        getShell().setMenu(preferredViewTypeMenu);
        MenuItem cfaHeader = new MenuItem(preferredViewTypeMenu, SWT.CASCADE);
        cfaHeader.setText("CFA");
        Menu cfaSubMenu = new Menu(getShell(), SWT.DROP_DOWN);
        cfaHeader.setMenu(cfaSubMenu);
        MenuItem cfaGreyscaleMenuItem = new MenuItem(cfaSubMenu, SWT.RADIO);
        cfaGreyscaleMenuItem.setText("Greyscale");
        cfaGreyscaleMenuItem.setSelection(preferredCfaViewType == PreferredCfaViewType.GREYSCALE);
        // Each choice saves both preference keys, so the stored pair always matches the fields.
        cfaGreyscaleMenuItem.addListener(SWT.Selection, e -> { 
            preferredCfaViewType = PreferredCfaViewType.GREYSCALE;
            saveViewType();
        });
        MenuItem cfaDebayerMenuItem = new MenuItem(cfaSubMenu, SWT.RADIO);
        cfaDebayerMenuItem.setText("Debayer");
        cfaDebayerMenuItem.setSelection(preferredCfaViewType == PreferredCfaViewType.DEBAYER);
        cfaDebayerMenuItem.addListener(SWT.Selection, e -> { 
            preferredCfaViewType = PreferredCfaViewType.DEBAYER;
            saveViewType();
        });
        MenuItem cfaLuminanceMenuItem = new MenuItem(cfaSubMenu, SWT.RADIO);
        cfaLuminanceMenuItem.setText("Luminance");
        cfaLuminanceMenuItem.setSelection(preferredCfaViewType == PreferredCfaViewType.LUMINANCE);
        cfaLuminanceMenuItem.addListener(SWT.Selection, e -> { 
            preferredCfaViewType = PreferredCfaViewType.LUMINANCE;
            saveViewType();
        });
        MenuItem rgbCompHeader = new MenuItem(preferredViewTypeMenu, SWT.CASCADE);
        rgbCompHeader.setText("RGB Layers");
        Menu rgbSubMenu = new Menu(getShell(), SWT.DROP_DOWN);
        rgbCompHeader.setMenu(rgbSubMenu);
        MenuItem rgbCompRGB = new MenuItem(rgbSubMenu, SWT.RADIO);
        rgbCompRGB.setText("RGB Composition");
        rgbCompRGB.setSelection(preferredRgbCompViewType == PreferredRgbCompViewType.RGB);
        rgbCompRGB.addListener(SWT.Selection, e -> { 
            preferredRgbCompViewType = PreferredRgbCompViewType.RGB;
            saveViewType();
        });
        MenuItem rgbCompR = new MenuItem(rgbSubMenu, SWT.RADIO);
        rgbCompR.setText("R");
        rgbCompR.setSelection(preferredRgbCompViewType == PreferredRgbCompViewType.R);
        rgbCompR.addListener(SWT.Selection, e -> { 
            preferredRgbCompViewType = PreferredRgbCompViewType.R;
            saveViewType();
        });
        MenuItem rgbCompG = new MenuItem(rgbSubMenu, SWT.RADIO);
        rgbCompG.setText("G");
        rgbCompG.setSelection(preferredRgbCompViewType == PreferredRgbCompViewType.G);
        rgbCompG.addListener(SWT.Selection, e -> { 
            preferredRgbCompViewType = PreferredRgbCompViewType.G;
            saveViewType();
        });
        MenuItem rgbCompB = new MenuItem(rgbSubMenu, SWT.RADIO);
        rgbCompB.setText("B");
        rgbCompB.setSelection(preferredRgbCompViewType == PreferredRgbCompViewType.B);
        rgbCompB.addListener(SWT.Selection, e -> { 
            preferredRgbCompViewType = PreferredRgbCompViewType.B;
            saveViewType();
        });
        MenuItem rgbCompLuminance = new MenuItem(rgbSubMenu, SWT.RADIO);
        rgbCompLuminance.setText("Luminance from RGB");
        rgbCompLuminance.setSelection(preferredRgbCompViewType == PreferredRgbCompViewType.LUMINANCE);
        rgbCompLuminance.addListener(SWT.Selection, e -> { 
            preferredRgbCompViewType = PreferredRgbCompViewType.LUMINANCE;
            saveViewType();
        });
    }

    /**
     * Reads the two preferences from the application config, falling back to greyscale for CFA
     * files and full RGB for RGB layer files.
     */
    private void loadPreferredViewType() {
        preferredCfaViewType = (PreferredCfaViewType)AppConfig.getInstance().getConfigStore().getEnumValue("preferred.cfa.view.type", PreferredCfaViewType.GREYSCALE);
        preferredRgbCompViewType = (PreferredRgbCompViewType)AppConfig.getInstance().getConfigStore().getEnumValue("preferred.rgbcomp.view.type", PreferredRgbCompViewType.RGB);
    }

    private void saveViewType() {
        AppConfig.getInstance().getConfigStore().putEnumValue("preferred.cfa.view.type", preferredCfaViewType); 
        AppConfig.getInstance().getConfigStore().putEnumValue("preferred.rgbcomp.view.type", preferredRgbCompViewType);
    }

    /**
     * Paints the main selection in red tones and the secondary one in blue/cyan, so both can be
     * told apart when they overlap.
     */
    public void drawSelection(GC gc, DrawScreenInfo drawScreenInfo) {
        if (selectedArea != null) {
            drawSelectedRectangle(gc, drawScreenInfo, selectedArea, SWT.COLOR_RED, SWT.COLOR_DARK_RED, SWT.COLOR_RED);
        }
        if (secondarySelectedArea != null) {
            drawSelectedRectangle(gc, drawScreenInfo, secondarySelectedArea, SWT.COLOR_BLUE, SWT.COLOR_CYAN, SWT.COLOR_CYAN);
        }
    }

    /**
     * Converts the rounded image-space corners to screen pixels, then strokes the same rectangle
     * twice: solid in color1, then dotted in color2 on top, giving a two-tone border visible on
     * light or dark data. For example, a Roi at leftX 10.4 and width 20 uses image x 10 and 30
     * before conversion. The name label goes 5 pixels right of the right edge. The line style and
     * foreground are restored at the end because the GC is shared with other overlay painters.
     */
    private static void drawSelectedRectangle(GC gc, DrawScreenInfo drawScreenInfo, Roi selectedArea, int color1, int color2, int textColor) {
        int x1 = drawScreenInfo.toScreenX(Math.round(selectedArea.leftX));
        int y1 = drawScreenInfo.toScreenY(Math.round(selectedArea.topY));
        int x2 = drawScreenInfo.toScreenX(Math.round(selectedArea.leftX + selectedArea.width));
        int y2 = drawScreenInfo.toScreenY(Math.round(selectedArea.topY + selectedArea.height));
        Color foreground = gc.getForeground();
        int origLineStyle = gc.getLineStyle();
        gc.setForeground(Display.getDefault().getSystemColor(color1));
        gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
        gc.setLineStyle(SWT.LINE_DOT);
        gc.setForeground(Display.getDefault().getSystemColor(color2));
        gc.drawRectangle(x1, y1, x2 - x1, y2 - y1);
        if (selectedArea.name != null) {
            gc.setForeground(Display.getDefault().getSystemColor(textColor));
            drawTextWithBackground(gc, selectedArea.name, x2 + 5, y1);
        }
        gc.setLineStyle(origLineStyle);
        gc.setForeground(foreground);
    }

    /**
     * Fills a white box at alpha 40 the size of the text behind it, then draws the text with
     * transparency, so labels stay legible over bright and dark pixels. Alpha and background are
     * restored for later drawing.
     */
    private static void drawTextWithBackground(GC gc, String text, int x, int y) {
        Point size = gc.textExtent(text);
        Color oldBackground = gc.getBackground();
        int alpha = gc.getAlpha();
        gc.setAlpha(40);  
        gc.setBackground(Display.getDefault().getSystemColor(SWT.COLOR_WHITE)); 
        gc.fillRectangle(x, y, size.x, size.y);  
        gc.setAlpha(alpha);
        gc.drawText(text, x, y, true);
        gc.setBackground(oldBackground);
    }

	/**
	 * Registers the toolbar and cursor icons under the keys that buttons, actions and the cursor
	 * setters look up.
	 */
	private void initImages() {
        ImageUtil.put("folder", "/image/folder.png");
        ImageUtil.put("save", "/image/document-save.png");
        ImageUtil.put("astrometry", "/image/astrometry.png");
        ImageUtil.put("plus", "/image/add.png");
        ImageUtil.put("minus", "/image/delete.png");
        ImageUtil.put("selection", "/image/select-box.png");
        ImageUtil.put("color-yellow", "/image/color-orange.png");
        ImageUtil.put("color-blue", "/image/color-blue.png");
        ImageUtil.put("stretch", "/image/stretch.png");
        ImageUtil.put("deselect", "/image/deselect-box.png");
        ImageUtil.put("zoom-fit", "/image/fit.png");
        ImageUtil.put("cursor-normal", "/image/cursor-cross.png");
        ImageUtil.put("cursor-selection", "/image/cursor-cross-selection.png");
        ImageUtil.put("info", "/image/statis.png");
        ImageUtil.put("watch", "/image/watch-dir.png");
	}

    /**
     * All panels share one StackLayout, so only topControl is visible. The info panel starts on
     * top and is the only one activated here.
     */
    private void createRightPanel(Composite parentComp) {
        rightContainer = new Composite(parentComp, SWT.NONE);
        GridData gdRight = new GridData(SWT.FILL, SWT.FILL, false, true);
        gdRight.widthHint = 350;
        rightContainer.setLayoutData(gdRight);
        stackLayout = new StackLayout();
        rightContainer.setLayout(stackLayout);
        toolInfoPanel = new ToolInfoPanel(rightContainer, this);
        indiControlPanel = new IndiControlPanel(rightContainer, this);
        currentPanel = toolInfoPanel;
        stackLayout.topControl = (Composite) currentPanel;
        toolBadPixelsPanel = new ToolBadPixelsPanel(rightContainer, SWT.NONE, this);
        GridData data = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
        data.widthHint = 340;
        toolBadPixelsPanel.setLayoutData(data);
        dataAnalysisPanel = new DataAnalysisPanel(rightContainer, SWT.NONE, this);
		filesPanel = new FilesPanel(rightContainer, this);
        currentPanel.activate();
        // currentPanel and toolInfoPanel are the same object at this point, so both entries in
        // this list refer to the info panel.
        List<CompositeListener> allCompositePredefined = List.of(currentPanel, dataAnalysisPanel, toolBadPixelsPanel, indiControlPanel, toolInfoPanel, filesPanel);
        allComposite = new ArrayList<>();
        allComposite.addAll(allCompositePredefined);
        rightContainer.layout();
    }

	/**
	 * With activate true the panel is activated, raised and becomes the target for canvas events.
	 * With false it is only deactivated, which is what the JFace radio actions pass when their
	 * item is being unchecked; stackLayout and currentPanel are left for the newly checked panel's
	 * call to replace.
	 */
	public void showPanel(CompositeListener panelToShow, boolean activate) {
    	if (activate) {
    		panelToShow.activate();
            stackLayout.topControl = (Composite) panelToShow;
            rightContainer.layout();
            currentPanel = panelToShow;
    	} else {
    		panelToShow.deactivate();
    	}
    }

    /**
     * Fixed file actions; ActionOperationNameUtil appends one switch entry per loaded file below
     * these.
     */
    private void populateMenuFile() {
        menuFile.add(openFileOperation);
        menuFile.add(watchOperation);
        menuFile.add(closeFileOperation);
        menuFile.add(closeAllFilesOperation);
        menuFile.add(previousFileOperation);
        menuFile.add(nextFileOperation);
        menuFile.add(firstFileOperation);
        menuFile.add(lastFileOperation);
    }

    private void populateMenuEdit() {
        menuEdit.add(undoOperation);
        menuEdit.add(redoOperation);
        menuEdit.add(flipOperation);
        menuEdit.add(selectOperation);
        menuEdit.add(selectSecondaryOperation);
        menuEdit.add(deselectAction);
        menuEdit.add(loadSelectionOperation);
        menuEdit.add(saveSelectionOperation);
        // Matches the radio state to the info panel, which createRightPanel already put on top.
        showBasicInfoPanelAction.setChecked(true);
    }

    private void populateMenuTool() {
        MenuManager menuSiril = new MenuManager("Siril");
        menuTool.add(menuSiril);
        // The Siril submenu is always present, but its entries are added only when SirilUtil
        // reports the tool available.
        boolean sirilAvailable = SirilUtil.sirilAvailable();
        if (sirilAvailable) {
            menuSiril.add(autostretchOperation);
            menuSiril.add(debayerOperation);
            menuSiril.add(mergeSequencesOperation);
        }
    }

    private void populateMenuView() {
        menuView.add(zoomFitOperation);
        menuView.add(showStatisticsOperation);
        menuView.add(new Separator());
        menuView.add(showBasicInfoPanelAction);
        menuView.add(filesAction);
        menuView.add(showIndiControlPanelAction);
        menuView.add(showDataAnalysisPanelAction);
        // The bad pixels panel is created in any case, but only reachable from the menu when the
        // bpm option is given.
        if (opts.containsKey("bpm")) {
            menuView.add(showBadPixelsPanelAction);
        }
    }

    /**
     * Four radio operations, one per stretch type. Only the entry that becomes selected switches
     * the stretch, which also re-renders the current image. The initial check mark follows
     * currentStretchType.
     */
    private void populateMenuStretch() {
        menuStretch.add(linearOperation = new RadioOperation("Linear (None)", SWT.MOD1 | 'N', selected -> {
            if (selected) {
                switchStretchType(StretchType.LINEAR);
            }
        }, currentStretchType == StretchType.LINEAR));
        menuStretch.add(linearClipOperation = new RadioOperation("Linear Clip", SWT.MOD1 | 'L', selected -> {
            if (selected) {
                switchStretchType(StretchType.LINEAR_PERCENTILE_CLIP);
            }
        }, currentStretchType == StretchType.LINEAR_PERCENTILE_CLIP));
        // '+' binds tighter than '|', so the accelerator is (MOD1 + SHIFT) | 'A'; the flags occupy
        // separate bits, so the result equals MOD1 | SHIFT | 'A'.
        menuStretch.add(asinhOperation = new RadioOperation("Asinh", SWT.MOD1 + SWT.SHIFT | 'A', selected -> {
            if (selected) {
                switchStretchType(StretchType.ASINH);
            }
        }, currentStretchType == StretchType.ASINH));
        menuStretch.add(logOperation = new RadioOperation("Log", SWT.MOD1 | 'G', selected -> {
            if (selected) {
                switchStretchType(StretchType.LOG);
            }
        }, currentStretchType == StretchType.LOG));
        // A stretch option (linear, linearClip, asinh or log) overrides the initial radio choice.
        // An unknown value gives null, and the default stays in place.
        if (opts.containsKey("stretch")) {
        	String stretchType = opts.get("stretch");
        	RadioOperation selectedStretch = switch (stretchType) {
        	case "linear" -> linearOperation;
        	case "linearClip" -> linearClipOperation;
        	case "asinh" -> asinhOperation;
        	case "log" -> logOperation;
			default -> null;
        	};
        	if (selectedStretch != null) {
        		List<RadioOperation> opers = List.of(linearOperation, linearClipOperation, asinhOperation, logOperation);
        		opers.forEach(o -> o.setChecked(false));
        		selectedStretch.setChecked(true);
        		// Running the chosen operation applies the stretch at start-up as if the user had
        		// picked it. No files are loaded yet, so only currentStretchType and the sequence
        		// label change.
        		selectedStretch.run();
        	}
        }
    }

    private void populateMenuHelp() {
        menuHelp.add(aboutOperation);
    }

    /**
     * Maps the three-button warning to a tri-state result: true for YES (discard), false for NO,
     * and null for Cancel or any other way the box was closed.
     */
    private Boolean discardBadPixelsDialog() {
        MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO | SWT.CANCEL);
        messageBox.setMessage("You have unsaved bad pixels.\nDo you want to discard (YES) the changes or not (NO) to discard or cancel loading?");
        int result = messageBox.open();
        if (result == SWT.YES) {
            return true;
        } else if (result == SWT.NO) {
            return false;
        } else {
            return null;
        }
    }

    /**
     * Creates every menu and toolbar operation with its accelerator. MOD1 is Ctrl, or Command on
     * macOS.
     */
    private void initActions() {
        openFileOperation = new ActionOperation("Open Images", "folder", SWT.MOD1 | 'O', () -> { doOpenRaster(); }).withStatus(slm);
        closeFileOperation = new ActionOperation("Close File", "minus", SWT.MOD1 | 'W', () -> { doCloseCurrentFile(); }).withStatus(slm);
        closeAllFilesOperation = new ActionOperation("Close All Files", SWT.MOD1 | SWT.ESC, () -> { doCloseFiles(); }).withStatus(slm);
        previousFileOperation = new ActionOperation("Show Previous", SWT.PAGE_UP, () -> { doShowPrevious(); }).withStatus(slm);
        nextFileOperation = new ActionOperation("Show Next", SWT.PAGE_DOWN, () -> { doShowNext(); }).withStatus(slm);
        firstFileOperation = new ActionOperation("Show First", SWT.HOME, () -> { doShowFirst(); }).withStatus(slm);
        lastFileOperation = new ActionOperation("Show Last", SWT.END, () -> { doShowLast(); }).withStatus(slm);
        // Undo and redo act on the current panel and then repaint. They start disabled, and panels
        // switch them on through undoRedoEnablement.
        undoOperation = new ActionOperation("Undo", SWT.MOD1 | 'Z', () -> { currentPanel.undo(); refresh(); }).withStatus(slm);
        undoOperation.setEnabled(false);
        redoOperation = new ActionOperation("Redo", SWT.MOD1 | 'Y', () -> { currentPanel.redo(); refresh(); }).withStatus(slm);
        redoOperation.setEnabled(false);
        flipOperation = new ActionOperation("Vertical Flip", SWT.MOD1 + SWT.SHIFT | 'V', () -> { doFlip(); }).withStatus(slm);
        aboutOperation = new ActionOperation("About", () -> { new AboutDialog(getShell()).open(); }).withStatus(slm);
        // Runs Siril's autostretch on the current file through SirilActions; with no file shown it
        // only reports in the status line.
        autostretchOperation = new ActionOperation("Autostretch", () -> {
            getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
                SirilActions.doSiril(srcFile -> SirilUtil.autostretch(srcFile), currentLoadedFile, this);
            }, () -> {
                setInfo("No file loaded");
            });
        }).withStatus(slm);
        debayerOperation = new ActionOperation("Debayer", () -> {
            getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
                SirilActions.doSiril(srcFile -> SirilUtil.debayer(srcFile), currentLoadedFile, this);
            }, () -> {
                setInfo("No file loaded");
            });
        }).withStatus(slm);
        mergeSequencesOperation = new ActionOperation("Merge Sequences", 
            () -> SirilActions.doSirilMergeSequences(getShell(), this)
        ).withStatus(slm);
        // The panel actions form a radio group. Each run passes its own checked state to
        // showPanel, which activates the newly chosen panel and deactivates the one being
        // unchecked.
        showBasicInfoPanelAction = new Action("Current File Info", IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                showPanel(toolInfoPanel, showBasicInfoPanelAction.isChecked());
            }
        };
        showBasicInfoPanelAction.setAccelerator(SWT.F1);
        filesAction = new Action("Files", IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                showPanel(filesPanel, filesAction.isChecked());
            }
        };
        filesAction.setAccelerator(SWT.F2);
        showIndiControlPanelAction = new Action("INDI Control", IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                showPanel(indiControlPanel, showIndiControlPanelAction.isChecked());
            }
        };
        showIndiControlPanelAction.setAccelerator(SWT.MOD1 | 'I');
        showDataAnalysisPanelAction = new Action("Data Analysis", IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                showPanel(dataAnalysisPanel, showDataAnalysisPanelAction.isChecked());
            }
        };
        showDataAnalysisPanelAction.setAccelerator(SWT.F6);
        showBadPixelsPanelAction = new Action("Bad Pixels Detection", IAction.AS_RADIO_BUTTON) {
            @Override
            public void run() {
                showPanel(toolBadPixelsPanel, showBadPixelsPanelAction.isChecked());
            }
        };
        // Refits the image to the canvas and repaints.
        zoomFitOperation = new ActionOperation("Fit Image to Window", "zoom-fit", SWT.CTRL | '[', () -> {
            rasterComposite.fit();
            rasterComposite.refresh();
        }).withStatus(slm);
        showStatisticsOperation = new ActionOperation("Show Statistics", "info", SWT.F3, () -> { doStats(); }).withStatus(slm);
        // Toggles drawing of the main selection; the menu entry and the left toolbar button are
        // both routed through doMainSelection.
        selectOperation = new SwitchOperation("Select", "selection", SWT.MOD1 | 'R', b -> doMainSelection(b));
        // Starts or cancels secondary selection by flipping the shared Select check. doSelect then
        // discards any existing secondary rectangle before arming the drawer.
        selectSecondaryOperation = new ActionOperation("Select Secondary", "selection", SWT.MOD1 | 'U', () -> {
        	selectionType = SelectionType.SECONDARY;
        	boolean b = !selectOperation.isChecked();
            selectOperation.setChecked(b);
            doSelect(b);
        }).withStatus(slm);
        // With both selections present, a dialog asks whether to drop the main one, the secondary
        // one or both; cancelling the dialog keeps both. With only one present, it is dropped
        // without asking. The labels are recomputed afterwards, so they fall back to whole-image
        // values once the main selection is gone.
        deselectAction = new ActionOperation("Deselect", "deselect", SWT.CTRL | 'D', () -> {
            if (selectedArea != null && secondarySelectedArea != null) {
                SelectionRemoveDialog selectionDialog = new SelectionRemoveDialog(getShell());
                if (selectionDialog.open() == Window.OK) {
                    SelectionRemoveDialog.SelectionRemoveResult result = selectionDialog.getResult();
                    if (result == SelectionRemoveDialog.SelectionRemoveResult.MAIN || result == SelectionRemoveDialog.SelectionRemoveResult.BOTH) {
                        selectedArea = null; 
                    }
                    if (result == SelectionRemoveDialog.SelectionRemoveResult.SECONDARY || result == SelectionRemoveDialog.SelectionRemoveResult.BOTH) {
                        secondarySelectedArea = null;
                    }
                }
            } else {
                if (this.selectedArea != null) {
                    this.selectedArea = null;
                }
                if (this.secondarySelectedArea != null) {
                    this.secondarySelectedArea = null;
                }
            }
            showStatsData();
            showStarsStatsData();
            refresh();
        }).withStatus(slm);
        // Replaces both selections with the loaded pair; a side missing from the file clears that
        // selection. Nothing happens if loadSelection returns empty.
        loadSelectionOperation = new ActionOperation("Load Selection", SWT.ALT | 'L', () -> {
            ExportImportUtil.loadSelection(getShell()).ifPresent(mainAndSecSelection -> {
                Roi mainSelection = mainAndSecSelection.getMainSelection();
                if (mainSelection != null) {
                    this.selectedArea = mainAndSecSelection.getMainSelection();
                } else {
                    this.selectedArea = null;
                }
                Roi secondarySelection = mainAndSecSelection.getSecondarySelection();
                if (secondarySelection != null) {
                    this.secondarySelectedArea = mainAndSecSelection.getSecondarySelection();
                } else {
                    this.secondarySelectedArea = null;
                }
                showStatsData();
                showStarsStatsData();
                refresh();
            });
        }).withStatus(slm);
        // Saves the current main and secondary rectangles together, including nulls for missing
        // ones.
        saveSelectionOperation = new ActionOperation("Save Selection", SWT.ALT | 'S', () -> { ExportImportUtil.saveSelection(getShell(), new MainAndSecSelection(this.selectedArea, this.secondarySelectedArea)); }).withStatus(slm);
        watchOperation = new SwitchOperation("Watch Directory", "watch", SWT.CTRL | 'E', b -> doWatch(b, null));
        // A configured Siril path must be applied before the availability check below, otherwise
        // that check would test the default command.
        if (opts.containsKey("sirilPath")) {
            SirilUtil.setSirilCli(opts.get("sirilPath"));
        }
        if (!SirilUtil.sirilAvailable()) {
            disableSirilOperation(autostretchOperation, debayerOperation);
        }
    }

    /**
     * Keeps the menu switch and the toolbar toggle in the same state first. When enabling without
     * a directory, the dialog supplies the directory and the recursion flag; cancelling it
     * unchecks the menu switch and the toolbar toggle.
     */
    private void doWatch(boolean enabled, String watchedDirectory) {
        watchOperation.setChecked(enabled);
        watchButton.setSelection(enabled);
        if (enabled) {
            if (watchedDirectory != null) {
                startWatcher(watchedDirectory, true);
                setInfo("Watching enabled");
            } else {
                WatchDirectoryDialog watchDirectoryDialog = new WatchDirectoryDialog(getShell());
                if (watchDirectoryDialog.open() == Window.OK) {
                    startWatcher(watchDirectoryDialog.getResultDirectory(), watchDirectoryDialog.isResultRecursive());
                    setInfo("Watching enabled");
                } else {
                    watchOperation.setChecked(false);
                    watchButton.setSelection(false);
                }
            }
        } else {
            stopWatcher();
            setInfo("Watching disabled");
        }
    }

    /**
     * Syncs the toolbar button and the menu switch before delegating. A new selection always
     * targets the main rectangle, while turning it off keeps the current selectionType.
     */
    private void doMainSelection(Boolean b) {
        this.selectButton.setSelection(b);
        this.selectOperation.setChecked(b);
        if (b) {
        	this.selectionType = SelectionType.MAIN;
        }
        doSelect(b);
    }

    /**
     * Entering or leaving selection mode first discards the existing rectangle of the current
     * type, so turning the mode off or pressing Escape also removes that selection. When checked,
     * a SquaredDrawer takes over canvas mouse input; otherwise the window gets it back. The
     * statistics are then recomputed for whatever selection remains.
     */
    private void doSelect(Boolean checked) {
        if (selectionType == SelectionType.SECONDARY) {
        	this.secondarySelectedArea = null;
        } else {
        	this.selectedArea = null;
        }
        if (checked) {
        	rasterComposite.setRasterToolListener(new SquaredDrawer(this, selectionType));
            setCursorSelection();
        } else {
        	rasterComposite.setRasterToolListener(this);
            setCursorNormal();
        }
        showStatsData();
        showStarsStatsData();
        refresh();
    }

    /**
     * Pixel value 0 of the cursor image is made transparent, so only the cross is visible. This
     * copy of the image data is passed to the canvas cursor.
     */
    private void setCursorSelection() {
        Image cursorImage = ImageUtil.get("cursor-selection");
        ImageData sourceData = cursorImage.getImageData();
        sourceData.transparentPixel = 0;
        rasterComposite.setCursor(sourceData);
    }

    private void setCursorNormal() {
        Image cursorImage = ImageUtil.get("cursor-normal");
        ImageData sourceData = cursorImage.getImageData();
        sourceData.transparentPixel = 0;
        rasterComposite.setCursor(sourceData);
    }

    /**
     * Goes to the last entry in sequence order, whatever file is current.
     */
    private void doShowLast() {
    	if (filesMap.isEmpty()) {
    		setWarn("No file exists");
    		return;
    	}
    	LoadedFile last = MapUtil.getLast(filesMap);
		if (last != null) {
            switchImage(last.getUuid(), false);
        }
    }

    private void doShowFirst() {
    	if (filesMap.isEmpty()) {
    		setWarn("No file exists");
    		return;
    	}
    	LoadedFile first = MapUtil.getFirst(filesMap);
		if (first != null) {
            switchImage(first.getUuid(), false);
        }
    }

    /**
     * Moves to the file after the current one, then looks one further ahead. If that file has no
     * rendered image for its settings yet, it is rendered in a throwaway thread so the next Page
     * Down shows it from the cache.
     */
    private void doShowNext() {
    	if (getCurrentLoadedFile().isEmpty()) {
    		setWarn("No file selected");
    		return;
    	}
    	LoadedFile next = MapUtil.getNext(filesMap, currentUuid);
        if (next != null) {
            String showUuid = next.getUuid();
            switchImage(showUuid, false);

            LoadedFile nextFile = MapUtil.getNext(filesMap, showUuid);
            if (nextFile != null) {
            	if (!nextFile.isImageReady(nextFile.getRenderSettings())) {
            		// The preferred render option is chosen before preloading, so the preloaded
            		// image matches the settings switchImage will later ask for.
            		changePreferredRenderOptionByViewType(nextFile);
            		new Thread(() -> {
                        //in background load image so it is preloaded
            			if (nextFile != null) {
            				nextFile.getImage(nextFile.getImageRawData(), nextFile.getRenderSettings());
                        }
            		}).start();
            	}                
            }
        } else {
        	setWarn("No next file");
        }  
    }

    /**
     * Moves to the file before the current one in sequence order, or warns at the start.
     */
    private void doShowPrevious() {
    	if (getCurrentLoadedFile().isEmpty()) {
    		setWarn("No file selected");
    		return;
    	}
    	LoadedFile previous = MapUtil.getPrevious(filesMap, currentUuid);
        if (previous != null) {
            switchImage(previous.getUuid(), false);
        } else {
        	setWarn("No previous file");
        }   
    }

    /**
     * Leaves the operations visible but greyed out, with a tooltip that explains why.
     */
    private void disableSirilOperation(ActionOperation... operations) {
        for (ActionOperation actionOperation : operations) {
            actionOperation.setEnabled(false);
            actionOperation.setToolTipText("Unable to use because siril-cli not found on PATH");
        }
    }

    /**
     * Toggles the file's own flip flag and re-renders. Panels are notified because their
     * coordinate-based data depends on the row order.
     */
    private void doFlip() {
    	getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
        	currentLoadedFile.setFlip(!currentLoadedFile.isFlip());
        	switchImage(currentLoadedFile.getUuid(), false);
            notifyAllFileChanges();
        }, () -> {
            setWarn("No file exists");
        });
    }

    /**
     * The keys are copied into a list first, because removeFiles changes filesMap while iterating.
     */
    private void doCloseFiles() {
    	List<String> removeUuids = filesMap.entrySet().stream().map(es -> es.getKey()).toList();
        removeFiles(removeUuids);
    }
    
    public void doCloseCurrentFile() {
        getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
            removeFiles(List.of(currentLoadedFile.getUuid()));
        }, () -> {
            setWarn("No file exists");
        });
    }
    
    /**
     * Records the current file's position before removing anything, so a replacement can be chosen
     * at the same place afterwards. UUIDs not in the map are skipped. Panels always get the
     * remaining list, and dimensions and both selections reset once the map is empty.
     */
    public void removeFiles(List<String> removeUuids) {
    	int index = -1;
    	Optional<LoadedFile> currentLoadedFileOpt = getCurrentLoadedFile();
		if (currentLoadedFileOpt.isPresent()) {
			LoadedFile loadedFile = currentLoadedFileOpt.get();
			index = MapUtil.getIndex(filesMap, loadedFile.getUuid());
		}
    	
    	removeUuids.stream().forEach(uuid -> {
    		Optional<LoadedFile> loadedFileOpt = findFileByUuid(uuid);
			if (loadedFileOpt.isEmpty()) {
				return;
			}
			
			filesMap.remove(uuid);
			// Any removal clears currentUuid, even when the removed file was not the current one.
			// The recorded index then decides what is shown again.
			currentUuid = null;
	        // Hides and disposes the File menu switch entry that ActionOperationNameUtil created
	        // for this UUID.
	        ActionOperationNameUtil.getActionOperationNames(menuFile).stream().filter(aon -> aon.uuid.equals(uuid)).findFirst().ifPresent(actionOperationName -> {
	        	IContributionItem contributionItem = actionOperationName.contributionItem;
	        	contributionItem.setVisible(false);
	        	contributionItem.dispose();
	        });	        
		});
    	
    	// Only runs if some file was current before. MapUtil.getByIndexOrPrevious picks a
    	// remaining UUID for that position. If none is left, the canvas and labels are cleared.
    	if (index != -1) {
    		String uuid = MapUtil.getByIndexOrPrevious(filesMap, index);
    		if (uuid != null) {
    			switchImage(uuid, false);
    		} else {
    			unshowImage();
    		}
    	}
    	if (filesMap.isEmpty()) {
    		pictureDimensions = null;
    		selectedArea = null;
    		secondarySelectedArea = null;
    	}
        updateSequenceInfo();
        List<LoadedFile> values = new ArrayList<LoadedFile>(filesMap.values());
        allComposite.forEach(comp -> comp.updateLoadedFilesList(values, false));
	}

	/**
	 * Linear scans over the loaded files. Paths are compared as the exact string of
	 * LoadedFile.getPath(), with no normalization.
	 */
	private Optional<LoadedFile> findFileByPath(String path) {
		return filesMap.values().stream().filter(fil -> fil.getPath().toString().equals(path)).findFirst();
	}

	private Optional<LoadedFile> findFileByUuid(String uuid) {
		return filesMap.values().stream().filter(fil -> fil.getUuid().equals(uuid)).findFirst();
	}

    /**
     * The multi-select dialog returns the path of one chosen file. The other selected names are
     * resolved against that file's parent directory, and the dialog starts in the last directory
     * used.
     */
    public void doOpenRaster() {
    	FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        fd.setText("Image Files to Open");
        List<String> imageSuffixes = ImageSuffixesUtil.getImageSuffixes();
        String[] openDialogFilterExtensions = OpenUtil.getOpenDialogFilterExtensions(imageSuffixes, true, AppHelper.getPlatform() == PlatformType.LINUX, ImageSuffixesUtil.createRelatedImagesSuffixesKeys());
        fd.setFilterExtensions(openDialogFilterExtensions);
        fd.setFilterPath(LastPathUtil.getLastPathDir());
        String path = null;
        if ((path = fd.open()) != null) {
        	File dir = new File(path).getParentFile();
        	List<String> paths = Arrays.asList(fd.getFileNames()).stream().map(n -> new File(dir, n).toString()).collect(Collectors.toList());
            loadImages(paths);
        }
    }

	/**
	 * Collects only regular files with a known image suffix (compared in lower case), sorted by
	 * path within each directory, and loads them as one batch. One unreadable directory stops the
	 * whole call with a warning, and nothing from the other directories is loaded.
	 */
	public void loadDirectories(List<String> directoryPaths) {
		List<String> paths = new ArrayList<>();
		List<String> imageSuffixes = ImageSuffixesUtil.getImageSuffixes();
		for (String directoryPath : directoryPaths) {
			File directory = Path.of(directoryPath).toAbsolutePath().normalize().toFile();
			File[] files = directory.listFiles(File::isFile);
			if (files == null) {
				setWarn("Unable to read directory: " + directory);
				return;
			}
			Arrays.stream(files).map(File::toString)
				.filter(path -> imageSuffixes.contains(PathUtil.getSuffixOrEmpty(path).toLowerCase(Locale.ROOT)))
				.sorted()
				.forEach(paths::add);
		}
		loadImages(paths);
	}

    /**
     * Loads files in the background in three stages. The single loader thread reads each file. The
     * UI thread registers it (checks dimensions, builds render options, inserts it into filesMap)
     * strictly in request order. A monitor thread then collects the results and updates the menus,
     * the panels and the status line. Stats and star metrics are computed by the loader thread
     * after registration, so they are ready when the user switches.
     */
    public void loadImages(List<String> filePaths) {
        if (filePaths.isEmpty()) {
            return;
        }
        // Paths are made absolute and normalized before de-duplication. For example, "a/../b.fits"
        // and "b.fits" given from the same working directory collapse to one entry.
        List<String> paths = new ArrayList<>(filePaths.stream().map(p -> Path.of(p).toAbsolutePath().normalize().toString()).distinct().toList());
        // Only the first path in the request becomes the shown file. It is chosen before the
        // filters below, so if that path is already open or loading, none of the new files is
        // switched to.
        String firstPath = paths.getFirst();
        paths.removeIf(p -> filesMap.values().stream().anyMatch(lf -> lf.getPath().toPath().toAbsolutePath().normalize().toString().equals(p)));
        paths.removeIf(loadingPaths::contains);
        if (paths.isEmpty()) {
            return;
        }
        setInfo("Loading " + paths.size() + " file" + (paths.size() > 1 ? "s" : "") + "...");
        ProgressThreadIndicator progress = getProgressThreadIndicator();
        // If the viewer was empty, the first image is centered and fitted; otherwise the current
        // zoom and position are kept.
        boolean wasEmpty = filesMap.isEmpty();
        // Each task gets the registration future of the task before it and completes its own. This
        // orders the insertions into filesMap like the request, regardless of how long each read
        // takes.
        CompletableFuture<Void> previousRegistration = CompletableFuture.completedFuture(null);
        List<Future<String>> futures = new ArrayList<>();
        for (String path : paths) {
            boolean showImage = path.equals(firstPath);
            CompletableFuture<Void> precedingRegistration = previousRegistration;
            CompletableFuture<Void> registrationComplete = new CompletableFuture<>();
            previousRegistration = registrationComplete;
            // Reserved before submitting. The loader task's finally block releases it, and so does
            // the catch block if the submit itself fails.
            loadingPaths.add(path);
            try {
                futures.add(loaderExecutor.submit(() -> {
                    try {
                        String uuid = UUID.randomUUID().toString();
                        LoadedFile loadedFile = new LoadedFile(uuid, new File(path));
                        ImageRawData imageRawData;
                        try {
                            // The slow pixel read happens on the loader thread, before the
                            // predecessor's registration is awaited.
                            imageRawData = loadedFile.getImageRawData();
                            precedingRegistration.join();
                            // Registration runs on the UI thread because it changes filesMap and
                            // the shared dimensions. An exception here, such as
                            // WrongDimensionException, leaves the task, so the monitor counts the
                            // file as failed.
                            Display.getDefault().syncExec(() -> {
                                LastPathUtil.setLastPath(path);
                                loadedFile.setStretchType(currentStretchType);
                                loadImage(loadedFile, imageRawData);
                                changePreferredRenderOptionByViewType(loadedFile);
                            });
                        } finally {
                            // Still waits for the predecessor even when this file failed, and then
                            // completes this task's own future. Without this, a failed read would
                            // either block the tasks after it forever or let them register out of
                            // order.
                            precedingRegistration.join();
                            registrationComplete.complete(null);
                        }
                        RenderSettings renderSettings = loadedFile.getRenderSettings();
                        if (showImage) {
                            // The acquired image is released in the finally block of the UI
                            // callback, whether or not it ends up displayed.
                            Image image = loadedFile.acquireImage(imageRawData, renderSettings);
                            Display.getDefault().asyncExec(() -> {
                                try {
                                    // Shown only if the file is still registered under this UUID,
                                    // because it may have been closed before the callback ran.
                                    if (filesMap.get(uuid) == loadedFile) {
                                        currentUuid = uuid;
                                        showImage(loadedFile, image, wasEmpty);
                                    }
                                } finally {
                                    RasterImageCache.getInstance().release(image);
                                }
                            });
                        }
                        // Precomputes the colour statistics for the file's render settings. The
                        // label is refreshed only if this file is still current with the same
                        // settings.
                        loadedFile.getRGBLStatsData(imageRawData, renderSettings);
                        Display.getDefault().asyncExec(() -> {
                            if (uuid.equals(currentUuid) && filesMap.get(uuid) == loadedFile && renderSettings.equals(loadedFile.getRenderSettings())) {
                                showStatsData();
                            }
                        });
                        // Star metrics and overall statistics are computed and cached here too, so
                        // later switches to this file do not have to compute them again.
                        loadedFile.getStarMetrics(imageRawData);
                        loadedFile.getOverallStatsData(imageRawData);
                        Display.getDefault().asyncExec(() -> {
                            if (uuid.equals(currentUuid) && filesMap.get(uuid) == loadedFile && renderSettings.equals(loadedFile.getRenderSettings())) {
                                showStarsStatsData();
                            }
                        });
                        return uuid;
                    } finally {
                        loadingPaths.remove(path);
                    }
                }));
            } catch (RuntimeException e) {
                loadingPaths.remove(path);
                registrationComplete.complete(null);
                throw e;
            }
        }
        // A separate thread waits on the futures in submission order, so the UI thread never
        // blocks on file loading.
        new Thread(() -> {
            progress.startTask(Thread.currentThread(), "Loading " + paths.size() + " files", false);
            try {
                AtomicInteger successfullyLoaded = new AtomicInteger();
                List<String> errorMessages = new ArrayList<String>();
                for (Future<String> future : futures) {
                    try {
                        // Each UUID that comes back is a successful load; an exception from the
                        // wait is logged and counted as a failure, and only the first message
                        // reaches the status line.
                        String uuid = AsyncUtil.asyncGet(future);
                        successfullyLoaded.incrementAndGet();
                        // Panels get a snapshot after each file with the final flag false, and
                        // once more with true after the whole batch is done.
                        List<LoadedFile> values = getLoadedFilesSnapshot();
                        allComposite.forEach(comp -> comp.updateLoadedFilesList(values, false));
                        Display.getDefault().asyncExec(() -> {
                            LoadedFile loadedFile = filesMap.get(uuid);
                            if (loadedFile != null) {
                                // The File menu entry is added only if the file is still
                                // registered when this callback runs.
                                ActionOperationNameUtil.addToFilesSwitchMenu(this, menuManager, menuFile, uuid, loadedFile.getPath().toString());
                            }
                        });
                    } catch (Exception e) {
                        LOGGER.warn("Unable to load image", e);
                        errorMessages.add(ExceptionMessage.getCombinedWithDeepestMessage("First problem", e));
                    }
                }
                Display.getDefault().asyncExec(() -> {
                    if (errorMessages.isEmpty()) {
                        setInfo("Successfully loaded " + successfullyLoaded.get() + " files");
                    } else {
                        setWarn("Loaded " + successfullyLoaded.get() + " files; could not load " + errorMessages.size() + ". " + errorMessages.getFirst());
                    }
                    updateSequenceInfo();
                });
                // This final update happens after the summary was posted; it passes true, telling
                // panels the batch is complete.
                List<LoadedFile> values = getLoadedFilesSnapshot();
                allComposite.forEach(comp -> comp.updateLoadedFilesList(values, true));
            } finally {
                progress.stopTask(Thread.currentThread());
            }
        }).start();
    }

    /**
     * Copies the map on the UI thread, because the UI thread is the one that modifies it. Called
     * from a background thread, this blocks until the copy is made.
     */
    private List<LoadedFile> getLoadedFilesSnapshot() {
        List<LoadedFile> files = new ArrayList<>();
        Display.getDefault().syncExec(() -> files.addAll(filesMap.values()));
        return files;
    }

    /**
     * Must run on the UI thread. The first file to register fixes the sequence dimensions; for
     * example, once a 4144×2822 image is loaded, a 6000×4000 one is rejected with a message naming
     * both sizes. Render options are built before the file goes into filesMap, so any reader that
     * finds it there also finds its options.
     */
    private void loadImage(LoadedFile loadedFile, ImageRawData imageRawData) { 
		String path = loadedFile.getPath().toString();
		int height = imageRawData.widthHeightDepth.height;
		int width = imageRawData.widthHeightDepth.width;
		if (pictureDimensions == null) {
			pictureDimensions = new PointInt(width, height);
		} else {
			if (pictureDimensions.x != width || pictureDimensions.y != height) {
				throw new WrongDimensionException(
					PathUtil.getLastPartFromPath(path) + " is " + width + "×" + height + " pixels. All images must be " + pictureDimensions.x + "×" + pictureDimensions.y + " pixels", 
					width, height, pictureDimensions.x, pictureDimensions.y);
			}
		}
		List<ToStackedImageData> options = RenderOptionsGen.getOptions(loadedFile, imageRawData.fitsHeaderInfo, false, true);
        loadedFile.setRenderOptions(options);

        filesMap.put(loadedFile.getUuid(), loadedFile);
    }

    /**
     * Dropped files without an image suffix are passed here, and the bad pixels panel loads them.
     */
    protected void loadBadPixels(String path) {
        toolBadPixelsPanel.loadBadPixels(path, null);
    }

    /**
     * Resets the canvas, the view type combo, the displayed image held by the cache, the labels
     * and the histogram to the no-file state. updateFileInfo clears the file name because no file
     * is current.
     */
    private void unshowImage() {
        updateFileInfo();
        rasterComposite.setImageAndRedraw(null);
        renderTypeCombo.removeAll();
        RasterImageCache.getInstance().setDisplayedImage(null);
        positionInfoLabel.setText("");
        starsStatsInfoLabel.setText("");
        currentPanel.fileShowChanged();
        histogramComposite.clearHistogram();
        histogramComposite.setVisible(false);
    }

    /**
     * Makes the file current right away, so stale results from earlier switches are discarded, and
     * renders it in a new thread. "Preparing" is shown only when no rendered image is ready for
     * the current settings; showImage later replaces that text.
     */
    public void switchImage(String uuid, boolean centerAndFit) {
        LoadedFile loadedFile = filesMap.get(uuid);
        if (loadedFile == null) {
            LOGGER.warn("File doesn't exist", uuid);
            unshowImage();
            return;
        }
        // The view type preference is applied on every switch, so a changed preference takes
        // effect the next time the file is shown.
        changePreferredRenderOptionByViewType(loadedFile);
        RenderSettings renderSettings = loadedFile.getRenderSettings();
        currentUuid = uuid;
        if (!loadedFile.isImageReady(renderSettings)) {
            filenameLabel.setText("Preparing " + loadedFile.getPath().getName() + "...");
        }
        ProgressThreadIndicator progress = getProgressThreadIndicator();
        new Thread(() -> {
            progress.startTask(Thread.currentThread(), "Preparing image", false);
            try {
                switchImageInternal(loadedFile, centerAndFit, renderSettings);
            } finally {
                progress.stopTask(Thread.currentThread());
            }
        }).start();
    }

    /**
     * Every registered panel is told that the shown file or its presentation changed.
     */
    private void notifyAllFileChanges() {
        allComposite.stream().forEach(c -> c.fileShowChanged());
    }

    /**
     * Runs off the UI thread. It renders the image, then the RGBL statistics, then the star
     * metrics, and posts each result as soon as it is ready. Each post checks that the file is
     * still current, still registered and still has the same render settings, so a fast Page Down
     * through many files shows only the last one.
     */
    private void switchImageInternal(LoadedFile loadedFile, boolean centerAndFit, RenderSettings renderSettings) {
        String uuid = loadedFile.getUuid();
        ImageRawData imageRawData = loadedFile.getImageRawData();
        Image image = loadedFile.acquireImage(imageRawData, renderSettings);
        Display.getDefault().asyncExec(() -> {
            try {
                if (uuid.equals(currentUuid) && filesMap.get(uuid) == loadedFile && renderSettings.equals(loadedFile.getRenderSettings())) {
                    showImage(loadedFile, image, centerAndFit);
                }
            } finally {
                RasterImageCache.getInstance().release(image);
            }
        });
        loadedFile.getRGBLStatsData(imageRawData, renderSettings);
        Display.getDefault().asyncExec(() -> {
            if (uuid.equals(currentUuid) && filesMap.get(uuid) == loadedFile && renderSettings.equals(loadedFile.getRenderSettings())) {
                showStatsData();
            }
        });
        loadedFile.getStarMetrics(imageRawData);
        Display.getDefault().asyncExec(() -> {
            if (uuid.equals(currentUuid) && filesMap.get(uuid) == loadedFile && renderSettings.equals(loadedFile.getRenderSettings())) {
                showStarsStatsData();
            }
        });
    }

    /**
     * Must run on the UI thread. Hands the image to the canvas and marks it as displayed in the
     * cache, clears the old statistics until the new ones are posted, and refreshes the panels,
     * the file name and the view type combo. A synthetic mouse move updates the cursor pixel
     * readout for the new data.
     */
    private void showImage(LoadedFile loadedFile, Image image, boolean centerAndFit) {
        if (centerAndFit) {
            rasterComposite.setImageAndCenterFitRedraw(image); 
        } else {
            rasterComposite.setImageAndRedraw(image);
        }
        RasterImageCache.getInstance().setDisplayedImage(image);
        clearStats();
        starsStatsInfoLabel.setText("");
        notifyAllFileChanges();
        rasterComposite.forceMouseMoveEvent();
        updateFileInfo();
        fillAndSelectRenderTypeCombo(loadedFile);
        filesPanel.setCurrentUuid(loadedFile.getUuid());
    }

	/**
	 * Lists the file's render options by their layer label and selects the one currently in use,
	 * compared by identity.
	 */
	private void fillAndSelectRenderTypeCombo(LoadedFile loadedFile) {
		List<ToStackedImageData> renderOptions = loadedFile.getRenderOptions();
        renderTypeCombo.removeAll();
        int selection = -1;
        for (int i = 0; i < renderOptions.size(); i++) {
        	ToStackedImageData renderOption = renderOptions.get(i);
    		if (renderOption == loadedFile.getCurrentRenderOption()) {
    			selection = i;
    		}
            renderTypeCombo.add(renderOption.toImageData().getLayerDistinguish());
        }
        renderTypeCombo.select(selection);
	}

	/**
	 * Chooses the file's default render option from the saved preferences. A file is treated as an
	 * RGB composite if any option renders CompositeRGBToRGBData. For example, with the RGB
	 * preference set to G, the first LayerToImageData on layer 1 is chosen. With the CFA
	 * preference set to Greyscale, a non-composite file gets its first LayerToImageData. If
	 * nothing matches, the first option is used.
	 */
	private void changePreferredRenderOptionByViewType(LoadedFile loadedFile) {
		List<ToStackedImageData> renderOptions = loadedFile.getRenderOptions();
        boolean rgbComposite = renderOptions.stream().filter(tid -> tid.toImageData() instanceof CompositeRGBToRGBData).findFirst().isPresent();
		int preferredSelection = 0;
        for (int i = 0; i < renderOptions.size(); i++) {
        	ToStackedImageData renderOption = renderOptions.get(i);
    		if (!rgbComposite && preferredCfaViewType ==PreferredCfaViewType.GREYSCALE && renderOption.toImageData() instanceof LayerToImageData) {
    			//it just takes first greyscale if monochromatic file and first greyscale if interleaved composite
    			preferredSelection = i;
    			break;
    		} else if (!rgbComposite && preferredCfaViewType == PreferredCfaViewType.DEBAYER && renderOption.toImageData() instanceof CfaDebayerToRGBData) {
    			preferredSelection = i;
    			break;
    		} else if (!rgbComposite && preferredCfaViewType == PreferredCfaViewType.LUMINANCE && renderOption.toImageData() instanceof CfaDebayerToLuminanceData) {
    			preferredSelection = i;
    			break;
    		} else if (rgbComposite && preferredRgbCompViewType == PreferredRgbCompViewType.RGB && renderOption.toImageData() instanceof CompositeRGBToRGBData) {
    			preferredSelection = i;
    			break;
    		} else if (rgbComposite && preferredRgbCompViewType == PreferredRgbCompViewType.R && renderOption.toImageData() instanceof LayerToImageData layerToImageData && layerToImageData.getLayer() == 0) {
    			preferredSelection = i;
    			break;
    		} else if (rgbComposite && preferredRgbCompViewType == PreferredRgbCompViewType.G && renderOption.toImageData() instanceof LayerToImageData layerToImageData && layerToImageData.getLayer() == 1) {
    			preferredSelection = i;
    			break;
    		} else if (rgbComposite && preferredRgbCompViewType == PreferredRgbCompViewType.B && renderOption.toImageData() instanceof LayerToImageData layerToImageData && layerToImageData.getLayer() == 2) {
    			preferredSelection = i;
    			break;
    		} else if (rgbComposite && preferredRgbCompViewType == PreferredRgbCompViewType.LUMINANCE && renderOption.toImageData() instanceof CompositeRGBToLuminanceData) {
    			preferredSelection = i;
    			break;
    		}
        }
        loadedFile.setPreferredRenderOption(renderOptions.get(preferredSelection));
	}

    /**
     * Shows the file name under the last part of its directory that PathUtil gives, and adds a
     * marker when the file is shown flipped.
     */
    private void updateFileInfo() {
        getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
            String rowOrder;
            if (currentLoadedFile.isFlip()) {
                rowOrder = " - vertical flip";
            } else {
                rowOrder = "";
            }
            File path = currentLoadedFile.getPath();
            String[] fullPath = PathUtil.parseFullPath(path.toString());
            String dir = fullPath[0];
            String name = fullPath[1];
            String[] beforeAndLast = PathUtil.parseBeforeAndLast(dir);
            filenameLabel.setText(beforeAndLast[1] + "/" + name + rowOrder);
        }, () -> {
            filenameLabel.setText("");
        });

    }

    /**
     * The stretch is set on every loaded file, not only the shown one, so other files re-render
     * with it when they are next viewed. Only the current file is re-rendered now.
     */
    public void switchStretchType(StretchType stretchType) {
        this.currentStretchType = stretchType;
        filesMap.values().forEach(lf -> lf.setStretchType(stretchType));
    	updateSequenceInfo();
        recreateImage();
    }

    /**
     * Re-renders the current file in a background thread and swaps only the canvas image. The
     * labels are left alone, and the result is dropped if the file or its settings changed in the
     * meantime.
     */
    private void recreateImage() {
    	getCurrentLoadedFile().ifPresent(loadedFile -> {
    		ProgressThreadIndicator progress = getProgressThreadIndicator();
            new Thread(() -> {
                progress.startTask(Thread.currentThread(), "Preparing stretch", false);
                try {
                    RenderSettings settings = loadedFile.getRenderSettings();
                    Image image = loadedFile.acquireImage(loadedFile.getImageRawData(), settings);
                    Display.getDefault().asyncExec(() -> {
                        try {
                            if (getCurrentLoadedFile().orElse(null) == loadedFile && settings.equals(loadedFile.getRenderSettings())) {
                                rasterComposite.setImageAndRedraw(image);
                                RasterImageCache.getInstance().setDisplayedImage(image);
                            }
                        } finally {
                            RasterImageCache.getInstance().release(image);
                        }
                    });
                } finally {
                    progress.stopTask(Thread.currentThread());
                }
            }).start();
    	});
    }

    /**
     * Accepts file drops anywhere on the shell and always reports a copy, so the source files are
     * never moved.
     */
    private void initDrop() {
        DropTarget dropTarget = new DropTarget(getShell(), DND.DROP_MOVE | DND.DROP_COPY);
        dropTarget.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dropTarget.addDropListener(new DropTargetAdapter() {
            @Override
            public void dragEnter(DropTargetEvent event) {
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    event.detail = DND.DROP_COPY;
                } else {
                    event.detail = DND.DROP_NONE;
                }
            }

            @Override
            public void dragOperationChanged(DropTargetEvent event) {
                dragEnter(event);
            }

            @Override
            public void drop(DropTargetEvent event) {
                final List<String> imageSuffixes = ImageSuffixesUtil.getImageSuffixes();
                Object data = event.data;
                if (data instanceof String[] strs) {
                    List<String> imagePaths = new ArrayList<>();
                    for (int i = 0; i < strs.length; i++) {
                        String suffix = PathUtil.getSuffixOrEmpty(strs[i]);
                        if (imageSuffixes.contains(suffix.toLowerCase())) {
                            imagePaths.add(strs[i]);
                        } else {
                            loadBadPixels(strs[i]);
                        }
                    }
                    loadImages(imagePaths);
                }
            }
        });
    }

    @Override
    protected StatusLineManager createStatusLineManager() {
        return slm;
    }

    @Override
    protected MenuManager createMenuManager() {
        return menuManager;
    }

    /**
     * Sets the title from appName, a default size of 1130×750, and a minimum size of 900×700.
     */
    @Override
    protected void initializeBounds() {
        getShell().setText(appName);
        getShell().setSize(1130, 750);
        getShell().setMinimumSize(900, 700);
    }

    public void refresh() {
        rasterComposite.refresh();
    }

    /**
     * Each panel may veto closing. The &= still calls onClose on every panel after one has
     * refused. Only when all agree are the loader stopped and the cached images dropped before the
     * window closes.
     */
    @Override
    public boolean close() {
        boolean allOk = true;
        if (watcherThread != null) {
            watcherThread.interrupt();
        }
        for (CompositeListener compositeListener : allComposite) {
            // A false from any panel keeps the window open; the watcher thread has already been
            // interrupted at this point.
            allOk &= compositeListener.onClose();
        }
        if (!allOk) {
            return false;
        }
        // Interrupts the running load and drops queued tasks. The displayed image is cleared
        // before the cache so the canvas no longer holds a cleared image.
        loaderExecutor.shutdownNow();
        rasterComposite.setImageAndRedraw(null);
        RasterImageCache.getInstance().setDisplayedImage(null);
        RasterImageCache.getInstance().clear();
        return super.close();
    }

	public void clearMessage() {
		getStatusLineManager().setErrorMessage(null);
	}

	public void setInfo(String message) {
		getStatusLineManager().setMessage(message);
	}

	/**
	 * Warnings and errors use the error slot of the status line, each with its own icon; setInfo
	 * uses the normal message slot.
	 */
	public void setWarn(String message) {
		getStatusLineManager().setErrorMessage(ImageUtil.getSystemImage16(SWT.ICON_WARNING), message);
	}

	public void setError(String message) {
		getStatusLineManager().setErrorMessage(ImageUtil.getSystemImage16(SWT.ICON_ERROR), message);
	}

	/**
	 * Scrolls the canvas so the given image coordinate is centered, then redraws.
	 */
	public void centerToCoordinate(Coordinate imgPoint) {
		rasterComposite.centerToCoordinateAndRedraw(imgPoint.x, imgPoint.y);
	}

	@Override
	public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
		return currentPanel.mouseClickEvent(positionData, button, stateMask, up);
	}

	@Override
	public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
	}

	/**
	 * Called by panels to mirror their own undo and redo availability in the Edit menu.
	 */
	public void undoRedoEnablement(boolean undo, boolean redo) {
		undoOperation.setEnabled(undo);
		redoOperation.setEnabled(redo);		
	}

	@Override
	public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
		if (getCurrentLoadedFile().isEmpty()) {
			positionInfoLabel.setText("");
 			return;
		}
        currentPanel.changedTo(positionData, mouseEvent);
	}
	
	/**
	 * Returns the raw pixel values under the cursor, using the same flip that rendering uses (the
	 * header's array flip XOR the file's own flip). It returns null outside the image, and an
	 * all-null value while no file or raw data is available. A three-plane image shown as a
	 * composite (layer -1) gives R, G and B. A single layer gives its value plus the Bayer colour
	 * at that site, or a value debayered on the spot when the file is shown as debayered CFA data.
	 */
	private RGBLValues getColorForShow(PositionData pd) {
		if (pd.imageX == null || pd.imageY == null) {
			return null;
		}
		
		Optional<LoadedFile> currentLoadedFileOpt = getCurrentLoadedFile();
		if (currentLoadedFileOpt.isEmpty()) {
			return new RGBLValues(null, null, null, null);
		}
		
    	LoadedFile currentLoadedFile = currentLoadedFileOpt.get();
    	ImageRawData imageRawData = currentLoadedFile.getImageRawDataOrNull();
    	if (imageRawData == null) {
			return new RGBLValues(null, null, null, null);
		}
    	
    	// Image coordinates are truncated to whole pixels, so x 12.9 reads column 12.
    	int rasterX = pd.imageX.intValue();
    	int rasterY = pd.imageY.intValue();
    	double maxRangeValue = imageRawData.valuesRange.getTo();
    	
		// Layer -1 together with depth 3 selects the composite branch; the last argument 1f is
		// passed as the value range.
		if (currentLoadedFile.getCurrentRenderOption().layer() == -1 && imageRawData.widthHeightDepth.depth == 3) {
			double r = ArrayImageUtil.getValue(imageRawData.data, rasterX, rasterY, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, 0, currentLoadedFile.getImageRawData().fitsHeaderInfo.isArrayFlip() ^ currentLoadedFile.isFlip());
			double g = ArrayImageUtil.getValue(imageRawData.data, rasterX, rasterY, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, 1, currentLoadedFile.getImageRawData().fitsHeaderInfo.isArrayFlip() ^ currentLoadedFile.isFlip());
			double b = ArrayImageUtil.getValue(imageRawData.data, rasterX, rasterY, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, 2, currentLoadedFile.getImageRawData().fitsHeaderInfo.isArrayFlip() ^ currentLoadedFile.isFlip());
			return new RGBLValues((float)r, (float)g, (float)b, null, 1f);
		} else if (currentLoadedFile.getCurrentRenderOption().layer() >= 0) {
			// The value, the Bayer pattern and the debayering go by the rows as stored, as the
			// rendering does.
			int dataY = currentLoadedFile.getImageRawData().fitsHeaderInfo.isArrayFlip() ^ currentLoadedFile.isFlip() ? imageRawData.widthHeightDepth.height - 1 - rasterY : rasterY;
			double value = ArrayImageUtil.getValue(imageRawData.data, rasterX, dataY, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, currentLoadedFile.getCurrentRenderOption().layer());
            String bayerPat = FitUtil.getBayer(imageRawData.fitsHeaderInfo);
            Character bayerColor = getBayerColor(rasterX, dataY, bayerPat);
    		// In the debayered view, the RGB shown is interpolated from the neighbourhood using
    		// the pattern's row and column offsets, not read from a single plane.
    		if (currentLoadedFile.getCurrentRenderOption().toImageData() instanceof CfaDebayerToRGBData) {
    			RawImageOperations.BayerOffsets bayerOffsets = RawImageOperations.getBayerOffsets(bayerPat);
    	        RGBDoubles rgbDoubles = new RGBDoubles();
    	        RawImageOperations.debayerPixel(imageRawData.data, dataY, rasterX, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, bayerOffsets.rowOffset(), bayerOffsets.colOffset(), rgbDoubles);
    	        return new RGBLValues((float)rgbDoubles.r, (float)rgbDoubles.g, (float)rgbDoubles.b, null, (float)maxRangeValue, true, bayerColor);
    		} else {
                return new RGBLValues(null, null, null, (float)value, (float)maxRangeValue, true, bayerColor);
    		}
		} else {
            return new RGBLValues(null, null, null, null, (float)maxRangeValue, false, null);
		}
	}

	/**
	 * Formats the luminance mean, median, mean deviation, standard deviation, robust sigma and
	 * MAD, each rounded by roundToSignificant with argument 2, and marks selection-based values
	 * with a box symbol. The histogram shows luminance when present; if the data is not greyscale
	 * and all three colour channels exist, the per-channel histograms are drawn.
	 */
	private void updateStats(RGBLStatsData rgblStatsData, boolean inSelection) {
    	histogramComposite.clearHistogram();
		rgblStatsData.getL().ifPresentOrElse(statsData -> {
			StringJoiner sj = new StringJoiner(", ");
            sj.add("μ: " + BRoundUtil.roundToSignificant(statsData.mean, 2));
            sj.add("Med: " + BRoundUtil.roundToSignificant(statsData.median, 2));
            sj.add("MD: " + BRoundUtil.roundToSignificant(statsData.avgDev, 2));
            sj.add("σ: " + BRoundUtil.roundToSignificant(statsData.std, 2));
            sj.add("σ_rob: " + BRoundUtil.roundToSignificant(statsData.robustSigma, 2));
            sj.add("MAD: " + BRoundUtil.roundToSignificant(statsData.mad, 2));
            String statsText = sj.toString();
            if (inSelection) {
                statsText += " ⬚";
            }
			positionInfoLabel.setText(statsText);
			histogramComposite.setVisible(true);
			histogramComposite.setlData(statsData.histBasedCalcResult.histogramScaled255());
		}, () -> {
			positionInfoLabel.setText("");
		});
		if (rgblStatsData.getlStatsType() != LStatsType.GREYSCALE && rgblStatsData.getR().isPresent() && rgblStatsData.getG().isPresent() && rgblStatsData.getB().isPresent()) {
			StatsData r = rgblStatsData.getR().get();
			StatsData g = rgblStatsData.getG().get();
			StatsData b = rgblStatsData.getB().get();
			histogramComposite.setVisible(true);
			// A channel without histogram results is drawn as 256 empty bins, so the other two
			// channels still show.
			int[] rHistogramScaled255 = r.histBasedCalcResult != null ? r.histBasedCalcResult.histogramScaled255() : new int[256];
			int[] gHistogramScaled255 = g.histBasedCalcResult != null ? g.histBasedCalcResult.histogramScaled255() : new int[256];
			int[] bHistogramScaled255 = b.histBasedCalcResult != null ? b.histBasedCalcResult.histogramScaled255() : new int[256];
			histogramComposite.setHistogramData(rHistogramScaled255, gHistogramScaled255, bHistogramScaled255);
		}
	}

	/**
	 * Shows HFR/FWHM/roundness/count, with "NaN" for each missing part, when any median is known
	 * or the star count is known and non-zero. For example, 2.34, 4.51, 0.876 and 57 stars would
	 * show as "2.3/4.5/0.88/57" (HFR and FWHM through round1, roundness to 2 places). Otherwise it
	 * reports that no star was detected.
	 */
	private void updateStarMetrics(StarMetrics starMetrics, boolean inSelection) {
        if (starMetrics != null && (starMetrics.getMedianFwhm() != null || starMetrics.getMedianHfr() != null
            || starMetrics.getMedianRoundness() != null || starMetrics.getStarCount() != null && starMetrics.getStarCount() != 0)) {
            StringJoiner sj = new StringJoiner("/");
            sj.add(starMetrics.getMedianHfr() != null ? BRoundUtil.round1(starMetrics.getMedianHfr()) : "NaN");
            sj.add(starMetrics.getMedianFwhm() != null ? BRoundUtil.round1(starMetrics.getMedianFwhm()) : "NaN");
            sj.add(starMetrics.getMedianRoundness() != null ? BRoundUtil.round(starMetrics.getMedianRoundness(), 2) : "NaN");
            sj.add(starMetrics.getStarCount() != null ? String.valueOf(starMetrics.getStarCount()) : "NaN");
            starsStatsInfoLabel.setText(sj.toString() + (inSelection ? " ⬚" : ""));
        } else {
            starsStatsInfoLabel.setText("no star detected");
        }
    }

    /**
     * Must run on the UI thread. With a main selection, statistics for that rectangle are computed
     * at once on the UI thread. Without one, the cached whole-image statistics are shown, or the
     * labels are cleared while they are not computed yet.
     */
    private void showStatsData() {
        getCurrentLoadedFile().ifPresent(currentLoadedFile -> {
            if (selectedArea != null) {
                DataForStats dataForStats = currentLoadedFile.getCurrentDataForStats(selectedArea.toRectangleDto());
                RGBLStatsData rgblStatsData = RGBLStatsCalc.getRGBLStatsData(dataForStats);
                updateStats(rgblStatsData, true);
            } else {
                RGBLStatsData statsData = currentLoadedFile.getRGBLStatsDataOrNull();
                if (statsData != null) {
                    updateStats(statsData, false);
                } else {
                    clearStats();
                }
            }
        });
    }

    private void clearStats() {
        positionInfoLabel.setText("");
        histogramComposite.clearHistogram();
        histogramComposite.setVisible(false);
    }

    /**
     * For a selection, the star metrics are computed on the loader thread and shown only if the
     * file, its settings and the selection rectangle are unchanged when the result arrives. The
     * label is blanked meanwhile. Without a selection, the cached whole-image metrics are used.
     */
    private void showStarsStatsData() {
        getCurrentLoadedFile().ifPresent(currentLoadedFile -> {
            if (selectedArea != null) {
                RectangleDto area = selectedArea.toRectangleDto();
                RenderSettings settings = currentLoadedFile.getRenderSettings();
                starsStatsInfoLabel.setText("");
                // The same flip rule as rendering, the header's array flip XOR the file's flip, is
                // applied so that the rectangle matches what is on screen.
                loaderExecutor.submit(() -> {
                    ImageRawData rawData = currentLoadedFile.getImageRawData();
                    StarMetrics metrics = StarMetricsCalc.getStarMetrics(rawData, area, rawData.fitsHeaderInfo.isArrayFlip() ^ settings.flip());
                    Display.getDefault().asyncExec(() -> {
                        if (getCurrentLoadedFile().orElse(null) == currentLoadedFile && settings.equals(currentLoadedFile.getRenderSettings()) && selectedArea != null && area.equals(selectedArea.toRectangleDto())) {
                            updateStarMetrics(metrics, true);
                        }
                    });
                });
            } else {
                StarMetrics starMetrics = currentLoadedFile.getStarMetricsOrNull();
                if (starMetrics != null) {
					updateStarMetrics(starMetrics, false);
				} else {
					starsStatsInfoLabel.setText("");
				}
            }
        });
    }

    /**
     * Returns the visual values of the current image inside the main selection as one flat array,
     * or null when no file is shown. It expects a main selection to exist whenever a file is
     * current.
     */
    public double[] getCurrentSelectionData() {
        LoadedFile currentLoadedFile = getCurrentLoadedFile().orElse(null);
        if (currentLoadedFile == null) {
            return null;
        }
        double [][] image = currentLoadedFile.getCurrentImageAsVisual();
        return ArrayImageUtil.getFlatData(image, selectedArea.leftX, selectedArea.topY, selectedArea.width, selectedArea.height);
    }

    /**
     * Looks up the colour of a pixel in a 2×2 Bayer pattern string read row by row. It returns
     * null unless the pattern has exactly four characters. For example, with "RGGB", x 3 and y 2
     * give row 0 and column 1, so index 1 and 'G'. The result is upper-cased, so a lower-case
     * pattern gives the same letters.
     */
    public static Character getBayerColor(int x, int y, String flatMask) {
        if (flatMask == null || flatMask.length() != 4) {
            return null;
        }

        int row = y % 2;
        int col = x % 2;
        
        int index = row * 2 + col;
        return Character.toUpperCase(flatMask.charAt(index));
    }

    /**
     * Registers the window icons in four sizes, listed from largest to smallest, so the platform
     * can pick one for each use.
     */
    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        ImageUtil.put("galaxy-16", "/image/galaxy16.png");
        ImageUtil.put("galaxy-24", "/image/galaxy24.png");
        ImageUtil.put("galaxy-32", "/image/galaxy32.png");
        ImageUtil.put("galaxy-48", "/image/galaxy48.png");
        shell.setImages(new Image[] {ImageUtil.get("galaxy-48"), ImageUtil.get("galaxy-32"), ImageUtil.get("galaxy-24"), ImageUtil.get("galaxy-16")});
    }

    @Override
    public void onSquareBegin() {
    	if (selectionType == SelectionType.SECONDARY) {
    		if (secondarySelectedArea != null) {
    	        rasterComposite.setRasterToolListener(new SquaredDrawer(this, selectionType));
    	        setInfo("Unselected");
    	    }
    		secondarySelectedArea = null;
    	} else {
    		if (selectedArea != null) {
    	        rasterComposite.setRasterToolListener(new SquaredDrawer(this, selectionType));
    	        setInfo("Unselected");
    	    }
    	    selectedArea = null;
    	}
        rasterComposite.refresh();
    }

    @Override
    public void onSquareDrawn(PointInt leftTop, PointInt rightBottom, int stateMask, PositionData positionData) {
        rasterComposite.setRasterToolListener(new SquaredDrawer(this, selectionType));

        if (leftTop.x == rightBottom.x || leftTop.y == rightBottom.y) {
        	if (selectionType == SelectionType.SECONDARY) {
				secondarySelectedArea = null;
			} else {
				selectedArea = null;
			}
            rasterComposite.refresh();
            return;
        }

        // Corners become origin plus size: dragging from (10,20) to (110,70) gives a Roi at
        // (10,20) that is 100 wide and 50 high.
        Roi roi = new Roi(leftTop.x, leftTop.y, rightBottom.x - leftTop.x, rightBottom.y - leftTop.y);
        if (selectionType == SelectionType.SECONDARY) {
			secondarySelectedArea = roi;
		} else {
			selectedArea = roi;
		}

        showStatsData();
        showStarsStatsData();
        rasterComposite.setRasterToolListener(this);
        setCursorNormal();
        selectOperation.setChecked(false);
        selectButton.setSelection(false);
        
        CanvasTextInput.showInlineTextInput(getShell(), () -> this.refresh(), positionData, text -> roi.name = text);
        
        rasterComposite.refresh();
    }

    /**
     * The bad pixels panel counts as active while its radio item is checked.
     */
    public boolean isBadPixelsActive() {
        return showBadPixelsPanelAction.isChecked();
    }

    public Roi getSelectedArea() {
        return selectedArea;
    }

    /**
     * Escape leaves selection mode only while it is on. Through doSelect, this also discards the
     * rectangle of the current selection type.
     */
    public void onEscape() {
        if (selectOperation.isChecked()) {
            doSelect(false);
        	selectOperation.setChecked(false);
        	selectButton.setSelection(false);
        }
    }

    /**
     * Shows the stretch name, and the shared dimensions once any image has fixed them, e.g.
     * "Stretch: Linear    Dimensions: 4144×2822".
     */
    private void updateSequenceInfo() {
        StringJoiner sj = new StringJoiner("    ");
        sj.add("Stretch: " + currentStretchType.getName());
        if (pictureDimensions != null) {
        	sj.add("Dimensions: " + pictureDimensions.x + "×" + pictureDimensions.y);
        }
        sequenceInfoLabel.setText(sj.toString());
    }

	/**
	 * Empty when nothing is current or when the current UUID is no longer in filesMap.
	 */
	public Optional<LoadedFile> getCurrentLoadedFile() {
		LoadedFile currentLoadedFile = filesMap.get(currentUuid);
		return currentLoadedFile == null ? Optional.empty() : Optional.of(currentLoadedFile);
	}

    /**
     * Computes the information for the statistics dialog on a background thread, restricted to the
     * main selection if there is one. A selection that reaches beyond the image edges triggers a
     * warning, and the calculation is still attempted. Any failure becomes a status warning
     * instead of a dialog.
     */
    public void doStats() {
    	getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
    		ProgressThreadIndicator progress = getProgressThreadIndicator();
    		new Thread(() -> {
    	        progress.startTask(Thread.currentThread(), "Preparing statistics", false);
    	        try {
	        		Roi selectedArea = getSelectedArea();
	        		if (selectedArea != null) {
	        			if (isAreaTooLarge(selectedArea.toRectangleDto(), currentLoadedFile)) {
	        				Display.getDefault().asyncExec(() -> {
	        					setWarn("Selected area is out of image to calculate info.");
	        				});
	        			}
	        			InfoData infoData = currentLoadedFile.getCurrentInfoData(selectedArea.toRectangleDto());
	        			Display.getDefault().asyncExec(() -> {
							new StatisticsDialog(getShell(), currentLoadedFile.getPath().getAbsolutePath(), infoData).open();
						});
	        		} else {
	        			InfoData infoData = currentLoadedFile.getCurrentInfoData();
	        			Display.getDefault().asyncExec(() -> {
							new StatisticsDialog(getShell(), currentLoadedFile.getPath().getAbsolutePath(), infoData).open();
						});
	        		}
		        	
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	Display.getDefault().asyncExec(() -> {
		        		setWarn(ExceptionMessage.getCombinedWithDeepestMessage("Unable to calculate histogram.", e));
		        	});
		        	return;
		        } finally {
		        	progress.stopTask(Thread.currentThread());
		        }
    		}).start();
	        
	    }, () -> {
	        setWarn("No file loaded.");
	    });
    }

    /**
     * Shows the header of the current file; the raw data is read on the UI thread if it is not
     * already loaded.
     */
    public void doFitsHeader() {
        getCurrentLoadedFile().ifPresentOrElse(currentLoadedFile -> {
        	ImageRawData imageRawData = currentLoadedFile.getImageRawData();
            new FitsHeaderDialog(getShell(), currentLoadedFile.getPath().getAbsolutePath(), new FitsData(imageRawData.fitsHeaderInfo, imageRawData.widthHeightDepth, null)).open();
        }, () -> {
            setWarn("No file loaded.");
        });
    }

    /**
     * True when any corner coordinate lies beyond the image width or height. With a
     * 1000-pixel-wide image, x2 = 1000 passes and x2 = 1001 fails.
     */
    private static boolean isAreaTooLarge(RectangleDto selectedArea, LoadedFile currentLoadedFile) {
        WidthHeightDepth widthHeightDepth = currentLoadedFile.getImageRawData().widthHeightDepth;
        return selectedArea.x1 > widthHeightDepth.width || selectedArea.x2 > widthHeightDepth.width || selectedArea.y1 > widthHeightDepth.height || selectedArea.y2 > widthHeightDepth.height;
    }

    public ProgressThreadIndicator getProgressThreadIndicator() {
		return progressThreadIndicator;
	}

    /**
     * The watcher calls processNewWatchedFile on its own event thread for each new file. If the
     * watch cannot be set up, the menu switch is unchecked and an error is shown.
     */
    public void startWatcher(String resultDirectory, boolean resultRecursive) {
        Path path = Paths.get(resultDirectory);
        try {
            this.recursiveWatcher = new RecursiveWatcher(path, resultRecursive, p -> processNewWatchedFile(p));
            this.watcherThread = new Thread(this.recursiveWatcher::processEvents);
            this.watcherThread.start();
        } catch (IOException e) {
            LOGGER.error("Unable to start watching", e);
            setError("Unable to start watching");
            watchOperation.setChecked(false);
        }
    }

    /**
     * Stops the RecursiveWatcher and drops the reference, so the next startWatcher creates a new
     * one.
     */
    public void stopWatcher() {
        if (this.recursiveWatcher != null) {
            this.recursiveWatcher.stop();
            this.recursiveWatcher = null;
        }
        if (this.watcherThread != null) {
            this.watcherThread.interrupt();
            this.watcherThread = null;
        }
    }

    /**
     * Runs on the watcher's thread. Files with a non-image suffix are ignored. Other files are
     * loaded once WatcherUtil.waitUntilFileIsComplete returns true for them, using 30 as its
     * limit, and loading is handed to the UI thread.
     */
    public void processNewWatchedFile(Path path) {
        String[] nameAndSuffixOrEmpty = PathUtil.getNameAndSuffixOrEmpty(path.toString());
        if (!ImageSuffixesUtil.getImageSuffixes().contains(nameAndSuffixOrEmpty[1].toLowerCase())) {
            return;
        }
        if (WatcherUtil.waitUntilFileIsComplete(path, 30)) {
            Display.getDefault().asyncExec(() -> {
                loadImages(List.of(path.toString()));
            });
        }
    }

	public Roi getSecondarySelectedArea() {
		return secondarySelectedArea;
	}

	/**
	 * Rebuilds the sequence in the order given by the Files panel. Paths that match no loaded file
	 * are skipped, and loaded files missing from the list leave filesMap. Because the map is
	 * replaced as a whole, readers see either the old order or the new one.
	 */
	public void reorderedFiles(List<String> allFilePaths) {
		LinkedHashMap<String, LoadedFile> reordered = new LinkedHashMap<>();
		for (String path : allFilePaths) {
			findFileByPath(path).ifPresent(file -> reordered.put(file.getUuid(), file));
		}
		filesMap = reordered;
	}
	
	/**
	 * Same as reorderedFiles, but matched by UUID. A UUID listed twice keeps the position of its
	 * first occurrence, because LinkedHashMap keeps the original insertion position when a key is
	 * put again.
	 */
	public void reorderedUuids(List<String> allUuids) {
		LinkedHashMap<String, LoadedFile> reordered = new LinkedHashMap<>();
		for (String uuid : allUuids) {
			findFileByUuid(uuid).ifPresent(file -> reordered.put(file.getUuid(), file));
		}
		filesMap = reordered;
	}

	/**
	 * Switches by exact path string, as stored in LoadedFile, without re-centering.
	 */
	public void switchToFile(String path) {
		findFileByPath(path).ifPresentOrElse(loadedFile -> switchImage(loadedFile.getUuid(), false), 
			() -> setWarn("File not found: " + path));
	}

	/**
	 * Removes the per-file switch entries from the File menu and adds them again in the current
	 * sequence order, for example after a reorder.
	 */
	public void rebuildShortcuts() {
		ActionOperationNameUtil.removeAll(menuFile);
		filesMap.values().forEach(fil -> {
	         ActionOperationNameUtil.addToFilesSwitchMenu(this, menuManager, menuFile, fil.getUuid(), fil.getPath().toString());
        });
        setInfo("Shortcuts rebuilt");
	}

	/**
	 * Reports the menu switch state, which doWatch keeps in step with the toolbar toggle.
	 */
	public boolean isWatcher() {
		return watchOperation.isChecked();
	}

	/**
	 * Must be called before the window contents are created; createContents is the only place that
	 * reads the provider.
	 */
	public void setCustomPanelsProvider(CustomPanelsProvider customPanelsProvider ) {
		this.customPanelsProvider = customPanelsProvider;
	}

	public StatusLineManager getSlm() {
		return slm;
	}

	/**
	 * Must be set before the shell is sized and titled in initializeBounds, or the default name is
	 * shown.
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}
}
