/*
 * Builds a dialog that lists the challenges of one type which the current user may attempt, shows
 * details of the highlighted one, and closes with the chosen challenge id in selected.
 * setStageConnector must come before setType, which fills the list from the GameSetting challenge
 * table and preselects the first entry. Pressing a row updates both the row index (listselected)
 * and the challenge id (selected) and refreshes the ChallengeInfo pane. The ok button first
 * enforces extra conditions for challenges 110 to 112; close() then saves any equipment edits made
 * through the shared EquipDialog and ends the enclosing AmpedDialog.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChallengeData;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import java.util.ArrayList;

import raldelin.data.ScriptModelData;
import raldelin.geom.Rect3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class ChallengeListPanel extends Container{

	KWTStruct srt;
	/**
	 * setType, showEquip, ListItem.setData and close all read from this connector, so it must be
	 * set before any of them run.
	 */
	StageConnector con;

	Container ok,cancel;
	ScrollPane scroll; 															//スクロールウィンドウ
	List itemlist; 																//リスト
	Container equip;
	EquipDialog equipDlg;
	
	ChallengeInfo info;
	int type;
	/**
	 * Rows built by setType, in list order; stays empty when no challenge of the type qualifies.
	 */
	ListItemData[] items = new ListItemData[0];
	/**
	 * A challenge id, meaning an index into GameSetting's challenge array, not a row position; -1
	 * means nothing chosen, and cancel sets it back to -1.
	 */
	public int selected = -1;
	/**
	 * A row position in itemlist, used to clear the highlight of the previous row when another is
	 * pressed.
	 */
	public int listselected = -1;
		
	public ChallengeListPanel(){
		// The named components looked up below ("ok", "cancel", "equip", "scroll") must exist in
		// this layout, since each result is cast and used without a null check.
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/challengelist2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();

		info = new ChallengeInfo();
		info.setContainer(this);
		ok = (Container)findNamedComponent("ok",this);
		ok.addActionListener(this);
		cancel = (Container)findNamedComponent("cancel",this);
		cancel.addActionListener(this);
		equip = (Container)findNamedComponent("equip",this);
		equip.addActionListener(this);		
		scroll = (ScrollPane)findNamedComponent("scroll",this);
		// Every row is built from the library panel "e:listitem".
		itemlist = new List(srt.getLibrary().getPanel("e:listitem"));
		itemlist.addMouseListener(this);
		scroll.setContent(itemlist);
		scroll.addKeyListener(this);
	}
	
	public void setStageConnector(StageConnector c){
		con = c;
	}
	
	public void setType(int t){
		type = t;
		// The title key is numbered from 1, so type 0 reads "$challenge.title1".
		setText("title",GameSetting.getSetting().getLocalText("$challenge.title"+(t+1)));
		UserData ud = con.getUserData();
		UserChallenge uc = ud.challenge;
		ChallengeData[] d = GameSetting.getSetting().challenge;
		ArrayList a = new ArrayList();
		for(int l=0;l<d.length;l++){
			// The array index l serves as the challenge id, both for the user's record lookup and
			// for cid; null slots are skipped.
			if(d[l]!=null && d[l].type==t){
				UserChallenge.Record r = uc.getRecord(l);
				int s = d[l].getChallengeable(ud, r);
				// Only a positive result from getChallengeable puts a challenge in the list, and
				// that value is kept as the row's status.
				if(s>0){
					ListItemData i = new ListItemData();
					i.cid = l;
					i.cd = d[l];
					i.rec = r;
					i.status = s;
					// Adding the row and relaying out happen under the paint lock so a repaint
					// never sees the list in a half-updated state.
					synchronized(KWTManager.PAINT_LOCK) {
						itemlist.add(i);
						itemlist.revalidate();
						scroll.updateLayout();
					}
					a.add(i);
				}
			}
		}
		items = (ListItemData[])a.toArray(new ListItemData[a.size()]);
		// With no rows, the info pane is left untouched and selected keeps its earlier value.
		if(items.length>0){
			info.setChallenge(items[0]);
			selected = items[0].cid;
		}			
	}

	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src==ok){
			playSound(1004);
			ok.performMethodAndWait("blink");
			
			// Challenges 110, 111 and 112 have preconditions; a failed check returns before
			// close(), so the dialog stays open.
			switch (selected) {
			case 110: //tutorial
				GameSetting set = GameSetting.getSetting();
				// Uses the unsaved choices from the equipment dialog when one exists, otherwise
				// the player's current equipment.
				int accs = (int)(equipDlg != null && equipDlg.getNewUserInfo() != null ? equipDlg.getNewUserInfo().accs : con.getPlayer().getUserInfo().accs);
				int styleid = (int)(equipDlg != null && equipDlg.getNewUserInfo() != null ? equipDlg.getNewUserInfo().style : con.getPlayer().getUserInfo().style);
				boolean equipaccs = accs != 0;
				boolean notec = false;

				if (equipaccs) {
					// notec is true when the accessory's active skill for the current style has no
					// technique.
					notec = set.getAccs(accs).skill[set.getAccs(accs).getActiveSkillID(styleid)].tec == null;
				}
				
				// Repeats until an accessory with a technique is equipped: each pass asks for
				// confirmation, opens the equipment dialog and then rereads the choices; any
				// answer other than "yes" returns and leaves the dialog open.
				while (!equipaccs || notec) {	//アクセ装着・技チェック
					if (notec) {
						if (!"yes".equals(AmpedPopupWindow.confiemPopup("$challenge.confirm.tutorial.accsnotec",getKWTManager()))) {
							return;
						}
					} else if (!equipaccs) {
						if (!"yes".equals(AmpedPopupWindow.confiemPopup("$challenge.confirm.tutorial.accs",getKWTManager()))) {
							return;
						}
					}
					
					showEquip();

					accs = (int)(equipDlg != null && equipDlg.getNewUserInfo() != null ? equipDlg.getNewUserInfo().accs : con.getPlayer().getUserInfo().accs);
					styleid = (int)(equipDlg != null && equipDlg.getNewUserInfo() != null ? equipDlg.getNewUserInfo().style : con.getPlayer().getUserInfo().style);
					equipaccs = accs != 0;
					notec = false; 
					if (equipaccs) {
						notec = set.getAccs(accs).skill[set.getAccs(accs).getActiveSkillID(styleid)].tec == null;
					}
				}

				break;
			case 111: //常時ガード
				// Challenge 111 is refused while guardmode is 0, and challenge 112 below is
				// refused while guardmode is 1; each shows a notice and leaves the dialog open.
				if (ClientSetting.getSetting().ctr.guardmode == 0) {
					String s = GameSetting.getSetting().getLocalText("$challenge.confirm.tutorial.guard.manual");
					AmpedPopupWindow.smallInfoPopup(s,this,1);
					return;
				}
				break;
			case 112: //任意ガード
				if (ClientSetting.getSetting().ctr.guardmode == 1) {
					String s = GameSetting.getSetting().getLocalText("$challenge.confirm.tutorial.guard.auto");
					AmpedPopupWindow.smallInfoPopup(s,this,1);
					return;
				}
				break;
			default:
				break;
			}

			close();
		}else if(src==cancel){
			selected = -1;
			playSound(1008);
			cancel.performMethodAndWait("blink");
			close();
		}else if(src==equip){
			equip.playSound(1004);
			equip.performMethodAndWait("blink");
			showEquip();
		}
	}
	
	/**
	 * Runs only if the equipment dialog was ever opened: it applies shortcuts and, when there is
	 * new user info, writes it with "write_mydata" and sends event 110 to the server. A failure is
	 * only printed and the dialog still ends; the parent must be an AmpedDialog or the cast fails.
	 */
	void close(){
		if (equipDlg != null) {
			equipDlg.applyAvatorShortcuts();
			UserInfo newUserInfo = equipDlg.getNewUserInfo();
			if (newUserInfo != null) {
				GetAmped2 ga2 = GetAmped2.getAmped2();
				if (ga2 != null) {
					try {
						ga2.updateUserData(ga2.command("write_mydata", newUserInfo));
						con.sendToServer(BasicAmpedEvent.create(con.getPlayer().getID(), 110, newUserInfo));
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		((AmpedDialog)getParent()).end();
	}

	/**
	 * One EquipDialog is created lazily and reused, so edits from several visits build up until
	 * close() saves them.
	 */
	void showEquip(){
		if(equipDlg==null){
			equipDlg = new EquipDialog(con,con.getUserData(),false,false);
		}
		equipDlg.show(this);		
	}	
	public void changeSelect(ListItemData data){
		synchronized(KWTManager.PAINT_LOCK) {
			info.setChallenge(data);
		}
	}
	/**
	 * sel is a row index; rewinding that row to frame 0 removes its highlight.
	 */
	public void unselect(int sel){
		ListItem unsel = (ListItem)itemlist.list.get(sel);
		unsel.skipFrameTo(0f);
	}
	
	static class ListItemData{
		int cid;
		ChallengeData cd;
		/**
		 * May be null; setChallenge checks for this before reading the best score.
		 */
		UserChallenge.Record rec;
		int status;
	}		
	public class ListItem extends Container{
		ListItemData data;
		int index;
				
		public ListItem(ContainerData cd){
			setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			setControlPosOffset(2, 2);
		}
		public boolean isControllerTarget(){ return true; }

		/**
		 * in is the row position, and it is the value stored in listselected when this row is
		 * pressed.
		 */
		public void setData(ListItemData chd,int in){
			data = chd;
			index = in;
			setText("name",data.cd.name);
			((TextFigure)findNamedFigure("name",this)).reduceStrWidth();
			
			ImageFigure stage = (ImageFigure)findNamedFigure("stage",this);
			stage.setImageName("$stage/"+data.cd.bannerid+"b.agi");

			Container mark = (Container)findNamedComponent("mark", this);
			UserData ud = con.getUserData();
			UserChallenge uc = ud.challenge;
			int clear = uc.getClearState(data.cid);
			// Clear state 1 shows the clear mark and 2 the conquest mark; any other value leaves
			// the mark as it is.
			if(clear==1){ mark.performMethod("showclear"); }
			else if(clear==2){ mark.performMethod("showconquest"); }			
		}
		protected boolean processMouseEvent(MouseEvent e){
			// Event 501 makes this row the selection, 506 moves it to the highlight frame 5, and
			// 507 returns it to frame 0 unless it is the selected row.
			switch( e.getID() ) {
			case 501: 
				if(listselected>-1 && listselected!=index){
					unselect(listselected);
				}
				listselected = index;
				selected = data.cid;
				changeSelect(data);
				break;
			case 506: 
				moveFrameTo(5,60);
				break;
			case 507:
				if(listselected!=index){
					moveFrameTo(0,60);
				}
				break;
			}
			return super.processMouseEvent(e);
		}
	}
	
	/**
	 * Stacks rows vertically in 42-unit steps and grows its height to match, so the scroll pane
	 * can size its content.
	 */
	public class List extends Container{
		public ArrayList list;
		ContainerData itemcd;
		int cur = 0;

		public List(ContainerData cd){
			itemcd = cd;
			list = new ArrayList();
		}
		public void add(ListItemData data){
			ListItem i = new ListItem(itemcd);
			i.setData(data,cur);
			// The offset is based on the row position: the third row (cur 2) is moved down by 84.
			i.p.y += cur*42;
			// The first row starts highlighted and selected, matching setType's choice of
			// items[0].
			if(cur==0){
				i.skipFrameTo(5);
				listselected = i.index;
			}
			i.updateMatrix();
			add(i);
			list.add(i);
			i.addMouseListener(this);
			cur++;
			// The height always covers every row: after three rows it is 126.
			bnd.h=cur*42; 
			updateMatrix();
		}
	}
	public class ChallengeInfo{
		Container cnt;		
		TextFigure challengename;
		RichTextFigure desc;
		CharaPreviewPanel ppreview;
		KGLCanvas kglpreview;		
		TextFigure bestscore;
		
		void setContainer(Container c){
			cnt = c;
			challengename = (TextFigure)findNamedFigure("challengename",c);
			desc = (RichTextFigure)findNamedFigure("desc",c);
			ppreview = (CharaPreviewPanel)findNamedComponent("ppreview",c);
			kglpreview = (KGLCanvas)findNamedComponent("kglpreview",c);
			bestscore = (TextFigure)findNamedFigure("bestscore",c);
		}
		void setChallenge(ListItemData c){
			challengename.setText(c.cd.name);
			challengename.reduceStrWidth();
			desc.setText(c.cd.desc);
			if(c.cd.targetnpc>0){
				ppreview.setNPCID(c.cd.targetnpc);
				ppreview.setVisible(true); 
			}else{
				ppreview.setVisible(false); 
			}
			// A 3D model preview appears only when targetobj is set; the model is loaded through
			// ResourceManager and fitted to a 0.9 box starting at its own bounds.y.
			if(c.cd.targetobj!=null){
				KGLScriptModel medalKGL = kglpreview.getKGL();
				ScriptModelData smd = (ScriptModelData)ResourceManager.getContent(c.cd.targetobj);
				medalKGL.updateMatrix();
				kglpreview.setScriptModelData(smd);
				kglpreview.setVisible(true); 

				kglpreview.fit(new Rect3D(0,smd.bounds.y,0,0.9f,0.9f,0.9f));
				medalKGL.finishAllConnections();
				medalKGL.startScript("start2");
				medalKGL.setEdge(true);
				
			}else{
				kglpreview.setVisible(false); 
			}
			
			// Shows the best score with rank A when the challenge reports clear state 2 or higher
			// for it, otherwise B; shows "---" when there is no record or the score is 0.
			if(c.rec!=null && c.rec.bestscore>0){
				bestscore.setText(RaldelinUtil.getScoreString(c.rec.bestscore)+"("+(c.cd.getClearState(c.rec.bestscore)>=2?"A":"B")+")");
			}else{
				bestscore.setText("---");
			}
		}
	}
}
