/*
 * Layout helpers for panels built from a grid of lines.
 */
package org.torretix.sfits.util;

import java.util.function.Consumer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;

public class CompLayoutUtil {
	/**
	 * Adds to a GridLayout parent one line that lays out its children in a row; the line fills the
	 * width, and gridDataSetup may change its GridData before it is applied.
	 */
	public static Composite createRowCompositeLineIntoGridComposite(Composite parent, Consumer<GridData> gridDataSetup) {
		Composite line = new Composite(parent, SWT.NONE);
		RowLayout rowLayout = new RowLayout(SWT.HORIZONTAL);
		rowLayout.center = true;
		line.setLayout(rowLayout);
		GridData gridData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gridDataSetup.accept(gridData);
		line.setLayoutData(gridData);
		return line;
	}
}
