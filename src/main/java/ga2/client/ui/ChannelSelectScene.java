/*
 * Runs the channel selection screen. It loads a layout, binds eight channel slots and three group
 * tabs to named components, and fills the slots from the client's channel lists, keeping only
 * enabled channels in sorted order. Clicking a slot opens an enter popup, and confirming it calls
 * enter, which connects and sets end. A ListUpdator component polls get_channels every 8 seconds
 * while it is enabled and rebuilds the slots when the reply arrives; a player search or an open
 * popup pauses polling. Slot rebuilds run under KWTManager.PAINT_LOCK, and start must be called
 * after construction to refresh the list and show the panel.
 */
package ga2.client.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Arrays;

import raldelin.geom.Vector2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Library;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.Clock;

public class ChannelSelectScene implements ActionListener{
	KWTStruct srt;
	Container cnt, logout, back;
	ChannelItem ch[];
	ChannelTab tab[];
	/**
	 * Index of the shown group tab, starting at 0 to match tab 0; -1 means all three groups are
	 * merged into one list.
	 */
	int selectedtab;
	TextInput search;
	TextFigure searchPlayer;
	ListUpdator listupdator;
	/**
	 * Stays -1 unless start finds the back button visible and a current channel set; back does
	 * nothing while no channel matches it.
	 */
	int backChID=-1;
	/**
	 * Volatile so that writes from one thread are seen by readers on another, such as
	 * ListUpdator's frame updates and the slot click handler.
	 */
	volatile boolean entering, end;
	/**
	 * Set only in start, when rank limits are on and the user lacks privilege; it is never set
	 * back to false, and it marks slots as limited.
	 */
	boolean limitenabled;
	
	public ChannelSelectScene(){
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/chselect2.kwt");
		cnt = (Container)srt.createContainer(srt.getLibrary(), new ChannelContainer());
		cnt.updateMatrix();
		int i;
		// Only eight slots exist, bound to components named ch0 to ch7, so channels after the
		// eighth in sort order are never shown.
		ch=new ChannelItem[8];
		for(i=0;i<ch.length;i++){
			ch[i] = new ChannelItem();
			ch[i].setContainer((Container)Container.findNamedComponent("ch"+i, cnt));
		}
		tab=new ChannelTab[3];
		for(i=0;i<tab.length;i++){
			tab[i] = new ChannelTab();
			tab[i].setContainer(i, (Container)Container.findNamedComponent("tab"+i, cnt));
		}
		tab[0].setSelected(true);
		
		logout=(Container)cnt.findComponent("logout");
		logout.addActionListener(this);
		back=(Container)cnt.findComponent("back");
		back.setVisible(false);
		search=(TextInput)Container.findNamedComponent("search", cnt);
		search.addActionListener(this);
		search.setMaxLen(10);
		searchPlayer=(TextFigure)Container.findNamedFigure("searchPlayer", cnt);
		searchPlayer.reduceStrWidth();
		listupdator=new ListUpdator();
		cnt.add(listupdator);
		
		Container playwarning = (Container)cnt.findComponent("c_playwarning");
		if(playwarning!=null && !GameSetting.getSetting().isLanguage("cn")){
			playwarning.setVisible(false);
		}
		GameSetting gs= GameSetting.getSetting();
		// In one-group mode only tab 0 stays visible, so the list shows group 0 only.
		if(gs.onechgroupselectenabled){
			tab[1].cnt.setVisible(false);
			tab[2].cnt.setVisible(false);
			((Container)cnt.findComponent("chtitle")).setVisible(false);
		}else{
			int tabtype = gs.channelselecttype;
			setChannelTabType(tabtype);
		}
	}
	
	/**
	 * Only type 1 is handled: it hides every tab and sets selectedtab to -1 so updateChannelList
	 * merges groups 0 to 2; any other value leaves the tabs as built.
	 */
	private void setChannelTabType(int t) {
		switch(t){
		case 1:
			tab[0].cnt.setVisible(false);
			tab[1].cnt.setVisible(false);
			tab[2].cnt.setVisible(false);
			selectedtab=-1;
			((Container)cnt.findComponent("chtable")).skipFrameTo(1f);
			break;
		}
	}

