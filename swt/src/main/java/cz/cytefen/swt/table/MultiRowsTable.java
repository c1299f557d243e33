/*
 * Wraps a JFace TableViewer whose rows are arbitrary entities. A caller-supplied function turns
 * each entity into one string per column, and every cell is owner-drawn so line breaks inside a
 * value show as stacked lines. The line splits for each entity are cached in rowDataCache, filled
 * lazily from measure and paint and cleared whenever the input or the converter changes. setInput
 * and setRowToColumns rebuild the rows while carrying over the selection, matched by equals, and
 * the top index. The last column is stretched to fill the remaining width on resize and on column
 * changes. Cells show nothing until columns are created through setColumnCount, setColumnTitles or
 * setColumnWidths.
 */
package cz.cytefen.swt.table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Table composite accepting generic entities.
 * Each cell can contain multiple lines that will be visible.
 * 
 * @param <T> - type of entity. Provider of string array for each column should be implemented using rowToColumns lambda.
 */
public class MultiRowsTable<T> extends Composite {
	private static final int DEFAULT_TOP_PADDING = 2;
	private static final int DEFAULT_BOTTOM_PADDING = 4;
	private static final int DEFAULT_LEFT_PADDING = 4;
	private final TableViewer viewer;
	private final Table table;
	private Function<T, String[]> rowToColumns;
	private final List<TableViewerColumn> columns = new ArrayList<>();
	/**
	 * Keyed by identity, so equal but distinct entities get separate entries, and an entity
	 * changed in place keeps its old lines until the cache is cleared.
	 */
	private final Map<T, RowData> rowDataCache = new IdentityHashMap<>();

	private boolean preserveSelection = true;
	private boolean expandLastColumn = true;
	private boolean preserveScrollPosition = true;

	public MultiRowsTable(Composite parent, int style, Function<T, String[]> rowToColumns) {
		// The outer composite always uses SWT.NONE; the style argument goes to the inner
		// TableViewer.
		super(parent, SWT.NONE);
		
		this.rowToColumns = Objects.requireNonNull(rowToColumns, "rowToColumns must not be null");

		setLayout(new FillLayout());

		this.viewer = new TableViewer(this, style);
		this.table = viewer.getTable();

		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		viewer.setContentProvider(ArrayContentProvider.getInstance());

		// Keeps the last column filling the table whenever it is resized.
		table.addListener(SWT.Resize, e -> updateLastColumnWidth());
	}
	
	public MultiRowsTable(Composite parent, Function<T, String[]> rowToColumns) {
		this(parent, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.H_SCROLL, rowToColumns);
	}

	public TableViewer getViewer() {
		return viewer;
	}

	public Table getTable() {
		return table;
	}

	public void setColumnCount(int count) {
		if (count < 0) {
			throw new IllegalArgumentException("Column count must not be negative");
		}
		// Columns are removed from the end and disposed. Growing appends columns with label
		// providers for their own index, so existing columns keep their titles and widths.
		while (columns.size() > count) {
			TableViewerColumn column = columns.remove(columns.size() - 1);
			column.getColumn().dispose();
		}
		while (columns.size() < count) {
			createColumn(columns.size());
		}
		updateLastColumnWidth();
	}

	public void setColumnTitles(String... titles) {
		Objects.requireNonNull(titles, "titles");

		setColumnCount(titles.length);

		for (int i = 0; i < titles.length; i++) {
			columns.get(i).getColumn().setText(titles[i] != null ? titles[i] : "");
		}
	}

	public void setColumnWidths(int... widths) {
		Objects.requireNonNull(widths, "widths");

		// setColumnCount sizes the last column before the new widths are applied, so it is sized
		// again below; with expandLastColumn on, the width given for the last column is
		// overridden.
		setColumnCount(widths.length);

		for (int i = 0; i < widths.length; i++) {
			columns.get(i).getColumn().setWidth(Math.max(0, widths[i]));
		}

		updateLastColumnWidth();
	}

	public TableColumn getColumn(int index) {
		if (index < 0 || index >= columns.size()) {
			throw new IndexOutOfBoundsException("Invalid column index: " + index);
		}
		return columns.get(index).getColumn();
	}

	public void setInput(Collection<T> input) {
		Set<T> oldSelection = getSelectedSet();
		// The top index is read before the input is replaced.
		int scrollPosition = preserveScrollPosition && !table.isDisposed() ? table.getTopIndex() : 0;

		// The caller's collection is copied, so later changes to it do not affect the viewer, and
		// a null input becomes an empty list.
		List<T> newInput = input == null ? new ArrayList<>() : new ArrayList<>(input);

		// Cleared before the viewer rebuilds, so measure and paint convert every entity again.
		rowDataCache.clear();

		viewer.setInput(newInput);

		if (preserveSelection) {
			restoreSelection(oldSelection, newInput);
		}

		if (preserveScrollPosition && !table.isDisposed() && table.getItemCount() > 0) {
			// Clamped to the new row count: an old top index of 40 with 10 new rows gives 9.
			table.setTopIndex(Math.min(scrollPosition, table.getItemCount() - 1));
		}
	}

