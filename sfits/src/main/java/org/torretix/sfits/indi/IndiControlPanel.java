/*
 * Shows a live view of devices and properties from an INDI server and saves captured images sent
 * by it. The constructor builds a host row, a profile row, a scrolling property grid and a
 * download row, then fills the grid from the current profile file. setDeviceDefs clears every
 * widget map and rebuilds one state label, one name label and one empty member composite per
 * profiled property. Each IndiResponse then goes through onMessageReceived. It records the device
 * and property, can enable BLOB transfer, and either writes BLOB data to disk or posts widget
 * updates to the UI thread. Member widgets are created only from a def vector, and later set
 * vectors refill them through maps keyed by device, property and member.
 */
package org.torretix.sfits.indi;

import cz.cytefen.config.AppConfig;
import cz.cytefen.fits.util.FitsHeaderInfo;
import cz.cytefen.pureraster.DrawScreenInfo;
import cz.cytefen.pureraster.PositionData;
import cz.cytefen.swt.font.FontUtil;
import cz.cytefen.swt.image.ImageUtil;
import cz.cytefen.swt.util.Create;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.torretix.sfits.CompositeListener;
import org.torretix.sfits.StackedFitsApp;
import org.torretix.sfits.indi.client.IndiClient;
import org.torretix.sfits.indi.client.IndiEventListener;
import org.torretix.sfits.indi.client.model.DefBLOBVector;
import org.torretix.sfits.indi.client.model.DefSwitch;
import org.torretix.sfits.indi.client.model.IndiMember;
import org.torretix.sfits.indi.client.model.IndiMemberKey;
import org.torretix.sfits.indi.client.model.IndiPropertyKey;
import org.torretix.sfits.indi.client.model.IndiResponse;
import org.torretix.sfits.indi.client.model.OneBlob;
import org.torretix.sfits.indi.client.model.SetBLOBVector;
import org.torretix.sfits.indi.comp.DeviceSelectionDialog;
import org.torretix.sfits.indi.comp.DownloadDirectoryDialog;
import org.torretix.sfits.indi.def.DeviceDef;
import org.torretix.sfits.indi.util.FitsHelper;
import org.torretix.sfits.indi.util.IndFileUtil;
import org.torretix.sfits.indi.util.IndiDeviceDefJsonUtil;
import org.torretix.sfits.indi.util.IndiFormatParser;
import org.torretix.sfits.indi.util.IndiGuiUtil;
import org.torretix.sfits.indi.util.IndiStatesUtil;

/**
 * The CompositeListener drawing and mouse callbacks do nothing here; the panel's work is in the
 * INDI listener callbacks and its own widgets.
 */
public class IndiControlPanel extends Composite implements CompositeListener, IndiEventListener {
	private final StackedFitsApp app;
	private IndiClient indiClient;
	/**
	 * Maps each device name seen in server messages to its DeviceDef entry in deviceDefs, so every
	 * device is added to that list once.
	 */
	private Map<String, DeviceDef> deviceNameToDef = new HashMap<>();
	/**
	 * Devices and property names reported by the server, filled in by updateDef; it is passed to
	 * DeviceSelectionDialog as the devices to choose from, separate from the profile's selection.
	 */
	private volatile List<DeviceDef> deviceDefs = new ArrayList<>();

	private Map<IndiPropertyKey, Composite> keyToPropertyComposite = new HashMap<>();
	private Map<IndiMemberKey, Label> keyToMemberLabel = new HashMap<>();
	private Map<IndiMemberKey, Text> keyToMemberValue = new HashMap<>();
	/**
	 * Per-member value formatter built in addMembers from the member's format, or identity when it
	 * has none; updateMembers applies it to each new trimmed value.
	 */
	private Map<IndiMemberKey, Function<String, String>> keyToFormatter = new HashMap<>();
	/**
	 * Whole-property formatter for switch properties; when a key has one, updateMembers puts the
	 * result in the single keyToPropertyValue label and skips per-member widgets.
	 */
	private Map<IndiPropertyKey, Function<List<IndiMember>, String>> keyPropToFormatter = new HashMap<>();
	private volatile Map<IndiPropertyKey, Label> keyToPropertyLabel = new HashMap<>();

	/**
	 * State indicator label of each property
	 */
	private Map<IndiPropertyKey, Label> keyToPropertyState = new HashMap<>();
	/**
	 * Value label for a switch property, filled from the keyPropToFormatter function of the same
	 * key.
	 */
	private Map<IndiPropertyKey, Label> keyToPropertyValue = new HashMap<>();
	/**
	 * Per-device label showing the time of the last message for that device, as HH:mm:ss.
	 */
	private Map<String, Label> devTimeLabel = new HashMap<>();
	/**
	 * Device driver connect to Hardware
	 */
	private Map<String, Label> deviceConnectedToLabel = new HashMap<>();

	/**
	 * Devices with flag that a driver is connected with a hardware
	 */
	private volatile Set<String> connectedDevices = new HashSet<>();
	
	/**
	 * Host entry; it accepts "host" or "host:port" and is read by doConnect.
	 */
	private Text hostText;
	
	private Button connectButton;
	private Button disconnectButton;
	
	private Composite hostComposite;
	private Composite propertiesComposite;
	
