/*
 * The per-file entries of the File menu: each switches the window to one loaded file, found by the
 * UUID it keeps.
 */
package org.torretix.sfits.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.torretix.sfits.StackedFitsApp;

import cz.cytefen.swt.action.ActionOperation;

/**
 * Entries are recognised only by the type of their action, so the File menu can hold other items
 * that these methods leave in place.
 */
public class ActionOperationNameUtil {

	/**
	 * Holds the UUID handed to switchImage and the menu item that shows this action, so removeAll
	 * can take that item out of the menu and dispose of it.
	 */
	public static class ActionOperationName extends ActionOperation {
		public final String uuid;
		public IContributionItem contributionItem;

		public ActionOperationName(String text, String uuid, Runnable runnable) {
			super(text, runnable);
			this.uuid = uuid;
		}
	}

	/**
	 * The item goes into menuFile but menuManager is updated, so the whole menu bar is rebuilt. A
	 * second call with the same UUID adds a second entry.
	 */
	public static void addToFilesSwitchMenu(StackedFitsApp app, MenuManager menuManager, MenuManager menuFile, String uuid, String name) {
		ActionOperationName action = new ActionOperationName(name, uuid, () -> app.switchImage(uuid, false));
		ActionContributionItem item = new ActionContributionItem(action);
		action.contributionItem = item;
		menuFile.add(item);
		menuManager.update(true);
	}

	public static List<ActionOperationName> getActionOperationNames(MenuManager menuFile) {
		List<ActionOperationName> names = new ArrayList<>();
		for (IContributionItem item : menuFile.getItems()) {
			// Items whose action is not an ActionOperationName are skipped.
			if (item instanceof ActionContributionItem actionItem && actionItem.getAction() instanceof ActionOperationName name) {
				names.add(name);
			}
		}
		return names;
	}

	public static void removeAll(MenuManager menuFile) {
		// The entries are collected first and then removed one by one; a menu without such entries
		// is only updated.
		for (ActionOperationName name : getActionOperationNames(menuFile)) {
			menuFile.remove(name.contributionItem);
			name.contributionItem.dispose();
		}
		menuFile.update(true);
	}
}
