/*
 * Keeps the skin editor's state for one user in a cache file under bin/cache, where each value is
 * a compressed serialized object stored under a string key. The constructor opens the file and
 * stamps it with the user's name hash, and every other method reads or writes through the shared
 * cf handle. The current skin is stored as one "skin" entry, or as a chain "skin_0", "skin_1", …
 * when it compresses to more than 65535 bytes. Parts, reset images and reset VC data use keys
 * built from kind and id. If the constructor throws, cf stays null and each later call fails
 * inside its own try block.
 */
package ga2.client;

import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.setting.GameSetting;

import java.io.File;
import java.util.ArrayList;

import raldelin.gfx.img.GLImage;
import raldelin.io.CacheFile;
import raldelin.io.CacheFile.Entry;
import raldelin.util.RaldelinUtil;

public class SkinEditorCache
{
	
	CacheFile cf;
	/**
	 * Name hash of the uid the open file was stamped with; a mismatch on open discards the file.
	 */
	int uidhash;
	public SkinEditorCache(String uid)
	{
		try{
			
			uidhash = RaldelinUtil.getNameHash(uid);
			File current = new File("bin/cache");
			if(!current.isDirectory())
				current.mkdir();
			// With the cn language the entrance id goes into the file name, so each entrance keeps
			// a separate cache.
			String entranceid = GameSetting.getSetting().isLanguage("cn")?"_ent"+GetAmped2.getAmped2().entranceid:"";
			cf = CacheFile.open("bin/cache/"+uid+entranceid+".skincache");
			Entry e = cf.getEntry("uid");
			if(e!=null)
			{
				byte[] b = e.getData();
				int i = (Integer)RaldelinUtil.fromByteArray(b);
				System.out.println("skincache uid check : "+i+" , "+uidhash);
				// A stored hash that differs from the current one means the file belongs to
				// another name, so it is deleted and reopened empty before being restamped.
				if(i != uidhash)
				{
					System.out.println("skincache uid error.... create new cache.");
					cf.close();
					new File("bin/cache/"+uid+entranceid+".skincache").delete();
					cf = CacheFile.open("bin/cache/"+uid+entranceid+".skincache");
					cf.create("uid", RaldelinUtil.toByteArray(new Integer(uidhash)), 0);
				}
			}else
				cf.create("uid", RaldelinUtil.toByteArray(new Integer(uidhash)), 0);
		}catch(Exception e){e.printStackTrace();cf=null;}
	}
	public synchronized void save()
	{
		
	}
	public synchronized void close()
	{
		try{
		cf.close();
		cf = null;
		}catch(Exception e){e.printStackTrace();}
	}
	
