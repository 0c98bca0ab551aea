/*
 * Connects the game client to a native protection library through JNI. init loads two native
 * libraries, initialises the library with a configured name and starts a background thread that
 * polls it once a second. Each pass can run a periodic check, forward library replies and reports
 * to the server, and turn library notices into a stored reason that forces a logout on the next
 * pass. Server packets reach the library through check, and the thread and callers share
 * elapsedTime, serverNumber, errorMsg and exit without locking. The volatile available flag is
 * cleared by a failed load or by close; it ends the thread and makes init, close, setHWND, login
 * and check return early.
 */
package ga2.client;

import ga2.setting.GameSetting;

import raldelin.app.Console;
import raldelin.util.RaldelinUtil;

/**
 * GameGuard連携クラス
 */
public class GameGuardImpl implements GameGuardInterface
{
    /**
     * Flag value passed to showMessage for both error dialogs in this class.
     */
    protected static final long MB_OK = 0x00000000L;

    /**
     * Result codes from the native library; init maps many of them to localized text keys of the
     * same name and any other code to the default text.
     */
    protected static final int NPGAMEMON_UNDEFINED				= 1000;
    protected static final int NPGAMEMON_COMM_ERROR				= 1001;
    protected static final int NPGAMEMON_COMM_CLOSE				= 1002;
    protected static final int NPGAMEMON_SPEEDHACK				= 1011;
    protected static final int NPGAMEMON_GAMEHACK_KILLED			= 1012;
    protected static final int NPGAMEMON_GAMEHACK_DETECT			= 1013;
    protected static final int NPGAMEMON_INIT_ERROR				= 1014;
    protected static final int NPGAMEMON_GAMEHACK_DOUBT			= 1015;
    protected static final int NPGAMEMON_CHECK_CSAUTH			= 1016;
    protected static final int NPGAMEMON_CHECK_CSAUTH2			= 1017;
    protected static final int NPGAMEMON_GAMEHACK_REPORT			= 1018;
    protected static final int NPGAMEMON_CHECK_CSAUTH3			= 1019;
    protected static final int NPGAMEMON_ERROR_EXIST				= 110;
    protected static final int NPGAMEMON_ERROR_CREATE				= 111;
    protected static final int NPGAMEMON_ERROR_NPSCAN			= 112;
    protected static final int NPGAMEMON_ERROR_THREAD			= 113;
    protected static final int NPGAMEMON_ERROR_INIT				= 114;
    protected static final int NPGAMEMON_ERROR_GAME_EXIST		= 115;
    protected static final int NPGAMEMON_ERROR_AUTH_INI			= 120;
    protected static final int NPGAMEMON_ERROR_AUTH_NPGMUP		= 121;
    protected static final int NPGAMEMON_ERROR_AUTH_GAMEMON		= 122;
    protected static final int NPGAMEMON_ERROR_AUTH_NEWUP		= 123;
    protected static final int NPGAMEMON_ERROR_AUTH_GAMEGUARD	= 124;
    protected static final int NPGAMEMON_ERROR_AUTH_DLL			= 125;
    protected static final int NPGAMEMON_ERROR_DECRYPT			= 130;
    protected static final int NPGAMEMON_ERROR_CORRUPT_INI		= 141;
    protected static final int NPGAMEMON_ERROR_CORRUPT_INI2		= 142;
    protected static final int NPGAMEMON_ERROR_NFOUND_INI		= 150;
    protected static final int NPGAMEMON_ERROR_NFOUND_NPGMUP		= 151;
    protected static final int NPGAMEMON_ERROR_NFOUND_NEWUP		= 152;
    protected static final int NPGAMEMON_ERROR_NFOUND_GG		= 153;
    protected static final int NPGAMEMON_ERROR_NFOUND_GM		= 154;
    protected static final int NPGAMEMON_ERROR_CRYPTOAPI		= 155;
    protected static final int NPGAMEMON_ERROR_COMM				= 160;
    protected static final int NPGAMEMON_ERROR_EXECUTE			= 170;
    protected static final int NPGAMEMON_ERROR_EVENT				= 171;
    protected static final int NPGAMEMON_ERROR_NPGMUP			= 180;
    protected static final int NPGAMEMON_ERROR_MOVE_INI			= 191;
    protected static final int NPGAMEMON_ERROR_MOVE_NEWUP		= 192;
    protected static final int NPGAMEMON_ERROR_ILLEGAL_PRG		= 200;
    protected static final int NPGAMEMON_ERROR_GAMEMON			= 210;
    protected static final int NPGAMEMON_ERROR_SPEEDCHECK		= 220;
    protected static final int NPGAMEMON_ERROR_GAMEGUARD			= 230;

