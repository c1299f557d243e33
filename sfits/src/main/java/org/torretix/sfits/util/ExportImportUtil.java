/*
 * Saves and loads the main and secondary selections as a JSON file chosen in a file dialog.
 */
package org.torretix.sfits.util;

import java.io.File;
import java.util.Optional;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.torretix.sfits.loadedFile.selection.MainAndSecSelection;
import org.torretix.sfits.loadedFile.selection.SelectionJsonUtil;

public class ExportImportUtil {
	private static final String[] FILTER_EXTENSIONS = {"*.json", "*.*"};

	public static void saveSelection(Shell shell, MainAndSecSelection selection) {
		FileDialog dialog = new FileDialog(shell, SWT.SAVE);
		dialog.setText("Save Selection");
		dialog.setFilterExtensions(FILTER_EXTENSIONS);
		dialog.setFilterPath(LastPathUtil.getLastPathDir());
		dialog.setOverwrite(true);
		String path = dialog.open();
		if (path != null) {
			SelectionJsonUtil.saveToFile(selection, new File(path));
			LastPathUtil.setLastPath(path);
		}
	}

	/**
	 * Empty when the dialog is cancelled; a file that cannot be read throws with the reason.
	 */
	public static Optional<MainAndSecSelection> loadSelection(Shell shell) {
		FileDialog dialog = new FileDialog(shell, SWT.OPEN);
		dialog.setText("Load Selection");
		dialog.setFilterExtensions(FILTER_EXTENSIONS);
		dialog.setFilterPath(LastPathUtil.getLastPathDir());
		String path = dialog.open();
		if (path == null) {
			return Optional.empty();
		}
		LastPathUtil.setLastPath(path);
		return Optional.of(SelectionJsonUtil.loadFromFile(new File(path)));
	}
}
