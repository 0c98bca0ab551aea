/*
 * Runs the avatar skin editor screen and keeps its edits in a per-user SkinEditorCache.
 * setUserData restores the last cached skin or a default avatar and builds the PlayerAvatorView
 * that the body, face and head editors read their textures from. Each editor writes its changed
 * image, vertex-color strength and (for heads) polygon points back into the cache, keyed by part
 * kind and id. TopMenu swaps parts, imports and exports .skin2 files, and switches between the
 * three editors. Preview draws the avatar with pose, action and viewing-angle controls. Work is
 * flushed to the cache on exit, on application event 2101, and by the count and time checks.
 */
package ga2.client.ui;

import ga2.client.CharacterSnapshot;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinEditorCache;
import ga2.data.AmpedItem;
import ga2.data.EmotionData;
import ga2.data.ItemAdditionalData;
import ga2.data.MyRoomData;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.PlayerViewData;
import ga2.data.SkinItem;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.ChatMessage;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerView;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.AmpedTab2;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.NumberCounter;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;

import raldelin.data.ModelData;
import raldelin.data.ScriptModelData;
import raldelin.geom.KMath;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.MorphModel;
import raldelin.gfx.Scene;
import raldelin.gfx.SkinModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.Slider;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.AdjustmentEvent;
import raldelin.kwt.event.AdjustmentListener;
import raldelin.kwt.event.ApplicationEvent;
import raldelin.kwt.event.ApplicationListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.KGLScript;
import raldelin.scp.KMethod;
import raldelin.scp.KScript;
import raldelin.util.RaldelinUtil;

/**
 * Listens to the exit button through actionPerformed and to application events, where event 2101
 * saves the skin and unregisters the scene.
 */
public class SkinEditScene implements ActionListener, ApplicationListener {
	
	ImageEditor imageeditor;
	KWTStruct srt;
	
	Container cnt;
	UserData ud;
	UserInfo ui;
	UserItems items;
	PlayerSkinCipherData currentskin;
	/**
	 * Opened per user in setUserData; saveSkins closes it, so the count and time checks open a
	 * fresh one after each save.
	 */
	SkinEditorCache cache;
	
	PlayerAvatorView view;
	
	Container exit;
	TopMenu topmenu;
	BodyEdit bodyedit;
	FaceEdit faceedit;
	HeadEdit headedit;
	Preview preview;
	ImageFigure background;
	
	Container menucnt;
	TopPanel toppanel;
	/**
	 * True while the skin chat panel is open; showChatMessage does nothing while it is set.
	 */
	boolean showchat = false;

	/**
	 * Set when the loaded skin is a special skin made by someone else; it then locks part lists
	 * and makes the editors always export their images.
	 */
	boolean extraskin = false;
	boolean istitle = false;
	/**
	 * Creator metadata of a loaded skin; null or 0 means the current user is used as creator in
	 * getCurrentSkinData.
	 */
	String createlanguage;
	int createruid = 0;
	String creatername;
	
	
	/**
	 * Reset images for a special skin (body, eight face layers, head), used as the "original" an
	 * editor resets to, in place of the style's default texture.
	 */
	GLImage rstbimg;
	GLImage[] rstfimg;
	GLImage rsthimg;
	
	/**
	 * Vertex colors of a loaded special skin; the reset buttons restore the slider to their pow,
	 * or to 100 when null.
	 */
	PlayerSkinData.VertexColor bodycolor;
	PlayerSkinData.VertexColor facecolor;
	PlayerSkinData.VertexColor headcolor;
	
	/**
	 * View types for Preview.setViewType; type 2 (head close-up) has no named constant.
	 */
	static final int TEXTURE = 0;
	static final int POLYGON = 1;
	
	/**
	 * Autosave bookkeeping: count is checked against 20 in checkCount and time holds the clock
	 * deadline set by setTime.
	 */
	short count = 0;
	int time;
	static final int SAVECACHE_COUNT = 20;
	/**
	 * Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
	 */
	static final int SAVECACHE_TIME = 5 * 60 * 1000;

	/**
	 * Popup that shows incoming chat while the chat panel is closed; popentry is the slot whose
	 * component is swapped for the chat log.
	 */
	Container chatpop;
	Container.ComponentEntry popentry;
	GameSetting set = GameSetting.getSetting();

	public SkinEditScene(){
        KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/skinedit2.kwt");
		// The root is a SkinEditContainer so that its isControllerTarget override applies to the
		// face-layer selectors and tool toggles.
		cnt = (srt.createContainer(srt.getLibrary(), new SkinEditContainer()));
		cnt.updateMatrix();
		
		bodyedit = new BodyEdit();
		bodyedit.setContainer(_find("bodyedit", cnt));

		faceedit = new FaceEdit();
		faceedit.setContainer(_find("faceedit", cnt));
		
		headedit = new HeadEdit();
		headedit.setContainer(_find("headedit", cnt));
		
		preview = new Preview();
		preview.setContainer(cnt);
		
		//各項目の保存や読み込みなど、上部メニュー群の親
		topmenu = new TopMenu();
		// Must run after the three editors and the preview exist: TopMenu.setContainer calls
		// _sel(selbody), which reaches into every editor's container, canvas and tool panel and
		// into preview.previewctr.
		topmenu.setContainer(cnt);
		
		exit = _find("exit", cnt);
		exit.addActionListener(this);
		exit.setHelpValue("$skin.ex.exit");
		
		background = (ImageFigure)Container.findNamedFigure("background",cnt);
		
		// Looked up once here and reused by showChatMessage and by TopMenu.mousePressed.
		chatpop = (Container)Container.findNamedComponent("chatpop",cnt);
		popentry = (Container.ComponentEntry)Container.findNamedEntry("chatpopmsg",chatpop);
		
	}
	
	/**
	 * Finds a named child container, searching under c.
	 */
	Container _find(String name, Container c){
		return (Container)Container.findNamedComponent(name,c);
	}
	
	/**
	 * 背景色の設定 (nullならデフォルト色)
	 *
	 */
	public void setBackGround(KWTColor bg){
		if(bg == null)bg = MyRoomData.Setting.DEF_BGCOLOR;
		background.setColor(bg);
	}
	
	
	/**
	 * Must be called before the scene is shown, since view, ui, items and cache are all set here
	 * and read by every editor.
	 */
	public void setUserData(UserData data){
		int nowSkin = data.info.skin;
		//スキンエディタではスキンはデフォルトを利用する
		ud = (UserData)data.clone();
		// ui refers to the info object of the argument, not of the clone in ud, so the accs and
		// skin changes below are made on the caller's info.
		ui = data.info;
		// Accessories are dropped unless skin-edit accessory equipping is enabled, and the worn
		// skin is cleared so the editor always starts from the plain avatar.
		if(!set.skineditequipaccsenabled)ui.accs = 0;
		ui.skin = 0;
		items = data.items;
		cache = new SkinEditorCache(ud.userid);
		// A non-null skin means an earlier session left work in the cache; its part ids take
		// priority over what the user is wearing.
		PlayerSkinCipherData skin = cache.getCurrentSkin();
		PlayerAvatorView checkView;
		// Restored path: the part ids come from the cached skin, then setEditableAvatar swaps out
		// any part flagged editdisable before the views are built.
		if(skin != null){
			ui.style = (short)skin.styleid();
			ui.head = (short)skin.headid();
			ui.face = (short)skin.faceid();
			ui.body = (short)skin.bodyid();
			ui.deco = (short)skin.decoid();
			// 戻り値は使わない
			getAvatorView(ui);
			
			// view is the editable avatar; checkView is a second, separate one built from the same
			// info so the preview can be tied to view via setReference.
			view = getAvatorView(setEditableAvatar(ui,ud.items));
			view.setSkin(skin);
			
			checkView = getAvatorView(setEditableAvatar(ui,ud.items));
			checkView.setSkin(skin);
			// Creator fields and the special-skin flag are carried over so a reloaded special skin
			// keeps its lock and original author.
			createlanguage = skin.createlanguage();
			creatername = skin.creatername();
			extraskin = skin.extraskin();
			createruid = skin.createruid();
			
		} else {
			// No cached skin: when a skin item was worn, the style default parts are applied if
			// that item is registered or the user lacks any of the worn base parts. By precedence
			// the test reads (s != null && registered) || !hasBaseItem.
			if(nowSkin != 0){
				SkinItem s = (SkinItem)set.getAmpedItem(9,nowSkin);
				if(s != null && s.isRegistered() || !hasBaseItem(ui))
					topmenu._changeStyle(ud.items.getItem(0,ui.style),ui);
			}
			view = getAvatorView(setEditableAvatar(ui,ud.items));
			checkView = getAvatorView(setEditableAvatar(ui,ud.items));
		}
		//extraskinなパーツの取り込み
		if(extraskin){
			// Reset data is stored under kind 3 (body), 2 (face) and 1 (head) in slot 0; head slot
			// 1 holds the polygon points for the polygon editor.
			rstbimg = (GLImage)cache.getResetImg(3,0);
			rstfimg = (GLImage[])cache.getResetImg(2,0);
			rsthimg = (GLImage)cache.getResetImg(1,0);
			headedit.poledit.rsthpts = cache.getResetImg(1,1);
			bodycolor = (PlayerSkinData.VertexColor)cache.getResetVC(3);
			facecolor = (PlayerSkinData.VertexColor)cache.getResetVC(2);
			headcolor = (PlayerSkinData.VertexColor)cache.getResetVC(1);
		}
		
		//setReferenceで結びつけられればそちらをプレビューに使う
		if(checkView.setReference(view)){
			preview.setAvatorView(checkView);
			
		} else {
			preview.setAvatorView(view);
		}
				
		// These refreshes read view, so they must follow its assignment above.
		topmenu.updateItems();
		bodyedit.updateImage();
		faceedit.updateImage();
		headedit.updateImage();
		
		// Puts the vertex-color slider on the stored strength of the selected part, which is the
		// body after construction.
		preview.previewctr.vcValue(topmenu.currentsel);
		UserItems.Item[] actItems;
		actItems = items.getItemList(8,true);
		
		// act maps the action combo's entries to emotion ids; only items with a known AmpedItem of
		// kind 8 get a name and an id.
		preview.previewctr.act = new int[actItems.length];
		for(int i = 0;i < actItems.length;i++){
			AmpedItem ai = set.getAmpedItem(8,actItems[i].id);
			if(ai != null){
				preview.previewctr.action.addItem(ai.getName());
				preview.previewctr.act[i] = actItems[i].id;
			}
		}
		
	
	}
	
	// 設定の見直し
	private UserInfo setEditableAvatar(UserInfo ui,UserItems item){
		// Replaces each of head, face, body and decoration whose style data is flagged editdisable
		// with the first editable owned item of that kind (1 to 4). The info object is changed in
		// place and returned. An empty item list would make list[0] throw
		// ArrayIndexOutOfBoundsException.
		StyleData.Head head = set.getHead(ui.head);
		if(head != null && head.editdisable){
			UserItems.Item[] list = item.getItemListEditable(1,true);
			ui.head = (short)list[0].id;
		}
		
		StyleData.Face face = set.getFace(ui.face);
		if(face != null && face.editdisable){
			UserItems.Item[] list = item.getItemListEditable(2,true);
			ui.face = (short)list[0].id;
		}
		
		StyleData.Body body = set.getBody(ui.body);
		if(body != null && body.editdisable){
			UserItems.Item[] list = item.getItemListEditable(3,true);
			ui.body = (short)list[0].id;
		}
		
		StyleData.Decoration deco = set.getDecoration(ui.deco);
		if(deco != null && deco.editdisable){
			UserItems.Item[] list = item.getEquipableListEditable(ui,4,true);
			ui.deco = (short)list[0].id;
		}
		
		return ui;
	}

