/*
 * Disabled mode: every interface method is overridden with an empty body, so no native library
 * loads, no thread starts and nothing is sent; the int methods return 0 and callback returns
 * false.
 */
package ga2.client;

public class GameGuardImplForDisable extends GameGuardImpl
{
	public int init()
    {
        return 0;
    }
     
	public void close()
    {
    }
 
	public void setHWND()
    {
    }

    public int login(String userid)
    {
        return 0;
    }

	public void logout()
    {
    }

	public int check(byte[] packet)
    {
        return 0;
    }

    public boolean callback(long msg, long arg)
    {
        return false;
    }
}
