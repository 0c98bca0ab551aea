/*
 * Builds and runs a gacha machine dialog with a ranked prize board: items are grouped into up to
 * five ranks, each shown as rows of ten 40-pixel icons, with a gap between ranks that shrinks as
 * more ranks are present. The rank layout string from getRankList drives both initPrizeContainer,
 * which places icon boards and rank labels, and getIconPos, which places the new/rare and obtained
 * overlays built in the constructor. performGacha shows the preview around the base draw, and
 * showAnimation plays the show, wait and open scripts before raising the rank counter and showing
 * the prize. showGetGacha then marks obtained items and refreshes the present panel.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.UserGacha;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.laf.amped2.TreasureGetPanel2;
import ga2.setting.GameSetting;
import ga2.stage.event.PlayerEmotionEvent;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.app.Console;
import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.MouseEvent;

public class MegaGachaDialog extends GachaDialogBase
{
	Container preview;
	/**
	 * Both canvases load the same per-machine script, but only index 1 plays the draw animation
	 * and the stop script.
	 */
	KGLCanvas kglcanvas[] = new KGLCanvas[2];
	Container gachatype;
	/**
	 * Overlays stay in item index order, matching data.getItem.
	 */
	ArrayList iconeffectlist;
	/**
	 * showGetGacha looks entries up by item index, so there must be one per item, in the same
	 * order.
	 */
	ArrayList geteffectlist;
	/**
	 * Rank label containers indexed by rank number 0 to 4, not by layout position.
	 */
	Container[] rank;
	/**
	 * Gacha item with an extra help line; readExternal and writeExternal both handle addHelp after
	 * the base fields, so their order must stay the same.
	 */
	public static class Item extends GachaData.Item
	{
		public String addHelp;
		public Item(){}
		public Item(GachaData.Item item){set(item);}
		@Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			super.readExternal(in);
			addHelp = (String)in.readObject();
		}
		@Override public void writeExternal(ObjectOutput out) throws IOException
		{
			super.writeExternal(out);
			out.writeObject(addHelp);
		}
	}
	public MegaGachaDialog(GachaData gd,int gid,int gno,int _machineid)
	{
		super("kwtdocs/shop/megagacha.kwt",gd,gid,gno,_machineid);

		kglcanvas[0] = (KGLCanvas)findNamedComponent("s_kglcanvas",this);
		kglcanvas[1] = (KGLCanvas)findNamedComponent("b_kglcanvas",this);
		for(int i = 0; i < kglcanvas.length; i++)
		{
			kglcanvas[i].setKGL("/item/gacha/gacha"+gid+"s.scm");
			kglcanvas[i].startScript("start");
		}
		preview = (Container)findNamedComponent("preview",this);
		preview.skipFrameTo(0);

		gachatype = (Container)findNamedComponent("c_gachatype",this);
		int gtype = 0;
		// First match wins: a variation machine gets frame 1 even if its money or prize type would
		// also match, and with no match the container keeps its current frame.
		if(data.variation()) gtype = 1;
		else if(data.moneytype == 0) gtype = 4;
		else if(data.prizetype == 2) gtype = 2;
		if(gtype != 0) gachatype.skipFrameTo(gtype);

		iconeffectlist = new ArrayList();
		int length = data.getItemLength();
		String type = getRankList();
		int rankcount = 0;
		// Counts ranks with at least one full row of ten, e.g. "21010" gives 3.
		for(int i = 4; i >=0; i--)
		{
			if(type.charAt(i) != '0')rankcount++;
		}
		int diff = 0;
		// With zero or one rank present diff stays 0; this table must match the one in
		// initPrizeContainer or the overlays drift off their icons.
		switch(rankcount)
		{
		case 2: diff = 20; break;
		case 3: diff = 14; break;
		case 4: diff = 11; break;
		case 5: diff = 9; break;
		}
		for(int i = 0; i < length; i++)
		{
			GachaData.Item item = data.getItem(i,-1);
			// bit 2 marks a new item, bit 1 a rare one
			if((item.type & 2) != 0 || (item.type & 1) != 0)
			{
				setIconEffect(type,diff,item.rank,i,(item.type & 2) != 0,(item.type & 1) != 0);
			}
		}
		geteffectlist = new ArrayList();
		// Every item gets a get overlay, even ones never marked, so showGetGacha can index by item
		// number.
		for(int i = 0; i < length; i++)
		{
			GachaData.Item item = data.getItem(i,-1);
			setGetEffect(type,diff,item.rank,i);
		}
	}
	/**
	 * Set only when show finds a positive reach count; gates the present refresh in showGetGacha.
	 */
	boolean needUpdate = false;
	@Override public void show(KWTManager m)
	{
		int count = GachaPresentData.GachaPresentUserData.getReachCount(ud.items,gachaid);
		setScriptArgument(0,count);
		if(count > 0) needUpdate = true;
		super.show(m,true);
	}

	void setIconEffect(String type,int diff,int rank,int idx,boolean isnew,boolean israre)
	{
		ContainerData cd = srt.getLibrary().getPanel("e:info");
		Container c = new Container();
		c.setContainerData(cd,srt.getLibrary());
		Vector2D v = getIconPos(type,diff,rank,idx);
		// setGetEffect uses the same fixed offset, so new/rare and obtained overlays line up.
		c.p.setPosition(v.x+51,v.y+38);
		if(isnew) ((Container)findNamedComponent("new",c)).performMethod("show");
		if(israre)
		{
			Container rare = (Container)findNamedComponent("rare",c);
			rare.skipFrameTo(1);
			KGLCanvas canvas = (KGLCanvas)findNamedComponent("canvas",rare);
			canvas.startScript("start");
		}
		// Overlays take no mouse events, leaving clicks to the prize list.
		c.setMouseAccessible(false);
		Container _prizelist = (Container)findNamedComponent("prizelist",this);
		_prizelist.add(c);
		iconeffectlist.add(c);
	}
	void setGetEffect(String type,int diff,int rank,int idx)
	{
		ContainerData cd = srt.getLibrary().getPanel("e:get");
		Container c = new Container();
		c.setContainerData(cd,srt.getLibrary());
		Vector2D v = getIconPos(type,diff,rank,idx);
		c.p.setPosition(v.x+51,v.y+38);
		c.setMouseAccessible(false);
		Container _prizelist = (Container)findNamedComponent("prizelist",this);
		_prizelist.add(c);
		geteffectlist.add(c);
	}
	/**
	 * One digit per rank from 4 down to 0, each the number of full rows of ten items: 20 items
	 * give '2', fewer than ten give '0', which later code treats as an absent rank. Position i
	 * stands for rank 4 - i.
	 */
	String getRankList()
	{
		final int MAX = 5;
		int rankcount = 0;
		String type = "";
		for(int l = (MAX-1); l >= 0; l--)
		{
			String s = String.valueOf((data.getRankItems(l).length / 10));
			if(!s.equals("0")) rankcount++;
			type += s;
		}
		return type;
	}
	/**
	 * Example: type "21010", diff 14, rank 1, idx 25: position 0 is the first present rank,
	 * positions 1 and 3 are below 5 - 1 = 4 and add 14 each, so y = 28, v.y = 28 + 2*40 = 108 and
	 * v.x = 5*40 = 200.
	 */
	Vector2D getIconPos(String type,int diff,int rank,int idx)
	{
		final int MAX = 5;
		Vector2D v = new Vector2D();
		float y = 0;
		char before = '-';
		for(int i = 0; i < type.length(); i++)
		{
			if(type.charAt(i) == '0') continue;
			if(before == '-')
			{
				before = type.charAt(i);
			}else{
				// Stops at the item's own rank, so y gets one diff per present rank above it, not
				// counting the topmost.
				if(i >= MAX - rank) break;
				else
				{
					y += diff;
					before = type.charAt(i);
				}
			}
		}
		// Rows come from the item's overall index, not its index within its rank.
		v.y = y+((idx/10)*40);
		v.x = ((idx%10)*40);
		return v;
	}
	/**
	 * Lays out rank blocks from rank 4 down to 0, each an icon board at x 45 and a rank label at x
	 * 24 on the same y.
	 */
	@Override protected Container initPrizeContainer()
	{
		final int MAX = 5;
		Container _prizelist = (Container)findNamedComponent("prizelist",this);
		int rankcount = 0;
		String type = "";
		for(int l = (MAX-1); l >= 0; l--)
		{
			String s = String.valueOf((data.getRankItems(l).length / 10));
			if(!s.equals("0")) rankcount++;
			type += s;
		}
		rank = new Container[MAX];
		float y = 33.0f;
		for(int i = 0; i < type.length(); i++)
		{
			// An absent rank still gets a hidden label, never added to the list, so rank[] and
			// count[] have an entry when showAnimation indexes them by rank.
			if(type.charAt(i) == '0')
			{
				Container c = new Container();
				ContainerData cd = srt.getLibrary().getPanel("e:prize"+i);
				c.setContainerData(cd,srt.getLibrary());
				rank[MAX-1-i] = (Container)findNamedComponent("rank",c);
				rank[MAX-1-i].setVisible(false);
				count[MAX-1-i] = (TextFigure)findNamedFigure("count",rank[MAX-1-i]);
			}else{
				Container c = new Container();
				ContainerData cd = srt.getLibrary().getPanel("e:icon"+type.charAt(i));
				c.setContainerData(cd,srt.getLibrary());
				c.bnd.set(cd.bnd);
				ItemIconBoard2 ib = (ItemIconBoard2)findNamedComponent("icon",c);
				ib.setBalloonHelp(true);
				GachaData.Item[] item = data.getRankItems(MAX-1-i);
				if(item != null && item.length > 0)
				{
					for(int j=0;j<item.length;j++)
					{
						// Secret entries are replaced by a copy with kind 15 and id 0, so the
						// board does not show the secret item's own kind and id.
						if(item[j]!=null&&item[j].secret)
						{
							GachaData.Item _i = (GachaData.Item)item[j].clone();
							_i.kind = 15;
							_i.id = 0;
							item[j] = _i;
						}
					}
					ib.setGachaItems(item);
					ib.privatelyCheck();
				}
				// prize is indexed by layout position, unlike rank and count, which use the rank
				// number.
				prize[i] = ib;

				c.p.x = 45;
				c.p.y = y;
				_prizelist.insert(c,0);

				c = new Container();
				cd  = srt.getLibrary().getPanel("e:prize"+i);
				c.setContainerData(cd,srt.getLibrary());
				rank[MAX-1-i] = (Container)findNamedComponent("rank",c);
				if(GameSetting.getSetting().announcegacha)
				{
					int showcount = GameSetting.getSetting().showgachaprizecount;
					count[MAX-1-i] = (TextFigure)findNamedFigure("count",rank[MAX-1-i]);
					count[MAX-1-i].reduceStrWidth();
					// A negative setting hides every label, 5 or more shows all, otherwise only
					// the first showcount positions show: 2 shows ranks 4 and 3.
					if(showcount < 0) rank[MAX-1-i].setVisible(false);
					else if(showcount >= MAX) rank[MAX-1-i].setVisible(true);
					else rank[MAX-1-i].setVisible(i < showcount);
				}else
				{
					rank[MAX-1-i].setVisible(false);
				}
				c.bnd.set(cd.bnd);
				c.p.x = 24;
				c.p.y = y;
				c.setMouseAccessible(false);
				// The frame is the row count minus one, e.g. '2' selects frame 1.
				c.skipFrameTo(Integer.parseInt(""+type.charAt(i))-1);
				_prizelist.insert(c,0);

				// spacing between rank rows depends on how many ranks are present
				int diff = 0;
				switch(rankcount)
				{
				case 2: diff = 20; break;
				case 3: diff = 14; break;
				case 4: diff = 11; break;
				case 5: diff = 9; break;
				}
				// Example for "21010" with diff 14: rank 4 starts at y 33, rank 3 at 33 + 80 + 14
				// = 127, rank 1 at 127 + 40 + 14 = 181.
				y += 40 * Integer.parseInt(""+type.charAt(i)) + diff;
			}
		}
		return _prizelist;
	}
	@Override boolean performGacha(int type,int ticket,int playnum,int couponid)
	{
		// The preview is visible only while the base draw runs.
		preview.performMethod("show");
		boolean b = super.performGacha(type,ticket,playnum,couponid);
		preview.performMethod("hide");
		return b;
	}
	@Override protected boolean processMouseEvent(MouseEvent e)
	{
		Object src = e.getSource();
		switch(e.getID())
		{
		case 501:
		{
			Container c_present = (Container)findNamedComponent("c_present",this);
			ItemIconBoard2 ib = (ItemIconBoard2)findNamedComponent("icon",c_present);
			// The full present list opens only when there is more than one present; a single
			// present is shown directly on the icon.
			if(src == ib && GachaPresentData.get(gachaid).items.length > 1)
			{
				GachaPresentItemPanel gpip = new GachaPresentItemPanel(ud.items,gachaid);
				Vector2D pos = LookAndFeel.getLAF().getSizeDimension();
				gpip.p.setPosition(pos.x*0.5f,pos.y*0.5f);
				gpip.show(getKWTManager());
			}
		}
		break;
		}
		return super.processMouseEvent(e);
	}
	@Override void showGetGacha()
	{
		UserGacha usergacha = (UserGacha)ud.items.getParam(6);
		if(usergacha != null)
		{
			int length = data.getItemLength();
			for(int i = 0; i < length ; i++)
			{
				GachaData.Item item = data.getItem(i,-1);
				// A bundled item counts as obtained only when every part is owned; the loop stops
				// at the first missing part.
				if(item.pluralitem != null)
				{
					boolean isget = true;
					for(int n = 0; n < item.pluralitem.length; n++)
					{
						if(!usergacha.getItem(item.pluralitem[n].kind,item.pluralitem[n].id))
						{
							isget = false;
							break;
						}
					}
					if(isget)
					{
						Container c = (Container)geteffectlist.get(i);
						Container get = (Container)findNamedComponent("get",c);
						get.performMethod("show");
					}
				}else if(usergacha.getItem(item.kind,item.id))
				{
					Container c = (Container)geteffectlist.get(i);
					Container get = (Container)findNamedComponent("get",c);
					get.performMethod("show");
				}
			}
		}
		int count = GachaPresentData.GachaPresentUserData.getReachCount(ud.items,gachaid);
		// Runs only if show saw a positive reach count.
		if(needUpdate && count >= 0)
		{
			GameSetting gs = GameSetting.getSetting();
			GachaPresentData gpd = GachaPresentData.get(gachaid);
			setScriptArgument(0,count);
			Container c_present = (Container)findNamedComponent("c_present",this);
			RichTextFigure rtf = (RichTextFigure)findNamedFigure("surely",c_present);
			rtf.setText(gs.getLocalText("$gacha.label.present.surely",count));
			TextFigure title = (TextFigure)findNamedFigure("title",c_present);
			title.setText(gpd.title);
			performMethod("update");
			ItemIconBoard2 ib = (ItemIconBoard2)findNamedComponent("icon",c_present);
			ib.privatelyCheck();
			Item item;
			// One present is shown as itself, with the remaining count added as help when above
			// zero.
			if(gpd.items.length == 1)
			{
				ib.setBalloonHelp(true);
				item = new Item(gpd.items[0]);
				count = GachaPresentData.GachaPresentUserData.getRestCount(ud.items,gachaid);
				if(count > 0) item.addHelp = gs.getLocalText("$gacha.label.present.get_number",count);
			}else{
				item = new Item();
				// Several presents are shown as one fixed item; clicking it opens the full list in
				// processMouseEvent.
				item.set(new UserItems.Item((byte)10,33,1,0,0L,0));
			}
			GachaData.Item[] items = {item};
			ib.setGachaItems(items);
		}
	}
	@Override void showAnimation(GachaData.Item i,int playnum,int[][] idx)
	{
		try{
			boolean rare = (i.type & 1) != 0;
			// A rare item shows one rank higher, capped at 4: rank 2 rare plays "show_c2_r3", rank
			// 4 always uses r4.
			int ranknum = (i.rank < 4) ? ((rare) ? i.rank+1 :i.rank ) : 4;
			//animation
			kglcanvas[1].startScript("show_c"+i.rank+"_r"+ranknum);
			Console cons = Console.getConsole();
			// Starting from the current modifier state means only a fresh press of bit 0x40 skips
			// a phase, not a key already held; each of the three phases polls every 50 ms.
			boolean pressed = (cons.getModifiers() & 0x40) != 0;
			while(kglcanvas[1].isScriptRunning())
			{
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if(b != pressed && b)
				{
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			if(GameSetting.getSetting().announcegacha)
			{
				// The count figure's text must parse as an integer, or the whole animation ends in
				// the catch below.
				int num = Integer.parseInt(count[i.rank].getText())+1;
				count[i.rank].setText(num+"");
				count[i.rank].reduceStrWidth();
				rank[i.rank].performMethod("show");
			}
			//wait
			kglcanvas[1].startScript("wait_c"+i.rank+"_r"+ranknum);
			pressed = (cons.getModifiers() & 0x40) != 0;
			while(kglcanvas[1].isScriptRunning())
			{
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if(b != pressed && b)
				{
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			//open
			kglcanvas[1].startScript("open_c"+i.rank+"_r"+ranknum);
			pressed = (cons.getModifiers() & 0x40) != 0;
			while(kglcanvas[1].isScriptRunning())
			{
				boolean b = (cons.getModifiers() & 0x40) != 0;
				if(b != pressed && b)
				{
					kglcanvas[1].stopScript();
					break;
				}
				pressed = b;
				Thread.sleep(50);
			}
			synchronized(KWTManager.PAINT_LOCK)
			{
				// Ranks outside 0 to 4 keep emotion 10.
				int emoid = 10;
				switch(i.rank)
				{
				case 0: emoid = 31;break;
				case 1: emoid = 18;break;
				case 2: emoid = 14;break;
				case 3: emoid = 3; break;
				case 4: emoid = 25;break;
				}
				con.getPlayer().sendEvent(PlayerEmotionEvent.create(con.getPlayer(),emoid));
			}
			TreasureGetPanel2 t = new TreasureGetPanel2();
			t.setup(0,0,new UserItems.Item[]{i});
			AmpedDialog.showAmpedDialog(t,getKWTManager());
			// kind 22 is game money, kind 23 real money
			if(i.kind == 22 || i.kind == 23)
			{
				// For money kinds the id holds the amount added to the running totals.
				if(i.kind == 22) gameMoney += i.id;
				else realMoney += i.id;
				setMoney();
			}
		}catch(Exception ex){ex.printStackTrace();}
	}
	@Override void stopGachaEffect()
	{
		kglcanvas[1].startScript("stop");
	}
	@Override void close()
	{
		super.close();

		// Overlays are created once in the constructor, so closing only hides them.
		for(int i = 0; i < iconeffectlist.size(); i++) ((Container)iconeffectlist.get(i)).setVisible(false);
		for(int i = 0; i < geteffectlist.size(); i++) ((Container)geteffectlist.get(i)).setVisible(false);

	}
}
