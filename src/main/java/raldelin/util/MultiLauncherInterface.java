/*
 * Loads two native libraries and then drives a native launcher window through static native
 * methods. Before loading, loadLibrary swaps in any pending "_new" copies of the two files it is
 * given. The class keeps its state in static fields: the registered ClientLauncher, the int from
 * the last show call, and whether loading finished. The usual order is loadLibrary, setLauncher,
 * then showMultiLauncher and later closeMultiLauncher. callback and canExit pass calls through to
 * the registered ClientLauncher. Every wrapper catches Throwable, such as UnsatisfiedLinkError
 * when loading failed, and returns 0 or -1 instead of throwing.
 */
package raldelin.util;

import java.io.File;

public class MultiLauncherInterface {

	/**
	 * Game ID strings for showMultiLauncher, whose bytes go to nativeSetGameID; each is a
	 * lowercase title token followed by a region suffix such as _jp or _us.
	 */
	public static final String GetAmped_JP = "getamped_jp";
	public static final String GetAmped2_JP = "getamped2_jp";
	public static final String C21_JP = "c21_jp";
	public static final String CosmicBreak_JP = "cosmicbreak_jp";
	public static final String OniGiri_JP = "onigiri_jp";
	
	public static final String GetAmped_US = "getamped_us";
	public static final String GetAmped2_US = "getamped2_us";
	public static final String C21_US = "c21_us";
	public static final String CosmicBreak_US = "cosmicbreak_us";
	public static final String OniGiri_US = "onigiri_us";
	
	public static final String GetAmped_EU = "getamped_eu";
	public static final String GetAmped2_EU = "getamped2_eu";
	public static final String C21_EU = "c21_eu";
	public static final String CosmicBreak_EU = "cosmicbreak_eu";
	public static final String OniGiri_EU = "onigiri_eu";
	
	public static final String GetAmped_BR = "getamped_br";
	public static final String GetAmped2_BR = "getamped2_br";
	public static final String C21_BR = "c21_br";
	public static final String CosmicBreak_BR = "cosmicbreak_br";
	public static final String OniGiri_BR = "onigiri_br";
	
	public static final String GetAmped_PH = "getamped_ph";
	public static final String GetAmped2_PH = "getamped2_ph";
	public static final String C21_PH = "c21_ph";
	public static final String CosmicBreak_PH = "cosmicbreak_ph";
	public static final String OniGiri_PH = "onigiri_ph";
	
	public static final String GetAmped_TW = "getamped_tw";
	public static final String GetAmped2_TW = "getamped2_tw";
	public static final String C21_TW = "c21_tw";
	public static final String CosmicBreak_TW = "cosmicbreak_tw";
	public static final String OniGiri_TW = "onigiri_tw";
	
	public static final String GetAmped_ID = "getamped_id";
	public static final String GetAmped2_ID = "getamped2_id";
	public static final String C21_ID = "c21_id";
	public static final String CosmicBreak_ID = "cosmicbreak_id";
	public static final String OniGiri_ID = "onigiri_id";

	/**
	 * Hooks that callback and canExit forward to; until one is registered with setLauncher those
	 * calls return with no effect or with 0.
	 */
	public static interface ClientLauncher {
		public void callExit();
		public int canExit();
	}

	private static ClientLauncher parentLauncher;

	public static void setLauncher(ClientLauncher launcher) {
		parentLauncher = launcher;
	}

	/**
	 * Looks up the int for the named window first and returns 0 without calling native show when
	 * the lookup gives 0; the name is sent as platform-default bytes.
	 */
	public static int showMultiLauncher(final String windowName, final String gameID) {
		try {
			int hwnd = nativeGetHWNDFromWindowName(windowName.getBytes());
			if(hwnd==0) return 0;
			return hwndML = showMultiLauncher(hwnd, gameID);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * The game ID must be set before nativeShowMultiLauncher, so the two native calls keep this
	 * order; the result is also stored for closeMultiLauncher.
	 */
	public static int showMultiLauncher(final int hwnd, final String gameID) {
		try {
			nativeSetGameID(gameID.getBytes());
			return hwndML = nativeShowMultiLauncher(hwnd);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static void setURL(final String url)	 {
		try {
			nativeSetURL(url.getBytes());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns -1 when no show call has stored a nonzero value, or when the native close throws.
	 */
	public static int closeMultiLauncher() {
		try {
			if(hwndML==0) return -1;
			return nativeCloseMultiLauncher(hwndML);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Value from the last show call, 0 until one succeeds; closing does not reset it.
	 */
	private static int hwndML;
	/**
	 * Set only after both files are updated and both loadLibrary calls return; any exception
	 * before that leaves it false.
	 */
	private static boolean available = false;

	/**
	 * Pending replacements are applied first, so the renames are done before either library is
	 * loaded.
	 */
	public static void loadLibrary(final String main, final String jni) {
		try {
			updateFile(main);
			updateFile(jni);
			System.loadLibrary("gcml");
			System.loadLibrary("gcmlj");
			available = true;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits at the first dot: "lib.dll" gives "lib_new.dll" and "lib_tmp.dll", and "a.b.c" gives
	 * "a_new.b.c"; nothing happens unless the "_new" file exists.
	 */
	private static void updateFile(final String originalFileName) {
		String fileName = originalFileName;
		String extension = "";
		if (fileName.indexOf(".") != -1) {
			extension = fileName.substring(fileName.indexOf("."));
			fileName = fileName.substring(0, fileName.indexOf("."));
		}
		String newFileName = fileName + "_new" + extension;
		File newf = new File(newFileName);
		if (newf.exists()) {
			File to = new File(originalFileName);
			if (to.exists()) {
				String tmpFileName = fileName + "_tmp" + extension;
				File tmp = new File(tmpFileName);
				if (tmp.exists())
					tmp.delete();
				// Moves the current file aside before the new one takes its name, so one of the
				// two copies always stays on disk; the temp copy is deleted only after the swap
				// works.
				if (to.renameTo(tmp)) {
					if (newf.renameTo(to)) {
						tmp.delete();
						System.out.println("Rename success: " + newFileName + " to " + originalFileName);
					} else {
						// The swap failed, so the old file is moved back from the temp name to its
						// own name.
						tmp.renameTo(to);
						System.out.println("Rename failed: " + newFileName + " to " + originalFileName);
					}
				} else {
					System.out.println("Rename failed: " + originalFileName + " to " + tmpFileName);
				}
			} else {
				newf.renameTo(to);
				System.out.println("Rename success: " + newFileName + " to " + originalFileName);
			}
		}
	}

	public static boolean isAvailable() {
		return available;
	}

	/**
	 * The int argument is ignored; synchronized on the class, so at most one forwarded call runs
	 * at a time, and a failure is printed instead of passed back.
	 */
	static public synchronized void callback(final int value) {
		if (parentLauncher == null)
			return;
		try {
			parentLauncher.callExit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the registered launcher's answer, or 0 when none is set or it throws.
	 */
	static public synchronized int canExit(final int value) {
		if (parentLauncher == null)
			return 0;
		try {
			return parentLauncher.canExit();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static native int nativeSetGameID(byte[] gameID);

	public static native int nativeSetURL(byte[] url);

	public static native int nativeGetHWNDFromWindowName(byte[] windowName);

	public static native int nativeShowMultiLauncher(int hwnd);

	public static native int nativeCloseMultiLauncher(int hwnd);

}
