/*
 * Fits linear models by least squares, forming the normal equations AᵀA·X = AᵀB and passing them
 * to LinearSolver. Input reaches solve in one of three forms: two ready matrices, a
 * whitespace-separated text file holding two blocks separated by a blank line, or paired x and y
 * arrays that buildTwoMatrixes expands into a straight-line design. computeMSE scores a fitted
 * slope and intercept against the data, and main runs this pipeline on sample points.
 */
package org.torretix.statis.leastsquare;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.torretix.statis.entity.Matrix;

public class LeastSquaresCalc {

    /**
     * solve for A*X = B
     */
    public static Matrix solve (Matrix A, Matrix B) {
        // AᵀA is square, with as many rows and columns as A has columns, so a straight-line fit
        // gives a 2x2 system whatever the number of points.
        Matrix squareSymmetric= A.transpose ().multiply (A);
        Matrix AtransposeB = A.transpose ().multiply (B);
        LinearSolver solver = new LinearSolver (squareSymmetric,AtransposeB);
        return solver.getSolution();
    }
    public static Matrix solve (String file) {
        try {
            Matrix[] matrixes = parseTwoMatrixes (file);
            return solve (matrixes[0],matrixes[1]);
        } catch (IOException ex) {
            throw new IllegalStateException ("Unable to read file " + file,ex);
        }
    }
    /**
     * The result is a 2x1 column with the slope at (0,0) and the intercept at (1,0), following the
     * column layout built in buildTwoMatrixes.
     */
    public static Matrix solve (double[] x, double[] y) {
        Matrix[] matrixes = buildTwoMatrixes (x,y);
        return solve (matrixes[0],matrixes[1]);
    }

    /**
     * Averages squared residuals of y against a*x+b over x.length points, so y must be at least as
     * long as x; empty arrays give 0.0/0, which is NaN. Example: x={1,2}, y={3,4}, a=1, b=1 give
     * residuals 1 and 1, so the MSE is 2/2 = 1.
     */
    public static double computeMSE (double[] x, double[] y, double a, double b) {
        int n = x.length;
        double sumSq = 0;
        for (int i = 0; i < n; i++) {
            double yPred = a * x[i] + b;
            double error = y[i] - yPred;
            sumSq += error * error;
        }
        return sumSq / n;
    }
    public static double computeMSE(double[] x, double[] y, Matrix solution) {
        return computeMSE(x,y,solution.get(0,0),solution.get(1,0));
    }

    public static Matrix[] buildTwoMatrixes (double[] x,  double[] y) {
        if (x.length != y.length ) {
            throw new IllegalArgumentException ("Matrixes haven't the same dimensions, " + x.length + " vs. " + y.length);
        }
        // Each design row i is (x[i], 1), so the first unknown multiplies x and the second acts as
        // a constant intercept.
        Matrix matrix1 = new Matrix (x.length,2);
        Matrix matrix2 = new Matrix (x.length,1);

        for (int i=0; i<y.length; i++) {
            matrix1.set (x[i],i,0);
            matrix1.set (1.,i,1);
            matrix2.set (y[i],i,0);
        }
        return new Matrix[]{matrix1,matrix2};
    }
    /**
     * Rows before the first blank line form the first matrix. That blank line switches to the
     * second block, and the next blank line ends parsing. Every row in a block must hold as many
     * numbers as the block's first row.
     */
    public static Matrix[] parseTwoMatrixes (String file) throws IOException {
        String str = Files.readString (Paths.get (file));
        List<List<Double>> m1 = new ArrayList<> ();
        List<List<Double>> m2 = null;
        try (Scanner scanner = new Scanner (str)) {
            while (scanner.hasNextLine ()) {
                String line = scanner.nextLine ();
                if (!line.isBlank ()) {
                    String[] row = line.trim ().split ("\\s+");
                    List<Double> rowDoubles = new ArrayList<> ();
                    for (String token : row) {
                        rowDoubles.add(Double.valueOf(token));
                    }
                    if (m2 == null) {
                        if (m1.size () > 0 && m1.get (0).size () != rowDoubles.size ()) {
                            throw new IllegalStateException ("Row " + line + " doesn't contain the same number of elements like previous (" + m1.get (0).size () + ")");
                        }
                        m1.add (rowDoubles);
                    } else {
                        if (m2.size () > 0) {
                            if (m2.get (0).size () != rowDoubles.size ()) {
                                throw new IllegalStateException ("Row " + line + " doesn't contain the same number of elements like previous (" + m2.get (0).size () + ")");
                            }
                        }
                        m2.add (rowDoubles);
                    }
                } else { //line is empty
                    if (m2 != null) {
                        break;
                    } else {
                        m2 = new ArrayList<> ();
                    }
                }
            }
        }
        // Sizes come from the row count and the first row's width, which the checks above make the
        // same for all rows.
        Matrix matrix1 = new Matrix (m1.size (),m1.get (0).size ());
        Matrix matrix2 = new Matrix (m2.size (),m2.get (0).size ());
        for (int i =0; i<m1.size (); i++) {
            List<Double> list = m1.get (i);

            for (int j=0; j<list.size (); j++) {
                matrix1.set (list.get (j),i,j);
            }
        }
        for (int i =0; i<m2.size (); i++) {
            List<Double> list = m2.get (i);
            for (int j=0; j<list.size (); j++) {
                matrix2.set (list.get (j),i,j);
            }
        }
        return new Matrix[]{matrix1,matrix2};
    }
    public static void main (String[] args) {

        double[] x = {3,5,6,7,20,30};
        double[] y = {26.237720642272503, 40.08752551729577, 46.75115123334642, 53.7842780330252, 145.202705019089, 214.96100228639594};

        // The timed span covers both the solve and the MSE computation.
        long millis1 = System.currentTimeMillis ();
        Matrix solution = solve(x,y);
        double mse = LeastSquaresCalc.computeMSE(x,y,solution);
        long millis2 = System.currentTimeMillis ();

        System.out.println ("doba: " + (millis2-millis1));

        System.out.println(solution.get(0,0) + " " + mse);
    }
}
