/*
 * Accepts every directory and any resource whose lowercased name ends with one of the given
 * extensions.
 */
package raldelin.kwt;

import raldelin.io.Resource;

public class ExtResourceFilter implements ResourceFilter{
	String[] ext;

	/**
	 * Lowercased once here, so accept compares lowercase names only.
	 */
	public ExtResourceFilter(String[] s) {
		ext = new String[s.length];
		for (int l = 0; l < s.length; l++) {
			ext[l] = s[l].toLowerCase();
		}
	}

	public boolean accept(Resource dir, Resource res) {
		if (res.isDirectory()) {
			return true;
		} else {
			String fn = res.getName().toLowerCase();
			for (int l = 0; l < ext.length; l++) {
				if (fn.endsWith(ext[l])) {
					return true;
				}
			}
		}
		return false;
	}
}
