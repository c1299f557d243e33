/*
 * A composite that shows a looping image animation in a single label, driven from a virtual
 * thread. Frames are loaded from classpath resources once at construction and kept as Images until
 * dispose or setFrames releases them. start spawns a thread that posts each frame to the UI thread
 * with asyncExec and then sleeps frameDelay ms. stop only clears the running flag, and the loop
 * exits at its next check, after which the image and tooltip are cleared. Optional fixed width and
 * height override the computed size, and clicks on the label go to an optional callback.
 */
package cz.cytefen.swt.composite;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/*
 * Animated indicator (indicating something is running in background)
 */
public class AnimatedIndicator extends Composite {
	/**
	 * Five frames for the LINE style, also used by the two-argument constructor.
	 */
	private static final String[] ANIM_LINE_IMAGES = {"/image/cir1.png", "/image/cir2.png", "/image/cir3.png", "/image/cir4.png", "/image/cir5.png"};
	private static final String[] ANIM_WHEEL_IMAGES = {"/image/spinneri_frame_1.png", "/image/spinneri_frame_2.png", "/image/spinneri_frame_3.png", "/image/spinneri_frame_4.png", "/image/spinneri_frame_5.png", "/image/spinneri_frame_6.png", "/image/spinneri_frame_7.png", "/image/spinneri_frame_8.png"};
	private Label imageLabel;
	/**
	 * Set true by start and false by stop; the animation loop checks it once per frame.
	 */
	private boolean running = false;
	/**
	 * Raised by each start, so a loop that an earlier start spawned ends even when stop and start
	 * both fall within one of its sleeps.
	 */
	private int generation;
	private Image[] frames;
	private int frameDelay = 200; // default delay between frames in ms

	/**
	 * -1 means unset, and computeSize uses the fixed size only when both are set.
	 */
	private int width = -1, height = -1;

	/**
	 * Opinionated default for indicator using line animation
	 * @param parent parent Composite
	 * @param style style integer constant
	 */
	public AnimatedIndicator(Composite parent, int style) {
		this(parent, style, ANIM_LINE_IMAGES);
	}

	public AnimatedIndicator(Composite parent, int style, AnimIndicatorType animIndicatorType) {
		// The switch expression covers both enum constants, so every type maps to a frame set.
		this(parent, style, switch (animIndicatorType) {
			case LINE -> ANIM_LINE_IMAGES;
			case WHEEL -> ANIM_WHEEL_IMAGES;
		});
	}
	
