/*
 * Asks the user to pick one color channel with three radio buttons and returns the choice as a
 * ResultLayer. The last confirmed choice is kept in a static field, so each later dialog
 * preselects it, starting with green. okPressed copies the selected button into result before the
 * dialog closes, and callers read it afterwards with getResult.
 */
package org.torretix.sfits.dialog;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ChooseLayerDialog extends TitleAreaDialog {

    /**
     * Shared by all instances and updated only on OK, so cancelling keeps the previous
     * preselection.
     */
    private static ResultLayer lastLayer = ResultLayer.GREEN;

    public enum ResultLayer {
        RED("Red"), GREEN("Green"), BLUE("Blue");

        private String displayName;

        private ResultLayer(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Stays RED when the dialog is cancelled, whichever button was preselected.
     */
    private ResultLayer result = ResultLayer.RED;
    private Button redButton;
    private Button greenButton;
    private Button blueButton;

    public ChooseLayerDialog(Shell shell) {
        super(shell);
    }

    @Override
    public void create() {
        // Title and message are set after super.create because the title area only exists from
        // then on.
        super.create();
        setTitle("Choose layer");
        setMessage("Select one of the available layers.", IMessageProvider.INFORMATION);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        Composite container = new Composite(area, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout(1, false);
        layout.marginWidth = 15;
        layout.marginHeight = 10;
        container.setLayout(layout);
        createRadioRow(container);
        return area;
    }

    private void createRadioRow(Composite parent) {
        Composite row = new Composite(parent, SWT.NONE);
        row.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        RowLayout rl = new RowLayout(SWT.HORIZONTAL);
        rl.spacing = 20;
        rl.marginTop = 10;
        rl.marginBottom = 10;
        row.setLayout(rl);
        // Radio buttons with the same parent form one exclusive group; exactly one starts selected
        // because lastLayer always holds one of the three values.
        redButton = new Button(row, SWT.RADIO);
        redButton.setText("Red");
        redButton.setSelection(lastLayer == ResultLayer.RED);
        greenButton = new Button(row, SWT.RADIO);
        greenButton.setText("Green");
        greenButton.setSelection(lastLayer == ResultLayer.GREEN);
        blueButton = new Button(row, SWT.RADIO);
        blueButton.setText("Blue");
        blueButton.setSelection(lastLayer == ResultLayer.BLUE);
    }

    @Override
    protected void okPressed() {
        // Checks the buttons in red, green, blue order; the group allows one selection, so the
        // first match is the chosen channel.
        if (redButton.getSelection()) {
            result = ResultLayer.RED;
        } else if (greenButton.getSelection()) {
            result = ResultLayer.GREEN;
        } else if (blueButton.getSelection()) {
            result = ResultLayer.BLUE;
        }
        // Remembered so the next dialog preselects this channel.
        lastLayer = result;
        super.okPressed();
    }

    public ResultLayer getResult() {
        return result;
    }

    @Override
    protected boolean isResizable() {
        return false;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed 350 by 200 pixel size, since isResizable forbids resizing.
        return new Point(350, 200);
    }
}
