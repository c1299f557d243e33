/*
 * Represents one opened image and caches everything derived from it. Raw pixels are loaded on
 * demand through a soft reference, using either a common raster loader or the FITS loader chosen
 * by file suffix, and are reloaded if the reference has been cleared. RGBL statistics and info
 * data are cached in maps keyed by uuid, statistics class and layer, while star metrics and
 * overall statistics sit in lock-guarded volatile fields. Rendered SWT images live in the shared
 * RasterImageCache, whose key also includes flip and stretch type. Selection-based results are
 * recomputed on each call, and equality depends only on the uuid.
 */
package org.torretix.sfits.loadedFile;

import cz.cytefen.file.PathUtil;
import cz.cytefen.fits.image.CommonImageData;
import cz.cytefen.fits.image.FitsImageData;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.fits.util.ArrayImageUtil;
import cz.cytefen.fits.util.WidthHeightDepth;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.torretix.image.statsimple.HistBasedStatsCalc;
import org.torretix.image.statsimple.StatsData;
import org.torretix.sfits.info.InfoData;
import org.torretix.sfits.loadedFile.selection.RectangleDto;
import org.torretix.sfits.loadedFile.stats.DataForStats;
import org.torretix.sfits.loadedFile.stats.RGBLStatsCalc;
import org.torretix.sfits.loadedFile.stats.RGBLStatsData;
import org.torretix.sfits.loadedFile.stats.StarMetrics;
import org.torretix.sfits.loadedFile.stats.StarMetricsCalc;
import org.torretix.sfits.loadedFile.stretch.StretchType;
import org.torretix.sfits.loadedFile.toImageData.ToStackedImageData;
import org.torretix.sfits.util.ImageSuffixesUtil;
import org.torretix.sfits.util.RasterImageCache;
import org.torretix.stretch.Stretch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadedFile {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoadedFile.class);

	private String uuid;
	private File path;
	private List<ToStackedImageData> renderOptions = new ArrayList<>();
	private ToStackedImageData preferredRenderOption;
	private ToStackedImageData manualRenderOption;
	/**
	 * The referent can be cleared under memory pressure, in which case getImageRawData reloads it
	 * from disk.
	 */
	private SoftReference<ImageRawData> imageRawDataRef = new SoftReference<>(null);
	private boolean flip;
	/**
	 * Keyed by the statistics key, so entries are shared by render options with the same
	 * statistics class and layer.
	 */
	private Map<String, InfoData> infoData = new ConcurrentHashMap<>();
	private Map<String, RGBLStatsData> statsData = new ConcurrentHashMap<>();
	/**
	 * Volatile so getStarMetricsOrNull can read it without taking starMetricsLock.
	 */
	private volatile StarMetrics starMetrics;
	private Object starMetricsLock = new Object();
	private StretchType stretchType = StretchType.NONE;
	private volatile StatsData overallStatsData;
	private Object overallStatsDataLock = new Object();

	public LoadedFile(String uuid, File path) {
		setUuid(uuid);
		setPath(path);
	}

	/**
	 * Synchronized so concurrent callers load the file once. Lower-cased suffixes in the common
	 * image set use the raster loader, anything else (including no suffix) goes to the FITS
	 * loader, and an IOException is rethrown as IllegalStateException.
	 */
	public synchronized ImageRawData getImageRawData() {
		ImageRawData imageRawData = imageRawDataRef.get();
		if (imageRawData == null) {
			try {
				String suffix = PathUtil.getSuffixOrNull(getPath().getAbsolutePath());
				if (suffix != null && ImageSuffixesUtil.getCommonImagesSuffixes().contains(suffix.toLowerCase())) {
					imageRawData = CommonImageData.getImageRawData(getPath().getAbsolutePath());
				} else {
					imageRawData = FitsImageData.getImageRawData(getPath().getAbsolutePath());
				}
				imageRawDataRef = new SoftReference<ImageRawData>(imageRawData);
			} catch (IOException e) {
				throw new IllegalStateException("Unable to load " + getPath(), e);
			}
		}
		return imageRawData;
	}

	/**
	 * Never loads: returns null when the data has not been loaded yet or the soft reference was
	 * cleared.
	 */
	public ImageRawData getImageRawDataOrNull() {
		return imageRawDataRef.get();
	}

	/**
	 * Builds the same key as getImage, so true means rendering would be served from the cache
	 * without conversion.
	 */
	public boolean isImageReady(RenderSettings renderSettings) {
		String key = getImageKey(uuid, renderSettings.renderOption(), renderSettings.flip(), renderSettings.stretchType());
		RasterImageCache rasterImageCache = RasterImageCache.getInstance();
		return rasterImageCache.contains(key);
	}

	public RenderSettings getRenderSettings() {
		return new RenderSettings(getCurrentRenderOption(), stretchType, flip);
	}

	public Image getImage(ImageRawData imageRawData, RenderSettings renderSettings) {
		return getImage(imageRawData, renderSettings, false);
	}

	public Image acquireImage(ImageRawData imageRawData, RenderSettings renderSettings) {
		return getImage(imageRawData, renderSettings, true);
	}

	/**
	 * The supplier runs only when the key is missing from the cache. If the stretch type supplies
	 * a stretch, the supplier initializes it with the data and its value range before converting.
	 */
	private Image getImage(ImageRawData imageRawData, RenderSettings renderSettings, boolean acquire) {
		ToStackedImageData renderOption = renderSettings.renderOption();
		String key = getImageKey(uuid, renderSettings.renderOption(), renderSettings.flip(), renderSettings.stretchType());
		RasterImageCache rasterImageCache = RasterImageCache.getInstance();
		Supplier<ImageData> supplier = () -> {
			Stretch stretch = renderSettings.stretchType().getStretchSupplier().get();
			if (stretch != null) {
				stretch.init(imageRawData.data, imageRawData.valuesRange.getFrom(), imageRawData.valuesRange.getTo());
			}
			// XOR of the header flip and the user flip: when both are true they cancel out and
			// give an unflipped image.
			return renderOption.toImageData().convert(imageRawData, imageRawData.fitsHeaderInfo.isArrayFlip() ^ renderSettings.flip(), stretch);
		};
		return acquire ? rasterImageCache.acquire(key, supplier) : rasterImageCache.get(key, supplier);
	}

	private String getCurrentStatsKey() {
		return getStatsKey(getCurrentRenderOption());
	}

	/**
	 * Flip and stretch are not part of this key, so changing them reuses the cached statistics.
	 */
	private String getStatsKey(ToStackedImageData renderOption) {
		return uuid + ":" + renderOption.toStackedImageStatis().getClass().getName() + ":layer=" + renderOption.layer();
	}

	private static String getImageKey(String uuid, ToStackedImageData renderOption, boolean flip, StretchType stretchType) {
		return uuid + ":" + renderOption.toImageData().getClass().getName() + ":layer=" + renderOption.layer() + ":flip=" + (flip ? "flip" : "noflip") + ":stretchType=" + stretchType;
	}

	public boolean isFlip() {
		return flip;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	/**
	 * Returns the current layer as a 2D array with the effective flip, i.e. header flip XOR user
	 * flip.
	 */
	public double[][] getCurrentImageAsVisual() {
		ImageRawData imageRawData = getImageRawData();
		WidthHeightDepth widthHeight = imageRawData.widthHeightDepth;
		return ArrayImageUtil.to2D(imageRawData.data, widthHeight.width, widthHeight.height, getCurrentRenderOption().layer(), imageRawData.fitsHeaderInfo.isArrayFlip() ^ isFlip());
	}

	/**
	 * Holding the statsData lock across lookup and computation keeps one computation per key. The
	 * nested call locks the same monitor again, which Java permits.
	 */
	public RGBLStatsData getRGBLStatsData() {
		synchronized (statsData) {
			RenderSettings renderSettings = getRenderSettings();
			RGBLStatsData rgblStatsData = getStatsData(getStatsKey(renderSettings.renderOption()));
			if (rgblStatsData == null) {
				return getRGBLStatsData(getImageRawData(), renderSettings);
			}
			return rgblStatsData;
		}
	}

	/**
	 * The caller supplies the raw data, so a cache miss does not need to load it again.
	 */
	public RGBLStatsData getRGBLStatsData(ImageRawData imageRawData, RenderSettings renderSettings) {
		synchronized (statsData) {
			ToStackedImageData renderOption = renderSettings.renderOption();
			String statsDataKey = getStatsKey(renderOption);
			RGBLStatsData rgblStatsData = getStatsData(statsDataKey);
			if (rgblStatsData == null) {
				DataForStats dataForStats = renderOption.toStackedImageStatis().getDataForStats(imageRawData);
				rgblStatsData = RGBLStatsCalc.getRGBLStatsData(dataForStats);
				setStatsData(statsDataKey, rgblStatsData);
			}
			return rgblStatsData;
		}
	}

	/**
	 * Star metrics are computed once for the whole image and then reused, and the lock makes
	 * concurrent first calls compute only once.
	 */
	public StarMetrics getStarMetrics() {
		synchronized (starMetricsLock) {
			if (this.starMetrics == null) {
				return getStarMetrics(getImageRawData());
			} else {
				return this.starMetrics;
			}
		}
	}

	public StarMetrics getStarMetrics(ImageRawData imageRawData) {
		synchronized (starMetricsLock) {
			if (this.starMetrics == null) {
				this.starMetrics = StarMetricsCalc.getStarMetrics(imageRawData);
			}
			return this.starMetrics;
		}
	}

	public StarMetrics getStarMetricsOrNull() {
		return starMetrics;
	}

	/**
	 * Not cached; computed for the area on every call.
	 */
	public StarMetrics getStarMetrics(RectangleDto selectedArea) {
		return StarMetricsCalc.getStarMetrics(getImageRawData(), selectedArea, isFlip());
	}

	public RGBLStatsData getRGBLStatsData(RectangleDto selectedGuiArea) {
		DataForStats dataForStats = getCurrentDataForStats(selectedGuiArea);
		return RGBLStatsCalc.getRGBLStatsData(dataForStats);
	}

	/**
	 * On a cache hit the DataForStats is still rebuilt, since the returned Stats pairs it with the
	 * cached RGBL statistics.
	 */
	public Stats getCurrentStats() {
		synchronized (statsData) {
			DataForStats dataForStats;
			String statsDataKey = getCurrentStatsKey();
			RGBLStatsData rgblStatsData = getStatsData(statsDataKey);
			if (rgblStatsData == null) {
				dataForStats = getCurrentDataForStats();
				rgblStatsData = RGBLStatsCalc.getRGBLStatsData(dataForStats);
				setStatsData(statsDataKey, rgblStatsData);
			} else {
				dataForStats = getCurrentDataForStats();
			}
			return new Stats(dataForStats, rgblStatsData);
		}
	}
	
	/**
	 * Not cached, because results differ per selected area.
	 */
	public Stats getCurrentStats(RectangleDto selectedGuiArea) {
		DataForStats dataForStats = getCurrentDataForStats(selectedGuiArea);
		RGBLStatsData rgblStatsData = RGBLStatsCalc.getRGBLStatsData(dataForStats);
		return new Stats(dataForStats, rgblStatsData);
	}
	
	/**
	 * Returns only what is already cached for the current render option and never computes.
	 */
	public RGBLStatsData getRGBLStatsDataOrNull() {
		return getStatsData(getCurrentStatsKey());
	}

	public DataForStats getCurrentDataForStats() {
		ImageRawData imageRawData = getImageRawData();
		return getCurrentRenderOption().toStackedImageStatis().getDataForStats(imageRawData);
	}
	
	/**
	 * The area is interpreted with the effective flip (header XOR user), so GUI coordinates line
	 * up with the data orientation.
	 */
	public DataForStats getCurrentDataForStats(RectangleDto selectedGuiArea) {
		ImageRawData imageRawData = getImageRawData();
		return getCurrentRenderOption().toStackedImageStatis().getDataForStats(imageRawData, imageRawData.fitsHeaderInfo.isArrayFlip() ^ isFlip(), selectedGuiArea);
	}

	/**
	 * The first call per statistics key builds and stores the InfoData, and later calls with the
	 * same key return that stored object.
	 */
	public InfoData getCurrentInfoData() {
		String currentStatsKey = getCurrentStatsKey();
		return infoData.computeIfAbsent(currentStatsKey, key -> GenInfoUtil.getCurrentInfoData(this));
	}
	
	public InfoData getCurrentInfoData(RectangleDto selectedGuiArea) {
		return GenInfoUtil.getCurrentInfoData(this, selectedGuiArea);
	}

	public InfoData getInfoData(String key) {
		return infoData.get(key);
	}

	public void setInfoData(String key, InfoData infoData) {
		this.infoData.put(key, infoData);
	}

	private RGBLStatsData getStatsData(String key) {
		return statsData.get(key);
	}

	private void setStatsData(String key, RGBLStatsData statsData) {
		this.statsData.put(key, statsData);
	}

	/**
	 * A manual choice wins over the preferred one. With neither set, an error is logged and the
	 * first render option is used, which fails on an empty list.
	 */
	public ToStackedImageData getCurrentRenderOption() {
		if (manualRenderOption != null) {
			return manualRenderOption;
		}
		if (preferredRenderOption == null) {
			LOGGER.error("Preferred render option is not set for {}, using fallback option [0] (greyscale)", path);
			return renderOptions.get(0);
		}
		return preferredRenderOption;
	}

	public void setPreferredRenderOption(ToStackedImageData preferredRenderOption) {
		this.preferredRenderOption = preferredRenderOption;
	}

	public void setManualRenderOption(ToStackedImageData manualRenderOption) {
		this.manualRenderOption = manualRenderOption;
	}

	/**
	 * Returns the live list, so changes made by the caller affect this object.
	 */
	public List<ToStackedImageData> getRenderOptions() {
		return renderOptions;
	}

	public void setRenderOptions(List<ToStackedImageData> renderOptions) {
		this.renderOptions = renderOptions;
	}

	public File getPath() {
		return path;
	}

	public void setPath(File path) {
		this.path = path;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public void setStretchType(StretchType stretchType) {
		this.stretchType = stretchType;
	}

	/**
	 * Pairs the data the statistics were computed from with the statistics themselves.
	 */
	public static record Stats(DataForStats dataForStats, RGBLStatsData rgblStatsData) {
	}

	public StatsData getOverallStatsDataOrNull() {
		return overallStatsData;
	}

	public StatsData getOverallStatsData() {
		synchronized (overallStatsDataLock) {
			if (overallStatsData == null) {
				return getOverallStatsData(getImageRawData());
			} else {
				return overallStatsData;
			}
		}
	}

	/**
	 * Computed from all raw data with the raw value range, regardless of the current render option
	 * or layer, and cached once.
	 */
	public StatsData getOverallStatsData(ImageRawData imageRawData) {
		synchronized (overallStatsDataLock) {
			if (overallStatsData == null) {
				overallStatsData = HistBasedStatsCalc.calcStats(imageRawData.data, false, false, imageRawData.valuesRange, null);
			}
			return overallStatsData;
		}
	}

	/**
	 * Hash and equality use only the uuid, so two instances with the same uuid are interchangeable
	 * as map keys.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(uuid);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		LoadedFile other = (LoadedFile) obj;
		return Objects.equals(uuid, other.uuid);
	}

}
