/*
 * Shows a grid of item icons for a game client and handles the grid's selection, hover help,
 * drag-and-drop reordering and a sideways gacha roulette strip. ItemIconBoard2 owns an array of
 * Icon cells; setCapacity sizes it, setItems and its variants fill each cell through Icon.setItem,
 * and paint walks the array, calling Icon.paint at each cell's position. Mouse and drop events
 * update the shared indices selected, mouseovered, dropping and dropped, which paint reads back. A
 * successful drop asks a cloned UserItems to swap placement, then rotates cells in updateSwap and
 * reapplies pending count changes kept in the reduced table. Writers of the icon array lock
 * KWTManager.PAINT_LOCK so paint never sees a half-filled grid.
 */
package ga2.laf.amped2;

import ga2.client.GetAmped2;
import ga2.data.AmpedItem;
import ga2.data.EventItem;
import ga2.data.GachaData;
import ga2.data.ItemAdditionalData;
import ga2.data.MaterialData;
import ga2.data.SkillData;
import ga2.data.TreasureTable;
import ga2.data.UserItems;
import ga2.data.UserTalkFlags;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Stroke;
import raldelin.kwt.dnd.DragSource;
import raldelin.kwt.dnd.DragSourceDrawable;
import raldelin.kwt.dnd.DragSourceEvent;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;
import raldelin.util.Vector2DPool;

/**
 * Grid of h columns by v rows, with cell index l at column l%h and row l/h. The board is both its
 * own drag source and drop target, so drags start and end on the same instance, and
 * getDragSourceData hands back the board itself.
 */
public class ItemIconBoard2 extends Container implements DragSource,DropTarget{
	/**
	 * ICONBACK_* pick the cell layout used by Icon.paint; ROULET_* are the values stored in
	 * rouletstate.
	 */
	public static final int
		ICONBACK_NORMAL = 0,
		ICONBACK_SMALL = 1,
		ICONBACK_NONE = 2,
		ROULET_READY = 10,
		ROULET_RUNNING = 11,
		ROULET_STOPED = 12;
	
	/**
	 * Ids shared by getParam, setParam and the two ParamDesc entries below.
	 */
	public static final int
		PARAM_ICONNUM	= 301,
		PARAM_ICONSIZE	= 302;

	/**
	 * Describes two int fields each: columns and rows within 1..50, and icon width and height
	 * within 1..200; getParamDescList exposes them.
	 */
	protected static ParamDesc
		numdesc = new ParamDesc("ICON NUM",
			PARAM_ICONNUM, 
			22,
			true,
			true,
			new Object[]{
				new String[]{
					"COL",
					"ROW"
				},new int[]{
					1,50,
					1,50
				}
			}
		),
		sizedesc = new ParamDesc("ICON SIZE",
			PARAM_ICONSIZE,
			22,
			true,
			true,
			new Object[]{
				new String[]{
					"W",
					"H"
				},new int[]{
					1,200,
					1,200
				}
			}
		);
	
	/**
	 * Column and row counts; only setCapacity writes them, and the icon array holds h*v cells
	 * after each call.
	 */
	int h = 1 , v = 1;
	/**
	 * showclock is read inside Icon.setItem, so changing it affects only icons filled afterwards.
	 */
	boolean shownum = true, showclock = true;
	public float iconw = 40, iconh = 40;//width and height of each icons
	/**
	 * setIconSize only ever stores NORMAL or SMALL here.
	 */
	private int iconback = ICONBACK_NORMAL;
	
	/**
	 * swapable makes a drop reorder items; setSwapable(true) forces dragging and dropping on as
	 * well.
	 */
	boolean draggable, droppable, swapable;
	/**
	 * Set by updateSwap after a reorder has been applied.
	 */
	boolean swaped;
	/**
	 * paintDragSource draws the dragged icon only while this is true.
	 */
	boolean dnddrawicon = true;
	
	//for gacha roulet
	boolean specialdraw = false;
	
	/**
	 * roulet switches paint to the seven-cell strip; rouletx is the strip's pixel offset,
	 * rouletadjust shifts the stop slot, and rouletspeed is added to rouletx on each paint.
	 */
	boolean roulet = false;
	float rouletx = 0;
	int rouletstate;
	int rouletadjust = 0;
	public float rouletspeed = 0;
	
	/**
	 * Fixed drawing position for the dragged icon when specialdraw is on.
	 */
	float specialx, specialy;
	/**
	 * Pixel padding added to every cell position and subtracted in hit tests.
	 */
	float border = 3;
	/**
	 * Cell under the pointer while a drag hovers, -1 for none; paint outlines it.
	 */
	public int dropping = -1;
	/**
	 * Cell of the last drop; the release handler reads it to avoid treating the drop as a click,
	 * then resets it to -1.
	 */
	int dropped = -1;
	
	/**
	 * Cloned from the client's UserItems on first need; used for placement swaps, expiry lookups
	 * and rank checks.
	 */
	UserItems items;//used for swapping
	/**
	 * Rebuilt on every roulette paint with one slot per visible cell, holding a rectangle only
	 * where the cell is rare.
	 */
	Rect2D[] raredraws;
	
	/**
	 * State of one grid cell: the item shown, its textures, count text and enable state. The clone
	 * is shallow, so copies share textures and items.
	 */
	public class Icon implements Cloneable{
		public static final
			int STATE_ENABLED = 0,
			STATE_FEW = 1,
			STATE_EQUIPED = 2,
			STATE_DISABLED = 3,
			STEXT_NONE = 0,
			STEXT_PERSENT = 1,
			STEXT_MINUTE = 2;
		
		/**
		 * gitem is set only for gacha entries with several items, which paint cycles through.
		 */
		UserItems.Item item;
		GachaData.Item gitem;
		
		/**
		 * tex is the item picture, efxtex an effect drawn under it, clock the expiry mark; all
		 * pass through regtex.
		 */
		Texture tex, efxtex, clock;
		/**
		 * RGBA colour of the inner panel, chosen from the item kind and adjusted per kind in
		 * setItem.
		 */
		int backc;
		int state = STATE_ENABLED;
		/**
		 * Displayed count; reduce and increase change it without touching item.num, and paint
		 * shows it in gold while num < item.num.
		 */
		int num;
		String numstr;
		/**
		 * stext picks which corner text in str is drawn: none, a percentage or a duration.
		 */
		int stext;
		String str;
		
		/**
		 * gachaidx is the next plural entry to show, showgitemtime the server time of the last
		 * step; putout marks a placeholder item with id 0 or -1 and no game item data.
		 */
		int gachaidx = 0;
		boolean putout, rouletrare, terminable, privately;
		long showgitemtime;
		
		@Override
		public Icon clone(){
			// Icon implements Cloneable, so Object.clone cannot throw here; the catch exists only
			// because the checked exception must be handled.
			try{
				return (Icon)super.clone();
			}catch(CloneNotSupportedException e){
				throw new InternalError(e.toString());
			}
		}
		
		/**
		 * Registers a texture that still has id 0 with GLRegistry and returns it wrapped in a
		 * GCTexture; null passes through as null.
		 */
		private Texture regtex(Texture t){
			if(t != null){
				if(t.getID() == 0){
					GLRegistry.register(t);
				}
				return new GCTexture(t);
			}
			return null;
		}
		
		protected GachaData.Item getGachaItem() {
			return gitem;
		}
		
		protected void setGachaItem(GachaData.Item i){
			this.gitem = i;
		}
		