	// 設定の見直し (body,face,partsのimg,vcに反映)
	private Object[] setEditableAvatar(PlayerSkinCipherData psd,UserItems item){
		// Bit flags for what was replaced: 1 head, 2 face, 4 body, 8 decoration; 0x10 and 0x20
		// mark a replaced face or body with no cached images. For example, a locked body with no
		// cache gives 4 | 0x20 = 0x24. openSkin shows a notice whenever the result is non-zero.
		byte changeparts = 0;
		
		// Original ids are kept so that cached images and default textures are looked up for the
		// parts the file named, not for the replacements.
		int headId = psd.headid();
		int faceId = psd.faceid();
		int bodyId = psd.bodyid();
		int decoId = psd.decoid();
		StyleData.Head head = set.getHead(headId);
		if(head != null && head.editdisable){
			UserItems.Item[] list = item.getItemListEditable(1,true);
			psd.headid((short)list[0].id);
			changeparts |= 1;
		}
		StyleData.Face face = set.getFace(faceId);
		if(face != null && face.editdisable){
			UserItems.Item[] list = item.getItemListEditable(2,true);
			psd.faceid((short)list[0].id);
			Object[] parts = getFaceImage(2,faceId);
			if(parts != null){
				psd.faceimg = (GLImage[])parts[0];
				psd.facecolor = (PlayerSkinData.VertexColor)parts[1];
			} else {
				changeparts |= 0x10;
			}
			changeparts |= 2;
		}
		StyleData.Body body = set.getBody(bodyId);
		if(body != null && body.editdisable){
			UserItems.Item[] list = item.getItemListEditable(3,true);
			psd.bodyid((short)list[0].id);
			Object[] parts = (Object[])cache.getPartsSkin(3,bodyId);
			if(parts != null){
				psd.bodyimg = (GLImage)parts[0];
				psd.bodycolor = (PlayerSkinData.VertexColor)parts[1];
			} else {
				changeparts |= 0x20;
			}
			changeparts |= 4;
		}
		StyleData.Decoration deco = set.getDecoration(decoId);
		if(deco != null  && deco.editdisable){
			UserItems.Item[] list = item.getEquipableListEditable(ui,4,true);
			psd.decoid((short)list[0].id);
			changeparts |= 8;
		}
		// A throwaway avatar is built from the original ids only to copy their default textures
		// when nothing was cached for them.
		if((changeparts & 0x10) != 0 || (changeparts & 0x20) != 0){
			PlayerViewData pvd = new PlayerViewData();
			pvd.set((short)headId, (short)faceId,
					(short)bodyId, (short)decoId, (short)0, 0);
			PlayerAvatorView pv = new PlayerAvatorView();
			pv.setData(pvd, set.getStyle(psd.styleid()).scale);
			
			if((changeparts & 0x10) != 0){
				GLImage[] fi = psd.faceimg;
				// Walks the eight face layers; a missing layer model leaves that slot of the image
				// array unchanged.
				for(int l=0; l<8; l++){
					StaticModel sm = (StaticModel)pv.getFace(l);
					if(sm != null){
						// 元の画像を使う
						Texture t = sm.getModel(0).getTextures()[0];
						fi[l] = t.getGLImage();
					}
				}
				psd.faceimg = fi;
				
				// A fresh VertexColor with pow 100 is the neutral strength, matching the
				// "unchanged" value used by the editors.
				PlayerSkinData.VertexColor fc = new PlayerSkinData.VertexColor();
				fc.pow = 100;
				psd.facecolor = fc;
			}
			if((changeparts & 0x20) != 0){
				psd.bodyimg = pv.getStyleBody().getTexImage();
				PlayerSkinData.VertexColor bc = new PlayerSkinData.VertexColor();
				bc.pow = 100;
				psd.bodycolor = bc;
			}
		}
		
		// The result is a pair: element 0 is the possibly changed skin and element 1 the flags
		// boxed as an Integer.
		Object[] result = new Object[2];
		result[0] = psd;
		result[1] = new Integer(changeparts);
		
		return result;
	}
	


	/**
	 * Head 0 and decoration 0 mean nothing worn and are accepted; face and body must always be
	 * owned. Returns false at the first part the user does not own.
	 */
	private boolean hasBaseItem(UserInfo ui){
		if(ui.head != 0 && !items.hasItem(1,ui.head)) return false;
		if(!items.hasItem(2,ui.face)) return false;
		if(!items.hasItem(3,ui.body)) return false;
		if(ui.deco != 0 && !items.hasItem(4,ui.deco)) return false;
		return true;
	}
	
	
	/*
	 * メインメニューから、直接スキンが始まる場合
	 */
	public void start(GetAmped2 amped){
		// Title-screen path: chat is hidden and the scene takes over the root panel; istitle later
		// makes exit post "exit" instead of "skinexit".
		istitle = true;
		topmenu.chatbutton.setVisible(false);
		amped.getRootPanel().exchangePanel(cnt, 1);
		amped.getRootPanel().setUpdateRepaint(true);
		// Registers for application events so event 2101 can save the cache; exit removes the
		// listener again.
		amped.getKWTManager().addApplicationListener(this);
		bodyedit.paint.canvas.requestFocus();
		// Starts the five-minute autosave window.
		setTime();
	}
	
	/*
	 * マイルームから起動
	 */
	public void start(Container parentCnt,TopPanel tp,Container menuContainer){
		// My-room path: with skin chat enabled the scene sits inside the top panel in front of the
		// fever entry and hides the menu container, which exit shows again; otherwise it is added
		// on top of the parent.
		topmenu.chatbutton.setVisible(set.skinchatenabled);
		if(set.skinchatenabled){
			toppanel = tp;
			menucnt = menuContainer;
			toppanel.insert(cnt,toppanel.fever.getEntry());
			toppanel.performMethod("hideSkinChat");
			menucnt.setVisible(false);
		}else{
			parentCnt.add(cnt);
			parentCnt.toTop(cnt.getEntry());
		}
		cnt.performMethod("start");
		parentCnt.getKWTManager().addApplicationListener(this);
		bodyedit.paint.canvas.requestFocus();
		setTime();
	}
	
	/**
	 * Messages are skipped when they are info messages, when the chat button is hidden, when the
	 * chat panel is already open, or when there is no top panel (the title-screen path). Otherwise
	 * the button flashes, the popup slot gets the chat log, the message is added and the popup is
	 * shown.
	 */
	public void showChatMessage(ChatMessage msg){
		if(msg.isInfoMsg() || !topmenu.chatbutton.isVisible() || showchat || toppanel == null)return;
		topmenu.chatbutton.performMethod("newmessage");
		ChatLog log = toppanel.chat.getChatLog(ud);
		popentry.changeComponent(log);
		log.addMessage(msg);
		// Cancels the popup's running method so the show starts over instead of overlapping a
		// hide.
		chatpop.cancelMethod();
		chatpop.performMethod("show");
	}
	
	/**
	 * Saves client settings to bin/cache/clientsetting, creating the directory when missing;
	 * failures are only printed. It then posts the exit action to the container and restores the
	 * menu. Only the modifiers of the given event are used.
	 */
	void exit(ActionEvent e){
		ClientSetting setting = ClientSetting.getSetting();
		try{
			File dir = new File("bin/cache");
			if(!dir.isDirectory())dir.mkdir();
			setting.save("bin/cache/clientsetting");
		}catch(Exception ex){
			ex.printStackTrace();
		}
		try{
			// "exit" goes back past the title start, "skinexit" back to the room.
			String s = istitle?"exit":"skinexit";
			ActionEvent ae = new ActionEvent(33024,e.getModifiers(),s);
			ae.setSource(cnt);
			cnt.postEvent(ae);
		}catch(Exception ex){
			ex.printStackTrace();
			return;
		}
		// Reached only when posting succeeded; a failure returns early and leaves the application
		// listener registered.
		GetAmped2 amped = GetAmped2.getAmped2();
		amped.getKWTManager().removeApplicationListener(this);
		if(menucnt != null)menucnt.setVisible(true);
	}
	
	/**
	 * Each editor first writes its state into the cache under the current part ids. Special-skin
	 * reset data is kept so a later session can still reset to the imported images. Last comes the
	 * combined current skin, then the cache is closed.
	 */
	void saveSkins(){
		bodyedit.saveParts();
		faceedit.saveParts();
		headedit.saveParts();
		if(extraskin){
			cache.setResetImg(3,rstbimg,0);
			cache.setResetImg(2,rstfimg,0);
			cache.setResetImg(1,rsthimg,0);
			cache.setResetImg(1,headedit.poledit.rsthpts,1);
			cache.setResetVC(3,bodycolor);
			cache.setResetVC(2,facecolor);
			cache.setResetVC(1,headcolor);
			
		}
		// May be null when no body, face or head part has cached changes; setUserData then starts
		// from the plain avatar.
		PlayerSkinCipherData _s = getCurrentSkinData(ui);
		cache.setCurrentSkin(_s);
		cache.close();
	}
	
	/**
	 * The exit button saves, plays the sound and waits for the blink to finish before leaving, so
	 * the animation runs to the end before the scene is removed.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == exit){
			saveSkins();
		    exit.playSound(1029);
		    exit.performMethodAndWait("blink");
			exit(e);
			return;
		}
	}
	
	/**
	 * Application event 2101 saves the work and unregisters, without the exit animation or the
	 * event posted to the container.
	 */
	public void performApplicationEvent(ApplicationEvent e){
		if(e.getID() == 2101){
			saveSkins();
			GetAmped2 amped = GetAmped2.getAmped2();
			amped.getKWTManager().removeApplicationListener(this);
			return;
		}
	}
	
	public Container getContainer(){
		return cnt;
	}
	
	/**
	 * Builds a new avatar from the part ids in info, with accessories only when they are enabled,
	 * at the style's scale. Any cached skin for those ids is applied on top.
	 */
	public PlayerAvatorView getAvatorView(UserInfo info){
		PlayerViewData pvd = new PlayerViewData();
		pvd.set(info.head, info.face, info.body,info.deco, set.skineditequipaccsenabled?info.accs:0, 0);
		PlayerAvatorView pv = new PlayerAvatorView();
		pv.setData(pvd,set.getStyle(info.style).scale);
		PlayerSkinCipherData skin = getCurrentSkinData(info);
		if(skin != null) pv.setSkin(skin);
		return pv;
	}

	/**
	 * Assembles a skin from what the cache holds for the part ids in info. The creator fields fall
	 * back to the current user when no imported creator is set, and the time is always now.
	 */
	PlayerSkinCipherData getCurrentSkinData(UserInfo info){
		
		PlayerSkinCipherData skin = new PlayerSkinCipherData();
		skin.createlanguage((createlanguage != null)? createlanguage : set.language);
		skin.createruid((createruid != 0)? createruid : info.useridhash);
		skin.creatername((creatername != null)?creatername : info.name);
		skin.createdtime(System.currentTimeMillis());
		skin.extraskin(extraskin);
		
		Object[] parts;
		// Only cached body, face or head data makes the skin count; style and decoration ids alone
		// give null.
		boolean useskin = false; //何も設定されていなければnull.
		skin.styleid(info.style);
		skin.bodyid(info.body);
		parts = (Object[])cache.getPartsSkin(3,info.body);
		if(parts != null){
			skin.bodyimg = (GLImage)parts[0]; 
			skin.bodycolor = (PlayerSkinData.VertexColor)parts[1];
			useskin = true;
		}

		skin.faceid(info.face);
		parts = getFaceImage(2,info.face);
		if(parts != null){
			skin.faceimg = (GLImage[])parts[0];
			skin.facecolor = (PlayerSkinData.VertexColor)parts[1];
			useskin = true;
		}
		
		skin.headid(info.head);
		// Head 0 means no head, so no cache lookup is made for it.
		parts = (info.head == 0)?null:(Object[])cache.getPartsSkin(1,info.head);			
		if(parts != null){
			skin.headimg = (GLImage)parts[0]; 
			skin.headcolor = (PlayerSkinData.VertexColor)parts[1];
			skin.headpts = parts[2];
			useskin = true;
		}
		
		skin.decoid(info.deco);
		
		return useskin?skin:null;
	}
	
	/**
	 * Face images are cached per layer under string keys of kind, id, "_" and layer index; kind 2
	 * and id 15 give "215_0" to "215_7". If layer 0 has no entry, the older entry stored by kind
	 * and id is used instead.
	 */
	Object[] getFaceImage(int kind,int id){
		Object[] parts = (Object[])cache.getPartsSkin(kind+""+id+"_"+0);
		if(parts == null){
			return (Object[])cache.getPartsSkin(kind,id);
		}else{
			// Missing layers 1 to 7 stay null in the eight-image array.
			GLImage[] gli = new GLImage[8];
			gli[0] = (GLImage)parts[0];
			for(int l=1;l<gli.length;l++){
				Object[] layer = (Object[])cache.getPartsSkin(kind+""+id+"_"+l);
				if(layer != null)gli[l] = (GLImage)layer[0];
			}
			// Element 0 of the array returned for layer 0 is replaced by the full layer array;
			// element 1 stays layer 0's vertex color.
			parts[0] = gli;
			return parts;
		}
	}

	
	
	
	
