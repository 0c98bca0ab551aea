/*
 * Wraps the one shared ClientVoiceChatManager behind a single lazily initialized instance.
 * getInstance calls initLibrary(1) and init on first use unless release has already run, and
 * release resets and releases it at most once. startCheck starts a voice check whose private
 * listener stores the result and four address values, which isEnabled and getInfo then read.
 * Settings come from client setting entry 52 and are passed to the manager as an array. Player
 * calls are mirrored into a local table under its lock, and start clears both before setting the
 * own id.
 */
package ga2.client;

import ga2.data.VoiceChatConstants;
import ga2.data.net.VoiceChatPlayerInfo;
import ga2.setting.ClientSetting;
import ga2.vc.client.ClientVoiceChatManager;
import ga2.vc.client.VoiceCheckListener;

import raldelin.util.Inttable;

public class VoiceChatManager implements VoiceChatConstants {

	private static final ClientVoiceChatManager manager = ClientVoiceChatManager.getInstance();
	/**
	 * VoiceChatManager
	 */
	private static final VoiceChatManager inst = new VoiceChatManager();
	/**
	 * Both flags change only while holding the lock on inst; if release ran first, getInstance
	 * still marks the instance initialized but skips initLibrary and init.
	 */
	private static boolean initialized = false;
	private static boolean released = false;
	
	ClientSetting.VoiceChat setting;
	boolean checked;
	boolean checkfinished;
	boolean voicechatenable;
	/**
	 * ループバックモード
	 */
	boolean loopbackmode;
	/**
	 * <code>true</code> once the setting has been loaded
	 */
	boolean loaded;
	
	private int myid;
	
	/**
	 * Result of the voice check.
	 * <br>
	 * <table border="1" cellpadding="2" cellspacing="0">
	 * <tr><th>GLOBAL-IP</th><th>LOCAL-IP</th><th>GLOBAL-PORT</th><th>LOCAL-PORT</th></tr>
	 * </table>
	 */
	private int[] info;
	
	private final Inttable infotable = new Inttable();
	
	private VoiceChatManager() {
	}
	
