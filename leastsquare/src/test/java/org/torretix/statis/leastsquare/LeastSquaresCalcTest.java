/*
 * Checks that LeastSquaresCalc fits a straight line to arrays of points, solves an overdetermined
 * system read from a file, and rejects malformed input. The fitted Matrix holds the slope in row 0
 * and the intercept in row 1.
 */
package org.torretix.statis.leastsquare;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.torretix.statis.entity.Matrix;

class LeastSquaresCalcTest {

    @Test
    void fitsPointsOnKnownLine() {
        // The points lie exactly on y = 2.5x - 3, so the fit must recover both numbers and leave a
        // mean squared error of zero.
        double[] x = {1, 2, 4, 7, 10};
        double[] y = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            y[i] = 2.5 * x[i] - 3;
        }
        Matrix fit = LeastSquaresCalc.solve(x,y);
        assertEquals(2.5,fit.get(0,0),1e-9);
        assertEquals(-3,fit.get(1,0),1e-9);
        assertEquals(0,LeastSquaresCalc.computeMSE(x,y,fit),1e-12);
    }

    @Test
    void solvesTwoBlockFile(@TempDir Path dir) throws Exception {
        // three equations in two unknowns, exactly consistent with X = (1, 2)
        Path file = dir.resolve("m.txt");
        // The file holds the rows of the coefficient matrix, then a blank line, then the
        // right-hand side with one value per line.
        Files.writeString(file,"1 0\n0 1\n1 1\n\n1\n2\n3\n");
        Matrix x = LeastSquaresCalc.solve(file.toString());
        assertEquals(1,x.get(0,0),1e-9);
        assertEquals(2,x.get(1,0),1e-9);
    }

    @Test
    void rejectsBadInput(@TempDir Path dir) throws Exception {
        // The x and y arrays differ in length.
        assertThrows(IllegalArgumentException.class,() -> LeastSquaresCalc.solve(new double[] {1, 2},new double[] {1}));
        Path file = dir.resolve("bad.txt");
        // The first matrix row has two values but the second has one, and the right-hand side has
        // only one value.
        Files.writeString(file,"1 0\n0\n\n1\n");
        assertThrows(IllegalStateException.class,() -> LeastSquaresCalc.solve(file.toString()));
        // all x equal: the normal equations are singular
        assertThrows(IllegalStateException.class,() -> LeastSquaresCalc.solve(new double[] {2, 2},new double[] {1, 3}));
    }
}
