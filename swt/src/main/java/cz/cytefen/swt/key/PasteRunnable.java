/*
 * Callback run when the paste key combination is pressed.
 */
package cz.cytefen.swt.key;

public interface PasteRunnable {
	void onPastePressed();
}
