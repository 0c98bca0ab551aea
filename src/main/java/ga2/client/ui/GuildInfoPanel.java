/*
 * Shows the player's guild in a menu panel, with its icon, name, scores, memo and a scrollable
 * member list built from the KWT layout. setStageConnector must come before setUserData, because
 * setUserData builds the member rows and each row reads the connector's user data. Guild masters
 * also get a memo box saved on closing, plus rename and icon-edit buttons. Every server call
 * replaces the shared GuildData field, and the view is then refreshed from it. Member rows open
 * player menus that can remove members or change their admin rank.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.ChatFilter;
import ga2.data.GuildData;
import ga2.data.ShopData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.net.AmpedException;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.PlayerNameList;
import ga2.laf.amped2.PlayerProfile;
import ga2.laf.amped2.SkinIcon;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.StageConnector;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;

import raldelin.geom.Vector2D;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerChild;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextArea;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.RaldelinUtil;

public class GuildInfoPanel extends Container implements StageMenuHandler.Menu {
	/**
	 * The layout is loaded once per panel, and MemberList and MemberInfo also use its library to
	 * build their rows.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_guildinfo2.kwt");
	
	/**
	 * The current guild, which is replaced after rename, icon, remove and admin commands so that
	 * later refreshes read the server's newest state.
	 */
	GuildData data;
	UserData ud;
	StageConnector con;
	
	ScrollPane memberscroll;
	MemberList memberlist;
	TextFigure membernum;
	SkinIcon icon;
	TextFigure name;
	TextFigure score;
	TextFigure starpt;
	TextFigure memo;
	TextArea memoinput;
	Container nameedit;
	Container iconedit;
	
	Container resign;
	Container mail;
	
	public GuildInfoPanel() {
		setStruct(srt);
		bnd.set(srt.bnd);
		
		memberscroll = (ScrollPane)findNamedComponent("memberscroll",this);
		memberlist=new MemberList();
		memberscroll.setContent(memberlist);
		membernum = (TextFigure)findNamedFigure("membernum", this);
		
		icon = (SkinIcon)findNamedComponent("icon", this);
		name = (TextFigure)findNamedFigure("name", this);
		score = (TextFigure)findNamedFigure("score", this);
		starpt = (TextFigure)findNamedFigure("starpt", this);
		memo = (TextFigure)findNamedFigure("memo", this);
		memoinput = (TextArea)findNamedComponent("memoinput", this);
		
		nameedit = (Container)findNamedComponent("nameedit",this);
		nameedit.addActionListener(this);
		iconedit = (Container)findNamedComponent("iconedit",this);
		iconedit.addActionListener(this);
		
		resign = (Container)findNamedComponent("resign", this);
		resign.addActionListener(this);
		mail = (Container)findNamedComponent("mail", this);
		mail.addActionListener(this);
	}
	
	public void setStageConnector(StageConnector stageConnector) {
		con = stageConnector;
	}
	/**
	 * Loads the guild named in the user's info, rebuilds the member rows, then fills the header;
	 * updateGuildData reads ud, so ud must be set first.
	 */
	public void setUserData(UserData userData) {
		ud = userData;
		GetAmped2 amped = GetAmped2.getAmped2();
		data = amped.getGuildData(userData.info.guild);
		memberlist.updateList(amped);
		updateGuildData();
	}

	/**
	 * Redraws the header from data; only the master, matched by user id hash, sees the memo input
	 * and the edit buttons.
	 */
	void updateGuildData(){
		icon.setSkinID(data.iconid);
		
		name.setText(data.name);
		score.setText(RaldelinUtil.getScoreString(data.score));
		starpt.setText(RaldelinUtil.getScoreString(data.starpt));
		memo.setText(data.comment);
		if(data.isMaster(ud.info.useridhash)){
			memoinput.setVisible(true);
			memoinput.setText(data.comment);
		}else{
			memoinput.setVisible(false);
		}
		// The localized pattern receives the current member count and the maximum, in that order.
		membernum.setText(String.format(GameSetting.getSetting().getLocalText("$guildroom.label.membernum"), data.members.length, data.getMaxMembers()));

		GameSetting gs = GameSetting.getSetting();
		FluidSetting fs = FluidSetting.getSetting();
		ShopData.Item item = fs.shop.getItem(10, 49);
		// Renaming is offered only when the guild setting has a positive price or the shop has
		// item 10/49, and only then does the info container switch to frame 1.
		if (gs.guild.nameedit_price <= 0 && item == null) {
			nameedit.setVisible(false);
		} else {
			Container c_info = (Container) findNamedComponent("c_info", this);
			c_info.skipFrameTo(1);

			nameedit.setVisible(data.isMaster(ud.info.useridhash));
			// The price source is chosen in order: gmprice (type 0), then rmprice (type 1), then
			// the guild setting (type 2); for example gmprice 0 and rmprice 300 give price 300
			// with type 1.
			if (item != null && item.gmprice > 0) {
				price = item.gmprice;
				moneytype_changename = 0;
			} else if (item != null && item.rmprice > 0) {
				price = item.rmprice;
				moneytype_changename = 1;
			} else {
				price = gs.guild.nameedit_price;
				moneytype_changename = 2;
			}
		}
		iconedit.setVisible(data.isMaster(ud.info.useridhash));
	}
	
	public void showing() {
	}

	/**
	 * Saves the memo only when the user is master and the text differs from the stored comment; a
	 * failed save is printed and does not stop the panel closing.
	 */
	public void closing() throws Exception {
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped == null) return;
		if(data.isMaster(ud.info.useridhash) && !memoinput.getText().equals(data.comment)){
			try{
				amped.updateUserData(amped.command("set_guildmemo",memoinput.getText()));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Each edit action checks mastership again, even though the buttons are already hidden from
	 * other members.
	 */
	public void actionPerformed(ActionEvent e){
		Object src = e.getSource();
		if(src == nameedit){
			if(data.isMaster(ud.info.useridhash))
				nameedit();
		}else if(src == iconedit){
			if(data.isMaster(ud.info.useridhash))
				iconedit();
		}else 
		if (src == resign) {
			// Both the master branch and the member branch ask for the same confirmation and then
			// resign in the same way.
			if (data.isMaster(ud.info.useridhash)) {
				// 店主時
				String re = AmpedPopupWindow.confiemPopup("$guildroom.confiem.resign", getKWTManager());
				if ("yes".equals(re)) {
					GetAmped2 amped = GetAmped2.getAmped2();
					try {
						// If the resign command fails, the method returns before the menu is
						// closed, so the panel stays open.
						amped.resignGuild();
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					((StagePanel) con.getStagePanel()).selectMenu(-1);
					// After a successful resign, the menu selection is cleared with -1 and the
					// world map is shown.
					amped.showWorldMap();
				}
			} else {
				// 平から
				String re = AmpedPopupWindow.confiemPopup("$guildroom.confiem.resign", getKWTManager());
				if ("yes".equals(re)) {
					GetAmped2 amped = GetAmped2.getAmped2();
					try {
						amped.resignGuild();
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
					((StagePanel) con.getStagePanel()).selectMenu(-1);
					amped.showWorldMap();
				}
			}
		} else if (src == mail) {
			// mail sending is restricted for this user
			if((ud.restrict & 0x400) != 0){
				// The restriction notice goes to the top panel's chat, and is skipped if there is
				// no top panel.
				if(con.getTopPanel() != null){
					ChatMessage msg = ChatMessage.info(GameSetting.getSetting().getLocalText("$chatinfo.info.restricting_mail"));
					con.getTopPanel().chat.receiveChat(msg);
				}
				return;
			}
			// The mail dialog is addressed from the current user to the whole guild.
			SendMailPanel smp = new SendMailPanel();
			smp.setFrom(ud.info.useridhash);
			smp.setToGuild(data);
			AmpedDialog.showAmpedDialog(smp,getKWTManager());
		}
	}
	/**
	 * The layout's bounds are copied and the matrix is refreshed each time a struct is applied,
	 * and the panel is made modal.
	 */
	public void setStruct(KWTStruct srt) {
		super.setStruct(srt);
		bnd.set(srt.bnd);
		updateMatrix();
        setModal(true);
	}

	
	
	/**
	 * Both values are written by updateGuildData and read when the rename popup is opened in buy
	 * mode.
	 */
	int moneytype_changename;
	int price;
	void nameedit() {
		ChangeNamePopup cnp = new ChangeNamePopup(
				data.name) {
			// When false, the next checkEnd call reports that the popup should stay open; checkEnd
			// then sets it back to true, so each validation failure blocks only one close.
			boolean end = true;

			protected boolean checkEnd(Event e) {
				boolean _end = end;
				end = true;
				return _end;
			}

			public void actionPerformed(ActionEvent e) {
				Object src = e.getSource();
				if (src == ok) {
					GetAmped2 amped = GetAmped2.getAmped2();
					String newName = input.getText();
					// An unchanged name returns without sending a command and leaves end true.
					if (nowname.equals(newName))
						return;
					if (newName.length() == 0) {
						AmpedPopupWindow.smallInfoPopup(
								"$charamake.error.noname", ok, 1);
						end = false;
						return;
					}
					// Names longer than 10 characters are rejected here, and so are empty names
					// and names the chat filter flags.
					if (newName.length() > 10) {
						AmpedPopupWindow.smallInfoPopup(
								"$charamake.error.shortname", ok, 1);
						end = false;
						return;
					}
					if(ChatFilter.isDirtyWordsMessage(newName)){
						AmpedPopupWindow.smallInfoPopup("$shop.err.dirtyword",ok,1);
						end = false;
						return;
					}
					FluidSetting fs = FluidSetting.getSetting();
					try {
						// The purchase uses the shop index of item 10/49 and sends the guild id
						// with the new name; the reply updates the user data, and its first
						// argument is the new GuildData.
						Object o = ShopBuyPopup.buycommand("buy_special",
								new Object[] {
										new Integer(fs.shop.getIndex(10, 49, 1)),
										new Integer(data.id), newName });
						amped.updateUserData(o);
						GuildData gd = (GuildData) RaldelinUtil.argv(o,
								0);
						data = gd;
						updateGuildData();
					} catch (AmpedException ae) {
						// Error 38 keeps the popup open so another name can be tried; error 97 and
						// any other failure fall through and close the popup.
						if (ae.getErrorID() == 97) {
							AmpedPopupWindow.smallInfoPopup(
									"$shop.err.lessmoney", ok, 1);
						} else if (ae.getErrorID() == 38) {
							AmpedPopupWindow.smallInfoPopup(
									"$charamake.error.dupname", ok, 1);
							end = false;
							return;
						} else {
							ae.printStackTrace();
						}
					} catch (Exception ex) {
						System.out.println("change guild name ex:"+ex);
					}

					// isChange becomes true only when the guild data returned by the server
					// carries the new name.
					isChange = newName.equals(data.name);
					System.out.println("Change Guild Name!!!!!!!!!!!!!!!!!!!!!!"+ud.info.guild+", name:"+nowname+"→"+data.name);
					end();
					RMChargeDialog.check(true);
				}
			}
		};
		// Buy mode shows the price and money type chosen by updateGuildData, and the popup moves
		// to the screen's centre.
		cnp.modeBuy(moneytype_changename, price);
		Vector2D v = LookAndFeel.getLAF().getSizeDimension();
		Vector2D v0 = new Vector2D(v.x * 0.5f, v.y * 0.5f);
		cnp.setMotion(v0, v0, 0);
		cnp.show(getKWTManager());
	}
	void iconedit(){
		GuildIconEditor e = new GuildIconEditor();
		AmpedDialog.showAmpedDialog(e,getKWTManager());
	}
	
	/**
	 * Lays out one row per member with matching user info, one below the other; curs counts the
	 * rows placed.
	 */
	class MemberList extends Container{
		ContainerData mcd;
		MemberList(){
			mcd = srt.getLibrary().getPanel("e:member");
		}
		int curs;
		public void clear(){
			super.clear();
			curs = 0;
		}
		/**
		 * Each row's y position is curs times the template height, so with rows 40 high the third
		 * row sits at y = 80.
		 */
		MemberInfo addMember(GuildData.Member m){
			MemberInfo mi = new MemberInfo(mcd);
			mi.setGuildMember(m);
			mi.p.y = curs*mcd.bnd.h;
			mi.updateMatrix();
			add(mi);
			curs++;
			return mi;
		}
		/**
		 * User infos and states are fetched before the paint lock is taken, so only the rebuild of
		 * the rows blocks painting.
		 */
		void updateList(GetAmped2 amped){
			int[] uid = new int[data.members.length];
			for(int idx=0;idx<uid.length;idx++)uid[idx]=data.members[idx].uid;
			ArrayList userInfos = amped.getUserInfoList(uid);
			amped.invokeUserState(uid);
			synchronized(KWTManager.PAINT_LOCK){
				clear();
				for(int idx=0;idx<data.members.length;idx++){
					UserInfo ui=null;
					boolean online = false;
					// A member with no matching user info gets no row, and a member counts as
					// online when a nonzero friend entry id is found for them.
					for(int i=0;i<userInfos.size();i++){
						UserInfo u = (UserInfo)userInfos.get(i);
						if(u.useridhash==data.members[idx].uid){
							ui = u;
							online = amped.getFriendEntryID(ui.useridhash)!=0;
							break;
						}
					}
					if(ui != null){
						MemberInfo mi = addMember(data.members[idx]);
						mi.setUserInfo(ui,online);
					}
				}
				revalidate();
			}
		}
		/**
		 * The height grows with the rows added, for example 5 rows of height 40 give 200, which
		 * lets the scroll pane size its content.
		 */
		public Vector2D getPreferredSize(Vector2D buf) {
			buf.x = bnd.w;
			buf.y = curs*mcd.bnd.h;
			return buf;
		}
		
	}
	/**
	 * One member row built from the "e:member" template, showing name, total score, gain this
	 * week, rank image and online state.
	 */
	class MemberInfo extends Container{
		PlayerNameList name;
		TextFigure score;
		TextFigure gain;
		ImageFigure auth;
		GuildData.Member m;
		UserInfo ui;
		
		ContainerChild online;
		ContainerChild offline;
		
		MemberInfo(ContainerData cd){
			this.setContainerData(cd,srt.getLibrary());
			bnd.set(cd.bnd);
			
			name=(PlayerNameList)findNamedComponent("name",this);
			score=(TextFigure)findNamedFigure("score",this);
			gain=(TextFigure)findNamedFigure("gain",this);
			auth=(ImageFigure)findNamedFigure("auth",this);
			
			setCursor(KWTManager.getLibrary().getCursor("finger"));

			online = findNamedEntry("online",this).getContainerChild();
			offline = findNamedEntry("offline",this).getContainerChild();
			online.setVisible(false);
			
			setControlPosOffset(2,2);
		}
		public boolean isControllerTarget(){
			return true;
		}
		void setGuildMember(GuildData.Member _m){
			m = _m;
			// A rank of 1 clears the image, 2 and 3 choose the admin and master images, and any
			// other value keeps the current image.
			switch(m.auth){
			case 1:
				auth.setImageName("");
				break;
			case 2:
				auth.setImageName("e:auth_admin");
				break;
			case 3:
				auth.setImageName("e:auth_master");
				break;
			}
			score.setText(RaldelinUtil.getScoreString(m.score));
			// Only a positive gain for the current week gets a "+" prefix; zero or a negative gain
			// shows as "0".
			int gainPt = m.getGain(GetAmped2.getAmped2().getWeekID());
			if(gainPt > 0){
				gain.setText("+"+RaldelinUtil.getScoreString(gainPt));
			}else{
				gain.setText("0");
			}
		}
		
		void setUserInfo(UserInfo info,boolean online){
			ui = info;
			name.setMyUserInfo(con.getUserData().info);
			name.removeAllPlayers();
			name.addPlayer(info);
			setOnline(online);
		}
		void setOnline(boolean b){
			online.setVisible(b);
			offline.setVisible(!b);
		}
		protected boolean processMouseEvent(MouseEvent e) {
			switch(e.getID()){
			case 501:
				if((e.getModifiers() & 0x40) != 0) {
					Vector2D v = getKWTManager().getMousePosition(null,new Vector2D());
					int mode;
					// The menu mode depends on the viewer: a master gets 11 for an admin row and
					// 10 otherwise, and everyone else gets 8.
					if(data.isMaster(con.getUserData().info.useridhash)){
						mode = m.auth==2 ? 11 : 10;
					}else{
						mode = 8;
					}
					int pid = con.getTopPanel().showPlayerMenu(v.x,v.y,ui,mode);
					// The menu's result selects the action: 7 removes the member, 15 grants admin
					// and 16 revokes it; any other result does nothing.
					switch(pid){
					case 7:
						removeMember();
						break;
					case 15:
						setAdmin(true);
						break;
					case 16:
						setAdmin(false);
						break;
					}
				}else if((e.getModifiers() & 0x80) != 0){
					PlayerProfile.showPlayerProfile(ui,getKWTManager());
				}
				break;
			// Events 506 and 507 switch the row between frames 1 and 0, and every event is then
			// passed on to the superclass.
			case 506:
				skipFrameTo(1f);
				break;
			case 507:
				skipFrameTo(0f);
				break;
			}
			return super.processMouseEvent(e);
		}
		
		void removeMember(){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null)return;
			try{
				amped.updateUserData(amped.command("remove_guildmember",new Integer(ui.useridhash)));
                // After removal the guild is reloaded and the list and member count are refreshed,
                // while the rest of the header is left as it was.
                data = amped.getGuildData(amped.getUserInfo().guild);
                memberlist.updateList(amped);
                membernum.setText(String.format(GameSetting.getSetting().getLocalText("$guildroom.label.membernum"), data.members.length, data.getMaxMembers()));
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		void setAdmin(boolean b){
			GetAmped2 amped = GetAmped2.getAmped2();
			if(amped == null)return;
			try{
				// The command sends the member's id hash with 1 to grant admin or 0 to revoke it.
				amped.updateUserData(amped.command("set_guildauth",new int[]{ui.useridhash,b?1:0}));
                data = amped.getGuildData(amped.getUserInfo().guild);
                memberlist.updateList(amped);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A dialog that loads the guild's current icon skin into an image editor and, if the icon was
	 * changed, buys the new icon with star points.
	 */
	class GuildIconEditor extends Container{
		ImageEditor editor; 
		GLImage img;
		Texture tex;
		Container ok, cancel;
		GuildIconEditor(){
			KWTStruct s = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/guildiconedit2.kwt");
			setStruct(s);
			bnd.set(s.bnd);
			editor = new ImageEditor();
			editor.setContainer(
					(Container)findNamedComponent("tool",this),
					(Container)findNamedComponent("canvas",this),null);
			ok = (Container)findNamedComponent("ok",this);
			ok.addActionListener(this);
			cancel = (Container)findNamedComponent("cancel",this);
			cancel.addActionListener(this);

			SkinManager m = SkinManager.getManager();
			Object o = m.getSkin(data.iconid);
			// The icon skin must be a GLImage; anything else aborts construction with a
			// RuntimeException.
			if(!(o instanceof GLImage))
				throw new RuntimeException("ICON ERROR "+o);
			GLImage img = (GLImage) o;
			Texture tex = new GLImageTexture(img);
			GLRegistry.register(tex);
			editor.setImage(tex,img,img);
			editor.setZoom(5);
		}
		public void actionPerformed(ActionEvent e){
			Object src=e.getSource();
			if(src==cancel){
				close();
			}else if(src==ok){
				playSound(1029);
				ok.performMethod("blink");
				GameSetting set = GameSetting.getSetting();
				int price = set.guild.iconedit_price;
				// An unchanged image closes the dialog without any charge; a changed one needs at
				// least the setting's price in star points and a "yes" confirmation.
				if(!editor.isOriginal()){
					if(data.starpt < price){
						AmpedPopupWindow.smallInfoPopup("$guildroom.confirm.guildicon.lesspoint", ok,1);
						return;
					}
					String re = AmpedPopupWindow.confiemPopup(
						String.format(set.getLocalText("$guildroom.confirm.guildicon"), ""+price), getKWTManager());
					if(!"yes".equals(re))
						return;
					updateIcon();
				}
				close();
			}
		}
		
		void close(){
			((Window)getParent()).end();
		}
		/**
		 * The compressed image is sent, the GuildData that comes back replaces the panel's data
		 * and the header is redrawn; a failure is only printed.
		 */
		void updateIcon(){
			GetAmped2 amped = GetAmped2.getAmped2();
			try{
				byte[] b = RaldelinUtil.compress(editor.getImage());
				data = (GuildData)amped.command("set_guildicon", b);
				amped.updateUserData(data);
				updateGuildData();
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		/**
		 * Only the tool panel's grid container counts as a controller target.
		 */
		public boolean isControllerTarget(Component child){
			if(child == editor.toolpanel.Grid.cnt)
				return true;
			else return false;
		}
	}
}
