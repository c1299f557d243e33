/*
 * Hosts the bad-pixel tool as a header with a mode link above a stack that holds a simple wizard
 * starter and the expert BadPixelsComposite, starting in simple mode. The panel passes itself to
 * the wizard starter. Canvas callbacks (drawing, clicks, mouse moves, undo, redo, closing) and the
 * request, load and save methods go to the expert composite whichever mode is shown. Activation
 * and deactivation only refresh the app.
 */
package org.torretix.sfits.badPixels;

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
import org.eclipse.swt.widgets.Link;
import org.torretix.sfits.CompositeListener;
import org.torretix.sfits.StackedFitsApp;

public class ToolBadPixelsPanel extends Composite implements CompositeListener {
    private StackLayout stackLayout;
    private BadPixelsWizardStarterComposite simpleComposite;
    private BadPixelsComposite expertComposite;
    private Link switchLink;
    /**
     * Toggled by the link; it starts false to match the switchMode(false) call in the constructor.
     */
    private boolean expertMode = false;
    private StackedFitsApp stackedFitsApp;

    public ToolBadPixelsPanel(Composite parent, int style, StackedFitsApp stackedFitsApp) {
        super(parent, style);
        this.stackedFitsApp = stackedFitsApp;
        setLayout(new GridLayout());

        createHeader();
        createStack(stackedFitsApp);

        // Sets the stack's top control and the link text; a StackLayout with no top control shows
        // nothing.
        switchMode(false);
    }

    private void createHeader() {
        Composite header = new Composite(this, SWT.NONE);
        header.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        header.setLayout(new GridLayout(1, false));

        Create.label(header, "Bad Pixel Detection", l -> {
            l.setFont(FontUtil.getBold());
            l.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        });

        switchLink = new Link(header, SWT.NONE);
        switchLink.setText("<a>Switch to Expert Mode</a>");
        switchLink.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        switchLink.addListener(SWT.Selection, e -> {
            expertMode = !expertMode;
            switchMode(expertMode);
        });
    }

    private void createStack(StackedFitsApp app) {
        Composite stackParent = new Composite(this, SWT.NONE);
        stackParent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        stackLayout = new StackLayout();
        stackParent.setLayout(stackLayout);

        simpleComposite = new BadPixelsWizardStarterComposite(stackParent, SWT.NONE, app, this);
        expertComposite = new BadPixelsComposite(stackParent, SWT.NONE, app);
    }

    /**
     * Puts one composite on top of the stack, relabels the link to offer the other mode, then lays
     * out the whole subtree so the new top control is sized.
     */
    private void switchMode(boolean expert) {
        if (expert) {
            stackLayout.topControl = expertComposite;
            switchLink.setText("<a>Switch to Simple Mode</a>");
        } else {
            stackLayout.topControl = simpleComposite;
            switchLink.setText("<a>Switch to Expert Mode</a>");
        }
        layout(true, true);
        // Also need to layout parent for link text change
        switchLink.getParent().layout();
    }

    public BadPixelsWizardStarterComposite getBadPixelsWizardStarterComposite() {
        return simpleComposite;
    }

    public BadPixelsComposite getBadPixelsComposite() {
        return expertComposite;
    }

    /**
     * Drawing is delegated to the expert composite even while simple mode is shown.
     */
    @Override
    public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {
        // Draw objects from Expert Composite
        expertComposite.drawObjects(gc, drawScreenInfo);
    }

    @Override
    public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
        return expertComposite.mouseClickEvent(positionData, button, stateMask, up);
    }

    public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
    }

    @Override
    public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
        expertComposite.changedTo(positionData, mouseEvent);
    }

    @Override
    public void undo() {
        expertComposite.undo();
    }

    @Override
    public void redo() {
        expertComposite.redo();
    }

    @Override
    public void activate() {
        stackedFitsApp.refresh();
    }

    @Override
    public void deactivate() {
        stackedFitsApp.refresh();
    }

    @Override
    public void fileShowChanged() {
    }

    /**
     * Closing is decided only by the expert composite's answer.
     */
    @Override
    public boolean onClose() {
        return expertComposite.onClose();
    }
    
    public void doNeighBPProcess(BPProcessRequest request) {
        expertComposite.doNeighBPProcess(request);
    }
    
    public BPProcessRequest createBPProcessRequestByCurrent(char type) {
        return expertComposite.createBPProcessRequestByCurrent(type);
    }
    
    /**
     * The filterIndex argument is passed on; null lets the expert composite detect the format.
     */
    public void loadBadPixels(String path, Integer filterIndex) {
        expertComposite.loadBadPixels(path, filterIndex);
    }

    public void doSave() {
        expertComposite.doSave();
    }
}
