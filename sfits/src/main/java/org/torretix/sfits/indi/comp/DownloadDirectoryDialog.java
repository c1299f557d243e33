/*
 * Asks for the directory where images received from the INDI server are saved. The combo offers
 * the recently used directories (config list "indi.recent.download.dirs"); "Delete History..."
 * removes entries from it through HistoryDeleteDialog. OK accepts only an existing directory and
 * puts it at the front of the history.
 */
package org.torretix.sfits.indi.comp;

import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;

public class DownloadDirectoryDialog extends TitleAreaDialog {
    /**
     * Package-visible key of the recent-directory list in the application's ConfigStore.
     */
    static final String HISTORY_KEY = "indi.recent.download.dirs";

    private final String initialDir;
    private Combo dirCombo;
    private String resultOutputDir;

    public DownloadDirectoryDialog(Shell parentShell, String initialDir) {
        super(parentShell);
        this.initialDir = initialDir;
        // Registers the icon under "folder" so the ImageUtil.get call in createDialogArea finds
        // it.
        ImageUtil.put("folder", "/image/folder.png");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Download Directory");
        setMessage("Images received from the INDI server are saved here");
        Composite composite = new Composite(area, SWT.NONE);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        // Three columns: label, combo and chooser button. The second row starts with an empty
        // label, so the delete button sits under the combo.
        composite.setLayout(new GridLayout(3, false));
        Create.label(composite, "Directory:");
        dirCombo = new Combo(composite, SWT.DROP_DOWN);
        dirCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // The items are filled before the text is set; the delete handler likewise saves and
        // restores the text around fillHistory.
        fillHistory();
        dirCombo.setText(initialDir != null ? initialDir : "");
        // Any edit clears the error message left by a refused OK.
        dirCombo.addModifyListener(e -> setErrorMessage(null));
        Create.imageButton(composite, ImageUtil.get("folder"), "Select directory", () -> {
            DirectoryDialog dd = new DirectoryDialog(getShell());
            // The chooser opens at the typed path. A cancelled chooser returns null and leaves the
            // combo unchanged.
            dd.setFilterPath(dirCombo.getText());
            String dir = dd.open();
            if (dir != null) {
                dirCombo.setText(dir);
            }
        });
        Create.label(composite, "");
        Create.button(composite, "Delete History...", () -> {
            ConfigStore configStore = AppConfig.getInstance().getConfigStore();
            // Works on a copy of the stored list, so the stored history changes only when the
            // delete dialog ends with OK.
            List<String> history = new ArrayList<>(configStore.getList(HISTORY_KEY));
            HistoryDeleteDialog dlg = new HistoryDeleteDialog(getShell(), history);
            if (dlg.open() == Window.OK) {
                // removeAll drops every occurrence of each chosen entry.
                history.removeAll(dlg.getSelectedItems());
                configStore.setList(HISTORY_KEY, new ArrayList<>(history));
                // The typed text is saved before the reload and put back afterwards, so the user's
                // entry survives the new item list.
                String text = dirCombo.getText();
                fillHistory();
                dirCombo.setText(text);
            }
        });
        return area;
    }

    private void fillHistory() {
        dirCombo.setItems(AppConfig.getInstance().getConfigStore().getList(HISTORY_KEY).toArray(new String[0]));
    }

    @Override
    protected void buttonPressed(int buttonId) {
        if (buttonId == IDialogConstants.OK_ID) {
            // The trimmed text is what is checked, returned and stored in the history.
            String dir = dirCombo.getText().trim();
            if (!new File(dir).isDirectory()) {
                setErrorMessage("Directory doesn't exist");
                // Returning without calling super keeps the dialog open with the error shown.
                return;
            }
            resultOutputDir = dir;
            // Puts dir at the beginning of the history list, limited to 25 entries.
            AppConfig.getInstance().getConfigStore().addAtBeginningOfListAndLimit(HISTORY_KEY, dir, 25);
        }
        // Every button, Cancel included, reaches the default handling; only an accepted OK sets
        // the result.
        super.buttonPressed(buttonId);
    }

    /**
     * Null until OK has been accepted.
     */
    public String getResultOutputDir() {
        return resultOutputDir;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(640, 280);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
