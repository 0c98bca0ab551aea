/*
 * Singleton front end to the native voice engine (VoiceChat) and a connectivity checker
 * (VoiceChecker). initLibrary must run first, because it loads the native library and creates both
 * objects. Until then every engine call returns a default of false, 0 or null, or does nothing.
 * Settings live in a four-slot int array; each setter writes a slot and then pushes the whole
 * array to the engine. Listeners registered here receive check results through voiceCheckFinished.
 * When Console reports a Mac, USE_VOICE_CHAT starts false and the library is never loaded.
 */
package ga2.vc.client;

import java.util.ArrayList;

import raldelin.app.Console;

public class ClientVoiceChatManager {
    public static final int ID_TYPE_NORMAL = 0;
    public static final int ID_TYPE_EXTENDED = 1;

    /**
     * Public and not final, so it can be changed before initLibrary; initLibrary and startCheck
     * read it at call time.
     */
    public static boolean USE_VOICE_CHAT = !Console.isMac();

    private static ClientVoiceChatManager manager = new ClientVoiceChatManager();

    private VoiceChat voiceChat = null;
    private VoiceChecker checker;

    private ArrayList checkListeners = new ArrayList();

    /**
     * checker is only created by initLibrary, so while USE_VOICE_CHAT is true this must be called
     * after initLibrary.
     */
    public void startCheck(String stunServerAddress_, int stunServerPort_) {
	if (USE_VOICE_CHAT) {
	    checker.startCheck(stunServerAddress_, stunServerPort_);
	}
    }

    public static ClientVoiceChatManager getInstance() {
	return manager;
    }

    /**
     * Don't forget to call this method before using voice chat.
     */
    public static void initLibrary(int idtype) {
	// When voice chat is off, nothing is loaded and voiceChat stays null, so every wrapper below
	// falls back to its default.
	if (USE_VOICE_CHAT) {
	    System.loadLibrary("voice");
	    manager.createVoiceChat(idtype);
	}
    }

    public static void initLibrary() {
	initLibrary(ID_TYPE_NORMAL);
    }

    /**
     * Settings stored before this point are not sent to the new engine here; they reach it only on
     * the next setter or resetOptions call.
     */
    private void createVoiceChat(int idtype) {
	checker = new VoiceChecker();
	voiceChat = new VoiceChat();
	voiceChat.setIDType(idtype);
    }

    public boolean isLoaded() {
	if (voiceChat != null)
	    return true;
	return false;
    }

    /**
     * True only when the engine is loaded, the chat type is not TYPE_DISABLED, and the checker
     * itself reports ready.
     */
    public boolean isReady() {
	if (!isLoaded())
	    return false;
	if (!isVoiceChatEnabled())
	    return false;
	return checker.isReady();
    }

    /**
     * Returns null unless isReady holds, so callers must handle null.
     */
    public int[] getInfo() {
	if (isReady()) {
	    return checker.getInfo();
	}
	return null;
    }

    /**
     * method to initialize voice chat. <br>
     * returns true if succeeded.
     */
    public boolean init() {
	if (voiceChat == null)
	    return false;
	return voiceChat.init();
    }

    /**
     * method to deinitialize voice chat.
     */
    public void release() {
	if (voiceChat != null) {
	    voiceChat.release();
	}
	if (checker != null) {
	    checker.release();
	}
    }

    /**
     * method to start voice chat.<br>
     * It returns true if succeeded.
     */
    public boolean startNetwork(int port, int stunServerIP, int stunServerPort) {
	if (voiceChat == null)
	    return false;
	return voiceChat.startNetwork(port, stunServerIP, stunServerPort);
    }

    /**
     * method to register each player for voice chat.
     */
    public void addPlayer(int id, int ip, int port) {
	if (voiceChat != null)
	    voiceChat.addPlayer(id, ip, port);
    }

    /**
     * method to unregister a player from voice chat.
     */
    public void removePlayer(int id) {
	if (voiceChat != null)
	    voiceChat.removePlayer(id);
    }

    /**
     * method to notify myID to Voice Chat Engine.
     */
    public void setMyID(int myID) {
	if (voiceChat != null)
	    voiceChat.setMyID(myID);
    }

    /**
     * method to reset all the state of players.
     */
    public void reset() {
	if (voiceChat != null)
	    voiceChat.reset();
    }

    /**
     * method to get the IDs of players who are talking.
     */
    public int getSpeakingPlayerIDs(int[] ids) {
	// With no engine loaded this returns 0 and leaves ids untouched.
	if (voiceChat == null)
	    return 0;
	return voiceChat.getSpeakingPlayerIDs(ids);
    }

    /**
     * method to know whether current player is talking.
     */
    public boolean isSelfSpeaking() {
	if (voiceChat == null)
	    return false;
	return voiceChat.isSelfSpeaking();
    }

    public int getConnectedPlayerSize() {
	if (voiceChat == null)
	    return 0;
	return voiceChat.getConnectedPlayerSize();
    }

    public int getSettingDisplayValues(int[] values) {
	if (voiceChat == null)
	    return 0;
	return voiceChat.getSettingDisplayValues(values);
    }

