/*
 * Connects two menu actions to Siril helpers and reports each outcome through the StackedFitsApp
 * info and error methods. The merge action collects sequence files and an output path from
 * MergeSequencesDialog and passes them to SirilUtil.merge. The other action applies a
 * LaunchSirilGui command to the currently loaded file and loads the image it produces.
 */
package org.torretix.sfits.siril;

import cz.cytefen.exception.ExceptionMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.exception.OperationFailedException;
import org.torretix.sfits.exception.UnableLaunchSirilException;
import org.torretix.sfits.loadedFile.LoadedFile;
import org.torretix.sfits.siril.dialog.MergeSequencesDialog;
import org.torretix.sfits.siril.util.LaunchSirilGui;
import org.torretix.sfits.siril.util.OutputTarget;
import org.torretix.sfits.siril.util.SirilScriptResult;
import org.torretix.sfits.siril.util.SirilUtil;

public class SirilActions {

	public static void doSirilMergeSequences(Shell shell, StackedFitsApp stackedFitsApp) {
		MergeSequencesDialog mergeSequencesDialog = new MergeSequencesDialog(shell);
		// Nothing happens on cancel; the dialog's result getters are only filled after OK.
		if (mergeSequencesDialog.open() == Window.OK) {
			List<File> resultMergingFiles = mergeSequencesDialog.getResultMergingFiles();
			String resultOutputFile = mergeSequencesDialog.getResultOutputFile();
			// Any exception from building the output target or merging becomes one combined error
			// message instead of propagating to the caller.
			try {
				OutputTarget outputTarget = new OutputTarget(resultOutputFile);
				File realOutputFile = SirilUtil.merge(resultMergingFiles, outputTarget);
				stackedFitsApp.setInfo("Merging finished, " + realOutputFile + " created");
			} catch (Exception e) {
				stackedFitsApp.setError(ExceptionMessage.getCombinedMessage("Merging sequences failed", e));
			}
		}
	}
	
	public static void doSiril(LaunchSirilGui command, LoadedFile currentLoadedFile, StackedFitsApp app) {
		File srcPath = currentLoadedFile.getPath();
		// A missing siril-cli and a failed operation are caught ahead of IOException, so each gets
		// its own message; any other IOException reaches the last handler.
		try {
			SirilScriptResult result = command.apply(srcPath);
			StackedFitsApp.LOGGER.info("In wd {} launched script:\n{}", result.workingDirectory, result.script);
			// The produced file is passed to loadImages as a single-element list of path strings,
			// after the working directory and script have been logged.
			app.loadImages(List.of(result.resultFile.toString()));
		} catch (UnableLaunchSirilException e) {
			app.setError(ExceptionMessage.getCombinedMessage("siril-cli not found on path", e));
		} catch (OperationFailedException e) {
			app.setError(ExceptionMessage.getCombinedMessage("Autostretch by siril-cli failed", e));
		} catch (IOException e) {
			app.setError(ExceptionMessage.getCombinedMessage("Autostretch by siril-cli failed with unknown reason. ", e));
		}
	}
	

}
