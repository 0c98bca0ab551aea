/*
 * Builds a character-editing panel: a column of read-only rows showing the id and name chosen for
 * each part type, and a tabbed picker whose lists are filled from GameSetting arrays. Picking or
 * removing an entry goes through setPartsData or removeParts. These update the shared
 * ToolPlayerData and the matching row, and save to the PropertyManager when saving is requested.
 * updateParts then turns that data into a UserInfo and applies it to the PlayerViewModel. A
 * numeric type id ties each part together: the row, the picker panel and both switch statements
 * use the same number for it. setPropertyManager and setStagePlayerModel must be called before
 * initPartsData, which restores the saved ids and then rebuilds the model.
 */
package tool.action;

import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.AmpedItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.RankData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedFileDialog;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.KGLScriptModel;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.Resource;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.PropertyManager;

import tool.ELabel;

/**
 * Acts as the action listener for its own header button and checkbox. The Parts rows and the
 * nested picker panels call back into its setPartsData and removeParts, so all edits meet in one
 * place.
 */
public class ToolCharaEditPanel 
	extends Container 
	implements ActionListener,ItemListener,ToolCharaPartsConstants
{
	/**
	 * Read by the preview getters below but never assigned in this class, so whoever owns the
	 * panel must set it before calling them.
	 */
	public ToolCharaEditPreview preview;
	/**
	 * One display row per part type. Each row's first constructor argument is the type id that
	 * setPartsData, removeParts and the picker panels use for the same part.
	 */
	private Parts style;
	private Parts head;
	private Parts face;
	private Parts body;
	private Parts accessory;
	private Parts skill1;
	private Parts skill2;
	private Parts skill3;
	private Parts item;
	private Parts deco;
	private Parts sprank;
	private Parts skin;
	
	private DrawingFigure bgbackfigure;
	private Rectangle backrect;
	private CharaActionEditor.RootPanel root;
	private BasicTextField log;
	private CharaPartsPanel partspanel;
	private PropertyManager pr;
	private FlatButton reloadbutton;
	
	/**
	 * True when the panel runs in window mode. Then the header label, the reload button and the
	 * background are skipped, and choices made in the picker are not saved. updateParts takes the
	 * window-mode path, and a weapon cannot be removed.
	 */
	private boolean windowmode;
	
	/**
	 * Null until setStagePlayerModel is called. updateParts returns early while it is null;
	 * updatePlayerData needs it set.
	 */
	private PlayerViewModel playermodel;
	/**
	 * The current selection. setPartsData and removeParts edit it in place, setNPCData replaces
	 * it, and getSettingPlayerData hands out this same object.
	 */
	private ToolPlayerData playerdata = new ToolPlayerData();
	/**
	 * Created only when a StageConnector is given. Toggling it switches debug drawing on the stage
	 * canvas.
	 */
	BasicCheckbox checkcollisiondisp;
	private StageConnector con;
	
	/**
	 * Lays out the header, the part rows and the picker. Rows are 24 units apart, except between
	 * the skill rows, which are 22 apart so the three skills read as one group. For example, style
	 * sits at y 26, skill1 at 194, skill2 at 216, skill3 at 238 and rank at 286.
	 */
	ToolCharaEditPanel(CharaActionEditor.RootPanel _root, boolean _windowmode, StageConnector con_){	
		root = _root;
		windowmode = _windowmode;
		if(!windowmode) {

        	ELabel label = new ELabel("キャラクター編集");
        	label.setColor(new KWTColor(255,255,255));
        	label.setRect(8,2,60, 20);
        	add(label);
        	
        	reloadbutton = new FlatButton("再読み込み");
        	reloadbutton.setRect(100,2,65,20);
        	reloadbutton.addActionListener(this);
        	add(reloadbutton);
        }
	   	con = con_;
	   	if(con_!=null) {
	    	checkcollisiondisp = new BasicCheckbox("collision disp");
	    	checkcollisiondisp.setRect(170,2,100, 20);
	    	checkcollisiondisp.setSelected(true);
	    	checkcollisiondisp.addActionListener(this);
	    	add(checkcollisiondisp);
	   	}

	    float y = 26;
	    style  	  = new Parts( 0, "style_id", "スタイル"   , 8, y);y+=24;
	    skin      = new Parts(12, "skin_id",   "スキン"     , 8, y);y+=24;
	    head      = new Parts( 3, "head_id",   "頭"     , 8, y);y+=24;
	    face      = new Parts( 1, "face_id",   "顔"     , 8, y);y+=24;
	    body      = new Parts( 2, "body_id",   "体"     , 8, y);y+=24;
	    deco      = new Parts( 9, "decoration_id", "かざり" , 8, y);y+=24;
	    accessory = new Parts( 4, "accessory_id", "アクセサリ" , 8, y);y+=24;
	    skill1 	  = new Parts( 5, "skill1_id", "スキル"    , 8, y);y+=22;
	    // Skill rows 2 and 3 pass a null label, so Parts adds no label and they sit under the
	    // single skill label above them.
	    skill2    = new Parts( 6, "skill2_id", null    , 8, y);y+=22;
	    skill3    = new Parts(10, "skill3_id", null    , 8, y);y+=24;
	    item      = new Parts( 7, "item_id",   "武器"    , 8, y);y+=24;
	    sprank    = new Parts(11, "sprank_id",   "ランク"    , 8, y);y+=24;
        
        bgbackfigure = new DrawingFigure();
	    // The background is 288 tall; updateLayout keeps that height and only follows the panel
	    // width.
	    backrect = new Rectangle(0,0,640,288,2);
	    bgbackfigure.setDrawingObject(backrect);
	    bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
	    bgbackfigure.setFill(CosmicStyle.gray2fill);

        partspanel = new CharaPartsPanel();
        // Its width is the root panel's width less 580. updateLayout later moves it to x 263 and
        // sets its height to 258.
        partspanel.setRect(243,10, root.bnd.w-580, 238);
        partspanel.addActionListener(this);
        add(partspanel);
	}
	/**
	 * Rebuilds every picker list from the current GameSetting. It does not touch the rows, the
	 * player data or the saved ids.
	 */
	public void initData() {
		partspanel.initPartsData();
	}
	public void updateLayout() {
        partspanel.setRect(263,10, root.bnd.w-580, 258);
	    backrect.set(0,0,bnd.w,288,2);
	    bgbackfigure.setDrawingObject(backrect);
	}
	public void paint(KWTGraphics g) {
		// Only panel mode draws the background, and it paints first so the children sit on top of
		// it.
		if(!windowmode) 
		    bgbackfigure.paint(g);
		super.paint(g);
	}
	
	/**
	 * Installing a model immediately pushes the current selection onto it: first the group, then
	 * the parts.
	 */
	public void setStagePlayerModel(PlayerViewModel p) {
		this.playermodel = p;
    	updatePlayerData();
    	updateParts();
	}
	public void startAnimetion(float startFrame, float endFrame, float speed, boolean loop) {
	}
	public void setLog(BasicTextField log) {
		this.log = log;
	}
	public void setPropertyManager(PropertyManager pr) {
		this.pr = pr;
	}

	public void setPreviewVisible(boolean visible) {
		preview.setVisible(visible);
	}
	public KGLScriptModel getPreviewScriptModel() {
		return preview.getKGLScriptModel();
	}
	public Quaternion getPreviewRotate() {
		return preview.getRotate(); 
	}
	public Vector3D getPreviewTranslate() {
		return preview.getTranslate();
	}
	public float getPreviewScale() {
		return preview.getScale();
	}
	//####################################################################
	// データ
	//####################################################################
	public void initPartsData() {
		// The array positions fix the pr_id indexes below. They match the type ids for style
		// through skill2 (0 to 6) but not after that: skill3 is index 7 here, while its type id is
		// 10.
		String[] key = {"style_id","face_id","body_id","head_id","accessory_id","skill1_id","skill2_id","skill3_id","item_id","decoration_id","sprank_id","skin_id"};
		int[] pr_id = new int[key.length];
		GameSetting setting = GameSetting.getSetting();
		for(int i=0;i<key.length;i++) {
			Object o = pr.get(key[i]);
			if(o!=null) {
				try {
					pr_id[i] = Integer.parseInt(o.toString());
				}catch(NumberFormatException ex) {
					pr_id[i] = -1;
				}
			}else {
				pr_id[i]=-1;
			}
		}
		// Rows are filled with the two-argument set, which never saves, so restoring does not
		// rewrite the property file.
		if(valid(pr_id[0],setting.style)) {
			playerdata.setStyleName(setting.style[pr_id[0]].name);
			playerdata.setStyleID(pr_id[0]);
			style.set(pr_id[0],playerdata.getStyleName());	
		}
		if(valid(pr_id[1],setting.face)) {
			playerdata.setFaceName(setting.face[pr_id[1]].name);
			playerdata.setFaceID(pr_id[1]);
			face.set(pr_id[1],playerdata.getFaceName());
		}
		if(valid(pr_id[2],setting.body)) {
			playerdata.setBodyName(setting.body[pr_id[2]].name);
			playerdata.setBodyID(pr_id[2]);
			body.set(pr_id[2],playerdata.getBodyName());		
		}
		if(valid(pr_id[3],setting.head)) {
			playerdata.setHeadName(setting.head[pr_id[3]].name);
			playerdata.setHeadID(pr_id[3]);
			head.set(pr_id[3],playerdata.getHeadName());				}
		if(valid(pr_id[4],setting.accs)) {
			playerdata.setAccessoryName(setting.accs[pr_id[4]].name);
			playerdata.setAccessoryID(pr_id[4]);
			accessory.set(pr_id[4],playerdata.getAccessoryName());		}
		if(valid(pr_id[5],setting.skill)) {
			playerdata.setSkillName(0,setting.skill[pr_id[5]].name);
			playerdata.setSkillID(0,pr_id[5]);
			skill1.set(pr_id[5],playerdata.getSkillName(0));		}
		if(valid(pr_id[6],setting.skill)) {
			playerdata.setSkillName(1,setting.skill[pr_id[6]].name);
			playerdata.setSkillID(1,pr_id[6]);
			skill2.set(pr_id[6],playerdata.getSkillName(1));		}
		if(valid(pr_id[7],setting.skill)) {
			playerdata.setSkillName(2,setting.skill[pr_id[7]].name);
			playerdata.setSkillID(2,pr_id[7]);
			skill3.set(pr_id[7],playerdata.getSkillName(2));		}
		if(valid(pr_id[8],setting.weapon)) {
			playerdata.setItemName(setting.weapon[pr_id[8]].name);
			playerdata.setItemID(pr_id[8]);
			item.set(pr_id[8],playerdata.getItemName());		}
		if(valid(pr_id[9],setting.deco)) {
			playerdata.setDecorationName(setting.deco[pr_id[9]].name);
			playerdata.setDecorationID(pr_id[9]);
			deco.set(pr_id[9],playerdata.getDecorationName());		}
		// Ranks are checked against the rank table held inside setting.rank, not against a
		// top-level array.
		if(valid(pr_id[10],setting.rank.rank)) {
			playerdata.setSpecialRankName(setting.rank.rank[pr_id[10]].name);
			playerdata.setSpecialRankID(pr_id[10]);
			sprank.set(pr_id[10],playerdata.getSpecialRankName());		
		}
		// The skin is not restored from its saved id. Any value other than exactly 0, including -1
		// for a missing key, resets the skin to id 0 with an empty name and, in panel mode, saves
		// 0 back. For example, a saved skin_id of 1 becomes 0.
		if(pr_id[11]!=0) {
			setPartsData(12,0,"",!windowmode);
		}
		updatePlayerData();
    	updateParts();
	}
	/**
	 * Accepts an id only when it indexes the array and that entry is not null. For example, -1, or
	 * 5 in a five-element array, is rejected.
	 */
	private boolean valid(int id, AmpedItem[] items) {
		if(id<0 || id>=items.length || items[id]==null)return false;
		return true;
	}
	//####################################################################
	// モデルの更新
	//####################################################################
	public void updatePlayerData() {
		playermodel.setGroup(playerdata.getGroup());
	}
	/**
	 * Copies every chosen id into a fresh UserInfo and sends it to the model for the current mode.
	 * Most ids are narrowed to short, so an id of 40000 would arrive as -25536. The special rank
	 * and the skin are assigned without a cast. The style level is fixed at 3.
	 */
	public void updateParts() {
		if(playermodel==null)return;
		UserInfo info = new UserInfo();
		info.style = (short)playerdata.getStyleID();
		info.head  = (short)playerdata.getHeadID();
		info.face  = (short)playerdata.getFaceID();
		info.body  = (short)playerdata.getBodyID();
		info.weapon= (short)playerdata.getItemID();
		info.accs  = (short)playerdata.getAccessoryID();
		info.skill1= (short)playerdata.getSkillID(0);
		info.skill2= (short)playerdata.getSkillID(1);
		info.skill3= (short)playerdata.getSkillID(2);
		info.deco  = (short)playerdata.getDecorationID();
		info.specialrank = playerdata.getSpecialRankID();
		info.skin  = playerdata.getSkinID();
	    info.stylelv=3;
		if(windowmode) {
			updateWindowModeModel(info);
		}else {
			updatePanelModeModel(info);
		}
	}
	private void updateWindowModeModel(UserInfo info) {
	}
	// テストデータ（実際使うときはいらないデータ。）
	private UserData ud = UserData.getTest(); 
	/**
	 * Holds the paint lock so that painting does not run while the model's parts are swapped. A GL
	 * task is queued to register the model's script model, and then the user info is applied. Any
	 * exception from setUserInfo is reported in the log field and printed, and the method
	 * continues.
	 */
	private void updatePanelModeModel(UserInfo info) {
		// WindowModeではないとき
        synchronized(KWTManager.PAINT_LOCK) {
			GLRegistry.registerProc(new GLRunnable(){public void run(GLGraphics g){
				playermodel.getScriptModel().register(g);
			}});
			try {
				playermodel.setUserInfo(info, ud.items, false);
			}catch(Exception e) {
				log.setText("Error : Resource or conf設定を確認してください");
				e.printStackTrace();
			}
			// Id 0 means no accessory, which is what removeParts stores, so nothing is sent to the
			// script panel in that case.
			if(info.accs>0)setAccessoryDataToScriptPanel(info.accs);
       }		
	}
	/**
	 * Looks up the accessory by id in GameSetting, hands it to the root's script panel and has
	 * that panel refresh from it.
	 */
	private void setAccessoryDataToScriptPanel(int accs_no) {
		AccessoryData accsdata = GameSetting.getSetting().getAccs(accs_no);
		this.root.getScriptPanel().setAccessoryData(accsdata);
		this.root.getScriptPanel().updateAccessoryData();
	}
    //####################################################################
	// セット
	//####################################################################
    private void setPartsData(ToolIconListData data, int type_id, boolean save) {
		// Applies an entry picked in a list. The id and icon name go into playerdata and the
		// matching row, the row saves them when save is true, and the model is rebuilt. An unknown
		// type id, such as 8, returns before updateParts, so nothing changes.
		switch(type_id) {
		case 0  :
			playerdata.setStyleID(data.getID());
			playerdata.setStyleName(data.getIconName());
			style.set(data.getID(), data.getIconName(),save);
			break;
		case 1 :
			playerdata.setFaceID(data.getID());
			playerdata.setFaceName(data.getIconName());
			face.set(data.getID(), data.getIconName(),save);
			break;
    	case 2   :
			playerdata.setBodyID(data.getID());
			playerdata.setBodyName(data.getIconName());
			body.set(data.getID(), data.getIconName(),save);				
    		break;
    	case 3   :		
			playerdata.setHeadID(data.getID());
			playerdata.setHeadName(data.getIconName());
			head.set(data.getID(), data.getIconName(),save);
			break;
    	case 4 :		
			playerdata.setAccessoryID(data.getID());
			playerdata.setAccessoryName(data.getIconName());
			accessory.set(data.getID(), data.getIconName(),save);
			break;
    	case 5 :		
			playerdata.setSkillID(0,data.getID());
			playerdata.setSkillName(0,data.getIconName());
			skill1.set(data.getID(), data.getIconName(),save);
			break;
    	case 6 :		
			playerdata.setSkillID(1,data.getID());
			playerdata.setSkillName(1,data.getIconName());
			skill2.set(data.getID(), data.getIconName(),save);
			break;
    	case 10 :		
			playerdata.setSkillID(2,data.getID());
			playerdata.setSkillName(2,data.getIconName());
			skill3.set(data.getID(), data.getIconName(),save);
			break;
    	case 7  :		
			playerdata.setItemID(data.getID());
			playerdata.setItemName(data.getIconName());
			item.set(data.getID(), data.getIconName(),save);
			break;
    	case 9 :		
			playerdata.setDecorationID(data.getID());
			playerdata.setDecorationName(data.getIconName());
			deco.set(data.getID(), data.getIconName(),save);
			break;
    	case 11 :		
			playerdata.setSpecialRankID(data.getID());
			playerdata.setSpecialRankName(data.getIconName());
			sprank.set(data.getID(), data.getIconName(),save);
			break;
    	case 12 :		
			playerdata.setSkinID(data.getID());
			playerdata.setSkinName(data.getIconName());
			skin.set(data.getID(), data.getIconName(),save);
			break;
    	default : return;
    	}
    	updateParts();
	}
    /**
     * Same mapping as the list version, but from a raw id and name and without updateParts. A
     * caller can therefore set several parts and rebuild once, as openSkin does; initPartsData
     * also rebuilds itself after calling it.
     */
    private void setPartsData(int type_id, int id, String name, boolean save) {
		switch(type_id) {
		case 0  :
			playerdata.setStyleID(id);
			playerdata.setStyleName(name);
			style.set(id, name,save);
			break;
		case 1 :
			playerdata.setFaceID(id);
			playerdata.setFaceName(name);
			face.set(id, name,save);
			break;
    	case 2   :
			playerdata.setBodyID(id);
			playerdata.setBodyName(name);
			body.set(id,name, save);				
    		break;
    	case 3   :		
			playerdata.setHeadID(id);
			playerdata.setHeadName(name);
			head.set(id, name, save);
			break;
    	case 4 :		
			playerdata.setAccessoryID(id);
			playerdata.setAccessoryName(name);
			accessory.set(id, name, save);
			break;
    	case 5 :		
			playerdata.setSkillID(0,id);
			playerdata.setSkillName(0,name);
			skill1.set(id,name, save);
			break;
    	case 6 :		
			playerdata.setSkillID(1,id);
			playerdata.setSkillName(1,name);
			skill2.set(id,name, save);
			break;
    	case 10 :		
			playerdata.setSkillID(2,id);
			playerdata.setSkillName(2,name);
			skill3.set(id,name, save);
			break;
    	case 7  :		
			playerdata.setItemID(id);
			playerdata.setItemName(name);
			item.set(id, name, save);
			break;
    	case 9 :		
			playerdata.setDecorationID(id);
			playerdata.setDecorationName(name);
			deco.set(id, name, save);
			break;
    	case 11 :		
			playerdata.setSpecialRankID(id);
			playerdata.setSpecialRankName(name);
			sprank.set(id, name, save);
			break;
    	case 12 :		
			playerdata.setSkinID(id);
			playerdata.setSkinName(name);
			skin.set(id, name, save);
			break;
    	default : return;
    	}
	}
	/**
	 * Sets one part back to id 0 with an empty name. The row's clear writes 0 to the property
	 * manager whenever one is set, in either mode. Style, face and body cannot be removed: their
	 * cases change nothing but still rebuild the model.
	 */
	private void removeParts(int type_id) {
		switch(type_id) {
    	case 2   :
    		break;
    	case 3   :		
			playerdata.setHeadID(0);
			playerdata.setHeadName("");
			head.clear();
			break;
    	case 4 :		
			playerdata.setAccessoryID(0);
			playerdata.setAccessoryName("");
			accessory.clear();
			break;
    	case 5 :		
			playerdata.setSkillID(0,0);
			playerdata.setSkillName(0,"");
			skill1.clear();
			break;
    	case 6 :		
			playerdata.setSkillID(1,0);
			playerdata.setSkillName(1,"");
			skill2.clear();
			break;
    	case 7  :		
    		// In window mode the weapon stays equipped, and the method returns without a rebuild.
    		if(windowmode)return;
			playerdata.setItemID(0);
			playerdata.setItemName("");
			item.clear();
			break;
    	case 9 :		
			playerdata.setDecorationID(0);
			playerdata.setDecorationName("");
			deco.clear();
			break;
    	case 10 :		
			playerdata.setSkillID(2,0);
			playerdata.setSkillName(2,"");
			skill3.clear();
			break;
    	case 11 :		
			playerdata.setSpecialRankID(0);
			playerdata.setSpecialRankName("");
			sprank.clear();
			break;
    	case 0 :		
    		break;
    	case 1 :		
    		break;
    	case 12 :		
			playerdata.setSkinID(0);
			playerdata.setSkinName("");
			skin.clear();
			break;
    	default : return;
    	}
    	updateParts();
	}
	
    /**
     * Returns the live object, not a copy, so changes the caller makes show up in the next
     * updateParts.
     */
    public ToolPlayerData getSettingPlayerData() {
    	return playerdata;
    }
	/**
	 * Shows an NPC's data in the rows without saving and adopts it as the current selection. Only
	 * the style, head, face, body, weapon, decoration and skin rows are refreshed; the accessory,
	 * skill and rank rows keep their old text. The model is not rebuilt here.
	 */
	public void setNPCData(ToolPlayerData d) {
		style.set(d.getStyleID(),d.getStyleName());
		head.set(d.getHeadID(), d.getHeadName());
		face.set(d.getFaceID(), d.getFaceName());
		body.set(d.getBodyID(), d.getBodyName());
		item.set(d.getItemID(), d.getItemName());
		deco.set(d.getDecorationID(), d.getDecorationName());
		skin.set(d.getSkinID(), d.getSkinName());
		playerdata = d;
	}
    
	//####################################################################
	// パーツ群
	//####################################################################
    class CharaPartsPanel 
    	extends Container
    	implements ToolCharaPartsConstants
    {
    	/**
    	 * One list panel per part type. Only the panel whose tab is pressed is visible, and all of
    	 * them are kept in panelList for switching and reloading.
    	 */
    	public StylePanel stylepanel;
    	public HeadPanel  headpanel;
    	public FacePanel  facepanel;
    	public BodyPanel  bodypanel;
    	public AccessoryPanel accessorypanel;
    	public SkillPanel skillpanel;
    	public ItemPanel  itempanel;
    	public DecorationPanel decopanel;
    	public SpecialRankPanel sprankpanel;
    	public SkinPanel skinpanel;
    	private ToggleButton styleTab;
    	private ToggleButton headTab;
    	private ToggleButton faceTab;
    	private ToggleButton bodyTab;
    	
    	private ToggleButton accessoryTab;
    	private ToggleButton skillTab;
    	private ToggleButton itemTab;
    	private ToggleButton decoTab;
    	private ToggleButton sprankTab;
    	private ToggleButton skinTab;
    	private DrawingFigure panelbgbackfigure;
    	private Rectangle panelbackrect;
    	private ArrayList panelList;

    	
    	/**
    	 * Initialised before the constructor body runs, so the sub-panels built there can already
    	 * read the setting arrays. initPartsData fetches it again.
    	 */
    	private GameSetting gamesetting = GameSetting.getSetting();
    	
    	/**
    	 * Builds ten tabs in one CheckboxGroup, so only one is pressed at a time. They are laid
    	 * out as a row of six and a row of four, each 68 by 25; for example, the weapon tab sits
    	 * at (0, 25). The style tab and panel start visible and the rest hidden, so the first
    	 * screen matches the pressed tab.
    	 */
    	public CharaPartsPanel() {	
    		
        	float w = 68f;
        	float h = 25f;
        	CheckboxGroup lg = new CheckboxGroup();
        	
        	styleTab = new ToggleButton("スタイル", lg);
        	styleTab.addActionListener(this);
        	styleTab.setRect(0*w,0*h,w,25);
        	styleTab.setSelected(true);
        	add(styleTab);
        	
        	headTab = new ToggleButton("頭", lg);
        	headTab.addActionListener(this);
        	headTab.setRect(1*w,0*h,w,h);
        	add(headTab);
        	
        	faceTab = new ToggleButton("顔", lg);
        	faceTab.addActionListener(this);
        	faceTab.setRect(2*w,0*h,w,h);
        	add(faceTab);
        	
        	bodyTab = new ToggleButton("体", lg);
        	bodyTab.addActionListener(this);
        	bodyTab.setRect(3*w,0*h,w,h);
        	add(bodyTab);
        	
        	accessoryTab = new ToggleButton("アクセサリ", lg);
        	accessoryTab.addActionListener(this);
        	accessoryTab.setRect(4*w,0*h,w,h);
        	add(accessoryTab);
        	
        	skillTab = new ToggleButton("スキル", lg);
        	skillTab.addActionListener(this);
        	skillTab.setRect(5*w,0*h,w,h);
        	add(skillTab);
        	
        	itemTab = new ToggleButton("武器", lg);
        	itemTab.addActionListener(this);
        	itemTab.setRect(0*w,1*h,w,h);
        	add(itemTab);
        	
        	decoTab = new ToggleButton("かざり", lg);
        	decoTab.addActionListener(this);
        	decoTab.setRect(1*w,1*h,w,h);
        	add(decoTab);

        	sprankTab = new ToggleButton("ランク", lg);
        	sprankTab.addActionListener(this);
        	sprankTab.setRect(2*w,1*h,w,h);
        	add(sprankTab);

        	skinTab = new ToggleButton("スキン", lg);
        	skinTab.addActionListener(this);
        	skinTab.setRect(3*w,1*h,w,h);
        	add(skinTab);
        	
        	
    		panelList = new ArrayList();
    		
    		stylepanel = new StylePanel();
    		panelList.add(stylepanel);
    		add(stylepanel);

    		
    		headpanel = new HeadPanel();
    		headpanel.setVisible(false);
    		panelList.add(headpanel);
    		add(headpanel);
    		
    		facepanel = new FacePanel();
    		facepanel.setVisible(false);
    		panelList.add(facepanel);
    		add(facepanel);

    		
    		bodypanel = new BodyPanel();
    		bodypanel.setVisible(false);
    		panelList.add(bodypanel);
    		add(bodypanel);
    		
    		accessorypanel = new AccessoryPanel();
    		accessorypanel.setVisible(false);
    		panelList.add(accessorypanel);
    		add(accessorypanel);

    		skillpanel = new SkillPanel();
    		skillpanel.setVisible(false);
    		panelList.add(skillpanel);
    		add(skillpanel);
    		
    		itempanel = new ItemPanel();
    		itempanel.setVisible(false);
    		panelList.add(itempanel);
    		add(itempanel);
    		
    		decopanel = new DecorationPanel();
    		decopanel.setVisible(false);
    		panelList.add(decopanel);
    		add(decopanel);

    		sprankpanel = new SpecialRankPanel();
    		sprankpanel.setVisible(false);
    		panelList.add(sprankpanel);
    		add(sprankpanel);

    		skinpanel = new SkinPanel();
    		skinpanel.setVisible(false);
    		panelList.add(skinpanel);
    		add(skinpanel);
    		
        	panelbgbackfigure = new DrawingFigure();
    	    // bnd is read before this panel has been given its rectangle; updateLayout replaces
    	    // this one with one based on the panel's actual size.
    	    panelbackrect = new Rectangle(0,30,bnd.w,bnd.h,2);
    	    panelbgbackfigure.setDrawingObject(panelbackrect);
    	    panelbgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4,1));
    	    panelbgbackfigure.setFill(CosmicStyle.gray2fill);

    	}
    	/**
    	 * Every sub-panel gets the same rectangle, starting 50 units down below the two tab rows.
    	 * They stack, and visibility alone decides which one shows.
    	 */
    	public void updateLayout() {
    		stylepanel.setRect(  0,50,bnd.w,bnd.h-20);
    		headpanel. setRect(  0,50,bnd.w,bnd.h-20);
    		facepanel. setRect(  0,50,bnd.w,bnd.h-20);
    		bodypanel. setRect(  0,50,bnd.w,bnd.h-20);
    		accessorypanel.setRect(  0,50,bnd.w,bnd.h-20);
    		skillpanel.setRect(  0,50,bnd.w,bnd.h-20);
    		itempanel. setRect(  0,50,bnd.w,bnd.h-20);
    		decopanel. setRect(  0,50,bnd.w,bnd.h-20);
    		sprankpanel.setRect( 0,50,bnd.w,bnd.h-20);
    		skinpanel.setRect( 0,50,bnd.w,bnd.h-20);
    	    panelbackrect.setRect(0,50,bnd.w-12,bnd.h-40);
    	    panelbgbackfigure.setDrawingObject(panelbackrect);
    		super.updateLayout();
    	}
    	public void paint(KWTGraphics g) {
    	    panelbgbackfigure.paint(g);
    	    super.paint(g);
    	}
    	/**
    	 * Looks up a display name through the panel for the given type. Skill types 5, 6 and 10
    	 * and any unknown type return null. So does an id that is absent from that panel's list as
    	 * it is currently filtered.
    	 */
    	public String getListItemName(int id,int type){
    		switch(type) {
    		case 0  :return stylepanel.getPartsName(id);
    		case 3   :return headpanel.getPartsName(id);
    		case 1   :return facepanel.getPartsName(id);
    		case 2   :return bodypanel.getPartsName(id);	
    		case 4   :return accessorypanel.getPartsName(id);	
    		case 7   :return itempanel.getPartsName(id);	
    		case 9   :return decopanel.getPartsName(id);
    		case 11 :return sprankpanel.getPartsName(id);
    		case 12   :return skinpanel.getPartsName(id);
    		}
    		return null;
    	}

		/**
		 * Each tab selects its own panel; events from other sources change nothing here.
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if(o==styleTab){
				this.setSelectedPanel(stylepanel);
				
			}else if(o==headTab){
				this.setSelectedPanel(headpanel);
				
			}else if(o==faceTab) {
				this.setSelectedPanel(facepanel);
				
			}else if(o==bodyTab) {
				this.setSelectedPanel(bodypanel);

			}else if(o==accessoryTab) {
				this.setSelectedPanel(accessorypanel);
				
			}else if(o==skillTab) {
				this.setSelectedPanel(skillpanel);
			
			}else if(o==itemTab) {
				this.setSelectedPanel(itempanel);
			
			}else if(o==decoTab) {
				this.setSelectedPanel(decopanel);
					    		
			}else if(o==sprankTab) {
				this.setSelectedPanel(sprankpanel);

			}else if(o==skinTab) {
				this.setSelectedPanel(skinpanel);
				
			}

		}
		/**
		 * Shows the given panel and hides every other one, comparing them with equals.
		 */
		private void setSelectedPanel(PartsPanel selected) {
		    for(int i=0; i<panelList.size(); i++){
		        PartsPanel panel = (PartsPanel)panelList.get(i);
		        if(panel.equals(selected)){
		            panel.setVisible(true);
		            
		        }else{
		            panel.setVisible(false);
		        }
		    }	
		}
		
	    /**
	     * Refetches GameSetting first so the lists reflect the current setting, then has each
	     * panel clear and refill its own list.
	     */
	    public void initPartsData() {
	    	gamesetting = GameSetting.getSetting();
	    	for(int i=0; i<panelList.size(); i++){
		        PartsPanel panel = (PartsPanel)panelList.get(i);
		        panel.initPartsData();
	    	}
	    }
    	//####################################################################
    	// スタイル
    	//####################################################################
	    private class StylePanel extends PartsPanel{
	    	
	    	/**
	    	 * Sets its type id before filling the list. The panel's set and delete actions pass
	    	 * that id to setPartsData and removeParts.
	    	 */
	    	StylePanel(){
	    		super();
	    		this.panel_id  = 0;
	    		initPartsData();
	    	}
	    	/**
	    	 * Adds one entry per non-null style, with the array index as its id. Gaps are skipped
	    	 * rather than renumbered: if style[1] is null, the list shows ids 0, 2, 3 and so on.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.style.length; i++ ){
	    			if(gamesetting.style[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.style[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }
    	//####################################################################
    	// 頭
    	//####################################################################
	    private class HeadPanel extends PartsPanel{
	    	
	    	HeadPanel(){
	    		super();
	    		this.panel_id  = 3;
	    		initPartsData();
	    	}
	    	/**
	    	 * Same pattern over the head array: the index is the id and null entries are skipped.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.head.length; i++ ){
	    			if(gamesetting.head[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.head[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }

	    //####################################################################
    	// 顔
    	//####################################################################
	    private class FacePanel extends PartsPanel{
	    	
	    	FacePanel(){
	    		super();
	    		this.panel_id  = 1;
	    		initPartsData();
	    	}
	    	/**
	    	 * Same pattern over the face array, keeping array indexes as ids.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.face.length; i++ ){
	    			if(gamesetting.face[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.face[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }

	    //####################################################################
    	// アクセサリ
    	//####################################################################
	    private class AccessoryPanel extends PartsPanel{
	    	
	    	AccessoryPanel(){
	    		super();
	    		this.panel_id  = 4;
	    		initPartsData();
	    	}

	    	/**
	    	 * Same pattern over the accessory array. An index chosen here later drives
	    	 * setAccessoryDataToScriptPanel.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.accs.length; i++ ){
	    			if(gamesetting.accs[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.accs[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }

    	//####################################################################
    	// ボディ
    	//####################################################################
	    private class BodyPanel extends PartsPanel{

	    	BodyPanel(){
	    		super();
	    		this.panel_id  = 2;
	    		initPartsData();
	    	}
	    	/**
	    	 * Same pattern over the body array, keeping array indexes as ids.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();
	    		for(int i=0; i<gamesetting.body.length; i++ ){
	    			if(gamesetting.body[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.body[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }

    	//####################################################################
    	// スキル
    	//####################################################################
	    private class SkillPanel extends PartsPanel{
	    	/**
	    	 * Type ids for the second and third skill slots; panel_id holds the first.
	    	 */
	    	int panel_id2;
	    	int panel_id3;
	    	BasicCheckbox btn_skill1;
	    	BasicCheckbox btn_skill2;
	    	BasicCheckbox btn_skill3;
	    	
	    	/**
	    	 * All three slots share one skill list. SKILL1 starts selected, so a pick goes to the
	    	 * first slot until another box is chosen.
	    	 */
	    	SkillPanel(){
	    		super();
	    		this.panel_id = 5;
	    		this.panel_id2= 6;
	    		this.panel_id3= 10;
	    		CheckboxGroup lg = new CheckboxGroup();
	        	btn_skill1 = new BasicCheckbox("SKILL1", lg);
	        	btn_skill1.setSelected(true);
	        	add(btn_skill1);
	        	btn_skill2 = new BasicCheckbox("SKILL2", lg);
	        	add(btn_skill2);
	        	btn_skill3 = new BasicCheckbox("SKILL3", lg);
	        	add(btn_skill3);

	    		initPartsData();
	    	}
	    	/**
	    	 * Places the three slot boxes to the right of the list, 20 units apart.
	    	 */
	    	public void updateLayout() {
	    		btn_skill1.setRect(bnd.w-85, 38,70,20);
	    		btn_skill2.setRect(bnd.w-85, 58,70,20);
	    		btn_skill3.setRect(bnd.w-85, 78,70,20);
	    		super.updateLayout();
	    	}
	    	
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.skill.length; i++ ){
	    			if(gamesetting.skill[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.skill[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    	/**
	    	 * Chooses the slot from the selected box: SKILL1 gives 5, SKILL2 gives 6, and anything
	    	 * else gives 10. For example, with SKILL3 selected a pick becomes skill index 2 in
	    	 * setPartsData.
	    	 */
	    	protected int getTypeID() {
	    		return btn_skill1.isSelected() ? this.panel_id : btn_skill2.isSelected() ? this.panel_id2 : this.panel_id3;
	    	}
	    }
    	//########################s############################################
    	// 武器 
    	//####################################################################
	    private class ItemPanel extends PartsPanel{
	    	
	    	ItemPanel(){
	    		super();
	    		this.panel_id  = 7;
	    		initPartsData();
	    	}

	    	/**
	    	 * Same pattern over the weapon array, keeping array indexes as ids.
	    	 */
	    	protected void initPartsData() {
	    		super.initPartsData();

	    		for(int i=0; i<gamesetting.weapon.length; i++ ){
	    			if(gamesetting.weapon[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.weapon[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }

    	//####################################################################
    	// かざり 
    	//####################################################################
	    private class DecorationPanel extends PartsPanel{
	    	
	    	DecorationPanel(){
	    		super();
	    		this.panel_id  = 9;
	    		initPartsData();
	    	}
	    	/**
	    	 * Same pattern over the decoration array, keeping array indexes as ids.
	    	 */
	    	public void initPartsData(){
	    		super.initPartsData();
	    		for(int i=0; i<gamesetting.deco.length; i++ ){
	    			if(gamesetting.deco[i]!=null) {
		        		ToolIconListData  data = new ToolIconListData(i, gamesetting.deco[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    	
	    }

    	//####################################################################
    	// スペシャルランク 
    	//####################################################################
	    private class SpecialRankPanel extends PartsPanel{
	    	
	    	SpecialRankPanel(){
	    		super();
	    		this.panel_id  = 11;
	    		initPartsData();
	    	}

	    	/**
	    	 * Lists entries from the rank table inside the setting rather than from a plain array.
	    	 */
	    	public void initPartsData(){
	    		super.initPartsData();
	    		RankData.Rank[] ranks = gamesetting.rank.rank;
	    		for(int i=0; i<ranks.length; i++ ){
	    			// Ranks for which isKind(0) is true are left out, along with null entries. The
	    			// id is still the array index, so the listed ids can have gaps.
	    			if(ranks[i]!=null && !ranks[i].isKind(0)) {
		        		ToolIconListData  data = new ToolIconListData(i, ranks[i].name);
	    				listpanel.addItem(data);
	    				partslist.add(data);
	        			backuplist.add(data);
	    			}
	    		}
	    	}
	    }
    	//####################################################################
    	// スキン 
    	//####################################################################
	    private class SkinPanel extends PartsPanel{

	    	/**
	    	 * Shows the chosen file name. It is read-only, and only openSkin fills it.
	    	 */
	    	BasicTextField field;
	    	BasicButton button;
	    	SkinPanel(){
	    		super();
	    		this.panel_id  = 12;
	    		initPartsData();
	    	}

	    	/**
	    	 * This panel has no list of its own: the shared search fields, list and buttons are
	    	 * hidden and replaced by a file field and a button. The field check makes the label,
	    	 * field and button get built only once, even when initPartsData runs again on reload.
	    	 */
	    	public void initPartsData(){
	    		super.initPartsData();
	    		super.setAllVisible(false);
	    		if(field!=null)return;
	    		ELabel label = new ELabel("SKIN DATA:");
	    		label.setRect(12, 30, 100f, 16);
	    		add(label);
	    		
	    		int x = 140;
	    		int y = 30;
	    		int w = 180;
	    		int h = 16;
	    		field  = new BasicTextField();
	    		field.setRect(x, y, w-24, h);
	    		add(field);
	    		button = new BasicButton(new String(new char[1]));
	    		button.setRect(x+w-24, y, 24, h);
	    		add(button);
	    		button.addActionListener(this);
	    		field.setEditable(false);
	    	}

			/**
			 * Overrides the base handling, so only the file button does anything here, and the
			 * event is consumed whatever its source.
			 */
			public void actionPerformed(ActionEvent e) {
				Object o = e.getSource();
				if(o==button) {
					this.openSkin();
				}
				e.consume();
			}
			/**
			 * Opens a file dialog limited to .skin2 files and reads one serialized byte array from
			 * the chosen file. The bytes are uncompressed into PlayerSkinData, and the cipher data
			 * is derived from that. The style, head, face, body and decoration ids are taken from
			 * the cipher data and registered with SkinManager under skin id 1. Then they are
			 * applied to the rows, followed by a single updateParts. Cancelling the dialog leaves
			 * everything unchanged.
			 */
			void openSkin(){
				try {
					AmpedFileDialog dialog = new AmpedFileDialog("IMPORT SKIN FILE",Resource.open("/"),1,24);
					dialog.setResourceFilter(new ExtResourceFilter(new String[]{".skin2"}));
					dialog.show(getKWTManager());
					if(dialog.getSelectedDir()!=null &&
					   dialog.getSelectedFile()!=null) {
						String path = dialog.getSelectedDir().getPath()+"/"+dialog.getSelectedFile();
						File file = new File(path);
						FileInputStream fis = new FileInputStream(file);
						byte[] bytes;
						try {
							BufferedInputStream bis = new BufferedInputStream(fis);
							ExternalizerInputStream eis = new ExternalizerInputStream(bis);
							bytes = (byte[])eis.readObject();
						} finally {
							// Closing the file stream in finally releases the file even when
							// readObject or the cast fails.
							fis.close();
						}
						PlayerSkinData psd = (PlayerSkinData)RaldelinUtil.uncompress(bytes);
						PlayerSkinCipherData cipherData = PlayerSkinCipherData.getPlayerSkinCipherData(psd);
						// Every imported skin is registered under id 1, and the skin row shows 1
						// together with the file name.
						int sid = 1;
						int styleid = cipherData.styleid(); // スタイルとかいじる
						int headid = cipherData.headid();
						int faceid = cipherData.faceid();
						int bodyid = cipherData.bodyid();
						int decoid = cipherData.decoid();
						String stylename = gamesetting.getStyle(styleid).name;
						String headname = gamesetting.getHead(headid).name;
						String facename = gamesetting.getFace(faceid).name;
						String bodyname = gamesetting.getBody(bodyid).name;
						// Decoration id 0 is treated as none, so no lookup is made and the name is
						// empty. The other four parts are always looked up.
						String deconame = (decoid==0)?"":gamesetting.getDecoration(decoid).name;
						SkinManager.getManager().complete(sid,PlayerSkinCipherData.convertPlayerSkinCipherData(cipherData));
						// These setPartsData calls skip updateParts, so the model is rebuilt once
						// below rather than six times.
						setPartsData(12,sid,dialog.getSelectedFile(),!windowmode);
						setPartsData(0,styleid,stylename,!windowmode);
						setPartsData(3,headid,headname,!windowmode);
						setPartsData(1,faceid,facename,!windowmode);
						setPartsData(2,bodyid,bodyname,!windowmode);
						setPartsData(9,decoid,deconame,!windowmode);
						updateParts();
						field.setText(dialog.getSelectedFile());
					}
				} catch (Exception e) {
					// A missing file gets its own message. Any other failure, including a failed
					// cast or lookup, gets the generic one. The log field may be unset here, and
					// then only the stack trace is printed.
					boolean notFound = (e instanceof FileNotFoundException);
					if(log!=null)log.setText(notFound ? "Error : skin file not found" : "Error : skin file could not be read");
					e.printStackTrace();
				}
			}
	    }

	    //####################################################################
    	// 各パーツごとの基本構造
	    // ・テキストボックス（ID
    	//####################################################################
    	abstract class PartsPanel 
    		extends Container
    	{
	    	 
    		private ELabel idlabel;
    		private ELabel namelabel;
    		private BasicTextField search_id;
    		private BasicTextField search_name;
    		private FlatButton btn_set;
    		private FlatButton btn_del;
    		private BasicScrollPane sp;

    		/**
    		 * The list as shown. Name searches rebuild it from partslist, which keeps every entry.
    		 */
    		protected BasicListPanel listpanel;
    		protected ArrayList partslist;
    		protected ArrayList backuplist;
    		
       		/**
       		 * Type id passed to setPartsData and removeParts. Each subclass sets it in its
       		 * constructor before filling its list.
       		 */
       		protected int panel_id;
    		
    		/**
    		 * Builds the search fields, the list and the buttons. This panel itself listens to the
    		 * text fields, the list and both buttons, so its textValueChanged and actionPerformed
    		 * handle all of them.
    		 */
    		PartsPanel(){
    			idlabel = new ELabel("SEARCH ID");
    			idlabel.setRect(8, 8, 100, 20);
    			add(idlabel);
    			
    			search_id = new BasicTextField("");
    			search_id.setRect(98, 8, 55,20);
    			search_id.addTextListener(this);
    			add(search_id);
    			
    			namelabel = new ELabel("SEARCH NAME");
    			namelabel.setRect(157, 8, 110, 20);
    			add(namelabel);
    			
    			search_name = new BasicTextField("");
    			search_name.addTextListener(this);
    			search_name.setRect(273,8,110,20);
    			add(search_name);
    			
	   			listpanel = new BasicListPanel() {
	   				
					// For event id 500 with at least one click, an action event is posted before
					// normal handling and the event is consumed. A single click on a row thus
					// reaches actionPerformed with the list as source, just as the set button
					// does.
					protected boolean processMouseEvent(MouseEvent e) {
						switch(e.getID()){
						case 500 :
							if(e.getClickCount()>=1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
						}
						return super.processMouseEvent(e);
	   				}
	   			};
    			listpanel.addActionListener(this);
    			
    			sp = new BasicScrollPane(true,false);
    			// Uses bnd before the panel is sized; updateLayout replaces this rectangle.
    			sp.setRect(8, 32, bnd.w-100, bnd.h-185);
    			sp.setContent(listpanel);
    			add(sp);

    			btn_set = new FlatButton("設定");
    			btn_set.setRect(316,210,70,20);
    			btn_set.addActionListener(this);
    			add(btn_set);
    			
    			btn_del = new FlatButton("外す");
    			// Both buttons start in the same place. updateLayout puts the delete button 20
    			// units above the set button.
    			btn_del.setRect(316,210,70,20);
    			btn_del.addActionListener(this);
    			add(btn_del);

    			partslist = new ArrayList();
    			backuplist = new ArrayList();
    		}
    		public void updateLayout() {
    			sp.setRect(8, 32, bnd.w-100, bnd.h-60);
    			btn_del.setRect(bnd.w-85,  bnd.h-80,70,20);
    			btn_set.setRect(bnd.w-85,  bnd.h-60,70,20);
    		}
    		protected int getTypeID() {
    			return this.panel_id;
    		}
    		
    		/**
    		 * The set button or a list click applies the selected entry using getTypeID, which
    		 * lets SkillPanel route it to a slot. The delete button removes that type. Selections
    		 * that are not ToolIconListData are ignored.
    		 */
    		public void actionPerformed(ActionEvent e) {
    			Object o = e.getSource();
    			if(o == btn_set || o == listpanel) {
    				Object obj = listpanel.getSelectedItem();
    				if(obj instanceof ToolIconListData) {
    					setPartsData((ToolIconListData)obj, this.getTypeID(),!windowmode);
    				}
    			}else if(o == btn_del) {
    				removeParts(this.getTypeID());
    			}
    		}
    	    public void textValueChanged(TextEvent e) {				
				Object o = e.getSource();
				if(o==search_id) {
					searchListID();
				}else if(o==search_name) {
					searchListName();
				}
	    	}
    	    /**
    	     * Selects the list entries whose id equals the typed number. Empty or non-numeric text
    	     * does nothing, and a number with surrounding spaces still works after trim. The full
    	     * partslist is scanned, so when several entries share the id, the last one stays
    	     * selected.
    	     */
    	    private void searchListID() {
				if(search_id.getText().length()==0)return;
				int searchid = -1;
				try {
					searchid = Integer.parseInt(search_id.getText().trim());
				}catch( NumberFormatException ex) {
					return;
				}
				int id = -1;
				for(int i=0;i<partslist.size();i++) {
					Object o = partslist.get(i);
					if(o instanceof ToolIconListData)id = ((ToolIconListData)o).getID();
					else if(o instanceof ToolTextListData)id = ((ToolTextListData)o).getID();
					if(id==searchid) {
						listpanel.setSelectedItem(o);
					}
				}
    	    }
    	    /**
    	     * Rebuilds the visible list from partslist with the entries whose name contains the
    	     * trimmed text. An empty search matches every name, because indexOf of an empty string
    	     * is 0, so clearing the field restores the whole list.
    	     */
    	    private void searchListName() {
    			String str = search_name.getText().trim();
    			String name = null;
    			listpanel.removeAllItems();

				for(int i=0;i<partslist.size();i++) {
					Object o = partslist.get(i);
					if(o instanceof ToolIconListData)name = ((ToolIconListData)o).getIconName();
					else if(o instanceof ToolTextListData)name = ((ToolTextListData)o).getName();
					if(name!=null&&name.indexOf(str)>=0) {
						listpanel.addItem(o);
					}
				}
		    }
			/**
			 * Searches only the items currently in the list, so a name hidden by a name search
			 * yields null.
			 */
			public String getPartsName(int id) {
				for(int i=0;i<listpanel.getItemSize();i++) {
					Object o = listpanel.getItemAt(i);
					if(o instanceof ToolIconListData) {
						ToolIconListData data = (ToolIconListData)o;
						if(id==data.getID()) {
							return data.getIconName();
						}
					}else if(o instanceof ToolTextListData) {
						ToolTextListData data = (ToolTextListData)o;
						if(id==data.getID()) {
							return data.getName();
						}
					}
				}
				return null;
			}
			/**
			 * Clears both lists and the view, and sets the icon renderer with 32-unit rows.
			 * Subclasses call this first and then add their own entries.
			 */
			protected void initPartsData() {
				partslist.clear();
				backuplist.clear();		
				listpanel.setListCellRenderer(new ToolIconPartsListCellRenderer());
				listpanel.setCellHeight(32);
				listpanel.removeAllItems();			
		    }
			/**
			 * SkinPanel calls this to hide the whole search and list area.
			 */
			public void setAllVisible(boolean visible) {	
				search_id.setVisible(visible);
				search_name.setVisible(visible);
				btn_set.setVisible(visible);
				btn_del.setVisible(visible);
				sp.setVisible(visible);
				listpanel.setVisible(visible);
				idlabel.setVisible(visible);
				namelabel.setVisible(visible);
			}
    	}
    	
    }
	/**
	 * One read-only row showing a part's id and name, with a remove button. It is not a component:
	 * its add calls go to the enclosing panel, which holds the label, fields and button.
	 */
	class Parts
		implements ActionListener
	{
		int type;
		/**
		 * Property key under which the id is saved.
		 */
		String key;
		BasicTextField id;
		BasicTextField name;
		FlatButton remove;
		Parts(int _type, String _key, String label, float x, float y){
			type  = _type;
			key   = _key;
			// A row with a null or empty label gets none, as the second and third skill rows do.
			if(RaldelinUtil.isNotEmpty(label)) { 
				ELabel el = new ELabel(label);
				el.setRect(x, y, 60f, 20f);
				add(el);
			}
			id    = new BasicTextField("");
			id.setRect(x+60, y, 32,20);
			id.setEditable(false);
			add(id);
			
			name  = new BasicTextField("");
			name.setRect(x+96, y, 128,20);
			name.setEditable(false);
			add(name);
			
			remove = new FlatButton("×");
			remove.setRect(x+228,y, 20, 20);
			remove.addActionListener(this);
			add(remove);
		}
		/**
		 * Empties the row and, whenever a property manager is set, saves 0 as the id with no save
		 * flag to check.
		 */
		void clear() {
			id.setText("");
			name.setText("");
			if(pr!=null) {
				pr.put(key,Integer.toString(0));
				pr.save();
			}
		}
		void set(int _id, String _name) {
			set(_id,_name,false);
		}
		/**
		 * Saves only when asked and when a property manager is set. The id is stored as decimal
		 * text, so 12 is written as "12".
		 */
		void set(int _id, String _name, boolean save) {
			id.setText(_id+"");
			name.setText(_name);
			if(save&&pr!=null) {
				pr.put(key,Integer.toString(_id));
				pr.save();
			}
		}
		/**
		 * Calls removeParts with this row's type, so it acts like the delete button in the picker,
		 * including the weapon rule in window mode.
		 */
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==remove) {
				removeParts(type);
			}
		}
		 
	}
	//####################################################################
	// system
	//####################################################################
	private void reload() {
	}
	/**
	 * The reload event's source is replaced with this panel before the event goes to
	 * Container.actionPerformed. The collision checkbox turns debug drawing on the stage canvas on
	 * or off.
	 */
	public void actionPerformed(ActionEvent e) {
		Object o = e.getSource();
		if(o==reloadbutton)
		{
			reload();
			e.setSource(this);
			super.actionPerformed(e);
		}else if(o == checkcollisiondisp) {
			this.con.getStageCanvas().drawDebug(checkcollisiondisp.isSelected());
		}
	}
	/**
	 * Queues a new action event, with this panel as its source, on the KWT event queue instead of
	 * calling listeners directly.
	 */
	protected void postActionEvent(int modif) {
		ActionEvent e = new ActionEvent(33024,modif,"");
		e.setSource(this);
		KWTManager.getEventQueue().postEvent(e);
	}
}