		/**
		 * Rebuilds the cell from the item. The first lines clear leftovers from the previous item,
		 * since cells are reused on every refill. Null clears the picture and leaves the cell
		 * showing the empty-slot image in paint.
		 */
		protected void setItem(UserItems.Item it){
			item = it;
			state = STATE_ENABLED;
			str = null;
			efxtex = null;
			stext = STEXT_NONE;
			putout = false;
			
			if(it != null){
				setNum(it.num);
				
				// Counted items at zero or below are greyed, except id 0.
				if(num <= 0 && it.hasNumber() && it.id != 0){
					state = STATE_DISABLED;
				}
				
				AmpedItem ai = it.getAmpedItem();
				if(ai != null){
					String s = ai.getIcon();
					tex = null;
					// A leading "$" means a local resource path from GameSetting; if that gives
					// null, or the prefix is absent, the whole string is loaded through
					// ResourceManager.
					if(s.startsWith("$")){
						tex = Texture.fromResource(GameSetting.getSetting().getLocalResource(s.substring(1)));
					}
					if(tex == null){
						tex = Texture.fromResource(ResourceManager.getResource(s));
					}
					tex = regtex(tex);
					
					int efxicon = ai.getIconEffect();
					// The effect path is built from the number, for example 3 gives
					// "/icon/efx/3.agi".
					if(efxicon > 0){
						efxtex = regtex(Texture.fromResource(ResourceManager.getResource("/icon/efx/"+efxicon+".agi")));
					}
					
					// Expiry: TerminableItem answers for itself; other expiring items are looked
					// up in the additional data of the cloned user items.
					boolean b = false;
					if(it instanceof UserItems.TerminableItem){
						b = ((UserItems.TerminableItem)it).isTerminable();
					}else if(ItemAdditionalData.isExpireItem(it)){
						if(ItemIconBoard2.this.items == null && GetAmped2.getAmped2()!=null){
							ItemIconBoard2.this.items = GetAmped2.getAmped2().getUserItems().clone();
						}
						if(ItemIconBoard2.this.items != null){
							ItemAdditionalData ia = ItemIconBoard2.this.items.getItemAdditionalData();
							b = ia!=null && ia.hasExpireTime(it);
						}
					}
					// paint draws the clock only when terminable is true, so a clock texture left
					// from an earlier item stays hidden once this is false.
					if(b){
						clock = regtex(Texture.fromResource(ResourceManager.getResource("/icon/clock.agi")));
					}
					if(!ItemIconBoard2.this.showclock) clock = null;
					
					terminable = b;
					
					if(ai instanceof MaterialData){
						MaterialData md = (MaterialData)ai;
						// Card-skill materials show their success chance: a bust rate of 30 shows
						// "70%".
						if(md.cardskill > 0 && md.cardskill_bustrate > 0){
							setPersentage(100 - md.cardskill_bustrate);
						}
					}
					if(ai instanceof EventItem){
						EventItem ei = (EventItem)ai;
						// Event items with ids 91 to 99 and an int[] arg show arg[0] as a
						// percentage.
						if(ei.getID() >= 91 && ei.getID() <= 99 && ei.arg instanceof int[]){
							setPersentage(((int[])ei.arg)[0]);
						}
					}
					if(it.isDropItemBoostTicket()){
						EventItem ei = (EventItem)ai;
						// Boost tickets show the duration from the first arg through the localized
						// format text.
						setMinute(RaldelinUtil.argi(ei.arg,0));
					}
				}else{
					// Without game item data, ids 0 and -1 become the put-out placeholder.
					if(it.id == 0 || it.id == -1){
						tex = regtex(Texture.fromResource(ResourceManager.getResource("/icon/putout.agi")));
						putout = true;
					}
				}
				
				backc = getIconBackColor(it.kind);
				// Kind 12 may override the colour for accessory cores or dungeon materials, kind
				// 17 runs the rank check, and kind 6 recolours by skill level.
				switch(it.kind){
					case 12:
						if(it.isAccessoryCore()){
							backc = 0x66cc66ff;
						}else if(it.isDungeonMaterial()){
							backc = 0x666699ff;
						}
						break;
					case 17:
						// gettime 0 forces a disabled blue cell, -1 an enabled white one (~0 is
						// 0xffffffff); any other value asks the cloned items whether the rank
						// allows equipping.
						if(ItemIconBoard2.this.disablerankcheck){
							if(it.gettime == 0){
								state = STATE_DISABLED;
								backc = 0x3333ccff;
							}else if(it.gettime == -1){
								state = STATE_ENABLED;
								backc = ~0;
							}else{
								if(ItemIconBoard2.this.items == null && GetAmped2.getAmped2()!=null){
									ItemIconBoard2.this.items = GetAmped2.getAmped2().getUserItems().clone();
								}
								if(ItemIconBoard2.this.items != null){
									if(!ItemIconBoard2.this.items.isEquipableRank(it.id, false)){
										state = STATE_DISABLED;
										backc = 0xccccccff;
									}
								}
							}
						}
						break;
					case 6:
						if(ai instanceof SkillData){
							SkillData sd = (SkillData)ai;
							backc = sd.getLevelColor();
							// For skills the number shown is the item id, not a count.
							setNum(it.id);
						}
						break;
				}
			}else{
				tex = null;
			}
		}
		
		public void setState(int st){
			state = st;
		}
		
		public int getState(){
			return state;
		}
		
		/**
		 * Fills the cell as an empty roulette result: a placeholder item with count 1, the local
		 * "hazure" image and a grey panel. The state is left unchanged.
		 */
		public void setRouletNull(){
			item = new UserItems.Item();
			item.num = 1;
			setNum(item.num);
			tex = regtex(Texture.fromResource(GameSetting.getSetting().getLocalResource("icon/hazure.agi")));
			efxtex = null;
			clock = null;
			backc = 0xccccccff;
		}
		
		/**
		 * Right-aligns to width 3: 5 gives "  5", while 1234 keeps all four digits.
		 */
		void setNum(int n){
			num = n;
			numstr = String.format("%3d", n);
		}
		
		public int getNum(){
			return num;
		}
		
		/**
		 * Clamps to 0..100 before formatting: 130 gives "100%", -5 gives " 0%".
		 */
		void setPersentage(int p){
			stext = STEXT_PERSENT;
			p = KMath.clamp(p,0,100);
			str = String.format("%2d%%", p);
		}
		
		void setMinute(int m){
			stext = STEXT_MINUTE;
			str = String.format(GameSetting.getSetting().getLocalText("$menu.boost.icon.hour"), m);
		}
		
		/**
		 * Relies on state order: ENABLED and FEW are below EQUIPED, so equipped and disabled
		 * cells, and empty ones, return false.
		 */
		public boolean isEnabled(){
			if(item != null && state < STATE_EQUIPED){
				return true;
			}
			return false;
		}

		public boolean isDraggable(){
			if(item != null && state < STATE_EQUIPED){
				return true;
			}
			return false;
		}
		
		public UserItems.Item getItem(){
			return item;
		}
		
		public void setRouletRare(){
			rouletrare = true;
		}
		
		/**
		 * Paints the panel red when the item is private; a false result leaves backc as it was.
		 */
		public boolean privatelyCheck(){
			privately = item != null && item.getAmpedItem() != null && item.getAmpedItem().isPrivately();
			if(privately){
				backc = 0xff0000ff;
			}
			return privately;
		}
		