	/**
	 * Calling enableBackButton before this makes it remember the current channel for back. When
	 * reading user data fails, the error is only logged and limitenabled keeps its value.
	 */
	public void start(final GetAmped2 amped){
		boolean back = this.back.isVisible();
		if(back && amped.getCurrentChannel()!=null){
			backChID = amped.getCurrentChannel().chid;
		}
		if(GameSetting.getSetting().ranklimitenabled){
			try {
				amped.updateUserData(amped.command("get_mydata", new int[1]));
				if(amped.getUserInfo()!=null && !amped.getUserInfo().isPrivilege()){
					limitenabled=true;
				}
			} catch (AmpedException ae) {
				System.out.println("ChannelSelectScene get UserInfo fault!!!");
				ae.printStackTrace();
			}
		}
		synchronized (KWTManager.PAINT_LOCK) {
			updateChannelList();
		}
		synchronized (KWTManager.PAINT_LOCK) {
			amped.getRootPanel().exchangePanel(cnt, 1);
		}
		BGMManager.playBGM("title", false);
		RMChargeDialog.check(1200);
	}
	
	public void enableBackButton(){
		back.setVisible(true);
		back.addActionListener(this);
	}
	public void setPlayerSearchName(String name){
		search.setText(name);
	}
	/**
	 * Reselecting the current tab does nothing. When coming from merged mode (-1) there is no tab
	 * to deselect.
	 */
	void selectTab(int index){
		synchronized (KWTManager.PAINT_LOCK) {
			if(selectedtab==index)return;
			if(selectedtab!=-1) tab[selectedtab].setSelected(false);
			tab[index].setSelected(true);
			selectedtab=index;
			updateChannelList();
		}
	}
	/**
	 * Arrays.sort uses ChannelInfo's natural ordering. For example, ten enabled channels fill all
	 * eight slots and drop the last two, while five fill slots 0 to 4 and set null on slots 5 to
	 * 7, which blanks and disables them.
	 */
	void updateChannelList(){
		GetAmped2 amped = GetAmped2.getAmped2();
		ArrayList list = new ArrayList();
		ChannelInfo[] ci;
		int i, g;
		if(selectedtab!=-1){
			ci = amped.getChannels(selectedtab);
			for(i=0;i<ci.length;i++){
				if(ci[i].enabled) list.add(ci[i]);
			}
		}else{
			for(g=0;g<3;g++){
				ci = amped.getChannels(g);
				for(i=0;i<ci.length;i++){
					if(ci[i].enabled) list.add(ci[i]);
				}
			}
		}
		ci = (ChannelInfo[])list.toArray(new ChannelInfo[list.size()]);
		Arrays.sort(ci);
		for(i=0;i<ch.length;i++){
			ch[i].setChannelInfo(i>=ci.length?null:ci[i]);
		}
	}
	public void actionPerformed(ActionEvent e) {
		// The charge check runs before the source is examined, on every action.
		if(RMChargeDialog.isRMCharge()){
			RMChargeDialog.charge();
		}
		Object src=e.getSource();
		if(src==logout){
			logout.playSound(1004);
			// The blink is waited on so its animation finishes before the scene is replaced.
			logout.performMethodAndWait("blink");
			logout();
		}else if(src==search){
			searchPlayer(search.getText());
		}else if(src==back){
			back.playSound(1004);
			back.performMethodAndWait("blink");
			back();
		}
	}
	void logout(){
		GetAmped2 amped = GetAmped2.getAmped2();
		// the scene stays in the root's layer 0 after the title replaces it
		end = true;
		amped.logout();
		System.out.println("channel disconnected");
		TitleScene ts = new TitleScene();
		ts.start(amped, true);
	}
	void back(){
		GetAmped2 amped = GetAmped2.getAmped2();
		ChannelInfo[] channels = amped.getChannels();
		ChannelInfo info=null;
		for(int i=0;i<channels.length;i++){
			if(channels[i]!=null && channels[i].chid==backChID){
				info = channels[i];
				break;
			}
		}
		if(info!=null){
			enter(info);
		}
	}
	/**
	 * Polling is paused for the whole search and resumed on every path: an empty name, a finished
	 * dialog, or an exception.
	 */
	void searchPlayer(String n){
		listupdator.disable();
		if(n.length()<1){
			listupdator.enable();
			return;
		}
		cnt.playSound(1004);
		AmpedDialog dialog = null;
		try {
			Container sc = new Container();
			ContainerData cd = srt.getLibrary().getPanel("e:searching");
			sc.setContainerData(cd, srt.getLibrary());
			sc.bnd.set(cd.bnd);
			dialog = AmpedDialog.showNonModalAmpedDialog(sc, 0, 0, cnt.getKWTManager());
			sc.performMethod("start");
			int startTime = cnt.getClock().getTime();
			GetAmped2 amped = GetAmped2.getAmped2();
			// the channel id of a found player is in the top byte of the result
			int result = (Integer)amped.command("search_name", n);
			// Keeps the searching dialog up for about 1500 ms in total, with at least 100 ms of
			// wait. A reply after 400 ms sleeps 1100 ms; one after 2000 ms sleeps 100 ms.
			Thread.sleep(Math.max(100, 1500-(cnt.getClock().getTime()-startTime)));
			// Zero in the low 24 bits means not found; otherwise, for example, 0x05000001 selects
			// channel 5.
			if((result&0xffffff)==0){
				sc.playSound(1007);
				sc.performMethodAndWait("notfound");
				dialog.end();
			}else{
				dialog.end();
				selectChannel(result>>>24);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(dialog!=null) dialog.end();
		}
		listupdator.enable();
	}
	/**
	 * The channel must exist and be enabled, or only an error sound plays. Switching to its group
	 * tab puts it in the slot list, and the matching slot blinks twice; if it falls outside the
	 * first eight, nothing blinks.
	 */
	void selectChannel(int chid){
		ChannelInfo ci=null, a[] = GetAmped2.getAmped2().getChannels();
		for(int i=0;i<a.length;i++){
			if(a[i].chid==chid && a[i].enabled){
				ci=a[i];
				break;
			}
		}
		if(ci == null){
			cnt.playSound(1007);
			return;
		}
		selectTab(ci.chgroup);
		for(int i=0;i<ch.length;i++){
			if(ch[i].info!=null && ch[i].info.chid == chid){
				cnt.playSound(1004);
				ch[i].cnt.performMethodAndWait("blink");
				ch[i].cnt.performMethodAndWait("blink");
			}
		}
	}
	void enter(final ChannelInfo channel){
		// The entering and end flags stop a second entry while one is in progress. End is set
		// after a successful enter or a logout and also halts list polling and slot clicks.
		if(entering || end)return;
		entering = true;
		final GetAmped2 amped = GetAmped2.getAmped2();
		try {
			// The ping is sent first, so a dead connection fails before the enter attempt.
			amped.command("ping", null);
			amped.enter(channel,"menu");
			end=true;
		} catch (Exception ae) {
			ae.printStackTrace();
			System.out.println("channel connection failed......");
			// An AmpedException whose error id is not 16 shows an error dialog; id 16 or any other
			// exception logs out. Either way the channel is then exited, and a failure there also
			// logs out.
			if(ae instanceof AmpedException && ((AmpedException)ae).getErrorID()!=16){
				AmpedDialog.showErrorDialog(null, ae, cnt.getKWTManager());
			}else{
				amped.errorLogout(ae);
			}
			try{
				amped.exitChannel();
			}catch(AmpedException ae2){
				ae2.printStackTrace();
				System.out.println("channel exit failed > errorLogout......");
				amped.errorLogout(ae2);
			}
		}
		// Cleared on both paths; after a success end stays true and blocks further entries.
		entering=false;
	}
	/**
	 * A positive nextlistupdate means polling is on and holds the Clock time of the next request;
	 * 0 turns polling off. A send failure logs out and sets it to 0, so polling stays off until
	 * enable is called.
	 */
	class ListUpdator extends Component implements Terminal.OnewayHandler{
		int nextlistupdate=Clock.time()+8000;
		ListUpdator(){
			setEnabled(false);
		}
		public void updateFrame() {
			if( entering || end)return;
			GetAmped2 amped = GetAmped2.getAmped2();
			try {
				if(nextlistupdate>0 && nextlistupdate<Clock.time()){
					amped.onewayCommande(ListUpdator.this, "get_channels", null);
					nextlistupdate = Clock.time()+8000;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				amped.errorLogout(ex);
				nextlistupdate=0;
			}
			repaint();
		}
		void enable(){
			// Resuming waits 4 seconds rather than the usual 8 before the next request.
			nextlistupdate = Clock.time()+4000;
		}
		void disable(){
			nextlistupdate=0;
		}

		/**
		 * Only a ChannelInfo array reply is used: it replaces the client's stored channels and
		 * rebuilds the slots. Other reply types are ignored.
		 */
		public void handleOnewayReturn(int cmd, Object o) {
			try{
				if(o instanceof ChannelInfo[]){
					GetAmped2.getAmped2().setChannels((ChannelInfo[])o);
					synchronized (KWTManager.PAINT_LOCK) {
						updateChannelList();
					}
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		
	}
	/**
	 * On an "exit" action it leaves the game room, then the channel, then restarts this scene. If
	 * leaving the room fails it stops there; a failed channel exit is only logged.
	 */
	class ExitRoomListener implements ActionListener{
		public void actionPerformed(ActionEvent e) {
			if(!"exit".equals(e.getActionCommand()))return;
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped==null)return;
			try{
				amped.exitGameRoom();
			}catch(Exception ex){
				ex.printStackTrace();
				return;
			}
			System.out.println("ROOM EXIT "+e);
			try{
				amped.exitChannel();
			}catch(Exception ee){
				ee.printStackTrace();
			}
			start(amped);
		}
	}
	/**
	 * Only the tab and slot containers count as controller targets.
	 */
	class ChannelContainer extends Container{
		public boolean isControllerTarget(Component child) {
			int i;
			for(i=0;i<tab.length;i++)
				if(tab[i].cnt == child) return true;
			for(i=0;i<ch.length;i++)
				if(ch[i].cnt == child) return true;
			return false;
		}
	}
	/**
	 * Tab frames: 0 is normal, 1 is hover and 2 is selected; hover changes are skipped on the
	 * selected tab so its frame stays 2.
	 */
	class ChannelTab extends MouseAdaptor{
		int idx;
		Container cnt;
		void setContainer(int index, Container c){
			idx=index;
			cnt=c;
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		void setSelected(boolean b){
			if(b)cnt.skipFrameTo(2f);
			else cnt.skipFrameTo(0f);
		}
		boolean isSelected(){
			if(idx==selectedtab)return true;
			return false;
		}
		public void mouseEntered(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			if(isSelected())return;
			cnt.playSound(1002);
			cnt.skipFrameTo(1f);
		}
		public void mouseExited(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			if(isSelected())return;
			cnt.skipFrameTo(0f);
		}
		public void mousePressed(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			cnt.playSound(1029);
			selectTab(idx);
		}
	}
	/**
	 * Colours indexed by the state s from setRate; limited slots use statec_l, which differs only
	 * in the first entry.
	 */
	static int statec[]={0x99ffffff, 0xccff00ff, 0xffcc00ff, 0xff3300ff};
	static int statec_l[]={0xffffffff, 0xccff00ff, 0xffcc00ff, 0xff3300ff};
	/**
	 * Indexed by chgroup 0 to 2; these are used when rank limits are off.
	 */
	static String groupdesc[]={"$chselect.desc.beginner", "$chselect.desc.fighter", "$chselect.desc.champ"};
	/**
	 * Slot frames: 0 and 1 are normal and hover, 10 and 11 the limited versions, and 6 an empty
	 * slot.
	 */
	class ChannelItem extends MouseAdaptor{
		Container cnt, bar;
		TextFigure idx, state;
		ImageFigure icon;
		TextFigure name;
		ChannelInfo info;
		boolean limited;
		void setContainer(Container c){
			cnt=c;
			idx=(TextFigure)Container.findNamedFigure("idx", c);
			icon=(ImageFigure)Container.findNamedFigure("icon", c);
			name=(TextFigure)Container.findNamedFigure("name", c);
			state=(TextFigure)Container.findNamedFigure("state", c);
			bar=(Container)Container.findNamedComponent("bar",c);
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		void setChannelInfo(ChannelInfo channel) {
			info = channel;
			if(channel!=null){
				limited = limitenabled&& !channel.enableEnterRank(GetAmped2.getAmped2().getUserInfo());
				idx.setText(channel.chid+"");
				icon.setImageName(channel.chgroup==0?"e:beginnericon":channel.chgroup==1?"e:fightericon":"e:champicon");
				name.setText(channel.chname);
				setRate(channel.chrate);
				cnt.skipFrameTo(limited?10: 0);
				cnt.setEnabled(true);
			}else{
				limited = false;
				idx.setText("");
				icon.setImageName("");
				name.setText("");
				state.setText("");
				cnt.skipFrameTo(6f);
				cnt.setEnabled(false);
			}
		}
		/**
		 * Rates below 100 are raised by a 0.7 power curve. For example, 50 becomes 0.5^0.7*100 ≈
		 * 61.5, truncated to 61, giving state 1 and bar frame 1+61*0.05 = 4.05. A rate of 90
		 * becomes 92, giving state 2, and 0 stays 0, giving state 0 and bar frame 0. Rates of 100
		 * or more are not curved and give state 3.
		 */
		void setRate(int r) {
			if(r<100){
				r = (int)(Math.pow(r/100d,0.7)*100);
			}
			int s;
			if(r==0){
				s=0;
			}else if(r<75){
				s=1;
			}else if(r<95){
				s=2;
			}else{
				s=3;
			}
			state.setColor(new KWTColor(limited?statec_l[s]:statec[s]));
			state.setText("$chselect.state."+s);
			bar.skipFrameTo(r==0?0: 1+r*0.05f);
		}
		public void mouseEntered(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			cnt.playSound(1002);
			cnt.skipFrameTo(limited?11:1);
		}
		public void mouseExited(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			cnt.skipFrameTo(limited?10: 0);
		}
		public void mousePressed(MouseEvent e) {
			if(RMChargeDialog.isRMCharge()){
				RMChargeDialog.charge();
			}
			KWTManager m = cnt.getKWTManager();
			// Clicks are ignored once entering has started or the scene has ended; polling is
			// paused while the popup is open and resumed afterwards.
			if(m==null || end || entering)return;
			listupdator.disable();
			cnt.playSound(1029);
			cnt.performMethodAndWait(limited?"blink_l":"blink");
			EnterPopup pp = new EnterPopup(srt.getLibrary().getPanel("e:enter"), srt.getLibrary(), limited);
			pp.info = info;
			pp.oksound=1004;
			Vector2D cursorPos = m.getCursorPos(new Vector2D());
			Vector2D screenSize = LookAndFeel.getLAF().getSizeDimension();
			String s;
			GameSetting set = GameSetting.getSetting();
			// With no rank limits the fighter description is used, equal limits name a single
			// rank, and otherwise the text gives a range. This text is shown only when rank limits
			// are on.
			if(info.lowranklimit==0 && info.highranklimit==0){
				s=set.getLocalText(groupdesc[1]);
			}else if(info.lowranklimit==info.highranklimit){
				s=set.getLocalText("$chselect.desc."+(limited?"limit":"ok")+".single", set.getRank(info.lowranklimit).name);
			}else{
				s=set.getLocalText("$chselect.desc."+(limited?"limit":"ok"), set.getRank(info.lowranklimit).name, set.getRank(info.highranklimit).name);
			}
			pp.setImage("icon", info.chgroup==0?"e:beginnericon":info.chgroup==1?"e:fightericon":"e:champicon");
			pp.setText("name", info.chname);
			pp.setText("desc", set.ranklimitenabled?s:groupdesc[info.chgroup]);
			
			// The popup moves from the cursor position to the screen centre, clipped to the screen
			// size.
			pp.setMotion(
				cursorPos,
				pp.clipPosition(
					new Vector2D((int)(screenSize.x*0.5f), (int)(screenSize.y*0.5f)),
					screenSize
				)
			);
			pp.show(m);
			// The answer is read from the popup after show returns, so enter runs only on "yes".
			if("yes".equals(pp.getActionName())){
				enter(info);
			}
			listupdator.enable();
		}
	}
	
	/**
	 * The yes button is disabled for limited slots. A channel with a rate of 100 or more refuses
	 * users who are neither GM nor GM assistant: it shows a small full notice and consumes the
	 * event.
	 */
	class EnterPopup extends AmpedPopupWindow{
		Container yes;
		ChannelInfo info;
		EnterPopup(ContainerData cd, Library lib, boolean limited){
			super(cd, lib);
			yes = (Container)findNamedComponent("yes",this);
			yes.addActionListener(this);
			if(limited)yes.setEnabled(false);
		}
		public void actionPerformed(ActionEvent e) {
			if(e.getSource()==this.yes){
				GetAmped2 amped = GetAmped2.getAmped2();
				if(info.chrate>=100 && !amped.getUserInfo().isGM() && !amped.getUserInfo().isGMAssistant()){
					smallInfoPopup("$chselect.label.full", yes, 1);
					e.consume();
					return;
				}
			}
		}
	}
}
