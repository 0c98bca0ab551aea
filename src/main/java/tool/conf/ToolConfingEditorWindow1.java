/*
 * Edits one record held by ToolConfingEditorContainer, the one at index accs_point, together with
 * the parts, skill, ability, tec and scp entries nested in it, which parts_no, skill_no, abi_no,
 * tec_no and scp_no pick out. The window draws two background frames and holds SelectNamePanel,
 * whose constructor builds every field, combo box and list panel and then loads the record through
 * setViewData. Each list panel is created by a Setting* base constructor that stores it in a
 * shared outer field, and its subclass fills it. A click on a row maps the row back to an array
 * index and reloads the fields below that level. Combo boxes write encoded integers into the text
 * fields near them, the add button copies the fields back into the record with setAccsListData and
 * rebuilds the name list, and the save button calls ToolConfingEditorFileManager.FileWrite.
 */
package tool.conf;

import raldelin.gfx.GLConstants;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.ItemEvent;
import raldelin.kwt.event.ItemListener;
import raldelin.kwt.event.MouseEvent;

import tool.DragField;
import tool.ELabel;

/**
 * The inner panel classes read and write this window's fields directly, so accs_point and the five
 * child indexes are the one shared selection state for every loader and list handler.
 */
public class ToolConfingEditorWindow1 extends Container implements GLConstants , ActionListener , ItemListener {
	
	// ディスプレイパネルの背景
	SelectNamePanel panel_selectname;
	/**
	 * Two frames painted under the children: bgbackfigure covers the whole window and selectfigure
	 * an inner area. Their rectangles are resized on every updateLayout.
	 */
	DrawingFigure selectfigure;
	DrawingFigure bgbackfigure;
	Rectangle selectrect;
	Rectangle backrect;

	ConfingEditor.RootPanel root;

	/**
	 * Index of the record shown and written back; every Call_AccsDate(accs_point) read depends on
	 * it. It starts at 2, the same index SkillPanel.init reads directly, and only
	 * updateUserEquipName changes it, when a name row is clicked.
	 */
	private int accs_point = 2;// アクセサリー　ポイント
	/**
	 * Child indexes into the current record's parts, skill, ability, tec and scp arrays. Each is
	 * reset to 0 whenever a level above it changes, and the matching update* helper sets it when a
	 * list row is clicked.
	 */
	private int parts_no = 0;// パーツナンバー
	private int skill_no = 0;// スキルナンバー
	private int abi_no = 0;// アビリティー　スキルナンバー
	private int tec_no = 0;// テクニック　スキルナンバー
	private int scp_no = 0;// スクリプトナンバー
	
	private DragField no;// ナンバー
	private BasicTextField name;// 名前
	private BasicTextField desc;// 説明
	private DragField footoffs;// 足の長さ変更
	
	private DragField parts;// ナンバー
	private BasicTextField parts_path;// パス
	private BasicTextField parts_parts;// 装着部位

	private DragField skill;// ナンバー
	private BasicTextField skill_name;// 名前
	private BasicTextField skill_desc;// 説明
	
	private DragField ability;// ナンバー
	private BasicTextField ability_val;// ボリューム
	private BasicTextField ability_flags;// フラグ
	
	private DragField tec_nodata;// ナンバー
	private BasicTextField tec_name;// 名前

	private BasicTextField tec_states;// ステータス
	private BasicTextField tec_techset;// 技セット
	private BasicTextField tec_requires;// 技の条件
	private BasicTextField tec_ctr;// 技の出し方
	private BasicTextField tec_damage;// ダメージ
	private BasicTextField tec_usevoltage;// ボルテージ消費量
	private BasicTextField tec_button;// ボタン
	
	/**
	 * Shows scp_no as text. setAccsListData never reads it back, so typing here does not change
	 * which scp slot is written.
	 */
	private BasicTextField tec_scp_no;// No
	private BasicTextField tec_scp;// スクリプト
	
	// 各リスト
	private BasicListPanel tec_listpanel;
	/**
	 * These list fields, and the list fields next to them, are assigned by the Setting* base
	 * constructors, not here. They stay null until SelectNamePanel has built the list panels, and
	 * every loader that calls removeAllItems needs that done first.
	 */
	private BasicListPanel abi_listpanel;
	private BasicListPanel sk_listpanel;	
	private BasicListPanel scp_listpanel;
	private BasicListPanel name_listpanel;
	private BasicListPanel parts_listpanel;
	
	/**	部位コンボボックス */
	ComboBox parts_select;
	/**
	 * The combo boxes write an encoded integer into the text field they sit on or next to, from
	 * SelectNamePanel.itemStateChanged. Every one except tec_requires_select is set back from the
	 * stored number by a loader.
	 */
	ComboBox skillbutton_select;
	ComboBox abilityflags_select;
	/**
	 * Number of state combo boxes. set_Tec fills at most this many from the set bits of a tec
	 * states value, lowest bit first.
	 */
	public static final int STATES_SELECT_MAX = 3;
	ComboBox[] tecstates_select = new ComboBox[STATES_SELECT_MAX];
	{
		// Runs before any constructor body. SelectNamePanel's constructor later assigns new,
		// populated boxes to all three slots, and only those are added to a panel.
		tecstates_select[0] = new BasicComboBox();
		tecstates_select[1] = new BasicComboBox();
		tecstates_select[2] = new BasicComboBox();
	}
	ComboBox tec_requires_select;
	
	/**	表示するかどうかのフラグ */
	boolean b_parsview = false;
	boolean skillbutton_parsview = false;
	
	/**
	 * Adds the two caption labels and SelectNamePanel and builds the frame figures. Their sizes
	 * are left to updateLayout.
	 */
	ToolConfingEditorWindow1(ConfingEditor.RootPanel _root) {
		root = _root;
		
		//提示ラベル
		ELabel label = new ELabel("【編集する】");
		label.setColor(new KWTColor(255,255,255));
		label.setRect(8,3.5f,60,20);
		add(label);
		
		//保存するラベル
		label = new ELabel("【編集した内容を保存する】");
		label.setColor(new KWTColor(255,255,255));
		label.setRect(8,743.5f,60,20);
		add(label);
		
		// Constructing SelectNamePanel builds every input and list and loads the record at
		// accs_point, so any failure reading that record surfaces here, while the window is being
		// constructed.
		panel_selectname =new SelectNamePanel();
		add(panel_selectname);
		
		// 背景
		bgbackfigure = new DrawingFigure();
		backrect = new Rectangle();
		bgbackfigure.setDrawingObject(backrect);
		bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		bgbackfigure.setFill(CosmicStyle.gray2fill);
		// 背景
		selectfigure = new DrawingFigure();
		selectrect = new Rectangle();
		selectfigure.setDrawingObject(selectrect);
		selectfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
		selectfigure.setFill(CosmicStyle.gray2fill);
		
	}
	
	/**
	 * Resizes both frames to the current bounds. backrect covers the whole window; selectrect
	 * starts at (10,30) and is 15 narrower and 110 shorter, so 1000x800 gives 985x690. The inner
	 * panel gets bnd.w-160 by bnd.h-16 at (20,20).
	 */
	public void updateLayout() {
		
		// 背景
		backrect.set(0, 0, bnd.w, bnd.h, 2);
		bgbackfigure.setDrawingObject(backrect);
		
		// 背景2
		selectrect.set(10, 30, bnd.w-15, bnd.h-110, 2);
		selectfigure.setDrawingObject(selectrect);
		panel_selectname.setRect(20, 20, bnd.w-160, bnd.h-16);
	}
	
	
	/**
	 * The frames are painted first so the child widgets drawn by super.paint appear on top of
	 * them.
	 */
	public void paint(KWTGraphics g) {
		bgbackfigure.paint(g);
		selectfigure.paint(g);
		super.paint(g);
	}
	
	/**
	 * Holds every label, field, combo box and list panel of the editor, handles their button and
	 * item events, and lays out the list panels at fixed offsets inside its bounds.
	 */
	class SelectNamePanel extends Container {
		
		ToggleButton tab_accs;// アクセサリーリストタブ
		NamePanel rist_src;
		SkillPanel skill_scr;
		AbilityPanel ability_scr;
		TecPanel tec_scr;
		ScpPanel scp_scr;
		PartsPanel parts_scr;
		

		ELabel label;//表示用
		
		FlatButton btn_Savet;//保存ボタン
		