		/**
		 * Draws the cell at (x, y). st indexes the border colour tables, and idx is compared with
		 * the board's selected index for the highlight.
		 */
		protected void paint(int idx, float x, float y, int st, KWTGraphics gl){
			// Plural gacha cells step to their next entry every 700 ms of server time, wrapping to
			// the first entry after the last.
			if((gitem != null) && (ServerTime.getTime() - showgitemtime > 700)){
				showgitemtime = ServerTime.getTime();
				
				AmpedItem ai = gitem.pluralitem[gachaidx].getAmpedItem();

				setItem(gitem.pluralitem[gachaidx]);
				
				if(ai != null){
					String s = ai.getIcon();
					tex = null;
					if(s.startsWith("$")){
						tex = Texture.fromResource(GameSetting.getSetting().getLocalResource(s.substring(1)));
					}
					if(tex == null){
						tex = Texture.fromResource(ResourceManager.getResource(s));
					}
					tex = regtex(tex);
				}
				gachaidx++;
				if(gachaidx >= gitem.pluralitem.length){
					gachaidx = 0;
				}
			}
			
			if(item != null){
				switch(iconback){
					case ICONBACK_NORMAL:
						if(putout){
							gl.kglColor1ui(~0);
							iconout.draw(x+3,y+3,iconw-6,iconh-6,gl);
						}else{
							if(privately){
								gl.kglColor1ui(0xff);
							}else{
								// The border pulses over 800 ms: |t%800 - 400| / 400 runs 1 to 0
								// to 1, so t = 200 gives 0.5. The two tables differ only at
								// STATE_EQUIPED, so only equipped cells visibly pulse.
								gl.kglColor1ui(
									KWTColor.interpolate(
										ibc[st],ibc2[st],
										Math.abs((ItemIconBoard2.this.getClock().getTime() % 800)-400)/400.0f
									)
								);
							}
							iconout.draw(x+1,y+1,iconw-2,iconh-2,gl);
							
							gl.kglColor1ui(backc);
							iconin.draw(x+3,y+3,iconw-6,iconh-6,gl);
						}
						
						//icon
						gl.kglColor1ui(st == STATE_DISABLED ? 0xffffff90 : 0xffffffff);
						if(efxtex != null){
							efxtex.bind(gl);
							// Centred by whole pixels: a 32-pixel texture in a 40-pixel cell sits
							// 4 pixels in.
							efxtex.draw(x + (int)(iconw-efxtex.getRectWidth()) * 0.5f, y + (int)(iconh-efxtex.getRectHeight()) * 0.5f, gl);
						}

						if(tex != null){
							tex.bind(gl);
							tex.draw(x + (int)(iconw-tex.getRectWidth()) * 0.5f, y + (int)(iconh-tex.getRectHeight()) * 0.5f, gl);
						}
						
						if(terminable && clock != null){
							clock.bind(gl);
							clock.draw(x + (int)(iconw-clock.getRectWidth()-3), y + 3, gl);
						}
						
						//soft boost
						if(item.kind == 5){
							// Tune level becomes a six-bar meter: 0 gives 0 bars, 5 gives 1 (the
							// minimum when positive), 25 gives 2, and values above 69 light all
							// six. Offsets are fixed pixels and do not scale with iconw.
							int lv = item.getTuneLevel();
							lv = lv <= 0 ? 0 : Math.max(1, lv / 10);
							if(lv > 0){
								gl.kglColor1ui(0x50);
								iconout.draw(x+4, y + 30, 32, 6, gl);
								for(int l=0;l<6;l++){
									if(l < lv){
										gl.kglSetBlend(2);
										gl.setFill(0xaa9900ff);
									}else{
										gl.kglSetBlend(1);
										gl.setFill(0x30);
									}
									gl.fillRect(x + 6 + l*5,y + 31,3,4, 0);
								}
								gl.kglSetBlend(1);
							}
						}
						break;
					case ICONBACK_SMALL:
						if(putout){
							gl.kglColor1ui(~0);
							iconout.draw(x+3,y+3,iconw-6,iconh-6,gl);
						}else{
							if(privately){
								gl.kglColor1ui(0xff);
							}else{
								gl.kglColor1ui(
									KWTColor.interpolate(
										ibc[st],ibc2[st],
										Math.abs((ItemIconBoard2.this.getClock().getTime() % 800)-400)/400.0f
									)
								);
							}
							iconout.draw(x+1,y+1,iconw-2,iconh-2,gl);
							
							gl.kglColor1ui(backc);
							iconin.draw(x+2,y+2,iconw-4,iconh-4,gl);
						}

						//icon
						gl.kglColor1ui((st == STATE_DISABLED) ? 
							((item.kind == 0) ? 0x666666ff : 0xffffff90) : 0xffffffff
						);
						if(efxtex != null){
							efxtex.bind(gl);
							efxtex.draw(x,y,iconw,iconh,gl);
						}
						if(tex != null){
							tex.bind(gl);
							
							tex.draw(x,y,iconw,iconh,gl);
						}
						if(terminable && clock != null){
							clock.bind(gl);
							
							// The clock is skipped only when both width and height are under 25.
							if(iconw < 25 && iconh < 25){
								// too small to show the clock mark
							}else{
								clock.draw(x + (int)(iconw-clock.getRectWidth()-3), y + 3, gl);
							}
						}
						break;
				}
				
				//number
				if(!putout && shownum && (item.hasNumber() || item.kind == 6)){
					float nx = 0, ny = 0;
					switch(iconback){
						case ICONBACK_NORMAL:
							gl.setFont(numfont, numlayout);
							nx = x + 6;
							ny = y + 33;
							break;
						case ICONBACK_SMALL:
							gl.setFont(snumfont,null);
							nx = x + 15;
							ny = y + 22;
							drawBorder(numstr,nx,ny,gl);
							break;
					}
					if(num < item.num){
						gl.kglColor1ui(0xffcc00ff);
					}else{
						gl.kglColor1ui(~0);
					}
					gl.drawString(numstr,nx,ny);
				}
				
				// Corner text positions are set only for the normal layout.
				if(stext != STEXT_NONE){
					float px = 0,py = 0;
					switch(iconback){
						case ICONBACK_NORMAL:
							if(stext == STEXT_PERSENT){
								px = x + 23;
								py = y + 11;
							}else if(stext == STEXT_MINUTE){
								px = x + 27;
								py = y + 11;
							}
							break;
					}
					gl.setFont(snumfont,null);
					drawBorder(str,px,py,gl);
					gl.kglColor1ui(0xffffffff);
					gl.drawString(str, px, py);
				}
			}else{
				gl.kglColor1ui(~0);
				iconnon.draw(x+3,y+3,iconw-6,iconh-6,gl);
			}

			// The selected cell gets a yellow frame; from frame 10 of the blink method a white
			// flash fades as 1 - ((frame-10)*0.1)^2, so frame 15 gives 0.75 and frame 20 gives 0.
			if(idx == selected){
				if(getFrame() >= 10){
					gl.setFill(1,1,1,1-(float)Math.pow((getFrame()-10) * 0.1f,2));
					gl.fillRect(x+1,y+1,iconw-2,iconh-2,1);
				}
				gl.setStroke(
					new Stroke(new KWTColor(0xffff33ff),2),null
				);
				gl.drawRect(x+1,y+1,iconw-2,iconh-2,1);
			}
			
			// Rare roulette cells get the library's "rare_icon" image on top.
			if(rouletrare){
				gl.kglColor1ui(~0);
				Texture raretex = KWTManager.getLibrary().getImage("rare_icon");
				raretex.bind(gl);
				raretex.draw(x, y + 4, iconw, iconh,gl);
			}
		}

		/**
		 * Draws the text in opaque black, shifted one pixel in each of four directions, to form an
		 * outline; the caller draws the real text over it.
		 */
		private void drawBorder(String s,float x,float y,KWTGraphics gl){
			gl.kglColor1ui(0xff);
			gl.drawString(s, x,y-1);
			gl.drawString(s, x-1,y);
			gl.drawString(s, x,y+1);
			gl.drawString(s, x+1,y);
		}
		
	}
	
	/**
	 * Matches by kind and id and returns the first such cell, or -1 for a null item or no match.
	 */
	public int itemIndexOf(UserItems.Item i){
		if(i == null){
			return -1;
		}
		return itemIndexOf(i.kind, i.id);
	}
	
	public int itemIndexOf(int kind, int id){
		for(int l=0;l<icons.length;l++){
			if(icons[l] != null && icons[l].item != null){
				if(icons[l].item.kind == kind && icons[l].item.id == id){
					return l;
				}
			}
		}
		return -1;
	}
	
	public void reduce(UserItems.Item i){
		if(i != null){
			reduce(i.kind,i.id,1);
		}
	}
	
	public void reduce(int kind, int id, int num){
		reduce(kind, id, num, true);
	}
	
	/**
	 * Counted kinds lose num and turn disabled at zero or below; uncounted kinds are disabled by
	 * any positive num. When cache is true the change is also recorded in reduced, so it can be
	 * reapplied after setItem rebuilds cells during a reorder; updateSwap passes false so that
	 * reapplying does not record it twice.
	 */
	private void reduce(int kind, int id, int num, boolean cache){
		int idx = itemIndexOf(kind, id);
		if(idx >= 0){
			if(UserItems.hasNumber(kind)){
				icons[idx].setNum(icons[idx].num - num);
				if(icons[idx].num <= 0){
					icons[idx].state = Icon.STATE_DISABLED;
				}
				if(cache){
					reduced(kind, id, -num);
				}
			}else{
				if(num > 0){
					icons[idx].state = Icon.STATE_DISABLED;
					if(cache){
						reduced(kind,id,-1);
					}
				}
			}
			repaint();
		}
	}

	public void increase(UserItems.Item i){
		if(i != null){
			increase(i.kind,i.id,1);
		}
	}
	
	public void increase(int kind, int id, int num){
		increase(kind, id, num, true);
	}
	
	/**
	 * Mirror of reduce: counted kinds become enabled once the count is positive, and uncounted
	 * kinds are re-enabled by any positive num.
	 */
	private void increase(int kind, int id, int num, boolean cache){
		int idx = itemIndexOf(kind, id);
		if(idx >= 0){
			if(UserItems.hasNumber(kind)){
				icons[idx].setNum(icons[idx].num + num);
				if(icons[idx].num > 0){
					icons[idx].state = Icon.STATE_ENABLED;
				}
				if(cache){
					reduced(kind, id, num);
				}
			}else{
				if(num > 0){
					icons[idx].state = Icon.STATE_ENABLED;
					if(cache){
						reduced(kind, id, 1);
					}
				}
			}
			repaint();
		}
	}