	public void setInput(Iterable<T> input) {
		if (input == null) {
			// The cast selects the Collection overload; the copied list below also resolves to it.
			setInput((Collection<T>) null);
			return;
		}

		List<T> values = new ArrayList<>();
		for (T value : input) {
			values.add(value);
		}

		setInput(values);
	}

	@SuppressWarnings("unchecked")
	public T getSelected() {
		IStructuredSelection selection = viewer.getStructuredSelection();
		if (selection.isEmpty()) {
			return null;
		}
		// With several rows selected, only the first selected element is returned.
		return (T) selection.getFirstElement();
	}

	@SuppressWarnings("unchecked")
	public List<T> getSelectedElements() {
		return viewer.getStructuredSelection().toList();
	}

	public void setSelection(T element) {
		if (element == null) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}

		viewer.setSelection(new StructuredSelection(element));
	}

	public void setSelection(T element, boolean reveal) {
		if (element == null) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}

		viewer.setSelection(new StructuredSelection(element));

		if (reveal) {
			TableItem[] selection = table.getSelection();
			if (selection.length > 0) {
				// Scrolls to the first selected item so the new selection is visible.
				int index = table.indexOf(selection[0]);
				if (index >= 0) {
					table.showItem(table.getItem(index));
				}
			}
		}
	}

	public void setSelection(Collection<T> elements) {
		if (elements == null || elements.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}

		viewer.setSelection(new StructuredSelection(new ArrayList<>(elements)));
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.addSelectionChangedListener(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		viewer.removeSelectionChangedListener(listener);
	}

	public void setPreserveSelection(boolean preserveSelection) {
		this.preserveSelection = preserveSelection;
	}

	public boolean isPreserveSelection() {
		return preserveSelection;
	}

	public void setExpandLastColumn(boolean expandLastColumn) {
		this.expandLastColumn = expandLastColumn;
		// Applied at once; turning expansion off leaves the last column at its current width.
		updateLastColumnWidth();
	}

	public boolean isExpandLastColumn() {
		return expandLastColumn;
	}

	public void setPreserveScrollPosition(boolean preserveScrollPosition) {
		// Only setInput reads this flag; setRowToColumns always restores the scroll position.
		this.preserveScrollPosition = preserveScrollPosition;
	}

	public boolean isPreserveScrollPosition() {
		return preserveScrollPosition;
	}

	private void createColumn(int columnIndex) {
		TableViewerColumn viewerColumn = new TableViewerColumn(viewer, SWT.NONE);
		TableColumn column = viewerColumn.getColumn();

		column.setResizable(true);

		// Each column's label provider captures its index to pick that column's lines from the row
		// data.
		viewerColumn.setLabelProvider(createLabelProvider(columnIndex));

		columns.add(viewerColumn);
	}

	private OwnerDrawLabelProvider createLabelProvider(int columnIndex) {
		return new OwnerDrawLabelProvider() {
			@Override
			protected void measure(Event event, Object element) {
				@SuppressWarnings("unchecked")
				T entity = (T) element;

				RowData rowData = getRowData(entity);
				int lineHeight = event.gc.getFontMetrics().getHeight();

				// Every column reports the row-wide height: 3 lines at a 15-pixel font height give
				// 3 * 15 + 2 + 4 = 51.
				event.height = rowData.maxLines * lineHeight + DEFAULT_TOP_PADDING + DEFAULT_BOTTOM_PADDING;
			}

			@Override
			protected void paint(Event event, Object element) {
				@SuppressWarnings("unchecked")
				T entity = (T) element;

				RowData rowData = getRowData(entity);

				// An entity with fewer strings than there are columns leaves the extra cells
				// blank.
				if (columnIndex < 0 || columnIndex >= rowData.lines.length) {
					return;
				}

				String[] lines = rowData.lines[columnIndex];
				paintCell(event, lines);
			}

			@Override
			protected void erase(Event event, Object element) {
				// Clearing FOREGROUND stops the table from drawing its own text, while background
				// and selection are still drawn.
				event.detail &= ~SWT.FOREGROUND;
			}
		};
	}

	private RowData getRowData(T entity) {
		if (entity == null) {
			// Null entities share EMPTY and are not cached.
			return RowData.EMPTY;
		}

		RowData cached = rowDataCache.get(entity);
		if (cached != null) {
			return cached;
		}

		// The converter runs once per entity for as long as the cache is not cleared.
		String[] values = rowToColumns.apply(entity);
		RowData rowData = createRowData(values);

		rowDataCache.put(entity, rowData);

		return rowData;
	}

	private RowData createRowData(String[] values) {
		if (values == null || values.length == 0) {
			return RowData.EMPTY;
		}

		String[][] lines = new String[values.length][];
		// Starts at 1 because every cell yields at least one line.
		int maxLines = 1;

		for (int i = 0; i < values.length; i++) {
			String value = values[i];
			String[] valueLines = splitLines(value);

			lines[i] = valueLines;
			maxLines = Math.max(maxLines, valueLines.length);
		}

		return new RowData(lines, maxLines);
	}

	private String[] splitLines(String value) {
		if (value == null || value.isEmpty()) {
			return new String[] { "" };
		}

		// Shortcut that returns the value as one line when none of these separators occur,
		// avoiding the regular expression.
		if (value.indexOf('\n') < 0
				&& value.indexOf('\r') < 0
				&& value.indexOf('\u2028') < 0
				&& value.indexOf('\u2029') < 0
				&& value.indexOf('\u0085') < 0) {
			return new String[] { value };
		}

		// \R treats CRLF as one break, and the limit -1 keeps trailing empty strings, so "a\n"
		// yields two lines, "a" and "".
		return value.split("\\R", -1);
	}

	private void paintCell(Event event, String[] lines) {
		if (lines == null || lines.length == 0) {
			return;
		}

		GC gc = event.gc;
		int lineHeight = gc.getFontMetrics().getHeight();

		// Lines start at the left and top padding and step down one font height each; nothing is
		// clipped or wrapped here.
		int x = event.x + DEFAULT_LEFT_PADDING;
		int y = event.y + DEFAULT_TOP_PADDING;

		for (String line : lines) {
			gc.drawText(line, x, y, true);
			y += lineHeight;
		}
	}

	private Set<T> getSelectedSet() {
		// A HashSet, so restoring matches elements by equals and hashCode.
		return new HashSet<>(getSelectedElements());
	}

	private void restoreSelection(Set<T> oldSelection, List<T> newInput) {
		if (oldSelection.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}

		List<T> newSelection = new ArrayList<>();

		// The restored selection follows the order of the new input, and elements no longer
		// present are dropped.
		for (T element : newInput) {
			if (oldSelection.contains(element)) {
				newSelection.add(element);
			}
		}

		if (newSelection.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
		} else {
			viewer.setSelection(new StructuredSelection(newSelection));
		}
	}

	private void updateLastColumnWidth() {
		if (!expandLastColumn || columns.isEmpty() || table.isDisposed()) {
			return;
		}

		Rectangle clientArea = table.getClientArea();
		int availableWidth = clientArea.width;

		// Subtracts the widths of all columns but the last: a 500-pixel client area with columns
		// of 120 and 200 leaves 180, and an overflow is clamped to 0.
		for (int i = 0; i < columns.size() - 1; i++) {
			availableWidth -= columns.get(i).getColumn().getWidth();
		}

		TableColumn lastColumn = columns.get(columns.size() - 1).getColumn();

		int width = Math.max(0, availableWidth);
		// Set only when the width differs.
		if (lastColumn.getWidth() != width) {
			lastColumn.setWidth(width);
		}
	}

	public void setRowToColumns(Function<T, String[]> rowToColumns) {
		this.rowToColumns = Objects.requireNonNull(rowToColumns, "rowToColumns must not be null");
		rowDataCache.clear();

		Object input = viewer.getInput();
		Set<T> selection = getSelectedSet();
		int scrollPosition = table.isDisposed() ? 0 : table.getTopIndex();

		// Setting null and then the old input makes the viewer rebuild every row, so the new
		// converter is applied through the cleared cache.
		viewer.setInput(null);
		viewer.setInput(input);

		// This overload matches against the viewer's current input instead of a new list.
		restoreSelection(selection);

		if (!table.isDisposed() && table.getItemCount() > 0) {
			table.setTopIndex(Math.min(scrollPosition, table.getItemCount() - 1));
		}

		table.redraw();
	}

	private void restoreSelection(Set<T> selection) {
		if (selection == null || selection.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
			return;
		}

		List<T> newSelection = new ArrayList<>();
		Object input = viewer.getInput();

		// Only iterable inputs are searched; setInput always stores a List.
		if (input instanceof Iterable<?> iterable) {
			for (Object object : iterable) {
				@SuppressWarnings("unchecked")
				T entity = (T) object;

				if (selection.contains(entity)) {
					newSelection.add(entity);
				}
			}
		}

		if (newSelection.isEmpty()) {
			viewer.setSelection(StructuredSelection.EMPTY);
		} else {
			viewer.setSelection(new StructuredSelection(newSelection));
		}
	}

	public int[] getSelectedIndices() {
		int[] indices = table.getSelectionIndices();
		// Sorted ascending so callers get the selection in row order.
		Arrays.sort(indices);
		return indices;
	}

	/**
	 * Split cell text indexed as lines[column][line], with maxLines the largest line count of any
	 * column in the row.
	 */
	private static final class RowData {
		/**
		 * Shared result for null entities and for null or empty converter output: one column
		 * holding a single empty line.
		 */
		private static final RowData EMPTY = new RowData(new String[][] { { "" } }, 1);

		private final String[][] lines;
		private final int maxLines;

		private RowData(String[][] lines, int maxLines) {
			this.lines = lines;
			this.maxLines = maxLines;
		}
	}
}
