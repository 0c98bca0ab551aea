/*
 * A checkbox drawn in three layers: a frame texture, a middle texture inset 4 pixels and an inner
 * filled rectangle, plus an optional label and centered icon. Colors for each state come from one
 * Motion filled by getMotion from ctable, and the selected flag chooses between the normal and
 * selected color sets and between a half-height and a nine-tenths inner fill. When a CheckboxGroup
 * is set, or found later by name through getSymbolObject, a press only selects and behaves like a
 * radio button; without one a press toggles. The group lookup is lazy and cached, and setting a
 * new group label clears the cache.
 */
package ga2.laf.amped2;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KeyFrameEventContainer;
import raldelin.kwt.Motion;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Selectable;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;

/**
 * 縁・中間・内の3層で描画するチェックボックス。
 * 選択時は内の色と塗りの高さが変わる。
 * グループに属している場合は、クリックで選択のみ行うラジオボタンとして振る舞う。
 */
public class AmpedCheckbox extends KeyFrameEventContainer implements Selectable {

	// 状態ごとの色（通常・無効・マウスインの順に各7色）
	static final int[][] ctable = {
			{255,0x333333ff,0x555555ff,0xff9933ff,0xff3300ff,0xff9933ff,0xffffffff,153,0x444444ff,0x444444ff,0x999999ff,0xff3300ff,0xff9933ff,0xffffffff,
					255,0x333333ff,0x555555ff,0xff9933ff,0xff3300ff,0xff9933ff,0xffffffff
			}
	};
	static Motion[] mot;
	
	public static final int FRAME_DEFAULT = 0;
	public static final int FRAME_HILIGHT = 1;
	public static final int FRAME_DISABLED = 2;
	public static final int FRAME_MOUSEIN = 3;
	public static final int FRAME_BUTTON_DOWN = 4;

	public static final int PARAM_GROUPLABEL = 12;
	public static final int PARAM_SELECTED = 14;
	public static final int PARAM_COLORTYPE = 50;
	public static final int PARAM_ICON = 51;
	public static final int PARAM_SHADOW = 52;
	public static final int PARAM_LABEL = 53;

	public static final int PARAM_COLOR1 = 1001;
	public static final int PARAM_COLOR2 = 1002;
	public static final int PARAM_COLOR3 = 1003;
	public static final int PARAM_ICONCOLOR = 1004;
	public static final int PARAM_COLOR2_SELECTED = 1006;
	public static final int PARAM_COLOR3_SELECTED = 1007;
	public static final int PARAM_ICONCOLOR_SELECTED = 1008;

	static ParamDesc groupdesc = new ParamDesc("GROUP",PARAM_GROUPLABEL,2,true,true);
	static ParamDesc selecteddesc = new ParamDesc("SELECTED",PARAM_SELECTED,3,true,true);
	static final ParamDesc colortypedesc = new ParamDesc("COLORTYPE",PARAM_COLORTYPE,4,true,true);
	static final ParamDesc icondesc = new ParamDesc("ICON",PARAM_ICON,2,true,true);
	static final ParamDesc shadowdesc = new ParamDesc("SHADOW",PARAM_SHADOW,3,true,true);
	static final ParamDesc labeldesc = new ParamDesc("LABEL",PARAM_LABEL,2,true,true);
	
	/**
	 * setParam ignores PARAM_COLORTYPE, so only direct field writes change what getParam reports
	 * here.
	 */
	int colortype = FRAME_DEFAULT;
	boolean shadow = true, selected = false;
	CheckboxGroup group;
	/**
	 * Name used to look up the group while group is null; an empty or null name leaves the box
	 * ungrouped.
	 */
	String grouplabel = "";
	TextFigure label;
	String labelText;
	Texture t1, t2,t3,ts;
	KWTColor c1 = new KWTColor(0xffffffff),c2 = new KWTColor(0xffffffff),c3 = new KWTColor(0xffffffff),iconc = new KWTColor(0xffffffff);
	/**
	 * Colors used in place of c2, c3 and iconc while selected.
	 */
	KWTColor sc2 = new KWTColor(0xffffffff),sc3 = new KWTColor(0xffffffff),siconc = new KWTColor(0xffffffff);
	float down = 0f;
	ImageFigure icon;
	
	public AmpedCheckbox() {
		this(null);
	}

