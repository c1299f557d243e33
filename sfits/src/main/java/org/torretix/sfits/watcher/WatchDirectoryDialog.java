/*
 * Asks for a directory to watch and whether subdirectories count, prefilling both from the config
 * store under watch.dir and watch.recursive. The path can be typed or picked with a directory
 * chooser. On OK the path is validated, and only valid input is copied into the result fields and
 * written back to the config before the dialog closes. Callers read the choice through the two
 * getters once the dialog returns.
 */
package org.torretix.sfits.watcher;

import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.SComposite;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class WatchDirectoryDialog extends TitleAreaDialog {

	private Text directoryText;
	private String resultDirectory;
	private boolean resultRecursive;
	private Button recursiveCheck;

	public WatchDirectoryDialog(Shell parent) {
		super(parent);
		// Registers the folder icon under the key folder so the chooser button below can fetch it
		// with ImageUtil.get.
		ImageUtil.put("folder", "/image/folder.png");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite titleAreaComposite = (Composite) super.createDialogArea(parent);
		setTitle("Watching Directory");
		setMessage("Fits and fz images added to the directory will be opened automatically", IMessageProvider.INFORMATION);
		Composite composite = new Composite(titleAreaComposite, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.horizontalSpacing = 40;
		layout.marginLeft = 30;
		composite.setLayout(layout);

		ConfigStore configStore = AppConfig.getInstance().getConfigStore();
		Create.label(composite, "Watch directory:", l -> l.setToolTipText("Which directory to watch for changes to open files"));
		Composite filesComposite = SComposite.createGridCompositeIntoGridComposite(composite, 2, gd -> {});
		directoryText = Create.text(filesComposite, "", t -> Create.gridData(t, c -> c.widthHint = 400));
		directoryText.setText(configStore.getValue("watch.dir", ""));

		// Editing the path clears any error left by a failed OK press.
		directoryText.addModifyListener(e -> {
			setErrorMessage(null);
			setMessage("");
		});
		Create.imageButton(filesComposite, ImageUtil.get("folder"), "Select directory", () -> {
			// The chooser opens at whatever path is currently typed; cancelling it returns null
			// and leaves the field unchanged.
			DirectoryDialog fd = new DirectoryDialog(getShell(), SWT.SAVE);
			fd.setFilterPath(directoryText.getText());
			fd.setText("Output to Directory");
			String dir = fd.open();
			if (dir != null) {
				directoryText.setText(dir);
			}
		});

		Create.label(composite, "Recursive:");
		recursiveCheck = Create.checkButton(composite, configStore.getBoolValue("watch.recursive", false));
		recursiveCheck.setToolTipText("Watch also subdirectories");
		
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(720, 320);
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	@Override
	protected void buttonPressed(int buttonId) {
		if (buttonId == IDialogConstants.CANCEL_ID) {
			super.buttonPressed(buttonId);
			return;
		}
		if (buttonId == IDialogConstants.OK_ID) {
			String message;
			// An invalid path keeps the dialog open with the error shown, because
			// super.buttonPressed is not reached.
			if ((message = valid()) != null) {
				setErrorMessage(message);
				return;
			}
			// The trimmed text is stored, so surrounding spaces never reach the config.
			resultDirectory = directoryText.getText().trim();
			resultRecursive = recursiveCheck.getSelection();
			ConfigStore configStore = AppConfig.getInstance().getConfigStore();
			configStore.putValue("watch.dir", resultDirectory);
			configStore.putBoolValue("watch.recursive", resultRecursive);
		}
		// Reached for OK after saving, and for any button id other than OK or Cancel.
		super.buttonPressed(buttonId);
	}

	private String valid() {
		// The blank check uses the untrimmed text, then the trimmed path must name an existing
		// directory; null means the input is valid.
		if (directoryText.getText().isBlank()) {
			return "No directory selected";
		}
		if (!new File(directoryText.getText().trim()).isDirectory()) {
			return "Directory doesn't exist";
		}
		return null;
	}

	/**
	 * Stays null, and isResultRecursive stays false, until OK has been accepted.
	 */
	public String getResultDirectory() {
		return resultDirectory;
	}

	public boolean isResultRecursive() {
		return resultRecursive;
	}
}
