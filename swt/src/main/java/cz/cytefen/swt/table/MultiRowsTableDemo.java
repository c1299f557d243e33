/*
 * Shows a resizable table whose rows grow to fit multi-line cell text, filled with sample people
 * and driven by three buttons. MultiRowsTable wraps a JFace TableViewer, turns each element into
 * one string per column through a supplied function, and draws every cell itself so that line
 * breaks become stacked lines. DemoTable fixes that function and the four columns, and main builds
 * the shell, sets the input and wires the buttons to rebuild the data, shuffle it, extend it, or
 * print the selection. Each column gets its own owner-draw label provider when it is created, and
 * setInput tries to keep the current selection across new input.
 */
package cz.cytefen.swt.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OwnerDrawLabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class MultiRowsTableDemo {

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        shell.setText("MultiRowsTable demo");
        shell.setSize(900, 600);
        shell.setLayout(new GridLayout(1, false));

        // setInput runs after the DemoTable constructor has already created and titled the four
        // columns.
        var table = new DemoTable(shell);
        table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        table.setInput(createData());

        Composite buttons = new Composite(shell, SWT.NONE);
        buttons.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        buttons.setLayout(new FillLayout(SWT.HORIZONTAL));

        Button shuffle = new Button(buttons, SWT.PUSH);
        shuffle.setText("Změnit pořadí");
        // Every click builds new Person objects; Person keeps Object's identity-based equals, so
        // setInput finds none of them in the old selection and reselects nothing.
        shuffle.addListener(SWT.Selection, e -> {
            List<Person> data = createData();
            // createData returns a fresh mutable ArrayList, so shuffling or appending here never
            // touches another list.
            Collections.shuffle(data);
            table.setInput(data);
        });

        Button add = new Button(buttons, SWT.PUSH);
        add.setText("Přidat řádek");
        add.addListener(SWT.Selection, e -> {
            List<Person> data = createData();
            // The three-line description makes this row measure three line heights tall.
            data.add(new Person(999, "Nový člověk",
                    "Toto je\nnově přidaný\nřádek", "NEW"));
            table.setInput(data);
        });
        
        Button print = new Button(buttons, SWT.PUSH);
        print.setText("Vypsat selection");
        print.addListener(SWT.Selection, e -> {
            // getSelected returns null when no row is selected, which prints as "Selected: null".
            Person selected = table.getSelected();
            System.out.println("Selected: " + selected);
        });

        shell.open();

        // Standard SWT event loop: it dispatches events until the shell is closed, and only then
        // is the display disposed.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }

        display.dispose();
    }

    /* =====================================================
       Demo data
       ===================================================== */

    private static List<Person> createData() {
        // Descriptions hold between one and four lines, so the rows get different heights.
        List<Person> result = new ArrayList<>();
        result.add(new Person(1, "Jan Novák",
                "První řádek\nDruhý řádek", "ACTIVE"));
        result.add(new Person(2, "Petr Svoboda",
                "Pouze jeden řádek", "ACTIVE"));
        result.add(new Person(3, "Karel Dvořák",
                "První\nDruhý\nTřetí\nČtvrtý", "INACTIVE"));
        result.add(new Person(4, "Anna Novotná",
                "Nějaký delší text\nkterý se zalomí\nna několik řádků", "ACTIVE"));
        result.add(new Person(5, "Eva Procházková",
                "Text", "NEW"));
        return result;
    }

    /* =====================================================
       Demo entity
       ===================================================== */

    static class Person {

        final int id;
        final String name;
        final String description;
        final String status;

        Person(int id, String name, String description, String status) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.status = status;
        }

        @Override
        public String toString() {
            // This is the text the print button shows, e.g. "1: Jan Novák".
            return id + ": " + name;
        }
    }

    /* =====================================================
       EXAMPLE / DEMO TABLE
       ===================================================== */

    static class DemoTable extends MultiRowsTable<Person> {

        DemoTable(Composite parent) {
            // The function maps a Person to four cells in column order; cells beyond the array's
            // length paint as empty.
            super(parent, p -> new String[] {
                    String.valueOf(p.id),
                    p.name,
                    p.description,
                    p.status
            });
            // Both calls ask for four columns, so setColumnTitles creates them and setColumnWidths
            // reuses them; a different count in the second call would add or dispose columns.
            setColumnTitles("ID", "Name", "Description", "Status");
            // The last width holds only until the table is resized, when updateLastColumnWidth
            // stretches that column over the remaining client area.
            setColumnWidths(60, 180, 400, 120);
        }
    }

    /* =====================================================
       BASE MULTI-LINE TABLE (REUSABLE COMPONENT)
       ===================================================== */

    static class MultiRowsTable<T> extends Composite {
    	
        /**
         * Padding in pixels inside each cell; top and bottom both count toward the row height,
         * while left only shifts the text.
         */
        private static final int TOP_PADDING = 3;
        private static final int BOTTOM_PADDING = 4;
        private static final int LEFT_PADDING = 5;

        private final TableViewer viewer;
        private final Table table;
        /**
         * Called for every measure and paint of every column, so it runs several times per row and
         * should be cheap and free of side effects.
         */
        final Function<T, String[]> rowToColumns;

        // jednotné zdroje pravdy
        private final List<TableViewerColumn> columns = new ArrayList<>();
        /**
         * Read by setInput and updateLastColumnWidth; nothing in this class changes them after
         * construction.
         */
        private boolean preserveSelection = true;
        private boolean expandLastColumn = true;

        MultiRowsTable(
                Composite parent,
                Function<T, String[]> rowToColumns) {

            super(parent, SWT.NONE);
            this.rowToColumns = rowToColumns;

            setLayout(new FillLayout());

            // SWT.SINGLE allows at most one selected row, so the first selected element is the
            // whole selection.
            viewer = new TableViewer(
                    this,
                    SWT.SINGLE
                            | SWT.BORDER
                            | SWT.FULL_SELECTION
                            | SWT.H_SCROLL
                            | SWT.V_SCROLL);

            table = viewer.getTable();
            table.setHeaderVisible(true);
            table.setLinesVisible(true);

            // ArrayContentProvider takes the List given to setInput and shows its elements in list
            // order.
            viewer.setContentProvider(ArrayContentProvider.getInstance());

            // Recomputes the last column's width on every resize of the table widget.
            table.addListener(SWT.Resize, e -> updateLastColumnWidth());
        }

        /* =====================================================
           Column configuration
           ===================================================== */

        void setColumnTitles(String... titles) {

            // The count is set first so that columns.get(i) exists for each title.
            setColumnCount(titles.length);

            for (int i = 0; i < titles.length; i++) {
                columns.get(i).getColumn().setText(titles[i]);
            }
        }

        void setColumnWidths(int... widths) {

            setColumnCount(widths.length);

            for (int i = 0; i < widths.length; i++) {
                columns.get(i).getColumn().setWidth(widths[i]);
            }
        }

        /**
         * Keeps the columns list and the table's columns in step: surplus columns are removed from
         * the end and disposed, and missing ones are appended.
         */
        private void setColumnCount(int count) {

            while (columns.size() > count) {
                TableViewerColumn column = columns.remove(columns.size() - 1);
                column.getColumn().dispose();
            }

            while (columns.size() < count) {

                int index = columns.size();

                TableViewerColumn column =
                        new TableViewerColumn(viewer, SWT.NONE);

                column.getColumn().setResizable(true);
                // The label provider captures the column's position, which stays valid because
                // columns are only ever removed from the end.
                column.setLabelProvider(createLabelProvider(index));

                columns.add(column);
            }
        }

        /* =====================================================
           Rendering (OwnerDraw)
           ===================================================== */

        private OwnerDrawLabelProvider createLabelProvider(int columnIndex) {

            return new OwnerDrawLabelProvider() {

                @Override
                @SuppressWarnings("unchecked")
                protected void measure(Event event, Object element) {
                    // Unchecked cast; the elements are those of the list passed to setInput.
                    T entity = (T) element;

                    String[] values = rowToColumns.apply(entity);
                    // The height uses the most lines across all cells of the row, not just this
                    // column, so every column of the row requests the same height.
                    int maxLines = getMaxLines(values);

                    int lineHeight = event.gc.getFontMetrics().getHeight();

                    // Example: four lines with a font height of 15 give 4*15+3+4 = 67 pixels;
                    // Math.max keeps a larger height that was already requested.
                    event.height = Math.max(
                            event.height,
                            maxLines * lineHeight + TOP_PADDING + BOTTOM_PADDING
                    );
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void paint(Event event, Object element) {
                    T entity = (T) element;

                    String[] values =
                            rowToColumns.apply(entity);

                    // A function that returns fewer values than there are columns leaves the extra
                    // columns blank.
                    String value =
                            columnIndex < values.length
                                    ? values[columnIndex]
                                    : "";

                    paintText(event, value);
                }

                @Override
                protected void erase(Event event, Object element) {
                    // Clearing FOREGROUND stops the table from drawing its own text under the
                    // painted lines, while the background and selection highlight are still drawn.
                    event.detail &= ~SWT.FOREGROUND;
                }
            };
        }

        final int getMaxLines(String[] values) {

            // Starting at 1 gives a row whose cells are all null or empty one line of height.
            int max = 1;

            for (String value : values) {
                if (value == null || value.isEmpty()) {
                    continue;
                }

                // The limit -1 keeps trailing empty strings, so "a\n" counts as two lines; \R
                // matches \n, \r\n and the other line breaks.
                int lines =
                        value.split("\\R", -1).length;

                max = Math.max(max, lines);
            }

            return max;
        }

        final void paintText(Event event, String value) {

            if (value == null) {
                return;
            }

            GC gc = event.gc;

            // This uses the same split as getMaxLines, so the painted lines fit the measured
            // height.
            String[] lines =
                    value.split("\\R", -1);

            int lineHeight =
                    gc.getFontMetrics().getHeight();

            int x = event.x + LEFT_PADDING;
            int y = event.y + TOP_PADDING;

            for (String line : lines) {
                // Passing true draws transparently, so the background and the selection colour
                // stay visible behind the text.
                gc.drawText(line, x, y, true);
                y += lineHeight;
            }
        }

        /* =====================================================
           Input handling
           ===================================================== */

        void setInput(List<T> input) {

            // The selection has to be read before setInput replaces the viewer's content.
            List<T> oldSelection = getSelectedElements();

            // The viewer gets a copy, so later changes to the caller's list do not alter what it
            // shows; null input becomes an empty table.
            viewer.setInput(
                    input != null
                            ? new ArrayList<>(input)
                            : new ArrayList<>()
            );

            if (preserveSelection && input != null) {

                List<T> newSelection = new ArrayList<>();
                for (T element : input) {
                    // List.contains compares with equals, so only elements equal to a previously
                    // selected one are selected again.
                    if (oldSelection.contains(element)) {
                        newSelection.add(element);
                    }
                }

                // When nothing matches, the viewer's selection is left as the refresh set it.
                if (!newSelection.isEmpty()) {
                    viewer.setSelection(new StructuredSelection(newSelection));
                }
            }
        }

        /* =====================================================
           Selection handling
           ===================================================== */

        private List<T> getSelectedElements() {

            IStructuredSelection selection =
                    viewer.getStructuredSelection();

            return selection.toList();
        }

        T getSelected() {
            IStructuredSelection selection =
                    viewer.getStructuredSelection();

            if (selection.isEmpty()) {
                return null;
            }

            // Unchecked cast from the viewer's Object element.
            return (T) selection.getFirstElement();
        }

        /* =====================================================
           Layout
           ===================================================== */

        private void updateLastColumnWidth() {

            if (!expandLastColumn || columns.isEmpty()) {
                return;
            }

            // Example: a client width of 900 with the first three columns at 60+180+400 gives 260
            // to the last column; if the other columns already fill the width, the last one keeps
            // its current width.
            Rectangle area = table.getClientArea();
            int width = area.width;

            for (int i = 0; i < columns.size() - 1; i++) {
                width -= columns.get(i).getColumn().getWidth();
            }

            if (width > 0) {
                columns.get(columns.size() - 1)
                        .getColumn()
                        .setWidth(width);
            }
        }

        /* =====================================================
           Dispose
           ===================================================== */

        @Override
        public void dispose() {
            super.dispose();
        }
    }
}