	public AmpedCheckbox(CheckboxGroup group) {
		this.group = group;
		// Slots 0, 2 and 5 jump to frames 0, 2 and 3; no slot leads to the highlight or
		// button-down frame.
		setMethod(0,new KWTMethod().skipTo(0f));
		setMethod(2,new KWTMethod().skipTo(2f));
		setMethod(5,new KWTMethod().skipTo(3f));
		
		// Color row 0 is the only row in ctable, so any other index would be out of range.
		addMotion(getMotion(FRAME_DEFAULT, new Motion()),this);
		skipFrameTo(FRAME_DEFAULT);
		
		t1 = KWTManager.getLibrary().getImage("c12");
		t2 = KWTManager.getLibrary().getImage("c08");
		t3 = KWTManager.getLibrary().getImage("c08");
		ts = KWTManager.getLibrary().getImage("shadow_round");
		
		icon = new ImageFigure();
		label = new TextFigure();
		label.setTextStyle(new TextStyle("gothic",null,new Vector2D(1f,1f)),KWTManager.getLibrary());
		label.setAlignment(4);		
		setCursor(KWTManager.getLibrary().getCursor("finger"));		
	}

	/**
	 * Fills the given Motion and returns it, reading one ctable row in three groups of seven:
	 * offsets 0, 7 and 14 for frames 0, 2 and 3. Within each group the order is frame, middle,
	 * inner, icon, then selected middle, inner and icon, so c[11] is the selected middle color
	 * while disabled.
	 */
	Motion getMotion(int i,Motion mot) {
		int[] c = ctable[i];
		mot.setFrame(FRAME_DEFAULT);
		mot.setParam(PARAM_COLOR1,new KWTColor(c[0]));
		mot.setParam(PARAM_COLOR2,new KWTColor(c[1]));
		mot.setParam(PARAM_COLOR3,new KWTColor(c[2]));
		mot.setParam(PARAM_ICONCOLOR,new KWTColor(c[3]));
		mot.setParam(PARAM_COLOR2_SELECTED,new KWTColor(c[4]));
		mot.setParam(PARAM_COLOR3_SELECTED,new KWTColor(c[5]));
		mot.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[6]));
		mot.setFrame( FRAME_DISABLED);
		mot.setParam(PARAM_COLOR1,new KWTColor(c[7]));
		mot.setParam(PARAM_COLOR2,new KWTColor(c[8]));
		mot.setParam(PARAM_COLOR3,new KWTColor(c[9]));
		mot.setParam(PARAM_ICONCOLOR,new KWTColor(c[10]));
		mot.setParam(PARAM_COLOR2_SELECTED,new KWTColor(c[11]));
		mot.setParam(PARAM_COLOR3_SELECTED,new KWTColor(c[12]));
		mot.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[13]));
		mot.setFrame(FRAME_MOUSEIN);
		mot.setParam(PARAM_COLOR1,new KWTColor(c[14]));
		mot.setParam(PARAM_COLOR2,new KWTColor(c[15]));
		mot.setParam(PARAM_COLOR3,new KWTColor(c[16]));
		mot.setParam(PARAM_ICONCOLOR,new KWTColor(c[17]));
		mot.setParam(PARAM_COLOR2_SELECTED,new KWTColor(c[18]));
		mot.setParam(PARAM_COLOR3_SELECTED,new KWTColor(c[19]));
		mot.setParam(PARAM_ICONCOLOR_SELECTED,new KWTColor(c[20]));
		return mot;
	}

	public void updateLayout() {
		super.updateLayout();
		// Label covers the whole bounds and relies on its own alignment for placement.
		label.setRect(0f,0f,bnd.w,bnd.h);
	}

	/**
	 * Resolves the group from grouplabel on first need and caches it; it returns null while no
	 * name is set or the lookup finds nothing.
	 */
	public CheckboxGroup getCheckboxGroup() {
		if(group==null && grouplabel!=null && grouplabel.length()>0) {
			group = (CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
		}
		return group;
	}
	
	public void setCheckboxGroup(CheckboxGroup group) {
		this.group = group;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Does nothing when the state is unchanged. Only selecting informs the group; deselecting
	 * never calls the group.
	 */
	public void setSelected(boolean b) {
		if(selected!=b){
			selected = b;
			repaint();
			if(group==null && grouplabel!=null && grouplabel.length()>0) {
				group = (CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);
			}
			if(b && group!=null) {
				group.setSelectedCheckbox(this);
			}
		}
	}

	
	public void paint(KWTGraphics g) {
		boolean b = isSelected();
		g.kglSetEnable(3042, true);
		if(shadow) {
			g.kglSetBlend(3);
			g.kglColor1ui(0xffffffff);
			ts.draw(0f,0f,bnd.w+5f-down,bnd.h+5f-down,g);			
		}
		g.kglSetBlend(1);

		//縁表示
		g.setColor(c1);
		t1.draw(0f,0,bnd.w,bnd.h,g);		

		// 中間表示
		g.setColor(b ? sc2 : c2);
		// Middle layer is skipped when the box is 8 pixels or less, since the inset would leave
		// nothing to draw.
		if(bnd.w>8f && bnd.h-down>8) {
			t2.draw(4f,4f,bnd.w-8,bnd.h-8,g);		
		}

		// 内表示
		g.setColor(b ? sc3 : c3);
		if(bnd.w>16f && bnd.h-down>16) {
			g.setFill((b?sc3:c3).getInt());			
			// Inner fill height is 90% of the inset height when selected, else 50%: a 40-high box
			// gives (40-12)*0.9 = 25 after truncation, or 14.
			g.fillRect(6f,6f+down,bnd.w-12f,(int)((bnd.h-12)*(b ? 0.9f : .5f)),0f);
		}
		
		if(label.getText().length()>0) {
			label.setColor(b ? siconc : iconc);
			label.paint(g);			
		}
		
		Texture iconTexture = icon.getTexture();
		if(iconTexture!=null) {
			int iw = iconTexture.getRectWidth();
			int ih = iconTexture.getRectHeight();
			g.setColor(b ? siconc : iconc);
			iconTexture.draw((int)((bnd.w-iw)*.5f),(int)((bnd.h-ih)*.5f)+down,g);
		}

		g.kglSetEnable(3042, false);
		super.paint(g);
	}
	
	
	public void setCreatorInfo(Component.CreatorInfo creator) {
		super.setCreatorInfo(creator);
	}
	
	/**
	 * Colors are copied into the existing KWTColor objects, so values from a Motion are not kept
	 * by reference. Only the shadow and label branches repaint.
	 */
	public void setParam(int id,Object v) {
		switch(id) {
		case PARAM_GROUPLABEL:
			grouplabel = (String)v;
			// Clearing the cached group makes the next lookup use the new name.
			group = null;
			break;
		case PARAM_SELECTED:
			setSelected(((boolean[])v)[0]);
			break;
		case PARAM_COLORTYPE:
			break;
		case PARAM_ICON:
			icon.setImageName((String)v,getLibrary());
			break;
		case PARAM_SHADOW:
			shadow = ((boolean[])v)[0];
			repaint();
			break;
		case PARAM_COLOR1:
			c1.set((KWTColor)v);
			break;
		case PARAM_COLOR2:
			c2.set((KWTColor)v);
			break;
		case PARAM_COLOR3:
			c3.set((KWTColor)v);
			break;
		case PARAM_ICONCOLOR:
			iconc.set((KWTColor)v);
			break;
		case PARAM_COLOR2_SELECTED:
			sc2.set((KWTColor)v);
			break;
		case PARAM_COLOR3_SELECTED:
			sc3.set((KWTColor)v);
			break;
		case PARAM_ICONCOLOR_SELECTED:
			siconc.set((KWTColor)v);
			break;
		case PARAM_LABEL:
			labelText = (String)v;
			label.setText(labelText);
			repaint();
			break;
		default:
			super.setParam(id, v);
		}
	}	
	
	public Object getParam(int id) {
		switch(id) {
		case PARAM_GROUPLABEL:
			return grouplabel;
		case PARAM_SELECTED:
			return new boolean[]{isSelected()};
		case PARAM_COLORTYPE:
			return new int[]{colortype};
		case PARAM_ICON:
			return icon.getImageName();
		case PARAM_SHADOW:
			return new boolean[]{shadow};
		case PARAM_LABEL:
			return labelText;
		default:
			return super.getParam(id);
		}
	}
	
	/**
	 * Appends six entries after the superclass entries; buf must have room for them.
	 */
	public int getParamDescList(ParamDesc[] buf) {
		int count = super.getParamDescList(buf);
		buf[count++] = groupdesc;
		buf[count++] = selecteddesc;
		buf[count++] = colortypedesc;
		buf[count++] = icondesc;
		buf[count++] = shadowdesc;
		buf[count++] = labeldesc;
		return count;
	}
	
	protected boolean processMouseEvent(MouseEvent e) {
		// Only events aimed at this component itself change the selection.
		if(e.getSource()==this) {
			switch(e.getID()) {
			case 501:
				if(group==null && grouplabel!=null && grouplabel.length()>0) {
					group = (CheckboxGroup)getSymbolObject(grouplabel,CheckboxGroup.class);								
				}
				if(group!=null) {
					boolean sel = selected;
					setSelected(true);
					// In a group, clicking an already selected box keeps it selected and posts no
					// action.
					if(!sel) postActionEvent(e.getModifiers());
				} else {
					// Without a group each press toggles and always posts an action.
					setSelected(!isSelected());
					postActionEvent(e.getModifiers());
				}
				break;
			}
		}
		return super.processMouseEvent(e);
	}
	
	/**
	 * A checkbox is a controller target only while both enabled and visible.
	 */
	public boolean isControllerTarget() {
		if(isEnabled() && isVisible()) return true;
		return false;
	}
	
}
