package cz.cytefen.imageviewer.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RoundFormatUtilTest {

    @Test
    void mainPrintsRoundedSample() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            RoundFormatUtil.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("0.0012346", buffer.toString().trim());
        // the other branches: zero, and an integer part of at least the digits, which is truncated
        assertEquals("0", RoundFormatUtil.roundToSignificant(0, 3));
        assertEquals("12345", RoundFormatUtil.roundToSignificant(12345.9, 3));
    }
}
