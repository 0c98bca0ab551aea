/*
 * Builds a help bubble whose panel grows with its content: a localized image of the text, a Korean
 * hotkey line and an optional subtext line. The constructor counts these into size, picks the
 * matching help panel or the small one, then places the figures; later setters change text, color
 * and scale.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.setting.GameSetting;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Place;
import raldelin.kwt.TextFigure;

public class HelpPopup extends Container
{
	String id;
	TextFigure msg;
	TextFigure hotkey;
	TextFigure subtext;
	ImageFigure bg;
	ImageFigure arrow;
	ImageFigure textimg;
	boolean small = false;
	boolean noImage;
	int time;
	int size;

	KWTStruct srt;

	public HelpPopup(String name, String txt, String hk, boolean hassub, boolean noImage)
	{
		this.id = name;
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/helppopup.kwt");
		// size starts at 1, adds the image height divided by 12 minus 1, adds one for a hotkey and
		// one when hassub is set, and is capped at 6; for example a 36-high image with a hotkey
		// gives 1+2+1 = 4 and panel e:help4.
		size = 1;
		this.noImage = noImage;
		if(!this.noImage)
		{
			Texture tex = Texture.fromResource(GameSetting.getSetting().getLocalResource("kwtamped2/help_" + txt + ".agi"));
			// When the image resource is missing, the popup falls back to showing txt as wrapped
			// text in msg.
			if(tex==null)
				this.noImage = true;
			else
			{
				textimg = new ImageFigure();
				textimg.setImageName("$kwtamped2/help_" + txt + ".agi");
				textimg.setRect(6,8, tex.getRectWidth(),tex.getRectHeight());
				textimg.setBlend(1);
				size += tex.getRectHeight()/12-1;
			}
		}

		if(GameSetting.getSetting().isLanguage("kr")&&hk!=null&&!hk.equals(""))
		{
			hotkey = new TextFigure();
			hotkey.setText(hk);
			size++;
		}
		if(hassub)
			size++;
		if(size>6)
			size = 6;

		ContainerData cd = srt.getLibrary().getPanel("e:help"+size);
		// The name e:smallhelp overrides the size-based panel, and with no hotkey its image moves
		// down 5.
		if(id.equals("e:smallhelp"))
		{
			cd = srt.getLibrary().getPanel(id);
			small = true;
			if(hotkey==null && textimg != null)
				textimg.y+=5;
		}
		float height = cd.bnd.h - (small? 15: 20);

		setContainerData(cd, srt.getLibrary());
		bnd.set(cd.bnd);
		if(hotkey!=null)
		{
			hotkey.setRect((small?2:5), height, (small? 48 : 67), 14);
			height -= 11;
			hotkey.setAlignment(1);
			hotkey.setColor(new KWTColor(0xFF));
			addFigure(hotkey);
		}
		msg = (TextFigure)findNamedFigure("msg", this);
		bg = (ImageFigure)findNamedFigure("bg", this);
		arrow = (ImageFigure)findNamedFigure("arrow", this);

		if(this.noImage)
		{
			msg.setText(txt);
			msg.setWrapText(true);
		}
		else if (textimg != null)
		{
			// Centres the text image horizontally in the panel.
			float tox = bnd.w/2-textimg.w/2;
			textimg.x = tox;
			addFigure(textimg);
		}

		updateMatrix();

	}

	public void setSpeaker(String speaker)
	{
	}

	public void setSubText(String txt)
	{
		// The subtext line is created once, 20 (15 when small) above the bottom and 11 higher when
		// a hotkey line exists; later calls only replace its text, and with none yet an empty txt
		// does nothing while txt must not be null.
		if(subtext!=null)
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				subtext.setText(txt);
			}
		}
		else if(!txt.equals(""))
		{
			synchronized(KWTManager.PAINT_LOCK)
			{
				subtext = new TextFigure();
				subtext.setText(txt);
				float height = bnd.h - (small? 15: 20);
				if(hotkey!=null)
					height -= 11;
				subtext.setRect(5, height, (small?48:67), 14);
				subtext.reduceStrWidth();
				subtext.setAlignment(1);
				subtext.setColor(new KWTColor(0xFF));
				addFigure(subtext);
				updateMatrix();
			}
		}
	}

	public void setMessage(String help)
	{
		msg.setText(help);
		msg.setWrapText(true);
		updateMatrix();
	}

	public void setBGColor(KWTColor color)
	{
		bg.setColor(color);
		arrow.setColor(color);
	}

	public void setScale(float scale)
	{
		p.sx = scale;
		p.sy = scale;

		updateMatrix();
	}

}
