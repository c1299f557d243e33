package cz.cytefen.imageviewer.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class RoundFormatUtilTest {

    @Test
    void mainPrintsRoundedSample () {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream ();
        System.setOut (new PrintStream (buffer));
        try {
            RoundFormatUtil.main (new String[0]);
        } finally {
            System.setOut (out);
        }
        assertEquals ("0.0012346", buffer.toString ().trim ());
    }

    @Test
    void roundsToSignificantDigits () {
        assertEquals ("0", RoundFormatUtil.roundToSignificant (0, 3));
        assertEquals ("12345", RoundFormatUtil.roundToSignificant (12345.9, 3), "long integer part is truncated");
        assertEquals ("-123", RoundFormatUtil.roundToSignificant (-123.7, 3));
        assertEquals ("12.35", RoundFormatUtil.roundToSignificant (12.345678, 4));
        assertEquals ("-0.00457", RoundFormatUtil.roundToSignificant (-0.0045678, 3));
        assertEquals ("3", RoundFormatUtil.doubleToStringInt (2.5));
    }
}