		FlatButton btn_accsdata_set;//アクセサリーをリストに追加
		FlatButton btn_parts_set;//パーツ保存
		FlatButton btn_skill_set;//スキル保存
		FlatButton btn_ability_set;//アビリティー保存
		FlatButton btn_tec_set;//技保存
		FlatButton btn_scp_set;//スクリプト保存
		// ディスプレイパネルの背景
		DrawingFigure partsdata_bgbackfigure;
		DrawingFigure skilldata_bgbackfigure;
		DrawingFigure abilitydata_bgbackfigure;
		Rectangle panel_backrect;
		Rectangle skillpanel_backrect;
		Rectangle abilitypanel_backrect;
		SelectNamePanel() {
			// The group holds only tab_accs, which starts selected.
			CheckboxGroup lg = new CheckboxGroup();
			// アクセサリーリスト表示
			tab_accs = new
			ToggleButton("アクセサリ・リスト", lg);
			tab_accs.setSelected(true);
			tab_accs.setRect(0, 15, 150, 25);
			tab_accs.addActionListener(this);
			add(tab_accs);
			
			// 保存
			btn_Savet = new FlatButton("保存する");
			btn_Savet.setRect(0, 755, 150, 25);
			btn_Savet.addActionListener(this);
			add(btn_Savet);
			
			// 各リストパネル
			rist_src = new NamePanel();
			rist_src.setVisible(true);
			add(rist_src);
			skill_scr = new SkillPanel();
			skill_scr.setVisible(true);
			add(skill_scr);
			
			ability_scr = new AbilityPanel();
			ability_scr.setVisible(true);
			add(ability_scr);
			
			tec_scr = new TecPanel();
			tec_scr.setVisible(true);
			add(tec_scr);
			
			scp_scr = new ScpPanel();
			scp_scr.setVisible(true);
			add(scp_scr);
			
			parts_scr = new PartsPanel();
			parts_scr.setVisible(true);
			add(parts_scr);
			
			
			// リストに追加するボタン
			btn_accsdata_set = new FlatButton("←このNoのアクセサリをリストに追加する");
			// Pressing this copies the fields into the record at accs_point and reloads the name
			// list. The record written is accs_point, the one last loaded from the name list, not
			// the number typed in the No. field.
			btn_accsdata_set.setRect(310, 17, 220, 20);
			btn_accsdata_set.addActionListener(this);
			add(btn_accsdata_set);
			
			
			label = new ELabel("No.");
			label.setRect(343, 46, 10, 20);
			add(label);
			
			//ナンバー指定
			no = new DragField(true);
			no.setValue(0);
			no.setFixParam(0.04f,10,0,999);
			no.setRect(367, 46, 44, 20);
			no.addActionListener(this);
			add(no);
			
			
			label = new ELabel("名前");
			label.setRect(413, 46, 60, 20);
			add(label);

			//アクセサリー名
			name = new BasicTextField("");
			name.setRect(442,46,128,20);
			name.setEditable(true);
			add(name);
			
			
			//足の長さ変更
			label = new ELabel("足の長さ");
			label.setRect(580, 46, 60, 20);
			add(label);
			
			footoffs = new DragField(false);
			footoffs.setValue(0);
			footoffs.setFixParam(0.01f,10,0,99f);
			footoffs.setRect(635, 46, 80, 20);
			footoffs.addActionListener(this);
			add(footoffs);
			
			//アクセサリーの説明記述
			label = new ELabel("説明");
			label.setRect(343, 72, 80, 20);
			add(label);

			//アクセサリーの説明
			desc = new BasicTextField("");
			desc.setRect(412, 72, 470, 20);
			desc.setEditable(true);
			add(desc);
			
			label = new ELabel("[パーツ]");
			label.setRect(343, 98, 60, 20);
			add(label);

			
			//ナンバー指定
			parts = new DragField(true);
			parts.setValue(0);
			parts.setFixParam(0.01f,10,0,99f);
			parts.setRect(400, 98, 50, 20);
			parts.addActionListener(this);
			add(parts);
			
			
			//リストに追加するボタン
			btn_parts_set = new FlatButton("この番号のパーツをリストに追加する →");
			// updateLayout moves this button to (455,98), so this position only lasts until the
			// first layout. btn_skill_set and btn_tec_set are moved the same way.
			btn_parts_set.setRect(450, 125, 250, 20);
			btn_parts_set.addActionListener(this);
			add(btn_parts_set);
			
			
			////////////////////////////////////////////////////////////////////
			//パーツ処理
			label = new ELabel("テック・技");
			label.setRect(353, 130, 60, 20);
			add(label);
			
			//パーツのパス
			parts_path = new BasicTextField("");
			parts_path.setRect(455,130,250,20);
			parts_path.setEditable(true);
			add(parts_path);
			
			
			label = new ELabel("装着部位");
			label.setRect(353, 160, 60, 20);
			add(label);

			//装着部位番号
			parts_parts = new BasicTextField("");
			parts_parts.setRect(455,160,100,20);
			parts_parts.setEditable(true);
			add(parts_parts);
			
			
			
			//部位コンボボックス
			parts_select = new BasicComboBox();
			// The item index is the stored part number. itemStateChanged writes the selected index
			// into parts_parts and setPartsData selects the item by the stored value, so
			// reordering or inserting items changes what saved numbers mean.
			parts_select.addItem("腰");// 0
			parts_select.addItem("体");// 1
			parts_select.addItem("首");// 2
			parts_select.addItem("頭");// 3
			parts_select.addItem("左肩");// 4
			parts_select.addItem("左肘");// 5
			parts_select.addItem("左腕");// 6
			parts_select.addItem("左手");// 7
			parts_select.addItem("右肩");// 8
			parts_select.addItem("右肘");// 9
			parts_select.addItem("右腕");// 10
			parts_select.addItem("右手");// 11
			parts_select.addItem("左ひざ");// 12
			parts_select.addItem("左すね");// 13
			parts_select.addItem("左足");// 14
			parts_select.addItem("右ひざ");// 15
			parts_select.addItem("右すね");// 16
			parts_select.addItem("右足");// 17
			// Placed at the same origin as parts_parts and wider, so it covers that text field.
			parts_select.setRect(455,160,150,20);
			add(parts_select);
			parts_select.addItemListener(this);
			
			
			// Static text only; it is not linked to any field.
			label = new ELabel("mat.translate(0,0,0).hpb(0,0,0).scale(0)");
			label.setRect(353, 200, 60, 20);
			add(label);
			
			
			// パネル
			partsdata_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			partsdata_bgbackfigure.setDrawingObject(panel_backrect);
			partsdata_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			partsdata_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
			
			//スキル処理
			label = new ELabel("[スキル]");
			label.setRect(343, 230, 60, 20);
			add(label);
			
			
			//リストに追加するボタン
			btn_skill_set = new FlatButton("↑この番号のスキルを追加");
			btn_skill_set.setRect(360, 300, 180, 20);
			btn_skill_set.addActionListener(this);
			add(btn_skill_set);
			
			//ナンバー
			label = new ELabel("No.");
			label.setRect(360, 316, 20, 20);
			add(label);
			
			//スキルナンバー
			skill = new DragField(true);
			skill.setValue(0);
			skill.setFixParam(0.04f,10,0,99f);
			skill.setRect(385, 316, 50, 20);
			skill.addActionListener(this);
			add(skill);
			
			add(skill);
			
			//スキル名
			label = new ELabel("スキル名");
			label.setRect(450, 316, 20, 20);
			add(label);
			
			//スキル名
			skill_name = new BasicTextField("");
			skill_name.setRect(500,316,220,20);
			skill_name.setEditable(true);
			add(skill_name);
			
			
			
			//スキルの説明
			label = new ELabel("スキルの説明");
			label.setRect(360, 345, 20, 20);
			add(label);
			
			
			//スキルの説明
			skill_desc = new BasicTextField("");
			skill_desc.setRect(440,345,300,20);
			skill_desc.setEditable(true);
			add(skill_desc);
			
			
			///////////////////////////////////////////////////////////////////////
			//アビリティー　処理
			
			//リストに追加するボタン　アビリティー用
			btn_ability_set = new FlatButton("↑この番号のアビリティーを追加");
			btn_ability_set.setRect(360, 407, 180, 20);
			btn_ability_set.addActionListener(this);
			add(btn_ability_set);
			
			
			
			//ナンバー
			label = new ELabel("No.");
			label.setRect(360, 430, 20, 20);
			add(label);
			
			ability = new DragField(true);
			ability.setValue(0);
			ability.setFixParam(0.04f,10,0,99f);
			ability.setRect(385, 430, 50, 20);
			ability.addActionListener(this);
			add(ability);
			
			
			//ボリューム
			label = new ELabel("ボリューム");
			label.setRect(440, 430, 20, 20);
			add(label);
			
			
			ability_val = new BasicTextField("");
			ability_val.setRect(500,430,100,20);
			ability_val.setEditable(true);
			add(ability_val);
			
			
			
			//フラグ
			label = new ELabel("フラグ");
			label.setRect(610, 430, 20, 20);
			add(label);
			
			
			ability_flags = new BasicTextField("");
			ability_flags.setRect(650,430,100,20);
			ability_flags.setEditable(true);
			add(ability_flags);
			
			
			
			// Item index to flag text, as itemStateChanged computes it: item 0 gives an empty
			// field, items 1 to 9 give 0 to 8, items 10 to 16 give 30 to 36, and item 17 gives 80.
			// abilityFlagsIndex maps a stored flag back to the item.
			abilityflags_select = new BasicComboBox();
			abilityflags_select.addItem("");
			abilityflags_select.addItem("オートガード能力");
			abilityflags_select.addItem("ボルテージ上昇率調整");
			abilityflags_select.addItem("死亡時踏ん張り");
			abilityflags_select.addItem("ガード性能調整");
			abilityflags_select.addItem("攻撃力調整");
			abilityflags_select.addItem("防御能力調整");
			abilityflags_select.addItem("条件指定ステータスアップ");
			abilityflags_select.addItem("グロッキー回復時間");
			abilityflags_select.addItem("グロッキー耐久力");
			abilityflags_select.addItem("STRステータスアップ");
			abilityflags_select.addItem("TECステータスアップ");
			abilityflags_select.addItem("SPDステータスアップ");
			abilityflags_select.addItem("JMPステータスアップ");
			abilityflags_select.addItem("DEFステータスアップ");
			abilityflags_select.addItem("キャラスケールアップ");
			abilityflags_select.addItem("HPステータスアップ");
			abilityflags_select.addItem("多段ジャンプ数追加");
			// Covers ability_flags at the same origin, the way parts_select covers parts_parts.
			abilityflags_select.setRect(650,430,170,20);
			add(abilityflags_select);
			abilityflags_select.addItemListener(this);
			
			
			
			label = new ELabel("テクニック(＞∇＜)/");
			label.setRect(350, 450, 20, 20);
			add(label);
			
			
			
			//テクニックNo.
			label = new ELabel("No.");
			label.setRect(360, 530, 20, 20);
			add(label);
			
			tec_nodata = new DragField(true);
			tec_nodata.setValue(0);
			tec_nodata.setFixParam(0.04f,10,0,99f);
			tec_nodata.setRect(385, 530, 50, 20);
			tec_nodata.addActionListener(this);
			add(tec_nodata);
			
			
			
			//技の名前
			label = new ELabel("技の名前");
			label.setRect(470, 530, 20, 20);
			add(label);
			
			
			tec_name = new BasicTextField("");
			tec_name.setRect(545,530,220,20);
			tec_name.setEditable(true);
			add(tec_name);
			
			
			//リストに追加するボタン
			btn_tec_set = new FlatButton("↑この番号の技をリストに追加する");
			btn_tec_set.setRect(360, 470, 220, 20);
			btn_tec_set.addActionListener(this);
			add(btn_tec_set);
			
			
			
			//技セット
			label = new ELabel("技セット");
			label.setRect(370, 555, 20, 20);
			add(label);
			
			
			tec_techset = new BasicTextField("");
			tec_techset.setRect(425,555,220,20);
			tec_techset.setEditable(true);
			add(tec_techset);
			
			
			
			//ステータス	
			label = new ELabel("ステータス");
			label.setRect(370, 605, 20, 20);
			add(label);
			
			//テクニック
			tec_states = new BasicTextField("");
			tec_states.setRect(445,605,40,20);
			tec_states.setEditable(true);
			add(tec_states);

			//テックステータス設定コンボボックス
			for(int i = 0; i < STATES_SELECT_MAX; i++) {
				// Each box lists the same states. Item i above 0 stands for bit 1 << (i-1) of the
				// tec states value, so item 1 is 1 and item 7 is 64.
				tecstates_select[i] = new BasicComboBox();
				tecstates_select[i].addItem("");// 0
				tecstates_select[i].addItem("STATE_STAND");// 1
				tecstates_select[i].addItem("STATE_WALK");// 2
				tecstates_select[i].addItem("STATE_DASH");// 3
				tecstates_select[i].addItem("STATE_FLOW");// 4
				tecstates_select[i].addItem("STATE_LAND");// 5
				tecstates_select[i].addItem("STATE_BREAK");// 6
				tecstates_select[i].addItem("STATE_SITTING");// 7
				// The boxes are 130 apart starting at x 480: 480, 610 and 740.
				tecstates_select[i].setRect(445 + i*130 + 35,605,120,20);
				add(tecstates_select[i]);
				tecstates_select[i].addItemListener(this);
			}
			
			
			//条件
			label = new ELabel("技の条件");
			label.setRect(370, 630, 20, 20);
			add(label);
			
			
			tec_requires = new BasicTextField("");
			tec_requires.setRect(445,630,40,20);
			tec_requires.setEditable(true);
			add(tec_requires);
			
			
			//テックリクエストコンボボックス
			tec_requires_select = new BasicComboBox();
			// Unlike the state boxes this is a single choice. Item i above 0 writes 1 << (i-1)
			// into tec_requires, so item 1 gives 1 and item 14 gives 8192; item 0 writes 0.
			tec_requires_select.addItem("");// 0
			tec_requires_select.addItem("振り向きざま攻撃");// 1
			tec_requires_select.addItem("ダッシュし始め攻撃");// 2
			tec_requires_select.addItem("トドメ攻撃");// 3
			tec_requires_select.addItem("垂直ジャンプ攻撃");// 4
			tec_requires_select.addItem("ジャンプ頂点攻撃");// 5
			tec_requires_select.addItem("しばらく立ち止まって攻撃");// 6
			tec_requires_select.addItem("しばらくダッシュして攻撃");// 7
			tec_requires_select.addItem("投げ技");// 8
			tec_requires_select.addItem("着地攻撃");// 9
			tec_requires_select.addItem("トドメからの連続攻撃。コンボ判定からのみ有効。");// 10
			tec_requires_select.addItem("タメ攻撃");// 11
			tec_requires_select.addItem("ボルテージ1以上");// 12
			tec_requires_select.addItem("ボルテージ2以上");// 13
			tec_requires_select.addItem("ボルテージ3以上");// 14
			// Placed 10 pixels lower than tec_requires, at the same x.
			tec_requires_select.setRect(445,640,400,20);
			add(tec_requires_select);
			tec_requires_select.addItemListener(this);

			
			
			//技の出し方
			label = new ELabel("技の出し方");
			label.setRect(655, 555, 20, 20);
			add(label);
			
			
			
			tec_ctr = new BasicTextField("");
			tec_ctr.setRect(720,555,120,20);
			tec_ctr.setEditable(true);
			add(tec_ctr);
			
			
			//ダメージ
			label = new ELabel("ダメージ");
			label.setRect(530, 580, 20, 20);
			add(label);
			
			//ダメージ
			tec_damage = new BasicTextField("");
			tec_damage.setRect(585,580,60,20);
			tec_damage.setEditable(true);
			add(tec_damage);
			
			
			//ボルテージ消費量
			label = new ELabel("ボルテージ消費量");
			label.setRect(370, 580, 20, 20);
			add(label);
			
			
			//ボルテージ消費量
			tec_usevoltage = new BasicTextField("");
			tec_usevoltage.setRect(469,580,50,20);
			tec_usevoltage.setEditable(true);
			add(tec_usevoltage);
			
			
			//ボタン
			label = new ELabel("ボタン");
			label.setRect(655, 580, 20, 20);
			add(label);
			
			
			tec_button = new BasicTextField("");
			tec_button.setRect(695,580,40,20);
			tec_button.setEditable(true);
			add(tec_button);
			
			//ボタン選択コンボボックス
			skillbutton_select = new BasicComboBox();
			// Items 0, 1 and 2 write 1, 2 and 5 into tec_button, and item 3 empties it. set_Tec
			// maps 1, 2 and 5 back to items 0 to 2 and any other stored number to item 3.
			skillbutton_select.addItem("Cボタン");// 0
			skillbutton_select.addItem("Vボタン");// 1
			skillbutton_select.addItem("C+Vボタン");// 2
			skillbutton_select.addItem("");// 3
			// Laid over tec_button at the same origin.
			skillbutton_select.setRect(695,580,90,20);
			add(skillbutton_select);
			skillbutton_select.addItemListener(this);
			
			
			//スクリプト
			label = new ELabel("No");
			label.setRect(600, 680, 20, 20);
			add(label);
			
			
			tec_scp_no = new BasicTextField("");
			tec_scp_no.setRect(635,680,30,20);
			tec_scp_no.setEditable(true);
			add(tec_scp_no);
			
			
			//スクリプト
			label = new ELabel("スクリプト");
			label.setRect(680, 680, 20, 20);
			add(label);
			
			
			tec_scp = new BasicTextField("");
			tec_scp.setRect(750,680,40,20);
			tec_scp.setEditable(true);
			add(tec_scp);
			
			
			
			//リストに追加するボタン
			btn_scp_set = new FlatButton("←この番号をリストに追加");
			btn_scp_set.setRect(600, 655, 180, 20);
			btn_scp_set.addActionListener(this);
			add(btn_scp_set);
			
			
			// ディスプレイパネルの背景
			skilldata_bgbackfigure = new DrawingFigure();
			skillpanel_backrect = new Rectangle();
			skilldata_bgbackfigure.setDrawingObject(skillpanel_backrect);
			skilldata_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			skilldata_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
			
			//前読み込み
			ToolConfingEditorContainer.Init_CloneFileReader();
			// Reads the record at accs_point through the loaders, so every list panel above must
			// already exist. Init_CloneFileReader is called just before, as NamePanel.init also
			// does earlier when its panel is built.
			setViewData();

			//パーツ
			setPartsData();
			
		}
		