    protected static final int NPGMUP_ERROR_PARAM				= 320;
    protected static final int NPGMUP_ERROR_INIT					= 330;
    protected static final int NPGMUP_ERROR_DOWNCFG				= 340;
    protected static final int NPGMUP_ERROR_ABORT				= 350;
    protected static final int NPGMUP_ERROR_AUTH				= 360;
    protected static final int NPGMUP_ERROR_AUTH_INI				= 361;
    protected static final int NPGMUP_ERROR_DECRYPT				= 370;
    protected static final int NPGMUP_ERROR_CONNECT				= 380;
    protected static final int NPGMUP_ERROR_INI					= 390;

    protected static final int NPGG_ERROR_COLLISION				= 500;

    /**
     * The only init and check result treated as success; any other value from nativeGameGuardCheck
     * forces a logout with that code.
     */
    protected static final int NPGAMEMON_SUCCESS = 1877;

    /**
     * Created and started by init, once per call.
     */
    private CheckThread checkThread;
    /**
     * Counts loop passes since init, about one per second, and decides which passes run the
     * periodic check.
     */
    private int elapsedTime;
    /**
     * Passed to both native auth calls; logout increments it, so calls made after a logout pass a
     * new value.
     */
    private int serverNumber;
    /**
     * Localized reason chosen from library info; while it is null the generic detected text is
     * used.
     */
    private String errorMsg;
    /**
     * Set once library info arrives and never reset, so every later pass forces a logout again and
     * send drops its packets.
     */
    private boolean exit = false;
                                                                    
    /**
     * Volatile because close clears it from another thread while CheckThread reads it as its loop
     * condition.
     */
    private volatile boolean available = true;