    public void beginLoopBackMode() {
	if (voiceChat != null) {
	    voiceChat.beginLoopBackMode();
	}
    }

    public void endLoopBackMode() {
	if (voiceChat != null) {
	    voiceChat.endLoopBackMode();
	}
    }

    /*---------------------------------------------------------------------*/

    void voiceCheckFinished(boolean result, int globalIP, int localIP,
	    int globalPort, int localPort) {
	VoiceCheckListener[] listener;
	// The list is copied under the lock and the callbacks run outside it, so a listener may add or
	// remove listeners during its callback without disturbing this loop.
	synchronized (checkListeners) {
	    listener = (VoiceCheckListener[]) checkListeners.toArray(new VoiceCheckListener[checkListeners
		    .size()]);
	}
	for (int i = 0; i < listener.length; i++) {
	    listener[i].voiceCheckFinished(result, globalIP, localIP,
		    globalPort, localPort);
	}
    }

    public void addVoiceCheckListener(VoiceCheckListener listener) {
	synchronized (checkListeners) {
	    // ArrayList accepts duplicates, so a listener added twice is called twice per result, and
	    // each remove drops one occurrence.
	    checkListeners.add(listener);
	}
    }

    public void removVoiceCheckListener(VoiceCheckListener listener) {
	synchronized (checkListeners) {
	    checkListeners.remove(listener);
	}
    }

    /*---------------------------------------------------------------------*/

    private int[] settingValues = new int[4];
    /**
     * Slot order in settingValues, which is the array layout handed to the engine. The array
     * starts as all zeros: type disabled, and pitch 0, which counts as voice change enabled until
     * resetOptions sets it to -1.
     */
    private static final int INDEX_TYPE = 0;
    private static final int INDEX_THRESHOLD = 1;
    private static final int INDEX_VOLUME = 2;
    private static final int INDEX_CHANGEPITCH = 3;

    public static final int TYPE_DISABLED = 0;
    public static final int TYPE_RECEIVE_ONLY = 1;
    public static final int TYPE_SEND_RECEIVE = 2;

    public void setVoiceChatType(int type) {
	settingValues[INDEX_TYPE] = type;
	applyOptions();
    }

    public int getVoiceChatType() {
	return settingValues[INDEX_TYPE];
    }

    public boolean isVoiceChatEnabled() {
	if (getVoiceChatType() != TYPE_DISABLED)
	    return true;
	return false;
    }

    public boolean isVoiceSending() {
	if (getVoiceChatType() == TYPE_SEND_RECEIVE)
	    return true;
	return false;
    }

    public void setThreshold(int threshold) {
	settingValues[INDEX_THRESHOLD] = threshold;
	applyOptions();
    }

    public int getThreshold() {
	return settingValues[INDEX_THRESHOLD];
    }

    public void setVolume(int volume) {
	settingValues[INDEX_VOLUME] = volume;
	applyOptions();
    }

    public int getVolume() {
	return settingValues[INDEX_VOLUME];
    }

    /**
     * @param pitch
     *            pitch change value, -1 disables voice change
     */
    public void setVoiceChangePitch(int pitch) {
	settingValues[INDEX_CHANGEPITCH] = pitch;
	applyOptions();
    }

    public int getVoiceChangePitch() {
	return settingValues[INDEX_CHANGEPITCH];
    }
    
    public boolean isVoiceChangeEnabled(){
	// Any pitch of 0 or above enables voice change; only a negative value, such as the -1 from
	// resetOptions, disables it.
	if(settingValues[INDEX_CHANGEPITCH] >= 0){
	    return true;
	}
	return false;
    }

    public void resetOptions() {
	settingValues[INDEX_TYPE] = 0;
	settingValues[INDEX_THRESHOLD] = 0;
	settingValues[INDEX_VOLUME] = 0;
	settingValues[INDEX_CHANGEPITCH] = -1;
	applyOptions();
    }

    /**
     * Does nothing before initLibrary, so values set earlier stay only in the array.
     */
    private void applyOptions() {
	if (voiceChat != null)
	    voiceChat.setSettingValues(settingValues);
    }

    /**
     * Returns the live array, not a copy: writes through it change the getters at once but reach
     * the engine only on the next setter call.
     */
    public int[] getSettingValues() {
	return settingValues;
    }

    public void setSettingValues(int[] settingValues) {
	// An array of any length other than four is ignored silently. An accepted array is kept by
	// reference, so the caller's later edits show up through the getters.
	if (settingValues.length != this.settingValues.length) {
	    return;
	}
	this.settingValues = settingValues;
	applyOptions();
    }

    /*---------------------------------------------------------------------*/

    public void setDebugDumping(boolean debugDumping) {
	if (voiceChat != null)
	    voiceChat.setDebugDumping(debugDumping);
    }

    public int debugCtrl(int command, int param) {
	if (voiceChat == null)
	    return 0;
	return voiceChat.debugCtrl(command, param);
    }

    public void debugShowState() {
	// checker and voiceChat are created together in createVoiceChat, so a non-null voiceChat means
	// checker exists.
	if (voiceChat != null)
	    checker.debugShowState();
    }
    /*---------------------------------------------------------------------*/
}
