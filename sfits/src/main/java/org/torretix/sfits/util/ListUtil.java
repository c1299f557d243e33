/*
 * Shifts the selected list items one place up or down, modifying the list in place. Returns
 * whether anything moved. A null or empty selection, or any out-of-range index, leaves the list
 * untouched.
 */
package org.torretix.sfits.util;

import java.util.List;

public class ListUtil {

	public static <T> boolean moveUp(List<T> list, int[] selections) {
		if (selections == null || selections.length == 0) {
			return false;
		}
		// Tracks positions of selected items as they move. Duplicate indices simply set the same
		// flag twice.
		boolean[] selection = new boolean[list.size()];
		for (int select : selections) {
			if (select < 0 || select >= list.size()) {
				return false;
			}
			selection[select] = true;
		}
		boolean moved = false;
		// A selected item swaps with an unselected neighbour above it, so a block at the top stays
		// put. For [a,b,c] with {0,2}, a stays and c passes b, giving [a,c,b].
		for (int i = 1; i < list.size(); i++) {
			if (selection[i]) {
				if (!selection[i - 1]) {
					T temp = list.get(i);
					list.set(i, list.get(i - 1));
					list.set(i - 1, temp);
					selection[i - 1] = true;
					selection[i] = false;
					moved = true;
				}
			}
		}
		return moved;
	}

	public static <T> boolean moveDown(List<T> list, int[] selections) {
		if (selections == null || selections.length == 0) {
			return false;
		}
		boolean[] selection = new boolean[list.size()];
		for (int select : selections) {
			if (select < 0 || select >= list.size()) {
				return false;
			}
			selection[select] = true;
		}
		boolean moved = false;
		// Scans from the bottom so that a contiguous selected block shifts down together without
		// items overtaking each other.
		for (int i = list.size() - 2; i >= 0; i--) {
			if (selection[i]) {
				if (!selection[i + 1]) {
					T temp = list.get(i);
					list.set(i, list.get(i + 1));
					list.set(i + 1, temp);
					selection[i + 1] = true;
					selection[i] = false;
					moved = true;
				}
			}
		}
		return moved;
	}

}