	/**
	 * Top bar of the editor: part equip buttons, open and save, the three editor selectors, the
	 * chat toggle and keyboard shortcuts.
	 */
	public class TopMenu extends MouseAdaptor	implements ActionListener{

		Container cnt;
		
		int selidx;
		/**
		 * Shown only when skin chat is enabled for the room start; the title start hides it.
		 */
		public Container chatbutton;
		
		Container openskin, saveskin ;
		StyleEquipButton estyle;
		EquipButton ebody, eface, ehead, edeco, eaccs;
		EditSelect selbody, selface, selhead;
		EditSelect currentsel;
		ImageEditor.Palette palette;
		
		
		public void setContainer(Container c){
			cnt = c;
			
			// 開く
			openskin = _find("openskin", c);
			openskin.addActionListener(this);
			openskin.setHelpValue("$skin.ex.open");
			openskin.setHelpOffset(65.0f, 34.0f);
			
			// 保存
			saveskin = _find("saveskin", c);
			saveskin.addActionListener(this);
			saveskin.setHelpValue("$skin.ex.save");
			
			//　スタイル  
			EquipButton st = (EquipButton)_find("style",c);
			// The original style button is covered by a StyleEquipButton inserted at its entry; it
			// takes the original's place on its first frame.
			estyle = new StyleEquipButton(st);
			_find("topmenu",c).insert(estyle,st.getEntry());
			estyle.addActionListener(this);
			
			//各種EquipButton
			ebody = (EquipButton)_find("body", c); ebody.addActionListener(this);
			eface = (EquipButton)_find("face", c); eface.addActionListener(this);
			ehead = (EquipButton)_find("head", c); ehead.addActionListener(this);
			edeco = (EquipButton)_find("deco", c); edeco.addActionListener(this);
			eaccs = (EquipButton)_find("accs", c); eaccs.addActionListener(this);
			
			//各種の切り替え
			selbody = new EditSelect(); selbody.setContainer(_find("selbody", c));
			selface = new EditSelect(); selface.setContainer(_find("selface", c));
			selhead = new EditSelect(); selhead.setContainer(_find("selhead", c));

			// 最初は体
			_sel(selbody);
			
			// Shortcuts are read on the scene container, so they work whichever editor has focus.
			c.addKeyListener(new ShortcutKeyListener());
			
			// 設定でスキンのアクセサリ編集を許可なら表示する
			if(!set.skineditequipaccsenabled)eaccs.setVisible(false);
			
			// チャットボタン
			chatbutton = (Container)Container.findNamedComponent("chatbutton",c);
			// Handled in mousePressed, which opens and closes the skin chat panel.
			chatbutton.addMouseListener(this);
			chatbutton.setHelpValue(set.getLocalText("$myroom.label.skinedit.chat.on"));
		}

		/**
		 * Stays invisible until its first updateFrame, then copies position, bounds and parameter
		 * 51 from the original button and makes that one disappear. This way it appears exactly
		 * where the layout placed the style button.
		 */
		class StyleEquipButton extends EquipButton{
			EquipButton eb; 
			boolean fixed;
			
			StyleEquipButton(EquipButton equip){
				eb = equip;
				setVisible(false);
			}
			
			public void updateFrame(){
				if(!fixed){
					setVisible(true);
					fixed = true;
					p.set(eb.p);
					bnd.set(eb.bnd);
					setParam(51, eb.getParam(51));
					updateMatrix();
					eb.disappear();
				}
			}
			/**
			 * On event 501 with a special skin loaded it opens a confirmation popup naming the
			 * creator, before the style list is used. The event is always passed on to EquipButton
			 * afterwards.
			 */
			protected boolean processMouseEvent(MouseEvent e){
				switch(e.getID()){
				case 501:
					if(extraskin){
					    KWTManager m = cnt.getKWTManager();

				        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/skinedit2.kwt");
				        cnt.playSound(1029);	        

				        EnterPopup pp = new EnterPopup(srt.getLibrary().getPanel("e:excon"), srt.getLibrary());
				        pp.oksound= 1004;

				        Vector2D v0 = m.getCursorPos(new Vector2D());
				        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
				        
				        pp.setText("ppname",set.getLocalText("$skin.confirm.extraskin.endtitle"));
				        pp.setText("desc",String.format(set.getLocalText("$skin.confirm.extraskin.endex"),creatername));
				        pp.setMotion(
				            v0,
				            pp.clipPosition(new Vector2D((int)(0.5f*v.x),(int)(0.5f*v.y)),v)
				        );
				        pp.show(m);
				        // Allows selection on the icon board after the notice has been shown.
				        estyle.getIconBoard().setSelectParmit(true);
					}
					break;
				}
				return super.processMouseEvent(e);
			}
		}

		class ShortcutKeyListener implements KeyListener{
			public void keyTyped(KeyEvent e){}
			/**
			 * Control with key code 83 exports and with 79 imports (and then refreshes the equip
			 * lists). Key code 27 without Control saves and leaves, like the exit button.
			 */
			public void keyPressed(KeyEvent e){
				if(e.isControlDown()){
					if(e.getKeyCode() == 83){
						saveSkin();
					}else if(e.getKeyCode() == 79){
						openSkin();
						updateItems();
					}
				}else{
					if(e.getKeyCode() == 27){
						saveSkins();
					    exit.playSound(1029);
					    exit.performMethodAndWait("blink");
					    // The command string is built here, but exit makes its own from istitle;
					    // only the modifiers of this event reach it.
					    ActionEvent ae = new ActionEvent(33024,e.getModifiers(),chatbutton.isVisible() ? "skinexit" : "exit");
						exit(ae);
					}
				}
			}
			public void keyReleased(KeyEvent e){}
		}
		
		/**
		 * Refreshes every equip button with the current id and the owned choices. When a special
		 * skin is loaded, body, face, head and decoration get null lists so they cannot be
		 * changed; only the style stays selectable.
		 */
		void updateItems(){
			estyle.setItems(new UserItems.Item((byte)0,ui.style), items.getEquipableList(ui,0,true), null);
			ebody.setItems(new UserItems.Item((byte)3,ui.body), extraskin ? null : items.getItemListEditable(3,true), null);
			eface.setItems(new UserItems.Item((byte)2,ui.face), extraskin ? null : items.getItemListEditable(2,true), null);
			ehead.setItems(new UserItems.Item((byte)1,ui.head), extraskin ? null : items.getItemListEditable(1,true), null);
			edeco.setItems(new UserItems.Item((byte)4,ui.deco), extraskin ? null : items.getEquipableListEditable(ui,4,true), null);
			if(set.skineditequipaccsenabled)
				eaccs.setItems(new UserItems.Item((byte)5,ui.accs), items.getEquipableListEditable(ui,5,true), null);
			
			// Items whose time limit has passed are disabled on every button.
			ItemAdditionalData iaData = items.getItemAdditionalData();
			estyle.disableExpiredItem(iaData);
			ebody.disableExpiredItem(iaData);
			eface.disableExpiredItem(iaData);
			ehead.disableExpiredItem(iaData);
			edeco.disableExpiredItem(iaData);
			if(set.skineditequipaccsenabled)
				eaccs.disableExpiredItem(iaData);
		}

		
		/**
		 * Makes sel the active editor and deactivates the other two, which lets the tab drive the
		 * slider, focus and preview framing.
		 */
		void _sel(EditSelect sel){
			currentsel = sel;
			_sel(selbody,bodyedit.cnt,bodyedit.paint.canvas,bodyedit.paint.toolpanel,sel == selbody);
			_sel(selface,faceedit.cnt,faceedit.paint.canvas,faceedit.paint.toolpanel,sel == selface);
			_sel(selhead,headedit.cnt,headedit.paint.canvas,headedit.paint.toolpanel,sel == selhead);
			
		}
		
		/**
		 * Active: the selector is disabled and shown at frame 1, the editor shown and its canvas
		 * focused. The head in polygon mode (tab 1) focuses the polygon canvas instead. The tool
		 * color comes from the palette stored under key 40 in ClientSetting, and the slider shows
		 * this part's strength. Inactive reverses the selector and hides the editor.
		 */
		void _sel(EditSelect s, Container c, Component f, ImageEditor.ToolPanel toolpanel, boolean active){
			if(active)	{
				s.cnt.setEnabled(false);
				s.cnt.skipFrameTo(1);
				if(c != null) c.setVisible(true);
				if(f != null) f.requestFocus();
				if(s == selhead && headedit.select.getSelectedIndex() == 1)
					headedit.poledit.canvas.requestFocus();
				ClientSetting setting = ClientSetting.getSetting();
				ImageEditor.PaletteData data = (ImageEditor.PaletteData)setting.map.get(40);
				toolpanel.setColor(data.currentcolor);
				preview.previewctr.vcValue(s);
			}else{
				s.cnt.setEnabled(true);
				s.cnt.skipFrameTo(0);
				if(c != null)c.setVisible(false);
			}	
		}
		
		/**
		 * Button sources are handled first, then the equip buttons' "preview" (hover) and "select"
		 * commands, which carry the item as argument.
		 */
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			String cmd = e.getActionCommand();
			if(src == openskin){
				openSkin();
				updateItems();
			}else if(src == saveskin){
				saveSkin();
			}
				
			if(cmd == null)return;
			
			if(cmd.equals("preview")){
				partsPreview((UserItems.Item)e.getArgument(),0);
			}else if(cmd.equals("select")){
				partsSelect((UserItems.Item)e.getArgument(),0);
			}
		}

		/**
		 * Toggling the chat closes the popup, marks messages as read, flips showchat, shows or
		 * hides the panel and updates the button help text to the next action.
		 */
		public void mousePressed(MouseEvent e){
			Object src = e.getSource();
			
			if(src == chatbutton && toppanel != null){
				chatpop.cancelMethod();
				chatpop.performMethod("hide");
				chatbutton.cancelMethod();
				chatbutton.performMethod("messageChecked");
				showchat = !showchat;
				toppanel.performMethod(showchat?"showSkinChat":"hideSkinChat");
				toppanel.chat.setLogVisible(true);
				chatbutton.setHelpValue(set.getLocalText("$myroom.label.skinedit.chat."+(showchat?"off":"on")));
			}
		}

		/**
		 * Shows an item on a copy of ui, so hovering never changes the edited avatar. A null item
		 * puts the preview back on the edited avatar and keeps the current face layer. Runs under
		 * the paint lock so rendering never sees a half-built view.
		 */
		void partsPreview(UserItems.Item item, int sidx){
			synchronized(KWTManager.PAINT_LOCK){
				UserInfo copy = ui.clone();
				if(item == null){
					PlayerAvatorView pv = getAvatorView(copy);
					if(pv.setReference(view)){
						preview.setAvatorView(pv);
						preview.view.changeFace(faceedit.faceidx);
					} else {
						preview.setAvatorView(view);
					}
					return;
				}
				// With replace false a style preview does not end a special skin.
				_partsChange(item,copy,sidx,false);
				PlayerAvatorView pv = getAvatorView(copy);
				
				pv.replaceAvator();
				preview.setAvatorView(pv);
			}
		}
		
		/**
		 * Applies an item for real. Editors save into the cache under the old part ids before the
		 * ids change, so switching back restores those edits.
		 */
		void partsSelect(UserItems.Item item, int sidx){
			synchronized(KWTManager.PAINT_LOCK){
				if(item == null){
					preview.setAvatorView(view);
				}else{
					bodyedit.saveParts();
					faceedit.saveParts();
					headedit.saveParts();
					cache.save();
					// The head polygon selection is cleared on a head change, since its points
					// belong to the old head.
					if(item.kind == 1) headedit.poledit.clearSelection();
					
					// With replace true, picking a style ends a loaded special skin (see
					// _changeStyle).
					_partsChange(item, ui, sidx, true);
					updateItems();

					PlayerAvatorView pv = getAvatorView(ui);
					
					view = pv;
					PlayerAvatorView checkView = getAvatorView(ui);
					
					if(checkView.setReference(view)){
						preview.setAvatorView(checkView);
					} else {
						preview.setAvatorView(view);
					}
					
					bodyedit.updateImage();
					faceedit.updateImage();
					headedit.updateImage();
				}
			}
		}
		
