/*
 * Wraps a read-only combo for choosing how detected pixels merge into the existing set, and maps
 * between combo positions and MergeOperation values.
 */
package org.torretix.sfits.badPixels;

import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class MergeOperationComposite extends Composite {
    /**
     * Parallel arrays kept in display order, not enum order: index 0 is ADD, so Add is the default
     * selection.
     */
    private static final String[] OPERS_STRING = new String[] {"Add", "Replace", "Subtract", "Intersection"};
    private static final MergeOperation[] OPERS_ITEMS = new MergeOperation[] {MergeOperation.ADD, MergeOperation.REPLACE, MergeOperation.SUBTRACT, MergeOperation.INTERSECTION};
    private Combo opersCombo;

    public MergeOperationComposite(Composite parent, int style) {
        super(parent, style);
        createContent();
    }

    private void createContent() {
        setLayout(new FillLayout());
        opersCombo = new Combo(this, SWT.READ_ONLY);
        opersCombo.setItems(OPERS_STRING);
        opersCombo.select(0);
        opersCombo.setToolTipText("Merging operation with new data");
    }

    public MergeOperation getMergeOperation() {
        return OPERS_ITEMS[opersCombo.getSelectionIndex()];
    }
    
    /**
     * Selects the combo entry whose position in OPERS_ITEMS matches the given operation.
     */
    public void setMergeOperation(MergeOperation mergeOperation) {
        List<MergeOperation> list = Arrays.asList(OPERS_ITEMS);
        int index = list.indexOf(mergeOperation);
        opersCombo.select(index);
    }

}
