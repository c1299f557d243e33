/*
 * Holds a process-wide cache of SWT Images keyed by string. The cache is bounded by an entry count
 * and, optionally, by an estimated byte total, and evicts least-recently-used entries first.
 * Concurrent misses for one key share a single FutureTask registered in inFlight, and the Image
 * itself is always built on the display thread. Evicted or cleared images are disposed only when
 * no longer cached, borrowed through acquire/release, or set as the displayed image. init must run
 * once before getInstance.
 */
package org.torretix.sfits.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public final class RasterImageCache {
	/**
	 * Set once by init; volatile so getInstance sees it without locking.
	 */
	private static volatile RasterImageCache INSTANCE;
	private final Display display;
	/** Max number of cached images; when size > maxSize, LRU is evicted. */
	private volatile int maxSize;
	/**
	 * Zero or negative disables the byte limit.
	 */
	private volatile long maxBytes = -1;
	/**
	 * Guards cache, sizes, borrowed and displayedImage. The disposal check uses the same lock, so
	 * it sees a consistent state.
	 */
	private final Object lock = new Object();
	/**
	 * Tasks for images currently being created, one per key.
	 */
	private final ConcurrentHashMap<String, FutureTask<Image>> inFlight = new ConcurrentHashMap<>();
	/**
	 * With access order true, each get moves the key to the end, so iteration starts at the least
	 * recently used entry.
	 */
	private final LinkedHashMap<String, Image> cache;
	/**
	 * Estimated bytes per cached key, summed in currentBytes.
	 */
	private final Map<String, Long> sizes = new HashMap<>();
	/**
	 * Borrow counts from acquire; identity keys keep distinct Image objects apart.
	 */
	private final Map<Image, Integer> borrowed = new IdentityHashMap<>();
	private Image displayedImage;
	private volatile long currentBytes = 0;

	private RasterImageCache(Display display, int maxSize) {
		if (maxSize < 1) {
			throw new IllegalArgumentException("maxSize must be positive");
		}
		this.display = display;
		this.maxSize = maxSize;
		this.cache = new LinkedHashMap<>(maxSize, 0.75f, true);
	}

	public static synchronized void init(Display display, int maxSize) {
		if (INSTANCE != null) {
			throw new IllegalStateException("RasterImageCache already initialized");
		}
		INSTANCE = new RasterImageCache(display, maxSize);
	}

	public static RasterImageCache getInstance() {
		RasterImageCache inst = INSTANCE;
		if (inst == null) {
			throw new IllegalStateException("RasterImageCache not initialized");
		}
		return inst;
	}

	/**
	 * Returns a cached {@code Image} for {@code key}. If missing, this creates an {@code Image} via
	 * {@code supplier.get()} and stores it. Creation is ensured to happen on the {@code display} UI thread.
	 */
	public Image get(final String key, final Supplier<ImageData> supplier) {
		// Fast path. A disposed entry is treated as missing.
		Image cached = getCachedIfPresent(key);
		if (cached != null) {
			return cached;
		}

		// Loads the data, builds the Image on the UI thread and stores it. storeImage may return
		// an image another thread cached first.
		FutureTask<Image> newTask = new FutureTask<>(() -> {
			ImageData data = supplier.get();
			Image created = createOnUiThread(data);
			return storeImage(key, created, data);
		});

		// putIfAbsent makes exactly one caller the creator; the others wait on its task. The
		// display thread, which that creator's syncExec waits for, creates its own instead.
		FutureTask<Image> existing = inFlight.putIfAbsent(key, newTask);
		if (existing == null || display.getThread() == Thread.currentThread()) {
			try {
				// The task runs in the creator's own thread.
				newTask.run();
				return newTask.get();
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while creating raster image for key " + key, e);
			}
			catch (ExecutionException e) {
				Throwable cause = e.getCause() != null ? e.getCause() : e;
				throw new IllegalStateException("Unable to create raster image for key " + key, cause);
			}
			finally {
				// Removed only if it is still this task, so a failure is not remembered and a
				// later miss, for example after eviction, starts a fresh creation.
				inFlight.remove(key, newTask);
			}
		}

		// Waiters receive the creator's image, or the same cause wrapped in IllegalStateException.
		try {
			return existing.get();
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("Interrupted while waiting for raster image for key " + key, e);
		}
		catch (ExecutionException e) {
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			throw new IllegalStateException("Unable to create raster image for key " + key, cause);
		}
	}

	public Image acquire(final String key, final Supplier<ImageData> supplier) {
		// get may return an image that eviction disposes before the lock is taken, so the call
		// retries. The count is raised under the lock that disposal checks, so a counted image is
		// never disposed.
		for (;;) {
			Image image = get(key, supplier);
			synchronized (lock) {
				if (image.isDisposed()) {
					continue;
				}
				borrowed.merge(image, 1, Integer::sum);
			}
			return image;
		}
	}

	public void release(Image image) {
		synchronized (lock) {
			Integer count = borrowed.get(image);
			if (count == null) {
				throw new IllegalStateException("Image was not acquired");
			}
			// Dropping the last borrow removes the entry, which lets the later disposal check
			// succeed.
			if (count == 1) {
				borrowed.remove(image);
			}
			else {
				borrowed.put(image, count - 1);
			}
		}
		// Disposes only if the image is no longer cached, borrowed or displayed.
		disposeImage(image);
	}

	public void setDisplayedImage(Image image) {
		Image previous;
		synchronized (lock) {
			if (image != null && image.isDisposed()) {
				throw new IllegalStateException("Image is disposed");
			}
			previous = displayedImage;
			displayedImage = image;
		}
		// The replaced image is offered for disposal and survives if it is still cached or
		// borrowed.
		disposeImage(previous);
	}

	private Image getCachedIfPresent(String key) {
		synchronized (lock) {
			Image img = cache.get(key);
			return img != null && !img.isDisposed() ? img : null;
		}
	}

	private Image storeImage(String key, Image created, ImageData data) {
		List<Image> toDispose = new ArrayList<>();
		Image result;
		synchronized (lock) {
			Image existing = cache.get(key);
			// Another thread may have stored a live image meanwhile. In that case the new one is
			// discarded and the existing one returned.
			if (existing == null || existing.isDisposed()) {
				long size = estimateImageDataBytes(data);
				cache.put(key, created);
				Long previousSize = sizes.put(key, size);
				// Adds the difference from any earlier size for this key. For example, replacing a
				// disposed 4 MB entry with a 6 MB one adds 2 MB.
				currentBytes += size - (previousSize == null ? 0 : previousSize);

				// Evicts from the LRU end while over the count, or over the byte limit with more
				// than one entry. The new image therefore always stays, even alone above maxBytes.
				// With maxSize 3, a fourth image evicts the least recently used.
				while (cache.size() > Math.max(1, maxSize) || (maxBytes > 0 && currentBytes > maxBytes && cache.size() > 1)) {
					Iterator<Map.Entry<String, Image>> it = cache.entrySet().iterator();
					if (!it.hasNext()) {
						break;
					}
					Map.Entry<String, Image> eldest = it.next();
					String eldestKey = eldest.getKey();
					Image eldestImg = eldest.getValue();
					it.remove(); // structural modification
					Long removedSize = sizes.remove(eldestKey);
					if (removedSize != null) {
						currentBytes -= removedSize;
					}
					toDispose.add(eldestImg); // dispose outside lock
				}
				result = created;
			}
			else {
				toDispose.add(created);
				result = existing;
			}
		}
		// Disposal happens outside the lock because it may run on the display thread.
		toDispose.forEach(this::disposeImage);
		return result;
	}

	private Image createOnUiThread(ImageData data) {
		AtomicReference<Image> ref = new AtomicReference<>();
		// syncExec blocks until the Image exists on the display thread.
		display.syncExec(() -> {
			try {
				ref.set(new Image(display, data));
			}
			catch (SWTException e) {
				// On SWTException the count limit is halved, e.g. 8 to 4, and setMaxSize also
				// clears the cache. A collection is then requested and creation is retried once; a
				// second failure is not caught here.
				try {
					setMaxSize(Math.max(1, maxSize / 2));
				}
				catch (Exception e2) {
					// ignore
				}
				System.gc();
				ref.set(new Image(display, data));
			}
		});
		return ref.get();
	}

	public boolean contains(String key) {
		synchronized (lock) {
			// On the access-ordered map, this get also marks the key as recently used.
			Image img = cache.get(key);
			return img != null && !img.isDisposed();
		}
	}

	/**
	 * Resets the byte accounting. Images still borrowed or displayed outlive the clear until they
	 * are released or replaced.
	 */
	public void clear() {
		List<Image> toDispose;
		synchronized (lock) {
			toDispose = new ArrayList<>(cache.values());
			cache.clear();
			sizes.clear();
			currentBytes = 0;
		}
		toDispose.forEach(this::disposeImage);
	}

	public void setMaxSize(int maxSize) {
		if (maxSize < 1) {
			throw new IllegalArgumentException("maxSize must be positive");
		}
		this.maxSize = maxSize;
		// Any new limit drops every cached image rather than trimming.
		clear();
	}

	public void setMaxBytes(long bytes) {
		this.maxBytes = bytes;
		// A positive limit trims LRU entries now, until the total fits or one entry is left. A
		// non-positive limit evicts nothing.
		if (bytes > 0) {
			List<Image> toDispose = new ArrayList<>();
			synchronized (lock) {
				Iterator<Map.Entry<String, Image>> it = cache.entrySet().iterator();
				while (cache.size() > 1 && currentBytes > maxBytes) {
					if (!it.hasNext()) {
						break;
					}
					Map.Entry<String, Image> eldest = it.next();
					String eldestKey = eldest.getKey();
					Image eldestImg = eldest.getValue();
					it.remove();
					Long removedSize = sizes.remove(eldestKey);
					if (removedSize != null) {
						currentBytes -= removedSize;
					}
					toDispose.add(eldestImg);
				}
			}
			toDispose.forEach(this::disposeImage);
		}
	}

	public int getMaxSize() {
		return maxSize;
	}

	public long getCurrentBytes() {
		// Read without the lock, so it may be momentarily stale.
		return currentBytes;
	}

	public int getCurrentCount() {
		synchronized (lock) {
			return cache.size();
		}
	}

	private long estimateImageDataBytes(ImageData data) {
		if (data == null) {
			return 0;
		}
		// Stride times height, plus alpha, mask and indexed palette bytes. For example,
		// bytesPerLine 12000 and height 3000 give 36,000,000 bytes. A direct palette adds nothing,
		// and null data counts as 0.
		long total = (long) data.bytesPerLine * data.height;
		if (data.alphaData != null) {
			total += data.alphaData.length;
		}
		if (data.maskData != null) {
			total += data.maskData.length;
		}
		if (data.palette != null && !data.palette.isDirect) {
			// rough estimate: 3 bytes per color entry
			RGB[] rgbs = data.palette.getRGBs();
			if (rgbs != null) {
				total += rgbs.length * 3L;
			}
		}
		return total;
	}

	private void disposeImage(Image img) {
		if (img == null) {
			return;
		}
		// The check runs when the dispose step executes, so a queued disposal re-reads the state.
		// It skips any image that is then displayed, borrowed or cached again.
		Runnable dispose = () -> {
			synchronized (lock) {
				if (img == displayedImage || borrowed.containsKey(img) || cache.containsValue(img)) {
					return;
				}
				if (!img.isDisposed()) {
					img.dispose();
				}
			}
		};
		// Image disposal must happen on the display thread. It runs directly when already there,
		// otherwise it is queued with asyncExec.
		if (Display.getCurrent() == display) {
			dispose.run();
		}
		else {
			display.asyncExec(dispose);
		}
	}
}
