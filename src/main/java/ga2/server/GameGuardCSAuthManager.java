/*
 * Keeps a server-side challenge/response check for each logged-in user, using native methods from
 * a library loaded once by init. login opens a native handle per user and stores it in
 * sessionTable; update, called repeatedly from outside, walks a snapshot of sessions so each one
 * sends a challenge packet to its client and watches for a reply. receivePacket routes the
 * client's answer to that session's check, and a failed check, missing reply or native error can
 * force the user out when gg_auth_checkerror_enable is set. logout and close release the native
 * handles.
 */
package ga2.server;

import ga2.client.GetAmped2;
import ga2.setting.GameSetting;

import java.net.InetAddress;
import java.util.Hashtable;

public class GameGuardCSAuthManager {
    /**
     * Non-null only after the library loaded and native init returned 0; every static entry point
     * returns early while it is null, so the whole class is then a no-op.
     */
    private static GameGuardCSAuthManager instance = null;
    /**
     * Keyed by userid. Hashtable locks the table itself on each call, which is why update locks
     * the same object to take a consistent snapshot.
     */
    private Hashtable<String, GameGuardSession> sessionTable = new Hashtable<String, GameGuardSession>();

    /**
     * These bind to the library loaded in init; calling one before a successful loadLibrary throws
     * UnsatisfiedLinkError.
     */
    private native int nativeGameGuardCSAuth3Init();
    private native void nativeGameGuardCSAuth3Close();
    private native int nativeGameGuardCSAuth3UserInit(boolean useNetworkingSDK);
    private native int nativeGameGuardCSAuth3UserClose(int UserPointer);
    private native byte[] nativeGameGuardCSAuth3UserGet(int UserPointer);
    private native int nativeGameGuardCSAuth3UserCheck(int UserPointer, byte[] CSAuth3Packet);
    private native int nativeGameGuardDecryptHackData(byte[] key, byte[] packet);
    
    private GameGuardCSAuthManager(){
    }
    
    
    /**
     * Initialize GameGuard module.
     * Loads the native library that becomes base of all GameGuard operation.
     * Does nothing if the module is already initialized.
     */
    public static void init(InetAddress addr) {
        // Repeat calls return at once; a disabled setting or demo mode also leaves instance null.
        if (instance != null) return;
        GameSetting set = GameSetting.getSetting();
        if (!set.gg_auth_enable || isDemo()) {
            System.out.println("[GameGuard] Init : Disabled");
            return;
        }
        try {
            System.out.println("[GameGuard] Init : Load library libga2ni_gg.so");
            // The name maps to a platform file name, such as libga2ni_gg.so on Linux. Throwable is
            // caught so that an UnsatisfiedLinkError does not escape.
            System.loadLibrary("ga2ni_gg");
        } catch (Throwable e) {
            System.out.println("[GameGuard] Init : Load library failed. GameGuard does not work.");
            e.printStackTrace();
            return;
        }
        // The instance must exist before the native init, because the native methods are instance
        // methods; it is cleared again on a nonzero result.
        instance = new GameGuardCSAuthManager();
        System.out.println("[GameGuard] Init : " + addr.getHostAddress());
        int ret = instance.nativeGameGuardCSAuth3Init();
        if (ret != 0) {
            instance = null;
            System.out.println("[GameGuard] Init : Failed");
        } else {
            System.out.println("[GameGuard] Init : Success");
        }
    }
    
    public static boolean isDemo(){
      GetAmped2 amped2 = GetAmped2.getAmped2();
      // With no client object, demo mode counts as off.
      if(amped2 == null)
        return(false);
      else
        return(amped2.demo);
    }
    
