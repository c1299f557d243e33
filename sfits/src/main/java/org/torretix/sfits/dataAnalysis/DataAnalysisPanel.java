/*
 * Builds the data analysis panel, with a header row holding a bold title and a disabled SNR
 * button, placed above a stacked area whose visible child is the SNR calculator. The constructor
 * creates the header first and the stack second because GridLayout places children in creation
 * order, which keeps the header on top. The stack passes both the application and this panel to
 * the SNR composite, which does all of the calculation work.
 */
package org.torretix.sfits.dataAnalysis;

import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.util.Create;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.torretix.sfits.CompositeListener;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.composite.SimpleButtonComposite;

public class DataAnalysisPanel extends Composite implements CompositeListener {
    private SimpleButtonComposite snrButton;
    private SnrComposite snrComposite;
    /**
     * Only the control assigned to topControl is shown, and here that is always the SNR composite.
     */
    private StackLayout stackLayout;

    public DataAnalysisPanel(Composite parent, int style, StackedFitsApp stackedFitsApp) {
        super(parent, style);
        setLayout(new GridLayout());
        createHeader();
        createStack(stackedFitsApp);
    }

    private void createHeader() {
        var header = new Composite(this, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        // A single column, so the title and the SNR button stack vertically inside the header.
        header.setLayout(new GridLayout(1, false));

        Create.label(header, "Data Analysis", l -> {
            l.setFont(FontUtil.getBold());
            l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        });

        snrButton = new SimpleButtonComposite(header, SWT.BORDER, "SNR per pixel");
        snrButton.setBold(true);
        snrButton.setEnabled(false);
    }

    private void createStack(StackedFitsApp app) {
        var stackParent = new Composite(this, SWT.NONE);
        // Fills and grabs space in both directions, so the stack takes all of the room left below
        // the header.
        stackParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stackLayout = new StackLayout();
        stackParent.setLayout(stackLayout);
        snrComposite = new SnrComposite(stackParent, SWT.NONE, app, this);
        // A StackLayout shows none of its children until topControl is set.
        stackLayout.topControl = snrComposite;
    }

    @Override
    public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {

    }

    public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {

    }

    @Override
    public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
        return false;
    }

    @Override
    public void changedTo(PositionData positionData, MouseEvent mouseEvent) {

    }

    @Override
    public void undo() {

    }

    @Override
    public void redo() {

    }

    @Override
    public void activate() {

    }

    @Override
    public void deactivate() {

    }

    @Override
    public void fileShowChanged() {

    }

    @Override
    public boolean onClose() {
        return true;
    }
}
