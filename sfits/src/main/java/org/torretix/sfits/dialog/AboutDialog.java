package org.torretix.sfits.dialog;

import cz.cytefen.clazz.AppVersion;
import cz.cytefen.os.AppHelper;
import cz.cytefen.os.PlatformType;
import cz.cytefen.swt.util.Create;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.torretix.sfits.siril.util.SirilUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AboutDialog extends TitleAreaDialog {

    private static final Logger LOGGER = LoggerFactory.getLogger(AboutDialog.class);
    /**
     * Cached version shared by every instance; it stays null until populateByManifest runs and is
     * not reloaded after that.
     */
    private static String version;
    /**
     * Created in createDialogArea and filled by generateLicenseText, so that method only works
     * after the widget exists.
     */
    private StyledText licenseText;
    /**
     * Body fragment for the Introduction tab; it is passed to createHtml as a format argument, not
     * as the format string, so any percent sign in it is inserted literally.
     */
    private static final String INTRO_TEXT = """
<div class="step">
A tool for quick viewing and analysis of images during astronomical observing sessions, or for supporting preprocessing and postprocessing workflows. It is called "Stacked Fits Viewer" because it can handle multiple frames and lets you think of them as if they were stacked: all frames must share the same dimensions so they align perfectly. You can switch between frames while pan, zoom and the selection (ROI) are preserved for consistent inspection across the stack.
</div>

<div class="step">
<strong>Features</strong><br>
<ul>
  <li>Synchronized pan, zoom and ROI across frames so the same area is inspected consistently.</li>
  <li>Open single images or multi-frame sequences (FITS and common raster formats).</li>
  <li>Multiple display/stretch options and simple color mapping for visual inspection.</li>
  <li>Keyboard shortcuts and quick navigation to speed up routine checks.</li>
  <li>Lightweight and responsive UI designed for fast interaction during observing sessions.</li>
</ul>
</div>

<div class="step">
<strong>Command-line parameters</strong><br>
• <code>--watchDirectory &lt;dir&gt;</code> - watch the specified directory for new images (recursively)<br>
• <code>--stretch &lt;type&gt;</code> - initial image stretch; valid types: <code>linear</code>, <code>linearClip</code>, <code>asinh</code>, <code>log</code><br>
• <code>--sirilPath &lt;path&gt;</code> - path to siril excecutable<br>
• <code>[file1 file2 ...]</code> — paths to files to open on startup (arguments without a leading dash)
</div>

<div class="step">
<strong>Supported Picture Formats</strong><br>
• suffix .fits, .fit, .fz<br>
</div>

<div class="step">
<strong>Supported BPM Formats</strong><br>
• suffix .lst (Siril-compatible list format)
</div>
""";
    /**
     * Body fragment for the BPM Detection tab, wrapped by createHtml like the other fragments.
     */
    private static final String BPM_DETECTION_TEXT = """
To enable bad pixel detection the app must be started with command line parameter <code>--bpm</code>
<div class="step">
This algorithm searches for pixels that are outliers compared to their local neighbourhood. It is suitable for light frames and also for dark frames — some cameras produce hot pixels that show up only on lights. The resulting bad-pixel map can be exported and used in Siril.
</div>

<h2>Sigma Factor Calculation for Hot/Cold Pixels</h2>
This is useful for light and possibly dark images.<br>
<div class="step">
   <strong>1. Select a neighborhood around the pixel:</strong><br>
   Using local window 3×3 around the pixel. Exclude the center pixel from the calculation of mean and sigma.
</div>
<div class="step">
   <strong>2. Compute mean and sigma:</strong><br>
   - <code>mean</code> = average of neighboring pixel values<br>
   - <code>sigma</code> = standard deviation of neighboring pixel values
</div>
<div class="step">
   <strong>3. Calculate Sigma Factor aka Z-score:</strong><br>
   If <code>sigma ≠ 0</code>:<br>
   <code>z = (pixel - mean) / sigma</code><br>
   If <code>sigma = 0</code>:<br>
   &nbsp;&nbsp;- if <code>pixel ≈ mean</code> → <code>z = 0</code><br>
   &nbsp;&nbsp;- if <code>pixel > mean</code> → <code>z = +∞</code> (hot pixel)<br>
   &nbsp;&nbsp;- if <code>pixel < mean</code> → <code>z = -∞</code> (cold pixel)
</div>
<div class="step">
   <strong>4. Determine pixel type:</strong><br>
   - Hot pixel: <code>z > threshold</code><br>
   - Cold pixel: <code>z < threshold</code><br>
   - Normal pixel: <code>|z| ≤ |threshold|</code>
</div>

<h1>Luminance Threshold for Hot/Cold Pixels</h1>
This is useful for dark images.<br>
<div class="step">
   <strong>1. Determine luminance:</strong><br>
   <code>luminanceAdu = (R + G + B) / 3.0</code><br>
</div>
<div class="step">
   <strong>2. Determine pixel type:</strong><br>
   - Hot pixel: <code>luminanceAdu > threshold</code><br>
   - Cold pixel: <code>luminanceAdu < threshold</code><br>
</div>
""";
    /**
     * Unlike the other fragments this is a format template: its single %s is replaced by
     * SirilUtil.getWorkingDir() before the text reaches createHtml.
     */
    private static final String SIRIL_TEXT = """
        <div class="step">
        Siril isn't mandatory, but sometimes this application uses its capability.
        To be used, the external <code>siril-cli</code> application must be present on <code>PATH</code> or the <code>sirilPath</code> cli parameter referring to the application is set.<br>
        When you use Siril, some files are created in your working directory and appear in the app.
        </div>

        <div class="step">
        <strong>Operations using siril-cli</strong><br>
        • Autostretch<br>
        • Debayer<br>
        • Merge Sequences<br>
        </div>

        <div class="step">
        <strong>Working Directory</strong><br>
        %s
        </div>
""";

    /**
     * Body fragment for the Data Analysis tab.
     */
    private static final String DATA_ANALYSIS_TEXT = """
<div class="step">
This tab provides a single, focused data analysis: the signal-to-noise ratio (SNR).
</div>

<div class="step">
<strong>Selecting regions</strong><br>
<ul>
  <li>The <strong>red</strong> rectangle selects the signal region — the area containing the object or feature of interest (it may be faint).</li>
  <li>The <strong>blue</strong> rectangle selects the background region used to estimate noise.</li>
</ul>
If the two regions are accidentally swapped, the application detects the mismatch and offers to swap them back.
</div>

<div class="step">
<strong>Computation</strong><br>
The SNR is computed on a single image channel only (one color component) using the pixels inside the selected regions.
</div>

<div class="step">
<strong>Interpreting SNR</strong><br>
<ul>
  <li>~5σ above background — OK (usable signal)</li>
  <li>~10σ — a good basis for further processing</li>
  <li>20σ+ — very well\u2011processable data</li>
</ul>
</div>
""";

    public AboutDialog(Shell shell) {
        super(shell);
    }

    @Override
    public boolean close() {
        return super.close();
    }

    @Override
    protected Control createContents(Composite parent) {
        // The superclass builds the title area and calls createDialogArea, so the title and
        // message setters below can only be used after this call.
        Control contents = super.createContents(parent);
        setTitle("Stacked Fits Viewer");
        // Fills the static version on the first dialog; later dialogs reuse the cached value.
        populateByManifest();
        setMessage("Version " + version, IMessageProvider.NONE);
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The JFace dialog-area composite gets a new GridLayout so its left and right margins
        // become 10 pixels.
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        layout.marginLeft = 10;
        layout.marginRight = 10;
        composite.setLayout(layout);
        Create.label(composite, "Author : Alex Example");
        Create.label(composite, "Copyright: Alex Example");
        // Fills and grabs space in both directions; it is applied only to the license text further
        // down.
        GridData licenseGridData = new GridData();
        licenseGridData.grabExcessVerticalSpace = true;
        licenseGridData.verticalAlignment = SWT.FILL;
        licenseGridData.grabExcessHorizontalSpace = true;
        licenseGridData.horizontalAlignment = SWT.FILL;
        TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
        tabFolder.setLayout(new GridLayout());
        // Fill and grab let the folder take all remaining space, while widthHint sets its
        // preferred width to 200 pixels.
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.widthHint = 200;
        tabFolder.setLayoutData(gridData);
        TabItem introTab = new TabItem(tabFolder, SWT.NONE);
        introTab.setText("Introduction");
        // The Introduction browser sits in a FillLayout composite whose parent is the tab folder,
        // because a tab item's control must be a child of the folder; the other tabs use their
        // browser directly.
        Composite introComposite = new Composite(tabFolder, SWT.NONE);
        introComposite.setLayout(new FillLayout());
        Browser introBrowser = new Browser(introComposite, SWT.BORDER);
        introBrowser.setText(createHtml(parent, INTRO_TEXT));
        introComposite.setLayout(new FillLayout());
        introTab.setControl(introComposite);        

        TabItem algorithmTab = new TabItem(tabFolder, SWT.NONE);
        Browser algBrowser = new Browser(tabFolder, SWT.BORDER);
        algBrowser.setText(createHtml(parent, BPM_DETECTION_TEXT));
        algorithmTab.setText("BPM Detection");
        algorithmTab.setControl(algBrowser);

        // On macOS the Introduction tab first shows the algorithm browser, and a virtual thread
        // then queues a task on the default display that switches it back to the intro composite
        // on a later pass of the event loop.
        if (AppHelper.getPlatform() == PlatformType.OS_X) {
            introTab.setControl(algBrowser);
            // asyncExec is needed because SWT widgets may only be changed on the UI thread; the
            // virtual thread just schedules the change and ends.
            Thread.ofVirtual().start(() -> Display.getDefault().asyncExec(
                    () -> introTab.setControl(introComposite)));
        }

        TabItem snrTab = new TabItem(tabFolder, SWT.NONE);
        Browser snrBrowser = new Browser(tabFolder, SWT.BORDER);
        snrBrowser.setText(createHtml(parent, DATA_ANALYSIS_TEXT));
        snrTab.setText("Data Analysis");
        snrTab.setControl(snrBrowser);

        TabItem sirilTab = new TabItem(tabFolder, SWT.NONE);
        Browser sirilBrowser = new Browser(tabFolder, SWT.BORDER);
        // The working directory is read and substituted when the dialog is built, so the tab shows
        // the value at that moment.
        sirilBrowser.setText(createHtml(parent, SIRIL_TEXT.formatted(SirilUtil.getWorkingDir())));
        sirilTab.setText("Siril");
        sirilTab.setControl(sirilBrowser);

        TabItem licenseTab = new TabItem(tabFolder, SWT.NONE);
        licenseTab.setText("License");
        // Wraps long lines and scrolls vertically; its text comes from generateLicenseText below.
        licenseText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        licenseText.setLayoutData(licenseGridData);
        licenseTab.setControl(licenseText);

        // Must run after licenseText has been created, otherwise setText would be called on null.
        generateLicenseText();

        return composite;
    }

    /**
     * Wraps a body fragment in a full HTML page styled with the parent's current font, using only
     * the first FontData entry. For a font named Sans with height 10, the style reads font-family:
     * 'Sans' and font-size: 10pt. The font name fills the first %s, the height the %d and the body
     * the last %s.
     */
    public String createHtml(Composite parent, String bodyContent) {
        FontData[] fdata = parent.getFont().getFontData();
        String fontName = fdata[0].getName();
        int fontSizePt = fdata[0].getHeight();
        // Within the body rule the later font-family and padding declarations take effect over the
        // earlier Arial and 20px ones, since CSS applies the last of duplicate properties.
        return """
<!DOCTYPE html>
<html>
   <head>
      <meta charset="UTF-8">
      <style>
         body { font-family: Arial, sans-serif; line-height: 1.5; padding: 20px; font-family: '%s', sans-serif;
         font-size: %dpt; margin: 0; padding: 0;}
         h1 { color: #2c3e50; font-size: 1.4em; margin-top: 0; margin-bottom: 2; padding: 0; line-height: 1.2 }
         h2 { color: #2c3e50; font-size: 1.25em; margin-top: 0; margin-bottom: 2; padding: 0; line-height: 1.1 }
         code { background-color: #ecf0f1; padding: 2px 4px; border-radius: 3px; }
         .step { margin-bottom: 15px; }
      </style>
   </head>
   <body>
      %s
   </body>
</html>""".formatted(fontName, fontSizePt, bodyContent);
    }

    /**
     * Loads LICENSE.txt into the license tab; a read failure leaves the tab empty because
     * readResource then returns an empty string.
     */
    private void generateLicenseText() {
        licenseText.setText(readResource("/LICENSE.txt"));
    }

    /**
     * Reads a named resource as UTF-8 text, logging an error and returning an empty string when
     * the stream is null or reading fails.
     */
    public static String readResource(String resourceName) {
        // compute path to component's class
        Class<?> clazz = AboutDialog.class;
        String className = clazz.getSimpleName() + ".class";
        // The URL of this class's own .class file shows whether the code runs from a jar (jar:
        // scheme) or from a directory.
        String classPath = clazz.getResource(className).toString();
        // For a jar URL such as jar:file:/app/sfits.jar!/org/torretix/sfits/dialog/AboutDialog.class,
        // the prefix up to and including the exclamation mark is kept and /BOOT-INF/classes plus
        // the resource name is appended, giving
        // jar:file:/app/sfits.jar!/BOOT-INF/classes/LICENSE.txt; otherwise a classpath lookup is
        // used, where a leading slash means an absolute resource path.
        try (InputStream in = classPath.startsWith("jar") ? new URI(classPath.substring(0, classPath.indexOf("!") + 1)
                + "/BOOT-INF/classes" + resourceName).toURL()
                        .openStream()
                : AboutDialog.class.getResourceAsStream(resourceName)) {
            // getResourceAsStream returns null for a missing resource; that case is logged here
            // instead of throwing.
            if (in == null) {
                LOGGER.error("Empty stream when read {}", resourceName);
                return "";
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | URISyntaxException e) {
            LOGGER.error("unable read {}", resourceName, e);
            return "";
        }
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        // Only an OK button is created, and it is the default button; there is no Cancel.
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, true);
    }

    @Override
    protected Point getInitialSize() {
        // Fixed starting size in pixels: 600 wide, 700 high.
        return new Point(600, 700);
    }

    /**
     * Asks AppVersion for the version stored in the manifest, passing this class. It is static and
     * public, so the version can be loaded without opening the dialog, and the null check makes
     * the lookup happen only once.
     */
    public static void populateByManifest() {
        if (version != null) {
            return;
        }
        version = AppVersion.getVersionFromManifest(AboutDialog.class);
    }

    // add option to maximize dialog
    @Override
    protected int getShellStyle() {
        // Adds SWT.RESIZE as well, so the border can be dragged, on top of the style bits the
        // superclass already sets.
        return super.getShellStyle() | SWT.MAX | SWT.RESIZE;
    }

}
