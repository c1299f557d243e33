/*
 * Builds and shows short-lived SWT pop-up menus for the INDI control panel. One menu lists recent
 * hosts read from a config list. Another lists JSON profiles from a "profiles" folder in the data
 * directory. A third sets the download directory. Each menu is built fresh, shown at once and
 * disposed after it hides. Profile actions share one config value, "indi.current.profile": each
 * action writes it and then calls the runner, passing true only after a new name was entered
 * through the add or duplicate dialog.
 */
package org.torretix.sfits.indi.util;

import cz.cytefen.config.AppConfig;
import cz.cytefen.config.ConfigStore;
import cz.cytefen.file.PathUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.torretix.sfits.indi.IndiConfigKeys;
import org.torretix.sfits.indi.IndiConstants;
import org.torretix.sfits.indi.IndiControlPanel;
import org.torretix.sfits.indi.comp.DownloadDirectoryDialog;

public class IndiGuiUtil {
    /**
     * Each stored value becomes an item that copies itself into destText. The two toggle items
     * read the panel's current state and offer the opposite, so enabled download shows "Disable
     * Download".
     */
    public static void showPopupWithConfigList(Shell shell, String configKey, Text destText, boolean manage, IndiControlPanel controlPanel) {
        ArrayList<String> recentHostsList = AppConfig.getInstance().getConfigStore().getList(configKey);
        Menu menu = new Menu(shell, SWT.POP_UP);
        for (String itemValue : recentHostsList) {
            MenuItem item = new MenuItem(menu, SWT.NONE);
            item.setText(itemValue);
            item.addListener(SWT.Selection, event -> destText.setText(itemValue));
        }
        // Delete is offered only when the trimmed field text equals a stored entry, so the entry
        // it removes is exactly what the user sees typed.
        if (manage && !recentHostsList.isEmpty() && recentHostsList.contains(destText.getText().trim())) {
            new MenuItem(menu, SWT.SEPARATOR);
            MenuItem item = new MenuItem(menu, SWT.NONE);
            item.setText("\u2bc7 Delete Host \u2bc8");
            item.addListener(SWT.Selection, event -> {
                if (!MessageDialog.openQuestion(shell, "Deleting", "Do you really want to delete '" + destText.getText().trim() + "'?")) {
                    return;
                }
                // The text is read again at click time, not when the menu was built, and the whole
                // modified list is written back with setList.
                recentHostsList.remove(destText.getText().trim());
                AppConfig.getInstance().getConfigStore().setList(configKey, recentHostsList);
            });
        }
        if (controlPanel.isEnabledDownload()) {
            MenuItem itemEnableDownload = new MenuItem(menu, SWT.NONE);
            itemEnableDownload.setText("\u2bc7 Disable Download \u2bc8");
            itemEnableDownload.addListener(SWT.Selection, event -> controlPanel.setDownloadEnabled(false));
        } else {
            MenuItem itemEnableDownload = new MenuItem(menu, SWT.NONE);
            itemEnableDownload.setText("\u2bc7 Enable Download \u2bc8");
            itemEnableDownload.addListener(SWT.Selection, event -> controlPanel.setDownloadEnabled(true));
        }
        if (controlPanel.isShowIdentifications()) {
            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            menuItem.setText("\u2bc7 Disable Indi Identificators \u2bc8");
            menuItem.addListener(SWT.Selection, event -> controlPanel.setShowIdentifications(false));
        } else {
            MenuItem menuItem = new MenuItem(menu, SWT.NONE);
            menuItem.setText("\u2bc7 Show Indi Identificators \u2bc8");
            menuItem.addListener(SWT.Selection, event -> controlPanel.setShowIdentifications(true));
        }
        // Disposal waits for asyncExec so the chosen item's Selection listener can still run after
        // Hide fires. The isDisposed check stops a second dispose.
        menu.setVisible(true);
        menu.addListener(SWT.Hide, event -> {
            Display display = menu.getDisplay();
            display.asyncExec(() -> {
                if (!menu.isDisposed()) {
                    menu.dispose();
                }
            });
        });
    }
    
    /**
     * Labels over 20 characters become 17 characters plus "...", which is 20 in total. For
     * example, a 25-character host name keeps its first 17 characters.
     */
    public static String shortenWhenNeeded(String label) {
        if (label.length() > 20)
            return label.substring(0, 17) + "...";
        return label;
    }
    
