package ga2.server;
import ga2.data.DungeonSkillData;
import ga2.data.GuildData;
import ga2.data.MyRoomTutorialData;
import ga2.data.NPCTradeList;
import ga2.data.QuestData;
import ga2.data.SkillData;
import ga2.data.UserChallenge;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.net.PurchaseLog;
import ga2.data.net.TalkResult;
import ga2.data.net.UserLog;
import ga2.data.net.WeeklyRanking;
import ga2.setting.GameSetting;
import java.util.ArrayList;

public class ChannelServerEntry {

	ChannelServer ch;
	private UserData userdata;
	Object savereward;

	//-------------------------------------------------------------------------
	private boolean writeTalkResultLog(TalkResult tr, UserData oldud){
		boolean towrite = false;
		GameSetting setting = GameSetting.getSetting();
		int oldfrm = userdata.items.getFreeRealMoney();

		int eventid = 0;
		String action = null, subinfo = null;
		// Logged as an event when eventid is positive or when event, lounge and NPC ids are all
		// zero. Otherwise it is logged as a talk with subinfo "lounge-npc", e.g. "3-12".
		if(tr.eventid > 0 || (tr.eventid == 0 && tr.loungeid == 0 && tr.npcid == 0)){
			// With exactly one challenge recorded, that challenge's id is logged in place of
			// tr.eventid.
			if(tr.challenged != null && tr.challenged.size() == 1){
				UserChallenge.Record[] crec = new UserChallenge.Record[tr.challenged.size()];
				tr.challenged.values(crec);
				eventid = crec[0].id;
			}
			else eventid = tr.eventid;
			action = "event";
			subinfo = Integer.toString(eventid);
		}
		else{
			action = "talk";
			subinfo = new StringBuilder(Integer.toString(tr.loungeid)).append("-").append(Integer.toString(tr.npcid)).toString();
		}
		int addscore = tr.getscore;
		// The alchemy cost is taken off the money gained, so addgm can start negative.
		int addgm = tr.getmoney - (tr.payAlchemyCost ? setting.alchemycost : 0);
		int addrm = 0;
		ArrayList getloglist = null;

		if(tr.tutorialmyroomidx >= 0 && setting.navigation){	// マイルームチュートリアル
			MyRoomTutorialData mrtd = setting.getMyRoomTutorialData(1);
			MyRoomTutorialData.MyRoomSet mrs = mrtd.getRoomSet(tr.tutorialmyroomidx);
			getloglist = new ArrayList();
			// 部屋
			getloglist.add(new UserItems.Item((byte)14, mrs.roomid, 1, 1, 0L, 0));
			// 置き物
			if(mrs.preset != null){
				for(int l=0;l<mrs.preset.length;l++)
					getloglist.add(new UserItems.Item((byte)13, mrs.preset[l].fid, 1, 1, 0L, 0));
			}
		}
		if(tr.getitems != null){
			if(getloglist == null) getloglist = new ArrayList(tr.getitems);
			else getloglist.addAll(tr.getitems);
		}
		if(tr.tredetitems != null){
			if(getloglist == null) getloglist = new ArrayList();
			for(int l=0;l<tr.tredetitems.size();l++){
				NPCTradeList.TradeInfo info = (NPCTradeList.TradeInfo)tr.tredetitems.get(l);
				NPCTradeList list = setting.npctrade[info.listid];
				UserItems.TerminableItem i = list.item[info.itemidx].item.clone();
				i.num = info.num;
				getloglist.add(i);
				// logging
				UserItems.Item[] req = list.item[info.itemidx].req;
				for(int n=0;n<req.length;n++){
					// Only the first money requirement of a trade is written to the purchase log,
					// because of the break below.
					if(!req[n].isMoney())
						continue;
					int gm = 0, rm = 0;
					// For kind 22 and 23 the id holds the amount. Example: id 500 with num 3 logs
					// 1500.
					if(req[n].kind == 22) gm = req[n].id * info.num;
					if(req[n].kind == 23) rm = req[n].id * info.num;
					PurchaseLog plog[] = new PurchaseLog[1];
					plog[0] = new PurchaseLog(this.ch.chid, this.userdata.userid, this.userdata.items, 13, "npctrade[" + info.listid + "][" + info.itemidx + "]",
							info.listid, info.itemidx, info.num, gm, rm, oldfrm);
					ch.proc.getLogStorage().writePurchaseLogs(plog);
					break;
				}
			}
		}

		//completed quests
		if(tr.compquest != null){
			// compquest holds pairs and only the even positions are quest ids. A trailing odd
			// element is ignored.
			for(int l=0;l+1<tr.compquest.length;l+=2){
				int qid = tr.compquest[l];
				QuestData qd = setting.getQuest(qid);
				if(qd.score > 0) addscore += qd.score;
				if(qd.gm > 0) addgm += qd.gm;
				if(qd.present != null && qd.present.length > 0){
					UserItems.Item[] p = UserItems.convertTreasure(qd.present);
					if(p != null){
						for(int k=0;k<p.length;k++){
							if(p[k] != null){
								if(getloglist == null) getloglist = new ArrayList();
								getloglist.add(p[k]);
							}
						}
					}
				}
			}
		}
		//get event present
		if(tr.eventtreasurelist != null){
			for(int i=0;i<tr.eventtreasurelist.length;i++){
				UserItems.Item[] ep = setting.getEventPresent(tr.eventid, tr.eventtreasurelist[i]);
				for(int l=0;l<ep.length;l++){
					if(ep[l] != null){
						// Kinds 22 and 23 go into the money totals, not the item list.
						switch(ep[l].kind){
						case 22:
							addgm += ep[l].id;
							break;
						case 23:
							addrm += ep[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(ep[l]);
							break;
						}
					}
				}
			}
		}
		//clear quest present
		if(tr.questtreasurelist != null){
			for(int i=0;i<tr.questtreasurelist.length;i++){
				UserItems.Item[] qp = setting.getQuestPresent(tr.questid, tr.questtreasurelist[i]);
				for(int l=0;l<qp.length;l++){
					if(qp[l] != null){
						switch(qp[l].kind){
						case 22:
							addgm += qp[l].id;
							break;
						case 23:
							addrm += qp[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(qp[l]);
							break;
						}
					}
				}
			}
		}
		//questionary present
		if(tr.questionarytreasurelist != null){
			for(int i=0;i<tr.questionarytreasurelist.length;i++){
				UserItems.Item[] qp = setting.getQuestionaryPresent(tr.questionarytreasurelist[i]);
				for(int l=0;l<qp.length;l++){
					if(qp[l] != null){
						switch(qp[l].kind){
						case 22:
							addgm += qp[l].id;
							break;
						case 23:
							addrm += qp[l].id;
							break;
						default:
							if(getloglist == null) getloglist = new ArrayList();
							getloglist.add(qp[l]);
							break;
						}
					}
				}
			}
		}
		//challenge rewards
		if(tr.challenged != null){
			UserChallenge.Record[] crec = new UserChallenge.Record[tr.challenged.size()];
			tr.challenged.values(crec);
			Integer[] score = new Integer[tr.getchallengscore.size()];
			tr.getchallengscore.values(score);
			for(int l=0;l<crec.length;l++){
				if(tr.clearchallenge){
					// score[l] is paired with crec[l] by index, so getchallengscore must have at
					// least as many entries, in the same order. The reward is computed against the
					// record from before this talk (oldud).
					Object[] reward = setting.getChallenge(crec[l].id).getReward(score[l], oldud.challenge.getRecord(crec[l].id));
					int sc = ((Integer)reward[0]).intValue();
					int gm = ((Integer)reward[1]).intValue();
					UserItems.Item[] item = (UserItems.Item[])reward[2];
					addscore += sc;
					addgm += gm;
					if(item != null){
						for(int n=0;n<item.length;n++){
							if(item[n] != null){
								switch(item[n].kind){
								case 22:
									addgm += item[n].id;
									break;
								case 23:
									addrm += item[n].id;
									break;
								default:
									if(getloglist == null) getloglist = new ArrayList();
									getloglist.add(item[n]);
									break;
								}
							}
						}
					}
				}
			}
		}
		// Only a real-money gain makes the method return true.
		towrite |= addrm > 0;

		UserLog ulog = new UserLog(ch.chid, userdata.userid, action, subinfo);
		// GM users are logged with score 0.
		ulog.setRecord(userdata, userdata.info.isGM() ? 0 : addscore, addgm, addrm, oldfrm);
		// The blacksmith path needs at least three entries: event, accessory index, then event
		// data.
		boolean bsmith = (action.equals("talk") && tr.blacksmith != null && tr.blacksmith.length > 2);

		if(!bsmith){
			// get items
			int itemnum = 0;
			if(getloglist != null) itemnum += getloglist.size();
			if(tr.lostitems != null) itemnum += tr.lostitems.size();
			// One user log holds at most 5 items. Example: 4 gained and 3 lost gives 7, so the
			// gained items go in the main log and all lost items go to divided logs starting at
			// index 0.
			if(itemnum <= 5){
				if(getloglist != null) ulog.setItems(getloglist, 0, 5, false, userdata);
				if(tr.lostitems != null) ulog.setItems(tr.lostitems, 0, 5, true, userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			} else {
				// more than 5 items: the rest goes to divided logs
				if(getloglist != null){
					ulog.setItems(getloglist, 0, 5, false, userdata);
					ch.proc.getLogStorage().writeUserLog(ulog);
					writeDividedItemsLog(getloglist, 5, action, subinfo, false);
					writeDividedItemsLog(tr.lostitems, 0, action, subinfo, true);
				} else {
				// lost items only
					if(tr.lostitems != null)
						ulog.setItems(tr.lostitems, 0, 5, true, userdata);
					ch.proc.getLogStorage().writeUserLog(ulog);
					writeDividedItemsLog(tr.lostitems, 5, action, subinfo, true);
				}
			}
		}

		if(bsmith){	//Blacksmith

			// Layout: [0] is the event and [1] is the index of the kind-5 accessory. The remaining
			// entries depend on the event.
			int cnt = 0, event = tr.blacksmith[cnt++];
			UserItems.Item accs = userdata.items.getItem(5, tr.blacksmith[cnt++]);
			ArrayList a = new ArrayList();
			String bsact = null;
			String bsinfo = null;
			int skill = 0, charge = 0;
			DungeonSkillData dsd = null;

			switch(event){
			case 1:		// set skills: sum up the required materials
				for(;cnt<tr.blacksmith.length;cnt++){
					SkillData sd = setting.getSkill(tr.blacksmith[cnt]);
					if(sd instanceof DungeonSkillData){
						dsd = (DungeonSkillData)sd;
						// Only skills currently tuned into the accessory for their type add
						// materials.
						if(dsd.materials != null && accs.getTuneUp(dsd.type) == tr.blacksmith[cnt]){
							UserItems.Item[] req = dsd.materials;
							for(int l=0;l<req.length;l++){
								int j;
								// Materials are merged by id alone, summing num.
								for(j=0;j<a.size();j++){
									UserItems.Item i = (UserItems.Item)a.get(j);
									if(i.id == req[l].id){
										i.num += req[l].num;
										break;
									}
								}
								if(j == a.size()) a.add(new UserItems.Item(req[l].kind, req[l].id, req[l].num, 0, 0L, 0));
							}
						}
					}
				}
				bsact = "setskill";
				bsinfo = "1";
				break;
			case 2:		// skill charge
			case 3:
				skill = tr.blacksmith[cnt++];
				SkillData sd = setting.getSkill(skill);
				if(sd instanceof DungeonSkillData){
					charge = tr.blacksmith[cnt++];
					dsd = (DungeonSkillData)sd;
					if(dsd.matvalue != null){
						UserItems.Item[] req = dsd.matvalue;
						for(int l=0;l<req.length;l++){
							// Example: material num 2 with charge 3 is logged as 6.
							if(req[l] != null) a.add(new UserItems.Item(req[l].kind, req[l].id, req[l].num*charge, 0, 0L, 0));
						}
					}
					bsact = "skillex";
					bsinfo = event == 2 ? "0" : "1";
				}
				break;
			}
			// get items
			int set = 0;
			// Gained items take the 5 slots first, and materials plus lost items fill what is
			// left. Example: 3 gained leaves 2 slots, and the rest are divided.
			if(getloglist != null){
				ulog.setItems(getloglist, 0, 5, false, userdata);
				set = Math.min(getloglist.size() ,5);
				// With 5 gained the main log is written here, because the set < 5 branch below is
				// skipped.
				if(set >= 5) ch.proc.getLogStorage().writeUserLog(ulog);
				if(set < getloglist.size()) writeDividedItemsLog(getloglist, set, action, subinfo, false);
			}
			if(tr.lostitems != null) a.addAll(tr.lostitems);

			if(set < 5){
				ulog.setItems(a, 0, 5 - set, true, userdata);
				ch.proc.getLogStorage().writeUserLog(ulog);
			}
			if(5 - set < a.size()) writeDividedItemsLog(a, 5 - set, action, subinfo, true);

			if(bsact != null && bsinfo != null){
				UserLog skilllog = new UserLog(ch.chid, userdata.userid, bsact, bsinfo).setRecord(userdata, 0, 0, 0, 0);
				if(skill > 0){
					// For event 3 the logged charge is scaled by dsd.value. dsd is non-null here,
					// since bsact is only set after it is assigned.
					charge *= event == 3 ? dsd.value : 1;
					skilllog.setSkillEx(accs, skill, charge);
				} else {
					skilllog.setAccsSkill(accs);
				}
				ch.proc.getLogStorage().writeUserLog(skilllog);
			}
		} // end of if(bsmith)
		if(setting.isLoggingTalkFlags() && tr.flags != null && !tr.flags.isEmpty()){
			String[] ss = tr.flags.getUpdateStrings(100);
			ArrayList<UserLog> tflog = new ArrayList<UserLog>();
			// Each update string becomes its own talkflag log entry.
			for(String s : ss)
				tflog.add(new UserLog(ch.chid, userdata.userid, "talkflag", "-").setRecord(userdata, 0, 0, 0, 0).setItemsString(s));
			ch.proc.getLogStorage().writeUserLog(tflog);
		}
		return towrite;
	}
	private void _guildscore(int sc){
		// GMs and GM assistants never add guild score.
		if(!userdata.info.isGM() && !userdata.info.isGMAssistant()){
			UserInfo ui = userdata.info;
			GuildData.Operation op = new GuildData.Operation(1, ui);
			op.arg = new int[]{ch.proc.weekid, sc};
			ch.proc.getGuildDataStorage().addOperation(op);
			// add score to guild ranking
			try{
				// The guild operation is already queued, so a failure here only loses the ranking
				// update. The exception is printed and swallowed.
				Object o = getGuildData();
				if(o != null){
					GuildData gd = (GuildData)o;
					int _sc = gd.getScore(ui.useridhash, sc);
					// The ranking receives the value from gd.getScore, not the raw sc.
					ch.proc.getRankingStorage().accumProgress(ui.guild, (byte)5, _sc);
				}
			}catch(Exception ex){ex.printStackTrace();}
		}
	}
	private void _guildbattlescore(int sc){
		UserInfo ui = userdata.info;
		if(!ui.isGM() && !ui.isGMAssistant()){
			GuildData.Operation op = new GuildData.Operation(13, ui);
			op.arg = new Integer(sc);
			ch.proc.getGuildDataStorage().addOperation(op);
			// add score to guild ranking
			ch.proc.getRankingStorage().accumProgress(ui.guild, (byte)13, sc);
		}
	}
	private void _accumRanking(int uid, byte type, int sc){
		if(!userdata.info.isGM() && !userdata.info.isGMAssistant()){
			// Episode ranking types are not added to overall ranking type 0.
			if(!WeeklyRanking.isEpisodeRanking(type))
				ch.proc.getRankingStorage().accumProgress(uid, (byte)0, sc);
			ch.proc.getRankingStorage().accumProgress(uid, type, sc);
		}
	}

	public Object finishGameReward(){
		Object o;
		// The lock is held only while reading savereward. writeGameReward runs outside it, and the
		// method returns null when nothing is saved.
		synchronized(this){
			if(savereward == null) return null;
			o = savereward;
		}
		System.out.println(new StringBuilder("Write saved GameReward. uid:").append(getUserID()).append(" ").append(o).toString());
		return writeGameReward(o, false);
	}

	public Object saveGameReward(Object o){
		synchronized(this){
			savereward = o;
		}
		return o;
	}

	/**
	 * finishGameReward passes false for the second argument instead of true.
	 */
	public Object writeGameReward(Object o){
		return writeGameReward(o, true);
	}
}
