/*
 * Shows the given user items as a grid of tabs in a centred panel and records which one the user
 * picks and whether they confirm it. The constructor works on copies of the user's info and items,
 * builds one ItemTab per non-null item and sizes the panel from the tab template. Each tab owns a
 * mouse handler, chosen by item kind, that manages hover and selection frames and any
 * kind-specific preview. The caller polls getEvent and getSelected, and close ends the enclosing
 * dialog.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.MaterialData;
import ga2.data.MyRoomStage;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;

//アイテム選択UIのメインパネル
public class ItemSelectPanel extends Container {
	public static final int IS_NONE    = 0;
	public static final int IS_SELECT  = 1;
	public static final int IS_DECIDE  = 2;
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_QUEST  = 1;
	
	/**
	 * Parsed layout whose library supplies the tab template and the per-kind item panels.
	 */
	KWTStruct srt;
	ContainerData tabcd;
	Container title;
	/**
	 * Last event not yet read by getEvent, one of the IS_ constants.
	 */
	private int event;
	/**
	 * Index into the constructor's items array, or -1 while nothing is selected; it matches
	 * itemtab indices because tabs keep their array position.
	 */
	private int selected;
	private int type;
	
	UserInfo ui;
	UserItems useritems;
	UserItems.Item[] items;
	ItemTab[] itemtab;

	public ItemSelectPanel(UserData _ud, UserItems.Item[] _items, int _type) {
		event = IS_NONE;
		selected = -1;

		// Copies are taken so that previews and owned-item checks work on a snapshot of the user
		// data.
		ui = (UserInfo)_ud.info.clone();
		useritems = (UserItems)_ud.items.clone();
		items = _items;
		type = _type;
		
		//ビュー構築
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/itemselect.kwt");
		setStruct(srt);
		
		//テンプレートコンテナデータ取得
		tabcd = srt.getLibrary().getPanel("e:itemtab");
		
		float defh = 0;
		
		// Only quest panels show the title, and defh pushes every tab down by the title's height.
		boolean visibletitle = type == TYPE_QUEST;
		title = (Container)findNamedComponent("title", this);
		title.setPosition(10, 5);
		title.setVisible(visibletitle);
		title.setEnabled(visibletitle);
		if (visibletitle) {
			defh = ((Container)title).bnd.h;
		}
		
		//アイテムの作成と並べ (画面幅を超えたら次の段へ)
		itemtab = new ItemTab[_items.length];
		int cw = 0, ch = 0;
		int maxcw = 0;
		float maxwidth = LookAndFeel.getLAF().getSizeDimension().x;
		// Tabs fill a row left to right and wrap once the next tab would reach the screen width.
		// With a tab width of 100 and a screen width of 800, the test 15 + 105*(cw+1) >= 800 first
		// holds at cw = 7, so each row takes seven tabs. Null entries are skipped and leave their
		// itemtab slot null.
		for(int l = 0; l < _items.length; l++) {
			UserItems.Item i = _items[l];
			if (i == null) continue;

			//アイテムタブの作成
			ItemTab t = new ItemTab(l, i.kind, i.id, i.num);
			itemtab[l] = t;
			
			float w = 10 + (tabcd.bnd.w + 5) * (cw+1);
			if (w + 5 >= maxwidth) {
				// The first wrap fixes the row width; with a single row maxcw stays 0 and the tab
				// count is used instead.
				if (maxcw == 0) maxcw = cw;
				cw = 0;
				ch++;
			}
			w = 10 + (tabcd.bnd.w + 5) * cw;
			
			t.setPosition(10 + (tabcd.bnd.w + 5) * cw, 10 + (tabcd.bnd.h + 5) * ch + defh);
			cw++;
			
	        add(t);
		}
		
		//画面サイズの決定
		float w = 10 + (tabcd.bnd.w+5) * (maxcw != 0 ? maxcw : cw) + 5;
		float h = 10 + (tabcd.bnd.h+5) * (ch+1) + 10 + defh;
		
		//タイトル用幅補正
		if (visibletitle) {
			if (w < ((Container)title).bnd.w) {
				w = ((Container)title).bnd.w + 20;
			}
		}
		
		//画面サイズの設定
		bnd.set(-(int)(w / 2), -(int)(h / 2), w, h);
		updateMatrix();
	}

	//センタリングのために親のサイズを補正
    public void setParentRect() {
    	Container parent = (Container)getParent();
    	if (parent == null) return;
    	
    	//スクリーンサイズ
    	Rect2D r = parent.bnd;
    	Vector2D scr = LookAndFeel.getLAF().getSizeDimension();
    	
    	parent.p.setPosition(parent.p.x, (int)(parent.p.y-(scr.y-r.h)/2));
        parent.updateMatrix();
    }
	
	private void setEvent(int e) { event = e; }
	/**
	 * Reading clears the event, so each selection or decision is reported only once.
	 */
	public int getEvent() { int e = event; event = IS_NONE; return e; }
	public int getSelected() { return selected; }

	void close() {
		Component p = getParent();
		if (p instanceof AmpedDialog) ((AmpedDialog)p).end();
		
		//譲渡した生成済みのコンテナを廃棄
		itemcd = null;
	}
	
	//------------------------------ アイテムタブ用インナークラス -------------------------------
	
	class ItemTab extends Container {
		int idx;
		int kind;
		int id;
		int num;
		AmpedItem ai;
		TextFigure namefig;
		TextFigure numfig;
		ImageFigure over;
		Container itemcnt;
		Item item;
		
		ItemTab(int _idx, int _kind, int _id, int _num) {
			idx = _idx;
			kind = _kind;
			id = _id;
			num = _num;
			ai = GameSetting.getSetting().getAmpedItem(_kind, _id);
			
			//アイテムタブコンテナデータをセット
			setContainerData(tabcd, srt.getLibrary());
			bnd.set(tabcd.bnd);
			
			//アイテム名のセット
			namefig = (TextFigure)findNamedFigure("name", this);
			namefig.setText(ai.getName());
			namefig.reduceStrWidth();
			
			//アイテム数のセット
			numfig = (TextFigure)findNamedFigure("num", this);
			numfig.setText(String.valueOf(_num));
		    // The count is shown only for kinds that carry a number and only when more than one is
		    // held.
		    numfig.setVisible(UserItems.hasNumber(_kind) && _num > 1);

		    itemcnt = (Container)findNamedComponent("item", this);
			ContainerData cd = ItemSelectPanel.this.getContainerData(kind);
			// Kinds outside the cache range leave the template's item area unchanged.
			if (cd != null) {
				itemcnt.setContainerData(cd, srt.getLibrary());
			}
			
			//アイテムハンドラの設定
			switch(kind) {
			case 5:
				item = new Accessory();
				break;
			case 12:
				item = new Material(id);
				break;
			case 14:
				item = new MyRoom();
				break;
			case 15:
				item = new Event(Integer.valueOf(_kind).byteValue(), id);
				break;
			default:
				item = new Item();
				break;
			}
			
			//選択禁止フラグの設定
			//つけば１個しか使えないアイテムで、通常以外で、
			//既に所持しているアイテムは選択不能にする
			boolean b = false;
			// Outside normal panels, a kind without a count that the user already owns is greyed
			// by the over figure and ignores presses.
			if (type != TYPE_NORMAL) {
				b = useritems.hasItem(_kind, _id) && !UserItems.hasNumber(_kind);
			}
			over = (ImageFigure)findNamedFigure("over", this);
			over.setVisible(b);
			item.selectdisable = b;
			
			addMouseListener(item);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		boolean isSelected() {
			if (idx == selected) return true;
			else return false;
		}
		
		/**
		 * Frame 2 marks the selected tab and frame 0 the idle look. Deselecting does not reset
		 * selected, because the caller always selects another tab straight away.
		 */
		void select(boolean b) {
			if (b) {
				selected = idx;
				moveFrameTo(2, 20);
			}else{
				moveFrameTo(0, 20);
			}
		}
		
		public void updateFrame() {
			// The handler runs first so that previews can update before the container draws its
			// frame.
			item.updateFrame();
			super.updateFrame();
		}
		
		//---------------------------- アイテムハンドラー ----------------------------
		
		class Item extends MouseAdaptor {
			boolean selectdisable;
			
			Item() {}
			
			void updateFrame() {
			}

			public void mouseEntered(MouseEvent e) {
				// Hover shows frame 1 only on tabs that are not selected, so the selected frame is
				// kept.
				if (!isSelected()) moveFrameTo(1, 20);
			}
			
			public void mouseExited(MouseEvent e) {
				if (!isSelected()) moveFrameTo(0, 20);
			}
			
			public void mousePressed(MouseEvent e) {
				Object o = e.getSource();
				Container tab = ItemTab.this;
				
				// The source check keeps presses on child components, such as an accessory's
				// detail icon, from selecting the tab.
				if (!selectdisable && o == tab) {
					//アイテムを非選択状態にし、選択アイテムをセット
					if (!isSelected()) {
						if (selected >= 0) {
							itemtab[selected].select(false);
						}
						select(true);
						setEvent(IS_SELECT);
					}
					
					//アイテム決定
					String sr = AmpedPopupWindow.smallConfiemPopup(
			    		"$itemselect.confirm."+UserItems.kindname[kind], tab, 1);
					if ("yes".equals(sr)) {
						setEvent(IS_DECIDE);
					}
				}
			}
		}
		
		//---------------------------- 個別アイテム ----------------------------
		
		class Accessory extends Item implements ActionListener {
			CharaPreviewPanel cpreview;
			Container tpreview;
			int actskill;
			
			boolean rolling;
			float pdir = 135;
			int time;

			Accessory() {
				super();

				//有効スキル
				AccessoryData ad = (AccessoryData)ai;
				// The skill is looked up for the style of the copied user info and is used later
				// by the detail popup.
				actskill = ad.getActiveSkillID(ui.style);
				
				//詳細アイコンの設定
				tpreview = (Container)findNamedComponent("preview", itemcnt);
				tpreview.addActionListener(this);
				
				//プレビューパネルの作成
		        cpreview = new CharaPreviewPanel();
		        cpreview.bnd.set(0, 0, itemcnt.bnd.w, itemcnt.bnd.h);
		        cpreview.setMouseAccessible(false);
		        cpreview.getStage().setStageMode(9);
		        cpreview.setUserInfo(ui);
		        
		        cpreview.setAccessory(id);
		        cpreview.setShowAccsEffects(false);

		        cpreview.setDir(pdir);

		        // Inserting at the detail icon's entry keeps the icon in the same place relative
		        // to the character preview.
		        itemcnt.insert(cpreview, tpreview.getEntry());
			}
			
			void updateFrame() {
					int t = getClock().getTime();
					int dt = 0;
					if (rolling) {
						// A time of zero means no previous frame, so the first step adds nothing.
						// A dt of 100 turns the preview by 17. Time is stored on every frame even
						// when not rolling, so rolling resumes without a jump.
						dt = time == 0? 0 : t - time;
						pdir += dt * 0.17f;
						cpreview.setDir(pdir);
					}
					time = t;
			}

			void roll(boolean b) {
				if (rolling != b) {
					// Stopping the roll snaps the preview back to the starting direction of 135.
					if (b == false) {
						pdir = 135;
						cpreview.setDir(pdir);
					}
					rolling = b;
				}
			}

			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				roll(true);
			}
			
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				roll(false);
			}
			
			//アクションイベント
			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();

				//アクセサリプレビュー
				if (src == tpreview) {
					ShopActPreviewPopup ap = new ShopActPreviewPopup();
					ap.setupAccsPreview(ui, (short)id, actskill);
					KWTManager m = getKWTManager();
					// Centres the popup's bounds on its own origin before a target position is
					// worked out.
					ap.bnd.x = (int)(-ap.bnd.w * 0.5f);
					ap.bnd.y = (int)(-ap.bnd.h * 0.5f);
					ap.updateMatrix();
					
					//表示座標の決定 (韓国語のみパネル下端寄せ)
					ItemSelectPanel sp = ItemSelectPanel.this;
					Vector2D to = null;
					// Both targets centre the popup horizontally on the panel, 4 to the left.
					// Korean places it against the panel's lower edge, and other languages near
					// the top.
					if (!GameSetting.getSetting().isLanguage("kr")) {
						to = sp.getGlobalPosition(
								sp.bnd.x - ap.bnd.x + (sp.bnd.w - ap.bnd.w) * 0.5f - 4, 
								sp.bnd.y + ap.bnd.h * 0.5f);
					}else{
						to = sp.getGlobalPosition(
								sp.bnd.x - ap.bnd.x + (sp.bnd.w - ap.bnd.w) * 0.5f - 4, 
								sp.bnd.y + sp.bnd.h + ap.bnd.y + ap.bnd.h - 8);
					}
					
					// The popup moves from the mouse position to the target, which is rounded to
					// whole units.
					ap.setMotion(m.getMousePosition(null, new Vector2D()), to.quantize(1));
					ap.show(m);
				}
			}
		}
		
		class MyRoom extends Item {
			ImageFigure image;
			TextFigure param;
			
			MyRoom() {
				super();
				
				image = (ImageFigure)findNamedFigure("img", itemcnt);
				param = (TextFigure)findNamedFigure("param", itemcnt);
				
				MyRoomStage mrs = (MyRoomStage)ai;
				param.setText(GameSetting.getSetting()
						.getLocalText("$myroom.label.roomparam", 
								mrs.getMyRoomMaxFurnitures(0), mrs.maxplayers));
				// The room text shows the furniture limit for index 0 and the player limit, and
				// the preview image comes from the room's resources.
				image.setImageName("res:"+mrs.getPreview());
			}
		}
		
		class Event extends Item {
			ShopItemPreview preview;
			
			/**
			 * The kind is passed down as a byte because the shop item stores it in that form.
			 */
			Event(byte kind, int id) {
				super();
				
				ShopData.Item si = new ShopData.Item();
				si.id = id;
				si.kind = kind;
				
				preview = (ShopItemPreview)findNamedComponent("preview", itemcnt);
				preview.setShopItem(si);
			}
			
			public void mouseEntered(MouseEvent e) {
				super.mouseEntered(e);
				preview.roll(true);
			}
			
			public void mouseExited(MouseEvent e) {
				super.mouseExited(e);
				preview.roll(false);
			}
		}
		
		class Material extends Item {
			ImageFigure image;
			Material(int id) {
				super();
				image = (ImageFigure)findNamedFigure("image", itemcnt);
				MaterialData mat = GameSetting.getSetting().getMaterial(id);
				image.setImageName("res:"+mat.getIcon());
				// Blend mode 1 is set on the material icon.
				image.setBlend(1);
			}
		}
	}
	
	//----------------------------- コンテナキャッシュ --------------------------
	
	private static ContainerData[] itemcd;
	/**
	 * Lazily loads and caches one item panel per kind for kinds 0 to 18, and returns null for any
	 * other kind. The cache is shared by every panel until close clears it.
	 */
	private ContainerData getContainerData(int kind) {
		if (kind < 0 || kind >= 19) return null;
		if (itemcd == null) {
			itemcd = new ContainerData[19];
		}
		if (itemcd[kind] == null) {
			itemcd[kind] = srt.getLibrary().getPanel(
					"e:"+UserItems.kindname[kind]);
		}
		return itemcd[kind];
	}
}
