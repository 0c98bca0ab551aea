/*
 * Shows the details of one user item in a small panel: a title bar with the item's name, a wrapped
 * description, and, depending on the item kind, a banner image, a 3D model on its own canvas, or a
 * dressed character preview. setItem resets the shared model transform and the tune-up lines, then
 * passes the item to one setter per kind; each setter fills the texts and shows or hides the
 * canvas, or calls unset for an empty slot. updateLayout places every figure and records the icon
 * row height in equiph, which setEquipable later subtracts so the model does not cover the row of
 * styles able to wear the item. updateFrame aims the preview camera at the joint of the decoration
 * stored in dec, plus the per-item offset in addpos.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.DungeonSkillData;
import ga2.data.EventItem;
import ga2.data.ItemAdditionalData;
import ga2.data.MixMachine;
import ga2.data.PlayerViewData;
import ga2.data.RankData;
import ga2.data.SkillData;
import ga2.data.StageConstants;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserRank;
import ga2.gfx.AmpedScene;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.basic.CRectangle;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class ItemDescription extends Container
{
	TextFigure name,desc;
	int namebackc;
	ImageFigure img;
	public KGLCanvas kglcanvas;
	KGLScriptModel kgl;
	Texture r02,label,accstuneup;
	DrawingFigure bg;
	/**
	 * Three text lines for accessory tune-up skills; setAccessory fills them from the last slot
	 * upward, and each setItem call hides them all again.
	 */
	Tuneup[] tuneup = new Tuneup[3];
	ItemIconBoard2 equipable;
	/**
	 * Indices into GameSetting's style array of the styles that are non-null and not private; only
	 * the first stylenum entries are meaningful.
	 */
	int[] enablestyle;
	int stylenum;
	/**
	 * Pixel height of the style icon rows as computed by updateLayout; zero when there are no
	 * public styles.
	 */
	float equiph;

	public CharaPreviewPanel preview;
	/**
	 * Per-item position offset read from previewpos in setItem, added to the preview camera target
	 * and to the decoration model position; null means no offset.
	 */
	float[] addpos;

	public ItemDescription()
	{
		preview = new CharaPreviewPanel();
		preview.setDir(180);
		preview.setMouseAccessible(false);
		add(preview);

		img = new ImageFigure();
		img.alignment = 4;
		addFigure(img);
		name = new TextFigure();
		name.setColor(new KWTColor(0xFFFF33FF));
		name.setTextStyle(new TextStyle("gothic",null,new Vector2D(1.0f,1.0f)),
			KWTManager.getLibrary());
		name.setAlignment(1);
		addFigure(name);
		desc = new TextFigure();
		desc.setWrapText(true);
		addFigure(desc);

		// A heading of about pi turns the model roughly half round, and a pitch of 0.2 tilts it
		// slightly; kgl keeps the canvas model so setters can change its position and scale.
		kglcanvas = new KGLCanvas(new AmpedScene(1,1,0));
		add(kglcanvas);
		Quaternion.getHPBQuaternion(3.1415f,0.2f,0,
			kglcanvas.getKGL().rot);
		kglcanvas.getKGL().updateMatrix();
		kgl = kglcanvas.getKGL();

		r02 = KWTManager.getLibrary().getImage("c08");
		label = KWTManager.getLibrary().getImage("panel_4");
		accstuneup = KWTManager.getLibrary().getImage("accstuneup");
		for(int l=0;l<tuneup.length;l++){
			tuneup[l] = new Tuneup();
			tuneup[l].setSpacing(new Vector2D(4,0));
			tuneup[l].setColor(new KWTColor(0xFFFF33FF));
			tuneup[l].setTextStyle(new TextStyle("gothic",null,
				new Vector2D(1.0f,1.0f)),
				KWTManager.getLibrary());
			tuneup[l].setAlignment(8);
			addFigure(tuneup[l]);
			tuneup[l].setVisible(false);
		}

		equipable = new ItemIconBoard2();
		equipable.setIconSize(20,20);
		add(equipable);
		equipable.setVisible(false);
		StyleData[] st = GameSetting.getSetting().style;
		enablestyle = new int[st.length];
		// Compacts the public style indices to the front, e.g. styles {0,1,2} with 1 private give
		// enablestyle {0,2,...} and stylenum 2.
		int c=0;
		for(int l=0;l<st.length;l++) if(st[l] != null && !st[l].isPrivately())
			enablestyle[c++] = l;
		stylenum = c;

		bg = new DrawingFigure(new CRectangle());
		Fill fill = new Fill();
		// Vertical fill between two grey levels, used as the panel background in paint.
		fill.setColor(220f,220f,220f,0f,80f,80f,80f,0f);
		fill.setType(2);
		fill.setVertical();
		bg.setFill(fill);
		bg.setStrokeSet(null);
		setRect(0,0,264,118);
	}

	public void updateLayout()
	{
		img.setRect(0,18,bnd.w,bnd.h-18);
		name.setRect(15,3,bnd.w-30,14);
		desc.setRect(2,20,bnd.w-4,bnd.h-14-40);
		int w,h,eqh=0;
		if(stylenum > 0){
			// Icons per row is the width in 20-pixel icons rounded down to an even count, at least
			// one; e.g. width 264 gives 13, then 12 icons, and 5 styles need (5+11)/12 = 1 row, so
			// eqh is 20.
			w = Math.max(1,(int)bnd.w/20/2*2);
			h = (stylenum+w-1)/w;
			equipable.setCapacity(w,h);
			eqh = 20*h;
			equipable.setRect((int)((bnd.w-20*w)/2)-2,
				bnd.h-eqh-4,20*w,20);
		}
		equiph = eqh;
		kglcanvas.setRect(10+34,20,bnd.w-88,bnd.h-14-10);
		preview.setRect(0,0,bnd.w,bnd.h);
		// Tune-up lines are stacked 14 pixels apart above the icon rows; with height 118 and eqh
		// 20 they sit at y 55, 69 and 83.
		for(int l=0;l<tuneup.length;l++)
			tuneup[l].setRect(3,bnd.h-eqh-43+14*l,bnd.w-6,12);

		bg.setRect(0,0,bnd.w,bnd.h);
		super.updateLayout();
	}


	/**
	 * Scratch objects kept as fields and reused.
	 */
	final Vector3D pos = new Vector3D();
	final Rect3D r = new Rect3D();
	final Matrix matrix = new Matrix();

	public void updateFrame()
	{
		// Camera work only runs once the preview has a player; the player is first pinned at the
		// origin so the joint position is taken relative to it.
		if(preview.getPlayer() != null){
			pos.set(0,0,0);
			preview.getPlayer().pos.set(0,0,0);
			PlayerView pv = preview.getPlayerView();
			// Only when the current decoration has an accessory part is the camera aimed at that
			// part's joint; otherwise the target stays at the origin.
			if(pv!=null && dec != null
				&& dec.accsparts != null && dec.accsparts.length > 0
				&& dec.accsparts[0] != null)
			{
				JointModelBase.Joint j = pv.findJoint(StageConstants.partsname[
					dec.accsparts[0].parts]);
				if(j != null){
					// Elements 12 to 14 are the translation part of the joint matrix; y is then
					// counted twice and raised by 0.2 while z moves back by 2.6.
					pos.set(j.matrix.e[12],j.matrix.e[13],j.matrix.e[14]);
					try{
						pos.y += j.matrix.e[13];
						pos.y += 0.2f;
						pos.z -= 2.6f;
					}catch(NullPointerException e){}
				}
			}
			if(addpos != null){pos.x += addpos[0];pos.y += addpos[1];pos.z += addpos[2];}
			preview.camera.to.set(pos);
			preview.camera.eye.set(pos);
			preview.getPlayer().updateMatrix();
		}
		super.updateFrame();
	}

	public void paint(KWTGraphics g)
	{
		bg.setRect(0,0,bnd.w,bnd.h);
		bg.paint(g);

		// 3042 is the OpenGL blend capability; blending is on only while the title bar and its two
		// corner marks are drawn, and off again before the children paint.
		g.kglColor1ui(0xCC3300FF);
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		label.draw(2,2,bnd.w-4,16,g);
		g.kglColor1ui(0x333333FF);
		r02.draw(5,6,g);
		r02.draw(bnd.w-13,6,g);
		g.kglSetEnable(3042,false);
		super.paint(g);
	}

	/**
	 * A null item leaves the panel unchanged. The model is reset to the origin at scale 0.9 before
	 * dispatch, so setters that want other values (face, decoration) override them afterwards.
	 * Kinds outside the switch only get this reset and a repaint, keeping the previous texts.
	 */
	public void setItem(UserItems.Item i)
	{
		if(i == null) return;
		kgl.pos.set(0,0,0);
		kgl.scale.set(0.9f,0.9f,0.9f);
		kgl.updateMatrix();
		GameSetting set = GameSetting.getSetting();
		addpos = set.previewpos.get(i.kind,i.id);
		for(int l=0;l<tuneup.length;l++) tuneup[l].setVisible(false);
		switch(i.kind){
		case 0: setStyle(i,set.getStyle(i.id)); break;
		case 1: setHead(i,set.getHead(i.id)); break;
		case 2: setFace(i,set.getFace(i.id)); break;
		case 3: setBody(i,set.getBody(i.id)); break;
		case 4: setDeco(i,set.getDecoration(i.id)); break;
		case 5: setAccessory(i,set.getAccs(i.id)); break;
		case 6: setAmpedItem(i,set.getSkill(i.id)); break;
		case 7: setAmpedItem(i,set.getWeapon(i.id)); break;
		case 8: case 18: setAmpedItem(i,set.getEmotion(i.id)); break;
		case 9: setSkin(i); break;
		case 12: setAmpedItem(i,set.getMaterial(i.id)); break;
		case 13: setAmpedItem(i,set.getFurniture(i.id)); break;
		case 15: setEventItem(i,set.getEventItem(i.id)); break;
		case 16: setAmpedItem(i,set.getVoiceSet(i.id)); break;
		case 17: setRank(i,set.getRank(i.id)); break;
		}
		repaint();
	}

	void setAmpedItem(UserItems.Item i,AmpedItem ai)
	{
		if(ai == null){unset(); return;}
		name.setText(ai.getName());
		desc.setText(ai.getDesc());
		kglcanvas.setVisible(false);
	}

	/**
	 * Builds one icon per public style, in enablestyle order, leaving null where that style cannot
	 * wear the item. When a client is present, styles the user does not own get state 3. The
	 * canvas and the preview are then shortened by equiph minus 2 so they end above the icon rows.
	 */
	private void setEquipable(int ownedkind,AmpedItem ai)
	{
		GameSetting set = GameSetting.getSetting();
		GetAmped2 ga2 = GetAmped2.getAmped2();
		UserItems.Item[] st = new UserItems.Item[stylenum];
		for(int l=0;l<stylenum;l++)
			if(set.getStyle(enablestyle[l]).isWearable(ai))
				st[l] = new UserItems.Item((byte)0,enablestyle[l]);
		equipable.setItems(st);
		UserItems items = (ga2 != null) ? ga2.getUserItems() : null;
		if(items != null) for(int l=0;l<st.length;l++){
			// styles the user doesn't own are shown disabled
			if(st[l] != null && !items.hasItem(st[l].kind,st[l].id))
				equipable.iconAt(l).setState(3);
		}
		equipable.setVisible(true);
		kglcanvas.setRect(10+34,20,bnd.w-88,bnd.h-14-10-equiph+2);
		preview.setRect(0,0,bnd.w,bnd.h-equiph+2);
	}

	/**
	 * Returns an empty string when there is no client, no additional data or no usable time;
	 * otherwise the time in parentheses with a leading space, ready to append to a name.
	 */
	String getUsableTime(UserItems.Item i) {
		String usableTime = "";
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2 != null){
			ItemAdditionalData iaData = ga2.getUserItems().getItemAdditionalData();
			if(iaData != null){
				usableTime = iaData.getUsableTimeStr(i);
				if(RaldelinUtil.isNotEmpty(usableTime))
					usableTime = " ("+usableTime+")";
			}
		}
		return usableTime;
	}

	void setStyle(UserItems.Item i,StyleData s)
	{
		// Id -1 marks an empty style slot.
		if(i.id == -1 || s == null){unset(); return;}
		String _name = i.getName();
		String usableTime = getUsableTime(i);
		if(usableTime.length() > 0)
			_name += usableTime;
		name.setText(_name);
		desc.setText("");
		img.setImageName(s.getBannerPath());
		// The banner is scaled to fit the area under the 18-pixel title while keeping its aspect
		// ratio; e.g. panel 264x118 with a 200x50 image gives scw 1.32 and sch 2.0, so it spans
		// the full width at height 66, while a 100x100 image gives sch 1.0 and is centred 100 wide
		// at x 82.
		Rect2D r = img.getSubBounds(new Rect2D());
		float scw = bnd.w/r.w;
		float sch = (bnd.h-18)/r.h;
		if(scw < sch){
			img.setRect(0,18,bnd.w,(int)(r.h*scw));
		}else{
			int w = (int)(r.w*sch);
			img.setRect((bnd.w-w)*0.5f,18,w,bnd.h-18);
		}
	}

	void setHead(UserItems.Item i,StyleData.Head h)
	{
		// Id 0 marks an empty head slot.
		if(i.id == 0 || h == null){unset(); return;}
		name.setText(h.getName());
		desc.setText("");
		KGLModel m = h.getHeadModel();
		m.attr.drawedge = true;
		set3D(m);
		setEquipable(0,h);
	}

	void setFace(UserItems.Item i,StyleData.Face f)
	{
		if(f == null){unset(); return;}
		name.setText(f.getName());
		desc.setText("");
		// Only the first face model is shown, raised slightly and at full scale instead of the
		// default 0.9.
		KGLModel m = f.getFaceModels()[0];
		m.attr.drawedge = true;
		set3D(m);
		kgl.pos.set(0,0.02f,0);
		kgl.scale.set(1f,1f,1f);
		kgl.updateMatrix();
		setEquipable(0,f);
	}

	/**
	 * Read by updateFrame to aim the preview camera; setDeco assigns it before its null check, so
	 * an empty decoration clears it too.
	 */
	StyleData.Decoration dec;

	void setDeco(UserItems.Item i,StyleData.Decoration d)
	{
		dec = d;
		if(i.id == 0 || d == null) {unset(); return;}
		name.setText(d.getName());
		desc.setText("");
		// A decoration with its own models is shown on the canvas; one without is worn by a
		// default avatar in the character preview, which updateFrame then aims at.
		if(d.getDecorationModels(0) != null) {
			KGLModel m = d.getDecorationModels(0)[0];
			m.attr.drawedge = true;
			set3D(m);
			kgl.pos.set(0,0.05f,0);
			if(addpos != null){kgl.pos.x += addpos[0];kgl.pos.y += addpos[1];kgl.pos.z += addpos[2];}
			kgl.scale.set(0.88f,0.88f,0.88f);
			kgl.updateMatrix();
			preview.setVisible(false);
		} else {
			preview.setUserInfo(new UserInfo());
			preview.setShowAccsEffects(false);
			PlayerView pv = preview.getPlayerView();
			if(pv instanceof PlayerAvatorView){
				((PlayerAvatorView)pv).setDecoration(i.id);
				pv.setVisibleMask(32);
			}
			preview.setVisible(true);
			kglcanvas.setVisible(false);
		}
		setEquipable(0,d);
	}

	void setBody(UserItems.Item i,StyleData.Body b)
	{
		if(b == null){unset(); return;}
		name.setText(b.getName());
		desc.setText("");
		KGLModel m = b.getBodyModel();
		m.attr.drawedge = true;
		m.startAnimation(5,5,1,false);
		set3D(m);
		// The fitted box is divided by the build's base scale; e.g. a base scale of 2 halves the
		// 0.2-unit box around height 0.3.
		kglcanvas.fit(new Rect3D(0,0.3f,0,0.2f,0.2f,0.2f)
			.scale(1f/b.getBuild().basescale));
		setEquipable(0,b);
	}

	void setAccessory(UserItems.Item i,AccessoryData a)
	{
		if(a == null){unset(); return;}
		GameSetting gs = GameSetting.getSetting();
		String _name = i.getName();
		if(gs.accs_potential){
			int sid = i.getPotentialSkill();
			if(sid!=0){
				SkillData s = gs.getSkill(sid);
				_name += " +"+s.name;
				_name += " Lv"+i.getPotentialSkillPow();
			}
			// Potential experience is -1 when there is no client or no additional data, and then
			// no experience text is added; otherwise it is capped at the maximum before
			// formatting.
			int exp = (GetAmped2.getAmped2() == null)
				? -1 : (GetAmped2.getAmped2().getUserItems()
					.getItemAdditionalData() == null)
				? -1 : (GetAmped2.getAmped2().getUserItems()
					.getItemAdditionalData().getPotentialExp(i.id));
			if(exp!=-1){
				if(exp>MixMachine.MAX_ACCS_POTENTIAL_EXP)
					exp = MixMachine.MAX_ACCS_POTENTIAL_EXP;
				_name += " "+String.format(gs.getLocalText(
					"$useritem.desc.potential_exp"),
					exp,MixMachine.MAX_ACCS_POTENTIAL_EXP);
			}
		}
		String usableTime = getUsableTime(i);
		if(usableTime.length() > 0)
			_name += usableTime;
		name.setText(_name);
		name.reduceStrWidth();
		desc.setText(a.getDesc());
		kglcanvas.setVisible(false);
		setEquipable(0,a);
		GetAmped2 ga2 = GetAmped2.getAmped2();
		ItemAdditionalData iaData = null;
		if(ga2 != null)
			iaData = ga2.getUserItems().getItemAdditionalData();
		int c = 0;
		for(int l=2;l>=0;l--)
		{
			int sid = i.getTuneUp(l);
			SkillData s = gs.getSkill(sid);
			if(s != null){
				int idx = tuneup.length-c-1;
				// Dungeon skills that use a value show it with its maximum: value type 1 as a
				// charge and type 2 as accumulated experience; any other type, or missing data,
				// shows the name alone.
				if(s instanceof DungeonSkillData && ((DungeonSkillData)s).useValue()){
					DungeonSkillData ds = (DungeonSkillData)s;
					ItemAdditionalData.Info additionalInfo = null;
					if(iaData != null && (additionalInfo = iaData.getSkillInfo_Skill(i.id,sid)) != null){
						switch(ds.valueType){
						case 1:
							tuneup[idx].setText(s.name
								+String.format(gs.getLocalText("$useritem.desc.skill.charge")
								,additionalInfo.getValue(),additionalInfo.getValueMax())); break;
						case 2:
							tuneup[idx].setText(s.name
								+String.format(gs.getLocalText("$useritem.desc.skill.expaccumu")
								,additionalInfo.getValue(),additionalInfo.getValueMax())); break;
						default:
							tuneup[idx].setText(s.name);
						}
					}else
						tuneup[idx].setText(s.name);
				}else
					tuneup[idx].setText(s.name);
				tuneup[idx].setVisible(true);
				c++;
			}
		}
	}

	void setSkin(UserItems.Item i)
	{
		// Id 0 marks an empty skin slot; otherwise an avatar view built with this skin id is shown
		// as the canvas model and animated.
		if(i.id == 0) unset();
		else{
			AmpedItem ai = i.getAmpedItem();
			name.setText(ai.getName());
			desc.setText(ai.getDesc());
			PlayerViewData pvd = new PlayerViewData();
			pvd.set((short)100,(short)0,(short)20,(short)0,(short)0,
				i.id);
			PlayerAvatorView pv = new PlayerAvatorView();
			pv.setData(pvd,1f);
			set3D(pv);
			pv.startAnimation(5,5,1,false);
		}
	}

	void setEventItem(UserItems.Item i,EventItem e)
	{
		if(e == null){unset(); return;}
		GetAmped2 ga2 = GetAmped2.getAmped2();
		name.setText(e.getName());
		desc.setText(e.getDesc());
		// Ticket text lists, in order, the remaining time unless the ticket is indefinite, the
		// register limit, the tax rate and, when board is set, the board line.
		if(ga2 != null && e.arg instanceof EventItem.RotenTicketData){
			long currenttime = ServerTime.getTime();
			GameSetting set = GameSetting.getSetting();
			EventItem.RotenTicketData rtd = (EventItem.RotenTicketData)e.arg;
			String description = e.desc+"\n\n";
			if(!rtd.indefinite){
				long remaining = ga2.getUserItems().getRotenTicketRemain(
					i.id,currenttime);
				if(remaining>0){
					// Milliseconds become minutes and are split into days, hours and minutes; e.g.
					// 90,060,000 ms is 1501 minutes, or 1 day, 1 hour and 1 minute.
					int r = (int)(remaining/60000L);
					description += set.getLocalText("$menu.roten.item.desc.remaining",
						r/1440,(r%1440)/60,r%60)+"\n";
				}else{
					description += set.getLocalText("$menu.roten.item.desc.expired")+"\n";
				}
			}
			description += set.getLocalText("$menu.roten.item.desc.maxregster"
				,rtd.getMaxRegister())+"\n"
				+set.getLocalText("$menu.roten.item.desc.tax",rtd.getTaxRate())+"\n"
				+(rtd.board?set.getLocalText("$menu.roten.item.desc.board"):"");
			desc.setText(description);
		}else if(ga2 != null && i.isBoostTicket()){
			long currenttime = ServerTime.getTime();
			GameSetting set = GameSetting.getSetting();
			String description = e.desc;
			long remainingTime = 0;
			// remaining boost time in minutes, read from the user's talk flags
			switch(i.id){
				case 29:
					remainingTime = ga2.getUserData().talkflags.getValue(
						13) - (currenttime / 60000L);
					break;
				case 30:
					remainingTime = ga2.getUserData().talkflags.getValue(
						15) - (currenttime / 60000L);
					break;
				case 31:
					remainingTime = ga2.getUserData().talkflags.getValue(
						17) - (currenttime / 60000L);
					break;
				case 36:
					remainingTime = ga2.getUserData().talkflags.getValue(
						31) - (currenttime / 60000L);
					break;
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
					remainingTime = ga2.getUserData().talkflags.getValue(
						33) - (currenttime / 60000L);
					break;
			}
			// Talk flags hold an end time in minutes, so past end times give a negative value,
			// clamped to zero here.
			if(remainingTime < 0) remainingTime = 0;

			// A drop boost ticket whose arg 1 differs from talk flag 34 shows zero time. Otherwise
			// only hours and minutes within a day are shown; e.g. 150 minutes shows 2 and 30.
			if(i.isDropItemBoostTicket() && ga2.getUserData().talkflags.getValue(
				34) != RaldelinUtil.argi(e.arg, 1)){
				description += "\n\n" + String.format(set.getLocalText(
					"$menu.boost.item.ticketdesc"), 0, 0);
			}else{
				description += "\n\n" + String.format(set.getLocalText(
					"$menu.boost.item.ticketdesc"), (remainingTime % 1440) / 60,
					remainingTime % 60);
			}

			// The event bonus shown is talk flag 32 plus the ticket's arg 1; a drop ticket shows
			// its arg 1 alone.
			if(i.isEventItemBoostTicket())
				description += set.getLocalText("$menu.boost.item.ticketbonusdesc",
					ga2.getUserData().talkflags.getValue(
					32) + RaldelinUtil.argi(e.arg, 1));
			else if(i.isDropItemBoostTicket())
				description += set.getLocalText("$menu.boost.item.ticketdropdesc",
					RaldelinUtil.argi(e.arg, 1));
			desc.setText(description);
		}
		kglcanvas.setVisible(false);
	}

	void setRank(UserItems.Item i,RankData.Rank r)
	{
		String usableTime = "";
		String des = null;
		GetAmped2 ga2 = GetAmped2.getAmped2();
		if(ga2 != null){
			usableTime = getUsableTime(i);
			UserInfo ui = ga2.getUserInfo();
			GameSetting set = GameSetting.getSetting();
			// With gettime zero, kind 0 ranks show the score still needed, e.g. rank score 5000
			// with user score 4200 gives 800, and kind 2 ranks show their goal plus completion or
			// current progress; the text keys take their suffix from the group's progtype.
			if(i.gettime == 0){
				if(r.isKind(0)) des =
					set.getLocalText("$rank.desc.next",r.score-ui.score)
					+"\n\n"+r.getRankDataDesc();
				else if(r.isKind(2)){
					String prog = "$rank.desc.prog"+r.getGroup().progtype;
					des = set.getLocalText("$rank.desc.con")
						+"\n"+String.format(
						set.getLocalText(prog+".goal"),r.score);
					UserRank ur = ga2.getUserItems().getUserRank(false);
					if(ur!=null){
						UserRank.RankProgress ri = ur.getRankInfo(r.idx);
						if(ri!=null){
							if(ri.isComplete())
								des += "\n\n"+set.getLocalText("$rank.desc.complete");
							else if(ri.value>0)
								des += "\n\n"+String.format(
									set.getLocalText(prog+".curr"),ri.value);
						}
					}
				}
			}else{
				if(RankData.Rank.isGuildBattle(i.id)){
					ItemAdditionalData.Info info = ga2.getUserItems().getInfoGuildbattleSeason(i);
					if(info !=null){
						// Guild battle ranks fill their description format with the stored value
						// minus one and the maximum plus one.
						des = String.format(r.desc, info.getValue()-1, info.getValueMax()+1);
						des = r.getDesc(des);
					}
				}
			}
		}
		name.setText(r.getName()+usableTime);
		// Any case that built no text, including when there is no client, falls back to the rank's
		// own description.
		if(des==null) des = r.getDesc();
		desc.setText(des);
		kglcanvas.setVisible(false);
	}

	/**
	 * Shows the localised text for an empty slot, hides the model canvas and clears the banner
	 * image.
	 */
	void unset()
	{
		name.setText(GameSetting.getSetting()
			.getLocalText("$menu.playerequip.remove"));
		desc.setText(GameSetting.getSetting()
			.getLocalText("$menu.playerequip.remove.desc"));
		kglcanvas.setVisible(false);
		img.setImageName("");
	}

	void set3D(KGLModel m)
	{
		kglcanvas.setKGL(m);
		kglcanvas.setVisible(true);
	}

	/**
	 * Tune-up line that draws the accstuneup texture across its whole bounds with blending and a
	 * white tint before drawing the text on top.
	 */
	class Tuneup extends TextFigure
	{
		public void paint(KWTGraphics g)
		{
			g.kglSetEnable(3042,true);
			g.kglSetBlend(1);
			g.kglColor1ui(0xFFFFFFFF);
			accstuneup.draw(x,y,w,h,g);
			g.kglSetEnable(3042,false);
			super.paint(g);
		}
	}
}
