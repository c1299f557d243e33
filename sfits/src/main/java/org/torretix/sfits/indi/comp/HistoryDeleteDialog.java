/*
 * Shows the given strings in a multi-select list inside a titled dialog and turns the user's
 * choice into a list of strings. The list widget is filled from the items in their original order,
 * so a widget index is also an index into items. When the Delete button (the OK button) is
 * pressed, the chosen strings are copied out before the dialog closes. Callers read them with
 * getSelectedItems after open() returns.
 */
package org.torretix.sfits.indi.comp;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class HistoryDeleteDialog extends TitleAreaDialog {
    private final List<String> items;
    private org.eclipse.swt.widgets.List listWidget;
    private List<String> selectedItems;

    public HistoryDeleteDialog(Shell parentShell, List<String> items) {
        super(parentShell);
        this.items = items;
    }

    @Override
    public void create() {
        super.create();
        setTitle("Delete items");
        setMessage("Select one or more items to delete.");
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // The area is a Composite created by the base dialog, so the cast holds; the nested
        // container fills it and holds the list.
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        container.setLayout(new GridLayout(1, false));

        listWidget = new org.eclipse.swt.widgets.List(container, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL);
        listWidget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        
        // Entries are added in list order, and okPressed depends on that when it maps selection
        // indices back to items.
        for (String s : items) {
            listWidget.add(s);
        }

        return area;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, "Delete", true);
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
    }

    @Override
    protected void okPressed() {
        // Selection is read before super.okPressed, because closing the dialog disposes the list
        // widget.
        int[] selectionIndices = listWidget.getSelectionIndices();
        selectedItems = new ArrayList<>();
        for (int index : selectionIndices) {
            selectedItems.add(items.get(index));
        }
        super.okPressed();
    }

    /**
     * Null until Delete is pressed (so also null after Cancel); an empty list if Delete is pressed
     * with nothing selected.
     */
    public List<String> getSelectedItems() {
        return selectedItems;
    }

    @Override
    protected Point getInitialSize() {
        return new Point(400, 300);
    }
    
    @Override
    protected int getShellStyle() {
    	return SWT.DIALOG_TRIM | SWT.RESIZE;
    }
}
