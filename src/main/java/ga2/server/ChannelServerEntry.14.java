package ga2.server;
import ga2.data.CalendarData;
import ga2.data.ItemAdditionalData;
import ga2.data.MailMessage;
import ga2.data.PlayTimeLimit;
import ga2.data.QuestData;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.net.AmpedException;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import java.util.ArrayList;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Per-connection session entry. Calendar reward claims lock on calendarlock, while quest, info and
 * item swaps lock on this.
 */
public class ChannelServerEntry {
		
	ChannelServer ch;
	Terminal term;
	private int entryid;
	private UserData userdata;
	
	private int uidhash;
	
	/**
	 * Empty array used only as a monitor, so calendar claims for this entry run one at a time
	 * without blocking the locks on this.
	 */
	private byte[] calendarlock = new byte[0];
	
	public UserItems.TerminableItem[] getLoginPresentReward() throws AmpedException {
		Object _item = null;
		DatabaseConnector db = ch.proc.getUserDatabaseConnector();
		try {
			synchronized (calendarlock) {
				// The database picks which login-present row is due and returns -1 when nothing is
				// due for this user.
				_item = db.command("get_loginpresentreward", new Object[] { new Integer(uidhash) });
				int infoindex = ((Integer) _item).intValue();
				if (infoindex == -1) {
					return null;
				}
				int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(3, infoindex));
				UserItems.TerminableItem[] item = CalendarData.getReward(3, infoindex, presentindex);
				ArrayList addedItems = new ArrayList();
				for (int idx = 0; idx < item.length; idx++) {
					if (item[idx] == null) {
						continue;
					}
					try {
						// The calendar table item is cloned so that setting startTime or adding it
						// to the inventory never changes the shared reward definition.
						UserItems.TerminableItem _item2 = (UserItems.TerminableItem) item[idx].clone();
						if (_item2.isRotenTicket()) {
							_item2.startTime = System.currentTimeMillis();
						}
						// An item the inventory cannot take is mailed to the user instead of being
						// dropped.
						if (!userdata.items.isGetable(_item2)) {
							MailMessage mail = new MailMessage();
							mail.from = uidhash;
							mail.to = uidhash;
							mail.time = System.currentTimeMillis();
							String message = GameSetting.getSetting().getLocalText("$calendar.loginpresent.mail.message1", _item2.getAmpedItem().getName());
							message = new StringBuilder(String.valueOf(message)).append("\n").append(GameSetting.getSetting().getLocalText("$calendar.loginpresent.mail.message2")).toString();
							mail.message = message;
							mail.setItemPresent(_item2, 0, 0);
							sendMail(mail, true);
						} else {
							userdata.items.addItem(_item2);
							addedItems.add(_item2);
						}
					} catch (Exception e) {
						continue;
					}
				}
				// User data and logs are written only when something went into the inventory
				// directly, because mailed items do not change the inventory here.
				if (!addedItems.isEmpty()) {
					ch.writeUserData(getUserData(), true);
					ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "callogin", "").setRecord(userdata, 0, 0, 0, 0).setItems(addedItems, 0, 5, false, userdata));
					writeDividedItemsLog(addedItems, 5, "callogin", "", false);
				}
				// Returns the whole reward row, mailed items included, so the client can show
				// everything granted.
				return item;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	
	public UserItems getComebackTimeReward() throws AmpedException {
		synchronized (calendarlock) {
			// Talk flag 19 selects the comeback reward tier.
			int infoindex = CalendarData.getComebackTimeReward(userdata.talkflags.getValue(19));
			
			int presentindex = CalendarData.getRandIndex(CalendarData.getPresent(2,infoindex));
			UserItems.TerminableItem[] item = CalendarData.getReward(2,infoindex,presentindex);
			
			boolean getitem = false;
			ArrayList addedItems = new ArrayList();
			for (int idx = 0; idx < item.length; idx++) {
				try {
					if (item[idx] == null) {
						continue;
					}
					
					UserItems.TerminableItem _item = (UserItems.TerminableItem) item[idx].clone();
					
					if(_item.isRotenTicket()){
						_item.startTime = System.currentTimeMillis();
					}
					
					if (!userdata.items.isGetable(_item)) {
						MailMessage mail = new MailMessage();
						mail.from = uidhash;
						mail.to = uidhash;
						mail.time = System.currentTimeMillis();
						String message = GameSetting.getSetting().getLocalText("$calendar.comebacktime.mail.message1", _item.getAmpedItem().getName());
						message = new StringBuilder(String.valueOf(message)).append("\n").append(GameSetting.getSetting().getLocalText("$calendar.comebacktime.mail.message2")).toString();
						mail.message = message;
						mail.setItemPresent(_item, 0, 0);
						sendMail(mail, true);
					} else {
						userdata.items.addItem(_item);
						addedItems.add(_item);
					}
					if (!getitem) {
						getitem = true;
					}
				} catch (Exception e) {
					continue;
				}
			}
			// If nothing was added or mailed, flag 19 stays set so the reward can be claimed
			// again.
			if (!getitem) {
				return null;
			}
			userdata.talkflags.setValue(19, 0);
			if (!addedItems.isEmpty()) {
				ch.getProc().getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "calcback", "").setRecord(userdata, 0, 0, 0, 0).setItems(addedItems, 0, 5, false, userdata));
				writeDividedItemsLog(addedItems, 5, "calcback", "", false);
			}
		}
		return userdata.items;
	}
	
	UserQuest checkAllQuest() {
		UserQuest quest;
		synchronized (this) {
		    // The quest is checked on a clone and then swapped in whole, so other readers never
		    // see a half-checked quest.
		    quest = (UserQuest) userdata.quest.clone();
		    quest.checkAllQuest();
		    userdata.quest = quest;
		}
		return quest;
	}
	
	public Object mergeName(Object arg) throws AmpedException {
		GameSetting.getSetting();
		String oldname = null;
		ArrayList changed = new ArrayList();
		try {
			oldname = getUserInfo().name;
			DatabaseConnector db = ch.proc.getUserDatabaseConnector();
			int result = ((Number) db.command("mergename", new Object[] { new Integer(getUserInfo().useridhash), RaldelinUtil.argv(arg, 0) })).intValue();
			// A nonzero result means the database refused the new name.
			if (result != 0) {
				throw new AmpedException(38);
			}
			synchronized (this) {
				// The old info is copied before the rename so that getDiff can send only the
				// changed fields.
				UserInfo old = userdata.info.clone();
				userdata.info.name = ((String) RaldelinUtil.argv(arg, 0));
				ch.userInfoChanged(this, entryid, old.getDiff(userdata.info));
			}
			db.command("write", new Object[] { new Integer(getUserInfo().useridhash), getUserData(), new Integer(1) }, 300000);
			changed.add(getUserData().info);
			userdata.talkflags.setFlag(37, false);
			changed.add(getUserData().talkflags);
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException();
		}
		ch.writeUserData(getUserData(), true);
		return changed.size() == 0 ? null : changed.toArray();
	}

	public String getDBPassWord(String uid) throws AmpedException {
		String ret = "";
		try {
			ret = (String)ch.proc.getUserDatabaseConnector().command("get_dbpw", new Object[] { uid
					}, 300000);
		} catch (AmpedException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new AmpedException();
		}
		return ret;
	}
	
	public void userLogout(){
		try{
			term.onewayCommand(null, "user_logout",null);
		}catch(Exception e){
			
		}
	}
	
	public int setInformExpiredItemTime(){
			int time = 0;
			synchronized (this) {
				ItemAdditionalData iaData = userdata.items.getItemAdditionalData();
				if (iaData != null) {
					// Minutes from the server clock fit in an int. For example, 1,700,000,000,000
					// ms / 60000 gives 28,333,333. The method returns 0 when there is no
					// additional item data.
					time = (int)(ServerTime.getTime() / 60000L);
					iaData.setInformExpiredItemTime(time);
				}
		}
		return time;
	}
	
	public void setFCMLevel(int level) {
		PlayTimeLimit.setFCMLevel(userdata.talkflags, level);
	}
	
	public int getServerTime(){
		// Packs the hour above the low 8 bits and the minute below them. For example, 14:35
		// becomes 14<<8 | 35 = 3619.
		int time = ServerTime.getHour() << 8 | ServerTime.getMinute();
		return time;
	}

	void receivePacket(byte[] packet) {
		GameGuardCSAuthManager.receivePacket(getUserID(), packet);
	}
	
	public Object getRandomItem(int qid) throws AmpedException {
		UserQuest uq = (UserQuest)userdata.quest.clone();
		UserQuest.Challenging challenging = uq.getChallenging(qid);
		if (challenging == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem not challenging id:").append(qid).toString());
		}
		// Progress below 100 means the quest is not cleared yet.
		if (challenging.getQuestData().getProgress(userdata, challenging) < 100) {
		    throw new AmpedException(240, new StringBuilder("randomitem not clear id:").append(qid).toString());
		}
		GameSetting gs = GameSetting.getSetting();
		QuestData q = gs.getQuest(qid);
		if (q == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem no quest id:").append(qid).toString());
		}
		if (q.present == null) {
		    throw new AmpedException(240, new StringBuilder("randomitem no present id:").append(qid).toString());
		}
		if (!(q.hasPresentRate())) {
		    throw new AmpedException(240, new StringBuilder("randomitem not random id:").append(qid).toString());
		}
		UserItems.Item r[] = q.getRandItem(userdata, 1, q.presentrate, q.present, new UserItems.Item[0]);
		if (r != null && r.length != 0) {
		    UserItems ui = userdata.items.clone();
		    ArrayList overitem = new ArrayList();
		    synchronized (this) {
		        uq.addMaster(qid);
		        uq.removeChallenging(qid);
		        if (q.score > 0 && !userdata.info.isGM() && userdata.addScore(q.score) && GameSetting.isIDCUid(userdata.userid)) {
		            ChannelingServerConnector csc = new ChannelingServerConnector();
		            csc.sendEvent(userdata.userid, 3, gs.rank.rankIndexOf(userdata.info.score));
		        }
		        if (q.gm > 0) {
		            ui.setGameMoney(ui.getGameMoney() + q.gm);
		        }
		        for (int i = 0; i < r.length; ++i) {
		            if (ui.isGetable(r[i])) {
		                ui.addItem(r[i]);
		                continue;
		            }
		            if (r[i] == null) continue;
		            overitem.add(r[i]);
		        }
		        // Quest and items were changed on clones and are swapped in together here, so a
		        // failure before this point leaves the user data unchanged.
		        userdata.quest = uq;
		        userdata.items = ui;
		    }
		    // The result holds the quest, items and rewards, then 1 if overflow items were mailed
		    // and 0 otherwise.
		    ArrayList<Object> a = new ArrayList<Object>();
		    a.add((Object)uq);
		    a.add((Object)ui);
		    a.add((Object)r);
		    ch.writeUserData(getUserData(), true);
		    if (overitem.size() > 0 && gs.overitemsendmailenabled) {
		        sendTalkOverItemMail(overitem);
		        a.add(Integer.valueOf(1));
		    } else {
		        a.add(Integer.valueOf(0));
		    }
		    UserLog ulog = new UserLog(ch.chid, userdata.userid, "rndpresent", Integer.toString(qid));
		    ulog.setRecord(userdata, q.score, q.gm, 0, 0);
		    ulog.setItems(r, 0, 1, false, userdata);
		    ch.proc.getLogStorage().writeUserLog(ulog);
		    return a.toArray();
		}
		// Reached when the random draw returned null or no items.
		throw new AmpedException(240, new StringBuilder("randomitem incorrect presentrate id:").append(qid).toString());
	}
	
}
