/*
 * Solves the square system A·X = B by Gaussian elimination with partial pivoting; B may hold several
 * right-hand columns, and X has as many.
 */
package org.torretix.statis.leastsquare;

import org.torretix.statis.entity.Matrix;

public class LinearSolver {

    /**
     * Computed entirely in the constructor, with n × m entries, one column per column of B.
     */
    private final Matrix solution;

    public LinearSolver(Matrix a, Matrix b) {
        int n = a.getRows();
        if (a.getCols() != n || b.getRows() != n) {
            throw new IllegalArgumentException("Expected a square " + n + "x" + n + " system, got " + a.getRows() + "x" + a.getCols() + " and " + b.getRows() + " rows");
        }
        int m = b.getCols();
        // The augmented working copy [A | B] leaves both input matrices unmodified.
        double[][] w = new double[n][n + m];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                w[i][j] = a.get(i,j);
            }
            for (int j = 0; j < m; j++) {
                w[i][n + j] = b.get(i,j);
            }
        }
        for (int col = 0; col < n; col++) {
            // Picks the largest absolute value on or below the diagonal in this column, which
            // limits rounding growth.
            int pivot = col;
            for (int i = col + 1; i < n; i++) {
                if (Math.abs(w[i][col]) > Math.abs(w[pivot][col])) {
                    pivot = i;
                }
            }
            // Only an exact zero counts as singular; a tiny pivot still goes through.
            if (w[pivot][col] == 0) {
                throw new IllegalStateException("Matrix is singular");
            }
            // Swaps the row references, not their contents.
            double[] tmp = w[col];
            w[col] = w[pivot];
            w[pivot] = tmp;
            for (int i = col + 1; i < n; i++) {
                double f = w[i][col] / w[col][col];
                // Starts at col because the columns before it are already zero in every row below.
                for (int j = col; j < n + m; j++) {
                    w[i][j] -= f * w[col][j];
                }
            }
        }
        solution = new Matrix(n,m);
        // Back substitution runs for each right-hand column, from the last row up. For example,
        // [[2,1],[0,3]] with right-hand side [5,6] gives x1 = 2, then x0 = (5 − 1·2) / 2 = 1.5.
        for (int k = 0; k < m; k++) {
            for (int i = n - 1; i >= 0; i--) {
                double sum = w[i][n + k];
                for (int j = i + 1; j < n; j++) {
                    sum -= w[i][j] * solution.get(j,k);
                }
                solution.set(sum / w[i][i],i,k);
            }
        }
    }

    public Matrix getSolution() {
        return solution;
    }
}
