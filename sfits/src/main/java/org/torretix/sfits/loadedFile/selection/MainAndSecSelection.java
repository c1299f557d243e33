/*
 * Pairs a main and a secondary Roi; SelectionJsonUtil reads and writes these fields directly, so
 * renaming either field changes the saved JSON keys.
 */
package org.torretix.sfits.loadedFile.selection;

public class MainAndSecSelection {
	private Roi mainSelection;
	private Roi secondarySelection;
	/**
	 * Leaves both selections null; Jackson needs this no-argument constructor to build the object
	 * when reading.
	 */
	public MainAndSecSelection() {
	}
	public MainAndSecSelection(Roi mainSelection, Roi secondarySelection) {
		super();
		this.mainSelection = mainSelection;
		this.secondarySelection = secondarySelection;
	}
	public Roi getMainSelection() {
		return mainSelection;
	}
	public void setMainSelection(Roi mainSelection) {
		this.mainSelection = mainSelection;
	}
	public Roi getSecondarySelection() {
		return secondarySelection;
	}
	public void setSecondarySelection(Roi secondarySelection) {
		this.secondarySelection = secondarySelection;
	}
}
