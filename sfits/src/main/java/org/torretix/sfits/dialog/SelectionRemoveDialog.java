/*
 * Modal JFace dialog that asks which selection to remove by offering three mutually exclusive
 * radio buttons. The choice is copied into result only when OK is pressed, and getResult reads it
 * after the dialog has closed. If the dialog is cancelled or closed, result keeps its constructor
 * default of MAIN, so callers tell a cancel apart by the value returned from open().
 */
package org.torretix.sfits.dialog;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class SelectionRemoveDialog extends Dialog {
    
    private SelectionRemoveResult result;
    
    private Button mainButton;
    
    private Button secondaryButton;
    
    private Button bothButton;
    
    public enum SelectionRemoveResult {
        MAIN, SECONDARY, BOTH
    }

    public SelectionRemoveDialog(Shell parentShell) {
        super(parentShell);
        result = SelectionRemoveResult.MAIN;
    }
    
    @Override
    protected Control createDialogArea(Composite parent) {
        // The superclass builds the composite with the standard dialog margins. Its layout is
        // replaced with a single column so the label and the three buttons stack vertically.
        Composite container = (Composite) super.createDialogArea(parent);
        container.setLayout(new GridLayout(1, false));
        
        Label label = new Label(container, SWT.NONE);
        label.setText("Choose which selection to remove");
        
        mainButton = new Button(container, SWT.RADIO);
        mainButton.setText("Main");
        // Preselecting Main matches the default result. Because the radio buttons share one
        // parent, SWT keeps only one of them selected at a time.
        mainButton.setSelection(true);
        
        secondaryButton = new Button(container, SWT.RADIO);
        secondaryButton.setText("Secondary");
        
        bothButton = new Button(container, SWT.RADIO);
        bothButton.setText("Both");
        
        return container;
    }
    
    @Override
    protected void okPressed() {
        // The buttons must be read before super.okPressed(), which closes the dialog and disposes
        // its widgets. Reading them afterwards would fail.
        if (mainButton.getSelection()) {
            result = SelectionRemoveResult.MAIN;
        }
        else if (secondaryButton.getSelection()) {
            result = SelectionRemoveResult.SECONDARY;
        }
        else if (bothButton.getSelection()) {
            result = SelectionRemoveResult.BOTH;
        }
        super.okPressed();
    }
    
    public SelectionRemoveResult getResult() {
        return result;
    }
}
