/*
 * Builds the auto-match entry dialog: it loads a KWT layout chosen by the entry kind, fills a
 * scrollable grid of stage tiles from the banner IDs of tournaments 0, 1, 8 and 9, and restores
 * the last choice saved under client-setting key 57. Stage tiles report hovers and presses to
 * StageSelect, which keeps the chosen banner IDs and keeps the random tile exclusive with specific
 * stages. OK copies the rank-match flag and the stage IDs into the ConditionLike, saves it and
 * closes the parent AmpedDialog, while cancel sets the selection to null. The static entry kind
 * set by the last constructor drives doEntry and rejectEntry, which send server commands named
 * after it.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.TournamentData;
import ga2.data.net.AutoMatchInfo.ConditionLike;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import raldelin.geom.KMath;
import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Clock;
import raldelin.util.ServerTime;

public class AutoMatchEntryDialog extends Container {
	/**
	 * Static, so the kind from the most recently built dialog is what getEntryKind, doEntry and
	 * rejectEntry use.
	 */
	static String entry;	//ポップアップしたsmallpanel識別用
	KWTStruct srt;
	Container ok, cancel;
	private AmpedCheckbox2 match;
	private ConditionLike select;
	private StageSelect stageselect;
	private Container c_matchrank;
	TextFigure entrynum, battlenum;
	/**
	 * Only used to turn banner IDs into preview image paths.
	 */
	TournamentData.Stage sd;
	
	public AutoMatchEntryDialog(){
		this("automatch");
		// Runs after the main constructor, so select is already loaded; the checkbox panel exists
		// only for ranks 0-5 or 45-49, and otherwise match stays null, so matchFlag clears both
		// flags.
		int rank = GetAmped2.getAmped2().getUserInfo().getRank(true).idx;
		c_matchrank = (Container)findNamedComponent("c_matchrank", this);
		if(isBeginnerMatchRank(rank)||isHeroMatchRank(rank)){
			c_matchrank.setVisible(true);
			match = (AmpedCheckbox2)findNamedComponent("match", c_matchrank);
			TextFigure name = (TextFigure)findNamedFigure("name", c_matchrank);
			name.setText(isHeroMatchRank(rank)?"$automatch.entry.label.hero":"$automatch.entry.label.beginner");
		}
		else
			c_matchrank.setVisible(false);
		// Seeds the checkbox from whichever saved flag belongs to the player's rank band.
		if(match!=null){
			//初期値をいれて終了！
			match.setSelected(isHeroMatchRank(rank)?select.hero:select.beginer);
		}
	}
	
	public AutoMatchEntryDialog(String _entry){
		entry = _entry;
		 srt = (KWTStruct)LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/"+_entry+"entry.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		GameSetting set = GameSetting.getSetting();
		sd = set.getTournament(0).getStage(0);
		
		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);
		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);
		entrynum = (TextFigure)findNamedFigure("entrynum", this);
		battlenum = (TextFigure)findNamedFigure("battlenum", this);
		
		stageselect = new StageSelect();
		stageselect.setContainer((Container)findNamedComponent("stageselect", this));
		stageselect.bannerid = getStageBannerID();
		stageselect.initList();
		
		// An empty saved stage list selects stage[0], which initList fills with the ID that
		// getStageBannerID moves last.
		select = loadClientSetting();
		if(select.stage.length==0)
			stageselect.stage[0].pressed();
		else
			stageselect.select(select.stage);
		
		updateMatchNum();
	}
	
	public static String getEntryKind(){
		return entry;
	}
	
	/**
	 * Starts at 0, so the first call polls at once.
	 */
	private long matchnumupdatetime;
	private void updateMatchNum(){
		long time = ServerTime.getTime();
		// Returns early until the scheduled time, so updateFrame can call this every frame.
		if(time<matchnumupdatetime)return;
		Object o = null;
		// The answer is used only when it is an int array: element 0 is shown as the entry count
		// and element 1 as the battle count.
		try{ o = GetAmped2.getAmped2().command(entry+"_num", null); 
			if(o instanceof int[]){
				int[] num = (int[])o;
				entrynum.setText(""+num[0]);
				battlenum.setText(""+num[1]);
			}
		} catch(Exception ex){
			ex.printStackTrace();
		}
		// The next poll is 5000 plus KMath.rndi(3000) time units later, and it is scheduled even
		// after a failure, so errors do not cause a poll on every frame.
		matchnumupdatetime = time+5000+KMath.rndi(3000);
	}
	
	
	private int[] getStageBannerID(){
		GameSetting set = GameSetting.getSetting();
		//"バナーID,順番"
		int modeid[] = new int[]{0, 1, 8, 9};
		ArrayList ids = new ArrayList();
		// Each tournament appends its banner IDs to the same list.
		for(int i=0; i<modeid.length; i++)ids = set.getTournament(modeid[i]).getStageBannerID(ids);
		Integer[] _id = (Integer[])ids.toArray(new Integer[ids.size()]);
		Arrays.sort(_id);
		int[] id = new int[_id.length];
		// Example: sorted [-1, 3, 7, 10] becomes [3, 7, 10, -1]; initList reads it back to front,
		// so the tiles become -1, 10, 7, 3.
		id[_id.length-1] = _id[0];//ソートで先頭に来る-1を末尾へ回す
		for(int i=0; i<_id.length-1; i++)id[i] = _id[i+1];
		return id;
	}
	
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		// A null select makes getSelect return null, which doEntry rejects.
		if(src==cancel){ select = null; playSound(1010); close();
		}else if(src==ok){ processOK(); }
	}
	public void keyEvent(KeyEvent e){
		// Event ID 401 with key code 10 takes the same path as the OK button.
		if(e.getID()==401){
			switch(e.getKeyCode()){
				case 10: processOK(); break;
			}
		}
	}
	
	private void processOK(){
		playSound(1004);
		// Waits for the blink animation before the dialog closes.
		ok.performMethodAndWait("blink");
		matchFlag();
		// Flags are settled before the condition is written, so what writeClientSetting stores
		// includes them.
		select.setStage(stageselect.stageid);
		writeClientSetting(select);
		close();
	}

	private boolean isBeginnerMatchRank(int rank){
		if(rank>=0&&rank<=5)return true;
		else return false;
	}
	
	private boolean isHeroMatchRank(int rank){
		if(rank>=45&&rank<=49)return true;
		else return false;
	}

	/**
	 * Only the flag for the player's rank band follows the checkbox and the other is forced off;
	 * with no checkbox both are cleared. Returns true when any flag changed.
	 */
	private boolean matchFlag(){
		boolean edit = false;
		if(match!=null){
			int rank = GetAmped2.getAmped2().getUserInfo().getRank(true).idx;
			if(isHeroMatchRank(rank)){
				if(select.hero!=match.isSelected()){  select.hero = match.isSelected(); edit=true;}
				if(select.beginer){ select.beginer = false; edit=true; }
			}else{
				if(select.beginer!=match.isSelected()){ select.beginer = match.isSelected(); edit=true; }
				if(select.hero){ select.hero = false; edit=true; }
			}
		}else{
			if(select.beginer){ select.beginer = false; edit=true; }
			if(select.hero){ select.hero = false; edit=true; }
		}
		return edit;
	}
	

	/**
	 * Only ends a parent AmpedDialog; inside any other parent nothing closes.
	 */
	private void close(){
		Component p = getParent();
		if(p instanceof AmpedDialog){
			AmpedDialog dlg = (AmpedDialog)p;
			dlg.end();
		}
	}
	public ConditionLike getSelect(){ return select; }
	/**
	 * Returns the ConditionLike stored under key 57, or a new default one when nothing or another
	 * type is stored there.
	 */
	public static ConditionLike loadClientSetting(){
		ClientSetting cs = ClientSetting.getSetting();
		Object o = cs.map.get(57);
		ConditionLike cl = null;
		if(o instanceof ConditionLike){
			cl = (ConditionLike)o;
			if(false){cl = new ConditionLike();}
		}else cl = new ConditionLike();
		
		return cl;
	}
	
	public void writeClientSetting(ConditionLike s){
		ClientSetting cs = ClientSetting.getSetting();
		cs.map.put(57, s);
		try{
			File current = new File("bin/cache");
			// mkdir creates just the cache level, so bin must already exist for the save path.
			if(!current.isDirectory())
				current.mkdir();
			
			// Save failures are only printed and do not stop the dialog from closing.
			cs.save("bin/cache/clientsetting");
		} catch(Exception ex){ ex.printStackTrace(); }
	}
	
	/**
	 * Holds the tile grid and the list of chosen banner IDs; tiles call back into it on hover and
	 * press.
	 */
	class StageSelect{
		Container cnt;
		StageList list;
		ScrollPane scroll;
		TextFigure name; RichTextFigure desc;
		Stage stage[];
		int[] bannerid;
		ArrayList stageid;
		
		void setContainer(Container c){
			cnt = c;
			scroll = (ScrollPane)findNamedComponent("scroll", c);
			list = new StageList(scroll.getViewportSize(new Vector2D()));
			scroll.setContent(list);
			scroll.setUnitInc(80);
			name = (TextFigure)findNamedFigure("name", c);
			desc = (RichTextFigure)findNamedFigure("desc", c);
			stageid = new ArrayList();//選ばれたステージを記憶
		}
		
		void initList(){
			list.clear();
			list.curs = 0;
			stage = new Stage[bannerid.length];
			for(int i=0; i<stage.length; i++){
				// Filled back to front, so the ID moved last by getStageBannerID becomes stage[0],
				// the tile that Stage.pressed treats as random when its ID is -1.
				int id = bannerid[stage.length-1-i];
				stage[i] = list.addStage(id, sd.getPreviewPath(id));
			}
			list.revalidate();
		}
		
		/**
		 * true releases every tile except stage[0]; false releases only stage[0], so the random
		 * tile and specific stages are not kept chosen together.
		 */
		void releaseStage(boolean selectrnd){
			if(selectrnd){
				for(int i=1; i<stage.length; i++)stage[i].releaseStage(); }
			else{
				stage[0].releaseStage();
			}
		}
		
		void select(int id){
			// Toggles the ID: indexOf boxes it and compares by value, and remove(idx) uses the int
			// overload, so it removes by position.
			int idx = stageid.indexOf(id);
			if(idx==-1)stageid.add(Integer.valueOf(id));
			else stageid.remove(idx);
		}
		
		/**
		 * Presses every tile whose ID is in the saved array, which toggles it on through
		 * Stage.pressed.
		 */
		void select(int[] id){
			for(int i=0; i<id.length; i++)
				for(int l=0; l<stage.length; l++)
					if(id[i]==stage[l].id)
						stage[l].pressed();
			
		}
		
		void mouseover(int id){
			    TournamentData.Stage s = getStage(id);
				name.setText(s.name);
				desc.setText(s.desc);
		}
		
		void mouseexit(){
				name.setText("");
				desc.setText("");
		}
	}
	class StageList extends Container{
		ContainerData stagecd;
		int curs, cpl;
		Vector2D vp;
		float sw, sh;
		StageList(Vector2D v){
			vp = v;
			stagecd = (ContainerData)srt.getLibrary().getPanel("e:stage");
			sw=stagecd.bnd.w; sh=stagecd.bnd.h;
			// Columns per row; for example, a 400-wide viewport with 120-wide tiles gives 3.
			cpl = (int)(v.x/sw);
		}
		
		Stage addStage(int id, String path){
			if(path!=null){
				// Example with cpl 3: curs 4 gives column 1 and row 1, so x = sw and y = sh,
				// before the 3-unit margin is added.
				float x = curs%cpl*sw;
				float y = curs/cpl*sh;
				Stage stage = new Stage(stagecd);
				stage.setStage(id, path);
				stage.setRect(3+x, 3+y, sw, sh);
				add(stage);
				++curs;
				return stage;
			}
			// A missing preview still uses a cell, leaving a gap, and the caller gets null for
			// that slot.
			++curs;
			return null;
		}
		
		public Vector2D getPreferredSize(Vector2D buf){
			// Rows round up: curs 7 with cpl 3 gives (6/3)+1 = 3 rows; curs 0 gives 1 row because
			// -1/3 truncates to 0.
			buf.x = bnd.w; buf.y = 6+(((curs-1)/cpl)+1)*sh;
			return buf;
		}
	}
	class Stage extends Container{
		ImageFigure preview;
		int id;
		boolean select;
		Stage(ContainerData cd){
			setContainerData(cd, srt.getLibrary());
			preview = (ImageFigure)findNamedFigure("preview", this);
			addMouseListener(this);
		}
		
		/**
		 * Used only by the random tile to cycle its preview.
		 */
		int ridx, nexttime;
		void setStage(int i, String path){
			id=i;
			preview.setVisible(true);
			preview.setImageName(path);
			setCursor(KWTManager.getLibrary().getCursor("finger"));
			nexttime = Clock.time()+100;
		}

		
		void setSelected(boolean b){
			if(b) performMethod("show");
			else  play(1, 0, 10, 1);
		}
		
		public void mouseEntered(MouseEvent e){
				stageselect.mouseover(id);
				// Hover info always updates, but a selected tile keeps its frame.
				if(select)return;
				skipFrameTo(2);
		}
		public void mouseExited(MouseEvent e){
				stageselect.mouseexit();
				if(select)return;
				skipFrameTo(0);
		}
		public void mousePressed(MouseEvent e){
			pressed();
			playSound(1029);
		}
		public void pressed(){
			// The random tile cannot be unselected by pressing it; choosing it while specific
			// stages are chosen needs "yes" in the popup, and then those stages are released.
			if(id==-1){//ランダムステージ
				if(select)return;
				if(stageselect.stageid.size()>0){
				String s = AmpedPopupWindow.smallConfiemPopup("$automatch.confirm.rndstage", this, 2);
				if(!"yes".equals(s))return;
				stageselect.releaseStage(true);}
			}else{ stageselect.releaseStage(false); }
			select = !select;
			setSelected(select);
			stageselect.select(id);
			// Keeps at least one choice: if the toggle emptied the list, the random tile is
			// pressed.
			if(stageselect.stageid.size()==0)stageselect.stage[0].pressed();
		}
		public  void releaseStage(){
			// Does nothing for an unselected tile, so its ID is not toggled back into the list.
			if(!select)return;
			select = !select;
			setSelected(select);
			stageselect.select(id);
		}
		
		
		public void updateFrame(){
			super.updateFrame();
			// Only the random tile animates, swapping its preview every 100 clock units.
			if(id!=-1)return;
			if(stageselect==null||stageselect.bannerid==null)return;
			int t = Clock.time(); 
			if(t>=nexttime){
				ridx=(ridx+1)%stageselect.bannerid.length;
				// Skips the -1 entry once; with [3, 7, 10, -1], index 2 is followed by index 0.
				if(stageselect.bannerid[ridx]==-1)
					ridx=(ridx+1)%stageselect.bannerid.length;
				preview.setImageName(sd.getPreviewPath(stageselect.bannerid[ridx]));
				nexttime = t+100;
			}
		}
	}

	/**
	 * Searches the tournaments listed in GameSetting.refTornamentData in order and returns the
	 * first stage with this banner ID, or null.
	 */
	private TournamentData.Stage getStage(int bannerid){
		GameSetting set = GameSetting.getSetting();
		for(int i=0; i<GameSetting.refTornamentData.length; i++){
			TournamentData tour =  set.getTournament(GameSetting.refTornamentData[i]);
			for(int l=0; l<tour.stage.length; l++){
				TournamentData.Stage stage = tour.stage[l]; 
				// Null slots are skipped, and private stages are skipped whenever set.version is 0
				// or more.
				if(stage==null||(stage.privately&&set.version>=0))continue;
				if( bannerid==stage.bannerid)return stage;
			}
		}
		return null;
	}

	public void updateFrame(){
		super.updateFrame();
		// Polls the counters every frame; updateMatchNum throttles the requests.
		updateMatchNum();
	}
	public static void rejectEntry(){
		// Does nothing before any dialog has set the entry kind; a failed command is logged, not
		// thrown.
		if(entry==null)return;
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped==null)return;
		try{ amped.command(entry+"_reject", null); } catch(Exception ex){ GameSetting.getSetting().println("autoMatchEntryDialog.rejectEntry:"+entry+"_entry..."+ex); }
	}
	
	public static boolean doEntry(ConditionLike select){
		if(entry==null)return false;
		if(select==null)return false;
		// This local shadows the static field, so the command name uses AutoMatchEntryDialog.entry
		// explicitly.
		boolean entry = false;
		GetAmped2 amped = GetAmped2.getAmped2();
		try{
			// A default condition is sent as null. The result is true only when the server returns
			// Boolean true; any other answer or an exception gives false.
			Object o = amped.command(AutoMatchEntryDialog.entry+"_entry", select.isDefault()?null:select);
			if(o instanceof Boolean){
				entry = ((Boolean)o).booleanValue(); 
			}else return false;
		} catch(Exception ex){ GameSetting.getSetting().println("autoMatchEntryDialog.doEntry:"+AutoMatchEntryDialog.entry+"_entry..."+ex); return false;}
		return entry;
	}		
}
