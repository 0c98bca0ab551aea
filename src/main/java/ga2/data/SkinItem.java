/*
 * Wraps a skin id as an item: negative ids name official skins stored at officialskins[-id], and
 * other ids fall back to local texts. Name and description are looked up on first use and cached.
 */
package ga2.data;

import ga2.setting.GameSetting;

public class SkinItem
	implements Cloneable, AmpedItem
{

	int skinid;
	String name, desc;

	public SkinItem () {}
	public SkinItem (int id) { skinid = id; }

	public int getID () { return skinid; }

	/**
	 * Example: -3 is registered only if index 3 is within the table and that entry is non-null; 0
	 * and positive ids never are.
	 */
	public static boolean isRegistered (int id)
	{
		if (id < 0 && id*-1 < GameSetting.getSetting().officialskins.length
			&& GameSetting.getSetting().officialskins[id*-1] != null) return true;
		return false;
	}

	public boolean isRegistered () { return isRegistered(skinid); }

	public boolean isPrivately ()
	{
		return isRegistered()? getOfficial().isPrivately(): false;
	}

	public String getName ()
	{
		// Cached after the first call, so later table changes are not seen.
		if (name == null)
		{
			if (isRegistered()) name = getOfficial().getName();
			else name = GameSetting.getSetting().getLocalText("$menu.playerequip.skin");
		}

		return name;
	}

	public String getDesc ()
	{
		if (desc == null)
		{
			if (isRegistered()) desc = getOfficial().getDesc();
			else desc = GameSetting.getSetting().getLocalText("$menu.playerequip.skin.desc");
		}

		return desc;
	}

	public String getIcon () { return "icon/etc/skin.agi"; }
	public int getIconEffect () { return 0; }
	
	////////////////////////////////////////////////////////////////

	private OfficialSkinData getOfficial ()
	{
		// Valid only when isRegistered is true.
		return GameSetting.getSetting().officialskins[skinid*-1];
	}

	public Object clone ()
	{
		try
		{
			// Shallow copy; the cached strings are shared.
			return (SkinItem)super.clone();
		} catch (Exception e) { return null; }
	}
}
