/*
 * A component that draws the image for a skin id, taken from the shared SkinManager. When the
 * image is not yet available, setSkinID asks the manager to load it. paint then checks again on
 * each draw until the image arrives, and wraps it in a registered texture.
 */
package ga2.laf.amped2;

import ga2.client.SkinManager;

import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;

public class SkinIcon extends Component {
	
	/**
	 * スキンアイコン。IDから画像を取る。
	 */
	
	public static final int PARAM_SKINID = 50;
	static final ParamDesc itemiddesc = new ParamDesc("SKIN ID", PARAM_SKINID, 4, true, true, new float[]{1.0f, 1.0f, Integer.MIN_VALUE, Integer.MAX_VALUE});
	
	int sid;
	GLImage img;
	Texture icon;
	
	/**
	 * True from a missed lookup until the paint call that finds the loaded skin.
	 */
	boolean loading;
	
	public void setSkinID(int id){
		this.sid = id;
		
		SkinManager skinManager = SkinManager.getManager();
		Object skin = skinManager.getSkin(sid);
		if(skin != null){
			setSkin(skin);
		} else {
			// Cleared under the paint lock so that paint does not draw the old icon for the new
			// id.
			synchronized(KWTManager.PAINT_LOCK) {
				img = null;
				icon = null;
				loading = true;
			}
			skinManager.registerLoading(sid);
		}
	}
	
	void setSkin(Object o){
		// Only GLImage skins produce a texture; any other object leaves the previous img and icon
		// in place.
		if(o instanceof GLImage){
			img = (GLImage)o;
			
			icon = new GLImageTexture(img);
			GLRegistry.register(icon); 
		}
	}
	
	public void paint(KWTGraphics g) {
		
		if(loading){
			SkinManager skinManager = SkinManager.getManager();
			Object skin = skinManager.getSkin(sid);
			if(skin != null){
				loading = false;
				setSkin(skin);
			}
		}
		
		// Drawn at the component origin with the colour set to opaque white.
		if(icon != null){
			// 3042 = GL_BLEND
			g.kglSetEnable(3042, true);
			g.kglSetBlend(1);		
			g.kglColor1ui(0xffffffff);
			
			icon.draw(0, 0, g);

			g.kglSetEnable(3042, false);
		}
	}
	
}
