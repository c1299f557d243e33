/*
 * Wizard page asking for a positive integer count of worst hot or cold pixels. The page stays
 * incomplete until either a default is shown or the typed text parses as a positive int. getValue
 * returns the last accepted value.
 */
package org.torretix.sfits.badPixels.wizard;

import cz.cytefen.swt.util.Create;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class MaxNumberPage extends WizardPage {

    private Text text;
    private int value;
    /**
     * 'H' means hot, and any other character is labelled cold.
     */
    private char type;
    private Integer defaultNumber;

    protected MaxNumberPage(char type, Integer defaultNumber) {
        super("MaxNumberPage");
        this.type = type;
        this.defaultNumber = defaultNumber;
        setTitle("Number of worst " + (type == 'H' ? "hot" : "cold") + " pixels");
        setDescription("This parameter will be used to calculate the sigma threshold.");
    }

    @Override
    public void createControl(Composite parent) {
        // Starts incomplete, so Finish stays disabled unless a default is filled in below.
        setPageComplete(false);
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Create.label(container, "Number of worst " + (type == 'H' ? "hot" : "cold") + " pixels:");
        text = Create.text(container, "", t -> {
            t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (defaultNumber != null) {
                // The default is stored directly because the modify listener is attached only
                // afterwards.
                value = defaultNumber;
                t.setText(defaultNumber.toString());
                setPageComplete(true);
            }
        });
        text.addModifyListener(e -> validate());

        setControl(container);
    }

    /**
     * Runs on every edit. "12" is accepted, "0" or "-3" gives the positive-integer error, and "",
     * "1.5" or "abc" give "Invalid number". A rejected entry leaves value at the last accepted
     * number.
     */
    private void validate() {
        String input = text.getText();

        try {
            int val = Integer.parseInt(input);
            if (val <= 0) {
                setErrorMessage("Must be positive integer");
                setPageComplete(false);
                return;
            }
            this.value = val;
            setErrorMessage(null);
            setPageComplete(true);
        } catch (NumberFormatException e) {
            setErrorMessage("Invalid number");
            setPageComplete(false);
        }
    }

    public int getValue() {
        return value;
    }
}
