/*
 * Builds three synthetic FITS frames with the same star in a temporary folder: a mono frame, a
 * three-plane RGB cube and an RGGB CFA frame. It opens a StackedFitsApp on them and then drives
 * its actions, canvas events, panels and dialogs. Private fields are read and set by reflection.
 * waitFor pumps the SWT event loop until a condition holds or 20 seconds pass. Each test relies on
 * the state left by those before it: the current file, the list of loaded files, the preferred
 * view types and the file the watched folder added.
 */
package org.torretix.sfits;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import cz.cytefen.config.AppConfig;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.pureraster.ZoomPan;
import cz.cytefen.rastercomposite.RasterComposite;
import cz.cytefen.swt.table.MultiRowsTable;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.torretix.sfits.badPixels.BPProcessRequest;
import org.torretix.sfits.badPixels.BadPixel;
import org.torretix.sfits.badPixels.BadPixelsComposite;
import org.torretix.sfits.badPixels.DetectEntireComposite;
import org.torretix.sfits.badPixels.DataHolder;
import org.torretix.sfits.badPixels.MergeOperation;
import org.torretix.sfits.badPixels.OperationMerger;
import org.torretix.sfits.badPixels.ToolBadPixelsPanel;
import org.torretix.sfits.badPixels.wizard.BadPixelWizard;
import org.torretix.sfits.composite.PushSegmentButtonComposite;
import org.torretix.sfits.composite.SimpleButtonComposite;
import org.torretix.sfits.dataAnalysis.SnrComposite;
import org.torretix.sfits.experimental.ImageLab;
import org.torretix.sfits.files.FilesPanel;
import org.torretix.sfits.files.GroupDistinguisher;
import org.torretix.sfits.files.util.GroupSolver;
import org.torretix.sfits.indi.IndiControlPanel;
import org.torretix.sfits.indi.client.IndiClient;
import org.torretix.sfits.indi.client.model.IndiXmlParser;
import org.torretix.sfits.files.SessionFile;
import org.torretix.sfits.files.SessionFile.SessionFileType;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.loadedFile.selection.Roi;
import org.torretix.sfits.loadedFile.stretch.StretchType;
import org.torretix.sfits.util.RasterImageCache;
import org.torretix.sfits.loadedFile.toImageData.ToStackedImageData;
import org.torretix.toImageData.CfaDebayerToLuminanceData;
import org.torretix.toImageData.CfaDebayerToRGBData;
import org.torretix.toImageData.LayerToImageData;
import org.torretix.toImageData.ToImageData;

