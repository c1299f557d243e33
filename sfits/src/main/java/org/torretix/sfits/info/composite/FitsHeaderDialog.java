/*
 * Shows the header of a FITS file in a modeless, resizable dialog whose message line carries the
 * given file identification. createDialogArea builds a tab folder and hands the header info to
 * createFitsHeaderTab. That method creates the text widget first, then generateFitsText fills it
 * with one line per card: a bold name, a colon and the value. Escape and the single Cancel button
 * both close the dialog.
 */
package org.torretix.sfits.info.composite;

import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.fits.util.FitsHeaderItem;
import cz.cytefen.swt.util.StyledUtil;

import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.torretix.sfits.info.FitsData;

public class FitsHeaderDialog extends TitleAreaDialog {
    private final String fileIdentification;
    private StyledText fitsHeaderText;
    private final FitsData fitsData;

    /**
     * The shell argument is not passed on, so the dialog is built with no parent shell. fitsData
     * must be non-null because createDialogArea reads its header info.
     */
    public FitsHeaderDialog(Shell shell, String fileIdentification, FitsData fitsData) {
        super(null);
        this.fileIdentification = fileIdentification;
        this.fitsData = fitsData;
    }

    @Override
    public boolean close() {
        return super.close();
    }

    @Override
    protected Control createContents(Composite parent) {
        Control contents = super.createContents(parent);
        // The title is set only after super.createContents returns, because the title area exists
        // only once the contents are built.
        setTitle("FITS Header");
        return contents;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        setMessage(fileIdentification);
        Composite composite = (Composite) super.createDialogArea(parent);
        GridLayout layout = new GridLayout();
        layout.marginLeft = 10;
        layout.marginRight = 10;
        composite.setLayout(layout);

        TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
        tabFolder.setLayout(new GridLayout());
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The width hint asks for 200 pixels, but FILL plus grab lets the folder stretch to the
        // 580x650 initial size.
        gridData.widthHint = 200;
        tabFolder.setLayoutData(gridData);

        createFitsHeaderTab(tabFolder, fitsData.fitsHeaderInfo());

        // Escape goes to cancelPressed, so it closes the dialog with the cancel return code even
        // though the shell is modeless.
        getShell().addTraverseListener(e -> {
            if (e.detail == SWT.TRAVERSE_ESCAPE) {
                cancelPressed();
            }
        });

        return composite;
    }

    public void createFitsHeaderTab(TabFolder tabFolder, FitsHeaderInfo fitsHeaderInfo) {
        TabItem fitsTab = new TabItem(tabFolder, SWT.NONE);
        fitsTab.setText("All Data");
        // The text widget must have the tab folder as its parent to serve as a tab item's control.
        // It must also exist before generateFitsText appends to it.
        fitsHeaderText = new StyledText(tabFolder, SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
        GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
        gd.grabExcessVerticalSpace = true;
        gd.verticalAlignment = GridData.FILL;
        gd.grabExcessHorizontalSpace = true;
        gd.horizontalAlignment = SWT.FILL;
        fitsHeaderText.setLayoutData(gd);
        fitsTab.setControl(fitsHeaderText);
        generateFitsText(fitsHeaderInfo);
    }

    private void generateFitsText(FitsHeaderInfo fitsHeaderInfo) {
        List<FitsHeaderItem> fitsHeaderItems = fitsHeaderInfo.items;
        for (FitsHeaderItem fitsHeaderItem : fitsHeaderItems) {
            // A card whose value is null is skipped completely, so its name never appears either.
            if (fitsHeaderItem.getValue() == null) {
                continue; // don't show empty cards
            }
            StyledUtil.addBoldText(fitsHeaderText, fitsHeaderItem.getName());
            fitsHeaderText.append(": ");
            fitsHeaderText.append(fitsHeaderItem.getValue());
            StyledUtil.addLF(fitsHeaderText);
        }
    }

    protected void createButtonsForButtonBar(Composite parent) {
        // Cancel is the only button and is the default one, so Enter closes the dialog too.
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, true);
    }

    protected Point getInitialSize() {
        return new Point(580, 650);
    }

    @Override
    protected int getShellStyle() {
        // MODELESS lets the user keep working in other windows while the header stays open.
        return SWT.CLOSE | SWT.MODELESS | SWT.BORDER | SWT.TITLE | SWT.RESIZE;
    }

}
