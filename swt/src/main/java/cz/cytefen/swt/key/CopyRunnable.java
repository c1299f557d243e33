/*
 * Callback run when the copy key combination is pressed.
 */
package cz.cytefen.swt.key;

public interface CopyRunnable {
	void onCopyPressed();
}
