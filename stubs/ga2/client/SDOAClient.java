// Stand-in for the publisher SDK wrapper ga2.client.SDOAClient (Shanda SDO login, billing and
// GPK packet encryption), whose native SDK can't be had here. Same static API, stub bodies.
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

	public static void openGPK()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void open(String entranceip, String ver)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void close()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void launcherstart()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void launcherend()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void modifyAppInfo(String ip)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void setGPKDynCode(byte[] code)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void encodeGPK(byte[] data, int off, int len)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void decodeGPK(byte[] data, int off, int len)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void showPaymentDialog(String url)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void checkBalance()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static void showLoginDialog()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static LoginResult getLoginResult()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
