/*
 * Writes fifteen bias frames and pairs of 10 s and 60 s darks once into a shared temporary folder.
 * Each read noise, dark noise, dark current and gain calculator then runs on these frames, and its
 * result is compared with what Frames put in. DarkAnalyzer prints its results, so its output is
 * captured and the number after a fixed label is read.
 */
package org.torretix.noisestat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One run of each calculator on frames with read noise 3 ADU (4.5 e-), gain 1.5 and dark current
 * 0.5 e-/s, so a 60 s dark holds 30 e- (20 ADU) with 5.48 e- of shot noise.
 */
class CalculatorsTest {
    @TempDir
    static File dir;
    static String b1, b2, d60a, d60b, d10a, d10b;
    static File[] biases = new File[15];

    @BeforeAll
    static void frames() throws Exception {
        for (int i = 0; i < biases.length; i++) {
            // Zero electrons and zero exposure give pure bias frames: 500 ADU plus 3 ADU of read
            // noise.
            biases[i] = new File(Frames.write(dir, "bias" + i, i, 0, 0));
        }
        b1 = biases[0].getPath();
        b2 = biases[1].getPath();
        d60a = Frames.write(dir, "d60a", 11, 30, 60);
        d60b = Frames.write(dir, "d60b", 12, 30, 60);
        // 10 s darks hold 5 e-, a sixth of the 60 s ones, as 0.5 e-/s requires.
        d10a = Frames.write(dir, "d10a", 13, 5, 10);
        d10b = Frames.write(dir, "d10b", 14, 5, 10);
    }

    static String out(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    void stackedReadNoise() throws Exception {
        // per-position MAD over 15 frames runs a little low for so few values
        assertEquals(4.5, ImagesNoiseCalcParallel.calcRnE(biases, 1.5), 0.5);
        assertEquals(4.5, ImagesNoiseCalcSingle.calcRnE(biases, 1.5), 0.5);
    }

    @Test
    void readNoiseFromPair() throws Exception {
        ReadNoiseCalculator.Result r = ReadNoiseCalculator.calculate(b1, b2, 1.5, true);
        assertEquals(4.5, r.readNoiseSigmaClippedElectrons, 0.2);
        assertEquals(4.5, r.readNoiseElectronsFromMad, 0.2);
    }

    @Test
    void darkAnalyzerCommands() {
        String rn = out(() -> run(() -> DarkAnalyzer.main(new String[] {"RN", b1, b2, "--gain", "1.5"})));
        assertEquals(4.5, number(rn, "Read noise (RN) = sigma_single * gain = "), 0.2);
        String dn = out(() -> run(() -> DarkAnalyzer.main(new String[] {"dn", d60a, d60b, "--bias", b1, "--gain", "1.5"})));
        // A 60 s dark adds 30 e- of shot variance to the read noise: sqrt(4.5² + 30) = 7.09 e-.
        assertEquals(Math.sqrt(4.5 * 4.5 + 30), number(dn, "sigma_single (electrons) = "), 0.3);
        String cur = out(() -> run(() -> DarkAnalyzer.main(new String[] {"current", d10a, d60a, "--t1", "10", "--t2", "60", "--gain", "1.5"})));
        // The darks differ by 20 - 3.33 = 16.67 ADU over 50 s, so 0.333 ADU/s times gain 1.5 gives
        // 0.5 e-/s.
        assertEquals(0.5, number(cur, "Dark current = ADU/s * gain = "), 0.03);
        // With a single file the command is expected to print its usage text instead of a result.
        String usage = out(() -> run(() -> DarkAnalyzer.main(new String[] {"rn", b1})));
        assertEquals(true, usage.contains("Commands:"));
    }

    @Test
    void gainFromFlats() throws Exception {
        String f1 = Frames.write(dir, "flat1", 21, 20000, 1);
        String f2 = Frames.write(dir, "flat2", 22, 20000, 1);
        // Flats at 20000 e- sit 13333 ADU above bias with 8889 ADU² of shot variance, and 13333 /
        // 8889 gives the gain 1.5.
        assertEquals(1.5, GainByDarksFlats.calcGain(f1, f2, b1, b2).getGain(), 0.05);
    }

    @Test
    void darkCurrentFits() throws Exception {
        // Darks of 5, 30 and 60 e- at 10, 60 and 120 s lie on a line of slope 0.5 e-/s through
        // zero.
        List<String> darks = List.of(d10a, d60a, Frames.write(dir, "d120", 31, 60, 120));
        assertEquals(0.5, DarkCurrentCalc.computeDarkCurrent(darks, 1.5, b1).slope, 0.01);
        DarkCurrentCalculator.DarkCurrentResult r = DarkCurrentCalculator.computeDarkCurrent(darks, 1.5, b1, true);
        assertEquals(0.5, r.slope, 0.01);
        assertEquals(0, r.intercept, 0.3);
    }

    @Test
    void darkNoiseByDarksBiases() throws Exception {
        DarkNoiseCalcByDarksBiases.Result r = DarkNoiseCalcByDarksBiases.calculateNoise(d60a, d60b, b1, b2, 1.5, 60);
        assertEquals(4.5, r.readNoise_e, 0.2);
        assertEquals(Math.sqrt(30), r.darkNoise_e, 0.4);
        assertEquals(0.5, r.darkCurrent_e_per_s, 0.01);
    }

    @Test
    void darkNoiseByMean() throws Exception {
        DarkNoiseCalcByMean.Result r = DarkNoiseCalcByMean.calculate(d60a, b1, b2, 1.5, 60, true, Double.NaN);
        assertEquals(4.5, r.readNoise_e, 0.2);
        assertEquals(Math.sqrt(30), r.darkNoise_e, 0.4);
        assertEquals(0.5, r.darkCurrent_e_per_s, 0.01);
    }

    @Test
    void darkNoiseDiffExposures() throws Exception {
        DarkNoiseDiffExposures.Result r = DarkNoiseDiffExposures.calculate(d60a, d60b, d10a, d10b, 1.5, 60, 10);
        // The expected read noise includes the 5 e- shot variance of the 10 s darks, and the dark
        // noise is that of the 25 e- by which the 60 s darks exceed them.
        assertEquals(Math.sqrt(4.5 * 4.5 + 5), r.readNoise_e, 0.2);
        assertEquals(5, r.darkNoise_e, 0.4);
        assertEquals(0.5, r.darkCurrent_e_per_s, 0.01);
    }

    interface Main {
        void run() throws Exception;
    }

    /**
     * Wraps checked exceptions in RuntimeException so that mains declaring Exception can run
     * inside a Runnable.
     */
    static void run(Main m) {
        try {
            m.run();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Parses the token that follows the first occurrence of prefix, up to the next space or
     * newline.
     */
    static double number(String text, String prefix) {
        int i = text.indexOf(prefix) + prefix.length();
        return Double.parseDouble(text.substring(i).split("[ \\n]")[0]);
    }
}