		/**
		 * Child panels sit at fixed offsets with sizes taken from the bounds. With bounds 840x784
		 * the name list is 240 by 614 at (0,50) and the skill panel is 520 by 454 at (350,255).
		 */
		public void updateLayout() {
			rist_src.setRect(0, 50, bnd.w-600, bnd.h-170);
			skill_scr.setRect(350, 255, bnd.w-320, bnd.h-330);
			ability_scr.setRect(350, 370, bnd.w, bnd.h);
			tec_scr.setRect(350, 470, bnd.w, bnd.h-200);
			scp_scr.setRect(370, 655,bnd.w, bnd.h-250);
			parts_scr.setRect(720, 125,bnd.w-200, bnd.h-200);
			// These three positions replace the ones set in the constructor each time layout runs.
			btn_parts_set.setRect(455, 98, 250, 20);
			btn_skill_set.setRect(360, 293, 180, 20);
			btn_tec_set.setRect(360, 510, 220, 20);
			// panel_backrect frames the parts area from (340,124) with size bnd.w-400 by
			// bnd.h-700, which is 440 by 84 for 840x784. skillpanel_backrect starts at (340,248)
			// with size bnd.w-200 by bnd.h-340.
			panel_backrect.set(340, 124, bnd.w-400, bnd.h-700, 2);
			partsdata_bgbackfigure.setDrawingObject(panel_backrect);
			skillpanel_backrect.set(340, 248, bnd.w-200, bnd.h-340, 2);
			skilldata_bgbackfigure.setDrawingObject(skillpanel_backrect);
		}

		
		/**
		 * アクション イベント 
		 */
		public void actionPerformed(ActionEvent e) {
			// The branch is chosen by comparing the source with each button by identity; a source
			// that matches none of them does nothing.
			Object o = e.getSource();
			
			// ボタン処理をする
			if(o == btn_parts_set){
				// Reloads parts_path, parts_parts and parts_select from parts[parts_no] of the
				// current record. Nothing is written to the record here.
				setPartsData();
			}
			else if(o == btn_skill_set){


			}

			else if(o == btn_tec_set){

			
			}
				
			else if(o == btn_Savet){
				// FileWrite reports success as a boolean. The outcome is only printed to standard
				// output, and nothing in the window changes.
				if(ToolConfingEditorFileManager.FileWrite()){
					System.out.println("セーブ成功！\n");
				}
				else{
					System.out.println("セーブ失敗\n");
				}

			}
			
			else if(o == btn_accsdata_set){

				//ロード追加
				setAccsListData();
				// setAccsListData first writes the fields into the record at accs_point.
				// setAccsList then rebuilds the name list from all records so an edited name
				// shows; the other lists are not rebuilt.
				setAccsList();
			}


		}


		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// Both frames are painted under the children, the parts frame first and then the skill
			// frame.
			partsdata_bgbackfigure.paint(g);
			skilldata_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		
		/**
		 * コンボボックスの選択を各入力欄に反映する
		 */
		public void itemStateChanged(ItemEvent e) {
			// This panel registered itself on the combo boxes, so their events arrive here rather
			// than at the outer window's itemStateChanged. The selected index goes straight into
			// parts_parts: item 6 writes "6".
			if(e.getSource() == parts_select) {
				parts_parts.setText(parts_select.getSelectedIndex()+"");
			}


			if(e.getSource() == skillbutton_select) {
				// Button choice to tec_button text: item 0 gives 1, item 1 gives 2, item 2 gives
				// 5, and item 3 or any other index clears the field.
				if(skillbutton_select.getSelectedIndex()==0){
					tec_button.setText("1");
				}
				else if(skillbutton_select.getSelectedIndex()==1){
					tec_button.setText("2");
				}
				else if(skillbutton_select.getSelectedIndex()==2){
					tec_button.setText("5");
				}
				else{
					tec_button.setText("");
				}

			}
			if(e.getSource() == abilityflags_select) {
				
				// Also covers any negative index; both cases clear the field.
				if(abilityflags_select.getSelectedIndex() <= 0){
					ability_flags.setText("");
				}
				// 1 ~ 9
				else if(abilityflags_select.getSelectedIndex() >= 0 && abilityflags_select.getSelectedIndex() <= 9){
					// Items 1 to 9 become 0 to 8, so item 5 writes "4".
					ability_flags.setText(""+(abilityflags_select.getSelectedIndex()-1));
				}
				// 10 ~ 16
				else if(abilityflags_select.getSelectedIndex() >= 10 && abilityflags_select.getSelectedIndex() <= 16){
					// Items 10 to 16 become 30 to 36, so item 12 writes "32". Item 17 below writes
					// "80".
					ability_flags.setText("" + (abilityflags_select.getSelectedIndex() + 20));
				}
				else if(abilityflags_select.getSelectedIndex() == 17){
					ability_flags.setText("" + (abilityflags_select.getSelectedIndex() + 63));
				}
				else{
					ability_flags.setText("");
				}

				updateMatrix();
				repaint();
				
			}
			
			
			// a collects the state mask and b is rebuilt for each box. The requires block below
			// resets all three before using them.
			int i, a = 0, b = 1;
			// テックステータス設定コンボボックス
			if(e.getSource() == tecstates_select[0]||e.getSource() == tecstates_select[1]||e.getSource() == tecstates_select[2]) {
				// A change to any of the three boxes recomputes the mask from all of them. Box 0
				// on item 1 and box 1 on item 3 give 1 | 4 = 5, written as "5". Blank boxes add
				// nothing, and the same item in two boxes sets its bit only once.
				for(i = 0; i < STATES_SELECT_MAX; i++) {
					if(tecstates_select[i].getSelectedIndex() != 0){
						b = 1;
						b <<= tecstates_select[i].getSelectedIndex() - 1;
						a |= b;
					}
				}
				tec_states.setText(a + "");
			}
			
			
			//////////////////////////////////////////////////////////////////////////////
			// 技の条件
			// 1 2 4 8 16 32 64
			i = 0;
			a = 0;
			b = 1;
			// 技の条件設定コンボボックス
			if(e.getSource() == tec_requires_select) {
				// Item 4 shifts b left by 3, writing "8"; item 0 writes "0".
				i = tec_requires_select.getSelectedIndex();
				//最初を除いて判定
				if(i > 0){
					b <<= i - 1;
					tec_requires.setText(b + "");
				}
				else{
					tec_requires.setText("0");
				}
			}
		}
	}
	
	
	/**
	 * Copies the form into the record at accs_point and into the entries picked by parts_no,
	 * skill_no, abi_no, tec_no and scp_no. Assignments happen in order, so a parse that throws
	 * part way leaves the earlier fields already changed in the record.
	 */
	private void setAccsListData()
	{

		// With no records loaded nothing is written and the fields keep their text.
		if(ToolConfingEditorContainer.AccsDataSize()==0)return;
		// parts_parts is parsed before any assignment, so a non-integer there, including an empty
		// field, throws NumberFormatException and changes nothing.
		int i_temp;
		//アクセサリー基本情報
		i_temp = Integer.valueOf(parts_parts.getText()).intValue();
		ToolConfingEditorContainer.Call_AccsDate(accs_point).desc = desc.getText();
		ToolConfingEditorContainer.Call_AccsDate(accs_point).name = name.getText();
		ToolConfingEditorContainer.Call_AccsDate(accs_point).footoffs = footoffs.getValue();
	
		//パーツ
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no] != null)
		{
			// The part is written only when its slot is non-null; i_temp still holds the
			// parts_parts number here.
			ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no].parts = i_temp;
			ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no].path = parts_path.getText();
		}
	
		//スキル
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill != null)
		{
			// The name and description of skill[skill_no] are written before the ability and tec
			// blocks, so they are kept even when a later parse fails.
			ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].name = skill_name.getText();
			ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].desc = skill_desc.getText();
		
			//アビリティー
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability != null)
			{
				// val is stored before flags is parsed. With the blank flag item chosen,
				// ability_flags is empty, the parse throws, and the new val stays in the record.
				i_temp = Integer.valueOf(ability_val.getText()).intValue();
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].val = i_temp;
				i_temp = Integer.valueOf(ability_flags.getText()).intValue();
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].flags = i_temp;
			}
		
			//技
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec != null)
			{
				// The name is stored before the numeric fields below are parsed, so it is kept
				// even if one of those parses throws.
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].name = tec_name.getText();
				// The states, condition, damage, button and voltage fields must all be decimal
				// integers. A blank button choice empties its field and makes the parse throw;
				// the blank condition writes 0, no condition.
				i_temp = Integer.valueOf(tec_states.getText()).intValue();//状態
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].states = i_temp;
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].techset = tec_techset.getText();
				
				
				i_temp = Integer.valueOf(tec_requires.getText()).intValue();//条件
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].requires = i_temp;
				i_temp = Integer.valueOf(tec_damage.getText()).intValue();//ダメージ
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].damage = i_temp;
				i_temp = Integer.valueOf(tec_button.getText()).intValue();//ボタン
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].button = i_temp;
				i_temp = Integer.valueOf(tec_usevoltage.getText()).intValue();//消費ボルテージ
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].usevoltage = i_temp;
				ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].ctr = tec_ctr.getText();
			
			
				//スクリプト
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp != null)
				{
					// Only slot scp_no is replaced; the array's length and its other slots are
					// untouched.
					ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[scp_no] = tec_scp.getText();
				}
			}
		}
	}
	
	//各リスト読み込み設定
	private void setAccsList()//アクセサリーの名前リストを読み込み
	{
		
		//名前リスト前読み込み
		name_listpanel.removeAllItems();
		//読み込み
		if(ToolConfingEditorContainer.AccsDataSize()>0)
		{
			// Adds one row per non-null record, labelled with its index padded to three digits: 7
			// gives "007 : name" and 42 gives "042 : name". Null records get no row, so row
			// numbers can be smaller than record indexes; updateUserEquipName converts back by
			// counting non-null records.
			for(int i=0;i<ToolConfingEditorContainer.AccsDataSize();i++)
			{
				if(ToolConfingEditorContainer.Call_AccsDate(i) != null)
				{
					//名前表示
					if(i<10) name_listpanel.addItem("00"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
					//10の位
					else if(i<100) name_listpanel.addItem("0"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
					//100の位
					else name_listpanel.addItem(i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
				}
			}
		}
	}
	
	
	/**
	 * Shows the record at accs_point in every field and list, then resets each child index to 0
	 * from the top level down, because each loader reads the indexes above it: parts, then skill,
	 * ability, tec and scp.
	 */
	private void setViewData()//各データセット
	{
		
		//各データセット
		//アクセサリーナンバー
		no.setValue(accs_point);
		//ネームセット
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).name != null)
		{
			// Only reached when the name is non-null; a null name leaves the previous record's
			// text in place, and the description below works the same way.
			name.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).name);
		}
		//説明セット
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).desc != null)
		{
			desc.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).desc);
		}
		//足の長さセット
		footoffs.setValue(ToolConfingEditorContainer.Call_AccsDate(accs_point).footoffs);
		//パーツ
		setSkillData();
		
		
		//パーツ
		parts_no = 0;
		// parts_no is reset before setPartsList and setPartsData, which both index the parts array
		// with it.
		parts.setValue(parts_no);
		setPartsList();
		setPartsData();
		
		////////////////////////////////////////////
		//スキル
		skill_no = 0;
		// skill_no must be 0 before this call and before the ability, tec and scp loaders that
		// follow, since all of them read skill[skill_no].
		setSkill_List_Data();
		//アビリティー
		setAbilityData();
		// abi_no is reset after setAbilityData because that method lists every ability of the
		// skill and does not read abi_no; setSkill_Ability does.
		abi_no = 0;
		setSkill_Ability();
		tec_no = 0;
		setTec_list();
		set_Tec();
		scp_no = 0;
		setScp_list();
		set_Scp_data();
		
	}
	
	
	//パーツデータ表示
	private void setPartsData()//各データセット
	{
		// With a null parts array the parts fields keep whatever text they had.
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts == null) return;
		
		// String concatenation shows a null path as the text "null".
		parts_path.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no].path);
		parts_parts.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no].parts);
		// The stored parts number is used directly as the combo index, so only 0 to 17 match a
		// listed item.
		parts_select.setSelectedIndex(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[parts_no].parts);
		

	}
	
	
	//スキルリスト表示
	private void setSkillData()
	{
		//スキル
		sk_listpanel.removeAllItems();
		//読み込み
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null) return;
		// Rows go only to skills with a non-null name, padded as in the name list, so skill 3
		// gives "003 : name". The list is cleared before the null check, so a record without
		// skills shows an empty list.
		for(int i = 0; i < ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length; i++) {
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[i].name != null) {
				//名前表示
				if(i < 10) {
					//1の位
					sk_listpanel.addItem("00" + i
							+ " : "
							+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[i].name);
				}
				else if(i < 100) {//10の位
					sk_listpanel.addItem("0" + i
							+ " : "
							+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[i].name);
				}
				else {//100の位
					sk_listpanel.addItem(i
							+ " : "
							+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[i].name);
				}
			}
		}
		sk_listpanel.revalidate();
		sk_listpanel.repaint();
	}
	
	//各データ表示
	private void setSkill_List_Data()
	{
		// skill_no must index an existing skill; the fields show that skill's name and
		// description.
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill != null) {
			//ナンバー
			skill.setValue(skill_no);
			
			//スキル名
			skill_name.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].name);
			
			//スキルの説明
			skill_desc.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].desc);
		}
	}
	
	//各データ表示
	private void setSkill_Ability()
	{
		//初期化
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point) == null){
			//ナンバー
			ability.setValue(0);
			
			// Each of the four guards, from the record down to ability[abi_no], clears the ability
			// fields and selects the blank flag item before returning, so nothing from the ability
			// shown before remains.
			ability_val.setText("");
			ability_flags.setText("");
			abilityflags_select.setSelectedIndex(0);
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null) {
			//ナンバー
			ability.setValue(0);
			
			ability_val.setText("");
			ability_flags.setText("");
			abilityflags_select.setSelectedIndex(0);
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability == null) {
			//ナンバー
			ability.setValue(0);
			
			ability_val.setText("");
			ability_flags.setText("");
			abilityflags_select.setSelectedIndex(0);
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no] == null) {
			//ナンバー
			ability.setValue(0);
			
			ability_val.setText("");
			ability_flags.setText("");
			abilityflags_select.setSelectedIndex(0);
			return;
		}
		//ナンバー
		ability.setValue(abi_no);
		
		//	ボリューム
		ability_val.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].val);
		
		//フラグ
		ability_flags.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].flags);
		ability_flags.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].flags);
		// Selects the flag item from the stored number, so flags 32 selects item 12. The text
		// field above keeps the exact number even when no item matches.
		abilityflags_select.setSelectedIndex(abilityFlagsIndex(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[abi_no].flags));
	}
	
	// Reverse of the index-to-flag mapping in itemStateChanged; other flags select the blank item.
	private int abilityFlagsIndex(int flags)
	{
		// Worked cases: 4 gives item 5, 33 gives item 13, 80 gives item 17, and values such as 9
		// or 50 give item 0.
		if(flags >= 0 && flags <= 8) return flags + 1;
		if(flags >= 30 && flags <= 36) return flags - 20;
		if(flags == 80) return 17;
		return 0;
	}
	
	
	//アビリティー リスト追加
	private void setAbilityData()
	{
		
		//アビリティー
		abi_listpanel.removeAllItems();
		
		// abi_listpanel has already been emptied, so each early return leaves an empty list. Rows
		// show each ability's val rather than a name: ability 2 with val 15 gives "002 : 15".
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point) == null){
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null) {
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability == null) {
			return;
		}
		//読み込み
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability != null) {
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length > 0) {
				for(int i = 0; i < ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length; i++) {
					if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length != 0) {
						//名前表示
						if(i < 10) {
							//1の位
							abi_listpanel.addItem("00" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
						}
						else if(i < 100) {//10の位
							abi_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
						}
						else {//100の位
							abi_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
						}
					}
				}
			}
			abi_listpanel.revalidate();
			abi_listpanel.repaint();
		}
	}
	
	/**
	 * テクニック　リストに追加
	 */
	private void setTec_list()//技の名前リストを読み込み
	{
		
		//名前リスト前読み込み
		tec_listpanel.removeAllItems();
		
		
		// The list is cleared first, so each guard leaves it empty. Rows show tec names padded to
		// three digits; TecPanel.init uses two, but setViewData replaces those rows at the end of
		// SelectNamePanel's constructor.
		if(ToolConfingEditorContainer.AccsDataSize() <= 0){
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null)return;
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec == null)return;
		
		
		//読み込み
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec != null) {
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length > 0) {
				for(int i = 0; i < ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length; i++) {
					if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length != 0) {
						//名前表示
						if(i < 10) {
							//1の位
							tec_listpanel.addItem("00" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i].name);
						}
						else if(i < 100) {//10の位
							tec_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i].name);
						}
						else {//100の位
							tec_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i].name);
						}
					}
				}
			}
		}
		tec_listpanel.revalidate();
		tec_listpanel.repaint();
	}
	
	
	//各データ表示
	
	private void set_Tec()
	{
		// The two guards clear every tec field, select the blank button item and reset all state
		// boxes before returning. Otherwise the fields are filled from tec[tec_no], and then the
		// button and state combo boxes are set from the stored numbers.
		int a, i, n = 0;
		//初期化
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null) {
			//テクナンバー
			tec_nodata.setValue(0);
			tec_name.setText("");
			tec_techset.setText("");
			tec_states.setText("");
			tec_requires.setText("");
			tec_damage.setText("");
			tec_button.setText("");
			tec_usevoltage.setText("");
			tec_ctr.setText("");
			// Index 3 is the blank item of skillbutton_select.
			skillbutton_select.setSelectedIndex(3);
			for(  i = 0; i < STATES_SELECT_MAX; i++) {
				tecstates_select[i].setSelectedIndex(0);
			}
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec == null) {
			//テクナンバー
			tec_nodata.setValue(0);
			tec_name.setText("");
			tec_techset.setText("");
			tec_states.setText("");
			tec_requires.setText("");
			tec_damage.setText("");
			tec_button.setText("");
			tec_usevoltage.setText("");
			tec_ctr.setText("");
			skillbutton_select.setSelectedIndex(3);
			for(  i = 0; i < STATES_SELECT_MAX; i++) {
				tecstates_select[i].setSelectedIndex(0);
			}
			return;
		}
		
		//テクナンバー
		tec_nodata.setValue(tec_no);
		
		//技の名前
		tec_name.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].name);
		
		//テックセット
		tec_techset.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].techset);
		
		//ステータス
		tec_states.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].states);
		
		//技の条件
		tec_requires.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].requires);
		
		//ダメージ
		tec_damage.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].damage);
		
		//ボタン
		tec_button.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].button);
		
		//ボルテージ消費量
		tec_usevoltage.setText(""+ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].usevoltage);
		
		//技の出し方
		tec_ctr.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].ctr);
		
		// Reverse of the mapping in itemStateChanged: 1, 2 and 5 select items 0, 1 and 2. Any
		// other number, including 0, selects blank item 3 while tec_button still shows the number.
		switch(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].button){
			case 0x00000001:
			skillbutton_select.setSelectedIndex(0);
			break;
			case 0x00000002:
			skillbutton_select.setSelectedIndex(1);
			break;
			case 0x00000005:
			skillbutton_select.setSelectedIndex(2);
			break;
			default:
			skillbutton_select.setSelectedIndex(3);
			break;
			
		}
		
		
		// 1 2 4 8 16 32 64
		// テックステータスコンボボックス用設定
		a = 0;
		n = 0;
		// Decodes the states mask into up to three boxes, lowest bit first; bit k selects item
		// k+1. For states 5 (binary 101), bit 0 is set, so box 0 gets item 1; bit 1 is clear; bit
		// 2 is set, so box 1 gets item 3; a is then 0 and the loop stops. Only bits 0 to 6 are
		// examined, and at most three are shown.
		a = ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].states;
		
		//ステータス選択用コンボボックス全て最初の部分を選択
		for(i = 0; i < STATES_SELECT_MAX; i++) {
			tecstates_select[i].setSelectedIndex(0);
		}
		//ビットを調べて選択
		for(i = 1; i < 8; i++) {
			//一番右のビットを調べ１なら選択
			if((a&0x01)==1){
				// n counts filled boxes, so set bits fill the boxes left to right without gaps.
				tecstates_select[n].setSelectedIndex(i);
				n++;
			}
			//一つビットをずらす
			a >>= 1;
			//読み込みが終わったら終了
			if(n >= STATES_SELECT_MAX)break;
			//ステータスが０なら終了
			if(a <= 0)break;
			if(i > 8)break;
		}
		
		
	}
	
	/**
	 * スクリプト　データ表示
	 */
	private void set_Scp_data()//各データセット
	{

		// With no records this returns before touching the scp fields, unlike the null guards
		// below, which clear them.
		if(ToolConfingEditorContainer.AccsDataSize()<=0)return;

		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill==null){
			//スクリプトナンバー
			tec_scp_no.setText("");
			
			//スクリプト
			tec_scp.setText("");

			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec==null){
			//スクリプトナンバー
			tec_scp_no.setText("");
			
			//スクリプト
			tec_scp.setText("");

			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp==null){
			//スクリプトナンバー
			tec_scp_no.setText("");
			
			//スクリプト
			tec_scp.setText("");

			return;
		}

		
		//スクリプトナンバー
		tec_scp_no.setText(""+scp_no);

		
		//スクリプト
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp!=null){
			// tec_scp shows the entry at scp_no of the current tec.
			tec_scp.setText(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[scp_no]);
		}

	}
	
	private void setScp_list()//スクリプトリストを読み込み
	{
		
		// Every guard empties the list before returning, so a record, skill or tec without scp
		// entries shows no rows. Otherwise there is one row per entry, padded to three digits, so
		// entry 3 gives "003 : text".
		if(ToolConfingEditorContainer.AccsDataSize() <= 0){
			//名前リスト前読み込み
			scp_listpanel.removeAllItems();
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill == null){
			//名前リスト前読み込み
			scp_listpanel.removeAllItems();
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec == null){
			//名前リスト前読み込み
			scp_listpanel.removeAllItems();
			return;
		}
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp == null){
			//名前リスト前読み込み
			scp_listpanel.removeAllItems();
			return;
		}


		
		//名前リスト前読み込み
		scp_listpanel.removeAllItems();
		//読み込み
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp != null) {
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length > 0) {
				for(int i = 0; i < ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length; i++) {
					if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length != 0) {
						//名前表示
						if(i < 10) {
							//1の位
							scp_listpanel.addItem("00" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i]);
						}
						else if(i < 100) {//10の位
							scp_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i]);
						}
						else {//100の位
							scp_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i]);
						}
					}
				}
			}
		}
		scp_listpanel.revalidate();
		scp_listpanel.repaint();
	}
	
	
	/**
	 * パーツ リストに追加
	 */

	private void setPartsList()//パーツの名前リストを読み込み
	{
		
		//パーツリストの読み込み
		parts_listpanel.removeAllItems();
		
		// The list is emptied first. Rows carry only the index: "00" to "09" as text for the first
		// ten, then the bare int for 10 to 99. Indexes of 100 and above get no row.
		if(ToolConfingEditorContainer.AccsDataSize()<=0)return;

		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts==null)return;
				
		if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length>=0)
		{
			for(int i=0;i<ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length;i++)
			{
				//名前表示
				if(i<10)
				{	//1の位
					parts_listpanel.addItem("0" + i);
				}
				else if(i<100)
				{	//10の位
					parts_listpanel.addItem(i);
				}
			}
		}
		
		parts_listpanel.revalidate();
		parts_listpanel.repaint();
	}
	
	
	/**
	 * 部位変更の反映
	 */
	public void itemStateChanged(ItemEvent e) {
		// 部位変更コンボボックス処理
		if(e.getSource() == parts_select) {
			// b_parsview ends up true whatever index is selected; then updateMatrix runs and the
			// window is repainted.
			b_parsview = true;
			if(parts_select.getSelectedIndex() != 6) {
				b_parsview = true;
			}
			updateMatrix();
			repaint();
		}
	}
	
	/**
	 * 表示設定
	 */
	public boolean setParsView(boolean b) {
		// For any part other than index 6 (左腕) the flag takes b and the call returns true. With
		// index 6 selected the flag is forced to true and the call returns false, whatever b is.
		System.out.println("表示\n" );
		// パーツが左腕以外はそのまま表示設定
		if(parts_select.getSelectedIndex() != 6) {
			b_parsview = b;
			return true;
		}
		b_parsview = true;
		return false;
	}
	
	/**
	 * 部位の選択
	 */
	public void setRotation(int i) {
		// Selects part i in parts_select. For index 6 b_parsview is also forced to true; other
		// indexes leave it unchanged.
		System.out.println("だいにゅう\n" );
		parts_select.setSelectedIndex(i);
		if(i == 6) {
			b_parsview = true;
		}
		repaint();
	}
	
	//名前リストバー
	class NamePanel extends SettingPanel {
		int[] npcid;
		int idNum;
		
		/**
		 * super() runs first and creates name_listpanel in SettingPanel, which init then fills.
		 */
		NamePanel() {
		super();
		
		//各データのセットと初期化
		init();
	}
	
	/** アクセサリーの名前リストを作成する */
	private void init() {
		int i;
		// Called here before any record is read. NamePanel is built before SelectNamePanel makes
		// its own call, so this is the first call during the window's construction.
		ToolConfingEditorContainer.Init_CloneFileReader();
	
		//名前リストの読み込み
		if(ToolConfingEditorContainer.AccsDataSize()>0){
			// Rows use the same format as setAccsList and skip null records, so a row's position
			// counts only non-null records.
			for( i=0;i<ToolConfingEditorContainer.AccsDataSize();i++){
					
				if(ToolConfingEditorContainer.Call_AccsDate(i)!=null){
					//名前表示
					if(i<10){
						name_listpanel.addItem("00"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
					}//10の位
					else if(i<100){
						name_listpanel.addItem("0"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
					}//100の位
					else{
						name_listpanel.addItem(i +" : "+ ToolConfingEditorContainer.Call_AccsDate(i).name);
					}
				}
			}
		}
	}

	// 選択したアクセサリーを表示する
	public void actionEventListItem(String listItem) {

		//アクセサリーを指定
		int index = name_listpanel.getSelectedIndex();
		// The row index, not the text of listItem, decides the record. When it maps to one,
		// setViewData reloads every field and list for it.
		if(updateUserEquipName(index)){
			setViewData();
		}

		
	}

	
	// リストの位置からアクセサリー番号をセット
	private boolean updateUserEquipName(int index) {
		// Finds the record for a row by counting non-null records from index 0. With records [A,
		// null, B, C], row 2 counts A, B and C and stops at i = 3, so accs_point becomes 3.
		if(ToolConfingEditorContainer.AccsDataSize()<=index)return false;//データ数以上のときは読み込めない

		// accs_point serves as the counter during the loop, so it holds a count until the match is
		// found.
		accs_point = 0;
		//リスト読み込み
		for(int i=0;;i++){
			if(ToolConfingEditorContainer.Call_AccsDate(i) != null)accs_point++;
			if(accs_point==index+1){
				accs_point = i;
				return true;
			}
		}
	}
	
}
	
	//セッティングパネル1
	class SettingPanel extends Container {
		
		BasicScrollPane sp;
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		/**
		 * -1 until a row is picked; afterwards the index of the last picked row.
		 */
		int selectListNo = -1;
		
		SettingPanel() {
			super();

			// Assigns the shared outer field name_listpanel. A click with a count of one or more
			// becomes an action event, so a single click loads a row; the event is consumed but
			// still passed to the base handler.
			name_listpanel = new BasicListPanel(){
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			name_listpanel.addActionListener(this);
			sp = new BasicScrollPane(true, false);
			sp.setRect(8, 8, 128, 128);
			sp.setContent(name_listpanel);
			add(sp);
			

			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {
			// The scroll pane is inset 8 on the left and top and is 20 narrower and 18 shorter
			// than the panel; the frame covers the whole panel.
			sp.setRect(8, 8,bnd.w-20, bnd.h-18);
			panel_backrect.set(0,0,bnd.w,bnd.h, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		

		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == name_listpanel || o == btn_set) {
				// The row is read from the list itself, and selectListNo is recorded only after
				// the subclass handler has run.
				Object listobj = name_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					selectListNo = name_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}
	
	
	//スキル表示用
	//セッティングパネル2 スキル
	class SkillPanel extends SettingSkill {
		int[] npcid;
		int idNum;
		
		SkillPanel() {
			super();
			
			//各データのセットと初期化
			init();
		}
		
		/** スキルリストを作成する */
		private void init() {
			// Reads record 2 directly instead of accs_point; both are 2 at construction, and
			// setViewData rebuilds this list from accs_point at the end of SelectNamePanel's
			// constructor. Here null skills are skipped, while setSkillData skips skills whose
			// name is null.
			int i;
			
			//スキル表示
			if(ToolConfingEditorContainer.Call_AccsDate(2).skill.length>0){
				for( i=0;i<ToolConfingEditorContainer.Call_AccsDate(2).skill.length;i++){
					
					if(ToolConfingEditorContainer.Call_AccsDate(2).skill[i]!=null){
						//名前表示
						if(i<10){
							sk_listpanel.addItem("00"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(2).skill[i].name);
						}//10の位
						else if(i<100){
							sk_listpanel.addItem("0"+i +" : "+ ToolConfingEditorContainer.Call_AccsDate(2).skill[i].name);
						}//100の位
						else{
							sk_listpanel.addItem(i +" : "+ ToolConfingEditorContainer.Call_AccsDate(2).skill[i].name);
						}
					}
				}
			}
		}
		
		public void actionEventListItem(String listItem) {
			
			//リスト指定
			int index = sk_listpanel.getSelectedIndex();
			
			//リストセット
			if(updateSkilldata(index)){
				updateSkilldata(index);
				// After skill_no changes, the lower levels are reloaded from the top down: the
				// ability list and fields with abi_no 0, the tec list and fields with tec_no 0,
				// then the scp list and fields with scp_no 0.
				setAbilityData();
				abi_no = 0;
				setSkill_Ability();
				tec_no = 0;
				setTec_list();
				set_Tec();
				scp_no = 0;
				setScp_list();
				set_Scp_data();

			}
			
		}
		

		private boolean updateSkilldata(int index) {
			
			// A row index at or past the skill count is rejected. Otherwise non-null skills are
			// counted as in updateUserEquipName: with skills [s0, null, s2], row 1 ends with
			// skill_no = 2.
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=index)return false;//スキル数以上のときは読み込めない

			skill_no = 0;
			//リスト読み込み
			for(int i=0;;i++){
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[i] != null)skill_no++;
				if(skill_no==index+1){
					skill_no = i;
					return true;
				}
			}
		}

	}
	
	//スキル表示用
	//セッティングパネル2 スキル
	class SettingSkill extends Container {
		
		BasicScrollPane sp_skill;
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		int selectListNo = -1;
		
		ELabel label;
		
		SettingSkill() {
			super();
			
			
			// Assigns the shared field sk_listpanel and turns each click into an action event, as
			// SettingPanel does for the name list.
			sk_listpanel = new BasicListPanel(){
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			sk_listpanel.addActionListener(this);
			sp_skill = new BasicScrollPane(true, false);
			sp_skill.setRect(8, 8, 128, 128);
			sp_skill.setContent(sk_listpanel);
			add(sp_skill);
			
			
			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {
			// Sizes come from the panel bounds: a list of bnd.w-100 by bnd.h-440 at (7,7) inside a
			// frame of bnd.w-80 by bnd.h-423. That leaves 13 pixels to the right of the list and
			// 10 below it, inside the frame.
			sp_skill.setRect(7, 7,bnd.w-100, bnd.h-440);
			panel_backrect.set(0,0,bnd.w-80,bnd.h-423, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		
		
		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == sk_listpanel || o == btn_set) {
				Object listobj = sk_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					// Runs after the subclass handler has set skill_no, so the skill fields show
					// the skill just picked.
					setSkill_List_Data();
					selectListNo = sk_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}
	
	
	//アビリティー表示用
	//セッティングパネル2 アビリティー
	class AbilityPanel extends SettingAbility {
		int[] npcid;
		int idNum;
		/**
		 * init sets this to 1 when the record, its skills or the current skill's abilities are
		 * missing; the list is filled only while it is 0.
		 */
		int no_data_f=0;
		
		AbilityPanel() {
			super();
			
			//各データのセットと初期化
			init();
		}
		
		/** アビリティーリストを作成する */
		private void init() {
			int i;
			
			// Each branch is reached only if the one before found data, so a record is read only
			// when at least one record exists.
			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				no_data_f=1;
			}

			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null)
			{
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability==null)
			{
				no_data_f=1;
			}
			
			
			//アビリティー表示
			if(no_data_f==0&&ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability != null){
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length>0){
					for( i=0;i<ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length;i++){
						if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length!=0){
							//名前表示
							if(i<10){
								//1の位
								abi_listpanel.addItem("00" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
							}
							else if(i<100){//10の位
								abi_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
							}
							else{//100の位
								abi_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i].val);
							}
							
						}
					}
				}
			}
		}
		
		public void actionEventListItem(String listItem) {
			
			//リスト指定
			int index = abi_listpanel.getSelectedIndex();
			
			//リストセット
			if(updateAbilitydata(index)){
				// Only the ability fields are refreshed; the lists and fields of the other levels
				// keep their content.
				setSkill_Ability();
			}
			
		}

		private boolean updateAbilitydata(int index) {

			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null){
				return false;
			}
			
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability==null){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability.length<=index){
				return false;//アビリティー数以上のときは読み込めない
			}


			abi_no = 0;
			//リスト読み込み
			for(int i=0;;i++){
				// Counts non-null abilities up to row index+1, as updateSkilldata does for skills,
				// and leaves abi_no on the matching array index.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].ability[i] != null)abi_no++;
				if(abi_no==index+1){
					abi_no = i;
					return true;
				}
			}
		}


	}
	
	
	//アビリティー表示用
	//セッティングパネル2 アビリティー
	class SettingAbility extends Container {
		
		BasicScrollPane sp_ability;
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		int selectListNo = -1;
		
		ELabel label;
		
		SettingAbility() {
			super();
			
			
			// Assigns the shared field abi_listpanel and turns clicks into action events, like the
			// other list panels.
			abi_listpanel = new BasicListPanel(){
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			abi_listpanel.addActionListener(this);
			sp_ability = new BasicScrollPane(true, false);
			sp_ability.setRect(5, 5, 300, 30);
			sp_ability.setContent(abi_listpanel);
			add(sp_ability);
			
			
			
			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {
			// Fixed sizes, unlike the skill panel: a 350 by 40 list in a 360 by 50 frame, whatever
			// bounds SelectNamePanel sets.
			sp_ability.setRect(5, 5,350, 40);
			panel_backrect.set(0,0,360,50, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		
		
		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == abi_listpanel || o == btn_set) {
				Object listobj = abi_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					selectListNo = abi_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}
	
	
	//テクニック
	//セッティングパネル2 テクニック
	class TecPanel extends SettingTec {
		int[] npcid;
		int idNum;
		/**
		 * Stays 0 while data exists. init sets it to 1 when the record, its skills or the current
		 * skill's tec array is missing.
		 */
		char no_data_f;
		
		TecPanel() {
			super();
			
			no_data_f=0;

			//各データのセットと初期化
			init();
		}
		
		/** テクニック読み込み */
		private void init() {

			int i;
			
			// Same chain of checks as AbilityPanel.init, ending at the tec array instead of the
			// ability array.
			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				no_data_f=1;
			}

			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null)
			{
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec==null)
			{
				no_data_f=1;
			}

			//テクニック表示
			if(no_data_f==0&&ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec != null){
				// Rows use one leading zero here, so tec 3 gives "03 : name", and indexes of 100
				// or more get no row. setTec_list later rebuilds the list with three-digit
				// padding.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length>0){
					for( i=0;i<ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length;i++){
						if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length!=0){
							//名前表示
							if(i<10){
								//1の位
								tec_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i].name);
							}
							else if(i<100){//10の位
								tec_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i].name);
							}
							
						}
					}
				}
			}
		}
		
		public void actionEventListItem(String listItem) {
			
			//リスト指定
			int index = tec_listpanel.getSelectedIndex();
			
			//リストセット
			if(updateTecdata(index)){
				// A new tec resets scp_no to 0 and reloads the scp list and fields, which depend
				// on tec_no.
				set_Tec();
				scp_no = 0;
				setScp_list();
				set_Scp_data();
			}
			
		}
		
		private boolean updateTecdata(int index) {

			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null){
				return false;
			}
			
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec==null){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length<=index){
				return false;//技の数以上のときは読み込めない
			}

			tec_no = 0;
			//リスト読み込み
			for(int i=0;;i++){
				// Counts non-null tec entries to find the array index for the row, and leaves
				// tec_no on it.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[i] != null)tec_no++;
				if(tec_no==index+1){
					tec_no = i;
					return true;
				}
			}
		}


	}
	
	
	//テクニック編集
	//セッティングパネル2 テクニック
	class SettingTec extends Container {
		
		BasicScrollPane sp_tec;
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		int selectListNo = -1;
		
		ELabel label;
		
		SettingTec() {
			super();
			//リストビュー設定
			tec_listpanel = new BasicListPanel(){
				//リスト指定のためのイベント処理
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			// Assigns the shared field tec_listpanel; clicks become action events, as in the other
			// list panels.
			tec_listpanel.addActionListener(this);
			sp_tec = new BasicScrollPane(true, false);
			sp_tec.setRect(5, 5, 300, 30);
			sp_tec.setContent(tec_listpanel);
			add(sp_tec);
			
			
			
			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {

			// A fixed 350 by 40 list in a 360 by 50 frame, like the ability panel.
			sp_tec.setRect(5, 5,350, 40);

			panel_backrect.set(0,0,360,50, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		
		
		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == tec_listpanel || o == btn_set) {
				Object listobj = tec_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					selectListNo = tec_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}
	
	
	//セッティングパネル2 テクニカルスクリプト
	class ScpPanel extends SettingScp {
		int[] npcid;
		int idNum;
		
		char no_data_f;
		
		ScpPanel() {
			super();
			
			no_data_f=0;

			//各データのセットと初期化
			init();
		}
		
		/** スクリプトリストを作成する */
		private void init() {
			
			int i;
			
			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				no_data_f=1;
			}

			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null)
			{
				no_data_f=1;
			}
			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec==null)
			{
				no_data_f=1;
			}
			
			//スクリプト表示
			if(no_data_f==0&&ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp != null){
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec.length>0){
					for( i=0;i<ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length;i++){
						if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length!=0){
							//名前表示
							if(i<10){
								//1の位
								scp_listpanel.addItem("0" + i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i]);
							}
							else if(i<100){//10の位
								scp_listpanel.addItem(i
									+ " : "
									+ ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i]);
							}
							
						}
					}
				}
			}
		}
		
		public void actionEventListItem(String listItem) {
			
			//リスト指定
			int index = scp_listpanel.getSelectedIndex();
			
			//リストセット
			if(updateTecdata(index)){
				// Only the scp fields are refreshed; the scp list stays as it is.
				set_Scp_data();
			}
			
		}
		
		private boolean updateTecdata(int index) {

			if(ToolConfingEditorContainer.AccsDataSize()<=0){					return false;
			}
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill.length<=0){					return false;
			}
			
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no]==null){					return false;
			}
			
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec==null){					return false;
			}
		
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp==null){					return false;
			}
			

			//スクリプト数以上のときは読み込めない
			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp.length<=index){					return false;
			}
			
			scp_no = 0;
			//リスト読み込み
			for(int i=0;;i++){
				// Counts the non-null scp entries of the current tec to map the row to scp_no.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).skill[skill_no].tec[tec_no].scp[i] != null)scp_no++;
				if(scp_no==index+1){
					scp_no = i;
					return true;
				}
			}
		}
		
	}
	
	
	//スクリプト編集
	//セッティングパネル2 スクリプト
	class SettingScp extends Container {
		
		BasicScrollPane sp_tec_scp;// テックスクリプト
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		int selectListNo = -1;
		
		ELabel label;
		
		SettingScp() {
			super();
			//リストビュー設定
			scp_listpanel = new BasicListPanel(){
				//リスト指定のためのイベント処理
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			// Assigns the shared field scp_listpanel and turns clicks into action events.
			scp_listpanel.addActionListener(this);
			sp_tec_scp = new BasicScrollPane(true, false);
			sp_tec_scp.setRect(5, 5, 300, 30);
			sp_tec_scp.setContent(scp_listpanel);
			add(sp_tec_scp);
			
			
			
			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {
			
			// A fixed 200 by 40 list in a 210 by 50 frame.
			sp_tec_scp.setRect(5, 5,200, 40);
			panel_backrect.set(0,0,210,50, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		
		
		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == scp_listpanel || o == btn_set) {
				Object listobj = scp_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					selectListNo = scp_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}
	
	
	//パーツ表示用
	//セッティングパネル2 パーツ
	class PartsPanel extends SettingParts {
		int[] npcid;
		int idNum;
		char no_data_f;
		
		PartsPanel() {
			super();
			
			no_data_f=0;

			//各データのセットと初期化
			init();
		}
		
		/** パーツリストを作成する */
		private void init() {
			int i;
			
			//パーツが一つもないときは処理しない
			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				// no_data_f is set when no record exists or the record has no parts array; the
				// list is then left as it is.
				no_data_f=1;
			}

			else if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts==null)
			{
				no_data_f=1;
			}

			//パーツ表示
			if(no_data_f==0)
			{
				// Rows carry only the index: "00" to "09" for the first ten and the bare int for
				// 10 to 99, the same format setPartsList uses.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length>0){
					for( i=0;i<ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length;i++){
						if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length!=0){
							//名前表示
							if(i<10){
								//1の位
								parts_listpanel.addItem("0" + i);
							}
							else if(i<100){//10の位
								parts_listpanel.addItem(i);
							}
							
						}
					}
				}
			}
		}
		
		public void actionEventListItem(String listItem) {
			
			//リスト指定
			int index = parts_listpanel.getSelectedIndex();
			
			//リストセット
			if(updatePartsdata(index)){
				// Only the parts fields and parts_select are refreshed from parts[parts_no].
				setPartsData();
			}
			
		}
		private boolean updatePartsdata(int index) {
			
			//パーツが一つもないときは処理しない
			if(ToolConfingEditorContainer.AccsDataSize()<=0){
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts==null)
			{
				return false;
			}

			if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts.length<index)
			{
				return false;
			}
			
			parts_no = 0;
			//リスト読み込み
			for(int i=0;;i++){
				// Counts non-null parts to map the row to parts_no, as the other update helpers
				// do.
				if(ToolConfingEditorContainer.Call_AccsDate(accs_point).parts[i] != null)parts_no++;
				if(parts_no==index+1){
					parts_no = i;
					return true;
				}
			}
		}

	}
	/**
	 * パーツ編集
	 */
	class SettingParts extends Container {
		
		BasicScrollPane sp_tec_scp;
		FlatButton btn_set;
		
		DragField[] param = new DragField[3];
		
		DrawingFigure panel_bgbackfigure;
		Rectangle panel_backrect;
		
		int selectListNo = -1;
		
		ELabel label;
		
		SettingParts() {
			super();
			
			
			// Assigns the shared field parts_listpanel; clicks become action events, as in the
			// other list panels.
			parts_listpanel = new BasicListPanel(){
				protected boolean processMouseEvent(MouseEvent e) {
					switch(e.getID()) {
						// 500-506 Java1.1関係イベント
						case 500: // MOUSE_CLICKED
							if(e.getClickCount() >= 1) {
								postActionEvent(e.getModifiers());
							}
							e.consume();
							break;
					}
					return super.processMouseEvent(e);
				}
			};
			parts_listpanel.addActionListener(this);
			sp_tec_scp = new BasicScrollPane(true, false);
			sp_tec_scp.setRect(5, 5, 300, 30);
			sp_tec_scp.setContent(parts_listpanel);
			add(sp_tec_scp);
			
			
			
			// パネル
			panel_bgbackfigure = new DrawingFigure();
			panel_backrect = new Rectangle();
			panel_bgbackfigure.setDrawingObject(panel_backrect);
			panel_bgbackfigure.setInnerStroke(new Stroke(CosmicStyle.gray4, 1));
			panel_bgbackfigure.setFill(CosmicStyle.gray2fill);
			
		}
		
		// レイアウト
		public void updateLayout() {
			
			// A narrow, fixed 40 by 90 list in a 50 by 100 frame, wide enough only for the short
			// index rows.
			sp_tec_scp.setRect(5, 5,40, 90);
			panel_backrect.set(0,0,50,100, 2);
			panel_bgbackfigure.setDrawingObject(panel_backrect);
		}
		
		
		/**
		 * 描画処理
		 */
		public void paint(KWTGraphics g) {
			// パネル
			panel_bgbackfigure.paint(g);
			super.paint(g);
		}
		
		// リスト項目選択時の処理
		public void actionEventListItem(String listItem) {}
		
		/**
		 * アクション イベント. UIアクションから呼び出されるイベント処理
		 */
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			
			// リストを選択した場合、選択した項目を処理する
			if(o == parts_listpanel || o == btn_set) {
				Object listobj = parts_listpanel.getSelectedItem();
				if(listobj != null) {
					actionEventListItem(listobj.toString());
					selectListNo = parts_listpanel.getSelectedIndex();
				}
			}
			
		}
		
	}

}
