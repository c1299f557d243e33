/*
 * Reads the Implementation-Version of the jar that holds a class; null when the class is not
 * loaded from a jar with that manifest entry (e.g. from a classes folder).
 */
package cz.cytefen.clazz;

public class AppVersion {
	public static String getVersionFromManifest(Class<?> clazz) {
		Package pkg = clazz.getPackage();
		return pkg != null ? pkg.getImplementationVersion() : null;
	}
}
