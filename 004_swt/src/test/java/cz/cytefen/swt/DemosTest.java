package cz.cytefen.swt;

import static org.junit.jupiter.api.Assertions.*;

import cz.cytefen.swt.composite.AnimatedIndicator;
import cz.cytefen.swt.composite.FileTableComposite;
import cz.cytefen.swt.labeler.SkipOverlapLabeler;
import cz.cytefen.swt.table.MultiRowsTableDemo;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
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
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no X display (run under xvfb-run)");
    }

    /** Runs the demo's main on its own UI thread, checks its open shell there, then closes it. */
    private static void runDemo(Consumer<String[]> main, Consumer<Shell> check) throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread ui = new Thread(() -> main.accept(new String[0]));
        ui.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
        ui.start();
        try {
            checkOpenShell(ui, check);
        } finally {
            ui.join(10000);
        }
        if (failure[0] != null)
            fail(failure[0]);
        assertFalse(ui.isAlive(), "demo did not end after its window closed");
    }

    private static void checkOpenShell(Thread ui, Consumer<Shell> check) throws Exception {
        Display display = null;
        boolean checked = false;
        for (int i = 0; i < 100 && !checked && ui.isAlive(); i++) {
            Thread.sleep(200);
            if (display == null) {
                // the display is found while its constructor still runs: give it time to finish
                display = Display.findDisplay(ui);
                continue;
            }
            boolean[] done = new boolean[1];
            display.syncExec(() -> {
                Display d = Display.getCurrent();
                if (d.getShells().length == 0 || !d.getShells()[0].isVisible())
                    return;
                Shell shell = d.getShells()[0];
                try {
                    check.accept(shell);
                } finally {
                    shell.dispose();
                }
                done[0] = true;
            });
            checked = done[0];
        }
        assertTrue(checked, "demo window did not open");
    }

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
            assertEquals(5, table.getItemCount());
            assertEquals("1: Jan Novák", String.valueOf(table.getItem(0).getData()));
        });
    }

    @Test
    void fileTableCompositeShowsImageButtons() throws Exception {
        runDemo(FileTableComposite::main, shell -> {
            List<Button> buttons = find(shell, Button.class);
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
            while (label.getImage() == null && System.currentTimeMillis() < end)
                if (!display.readAndDispatch())
                    display.sleep();
            assertNotNull(label.getImage());
            // stopped and left to clear its frame before the window closes, so its thread never outlives the display
            find(shell, AnimatedIndicator.class).get(0).stop();
            end = System.currentTimeMillis() + 500;
            while (label.getImage() != null && System.currentTimeMillis() < end)
                if (!display.readAndDispatch())
                    display.sleep();
            assertNull(label.getImage());
        });
    }

    @Test
    void skipOverlapLabelerSkipsOverlappingLabels() throws Exception {
        runDemo(args -> {
            Display display = new Display();
            Shell shell = new Shell(display);
            shell.open();
            while (!shell.isDisposed())
                if (!display.readAndDispatch())
                    display.sleep();
            display.dispose();
        }, shell -> {
            Image image = new Image(shell.getDisplay(), 200, 100);
            GC gc = new GC(image);
            try {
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
