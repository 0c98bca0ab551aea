/*
 * Declares JNI entry points whose bodies live in the native library that
 * ClientVoiceChatManager.initLibrary loads with System.loadLibrary("voice"). Calling any of them
 * before that load throws UnsatisfiedLinkError. ClientVoiceChatManager wraps each method behind a
 * null check, and its ID type values 0 and 1 match the constants here when passed to setIDType.
 */
package ga2.vc.client;

public class VoiceChat {
    public static final int ID_TYPE_NORMAL = 0;
    public static final int ID_TYPE_EXTENDED = 1;

    /**
     * @return true if success.
     */
    public native boolean init();

    public native boolean startNetwork(int port, int stunServerIP,
	    int stunServerPort);

    public native void release();

    public native void addPlayer(int id, int ip, int port);

    public native void removePlayer(int id);

    public native void setMyID(int myID);

    public native void reset();

    public native int getSpeakingPlayerIDs(int[] ids);

    public native boolean isSelfSpeaking();

    public native int getSettingValues(int[] values);

    public native void setSettingValues(int[] settingValues);

    public native int getSettingDisplayValues(int[] values);

    public native int getConnectedPlayerSize();

    public native void beginLoopBackMode();

    public native void endLoopBackMode();
    
    public native void setIDType(int idtype);

    /*---------------------------------------------------*/

    public native void setDebugDumping(boolean debugDumping);

    public native int debugCtrl(int command, int param);

    /*---------------------------------------------------*/
}