	private Label hostStateLabel;
	
	private Font smallerFont = FontUtil.getFont(85.0);
	private Font boldFont = FontUtil.getBold();
	
	/**
	 * Guards the clearing and rebuilding of the widget maps in setDeviceDefs, and the scheduling
	 * of updates in updatePropertyWhenExist.
	 */
	private Object reconstructLock = new Object();
	private ScrolledComposite scrolledComposite;
	private Label profileLabel;
	private Button downloadButton;
	/**
	 * Next sequence number for downloaded file names; setDownloadDir reseeds it, and
	 * getLightNameByHeaderAndCounter increments it after each use.
	 */
	private int downloadCounter = 1;
	private String downloadDir;
	private Text downloadDirectoryText;
	private Composite downloadComposite;

	/**
	 * When true, labels show raw INDI property and member names instead of the server's
	 * human-readable labels.
	 */
	private boolean showIdentifications;
	
	/**
	 * Builds the widgets top to bottom in a one-column grid. The current profile and last host
	 * come from the config store, and the download row starts hidden until
	 * setDownloadEnabled(true).
	 */
	public IndiControlPanel(Composite parent, StackedFitsApp app) {
		super(parent, SWT.NONE);
		this.app = app;
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		setLayout(layout);

		ImageUtil.put("connect", "/image/connect.png");
		ImageUtil.put("disconnect", "/image/media-playback-stop.png");
		ImageUtil.put("download", "/image/download.png");
		
		Create.label(this, "Indi Control Panel", l -> { l.setFont(FontUtil.getBold());
				GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				l.setLayoutData(gd);});
		
		hostComposite = new Composite(this, SWT.NONE);
		hostComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		hostComposite.setLayout(new GridLayout(5, false));
		
		hostStateLabel = Create.label(hostComposite, IndiConstants.CHAR_BULLET);
		hostStateLabel.setVisible(false);
		
		Create.label(hostComposite, "Indi Host:");
		hostText = Create.text(hostComposite, "", t -> {
			GridData gdText = new GridData(SWT.FILL, SWT.CENTER, true, false);
			t.setLayoutData(gdText);
			t.setMessage("IP address or hostname of INDI server");
		    
			// Prefills the host from the config store; pressing Enter in the field connects just
			// like the Connect button.
			t.setText(AppConfig.getInstance().getConfigStore().getValue("last.indi.host", ""));
			
			t.addKeyListener(KeyListener.keyPressedAdapter(e1 -> {
				if (e1.character == SWT.CR) {
					doConnect();
				}
			}));
		});
		Label arrow = Create.label(hostComposite, IndiConstants.CHAR_DROP);
		arrow.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		arrow.setToolTipText("Host History");
		// Opens a popup with the recent hosts list kept under "indi.recent.hosts"; doConnect adds
		// to that list.
		arrow.addListener(SWT.MouseDown, e1 -> IndiGuiUtil.showPopupWithConfigList(getShell(), IndiConfigKeys.RECENT_HOSTS, hostText, true, this));
		
		Composite buttons = new Composite(hostComposite, SWT.NONE);
		buttons.setLayout(new GridLayout(2, false));
		
		connectButton = Create.imageButton(buttons, ImageUtil.get("connect"), "Connect", () -> {
			doConnect();
		});
		
		disconnectButton = Create.imageButton(buttons, ImageUtil.get("disconnect"), "Disconnect", () -> {
			doDisconnect();
		});
		
		// Disconnect only becomes usable after doConnect has created a client.
		disconnectButton.setEnabled(false);


		Composite profileRowComposite = new Composite(this, SWT.NONE);
		GridLayout profileLayout = new GridLayout(2, false);
		profileLayout.marginHeight = 0;
		profileRowComposite.setLayout(profileLayout);
		profileRowComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Centered profile composite (will contain profile label and menu)
		Composite centeredProfileComposite = new Composite(profileRowComposite, SWT.NONE);
		centeredProfileComposite.setLayout(new GridLayout(2, false));
		GridData centeredProfileLayoutData = new GridData();
		centeredProfileLayoutData.horizontalAlignment = SWT.CENTER;
		centeredProfileLayoutData.grabExcessHorizontalSpace = true;
		centeredProfileComposite.setLayoutData(centeredProfileLayoutData);
		centeredProfileComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// Profile label and menu in their own sub-composite
		Composite profileComp = new Composite(centeredProfileComposite, SWT.NONE);
		profileComp.setLayout(new GridLayout(2, false));
		profileComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER,
				true, false));

		profileLabel = Create.label(profileComp, AppConfig.getInstance().getConfigStore().getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME));
		// Clicking the profile name opens the same device selection as the menu's define action.
		profileLabel.addListener(SWT.MouseDown, e1 -> {
			defineDevices();
		});
		profileLabel.setToolTipText("Edit current profile with device definitions");
		profileLabel.setCursor(Display.getDefault().getSystemCursor(SWT.CURSOR_HAND));
		profileLabel.setFont(boldFont);

		Label profileMenuLabel = Create.label(profileComp, IndiConstants.CHAR_DROP);
		profileMenuLabel.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		profileMenuLabel.setToolTipText("Profile Menu");
		profileMenuLabel.addListener(SWT.MouseDown, e1 -> {
			// The popup callback receives whether to show the selection dialog. If the dialog is
			// confirmed, the result is shown and saved to profiles/<profile>.json in the data
			// directory. In every other case the grid is reloaded from the current profile file,
			// which also picks up a profile switched from the popup.
			IndiGuiUtil.showPopupWithProperties(getShell(), showDialog -> {
				boolean set = false;
				if (showDialog == true) {
					List<DeviceDef> selDeviceDefs = loadDeviceDefs();
					DeviceSelectionDialog dlg = new DeviceSelectionDialog(getShell(), deviceDefs, selDeviceDefs, connectedDevices);
					if (dlg.open() == Window.OK) {
						List<DeviceDef> result = dlg.getResult();
		                setDeviceDefs(result);
		                set = true;
						AppConfig appConfig = AppConfig.getInstance();
						try {
							String currentProfileName = appConfig.getConfigStore().getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
							File existingDataDir = appConfig.getExistingDataDir();
							File destination = new File(existingDataDir, "profiles");
							destination.mkdirs();
							IndiDeviceDefJsonUtil.saveToFile(result, new File(destination, currentProfileName + ".json"));
						} catch (Exception e2) {
							app.setError("Failed to save device definitions: " + e2.getMessage());
						}
					}
				}
				if (!set) {
					// reload device definitions of the current profile
					setDeviceDefs(loadDeviceDefs());
				}
				// The grid changed size, so the scroll area is laid out again and its minimum size
				// is recomputed so scrolling covers all rows.
				scrolledComposite.layout(true, true);
				scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
				if (indiClient != null) {
					// The new widget composites are empty, so all properties are requested again;
					// their def vectors are what create member widgets.
					indiClient.send(IndiClient.GET_PROPERTIES);
				}
				// Read again from the config store because the popup may have switched the active
				// profile.
				String currentProfileName = AppConfig.getInstance().getConfigStore().getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
				profileLabel.setText(currentProfileName);
				profileLabel.getParent().getParent().layout(true, true);
			}, () -> {
				defineDevices();
			});
		});

		Composite syncComp = new Composite(centeredProfileComposite, SWT.NONE);
		syncComp.setLayout(new GridLayout(2, false));
		syncComp.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
		syncComp.setLayoutData(new GridData(SWT.END, SWT.CENTER, false, false));
		
		scrolledComposite = new ScrolledComposite(this, SWT.V_SCROLL);
		scrolledComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		scrolledComposite.setExpandHorizontal(true);
		scrolledComposite.setExpandVertical(true);
		// Three columns match the three cells addProperty creates per property; device header rows
		// span all three.
		propertiesComposite = new Composite(scrolledComposite, SWT.NONE);
		propertiesComposite.setLayout(new GridLayout(3, false));
		scrolledComposite.setContent(propertiesComposite);
		scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
		// Keeps the scrolled minimum size in step with the content whenever the property grid
		// resizes.
		propertiesComposite.addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			}
		});

		downloadComposite = new Composite(this, SWT.NONE);
		downloadComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		downloadComposite.setLayout(new GridLayout(4, false));
		Create.label(downloadComposite, "Download:");
		downloadDirectoryText = Create.text(downloadComposite, SWT.READ_ONLY, "", t -> {
			t.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true,
					false));
			t.setMessage("Output directory");
		});
		// The default folder is Pictures in the user's home; setDownloadDir also saves the value
		// and reseeds the file counter.
		setDownloadDir(AppConfig.getInstance().getConfigStore().getValue(IndiConfigKeys.DOWNLOAD_DIR, System.getProperty("user.home") + File.separator + "Pictures"));
		
		Label downloadMenuLabel = Create.label(downloadComposite, IndiConstants.CHAR_DROP);
		downloadMenuLabel.setCursor(parent.getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		downloadMenuLabel.setToolTipText("Download Menu");
		downloadMenuLabel.addListener(SWT.MouseDown, e1 -> {
			DownloadDirectoryDialog downloadDirectoryDialog = new DownloadDirectoryDialog(getShell(), getDownloadDir());
			if (downloadDirectoryDialog.open() == Window.OK) {
				setDownloadDir(downloadDirectoryDialog.getResultOutputDir());
			}
		});
		// The toggle state is saved on every click, even with no connection. When switched on it
		// warns about the watcher and asks for all properties again. Each DefBLOBVector in the
		// reply then enables BLOBs through updateBlobPossibility. When switched off, BLOBs are
		// turned off on the client.
		downloadButton = Create.imageButton(downloadComposite, SWT.TOGGLE, ImageUtil.get("download"), "Continuous download of captured images", () -> {
			AppConfig.getInstance().getConfigStore().putBoolValue(IndiConfigKeys.DOWNLOAD_ENABLED, downloadButton.getSelection());
			if (indiClient == null) {
				return;
			}
			if (downloadButton.getSelection()) {
				checkWatcher();
				indiClient.send(IndiClient.GET_PROPERTIES);
			} else {
				try {
					indiClient.disableAllBlobs();
				} catch (IOException e1) {
					app.setError("Failed to disable image downloads: " + e1.getMessage());
				}
			}
		});
		downloadButton.setSelection(AppConfig.getInstance().getConfigStore().getBoolValue(IndiConfigKeys.DOWNLOAD_ENABLED, false));
		// A second selection listener, separate from the action above, greys out the directory
		// field while downloads are off.
		downloadButton.addListener(SWT.Selection, e1 -> {
			downloadDirectoryText.setEnabled(downloadButton.getSelection());
		});
		downloadDirectoryText.setEnabled(downloadButton.getSelection());
		downloadComposite.setVisible(false);
		
		// The first build of the grid happens here, before any connection exists; member widgets
		// appear only after a server sends def vectors.
		try {
			setDeviceDefs(loadDeviceDefs());
		} catch (Exception e) {
			app.setError("Failed to save device definitions: " + e.getMessage());
		}
		scrolledComposite.layout(true, true);
		scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
	}

	/**
	 * Does nothing while the download toggle is off, so enabling the watcher alone gives no
	 * message.
	 */
	private void checkWatcher() {
		if (downloadButton.getSelection()) {
			if (app.isWatcher()) {
				app.setWarn("Continuous download is enabled, but the watcher is active. Files may open twice.");
			} else {
				app.setInfo("Continuous download enabled.");
			}
		}
	}

	/**
	 * Reads <dataDir>/profiles/<profile>.json, where the profile defaults to "Observatory". A
	 * missing file gives an empty list, so the grid shows no devices.
	 */
	private List<DeviceDef> loadDeviceDefs() {
		AppConfig appConfig = AppConfig.getInstance();
		String currentProfileName = appConfig.getConfigStore().getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
		File existingDataDir = appConfig.getExistingDataDir();
		File currentFile = new File(existingDataDir, "profiles" + File.separator + currentProfileName + ".json");
		if (!currentFile.exists()) {
			return new ArrayList<>();
		}
		return IndiDeviceDefJsonUtil.loadFromFile(currentFile);
	}
	
	/**
	 * Opens the selection dialog with the discovered devices, the profile's current selection and
	 * the set of hardware-connected devices. On OK it rebuilds the grid, requests properties again
	 * and saves the selection to the profile file; on cancel nothing changes.
	 */
	private void defineDevices() {
		List<DeviceDef> selDeviceDefs = loadDeviceDefs();
		DeviceSelectionDialog dlg = new DeviceSelectionDialog(getShell(), deviceDefs, selDeviceDefs, connectedDevices);
		if (dlg.open() == Window.OK) {
			List<DeviceDef> result = dlg.getResult();
            setDeviceDefs(result);
			scrolledComposite.layout(true, true);
			scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
			if (indiClient != null) {
				indiClient.send(IndiClient.GET_PROPERTIES);
			}

			AppConfig appConfig = AppConfig.getInstance();
			try {
				String currentProfileName = appConfig.getConfigStore().getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
				File existingDataDir = appConfig.getExistingDataDir();
				File destination = new File(existingDataDir, "profiles");
				destination.mkdirs();
				IndiDeviceDefJsonUtil.saveToFile(result, new File(destination, currentProfileName + ".json"));
			} catch (Exception e) {
				app.setError("Failed to save device definitions: " + e.getMessage());
			}
		}
	}
	
	/**
	 * The parameter shadows the deviceDefs field, and the field of discovered devices is not
	 * changed here. Each map is cleared and each child widget disposed before rebuilding.
	 * connectedDevices is cleared too and is refilled only when later CONNECTION messages arrive.
	 * For each device a header row spans three columns: bold name, last activity time and a cross
	 * mark that turns into a check mark when the driver reports being connected.
	 */
	private void setDeviceDefs(List<DeviceDef> deviceDefs) {
		synchronized (reconstructLock) {
			keyPropToFormatter.clear();
			keyToPropertyValue.clear();
			keyToMemberLabel.clear();
			keyToFormatter.clear();
			keyToMemberValue.clear();
			keyToPropertyComposite.clear();
			keyToPropertyLabel.clear();
			keyToPropertyState.clear();
			devTimeLabel.clear();
			deviceConnectedToLabel.clear();
			connectedDevices.clear();
			for (Control c : propertiesComposite.getChildren()) {
				c.dispose();
			}
			for (DeviceDef deviceDef : deviceDefs) {
				/* Device name composite */
				Composite deviceNameComposite = new Composite(propertiesComposite, SWT.NONE);
				deviceNameComposite.setLayout(new GridLayout(3, false));
				deviceNameComposite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));
				Label deviceNameLabel = Create.label(deviceNameComposite, deviceDef.getDeviceName());
				deviceNameLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, true, false));
				deviceNameLabel.setFont(FontUtil.getBold());
				Label deviceLastUpdateLabel = Create.label(deviceNameComposite, "");
				deviceLastUpdateLabel.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
				deviceLastUpdateLabel.setFont(smallerFont);
				devTimeLabel.put(deviceDef.getDeviceName(), deviceLastUpdateLabel);
				
				Label deviceConnectedLabel = Create.label(deviceNameComposite, IndiConstants.CHAR_FALSE);
				GridData connLayoutData = new GridData();
				connLayoutData.widthHint = 20; // Preferred width
				deviceConnectedLabel.setLayoutData(connLayoutData);
				deviceConnectedLabel.setFont(smallerFont);
				deviceConnectedLabel.setToolTipText("Device driver connection to the hardware");
				deviceConnectedToLabel.put(deviceDef.getDeviceName(), deviceConnectedLabel);
				
				/* Properties list */
				for (String propertyName : deviceDef.getProperties()) {
					addProperty(deviceDef.getDeviceName(), propertyName);
				}
			}
			propertiesComposite.layout(true, true);
		}
	}

	/**
	 * Adds three cells to the grid: a state indicator, the property name as a label with a "device
	 * - property" tooltip, and an empty members composite. The composite stays empty until
	 * updatePropertyWhenExist sees a def vector for this key.
	 */
	private void addProperty(String deviceName, String propertyName) {
		IndiPropertyKey indiPropertyKey = new IndiPropertyKey(deviceName, propertyName);
		Label stateLabel = Create.label(propertiesComposite, IndiConstants.CHAR_BULLET);
		stateLabel.setText(IndiConstants.CHAR_BULLET);
		keyToPropertyState.put(indiPropertyKey, stateLabel);
		
		GridData stateLayoutData = new GridData();
		stateLayoutData.verticalAlignment = SWT.TOP;
		stateLabel.setLayoutData(stateLayoutData);
		
		Label propertyLabel = Create.label(propertiesComposite, propertyName);
		propertyLabel.setText(propertyName);
		
		GridData labelLayoutData = new GridData();
		labelLayoutData.verticalAlignment = SWT.TOP;
		propertyLabel.setLayoutData(labelLayoutData);
		
		propertyLabel.setToolTipText(deviceName + " - " + propertyName);
		keyToPropertyLabel.put(indiPropertyKey, propertyLabel);

		Composite membersComposite = new Composite(propertiesComposite, SWT.NONE);
		keyToPropertyComposite.put(indiPropertyKey, membersComposite);
		
		GridLayout membersLayout = new GridLayout(2, false);
		membersLayout.marginHeight = 0;
		membersLayout.marginWidth = 0;
		membersLayout.marginLeft = 10;
		membersComposite.setLayout(membersLayout);
		// Member rows use their own two-column grid, label then value, indented by 10 pixels.
		GridData layoutData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		membersComposite.setLayoutData(layoutData);
	}
	
	private void sendRequests() {
	    indiClient.send("<newSwitchVector\n    device=\"Telescope Simulator\"\n    name=\"TELESCOPE_TRACK_STATE\">\n\n    <oneSwitch name=\"TRACK_ON\">On</oneSwitch>\n    <oneSwitch name=\"TRACK_OFF\">Off</oneSwitch>\n\n</newSwitchVector>");
	}

	@Override
	public void drawObjects(GC gc, DrawScreenInfo drawScreenInfo) {
	}

	@Override
	public boolean mouseClickEvent(PositionData positionData, int button, int stateMask, boolean up) {
		return false;
	}

	public void drawEvent(GC gc, DrawScreenInfo drawScreenInfo, PositionData positionData) {
	}

	@Override
	public void changedTo(PositionData positionData, MouseEvent mouseEvent) {
	}

	/**
	 * Stops the INDI client if one exists; returning true lets the close go ahead.
	 */
	@Override
	public boolean onClose() {
		if (indiClient != null) {
			indiClient.stop();
		}
		return true;
	}

	/**
	 * Order matters. The device and property are recorded first, then BLOB enabling is handled,
	 * and only non-BLOB set vectors reach the widgets. processDownload returns true for every
	 * SetBLOBVector, so image payloads never update the property grid.
	 */
	@Override
	public void onMessageReceived(Object obj) {
		if (obj instanceof IndiResponse) {
			IndiResponse indiResponse = (IndiResponse)obj;
			updateDef(indiResponse);
			updateBlobPossibility(indiResponse);
			if (!processDownload(indiResponse)) {
				updatePropertyWhenExist(indiResponse);
			}
		}
	}

	/**
	 * Each OneBlob member is written to downloadDir. The naming callback gets the path the bytes
	 * were written to, reads the FITS header from it and returns the final name in the same
	 * folder. A size field that does not match the byte count only reports an error, and the file
	 * is still written. Loading the image and reporting either error are posted to the UI thread.
	 */
	private boolean processDownload(IndiResponse indiResponse) {
		if (indiResponse instanceof SetBLOBVector) {
			SetBLOBVector setBlobVector = (SetBLOBVector)indiResponse;
			List<IndiMember> members = setBlobVector.getMembers();
			for (IndiMember member : members) {
				if (member instanceof OneBlob) {
					OneBlob blobMember = (OneBlob)member;
					byte[] binaryContent = blobMember.getBinaryContent();
					if (blobMember.getSize() != null && !blobMember.getSize().isBlank()) {
						int size = Integer.parseInt(blobMember.getSize());
						if (binaryContent.length != size) { //TODO try load fits
							Display.getDefault().asyncExec(() -> app.setError("Fit download failed"));
						}
					}
					try {
						Path newPath = IndFileUtil.writeAtomically(binaryContent, Paths.get(downloadDir), path -> {
							FitsHeaderInfo fitsHeaderInfo = FitsHelper.getFitsHeaderInfo(path.toAbsolutePath().toString());
							// The member name is used as the camera part of the file name; when it
							// is null or blank, the vector name is used instead.
							String ccdName = blobMember.getName();
							if (ccdName == null || ccdName.isBlank()) {
								ccdName = setBlobVector.getName();
							}
							String name = getLightNameByHeaderAndCounter(ccdName, fitsHeaderInfo);
							return path.getParent().resolve(name);
						});
						Display.getDefault().asyncExec(() -> app.loadImages(List.of(newPath.toString())));
					} catch (IOException e) {
						Display.getDefault().asyncExec(() -> app.setError("Unable to save downloaded file to " + downloadDir));
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Builds camera_type_filter_counter.fits. The type comes from IMAGETYP with all whitespace
	 * removed and defaults to "light"; the filter part is left out when FILTER is missing.
	 * Example: camera "CCD1", IMAGETYP "Light Frame", FILTER "Red", counter 7 gives
	 * "CCD1_LightFrame_Red_0007.fits". leftPad only pads, so counter 12345 stays five digits.
	 */
	private String getLightNameByHeaderAndCounter(String ccdName, FitsHeaderInfo fitsHeaderInfo) {
		String imageType = fitsHeaderInfo.getString("IMAGETYP", "light").replaceAll("\\s", "");
		String filter = fitsHeaderInfo.getString("FILTER", null);
		StringJoiner sj = new StringJoiner("_");
		if (ccdName != null) {
			sj.add(toFileNamePart(ccdName));
		}
		sj.add(toFileNamePart(imageType));
		if (filter != null) {
			sj.add(toFileNamePart(filter));
		}
		sj.add(StringUtils.leftPad(String.valueOf(downloadCounter++), 4, '0'));
		return sj + ".fits";
	}

	/**
	 * Replaces forward slash, backslash, colon and NUL with underscores so header text cannot add
	 * path parts, e.g. "a/b:c" becomes "a_b_c".
	 */
	private static String toFileNamePart(String value) {
		return value.replaceAll("[/\\\\:\\x00]", "_");
	}

	/**
	 * When Definition of camera with BLOB possibility received blob will be
	 * enabled.
	 */
	private void updateBlobPossibility(IndiResponse indiResponse) {
		// The toggle is read on the UI thread, and the client enables BLOB transfer for that
		// device and vector only if it is disabled, so repeated definitions do not enable it
		// twice.
		if (indiResponse instanceof DefBLOBVector) {
			DefBLOBVector defBLOBVector = (DefBLOBVector)indiResponse;
			Display.getDefault().asyncExec(() -> {
					if (downloadButton.getSelection()) {
						try {
							indiClient.enableBlobWhenDisabled(defBLOBVector.getDevice(), defBLOBVector.getName());
						} catch (IOException e) {
							app.setError("Unable to enable image downloads");
						}
					}
			});
		}
	}

	/**
	 * Adds the device to the discovered list the first time it appears, then records the property
	 * name on its DeviceDef. Both happen on the UI thread, where the selection dialog reads them.
	 */
	private void updateDef(IndiResponse indiResponse) {
		IndiPropertyKey propertyKey = indiResponse.getPropertyKey();
		Display.getDefault().asyncExec(() -> {
			DeviceDef deviceDef = deviceNameToDef.computeIfAbsent(propertyKey.deviceName(), (deviceName) -> {
				DeviceDef newDeviceDef = new DeviceDef(deviceName);
				deviceDefs.add(newDeviceDef);
				return newDeviceDef;
			});
			deviceDef.addProperty(propertyKey.propertyName());
		});
	}

	/**
	 * Each update runs on the UI thread and only touches widgets that exist for the key, so
	 * messages for devices or properties outside the profile change nothing on screen. The
	 * device's activity time is refreshed for any message of that device.
	 */
	private void updatePropertyWhenExist(IndiResponse indiResponse) {
		synchronized (reconstructLock) {
			Display.getDefault().asyncExec(() -> {
				Label timeLabel = devTimeLabel.get(indiResponse.getPropertyKey().deviceName());
				if (timeLabel != null) {
					timeLabel.setText("Device activity: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("HH:mm:ss")));						
				}
				// For CONNECTION, the first member named CONNECT, matched without regard to case,
				// decides the state: a trimmed value of "On" means the driver is connected to the
				// hardware. Any other value, or no such member, counts as disconnected. The result
				// sets the check or cross mark and adds or removes the device in connectedDevices.
				if ("CONNECTION".equals(indiResponse.getPropertyKey().propertyName())) {
					// the driver is connected to the hardware when the CONNECT member is On
					boolean connected = false;
					Optional<IndiMember> onOpt = indiResponse.getMembers().stream().filter(mem -> "CONNECT".equalsIgnoreCase(mem.getName())).findFirst();
					if (onOpt.isPresent() && "On".equalsIgnoreCase(onOpt.get().getValue().trim())) {
						connected = true;
					}
					Label deviceConnectedLabel = deviceConnectedToLabel.get(indiResponse.getPropertyKey().deviceName());
					if (deviceConnectedLabel != null) {
						if (connected) {
							deviceConnectedLabel.setText(IndiConstants.CHAR_TRUE);
						} else {
							deviceConnectedLabel.setText(IndiConstants.CHAR_FALSE);
						}
					}
					if (connected) {
						connectedDevices.add(indiResponse.getPropertyKey().deviceName());						
					} else {
						connectedDevices.remove(indiResponse.getPropertyKey().deviceName());						
					}
				}
				Label stateLabel = keyToPropertyState.get(indiResponse.getPropertyKey());
				if (stateLabel != null) {
					IndiStatesUtil.setPropertyState(stateLabel, indiResponse.getState());
				}
				// With identifications on, the raw property name is shown; otherwise the server
				// label, shortened if needed, replaces it. A null label leaves the current text as
				// it is.
				Label label = keyToPropertyLabel.get(indiResponse.getPropertyKey());
				if (label != null) {
					if (showIdentifications) {
						label.setText(indiResponse.getPropertyKey().propertyName());
					} else {
						if (indiResponse.getLabel() != null) {
							label.setText(IndiGuiUtil.shortenWhenNeeded(indiResponse.getLabel()));
						}
					}
				}
				
				Composite composite = keyToPropertyComposite.get(indiResponse.getPropertyKey());
				if (composite != null) {
					// Member widgets are built only once, from the first def vector that arrives
					// while the composite is empty. A set vector before that is ignored for member
					// values. A def vector with no members adds nothing, so a later def vector
					// gets another chance to build them.
					if (composite.getChildren().length == 0) {
						if (indiResponse.isDefVector()) {
							addMembers(composite, indiResponse.getPropertyKey(), indiResponse.getMembers());
							composite.getParent().layout(true, true);
							scrolledComposite.layout(true, true);
							scrolledComposite.setMinSize(propertiesComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT));
						}
					} else {
						updateMembers(composite, indiResponse.getPropertyKey(), indiResponse.getMembers());
					}
				}
			});
		}
	}
	
	/**
	 * Member values and labels are matched by member name; members that have no widget are
	 * skipped. A null value clears the field, and any other value is trimmed before its stored
	 * formatter is applied.
	 */
	private void updateMembers(Composite composite, IndiPropertyKey indiPropertyKey, List<IndiMember> members) {
		Function<List<IndiMember>, String> propFunction = keyPropToFormatter.get(indiPropertyKey);
		if (propFunction != null) {
			Label label = keyToPropertyValue.get(indiPropertyKey);
			if (label != null) {
				label.setText(propFunction.apply(members));
			}
			return; //do not process anymore
		}
		for (IndiMember indiMember : members) {
			IndiMemberKey key = indiPropertyKey.toIndiMemberKey(indiMember.getName());
			Text valueText = keyToMemberValue.get(key);
			if (valueText != null) {
				if (indiMember.getValue() != null) {
					Function<String, String> function = keyToFormatter.get(key);
					if (function != null) {
						valueText.setText(function.apply(indiMember.getValue().trim()));
					} else {
						valueText.setText(indiMember.getValue().trim());
					}
				} else {
					valueText.setText("");
				}
			}
			Label memberLabel = keyToMemberLabel.get(key);
			if (memberLabel != null) {
				// Member labels follow showIdentifications on every update. A null label with
				// identifications off keeps the text already shown.
				if (showIdentifications) {
					memberLabel.setText(indiMember.getName() + ":");
				} else {
					if (indiMember.getLabel() != null) {
						memberLabel.setText(indiMember.getLabel() + ":");
					}
				}
			}
		}
	}

	/**
	 * When the first member is a DefSwitch, the whole property is shown as one label spanning both
	 * columns, built from a formatter over all members, and no per-member widgets are made.
	 * Otherwise each member gets a name label and a value field 140 pixels wide. The value is
	 * formatted with the member's format when it has one, and an empty string is shown when the
	 * value is null.
	 */
	private void addMembers(Composite composite, IndiPropertyKey indiPropertyKey, List<IndiMember> members) {
		if (!members.isEmpty() && members.get(0) instanceof DefSwitch) {
			Function<List<IndiMember>, String> func = IndiFormatParser.getDefSwitchFunc(members, showIdentifications);
			keyPropToFormatter.put(indiPropertyKey, func);
			String value = func.apply(members);
			Label valueLabel = Create.label(composite, value);
			GridData valueLabelLayoutData = new GridData(SWT.FILL, SWT.TOP, true, false);
			valueLabelLayoutData.horizontalSpan = 2;
			valueLabelLayoutData.verticalSpan = 2;
			valueLabel.setLayoutData(valueLabelLayoutData);
			keyToPropertyValue.put(indiPropertyKey, valueLabel);
			return;
		}
		for (IndiMember indiMember : members) {
			IndiMemberKey indiMemberKey = indiPropertyKey.toIndiMemberKey(indiMember.getName());
			Label memberLabel = Create.label(composite, indiMember.getLabel() != null && !showIdentifications ? (indiMember.getLabel() + ":") : (indiMember.getName() + ":"));
			GridData labLayoutData = new GridData(SWT.BEGINNING, SWT.TOP, false, false);
			memberLabel.setLayoutData(labLayoutData);
			keyToMemberLabel.put(indiMemberKey, memberLabel);
			Function<String, String> formatFunction = val -> val;
			String format = indiMember.getFormat();
			if (format != null) {
				formatFunction = IndiFormatParser.formatFunction(format);
			}
			keyToFormatter.put(indiMemberKey, formatFunction);
			String value = indiMember.getValue();
			if (value != null) {
				value = formatFunction.apply(value.trim());
			} else {
				value = "";
			}
			Text valueText = Create.labelText(composite, value);
			GridData valueLayoutData = new GridData();
			valueLayoutData.widthHint = 140; // Preferred width
			valueText.setLayoutData(valueLayoutData);
			keyToMemberValue.put(indiMemberKey, valueText);
		}
	}
	
	/**
	 * Any existing client is stopped and dropped first, so at most one connection is active. The
	 * port defaults to 7624, and "host:7625" splits into host "host" and port 7625. On success the
	 * raw text, port included, goes to the front of the recent hosts list, which holds at most 25
	 * entries. checkWatcher runs whether or not the connection attempt succeeded.
	 */
	private void doConnect() {
		if (indiClient != null) {
			indiClient.stop();
			indiClient = null;
		}
		String host = hostText.getText().trim();
		if (!host.isEmpty()) {
			try {
				int port = 7624;
				if (host.contains(":")) {
					String[] parts = host.split(":");
					host = parts[0];
					port = Integer.parseInt(parts[1]);
				}
				indiClient = new IndiClient(host, port, true);
				indiClient.addListener(this);
				indiClient.start();
				disconnectButton.setEnabled(true);
				AppConfig.getInstance().getConfigStore().addAtBeginningOfListAndLimit(IndiConfigKeys.RECENT_HOSTS, hostText.getText().trim(), 25);
				
				app.setInfo("Connected to INDI server at " + host + ":" + port);
				connectButton.setFocus();
			} catch (Exception ex) {
				app.setError("Failed to connect to INDI server: " + ex.getMessage());
				IndiStatesUtil.setHostState(hostStateLabel, "error");
			}
		} else {
			app.setError("Please enter a valid host.");
		}
		checkWatcher();
	}
	
	/**
	 * The client is stopped but kept, so doConnect stops it once more before replacing it. The
	 * host indicator update is posted to the UI thread.
	 */
	private void doDisconnect() {
		if (indiClient != null) {
			indiClient.stop();
		}
		disconnectButton.setEnabled(false);
		Display.getDefault().asyncExec(() -> {
			hostStateLabel.setVisible(true);
			IndiStatesUtil.setHostState(hostStateLabel, "disconnected");
		});
		app.setInfo("Disconnected from INDI server.");
	}
	
	@Override
	public void onError(Exception e) {
		Display.getDefault().asyncExec(() -> {
			hostStateLabel.setVisible(true);
			IndiStatesUtil.setHostState(hostStateLabel, "error");
		});
	}

	@Override
	public void onConnected() {
		Display.getDefault().asyncExec(() -> {
			hostStateLabel.setVisible(true);
			IndiStatesUtil.setHostState(hostStateLabel, "connected");
		});
	}

	/**
	 * Skips the update when the indicator label is already disposed, so a notice that arrives
	 * after the panel's widgets are gone does nothing.
	 */
	@Override
	public void onDisconnected() {
		Display.getDefault().asyncExec(() -> {
			if (hostStateLabel.isDisposed()) {
				return;
			}
			hostStateLabel.setVisible(true);
			IndiStatesUtil.setHostState(hostStateLabel, "disconnected");
		});
	}

	@Override
	public void onSynchronizing() {
		Display.getDefault().asyncExec(() -> {
			hostStateLabel.setVisible(true);
			IndiStatesUtil.setHostState(hostStateLabel, "synchronizing");
		});
	}

	public String getDownloadDir() {
		return downloadDir;
	}

	/**
	 * Shows the folder, saves it in the config store and asks IndFileUtil for the next counter
	 * from the existing "fits" files there. If that lookup fails, the counter falls back to a
	 * fixed start value of 10000000.
	 */
	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
		downloadDirectoryText.setText(downloadDir);
		AppConfig.getInstance().getConfigStore().putValue(IndiConfigKeys.DOWNLOAD_DIR, downloadDir);
		try {
			downloadCounter = IndFileUtil.findNextCounter(Paths.get(getDownloadDir()), "fits");
		} catch (IOException | IllegalArgumentException e) {
			downloadCounter = 10000000;
		}
	}

	/**
	 * Shows or hides the whole download row and lays out the panel again so the space is given
	 * back or taken; isEnabledDownload reports the same visibility.
	 */
	public void setDownloadEnabled(boolean enabled) {
		downloadComposite.setVisible(enabled);
		downloadComposite.getParent().layout(true, true);
	}

	public boolean isEnabledDownload() {
		return downloadComposite.isVisible();
	}

	public boolean isShowIdentifications() {
		return showIdentifications;
	}

	/**
	 * Applies the new mode by disconnecting and connecting again. The labels switch when the next
	 * messages for each property pass through updatePropertyWhenExist and updateMembers.
	 */
	public void setShowIdentifications(boolean showIdentifications) {
		this.showIdentifications = showIdentifications;
		doDisconnect();
		doConnect();
	}

}
