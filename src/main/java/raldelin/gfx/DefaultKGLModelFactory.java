/*
 * Turns a Resource into a new KGLModel. The resource content is classified once by makeUserData
 * and cached on the resource as user data under key 4012. Each call then builds a fresh model of
 * the matching kind from that cached object.
 */
package raldelin.gfx;

import ga2.setting.GameSetting;

import raldelin.data.CurveData;
import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.data.MotionData;
import raldelin.data.ParticleData;
import raldelin.data.ScriptModelData;
import raldelin.data.SkinData;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;

public class DefaultKGLModelFactory extends KGLModelFactory
{
	/**
	 * Sentinel cached for content that is neither model data nor a loadable texture, so later
	 * calls return null without retrying.
	 */
	private final static Object invalobj = new Object();
	
	public KGLModel fromResource(Resource r)
	{
		if( r==null ) return null;
		Object o = r.getUserData(4012);
		if( o==null ) r.setUserData(4012,
			o = makeUserData(r));
		if( o==invalobj ) return null;
		// The array check precedes the single ModelData check.
		if( o instanceof ModelData[] )
			return new StaticModel((ModelData[])o);
		if( o instanceof ModelData )
			return new StaticModel((ModelData)o);
		if( o instanceof SkinData )
			return new SkinModel((SkinData)o);
		if( o instanceof MotionData )
			return new JointModel((MotionData)o);
		if( o instanceof Texture )
			return new BillboardModel((Texture)o);
		if( o instanceof MorphData )
			return new MorphModel((MorphData)o);
		if( o instanceof ParticleData )
			return new ParticleModel((ParticleData)o);
		if( o instanceof CurveData )
			return new CurveModel((CurveData)o);
		if( o instanceof ScriptModelData )
		{
			ScriptModelData sd = (ScriptModelData) o;
			KGLScriptModel kgl = new KGLScriptModel();
			kgl.setData(sd);
			return kgl;
		}
		return null;
	}

	synchronized Object makeUserData(Resource r)
	{
		Object o = r.getContent();
		if( o instanceof MotionData || o instanceof SkinData || 
			o instanceof CurveData || o instanceof ParticleData || o instanceof MorphData|| 
			o instanceof ScriptModelData ) return o;
		if( o instanceof ModelData ) return o;
		// Anything else is tried as a texture. On failure, a message is logged and the sentinel is
		// returned, so the resource stays invalid from then on.
		Texture t = Texture.fromResource(r);
		if( t!=null ) return t;
		GameSetting.getSetting().println("makeUserData fromResource t:null "
			+ "この対応のため、１度読み込み失敗したデータはずっと無効に。"
			+ "ただし、読み込み失敗部分の対応したためここに来ることは稀なはず。"
			+ "このログが出ていたらちぇーっく");
		return invalobj;
	}
	
}
