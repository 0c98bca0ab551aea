/*
 * Builds and animates the result screen shown after a guardian run. setup reads the reward,
 * collects every drop listed by the played dungeon's enemies into a sorted key set, lays those
 * keys out as icons, fills the play record and the gallipot offer, and disables the close button.
 * show then runs a background thread that plays the clear or fail, item board, record, gallipot
 * and button animations in that order, enables close and the gallipot, and finally runs the
 * rank-up display. The gallipot lets the player spend an item or money on a command whose returned
 * items are animated onto the board and reported to the server. Inner classes share the outer
 * reward, items, con and rankup fields, so setup must run before show.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.RankupEpisodePanel;
import ga2.data.AmpedItem;
import ga2.data.DungeonData;
import ga2.data.ItemInfo;
import ga2.data.MaterialData;
import ga2.data.UserData;
import ga2.data.UserItems;
import ga2.data.net.AmpedException;
import ga2.data.net.UseItemInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerEmotionEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import raldelin.geom.KMath;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class GuardianBafabonResultPanel extends Container{

	/**
	 * Receives this panel in show and loses it in end; when null, nothing is added or removed.
	 */
	Container parent;
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/guardian_bafabon_result.kwt");

	GuardianReward reward;
	boolean rankup;
	int eprankup; // newly reached episode rank, 0 if unchanged
	ItemBoard itemboard;
	PlayRecord record;
	Gallipot gallipot;
	Container close;
	RankUp rank;

	StageConnector con;
	UserItems items;

	/**
	 * Each sub-panel binds to a named component of the kwt layout; timeattack is passed to
	 * PlayRecord.setVisible, which hides the floor figures when true.
	 */
	public GuardianBafabonResultPanel(boolean timeattack){
		setStruct(srt);
		setRect(0,0,srt.bnd.w,srt.bnd.h);
		updateMatrix();

		itemboard = new ItemBoard();
		itemboard.setContainer((Container)findNamedComponent("c_itemboard",this));
		record = new PlayRecord();
		record.setContainer((Container)findNamedComponent("c_record",this));
		record.setVisible(timeattack);
		gallipot = new Gallipot();
		gallipot.setContainer((Container)findNamedComponent("gallipot",this));
		close = (Container)findNamedComponent("close",this);
		close.addActionListener(this);
		rank = new RankUp();
		rank.setContainer((Container)findNamedComponent("rankup",this));
	}

	// kind in the top 8 bits, id in the lower 24 bits (money ignores the id)
	private int _key(int kind,int id){ return (kind<<24) | (isMoney(kind)?0:(id&0xFFFFFF)); }
	/**
	 * Reverses _key: the unsigned shift gives the kind and the mask gives the id, written into the
	 * caller's array. Example: kind 3, id 7 gives key 0x03000007, which yields {3,7}; kind 22 with
	 * any id gives 0x16000000, so each currency shares one key.
	 */
	private int[] _v(int _key,int[] out){
		out[0] = _key>>>24;
		out[1] = _key&0xFFFFFF;
		return out;
	}
	/**
	 * Money kinds are keyed without an id, always count as obtained in ItemIcon, and are summed in
	 * PlayRecord.
	 */
	private boolean isMoney(int kind){
		if(kind==22||kind==23){
			return true;
		}
		return false;
	}
	/**
	 * Used by ItemBoard.setTreasures to skip this icon when the new_medal setting is off.
	 */
	private boolean isMedal(int kind,int id){
		if(kind==15 && id==1){
			return true;
		}
		return false;
	}

	/**
	 * rankup compares the rank for the old score with the current rank. eprankup is only set when
	 * the episode rank rose; otherwise it keeps its previous value, 0 on a new panel.
	 */
	public void setup(Container _parent,GuardianReward _reward,StageConnector _con){
		parent = _parent;
		reward = _reward;
		con = _con;

		UserData ud = _con.getUserData();
		items = ud.items;

		int old = GameSetting.getSetting().rank.getRank(reward.oldscore).idx;
		int rank = ud.info.getRank(true).idx;
		rankup = old<rank;
		int eprank = ud.guardian.getEpisodeRank(rank);
		if(reward.oldeprank<eprank){
			eprankup = eprank;
		}

		// Only the low 30 bits of playepisodeid select the dungeon; the top two bits are masked
		// off.
		DungeonData gd = GameSetting.getSetting().getGuardian().getDungeonData(reward.playepisodeid&0x3FFFFFFF);
		// Holds Integer keys from _key; the set drops duplicates, so each kind and id gets at most
		// one icon, and it iterates in ascending key order.
		TreeSet drops = new TreeSet();
		if(gd!=null && gd.enemy!=null){
			GameSetting set = GameSetting.getSetting();
			// One-shot flag: the first drop with newmedalcheck adds the (15,42) key, then the flag
			// clears so it is added only once.
			boolean newmedal = set.new_medal && !set.disablegetnewmedal;
			// Wraps a single-level drop array as a one-row table so both shapes go through the
			// same loop; reused for each enemy.
			ItemInfo[][] tmp = new ItemInfo[1][];
			for(int l=0;l<gd.enemy.length;l++){
				if(gd.enemy[l]==null){
					continue;
				}
				// dropItemInfo is either ItemInfo[] or ItemInfo[][]
				Object o = gd.enemy[l].dropItemInfo;
				ItemInfo[][] info;
				if(o instanceof ItemInfo[]){
					info = tmp;
					info[0] = (ItemInfo[])o;
				}else if(o instanceof ItemInfo[][]){
					info = (ItemInfo[][])o;
				}else{
					continue;
				}
				for(int k=0;k<info.length;k++){
					if(info[k]==null){
						continue;
					}
					for(int j=0;j<info[k].length;j++){
						ItemInfo i = info[k][j];
						if(i!=null && i.typeid>=0 && i.subid>=0){
							drops.add(_key(i.typeid,i.subid));
							if(newmedal && i.newmedalcheck){
								drops.add(_key(15,42));
								newmedal = false;
							}
						}
					}
				}
			}
		}
		// Only the last won item is forced into the set, so it gets an icon even when no enemy
		// lists it; earlier won items outside the drop table get none.
		if(reward.winitems !=null && reward.winitems.length>0){
			UserItems.Item item = reward.winitems[reward.winitems.length-1];
			if(item!=null && !drops.contains(_key(item.kind,item.id)) ){
				drops.add(_key(item.kind,item.id));
			}
		}
		itemboard.setTreasures(drops);
		record.setRecord();
		gallipot.setData();
		// The gallipot is offered only on a failed run with winnings and at least one usable
		// material.
		gallipot.setVisible(!reward.clear && reward.winitems !=null
						&& reward.winitems.length>0 && isEnableGullipot());
		// Stays disabled until show's thread finishes the "button" animation.
		close.setEnabled(false);
	}

	/**
	 * True when any of the three materials exists and isPrivately is false.
	 */
	private boolean isEnableGullipot(){
		MaterialData[] item = new MaterialData[3];
		item[0] = GameSetting.getSetting().getMaterial(1552);
		item[1] = GameSetting.getSetting().getMaterial(1553);
		item[2] = GameSetting.getSetting().getMaterial(1554);
		for(int i=0;i<item.length;i++){
			if(item[i]!=null && !item[i].isPrivately()){
				return true;
			}
		}
		return false;
	}

	/**
	 * ItemBoard.show starts its own thread, so the 500 ms sleeps only stagger the starts; item
	 * animations keep running while the record and gallipot appear.
	 */
	public void show(){
		if(parent!=null){ parent.add(this); }
		new Thread(){
			public void run(){
				performMethodAndWait(reward.clear?"clear":"fail");
				try{
					itemboard.show();
					Thread.sleep(500);
					record.show();
					Thread.sleep(500);
					gallipot.show();
					performMethodAndWait("button");
					// The gallipot starts non-accessible in setContainer and accepts clicks only
					// from here, after the screen has finished appearing.
					close.setEnabled(true);
					gallipot.cnt.setMouseAccessible(true);
					
					rank.show();
				}catch(Exception e){
				}
			}
		}.start();
	}
	/**
	 * Hides the gallipot without the explosion effect, which does nothing if it was already used,
	 * interrupts any rank-up thread, then waits for "hide" before detaching.
	 */
	public void end(){
		gallipot.hide(false);
		rank.hide();
		performMethodAndWait("hide");
		disappear();
		if(parent!=null){ parent.remove(this); }
	}

	/**
	 * Close disables itself before the blink so it fires once; on a rank-up, an emotion event
	 * carrying the player's ID goes to the server before ending.
	 */
	public void actionPerformed(ActionEvent e){
		if(e.getSource()==close){
			playSound(1005);
			close.setEnabled(false);
			close.performMethodAndWait("blink");
			if(con!=null && rankup){
				con.sendToServer(
					PlayerEmotionEvent.create(con.getPlayer(),0,new Object[]{con.getPlayer().getID()}));
			}
			end();
		}
	}

	/**
	 * Grid of icons, one per drop key: all maps key to icon, and the three lists group the won
	 * icons for separate animation phases.
	 */
	class ItemBoard{
		Container cnt;
		Container board;
		ContainerData iconcd;
		Inttable all;
		ArrayList newitems,getitems,lostitems;
		int maxcol,maxrow;
		void setContainer(Container c){
			cnt = c;
			board = (Container)findNamedComponent("board",c);
			iconcd = srt.getLibrary().getPanel("e:item");
			// Capacity comes from integer division; e.g. a 400x200 board with 50x50 cells gives 8
			// columns, 4 rows, 32 icons.
			maxcol = (int)(board.bnd.w / iconcd.bnd.w);
			maxrow = (int)(board.bnd.h / iconcd.bnd.h);
		}
		void setTreasures(TreeSet drops){
			board.clear();
			all = new Inttable();
			newitems = new ArrayList();
			getitems = new ArrayList();
			lostitems = new ArrayList();

			Iterator itr = drops.iterator();
			int n=0;
			int[] v = new int[2];
			// Keys come out in ascending order, kind first, so only the lowest keys that fit the
			// board get icons. Won items without an icon are never animated.
			int max = maxcol*maxrow;
			// Same condition as the gallipot visibility in setup; ItemIcon.setContainer repeats
			// it, and all three must agree on the layout.
			if(!reward.clear && reward.winitems !=null && reward.winitems.length>0 && isEnableGullipot()){
				// two cells are taken by the gallipot
				max -= 2;
			}
			while(itr.hasNext() && n<max){
				int k = ((Integer)itr.next()).intValue();

				_v(k,v);
				// A skipped medal uses no cell, because n grows only when an icon is placed.
				if(!GameSetting.getSetting().new_medal && isMedal(v[0],v[1])){
					continue;
				}

				ItemIcon icon = new ItemIcon();
				icon.setContainer(n++,v[0],v[1]);
				all.put(k,icon);
			}
			if(reward.winitems ==null){
				return;
			}
			// Shuffles reward.winitems in place. setup read its last element before this call, and
			// PlayRecord's money sums don't depend on order.
			UserItems.Item[] get = reward.winitems ;
			// shuffle the won items
			for(int l=get.length-1;l>0;l--){
				int p = KMath.rndi(l+1);
				UserItems.Item tmp = get[p];
				get[p] = get[l];
				get[l] = tmp;
			}
			for(int l=0;l<get.length;l++){
				// Won items whose key got no icon, because the board was full, are ignored.
				ItemIcon icon = (ItemIcon)all.get(_key(get[l].kind,get[l].id));
				if(icon!=null){
					icon.setItem(get[l]);
					if(icon.lost){
						lostitems.add(icon);
					}else if(icon.obtained){
						getitems.add(icon);
					}else{
						newitems.add(icon);
					}
				}
			}
		}
		/**
		 * Reveals every icon, since ItemIcon.show returns 0, then after 400 ms plays lost items,
		 * then already owned items, then new ones. Each perform return value spaces the next icon.
		 */
		void show() throws Exception{
			new Thread(){
				public void run(){
					try{
						for(Inttable.Iterator itr=all.iterator();itr.next();){
							ItemIcon icon = (ItemIcon)itr.value();
							int time = icon.show();
							if(time>0){
								Thread.sleep(time);
							}
						}
						Thread.sleep(400);
						if(lostitems.size()>0){
							for(int l=0;l<lostitems.size();l++){
								ItemIcon icon = (ItemIcon)lostitems.get(l);
								int time = icon.perform();
								if(time>0){
									Thread.sleep(time);
								}
							}
							Thread.sleep(100);
						}
						if(getitems.size()>0){
							for(int l=0;l<getitems.size();l++){
								ItemIcon icon = (ItemIcon)getitems.get(l);
								int time = icon.perform();
								if(time>0){
									Thread.sleep(time);
								}
							}
							Thread.sleep(400);
						}
						for(int l=0;l<newitems.size();l++){
							ItemIcon icon = (ItemIcon)newitems.get(l);
							int time = icon.perform();
							if(time>0){
								Thread.sleep(time);
							}
						}
					}catch(Exception e){
					}
				}
			}.start();
		}

		/**
		 * Used for gallipot rewards; an item without an icon on the board is not shown.
		 */
		void showAdd(UserItems.Item i){
			ItemIcon icon = (ItemIcon)all.get(_key(i.kind,i.id));
			if(icon!=null){
				icon.showAdd(i);
			}
		}

		// placeholder shown for items not owned yet
		private final UserItems.Item secret = new UserItems.Item((byte)15,0,1,0,0,0);

		/**
		 * One board cell: icon shows the won item, bicon the owned item or the secret placeholder,
		 * and canvas plays the efx script chosen in setItem.
		 */
		class ItemIcon{
			Container cnt;
			ItemIconBoard2 icon,bicon;
			KGLCanvas canvas;
			String efx;
			boolean obtained;
			boolean lost;
			int kind, id;
			void setContainer(int n,int _kind,int _id){
				// With the gallipot, cells after the last two of the second-last row move down.
				// Example with 8 columns and 4 rows: n=22 (row 2, col 6) goes to row 3 col 0, n=24
				// (row 3, col 0) goes to col 2, and n=29, the last of 30, lands at col 7.
				int row = n / maxcol;
				int col = n % maxcol;
				// shift the bottom rows aside while the gallipot is shown
				if(!reward.clear && reward.winitems !=null && reward.winitems.length>0 && isEnableGullipot()){
					if(row==maxrow-1){
						col += 2;
					}
					if(row==maxrow-2 && col>=maxcol-2){
						row += 1;
						col -= maxcol-2;
					}
				}
				kind = _kind;
				id = _id;
				cnt = new Container();
				((Container)cnt).setContainerData(iconcd,srt.getLibrary());
				((Container)cnt).bnd.set(iconcd.bnd);
				((Container)cnt).bnd.x = iconcd.bnd.w*col;
				((Container)cnt).bnd.y = iconcd.bnd.h*row;
				cnt.updateMatrix();
				icon = (ItemIconBoard2)findNamedComponent("icon",cnt);
				bicon = (ItemIconBoard2)findNamedComponent("bicon",cnt);
				bicon.setMouseAccessible(false);
				bicon.showNumber(false);
				canvas = (KGLCanvas)findNamedComponent("canvas",cnt);
				board.add(cnt);
				// Money always counts as obtained; other items count when the inventory holds
				// them.
				setObtained(
					isMoney(kind) || items.getItem(kind,id)!=null);
			}
			/**
			 * A single-element array reused to pass one item to both icon boards.
			 */
			private final UserItems.Item[] reg = new UserItems.Item[1];
			private void setObtained(boolean b){
				obtained = b;
				reg[0] = b?new UserItems.Item((byte)kind,id,1,0,0,0):secret;
				bicon.setItems(reg);
				bicon.iconAt(0).setState(3);
			}
			void setItem(UserItems.Item item){
				// Example: 3 owned and 3 won gives 3 <= 3, so the item is treated as new; 5 owned
				// stays obtained. A lost item is compared with 0.
				lost = item.gettype==19;
				if(obtained && !isMoney(kind) &&
					items.getItem(kind,id).num <= (lost?0:item.num)){
					// owned only through this result, so it counts as new
					setObtained(false);
				}
				reg[0] = item;
				icon.setItems(reg);
				AmpedItem ai = item.getAmpedItem();
				icon.setBalloonHelp(true);
				icon.setHelpValue(ai);
				if(lost){
					efx = "lost";
				}else if(ai instanceof MaterialData){
					MaterialData md = (MaterialData)ai;
					int rare = md.rare;
					if(rare<=5){ efx = "rare0"; }
					else if(rare<=8){ efx = "rare1"; }
					else{ efx = "rare2"; }
				}else{
					efx = "etc";
				}
			}
			/**
			 * Returns 0 so the board's reveal loop does not pause between icons.
			 */
			int show(){
				cnt.performMethod("show");
				return 0;
			}
			/**
			 * Restarts the "add" animation with the obtained flag as its argument; 600 ms later,
			 * on its own thread, it applies the item and restarts the effect script.
			 */
			void showAdd(final UserItems.Item i){
				if(cnt.isMethodRunning()){
					cnt.cancelMethod();
				}
				cnt.setScriptArgument(0,new boolean[]{obtained});
				cnt.performMethod("add");
				new Thread(){
					public void run(){
						try{
							Thread.sleep(600);
							setItem(i);
							if(canvas.isScriptRunning()){
								canvas.stopScript();
							}
							canvas.startScript(efx);
						}catch(Exception e){
						}
					}
				}.start();
			}
			/**
			 * Returns the delay in ms before the next icon: 0 for lost, 20 plus KMath.rndi(20) for
			 * obtained, 100 plus KMath.rndi(30) for new.
			 */
			int perform(){
				if(lost){
					cnt.performMethod("lost");
					canvas.startScript(efx);
					return 0;
				}else if(obtained){
					cnt.performMethod("obtained");
					canvas.startScript(efx);
					return 20+KMath.rndi(20);
				}else{
					cnt.performMethod("first");
					canvas.startScript(efx);
					return 100+KMath.rndi(30);
				}
			}
		}
	}

	/**
	 * The offer to spend an item or money for extra rewards. done makes hide run once, whether
	 * from a purchase or from end.
	 */
	class Gallipot extends MouseAdaptor{
		Container cnt;
		ImageFigure img,bimg;
		TextFigure num;
		Data[] data;
		int selected;
		private boolean done;

		void setContainer(Container c){
			cnt = c;
			img = (ImageFigure)findNamedFigure("img",cnt);
			bimg = (ImageFigure)findNamedFigure("bimg",cnt);
			num = (TextFigure)findNamedFigure("num",cnt);
			cnt.addMouseListener(this);
			cnt.skipFrameTo(0);
			cnt.setMouseAccessible(false);
		}
		/**
		 * Entries with enough items sort first by descending id, the rest by ascending id.
		 * Example: ids 0,1,2 with 0 and 2 sufficient end up as 2,0,1.
		 */
		void setData(){
			DungeonData.GallipotData[] gd = DungeonData.getGallipotData();
			data = new Data[gd.length];
			for(int l=0;l<data.length;l++){
				data[l] = new Data(l,gd[l]);
			}
			// bubble sort by comp()
			for(int l=0;l<data.length-1;l++){
				for(int j=0;j<data.length-l-1;j++){
					if(!comp(j,j+1)){
						Data d = data[j];
						data[j] = data[j+1];
						data[j+1] = d;
					}
				}
			}
			select(0);
		}
		boolean comp(int d0,int d1){
			boolean s0 = data[d0].sufficientItem();
			boolean s1 = data[d1].sufficientItem();
			if(s0 && !s1){ return true; }
			if(!s0 && s1){ return false; }
			boolean id = data[d0].id < data[d1].id;
			return s0? !id : id;
		}
		/**
		 * Modulo wraps the index so repeated selection cycles; num shows the owned count, or 0
		 * when none is owned.
		 */
		void select(int sel){
			selected = sel % data.length;
			Data d = data[selected];
			img.setTexture(d.getTexture());
			bimg.setTexture(d.getTexture());
			num.setText(String.valueOf((d.item!=null)?d.item.num:0));
			cnt.setHelpValue(d.req);
			cnt.setHelpOffset(45,68);
		}

		void setVisible(boolean b){
			cnt.setVisible(b);
		}
		void show(){
			cnt.performMethod("show");
			((Container)cnt.findComponent("back")).performMethod("appeal");
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		/**
		 * exp true plays sound 24 and the "exp" script after a purchase; end passes false for a
		 * quiet hide.
		 */
		void hide(boolean exp){
			if(done){
				return;
			}
			done = true;
			cnt.setEnabled(false);
			cnt.setCursor(null);
			if(cnt.isMethodRunning()){
				cnt.cancelMethod();
			}
			if(exp){
				playSound(24);
			}
			cnt.performMethod(exp?"exp":"hide");
		}

		public void mouseEntered(MouseEvent e){
			if(cnt.isMethodRunning()){
				cnt.cancelMethod();
			}
			cnt.performMethod("oncursor");
		}
		/**
		 * Modifier bit 0x40 starts a purchase, 0x80 moves to the next entry. The gallipot is
		 * disabled while a popup is open; the owned item is preferred over money, and when neither
		 * suffices an info popup appears and the gallipot is re-enabled.
		 */
		public void mouseClicked(MouseEvent e){
			int mod = e.getModifiers();
			if((mod&0x40)!=0){
				cnt.setEnabled(false);
				cnt.performMethod("oncursor");
				Data d = data[selected];
				GameSetting set = GameSetting.getSetting();
				String cmd;
				boolean useitem = d.sufficientItem();
				if(useitem){
					String s = String.format(set.getLocalText("$menu.guardian.result.gallipot.useitem"),d.getName());
					cmd = AmpedPopupWindow.confiemPopup(s,getKWTManager());
				}else if(d.rm && items.getRealMoney()>=d.price){
					// rm
					String s = String.format(set.getLocalText("$menu.guardian.result.gallipot.buyitem.rm"),
						d.getName(),d.price);
					cmd = AmpedPopupWindow.confiemPopup(s,getKWTManager());
				}else if(!d.rm && items.getGameMoney()>=d.price){
					// gm
					String s = String.format(set.getLocalText("$menu.guardian.result.gallipot.buyitem.gm"),
						d.getName(),d.price);
					cmd = AmpedPopupWindow.confiemPopup(s,getKWTManager());
				}else{
					// not enough money
					String s = String.format(set.getLocalText("$menu.guardian.result.gallipot.resmoney"+(d.rm?".rm":".gm")),
						d.getName());
					AmpedPopupWindow.smallInfoPopup(s,cnt,0);
					cnt.setEnabled(true);
					return;
				}
				if("yes".equals(cmd)){
					GetAmped2 ga2 = GetAmped2.getAmped2();
					if(ga2!=null){
						UserItems.Item[] add = null;
						int addgm=0,addrm=0;
						try{
							// The result holds the items, then the game and real money amounts.
							// Money is appended as kind 22 or 23 items; e.g. two items with addgm
							// 100 and addrm 0 give a three-item array ending in (22,100).
							Object o = ga2.command("use_gallipot",data[selected].id);
							if(o!=null){
								UserItems.Item[] t =
									(UserItems.Item[])RaldelinUtil.argv(o,0);
								addgm = RaldelinUtil.argi(o,1);
								addrm = RaldelinUtil.argi(o,2);
								if(t!=null){
									int len = t.length + (addgm>0?1:0) + (addrm>0?1:0);
									if(t.length<len){
										add = new UserItems.Item[len];
										System.arraycopy(t,0,add,0,t.length);
										if(addgm>0){
											add[t.length] = new UserItems.Item((byte)22,addgm);
										}
										if(addrm>0){
											add[t.length+(addgm>0?1:0)] = new UserItems.Item((byte)23,addrm);
										}
									}else{
										add = t;
									}
									// send to server
									con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(),124,add));
								}
								// use item info
								UseItemInfo uii = new UseItemInfo(2,d.rm?23:22,d.price,0);
								con.sendToServer(BasicAmpedEvent.create(con.getPlayerID(),126,uii));
								ga2.updateUserData(ga2.command("get_mydata",Integer.valueOf(1)));
								items = ga2.getUserItems();
							}
						}catch(AmpedException ex){
							ex.printStackTrace();
						}	
						// The purchase sound plays only when money was spent instead of an item.
						if(!useitem){
							playSound(1015);
						}
						if(add!=null){
							for(int l=0;l<add.length;l++){
								itemboard.showAdd(add[l]);
							}
							// The money total adds the gallipot money to what PlayRecord already
							// counted from the reward.
							record.setMoney(reward.gamemoney + record.getgm + addgm,record.getrm + addrm);
						}
					}
					// After a yes, the gallipot is hidden even if the command failed; after a no,
					// it is re-enabled for another try.
					hide(true);
				}else{
					cnt.setEnabled(true);
				}
			}else if((mod&0x80)!=0){
				select(selected+1);
			}
		}

		/**
		 * One gallipot option. With a null gd only id is set, so sufficientItem is false and
		 * getName returns an empty string.
		 */
		class Data{
			int id;
			UserItems.Item req;
			UserItems.Item item;
			AmpedItem ai;
			Texture tex;
			int price;
			boolean rm;
			public Data(int _id,DungeonData.GallipotData gd){
				id = _id;
				if(gd==null){
					return;
				}
				req = gd.item;
				price = gd.price;
				rm = gd.moneytype==1;
				item = items.getItem(req.kind,req.id);
				ai = req.getAmpedItem();
			}
			boolean sufficientItem(){
				if(item!=null && req.num <= item.num){
					return true;
				}
				return false;
			}
			String getName(){
				return ai!=null? ai.getName() : "";
			}
			/**
			 * Loads the icon once, registers it with GL when its id is 0, wraps it in a GCTexture
			 * and caches it in tex.
			 */
			Texture getTexture(){
				if(tex==null && ai!=null){
					tex = Texture.fromResource(ResourceManager.getResource(ai.getIcon()));
					if(tex!=null){
						if(tex.getID()==0){
							GLRegistry.register(tex);
						}
						if(tex!=null){
							tex = new GCTexture(tex);
						}
					}
				}
				return tex;
			}
		}
	}

	/**
	 * getgm and getrm hold the money won from the reward; Gallipot reads them to update the total
	 * after a purchase.
	 */
	class PlayRecord{
		Container cnt;
		TextFigure score,money,floor,time;
		int getgm,getrm;
		void setContainer(Container c){
			cnt = c;
			score = (TextFigure)findNamedFigure("score",c);
			money = (TextFigure)findNamedFigure("money",c);
			floor = (TextFigure)findNamedFigure("floor",c);
			time = (TextFigure)findNamedFigure("time",c);
		}
		void setVisible(boolean timeattack){
			if(timeattack){
				floor.setVisible(false);
				TextFigure l = (TextFigure)findNamedFigure("l_floor",cnt);
				if(l!=null){
					l.setVisible(false);
				}
			}
		}
		void show(){
			performMethod("record");
		}
		/**
		 * For money kinds the amount sits in the id field, and lost entries (gettype 19) are
		 * skipped. Example: (22,300), a lost (22,200) and (23,5) give getgm 300 and getrm 5.
		 */
		void setRecord(){
			setScore(reward.getscore + reward.bonus);
			// income
			UserItems.Item[] get = reward.winitems;
			getgm=0;
			getrm=0;
			if(get!=null){
				for(int l=0;l<get.length;l++){
					if(get[l].gettype != 19){
						if(get[l].kind==22){
							getgm += get[l].id;
						}else if(get[l].kind==23){
							getrm += get[l].id;
						}
					}
				}
			}
			setMoney(reward.gamemoney + getgm,getrm);
			// The floor is shown counting from 1.
			setFloor(reward.floor+1);
			setTime(reward.playtime/1000);
		}
		void setScore(int sc){
			score.setText(RaldelinUtil.getScoreString(sc));
		}
		void setMoney(int gm, int rm){
			money.setText(RaldelinUtil.getScoreString(gm));
		}
		void setFloor(int fl){
			floor.setText(String.valueOf(fl));
		}
		/**
		 * playtime is divided by 1000 into seconds; e.g. 3725 s shows as 1'02"05.
		 */
		void setTime(int sec){
			int h,m,s;
			h = sec/3600;
			m = (sec/60)%60;
			s = sec%60;
			time.setText(String.format("%d'%02d\"%02d",h,m,s));
		}
	}

	/**
	 * The display runs on its own thread. showthread is set and cleared under the lock so that
	 * hide can interrupt it; an interrupt lands in the catch, which cancels the animation and
	 * hides it.
	 */
	class RankUp{
		Container cnt;
		void setContainer(Container c){
			cnt = c;
			cnt.setVisible(false);
		}
		void hide(){
			synchronized(this){
				if(showthread!=null){
					showthread.interrupt();
				}
			}
		}
		private Thread showthread;
		void show(){
			new Thread(){
				public void run(){
					synchronized(RankUp.this){ RankUp.this.showthread = this; }
					try{
						if(rankup){
							cnt.setVisible(true);
							playSound(1108);
							cnt.performMethodAndWait("show");
							// The pause is shorter when the episode rank-up dialog follows.
							Thread.sleep((eprankup>0)? 1500: 2000);
							cnt.setVisible(false);
						}
						// The episode dialog can appear without a rank-up, whenever eprankup is
						// set and RankupEpisodePanel.isShow() allows it.
						if(RankupEpisodePanel.isShow() && eprankup>0){
							RankupEpisodePanel r = new RankupEpisodePanel(eprankup);
							AmpedDialog.showAmpedDialog(r,0,-80,getKWTManager());
						}
					}catch(Exception e){
						cnt.cancelMethod();
						cnt.setVisible(false);
					}
					synchronized(RankUp.this){ RankUp.this.showthread = null; }
				}
			}.start();
		}
	}
}
