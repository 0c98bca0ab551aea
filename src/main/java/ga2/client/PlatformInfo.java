/*
 * Works out once, when the class loads, a per-user data directory and the key modifier masks for
 * commands and drag-and-drop, from os.name, with branches for Windows, Mac OS X and all other
 * systems. The getters hand out these precomputed values. getDnDAction maps a pressed mask to a
 * drag action, and launchBrowser builds an OS-specific command to open a URL.
 */
package ga2.client;

import java.awt.dnd.DnDConstants;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

public class PlatformInfo{
	public static boolean IS_OS_WINDOWS;
	public static boolean IS_OS_MACOSX;
	
	static File commonDir;
	static int commandmodifier;

	static int dndcopymodif;
	static int dndmovemodif;
	static int dndlinkmodif;

	static{
		String sep = System.getProperty("file.separator");
		String os = System.getProperty("os.name");
		String dirname;
		if(os.startsWith("Windo")){
			dirname = System.getProperty("user.home")+sep+"oni";
			commandmodifier = KeyEvent.CTRL_MASK; //Ctrl
			dndcopymodif = KeyEvent.CTRL_MASK;
			dndmovemodif = KeyEvent.SHIFT_MASK;
			dndlinkmodif = KeyEvent.SHIFT_MASK|KeyEvent.CTRL_MASK;
			IS_OS_WINDOWS = true;
			IS_OS_MACOSX = false;
		}else if(os.startsWith("Mac OS X")){
			dirname = System.getProperty("user.home")+sep+"Library"+sep+"Oni";
			commandmodifier = KeyEvent.META_MASK;
			dndcopymodif = KeyEvent.ALT_MASK;
			dndmovemodif = KeyEvent.META_MASK;
			dndlinkmodif = KeyEvent.META_MASK|KeyEvent.ALT_MASK;
			IS_OS_WINDOWS = false;
			IS_OS_MACOSX = true;
		}else{
			// On other systems the three drag-and-drop masks keep their default 0, so getDnDAction
			// answers ACTION_COPY for every input.
			dirname = System.getProperty("user.home")+sep+"oni";
			commandmodifier = KeyEvent.CTRL_MASK;
			IS_OS_WINDOWS = false;
			IS_OS_MACOSX = false;
		}
		
		commonDir = new File(dirname);
		// If the path exists as a plain file, numbered names are tried: a file named oni makes the
		// loop try oni0, then oni1, until a name is free or already a directory.
		int i = 0;
		while(commonDir.exists()&&!commonDir.isDirectory()){
			commonDir = new File(dirname+i);
			i++;
		}
		if(!commonDir.exists()) commonDir.mkdirs();
	}
	
	
	public static File getCommonDirectory(){ return commonDir; }
	
	public static final int getCommandModifier(){ return commandmodifier; }

	/**
	 * The whole mask must match exactly: on Windows Ctrl gives copy, Shift move and Ctrl+Shift
	 * link, while no modifier or any other mix falls back to copy.
	 */
	public static final int getDnDAction(int modif){
		if(modif == dndcopymodif) return DnDConstants.ACTION_COPY;
		if(modif == dndmovemodif) return DnDConstants.ACTION_MOVE;
		if(modif == dndlinkmodif) return DnDConstants.ACTION_LINK;
		return DnDConstants.ACTION_COPY;
	}
	
	/**
	 * Only an IOException triggers the retry. The RuntimeException for an unsupported OS
	 * passes straight through.
	 */
	public static Process launchBrowser(String url) throws IOException{
		try{
			return Runtime.getRuntime().exec(getLaunchBrowserCommand(url));
		}catch (IOException ex){
			return Runtime.getRuntime().exec(getLaunchBrowserCommand2(url));
		}
	}

	private static String getLaunchBrowserCommand(String url){
		String osname = System.getProperty("os.name");
		String cmdStr = null;
		// Windows names hand the URL to the URL protocol handler directly, without a command shell.
		if(osname.indexOf("2000")!=-1||osname.indexOf("XP")!=-1||osname.indexOf("Vi")!=-1||osname.indexOf("Windows 7")!=-1) cmdStr = "rundll32 url.dll,FileProtocolHandler "+url;
		else if(osname.indexOf("Windows")!=-1) cmdStr = "rundll32 url.dll,FileProtocolHandler "+url;
		else if(osname.indexOf("Mac OS X")!=-1) cmdStr = "/usr/bin/open "+url;
		else throw new RuntimeException("not supported?: "+osname);
		return cmdStr;
	}
	/**
	 * Used on any OS once the first command failed to start, for example when /usr/bin/open cannot
	 * run on Mac OS X.
	 */
	private static String getLaunchBrowserCommand2(String url){
		return "rundll32 url.dll,FileProtocolHandler "+url;
	}
	
}
