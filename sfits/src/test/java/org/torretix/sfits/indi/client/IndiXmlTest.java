/*
 * Feeds literal INDI XML strings to IndiXmlParser and checks the result type, attributes and
 * members of each vector kind, including the base64 body of a BLOB. It also checks the sexagesimal
 * "%m" formatting from IndiFormatParser and the rejection of an unsupported element. It then cuts
 * one byte stream into small pieces to show that XmlByteBufferFramer only emits whole messages.
 * Finally, it checks how switch rows are shown: a function is built from the members of a def
 * vector and then applied to the members of later set vectors.
 */
package org.torretix.sfits.indi.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.torretix.sfits.indi.client.model.DefBLOBVector;
import org.torretix.sfits.indi.client.model.DefSwitch;
import org.torretix.sfits.indi.client.model.IndiMember;
import org.torretix.sfits.indi.client.model.IndiResponse;
import org.torretix.sfits.indi.client.model.IndiXmlParser;
import org.torretix.sfits.indi.client.model.OneBlob;
import org.torretix.sfits.indi.util.IndiFormatParser;

class IndiXmlTest {
    final IndiXmlParser parser = new IndiXmlParser();

    @Test
    void parsesEachMessageKind() throws Exception {
        // A def vector carries a label and typed DefSwitch members, which the assertions below
        // read back.
        IndiResponse sw = (IndiResponse) parser.parse("<defSwitchVector device='D' name='CONNECTION' label='Conn' state='Idle'>"
                + "<defSwitch name='CONNECT' label='Connect'>On</defSwitch><defSwitch name='DISCONNECT'>Off</defSwitch></defSwitchVector>");
        assertTrue(sw.isDefVector());
        assertEquals("Conn", sw.getLabel());
        assertInstanceOf(DefSwitch.class, sw.getMembers().get(0));

        // A set vector is not a def vector; its state attribute and its member value "20.5" are
        // used below.
        IndiResponse num = (IndiResponse) parser.parse("<setNumberVector device='D' name='N' state='Busy'><oneNumber name='RA'>20.5</oneNumber></setNumberVector>");
        assertFalse(num.isDefVector());
        assertEquals("Busy", num.getState());
        // With the %m format, the value 20.5 is shown as 20:30:00.0, since half an hour is 30
        // minutes.
        assertEquals("20:30:00.0", IndiFormatParser.formatFunction("%010.6m").apply(num.getMembers().get(0).getValue()));
        // The same formatter also accepts space-separated sexagesimal text and keeps its minus
        // sign, so "-20 33 00" becomes -20:33:00.0.
        assertEquals("-20:33:00.0", IndiFormatParser.formatFunction("%010.6m").apply("-20 33 00"));

        // A defBLOBVector parses to the specific DefBLOBVector type, even with an empty
        // self-closing member.
        assertInstanceOf(DefBLOBVector.class, parser.parse("<defBLOBVector device='D' name='CCD1'><defBLOB name='CCD1'/></defBLOBVector>"));
        // The base64 body is wrapped in newlines, so the parser has to drop that whitespace before
        // it decodes the body into the three bytes declared by size='3'.
        IndiResponse blob = (IndiResponse) parser.parse("<setBLOBVector device='D' name='CCD1'><oneBLOB name='CCD1' size='3' format='.fits'>\nYWJj\n</oneBLOB></setBLOBVector>");
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), ((OneBlob) blob.getMembers().get(0)).getBinaryContent());

        // A message element is not one of the kinds this parser accepts, and it raises
        // IllegalArgumentException instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> parser.parse("<message device='D' message='hi'/>"));
    }

    @Test
    void framerJoinsMessageSplitAcrossReads() {
        XmlByteBufferFramer framer = new XmlByteBufferFramer();
        // The quoted attribute value a>b holds a '>' that must not close the tag, and a newline
        // separates the two messages in the stream.
        byte[] all = "<setTextVector device='D' name='a>b'><oneText name='T'>x</oneText></setTextVector>\n<delProperty device='D'/>".getBytes(StandardCharsets.UTF_8);
        List<String> out = new ArrayList<>();
        // Chunks of 7 bytes split tag names, the quoted '>' and the closing tag across appends, so
        // messages have to be joined from several reads.
        for (int i = 0; i < all.length; i += 7) {
            byte[] part = java.util.Arrays.copyOfRange(all, i, Math.min(all.length, i + 7));
            framer.append(part, part.length);
            // Calling extractMessages after every append yields each message only once it is
            // complete, in stream order.
            out.addAll(framer.extractMessages());
        }
        // The newline between the messages is absent from the output, so the framer trims or skips
        // text between top-level elements.
        assertEquals(List.of("<setTextVector device='D' name='a>b'><oneText name='T'>x</oneText></setTextVector>", "<delProperty device='D'/>"), out);
    }

    /** A switch row shows the label of the member that is On; the labels "On" and "Off" become marks. */
    @Test
    void switchRowShowsTheLabelOfTheMemberThatIsOn() throws Exception {
        IndiResponse frame = (IndiResponse) parser.parse("<defSwitchVector device='D' name='CCD_FRAME'>"
                + "<defSwitch name='FRAME_LIGHT' label='Light'>On</defSwitch><defSwitch name='FRAME_DARK' label='Dark'>Off</defSwitch></defSwitchVector>");
        IndiResponse dark = (IndiResponse) parser.parse("<setSwitchVector device='D' name='CCD_FRAME'>"
                + "<oneSwitch name='FRAME_LIGHT'>Off</oneSwitch><oneSwitch name='FRAME_DARK'>On</oneSwitch></setSwitchVector>");
        // The function is built from the def members, which carry the labels, and applied to set
        // members, which carry only names and states. The result is therefore the def label "Dark"
        // of FRAME_DARK, the member that is now On.
        assertEquals("Dark", IndiFormatParser.getDefSwitchFunc(frame.getMembers(), false).apply(dark.getMembers()));

        IndiResponse track = (IndiResponse) parser.parse("<defSwitchVector device='D' name='TRACK'>"
                + "<defSwitch name='TRACK_ON' label='On'>Off</defSwitch><defSwitch name='TRACK_OFF' label='Off'>On</defSwitch></defSwitchVector>");
        Function<List<IndiMember>, String> marks = IndiFormatParser.getDefSwitchFunc(track.getMembers(), false);
        // With TRACK_OFF (labelled "Off") On, the row shows the heavy cross U+2716 instead of the
        // text "Off".
        assertEquals("\u2716", marks.apply(track.getMembers()));
        // This set vector lists only TRACK_ON, so the function has to work from just the members
        // that a set message contains.
        IndiResponse on = (IndiResponse) parser.parse("<setSwitchVector device='D' name='TRACK'><oneSwitch name='TRACK_ON'>On</oneSwitch></setSwitchVector>");
        // With the member labelled "On" switched on, the row shows the heavy check mark U+2714.
        assertEquals("\u2714", marks.apply(on.getMembers()));
    }
}
