/*
 * A JFace dialog that lists entities in a single-column owner-drawn table, where each row shows
 * several text lines produced by a caller function. Selecting a row records the entity and enables
 * the Select button. A double-click selects the row and closes the dialog with OK, after which
 * getSelectedEntity returns that entity. setTitle and setDeleteConsumer take effect only if called
 * before the dialog area is built, because createDialogArea reads them once. With a delete
 * consumer, a context menu removes the row from the given list and then notifies the consumer.
 */
package cz.cytefen.swt.composite;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class EntityTableDialog<T> extends Dialog {
	private TableViewer viewer;
	private T selectedEntity;
	/**
	 * The caller's list is used directly as table input, and delete removes from it, so it must be
	 * mutable when a delete consumer is set.
	 */
	private final List<T> rows;
	private Button okButton;
	private Function<T, String[]> rowToLines;
	/**
	 * Every row is sized for this many lines, whatever count the function returns.
	 */
	private int cellLines;
	private String title;
	private Consumer<T> deleteConsumer;
	/**
	 * Construct the EntityTableDialog
	 * @param parentShell parent shell
	 * @param rows rows which will be listed in table
	 * @param rowToLines function maps row to lines rendered in the cell
	 * @param cellLines how much lines has table cell (row) - it can be minimum but there should be at least so much rows
	 */
	public EntityTableDialog(Shell parentShell, List<T> rows, Function<T, String[]> rowToLines, int cellLines) {
		super(parentShell);
		this.rows = rows;
		this.rowToLines = rowToLines;
		this.cellLines = cellLines;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite container = (Composite) super.createDialogArea(parent);
		container.setLayout(new GridLayout(1, false));

		viewer = new TableViewer(container, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.BORDER);
		Table table = viewer.getTable();
		table.setHeaderVisible(false);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		TableViewerColumn column = new TableViewerColumn(viewer, SWT.NONE);
		column.getColumn().setResizable(true);

		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new OwnerDrawLabelProvider() {
			@Override
			protected void measure(Event event, Object element) {
				// All rows get the same height; for example, cellLines 3 gives 3*20+4 = 64 px.
				event.height = cellLines * 20 + 4; // 20 px per line + padding
			}

			@Override
			@SuppressWarnings("unchecked")
			protected void paint(Event event, Object element) {
				T entity = (T) element;
				String[] lines = rowToLines.apply(entity);
				GC gc = event.gc;
				// Text starts 2 px below and 4 px right of the cell corner, and each following
				// line is one font height lower.
				int y = event.y + 2;
				for (int i = 0; i < lines.length; i++) {
					gc.drawText(lines[i], event.x + 4, y, true);
					y += gc.getFontMetrics().getHeight();
				}
			}

			@Override
			protected void erase(Event event, Object element) {
				// Clearing FOREGROUND stops the default text drawing while background and
				// selection highlight are still painted, so only paint's lines appear.
				event.detail &= ~SWT.FOREGROUND;
			}
			
            @Override
            public void dispose() {
                super.dispose();
            }
		});
		viewer.addDoubleClickListener(e -> {
			IStructuredSelection sel = viewer.getStructuredSelection();
			@SuppressWarnings("unchecked")
			T entity = (T) sel.getFirstElement();
			if (entity != null) {
				// Recorded before okPressed so getSelectedEntity returns it after the dialog
				// closes.
				selectedEntity = entity;
				okPressed();
			}
		});

		viewer.setInput(rows);

		viewer.addSelectionChangedListener(e -> {
			IStructuredSelection sel = (IStructuredSelection) e.getSelection();
			@SuppressWarnings("unchecked")
			T entity = (T) sel.getFirstElement();
			// Follows the first selected element and becomes null when the selection is cleared.
			// okButton already exists here because the button bar is built before the user can
			// select anything.
			selectedEntity = entity;
			okButton.setEnabled(entity != null);
		});

		// Keeps the single column as wide as the table's client area, skipping a zero width during
		// layout. The refresh repaints the owner-drawn rows at the new width.
		table.addListener(SWT.Resize, e -> {
			int w = table.getClientArea().width;
			if (w > 0) {
				column.getColumn().setWidth(w);
			}
			viewer.refresh();
		});
		if (deleteConsumer != null) {
	        Menu contextMenu = new Menu(table);
	        MenuItem deleteItem = new MenuItem(contextMenu, SWT.PUSH);
	        deleteItem.setText("Delete");
	        deleteItem.addListener(SWT.Selection, e -> {
	            IStructuredSelection sel = viewer.getStructuredSelection();
	            @SuppressWarnings("unchecked")
	            T entity = (T) sel.getFirstElement();
	            if (entity != null) {
	                // The entity is removed from the caller's list before the consumer is told,
	                // and the viewer then refreshes from that same list.
	                rows.remove(entity);
	                viewer.refresh();
	                selectedEntity = null;
	                deleteConsumer.accept(entity);
	            }
	        });
	        table.setMenu(contextMenu);
	        // The menu is kept while the table lives, so it shows again on every right-click.
	        table.addListener(SWT.Dispose, e -> {
	            Display display = contextMenu.getDisplay();
	            display.asyncExec(() -> {
	                if (!contextMenu.isDisposed()) {
	                    contextMenu.dispose();
	                }
	            });
	        });
	    }
		if (title != null) {
			getShell().setText(title);
		}
		return container;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Select starts disabled until a row is selected; as the default button, it responds to
		// Enter once enabled.
		okButton = createButton(parent, IDialogConstants.OK_ID, "Select", true);
		okButton.setEnabled(false);
		createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);
	}

	@Override
	protected void okPressed() {
		super.okPressed();
	}

	public T getSelectedEntity() {
		return selectedEntity;
	}

	@Override
	protected int getShellStyle() {
		return super.getShellStyle() | SWT.RESIZE;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 500x400 px; the user can resize the dialog because getShellStyle
		// adds SWT.RESIZE.
		return new Point(500, 400);
	}
	
	/**
	 * Set title of dialog
	 * @param title title of dialog
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	public void setDeleteConsumer(Consumer<T> deleteConsumer) {
		this.deleteConsumer = deleteConsumer;
	}

}
