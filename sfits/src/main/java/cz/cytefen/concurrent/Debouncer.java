/*
 * Runs only the last task added within a quiet period: each addTask replaces a pending task and
 * restarts the delay, on one named daemon thread.
 */
package cz.cytefen.concurrent;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Debouncer {
	private final int delayMs;
	private final ScheduledExecutorService scheduler;
	private ScheduledFuture<?> pending;

	public Debouncer(int delayMs, String name) {
		this.delayMs = delayMs;
		this.scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		});
	}

	public synchronized void addTask(Runnable task) {
		if (pending != null) {
			pending.cancel(false);
		}
		pending = scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS);
	}

	public void shutdown() {
		scheduler.shutdownNow();
	}
}
