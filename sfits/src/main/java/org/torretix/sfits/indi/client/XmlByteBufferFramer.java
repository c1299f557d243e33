/*
 * Splits a TCP byte stream into complete top-level XML elements. append copies each read into a
 * growable byte buffer whose position marks the end of pending data. extractMessages then
 * repeatedly finds a plausible '<' start, walks forward counting element depth while skipping
 * comments, CDATA, processing instructions and quoted attribute values, and decodes each complete
 * element as UTF-8. What is left over, a partial element or a trailing byte, is moved to the front
 * of the array so the next append continues it. The class has no synchronization of its own.
 */
package org.torretix.sfits.indi.client;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Streaming XML framer using a growable ByteBuffer.
 *
 * Responsibilities:
 *  - Accumulate incoming byte[] chunks
 *  - Extract complete XML documents as strings
 *  - Avoid creating new buffers except when growing
 *  - Leave IndiClient responsible for socket lifecycle and state
 */
public class XmlByteBufferFramer {

    private static final int DEFAULT_CAPACITY = 64 * 1024;
    /**
     * Caps both the buffered data before growth is refused and how far a single element may be
     * scanned.
     */
    private static final int MAX_MESSAGE_SIZE = 100 * 1024 * 1024;

    /**
     * Kept in write mode: bytes 0 up to position are received but not yet extracted, and the
     * helpers read its backing array directly.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(DEFAULT_CAPACITY);

    /**
     * Append raw bytes read from the socket.
     */
    public void append(byte[] bytes, int len) {
        // Grows first when needed, so put never overflows.
        ensureCapacity(len);
        buffer.put(bytes, 0, len);
    }

    /**
     * Extract zero or more complete XML documents.
     * The returned list is owned by the caller.
     */
    public List<String> extractMessages() {
        List<String> out = new ArrayList<>();

        // Scans the backing array from 0 up to the write position without flipping the buffer.
        int limit = buffer.position();
        int pos = 0;

        while (true) {
            int start = findXmlStart(pos, limit);
            if (start < 0) {
                // No further element start, so the unconsumed tail, including any text after the
                // last element, is cut down to its final byte.
                compactRemaining(limit);
                break;
            }

            int end = findXmlEnd(start, limit);
            if (end < 0) {
                // Incomplete document
                compactFrom(start, limit);
                break;
            }

            int len = end - start;
            String xml = new String(buffer.array(), start, len, StandardCharsets.UTF_8);
            out.add(xml);

            // The next search begins right after the emitted element.
            pos = end;
        }

        // If everything consumed, reset for fresh writing
        if (pos >= limit) {
            // When the last element ended exactly at the data end, this also drops the one byte
            // compactRemaining kept, leaving position 0.
            buffer.clear();
        }

        return out;
    }

    /**
     * Clear all buffered data.
     */
    public void reset() {
        buffer.clear();
    }

    // ================= Internal helpers =================