    /**
     * Selecting a profile name stores it as current and calls runner with false. Edit just runs
     * editAction. Add and Duplicate go through addOrDuplicate.
     */
    public static void showPopupWithProperties(Shell shell, Consumer<Boolean> runner, Runnable editAction) {
        AppConfig appConfig = AppConfig.getInstance();
        ConfigStore configStore = appConfig.getConfigStore();
        File existingDataDir = appConfig.getExistingDataDir();
        File profilesDir = new File(existingDataDir, "profiles");
        // Creating the folder first means listFiles gets an existing directory to read, rather
        // than a missing path.
        profilesDir.mkdirs();
        File[] profileFiles = profilesDir.listFiles((File candidate) -> candidate.isFile() && candidate.getName().endsWith(".json"));
        // Stream.toList gives an unmodifiable list, which is why the delete handler copies it
        // before removing a name.
        List<String> names = Arrays.stream(profileFiles).map(file -> PathUtil.parseFullPathSuffix(file.getName())[0]).toList();
        Menu menu = new Menu(shell, SWT.POP_UP);
        for (String name : names) {
            MenuItem item = new MenuItem(menu, SWT.NONE);
            item.setText(name);
            item.addListener(SWT.Selection, event -> {
                configStore.putValue(IndiConfigKeys.CURRENT_PROFILE, name);
                runner.accept(false);
            });
        }
        new MenuItem(menu, SWT.SEPARATOR);
        MenuItem itemEdit = new MenuItem(menu, SWT.NONE);
        itemEdit.setText("\u2bc7 Edit \u2bc8");
        itemEdit.addListener(SWT.Selection, event -> {
            editAction.run();
        });
        MenuItem itemAdd = new MenuItem(menu, SWT.NONE);
        itemAdd.setText("\u2bc7 Add \u2bc8");
        itemAdd.addListener(SWT.Selection, event -> addOrDuplicate(shell, runner, configStore, profilesDir, false));
        MenuItem itemDelete = new MenuItem(menu, SWT.NONE);
        itemDelete.setText("\u2bc7 Delete \u2bc8");
        itemDelete.addListener(SWT.Selection, event -> {
            // Delete acts on the stored current profile, falling back to "Observatory", not on any
            // item in the menu.
            String profile = configStore.getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
            if (!MessageDialog.openQuestion(shell, "Deleting", "Do you really want to delete '" + profile + "'?")) {
                return;
            }
            new File(profilesDir, profile + ".json").delete();
            List<String> activeNames = new ArrayList<>(names);
            activeNames.remove(profile);
            // After deletion the first remaining listed name becomes current. For example, names
            // [A, B] with A deleted leave B current. With nothing left, "Observatory" is used.
            if (activeNames.isEmpty()) {
                configStore.putValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
            } else {
                configStore.putValue(IndiConfigKeys.CURRENT_PROFILE, activeNames.get(0));
            }
            runner.accept(false);
        });
        MenuItem itemDuplicate = new MenuItem(menu, SWT.NONE);
        itemDuplicate.setText("\u2bc7 Duplicate \u2bc8");
        itemDuplicate.addListener(SWT.Selection, event -> addOrDuplicate(shell, runner, configStore, profilesDir, true));
        menu.setVisible(true);
        menu.addListener(SWT.Hide, event -> {
            Display display = menu.getDisplay();
            display.asyncExec(() -> {
                if (!menu.isDisposed()) {
                    menu.dispose();
                }
            });
        });
    }
    
    /**
     * The new name becomes the current profile and runner receives true. With duplicate set, the
     * current profile's JSON file, if it has one, is first copied under the new name; if the copy
     * fails, an error is shown and nothing changes. Without it, no file is written here.
     */
    private static void addOrDuplicate(Shell shell, Consumer<Boolean> runner, ConfigStore configStore, File profilesDir, boolean duplicate) {
        // The validator returns null for acceptable input and an error text otherwise, which keeps
        // OK disabled. For example, typing a name whose .json file already exists yields "Such
        // profile already exists".
        InputDialog dialog = new InputDialog(shell, "New Profile", "Name:", "",
                input -> input.isBlank() ? "Name is empty" : new File(profilesDir, input + ".json").isFile() ? "Such profile already exists" : null
        );
        if (dialog.open() == Window.OK) {
            String value = dialog.getValue();
            if (duplicate) {
                String profile = configStore.getValue(IndiConfigKeys.CURRENT_PROFILE, IndiConstants.DEFAULT_PROFILE_NAME);
                try {
                    Files.copy(new File(profilesDir, profile + ".json").toPath(), new File(profilesDir, value + ".json").toPath());
                }
                catch (NoSuchFileException e) {
                    // A profile never saved has no file, so its duplicate starts empty as well.
                }
                catch (IOException e) {
                    MessageDialog.openError(shell, "Duplicate", "Failed to duplicate '" + profile + "': " + e);
                    return;
                }
            }
            configStore.putValue(IndiConfigKeys.CURRENT_PROFILE, value);
            runner.accept(true);
        }
    }

    /**
     * Its single item opens DownloadDirectoryDialog seeded with the panel's current directory, and
     * stores the result only when the dialog closes with OK.
     */
    public static void showDownloadPopupWithProperties(Shell shell, IndiControlPanel indiControlPanel) {
        Menu menu = new Menu(shell, SWT.POP_UP);
        MenuItem itemDirectory = new MenuItem(menu, SWT.NONE);
        itemDirectory.setText("\u2bc7 Set Download Directory \u2bc8");
        itemDirectory.addListener(SWT.Selection, event -> {
            DownloadDirectoryDialog downloadDirectoryDialog = new DownloadDirectoryDialog(shell, indiControlPanel.getDownloadDir());
            if (downloadDirectoryDialog.open() == Window.OK) {
                indiControlPanel.setDownloadDir(downloadDirectoryDialog.getResultOutputDir());
            }
        });
        menu.setVisible(true);
        menu.addListener(SWT.Hide, event -> {
            Display display = menu.getDisplay();
            display.asyncExec(() -> {
                if (!menu.isDisposed()) {
                    menu.dispose();
                }
            });
        });
    }
    
}
