/*
 * Common contract for the active and disabled implementations. GAMEGUARD_CMD_CS and
 * GAMEGUARD_CMD_HI, read big-endian, equal the four header bytes GameGuardImpl puts before auth
 * replies and hack reports.
 */
package ga2.client;

/**
 * GameGuardライブラリの抽象IFクラス。
 * 実装クラスによって有効モードと無効モードを提供する。
 */
public interface GameGuardInterface
{
    public static final int GAMEGUARD_CMD_SC = 0x01100000;
    public static final int GAMEGUARD_CMD_CS = 0x01100001;
    public static final int GAMEGUARD_CMD_HI = 0x01100002;

	public int init();
     
	public void close();

	public void setHWND();

    public int login(String userid);

	public void logout();

	public int check(byte[] packet); 

    public boolean callback(long msg, long arg);
}
