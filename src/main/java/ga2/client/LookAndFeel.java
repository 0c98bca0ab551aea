package ga2.client;

import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.KWTStructHolder;
import raldelin.kwt.ResourceLibrary;
import raldelin.util.ResourceManager;

/**
 * The client's look: the screen size chosen in the settings and the layouts of every screen,
 * read from one resource folder, localised copies first.
 */
public class LookAndFeel
{
	/** Screen sizes indexed by ClientSetting.disp.reso; index 2 is the wide screen. */
	public static Vector2D[] sizedim = {
		new Vector2D(800, 600),
		new Vector2D(1024, 768),
		new Vector2D(1280, 720),
	};

	private static LookAndFeel laf = new LookAndFeel();

	String dir = "kwtamped2";
	int size;

	public static LookAndFeel getLAF()
	{
		return laf;
	}

	/**
	 * Null for a slot the game offers no size for: out of range, or the wide screen when it is
	 * disabled.
	 */
	public static Vector2D getSizeDimension(int i)
	{
		if(i<0 || i>=sizedim.length) return null;
		if(i==2 && !GameSetting.getSetting().usewidescreen) return null;
		return new Vector2D(sizedim[i]);
	}

	/**
	 * Adds the look's images, cursors, fonts and widget classes to the KWT base library. A
	 * localised folder is added after the common one, so its entries win.
	 */
	public void initLookAndFeel(String dir, int size)
	{
		this.dir = dir;
		this.size = size;
		ResourceLibrary lib = (ResourceLibrary)KWTManager.getBaseLibrary();
		Resource r = ResourceManager.getResource("/"+dir);
		if(r != null) lib.addResource(r);
		Resource lr = GameSetting.getSetting().getLocalResource(dir);
		if(lr != null) lib.addResource(lr);
		lib.refresh();
	}

	/**
	 * The layout at path inside the look's folder, or null when there is none.
	 */
	public KWTStruct getKWTStruct(String path)
	{
		String name = dir+"/"+path;
		Object o = GameSetting.getSetting().getLocalContent(name);
		if(o == null) o = ResourceManager.getContent("/"+name);
		try
		{
			if(o instanceof KWTStructHolder) return ((KWTStructHolder)o).getKWTStruct();
		}
		catch(Exception e)
		{
			// a layout that does not decode counts as missing
			e.printStackTrace();
			return null;
		}
		if(o instanceof KWTStruct) return (KWTStruct)o;
		return null;
	}

	/**
	 * A copy of the current screen size; callers may change it.
	 */
	public Vector2D getSizeDimension()
	{
		return new Vector2D(sizedim[size]);
	}

	public int getSize()
	{
		return size;
	}
}
