/*
 * A text label whose font is chosen from its initial text, with the text figure filling the
 * component's bounds.
 */
package tool;

import raldelin.gfx.font.GLFont;
import raldelin.kwt.Component;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.CosmicStyle;

/**
	短いラベル文字を表示させる
*/
public class ELabel extends Component{

	private static GLFont getFont(String s){

		// Any character above 0x7e, which lies outside printable ASCII, selects "gothic".
		// Otherwise "C21wide" is used, so "abc" gets C21wide and any kana gets gothic.
		for(int i = 0;i < s.length();i++){
			if(s.charAt(i) > 0x7e){
				return (GLFont) KWTManager.getLibrary().getFont("gothic");
			}
		}
		return (GLFont) KWTManager.getLibrary().getFont("C21wide");
	}


	private final TextFigure fig;

	public ELabel(){
		this("");
	}

	public ELabel(String s){
		fig = new TextFigure(s);
		fig.setColor(CosmicStyle.white);
		// The font is chosen only here, so later calls to setText keep this font.
		fig.setFont(getFont(s));
		setAlignment(3);
	}

	public ELabel(String s,String font){
		fig = new TextFigure(s);
		fig.setColor(CosmicStyle.white);
		// This constructor takes the named font as a text style and skips the automatic choice.
		fig.setTextStyle(new TextStyle(font),null);
		setAlignment(3);
	}

	public void setText(String s){
		fig.setText(s);
	}

	public void setAlignment(int alignment){
		fig.setAlignment(alignment);
	}

	public void setColor(KWTColor c){
		fig.setColor(c);
	}

	public void setRect(float x,float y,float w,float h,float pivx,float pivy){
		super.setRect(x,y,w,h,pivx,pivy);
		// The figure is placed at the component's local origin at full size.
		fig.setRect(0,0,w,h);
	}

	public void updateLayout(){
		fig.updateLayout();
	}

	public void paint(KWTGraphics g){
		fig.paint(g);
	}
}
