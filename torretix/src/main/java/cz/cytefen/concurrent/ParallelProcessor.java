/*
 * Splits the index range [0, total) into one contiguous part per available processor and runs the
 * parts in parallel, returning when all are done. A RuntimeException thrown by a part is rethrown
 * to the caller.
 */
package cz.cytefen.concurrent;

import java.util.stream.IntStream;

public class ParallelProcessor {

    /**
     * Work on the half-open index range [from, toExc).
     */
    @FunctionalInterface
    public interface RangeTask {
        void process(int from, int toExc);
    }

    /**
     * total 10 on 4 processors gives [0,2), [2,5), [5,7), [7,10); total 0 runs one empty part.
     */
    public static void process(int total, RangeTask task) {
        int parts = Math.max(1, Math.min(Runtime.getRuntime().availableProcessors(), total));
        IntStream.range(0, parts).parallel().forEach(p ->
                task.process((int) ((long) total * p / parts), (int) ((long) total * (p + 1) / parts)));
    }
}