    /**
     * Release resource.
     * @see #init(InetAddress)
     */
    public static void close(){
        if (instance == null) return;
        
        System.out.println("[GameGuard] Close");
        try {
            // instance is cleared only if the native close returns normally; a throw leaves it
            // set.
            instance.nativeGameGuardCSAuth3Close();
            instance = null;
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

 
    /**
     * Declare executor of GameGuard. 
     * If the executor does not reply an answer, this class may log out the user. 
     */
    public static void login(String userid, ChannelServerEntry e){
        if (instance == null) return;
        GameSetting set = GameSetting.getSetting();
        if (!set.gg_auth_enable) return;
        
        // For tester
        try {
            // The first occurrence of userid in the comma-separated gg_tester must be bounded by
            // commas or the string ends; otherwise login returns without a session.
            if (set.gg_tester != null && set.gg_tester.indexOf(userid) != -1) {
                String tester = set.gg_tester;
                String front = tester.substring(0, tester.indexOf(userid));
                if (front.length() > 0 && !front.endsWith(",")) return;
                String rear = tester.substring(tester.indexOf(userid) + userid.length());
                if (rear.length() > 0 && !rear.startsWith(",")) return;
                System.out.println("[GameGuard] Login : Tester : Listed");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        GameGuardSession session = new GameGuardSession(userid, e);
        if (set.gg_debuglog_enable) System.out.println("[GameGuard] Login : userid=" + userid);
        
        try {
            // Initialize. Remember to call UserClose method when user logs out.
            session.userPointer = instance.nativeGameGuardCSAuth3UserInit(true);
            if (session.userPointer == 0) {
                try {
                    e.enforcedLogout(e.getEntryID());
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                System.out.println("[GameGuard] Login : CSAuth3Init failed : " + userid);
                return;
            }
            
            // Save this session. It will be used to UserClose, GetRequest and CheckReply.
            instance.sessionTable.put(userid, session);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
    
    public static void logout(String userid){
        if (instance == null) return;
        // remove makes logout idempotent, because a second call gets null and does nothing.
        GameGuardSession session = instance.sessionTable.remove(userid);
        if (session != null) {
            if (GameSetting.getSetting().gg_debuglog_enable) System.out.println("[GameGuard] Logout : userid=" + userid);
            try {
                instance.nativeGameGuardCSAuth3UserClose(session.userPointer);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }
    
    
    public static void update(){
        if (instance == null) return;
        
        GameSetting set = GameSetting.getSetting();
        // Switching the setting off at runtime closes every session but keeps the instance loaded.
        if (!set.gg_auth_enable) {
            System.out.println("[GameGuard] Update : Change to disabled");
            String[] table;
            synchronized (instance.sessionTable) {
                // Keys are copied under the table lock because logout removes entries, and
                // iterating the live key set while doing so would throw
                // ConcurrentModificationException.
                table = instance.sessionTable.keySet().toArray(new String[instance.sessionTable.size()]);
            }
            for (int i = 0;i < table.length;i++) {
                logout(table[i]);
            }
            return;
        }
        
        GameGuardSession[] sessions;
        synchronized (instance.sessionTable) {
            sessions = instance.sessionTable.values().toArray(new GameGuardSession[instance.sessionTable.size()]);
        }
        
        long begin = System.currentTimeMillis();
        if (set.gg_debuglog_enable) System.out.println("[GameGuard] Update : Start : Num = " + sessions.length);
        for (int i = 0;i < sessions.length;i++) {
            // Each session decides for itself whether its reply timed out or a new challenge is
            // due.
            sessions[i].update();
            if ((i + 1) % 50 == 0 && set.gg_debuglog_enable) {
                System.out.println("[GameGuard] Update : Progress : index = " + (i + 1) + " : Elapsed time = " + (System.currentTimeMillis() - begin));
            }
        }
        if (set.gg_debuglog_enable) System.out.println("[GameGuard] Update : End : Elapsed time = " + (System.currentTimeMillis() - begin));
    }

    public static void receivePacket(String userid, byte[] packet) {
        GameSetting set = GameSetting.getSetting();
        // Logged before the instance check, so packets are logged even when the module is off.
        if (set.gg_debuglog_enable) System.out.println("[GameGuard] Received : " + userid + " : " + (packet == null ? "null" : String.valueOf(packet.length)));
        if (instance == null) return;
        
        GameGuardSession session = instance.sessionTable.get(userid);
        if (session == null) {
            System.out.println("[GameGuard] Received : User not found : " + userid);
            return;
        }
        if (packet == null) {
            System.out.println("[GameGuard] Received : Packet is null : " + userid);
            return;
        }
        // The first 4 bytes are a command header; the payload is the rest.
        if (packet.length < 4) {
            System.out.println("[GameGuard] Received : Packet is not enough : " + userid);
            return;
        }

        // Copy except header
        byte[] data = new byte[packet.length - 4];
        System.arraycopy(packet, 4, data, 0, data.length);
        
        // Big-endian command: bytes 01 10 00 01 give 0x01100001.
        int cmd = (packet[0] << 24) | (packet[1] << 16) | (packet[2] << 8) | packet[3]; 
        if (set.gg_debuglog_enable) System.out.println("[GameGuard] Received : " + userid + " : cmd = " + cmd);
        if (cmd == 0x1100001) {
            session.receiveCSAuth3Packet(data);
            // Resetting to 0 marks the reply as received and stops the timeout check in update,
            // whatever the check result was.
            session.lastSentTime = 0;
            
        } else if (cmd == 0x1100002) {
            // The key bytes come from gg_init in the platform default charset; the native result
            // is ignored.
            instance.nativeGameGuardDecryptHackData((set.gg_init != null ? set.gg_init : "GetAmped2KRTest").getBytes(), data);
        }
    }
    
    
    /**
     * Holds one user's native handle and send/reply timing; update and receiveCSAuth3Packet run
     * against the shared instance.
     */
    private static class GameGuardSession {
        private String userid;
        /**
         * Time of the last challenge attempt. It starts at 0, so the first update sends at once.
         */
        private long lastsend;
        private ChannelServerEntry entry;
        /**
         * Nonzero while a challenge awaits its reply, 0 otherwise.
         */
        private long lastSentTime;
        
        public int userPointer;
        
        public GameGuardSession(String userid, ChannelServerEntry entry) {
            this.userid = userid;
            this.entry = entry;
            this.lastSentTime = 0;
        }
        
        private void update() {
            long current = System.currentTimeMillis();
            GameSetting set = GameSetting.getSetting();
            
            // With gg_receive_interval 0 the limit is 60 × 1000 = 60000 ms, so a challenge
            // unanswered for 60 s or more triggers this branch, and no new challenge is sent.
            if (this.lastSentTime != 0 && current - this.lastSentTime >= 1000 * (set.gg_receive_interval != 0 ? set.gg_receive_interval : 60)) {
                System.out.println("[GameGuard] Update : The user does not reply : " + userid);
                System.out.println("[GameGuard] Update : lastSentTime=" + this.lastSentTime + " : " + (current - this.lastSentTime) + " > " + (1000 * (set.gg_receive_interval != 0 ? set.gg_receive_interval : 60)));
                if (GameSetting.getSetting().gg_auth_checkerror_enable) {
                    GameGuardCSAuthManager.logout(userid);
                    try {
                        this.entry.enforcedLogout(this.entry.getEntryID());
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                return;
            }

            // Send interval is 300sec by default
            if (current - this.lastsend >= 1000 * (set.gg_server_interval != 0 ? set.gg_server_interval : 300)) {
                byte[] packet = instance.nativeGameGuardCSAuth3UserGet(this.userPointer);
                // A null from the native call counts as an error, like a failed check.
                if (packet == null) {
                    if (GameSetting.getSetting().gg_auth_checkerror_enable) {
                        GameGuardCSAuthManager.logout(userid);
                        try {
                            this.entry.enforcedLogout(this.entry.getEntryID());
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    System.out.println("[GameGuard] Update : Get failed with " + userid);
                    return;
                }
                if (set.gg_debuglog_enable) {
                    String log = "";
                    // Bytes print as signed decimals joined by commas.
                    for (int i=0;i<packet.length;i++) {
                        log = log + packet[i] + ",";
                    }
                    if (log.length() > 0) log = log.substring(0, log.length() - 1);
                    System.out.println("[GameGuard] Update : " + userid + " : Packet len = " + packet.length + " : log = " + log);
                }
                
                // Send to client
                long prevSentTime = this.lastSentTime;
                try {
                    byte[] sendPacket = new byte[packet.length + 4];
                    sendPacket[0] = 0x01;
                    sendPacket[1] = 0x10;
                    sendPacket[2] = 0x00;
                    sendPacket[3] = 0x00;
                    System.arraycopy(packet, 0, sendPacket, 4, packet.length);
                    // Set before sending, so a reply handled during or right after the call resets
                    // it to 0 instead of being overwritten.
                    this.lastSentTime = System.currentTimeMillis();
                    // Holds the entry's monitor during the send, which serializes it with any
                    // other code that locks the same entry.
                    synchronized (this.entry) {
                        this.entry.term.onewayCommand(null, "gg_sendtoclient", sendPacket);
                    }
                } catch (Exception e) {
                    this.lastSentTime = prevSentTime;
                    e.printStackTrace();
                    System.out.println("[GameGuard] Update : Send failed : " + userid);
                }
                // Advanced even when the send failed, so a retry waits a full interval.
                this.lastsend = current;
            }
        }
        
        public void receiveCSAuth3Packet(byte[] packet) {
            GameSetting set = GameSetting.getSetting();
            if (set.gg_debuglog_enable) System.out.println("[GameGuard] Received : " + userid);
            if (instance == null) return;
            
            int ret = instance.nativeGameGuardCSAuth3UserCheck(this.userPointer, packet);
            // Results of 3000 and above count as a pass; anything lower fails.
            if (ret >= 3000) {
                if (set.gg_debuglog_enable) System.out.println("[GameGuard] Received : " + userid + " : Check OK");
            } else {
                // The user is forced out only when gg_auth_checkerror_enable is set; the failure
                // is logged either way.
                if (GameSetting.getSetting().gg_auth_checkerror_enable) {
                    GameGuardCSAuthManager.logout(userid);
                    try {
                        this.entry.enforcedLogout(this.entry.getEntryID());
                    } catch (Throwable th) {
                        th.printStackTrace();
                    }
                }
                System.out.println("[GameGuard] Received : Wrongful packet from " + userid + " : Result of check = " + ret);
            }
        }
    }
}
