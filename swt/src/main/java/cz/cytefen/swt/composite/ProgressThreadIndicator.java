/*
 * Tracks running threads on one animated indicator, keyed by Thread, and keeps the spinner running
 * while at least one thread is registered. A click on the indicator opens a popup menu listing the
 * tasks in start order. Interruptable entries read "Stop <label>" and interrupt their thread when
 * chosen; the others are shown disabled. The click callback is installed with the first task and
 * removed together with the tooltip when the last task stops, and task changes and menu building
 * synchronize on this object so the map stays fixed while the menu is filled.
 */
package cz.cytefen.swt.composite;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class ProgressThreadIndicator {
    record ThreadWithLabel(Thread thread, String label, boolean interruptable) {
    }

    private final Map<Thread, ThreadWithLabel> tasks = new LinkedHashMap<>();
    private final AnimatedIndicator indicator;

    public ProgressThreadIndicator(AnimatedIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * Starts a task: shows the spinner with a tooltip. Interruptable tasks can be interrupted from the click menu.
     */
    public synchronized void startTask(Thread thread, String taskLabel, boolean interruptable) {
        // Registering the same thread again replaces its label and flag but keeps its position.
        tasks.put(thread, new ThreadWithLabel(thread, taskLabel, interruptable));

        if (!indicator.isRunning()) {
            indicator.setOnClickCallback(this::onClick);
            indicator.start();
            indicator.setTooltip(taskLabel);
        }
    }

    /**
     * Stops a task: removes tooltip line and stops spinner if no more tasks.
     */
    public synchronized void stopTask(Thread thread) {
        tasks.remove(thread);

        if (tasks.isEmpty()) {
            indicator.stop();
            indicator.setTooltip(null);
            indicator.setOnClickCallback(null);
        } else {
            // update tooltip to another task label
            Map.Entry<Thread, ThreadWithLabel> first = tasks.entrySet().iterator().next();
            indicator.setTooltip(first.getValue().label());
        }
    }

    /**
     * Creates SWT widgets, so it runs on the UI thread; it does nothing if the indicator is gone.
     */
    private void onClick(MouseEvent mouseEvent) {
        if (indicator == null || indicator.isDisposed()) {
            return;
        }

        Menu menu = new Menu(indicator.getShell(), SWT.POP_UP);

        synchronized (this) {
            for (Map.Entry<Thread, ThreadWithLabel> e : tasks.entrySet()) {
                ThreadWithLabel threadWithLabel = e.getValue();
                MenuItem item = new MenuItem(menu, SWT.NONE);
                String label = threadWithLabel.interruptable ? "Stop " + threadWithLabel.label : threadWithLabel.label;
                item.setText(label);
                if (!threadWithLabel.interruptable) {
                    item.setEnabled(false);
                }
                item.setData("threadWithLabel", threadWithLabel);
                // Captures this item's record, so choosing the entry interrupts that thread even
                // if its task was stopped meanwhile; interrupt only sets the thread's flag and the
                // thread decides how to react.
                item.addListener(SWT.Selection, ev -> {
                    if (threadWithLabel != null) {
                        threadWithLabel.thread.interrupt();
                    }
                });
            }
        }

        // Reached when no tasks remain, so an empty menu is never shown.
        if (menu.getItemCount() == 0) {
            menu.dispose();
            return;
        }

        // Position the menu near the click
        Point p = indicator.toDisplay(mouseEvent.x, mouseEvent.y);
        menu.setLocation(p.x, p.y);
        menu.setVisible(true);

        // Dispose the menu once it is hidden
        menu.addListener(SWT.Hide, e -> {
            // schedule disposal to ensure selection processed first
            Display display = menu.getDisplay();
            display.asyncExec(() -> {
                if (!menu.isDisposed()) {
                    menu.dispose();
                }
            });
        });

    }
}
