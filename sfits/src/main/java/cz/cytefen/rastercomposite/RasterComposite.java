/*
 * Canvas that shows an SWT image through a ZoomPan. The wheel zooms around the pointer, a drag with
 * the drag button pans. Presses and releases go to the RasterToolListener, pointer moves to the
 * RasterCursorMoveListener, and overlays are painted by the DrawObjectsListener and then by the tool.
 * The image position under the pointer and the values that getColorOnCoords gives for it are shown
 * in the bottom-left corner. The caller owns the image and disposes it.
 */
package cz.cytefen.rastercomposite;

import cz.cytefen.pureraster.DrawObjectsListener;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.pureraster.RasterCursorMoveListener;
import cz.cytefen.pureraster.RasterToolListener;
import cz.cytefen.pureraster.ZoomPan;

import java.util.StringJoiner;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;

public abstract class RasterComposite extends Canvas {
	/** A press and release farther apart than this many screen pixels is a drag, not a click. */
	private static final int CLICK_TOLERANCE = 3;

	private final ZoomPan zoomPan = new ZoomPan();
	/** Feature flags given by the caller; this canvas offers one fixed set. */
	private final int features;
	private Image image;
	private int dragButton = 1;
	private DrawObjectsListener drawObjectsListener;
	private RasterToolListener rasterToolListener;
	private RasterCursorMoveListener rasterCursorMoveListener;
	private Cursor cursor;
	private PositionData cursorPositionData;
	private String readout = "";
	private int pressX, pressY, lastX, lastY;
	private boolean dragging;
	/** A fit asked for before the canvas had a size; made on the first resize. */
	private boolean fitPending;

	public RasterComposite(Composite parent, int style, int features) {
		super(parent, style | SWT.DOUBLE_BUFFERED | SWT.NO_BACKGROUND);
		this.features = features;
		addPaintListener(e -> paint(e.gc));
		addListener(SWT.MouseVerticalWheel, e -> {
			zoomPan.zoomSteps(e.count > 0 ? 1 : -1, e.x, e.y);
			moved(e);
		});
		addListener(SWT.MouseDown, e -> {
			pressX = lastX = e.x;
			pressY = lastY = e.y;
			dragging = e.button == dragButton;
			click(e, false);
		});
		addListener(SWT.MouseMove, e -> {
			if (dragging) {
				zoomPan.panByScreen(e.x - lastX, e.y - lastY);
				lastX = e.x;
				lastY = e.y;
			}
			moved(e);
		});
		addListener(SWT.MouseUp, e -> {
			boolean click = Math.abs(e.x - pressX) <= CLICK_TOLERANCE && Math.abs(e.y - pressY) <= CLICK_TOLERANCE;
			if (e.button == dragButton) {
				dragging = false;
			}
			if (click || e.button != dragButton) {
				click(e, true);
			}
		});
		addListener(SWT.MouseExit, e -> {
			cursorPositionData = null;
			readout = "";
			redraw();
		});
		addListener(SWT.Resize, e -> {
			if (fitPending) {
				fit();
			}
			redraw();
		});
		addListener(SWT.Dispose, e -> {
			if (cursor != null) {
				cursor.dispose();
			}
		});
	}

	/** Values of the image pixel at the position, or null when there are none to show. */
	protected abstract RGBLValues getColorOnCoords(PositionData positionData);

	public void setDragButton(int dragButton) {
		this.dragButton = dragButton;
	}

	public void setDrawObjectsListener(DrawObjectsListener drawObjectsListener) {
		this.drawObjectsListener = drawObjectsListener;
	}

	public void setRasterToolListener(RasterToolListener rasterToolListener) {
		this.rasterToolListener = rasterToolListener;
	}

	public void setRasterCursorMoveListener(RasterCursorMoveListener rasterCursorMoveListener) {
		this.rasterCursorMoveListener = rasterCursorMoveListener;
	}

	/** Cursor from the image data, with its hot spot in the middle. */
	public void setCursor(ImageData imageData) {
		Cursor old = cursor;
		cursor = new Cursor(getDisplay(), imageData, imageData.width / 2, imageData.height / 2);
		setCursor(cursor);
		if (old != null) {
			old.dispose();
		}
	}

	public void setImageAndRedraw(Image image) {
		this.image = image;
		redraw();
	}

	public void setImageAndCenterFitRedraw(Image image) {
		this.image = image;
		fit();
		redraw();
	}

	/** Largest zoom that shows the whole image, centered; made when the canvas gets a size if it has none yet. */
	public void fit() {
		if (image != null && !image.isDisposed()) {
			Rectangle area = getClientArea();
			fitPending = area.isEmpty();
			zoomPan.fit(image.getBounds().width, image.getBounds().height, area.width, area.height);
		}
	}

