/*
 * Draws a quest progress strip with the quest name as a text figure over a tinted bordered
 * backdrop. When getFrame is positive it adds a coloured fill, the master image and a white
 * overlay whose opacity depends on the frame, before child figures paint.
 */
package ga2.laf.amped2;

import ga2.data.QuestData;
import ga2.data.UserQuest;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;

public class QuestProgressPanel extends Container
{
	UserQuest.Challenging c1;
	UserQuest.Challenging c2;

	Texture rborder;
	Texture complete;
	Texture master;
	TextFigure questname;
	int pnum;
	float py=24;

	public QuestProgressPanel()
	{
		questname=new TextFigure();
		questname.setColor(new KWTColor(0xffffffff));
		questname.setTextStyle(new TextStyle("gothic",null,new KWTColor(0xcc3300ff)),null);
		questname.setRect(8,0,120,16);
		addFigure(questname);

		rborder=KWTManager.getLibrary().getImage("rborder");
		complete=KWTManager.getLibrary().getImage("q_complete");
		master=KWTManager.getLibrary().getImage("q_master");
	}

	public static final int BARWIDTH=360;

	public Vector2D getPreferredSize(Vector2D v)
	{
		// Height follows py, which reset restores to 24, giving 28.
		return v.set(bnd.w,py+4);
	}

	public void set(UserQuest.Challenging c1,UserQuest.Challenging c2)
	{
	}

	public void set(UserQuest.Challenging c1)
	{
	}

	void reset()
	{
		py=24;
		pnum=0;
		// clear drops every figure, including questname, so it is added back.
		clear();
		questname.setText("");
		addFigure(questname);
	}

	public void setQuestData(QuestData d)
	{
		questname.setText(d.name);
	}

	public void paint(KWTGraphics g)
	{
		// The capability enabled here is disabled again before super.paint, so child figures draw
		// with it off.
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);

		if (getFrame()>0)
		{
			g.setFill(0xcc3300ff);
			g.fillRect(8,0,bnd.w,bnd.h,0);
			master.draw(bnd.w-128,-6,g);
		}
		g.kglColor1ui(0x3e71a4ff);
		rborder.draw(8,16,bnd.w-8,bnd.h-16,g);

		if (getFrame()>0)
		{
			g.setFill(1,1,1,1-getFrame()/10);
			g.fillRect(8,0,bnd.w,bnd.h,0);
		}

		g.kglSetEnable(3042,false);
		super.paint(g);
	}

	public void updateFrame()
	{
		super.updateFrame();
	}
}
