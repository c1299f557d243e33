/*
 * Lets several keyed tasks share one animated indicator: the spinner starts with the first task
 * and stops when the last key is removed. Tasks keep their start order, so after a stop the
 * tooltip shows the label of the earliest task still registered. Both methods synchronize on this
 * object.
 */
package cz.cytefen.swt.composite;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProgressIndicator {
    private final Map<String, String> tasks = new LinkedHashMap<>();
    private final AnimatedIndicator indicator;

    public ProgressIndicator(AnimatedIndicator indicator) {
        this.indicator = indicator;
    }

    /**
     * Starts a task: shows the spinner with a tooltip.
     */
    public synchronized void startTask(String taskKey, String taskLabel) {
        // Reusing a key replaces its label but keeps its place; the tooltip changes only if the
        // spinner was idle.
        tasks.put(taskKey, taskLabel);

        if (!indicator.isRunning()) {
            indicator.start();
            indicator.setTooltip(taskLabel);
        }
    }

    /**
     * Stops a task: removes tooltip line and stops spinner if no more tasks.
     */
    public synchronized void stopTask(String taskKey) {
        tasks.remove(taskKey);

        if (tasks.isEmpty()) {
            indicator.stop();
        } else {
            // update tooltip to another task label
            Map.Entry<String, String> first = tasks.entrySet().iterator().next();
            indicator.setTooltip(first.getValue());
        }
    }
}
