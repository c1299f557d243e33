/*
 * Creates composites with a GridLayout as cells of a parent grid.
 */
package cz.cytefen.swt.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class SComposite {

    /** New grid composite filling one cell horizontally (grab horizontal space, top aligned). */
    public static Composite createGridCompositeIntoGridComposite(Composite parent, int columns) {
        return createGridCompositeIntoGridComposite(parent, columns, gd -> {});
    }

    /** As above; gridDataSetup may change the cell's GridData before it is set. */
    public static Composite createGridCompositeIntoGridComposite(Composite parent, int columns, Consumer<GridData> gridDataSetup) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(columns, false));
        GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        gridDataSetup.accept(gridData);
        composite.setLayoutData(gridData);
        return composite;
    }

    /** New grid composite spanning the whole row of a parent with a GridLayout. */
    public static Composite createHorizontalGridCell(Composite parent, int columns) {
        if (!(parent.getLayout() instanceof GridLayout parentLayout))
            throw new IllegalArgumentException("Parent composite must have GridLayout");
        return createGridCompositeIntoGridComposite(parent, columns, gd -> gd.horizontalSpan = parentLayout.numColumns);
    }
}
