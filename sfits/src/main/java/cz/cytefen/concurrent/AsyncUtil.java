/*
 * Waits for a future and hands back its value; the cause of a failed task is rethrown as it is
 * when it is unchecked, and an interrupt keeps the thread's interrupt flag.
 */
package cz.cytefen.concurrent;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AsyncUtil {
	public static <T> T asyncGet(Future<T> future) throws Exception {
		try {
			return future.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw e;
		} catch (ExecutionException e) {
			if (e.getCause() instanceof Exception cause) {
				throw cause;
			}
			throw e;
		}
	}
}