	/**
	 * Net pending count changes per item, keyed by kind<<24 | the low 24 bits of the id; kind 5,
	 * id 300 gives 0x0500012C. Created on first use.
	 */
	private Inttable reduced;
	
	/**
	 * Adds num to the stored change; a sum of zero deletes the key, so reducing by 2 and then
	 * increasing by 2 leaves no entry.
	 */
	private void reduced(int kind, int id, int num){
		int r = reduced(kind, id) + num;
		int key = kind<<24 | (id & 0xffffff);
		if(r == 0){
			if(reduced != null){
				reduced.remove(key);
			}
		}else{
			if(reduced == null){
				reduced = new Inttable();
			}
			reduced.put(key, r);
		}
	}
	
	/**
	 * Returns the stored change, or 0 when the table or the key is absent.
	 */
	private int reduced(int kind, int id){
		if(reduced == null){
			return 0;
		}
		Integer i = (Integer)reduced.get(kind<<24 | (id & 0xffffff));
		return i!=null?i.intValue():0;
	}
	
	/**
	 * Clears every equipped mark first, so at most one cell stays equipped; a null or absent item
	 * only clears. Disabled cells are not marked.
	 */
	public void equip(UserItems.Item i){
		for(int l=0;l<icons.length;l++){
			if(icons[l] != null){
				if(icons[l].state == Icon.STATE_EQUIPED){
					icons[l].state = Icon.STATE_ENABLED;
				}
			}
		}
		equiped = i;
		int idx = itemIndexOf(i);
		if(idx >= 0){
			if(icons[idx].state != Icon.STATE_DISABLED){
				icons[idx].state = Icon.STATE_EQUIPED;
			}
			repaint();
		}
	}
	
	/**
	 * Rounds the visible height down to whole rows (130 with 40-pixel rows becomes 120), then
	 * scrolls to the item's row. With item sorting on and a board rect set, the target y is capped
	 * at bnd.h - boardrect.h.
	 */
	public void scrollItemToVisible(UserItems.Item i){
		int idx = itemIndexOf(i);
		if(idx >= 0){
			Rect2D v = getVisibleRect();
			v.h = (int)(v.h / iconh) * iconh;
			v.h = Math.min(v.h,bnd.h - (border + (idx / h)*iconh));
			float movey = border + (idx / h)*iconh;
			if(GameSetting.getSetting().itemsortenabled && boardrect != null && movey > bnd.h - boardrect.h){
				movey = bnd.h - boardrect.h; 
			}
			scrollRectToVisible(border + ((idx % h) * iconw),movey, 
				iconw, v.h);
		}
	}
	
	/**
	 * Cells in row-major order; setCapacity keeps its length at h*v, while setRouletItems may
	 * replace it with 40 cells without changing h or v.
	 */
	Icon[] icons;
	
	int selected = -1;//index of the selected icon
	int mouseovered = -1;//indicates mouse pointed icon
	
	/**
	 * Library images for the outer frame, the inner panel and the empty slot.
	 */
	Texture iconout,iconin,iconnon;
	Stroke dropstroke, swapstroke, swapstroke2;//drag and drop
	
	protected int selectsnd = -1;
	
	GLFont
		numfont,snumfont;
	GLFontLayout
		numlayout;
	
	/**
	 * The equipped item; release events may select its cell when selparmit is true even though it
	 * is not enabled.
	 */
	UserItems.Item equiped;
	boolean 
		selectable = true, balloonhelp,
		selparmit = false,
		disablerankcheck = true;
			
	/**
	 * boardtype -1 means a plain board. During drags, 1 stops downward auto-scroll and 0 stops
	 * upward auto-scroll, with boardrect bounding the pointer instead.
	 */
	boolean setsc = false;
	int boardtype = -1;
	Rect2D boardrect;
	
	/**
	 * setCapacity(1,1) makes sure icons is never null before the first fill; "blink" is the method
	 * that paint's selection flash reads frames from.
	 */
	public ItemIconBoard2(){
		setCapacity(1,1);
		
		setCursor(KWTManager.getLibrary().getCursor("finger"));
		dropstroke = new Stroke(new KWTColor(0xffcc00ff),2);
		swapstroke = new Stroke(new KWTColor(0xff0000ff),1);
		swapstroke2 = new Stroke(new KWTColor(0xffcc00ff),1);
		
		Hashtable methods = new Hashtable();
		methods.put("blink",new KWTMethod().play(10,20,50,1,true).skipTo(0));
		
		iconout = KWTManager.getLibrary().getImage("panel_4");
		iconin = KWTManager.getLibrary().getImage("iconin");
		iconnon = KWTManager.getLibrary().getImage("s02");
		
		numfont = KWTManager.getLibrary().getFont("GA2small");
		numlayout = new GLFontLayout(1,1,0,-2,0);
		snumfont = KWTManager.getLibrary().getFont("VERYSMALL");
		setMethods(methods);
	}
	
	public void setSelectSound(int sound){
		selectsnd = sound;
	}
	
	public void setSelectParmit(boolean b) {
		selparmit = b;
	}
	
	public void setBalloonHelp(boolean b){
		balloonhelp = b;
	}
	
	public void setSelectable(boolean b){
		selectable = b;
	}
	
	/**
	 * Heights under 32 switch to the small layout: 24 gives SMALL, 40 gives NORMAL.
	 */
	public void setIconSize(float w, float h){
		iconw = w;
		iconh = h;
		iconback = iconh < 32 ? ICONBACK_SMALL : ICONBACK_NORMAL;
	}
	
	/**
	 * Registers the board only when a flag is turned on; turning a flag off leaves the
	 * registration, but acceptDrag and acceptDrop still check the flags.
	 */
	public void setDnD(boolean drag, boolean drop){
		draggable = drag;
		droppable = drop;
		if(draggable){
			setDragSource(this);
		}
		if(droppable){
			setDropTarget(this);
		}
	}
	
	public void setSwapable(boolean b) {
		if(b && (!draggable || !droppable)){
			draggable = b;
			setDragSource(this);
			droppable = b;
			setDropTarget(this);
		}
		swapable = b;
	}
	
	public void setDnDDrawIcon(boolean b){
		dnddrawicon = b;
	}
	
	public void showNumber(boolean b){
		shownum = b;
	}
	
	public void showClock(boolean b){
		showclock = b;
	}
	
	public void setDisableRankCheck(boolean b){
		disablerankcheck = b;
	}
	
	/**
	 * Runs under PAINT_LOCK so paint never draws a partly filled grid. The row count grows to
	 * ceil(length/h), for example 23 items in 5 columns give 5 rows, and any cells past the list
	 * are cleared; the grid never shrinks here.
	 */
	public void setItems(UserItems.Item[] list){
		synchronized(KWTManager.PAINT_LOCK){
			if(list == null){
				for(int l=0;l<icons.length;l++){
					icons[l].setItem(null);
				}
				return;
			}
			if(list.length > icons.length){
				setCapacity(h,(list.length + h - 1)/h);
			}
			for(int l=0;l<list.length;l++){
				icons[l].setItem(list[l]);
			}
			for(int l=list.length;l<icons.length;l++){
				icons[l].setItem(null);
			}
		}
	}
		
	/**
	 * Capacity is grown first so the loop can index each cell; entries with a plural list keep
	 * their gacha data for cycling, and setItems then shows each entry as an ordinary item.
	 */
	public void setGachaItems(GachaData.Item[] gitems){
		synchronized(KWTManager.PAINT_LOCK){
			if(gitems.length > icons.length){
				setCapacity(h,(gitems.length + h - 1)/h);
			}
		}
		for(int l=0;l<gitems.length;l++){
			if(gitems[l].pluralitem != null){  //複数ガチャの場合
				icons[l].setGachaItem(gitems[l]);
			}else{
				icons[l].setGachaItem(null);
			}
		}
		setItems(gitems);
	}
	
