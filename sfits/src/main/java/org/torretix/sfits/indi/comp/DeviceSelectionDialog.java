/*
 * Lets the user choose which devices and properties the INDI panel shows. The tree lists the
 * devices reported by the server and those of the current profile, each with its properties as
 * checkable children; the profile's selection starts checked and devices whose driver is connected
 * to the hardware are marked. OK turns the checked properties into the result list.
 */
package org.torretix.sfits.indi.comp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.torretix.sfits.indi.IndiConstants;
import org.torretix.sfits.indi.def.DeviceDef;

public class DeviceSelectionDialog extends TitleAreaDialog {
    /**
     * Devices and properties reported by the server. createDialogArea iterates over copies of this
     * list and of each property list.
     */
    private final List<DeviceDef> deviceDefs;
    /**
     * The profile's current selection. It decides the initial checks, and its devices are listed
     * first in the tree.
     */
    private final List<DeviceDef> selDeviceDefs;
    /**
     * Names of devices whose tree item gets the IndiConstants.CHAR_TRUE marker.
     */
    private final Set<String> connectedDevices;
    private Tree tree;
    private List<DeviceDef> result;

    public DeviceSelectionDialog(Shell parentShell, List<DeviceDef> deviceDefs, List<DeviceDef> selDeviceDefs, Set<String> connectedDevices) {
        super(parentShell);
        this.deviceDefs = deviceDefs;
        this.selDeviceDefs = selDeviceDefs;
        this.connectedDevices = connectedDevices;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        setTitle("Devices");
        setMessage("Check the properties to show in the INDI panel (" + IndiConstants.CHAR_TRUE + " driver connected)");
        tree = new Tree(area, SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        // Both lists are merged by device name into insertion-ordered maps and sets, with profile
        // devices first and properties without duplicates. For example, profile CCD {A} and server
        // CCD {A, B} give one CCD node with children A, then B.
        Map<String, Set<String>> all = new LinkedHashMap<>();
        for (DeviceDef def : selDeviceDefs) {
            all.computeIfAbsent(def.getDeviceName(), k -> new LinkedHashSet<>()).addAll(def.getProperties());
        }
        for (DeviceDef def : new ArrayList<>(deviceDefs)) {
            all.computeIfAbsent(def.getDeviceName(), k -> new LinkedHashSet<>()).addAll(new ArrayList<>(def.getProperties()));
        }
        for (Map.Entry<String, Set<String>> entry : all.entrySet()) {
            TreeItem deviceItem = new TreeItem(tree, SWT.NONE);
            deviceItem.setText(entry.getKey() + (connectedDevices.contains(entry.getKey()) ? " " + IndiConstants.CHAR_TRUE : ""));
            // The plain device name is stored as item data because the visible text may carry the
            // connected marker; okPressed reads the name back from here.
            deviceItem.setData(entry.getKey());
            // The first profile entry with this device name decides the checks; later entries with
            // the same name are ignored here.
            DeviceDef selected = selDeviceDefs.stream().filter(d -> entry.getKey().equals(d.getDeviceName())).findFirst().orElse(null);
            for (String property : entry.getValue()) {
                TreeItem propertyItem = new TreeItem(deviceItem, SWT.NONE);
                propertyItem.setText(property);
                propertyItem.setChecked(selected != null && selected.getProperties().contains(property));
            }
            // A device starts checked whenever the profile lists it, even when none of its
            // properties is checked.
            deviceItem.setChecked(selected != null);
            deviceItem.setExpanded(true);
        }
        // Checking a device checks or unchecks all its properties; checking a property checks its device.
        tree.addListener(SWT.Selection, e -> {
            if (e.detail != SWT.CHECK) {
                return;
            }
            TreeItem item = (TreeItem) e.item;
            // Top-level items are devices and their children are properties.
            if (item.getParentItem() == null) {
                for (TreeItem child : item.getItems()) {
                    child.setChecked(item.getChecked());
                }
            } else if (item.getChecked()) {
                item.getParentItem().setChecked(true);
            }
        });
        return area;
    }

    @Override
    protected void okPressed() {
        // The result is rebuilt from the tree in tree order. This must happen before
        // super.okPressed closes the dialog and its widgets go away.
        result = new ArrayList<>();
        for (TreeItem deviceItem : tree.getItems()) {
            List<String> properties = new ArrayList<>();
            for (TreeItem child : deviceItem.getItems()) {
                if (child.getChecked()) {
                    properties.add(child.getText());
                }
            }
            // A device is kept if it is checked or has any checked property, possibly with an
            // empty property list; otherwise it is left out of the result.
            if (deviceItem.getChecked() || !properties.isEmpty()) {
                result.add(new DeviceDef((String) deviceItem.getData(), properties));
            }
        }
        super.okPressed();
    }

    /**
     * Null until OK is pressed.
     */
    public List<DeviceDef> getResult() {
        return result;
    }

    @Override
    protected Point getInitialSize() {
        // Fixed initial size in pixels; isResizable lets the user change it afterwards.
        return new Point(480, 560);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
