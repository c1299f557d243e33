/*
 * Adjusts a rectangle selection so it starts and ends on even pixel coordinates, which keeps it
 * aligned to whole 2x2 Bayer cells, and reports whether any snapping was needed.
 */
package org.torretix.sfits.loadedFile;

import java.util.Optional;

import org.torretix.sfits.loadedFile.selection.RectangleDto;

public class BayerSnap {

    /**
     * Snap a RectangleDto to a 2x2 bayer grid inside [0..width] x [0..height].
     * Returns an Optional with a new (snapped) RectangleDto when a modification was required,
     * otherwise returns Optional.empty().
     *
     * The function normalizes coordinates first (ensures x1 <= x2, y1 <= y2) and clamps
     * to [0..width] and [0..height]. If x parity (x & 1) does not fit the 2x2 grid,
     * the corresponding x1/x2 is shifted. If the resulting width/height collapses,
     * it is extended to one 2x2 cell (subject to clamping).
     */
    public static Optional<RectangleDto> snapTo2x2Grid(RectangleDto r, int width, int height) {
        if (r == null) return Optional.empty();

        // normalize
        int x1 = Math.min(r.x1, r.x2);
        int x2 = Math.max(r.x1, r.x2);
        int y1 = Math.min(r.y1, r.y2);
        int y2 = Math.max(r.y1, r.y2);

        // clamp to image bounds
        x1 = Math.max(0, Math.min(width, x1));
        x2 = Math.max(0, Math.min(width, x2));
        y1 = Math.max(0, Math.min(height, y1));
        y2 = Math.max(0, Math.min(height, y2));

        // The originals are taken after clamping, so a rectangle that was only clamped but is
        // already even-aligned still yields empty.
        int ox1 = x1, oy1 = y1, ox2 = x2, oy2 = y2;

        // Align start coordinates up to even position if needed.
        if ((x1 & 1) != 0) { x1++; }
        if ((y1 & 1) != 0) { y1++; }

        // Align end coordinates down to even position so the block ends on a 2x2 cell boundary
        if ((x2 - 1 & 1) != 1) { x2--; } // make x2-1 odd for right-inclusive bounds handling
        if ((y2 - 1 & 1) != 1) { y2--; }

        // If the resulting block is empty extend to a minimal 2x2 cell
        if (x2 <= x1) {
            x2 = Math.min(width, x1 + 2);
        }
        if (y2 <= y1) {
            y2 = Math.min(height, y1 + 2);
        }

        // Final check: if nothing changed, return empty
        boolean modified = x1 != ox1 || y1 != oy1 || x2 != ox2 || y2 != oy2;
        if (!modified) {
            return Optional.empty();
        }

        return Optional.of(new RectangleDto(x1, y1, x2, y2));
    }
	
}