	public void refresh() {
		redraw();
	}

	public void centerToCoordinateAndRedraw(double imageX, double imageY) {
		Rectangle area = getClientArea();
		zoomPan.centerTo(imageX, imageY, area.width, area.height);
		redraw();
	}

	/** Reports the pointer position again, e.g. after the image under it changed. */
	public void forceMouseMoveEvent() {
		Point p = toControl(getDisplay().getCursorLocation());
		Event event = new Event();
		event.widget = this;
		event.display = getDisplay();
		event.x = p.x;
		event.y = p.y;
		moved(event);
	}

	private PositionData positionData(int screenX, int screenY) {
		Rectangle area = getClientArea();
		PositionData pd = new PositionData();
		pd.zoom = zoomPan.getZoom();
		pd.screenX = screenX;
		pd.screenY = screenY;
		Point display = toDisplay(screenX, screenY);
		pd.displayX = display.x;
		pd.displayY = display.y;
		pd.drawScreenInfo = zoomPan.getDrawScreenInfo(area.width, area.height);
		if (image != null && !image.isDisposed()) {
			pd.imageWidth = image.getBounds().width;
			pd.imageHeight = image.getBounds().height;
			double x = zoomPan.toImageX(screenX);
			double y = zoomPan.toImageY(screenY);
			if (x >= 0 && y >= 0 && x < pd.imageWidth && y < pd.imageHeight) {
				pd.imageX = x;
				pd.imageY = y;
			}
		}
		return pd;
	}

	/** Tools read imageX and imageY of every position, so they get it also outside the image. */
	private PositionData toolPositionData(int screenX, int screenY) {
		PositionData pd = positionData(screenX, screenY);
		pd.imageX = zoomPan.toImageX(screenX);
		pd.imageY = zoomPan.toImageY(screenY);
		return pd;
	}

	private void moved(Event e) {
		cursorPositionData = positionData(e.x, e.y);
		readout = readout(cursorPositionData);
		redraw();
		if (rasterCursorMoveListener != null) {
			rasterCursorMoveListener.changedTo(cursorPositionData, new MouseEvent(e));
		}
	}

	private void click(Event e, boolean up) {
		if (rasterToolListener != null) {
			rasterToolListener.mouseClickEvent(toolPositionData(e.x, e.y), e.button, e.stateMask, up);
			redraw();
		}
	}

	private String readout(PositionData pd) {
		if (pd.imageX == null || pd.imageY == null) {
			return "";
		}
		StringJoiner sj = new StringJoiner("  ");
		sj.add("x: " + pd.imageX.intValue() + ", y: " + pd.imageY.intValue());
		RGBLValues values = getColorOnCoords(pd);
		if (values != null) {
			if (values.r != null && values.g != null && values.b != null) {
				sj.add("R: " + format(values.r) + " G: " + format(values.g) + " B: " + format(values.b));
			}
			if (values.l != null) {
				sj.add("L: " + format(values.l));
			}
			if (values.bayerColor != null) {
				sj.add("(" + values.bayerColor + ")");
			}
		}
		return sj.toString();
	}

	private static String format(float value) {
		return value == Math.rint(value) ? String.valueOf((long) value) : String.format("%.5g", value);
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY));
		gc.fillRectangle(area);
		if (image == null || image.isDisposed()) {
			return;
		}
		Rectangle b = image.getBounds();
		gc.drawImage(image, 0, 0, b.width, b.height, (int) Math.round(zoomPan.toScreenX(0)), (int) Math.round(zoomPan.toScreenY(0)),
				(int) Math.round(b.width * zoomPan.getZoom()), (int) Math.round(b.height * zoomPan.getZoom()));
		DrawScreenInfo drawScreenInfo = zoomPan.getDrawScreenInfo(area.width, area.height);
		if (drawObjectsListener != null) {
			drawObjectsListener.drawObjects(gc, drawScreenInfo);
		}
		if (rasterToolListener != null && cursorPositionData != null) {
			rasterToolListener.drawEvent(gc, drawScreenInfo, toolPositionData(cursorPositionData.screenX, cursorPositionData.screenY));
		}
		if (!readout.isEmpty()) {
			Point size = gc.textExtent(readout);
			gc.setBackground(getDisplay().getSystemColor(SWT.COLOR_BLACK));
			gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WHITE));
			gc.fillRectangle(0, area.height - size.y - 4, size.x + 8, size.y + 4);
			gc.drawText(readout, 4, area.height - size.y - 2, true);
		}
	}
}
