/*
 * Checks that the client's resource packages match the version number in the game settings, where
 * -1 turns all checks off. getVersion compares the bundled classes version and each "#version."
 * resource under the resource root, and throws on the first mismatch. checkKxrVersion opens each
 * extra archive the launcher lists and compares its version entry, returning false instead of
 * throwing. Both methods first reload the shared static ver from the settings.
 */
package ga2.client;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.util.HashMap;

import raldelin.io.KxrFile;
import raldelin.io.Resource;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class PackageManager
{
	/**
	 * Maps each numbered archive name to a list of folder names.
	 */
	static HashMap kxrmap = new HashMap();
	static {
		kxrmap.put("1.kxr", new String[]{
			"accs", "action", "efx", "icon", "item", "special", "test",
		});
		kxrmap.put("2.kxr", new String[]{
			"chara",
		});
		kxrmap.put("3.kxr", new String[]{
			"stage", "myroom",
		});
		kxrmap.put("4.kxr", new String[]{
			"kwtamped2", "illust", "snd",
		});
		kxrmap.put("5.kxr", new String[]{
			"lang",
		});
	}

	/**
	 * 封包版本
	 */
	static int ver = -1;

	/**
		返回客户端封包版本，如果为-1，则不检查
	 */
	public static int getVersion()
		throws IOException
	{
		ver = GameSetting.getSetting().version;
		if(ver == -1)
			return -1;

		Resource r = Resource.fromClass(PackageManager.class, "#version.classes.kxr");
		if(r != null){
			// The resource content must be a Number, and only its int value is compared.
			versionCheck("classes", ver, ((Number)r.getContent()).intValue());
		}

		Resource[] list = ResourceManager.getRoot().getList();
		for(int l = 0;l < list.length;l++)
		{
			Resource res = list[l];
			// The text after the prefix names the resource in the error, so "#version.stage"
			// reports "stage".
			if(res.getName().startsWith("#version."))
				versionCheck(res.getName().substring("#version.".length()), ver, ((Number)res.getContent()).intValue());
		}

		return ver;
	}

	/**
	 * 检查额外载入KXR的版本是否与设置中的一致
	 */
	public static boolean checkKxrVersion()
		throws Exception
	{
		ver = GameSetting.getSetting().version;
		if(ver == -1)
			return true;

		KxrFile kxr = null;
		try {
			for(int l = 0;l < GA2Launcher.addKXR.length;l++)
			{
				String fname = GA2Launcher.addKXR[l];

				// Closes the previous archive before opening the next, so only one is open at a
				// time, and the finally block closes the last one.
				if(kxr != null)
					kxr.close();
				kxr = KxrFile.open("bin/" + fname, PackageUpdater.getPW(fname), "r");

				KxrFile.Entry e = kxr.getRoot().getEntry("#version." + fname);
				// A missing version entry counts as a mismatch.
				if(e == null)
					return false;

				byte[] b = new byte[e.size()];
				e.getData(b);
				Number n = (Number)RaldelinUtil.fromByteArray(b);
				if(ver != n.intValue())
					return false;
			}
			return true;
		}
		catch(Exception e)
		{
			// Any failure to open or decode an archive is printed and reported as a mismatch
			// rather than thrown.
			e.printStackTrace();
			return false;
		}
		finally
		{
			if(kxr != null)
				kxr.close();
		}
	}

	static void versionCheck(String resname, int v0, int v)
		throws IOException
	{
		if(v0 != v)
		{
			throw new IOException("Resource[" + resname + "] version incorrect : " + v + " != " + v0);
		}
	}
}