/**
 * Drives one main window under Xvfb as a user would, through its own actions and canvas; the
 * image cache allows one window per process, so the tests run in order on the same window.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StackedFitsAppTest {
    /**
     * JUnit creates this folder once for the class. It also becomes user.home, so the app's config
     * folder, the watched folder and the downloads all live inside it.
     */
    @TempDir
    static Path dir;
    /**
     * The one window every test drives.
     */
    private static StackedFitsApp app;

    /** Pixel of plane p: one Gaussian star at (60, 50) over a background cycling through 0..20 above 1000 + 100 p. */
    static short pixel(int p, int x, int y) {
        // Background is 1000 + 100 p plus 5 times (7x + 13y) mod 5, so 0, 5, 10, 15 or 20. The
        // exponent's divisor 8 is 2 sigma squared, so sigma is 2. At (60, 50) on plane 0, 420 +
        // 650 = 1070 is divisible by 5, giving 1000 + 20000 = 21000, the maximum that later tests
        // expect. The cast to short truncates fractions.
        return (short) (1000 + 100 * p + 20000 * Math.exp(-((x - 60) * (x - 60) + (y - 50) * (y - 50)) / 8.0) + 5 * ((x * 7 + y * 13) % 5));
    }

    /** 16-bit 200 x 150 frame of pixel(); planes > 1 make an RGB cube. */
    static String fits(String name, int planes, String bayer) throws Exception {
        // Index order is plane, row, column: 150 rows of 200 columns.
        short[][][] d = new short[planes][150][200];
        for (int p = 0; p < planes; p++)
            for (int y = 0; y < 150; y++)
                for (int x = 0; x < 200; x++)
                    d[p][y][x] = pixel(p, x, y);
        File f = dir.resolve(name).toFile();
        try (Fits fits = new Fits()) {
            // A two-dimensional array gives a single-plane image, a three-dimensional one a cube
            // of planes.
            BasicHDU<?> hdu = Fits.makeHDU(planes == 1 ? d[0] : d);
            hdu.getHeader().addValue("EXPTIME", 30.0, "");
            // Only the CFA frame gets a BAYERPAT keyword.
            if (bayer != null)
                hdu.getHeader().addValue("BAYERPAT", bayer, "");
            fits.addHDU(hdu);
            fits.write(f);
        }
        return f.getAbsolutePath();
    }

    /**
     * Each round dispatches one pending event. When none is waiting, it arms a 20 ms timer so that
     * the sleep after a second empty dispatch wakes again even if nothing else happens. Past the
     * deadline the test fails with "timed out".
     */
    static void waitFor(BooleanSupplier condition) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!display.readAndDispatch())
                display.timerExec(20, () -> { });
            if (!display.readAndDispatch())
                display.sleep();
        }
    }

    /**
     * Shorthand for a field of the shared window.
     */
    static Object field(String name) throws Exception {
        return field(app, name);
    }

    /** A field of the owner's class or, for an anonymous subclass such as a window's canvas, of a superclass. */
    static Object field(Object owner, String name) throws Exception {
        Class<?> type = owner.getClass();
        // Climbs from the runtime class until one declares the name. A name declared nowhere ends
        // in an exception once the climb passes Object.
        while (Arrays.stream(type.getDeclaredFields()).noneMatch(f -> f.getName().equals(name)))
            type = type.getSuperclass();
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void setField(String name, Object value) throws Exception {
        // Unlike field, this looks only at fields declared on StackedFitsApp itself.
        Field f = StackedFitsApp.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(app, value);
    }

    /** The first button with the given text among a composite's descendants. */
    static Button button(Composite parent, String text) {
        // Depth-first in child order, so a matching button nested in an earlier child wins over a
        // later direct child.
        for (Control c : parent.getChildren()) {
            if (c instanceof Button b && b.getText().equals(text))
                return b;
            Button found = c instanceof Composite inner ? button(inner, text) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Name of the file being shown, or null when none is open.
     */
    static String current() {
        return app.getCurrentLoadedFile().map(lf -> lf.getPath().getName()).orElse(null);
    }

    /** Runs one of the window's actions and waits until the named file is shown. */
    static void runAndShow(String action, String name) throws Exception {
        ((IAction) field(action)).run();
        waitFor(() -> shown(name));
    }

    static boolean shown(String name) {
        // Besides the name, the file's image must be ready for its current render settings, so a
        // switch counts only once rendering has finished.
        return name.equals(current()) && app.getCurrentLoadedFile().get().isImageReady(app.getCurrentLoadedFile().get().getRenderSettings());
    }

    /** Starts the window the way StackedFitsMain does, with its data folder in the temp folder. */
    @BeforeAll
    static void open() throws Exception {
        System.setProperty("user.home", dir.toString());
        AppConfig.getInstance().init(".stackedfits");
        // watched/sub exists before the window opens, so the recursive watcher registers it at
        // start; the watcher test later moves a file into it.
        Files.createDirectories(dir.resolve("watched/sub"));
        Map<String, String> opts = new HashMap<>(Map.of("stretch", "asinh", "watchDirectory", dir.resolve("watched").toString(),
                "sirilPath", Path.of("../stubs/siril/siril-cli").toAbsolutePath().toString()));
        // The null value is added with put because Map.of rejects null values.
        opts.put("bpm", null);
        // The files load in this order: mono.fits first and cfa.fits last. The navigation tests
        // rely on it.
        app = new StackedFitsApp(List.of(fits("mono.fits", 1, null), fits("rgb.fits", 3, null), fits("cfa.fits", 1, "RGGB")), opts);
        // open then returns at once, and the test thread runs the event loop itself through
        // waitFor.
        app.setBlockOnOpen(false);
        app.open();
        // Ready once all three files are in filesMap and the first one is rendered.
        waitFor(() -> {
            try {
                return ((Map<?, ?>) field("filesMap")).size() == 3 && shown("mono.fits");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void close() {
        // Closes the shared window after the last test.
        app.close();
    }

    /**
     * Runs after the watcher test has added new.fits, so the last file is now new.fits and the one
     * before it cfa.fits.
     */
    @Test
    @Order(9)
    void browsesRendersAndCloses() throws Exception {
        runAndShow("firstFileOperation", "mono.fits");
        runAndShow("nextFileOperation", "rgb.fits");
        LoadedFile rgb = app.getCurrentLoadedFile().get();
        assertEquals(3, rgb.getImageRawData().widthHeightDepth.depth);
        assertTrue(rgb.getRenderOptions().size() > 1, "RGB offers composition and single planes");
        runAndShow("nextFileOperation", "cfa.fits");
        runAndShow("lastFileOperation", "new.fits");
        runAndShow("previousFileOperation", "cfa.fits");
        // each stretch is named in the status row and renders the star's wing (array 63, 51; shown on row 98) anew
        Canvas canvas = (Canvas) field("rasterComposite");
        // wing holds the last pixel read. The left operand of != is read before the assignment, so
        // newWing is true exactly when the pixel at (63, 98) differs from the stored one, and it
        // stores the new value in the same step.
        int[] wing = { -1 };
        BooleanSupplier newWing = () -> {
            try {
                return wing[0] != (wing[0] = ((Image) field(canvas, "image")).getImageData().getPixel(63, 98));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        // Records the pixel drawn with the starting asinh stretch, so each later stretch must
        // change it.
        newWing.getAsBoolean();
        for (StretchType type : List.of(StretchType.LINEAR, StretchType.LINEAR_PERCENTILE_CLIP, StretchType.LOG)) {
            app.switchStretchType(type);
            assertTrue(((Label) field("sequenceInfoLabel")).getText().startsWith("Stretch: " + type.getName()));
            waitFor(newWing);
        }
        ((IAction) field("flipOperation")).run();
        assertTrue(app.getCurrentLoadedFile().get().isFlip());
        runAndShow("firstFileOperation", "mono.fits");
        // The file after mono.fits, rgb.fits, is expected to take its place.
        app.doCloseCurrentFile();
        waitFor(() -> "rgb.fits".equals(current()));
        Label stars = (Label) field("starsStatsInfoLabel");
        // The star statistics must be filled for rgb.fits first, so the empty text after closing
        // all files shows they were cleared.
        waitFor(() -> !stars.getText().isEmpty());
        ((IAction) field("closeAllFilesOperation")).run();
        waitFor(() -> app.getCurrentLoadedFile().isEmpty());
        assertEquals("", stars.getText());
    }

    @Test
    @Order(2)
    void selectsAreaByTwoClicksOnTheCanvas() throws Exception {
        // The action is checked before run, as a pressed toggle button would be.
        IAction select = (IAction) field("selectOperation");
        select.setChecked(true);
        select.run();
        Canvas canvas = (Canvas) field("rasterComposite");
        waitFor(() -> canvas.getClientArea().width > 0);
        // Image pixels (50, 37) and (100, 75) are opposite corners. The area must be wider and
        // taller than 10 and end inside the 200-pixel width.
        click(1, 50, 37);
        click(1, 100, 75);
        Roi roi = app.getSelectedArea();
        assertNotNull(roi);
        assertTrue(roi.width > 10 && roi.height > 10 && roi.leftX + roi.width <= 200, roi.leftX + " " + roi.width);
        ((IAction) field("deselectAction")).run();
        assertNull(app.getSelectedArea());
    }

    /** Picks an item of the Preferred View Type popup, e.g. "RGB Layers", "G". */
    static void choose(String group, String item) throws Exception {
        // Group headers and their items are matched by text, and Selection is sent to the matching
        // item as a click would.
        for (MenuItem header : ((Menu) field("preferredViewTypeMenu")).getItems())
            if (header.getText().equals(group))
                for (MenuItem mi : header.getMenu().getItems())
                    if (mi.getText().equals(item))
                        mi.notifyListeners(SWT.Selection, new Event());
    }

    static ToImageData rendering() {
        return app.getCurrentLoadedFile().get().getCurrentRenderOption().toImageData();
    }

    /** Picks the current file's View Type combo entry that renders with the given class. */
    static void render(Class<? extends ToImageData> type) throws Exception {
        Combo combo = (Combo) field("renderTypeCombo");
        List<ToStackedImageData> options = app.getCurrentLoadedFile().get().getRenderOptions();
        // Waits until the combo has one entry per render option, so combo index i matches
        // options.get(i).
        waitFor(() -> combo.getItemCount() == options.size());
        // If several options match, the last matching index stays selected.
        for (int i = 0; i < options.size(); i++)
            if (type.isInstance(options.get(i).toImageData()))
                combo.select(i);
        // Combo.select sends no event, so the Selection listener is notified by hand.
        combo.notifyListeners(SWT.Selection, new Event());
        waitFor(() -> type.isInstance(rendering()) && shown(current()));
    }

    /**
     * Runs first. The preferred view types chosen here apply to files shown afterwards, so
     * rgb.fits opens on its G plane (layer 1) and cfa.fits as debayered RGB.
     */
    @Test
    @Order(0)
    void viewTypesChooseTheRendering() throws Exception {
        choose("CFA", "Debayer");
        choose("RGB Layers", "G");
        runAndShow("nextFileOperation", "rgb.fits");
        assertTrue(rendering() instanceof LayerToImageData l && l.getLayer() == 1);
        runAndShow("nextFileOperation", "cfa.fits");
        assertInstanceOf(CfaDebayerToRGBData.class, rendering());
        render(CfaDebayerToLuminanceData.class);
        // Restores greyscale and composition and ends on mono.fits, the state the later tests
        // start from.
        choose("CFA", "Greyscale");
        choose("RGB Layers", "RGB Composition");
        runAndShow("firstFileOperation", "mono.fits");
    }

    @Test
    @Order(1)
    @SuppressWarnings("unchecked")
    void filesPanelListsTheFilesAndReordersThem() throws Exception {
        FilesPanel panel = (FilesPanel) field("filesPanel");
        app.showPanel(panel, true);
        Table table = ((MultiRowsTable<?>) field(panel, "multiRowsTable")).getTable();
        List<SessionFile> rows = (List<SessionFile>) field(panel, "sessionFiles");
        // Every row must be a light with 30 s exposure, the EXPTIME that fits() writes.
        waitFor(() -> table.getItemCount() == 3 && rows.stream().allMatch(sf -> sf.getSessionFileType() == SessionFileType.LIGHT && Double.valueOf(30).equals(sf.getCcdExposure())));
        assertEquals(List.of("mono.fits"), rows.stream().filter(SessionFile::isReferenceFile).map(SessionFile::getName).toList());
        // three adjacent light runs alternate their groups
        List<SessionFile> runs = rows.stream().map(sf -> new SessionFile(sf.getLoadedFile())).toList();
        for (SessionFile run : runs) {
            run.setSessionFileType(SessionFileType.LIGHT);
            run.setGroupId(run.getLoadedFile().getUuid());
        }
        GroupSolver.solveGroups(runs);
        assertEquals(List.of(GroupDistinguisher.LIGHT1, GroupDistinguisher.LIGHT2, GroupDistinguisher.LIGHT1), runs.stream().map(SessionFile::getGroupDistinguisher).toList());
        table.setSelection(0);
        // The down arrow moves the selected first row below the second. firstFileOperation then
        // shows rgb.fits, so the window's file order follows the panel. The up arrow on row 1
        // restores mono.fits first.
        button(panel, "\u2193").notifyListeners(SWT.Selection, new Event());
        assertEquals(List.of("rgb.fits", "mono.fits", "cfa.fits"), rows.stream().map(SessionFile::getName).toList());
        runAndShow("firstFileOperation", "rgb.fits");
        table.setSelection(1);
        button(panel, "\u2191").notifyListeners(SWT.Selection, new Event());
        runAndShow("firstFileOperation", "mono.fits");
    }

    @Test
    @Order(3)
    void snrOfTheStarOverTheBackgroundAndTooSmallBackground() throws Exception {
        Shell shell = new Shell();
        // The composite is built on a shell of its own and reads the window's selections through
        // app.
        SnrComposite snr = new SnrComposite(shell, SWT.NONE, app, null);
        StyledText output = (StyledText) field(snr, "outputText");
        // without ROWORDER the rows are shown bottom-up, so array rows 46..54 are screen rows 95..103
        setField("selectedArea", new Roi(56, 95, 9, 9));
        setField("secondarySelectedArea", new Roi(120, 100, 40, 30));
        button(snr, "Calculate").notifyListeners(SWT.Selection, new Event());
        // Mean over the 9 x 9 area around the star: x 56..64, array rows 46..54.
        double signal = 0;
        for (int y = 46; y < 55; y++)
            for (int x = 56; x < 65; x++)
                signal += pixel(0, x, y) / 81.0;
        // the background cycles evenly through 0, 5, 10, 15, 20 above 1000
        double expected = (signal - 1010) / Math.sqrt(50);
        String text = output.getText();
        // The printed SNR may differ from the expected value by 0.2 %.
        assertEquals(expected, Double.parseDouble(text.substring(text.indexOf("SNR: ") + 5).trim()), expected * 2e-3, text);
        // A 1 x 1 background has zero deviation, which must give the error line instead of a
        // number.
        setField("secondarySelectedArea", new Roi(120, 100, 1, 1));
        button(snr, "Calculate").notifyListeners(SWT.Selection, new Event());
        assertTrue(output.getText().endsWith(" - error: Select larger area for background (\u03c3_bg musn't be 0)\n"), output.getText());
        shell.dispose();
        // Clears both selections so later tests start without them.
        setField("selectedArea", null);
        setField("secondarySelectedArea", null);
    }

    /**
     * The merges keep to the given kind. INTERSECTION of H with {b, c} leaves {b} and keeps the
     * cold pixel, SUBTRACT of C removes only cold, and REPLACE of H with {c} gives {c}. Two undos
     * return to {b, cold}.
     */
    @Test
    @Order(11)
    void badPixelMergesAndUndo() throws Exception {
        BadPixel a = new BadPixel('P', 1, 1, 'H'), b = new BadPixel('P', 2, 2, 'H'), c = new BadPixel('P', 3, 3, 'H'), cold = new BadPixel('P', 4, 4, 'C');
        DataHolder holder = new DataHolder(app);
        OperationMerger.getConsumer(MergeOperation.ADD, holder, 'H').accept(Set.of(a, b, cold));
        OperationMerger.getConsumer(MergeOperation.INTERSECTION, holder, 'H').accept(Set.of(b, c));
        assertEquals(Set.of(b, cold), holder.getBadPixels());
        OperationMerger.getConsumer(MergeOperation.SUBTRACT, holder, 'C').accept(Set.of(cold));
        assertEquals(Set.of(b), holder.getBadPixels());
        OperationMerger.getConsumer(MergeOperation.REPLACE, holder, 'H').accept(Set.of(c));
        assertEquals(Set.of(c), holder.getBadPixels());
        holder.undo();
        holder.undo();
        assertEquals(Set.of(b, cold), holder.getBadPixels());
        OperationMerger.getConsumer(MergeOperation.ADD, holder, 'H').accept(Set.of(a));
        assertEquals(Set.of(a, b, cold), holder.getBadPixels());
        // A new operation after undo leaves nothing to redo.
        assertFalse(holder.isRedo());
        // The holder was built on app, so its undo steps enable the window's Undo action.
        assertTrue(((IAction) field("undoOperation")).isEnabled());
        // A kind other than H or C is expected to throw.
        assertThrows(RuntimeException.class, () -> OperationMerger.getConsumer(MergeOperation.SUBTRACT, holder, 'X').accept(Set.of()));
    }

    @Test
    @Order(10)
    void aboutDialogShowsTitleVersionAndTabs() throws Exception {
        IAction about = (IAction) field("aboutOperation");
        String seen = dialogTexts(about::run);
        assertTrue(seen.contains("Stacked Fits Viewer\n") && seen.contains("Version ")
                && seen.contains("Introduction\nBPM Detection\nData Analysis\nSiril\nLicense\n"), seen);
    }

    /** Runs an action that opens a dialog, then closes the dialog and returns the texts it showed. */
    static String dialogTexts(Runnable open) {
        // The first poll is armed before open.run. If the dialog runs its own event loop inside
        // open.run, the timer fires in that loop, collects the texts and closes the dialog, which
        // lets open.run return.
        Display display = Display.getDefault();
        StringBuilder seen = new StringBuilder();
        Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            for (Shell shell : display.getShells())
                if (shell.getData() instanceof Dialog && shell.isVisible()) {
                    texts(shell, seen);
                    shell.close();
                    return;
                }
            // Arms itself again every 100 ms until a visible dialog appears.
            display.timerExec(100, poll[0]);
        };
        display.timerExec(100, poll[0]);
        open.run();
        // Also covers a dialog that opens without blocking open.run.
        waitFor(() -> seen.length() > 0);
        return seen.toString();
    }

    /**
     * Depth-first, one line per label, text, styled text or CLabel and one per tab title; the
     * children of any other composite are still searched.
     */
    static void texts(Composite parent, StringBuilder seen) {
        for (Control c : parent.getChildren()) {
            if (c instanceof Label l)
                seen.append(l.getText()).append('\n');
            else if (c instanceof Text t)
                seen.append(t.getText()).append('\n');
            else if (c instanceof StyledText t)
                seen.append(t.getText()).append('\n');
            else if (c instanceof CLabel l)
                seen.append(l.getText()).append('\n');
            else if (c instanceof TabFolder f)
                for (TabItem item : f.getItems())
                    seen.append(item.getText()).append('\n');
            if (c instanceof Composite inner)
                texts(inner, seen);
        }
    }

    @Test
    @Order(4)
    void statisticsAndHeaderDialogsShowTheFile() throws Exception {
        // mono.fits: 1000 to 1020 in a cycle of five, plus a star of 20000 * 8 pi flux
        String stats = dialogTexts(app::doStats);
        // The background cycle averages 1010 over 200 x 150 = 30000 pixels, and the star adds
        // about 20000 * 8 pi / 30000, close to 16.75 after the short cast truncates. That gives
        // 1026.75. Min 1000 is a cycle zero away from the star, and max 21000 is its peak.
        assertTrue(stats.contains("200 x 150") && stats.contains("Mean:\n1026.75") && stats.contains("Min:\n1000") && stats.contains("Max:\n21000"), stats);
        String header = dialogTexts(app::doFitsHeader);
        assertTrue(header.contains("EXPTIME: 30.0") && header.contains("mono.fits"), header);
    }

    @Test
    @Order(5)
    void starMetricsLabelShowsTheStar() throws Exception {
        Label label = (Label) field("starsStatsInfoLabel");
        waitFor(() -> !label.getText().isEmpty());
        // The label lists HFR, FWHM, roundness and star count separated by "/"; exactly one star
        // must be found.
        String[] hfrFwhmRoundnessCount = label.getText().split("/");
        assertEquals("1", hfrFwhmRoundnessCount[3]);
        // a Gaussian star with sigma 2: FWHM 2.355 sigma, half flux within 1.177 sigma
        assertEquals(4.71, Double.parseDouble(hfrFwhmRoundnessCount[1]), 0.3);
        assertEquals(2.35, Double.parseDouble(hfrFwhmRoundnessCount[0]), 0.3);
    }

    @Test
    @Order(6)
    void fitZoomPanAndReadoutOfThePixelUnderThePointer() throws Exception {
        RasterComposite canvas = (RasterComposite) field("rasterComposite");
        ZoomPan zoomPan = (ZoomPan) field(canvas, "zoomPan");
        ((IAction) field("zoomFitOperation")).run();
        // After fitting, the whole 200-pixel width is on screen; the +1 allows for rounding.
        assertTrue(zoomPan.toScreenX(0) >= 0 && zoomPan.toScreenX(200) <= canvas.getClientArea().width + 1);
        double fitZoom = zoomPan.getZoom();
        // the star's peak, array row 50, is shown bottom-up on row 99
        Event e = new Event();
        // Adding 0.5 aims at the middle of the pixel.
        e.x = (int) zoomPan.toScreenX(60.5);
        e.y = (int) zoomPan.toScreenY(99.5);
        e.count = 1;
        // One wheel step zooms in at the pointer, and the readout names the pixel under it, the
        // peak.
        canvas.notifyListeners(SWT.MouseVerticalWheel, e);
        assertTrue(zoomPan.getZoom() > fitZoom);
        assertEquals("x: 60, y: 99  L: 21000", field(canvas, "readout"));
        // Dragging with button 1 by 20 screen pixels pans. The readout must still name the peak
        // afterwards.
        e.button = 1;
        canvas.notifyListeners(SWT.MouseDown, e);
        e.x += 20;
        canvas.notifyListeners(SWT.MouseMove, e);
        canvas.notifyListeners(SWT.MouseUp, e);
        assertEquals("x: 60, y: 99  L: 21000", field(canvas, "readout"));
        // debayered, the peak is a red site of the RGGB frame
        runAndShow("lastFileOperation", "cfa.fits");
        render(CfaDebayerToRGBData.class);
        e.x = (int) zoomPan.toScreenX(60.5);
        e.y = (int) zoomPan.toScreenY(99.5);
        canvas.notifyListeners(SWT.MouseMove, e);
        // In RGGB the red sites are at even row and even column; the peak at column 60, array row
        // 50 is one, so the readout shows R 21000 and marks the site (R).
        assertTrue(((String) field(canvas, "readout")).matches("x: 60, y: 99  R: 21000 G: \\d+ B: \\d+  \\(R\\)"), (String) field(canvas, "readout"));
        // The layer view puts the CFA file back to greyscale before returning to mono.fits.
        render(LayerToImageData.class);
        runAndShow("firstFileOperation", "mono.fits");
        ((IAction) field("zoomFitOperation")).run();
    }

    @Test
    @Order(7)
    void bpmMapIsLoadedAndDetectionOverTheEntireImageAddsTheStarPeak() throws Exception {
        ToolBadPixelsPanel panel = (ToolBadPixelsPanel) field("toolBadPixelsPanel");
        app.showPanel(panel, true);
        BadPixelsComposite expert = (BadPixelsComposite) field(panel, "expertComposite");
        DetectEntireComposite entire = (DetectEntireComposite) field(expert, "detectEntireComposite");
        // a map file dropped on the window
        app.loadBadPixels(Files.writeString(dir.resolve("map.lst"), "P 5 7 C\n").toString());
        assertEquals(Set.of(new BadPixel('P', 5, 7, 'C')), expert.getBadPixels());
        ((Text) field(entire, "aduText")).setText("20000");
        // The button text must match exactly, trailing spaces included.
        button(entire, "Detect   ").notifyListeners(SWT.Selection, new Event());
        // the detection reads the image as shown, bottom-up: array row 50 is row 99
        waitFor(() -> expert.getBadPixels().equals(Set.of(new BadPixel('P', 5, 7, 'C'), new BadPixel('P', 60, 99, 'H'))));
        expert.clearPoints(false); // else closing the window asks whether to discard them
        // the wizard finished untouched keeps the request's saving
        BPProcessRequest request = new BPProcessRequest();
        request.setSaveToFile(true);
        new BadPixelWizard(request).performFinish();
        assertTrue(request.isSaveToFile());
        // a right click with the points shown where no image coordinate exists changes nothing
        ((Button) field(expert, "showPointsSwitchButton")).setSelection(true);
        // A default PositionData has no image coordinate; the click uses button 3.
        expert.mouseClickEvent(new PositionData(), 3, 0, false);
        ((Button) field(expert, "showPointsSwitchButton")).setSelection(false);
        // Empty because the points were cleared above and the click added nothing.
        assertEquals(Set.of(), expert.getBadPixels());
        // a right click on the canvas marks a pixel after a drawn selection and after a cancelled one
        ((Button) field(expert, "showPointsSwitchButton")).setSelection(true);
        IAction select = (IAction) field("selectOperation");
        select.setChecked(true);
        select.run();
        // Two clicks draw an area and a right click inside it marks (30, 30). A new selection is
        // then started and cancelled by onEscape before the right click at (50, 50).
        click(1, 20, 20);
        click(1, 40, 40);
        click(3, 30, 30);
        select.setChecked(true);
        select.run();
        app.onEscape();
        click(3, 50, 50);
        // Copied before clearPoints empties the live set.
        Set<BadPixel> marked = Set.copyOf(expert.getBadPixels());
        expert.clearPoints(false);
        assertEquals(Set.of(new BadPixel('P', 30, 30, 'H'), new BadPixel('P', 50, 50, 'H')), marked);
        app.showPanel(panel, false);
    }

    /** Presses and releases a mouse button over an image pixel. */
    static void click(int button, int imageX, int imageY) throws Exception {
        Canvas canvas = (Canvas) field("rasterComposite");
        ZoomPan zoomPan = (ZoomPan) field(canvas, "zoomPan");
        Event e = new Event();
        e.button = button;
        // Adding 0.5 aims at the middle of the image pixel; the same event serves as press and
        // release.
        e.x = (int) zoomPan.toScreenX(imageX + 0.5);
        e.y = (int) zoomPan.toScreenY(imageY + 0.5);
        canvas.notifyListeners(SWT.MouseDown, e);
        canvas.notifyListeners(SWT.MouseUp, e);
    }

    @Test
    @Order(8)
    void watchedFolderOpensNewFilesInSubfolders() throws Exception {
        assertTrue(app.isWatcher());
        // The frame is written outside the watched folder and then moved into its sub-folder, so
        // it appears there only after it is fully written. The sub-folder is watched because it
        // was registered at start.
        Files.move(Path.of(fits("new.fits", 1, null)), dir.resolve("watched/sub/new.fits"));
        waitFor(() -> shown("new.fits"));
    }

    @Test
    @Order(12)
    void sirilAutostretchAndDebayerOpenTheirResults() throws Exception {
        // cfa.fits was closed in the browsing test and is loaded again from the temp folder.
        app.loadImages(List.of(dir.resolve("cfa.fits").toString()));
        waitFor(() -> shown("cfa.fits"));
        // Each external operation must open its result as a new file; the debayered one is a
        // three-plane cube.
        runAndShow("autostretchOperation", "cfa_autostretch.fit");
        runAndShow("firstFileOperation", "cfa.fits");
        runAndShow("debayerOperation", "debayer_cfa.fit");
        assertEquals(3, app.getCurrentLoadedFile().get().getImageRawData().widthHeightDepth.depth);
    }

    @Test
    @Order(13)
    void indiExposureIsDownloadedNamedAndOpened() throws Exception {
        ((IAction) field("closeAllFilesOperation")).run();
        waitFor(() -> app.getCurrentLoadedFile().isEmpty());
        int port;
        // Binding to port 0 picks a free port, which is released again for the server process.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The server runs as a single Java source file in a separate JVM. Its first output line
        // must say it is listening before the panel connects.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "../stubs/indi-server/IndiServerStub.java", "" + port).redirectErrorStream(true).start();
        try {
            assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().contains("listening"));
            IndiControlPanel panel = (IndiControlPanel) field("indiControlPanel");
            panel.setDownloadDir(Files.createDirectories(dir.resolve("indi")).toString());
            Button download = (Button) field(panel, "downloadButton");
            // Download is turned on before connecting, so received images are saved to the indi
            // folder.
            download.setSelection(true);
            download.notifyListeners(SWT.Selection, new Event());
            ((Text) field(panel, "hostText")).setText("127.0.0.1:" + port);
            ((Button) field(panel, "connectButton")).notifyListeners(SWT.Selection, new Event());
            IndiClient client = (IndiClient) field(panel, "indiClient");
            Set<?> blobs = (Set<?>) field(client, "enabledBlobDeviceNames");
            // Waits until the client has enabled image transfer for some device; only then are
            // connect and a 0.1 s exposure sent.
            waitFor(() -> !blobs.isEmpty());
            client.send("<newSwitchVector device=\"CCD Simulator\" name=\"CONNECTION\"><oneSwitch name=\"CONNECT\">On</oneSwitch></newSwitchVector>");
            client.send("<newNumberVector device=\"CCD Simulator\" name=\"CCD_EXPOSURE\"><oneNumber name=\"CCD_EXPOSURE_VALUE\">0.1</oneNumber></newNumberVector>");
            waitFor(() -> current() != null && shown(current()));
            // The name must follow CCD1_<word>_0001.fits, and the file must exist in the download
            // folder.
            assertTrue(current().matches("CCD1_\\w+_0001\\.fits"), current());
            assertTrue(Files.isRegularFile(dir.resolve("indi").resolve(current())));
        } finally {
            server.destroy();
        }
    }

    @Test
    @Order(14)
    void indiBlobOfAWrongSizeIsReportedAndStillWritten() throws Exception {
        IndiControlPanel panel = (IndiControlPanel) field("indiControlPanel");
        // the exposure downloaded before, sent again with a size that does not match its bytes
        String fits = Base64.getEncoder().encodeToString(Files.readAllBytes(dir.resolve("indi").resolve(current())));
        // The declared size 1 does not match the decoded bytes.
        Object blob = new IndiXmlParser().parse("<setBLOBVector device='CCD Simulator' name='CCD1'><oneBLOB name='CCD1' size='1' format='.fits'>" + fits + "</oneBLOB></setBLOBVector>");
        // The message is delivered on another thread, as from the network, and joined before
        // waiting on the window.
        Thread network = new Thread(() -> panel.onMessageReceived(blob));
        network.start();
        network.join();
        // The next counter, _0002, must still be written and shown, and the status row must report
        // the failed download.
        waitFor(() -> current() != null && current().endsWith("_0002.fits") && shown(current()));
        assertTrue(Files.isRegularFile(dir.resolve("indi").resolve(current())));
        StringBuilder status = new StringBuilder();
        texts(app.getShell(), status);
        assertTrue(status.toString().contains("Fit download failed\n"), status.toString());
    }

    @Test
    @Order(15)
    void imageLabFitsItsImageToTheViewAndCentresIt() throws Exception {
        ImageLab lab = new ImageLab(new ImageData(64, 48, 8, new PaletteData(0xFF, 0xFF, 0xFF)));
        lab.setBlockOnOpen(false);
        lab.open();
        RasterComposite canvas = (RasterComposite) field(lab, "rasterComposite");
        ZoomPan zoomPan = (ZoomPan) field(canvas, "zoomPan");
        Rectangle area = canvas.getClientArea();
        // Fit zoom is the smaller of the two ratios, so the 64 x 48 image fits both ways. Its
        // centre (32, 24) must land on the middle of the canvas.
        assertEquals(Math.min(area.width / 64.0, area.height / 48.0), zoomPan.getZoom(), 1e-9);
        assertEquals(area.width / 2.0, zoomPan.toScreenX(32), 1e-9);
        assertEquals(area.height / 2.0, zoomPan.toScreenY(24), 1e-9);
        lab.close();
    }

    @Test
    @Order(16)
    void imageCacheServesTheDisplayThreadWhileAnotherThreadCreatesTheSameImage() throws Exception {
        RasterImageCache cache = RasterImageCache.getInstance();
        CountDownLatch creating = new CountDownLatch(1);
        // creator starts building "same" and counts down, so the second get below asks for the
        // same key while that build may still run.
        Thread creator = new Thread(() -> cache.get("same", () -> {
            creating.countDown();
            return new ImageData(4, 4, 8, new PaletteData(0xFF, 0xFF, 0xFF));
        }));
        creator.start();
        creating.await();
        Thread display = Thread.currentThread();
        // If the test thread's get has not returned within 5 seconds, guard interrupts it; guard
        // is itself interrupted once get returns.
        Thread guard = new Thread(() -> {
            try {
                Thread.sleep(5000);
                display.interrupt();
            } catch (InterruptedException e) {
            }
        });
        guard.start();
        // The test thread must get an image.
        assertNotNull(cache.get("same", () -> new ImageData(4, 4, 8, new PaletteData(0xFF, 0xFF, 0xFF))));
        guard.interrupt();
        waitFor(() -> !creator.isAlive());
    }

    @Test
    @Order(17)
    void buttonsFreeTheirFontsAndCursorWithTheirShell() throws Exception {
        Shell shell = new Shell();
        PushSegmentButtonComposite push = new PushSegmentButtonComposite(shell, SWT.NONE, "Push");
        SimpleButtonComposite simple = new SimpleButtonComposite(shell, SWT.NONE, "Simple");
        // Disposing the shell must also dispose the fonts and cursor the button composites
        // created.
        shell.dispose();
        assertTrue(((Font) field(push, "boldFont")).isDisposed() && ((Cursor) field(push, "handCursor")).isDisposed());
        assertTrue(((Font) field(simple, "boldFont")).isDisposed() && ((Font) field(simple, "normalFont")).isDisposed());
    }
}
