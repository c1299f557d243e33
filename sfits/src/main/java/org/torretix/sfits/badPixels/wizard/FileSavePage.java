/*
 * Wizard page for an optional output path, where a checkbox enables the path field. Each change to
 * either control reruns validate, which stores the checkbox state and trimmed path, sets or clears
 * an error message and marks the page complete or not. The wizard reads the stored results through
 * the two getters on Finish.
 */
package org.torretix.sfits.badPixels.wizard;

import cz.cytefen.swt.util.Create;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class FileSavePage extends WizardPage {

    private String resultPath;
    private boolean resultSaveToFile;
    private String defaultPath;
    private boolean defaultSaveToFile;
    private Button saveCheckButton;
    private Text text;

    protected FileSavePage(boolean defaultSaveToFile, String defaultPath) {
        super("FileSavePage");
        this.defaultSaveToFile = defaultSaveToFile;
        this.defaultPath = defaultPath;
        this.resultSaveToFile = defaultSaveToFile;
        setTitle("Output file");
        setDescription("Optional output file path");
    }

    @Override
    public void createControl(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayout(new GridLayout(2, false));

        Create.label(container, "Save:");
        // Enables the path field only while the box is ticked, then revalidates so that unticking
        // makes the page complete again.
        saveCheckButton = Create.checkButton(container, defaultSaveToFile, b -> {
            text.setEnabled(b.getSelection());
            validate();
        });

        Create.label(container, "Output file:");
        // The default path is put into the field before the modify listener is attached. It is
        // therefore stored in resultPath without running validate.
        text = Create.text(container, "", t -> {
            t.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            if (defaultPath != null) {
                resultPath = defaultPath;
                t.setText(defaultPath);
            }
        });
        text.addModifyListener(e -> validate());
        text.setEnabled(defaultSaveToFile);
        setControl(container);
    }

    private void validate() {

        // With saving off, the page is complete, any earlier error is cleared and resultPath keeps
        // whatever value it had before.
        resultSaveToFile = saveCheckButton.getSelection();
        if (!resultSaveToFile) {
            setErrorMessage(null);
            setPageComplete(true);
            return;
        }

        String input = text.getText().trim();
        // A blank or whitespace-only entry is stored as null and accepted, meaning no output file.
        resultPath = input.isEmpty() ? null : input;

        // Allow empty → means no output file
        if (input.isEmpty()) {
            setErrorMessage(null);
            setPageComplete(true);
            return;
        }

        // Try to interpret as file
        File file = new File(input);

        // If it's an existing directory or ends with a separator
        if (file.isDirectory() || input.endsWith(File.separator)) {
            setErrorMessage("It is not a file but directory");
            setPageComplete(false);
            return;
        }

        // A bare file name has no parent directory to check
        if (file.getParent() == null && !input.endsWith(File.separator)) {
            setErrorMessage(null);
            setPageComplete(true);
            return;
        }

        // Otherwise check the parent directory
        File dir = file.getParentFile();

        // For "/data/x/out.fits" the parent "/data/x" must exist, be a directory and be writable,
        // checked in that order. The first failing check sets its message and marks the page
        // incomplete.
        if (dir == null || !dir.exists()) {
            setErrorMessage("Directory does not exist");
            setPageComplete(false);
            return;
        }

        if (dir != null && !dir.isDirectory()) {
            setErrorMessage("Parent is not a directory");
            setPageComplete(false);
            return;
        }

        if (dir != null && !dir.canWrite()) {
            setErrorMessage("Directory is not writable");
            setPageComplete(false);
            return;
        }

        if (file.isDirectory()) {
            setErrorMessage("File path points to a directory");
            setPageComplete(false);
            return;
        }

        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            setPageComplete(false);
            setErrorMessage("Directory does not exist: " + parent.getPath());
            return;
        }

        // All checks passed
        setErrorMessage(null);
        setPageComplete(true);
    }

    public String getResultPath() {
        return resultPath;
    }

    public boolean isResultSaveToFile() {
        return resultSaveToFile;
    }

}
