/*
 * One Siril operation on a source image, as SirilActions applies it: it runs siril-cli and
 * returns what was launched and the file produced.
 */
package org.torretix.sfits.siril.util;

import java.io.File;
import java.io.IOException;

import org.torretix.sfits.exception.OperationFailedException;
import org.torretix.sfits.exception.UnableLaunchSirilException;

@FunctionalInterface
public interface LaunchSirilGui {

    SirilScriptResult apply(File srcFile) throws UnableLaunchSirilException, OperationFailedException, IOException;

}