	public boolean isPluralGachaItems(int idx){
		if(icons[idx].getGachaItem() != null && icons[idx].getGachaItem().pluralitem != null){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Turns each treasure into a user item, with its kind narrowed to a byte, and fills the grid
	 * as setItems does.
	 */
	public void setItemsTreasure(TreasureTable.Item[] treasures){
		UserItems.Item[] converted = new UserItems.Item[treasures.length];
		for(int p = 0; p < treasures.length; p++){
			converted[p] =  new UserItems.Item(
					new Integer(treasures[p].kind).byteValue(),
					treasures[p].id,
					treasures[p].num,
					0,
					new Integer(0).longValue(),
					0);
		}
		
		synchronized(KWTManager.PAINT_LOCK){
			if(converted.length > icons.length){
				setCapacity(h,(converted.length + h - 1)/h);
			}
			for(int l=0;l<converted.length;l++){
				icons[l].setItem(converted[l]);
			}
			for(int l=converted.length;l<icons.length;l++){
				icons[l].setItem(null);
			}
		}
	}
	
	/**
	 * Builds a 40-slot strip. The won item goes at stop = 25 + rouletadjust, and a rare item sits
	 * near it, moved one slot on if it would land on stop. With a table, other slots are empty
	 * when KMath.rndi(10) < 1 and otherwise random treasures; without one they come from the first
	 * half of the kind-7 list with random counts.
	 */
	public void setRouletItems(UserItems.Item item, TreasureTable tt, int rank){
		UserItems.Item[] slots = new UserItems.Item[40];	
		UserItems.Item[] all = null;
		
 		rouletadjust = KMath.rndi(8) - 4;
 		
 		int stop = 25 + rouletadjust;
 		int rareloc = stop + (KMath.rndi(4) - 2);
 		if(rareloc == stop) rareloc = stop + 1;
		
		for(int l=0;l<slots.length;l++){
			if(l == stop){
				slots[l] = item;
			}else if(l == rareloc && tt != null){
				UserItems.Item rare = tt.getRareItem(rank);
				if(rare != null){
					slots[l] = rare;
				}else{
					slots[l] = tt.getTreasureItem_(rank,-1);
				}
			}else{
				if(tt != null){
					if(KMath.rndi(10) < 1){
						slots[l] = null;
					}else{
						slots[l] = tt.getTreasureItem_(rank,-1);
					}
				}else{
					if(all == null){
						all = UserItems.getFullItems().getList(7);
					}
					slots[l] = all[KMath.rndi(all.length/2)];
					slots[l].num = (short)(KMath.rndi(10) + 1);
				}
			}
		}
		
		
		synchronized(KWTManager.PAINT_LOCK){
			if(slots.length > icons.length){
				// Only grows the array to 40 fresh cells; h and v keep their values.
				icons = new Icon[slots.length];
				
				for(int l=0;l<icons.length;l++){
					icons[l] = createIcon();
				}
				revalidate();
				repaint();
			}
			
			for(int l=0;l<slots.length;l++){
				if(slots[l] == null){
					icons[l].setRouletNull();
				}else{
					icons[l].setItem(slots[l]);
					if(tt != null && tt.isRare(rank, slots[l])){
						icons[l].setRouletRare();
					}
				}
			}
		}
		
	}
	
	public void privatelyCheck(){
		if(icons == null) return;
		for(int l=0;l<icons.length;l++){
			if(icons[l] != null){
				icons[l].privatelyCheck();
			}
		}
	}
	
	/**
	 * Clears any leftover drop highlight.
	 */
	public void init(){
		dropping = -1;
	}
	
	public UserItems.Item getSelectedItem(){
		return selected < 0 ? null : icons[selected].item;
	}
	
	public UserItems.Item getMouseOveredItem(){
		return mouseovered < 0 ? null : icons[mouseovered].item;
	}
	
	public int getDroppedIndex(){
		return dropped;
	}
	
	public int getSelectedIndex(){
		return selected;
	}
	
	public int getMouseOverIndex(){
		return mouseovered;
	}
	
	/**
	 * Maps a point to a cell index: with border 3, 40-pixel cells and 5 columns, (85, 50) becomes
	 * (82, 47), so column 2, row 1 and index 7. Points outside the grid, or past the last cell,
	 * give -1.
	 */
	public int getSelectedIndex(float x, float y){
		x -= border;
		y -= border;
		if(x < 0 || y < 0 || x >= (iconw*h) || y >= (iconh*v)){
			return -1;
		}
		int i = ((int)(x/iconw)) + ((int)(y/iconh)*h);
		return i < icons.length ? i : -1;
	}
	
	public boolean getDraggable(){
		return draggable;
	}
	
	/**
	 * Selects the first cell with the same kind and id; null clears the selection, while no match
	 * leaves it unchanged and returns -1.
	 */
	public int setSelected(UserItems.Item it){
		if(it == null){
			selected = -1;
			return -1;
		}

		for(int i=0; i<icons.length; i++){
			if(icons[i].item != null && icons[i].item.id == it.id && icons[i].item.kind == it.kind){
				selected = i;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * true counts only filled cells; false returns the whole grid size.
	 */
	public int getItemSize(boolean b){
		if(!b){
			return icons.length;
		}
		int cnt = 0;
		for(int i=0;i<icons.length;i++){
			if(icons[i].getItem() != null){
				cnt++;
			}
		}
		return cnt;
	}
	
	public int getItemSize(){
		return icons.length;
	}
	
	public GachaData.Item gachaItemAt(int i){
		return icons[i].gitem;
	}
	
	public UserItems.Item itemAt(int i){
		return icons[i].item;
	}
	
	public Icon iconAt(int i){
		return icons[i];
	}
	
	/**
	 * dragx and dragy hold the last pointer position used while dragging, xoff and yoff the gap
	 * from the press point to the grabbed cell's centre, and isout whether the pointer was pulled
	 * back inside.
	 */
	int dragx,dragy,xoff,yoff;
	boolean isout;
	
	/**
	 * Dispatches by event id and always passes the event on to the container afterwards.
	 */
	@Override
	protected boolean processMouseEvent(MouseEvent e){
		switch(e.getID()){
			case 500:
				// Modifier value 128 on a swapable board skips this event.
				if((e.getModifiers() == 128) && swapable){
				}else{
					postActionEvent("showmouse", 0);
					if(!draggable)break;

					int sel = getSelectedIndex(e.getX(),e.getY());
					if(sel >= 0 && !icons[sel].isEnabled()){
						sel = -1;
					}
					selected = sel;
					if(sel >= 0){
						postActionEvent(e.getModifiers());
					}
				}
				break;
			case 501:
				if((e.getModifiers() == 128) && swapable){
					break;						
				}else{
					// On swapable or board grids, stores the grab offset: cell 7 in 5 columns has
					// its centre at x = 3 + 3*40 - 20 = 103, so a press at x = 90 gives xoff 13.
					// Empty cells cannot be grabbed.
					if(swapable || (boardtype != -1)){
						int sel = getSelectedIndex(e.getX(),e.getY());
						int row = sel / h;
						int col = sel % h;
						xoff = (int)(border + (col+1)*iconw - iconw/2 - e.getX());
						yoff = (int)(border + (row+1)*iconh - iconh/2 - e.getY());
						dragx = e.getX();
						dragy = e.getY();
						if(sel >= 0 && icons[sel].item == null){
							sel = -1;
						}
						selected = sel;
					}
				}
				break;
			case 502:
				if((boardtype != -1) && swapable){
					postActionEvent("showmouse", 0);
				}
				if((e.getModifiers() == 128) && swapable){
					int sel = getSelectedIndex(e.getX(),e.getY());
					
					if(sel != -1){
						selected = -1;
					}
				}else{
					// On release, selparmit lets the equipped cell be picked. A non-negative
					// dropped means the release ends a drop, so no select event or sound fires.
					if(!selectable) break;
					
					int sel = getSelectedIndex(e.getX(),e.getY());
					if((selparmit == true  && itemIndexOf(equiped) == sel)){
					}else{
						if(sel >= 0 && !icons[sel].isEnabled()){
							sel = -1;
						}
					}
					selected = sel;
					if(sel >= 0 && dropped == -1){
						postActionEvent("select",e.getModifiers());
						playSound(selectsnd);
						
						cancelMethod();
						performMethod("blink");
					}
					dropped = -1;
					repaint();
				}
				break;
			case 506:
			case 503:
			case 507:
				// Drag and id-507 events are ignored on swapable or board grids, so a drag does
				// not move the selection; otherwise the hover cell is found, falling back to the
				// current selection on those grids.
				if(((swapable || boardtype != -1) && (e.getID() == 507 || e.getID() == 506)) == false){
					int sel = -1;
					if(!swapable && boardtype == -1){
						sel = (e.getID() == 507) ? -1 : getSelectedIndex(e.getX(),e.getY());
					}else{
						sel = getSelectedIndex(e.getX(),e.getY());
						if(sel == -1){
							sel = selected;
						}
					}
					
					// Non-selectable boards only update balloon help, anchored below the centre of
					// the hovered cell.
					if(!selectable){
						if(balloonhelp){
							if(sel >= 0 && icons[sel].gitem != null && icons[sel].gitem.pluralitem != null) {
								setHelpValue(icons[sel].gitem);
							}else{
								setHelpValue(sel >= 0 ? icons[sel].item : null);
							}
							setHelpOffset(border + sel%h*iconw + iconw/2,border + sel/h*iconh + iconh);
						}
						break;
					}
					
					// Selection follows the hover, but only onto filled cells that are usable
					// here; leaving all cells posts item event 2 with null.
					if(sel != mouseovered){
						mouseovered = sel;
						if(sel >= 0){
							if(balloonhelp || icons[sel].isEnabled() || (swapable == true) || (boardtype != -1)){
								if(icons[sel].item == null){
									sel = -1;
								}
							}else{
									sel = -1;
							}
						}else{
							sel = -1;
						}
						
						selected = sel;
						if(sel >= 0){
							playSound(1003);
							
							postItemEvent(icons[sel],1);
							if(balloonhelp){
								if(icons[sel].gitem != null && icons[sel].gitem.pluralitem != null) {
									setHelpValue(icons[sel].gitem);
								}else{
									setHelpValue(icons[sel].item);
								}
								setHelpOffset(border + sel%h*iconw + iconw/2,border + sel/h*iconh + iconh);
							}
						}else if(mouseovered >= 0){
							postItemEvent(icons[mouseovered],1);
							setHelpValue(null);
						}else{
							postItemEvent(null,2);
							setHelpValue(null);
						}
						repaint();
					}
				}
				break;
			// Non-draggable visible boards select the cell under the pointer for event 504 and
			// then blink it.
			case 504:
				if(!draggable){
					if(isVisible()){
						int sel = getSelectedIndex(e.getX(),e.getY());
						if(sel >= 0 && !icons[sel].isEnabled()){
							sel = -1;
						}
						if(sel != selected){
							selected = sel;
							if(sel >= 0){
								postActionEvent(e.getModifiers());
								playSound(selectsnd);
								cancelMethod();
								performMethod("blink");
							}
							repaint();
						}
					}
				}
				break;
		}
		return super.processMouseEvent(e);
	}
	
	/**
	 * Flag values are minutes since the epoch. An item is maxed when its flag reaches at least 720
	 * minutes past now; with now 1000 and a flag of 1800, 1800 >= 1720 is true. Item 36 instead
	 * compares flag 32 with arg[2] - arg[1]. Items with no time left or no flags are never maxed.
	 */
	public static boolean maxBoost(UserItems.Item boostItem){
		boolean ismax = false;
		GetAmped2 amped = GetAmped2.getAmped2();
		UserTalkFlags flags = amped.getUserData().talkflags;
		long remainingTime = getBoostTime(boostItem.id);
		if(flags != null) {
			int now = (int) (System.currentTimeMillis() / 60000);
			switch (boostItem.id) {
				case 29:
					return remainingTime <= 0 ? false : flags.getValue(13) >= now + 720;
				case 30:
					return remainingTime <= 0 ? false : flags.getValue(15) >= now + 720;
				case 31:
					return remainingTime <= 0 ? false : flags.getValue(17) >= now + 720;
				case 36:
					EventItem ei = (EventItem)boostItem.getAmpedItem();
					return remainingTime <= 0 ? false : flags.getValue(32) >= RaldelinUtil.argi(ei.arg, 2) - RaldelinUtil.argi(ei.arg, 1);
				default:
					break;
			}

		}
		return ismax;
	}
	
	/**
	 * Remaining minutes are the flag's value minus the current server minutes; ids 58 to 66 share
	 * flag 33, and other ids give 0.
	 */
	public static long getBoostTime(int itemid){
		GetAmped2 amped = GetAmped2.getAmped2();
		UserTalkFlags flags = amped.getUserData().talkflags;
		if(flags != null){
			long currenttime = ServerTime.getTime();
			switch(itemid){
				case 29:
					return amped.getUserData().talkflags.getValue(13)-currenttime/60000;
				case 30:
					return amped.getUserData().talkflags.getValue(15)-currenttime/60000;
				case 31:
					return amped.getUserData().talkflags.getValue(17)-currenttime/60000;
				case 36:
					return amped.getUserData().talkflags.getValue(31)-currenttime/60000;
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
				case 65:
				case 66:
					return amped.getUserData().talkflags.getValue(33)-currenttime/60000;
				default:
					return 0;
			}
		}
		return 0;
	}
	
	/**
	 * A drag starts only from a filled, draggable cell that is not a placeholder; swapable and
	 * board grids also allow dragging equipped or disabled cells. The pointer is hidden for the
	 * drag.
	 */
	public boolean acceptDrag(DragSourceEvent e) {
		if((e.getModifiers() == 128) && swapable){
			return false;
		}
		if(draggable && selected >= 0 && icons[selected].item != null &&
			(icons[selected].isDraggable() || (swapable) || (boardtype != -1)) ){
			if(!icons[selected].putout){
				playSound(1010);
				
				postActionEvent("hidemouse", e.getModifiers());
				return true;
			}
		}
		return false;
	}
	
	public DragSourceDrawable getDragSourceDrawable(){
		return this;
	}
	
	public Object getDragSourceData(){
		return this;
	}
	
	public boolean acceptDrop(DropTargetEvent e) {
		return droppable;
	}
	
	/**
	 * specialdraw pins the dragged icon to a fixed spot. Otherwise the drawing starts at the
	 * cell's own origin shifted by the grab offset, and near the view's edges the board scrolls,
	 * pulls dragx and dragy back inside and moves the cursor there.
	 */
	@Override
	public void paintDragSource(KWTGraphics gl){
		if(dnddrawicon && selected >= 0){
			if(specialdraw){
				gl.kglSetEnable(3042,true);
				gl.kglSetBlend(1);
				icons[selected].paint(selected,specialx,specialy,Icon.STATE_ENABLED,gl);
				gl.kglSetEnable(3042,false);
			}else{
				float paintx = border + (selected%h)*iconw - xoff;
				float painty = border + (selected/h)*iconh - yoff;
				Vector2D mouse = getKWTManager().getMousePosition(this,new Vector2D());
				
				if(isout){
					paintx = dragx - mouse.x + paintx;
					painty = dragy - mouse.y + painty;
					isout = false;
				}else{
					if((swapable || (boardtype != -1)) && 
						(!getVisibleRect().contains(mouse.x+iconw/2, mouse.y+iconh/2) || 
						!getVisibleRect().contains(mouse.x-iconw/2, mouse.y-iconh/2))){
						isout = false;
						paintx = dragx - mouse.x + paintx;
						painty = dragy - mouse.y + painty;
						dragx = (int)mouse.x;
						dragy = (int)mouse.y;
						if((mouse.y + iconh/2) > (getVisibleRect().y + getVisibleRect().h)){
							if(boardtype != 1){
								movey = (int)(dragy - mouse.y);
								// Each scroll step is 2 + |movey| + icons.length/100 pixels past
								// the view: movey 5 with 250 cells gives 9, capped at bnd.h.
								int moveto = (int)Math.min(bnd.h,(getVisibleRect().y + getVisibleRect().h) + (2 + Math.abs(movey))+icons.length/100);
								scrollRectToVisible(0,moveto,0,0);
								dragy = moveto - (int)iconh/2;
								isout = true;
							}else if(mouse.y + iconh/2 > boardrect.h){
								dragy = (int)(boardrect.h - iconh/2);
								isout = true;
							}
						}else if((mouse.y - iconh/2) < getVisibleRect().y){
							if(boardtype != 0){
								movey = (int)(dragy - mouse.y);
								int moveto = (int)Math.max(0, (getVisibleRect().y) - (2 + Math.abs(movey))-icons.length/100);
								scrollRectToVisible(0,moveto,0,0);
								dragy = moveto + (int)iconh/2;
								isout = true;
							}else if((mouse.y - iconh/2) < (boardrect.y + getVisibleRect().y)){
								dragy = (int)(boardrect.y + getVisibleRect().y + iconh/2);
								isout = true;
							}
						}
						if((mouse.x + iconw/2) > (getVisibleRect().x + getVisibleRect().w) ){
							dragx = (int)((getVisibleRect().x + getVisibleRect().w) - iconw/2);
							isout = true;
						}else if((mouse.x - iconw/2) < getVisibleRect().x){
							dragx = (int)((getVisibleRect().x) + iconw/2);
							isout = true;
						}
						
						if(isout){
							setCursorPos(dragx,dragy);
						}
						isout = false;
					}
				}
				
				
				gl.kglSetEnable(3042,true);
				gl.kglSetBlend(1);
				icons[selected].paint(selected,paintx,painty,Icon.STATE_ENABLED,gl);
				gl.kglSetEnable(3042,false);
			}
		}
	}
	
	/**
	 * Reuses the rectangle when one already exists.
	 */
	public void setBoardRect(float x, float y, float w, float h){
		if(boardrect == null){
			boardrect = new Rect2D(x,y,w,h);
		}else{
			boardrect.set(x,y,w,h);
		}
	}
	
	
	/**
	 * Last vertical pointer step, used to size auto-scroll steps.
	 */
	int movey;
	
	/**
	 * Event 3001 runs the same edge auto-scroll as paintDragSource and clears the drop highlight;
	 * 3002 tracks the pointer, scrolls near edges and sets dropping; 3003 performs the drop.
	 */
	@Override
	protected boolean processDropTargetEvent(DropTargetEvent e){
		Vector2D mouse = getKWTManager().getMousePosition(this,new Vector2D());
		switch(e.getID()){
			case 3001:
				if(swapable || (boardtype != -1)){
					isout = false;
					if((mouse.y + iconh/2) > (getVisibleRect().y + getVisibleRect().h) ){
						if(boardtype != 1){
							isout = true;
							movey = Math.abs((int)(dragy - mouse.y));
							int moveto = (int)Math.min(bnd.h,(getVisibleRect().y + getVisibleRect().h) + (2 + movey)+icons.length/100);
							scrollRectToVisible(0,moveto,0,0);
							dragy = moveto - (int)iconh/2;
						}
					}else if((mouse.y - iconh/2) < getVisibleRect().y){
						if(boardtype != 0){
							isout = true;
							movey = Math.abs((int)(dragy - mouse.y));
							int moveto = (int)Math.max(0, (getVisibleRect().y) - (2 + movey)-icons.length/100);
							scrollRectToVisible(0,moveto,0,0);
							dragy = moveto + (int)iconh/2;
						}
					}
					if((mouse.x + iconw/2) > (getVisibleRect().x + getVisibleRect().w) ){
						isout = true;
						dragx = (int)((getVisibleRect().x + getVisibleRect().w) - iconw/2);
					}else if((mouse.x - iconw/2) < getVisibleRect().x){
						isout = true;
						dragx = (int)((getVisibleRect().x) + iconw/2);
					}
					if(isout){
						setCursorPos(dragx,dragy);
					}
				}
				dropping = -1;
				repaint();
				break;
			case 3002:
				if(swapable || (boardtype != -1)){
					// The first move after a reset, when dragy is 0, scrolls by the base step
					// only.
					movey = dragy == 0 ? 0 : Math.abs((int)(dragy - e.getY()));
					dragx = e.getX();
					dragy = e.getY();
					if((e.getY() + iconh/2) > (getVisibleRect().y + getVisibleRect().h) ){
						if(boardtype != 1){
							isout = true;
							int moveto = (int)Math.min(bnd.h,(getVisibleRect().y + getVisibleRect().h) + (2 + movey)+icons.length/100);
							scrollRectToVisible(0,moveto,0,0);
							dragy = moveto - (int)iconh/2;
						}
					}else if((e.getY() - iconh/2) < getVisibleRect().y){
						if(boardtype != 0){
							isout = true;
							int moveto = (int)Math.max(0, (getVisibleRect().y) - (2 + movey)-icons.length/100);
							scrollRectToVisible(0,moveto,0,0);
							dragy = moveto + (int)iconh/2;
						}
					}
					if((e.getX() + iconw/2) > (getVisibleRect().x + getVisibleRect().w) ){
						isout = true;
						dragx = (int)((getVisibleRect().x + getVisibleRect().w) - iconw/2);
					}else if((e.getX() - iconw/2) < getVisibleRect().x){
						isout = true;
						dragx = (int)((getVisibleRect().x) + iconw/2);
					}
					setCursorPos(dragx,dragy);
				}
				dropping = getSelectedIndex(e.getX(),e.getY());
				break;
			case 3003:
				dropped = getSelectedIndex(e.getX(),e.getY());
				if(swapable && dropped > -1 && selected > -1 && dropped != selected){
					if(items == null && GetAmped2.getAmped2()!=null){
						items = GetAmped2.getAmped2().getUserItems().clone();
					}
					if(items != null){
						// Dropping on an empty cell walks back to the last filled cell, so the
						// item moves to the end of the filled run.
						if(icons[dropped].item == null){
							int swap = dropped - 1;
							while(icons[swap].item == null && swap >= 0){
								swap--;
							}
							if(selected == swap){
								//do nothing
							} else {
								// The display is rotated only after the cloned items accept the
								// swap.
								if(items.swapPlacement(icons[selected].item,icons[swap].item)){
									updateSwap(selected,swap);
								}
							}
						}else if(icons[dropped].putout){
							int swap = dropped + 1;
							if(selected == swap || swap >= icons.length){
								//do nothing
							} else {
								if(!icons[swap].putout && icons[swap].item != null){
									if(items.swapPlacement(icons[selected].item,icons[swap].item)){
										updateSwap(selected,swap);
									}
								}
							}
						}else if(selected != dropped){
							if(items.swapPlacement(icons[selected].item,icons[dropped].item)){
								updateSwap(selected,dropped);
							}
						}
					}
				}
				postActionEvent("showmouse", 0);
				dropping = -1;
				repaint();
				break;
		}
		return super.processDropTargetEvent(e);
	}
	
	/**
	 * Moves one item and shifts the cells between: moving 1 to 4 shifts cells 2, 3 and 4 down to
	 * 1, 2 and 3 and puts the held item at 4. setItem resets each count from item.num, so the
	 * pending changes in reduced are reapplied afterwards, uncached.
	 */
	private void updateSwap(int from, int to){
		if(from == to) return;
		
		synchronized(KWTManager.PAINT_LOCK){
			int st = from < to ? 1 : -1;
			
			UserItems.Item held = icons[from].item;
			icons[from].setItem(null);	
			
			for(int l=from;l!=to;l+=st){
				UserItems.Item moved = icons[l+st].item;
				icons[l+st].setItem(null);
				icons[l].setItem(moved);
				
				if(moved != null){
					int r = reduced(moved.kind, moved.id);
					if(r > 0){
						increase(moved.kind, moved.id, r, false);
					}
					if(r < 0){
						reduce(moved.kind, moved.id, -r, false);
					}
				}
			}
			icons[to].setItem(held);
			if(held != null){
				int r = reduced(held.kind, held.id);
				if(r > 0){
					increase(held.kind, held.id, r, false);
				}
				if(r < 0){
					reduce(held.kind, held.id, -r, false);
				}
			}
		}
		
		swaped = true;
		postActionEvent("swaped", 0);
	}
	
	/**
	 * The position is stored only when turning the mode on.
	 */
	public void setSpecialDraw(boolean b, float x, float y){
		specialdraw = b;
		if(specialdraw){
			specialx = x;
			specialy = y;
		}
	}
	
	
	/**
	 * Enters roulette mode at speed 0, with selection and help turned off.
	 */
	public void setRoulet(){
		setBalloonHelp(false);
		setSelectable(false);
		rouletstate = ROULET_READY;
		roulet = true;
	}
	
	/**
	 * Starts the strip at speed 4 unless it has already stopped.
	 */
	public void startRoulet(){
		setBalloonHelp(false);
		setSelectable(false);
		if(rouletstate!=ROULET_STOPED){
			rouletstate = ROULET_RUNNING;
			roulet = true;
			rouletspeed = 4;		
		}
	}

	/**
	 * Jumps straight to the final offset iconw*(22+adj) + iconw/2 + border + 17. With iconw 40,
	 * border 3 and adj 0 that is 920, so the window starts at cell 23 and the selected stop cell
	 * 25 is third of seven.
	 */
	public void stopRoulet(){
		rouletstate = ROULET_STOPED;
		rouletspeed = 0;
		postActionEvent("rouletlock",0);
		selected = 25 + rouletadjust;
		performMethod("blink");
		rouletx = iconw * (22 + rouletadjust) + iconw/2 + border + 17;
	}
	
	
	/**
	 * Speed schedule by the leftmost visible cell: 1 gives 7, 2 to 10 give 10, 21+adjust gives 5,
	 * and other cells before that keep the current speed. From 22+adjust, once the pixel offset
	 * adj passes the stop point the roulette stops and the overshoot is returned for the caller to
	 * subtract from rouletx.
	 */
	public int updateSpeed(int pos,int adj){
		if(pos == 1){
			rouletspeed = 7;
		}else if(pos >= 2 && pos<=10){
			rouletspeed = 10;
		}else if(pos == 21 + rouletadjust){
			rouletspeed = 5;
		}else if(pos >= 22 + rouletadjust){
			if(adj>= iconw/2 + border + 17){
				rouletspeed = 0;
				postActionEvent("rouletlock",0);
				rouletstate = ROULET_STOPED;
				selected = 25 + rouletadjust;
				performMethod("blink");
				return (int)(adj - (iconw/2 + border + 17));
			}
		}
		return 0;
	}
	
	/**
	 * The roulette strip draws seven cells from rouletx / iconw, wrapping past the last cell to
	 * the first, then advances by the speed or clamps at the stop offset. The grid draws every
	 * cell, outlines the drop cell and adds a bar on its left edge when the dragged cell comes
	 * from later and on its right edge when it comes from earlier.
	 */
	@Override
	public void paint(KWTGraphics gl){
		gl.kglSetEnable(3042,true);
		gl.kglSetBlend(1);
		if(roulet){
			raredraws = new Rect2D[7];
			gl.setClip(1,0,bnd.w-2,bnd.h);
			int start = (int)(rouletx / iconw)%icons.length;
			int adjust = (int)(rouletx % iconw);
			for(int l=start;l<start+7;l++){
				if(l < icons.length){
					icons[l].paint(l,border + (l - start)*iconw - adjust,border,icons[l].state,gl);
					if(icons[l].rouletrare){
						raredraws[l-start] = new Rect2D(border + (l - start)*iconw - adjust + 1,border +1,iconw-2,iconh-2);
					}else{
						raredraws[l-start] = null;
					}
				}else{
					icons[l-icons.length].paint(l-icons.length,border + (l - start)*iconw - adjust,border,icons[l-icons.length].state,gl);
				}
			}
			gl.popClip();
			if(rouletx > iconw * (22 + rouletadjust) + iconw/2 + border + 17){
				rouletx = iconw * (22 + rouletadjust) + iconw/2 + border + 17;
				rouletspeed = 0;
				postActionEvent("rouletlock",0);
				rouletstate = ROULET_STOPED;
				selected = 25 + rouletadjust;
				performMethod("blink");
			}else if(rouletx < iconw * (22 + rouletadjust) + iconw/2 + border + 17){
				rouletx += rouletspeed;
				rouletx -= updateSpeed(start,adjust);
			}
		}else{
			for(int l=0;l<icons.length;l++){
				icons[l].paint(l,border + (l%h)*iconw,border + (l/h)*iconh,icons[l].state,gl);
			}
			if(dropping >= 0){
				gl.setStroke(dropstroke,null);
				gl.drawRect(border + (dropping%h)*iconw,border + (dropping/h)*iconh,iconw,iconh,0);
				if(swapable || (boardtype != -1)){
					gl.setStroke(swapstroke,swapstroke2);
					if(selected > dropping){
						gl.drawRect(border + (dropping%h)*iconw - 1,border + (dropping/h)*iconh,2,iconh,0);
					}else if(selected < dropping){
						gl.drawRect(border + (dropping%h)*iconw + iconw - 1,border + (dropping/h)*iconh,2,iconh,0);
					}
				}
			}
		}
		gl.kglSetEnable(3042,false);
		super.paint(gl);
	}
	
	/**
	 * Width follows the parent; height is v*iconh + 2*border, so 5 rows of 40 with border 3 give
	 * 206.
	 */
	@Override
	public Vector2D getPreferredSize(Vector2D buf){
		Component parent = getParent();
		float w = parent != null ? parent.bnd.w: bnd.w;
		
		synchronized(this){
			return buf.set(w,v * iconh + border*2);
		}
	}
	
	protected Icon createIcon(){
		return new Icon();
	}
	
	/**
	 * Keeps existing Icon objects in order up to the new size and creates the rest: going from 1x1
	 * to 5x4 keeps one and adds 19.
	 */
	public void setCapacity(int _h, int _v){
		h = _h;
		v = _v;
		Icon[] old = icons;
		icons = new Icon[_h*_v];
		int c=0;
		if(old != null){
			for(int l=0;l<old.length && c < icons.length;l++){
				icons[c++] = old[l];
			}
		}
		for(int l=c;l<icons.length;l++){
			icons[l] = createIcon();
		}
		
		revalidate();
		repaint();
	}
	
	/**
	 * Sizes are reported truncated to ints.
	 */
	@Override
	public Object getParam(int id){
		switch(id){
			case PARAM_ICONNUM:
				return new int[]{ h, v };
			case PARAM_ICONSIZE:
				return new int[]{ (int)iconw, (int)iconh };
		}
		return super.getParam(id);
	}
	
	/**
	 * A null value is ignored for every id, including the superclass's ids.
	 */
	@Override
	public void setParam(int id, Object o){
		if(o != null)
		switch(id){
			case PARAM_ICONNUM:
				int[] i = (int[])o;
				setCapacity(i[0],i[1]);
				break;
			case PARAM_ICONSIZE:
				int[] s = (int[])o;
				setIconSize(s[0],s[1]);
				break;
			default:
				super.setParam(id, o);
				break;
		}
	}
	
	/**
	 * Appends after the superclass's entries, so buf needs two free slots beyond them.
	 */
	@Override
	public int getParamDescList(ParamDesc[] buf){
		int c = super.getParamDescList(buf);
	
		buf[c++] = sizedesc;
		buf[c++] = numdesc;
		
		return c;
	}
	
	public Rect2D[] getRareDraws(){
		return raredraws;
	}

	public void setState(int idx, int inState) {
		icons[idx].state = inState;
	}
	
	public void setNum(int idx , int inNum) {
		icons[idx].setNum(inNum);
	}
	
	public void setScFlag(boolean f){
		setsc = f;
	}
	
	public void setBoardType(int t){
		boardtype = t;
	}
	
	/**
	 * Frame colours indexed by Icon state; paint blends each entry with the same index in ibc2.
	 */
	static int[] ibc = {
		0xffffffff,
		0xffffffff,
		0x66ccffff,
		0x999999ff
	};
	
	static int[] ibc2 = {
		0xffffffff,
		0xffffffff,
		0xffcc00ff,
		0x999999ff
	};
	
	/**
	 * Kinds not listed get 0x006699ff.
	 */
	public static int getIconBackColor(int kind){
		int color = 0x006699ff;
		switch(kind){
			case 0:
				color =	0xcc0000ff;
				break;
			case 5:
				color =	0xcc6600ff;
				break;
			case 6:
				color =	0x808080ff;
				break;
			case 7:
				color =	0x999900ff;
				break;
			case 8:
				color =	0x9966ccff;
				break;
			case 11:
				color =	0x669999ff;
				break;
			case 12:
				color = 0x996666ff;
				break;
			case 13:
				color = 0xcc6699ff;
				break;
			case 15:
				color = 0x777700ff;
				break;
			case 16:
				color = 0x003399ff;
				break;
			case 17:
				color = 0x63ae00ff;
				break;
			case 18:
				color = 0x6699ccff;
				break;
			case 21:
				color = 0x386500ff;
				break;
			case 26:
				color = 0x003865ff;
				break;
			case 25:
				color = 0xf7d004ff;
				break;
			default:
				break;
		}
		return color;
	}
	
	/**
	 * For selectable boards, adds the global top-left corner of each filled cell that lies inside
	 * cclip (or all of them when it is null); kept vectors go to result, rejected ones back to
	 * Vector2DPool. Each kept point is also printed to standard error.
	 */
	@Override
	protected void getControlComponents(ArrayList<Vector2D> result,Rect2D cclip, KWTMatrix tmpm){
		if(selectable){
			for(int i=0;i<icons.length;i++){
				if(icons[i].getItem() != null){
					Vector2D v = Vector2DPool.get();
					v.set(border + i%h*iconw,border + i/h*iconh).transform(getGlobalMatrix(tmpm.init()));
					if(cclip == null || cclip.contains(v.x, v.y)){
						System.err.println("target!!! : " + v + ", " + "ItemIconBoard2");
						result.add(v);
					}else{
						Vector2DPool.put(v);
					}
				}
			}
		}
		super.getControlComponents(result,cclip, tmpm);
	}
}
