/*
 * Operating systems that AppHelper tells apart.
 */
package cz.cytefen.os;

public enum PlatformType {
	WINDOWS, OS_X, LINUX, OTHER
}