    private int findXmlStart(int from, int limit) {
        byte[] array = buffer.array();
        // Stops one short of limit, so a '<' in the last byte, whose following byte is unknown, is
        // left for compactRemaining to keep.
        for (int i = from; i < limit - 1; i++) {
            if (array[i] == '<') {
                byte b = array[i + 1];
                // A start is '<' followed by a letter, '?', '!' or '_', so whitespace and text
                // between elements are skipped.
                if (b == '?' || b == '!' || b == '_' || isAsciiLetter(b)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Returns the index just past the '>' that closes the element begun at start, or -1 if the
     * data so far holds no complete element. A prolog, comment or declaration before the first
     * element becomes part of the same message.
     */
    private int findXmlEnd(int start, int limit) {
        byte[] array = buffer.array();

        int depth = 0;
        boolean startedRoot = false;

        // Special constructs
        boolean inComment = false;
        boolean inCdata = false;
        boolean inPi = false;

        for (int i = start; i < limit; i++) {

            if (inComment) {
                if (match(i, limit, '-', '-', '>')) {
                    inComment = false;
                    i += 2;
                }
                continue;
            }
            if (inCdata) {
                if (match(i, limit, ']', ']', '>')) {
                    inCdata = false;
                    i += 2;
                }
                continue;
            }
            if (inPi) {
                if (match(i, limit, '?', '>')) {
                    inPi = false;
                    i += 1;
                }
                continue;
            }

            if (array[i] != '<') {
                continue;
            }

            // Detect special constructs
            if (match(i, limit, '<', '!', '-', '-')) {
                inComment = true;
                // The skip counts plus the loop's own increment step past each opener: 3+1 for
                // <!--, 8+1 for <![CDATA[ and 1+1 for <?. The closers likewise add 2 or 1.
                i += 3;
                continue;
            }
            if (match(i, limit, '<', '!', '[', 'C', 'D', 'A', 'T', 'A', '[')) {
                inCdata = true;
                i += 8;
                continue;
            }
            
            if (match(i, limit, '<', '?')) {
                inPi = true;
                i += 1;
                continue;
            }

            // Closing tag
            if (match(i, limit, '<', '/')) {
                // Depth drops before the tag is read, so the root's closing tag brings it back to
                // 0.
                depth--;
                int gt = findTagEnd(i + 2, limit);
                // -1 here and below means the tag's '>' has not arrived yet, so extraction waits
                // for more data.
                if (gt < 0) return -1;
                i = gt;
                if (startedRoot && depth == 0) {
                    return gt + 1;
                }
                if (depth < 0) {
                    return -1;
                }
                continue;
            }

            if (match(i, limit, '<', '!')) {
                // DOCTYPE, non-CDATA declarations
                int gt = findTagEnd(i + 2, limit);
                if (gt < 0) return -1;
                i = gt;
                continue;
            }

            // Opening tag
            depth++;
            startedRoot = true;

            // Example <a/> at index 0: depth goes to 1, findTagEnd returns 3, byte 2 is '/' so
            // depth returns to 0, and the result is 4.
            int gt = findTagEnd(i + 1, limit);
            if (gt < 0) return -1;

            // Self-closing?
            if (array[gt - 1] == '/') {
                depth--;
            }

            i = gt;

            if (startedRoot && depth == 0) {
                return gt + 1; // end of document
            }
            // Checked only after opening tags: an element scanned more than 100 MiB past its start
            // yields -1.
            if (i - start > MAX_MESSAGE_SIZE) {
                return -1;
            }
        }

        return -1;
    }

    /**
     * Find '>' that correctly ends a tag, skipping quoted attributes.
     */
    private int findTagEnd(int from, int limit) {
        byte[] array = buffer.array();

        boolean inQuote = false;
        byte quote = 0;

        for (int i = from; i < limit; i++) {
            byte c = array[i];

            if (inQuote) {
                if (c == quote) {
                    inQuote = false;
                }
                continue;
            }

            // Either quote character opens a value that only the same character closes, so a '>'
            // or the other quote inside it is ignored.
            if (c == '"' || c == '\'') {
                inQuote = true;
                quote = c;
                continue;
            }

            if (c == '>') {
                return i;
            }
        }

        return -1;
    }

    /**
     * Doubles capacity until the data fits; for example, position 60000 plus 10000 incoming on a
     * 65536 buffer gives 131072. It refuses with IllegalStateException once more than 100 MiB is
     * already buffered.
     */
    private void ensureCapacity(int incoming) {
        if (buffer.remaining() >= incoming) return;

        if (buffer.position() > MAX_MESSAGE_SIZE) {
            throw new IllegalStateException("XML message exceeds " + MAX_MESSAGE_SIZE + " bytes");
        }

        int needed = buffer.position() + incoming;
        int newCap = buffer.capacity();
        while (newCap < needed) {
            newCap *= 2;
        }

        ByteBuffer nb = ByteBuffer.allocate(newCap);
        // flip then put copies bytes 0 to position, which leaves the new buffer's position where
        // the old one was, so appending continues.
        buffer.flip();
        nb.put(buffer);
        buffer = nb;
    }

    private void compactRemaining(int limit) {
        if (limit == 0) {
            buffer.clear();
            return;
        }
        // Keep the last byte, it may be the '<' of a tag split across reads
        int keep = Math.min(1, limit);
        compactFrom(limit - keep, limit);
    }

    /**
     * System.arraycopy handles the overlapping source and target; setting position makes the moved
     * bytes the new pending data.
     */
    private void compactFrom(int from, int limit) {
        int len = limit - from;
        System.arraycopy(buffer.array(), from, buffer.array(), 0, len);
        buffer.position(len);
    }

    private boolean isAsciiLetter(byte b) {
        return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z');
    }

    /**
     * Takes ints so char literals can be passed. It returns false when the pattern would run past
     * limit, so a construct cut off at the data end is not recognized yet.
     */
    private boolean match(int pos, int limit, int... bytes) {
        if (pos + bytes.length > limit) return false;
        byte[] array = buffer.array();
        for (int i = 0; i < bytes.length; i++) {
            if (array[pos + i] != (byte) bytes[i]) {
                return false;
            }
        }
        return true;
    }
}
