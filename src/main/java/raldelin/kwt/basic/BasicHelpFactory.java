/*
 * Help factory that returns itself as the help component: createHelp ignores its argument, removes
 * any children, sizes itself to 128x24 and returns this same container. paint fills and outlines
 * that area and then draws the children.
 */
package raldelin.kwt.basic;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.HelpFactory;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Stroke;

public class BasicHelpFactory extends Container implements HelpFactory
{
	protected static Stroke istroke = new Stroke(CosmicStyle.gray4,1);
	protected static Stroke ostroke = new Stroke(CosmicStyle.black,1);
	
	public Component createHelp(Object t)
	{
		clear();
		
		
		setRect(0,0,128, 24);
		updateFrame();
		return this;
	}
	
	public void paint(KWTGraphics g)
	{
		g.setStroke(istroke, ostroke);
		g.setFill(CosmicStyle.dbluefill);
		g.fillRect(0, 0, bnd.w, bnd.h, 0);
		g.drawRect(0, 0, bnd.w, bnd.h, 0);
		super.paint(g);
	}
	
}
