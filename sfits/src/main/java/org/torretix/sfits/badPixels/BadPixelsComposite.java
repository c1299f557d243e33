/*
 * Provides the bad pixels panel: a toolbar to load, save, clear and flip a map of bad pixel
 * coordinates, toggle their display and switch between hot and cold marking, plus two detection
 * panels and a read-only info field. The points live in a DataHolder, which is passed to both
 * detection panels at construction. setImagePoint, flipBadPixels and clearPoints hand it a new
 * set, then refresh the app and the point count label. Right-button presses on the image toggle
 * single points, mouse moves show a sigma factor, and drawing is delegated to BadPixelDraw. A
 * dirty flag, set by manual edits and cleared by saving or clearing, lets onClose ask before
 * discarding changes.
 */
package org.torretix.sfits.badPixels;

import cz.cytefen.file.PathUtil;
import cz.cytefen.fits.image.ImageRawData;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.OpenFormat;
import cz.cytefen.swt.util.OpenUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.util.BRoundUtil;
import org.torretix.sfits.util.CompLayoutUtil;

/**
 * Composite for the bad pixels panel.
 */
public class BadPixelsComposite extends Composite {
    /**
     * Label showing amount of bad pixels.
     */
    private Label pointsStatus;

    /**
     * Not saved changes exists if true, exit should ask discard changes otherwise not.
     */
    private boolean dirty;

    /**
     * References to whole app.
     */
    private StackedFitsApp stackedFitsApp;

    /**
     * Points and undo/redo data.
     */
    private DataHolder dataHolder;

    /** Load operation merging type. */
    private MergeOperationComposite loadOperation;

    /**
     * Last path to badpixels map, initially null, later updated after save or import operation.
     */
    private String lastPath;

    /**
     * Neighbourhood detection panel; doNeighBPProcess and createBPProcessRequestByCurrent delegate
     * to it.
     */
    private DetectNeighComposite detectNeighComposite;
    
    /**
     * Second detection panel, created with the same DataHolder as the neighbourhood panel.
     */
    private DetectEntireComposite detectEntireComposite;
    
    /**
     * User can toggle, if bad pixels are drawn in image.
     */
    private Button showPointsSwitchButton;
    
    /**
     * Type for bad pixels added on user input.
     */
    private char currentType = 'H';

    /**
     * Push button whose image and tooltip follow currentType: yellow and "Hot mode" for 'H', blue
     * and "Cold mode" for 'C'.
     */
    private Button typeColorButton;

    /**
     * Disabled text field that changedTo fills with the sigma factor under the cursor, or clears.
     */
    private Text positionInfoText;
    
