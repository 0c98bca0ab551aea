/*
 * Builds the tooltip popup for a hovered object: createHelp clears the container, then addObject
 * dispatches on the object's type to helpers that append image and text figures at a shared layout
 * cursor. The fields px and py are that cursor, where py is the next free y and grows with each
 * row, and px is the next column's x and grows by 146 per column. After layout the same two fields
 * serve as the popup's width and height. Every helper must therefore advance py for what it adds,
 * and the column-based helpers also advance px themselves.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.client.ui.MegaGachaDialog;
import ga2.data.AmpedItem;
import ga2.data.DungeonSkillData;
import ga2.data.GachaData;
import ga2.data.ItemAdditionalData;
import ga2.data.NPCInfo;
import ga2.data.QuestData;
import ga2.data.RankData;
import ga2.data.SkillData;
import ga2.data.TechData;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.HelpFactory;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.util.RaldelinUtil;

public class AmpedHelpFactory extends Container implements HelpFactory{
	/**
	 * Background texture, stretched over the whole popup in paint.
	 */
	Texture helppopup = KWTManager.getLibrary().getImage("helppopup");
	int py;
	int px;
	/**
	 * One container is reused for every tooltip, so each call discards the previous content.
	 * Layout starts at y 10 and x 4. A single column adds 146 to that x, giving a popup 150 wide,
	 * and 6 is added below the last row as a bottom margin.
	 */
	public Component createHelp(Object obj){
		clear();
		py = 10;
		px = 4;
		addObject(obj);
		py += 6;
		setRect(0, 0, px, py);
		updateFrame();
		return this;
	}
	public void paint(KWTGraphics g){
		// 3042 = GL_BLEND
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.kglColor1ui(0xffffffff);
		// Drawn 4 pixels wider than the bounds set in createHelp.
		helppopup.draw(0,0,bnd.w+4,bnd.h,g);
		g.kglSetEnable(3042,false);
		super.paint(g);
	}
	
	void addObject(Object obj){
		// Arrays carry options: [item, Boolean] passes the owned-count flag, [item, Boolean,
		// Boolean] also the usable-time flag, and [SkillData, Integer] passes the Integer to
		// addSkill as accs. Any other array falls back to its first element, and an empty array
		// yields an empty text row.
		if(obj instanceof Object[]){
			Object[] a = (Object[])obj;
			if(a.length==0){
				addObject("");
			}else if(a.length == 2){
				if(a[0] instanceof UserItems.Item && a[1] instanceof Boolean){
					addItem((UserItems.Item)a[0], (Boolean)a[1], false);
					px+=146;
				}else if(a[0] instanceof SkillData && a[1] instanceof Integer){
					// No px advance here because addSkill widens the popup itself.
					addSkill((SkillData)a[0], (Integer)a[1]);
				}else{
					addObject(a[0]);
				}
			}else if(a.length == 3){
				if(a[0] instanceof UserItems.Item && a[1] instanceof Boolean && a[2] instanceof Boolean){
					addItem((UserItems.Item)a[0], (Boolean)a[1], (Boolean)a[2]);
					px+=146;
				}else{
					addObject(a[0]);
				}
			}else{
				addObject(a[0]);
			}
			return;
		}
		if(obj instanceof SkillData){
			addSkill((SkillData)obj,0);
		}else if(obj instanceof NPCInfo){
			// addAllTech advances px per column on its own.
			addAllTech(((NPCInfo)obj).npcstyle.tec);
		}else if(obj instanceof UserQuest.Challenging){
			UserQuest.Challenging c = (UserQuest.Challenging)obj;
			addQuest(GameSetting.getSetting().getQuest(c.quest),c);
			px += 146;
		}else if(obj instanceof UserItems.Item){
			// Gacha entries that bundle several items get one generic localized description
			// instead of item details.
			if((obj instanceof GachaData.Item && ((GachaData.Item)obj).pluralitem!=null)){
				addText(GameSetting.getSetting().getLocalText("$gacha.desc.pluralitem"));
			}else{
				addItem((UserItems.Item)obj, true, false);
			}
			px += 146;
		}else if(obj instanceof int[]){
			int[] a = (int[])obj;
			addAllMixedSkill(a);
			px += 146;
		}else{
			addText(String.valueOf(obj));
			px += 146;
		}
	}

	void addSkill(SkillData s, int accs){
		int tnum = 0;
		TechData[] tec = null;
		// Keeps only non-null techs not flagged teclistdisable whose adjustTech accepts them;
		// adjustTech is given the list accepted so far.
		ArrayList al = new ArrayList();
		if( s.tec!=null ){
			for(int l=0;l<s.tec.length;l++){
				if(s.tec[l]!=null && !s.tec[l].teclistdisable){
					if(s.tec[l].adjustTech(al)){
						al.add(s.tec[l]);
					}
				}
			}
			tec = (TechData[])al.toArray(new TechData[al.size()]);
		}
		if(tec==null){
			tec = s.tec;
		}
		tnum = al.size();
		// With no listed techs the skill is shown as text only, in one 146-wide column. A
		// DungeonSkillData that uses a value first gets a localized line with its current value
		// and maximum; valueType 1 or 2 picks the format, and other types add nothing. The plain
		// description follows.
		if(tnum==0){
			String desc = "";
			if(s instanceof DungeonSkillData && ((DungeonSkillData)s).useValue() && GetAmped2.getAmped2()!=null){
				UserItems items = GetAmped2.getAmped2().getUserItems();
				ItemAdditionalData dpd = items.getItemAdditionalData();
				if(dpd!=null){
					ItemAdditionalData.Info dsi = dpd.getSkillInfo_Skill(accs, s.getID());
					if(dsi!=null){
						String fmt = null;
						switch(((DungeonSkillData)s).valueType){
						case 1:
							fmt = GameSetting.getSetting().getLocalText("$useritem.balloonhelp.skill.charge");
							break;
						case 2:
							fmt = GameSetting.getSetting().getLocalText("$useritem.balloonhelp.skill.expaccumu");
							break;
						}
						if(fmt!=null){
							desc += String.format(fmt, dsi.getValue(), dsi.getValueMax()) + "\n";
						}
					}
				}
			}
			if(s.desc!=null && s.desc.length()>0){
				desc += s.desc;				
			}
			if(desc.length()>0){
				addText(desc,0xff,0xece9d8ff,false);
			}
			px += 146;
			return;
		}
		// Splits the techs into columns of at most 10, where w is the column count rounded up and
		// h is the rows per column. For 23 techs, w = 32/10 = 3 and h = 25/3 = 8, giving columns
		// of 8, 8 and 7.
		int w = (tnum + 9) / 10;
		int h = (tnum + w -1) / w;

		if(s.desc!=null && s.desc.length()>0){
			// The description spans all columns, for example 146*3-6 = 432 wide for three.
			addText(s.desc,0xff,0xece9d8ff,false,146*w-6);
		}
		int top = py;
		int idx = 0;
		for(int l=0;l<w;l++){
			int k = 0;
			// Only non-null entries count toward h, and the loop stops when the array runs out.
			while(k<h && idx<tec.length){
				TechData td = tec[idx++];
				if(td!=null){
					addTech(td);
					k++;
				}
			}
			px += 146;
			// Resetting py to top starts each column at the same height.
			py = top;
		}
		// Advances past the tallest column. addTech uses 34 per row when names are shown (17+17)
		// and 20 when they are not (17+3), so h = 8 adds 272 or 160.
		if(!GameSetting.getSetting().technamedisabled){
			py += 34*h;
		}else{
			py += 20*h;
		}
	}
	
	/**
	 * Uses the same column layout as addSkill, but without filtering or a description; a null or
	 * all-null array adds nothing, not even width.
	 */
	void addAllTech(TechData[] tec){
		int tnum = 0;
		if( tec!=null ){
			for(int l=0;l<tec.length;l++){
				if(tec[l]!=null){
					tnum++;
				}
			}
		}
		if(tnum==0){
			return;
		}
		int w = (tnum + 9) / 10;
		int h = (tnum + w -1) / w;

		int top = py;
		int idx = 0;
		for(int l=0;l<w;l++){
			int k = 0;
			while(k<h && idx<tec.length){
				TechData td = tec[idx++];
				if(td!=null){
					addTech(td);
					k++;
				}
			}
			px += 146;
			py = top;
		}
		if(!GameSetting.getSetting().technamedisabled){
			py += 34*h;
		}else{
			py += 20*h;
		}
	}
	
	/**
	 * Draws one tech row at the cursor: a 142x18 frame, a glow bar inset by 1 pixel, the icon, and
	 * two overlapping text figures for name and damage. When names are enabled, a second 17-pixel
	 * line holds the control name; otherwise only 3 pixels of spacing are added.
	 */
	void addTech(TechData t){
		ImageFigure i = new ImageFigure();
		i.setImageName("c08");
		i.setBlend(1);
		i.setColor(new KWTColor(0xff));
		i.setRect(px,py,142,18);
		addFigure(i);
		i = new ImageFigure();
		i.setImageName("barsquare_add");
		i.setBlend(2);
		i.setRect(px+1,py+1,140,16);
		addFigure(i);

		i = new ImageFigure();
		i.setBlend(1);
		i.setTexture(t.getIcon(0));
		i.setRect(px+1,py+1,16,16);
		addFigure(i);

		// Shows the control name in place of the tech name when tech names are disabled.
		TextFigure f = new TextFigure(
				!GameSetting.getSetting().technamedisabled ? t.name : t.getCtrName());
		f.setColor(new KWTColor(0xffffffff));
		f.setAlignment(3);
		f.setRect(px+1+17,py,120,18);
		f.reduceStrWidth();
		addFigure(f);
		f = new TextFigure(""+t.damage);
		f.setColor(new KWTColor(0xff6600ff));
		f.setAlignment(5);
		f.setWrapText(true);
		f.setRect(px+2, py, 138, 18);
		addFigure(f);
		py += 17;
		if(!GameSetting.getSetting().technamedisabled){
			f = new TextFigure(t.getCtrName());
			f.setColor(new KWTColor(0xff));
			f.setAlignment(5);
			f.setWrapText(true);
			f.setRect(px, py, 142, 18);
			addFigure(f);
			py += 17;
		}else{
			py += 3;
		}
	}
	
	/**
	 * Kind 11 items are passed to addQuest by their id. Every other kind needs an AmpedItem, and
	 * its description is built up in layers only when the client instance exists.
	 */
	void addItem(UserItems.Item i, boolean shownum, boolean showUsableTime){
		GameSetting gs = GameSetting.getSetting();
		switch(i.kind){
		case 11:
			addQuest(gs.getQuest(i.id),null);
			break;
		default:
			AmpedItem aitem = i.getAmpedItem();
			if(aitem!=null){
				GetAmped2 amped = GetAmped2.getAmped2();
				String desc = aitem.getDesc();
				if(amped!=null){
					UserItems items = amped.getUserItems();
					if(shownum && i.hasNumber()){
						// Looks up the user's own stack with this kind and id, so the count shows
						// what is owned rather than i.num; it shows 0 when none is owned.
						UserItems.Item gi = items.getItem(i.kind, i.id);
						desc = String.format(
									gs.getLocalText("$useritem.balloonhelp.hasnumber"),
										gi==null?0:gi.num)
										+ "\n" + (desc==null?"":desc);
					}
					
					if(showUsableTime){
						ItemAdditionalData iaData = items.getItemAdditionalData();
						if(iaData!=null){
							String usableTime = iaData.getUsableTimeStr(i);
							if(usableTime!=null && !usableTime.equals("")){
								// Prepended after the count, so the usable-time line ends up above
								// the count line.
								desc = usableTime + "\n" + (desc==null?"":desc);
							}
						}
					}
					
					// Kind 17 guild-battle ranks format their text with val and count. val
					// defaults to 1, or to usableDays-1 for terminable items. Season info, when
					// present, overrides both with its value and its max plus 1.
					if(i.kind== 17 && RankData.Rank.isGuildBattle(i.id)){
						int count = 0;
						int val = 1;
						if(i instanceof UserItems.TerminableItem){
							val = ((UserItems.TerminableItem)i).usableDays-1;
						}
						ItemAdditionalData.Info info = items.getInfoGuildbattleSeason(i);
						if(info!=null){
							val = info.getValue();
							count = info.getValueMax()+1;
						}
						if(aitem instanceof RankData.Rank){
							RankData.Rank ritem = (RankData.Rank)aitem;
							desc = String.format(ritem.desc,val,count);
							desc = ritem.getDesc(desc);
						}
					}
					if(i instanceof MegaGachaDialog.Item){
						MegaGachaDialog.Item megaitem = (MegaGachaDialog.Item)i;
						if(megaitem.addHelp!=null){
							desc = (desc==null?"":desc) + "\n\n" + megaitem.addHelp;
						}
					}
				}
				String name = i.getName();
				// With a description, the name row uses offset 0 so the body sits directly below
				// it; a name shown alone uses the default offset of 1.
				if(RaldelinUtil.isNotEmpty(desc)){
					addText(name,0xffff55ff,0xbb0000ff, 0, true);
					addText(desc,0xffffffff,0x333333ff, 0, false);
				}else{
					addText(name,0xffff55ff,0xbb0000ff, true);								
				}
			}
		}
	}
	
	void addQuest(QuestData q, UserQuest.Challenging c){
	}
	
	/**
	 * The overloads default to no background, offset 1 and width 140. A back of 0 means no panel,
	 * and a glow is drawn only on a panel.
	 */
	void addText(String s){
		addText(s,0xff,0,false);
	}
	void addText(String s, int color, int back, boolean glow){
		addText(s, color, back, 1, glow);
	}
	void addText(String s, int color, int back, boolean glow, int width){
		addText(s, color, back, 1, glow, width);
	}
	void addText(String s, int color, int back, int offset, boolean glow){
		addText(s, color, back, offset, glow, 140);
	}
	/**
	 * Text sits at a fixed left x rather than px, so it always starts at the popup's left edge.
	 */
	void addText(String s, int color, int back, int offset, boolean glow, int width){
		ImageFigure i =null;
		ImageFigure glowFig = null;
		if(back!=0){
			i = new ImageFigure();
			i.setImageName("panel_4");
			i.setBlend(1);
			i.setColor(new KWTColor(back));
			if(glow){
				glowFig = new ImageFigure();
				glowFig.setImageName("barsquare_add");
				glowFig.setBlend(2);
			
			}
		}
		TextFigure f = new TextFigure(s);
		f.setColor(new KWTColor(color));
		f.setAlignment(4);
		f.setWrapText(true);
		f.setRect(2,py,width, 18);
		// Wrapped text is measured, the panel and glow are sized to its real height, and py moves
		// by that height plus 2. A single line uses a fixed 18-pixel row and moves py by 19 plus
		// offset, which is 20 with the default offset.
		if(f.getLines()>1){
			Vector2D _p = f.getTextBounds(new Vector2D());
			float _h = _p.y;
			f.setRect(5, py+1, width, _h);
			if(i!=null)i.setRect(4, py+1, width+2, _h);
			if(glowFig!=null)glowFig.setRect(5, py+2, width, _h - 2);
			py += _h+2;
		}else{
			if(i!=null)i.setRect(4, py, width+2, 18);
			if(glowFig!=null)glowFig.setRect(5, py+1, width, 16);
			py += 19 + offset;
		}
		if(i!=null)addFigure(i);
		if(glowFig!=null)addFigure(glowFig);
		addFigure(f);
	}
	/**
	 * Works like addText without a background, 150 wide at x 0; a single line advances py by 18.
	 */
	void addRichText(String s){
		RichTextFigure f = new RichTextFigure();
		f.setColor(new KWTColor(0xff));
		f.setRect(0,py,150,18);
		f.setText(s);
		if(f.getLines()>1){
			Vector2D _p = f.getTextBounds(new Vector2D());
			float _h = _p.y;
			f.setRect(0, py+1, 150, _h);
			py += _h+2;
		}else{
			py += 18;
		}
		addFigure(f);
	}
	/**
	 * Unknown skill ids are skipped. All skills share one column, and the caller adds its width.
	 */
	void addAllMixedSkill(int[] s){
		if(s==null)return;
		GameSetting set = GameSetting.getSetting();
		for(int i=0;i<s.length;i++){
			SkillData skill = set.getSkill(s[i]);
			if(skill!=null){
				addMixedSkill(skill);
			}
		}
	}
	/**
	 * The header row is styled like addTech, but its level icon and name are tinted with the
	 * skill's level colour; the description follows on a dark panel.
	 */
	void addMixedSkill(SkillData skill){	
		ImageFigure i = new ImageFigure();
		i.setImageName("c08");
		i.setBlend(1);
		i.setColor(new KWTColor(0xff));
		i.setRect(px,py,142,18);
		addFigure(i);
		i = new ImageFigure();
		i.setImageName("barsquare_add");
		i.setBlend(2);
		i.setRect(px+1,py+1,140,16);
		addFigure(i);
		KWTColor col = new KWTColor(SkillData.getLevelColor(skill.skilllevel));
		ImageFigure im = new ImageFigure();
		im.setImageName("skilllv"+(skill.skilllevel+1));
		im.setBlend(1);
		im.setColor(col);
		im.setRect(px,py,16,16);
		addFigure(im);
		TextFigure t = new TextFigure(skill.getName());
		t.setTextStyle(new TextStyle("gothic",null,new KWTColor(0xff)), null);
		t.setColor(col);
		t.setAlignment(3);
		t.setRect(px+3+17,py-1,120,18);
		t.reduceStrWidth();
		addFigure(t);
		py += 17;

		ImageFigure back = null;
		back = new ImageFigure();
		back.setImageName("panel_4");
		back.setBlend(1);
		back.setColor(new KWTColor(0x333333ff));
		RichTextFigure f = new RichTextFigure();
		f.setColor(new KWTColor(0xffffffff));
		f.setRect(0,py,140,18);
		f.setText(skill.getDesc());
		f.setParam(12, new int[]{3});
		// Multi-line panels grow by one pixel per line. For 3 lines of height 42, py advances 42 +
		// 7 + 3/2 = 50, while a single line advances a fixed 21.
		if(f.getLines()>1){
			Vector2D _p = f.getTextBounds(new Vector2D());
			float _h = _p.y;
			back.setRect(px, py+3, 142, _h+f.getLines());
			f.setRect(px+1, py+4, 140, _h);
			py += _h + 7 + f.getLines()/2;
		}else{
			back.setRect(px, py+3, 140+2, 16);
			f.setRect(px+1, py+3, 140, 16);
			py += 21;
		}
		addFigure(back);
		addFigure(f);
	}
}