	/**
	 * Returns the stored byte size, either of the single "skin" entry or summed over the chunk
	 * chain up to the first missing index; for example, skin_0 of 65535 and skin_1 of 10000 with
	 * no skin_2 gives 75535.
	 */
	public int getCurrentSkinSize()
	{
		try{
			Entry e = cf.getEntry("skin");
			if(e == null)
			{
				e = cf.getEntry("skin_0");
				if(e == null)return 0;
				int size = e.size();
				for(int l=1;true;l++)
				{
					e = cf.getEntry("skin_"+l);
					if(e == null)
						return size;
					size += e.size();
				}
			}else return e.size();
		}catch(Exception ex){ex.printStackTrace();}
		return 0;
	}
	/**
	 * Joins the chunks in index order into one buffer before uncompressing, since the compressed
	 * stream was cut at fixed offsets by split.
	 */
	public PlayerSkinCipherData getCurrentSkin()
	{
		try{
			PlayerSkinData psd;
			Entry e = cf.getEntry("skin");
			if(e == null)
			{
				e = cf.getEntry("skin_0");
				if(e == null)return null;
				byte[] b = e.getData();
				int len = b.length;
				ArrayList parts = new ArrayList();
				parts.add(b);
				for(int l=1;true;l++)
				{
					e = cf.getEntry("skin_"+l);
					if(e == null)break;
					b = e.getData();
					len += b.length;
					parts.add(b);
				}
				int offset = 0;
				b = new byte[len];
				for(int j=0;j<parts.size();j++)
				{
					byte[] part = (byte[])parts.get(j);
					System.arraycopy(part, 0, b, offset, part.length);
					offset += part.length;
				}
				psd = (PlayerSkinData)RaldelinUtil.uncompress(b);
			}
			else
			{
				byte[] b = e.getData();
				psd = (PlayerSkinData)RaldelinUtil.uncompress(b);
			}
			
			PlayerSkinCipherData pcsd = PlayerSkinCipherData.getPlayerSkinCipherData(psd);
			return pcsd;
		}catch(Exception ex){ex.printStackTrace();}
		return null;
	}
	/**
	 * A null argument removes only the single "skin" entry.
	 */
	public void setCurrentSkin(PlayerSkinCipherData pscd)
	{
		try{
			if(pscd == null)
				cf.delete("skin");
			else
			{
				PlayerSkinData psd = PlayerSkinCipherData.getPlayerSkinData(pscd);
				byte[] b = RaldelinUtil.compress(psd);
				if(b.length > 65535)	
				{
					cf.delete("skin");
					byte[][] parts = split(b);
					
					for(int l=0;l<parts.length;l++)
						cf.create("skin_"+l, parts[l], 0);
					// Deleting the entry just past the new chain cuts off a longer old chain;
					// after 3 old chunks and 2 new ones, removing skin_2 makes readers stop after
					// skin_1.
					cf.delete("skin_"+parts.length);
					
				}else
				{
					// Readers start the chain at skin_0, so removing it stops old chunks from
					// counting.
					cf.delete("skin_0");
					cf.create("skin", b, 0);
				}
				
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	/**
	 * Cuts b into full 65535-byte pieces while more than 65535 bytes remain, then one piece for
	 * the rest; 140000 bytes gives 65535, 65535 and 8930, and an empty array gives no pieces.
	 */
	byte[][] split(byte[] b)
	{
		ArrayList a = new ArrayList();
		int l,curs;
		for(l=0,curs=0;true;l++)
		{
			if(b.length - curs > 65535)
			{
				byte[] part = new byte[65535];
				System.arraycopy(b, curs, part, 0, 65535);
				curs += 65535;
				a.add(part);
			}else break;
		}
		if(b.length - curs > 0)
		{
			byte[] part = new byte[b.length - curs];
			System.arraycopy(b, curs, part, 0, b.length - curs);
			a.add(part);
		}
		return (byte[][])a.toArray(new byte[a.size()][]);
	}
	
	public void setPartsSkin(int kind,int id,Object o)
	{
		setPartsSkin(kind+""+id,o);
	}
	public void setPartsSkin(String key,Object o)
	{
		try{
			if(o == null)
				cf.delete(key);
			else
			{
				byte[] b = RaldelinUtil.compress(o);
				cf.create(key, b, 0);
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	public Object getPartsSkin(int kind,int id)
	{
		return getPartsSkin(kind+""+id);
	}
	public Object getPartsSkin(String key)
	{
		try{
			Entry e = cf.getEntry(key);
			if(e == null)return null;
			byte[] b = e.getData();
			Object o = RaldelinUtil.uncompress(b);
			return o;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	
	public void setResetImg(int kind,Object o,int i)
	{
		try{
			// Kind 2 holds an array of 8 images stored as 8 entries "2rimg<i>_0" to "2rimg<i>_7";
			// o must then hold at least 8 elements.
			if(kind == 2)
			{
				if(o == null)
				{
					String s;
					for(int l=0;l<8;l++)
					{
						s = kind+"rimg"+i+"_"+l;
						cf.delete(s);
					}
					return;
				}
				String s;
				byte[] b;
				GLImage[] gli = (GLImage[])o;
				for(int l=0;l<8;l++)
				{
					s = kind+"rimg"+i+"_"+l;
					b = RaldelinUtil.compress(gli[l]);
					cf.create(s, b, 0);
				}
				return;
			}
			if(o == null)
				cf.delete(kind+"rimg"+i);
			else
			{
				byte[] b = RaldelinUtil.compress(o);
				cf.create(kind+"rimg"+i, b, 0);
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	public Object getResetImg(int kind,int i)
	{
		try{
			if(kind == 2)
			{
				// Missing frames come back as null slots, so this branch returns an 8-slot array
				// even when nothing is stored.
				GLImage[] gli = new GLImage[8];
				for(int l=0;l<8;l++)
				{
					Entry e = cf.getEntry(kind+"rimg"+i+"_"+l);
					gli[l] = (e==null)?null:(GLImage)RaldelinUtil.uncompress(e.getData());
				}
				return gli;
			}
			Entry e = cf.getEntry(kind+"rimg"+i);
			if(e == null)return null;
			byte[] b = e.getData();
			Object o = RaldelinUtil.uncompress(b);
			return o;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
	/**
	 * Stores one object per kind under "<kind>rvc", or deletes it when o is null.
	 */
	public void setResetVC(int kind,Object o)
	{
		try{
			if(o == null)
				cf.delete(kind+"rvc");
			else
			{
				byte[] b = RaldelinUtil.compress(o);
				cf.create(kind+"rvc", b, 0);
			}
			return;
		}catch(Exception ex){ex.printStackTrace();}
	}
	public Object getResetVC(int kind)
	{
		try{
			Entry e = cf.getEntry(kind+"rvc");
			if(e == null)return null;
			byte[] b = e.getData();
			Object o = RaldelinUtil.uncompress(b);
			return o;
		}catch(Exception e){e.printStackTrace();}
		return null;
	}
}
