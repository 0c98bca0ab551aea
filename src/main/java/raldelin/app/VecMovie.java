/*
 * Wrapper for a native movie handle, mref, built from SWF data. setData (or setFile) creates the
 * handle at the current image size, replacing any earlier one and clearing the clip cache. The
 * movie then exposes its root clip, hit testing and texture drawing. Clips are inner objects that
 * hold a native clip reference and read mref from the movie. Before loading, setImageSize only
 * records w and h; after loading it also resizes the native movie.
 */
package raldelin.app;

import java.io.File;
import java.io.FileInputStream;

import raldelin.util.Inttable;

/**
 *  SWFから2D画像のみの座標とアニメーションを抽出。アニメーションは座標データとして再生される。
 *
 *  サイズはおおきすぎるとエラーになると思う…
 *
 *  swfのサムネイル位置を見て、レベルを指定し、フレーム移動する使い方。
 */
public class VecMovie
{

	private long mref;
	private Inttable clips = new Inttable();
	private Clip rootclip;
	/**
	 * The 64x64 default is passed to n_init unless setImageSize ran first.
	 */
	private int w = 64, h = 64;

	public void setImageSize(int wi, int he)
	{
		if(w != wi || h != he)
		{
			w = wi;
			h = he;
			if(mref != 0)
				n_setSize(mref, w, h);
		}
	}
	
	public void setFile(File f)
	{
		try
		{
			int len = (int)f.length();
			byte[] b = new byte[len];
			FileInputStream fis = new FileInputStream(f);
			try { fis.read(b); }
			finally { fis.close(); }
			setData(b, 0, b.length);
		}catch(Exception e){ e.printStackTrace(); }
	}

	public void setData(byte[] data, int offs, int length)
	{
		if(mref != 0)
			n_dispose(mref);
		clips = new Inttable();
			
		mref = n_init(data, offs, length, w, h);
		// A 0 handle from n_init means the data could not be loaded.
		if(mref == 0) throw new RuntimeException("VecMovie setData fault  size:" + length);

		long rc = n_getRootClip(mref);
		rootclip = new Clip(rc); 
	}
	
	public float getParamf(int pid)
	{ return n_getParamf(mref, pid); }
	
	public void drawToTexture(int idx, int freq, int phase)
		{ n_drawToTexture(mref, idx, freq, phase); }

	public Clip getRootClip()
	{ return rootclip; }
	
	public Clip getHitClip(int x, int y)
	{
		long l = n_getHitClip(mref, x, y);
		if(l != 0)
		{
			// The cache key is the low 32 bits of the native reference, so one hit target maps to
			// one Clip object.
			int i = (int)l;
			Clip c = (Clip)clips.get(i);
			if(c != null) return c;
			c = new Clip(l);
			clips.put(i, c);
			return c;
		}else
			return null;
	}

  protected void finalize() throws Throwable
  {
    super.finalize();
    // Frees the native movie when this object is collected.
    if(mref != 0) n_dispose(mref);
  }

  private native static long n_init( byte[] data, int offs, int len, int wi, int he );
  private native static void n_dispose( long mref );
  private native static void n_setSize( long mref, int wi, int he );
  private native static void n_drawToTexture( long mref, int idx, int f, int phase );
  private native static float n_getParamf( long mref, int pid );
  private native static long n_getRootClip( long mref );
  private native static long n_getHitClip( long mref, int x, int y );
  
  private native static Object n_getClipParamv( long cref, int pid );
  private native static float n_getClipParamf( long cref, int pid );
  private native static void n_moveClipFrame( long mref, long cref, int f );
  
  public class Clip
  {
  	private long cref;
  	private String name;
  	private int framenum = -1, frm;
  	
  	Clip(long cref)
  	{
  		this.cref = cref;
  		// Param id 0 gives the clip name and id 1 its frame count.
  		name = (String)n_getClipParamv( cref, 0 );
  		framenum = (int)n_getClipParamf( cref, 1 );
  	}
  	
  	/**
  	 * Also checks the owning movie's handle, so clips read as invalid once mref is 0.
  	 */
  	public boolean isValid(){ if(mref != 0 && cref != 0) return true; else return false; }
  	
  	public String getName(){ return name; }
  	public int getFrameNum(){ return framenum; }
  	public int getCurrentFrame(){ return frm; }
  	public void moveFrame(int f)
  	{
  		if(!isValid()) return;
  		n_moveClipFrame(mref, cref, f);
  		// Records the last requested frame; it is not read back from native code and starts at 0.
  		frm = f;
  	}
  	
  	public float getParamf(int pid){ return n_getClipParamf(cref, pid); }
  }
}
