/*
 * Defines the string keys used to look up INDI client settings: recent hosts, current profile,
 * download directory and download switch.
 */
package org.torretix.sfits.indi;

public class IndiConfigKeys {
    public static final String RECENT_HOSTS = "indi.recent.hosts";      //List of previously used hosts

    public static final String CURRENT_PROFILE   = "indi.current.profile";  //Name of last active profile
    public static final String DOWNLOAD_DIR      = "indi.download.dir";
    public static final String DOWNLOAD_ENABLED  = "indi.download.enabled";

}
