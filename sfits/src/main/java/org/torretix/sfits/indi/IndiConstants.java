/*
 * Holds the default profile name and several one-character Unicode symbol strings, exposed as
 * constants for shared use.
 */
package org.torretix.sfits.indi;

public class IndiConstants {
    public static final String DEFAULT_PROFILE_NAME = "Observatory"; 

    public static final String CHAR_DROP = "\u2bc6";
    public static final String CHAR_BULLET = "\u25cf";

    public static final String CHAR_TRUE = "\u2714";
    public static final String CHAR_FALSE = "\u2716";

}
