/*
 * Names the two selection roles held by MainAndSecSelection.
 */
package org.torretix.sfits.loadedFile.selection;

public enum SelectionType {
	MAIN, SECONDARY
}
