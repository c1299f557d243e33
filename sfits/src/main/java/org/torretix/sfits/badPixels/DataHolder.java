/*
 * Keeps an undo/redo history of immutable bad-pixel sets with a cursor into it. Each change pushes
 * the current undo/redo availability to the app, and the constructor starts with both switched
 * off.
 */
package org.torretix.sfits.badPixels;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.torretix.sfits.StackedFitsApp;

public class DataHolder {
	private List<Set<BadPixel>> badPixelsHistory = new ArrayList<>();
	private int currentIndex = -1;
	private StackedFitsApp stackedFitsApp;

	public DataHolder(StackedFitsApp stackedFitsApp) {
		this.stackedFitsApp = stackedFitsApp;
		stackedFitsApp.undoRedoEnablement(false, false);
	}

	public Set<BadPixel> getBadPixels() {
		// Index -1 means before the first entry, so an empty set is reported.
		if (currentIndex < 0) {
			return Set.of();
		}
		return badPixelsHistory.get(currentIndex);
	}

	public int getSize() {
		if (currentIndex < 0) {
			return 0;
		}
		return badPixelsHistory.get(currentIndex).size();
	}

	public void setBadPixels(Set<BadPixel> badPixels) {
		// After undos, e.g. three entries with the cursor at 0, entries 1 and 2 are dropped before
		// adding, so the new set lands at index 1.
		if (currentIndex + 1 < badPixelsHistory.size()) {
			// cut branch
			badPixelsHistory.subList(currentIndex + 1, badPixelsHistory.size()).clear();
		}
		badPixelsHistory.add(Collections.unmodifiableSet(badPixels));
		currentIndex = badPixelsHistory.size() - 1;
		stackedFitsApp.undoRedoEnablement(isUndo(), isRedo());
	}

	public boolean isUndo() {
		return currentIndex >= 0;
	}

	public boolean isRedo() {
		return currentIndex + 1 < badPixelsHistory.size();
	}

	public void undo() {
		if (isUndo()) {
			currentIndex--;
		}
		stackedFitsApp.undoRedoEnablement(isUndo(), isRedo());
	}

	public void redo() {
		if (isRedo()) {
			currentIndex++;
		}
		stackedFitsApp.undoRedoEnablement(isUndo(), isRedo());
	}

}
