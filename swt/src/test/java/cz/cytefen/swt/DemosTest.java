/*
 * Smoke tests for the demo windows and several composites, run against a real X display. Each test
 * hands a main method to runDemo, which starts it on a new thread that becomes the SWT UI thread.
 * checkOpenShell polls from the test thread until that thread's Display exists and its first shell
 * is visible, then runs the check inside syncExec and disposes the shell. Disposing the shell lets
 * the main's event loop end, after which runDemo joins the thread and fails on any exception left
 * uncaught there.
 */
package cz.cytefen.swt;

import static org.junit.jupiter.api.Assertions.*;

import cz.cytefen.swt.composite.AnimatedIndicator;
import cz.cytefen.swt.composite.EntityTableDialog;
import cz.cytefen.swt.composite.FileTableComposite;
import cz.cytefen.swt.labeler.SkipOverlapLabeler;
import cz.cytefen.swt.table.MultiRowsTableDemo;
import cz.cytefen.swt.util.OpenUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Needs an X display: run under xvfb-run; without DISPLAY the tests are skipped. */
class DemosTest {

    @BeforeAll
    static void needsDisplay() {
        // Runs once before any test, so no test creates a Display when no X display is set.
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no X display (run under xvfb-run)");
    }

    /** Runs the demo's main on its own UI thread, checks its open shell there, then closes it. */
    private static void runDemo(Consumer<String[]> main, Consumer<Shell> check) throws Exception {
        // One-element array, so the handler, which runs on the UI thread, can hand the demo's
        // uncaught exception back to the test thread.
        Throwable[] failure = new Throwable[1];
        // SWT binds a Display to the thread that creates it, so the main runs on its own thread
        // for findDisplay and syncExec to reach it.
        Thread ui = new Thread(() -> main.accept(new String[0]));
        ui.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        ui.start();
        try {
            checkOpenShell(ui, check);
        } finally {
            // Joined in finally, so even after a failed check the test waits up to 10 s for the
            // demo's thread to end.
            ui.join(10000);
        }
        // Checked only after the join, so an exception thrown while the demo shuts down is also
        // reported.
        if (failure[0] != null)
            fail(failure[0]);
        // join returns after 10 s even if the thread still runs; this catches a demo whose event
        // loop never exits.
        assertFalse(ui.isAlive(), "demo did not end after its window closed");
    }

    private static void checkOpenShell(Thread ui, Consumer<Shell> check) throws Exception {
        Display display = null;
        boolean checked = false;
        // Polls every 200 ms for at most 100 rounds, about 20 s, and stops early once the check
        // ran or the UI thread ended, e.g. from an exception in main.
        for (int i = 0; i < 100 && !checked && ui.isAlive(); i++) {
            Thread.sleep(200);
            if (display == null) {
                // the display is found while its constructor still runs: give it time to finish
                display = Display.findDisplay(ui);
                continue;
            }
            boolean[] done = new boolean[1];
            // syncExec runs the check on the UI thread, as SWT requires for widget access, and
            // blocks until it finishes, so done is read only after the check ran.
            display.syncExec(() -> {
                Display d = Display.getCurrent();
                // The window counts as open only once the first shell is visible; until then the
                // round returns without setting done and the loop tries again.
                if (d.getShells().length == 0 || !d.getShells()[0].isVisible())
                    return;
                Shell shell = d.getShells()[0];
                try {
                    check.accept(shell);
                } finally {
                    // Disposed even when the check fails, so a main that loops until its shell is
                    // disposed, like emptyShell, can end.
                    shell.dispose();
                }
                // Set only after a check that returned normally.
                done[0] = true;
            });
            checked = done[0];
        }
        assertTrue(checked, "demo window did not open");
    }

    /** A main that only opens an empty window for checks that build their own widgets; a failed check still disposes the display. */
    private static void emptyShell(String[] args) {
        Display display = new Display();
        try {
            Shell shell = new Shell(display);
            shell.open();
            // Loops until checkOpenShell disposes this shell; display.sleep parks the thread while
            // no events are queued.
            while (!shell.isDisposed())
                if (!display.readAndDispatch())
                    display.sleep();
        } finally {
            display.dispose();
        }
    }

