/*
 * Draws its texture, if one is set, centred in the button where the label text would go, enabling
 * capability 3042 only for the duration of that draw.
 */
package tool;

import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.basic.BasicButton;

public class ImageButton extends BasicButton{
	Texture tex;
	public ImageButton(){
		this(null);
	}
	public ImageButton(Texture t){
		super("");
		setImage(t);
	}
	public void setImage(Texture t){
		tex=t;
		repaint();
	}
	protected void drawText(KWTGraphics g){
		if(tex!=null){
			g.setColor(getTextColor());
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);
			float w=tex.getWidth();
			float h=tex.getHeight();
			tex.draw((int)((bnd.w-w)*0.5f),(int)((bnd.h-h)*0.5f),w,h,g);
			g.kglSetEnable(3042,false);
		}
	}
}
