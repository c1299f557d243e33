/*
 * Dense matrix of doubles, stored row by row, with the operations the least-squares fit needs.
 */
package org.torretix.statis.entity;

public class Matrix {

    /**
     * The dimensions are fixed at construction, and data starts zero-filled as rows × cols.
     */
    private final int rows;
    private final int cols;
    private final double[][] data;

    public Matrix(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows][cols];
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public double get(int row, int col) {
        return data[row][col];
    }

    /**
     * The value comes first, then the row and column.
     */
    public void set(double value, int row, int col) {
        data[row][col] = value;
    }

    /**
     * Returns a new cols × rows matrix and leaves this one unchanged.
     */
    public Matrix transpose() {
        Matrix result = new Matrix(cols,rows);
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                result.data[j][i] = data[i][j];
            }
        }
        return result;
    }

    /**
     * Needs this.cols == other.rows; for example, 2×3 times 3×1 gives 2×1.
     */
    public Matrix multiply(Matrix other) {
        if (cols != other.rows) {
            throw new IllegalArgumentException("Cannot multiply " + rows + "x" + cols + " by " + other.rows + "x" + other.cols);
        }
        Matrix result = new Matrix(rows,other.cols);
        // The i-k-j loop order adds a[i][k] times row k of other into the zero-filled result row,
        // walking both rows in order.
        for (int i = 0; i < rows; i++) {
            for (int k = 0; k < cols; k++) {
                double a = data[i][k];
                for (int j = 0; j < other.cols; j++) {
                    result.data[i][j] += a * other.data[k][j];
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (double[] row : data) {
            for (int j = 0; j < cols; j++) {
                sb.append(j == 0 ? "" : " ").append(row[j]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }
}
