/*
 * Builds panel listeners inside a given parent composite, given the menu manager and the running
 * application.
 */
package org.torretix.sfits;

import java.util.List;

import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.widgets.Composite;

public interface CustomPanelsProvider {
	List<CompositeListener> getCustomPanels(MenuManager menuManager, Composite parentComposite, StackedFitsApp stackedFitsApp);
}
