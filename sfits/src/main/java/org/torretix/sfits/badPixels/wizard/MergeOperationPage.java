/*
 * Wizard page offering every MergeOperation constant in a read-only combo. It becomes complete
 * once a default is preselected or the user picks an entry. getResultMergeOperation returns the
 * chosen constant, or null if neither happened.
 */
package org.torretix.sfits.badPixels.wizard;

import cz.cytefen.swt.util.Create;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.torretix.sfits.badPixels.MergeOperation;

public class MergeOperationPage extends WizardPage {

    private Combo combo;
    private MergeOperation resultMergeOperation;
    private MergeOperation defaultMergeOperation;

    protected MergeOperationPage(MergeOperation defaultMergeOperation) {
        super("MergeOperationPage");
        this.defaultMergeOperation = defaultMergeOperation;
        setTitle("Merge operation");
        setDescription("This determines how the result will be placed among the existing points.");
    }

    @Override
    public void createControl(Composite parent) {
        setPageComplete(false);
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Create.label(container, "Merge type:");
        
        combo = new Combo(container, SWT.READ_ONLY);
        // Items are added by name in declaration order, so each item's index equals its constant's
        // ordinal, which the select call below relies on.
        for (MergeOperation op: MergeOperation.values()) {
            combo.add(op.name());
        }
        if (defaultMergeOperation != null) {
            resultMergeOperation = defaultMergeOperation;
            combo.select(defaultMergeOperation.ordinal());
            setPageComplete(true);
        }
        
        combo.addListener(SWT.Selection, e -> {
            // The item text is an enum name, so valueOf maps it back to the same constant.
            resultMergeOperation = MergeOperation.valueOf(combo.getText());
            setPageComplete(true);
        });
        
        setControl(container);
    }

    public MergeOperation getResultMergeOperation() {
        return resultMergeOperation;
    }

}