	public static boolean isSettingEnabled() {
		ClientSetting.VoiceChat vcset=getSetting();
		// Reads the setting map on every call rather than the loaded copy, so it works before
		// loadSetting; only type 0 counts as disabled.
		if (vcset.type != 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Initializes the library on first use unless already released.
	 * 
	 * @return VoiceChatManager
	 */
	public static VoiceChatManager getInstance() {
		synchronized (inst) {
			if (!initialized) {
				if (!released) {
					ClientVoiceChatManager.initLibrary(1);
					manager.init();
				}
				initialized = true;
			}
		}
		return inst;
	}
	
	public static boolean isInitialized() {
		synchronized (inst) {
			return initialized;
		}
	}
	
	/**
	 * @see #isReleased()
	 */
	public static void release() {
		synchronized (inst) {
			if (!released) {
				// Releasing before any getInstance call skips reset and release and only blocks
				// later initialization.
				if (initialized) {
					manager.reset();
					manager.release();
				}
				released = true;
			}
		}
	}
	
	public static boolean isReleased() {
		synchronized (inst) {
			return released;
		}
	}
	
	//############################################################
	/**
	 * @param listener リスナ
	 */
	public synchronized void addVoiceCheckListener(VoiceCheckListener listener) {
		manager.addVoiceCheckListener(listener);
	}
	
	/**
	 * @param listener リスナ
	 */
	public synchronized void removeVoiceCheckListener(VoiceCheckListener listener) {
		manager.removVoiceCheckListener(listener);
	}

	/**
	 * Starts the voice check once, using the STUN server of the client.
	 */
	public synchronized void startCheck() {
		// checked is set before looking up the client, so when GetAmped2 is null the check is
		// never retried.
		if (!checked) {
			checked = true;
			GetAmped2 amped = GetAmped2.getAmped2();
			if (amped != null) {
				manager.addVoiceCheckListener(new CheckFinished());
				manager.startCheck(amped.stunserveraddr, amped.stunserverport);
			}
		}
	}
	
	private class CheckFinished implements VoiceCheckListener {

		@Override
		public void voiceCheckFinished(boolean result, int globalIP, int localIP,
				int globalPort, int localPort) {
			// Instance methods synchronize on this, and inst is the only instance, so this is the
			// same lock used by startCheck and isCheckFinished.
			synchronized (inst) {
				checkfinished = true;
				voicechatenable = result;
				info = new int[] {
						globalIP, localIP, globalPort, localPort
				};
			}
			// The listener removes itself, so it handles a single result.
			manager.removVoiceCheckListener(this);
		}
		
	}
	
	public synchronized boolean isCheckFinished() {
		return checkfinished;
	}
	
	//############################################################
	public void beginLoopBackMode() {
		// Forwards to the manager only when the mode actually changes, so repeated begin or end
		// calls do nothing.
		if (!loopbackmode) {
			manager.beginLoopBackMode();
			loopbackmode = true;
		}
	}
	
	public void endLoopBackMode() {
		if (loopbackmode) {
			manager.endLoopBackMode();
			loopbackmode = false;
		}
	}
	
	
	public boolean isLoopBackMode() {
		return loopbackmode;
	}
	
	public void loadSetting() {
		loadSetting(false);
	}
	
	private static ClientSetting.VoiceChat getSetting() {
		ClientSetting.VoiceChat vcset;
		// A missing entry or one of another type yields a default VoiceChat, so callers never get
		// null.
		Object o = ClientSetting.getSetting().map.get(52);
		if (o instanceof ClientSetting.VoiceChat) {
			vcset = (ClientSetting.VoiceChat) o;
		} else {
			vcset = new ClientSetting.VoiceChat();
		}
		return vcset;
	}
	
	/**
	 * @param reflesh <code>true</code> to reload even if already loaded
	 * @see #loadSetting()
	 */
	public void loadSetting(boolean reflesh) {
		// loaded is set before applying, so a plain loadSetting after the first load does nothing
		// until loadSetting(true) is called.
		if (!loaded || reflesh) {
			loaded = true;
			setSetting(getSetting());
		}
	}

	public void setSetting(ClientSetting.VoiceChat vcset) {
		// Keeps a clone rather than the caller's object and pushes its array form to the manager
		// at once.
		setting = vcset.clone();
		manager.setSettingValues(setting.getSettingArray());
	}
	
	public void setVoiceChatType(int t) {
		manager.setVoiceChatType(t);
	}
	
	/**
	 * @return the configured type, or -1 if no setting is loaded
	 * @see VoiceChatConstants
	 */
	public int getType() {
		return setting != null ? setting.type : -1;
	}
	
	public boolean isSettingVoiceChat() {
		return setting!=null && setting.type!=0 ? true : false;
	}
	
	public boolean isSettingVoiceSending() {
		// Only type 2 counts for sending, while any non-zero type passes isSettingVoiceChat.
		return setting!=null && setting.type==2 ? true : false;
	}
	
	public boolean isEnabled() {
		// Stays false until the check listener has stored a true result and the four-value info
		// array.
		return voicechatenable && info!=null && info.length==4 ? true : false;
	}
	
	public boolean isReady() {
		return manager.isReady();
	}
	
	private final int[] displayValues = new int[1];
	
	public int getInputLevel() {
		int i;
		// displayValues is a reused one-slot buffer; its value is returned only when the manager
		// reports a positive count, otherwise 0.
		i=manager.getSettingDisplayValues(displayValues);
		return i>0 ? displayValues[0] : 0;
	}
	
	public int[] getInfo() {
		return info;
	}
	
	public void addPlayer(VoiceChatPlayerInfo info) {
		if (info != null) {
			synchronized (infotable) {
				// Manager and table are updated under the same lock, so containsPlayer never sees
				// one without the other.
				manager.addPlayer(info.id, info.ip, info.port);
				infotable.put(info.id, info);
			}
		}
	}
	
	/**
	 * @param id ID
	 */
	public void removePlayer(int id) {
		synchronized (infotable) {
			manager.removePlayer(id);
			infotable.remove(id);
		}
	}
	
	public boolean containsPlayer(int id) {
		synchronized (infotable) {
			// myid 0 means no own id is set, so id 0 matches only through the table.
			return (myid!=0 && myid==id) || infotable.containsKey(id);
		}
	}
	
	public void start(int _myid) {
		// Clears the old id, table and manager state before the new own id is set.
		reset();
		setMyID(_myid);
	}
	
	/*
	 * VoiceChatManager#myid
	 */
	private void setMyID(int _myid) {
		myid = _myid;
		manager.setMyID(_myid);
	}
	
	public void reset() {
		synchronized (infotable) {
			myid = 0;
			infotable.clear();
			manager.reset();
		}
	}
	
	public boolean isSelfSpeaking() {
		return manager.isSelfSpeaking();
	}
	
	/**
	 * @param ids IDS
	 * @return ID
	 */
	public int getSpeakingPlayerIDs(int[] ids) {
		return manager.getSpeakingPlayerIDs(ids);
	}
	
}