    /**
     * Registers the icons under their keys before any ImageUtil.get lookup below. It then lays
     * out, top to bottom, the toolbar row, the point count label, both detection panels and the
     * info field.
     */
    public BadPixelsComposite(Composite parent, int style, StackedFitsApp stackedFitsApp) {
        super(parent, style);
        this.stackedFitsApp = stackedFitsApp;
        dataHolder = new DataHolder(stackedFitsApp);
        ImageUtil.put("pick-radec", "/image/pick-radec.png");
        ImageUtil.put("export", "/image/export.png");
        ImageUtil.put("color", "/image/color-dial.png");
        ImageUtil.put("folder", "/image/folder.png");
        ImageUtil.put("save", "/image/document-save.png");
        ImageUtil.put("trash", "/image/trash.png");
        ImageUtil.put("support", "/image/support.png");
        ImageUtil.put("flip", "/image/flip.png");
        ImageUtil.put("showpoints", "/image/show.png");
        ImageUtil.put("color-yellow", "/image/color-orange.png");
        ImageUtil.put("color-blue", "/image/color-blue.png");
        this.setLayout(new GridLayout());
        Composite toolbarComposite = CompLayoutUtil.createRowCompositeLineIntoGridComposite(this, gd -> {});
        Create.imageButton(toolbarComposite, ImageUtil.get("folder"), "Load bad pixels map", () -> {
            FileDialog fileDialog = new FileDialog(getShell(), SWT.OPEN);
            fileDialog.setText("Text File To Open");
            OpenFormat[] formats = new OpenFormat[] {
                new OpenFormat("Siril", "*.lst"),
                new OpenFormat("Pixinsight", "*.txt;*.def")
            };
            // An earlier save or load path sets the preselected format, by its suffix, and the
            // starting location. Otherwise the dialog opens in the folder of the loaded FITS file,
            // if there is one.
            if (lastPath != null) {
                OpenUtil.applyFormats(fileDialog, PathUtil.getSuffixOrEmpty(lastPath), formats);
                OpenUtil.setPath(fileDialog, lastPath);
            } else {
                getFilePath().ifPresent(path -> {
                    String[] fullPath = PathUtil.parseFullPath(path);
                    fileDialog.setFilterPath(fullPath[0]);
                });
                OpenUtil.applyFormats(fileDialog, formats);
            }
            String path;
            if ((path = fileDialog.open()) != null) {
                // Filter index 0 is Siril and 1 is Pixinsight, matching the order of the formats
                // array and the switch in loadBadPixels.
                loadBadPixels(path, fileDialog.getFilterIndex());
            }
        });
        Create.label(toolbarComposite, "↦");

        // merge operation used when loading points from a file
        loadOperation = new MergeOperationComposite(toolbarComposite, SWT.NONE);

        Create.imageButton(toolbarComposite, ImageUtil.get("save"), "Save bad pixels map", () -> {
            doSave();
        });
        Create.imageButton(toolbarComposite, ImageUtil.get("trash"), "Delete bad pixels map", () -> {
            MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
            messageBox.setMessage("Do you really want to delete all points?");
            messageBox.setButtonLabels(Map.of(SWT.YES, "Yes", SWT.NO, "No", SWT.RETRY, "Yes also history"));
            int result = messageBox.open();
            // Only Yes proceeds, and the clear keeps the undo history, so it passes false.
            if (result != SWT.YES) {
                return;
            }
            clearPoints(false);
            stackedFitsApp.refresh();
        });
        Create.imageButton(toolbarComposite, ImageUtil.get("flip"), "Flip", () -> {
            flipBadPixels();
            stackedFitsApp.refresh();
        });
        // Starts selected, so points are drawn and right clicks edit them until the user turns it
        // off; each toggle redraws.
        showPointsSwitchButton = new Button(toolbarComposite, SWT.TOGGLE);
        showPointsSwitchButton.setToolTipText("Show points");
        showPointsSwitchButton.setImage(ImageUtil.get("showpoints"));
        showPointsSwitchButton.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> stackedFitsApp.refresh()));
        showPointsSwitchButton.setSelection(true);
        // The lambda reads typeColorButton only on click, by which time the returned button has
        // been assigned to it.
        typeColorButton = Create.imageButton(toolbarComposite, SWT.PUSH, ImageUtil.get("color-yellow"), "Hot mode", () -> {
            if (currentType == 'H') {
                currentType = 'C';
                typeColorButton.setImage(ImageUtil.get("color-blue"));
                typeColorButton.setToolTipText("Cold mode");
            } else {
                currentType = 'H';
                typeColorButton.setImage(ImageUtil.get("color-yellow"));
                typeColorButton.setToolTipText("Hot mode");
            }
        });
        // The width hint gives the label 500 pixels even while its text is still empty.
        pointsStatus = Create.label(this, "", lab -> {
            GridData gridData = new GridData();
            gridData.widthHint = 500;
            lab.setLayoutData(gridData);
        });
        
        detectNeighComposite = new DetectNeighComposite(this, SWT.NONE, this, dataHolder);
        detectNeighComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        detectEntireComposite = new DetectEntireComposite(this, SWT.NONE, this, dataHolder);
        detectEntireComposite.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
        positionInfoText = Create.labelText(this, "");
        positionInfoText.setEnabled(false);
        positionInfoText.setMessage("result info");
    }

    /**
     * Chooses Siril or Pixinsight by the dialog's filter index and writes the current set. On
     * success it reports the path, clears dirty and remembers the path for the next dialog. On any
     * exception it reports an error and leaves dirty and lastPath untouched.
     */
    public void doSave() {
        FileDialog fileDialog = new FileDialog(getShell(), SWT.SAVE);
        fileDialog.setText("Saving points");
        OpenFormat[] formats = new OpenFormat[] {
            new OpenFormat("Siril", "*.lst"),
            new OpenFormat("Pixinsight", "*.txt")
        };
        if (lastPath != null) {
            OpenUtil.applyFormats(fileDialog, PathUtil.getSuffixOrEmpty(lastPath), formats);
            OpenUtil.setPath(fileDialog, lastPath);
        } else {
            getFilePath().ifPresent(path /*FITS path*/ -> {
                String[] nameAndSuffix = PathUtil.parseFullPathSuffix(path);
                String[] fullPath = PathUtil.parseFullPath(path);
                fileDialog.setFilterPath(fullPath[0]);
                // Suggests a .lst file name built from the loaded FITS path.
                fileDialog.setFileName(nameAndSuffix[0] + ".lst");
            });
            OpenUtil.applyFormats(fileDialog, formats);
        }
        // Lets the dialog confirm overwriting an existing file, since both savers truncate it.
        fileDialog.setOverwrite(true);
        String filename = fileDialog.open();
        if (filename != null) {
            try {
                switch (fileDialog.getFilterIndex()) {
                    case 0:
                        BadPixelsPersister.saveSiril(filename, dataHolder.getBadPixels());
                        break;
                    case 1:
                        BadPixelsPersister.savePixinsight(filename, dataHolder.getBadPixels());
                        break;
                    default:
                        throw new IllegalStateException("Unsupported format");
                }
            } catch (Exception ex) {
                stackedFitsApp.setError("Saving error");
                return;
            }
            stackedFitsApp.setInfo("Written to " + filename);
            dirty = false;
            this.lastPath = filename;
        }
    }

    /**
     * Empty when no file is loaded, in which case the dialogs set no starting folder.
     */
    private Optional<String> getFilePath() {
        return getCurrentLoadedFile().map(loadedFile -> loadedFile.getPath().toString());
    }

    public Set<BadPixel> getBadPixels() {
        return dataHolder.getBadPixels();
    }
    
    Optional<LoadedFile> getCurrentLoadedFile() {
        return stackedFitsApp.getCurrentLoadedFile();
    }

    /**
     * Not saved changes exist flag - used on exit to ask if discard changes.
     * 
     * @return true if not saved changes exist - is dirty otherwise false
     */
    private boolean isDirty() {
        return dirty;
    }

    /**
     * Clear all points. Does not show dialog to confirm so ensure caller side ensured confirmation.
     * 
     * @param completelyWithHistory if true then old undo/redo history is completely cleared otherwise only points are cleared and still can be get back by history
     */
    public void clearPoints(boolean completelyWithHistory) {
        // true drops the holder together with its history by replacing it with a new DataHolder;
        // false pushes an empty set into the existing holder.
        if (completelyWithHistory) {
            dataHolder = new DataHolder(stackedFitsApp);
        } else {
            dataHolder.setBadPixels(Set.of());
        }
        updatePointsCountText();
        // Clearing counts as a saved state, so onClose will not ask afterwards.
        dirty = false;
    }
    
    void updatePointsCountText() {
        pointsStatus.setText("Points: " + dataHolder.getSize());
    }

    /**
     * Toggles one point at the truncated image coordinate; for example, imageX 12.7 and imageY 3.2
     * become (12, 3). Points outside the image width or height are ignored. The new set is built
     * from a copy, so the set held by dataHolder is replaced rather than changed in place, and the
     * edit marks the panel dirty. A position without image coordinates changes nothing.
     */
    public void setImagePoint(PositionData positionData, int stateMask, char currentType) {
        if (positionData.imageX == null || positionData.imageY == null) {
            return;
        }
        int x = positionData.imageX.intValue();
        int y = positionData.imageY.intValue();
        if (x < 0 || y < 0 || x >= positionData.imageWidth || y >= positionData.imageHeight) {
            return;
        }
        Set<BadPixel> badPixels = new HashSet<>(dataHolder.getBadPixels());
        BadPixel badPixel = new BadPixel('P', x, y, currentType);
        // Whether the point is already present is decided by BadPixel's equals and hashCode.
        if (badPixels.contains(badPixel)) {
            badPixels.remove(badPixel);
        } else {
            badPixels.add(badPixel);
        }
        dataHolder.setBadPixels(badPixels);
        stackedFitsApp.refresh();
        updatePointsCountText();
        dirty = true;
    }

    /**
     * Both undo and redo delegate to dataHolder; neither updates the count label nor the dirty
     * flag.
     */
    public void undo() {
        dataHolder.undo();
    }

    public void redo() {
        dataHolder.redo();
    }

    /**
     * Load bad pixels of a specific format, merge them by the selected merge operation and refresh.
     * 
     * @param path to file with bad pixels
     * @param filterIndex used filter or null if not known and should be detected by try and catch
     */
    public void loadBadPixels(String path, Integer filterIndex) {
        // Without a known filter, this probes the Siril reader and then the Pixinsight reader. If
        // both throw IOException, the index becomes -1, which the switch below turns into the
        // loading error.
        if (filterIndex == null) {
            try {
                BadPixelsPersister.loadSiril(path, new HashSet<>());
                filterIndex = 0;
            } catch (IOException e) {
                try {
                    BadPixelsPersister.loadPixinsight(path, new HashSet<>());
                    filterIndex = 1;
                } catch (IOException e1) {
                    filterIndex = -1;
                }
            }
        }
        Set<BadPixel> badPixels;
        try {
            Set<String> messages = new HashSet<>();
            // Unboxes filterIndex: 0 is Siril, 1 is Pixinsight, and any other value reports an
            // error and keeps the current points.
            switch (filterIndex) {
                case 0:
                    badPixels = BadPixelsPersister.loadSiril(path, messages);
                    break;
                case 1:
                    badPixels = BadPixelsPersister.loadPixinsight(path, messages);
                    break;
                default:
                    throw new IllegalStateException("Unsupported format");
            }
            // Skipped lines are reported as one warning; messages is a set, so each distinct text
            // appears once.
            if (!messages.isEmpty()) {
                stackedFitsApp.setWarn(String.join(", ", messages));
            }
        } catch (Exception ex) {
            stackedFitsApp.setError("Loading error - unsupported format");
            return;
        }
        // Only single-pixel entries (range 'P') are kept. Cold and hot points are then merged
        // separately, each through the consumer OperationMerger returns for the selected merge
        // operation and that type.
        badPixels.removeIf(bp -> bp.range != 'P');
        Set<BadPixel> bpCold = badPixels.stream().filter(bp -> bp.type == 'C').collect(Collectors.toSet());
        Consumer<Set<BadPixel>> consumerC = OperationMerger.getConsumer(loadOperation.getMergeOperation(), dataHolder,
                'C');
        consumerC.accept(bpCold);
        Set<BadPixel> bpHot = badPixels.stream().filter(bp -> bp.type == 'H').collect(Collectors.toSet());
        Consumer<Set<BadPixel>> consumerH = OperationMerger.getConsumer(loadOperation.getMergeOperation(), dataHolder,
                'H');
        consumerH.accept(bpHot);
        // The reported count is taken after the range filter, so dropped entries are not counted.
        if (stackedFitsApp.isBadPixelsActive()) {
            stackedFitsApp.setInfo("Imported " + badPixels.size() + " points");
        } else {
            stackedFitsApp.setWarn("Imported " + badPixels.size() + " points, but bad pixels detection is not active");
        }
        stackedFitsApp.refresh();
        updatePointsCountText();
        // Remembered so the next open or save dialog starts from this file.
        this.lastPath = path;
    }

    public StackedFitsApp getStackedFitsApp() {
        return stackedFitsApp;
    }

    /**
     * Mirrors every point vertically within the current image height: with height 100, y 0 becomes
     * 99 and y 99 becomes 0, so flipping twice restores the set. Range, x and type are kept.
     * Without a loaded file, only a warning is shown.
     */
    public void flipBadPixels() {
        getCurrentLoadedFile().ifPresentOrElse(lf -> {
            int height = lf.getImageRawData().widthHeightDepth.height;
            Set<BadPixel> badPixels = dataHolder.getBadPixels();
            HashSet<BadPixel> resultSet = new HashSet<>(badPixels.size());
            for (BadPixel badPixel : badPixels) {
                resultSet.add(new BadPixel(badPixel.range, badPixel.x, height - 1 - badPixel.y, badPixel.type));
            }
            dataHolder.setBadPixels(resultSet);
            dirty = true;
        }, () -> stackedFitsApp.setWarn("No file exists"));
    }

    /**
     * Calling BadPixelDraw to draw bad pixel in image.
     */
    public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {
        // Skips drawing when the show toggle is off; the last argument to drawPixels is true once
        // more than 10000 points are held.
        if (showPointsSwitchButton.getSelection()) {
            Set<BadPixel> badPixels = getBadPixels();
            BadPixelDraw.drawPixels(gc, drawScreenInfo, badPixels, badPixels.size() > 10000);
        }
    }

    /**
     * Right button press toggles a bad pixel at the position when points are shown.
     *
     * @param positionData position data
     * @param button  mouse button
     * @param stateMask SWT STATE mask
     * @param up true if the button was released, false if pressed
     * @return always false
     */
    public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
        // Acts only on the press of button 3 while points are shown; releases and other buttons do
        // nothing. The method returns false in every case.
        if (showPointsSwitchButton.getSelection() && button == 3 && up == false) {
            setImagePoint(positionData, stateMask, currentType);
            stackedFitsApp.refresh();
        }
        return false;
    }

    /**
     * Show the sigma factor of the pixel at the given position.
     * @param positionData information about position
     * @param mouseEvent event
     */
    public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
        // Both image coordinates are needed; otherwise the field keeps its previous text.
        if (positionData.imageX == null || positionData.imageY == null) {
            return;
        }
        int x = positionData.imageX.intValue();
        int y = positionData.imageY.intValue();
        getCurrentLoadedFile().ifPresentOrElse(lf -> {
                double z = Double.NaN;
                int layer = lf.getCurrentRenderOption().layer();
                // A negative layer, or missing raw data, leaves z as NaN, which blanks the field.
                if (layer >= 0) {
                    ImageRawData imageRawData = lf.getImageRawDataOrNull();
                    if (imageRawData != null) {
                        int useY = y;
                        // When exactly one of the header array flip and the view flip is set, the
                        // screen row is mirrored to the data row: with height 100, y 10 reads row
                        // 89.
                        if (lf.getImageRawData().fitsHeaderInfo.isArrayFlip() ^ lf.isFlip()) {
                            useY = lf.getImageRawData().widthHeightDepth.height - 1 - y;
                        }
                        z = BadPixelCalc.calcZ(imageRawData.data, x, useY, imageRawData.widthHeightDepth.width, imageRawData.widthHeightDepth.height, layer, 3);
                    }
                }
                String sigmaText;
                if (Double.isFinite(z)) {
                    sigmaText = "Sigma factor (3x3): " + BRoundUtil.doubleToString1Decimal(z) + " σ";
                } else {
                    sigmaText = "";
                }
                positionInfoText.setText(sigmaText);
            }, () -> positionInfoText.setText(""));
    }

    /**
     * Should be called before the widget is disposed.
     * @return true if dispose allowed. false need to interrupt disposal
     */
    public boolean onClose() {
        // Without unsaved changes, closing goes ahead; otherwise Yes in the discard dialog allows
        // it and No interrupts it.
        if (isDirty()) {
            return discardBadpixelsYesNoDialog();
        } else {
            return true;
        }
    }

    private boolean discardBadpixelsYesNoDialog() {
        MessageBox messageBox = new MessageBox(getShell(), SWT.ICON_WARNING | SWT.YES | SWT.NO);
        messageBox.setMessage("You have unsaved bad pixels.\nDo you want to discard the changes?");
        int result = messageBox.open();
        return result == SWT.YES;
    }
    
    /**
     * Allows to set state of dirty flag (changes not saved)
     * @param dirty true - allows unsaved changes flag, false not
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void doNeighBPProcess(BPProcessRequest request) {
        detectNeighComposite.doBPProcess(request);
    }

    /**
     * Builds a request of the given type ('H' or 'C' from the wizard starter) from the
     * neighbourhood panel.
     */
    public BPProcessRequest createBPProcessRequestByCurrent(char type) {
        return detectNeighComposite.createBPProcessRequestByCurrent(type);
    }
}