	/**
	 * Generic indicator based on given indication paths. During creation,
	 * image paths are read and reference to images are maintained in memory.
	 * @param parent parent Composite
	 * @param style style integer
	 * @param animationImagePaths paths of animation images
	 */
	public AnimatedIndicator(Composite parent, int style, String[] animationImagePaths) {
		super(parent, style);
		setLayout(new FillLayout());

		imageLabel = new Label(this, SWT.NONE);
		imageLabel.addMouseListener(MouseListener.mouseDownAdapter(this::handleClick));
		// A parent's disposal disposes this widget without calling dispose(), but both send the
		// Dispose event.
		addDisposeListener(this::handleDispose);

		// Load images from application resources
		ImageData[] imageData = Arrays.stream(animationImagePaths)
				.map(p -> {
					try (InputStream in = AnimatedIndicator.class.getResourceAsStream(p)) {
						return new ImageData(in);
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				})
				.toArray(ImageData[]::new);
		// Each path is read as a classpath resource, where a leading slash means the root. The
		// resulting Images are created on the default display, belong to this widget, and are
		// freed when it is disposed or in setFrames.
		Image[] frames = new Image[imageData.length];
		for (int i = 0; i < imageData.length; i++) {
			frames[i] = new Image(Display.getDefault(), imageData[i]);
		}
		this.frames = frames;
	}

	/**
	 * Sets the frames to be displayed in the animation.
	 * 
	 * @param frames array of Image objects representing each animation frame
	 */
	public void setFrames(Image[] frames) {
		// The old frames are disposed before the array is replaced, so callers must not reuse
		// them; a running animation skips them and goes on with the new array. The new array is
		// then owned by this widget.
		for (Image img : this.frames) {
			if (img != null && !img.isDisposed()) {
				img.dispose();
			}
		}
		this.frames = frames;
	}

	/**
	 * Starts the animation.
	 */
	public void start() {
		// Does nothing when the animation is already running or when there are no frames to show.
		if (running || frames == null || frames.length == 0)
			return;

		running = true;
		final int loopGeneration = ++generation;
		Thread.ofVirtual().start(() -> {
			int index = 0;
			while (running && loopGeneration == generation && !isDisposed()) {
				// Captured in a final local so the queued UI task shows this iteration's frame
				// even after index advances; the index wraps again in case setFrames gave fewer
				// frames, and a frame that setFrames disposed meanwhile is not shown.
				final Image frame = frames[index % frames.length];
				Display.getDefault().asyncExec(() -> {
					if (!imageLabel.isDisposed() && !frame.isDisposed()) {
						imageLabel.setImage(frame);
					}
				});
				// Wraps to 0 after the last frame; with 5 frames, indexes run 0,1,2,3,4,0.
				index = (index + 1) % frames.length;
				try {
					// With frameDelay 200, a frame change is posted about five times a second.
					// running is checked only after the sleep, so stop takes effect up to one
					// delay later.
					Thread.sleep(frameDelay);
				} catch (InterruptedException e) {
					// Ignore
				}
			}
			// Runs once the loop ends through stop or disposal; the isDisposed check covers a
			// label that is already gone, and nothing is cleared if a new start came first.
			Display.getDefault().asyncExec(() -> {
				if (!imageLabel.isDisposed() && !running) {
					imageLabel.setImage(null);
					imageLabel.setToolTipText(null);
				}
			});
		});
	}

	/**
	 * Stops the animation.
	 */
	public void stop() {
		running = false;
	}

	/**
	 * Returns whether the animation is running.
	 * 
	 * @return true if running
	 */
	public boolean isRunning() {
		return running;
	}

	/**
	 * Sets the delay between frames.
	 * 
	 * @param ms delay in milliseconds
	 */
	public void setFrameDelay(int ms) {
		// Read on every loop iteration, so a change applies from the next sleep of a running
		// animation.
		this.frameDelay = ms;
	}
	
	/**
	 * Set tooltip when hovering over indicator
	 * @param tooltip tooltip to set
	 */
	public void setTooltip(String tooltip) {
		// Posted with asyncExec so it can be called from any thread. It is cleared again when an
		// animation loop ends.
		Display.getDefault().asyncExec(()-> {
			if (!imageLabel.isDisposed()) {
				imageLabel.setToolTipText(tooltip);
			}
		});
	}

	private void handleDispose(DisposeEvent disposeEvent) {
		// Clears the flag first so the loop stops posting frames, then releases the images.
		stop();
		if (frames != null) {
			for (Image img : frames) {
				if (img != null && !img.isDisposed()) {
					img.dispose();
				}
			}
		}
	}
	
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// e.g. with width 16, height 16 and wHint 40, the result is 40x16; a non-default hint
		// overrides either value.
		if (width != -1 && height != -1) {
			int useWidth = width, useHeight = height;
			if (wHint != SWT.DEFAULT) useWidth = wHint;
			if (hHint != SWT.DEFAULT) useHeight = hHint;
			return new Point(useWidth, useHeight);
		} else {
			return super.computeSize(wHint, hHint, changed);
		}
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * Simple app for testing purposes
	 * @param args arguments passed to application
	 */
	public static void main(String[] args) {
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setLayout(new FillLayout());

		AnimatedIndicator indicator = new AnimatedIndicator(shell, SWT.BORDER, AnimIndicatorType.WHEEL);
		indicator.setFrameDelay(100);
		
		shell.setSize(200, 200);
		shell.open();

		indicator.start();
		// Stops the animation after 15 seconds, while the window stays open until it is closed.
		display.timerExec(15000, indicator::stop);

		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		display.dispose();
	}
	
	/**
	 * Triggered on mouse-down on the label, and ignored when no callback is set.
	 */
	private void handleClick(MouseEvent mouseEvent) {
		if (onClickCallback != null) {
			onClickCallback.accept(mouseEvent);
		}
	}

	private Consumer<MouseEvent> onClickCallback;
	
	/**
	 * Set function which is called when clicking on indicator.
	 * Can be used if e.g. task is long running and user wants to
	 * stop it by clicking on indicator.
	 * @param onClickCallback method callback to call when clicking on indicator
	 */
	public void setOnClickCallback(Consumer<MouseEvent> onClickCallback) {
		this.onClickCallback = onClickCallback;
	}
	
}
