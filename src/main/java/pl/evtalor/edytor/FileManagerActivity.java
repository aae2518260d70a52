package pl.evtalor.edytor;

import java.util.Locale;

/**
 * File-name helpers. Nothing in this program starts a file-manager screen, so this is no Activity.
 */
final class FileManagerActivity {
	private FileManagerActivity() {}

	/**
	 * The text after the last dot, lower-cased, or "" when the name has no dot.
	 */
	static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}
}