    private static void dispatchUntil(Display display, BooleanSupplier done, long millis) {
        // A deadline, not an assertion: it returns when done holds or after millis, and callers
        // assert afterwards.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end)
            if (!display.readAndDispatch())
                LockSupport.parkNanos(5_000_000);
    }

    /**
     * Depth-first in child order, so get(0) is the first match in the tree; a matching Composite
     * comes before its own children.
     */
    private static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Control c : parent.getChildren()) {
            if (type.isInstance(c))
                found.add(type.cast(c));
            if (c instanceof Composite comp)
                found.addAll(find(comp, type));
        }
        return found;
    }

    @Test
    void multiRowsTableDemoShowsItsRows() throws Exception {
        runDemo(MultiRowsTableDemo::main, shell -> {
            Table table = find(shell, Table.class).get(0);
            // The demo's table is expected to hold five items, and item 0's data, through
            // String.valueOf, must equal the expected row string.
            assertEquals(5, table.getItemCount());
            assertEquals("1: Jan Novák", String.valueOf(table.getItem(0).getData()));
        });
    }

    @Test
    void fileTableCompositeShowsImageButtons() throws Exception {
        runDemo(FileTableComposite::main, shell -> {
            List<Button> buttons = find(shell, Button.class);
            // Buttons are found in tree order and compared by tooltip, so this also fixes their
            // order.
            assertEquals(List.of("Add", "Remove", "Move Up", "Move Down"), buttons.stream().map(Button::getToolTipText).toList());
            buttons.forEach(b -> assertNotNull(b.getImage()));
        });
    }

    @Test
    void animatedIndicatorAnimates() throws Exception {
        runDemo(AnimatedIndicator::main, shell -> {
            Label label = find(shell, Label.class).get(0);
            Display display = shell.getDisplay();
            long end = System.currentTimeMillis() + 3000;
            // Dispatches for up to 3 s until the indicator shows a frame on its label.
            while (label.getImage() == null && System.currentTimeMillis() < end)
                if (!display.readAndDispatch())
                    display.sleep();
            assertNotNull(label.getImage());
            // stopped and left to clear its frame before the window closes, so its thread never outlives the display
            find(shell, AnimatedIndicator.class).get(0).stop();
            // After stop, the label must lose its image within 500 ms.
            end = System.currentTimeMillis() + 500;
            while (label.getImage() != null && System.currentTimeMillis() < end)
                if (!display.readAndDispatch())
                    display.sleep();
            assertNull(label.getImage());
        });
    }

    @Test
    void animatedIndicatorTakesNewFramesWhileRunningAndFreesThemWithItsParent() throws Exception {
        runDemo(DemosTest::emptyShell, shell -> {
            Display display = shell.getDisplay();
            Composite parent = new Composite(shell, SWT.NONE);
            AnimatedIndicator indicator = new AnimatedIndicator(parent, SWT.NONE);
            Label label = find(indicator, Label.class).get(0);
            // Distinct 2x2 images, compared by identity, so the test knows exactly which frame the
            // label shows.
            Image[] three = {new Image(display, 2, 2), new Image(display, 2, 2), new Image(display, 2, 2)};
            Image[] one = {new Image(display, 2, 2)};
            indicator.setFrames(three);
            indicator.setFrameDelay(50);
            indicator.start();
            dispatchUntil(display, () -> label.getImage() == three[0], 2000);
            // meanwhile the second frame is queued and the loop's index moves past the new frames' end
            LockSupport.parkNanos(75_000_000);
            indicator.setFrames(one);
            // Waits up to 2 s for the single new frame; the position left from the three-frame run
            // must not block it.
            dispatchUntil(display, () -> label.getImage() == one[0], 2000);
            assertSame(one[0], label.getImage());
            indicator.stop();
            dispatchUntil(display, () -> label.getImage() == null, 500);
            // Only the parent is disposed, not the indicator or the images; the assertion expects
            // the indicator to free its frames with it.
            parent.dispose();
            assertTrue(one[0].isDisposed(), "frames are freed when the parent is disposed");
        });
    }

    @Test
    void fileTableCompositeReportsRowsMovedOutToItsRemovedListener() throws Exception {
        // DNDEvent is not public, so reflection builds one; its detail set to DROP_MOVE makes the
        // faked DragEnd a move.
        Constructor<?> dndEvent = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
        dndEvent.setAccessible(true);
        Event dragEnd = (Event) dndEvent.newInstance();
        dragEnd.detail = DND.DROP_MOVE;
        runDemo(DemosTest::emptyShell, shell -> {
            FileTableComposite files = new FileTableComposite(shell, SWT.NONE);
            files.setFiles(List.of("/d/a.fits", "/d/b.fits"));
            List<String> removed = new ArrayList<>();
            files.setFilesRemovedListener(removed::addAll);
            Table table = find(files, Table.class).get(0);
            table.setSelection(0);
            ((DragSource) table.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragEnd, dragEnd);
            assertEquals(List.of("/d/a.fits"), removed);
            // The listener gets only the selected row's path, while the composite's own list still
            // holds both paths.
            assertEquals(List.of("/d/a.fits", "/d/b.fits"), files.getFiles());
        });
    }

    @Test
    void entityTableDialogKeepsItsMenuAndSelectFollowsTheSelection() throws Exception {
        runDemo(DemosTest::emptyShell, shell -> {
            List<String> rows = new ArrayList<>(List.of("a", "b"));
            List<String> deleted = new ArrayList<>();
            EntityTableDialog<String> dialog = new EntityTableDialog<>(shell, rows, s -> new String[] {s}, 1);
            dialog.setDeleteConsumer(deleted::add);
            // create builds the shell and widgets without open's blocking loop, so the test drives
            // them directly.
            dialog.create();
            Table table = find(dialog.getShell(), Table.class).get(0);
            Button select = find(dialog.getShell(), Button.class).stream().filter(b -> "Select".equals(b.getText())).findFirst().get();
            table.setSelection(0);
            // setSelection sends no event, so Selection is fired by hand for the dialog to update
            // Select.
            table.notifyListeners(SWT.Selection, new Event());
            assertTrue(select.getEnabled());
            // the menu is opened and closed once before the row is deleted through it
            table.getMenu().notifyListeners(SWT.Hide, new Event());
            // Drains all pending events, so whatever Hide triggered runs before the menu item is
            // chosen.
            while (shell.getDisplay().readAndDispatch()) {
            }
            table.getMenu().getItem(0).notifyListeners(SWT.Selection, new Event());
            assertEquals(List.of("b"), rows);
            assertEquals(List.of("a"), deleted);
            assertFalse(select.getEnabled(), "Select stays disabled with no row selected");
            // Closed here because create started no event loop of its own; the empty shell is
            // disposed afterwards.
            dialog.close();
        });
    }

    @Test
    void checkSuffixKeepsAPathSavedUnderAWildcardFilter() throws Exception {
        runDemo(DemosTest::emptyShell, shell -> {
            FileDialog fd = new FileDialog(shell, SWT.SAVE);
            // Index 0 is the *.fits filter, index 1 the *.* wildcard.
            fd.setFilterExtensions(new String[] {"*.fits", "*.*"});
            fd.setFilterIndex(1);
            // Under *.* the path comes back unchanged; under *.fits the suffix is added, so
            // /d/light becomes /d/light.fits.
            assertEquals("/d/light", OpenUtil.checkSuffix(fd, "/d/light", shell));
            fd.setFilterIndex(0);
            assertEquals("/d/light.fits", OpenUtil.checkSuffix(fd, "/d/light", shell));
        });
    }

    @Test
    void skipOverlapLabelerSkipsOverlappingLabels() throws Exception {
        runDemo(DemosTest::emptyShell, shell -> {
            Image image = new Image(shell.getDisplay(), 200, 100);
            GC gc = new GC(image);
            try {
                // Offsets come from the font's real extent: with an extent of 30x14 the second
                // label starts at x 25, inside the first one's 10..40, and the third at x 40.
                Point extent = gc.textExtent("label");
                SkipOverlapLabeler skip = new SkipOverlapLabeler();
                assertTrue(skip.drawLabel(gc, "label", 10, 10, true));
                assertFalse(skip.drawLabel(gc, "label", 10 + extent.x / 2, 10, true), "overlapping label is skipped");
                assertTrue(skip.drawLabel(gc, "label", 10 + extent.x, 10, false), "label sharing only an edge is drawn");
                assertTrue(skip.drawLabel(gc, "label", 10 + extent.x / 2, 10 + extent.y, true), "skipped label blocks nothing");
            } finally {
                gc.dispose();
                image.dispose();
            }
        });
    }
}