    /**
     * 定期チェックスレッド
     */
    class CheckThread extends Thread
    {
        public void run()
        {
            GameSetting set = GameSetting.getSetting();

            // One pass per second; a gg_interval of 0 is treated as 5, so checks run on passes 0,
            // 5, 10 and so on, and with gg_interval 3 on passes 0, 3, 6.
            while (available)
            {
                // Check
                if (elapsedTime % (set.gg_interval != 0 ? set.gg_interval : 5) == 0)
                {
                    int ret = nativeGameGuardCheck();
                    // close may have run while the native check was blocking, so the thread stops
                    // here rather than act on a closed library.
                    if (!available)
                    {
                        return;
                    }

                    // A failed check forces logout with the returned code, but the loop carries on
                    // with the other steps.
                    if (ret != NPGAMEMON_SUCCESS)
                    {
                        System.out.println("Check : Failed ret = " + ret);
                        String msg = set.getLocalText("$gameguard.check.failed");
                        GetAmped2.getAmped2().enforceLogout(msg, ret);
                    }
                    else if (set.gg_debuglog_enable)
                    {
                        System.out.println("Check : Success");
                    }
                }

                try   
                {
                    // An interrupt is only printed, so interrupting does not stop the thread; only
                    // clearing available ends the loop.
                    sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // Tested after the sleep, so a reason recorded by the info step below takes effect
                // on the next pass, about a second later.
                if (exit)
                {
                    String msg = errorMsg;
                    System.out.println("Exit : msg=" + msg);
                    if (msg == null)
                    {
                        msg = GameSetting.getSetting().getLocalText("$gameguard.msg.detected");
                    }
                    GetAmped2.getAmped2().enforceLogout(msg);
                }

                try   
                {
                    // Auth3 Result
                    byte[] result = nativeGameGuardAuth3Result((int)0, serverNumber);
                    // Any non-null reply is wrapped with a header and sent to the server by send;
                    // the state argument is always 0 here.
                    if (result != null)
                    {
                        System.out.println("Auth3 result : len=" + result.length);
                        send(result);
                    }

                    // Get info
                    result = nativeGameGuardGetInfo();
                    // Any info message ends the session: exit is set even if no prefix matches, in
                    // which case errorMsg keeps its earlier value and may stay null.
                    if (result != null)
                    {
                        System.out.println("Get info : len=" + result.length);

                        String msg = new String(result);
                        if (msg.startsWith("Close"))
                        {
                            errorMsg = set.getLocalText("$gameguard.msg.detected");
                        }
                        else
                        if (msg.startsWith("GameGuard initialize error : "))
                        {
                            // The code after the prefix is only logged; the user sees a fixed
                            // localized message.
                            String errorCode = msg.substring("GameGuard initialize error : ".length());
                            System.out.println("NPGAMEMON_INIT_ERROR : " + errorCode);
                            errorMsg = set.getLocalText("$gameguard.msg.NPGAMEMON_INIT_ERROR");
                        }
                        else
                        if (msg.startsWith("Speed hack detected"))
                        {
                            errorMsg = set.getLocalText("$gameguard.msg.NPGAMEMON_SPEEDHACK");
                        }
                        else
                        if (msg.startsWith("Hack tool detected : "))
                        {
                            String info = msg.substring("Hack tool detected : ".length());
                            System.out.println("NPGAMEMON_GAMEHACK_KILLED or NPGAMEMON_GAMEHACK_DETECT : " + info);
                            errorMsg = set.getLocalText("$gameguard.msg.NPGAMEMON_GAMEHACK_KILLED_OR_DETECT");
                        }
                        else
                        if (msg.startsWith("Game or GameGuard has changed"))
                        {
                            errorMsg = set.getLocalText("$gameguard.msg.NPGAMEMON_GAMEHACK_DOUBT");
                        }

                        exit = true;
                        System.out.println("Exit : errorMsg=" + errorMsg);
                    }

                    // Get hack info
                    result = nativeGameGuardGetHackInfo();
                    if (result != null)
                    {
                        System.out.println("Get hack info : len=" + result.length);
                        // Prepends four header bytes equal to GAMEGUARD_CMD_HI written big-endian;
                        // a 10-byte report becomes 14 bytes. Unlike send, this path neither waits
                        // for a user ID nor checks exit.
                        byte[] data = new byte[result.length + 4];
                        data[0] = 0x01;
                        data[1] = 0x10;
                        data[2] = 0x00;
                        data[3] = 0x02;
                        for (int i = 4; i < data.length; i++)
                        {
                            data[i] = result[i - 4];
                        }

                        System.out.println("SendHackInfo");
                        GetAmped2.getAmped2().onewayCommand(null, "gg_sendtoserver", data);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from the three native steps is printed and the loop continues
                    // on the next second.
                    e.printStackTrace();
                }

                // Incremented on every pass, checked or not, so it counts passes rather than
                // checks.
                elapsedTime++;
            }
        }
    }

    // Native Methods
    private native int nativeGameGuardInit(byte[] filename);
    private native void nativeGameGuardClose();
    private native void nativeGameGuardSetHWND(int hwnd);
    private native int nativeGameGuardSend(byte[] message);
     
    private native int nativeGameGuardCheck();
    private native int nativeGameGuardAuth3(byte[] authInfo, int serverNumber);
     
    private native byte[] nativeGameGuardAuth3Result(int state, int serverNumber);
    private native byte[] nativeGameGuardGetInfo();
    private native byte[] nativeGameGuardGetHackInfo();
     
    /**
     * Shows a native dialog; title and message are passed as platform-default bytes.
     */
    private native void showMessage(byte[] title, byte[] msg, long flags);
     
    // Implements
	public int init() 
    {
        // If either library fails to load, any Throwable including UnsatisfiedLinkError clears
        // available, and init returns 0 without starting the thread.
        try
        {
            System.out.println("Load library NPGameDLL.dll");
            System.loadLibrary("NPGameDLL");
            System.out.println("Load library gani_gg.dll");
            System.loadLibrary("gani_gg");
            available = true;
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            available = false;
        }
        
        System.out.println("Init");
        if (!available)
        {
            return 0;
        }

        // The init name comes from gg_init, with a fixed fallback name when it is null.
        GameSetting set = GameSetting.getSetting();

        // Init
		int ret = nativeGameGuardInit((set.gg_init != null ? set.gg_init : "GetAmped2KRTest").getBytes());
		// On failure a dialog with the mapped text is shown and logout is forced, yet execution
		// continues and the polling thread still starts.
		if (ret != NPGAMEMON_SUCCESS)
        {
            String msg = "";

			switch (ret)
			{
			case NPGAMEMON_ERROR_EXIST:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_EXIST");
				break;

			case NPGAMEMON_ERROR_GAME_EXIST:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_GAME_EXIST");
				break;

			case NPGAMEMON_ERROR_AUTH_GAMEGUARD:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_AUTH_GAMEGUARD");
				break;

			case NPGAMEMON_ERROR_AUTH_INI:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_AUTH_INI");
				break;

			case NPGAMEMON_ERROR_NPSCAN:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_NPSCAN");
				break;

			case NPGAMEMON_ERROR_EXECUTE:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_EXECUTE");
				break;

			case NPGAMEMON_ERROR_ILLEGAL_PRG:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_ILLEGAL_PRG");
				break;

			case NPGAMEMON_ERROR_NFOUND_GG:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_NFOUND_GG");
				break;

			case NPGAMEMON_ERROR_CRYPTOAPI:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_CRYPTOAPI");
				break;

			case NPGAMEMON_ERROR_GAMEGUARD:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_GAMEGUARD");
				break;

			case NPGAMEMON_ERROR_NFOUND_INI:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_NFOUND_INI");
				break;

			case NPGAMEMON_ERROR_INIT:
				msg = set.getLocalText("$gameguard.msg.NPGAMEMON_ERROR_INIT");
				break;

			case NPGMUP_ERROR_PARAM:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_PARAM");
				break;

			case NPGMUP_ERROR_DOWNCFG:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_DOWNCFG");
				break;

			case NPGMUP_ERROR_ABORT:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_ABORT");
				break;

			case NPGMUP_ERROR_AUTH:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_AUTH");
				break;

			case NPGMUP_ERROR_CONNECT:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_CONNECT");
				break;

			case NPGMUP_ERROR_INI:
				msg = set.getLocalText("$gameguard.msg.NPGMUP_ERROR_INI");
				break;

			case NPGG_ERROR_COLLISION:
				msg = set.getLocalText("$gameguard.msg.NPGG_ERROR_COLLISION");
				break;

			default:
				msg = set.getLocalText("$gameguard.msg.default");
				break;
			}

            System.out.println("Init failed : ErrorCode = " + ret);
            
            // The localized title with the numeric code appended, e.g. code 110 gives the title
            // text followed by 110.
            String title = set.getLocalText("$gameguard.error.title") + ret;
            showMessage(title.getBytes(), msg.getBytes(), MB_OK);
            GetAmped2.getAmped2().enforceLogout("", ret);
		}

        // Reset before the thread starts, so its first pass runs a check straight away.
        elapsedTime = 0;
        
        checkThread = new CheckThread();
        checkThread.start();
        // Returns 0 whether or not initialisation succeeded.
        return 0;
	}
     
	public void close() 
    {
        // Clearing available makes CheckThread leave at its next loop test or right after a
        // pending native check; a second call, or a call after a failed load, returns early.
        System.out.println("Close");
        if (!available)
        {
            return;
        }
        available = false;
		nativeGameGuardClose();
	}

	public void setHWND() 
    {
        if (!available)
        {
            return;
        }

        // The console's window handle, passed to the library as an int.
        int hwnd = Console.getConsole().getWindowHandle();
        System.out.println("SetHwnd : " + hwnd);
		nativeGameGuardSetHWND(hwnd);
	}

    public int login(String userid)
    {
        // Sends the user ID as platform-default bytes and returns the library's result; returns 0
        // when disabled or if any Throwable occurs.
        System.out.println("Send : " + userid);
        if (!available)
        {
            return 0;
        }

        try
        {
            // Send
            return nativeGameGuardSend(userid.getBytes());
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return 0;
        }
    }

	public void logout() 
    {
		// Only advances serverNumber; unlike the other methods it runs even when available is
		// false.
		serverNumber++;
	}

	public int check(byte[] packet) 
    {
        System.out.println("ReceivedPacket");
        if (!available)
        {
            return 0;
        }

        // Drops the first four bytes; packet must be at least four bytes long, since this
        // allocation happens outside the try.
        byte[] data = new byte[packet.length - 4];
        System.arraycopy(packet, 4, data, 0, data.length);

        try
        {
            // Auth3
            int ret = nativeGameGuardAuth3(data, serverNumber);
			// Results below 3000 are accepted and return 0; anything else shows a dialog and
			// forces logout with that code.
			if (ret < 3000)
			{
				return 0;
			}

            // Failed
            System.out.println("Auth3 failed");
			String title = "Error";
            String msg = GameSetting.getSetting().getLocalText("$gameguard.msg.detected");
			showMessage(title.getBytes(), msg.getBytes(), MB_OK);
            GetAmped2.getAmped2().enforceLogout(msg, ret);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

		// Returns 0 on every path.
		return 0;
	}
     
    private void send(byte[] packet)
    {
        // Nothing is sent once exit is set or after close.
        if (exit || !available)
        {
            return;
        }

        // The four header bytes equal GAMEGUARD_CMD_CS written big-endian; a 20-byte reply becomes
        // 24 bytes.
        byte[] data = new byte[packet.length + 4];
        data[0] = 0x01;
        data[1] = 0x10;
        data[2] = 0x00;
        data[3] = 0x01;
        for (int i = 4; i < data.length; i++)
        {
            data[i] = packet[i - 4];
        }

        // ユーザーIDが設定されるまで最大10秒待つ
        GetAmped2 amped = GetAmped2.getAmped2();
        // With no user ID yet, polls once a second for up to ten seconds and then sends
        // regardless; this runs on the polling thread and delays its loop.
        if (RaldelinUtil.isEmpty(amped.getUserID()))
        {
            for (int i = 0; i < 10; i++)
            {
                System.out.println("SendPacket : Waiting userID ... " + i);
                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e)
                {
                }
                
                if (RaldelinUtil.isNotEmpty(amped.getUserID()))
                {
                    break;
                }
            }
        }

        System.out.println("SendPacket : len = " + data.length);
        GetAmped2.getAmped2().onewayCommand(null, "gg_sendtoserver", data);
    }
   
    public boolean callback(long msg, long arg)
    {
        // Always returns true and ignores both arguments.
        return true;
    }
}
