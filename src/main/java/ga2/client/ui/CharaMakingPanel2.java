/*
 * Runs the modal style-selection and character-creation window: it loads its layout from a KWT
 * file, places one player model per offered style on the current stage, and lets the player pick a
 * style, enter a name and optionally a country and present skins. setTalkPanel must run before
 * setStageConnector, because the latter sizes and fills the selection array from the script's
 * styles array. Each frame, updateFrame reads the click and hover npc ids left on the event stage
 * panel and turns them into selections or banner updates. The next and back buttons and the L1/R1
 * controls step through styles in a loop. The ok button can first open the inner skin dialog; a
 * later press validates the input and sends a create or re-create command.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.AmpedStageData;
import ga2.data.ChatFilter;
import ga2.data.EventSceneData;
import ga2.data.InitialSkinData;
import ga2.data.NPCInfo;
import ga2.data.OfficialSkinData;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedButton2;
import ga2.laf.amped2.AmpedComboBox2;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.ui.EventStagePanel;

import java.io.File;

import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.kwt.ComboBox;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextFilter;
import raldelin.kwt.TextInput;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.scp.Variable;
import raldelin.util.Inttable;
import raldelin.util.ServerTime;

// スタイル選択画面のクラス
public class CharaMakingPanel2 extends Window{

	StageConnector con;
	StageClient sc;
	AmpedStageData data;
	TalkScript scp;
	EventSceneData ed;
	boolean test = false;

	KWTStruct srt;
	/**
	 * The e_ buttons move eye and the t_ buttons move to, by 0.2 per press in actionPerformed.
	 * They are shown only when test is true.
	 */
	Container e_u,e_d,e_r,e_l,e_zu,e_zo;
	Container t_u,t_d,t_r,t_l,t_zu,t_zo;
	/**
	 * Camera position and target passed to scp.setCamera; their starting values are set in the
	 * constructor.
	 */
	Vector3D eye, to;
	
	// キャラ名用入力欄
	TextInput name;
	// スタイル説明部分用バナー
	ImageFigure banner;
	// スタイル選択決定時に作成するボタン（・記号の下）
	Container ok;
	// スタイル選択やり直すボタン（・記号の下）
	Container reset;
	Container next;
	Container back;
	Container c_make;
	Container c_styledesc;

	/** 国選択用のコンポーネント */
	AmpedComboBox2 country;
	/**
	 * Static, so the chosen country survives into the next panel instance: the constructor
	 * restores it to the combo box, and a successful creation saves it.
	 */
	static int countryindex;
	
	/**
	 * Position in styles of the current selection. selectBack and selectNext may push it to -1 or
	 * styles.length; getNpcID wraps that value, and selectChara then sets it back to a valid index
	 * through getStylesIndex.
	 */
	int stylesindex = 0;
	/**
	 * Style ids read from the script's "styles" field in setTalkPanel, in the order next and back
	 * step through them.
	 */
	int[] styles;
	// スタイル選択肢
	CharaSelect[] sel;
	// スタイル選択肢でクリックした対象ID
	int clicknpcid = -1;
	// スタイル選択肢を覆った対象ID？
	int oncursornpcid = -1;

	/**
	 * Style of the clicked npc; it names the script's "decide" event and the stage model
	 * "style"+id used at creation.
	 */
	int selectstyleid = -1;
	int eventid = -1;
	/**
	 * ServerTime deadline for dropping the hover banner; -1 means the timer is not armed.
	 */
	long nexttime = -1;
	/**
	 * False while the pointer is over next or back, so stage clicks and hovers under those buttons
	 * are discarded instead of selecting a character.
	 */
	boolean mouseenable = true;
	SkinSelectDialog skin;
	/**
	 * True while the skin dialog is open; it changes what ok does and makes ok depend on
	 * fullSelected.
	 */
	boolean skindialog = false;
	
	public CharaMakingPanel2(int eid){
		eventid = eid;
		
		// スタイル選択画面用kwtファイルからデータ読み込み
		srt=LookAndFeel.getLAF().getKWTStruct("kwtdocs/charamake3.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		// 名前入力欄
		name = (TextInput)findNamedComponent("name", this);
		// The same 10-character limit is checked again in actionPerformed, because decideImText
		// can return text the field did not limit.
		name.setMaxLen(10);
		// 名前の一文字目に「・」「_」等の記号を使えない
		name.setTextFilter(new TextFilter.Name());
		
		// スタイル選択肢にカーソル合わせたとき用の説明
		banner = (ImageFigure)findNamedFigure("banner",this);
		banner.setVisible(false);
		
		// 「・作成」ボタン
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		ok.setVisible(false);
		// 「・リセット」ボタン
		reset = (Container)findNamedComponent("reset",this);
		reset.addActionListener(this);
		reset.setVisible(false);
		
		next = (Container)findNamedComponent("next",this);
		next.addMouseListener(this);
		next.setVisible(false);
		back = (Container)findNamedComponent("back",this);
		back.addMouseListener(this);
		back.setVisible(false);
		
		// 「作成」ロゴ
		c_make = (Container)findNamedComponent("c_make",this);
		c_make.addActionListener(this);
		// Frame 0 is the hidden state of these animated containers; setSelected and setStyleInfo
		// move them to frame 1.
		c_make.skipFrameTo(0f);
		c_styledesc = (Container)findNamedComponent("c_styledesc",this);
		c_styledesc.skipFrameTo(0f);
		
		
		e_u = (Container)findNamedComponent("e_u",this);
		e_u.addActionListener(this);
		// With test false, all twelve camera buttons are hidden.
		e_u.setVisible(test);
		e_d = (Container)findNamedComponent("e_d",this);
		e_d.addActionListener(this);
		e_d.setVisible(test);
		e_r = (Container)findNamedComponent("e_r",this);
		e_r.addActionListener(this);
		e_r.setVisible(test);
		e_l = (Container)findNamedComponent("e_l",this);
		e_l.addActionListener(this);
		e_l.setVisible(test);
		e_zu = (Container)findNamedComponent("e_zu",this);
		e_zu.addActionListener(this);
		e_zu.setVisible(test);
		e_zo = (Container)findNamedComponent("e_zo",this);
		e_zo.addActionListener(this);
		e_zo.setVisible(test);

		t_u = (Container)findNamedComponent("t_u",this);
		t_u.addActionListener(this);
		t_u.setVisible(test);
		t_d = (Container)findNamedComponent("t_d",this);
		t_d.addActionListener(this);
		t_d.setVisible(test);
		t_r = (Container)findNamedComponent("t_r",this);
		t_r.addActionListener(this);
		t_r.setVisible(test);
		t_l = (Container)findNamedComponent("t_l",this);
		t_l.addActionListener(this);
		t_l.setVisible(test);
		t_zu = (Container)findNamedComponent("t_zu",this);
		t_zu.addActionListener(this);
		t_zu.setVisible(test);
		t_zo = (Container)findNamedComponent("t_zo",this);
		t_zo.addActionListener(this);
		t_zo.setVisible(test);
		
		eye = new Vector3D(3.5f,8.5f,-2.2f);
		to = new Vector3D(2.8f,7.5f,0.6f);
		setMouseAccessible(false);

		setModal(true);
		closesid = -1;
		opensid = -1;
		startmethod = "show";
		endmethod = "hide";

		// skin stays null when presents are disabled, and then ok goes straight to validation
		// without a skin step.
		if(GameSetting.getSetting().presentskinenabled){
			Vector2D v =  LookAndFeel.getLAF().getSizeDimension();
			skin = new SkinSelectDialog();
			skin.setPosition(v.x*0.5f, v.y*0.5f);
		}

		if (GameSetting.getSetting().selectablecountry) {
			Container nameinput =  (Container)findNamedComponent("nameinput", this);
			// If the layout has no nameinput container, country stays null, so the country check
			// and the country argument are both skipped.
			if(nameinput == null) return;
			nameinput.skipFrameTo(10f);

			country = (AmpedComboBox2)findNamedComponent("selectcountry", this);
			String[][]selectcountry = GameSetting.getSetting().selectcountry;
			// Only column 0 of each selectcountry row is shown; column 1 is the code hashed at
			// creation. The check in actionPerformed treats row 0 as "no country".
			for (int l=0; l<selectcountry.length; l++)
				country.addItem(selectcountry[l][0]);
			country.setSelectedIndex(countryindex);
		}
	}

	/**
	 * Must be called before setStageConnector, which reads styles.length.
	 */
	public void setTalkPanel(TalkPanel p){
		scp = p.scp;
		Variable v = (Variable)scp.getField("styles");
		styles = (int[])v.o;
	}
	EventStagePanel eventstagepanel = null;
	/**
	 * eventstagepanel stays null unless the stage panel is an EventStagePanel. Every mouse-driven
	 * selection path depends on it.
	 */
	public void setStageConnector(StageConnector c){
		con = c;

		if(con.getStagePanel() instanceof EventStagePanel)
			eventstagepanel = (EventStagePanel)con.getStagePanel();
		
		// The name field is prefilled from the GetAmped2 singleton when one exists, otherwise from
		// the connector's user data.
		GetAmped2 ga = GetAmped2.getAmped2();
		if(ga != null)
			name.setText(ga.getUserData().info.name);
		else
			name.setText(con.getUserData().info.name);
		
		// Later loops over sel expect every listed style to have exactly one matching "style"
		// entry on the stage, so that all slots get filled.
		sel = new CharaSelect[styles.length];
		
		sc = con.getStage();
		data = (AmpedStageData)sc.getStageData();

		int n=0;
		for(int l = 0;l<data.objs.size();l++){
			AmpedStageData.Entry _entry = (AmpedStageData.Entry)data.objs.get(l);
			if(_entry.name.indexOf("style")==0){
				// style1のときに、1だけを取り出す
				int styleid = Integer.parseInt(_entry.name.substring(5));
				for( int i=0;i<styles.length;i++){
					if(styleid == styles[i]){
						sel[n] = new CharaSelect(n);
						sel[n].entry = _entry;
						// 表示用プレイヤー上に乗るUserInfo
						int npcid = 5000+10*styleid;
						NPCInfo npcinfo = GameSetting.getSetting().getNPCInfo(npcid);
						sel[n].setUserInfo(npcinfo,npcid);
						n++;
						break;
					}
				}
			}
		}
		// The "first" script event fires only after every selection model exists.
		scp.eventTalk(eventid,"first");

		// Under controller input there is no hover, so the style at stylesindex 0 is preselected.
		if(KWTManager.isPS4Control()){
			selectChara(getNpcID(stylesindex));
		}
		
	}
	
	public void updateFrame(){
		// Every stage event is consumed by resetting it to -1, so an id is acted on only when it
		// changes from this panel's own clicknpcid or oncursornpcid.
		super.updateFrame();

		if(!mouseenable){
			if(eventstagepanel!=null){
				if (eventstagepanel.clicknpcid != -1) {
					eventstagepanel.clicknpcid = -1;
				}
				if (eventstagepanel.oncursornpcid != -1)
					eventstagepanel.oncursornpcid = -1;
			}
			return;
		}

		// While the skin dialog is open, stage input is ignored, and ok is visible only when every
		// present slot has been chosen.
		if(skindialog){
			if(skin.fullSelected() && !ok.isVisible())
				ok.setVisible(true);
			if(ok.isVisible() && !skin.fullSelected())
				ok.setVisible(false);
		}else{	
			if(eventstagepanel!=null){
				if (eventstagepanel.clicknpcid != -1
					&& clicknpcid != eventstagepanel.clicknpcid) {
					selectChara(eventstagepanel.clicknpcid);
					eventstagepanel.clicknpcid = -1;
				} else if (eventstagepanel.oncursornpcid != -1
					&& oncursornpcid != eventstagepanel.oncursornpcid) {
					oncursornpcid = eventstagepanel.oncursornpcid;
					eventstagepanel.oncursornpcid = -1;
					setStyleInfo(oncursornpcid);
				}

				// When a hover ends, the first frame arms a 200-unit timer; when it expires, the
				// banner goes back to the clicked style. setStyleInfo ignores -1 when nothing is
				// clicked.
				if (oncursornpcid != -1
					&& eventstagepanel.oncursornpcid == -1) {
					long time = ServerTime.getTime();
					if (nexttime == -1) {
						nexttime = time + 200;
					} else if (nexttime <= time) {
						setStyleInfo(clicknpcid);
						nexttime = -1;
						oncursornpcid = -1;
					}
				}

			}
		}

		// Clears a hover that was not consumed above, so the stage panel has to report it again on
		// a later frame.
		if (eventstagepanel != null && eventstagepanel.oncursornpcid != -1)
			eventstagepanel.oncursornpcid = -1;

	}

	int getNpcIndex(){//ゲームコントローラーかマウスか？の選択中だった場合のIndexを返す
		// Returns the sel index of the clicked npc, or -1 when nothing is clicked.
		return getNpcIndex(clicknpcid);
	}
	int getNpcIndex(int npcid){
		// Matches on the npc id that CharaSelect.setUserInfo wrote into each model's play data.
		for( int i=0;i<sel.length;i++){
			if(npcid == sel[i].p.getStagePlayData().npc){
				return i;
			}
		}
		return -1;
	}

	
	public void start(){
		super.start();
	}

	void close(){
		// end() runs the hide method set as endmethod in the constructor.
		end();
	}
	
	// スタイル選択肢にカーソル合わせたとき用の説明
	void setStyleInfo(int npcid){
		// Goes from npc id to NPCInfo.style to StyleData. Comparing banner paths skips redundant
		// status animations when the same style is hovered again.
		if(npcid==-1)return;
		int id = GameSetting.getSetting().getNPCInfo(npcid).style;
		StyleData sd = GameSetting.getSetting().getStyle(id);

		// 変わっていなかったら更新しない
		if(!banner.getImageName().equals(sd.getBannerPath())){
			if(!banner.isVisible())
				banner.setVisible(true);
			// スタイル毎のbannerファイル設定して画面に表示
			banner.setImageName(sd.getBannerPath());
			setStatus(sd.STR,sd.TEC,sd.SPD,sd.JMP,sd.DEF);
			// The description panel moves to frame 1 only when the style has non-empty tutorial
			// text; otherwise it goes back to frame 0.
			if((sd.tutorialdesc!=null)&&!sd.tutorialdesc.equals("")){
				((RichTextFigure)findNamedFigure("desc",c_styledesc)).setText(sd.tutorialdesc);
				c_styledesc.skipFrameTo(1f);
			}
			else{
				c_styledesc.skipFrameTo(0f);
			}
		}
	}

	/**
	 * ステータスバーを各値の1/10のフレームまで動かす
	 */
	void setStatus(int _str,int _tec,int _spd,int _jmp,int _def){
		// For example, STR 7 moves the str bar to frame 0.7. The layout must give "status" the
		// children str, tec, spd, jmp and def.
		Container status = (Container)findNamedComponent("status",this);

		Container str = (Container)findNamedComponent("str",status);
		str.moveFrameTo(_str*0.1f,15f);
		Container tec = (Container)findNamedComponent("tec",status);
		tec.moveFrameTo(_tec*0.1f,15f);
		Container spd = (Container)findNamedComponent("spd",status);
		spd.moveFrameTo(_spd*0.1f,15f);
		Container jmp = (Container)findNamedComponent("jmp",status);
		jmp.moveFrameTo(_jmp*0.1f,15f);
		Container def = (Container)findNamedComponent("def",status);
		def.moveFrameTo(_def*0.1f,15f);
	}

	// スタイル選択肢で選んでるキャラに合わせたステータス
	void selectChara(int npcid){
		// The old selection is deselected before clicknpcid changes, because getNpcIndex() reads
		// it. This fires the "cancel" event for the old style before the "select" event for the
		// new one.
		int nowselect = getNpcIndex();
		int select = getNpcIndex(npcid);
		if(nowselect>=0)sel[nowselect].setSelected(false);
		if(select>=0)sel[select].setSelected(true);
		clicknpcid = npcid;
		selectstyleid = GameSetting.getSetting().getNPCInfo(clicknpcid).style;
		stylesindex = getStylesIndex(selectstyleid);
		setStyleInfo(clicknpcid);
	}

	private int getNpcID(int styleindex){
		// Wraps out-of-range indexes: with 4 styles, -1 becomes 3 and 4 becomes 0. Returns -1 if
		// no model has that style.
		if(styleindex<0) styleindex = styles.length-1;
		else if(styleindex>=styles.length) styleindex = 0;

		for( int i=0;i<sel.length;i++){
			if(styles[styleindex]==sel[i].style.getID()){
				return sel[i].p.getStagePlayData().npc;
			}
		}
		return -1;
	}

	private int getStylesIndex(int styleid){
		// Returns -1 for a style that is not in styles.
		for(int i=0;i<styles.length;i++){
			if(styleid==styles[i])return i;
		}
		return -1;
	}
	
	public void actionPerformed(ActionEvent e){
		
		Object src = e.getSource();
		
		if(src==ok){

			// The first ok press fires the "decide" event. If a skin dialog exists, it hides
			// navigation, opens the dialog and returns, and a second press does the creation.
			// Without skins, the first press falls through and creates at once.
			if(!skindialog){
				scp.eventTalk(eventid,"decide"+selectstyleid);
				if(skin != null){
					next.setVisible(false);
					back.setVisible(false);
					ok.setVisible(false);
					add(skin);
					skin.open();
					skindialog = true;
					return;
				}
			}

			// スタイル選択肢決定して「作成」押したとき
			String n = name.getText();
			// 韓国語では入力中の文字を確定させて取得
			if(GameSetting.getSetting().isLanguage("kr"))
				n = name.decideImText();
			// The checks run in this order: empty name, longer than 10, filtered words, country
			// row 0, no character. The first failure shows a popup and stops.
			if(n.length()==0){
				AmpedPopupWindow.smallInfoPopup("$charamake.error.noname",ok,1);
				return;
			}else if(n.length()>10){
				AmpedPopupWindow.smallInfoPopup("$charamake.error.shortname",ok,1);
				return;
			}else if(ChatFilter.isDirtyWordsMessage(n)){
				AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword",ok,1);
				return;
			}else if(country != null && country.getSelectedIndex()==0){
				AmpedPopupWindow.smallInfoPopup("$charamake.error.nocountry",ok,1);
				return;

			}else
			if(clicknpcid==-1){
				AmpedPopupWindow.smallInfoPopup("$charamake.error.nochara",ok,1);
			}else{
				playSound(1029);
				// Only an explicit "yes" proceeds; any other answer leaves the panel as it is.
				String cf = AmpedPopupWindow.smallConfiemPopup("$charamake.confirm.make",ok,1);
				if("yes".equals(cf)){
					playSound(1004);
					// Works on a clone of the selected template so the name and skin do not change
					// sel's own UserInfo.
					UserInfo ui = (UserInfo)sel[getNpcIndex()].ui.clone();
					ui.name = n;
					Inttable arglist = new Inttable();
					// The model's npc id is read before setUserInfo and written back after it, so
					// the model keeps the id that getNpcIndex matches on.
					if(skin != null){
						skin.close();
						ui.skin = skin.getEquipSkinID();

						PlayerViewModel pvm = (PlayerViewModel)scp.stage.getModel("style"+selectstyleid);
						int npc = pvm.getStagePlayData().npc;
						pvm.setUserInfo(ui);
						pvm.getStagePlayData().npc = npc;

						// Argument layout: key 0 is the UserInfo, key 1 the chosen present skin
						// ids, key 2 the hash of the country code.
						arglist.put(1, skin.getSelectSkinIDs());
					}
					if(country != null){
						countryindex = country.getSelectedIndex();
						// Index 0 is rejected above as "no country", so countryindex is at least 1.
						String ccode = GameSetting.getSetting().selectcountry[countryindex][1];
						// String.hashCode maps the code to a fixed int, and the same code always
						// gives the same value.
						arglist.put(2, new Integer(ccode.hashCode()));
					}

					Object arg;
					// With no skin and no country, the bare UserInfo is sent instead of an
					// Inttable.
					if(arglist.isEmpty()){
						arg = ui;
					}else{
						arglist.put(0, ui);
						arg = arglist;
					}

					GetAmped2 ga = GetAmped2.getAmped2();
					boolean isFirstLogin = false;
					// On the first login this sends charamake, clears the flag and enters the
					// channel in CharaMakingPanel.connectch; otherwise it sends chararemake. An
					// AmpedException leaves the panel open with a popup keyed by the low error
					// byte in hex: for example, id 0x1A2 gives "$error.amped.a2".
					try{
						//初回ログイン
						if (ga.isFirstLogin()){
							//キャラ作成コマンド
							ga.command("charamake",arg);
							ga.setFirstLogin(false);
							isFirstLogin = true;
							ga.enterChannel(CharaMakingPanel.connectch);
						}else{
							//キャラ再作成のコマンド
							ga.command("chararemake",arg);
						}
						//AmpedClientにチャンネルマスクをセットさせる
						ga.setChannelUpdateMask(1);

						// This local con shadows the field. The cast requires the GetAmped2
						// connector to be a StageConnector.Local.
						StageConnector con = ga.getStageConnector();
						//ログインデータを更新
						con.updateUserData(ga.getUserData());
						((StageConnector.Local)con).setLoginInfo(ga.getUserInfo().entryid);						
						
						// On a first login, any mail or skin cache file already present for this
						// user id triggers a full client cache clear.
						if(isFirstLogin){
							ga.command("update_first_logintime", new Integer(ga.getUserInfo().useridhash));
							
							File mailcache = new File("bin/cache/"+ga.getRealUserID()+".mailcache");
							File skincache = new File("bin/cache/"+ga.getRealUserID()+".skincache");
							if(mailcache.exists() || skincache.exists()){
								System.out.println("already cache!!! ID = "+ga.getRealUserID());
								GetAmped2.clientCacheClear();
							}
						}
						
						//eventstagepanel リセット
						eventstagepanel.clicknpcid = -1;
						eventstagepanel.oncursornpcid = -1;
						//プレイヤーを全部killしとく
						synchronized(KWTManager.PAINT_LOCK){
							for( int i=0;i<sel.length;i++){
								sel[i].finish();
							}
						}
						close();
					}catch(AmpedException ae){
						// Error 38 is shown as a duplicate name, other errors by their own text;
						// the panel stays open.
						if(ae.getErrorID() == 38)
							AmpedPopupWindow.smallInfoPopup("$charamake.error.dupname",ok,1);
						else AmpedPopupWindow.smallInfoPopup("$error.amped."+Integer.toHexString(ae.getErrorID()&0xFF),ok,1);
						ae.printStackTrace();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		}else if(src==reset){
			// skin.close does not clear isd, so present choices are kept for the next open.
			if(skindialog){
				skin.close();
				skindialog = false;
				ok.setVisible(true);
			}
			// reset is made visible only by setSelected(true), so a selection exists here.
			// Deselecting also hides ok again, which overrides the setVisible(true) above.
			sel[getNpcIndex()].setSelected(false);
			clicknpcid = -1;

			if(eventstagepanel!=null)
				if (eventstagepanel.clicknpcid != -1)
					eventstagepanel.clicknpcid = -1;

		}else{
			// Each camera button moves one axis of eye or to by 0.2; the new pair is printed and
			// applied.
			float num = 0.2f;
			if(src==e_u)eye.add(0f, num, 0f);
			else
			if(src==e_d)eye.add(0f, -num, 0f);
			else
			if(src==e_r)eye.add(num, 0f, 0f);
			else
			if(src==e_l)eye.add(-num, 0f, 0f);
			else
			if(src==e_zu)eye.add(0f, 0f, num);
			else
			if(src==e_zo)eye.add(0f, 0f, -num);
			else
			if(src==t_u)to.add(0f, num, 0f);
			else
			if(src==t_d)to.add(0f, -num, 0f);
			else
			if(src==t_r)to.add(num, 0f, 0f);
			else
			if(src==t_l)to.add(-num, 0f, 0f);
			else
			if(src==t_zu)to.add(0f, 0f, num);
			else
			if(src==t_zo)to.add(0f, 0f, -num);
			System.out.println("eye:"+eye.toString()+", to:"+to.toString());
			scp.setCamera(eye, to);
		}
	}

	public void mousePressed(MouseEvent e){
		Object src = e.getSource();
		if(src==back){
			// next and back use mouse-press listeners, not action listeners, so they are handled
			// here instead of in actionPerformed.
			selectBack();
		}else if(src==next){
			selectNext();
		}
	}

	private void selectBack(){
		// selectChara wraps the decremented index. The pending stage click is then cleared so
		// updateFrame does not reselect the clicked model.
		playSound(1029);
		stylesindex--;
		selectChara(getNpcID(stylesindex));

		if(eventstagepanel!=null){
			if (eventstagepanel.clicknpcid != -1)
				eventstagepanel.clicknpcid = -1;
		}
	}

	private void selectNext(){
		playSound(1029);
		stylesindex++;
		selectChara(getNpcID(stylesindex));

		if(eventstagepanel!=null){
			if (eventstagepanel.clicknpcid != -1)
				eventstagepanel.clicknpcid = -1;
		}
	}
	
	public void mouseEntered(MouseEvent e){
		Object src = e.getSource();
		if(src==back){
			// Frame 1 highlights the button. Turning mouseenable off makes updateFrame drop stage
			// clicks that land under it.
			back.skipFrameTo(1f);
		}else if(src==next){
			next.skipFrameTo(1f);
		}
		mouseenable = false;
	}
	public void mouseExited(MouseEvent e){
		Object src = e.getSource();
		if(src==back){
			back.skipFrameTo(0f);
		}else if(src==next){
			next.skipFrameTo(0f);
		}
		mouseenable = true;
	}

	/**
	 * One selectable style: a copied template UserInfo, the player model created from it, its
	 * stage entry and its StyleData. entry must be assigned before setUserInfo, which uses it to
	 * create and place the model.
	 */
	class CharaSelect{
		PlayerViewModel p;
		UserInfo ui;
		AmpedStageData.Entry entry;
		StyleData style;
		int idx;
		
		public CharaSelect(int i) {
			idx = i;
		}
	
		void setUserInfo(UserInfo i,int npcid){
			synchronized(KWTManager.PAINT_LOCK){
				// Model creation and placement run under the paint lock so that a frame never
				// draws a model without its position or direction.
				ui = new UserInfo();
				ui.set(i);// 渡されたユーザー情報はコピーして使う
				p = (PlayerViewModel)sc.createPlayer(ui,entry);
				p.getStagePlayData().npc = npcid;
				style = GameSetting.getSetting().getStyle(ui.style);
				p.pos.set(entry.loc);
				// Converts entry.dir from degrees to radians: 90 gives about 1.5708.
				p.dir = entry.dir*0.017453292f;
				p.setToDir(p.dir);
				p.updateMatrix();
			}
		}
		void finish(){
			// Keeps the currently selected model on the stage and kills the others.
			if(p!=null && idx != getNpcIndex())
				p.kill();
		}
		void setSelected(boolean b){
			// The buttons are shown or hidden only on a change of ok visibility, but the script's
			// select or cancel event fires on every call. Under controller input, reset stays
			// hidden.
			if(b){
				synchronized(KWTManager.PAINT_LOCK){
					// ボタンなどがまだ選択されてなかったら
					if(!ok.isVisible()){
						// 画面表示
						c_make.skipFrameTo(1f);
						ok.setVisible(true);
						reset.setVisible(!KWTManager.isPS4Control());
						next.setVisible(true);
						back.setVisible(true);
					}
					// スクリプトのselectイベントを呼ぶ、つまり選択するシナリオ部分
					scp.eventTalk(
						eventid,"select"+style.getID());
				}
			}else{
				synchronized(KWTManager.PAINT_LOCK){
					// ボタンが選択されていたら
					if(ok.isVisible()){
						// 画面表示
						c_make.skipFrameTo(0f);
						ok.setVisible(false);
						reset.setVisible(false);
						next.setVisible(false);
						back.setVisible(false);
					}
					// スクリプトのcancelイベントを呼ぶ、つまり選択キャンセルするシナリオ部分
					scp.eventTalk(
						eventid,"cancel"+style.getID());
				}
			}
		}
	}

	/** ｽｷﾝ選択画面。 */
	class SkinSelectDialog extends Container {
	
		/**ｽｷﾝ選択肢のIDのランダム取得配列。 */
		int[] skinids;
		/**選択可能な数。 */
		int pnum;
		/**
		 * panel holds the 16 PanelItems, num shows the picks left, and combo lists "no equip"
		 * followed by the chosen skins, so combo index 0 always means no skin.
		 */
		Container panel;
		TextFigure num;
		ComboBox combo;
		AmpedButton2 reset;
		/**複数ｽｷﾝを選択したものを反映したCPP */
		CharaPreviewPanel cpp;
		int equip;
		PanelItem[] showitems;
		InitialSkinData isd;
		
		/**
		 * Draws 16 random present ids and restores any earlier choices from isd into the combo
		 * box.
		 */
		SkinSelectDialog() {
			srt =
				LookAndFeel
					.getLAF()
					.getKWTStruct(
						"kwtdocs/dlg/skinselectdialog.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);
			
			isd = GameSetting.getSetting().initskin;
			pnum = isd.presentnum;
			skinids = isd.getRandIDs(16);
			showitems = new PanelItem[16];
			
			panel = (Container)findNamedComponent("panel", this);
			num = (TextFigure)findNamedFigure("num",this);
			num.setText(pnum+"");
	
			combo =	(ComboBox)findNamedComponent("combo",this);
			combo.addActionListener(this);
			combo.addItem(GameSetting.getSetting().getLocalText("$charamake.skin.combobox.noequip"));
			int[] sels = isd.getSelectIDs();
			if(sels != null){
				for (int l = 0; l < sels.length; l++) {
					combo.addItem(new ListItem(sels[l]));
				}
			}
			
			reset = (AmpedButton2)findNamedComponent("reset", this);
			reset.addActionListener(this);
			
			cpp = (CharaPreviewPanel)findNamedComponent("playerpreview", this);
			cpp.setVisible(false);
			
			setVisible(false);
		}

		/** コンボボックスの選択に合わせてプレビューを更新する */
		private void skinPreview() {
			// Index 0 previews the template with equip 0. Otherwise equip is the negated skin data
			// id: data id 12 gives -12. Missing data gives 0.
			cpp.setDir(180);
			if (combo.getSelectedIndex() == 0){
				equip = 0;
				cpp.setUserInfo(sel[getNpcIndex()].ui);
			}else{
				int id = ((ListItem)combo.getSelectedItem()).id;
				UserInfo ui =
					new UserInfo();
				ui.set(sel[getNpcIndex()].ui);
				OfficialSkinData sd = isd.getSkinData(id);
				equip = (sd != null) ? -sd.getID() : 0;
				ui.skin = equip;
				cpp.setUserInfo(ui);
			}
		}

		/** 指定したスキンIDでプレビューを更新する */
		private void skinPreview(int skin) {
			// Previews the template with an explicit skin value, such as the saved equip when the
			// dialog reopens.
			cpp.setDir(180);
			UserInfo ui = new UserInfo();
			ui.set(sel[getNpcIndex()].ui);
			ui.skin = skin;
			cpp.setUserInfo(ui);
		}
		
		/** Skinの選択パネルを表示 */
		public void open(){
			// Previews the saved equip first, waits for the show animation, then builds the
			// panels.
			skinPreview(equip);
			setVisible(true);
			performMethodAndWait("show");
			setPanelItem();
			if(!cpp.isVisible()){
				cpp.setDir(180);
				cpp.setVisible(true);
			}
		}
		/** Skinの選択パネルを非表示 */
		public void close(){
			// Removes and forgets every panel, so each open builds a fresh set.
			for(int l=0;l<showitems.length;l++){
				if(showitems[l]!=null){
					panel.remove(showitems[l]);
					showitems[l]=null;
				}
			}
			performMethodAndWait("hide");
			disappear();
		}
		/** PanelItemの呼び出し（表示）をする */
		private void setPanelItem(){
			// Lays out two rows of 8: column l sits at x = 10 + 75*l, so l = 3 gives x = 235, with
			// the rows at y = 10 and y = 120. Ids without skin data leave gaps.
			for(int l =0;l<8;l++){
				int id = skinids[l];
				OfficialSkinData sd = isd.getSkinData(id);
				if(sd!=null){
					PanelItem pi = new PanelItem(id);
					pi.setPosition(10+l*75,10);
					panel.add(pi);
					pi.performMethodAndWait("show");
					showitems[l]=pi;
					showSelected(pi);					
				}

				id = skinids[l+8];
				sd = isd.getSkinData(id);
				if(sd!=null){
					PanelItem pi = new PanelItem(id);
					pi.setPosition(10+l*75,120);
					panel.add(pi);
					pi.performMethodAndWait("show");
					showitems[l+8]=pi;
					showSelected(pi);
				}
			}
		}
		/**表示中のパネルすべての選択状態を表示し直す。 */
		private void showSelected(){
			// Redraws all panels after isd changes as a whole, as on reset.
			for(int l=0;l<showitems.length;l++){
				if(showitems[l]!=null)
					showSelected(showitems[l]);
			}
		}

		/**パネル単位で選択状態を表示する。 */
		private void showSelected(PanelItem pi){
			// Releases first, then selects again if isd still holds the id, so a panel never keeps
			// a stale highlight.
			pi.released();
			if(isd.getSelected(pi.id))
				pi.selected();
		}

		public void actionPerformed(ActionEvent e){
			// Reset clears isd and removes combo items from the end down to index 1, keeping "no
			// equip".
			Object src = e.getSource();
			if(src == combo)
				skinPreview();
			else
			if(src == reset){
				// 選択リセット
				isd.resetCash();
				int len = combo.getItemSize()-1;
				for(int l=len;l>0;l--)
					combo.removeItemAt(l);
				num.setText(getSelectableNum()+"");
				skinPreview();
				showSelected();
			}
		}
		/**パネルアイテムを選択状態とする場合、候補に入れるなど。 */
		public void clickedPanelItem(PanelItem pi){
			// Adds an id only if isd.addSelectID accepts it. On removal the selection is moved:
			// with [none, A, B, C] and C selected, removing A moves the index from 3 to 2, still
			// C. If A itself is selected and other skins remain, B takes its place; if A is the
			// only skin, the index drops to "no equip".
			if(!pi.selected){
				if(isd.addSelectID(pi.id)){
					ListItem li = new ListItem(pi.id);
					combo.addItem(li);
					combo.setSelectedItem(li);
					skinPreview();
				}
			}else{
				if(isd.removeSelectID(pi.id)){
					for(int l=1;l<combo.getItemSize();l++){
						if(((ListItem)combo.getItemAt(l)).id == pi.id){
							int sel = combo.getSelectedIndex();
							if(sel >= l){
								if(sel == 1 && combo.getItemSize()>2)
									sel = l;
								else
									sel--;
							}
							combo.removeItemAt(l);
							combo.setSelectedIndex(sel);
							skinPreview();
							break;
						}
					}
				}
			}
			num.setText(getSelectableNum()+"");
			showSelected(pi);
		}
		/**プレビューのユーザＩＮＦＯ。 */
		public UserInfo getPreviewUserInfo(){
			return cpp.getUserInfo();
		}
		/**選択されたスキン選択肢IDの集合		 */
		public int[] getSelectSkinIDs(){
			return isd.getSelectIDs();
		}
		
		/**現在の選択可能の数。*/
		public int getSelectableNum(){
			// fullSelected turns true when this reaches 0. It gates ok while the dialog is open
			// and turns off hover highlighting on panels.
			return pnum - isd.getSelectedNum();
		}
		/**選択可能な数をすべて選び終えたか*/
		public boolean fullSelected(){
			if(getSelectableNum()==0) return true;
			else return false;
		}
		
		/**装備中のスキンID（0＝装備なし）*/
		public int getEquipSkinID(){
			return equip;
		}
	
		class ListItem{
			/**
			 * Its toString gives the combo label. The constructor needs isd to have skin data for
			 * the id.
			 */
			int id;
			String str;
			public ListItem(int l){
				id = l;
				str = isd.getSkinData(id).name;
			}
			public String toString(){
				return str;
			}
		}
		//ｽｷﾝ選択肢のパネル
		class PanelItem extends Container{
			/**
			 * Built from the library panel "e:skinpanel". The disabled preview only shows the
			 * skin. mousepress makes a held press count once until release.
			 */
			CharaPreviewPanel preview;
			ImageFigure icon;
			ImageFigure board;
			int id;
			boolean selected;
			boolean mousepress;
			
			PanelItem(int index) {
				id = index;
				ContainerData cd =
					srt.getLibrary().getPanel(
						"e:skinpanel");
				setContainerData(
					cd,
					srt.getLibrary());
				bnd.set(cd.bnd);
				
				board = (ImageFigure)findNamedFigure("board", this);
				preview =	(CharaPreviewPanel)findNamedComponent("charapreview", this);
				icon = (ImageFigure)findNamedFigure("icon", this);
				icon.setVisible(false);

				UserInfo ui = new UserInfo();
				// Uses the same negated-id skin value as skinPreview.
				ui.skin = -isd.getSkinData(id).getID();
				preview.setUserInfo(ui);
				preview.setVisible(true);
				preview.setEnabled(false);
				addMouseListener(this);
	
			}
			public void selected(){
				board.setColor(new KWTColor(255, 200, 0));
				icon.setVisible(true);
				selected = true;
			}
			public void released(){
				board.setColor(new KWTColor(160,200,50));
				icon.setVisible(false);
				selected = false;
			}
			public void mouseEntered(MouseEvent e){
				// Hover colours apply only to unselected panels while picks remain, so selected
				// colours stay as they are.
				if(!selected && !fullSelected()){
					board.setColor(new KWTColor(200, 250, 50));
				}
			}
			public void mouseExited(MouseEvent e){
				if(!selected && !fullSelected()){
					board.setColor(new KWTColor(160,200,50));
				}
			}
			public void mousePressed(MouseEvent e){
				if(!mousepress)
					clickedPanelItem(this); // clicked
				mousepress = true;
			}
			public void mouseReleased(MouseEvent e){
				mousepress = false;
			}
			
		}

	}// class SkinSelectDialog

	// PS4コントローラー操作 /////////////////////////////////////////

	public boolean isControllerTarget(Component child) {
		// Only next and back take controller focus.
		if (child == next || child ==back)
			return true;
		return false;
	}

	public Component getCurrentControlComponent(int check) {
		// For check values 4100 and 4101 the panel handles input itself; every other value is
		// passed to Window's own handling.
		if (check == 4100 || check == 4101) {
			return this;
		} else {
			return super.getCurrentControlComponent(check);
		}
	}

	public void controlL1() {
		// L1 and R1 step through styles in the same way as back and next.
		selectBack();
	}

	public void controlR1() {
		selectNext();
	}

}
