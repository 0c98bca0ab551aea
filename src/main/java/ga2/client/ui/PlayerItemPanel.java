/*
 * Builds a player item panel from a KWT layout, binds fourteen equip buttons to it, and fills them
 * from a cloned copy of the user's item data. setUserData clones the UserData and calls
 * updateData. Under PAINT_LOCK, updateData loads each button's list, the money texts, event-item
 * counts and the medal count, then sets up sorting and drag options. Button events come back to
 * actionPerformed. Swaps and sort-order writes are issued as GetAmped2 commands, their results are
 * applied to the client, and setUserData runs again to refresh. Event items go through
 * confirmation popups before a boost is used.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.EventItem;
import ga2.data.ItemAdditionalData;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.UserRank;
import ga2.data.net.UseItemInfo;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import raldelin.data.ScriptModelData;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

public class PlayerItemPanel extends Container implements StageMenuHandler.Menu{
	
	/**
	 * Layout loaded once per instance; the constructor applies it and copies its bounds. Every
	 * lookup below is cast and used directly, so each named component must exist in it with the
	 * expected type.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_playeritem2.kwt");
	
	EquipButton style;
	EquipButton accs;
	EquipButton weapon;
	EquipButton skin;
	EquipButton head;
	EquipButton face;
	EquipButton body;
	EquipButton voice;
	EquipButton deco;
	EquipButton mat;
	EquipButton furniture;
	EquipButton event;
	/**
	 * Looked up like the others, but it only receives actions and is shown when rank equip is
	 * enabled in the settings.
	 */
	EquipButton rank;
	EquipButton emo;
	
	TextFigure gm;
	TextFigure rm;
	
	KGLCanvas medalKGLCanvas;
	KGLScriptModel medalKGL;
	TextFigure medalNum;
	
	StageConnector con;
	
	/**
	 * Holds the clone made in setUserData, and items is taken from that clone; updateData reads
	 * items, so it cannot run before setUserData.
	 */
	UserData ud;
	UserItems items;
	
	/**
	 * Every button except rank gets this panel as its action listener here; rank depends on the
	 * setting checked below.
	 */
	public PlayerItemPanel(){
		setStruct(srt);
		bnd.set(srt.bnd);
		(style = (EquipButton)findNamedComponent("style", this)).addActionListener(this);
		(accs = (EquipButton)findNamedComponent("accs", this)).addActionListener(this);
		(weapon = (EquipButton)findNamedComponent("weapon", this)).addActionListener(this);
		(skin = (EquipButton)findNamedComponent("skin", this)).addActionListener(this);
		(head = (EquipButton)findNamedComponent("head", this)).addActionListener(this);
		(face = (EquipButton)findNamedComponent("face", this)).addActionListener(this);
		(body = (EquipButton)findNamedComponent("body", this)).addActionListener(this);
		(voice = (EquipButton)findNamedComponent("voice", this)).addActionListener(this);
		(deco = (EquipButton)findNamedComponent("deco", this)).addActionListener(this);
		(mat = (EquipButton)findNamedComponent("mat", this)).addActionListener(this);
		(furniture = (EquipButton)findNamedComponent("furniture", this)).addActionListener(this);
		(event = (EquipButton)findNamedComponent("event", this)).addActionListener(this);
		(emo = (EquipButton)findNamedComponent("emo", this)).addActionListener(this);
		rank = (EquipButton)findNamedComponent("rank", this);
		
		// Ranking Medal
		if(GameSetting.getSetting().enabledRankEquip()){
			rank.addActionListener(this);
			rank.setVisible(true);
		} else {
			// With rank equip off, the itemback figure keeps its position and height and is
			// narrowed by 48 in width.
			rank.setVisible(false);
			Figure back = Container.findNamedFigure("itemback", this);
			Rect2D r = back.getRect(new Rect2D());
			back.setRect(r.x, r.y, r.w-48, r.h);
		}
		
		skin.type = 2;
		
		gm = (TextFigure)findNamedFigure("gm", this);
		rm = (TextFigure)findNamedFigure("rm", this);
		
		GameSetting set = GameSetting.getSetting();
		
		// Only the new medal mode relabels the medal, using the name of event item 42.
		if(set.new_medal) setText("medalname", set.getEventItem(42).name);
		
		medalKGLCanvas = (KGLCanvas)findNamedComponent("medal", this);
		medalKGL = medalKGLCanvas.getKGL();
		// The medal model's resource key is the arg of event item 42 when new_medal is set,
		// otherwise of event item 1. The loaded model is fitted to a 0.4 box placed at its own
		// bounds y.
		ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(
				(String)set.getEventItem(set.new_medal?42:1).arg);
		medalKGL.updateMatrix();
		medalKGLCanvas.setScriptModelData(smd);
		medalKGLCanvas.setVisible(true);
		medalKGLCanvas.fit(new Rect3D(0, smd.bounds.y, 0,
				0.4f, 0.4f, 0.4f));
		medalKGL.startScript("start");
		medalKGL.setEdge(true);
		
		medalNum = (TextFigure)findNamedFigure("medalNum", this);
	}

	public void setStageConnector(StageConnector c){
		con = c;
	}
	
	/**
	 * Clones before keeping the data, then refreshes every button; swapedItems and setScItems call
	 * it again after their commands.
	 */
	public void setUserData(UserData d){
		ud = (UserData)d.clone();
		items = ud.items;
		updateData();
	}
	
	/**
	 * Button contents are replaced under PAINT_LOCK so this work does not interleave with other
	 * code holding that lock. The challenge-rank and sorting setup after the block run outside it.
	 */
	public void updateData(){
		synchronized(KWTManager.PAINT_LOCK){
			
			ItemAdditionalData iaData = items.getItemAdditionalData();
			gm.setText(RaldelinUtil.getScoreString(items.getGameMoney()));
			rm.setText(RaldelinUtil.getScoreString(items.getRealMoney()));
			
			// Each button gets the full list for its kind: 0 style, 5 accs, 7 weapon, 9 skin, 1
			// head, 2 face, 3 body, 16 voice, 4 deco, 12 mat, 13 furniture, and emo merges kinds 8
			// and 18.
			style.setItems(null, items.getList(0), null);
			accs.setItems(null, items.getList(5), null);
			weapon.setItems(null, items.getList(7), null);
			skin.setItems(null, items.getList(9), null);
			head.setItems(null, items.getList(1), null);
			face.setItems(null, items.getList(2), null);
			body.setItems(null, items.getList(3), null);
			voice.setItems(null, items.getList(16), null);
			deco.setItems(null, items.getList(4), null);
			mat.setItems(null, items.getList(12), null);
			furniture.setItems(null, items.getList(13), null);
			emo.setItems(null, items.getList(new int[]{8, 18}), null);
			
			UserItems.Item[] ev = items.getList(15);
			event.setItems(null, ev, null);
			
			// When parameter 9 is an Inttable, its keys are kind-15 item ids and its values are
			// times. Each entry whose time is at or before server time removes one from that
			// item's count on the icon board. With server time 1000, {29 → 900} reduces item 29 by
			// one, while {30 → 1200} leaves item 30 unchanged.
			if(items.getParam(9) instanceof Inttable){
				Inttable t = (Inttable)items.getParam(9);
				long time = ServerTime.getTime();
				ItemIconBoard2 board = event.getIconBoard();
				for(Inttable.Iterator itr = t.iterator(); itr.next();){
					if((((Number)itr.value()).longValue()) <= time) board.reduce(15, itr.key(), 1);
				}
			}
			
			// Only these thirteen kind-15 ids are usable from the event button; their use_item
			// events are handled in actionPerformed.
			event.setUsableItems(new UserItems.Item[]{new UserItems.Item((byte)15, 29), new UserItems.Item((byte)15, 30),
					new UserItems.Item((byte)15, 31), new UserItems.Item((byte)15, 36), new UserItems.Item((byte)15, 58),
					new UserItems.Item((byte)15, 59), new UserItems.Item((byte)15, 60), new UserItems.Item((byte)15, 61),
					new UserItems.Item((byte)15, 62), new UserItems.Item((byte)15, 63), new UserItems.Item((byte)15, 64),
					new UserItems.Item((byte)15, 65), new UserItems.Item((byte)15, 66)});
			
			if(GameSetting.getSetting().enabledRankEquip()){
				rank.setItems(null, items.getList(17), null);
			}
			
			// Expired items are disabled only on accs, and on rank when rank equip is enabled,
			// using the additional data read at the start of the block.
			accs.disableExpiredItem(iaData);
			if(GameSetting.getSetting().enabledRankEquip()){
				rank.disableExpiredItem(iaData);
			}
			
			// Shows the held count of the medal item, or 0 when the user has none.
			UserItems.Item medal = items.getItem(15, GameSetting.getSetting().new_medal? 42: 1);
			if(medal != null) medalNum.setText(medal.num + "");
			else medalNum.setText("0");
		}
		
		if(GameSetting.getSetting().enabledChallengeRank()){
			GetAmped2 amped = GetAmped2.getAmped2();
			UserRank ur = items.getUserRank(false);
			if(amped != null && ur != null){
				ur.getChallenging(3);
			}
		}
		
		GameSetting gs = GameSetting.getSetting();
		if(gs.itemsortenabled){
			// Parameter 15 holds sort orders indexed by item kind; when it is absent, an empty
			// 19-slot array gives each button a null order. Only kinds 0–5, 7, 9, 16 and 17 get an
			// order; mat, furniture, event and emo get only the wide popup.
			int[][] id = (int[][])items.getParam(15);
			if(id == null) id = new int[19][];
			if(style != null){
				style.setScItems((byte)0, id[0]);
				style.setPopWide(true);
			}
			
			if(accs != null){
				accs.setScItems((byte)5, id[5]);
				accs.setPopWide(true);
			}
			
			if(weapon != null){
				weapon.setScItems((byte)7, id[7]);
				weapon.setPopWide(true);
			}
			
			if(skin != null){
				skin.setScItems((byte)9, id[9]);
				skin.setPopWide(true);
			}
			
			if(head != null){
				head.setScItems((byte)1, id[1]);
				head.setPopWide(true);
			}
			
			if(face != null){
				face.setScItems((byte)2, id[2]);
				face.setPopWide(true);
			}
			
			if(body != null){
				body.setScItems((byte)3, id[3]);
				body.setPopWide(true);
			}
			
			if(voice != null){
				voice.setScItems((byte)16, id[16]);
				voice.setPopWide(true);
			}
			
			if(deco != null){
				deco.setScItems((byte)4, id[4]);
				deco.setPopWide(true);
			}
			
			if(rank != null){
				rank.setScItems((byte)17, id[17]);
				rank.setPopWide(true);
			}
			
			if(mat != null){
				mat.setPopWide(true);
			}

			if(furniture != null){
				furniture.setPopWide(true);
			}

			if(event != null){
				event.setPopWide(true);
			}
			
			if(emo != null){
				emo.setPopWide(true);
			}
		}
		
		// Runs last, so drag-and-drop follows the current item sorting setting.
		setSwapable();
	}
	
	/**
	 * Makes all fourteen buttons swappable, and also enables drag-and-drop when item sorting is
	 * on. It dereferences each field without the null checks used in updateData.
	 */
	public void setSwapable(){
		EquipButton[] btn = new EquipButton[]{style, accs, weapon, skin, head, face, body, voice, deco, mat, furniture, event, rank, emo};
		for(int l = 0; l < btn.length; l++){
			btn[l].setSwapable(true);
			if(GameSetting.getSetting().itemsortenabled){
				btn[l].setDnD(true);
			}
		}
	}
	
	/**
	 * Dispatches on the action command: swaped carries the rearranged UserItems, use_item counts
	 * only from the event button, and setsc carries a new sort order.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		String cmd = e.getActionCommand();
		if("swaped".equals(cmd)){
			swapedItems((UserItems)e.getArgument());
		} else if(src == event && "use_item".equals(cmd)){
			UserItems.Item i = (UserItems.Item)e.getArgument();
			// Checks run in order. A boost already at its maximum is refused, and an event-item
			// boost needs an item-drop quest in the client's user data. A drop-item boost is
			// compared with the active bonus, and anything else only asks for confirmation.
			if(ItemIconBoard2.maxBoost(i)){
				AmpedPopupWindow.smallInfoPopup(
						"$menu.boost.item.max", event.getIconBoard(), 1);
			} else if(i.isEventItemBoostTicket() && !QuestData.hasItemDropQuest(
					GetAmped2.getAmped2().getUserData().quest)){
				AmpedPopupWindow.smallInfoPopup(
						"$menu.boost.eventquest", event.getIconBoard(), 1);
			} else if(i.isDropItemBoostTicket()){
				// confiem drop item boost!
				int nawbs = GetAmped2.getAmped2().getUserData().getItemBonus();
				int newbs = RaldelinUtil.argi(
						((EventItem)i.getAmpedItem()).arg, 1);
				// The ticket's value comes from argi index 1 of its EventItem arg. A current bonus
				// of 0, or one equal to the ticket, leads to the plain confirmation. A higher
				// ticket asks to upgrade: active 2 and ticket 3 show the up prompt with 3 and 2. A
				// lower ticket only shows information and does not activate.
				if(nawbs != 0 && nawbs != newbs){
					if(nawbs < newbs){
						String s = GameSetting.getSetting().getLocalText("$menu.boost.dropusecheck.up",
								Integer.valueOf(newbs), Integer.valueOf(nawbs));
						if("yes".equals(AmpedPopupWindow.confiemPopup(s,
								event.getIconBoard().getKWTManager()))){
							activateBoost(i);
						}
					} else {
						String s = GameSetting.getSetting().getLocalText("$menu.boost.dropusecheck.down",
								Integer.valueOf(nawbs), Integer.valueOf(newbs));
						AmpedPopupWindow.smallInfoPopup(s, event.getIconBoard(), 1);
					}
				} else {
					if("yes".equals(AmpedPopupWindow.smallConfiemPopup(
							"$menu.boost.item.usecheck",
							event.getIconBoard(), 2))){
						activateBoost(i);
					}
				}
			} else {
				if("yes".equals(AmpedPopupWindow.smallConfiemPopup(
						"$menu.boost.item.usecheck",
						event.getIconBoard(), 2))){
					activateBoost(i);
				}
			}
		} else if("setsc".equals(cmd)){
			setScItems((UserItems.Item[])e.getArgument());
		}
	}
	
	/**
	 * Flattens the items into parallel kind and id arrays, in getItems order, for swap_items. A
	 * failed command is only printed, and the panel is refreshed from the client's user data
	 * either way.
	 */
	private void swapedItems(UserItems items){
		GetAmped2 amped = GetAmped2.getAmped2();
		UserItems.Item[] i = items.getItems();
		byte[] kind = new byte[i.length];
		int[] id = new int[i.length];
		for(int l = 0; l < i.length; l++){
			kind[l] = i[l].kind;
			id[l] = i[l].id;
		}
		try{
			amped.updateUserData(amped.command("swap_items", new Object[]{kind, id}));
		}catch(Exception ex){ex.printStackTrace();}
		setUserData(amped.getUserData());
	}
	
	/**
	 * Uses one unit of the boost. If a stage connector exists, it takes the result, passes its
	 * user data back to the client, and sends event 126 with the result. The icon board count
	 * drops only when nothing throws.
	 */
	private void activateBoost(UserItems.Item boost){
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return;
		try{
			Object o = amped.command("use_item", new UseItemInfo(1, boost.kind, boost.id, 1));
			StageConnector con = amped.getStageConnector();
			if(con != null){
				con.updateUserData(o);
				amped.updateUserData(con.getUserData());
				con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(), 126, o));
			}
			event.getIconBoard().reduce(boost);
		} catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void setScItems(UserItems.Item[] i){
		// A negative kind in the first entry stops without writing. Otherwise the kind comes from
		// the first item, and ids fill a fixed 24-slot array padded with -1. Three items a, b, c
		// send a, b, c, -1, …; items past 24 are dropped.
		if(i[0].kind < 0) return;
		int[] id = new int[24];
		for(int j = 0; j < id.length; j++){
			id[j] = (j < i.length)? i[j].id: -1;
		}
        GetAmped2 amped = GetAmped2.getAmped2();
        try{
            amped.updateUserData(amped.command("write_sc_items", new Object[]{new byte[]{i[0].kind}, id}));
        }catch(Exception ex){ex.printStackTrace();}
		setUserData(amped.getUserData());
	}
	
	/**
	 * Required by StageMenuHandler.Menu; this panel does nothing on show or close.
	 */
	public void showing(){
	}
	
	public void closing() throws Exception {
	}
	
}
