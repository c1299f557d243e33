/*
 * Callback run when the Escape key is pressed.
 */
package cz.cytefen.swt.key;

public interface EscapeRunnable {
	void onEscapePressed();
}
