/*
 * Shows a read-only drop-down of the given strings under the given window title and reports the
 * index picked on OK. OK is ignored while no entry is selected, so closing through OK always
 * stores a valid index.
 */
package org.torretix.sfits.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ComboDialog extends Dialog {

    private Combo combo;
    private String[] items;
    /**
     * Stays 0 until OK succeeds, so after Cancel it still reads 0 and callers should check the
     * dialog's return code.
     */
    private int selectedIndex;
    private String title;
    private int preselectIndex;
    
    public ComboDialog(Shell parentShell, String title, String[] items, int preselectIndex) {
        super(parentShell);
        this.title = title;
        this.items = items;
        this.preselectIndex = preselectIndex;
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(title);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout(1, false);
        layout.marginLeft = 10;
        layout.marginRight = 10;
        container.setLayout(layout);

        combo = new Combo(container, SWT.DROP_DOWN | SWT.READ_ONLY);
        combo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        combo.setItems(items);
        // A preselection is applied only when items exist; an empty list leaves nothing selected
        // and OK then has no effect.
        if (items.length > 0) {
            combo.select(preselectIndex);
        }

        return container;
    }

    @Override
    protected void okPressed() {
        // -1 means no entry is selected; OK is ignored and the dialog stays open.
        if (combo.getSelectionIndex() != -1) {
            selectedIndex = combo.getSelectionIndex();
            super.okPressed();
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
}