		/**
		 * Item kind 0 changes the style and with it the default parts; kinds 1 to 5 set head,
		 * face, body, decoration and accessory ids. Other kinds are ignored.
		 */
		private void _partsChange(UserItems.Item item, UserInfo ui, int sidx, boolean replace){
			switch(item.kind){
			case 0:
				_changeStyle(item,ui,replace); break;
			case 5:
				ui.accs = (short)item.id; break;
			case 4:
				ui.deco = (short)item.id; break;
			case 3:
				ui.body = (short)item.id; break;
			case 2:
				ui.face = (short)item.id; break;
			case 1:
				ui.head = (short)item.id; break;
			}
		}

		private void _changeStyle(UserItems.Item item, UserInfo ui){
			_changeStyle(item,ui,false);
		}
		
		/**
		 * With a special skin and resetExtra, the creator data is cleared and the cached parts of
		 * the current ids wiped, before the ids change. The new style then gets the first owned
		 * head and the first equipable face and body, each 0 when none exists; decoration and
		 * accessory are removed.
		 */
		private void _changeStyle(
		   UserItems.Item item,
		   UserInfo ui,
		   boolean resetExtra
		){
			int sid = item.id;
			UserItems items = ud.items;
			if(extraskin && resetExtra){
				createlanguage = null;
				extraskin = false;
				createruid = 0;
				creatername = null;
				resetPartsAll();
			}
			// The style must be set first, since the equipable lists below depend on ui.style.
			ui.style = (short)sid;
			UserItems.Item[] list;
			list = items.getItemList(1,false);
			ui.head = (short)((list.length == 0)? 0 : list[0].id);
			list = items.getEquipableList(ui,2,false);
			ui.face = (short)((list.length == 0)? 0 : list[0].id);
			list = items.getEquipableList(ui,3,false);
			ui.body = (short)((list.length == 0)? 0 : list[0].id);
			ui.deco = 0;
			ui.accs = 0;
		}
		
		/**
		 * Clears the cached body, face and head edits of the parts currently in ui and drops the
		 * head polygon reset points.
		 */
		void resetPartsAll(){
			cache.setPartsSkin(1,ui.head,null);
			cache.setPartsSkin(2,ui.face,null);
			cache.setPartsSkin(3,ui.body,null);
			headedit.poledit.rsthpts = null;
		}
		
		/**
		 * Exports the edited skin. The creator is kept from an imported special skin, otherwise it
		 * is the current user.
		 */
		void saveSkin(){
			PlayerSkinCipherData pscd = new PlayerSkinCipherData();
			if(extraskin){
				pscd.createlanguage(createlanguage);
				pscd.createruid(createruid);
				pscd.creatername(creatername);
			} else {
				pscd.createlanguage(set.language);
				pscd.createruid(ui.useridhash);
				pscd.creatername(ui.name);
			}
			pscd.createdtime(System.currentTimeMillis());
			pscd.styleid(ui.style);
			bodyedit.setToPlayerSkinData(pscd);
			faceedit.setToPlayerSkinData(pscd);
			headedit.setToPlayerSkinData(pscd);
			pscd.decoid(ui.deco);
			
			try{	
				// Dialog options differ for special skins (0 vs 4); after show, dialog.check sets
				// the special flag for a user's own skin, while an already special skin always
				// stays special.
				AmpedFileDialog dialog = new AmpedFileDialog("EXPORT SKIN FILE",Resource.open("/"),
						(extraskin? 0 : 4),
						24);
				dialog.setResourceFilter(new ExtResourceFilter(new String[]{".skin2"}));
				dialog.setBranch(".skin2");
				dialog.show(cnt.getKWTManager());
				if(!extraskin)
				    pscd.extraskin(dialog.check);
				else
					pscd.extraskin(true);
				// Conversion runs before the path check, so a cancelled dialog discards the
				// result.
				byte[] b = PlayerSkinCipherData.convertPlayerSkinData(pscd);
				
				if(dialog.getSelectedDir() == null || dialog.getSelectedFile() == null)return;
				String path = dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile();
				File f = new File(path);
				FileOutputStream fos = new FileOutputStream(f);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ExternalizerOutputStream eos =new ExternalizerOutputStream(bos);
				// File layout: the externalized skin bytes, then the snapshot image bytes, their
				// length as an int, and the four bytes S, K, I, N at the end. openSkin reads back
				// only the first object.
				eos.writeObject(b);

				CharacterSnapshot css = new CharacterSnapshot(2,ui,pscd);
				css.perform(cnt.getKWTManager());
				byte[] jpg = css.toByteArray();
				eos.write(jpg,0,jpg.length);
				eos.writeInt(jpg.length);
				eos.writeByte('S');
				eos.writeByte('K');
				eos.writeByte('I');
				eos.writeByte('N');
				
				eos.close();
				} catch(IOException e){
					e.printStackTrace();
					boolean z = e instanceof FileNotFoundException;
					AmpedDialog.showErrorDialog(e.toString(), null, cnt.getKWTManager());
				}
			}
		


