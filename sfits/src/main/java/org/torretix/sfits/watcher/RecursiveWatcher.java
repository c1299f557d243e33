/*
 * Watches a directory (and, when recursive, every sub-directory, also those created later) and
 * hands each newly created file to a consumer. processEvents runs until stop is called.
 */
package org.torretix.sfits.watcher;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecursiveWatcher {
	private static final Logger LOGGER = LoggerFactory.getLogger(RecursiveWatcher.class);
	private final WatchService watchService;
	/**
	 * Maps each registered key to the directory it watches, because an event names the new entry
	 * only relative to that directory.
	 */
	private final Map<WatchKey, Path> keys = new ConcurrentHashMap<>();
	private final boolean recursive;
	private final Consumer<Path> newFileConsumer;

	/**
	 * If registering fails, the watch service is closed before the exception is rethrown, so a
	 * watcher that was never built does not keep it open.
	 */
	public RecursiveWatcher(Path dir, boolean recursive, Consumer<Path> newFileConsumer) throws IOException {
		this.recursive = recursive;
		this.newFileConsumer = newFileConsumer;
		this.watchService = FileSystems.getDefault().newWatchService();
		try {
			register(dir);
		} catch (IOException e) {
			watchService.close();
			throw e;
		}
	}

	/**
	 * Without recursion only dir itself is registered. Otherwise every directory in its tree, dir
	 * included, gets its own key. Only creation events are requested in both cases.
	 */
	private void register(Path dir) throws IOException {
		if (!recursive) {
			keys.put(dir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE), dir);
			return;
		}
		Files.walkFileTree(dir, new SimpleFileVisitor<>() {
			@Override
			public FileVisitResult preVisitDirectory(Path subDir, BasicFileAttributes attrs) throws IOException {
				keys.put(subDir.register(watchService, StandardWatchEventKinds.ENTRY_CREATE), subDir);
				return FileVisitResult.CONTINUE;
			}
		});
	}

	public void processEvents() {
		while (true) {
			WatchKey key;
			try {
				// take blocks until some key has events. stop closes the service, which ends the
				// loop through ClosedWatchServiceException; an interrupt ends it too.
				key = watchService.take();
			} catch (InterruptedException | ClosedWatchServiceException e) {
				return;
			}
			Path dir = keys.get(key);
			for (WatchEvent<?> event : key.pollEvents()) {
				// Events of a key missing from the map are dropped, but the key is still reset
				// below.
				if (dir == null || event.kind() != StandardWatchEventKinds.ENTRY_CREATE) {
					continue;
				}
				// The context is the bare name of the new entry; resolving it against the key's
				// directory gives its full path.
				Path child = dir.resolve((Path) event.context());
				// A new directory is never handed on itself. In recursive mode its tree is
				// registered and walked, and without recursion it is ignored.
				if (Files.isDirectory(child)) {
					if (recursive) {
						try {
							register(child);
							// Files written before the new folder was registered are handed on too.
							try (var files = Files.walk(child)) {
								files.filter(Files::isRegularFile).forEach(newFileConsumer);
							}
						} catch (IOException e) {
							LOGGER.warn("Unable to watch " + child, e);
						}
					}
				} else {
					newFileConsumer.accept(child);
				}
			}
			// reset makes the key report again. When it returns false the directory can no longer
			// be watched, for example after it was deleted, so its map entry is dropped.
			if (!key.reset()) {
				keys.remove(key);
			}
		}
	}

	public void stop() {
		try {
			watchService.close();
		} catch (IOException e) {
			LOGGER.warn("Unable to close watcher", e);
		}
	}
}
