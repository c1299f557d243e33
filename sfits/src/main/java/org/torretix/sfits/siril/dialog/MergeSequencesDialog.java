/*
 * Collects at least two Siril .seq files and a path for the merged output .seq in a resizable
 * title-area dialog. The file table and output field are built each time the dialog area is
 * created. Pressing OK runs valid(), and only on success copies the table entries and the field
 * text into result fields, which callers read through the getters after open() returns OK. The
 * last accepted output path stays in the instance and prefills the field the next time its dialog
 * area is built.
 */
package org.torretix.sfits.siril.dialog;

import cz.cytefen.swt.composite.FileTableComposite;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;
import cz.cytefen.swt.util.SComposite;

import java.io.File;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MergeSequencesDialog extends TitleAreaDialog {

	/**
	 * Output path accepted by the last successful OK; null until then, and used both to prefill
	 * the field and as the browse start.
	 */
	private String lastOutputFile;
	private Text outputFileText;
	private String resultOutputFile;
	private List<File> resultMergingFiles;
	private FileTableComposite fileTableComposite;

	public MergeSequencesDialog(Shell parent) {
		super(parent);
		// Registers the folder icon under the key "folder", which the browse button looks up
		// below.
		ImageUtil.put("folder", "/image/folder.png");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite titleAreaComposite = (Composite) super.createDialogArea(parent);
		setTitle("Merge Siril Sequences");
		setMessage("Merge some Siril sequences into one for next preprocessing", IMessageProvider.INFORMATION);

		Composite composite = new Composite(titleAreaComposite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		composite.setLayout(layout);

		Create.label(composite, "Sequences:", l -> l.setToolTipText("Sequences to merge."));
		FileTableComposite.FileTableCompositeConfig fileTableCompositeConfig = new FileTableComposite.FileTableCompositeConfig();
		fileTableCompositeConfig.moveButtonsVisible = false;
		fileTableComposite = new FileTableComposite(composite, SWT.VIRTUAL, fileTableCompositeConfig);
		GridData fileTableLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		fileTableLayoutData.heightHint = 200;
		fileTableComposite.setLayoutData(fileTableLayoutData);
		// The table's file picker offers only .seq files, and its move-down button is hidden.
		fileTableComposite.setFilterExtensions(new String[] { "*.seq" });

		Create.label(composite, "Output Sequence File:", l -> l.setToolTipText("Required output sequence file."));
		Composite filesComposite = SComposite.createGridCompositeIntoGridComposite(composite, 2, gd -> {
		});
		outputFileText = Create.text(filesComposite, "", t -> Create.gridData(t, c -> c.widthHint = 350));
		// Editing the path clears both the error from a rejected OK and the info message, so stale
		// validation text does not linger.
		outputFileText.addModifyListener(e -> {
			setErrorMessage(null);
			setMessage("");
		});

		Create.imageButton(filesComposite, ImageUtil.get("folder"), "Select directory", () -> {
			FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
			fd.setFilterPath(outputFileText.getText());
			fd.setText("Output file");
			// Browsing starts at the last accepted output path, or at the user's home directory
			// when none exists. A chosen path is written into the field; a cancelled file dialog
			// leaves the field unchanged.
			fd.setFilterPath(lastOutputFile != null ? lastOutputFile : System.getProperty("user.home"));
			fd.setFilterExtensions(new String[] { "*.seq" });
			String file = fd.open();
			if (file != null) {
				outputFileText.setText(file);
			}
		});

		if (lastOutputFile != null) {
			outputFileText.setText(lastOutputFile);
		}
		
		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(680, 420);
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
			// An invalid form shows the message and returns without calling super, so the dialog
			// stays open and no result is stored.
			if ((message = valid()) != null) {
				setErrorMessage(message);
				return;
			}
			
			// Results are captured only here, so after Cancel both getters return null, or the
			// values from an earlier OK on this instance.
			resultMergingFiles = fileTableComposite.getFiles().stream().map(f -> new File(f)).toList();
			resultOutputFile = lastOutputFile = outputFileText.getText().trim();
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * Returns the first failing rule's message, or null when all pass. The table needs at least
	 * two entries. The trimmed output path must not be an existing directory, and when it has a
	 * parent, that parent must already be a directory.
	 */
	private String valid() {
		List<String> files = fileTableComposite.getFiles();
		if (files.isEmpty()) {
			return "No sequences to merge";
		}
		if (files.size() == 1) {
			return "At least 2 sequences must be entered";
		}
		if (outputFileText.getText().isBlank()) {
			return "No output file filled";
		}
		File file = new File(outputFileText.getText().trim());
		if (file.isDirectory()) {
			return "Output file is a directory";
		}
		File parentFile = file.getParentFile();
		// A bare file name has no parent and resolves against the working directory
		if (parentFile != null && !parentFile.isDirectory()) {
			return "Directory " + parentFile + " doesn't exist";
		}
		return null;
	}

	public String getResultOutputFile() {
		return resultOutputFile;
	}
	
	public List<File> getResultMergingFiles() {
		return resultMergingFiles;
	}
	
}
