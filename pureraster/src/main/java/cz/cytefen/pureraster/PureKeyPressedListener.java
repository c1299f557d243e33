/*
 * Callback that receives a pressed key's code and its modifier state mask.
 */
package cz.cytefen.pureraster;

public interface PureKeyPressedListener {

  void onRasterKeyPressed(int keyCode, int stateMask);
  
}
