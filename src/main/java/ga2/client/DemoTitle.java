package ga2.client;

/**
 * Entry scene of the -demo start.
 */
public class DemoTitle
{
	public DemoTitle()
	{
	}

	public void start()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