		/**
		 * Imports a .skin2 file. The editors first save into the cache so current work is not
		 * lost.
		 */
		void openSkin(){
			bodyedit.saveParts();
			faceedit.saveParts();
			headedit.saveParts();

			try{	
				AmpedFileDialog dialog = new AmpedFileDialog(
					"IMPORT SKIN FILE",Resource.open("/"),
					1,24
				);
				dialog.setResourceFilter(new ExtResourceFilter(new String[]{".skin2"}));
				dialog.show(cnt.getKWTManager());
				if(dialog.getSelectedDir() == null || dialog.getSelectedFile() == null)return;
				
				String path = dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile();
				File f = new File(path);
				FileInputStream fis = new FileInputStream(f);
				BufferedInputStream bis = new BufferedInputStream(fis);
				ExternalizerInputStream eis = new ExternalizerInputStream(bis);
				byte[] bytes;
				// Only the leading externalized byte array is read; the snapshot and trailer
				// written by saveSkin are not needed here.
				try{
					bytes = (byte[])eis.readObject();
				}finally{
					eis.close();
				}
				PlayerSkinData psd = (PlayerSkinData)RaldelinUtil.uncompress(bytes);
				PlayerSkinCipherData pscd = PlayerSkinCipherData.getPlayerSkinCipherData(psd); 
							
				int cuid = pscd.createruid();
				System.out.println("SKIN CREATER "+cuid+"   "+ui.useridhash);
				// A skin is accepted only if it is special, made by this user, or the client runs
				// in demo mode; otherwise an error dialog is shown and nothing changes.
				boolean exskin = pscd.extraskin();
				
				//特別スキンか、自分が作成者のスキンのみ読み込む
				if(!exskin && cuid != ui.useridhash && !GetAmped2.getAmped2().demo){
					AmpedDialog.showErrorDialog(set.getLocalText("$error.skin.defferentcreater"), null, cnt.getKWTManager() );
					return;
				}

				// An equipped accessory is removed through partsSelect with item 0 before the new
				// parts are applied.
				if(set.skineditequipaccsenabled && ui.accs != 0){
					partsSelect(new UserItems.Item((byte)5,0),0);
				}
				// Leaving a special skin wipes its cached parts, so its locked images do not stay
				// tied to the old ids.
				if(extraskin)resetPartsAll();

				// 現在スキンを置き換え
				
				// スタイル,頭,顔,体,デコ
				ui.style = (short)pscd.styleid();
				ui.head = (short)pscd.headid();
				ui.face = (short)pscd.faceid();
				ui.body = (short)pscd.bodyid();
				ui.deco = (short)pscd.decoid();
				
				// Both fix-ups must run: the first changes the ids in ui, the second swaps the
				// skin's images to match any replaced part.
				ui = setEditableAvatar(ui,ud.items);
				Object[] result = setEditableAvatar(pscd,ud.items);
				byte changeparts = 0;
				if(result[0] != null && result[0] instanceof PlayerSkinCipherData)pscd = (PlayerSkinCipherData)result[0];
				if(result[1] != null && result[1] instanceof Integer)changeparts = ((Integer)result[1]).byteValue();
				if(changeparts != 0) enterPopup(
						"$skin.confirm.avatarcancel.title",
						"$skin.confirm.avatarcancel.ex",null
				);
				// Imported skins never carry an accessory.
				ui.accs = 0;
				createlanguage = pscd.createlanguage();
				createruid = cuid;
				creatername = pscd.creatername();
				extraskin = exskin;
				// For a special skin the imported images and colors become the reset state, which
				// the editors and reset buttons use instead of the style defaults.
				if(extraskin){
					enterPopup(
							"$skin.confirm.extraskin.title",
							"$skin.confirm.extraskin.ex",
							new Object[]{creatername}
					);
					rstbimg = pscd.bodyimg;
					rstfimg = pscd.faceimg;
					rsthimg = pscd.headimg;
					bodycolor = pscd.bodycolor; 
					facecolor = pscd.facecolor;
					headcolor = pscd.headcolor;
					
				}
				
				// アバターdataを変更
				synchronized(KWTManager.PAINT_LOCK){
					// The existing view is given new data and the skin under the paint lock, then
					// every editor re-reads its textures from it.
					PlayerViewData pvd = new PlayerViewData();
					pvd.set(ui.head,ui.face,
							ui.body,ui.deco,/*accs*/(short)0, 0);
					view.setData(pvd,set.getStyle(ui.style).scale);

					view.setSkin(pscd);
					
					preview.setAvatorView(view);
					
					bodyedit.updateImage();
					faceedit.updateImage();
					headedit.updateImage();
					preview.previewctr.vcValue(topmenu.currentsel);
				}
			} catch(Exception e){
				if(e instanceof FileNotFoundException){
				}
				e.printStackTrace();
				AmpedDialog.showErrorDialog(e.toString(), null, cnt.getKWTManager());
			}
		}
	}
	
	/**
	 * Confirmation popup built from the "e:excon" panel of the editor layout; the "yes" button
	 * reports to the popup itself.
	 */
	class EnterPopup extends AmpedPopupWindow{
	    Container yes;

	    EnterPopup(ContainerData cd, Library lib){
	        super(cd,lib);
	        yes = (Container)findNamedComponent("yes",this);
	        yes.addActionListener(this);
	    }
	    
	    public void actionPerformed(ActionEvent e){
	        Object src = e.getSource();
	    }
	}

	/**
	 * Shows a notice whose title and text are looked up as localized keys; desc is filled by
	 * String.format with obj. The popup moves from the cursor position toward the screen center,
	 * clipped to the screen size.
	 */
	void enterPopup(String title, String desc, Object[] obj){
        KWTManager m = cnt.getKWTManager();
        
        srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/skinedit2.kwt");
        cnt.playSound(1029);        

        EnterPopup pp = new EnterPopup(srt.getLibrary().getPanel("e:excon"), srt.getLibrary());
        pp.oksound= 1004;
        
        Vector2D v0 = m.getCursorPos(new Vector2D());
        Vector2D v = LookAndFeel.getLAF().getSizeDimension();
        
        pp.setText("ppname",set.getLocalText(title));
        pp.setText("desc",String.format(set.getLocalText(desc),obj));
        pp.setMotion(
            v0,
            pp.clipPosition(new Vector2D((int)(0.5f*v.x),(int)(0.5f*v.y)),v)
        );
        pp.show(m);
	}
	
	/**
	 * スキンに限ったサフィックスフィルタ.
	 */
	class SkinFileFilter implements FilenameFilter{

		/**
		 * Only the exact endings ".skin2" and ".SKIN2" pass; a mixed case such as ".Skin2" is
		 * rejected.
		 */
		public boolean accept(File dir, String name) {
			if((name.endsWith(".skin2")) || (name.endsWith(".SKIN2"))){
				return true;
			}
			return false;
		}
	
	}
	
	/**
	 * One of the three editor tabs; pressing it makes its editor active.
	 */
	class EditSelect extends MouseAdaptor{
		Container cnt;
		
		void setContainer(Container c){
			cnt = c;
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			c.addMouseListener(this);
		}

		public void mousePressed(MouseEvent e){
			Object src = e.getSource();
			if(src == cnt){
				topmenu._sel(this);
				// The current view type is applied again so a close-up view frames the newly
				// chosen part.
				preview.setViewType(preview.viewtype);
			}
		}
	}

	/**
	 * Saves and reopens the cache on every 20th call; count then starts again from 0 and the
	 * five-minute deadline is renewed.
	 */
	void checkCount()
	{
		if(++count >= SAVECACHE_COUNT)
		{
			saveSkins();
			cache = new SkinEditorCache(ud.userid);
			count = 0;
			setTime();
		}
	}
	
	void setTime()
	{
		// Deadline = clock now + 300000 ms; with the clock at 1000 it is 301000.
		time = KWTManager.getClock().getTime() + SAVECACHE_TIME;
	}
	
	/**
	 * Called from PreviewCtr.updateFrame; once the deadline has passed it saves, reopens the cache
	 * and resets both the count and the deadline.
	 */
	void checkTime()
	{
		if(KWTManager.getClock().getTime() >= time)
		{
			saveSkins();
			cache = new SkinEditorCache(ud.userid);
			count = 0;
			setTime();
		}
	}
	
	/**
	 * Body texture editor; bodyid is the body the texture belongs to, and is read by the preview's
	 * vertex-color code.
	 */
	class BodyEdit implements ActionListener{
		Container cnt;
		ImageEditor paint;
		int bodyid;
		
		void setContainer(Container c){
			cnt = c;
			
			paint = new ImageEditor();
			paint.setContainer(_find("tool", c), _find("canvas", c), (TextFigure)Container.findNamedFigure("info",c));
			paint.setSkinEditScene(SkinEditScene.this);
			
			c.addActionListener(this);
		}
		
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			// The reset button with a special skin and a pending reset puts the strength back to
			// the imported body color (100 when none), applies it to the model and clears the
			// flag.
			if(src == paint.toolpanel.reset && extraskin && paint.toolpanel.conreset){
				if(bodycolor == null)
				    preview.previewctr.vc.ipow = 100;
				else
				    preview.previewctr.vc.ipow = bodycolor.pow;
				
				preview.previewctr.setbodyVC();
				preview.previewctr.vc.updateValues();
				paint.toolpanel.conreset = false;
			}
		}
		
		/**
		 * Writes {image, color} for bodyid into the cache. The color is stored only when the
		 * strength differs from 100, and the image only when edited or the skin is special. With
		 * both null the entry is removed. Example: strength 80 on an untouched image gives {null,
		 * color 80}.
		 */
		void saveParts(){
			PlayerSkinData.VertexColor c = null;
			if(preview.previewctr.bodypow != 100){
				  c = new PlayerSkinData.VertexColor();
				  c.pow = preview.previewctr.bodypow;
			}
			Object[] parts =  new Object[2];
			// 変更がなければ画像はnullにする
			parts[0] = (!paint.isOriginal() || extraskin) ? paint.getImage() : null;
			
			parts[1] = c;
			if(parts[0] == null && parts[1] == null)
				cache.setPartsSkin(3,bodyid,null);
			else
				cache.setPartsSkin(3,bodyid,parts);
		}
		
		/**
		 * Loads the body texture of view into the editor. The texture's image gets a new
		 * GLImageTexture that body, hands and body accessories share, so painting shows on all of
		 * them.
		 */
		void updateImage(){
			bodyid = view.getStyleBody().getID();
			// テクスチャーの差し替え
			StaticModel sm = (StaticModel)view.getBody().elementAt(0);
			Texture t = sm.getModel(0).getTextures()[0];
			GLImage gi = t.getGLImage();
			GLImage ogi;
			// The reset target is the special skin's imported body when present, else the style's
			// default body texture.
			if(extraskin && rstbimg != null){
				ogi = rstbimg;
			} else {
				ogi = view.getStyleBody().getTexImage();
			}
			t = new GLImageTexture(gi);
			sm.getModel(0).getTextures()[0] = t;

			//手にも同じテクスチャを設定しておく
			for(int l=0; l<5; l++){
				StaticModel hm = (StaticModel)view.getLHand(l);
				if(hm != null){
					hm.getModel(0).getTextures()[0] = t;
				}
				hm = (StaticModel)view.getRHand(l);
				if(hm != null){
					hm.getModel(0).getTextures()[0] = t;
				}
			}
			
			PlayerView.PartsView []accs = view.getParts();
			for(int l=0; l<accs.length; l++){
				if(accs[l].isBodyParts()){
					Hashtable ht = new Hashtable();
					accs[l].getModel().gatherTexures(ht);
					// Only the first texture gathered from each body-part accessory is swapped for
					// the shared one.
					if(!ht.isEmpty()){
						ht.put(ht.keys().nextElement(),t);
				    }
					accs[l].replaceTextures(ht);
				}
			}
			
			// UVs come from the body and the first hand model on each side.
			paint.setUVModel(new StaticModel[]{sm,(StaticModel)view.getLHand(0),(StaticModel)view.getRHand(0)});
			//setImage(テクスチャ,そのまま表示用の画像,リセット用画像)
			paint.setImage(t,gi,ogi);
			
			// The strength shown comes from the skin applied to view, or 100 when there is no
			// skin.
			PlayerSkinData.VertexColor c =
				view.getSkin() == null ? null : view.getSkin().bodycolor;
			preview.previewctr.vc.setColor(c,topmenu.selbody);
		}
		
		/**
		 * Fills the body fields of an export: the image only if edited or special, the color only
		 * if the strength is not 100 (else null).
		 */
		void setToPlayerSkinData(PlayerSkinCipherData psd){
			psd.bodyid(bodyid);
			if(!paint.isOriginal() || extraskin){
				psd.bodyimg = paint.getImage();
			}
			psd.bodycolor = preview.previewctr.vc.getColor(topmenu.selbody);
		}
	}

	
	// selface と顔画像選択の両方
	class FaceEdit implements ActionListener{
		/**
		 * Face texture editor over eight face layers, one FaceSelect each; faceidx is the active
		 * layer and currentface its selector.
		 */
		Container cnt;
		ImageEditor paint;

		int faceid;
		FaceSelect[] fs = new FaceSelect[8];
		int faceidx;
		FaceSelect currentface;
		
		void setContainer(Container c){
			cnt = c;
			
			// 設定
			paint = new ImageEditor();
			// The fourth argument makes the editor handle eight image buffers, one per layer.
			paint.setContainer(_find("tool", c), _find("canvas", c), (TextFigure)Container.findNamedFigure("info",c), 8);
			paint.setSkinEditScene(SkinEditScene.this);
			paint.setZoom(3);
			
			// 顔画像選択
			for(int l=0; l<8; l++){
				fs[l] = new FaceSelect();
				fs[l].setContainer(l, (Container)_find("fs"+l,c));
			}
			
			c.addActionListener(this);
		}
		
		/**
		 * Face counterpart of the body reset: restores the imported face color strength (or 100)
		 * and applies it to every face layer.
		 */
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == paint.toolpanel.reset && extraskin && paint.toolpanel.conreset){
				if(facecolor == null)
				    preview.previewctr.vc.ipow = 100;
				else
				    preview.previewctr.vc.ipow = facecolor.pow;
				
				preview.previewctr.setfaceVC();
				preview.previewctr.vc.updateValues();
				paint.toolpanel.conreset = false;
			}
		}
		
		/**
		 * Stores the open layer into its selector first, then writes each layer under the key "2"
		 * + faceid + "_" + layer index. Once any layer changed (or the skin is special), changed
		 * layers carry their image and others null; otherwise all images are null. A layer with
		 * neither image nor color has its entry removed.
		 */
		void saveParts(){
			if(currentface != null) currentface.store(paint);
			
			
			GLImage[] imgs = new GLImage[8];
			boolean changed = false;
			for(int l=0; l<8; l++){
				if(fs[l].img != fs[l].orgimg || extraskin){
					imgs[l] = fs[l].img;// changed, not null
					changed = true;
				}
			}
			
			PlayerSkinData.VertexColor c = null;
			if(preview.previewctr.facepow != 100){
				  c = new PlayerSkinData.VertexColor();
				  c.pow = preview.previewctr.facepow;
			}
			
			Object[] parts =  new Object[2];
			parts[1] = c;
			for(int l=0; l<8; l++){
				parts[0] = (changed)?imgs[l]:null;
				if(parts[0] == null && parts[1] == null){
					cache.setPartsSkin("2"+faceid+"_"+l,null);
				}else{
					cache.setPartsSkin("2"+faceid+"_"+l,parts);
				}
			}
		}
		
		/**
		 * Refreshes every face layer from view with a new registered texture, pairs each with its
		 * original model, then reopens layer faceidx as a first selection.
		 */
		void updateImage(){
			StyleData.Face f = view.getStyleFace();
			faceid = f.getID();
			KGLModel[] fm = f.getFaceModels();
			for(int l=0; l<8; l++){
				StaticModel sm = (StaticModel)view.getFace(l);
				if(sm != null){
					// テクスチャーの差し替え
					Texture t = sm.getModel(0).getTextures()[0];
					
					// Layers without a texture keep whatever their selector held before.
					if(t != null){
						GLImage gi = t.getGLImage();
						t = new GLImageTexture(gi);
						sm.getModel(0).getTextures()[0] = t;
						GLRegistry.register(t);
						fs[l].setModel((StaticModel)fm[l],sm,l);
					}
				}
			}
			// currentface is cleared so the stale layer is not stored into the new textures;
			// clearing clicked makes the next selection of each layer count as first.
			currentface = null;
			for(int i=0;i<8;i++)fs[i].clicked = false;
			fs[faceidx].setFaceIndex();
			PlayerSkinData.VertexColor c =
				view.getSkin() == null ? null : view.getSkin().facecolor;
			preview.previewctr.vc.setColor(c,topmenu.selface);
		}
		
		
		/**
		 * Saves edits of the layer being left before switching, since the editor holds only one
		 * image at a time; then points the editor and the preview at layer i.
		 */
		void setFaceIndex(int i, boolean first){
			if(currentface != null) currentface.store(paint);
			
			faceidx = i;
			currentface = fs[i];
			paint.setUVModel(new StaticModel[]{
				fs[i].sm
			});
			faceedit.paint.bufferSelect(i);
			paint.setImage(fs[i].imgfig.getTexture(), fs[i].img, fs[i].orgimg,first);
			
			preview.view.changeFace(i);
		}
		
		/**
		 * Like saveParts but fills an export: changed layers (or all for a special skin) carry
		 * images, the rest stay null.
		 */
		void setToPlayerSkinData(PlayerSkinCipherData psd){
			if(currentface != null) currentface.store(paint);
			
			psd.faceid(faceid);
			GLImage[] fi = new GLImage[8];
			for(int l=0; l<8; l++){
				if(fs[l].img != fs[l].orgimg || extraskin){
					fi[l] = fs[l].img;
				}
			}
			psd.faceimg = fi;
			psd.facecolor = preview.previewctr.vc.getColor(topmenu.selface);
		}
	}
	
	/**
	 * Thumbnail and state of one face layer: img is the current image and orgimg the reset target;
	 * a layer counts as changed when the two differ.
	 */
	class FaceSelect extends	MouseAdaptor {
		int idx;
		Container cnt;
		ImageFigure imgfig;
		StaticModel sm;
		GLImage img;
		GLImage orgimg;
		boolean clicked;
		
		void setContainer(int i, Container c){ 
			idx = i;
			cnt = c;
			imgfig = (ImageFigure)Container.findNamedFigure("img",c);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
			c.addMouseListener(this);
		}
		
		/**
		 * om is the style's original face model, m the avatar's live one. The reset target is the
		 * imported layer image for a special skin that has one, else om's texture image.
		 */
		void setModel(StaticModel om, StaticModel m,int i){
			sm = m;
			Texture t = sm.getModel(0).getTextures()[0];
			imgfig.setTexture(t);
			img = t.getGLImage();
			GLImage ogi;
			if(extraskin &&	rstfimg[i] != null){
				ogi = rstfimg[i];
			} else {
				ogi = om.getModel(0).getTextures()[0].getGLImage();
			}
			orgimg = ogi;
		}
		
		/**
		 * An untouched editor sets img back to orgimg, so saveParts sees the layer as unchanged.
		 */
		void store(ImageEditor p){
			if(p.isOriginal()) img = orgimg;
			else img = p.getImage();
		}
		
		public void mousePressed(MouseEvent e){
			setFaceIndex();
		}
		
		/**
		 * The first press after updateImage passes first = true to the editor; later presses pass
		 * false.
		 */
		public void setFaceIndex(){
			if(clicked){
				faceedit.setFaceIndex(idx,false);
			}else{
				faceedit.setFaceIndex(idx,true);
				clicked = true;
			}
		}
	}
	
	
	/**
	 * Head editor with a texture painter and a polygon editor on two tabs; headid 0 means no head,
	 * and then everything is hidden.
	 */
	class HeadEdit implements ActionListener{
		Container cnt;
		ImageEditor paint;
		PolygonEditor poledit;
		AmpedTab2 select;
		int headid;
		
		void setContainer(Container c){
			cnt = c;
			paint = new ImageEditor();
			paint.setContainer(_find("tool", c),_find("canvas", c), (TextFigure)Container.findNamedFigure("info",c));
			paint.setSkinEditScene(SkinEditScene.this);
			paint.setZoom(3);
			// The polygon editor edits the head's points; its reset points rsthpts come from the
			// special-skin cache in setUserData.
			poledit = new PolygonEditor(SkinEditScene.this);
			poledit.setContainer(_find("poledit", c), (TextFigure)Container.findNamedFigure("pinfo",c));
			poledit.setVisible(false);
			select = (AmpedTab2)_find("select",c);
			select.addActionListener(this);
			c.addActionListener(this);
		}
		
		/**
		 * Like the body version with a third element for polygon points. With headid 0 the image
		 * and points are always null, so only a non-default color can be stored for it.
		 */
		void saveParts(){
			PlayerSkinData.VertexColor c = null;
			if(preview.previewctr.headpow != 100){
				  c = new PlayerSkinData.VertexColor();
				  c.pow = preview.previewctr.headpow;
			}
			
			Object[] parts =  new Object[3];
			parts[0] = (headid == 0)?null:(!paint.isOriginal() || extraskin) ? paint.getImage() : null;
			parts[1] = c;
			parts[2] = (headid == 0)?null:((!poledit.isOriginal() || extraskin) ?  poledit.getPointArray() : null);
			if(parts[0] == null && parts[1] == null && parts[2] == null){
				cache.setPartsSkin(1,headid,null);
			}else{
				cache.setPartsSkin(1,headid,parts);
			}
		}
		
		/**
		 * Shows the tab chosen in select (0 texture, otherwise polygon) and loads the head texture
		 * with a fresh shared texture object.
		 */
		void updateImage(){
			headid = view.getStyleHead().getID();
			if(headid == 0){
				paint.setVisible(false);
				poledit.setVisible(false);
				select.setVisible(false);
				return;
			}
			
			select.setVisible(true);
			boolean poleMode = (select.getSelectedIndex() != 0);
			paint.setVisible(!poleMode);
			poledit.setVisible(poleMode);
			
			StaticModel sm = view.getHead();
			// The head can be absent from the view even with a head id; the editor is then left
			// unchanged.
			if(sm==null)return;
			Texture t = sm.getModel(0).getTextures()[0];
			GLImage gi = t.getGLImage();
			GLImage ogi;
			if(extraskin && rsthimg != null){
				ogi = rsthimg;
			} else {
				ogi = view.getStyleHead().getHeadModel().getStaticModels()[0].getModel(0).getTextures()[0].getGLImage();
			}
			t = new GLImageTexture(gi);
			sm.getModel(0).getTextures()[0] = t;
		
			paint.setUVModel(new StaticModel[]{sm});
			paint.setImage(t, gi, ogi);
			
			// The polygon editor needs the original model data; static, morph and skin models are
			// unpacked by type, and any other type throws a RuntimeException with the model in its
			// message.
			KGLModel orgm = set.getHead(headid).getHeadModel();
			ModelData orgmd;
			if(orgm instanceof StaticModel){
				orgmd = ((StaticModel)orgm).getModelData(0);
			}else if(orgm instanceof MorphModel){
				orgmd = ((MorphModel)orgm).getMorphData().asModelData();
				
			}else if(orgm instanceof SkinModel){
				orgmd = ((SkinModel)orgm).getSkinData().model;
				
			}else{
			throw new RuntimeException(""+orgm);
			}
			
			// Points from the applied skin are passed in, or null when the view has no skin.
			poledit.setKGL(
			    sm, orgmd,
			    view.getSkin() == null ? null :
			    view.getSkin().headpts
			);
			
			PlayerSkinData.VertexColor c =
				view.getSkin() == null ? null : view.getSkin().headcolor;
			preview.previewctr.vc.setColor(c,topmenu.selhead);
		}
		
		/**
		 * Fills the head fields of an export; image and points only for a real head that was
		 * edited, or for a special skin.
		 */
		void setToPlayerSkinData(PlayerSkinCipherData psd){
			psd.headid(headid);
			if(headid != 0 && (!paint.isOriginal() || extraskin)){
				psd.headimg = paint.getImage();
			}
			psd.headcolor = preview.previewctr.vc.getColor(topmenu.selhead);
			if(headid != 0 && (!poledit.isOriginal() || extraskin)){
				psd.headpts = poledit.getPointArray();
			}
		}
		
		/**
		 * "changetab" switches between painting and polygon editing, updates the info text and
		 * focuses the active canvas. Reset on either editor restores the imported head color
		 * strength (or 100).
		 */
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == select){
				if(e.getActionCommand().equals("changetab")){
					boolean poleMode;
					if(select.getSelectedIndex() == 0){
					  poleMode = false;
					  poledit.poltab = false;
					  paint.updateInfo();
					  paint.canvas.requestFocus();
					}else{
					  poleMode = true;
					  poledit.poltab = true;
					  poledit.updateInfo();
					  poledit.canvas.requestFocus();
					}
					paint.setVisible(!poleMode);
					poledit.setVisible(poleMode);
				}
			}else if(src == paint.toolpanel.reset && extraskin && paint.toolpanel.conreset){
				if(headcolor == null)
				    preview.previewctr.vc.ipow = 100;
				else
				    preview.previewctr.vc.ipow = headcolor.pow;
				
				preview.previewctr.setheadVC();
				preview.previewctr.vc.updateValues();
				paint.toolpanel.conreset = false;
			}else if(src == poledit.reset && extraskin && poledit.conreset){
				if(headcolor == null)
				    preview.previewctr.vc.ipow = 100;
				else
				    preview.previewctr.vc.ipow = headcolor.pow;
				
				preview.previewctr.setheadVC();
				preview.previewctr.vc.updateValues();
				poledit.conreset = false;
			}
		}
	}

	
	/**
	 * Vertex-color strength slider, 0 to 100; ipow is the value shown, and 100 means no color
	 * change.
	 */
	class VertexColor implements AdjustmentListener{
		Container cnt;
		Slider slider;
		TextFigure pow;
		int ipow=100;
		
		void setContainer(Container c){
			 cnt = c;
			 slider = (Slider)Container.findNamedComponent("slider",c);
			 pow = (TextFigure)Container.findNamedFigure("pow",c);
			 slider.setRange(0,100);
			 slider.addAdjustmentListener(this);
		}
		
		/**
		 * Stores c's pow (100 when null) as the strength of the part s selects, then redraws the
		 * slider and text from ipow.
		 */
		void setColor(PlayerSkinData.VertexColor c,EditSelect s){

			if(topmenu.selbody == s){
				preview.previewctr.bodypow =
					(c == null)? 100:c.pow;
			}else if(topmenu.selface == s){
				preview.previewctr.facepow =
					(c == null)? 100:c.pow;
			}else if(topmenu.selhead == s){
				preview.previewctr.headpow =
					(c == null)? 100:c.pow;
			}
			
			updateValues();
		}
		
		/**
		 * Returns null at strength 100, so unchanged parts export no color; any other value gives
		 * a new VertexColor with that pow.
		 */
		public  PlayerSkinData.VertexColor getColor(EditSelect s){
			
			PlayerSkinData.VertexColor c = null;
			if(s == topmenu.selbody){
				if(preview.previewctr.bodypow != 100){
			  	  c = new PlayerSkinData.VertexColor();
			  	  c.pow = preview.previewctr.bodypow;
				}
			}else if(s == topmenu.selface){
				if(preview.previewctr.facepow != 100){
				  c = new PlayerSkinData.VertexColor();
				  c.pow = preview.previewctr.facepow;
				}
			}else if(s == topmenu.selhead){
				if(preview.previewctr.headpow != 100){
				  c = new PlayerSkinData.VertexColor();
				  c.pow = preview.previewctr.headpow;
				}
			}
			return c;
		}
		
		void updateValues(){
			pow.setText(""+ipow);
			slider.setValue(ipow);
		}
		
		/**
		 * Updates ipow under the paint lock; PreviewCtr also listens to this slider and recolors
		 * the model.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e){
			if(e.getSource() == slider){
				synchronized(KWTManager.PAINT_LOCK){
	       			ipow = e.getValue();
	       			updateValues();
				}
			}
		}
	}
	


/**
 * Preview panel: a 3D canvas with the avatar, mouse rotation, panning and zoom, pose and action
 * playback, and view presets.
 */
class Preview extends Container{
	PlayerAvatorView view;
	KGLCanvas canvas;
	KGLScriptModel kgl;
	
	Vector3D pos = new Vector3D(0,0,0);
	/**
	 * baserot and rot start as a heading of 3.1415927 rad, a half turn; rot is the live
	 * orientation that dragging builds on.
	 */
	Quaternion baserot = Quaternion.getHPBQuaternion(3.1415927f,0,0,new Quaternion());
	Quaternion rot = Quaternion.getHPBQuaternion(3.1415927f,0,0,new Quaternion());

	Slider pose;// 動作についての設定
	/**
	 * Pose slider value; 5 is the start frame of the first pose.
	 */
	int ipose = 5;
	/**
	 * Current view type: TEXTURE, POLYGON or 2.
	 */
	int viewtype;
	/**
	 * Zoom factor changed by the mouse wheel.
	 */
	float scale = 1.0f;
	
	//プレビューエリア独自のコントローラー（アクション動作など）
	PreviewCtr previewctr;
	//向き設定のコントローラ
	PreviewDir previewdir;
	//フレーム数入力のフィールド
	FrameValue framevalue;
	Container ctrswitch;
	Container canvasswitch;
	Container topswitch;
	boolean change;
	
	/**
	 * Pan per pixel dragged; 100 px moves 0.42 units. Positions are clamped to ±0.8.
	 */
	private final static float mvspeed = 0.0042f;
	private final static float maxpos = 0.8f;
	private final static float minpos = -0.8f;
	private final static int paramid = 21;// canvas中のパラメータや定数と被らないもので。
	/**
	 * Last mouse position for drag deltas; pressed marks a drag so the following click is ignored.
	 */
	int oldx,oldy;
	boolean pressed;
	
	//モーションの定義と設定
	final int MOTION_BASE_START = 0;
	final int MOTION_BASE_END = 200;
	final int MOTION_POSE_START = 25;
	final int MOTION_POSE_END = 62;
	final int MOTION_EMO_1_START = 20;
	final int MOTION_EMO_1_END = 22;
	final int MOTION_EMO_2_START = 30;
	final int MOTION_EMO_2_END = 33;
	final int MOTION_EMO_3_START = 60;
	final int MOTION_EMO_3_END = 63;
	final int MOTION_EMO_4_START = 71;
	final int MOTION_EMO_4_END = 73;
	/**
	 * Start and end frames for each motion in slider order: base 0 to 200, pose 25 to 62, then
	 * four emotion ranges. sliderMax and changeMotion lay these ranges one after another on the
	 * pose slider.
	 */
	final int[] motnum ={MOTION_BASE_START,MOTION_BASE_END,
			MOTION_POSE_START,MOTION_POSE_END,

			MOTION_EMO_1_START,MOTION_EMO_1_END,
			MOTION_EMO_2_START,MOTION_EMO_2_END,
			MOTION_EMO_3_START,MOTION_EMO_3_END,
			MOTION_EMO_4_START,MOTION_EMO_4_END};
	/**
	 * Motion names per range, matched by index to the pairs in motnum.
	 */
	final String[] motion = {"base","pose",
			"emo1","emo1","emo1","emo1"};

	
	/**
	 * The canvas gets its own scene only when accessories are enabled. The slider range comes from
	 * sliderMax. The control switch starts showing with the controls hidden.
	 */
	void setContainer(Container c){
		canvas = (KGLCanvas)_find("preview",c);
		if(set.skineditequipaccsenabled)canvas.setScene(new Scene(100,80));
		kgl = canvas.getKGL();
		kgl.pos.set(pos);
		kgl.rot.set(rot);
		kgl.scale.set(1.0f,1.0f,1.0f);
		kgl.updateMatrix();
		
		canvas.addMouseListener(this);
		
		canvas.setCursor(KWTManager.getLibrary().getCursor("hand"));
		
		previewctr = new PreviewCtr();
		previewctr.setContainer(_find("previewctr",c), sliderMax());
		cnt.add(previewctr);
		
		previewdir = new PreviewDir();
		previewdir.setContainer(_find("previewdir",c));
		
		ctrswitch = previewdir._find("ctrswitch");
		ctrswitch.addMouseListener(this);
		canvasswitch = previewdir._find("canvasswitch");
		canvasswitch.addMouseListener(this);
		topswitch = previewdir._find("topswitch");
		topswitch.addMouseListener(this);
		
		ctrswitch.setVisible(true);
		canvasswitch.setVisible(false);
		topswitch.setVisible(false);
		previewctr.ctr.setVisible(false);
		previewdir.vi.setVisible(false);
		
		// change true lets mouseEntered toggle the controls; FrameValue clears it while its number
		// field is open.
		change = true;
	}

	
	/**
	 * Shows v on the canvas with edges, fits it and restarts the frame at ipose, then applies the
	 * current view type again so the mask and framing match.
	 */
	void setAvatorView(PlayerAvatorView v){
		// Mode -1 is set on every view when accessory editing is enabled.
		if(set.skineditequipaccsenabled)v.accsVisibleMode(-1);
		view = v;
		view.setEdge(true);
		canvas.setKGL(v,/*clone*/false);
		canvas.fit(new Rect3D(0, 0.6f, 0, 0.6f, 0.6f, 0.6f));
		kgl.pivot = new Vector3D(0,-0.5f,0);
		view.startAnimation(ipose,ipose,1.0f,/*loop*/false);
		setViewType(viewtype);
	}
	
	/**
	 * TEXTURE shows the whole avatar. POLYGON frames the selected part: body with mask 1|2|16,
	 * head with 4, face with 8. Type 2 shows mask 4|8|32 framed on the head. Runs under the paint
	 * lock and ends by updating the matrix and repainting.
	 */
	void setViewType(int t){
		synchronized(KWTManager.PAINT_LOCK){
			viewtype = t;		
			switch(t){
			case TEXTURE:
			{
				view.setVisibleMask(-1);
				canvas.fit(new Rect3D(0, 0.6f, 0, 0.6f, 0.6f, 0.6f));
				kgl.pivot = new Vector3D(0,-0.5f,0);
			}break;
			case POLYGON:
			{
				if(topmenu.currentsel == topmenu.selbody){
					view.setVisibleMask(1 | 2 | 16);
					canvas.fit(new Rect3D(0, 0.38f, 0, 0.6f, 0.5f, 0.6f));
					kgl.pivot = new Vector3D(0,-0.4f,0);
				}else if(topmenu.currentsel == topmenu.selhead){
					view.setVisibleMask(4);
					canvas.fit(new Rect3D(0, 0.9f, 0, 0.4f, 0.4f, 0.4f));
					kgl.pivot = new Vector3D(0,-0.87f,0);
				}else if(topmenu.currentsel == topmenu.selface){
					view.setVisibleMask(8);
					canvas.fit(new Rect3D(0, 0.9f, 0, 0.4f, 0.4f, 0.4f));
					kgl.pivot = new Vector3D(0,-0.87f,0);
				}
			}break;
			case 2:
			{
				view.setVisibleMask(4 | 8 | 32);
				canvas.fit(new Rect3D(0, 0.9f, 0, 0.4f, 0.4f, 0.4f));
				kgl.pivot = new Vector3D(0,-0.87f,0);
			}break;
			}
			kgl.updateMatrix();
			cnt.repaint();
		}
	}
	
	PlayerAvatorView getAvatorView(){
		return view;
	}
	

	public void  mousePressed(MouseEvent e){
		Object src = e.getSource();
		// A press anywhere except the frame field closes its input and may toggle the controls;
		// only presses on the canvas start a drag.
		if(src != previewctr.fv){
			previewctr.fv.hideInput();
			ctrVisible(e);
		}
		if(e.getSource() != canvas)return;
		oldx = e.getX();
		oldy = e.getY();
	}
	/**
	 * With modifier 0x80 the drag pans through canvas parameter 21. Otherwise it rotates: -dy*0.02
	 * rad about X and -dx*0.02 rad about Y, so 10 px turns 0.2 rad.
	 */
	public void mouseDragged(MouseEvent e){
		if(e.getSource() != canvas)return;
		
		int dx = e.getX() - oldx;
		int dy = e.getY() - oldy;
		if((e.getModifiers() & 0x80) != 0){
			// 平行移動
			canvas.setParam(
				paramid,
				new float[]{
					KMath.clamp(kgl.pos.x + dx*mvspeed, minpos, maxpos),
					KMath.clamp(kgl.pos.y - dy*mvspeed, minpos, maxpos),
					0.0f
				}
			);
		}else{
			// 回転
			Quaternion qx = Quaternion.getRotateQuaternion(-dy*0.02f,new Vector3D(1,0,0));
			Quaternion qy = Quaternion.getRotateQuaternion(-dx*0.02f,new Vector3D(0,1,0));
			Quaternion q = rot;
			// The Y and X rotations are combined and applied to rot in place, then rot is
			// normalized so rounding does not build up over many drags.
			qy.synthesize(qx);
			qy.synthesize(q,q);
			q.normalize();
			kgl.rot.set(rot);
		}
		kgl.updateMatrix();
		oldx = e.getX();
		oldy = e.getY();
		cnt.repaint();
		// Marks a drag so mouseClicked ignores the release of this gesture.
		pressed = true;
	}
	
	public void mouseReleased(MouseEvent e){
		pressed = false;
	}
	
	public void mouseClicked(MouseEvent e){
		if(!pressed){
			// Only without a drag: a double click with modifier 0x40 restores the selected preset
			// angle, and with 0x80 resets the pan to the origin.
			if((e.getModifiers() & 0x40)!= 0 && e.getClickCount() >= 2){
				previewdir.setView(previewdir.rotpreset[previewdir.vi.getSelectedIndex()]);
			}else if((e.getModifiers() & 0x80) != 0 && e.getClickCount() >= 2){
				canvas.setParam(
					paramid,
					new float[]{
						0,
						0,
						0
					}
				);
				
			}
		}
	}
	
	public void mouseWheelMoved(MouseEvent e){
		if(e.getSource() != canvas)return;
		// Each wheel step changes the zoom by 0.1 within 0.1 to 1.5; from 1.0, three steps give
		// 1.3 and more stop at 1.5.
		scale = KMath.clamp(scale + e.getWheelRotation()*0.1f, 0.1f, 1.5f);
		kgl.scale.set(scale,scale,scale);
		kgl.updateMatrix();
		cnt.repaint();
	}

	/**
	 * Hover toggling is off while the frame number field is open.
	 */
	public void mouseEntered(MouseEvent e){
		if(change)ctrVisible(e);
	}
	
	/**
	 * ctrswitch opens the controls and direction combo; canvasswitch or topswitch closes them
	 * again.
	 */
	void ctrVisible(MouseEvent e){
		
		if(e.getSource() == ctrswitch){
			ctrswitch.setVisible(false);
			canvasswitch.setVisible(true);
			topswitch.setVisible(true);
			previewctr.ctr.setVisible(true);
			previewdir.vi.setVisible(true);
		}
		if(e.getSource() == canvasswitch || e.getSource() == topswitch){
			ctrswitch.setVisible(true);
			canvasswitch.setVisible(false);
			topswitch.setVisible(false);
			previewctr.ctr.setVisible(false);
			previewdir.vi.setVisible(false);

		}
	}
	
	class PreviewDir extends Container{
		//方向に関する情報を画面に反映
		ComboBox vi;
		/**
		 * One preset per combo entry in the same order: front, back, left, right, top, under.
		 */
		Quaternion[ ] rotpreset = {
		        Quaternion.getHPBQuaternion(3.1415927f,0,0,new Quaternion()),
		        Quaternion.getHPBQuaternion(0,0,-6.2831855f,new Quaternion()),
		        Quaternion.getHPBQuaternion(-1.5707964f,0,0,new Quaternion()),
				Quaternion.getHPBQuaternion(1.5707964f,0,0,new Quaternion()),
				Quaternion.getHPBQuaternion(0,-1.5707964f,0,new Quaternion()),
				Quaternion.getHPBQuaternion(0,1.5707964f,0,new Quaternion()),};
		
		
		void setContainer(Container c){
			vi = (ComboBox)_find("comboview");
			vi.addActionListener(this);
			vi.addItem(set.getLocalText("$skin.label.view.front"));
			vi.addItem(set.getLocalText("$skin.label.view.back"));
			vi.addItem(set.getLocalText("$skin.label.view.left"));
			vi.addItem(set.getLocalText("$skin.label.view.right"));
			vi.addItem(set.getLocalText("$skin.label.view.top"));
			vi.addItem(set.getLocalText("$skin.label.view.under"));
			vi.setHelpValue("$skin.ex.prev.view");
		}
		Container _find(String s){
			return (Container)Container.findNamedComponent(s, cnt);
		}
		
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == vi){
				synchronized(KWTManager.PAINT_LOCK){
					setView(rotpreset[vi.getSelectedIndex()]);
				}
			}
		}
		/**
		 * Sets baserot, the canvas rotation and rot together, so the next drag starts from the
		 * preset.
		 */
		public void setView(Quaternion q){
			baserot.set(q);
			kgl.rot.set(q);
			rot.set(q);
			kgl.updateMatrix();
			cnt.repaint();		
		}
	}
	
	/**
	 * Slider maximum = sum of (end - start + 1) over all ranges, minus 1: 201+38+3+4+4+3 = 253,
	 * minus 1 = 252, so the slider runs 0 to 252.
	 */
	int sliderMax(){
		int sm = -1;
			for(int i = 0;i<motnum.length/2;i++){
			sm +=motnum[2*i+1]-motnum[2*i]+1;
		}
			return sm;
	}
	
	/**
	 * Maps a slider value to a frame in its motion and selects that motion. Range 0 covers 0 to
	 * 200 as is; each later range starts after the previous end. For example 201 gives pose frame
	 * 25, 238 gives 62 and 239 gives emotion frame 20. Values past the last range return 0 without
	 * changing the motion.
	 */
	int changeMotion(int i){
		
		int start=motnum[0];
		int end = motnum[1];
		int rmot = i;
		
		for(int m = 0;m<motnum.length/2;m++){
			if(m != 0){
				start = end;
				end += ((motnum[2*m+1]-motnum[2*m])+1);
				rmot = i-start+motnum[2*m]-1;
			
				if(start<i && i <=end){
					view.setBodyMotion(motion[m]);
					return rmot;
				}
			} else {
				
				if(start<=i && i <=end){
					view.setBodyMotion(motion[m]);
					return rmot;
				}
			}
		}
		return 0;
	}
	
	/**
	 * Controls under the preview: pose slider, action playback, view type checkboxes, frame input
	 * and the vertex-color slider, plus the stored strengths of body, face and head.
	 */
	class  PreviewCtr extends Container implements AdjustmentListener{
		/**
		 * Upper limit in milliseconds for one action played by playAction.
		 */
		static final int EMOTION_MAXTIME = 10000;
		Container ctr,play;
		
		ComboBox action,vi;
		
		AmpedCheckbox2 view1;
		AmpedCheckbox2 view2;
		AmpedCheckbox2 view3;
	
		TextFigure frame;
		//フレーム入力のフィールド
		FrameValue fv;
		
		VertexColor vc;
		
		/**
		 * Strength per part, 0 to 100, where 100 is unchanged; the editors' saveParts read these.
		 */
		int bodypow,facepow,headpow;
		
		boolean ctrstate = false;
		

		/**
		 * Emotion ids in action combo order, filled in setUserData.
		 */
		int[] act;
		
		
		void setContainer(Container c, int sm){
			
			ctr = c;
			
			CheckboxGroup g = new CheckboxGroup();
			// スライダー
			pose = (Slider)Container.findNamedComponent("pose",c);
			pose.addAdjustmentListener(this);
			// sm is sliderMax(), so every slider value maps to a frame in changeMotion.
			pose.setRange(0,sm);
			pose.setValue(ipose);
			
			// アクション再生
			play = (Container)Container.findNamedComponent("play",c);
			play.addActionListener(this);
			play.setHelpValue("$skin.ex.action.play");
			
			// ビューの選択
			view1 = (AmpedCheckbox2)Container.findNamedComponent("view1",c);
			view1.addActionListener(this);
			view2 = (AmpedCheckbox2)Container.findNamedComponent("view2",c);
			view2.addActionListener(this);
			view3 = (AmpedCheckbox2)Container.findNamedComponent("view3",c);
			view3.addActionListener(this);
			
			
			// Grouped so only one view type is checked; view1 (whole avatar) is checked at start.
			view1.setCheckboxGroup(g);
			view2.setCheckboxGroup(g);
			view3.setCheckboxGroup(g);
			
			view1.setSelected(true);
			
			view1.setHelpValue("$skin.ex.prev.all");
			view2.setHelpValue("$skin.ex.prev.parts");
			view3.setHelpValue("$skin.ex.prev.head");

			action = (ComboBox)Container.findNamedComponent("action",c);
			action.setHelpValue("$skin.ex.action.sel");
		
			frame = (TextFigure)Container.findNamedFigure("frame",c);
			frame.setText(""+ipose);
			
			//フレーム入力のフィールドを設定する。
			fv = new FrameValue();
			fv.setContainer((Container)Container.findNamedComponent("fcnt",c),sliderMax());
			fv.cnt.setHelpValue("$skin.ex.action.posefield");
			
			vc = new VertexColor();
			vc.setContainer((Container)Container.findNamedComponent("vc",c));
			// This controller also listens to the strength slider, so moving it recolors the
			// selected part.
			vc.slider.addAdjustmentListener(this);
			vc.cnt.setHelpValue("$skin.ex.vertexcolor");
			vc.cnt.setHelpOffset(((Container)vc.cnt).bnd.w / 2,10);

			c.addMouseListener(this);
		}
		
		/**
		 * Shows the stored strength of the part s selects; a selector that matches none leaves the
		 * slider unchanged.
		 */
		void vcValue(EditSelect s){
			if(s == topmenu.selbody){
				vc.slider.setValue(bodypow);
				vc.pow.setText(""+bodypow);
			}else if(s == topmenu.selface){
				vc.slider.setValue(facepow);
				vc.pow.setText(""+facepow);
			}else if(s== topmenu.selhead){
				vc.slider.setValue(headpow);
				vc.pow.setText(""+headpow);
			}
		}
		
		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();
			if(src == play){
				play.performMethod("blink");
				// The id is taken from act at the selected index plus one.
				playAction(act[action.getSelectedIndex()+1]);
			}else if(src == view1){
				setViewType(TEXTURE);
			}else if(src == view2){
				setViewType(POLYGON);
			}else if(src == view3){
				setViewType(2);
			}
		}

		/**
		 * Starts the emotion script on the canvas under the paint lock, then checks every 100 ms
		 * with the lock released so rendering goes on. It stops once no frame runs or after 10000
		 * ms (about 100 checks), then endAcrion returns the pose.
		 */
		void playAction(int i){
			int time;
			int sleeptime;
			synchronized(KWTManager.PAINT_LOCK){
				EmotionData emo = set.getEmotion(i);
				ScriptModelData smd = emo.getScriptModelData();
				KScript s = smd.getScript();
			    KMethod m = s.getKClass().getKMethod(emo.scp);
			    System.out.println(s+" "+m);
			    ((KGLScript)s).setKGL(kgl);
			    kgl.startScript(s,m,/*effectid*/0);
				time = EMOTION_MAXTIME;
				sleeptime = 100;
			}
				
			// スクリプトの終了を待つ
			while(true){
				// The lock is held only for the check, not the sleep, so painting never waits on
				// this loop.
				synchronized(KWTManager.PAINT_LOCK){
					if(kgl.getRunningKFrame() == null){
						endAcrion();
						return;
					}
					if(time <= 0){
						kgl.stopScript();
						kgl.finishAllConnections();
						endAcrion();
						return;
					}
				}
				try{
					Thread.sleep(sleeptime);
				} catch(Exception ex){}
				time -= sleeptime;
			}
		}

		
		
		// フェーズのリセット
		void endAcrion(){
			// Returns to the pose chosen on the slider and resets face and hands to index 0, which
			// an action may have changed, fading in over 0.1.
			int formerFrame = changeMotion(pose.getValue());
			// ビューを直す
			view.changeFace(0);
			view.changeHand(0,0);
			kgl.fadeinAnimation(formerFrame,
			    formerFrame, 1, /*loop*/false,
			    0.1f);
			cnt.repaint();
		}

		/**
		 * Recolors the body, hand models 0 to 5 and body-part accessories from their original
		 * colors scaled by ipow. This is skipped when the view reports a changed body; bodypow is
		 * still updated.
		 */
		public void setbodyVC(){
			StyleData.Body b0 = set.getBody(bodyedit.bodyid);
			StaticModel orgbody = (StaticModel)b0.getBodyModel().elementAt(0);
			StaticModel[] orglh = b0.getLHandModels();
			StaticModel[] orgrh = b0.getRHandModels();
			
			if(!view.isChangedBody()){
				StaticModel bodySm = (StaticModel)view.getBody().elementAt(0);
				bodySm.getModel(0).setColor(
					PlayerView.getNewColorArray(orgbody.getModel(0).getColor(),vc.ipow,-1)
				);
				// A hand is recolored only when both the live model and an original at that index
				// exist.
				for(int l=0; l<6; l++){
					if(view.getLHand(l) != null && l < orglh.length && orglh[l] != null){
						StaticModel lhSm = (StaticModel)view.getLHand(l);
						lhSm.getModel(0).setColor(
							PlayerView.getNewColorArray(orglh[l].getModel(0).getColor(),vc.ipow,-1)
						);
					}
				}
				for(int l=0; l<6; l++){
					if(view.getRHand(l) != null && l < orgrh.length && orgrh[l] != null){
						StaticModel rhSm = (StaticModel)view.getRHand(l);
						rhSm.getModel(0).setColor(
							PlayerView.getNewColorArray(orgrh[l].getModel(0).getColor(),vc.ipow,-1)
						);
					}
				}
				PlayerView.PartsView []accs = view.getParts();
				for(int l=0; l<accs.length; l++){
					if(accs[l].isBodyParts()){
						StaticModel[] sm = accs[l].getStaticModels();
						StaticModel[] orgsm = accs[l].data.getModel().getStaticModels();
						if(sm.length > 0 && orgsm.length > 0){
							sm[0].getModel(0).setColor(
								PlayerView.getNewColorArray(orgsm[0].getModel(0).getColor(),vc.ipow,-1)
							);
						}
					}
				}
			}
			bodypow = vc.ipow;
		}

		/**
		 * Recolors each face layer from its original model color at strength ipow, unless the view
		 * reports a changed face; facepow is always updated.
		 */
		public void setfaceVC(){
			//顔
			StyleData.Face f0 = set.getFace(faceedit.faceid);
			KGLModel[] orgface = f0.getFaceModels();
			if(!view.isChangedFace()){
				for(int l=0; l<faceedit.fs.length && l<orgface.length; l++){
					if(orgface[l] == null || faceedit.fs[l].sm == null)continue;
					faceedit.fs[l].sm.getModel(0).setColor(
					    PlayerView.getNewColorArray(((StaticModel)orgface[l]).getModel(0).getColor(),vc.ipow,-1)
					);
				}
			}
			facepow = vc.ipow;
		}
		
		public void setheadVC(){
			//頭
			if(headedit.headid == 0)return;
			// With no head the method returns early; headpow is updated only when the view has a
			// head model.
			StyleData.Head h0 = set.getHead(headedit.headid);
			StaticModel orghead = h0.getHeadModel().getStaticModels()[0];
			if(view.getHead()!=null){
				if(!view.isChangedHead()){
					view.getHead().getModel(0).setColor(
						PlayerView.getNewColorArray(orghead.getModel(0).getColor(),vc.ipow,-1)
					);
				}
				headpow = vc.ipow;
			}
		}
		
		/**
		 * The pose slider selects a frame and motion via changeMotion, and the strength slider
		 * recolors whichever part is being edited.
		 */
		public void adjustmentValueChanged(AdjustmentEvent e){
			if(e.getSource() == pose){
				synchronized(KWTManager.PAINT_LOCK){
					ipose = changeMotion(pose.getValue());
					fv.v.setText(""+pose.getValue());
					kgl.startAnimation(ipose,ipose,1,/*loop*/false);
					cnt.repaint();
				}
			}
			if(e.getSource() == vc.slider ){
				synchronized(KWTManager.PAINT_LOCK){
					if(topmenu.currentsel == topmenu.selbody){
					setbodyVC();
					}else if(topmenu.currentsel == topmenu.selface){
						setfaceVC();
					}else if(topmenu.currentsel == topmenu.selhead){
						setheadVC();
					}
				}
			}
			
		}
		
		/**
		 * Each frame update of this controller also checks the autosave deadline.
		 */
		public void updateFrame(){
			checkTime();
		}
	}// Ctr
	
	/**
	 * Clickable frame number under the pose slider; clicking opens a number field and Enter (key
	 * code 10) applies it.
	 */
	class FrameValue extends MouseAdaptor implements KeyListener{
		Container cnt;
		NumberCounter num;
		TextFigure v;
		PreviewCtr ctr;
		SkinEditScene ses;
		
		boolean clicked = false;
		
		void setContainer(Container c, int max){
			cnt = c;
			num = new NumberCounter();
			num.setContainer(c,max);
			
			v = (TextFigure)Container.findNamedFigure("v",c);
			v.setText(""+ipose);
			c.addMouseListener(this);
			c.addKeyListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}

		/**
		 * Opens the field once, with hover toggling off and the slider value preset, at most 3
		 * characters.
		 */
		public void showInput(){
			
			if(clicked) return;
			clicked = true;
				
			change = false;
			num.setValue(pose.getValue());
			if(num.getTextArea() == null)System.out.println("ImageEditor getTextArea()==null ....");
			num.getTextArea().requestFocus();
			num.getTextArea().setDefStr("0");
			num.getTextArea().setCursorIndex(1);
			num.getTextArea().setMaxLen(3);
			num.cnt.skipFrameTo(1);
		}

		/**
		 * Applies the typed frame: the motion, the slider and the display are updated, then focus
		 * goes back to the active editor's canvas.
		 */
		public void hideInput(){
			if(!clicked) return;	
				clicked = false;

				change = true;
				ipose = changeMotion(num.val);
				// Pads to three characters: 7 shows as "  7", 45 as " 45", 150 as "150".
				v.setText(((num.val >= 100)?"":(num.val >= 10)?" ":"  ") + num.val);
				cnt.skipFrameTo(0);
				cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
				kgl.startAnimation(ipose,ipose,1,/*loop*/false);
				pose.setValue(num.val);
				cnt.repaint();
				
				if(topmenu.currentsel == topmenu.selbody){

					bodyedit.paint.canvas.requestFocus();
				} else if(topmenu.currentsel == topmenu.selface){
					faceedit.paint.canvas.requestFocus();
				}else if(topmenu.currentsel == topmenu.selhead){
					if(headedit.select.getSelectedIndex() == 0)
					  headedit.paint.canvas.requestFocus();
					else
					  headedit.poledit.canvas.requestFocus();
				}

			
		}							
		
		
		public void mouseClicked(MouseEvent e){
			showInput();
		}

		public void keyTyped(KeyEvent e){}

		public void keyPressed(KeyEvent e){}
		
		public void keyReleased(KeyEvent e){
			switch(e.getKeyCode()){
			case 10:{
				hideInput();
			}break;
			}
		}
	}

}




/**
 * Root container of the scene; marks the face-layer selectors and the Uv and Grid toggles of the
 * three tool panels as controller targets.
 */
private class SkinEditContainer extends Container{
	
	public SkinEditContainer(){
		super();
	}
	
	/**
	 * Returns true only for the eight face-layer selectors and the six Uv and Grid toggle
	 * containers; every other child gives false.
	 */
	public boolean isControllerTarget(Component child){
		
		// 特例
		for(int i = 0; i < faceedit.fs.length; i++){
			if(child == faceedit.fs[i].cnt) return true;
		}
		
		// 返す対象の決定
		if(child == bodyedit.paint.toolpanel.Uv.cnt) return true;
		if(child == bodyedit.paint.toolpanel.Grid.cnt) return true;
		if(child == headedit.paint.toolpanel.Uv.cnt) return true;
		if(child == headedit.paint.toolpanel.Grid.cnt) return true;
		if(child == faceedit.paint.toolpanel.Uv.cnt) return true;
		if(child == faceedit.paint.toolpanel.Grid.cnt) return true;
		return false;
	}
}

}
