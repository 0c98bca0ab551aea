package ga2.client;

import raldelin.geom.Vector2D;
import raldelin.kwt.KWTStruct;

public class LookAndFeel
{
	/** Screen sizes indexed by ClientSetting.disp.reso; index 2 is the wide screen. */
	public static Vector2D[] sizedim = {
		new Vector2D(800, 600),
		new Vector2D(1024, 768),
		new Vector2D(1280, 720),
	};

	public static LookAndFeel getLAF()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public static Vector2D getSizeDimension(int i)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public void initLookAndFeel(String dir, int size)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public KWTStruct getKWTStruct(String path)
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public Vector2D getSizeDimension()
	{
		throw new UnsupportedOperationException("not written yet");
	}

	public int getSize()
	{
		throw new UnsupportedOperationException("not written yet");
	}
}
