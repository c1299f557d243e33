/*
 * A reusable SWT panel that keeps an ordered list of file paths in a one-column table. Its buttons
 * add files through a file dialog, remove them, and move the selected rows up or down, and it also
 * supports dragging files in and out. Each row shows either the file name or the whole path, but
 * the whole path is always stored as item data under FULL_PATH, and every lookup, swap and
 * listener call works on that data. When an added or removed listener is registered, the matching
 * action only reports the paths to it and leaves the table as it is; otherwise the composite edits
 * the table itself.
 */
package cz.cytefen.swt.composite;

import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class FileTableComposite extends Composite {

    /**
     * Key under which each TableItem holds its full path string; because the visible text may be
     * only the file name, all path comparisons and exports read this data instead of the text.
     */
    private static final String FULL_PATH = "fullPath";

    private Table table;
    private FileTableCompositeConfig fileTableCompositeConfig;

    private Button addButton;
    private Button removeButton;
    private Button upButton;
    private Button downButton;

    private FilesAddedListener filesAddedListener;
    private FilesRemovedListener filesRemovedListener;
    private FilesReorderedListener filesReorderedListener;
    private FilesDoubleclickListener filesDoubleclickListener;

    /**
     * Last path passed to addFileIfNotExists; the file dialog opens in its parent directory if
     * that file still exists.
     */
    private String lastPath;
    /**
     * True shows whole paths, false only file names; it is read by presentedPath when a row is
     * created, so changing it later does not relabel existing rows.
     */
    private boolean fullPath;

    /**
     * Passed to FileDialog.setFilterExtensions when non-null; null leaves the dialog's default
     * filters.
     */
    private String[] filterExtensions;

    /**
     * Builds the controls from the config, then reads style bit SWT.VIRTUAL to choose full-path
     * labels; setting the flag after createControls is harmless because the table has no rows yet.
     */
    public FileTableComposite(Composite parent, int style, FileTableCompositeConfig fileTableCompositeConfig) {
        super(parent, style);
        this.fileTableCompositeConfig = fileTableCompositeConfig;
        createControls();

        // enable, disable full path
        this.fullPath = (style & SWT.VIRTUAL) == SWT.VIRTUAL;
    }

    // without FileTableCompositeConfig
    public FileTableComposite(Composite parent, int style) {
        // Uses a default config: vertically stacked buttons, a spacer label and visible move
        // buttons.
        this(parent, style, new FileTableCompositeConfig());

        // enable, disable full path
        this.fullPath = (style & SWT.VIRTUAL) == SWT.VIRTUAL;
    }

    /**
     * Registers the four button images, places the table and button panel side by side, creates
     * the buttons the config asks for, and hooks drag and drop, column resizing, double click and
     * the select-all shortcut. The up and down buttons stay null when moveButtonsVisible is false,
     * which setEnabled checks.
     */
    private void createControls() {
        ImageUtil.put("up", "/image/up.png");
        ImageUtil.put("down", "/image/down.png");
        ImageUtil.put("add", "/image/add.png");
        ImageUtil.put("remove", "/image/remove.png");

        GridLayout layout = new GridLayout(2, false); // 2 columns: table + button group
        layout.marginWidth = 5;
        layout.marginHeight = 5;
        setLayout(layout);

        table = new Table(this, SWT.BORDER | SWT.FULL_SELECTION | SWT.MULTI);
        table.setHeaderVisible(true);
        table.setLinesVisible(true);

        TableColumn col = new TableColumn(table, SWT.LEFT);
        col.setText("File");
        col.setWidth(350);

        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        Composite btnPanel;
        // A two-column equal-width grid puts Add and Remove in one row and Move Up and Move Down
        // in the next; otherwise all buttons stack in one vertical row layout.
        if (fileTableCompositeConfig.twoXTwoButtons) {
            btnPanel = new Composite(this, SWT.NONE);
            GridLayout btnLayout = new GridLayout(2, true);
            btnLayout.marginWidth = 0;
            btnLayout.marginHeight = 20;
            btnLayout.verticalSpacing = 5;
            btnPanel.setLayout(btnLayout);
            btnPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
        } else {
            btnPanel = new Composite(this, SWT.NONE);
            btnPanel.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
            RowLayout rowLayout = new RowLayout(SWT.VERTICAL);
            rowLayout.spacing = 6;
            btnPanel.setLayout(rowLayout);
        }


        addButton = Create.imageButton(btnPanel, ImageUtil.get("add"), "Add", () -> addFileDialog());
        removeButton = Create.imageButton(btnPanel, ImageUtil.get("remove"), "Remove", () -> removeFile());
        // An empty label makes a gap between the add/remove pair and the move pair; in the 2x2
        // grid it would take a cell and push the move buttons out of their positions, so it is
        // only added in the vertical layout.
        if (!fileTableCompositeConfig.twoXTwoButtons && !fileTableCompositeConfig.disableLabelSeparator) {
            new Label(btnPanel, SWT.NONE);
        }
        if (fileTableCompositeConfig.moveButtonsVisible) {
            upButton = Create.imageButton(btnPanel, ImageUtil.get("up"), "Move Up", () -> moveSelectedItemsUp());
            downButton = Create.imageButton(btnPanel, ImageUtil.get("down"), "Move Down", () -> moveSelectedItemsDown());
        }

        // Drag and drop support
        addDragAndDropSupport();

        // Keeps the single column exactly as wide as the table's client area, so it fills the
        // table at any size.
        table.addListener(SWT.Resize, e -> resizeColumns());

        table.addMouseListener(MouseListener.mouseDoubleClickAdapter(e -> onDoubleClick()));

        table.addKeyListener(KeyListener.keyReleasedAdapter(event -> {
            if (((event.stateMask & SWT.CTRL) == SWT.CTRL) && event.keyCode == 'a') { // handle CTRL + A
                table.selectAll();
                event.doit = false;
            }
        }));
    }

    /**
     * Hands the full path of the selected row to the double-click listener; with no listener, or
     * no selection (index -1), nothing happens.
     */
    private void onDoubleClick() {
        if (filesDoubleclickListener == null) {
            return;
        }

        int index = table.getSelectionIndex();

        if (index != -1) {
            String path = (String) table.getItem(index).getData(FULL_PATH);
            filesDoubleclickListener.onFileDoubleclicked(path);
        }
    }

    /**
     * With a removed listener, it only collects the selected rows' full paths in selection order
     * and passes them on, leaving any change to the table to the listener, for example via
     * setFiles. An empty selection still produces a call with an empty list.
     */
    private void removeFile() {
        if (filesRemovedListener != null) {
            List<String> toRemove = new ArrayList<>();

            int[] selection = table.getSelectionIndices();

            for (int index : selection) {
                toRemove.add((String) table.getItem(index).getData(FULL_PATH));
            }

            filesRemovedListener.onFilesRemoved(toRemove);
        } else {
            removeFileAction();
        }
    }

    private void removeFileAction() {
        int[] selection = table.getSelectionIndices();

        if (selection.length == 0) {
            return;
        }

        // Removing from the highest index down keeps the remaining indices valid: for selection
        // [1,3], removing 3 and then 1 deletes the intended rows, while removing 1 first would
        // shift the old row 3 to index 2.
        for (int i = selection.length - 1; i >= 0; i--) {
            table.remove(selection[i]);
        }
    }

    private void resizeColumns() {
        int width = table.getClientArea().width;
        if (table.getColumnCount() > 0) table.getColumn(0).setWidth(width);
    }

    /**
     * Opens a multi-select dialog, optionally filtered and started in the directory of lastPath,
     * and joins the dialog's directory with each chosen name; for example "/data" with
     * ["a.txt","b.txt"] gives "/data/a.txt" and "/data/b.txt" where the separator is "/".
     */
    private void addFileDialog() {
        FileDialog fd = new FileDialog(getShell(), SWT.OPEN | SWT.MULTI);
        fd.setText("Select file");
        if (filterExtensions != null) {
            fd.setFilterExtensions(filterExtensions);
        }

        if (lastPath != null) {
            File f = new File(lastPath);
            if (f.exists()) {
                fd.setFilterPath(f.getParent());
            }               
        }

        String selected = fd.open(); // selected is the FIRST file; fd.getFilterPath() is dir; fd.getFileNames() gives all
        // Null means the dialog was cancelled, so nothing is added or reported.
        if (selected == null) return;

        String basePath = fd.getFilterPath();
        String[] files = fd.getFileNames();

        // As with removal, a registered listener receives the paths and the table is untouched;
        // without one, each path is appended unless already present.
        if (filesAddedListener != null) {
            List<String> fullPaths = new ArrayList<>();
            for (String f : files) {
                String full = basePath + File.separator + f;
                fullPaths.add(full);
            }

            filesAddedListener.onFilesAdded(fullPaths);
        } else {
            for (String f : files) {
                String full = basePath + File.separator + f;
                addFileIfNotExists(full);
            }
        }

    }

    /**
     * Appends a row unless an item already holds an equal full path. The comparison is exact
     * string equality, so two spellings of the same file both appear. lastPath is updated even for
     * a duplicate, and every call scans all rows.
     */
    private void addFileIfNotExists(String filePath) {
        lastPath = filePath;
        for (TableItem item : table.getItems()) {
            if (filePath.equals(item.getData(FULL_PATH))) return;
        }
        TableItem it = new TableItem(table, SWT.NONE);
        it.setText(presentedPath(filePath));
        it.setData(FULL_PATH, filePath);
    }

    /**
     * For example "/data/a.txt" is shown as "a.txt" unless fullPath is set.
     */
    private String presentedPath(String path) {
        if (fullPath) {
            return path;
        }
        File f = new File(path);
        return f.getName();
    }

    private void addDragAndDropSupport() {
        // DropTarget
        DropTarget dt = new DropTarget(table, DND.DROP_MOVE | DND.DROP_COPY);
        dt.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        // Dropped paths follow the same rule as the dialog (listener if set, else append without
        // duplicates) and are used exactly as the drag source supplied them; null data is ignored.
        dt.addDropListener(new DropTargetAdapter() {
            @Override
            public void drop(DropTargetEvent event) {
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    String[] dropped = (String[]) event.data;
                    if (dropped != null) {
                        
                        if (filesAddedListener == null) {
                            for (String path : dropped) {
                                addFileIfNotExists(path);
                            }
                        } else {
                            filesAddedListener.onFilesAdded(Arrays.asList(dropped));
                        }
                    
                    }
                }
            }
            @Override
            public void dragEnter(DropTargetEvent event) {
                // Accept copy drags
                if (FileTransfer.getInstance().isSupportedType(event.currentDataType)) {
                    event.detail = DND.DROP_COPY;
                } else {
                    event.detail = DND.DROP_NONE;
                }
            }
        });

        // DragSource: allow removing rows by dragging them away
        DragSource dragSource = new DragSource(table, DND.DROP_MOVE | DND.DROP_COPY);
        dragSource.setTransfer(new Transfer[] { FileTransfer.getInstance() });
        dragSource.addDragListener(new DragSourceListener() {
            @Override
            public void dragStart(DragSourceEvent event) {
                // Only start dragging when something is selected
                TableItem[] sel = table.getSelection();
                event.doit = sel != null && sel.length > 0;
            }
            @Override
            public void dragSetData(DragSourceEvent event) {
                // Exports the full paths of the selected rows in selection order.
                if (FileTransfer.getInstance().isSupportedType(event.dataType)) {
                    TableItem[] sel = table.getSelection();
                    String[] files = new String[sel.length];
                    for (int i = 0; i < sel.length; i++) {
                        files[i] = (String) sel[i].getData(FULL_PATH);
                    }
                    event.data = files;
                }
            }
            @Override
            public void dragFinished(DragSourceEvent event) {
                // If dropped outside as MOVE, remove items, or only report them to a removed
                // listener as Remove does
                if (event.detail == DND.DROP_MOVE) {
                    removeFile();
                }
            }
        });
    }

    /**
     * Full paths in table order, collected into a new list on each call.
     */
    public List<String> getFiles() {
        List<String> list = new ArrayList<>();
        for (TableItem item : table.getItems()) {
            list.add((String) item.getData(FULL_PATH));
        }
        return list;
    }

    /**
     * Replaces all rows: duplicates in the input appear once, lastPath ends as the last element,
     * no listener is notified, and a null list throws NullPointerException.
     */
    public void setFiles(List<String> files) {
        table.removeAll();
        for (String f : files) {
            addFileIfNotExists(f);
        }
    }

    /**
     * Swaps each selected row with the one above in ascending order, so a block stays together: in
     * A B C D with C and D selected, swap(2,1) gives A C B D, then swap(3,2) gives A C D B. If the
     * first selected row is already at the top, nothing moves. Afterwards the moved rows are
     * reselected and the new order is reported.
     */
    private void moveSelectedItemsUp() {
        int[] selection = table.getSelectionIndices(); // sorted ascending
        if (selection.length == 0 || selection[0] == 0) return; // nothing to do
        for (int index : selection) {
            swapItems(index, index - 1);
        }
        // Update selection indices by -1
        for (int i = 0; i < selection.length; i++) {
            selection[i] = selection[i] - 1;
        }
        table.setSelection(selection);
        if (filesReorderedListener != null) {
            filesReorderedListener.onFilesReordered(getFiles());
        }
    }

    /**
     * Mirror of moving up, but working from the bottom: in A B C D with B and C selected,
     * swap(2,3) gives A B D C, then swap(1,2) gives A D B C. Nothing moves if the last row is
     * selected.
     */
    private void moveSelectedItemsDown() {
        int[] selection = table.getSelectionIndices(); // sorted ascending
        if (selection.length == 0) return; // nothing to do

        int count = table.getItemCount();
        if (selection[selection.length - 1] == count - 1) return; 

        // Iterate from bottom to top so moves don't interfere
        for (int k = selection.length - 1; k >= 0; k--) {
            int index = selection[k];
            swapItems(index, index + 1);
        }

        // Update selection indices by +1 (keep same relative block)
        for (int i = 0; i < selection.length; i++) {
            selection[i] = selection[i] + 1;
        }
        table.setSelection(selection);

        if (filesReorderedListener != null) {
            filesReorderedListener.onFilesReordered(getFiles());
        }
    }

    /**
     * Exchanges two rows by swapping their first-column text and full-path data instead of moving
     * TableItem objects; anything else stored on the items stays where it was.
     */
    private void swapItems(int index1, int index2) {
        TableItem item1 = table.getItem(index1);
        TableItem item2 = table.getItem(index2);

        // Save text and data
        String t1 = item1.getText();
        String t2 = item2.getText();
        Object d1 = item1.getData(FULL_PATH);
        Object d2 = item2.getData(FULL_PATH);

        // Swap visible labels
        item1.setText(t2);
        item2.setText(t1);

        // Swap underlying full path
        item1.setData(FULL_PATH, d2);
        item2.setData(FULL_PATH, d1);

    }

    /**
     * Passes the state to the table and every existing button as well as the composite; the move
     * buttons are null when they were not created.
     */
    @Override
    public void setEnabled(boolean enabled) {
        table.setEnabled(enabled);
        super.setEnabled(enabled);
        addButton.setEnabled(enabled);
        removeButton.setEnabled(enabled);
        if (upButton != null) upButton.setEnabled(enabled);
        if (downButton != null) downButton.setEnabled(enabled);           
    }

    /**
     * Read only in createControls, so changing the fields after construction has no effect; the
     * defaults give a vertical layout with spacer and move buttons.
     */
    public static class FileTableCompositeConfig {
        public boolean twoXTwoButtons;
        public boolean disableLabelSeparator;
        public boolean moveButtonsVisible = true;
    }

    /**
     * Stand-alone demo showing the panel with the 2x2 button layout in an 800x600 window until it
     * is closed.
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("Files");
        shell.setLayout(new FillLayout());

        FileTableCompositeConfig fileTableCompositeConfig = new FileTableCompositeConfig();
        fileTableCompositeConfig.twoXTwoButtons = true;
        fileTableCompositeConfig.disableLabelSeparator = false;
        fileTableCompositeConfig.moveButtonsVisible = true;

        new FileTableComposite(shell, SWT.NONE, fileTableCompositeConfig);

        shell.setSize(800, 600);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        display.dispose();
    }

    public void setFilesAddedListener(FilesAddedListener filesAddedListener) {
        this.filesAddedListener = filesAddedListener;
    }

    public void setFilesRemovedListener(FilesRemovedListener filesRemovedListener) {
        this.filesRemovedListener = filesRemovedListener;
    }

    public void setFilesReorderedListener(FilesReorderedListener filesReorderedListener) {
        this.filesReorderedListener = filesReorderedListener;
    }

    /**
     * Selects and scrolls to the first row whose full path equals path, replacing the current
     * selection; an unknown path leaves the selection as it was, and a null path throws
     * NullPointerException.
     */
    public void selectPath(String path) {
        for (TableItem item : table.getItems()) {
            if (path.equals(item.getData(FULL_PATH))) {
                table.setSelection(item);
                table.showSelection();
                return;
            }
        }
    }

    public void setFilesDoubleclickListener(FilesDoubleclickListener filesDoubleclickListener) {
        this.filesDoubleclickListener = filesDoubleclickListener;
    }

    public void setFilterExtensions(String[] filterExtensions) {
        this.filterExtensions = filterExtensions;
    }

}
