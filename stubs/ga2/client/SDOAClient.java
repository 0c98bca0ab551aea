// Stand-in for the publisher SDK wrapper ga2.client.SDOAClient (Shanda SDO login, billing and
// GPK packet encryption), whose native SDK can't be had here. Same static API: openGPK fails, so
// MAIN runs as the non-publisher build; the login dialog refuses; nothing is ever paid; GPK coding
// leaves packets as they are.
package ga2.client;

public class SDOAClient
{
	public static class LoginResult
	{
		public int nErrorCode;
		public String szSndaid;
		public String pbstrTitle;
		public String szSessionId;
	}

	/**
	 * The answer to the last showLoginDialog, handed out once by getLoginResult.
	 */
	private static LoginResult result;

	public static void openGPK()
	{
		throw new UnsatisfiedLinkError("no SDOA SDK on this machine");
	}

	public static void open(String entranceip, String ver)
	{
	}

	public static void close()
	{
	}

	public static void launcherstart()
	{
	}

	public static void launcherend()
	{
	}

	public static void modifyAppInfo(String ip)
	{
	}

	public static void setGPKDynCode(byte[] code)
	{
	}

	public static void encodeGPK(byte[] data, int off, int len)
	{
	}

	public static void decodeGPK(byte[] data, int off, int len)
	{
	}

	/**
	 * No payment page opens, so no order is ever paid.
	 */
	public static void showPaymentDialog(String url)
	{
	}

	/**
	 * No balance arrives.
	 */
	public static void checkBalance()
	{
	}

	/**
	 * The login is refused at once: an error code and no session.
	 */
	public static synchronized void showLoginDialog()
	{
		result = new LoginResult();
		result.nErrorCode = -1;
		result.szSndaid = "";
		result.pbstrTitle = "";
		result.szSessionId = "";
	}

	public static synchronized LoginResult getLoginResult()
	{
		LoginResult r = result;
		result = null;
		return r;
	}
}
