package ga2.server.db;
import ga2.data.ItemAdditionalData;
import ga2.data.Present;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.UserRecords;
import ga2.setting.GameSetting;
import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import raldelin.util.RaldelinUtil;

/**
 * UserDatabase backed by JDBC. Per-user data uses the connector chosen by
 * getAvatarConnection(useridhash); etcjdbc is used here only for special ranks during bulk
 * removal.
 */
public class UserDatabaseMySQL extends UserDatabase {
	final JDBCConnector[] avatarjdbc;
	final JDBCConnector etcjdbc;

	@Override
	public boolean writeEditUserItemsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from useritems where useridhash=? order by sortindex",
							104);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			ItemAdditionalData iaData = null;
			// Both times are cut to whole minutes before comparing, so with a limit of 10 a row is
			// rejected once now - min reaches 11.
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						// A stale row can come after rows already applied, so ud may already be
						// changed in memory when false is returned.
						if (c != null)
							c.release();
						return false;
					}
				}
				// Existing items are dropped only when the first row arrives, so with no rows
				// ud.items stays as it was. The additional data is kept rather than cleared, so
				// potentials already held for an id still apply below.
				if (!clear) {
					clear = true;
					ud.items.removeItem();
					iaData = ud.items.getItemAdditionalData();
					if (iaData == null) {
						iaData = new ItemAdditionalData();
						ud.items.setItemAdditionalData(iaData);
					}
				}
				UserItems.Item item = new UserItems.Item();
				item.kind = rs.getByte("kind");
				item.id = rs.getInt("no");
				item.num = item.hasNumber() ? rs.getShort("value") : 0;
				item.gettype = rs.getByte("gettype");
				long time = rs.getTimestamp("gettime").getTime();
				// A stored gettime of exactly 86400000 ms is read back as 0.
				item.gettime = (time == 86400000) ? 0 : time;
				String opt = rs.getString("opt");
				String substr = "";
				String infoOpt = null;
				// opt is a run of [key]value pairs. "[tune]3,5[makername]abc" splits into "",
				// "tune", "3,5", "makername", "abc". A key is used only when a token follows it,
				// and i skips past the value it consumes.
				if (!"".equals(opt)) {
					String[] options = opt.split("[\\[\\]]");
					for (int i = 0; i < options.length; i++) {
						// tune and makername are read only for kind 5, while info is read for
						// every kind.
						if (item.kind == 5) {
							if ("tune".equals(options[i])
									&& options.length > (i + 1)) {
								i++;
								opt = options[i];
								while (opt.length() > 0) {
									substr = opt.substring(0, (opt
											.indexOf(",") == -1) ? opt.length()
											: opt.indexOf(","));
									// Each comma-separated value shifts the earlier ones up 14
									// bits, so "3,5" gives (3 << 14) | 5 = 49157. A non-numeric
									// value throws NumberFormatException before anything is
									// written.
									item.tuneup = ((item.tuneup << 14) | (Integer
											.parseInt(substr) & 0xfFFFF));
									if (opt.indexOf(",") == -1)
										break;
									opt = opt.substring(opt.indexOf(",") + 1,
											opt.length());
								}
							} else if ("makername".equals(options[i])
									&& options.length > (i + 1)) {
								i++;
								item.makername = options[i];
							}
						}
						if ("info".equals(options[i])
								&& options.length > (i + 1)) {
							i++;
							infoOpt = options[i];
						}
					}
				}
				if (infoOpt != null)
					iaData.createItemInfoByString(item.kind, item.id, infoOpt);
				// Potentials are looked up by item id only.
				ItemAdditionalData.Info info = iaData.getPotential(item.id);
				if (info != null) {
					item.setPotential(info.getTuneup(), info.getValue());
				}
				ud.items.addEditItem(item);
			}
			if (!clear) {
				c.release();
				return false;
			}
			// Runs after the item list is rebuilt so the equipment in info is checked against the
			// new items.
			ud.info.resetNotHavingEquip(ud.items);
			// The user data is written before the staged rows are deleted, so if the write throws
			// the rows remain.
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from useritems where useridhash=?", 106);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	public boolean writeEditUserRecordsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from userrecords where useridhash=?", 107);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				// Game and style records are cleared, but totalrec is replaced only when a type 0
				// row exists.
				if (!clear) {
					clear = true;
					ud.rec.gamerec.clear();
					ud.rec.stylerec.clear();
				}
				UserRecords.Record r = new UserRecords.Record();
				int id = rs.getInt("id");
				r.id = id;
				r.exp = rs.getInt("exp");
				r.winpt = rs.getInt("winpt");
				r.score = rs.getInt("score");
				r.killpt = rs.getInt("killpt");
				r.diept = rs.getInt("diept");
				r.atkpt = rs.getInt("atkpt");
				r.dmgpt = rs.getInt("dmgpt");
				r.gamecount = rs.getInt("gamecount");
				// Rows with any other type are read but ignored.
				switch (rs.getByte("type")) {
				case 0:
					ud.rec.totalrec = r;
					break;
				case 1:
					ud.rec.stylerec.put(id, r);
					break;
				case 2:
					ud.rec.gamerec.put(id, r);
					break;
				}
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from userrecords where useridhash=?", 109);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	public boolean writeEditUserQuestToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from userquest where useridhash=?", 110);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				// Clearing happens on the first row even if every row is skipped later, so the
				// emptied lists are still written.
				if (!clear) {
					clear = true;
					ud.quest.challenging.clear();
					ud.quest.master = new int[20];
				}
				int qid = rs.getInt("questid");
				int progress = rs.getInt("progress");
				// Quests that the settings no longer know are dropped.
				if (set.getQuest(qid) == null)
					continue;
				// complete values other than 0 and 1 are ignored, and a progress of -1 is not
				// restored as a challenge.
				switch (rs.getInt("complete")) {
				case 0:
					if (progress != -1) {
						UserQuest.Challenging challe = new UserQuest.Challenging();
						challe.quest = qid;
						challe.key = rs.getInt("questkey");
						challe.progress = progress;
						challe.gettime = rs.getTimestamp("starttime").getTime();
						// Inserting at index 0 puts the challenges in the reverse of the row
						// order.
						ud.quest.challenging.add(0, challe);
					}
					break;
				case 1:
					ud.quest.addMaster(qid);
					break;
				}
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from userquest where useridhash=?", 112);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	public boolean writeEditUserTalkFlagsToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c
					.getPreparedStatement(
							"SELECT * from usertalkflags where useridhash=?",
							113);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			boolean clear = false;
			int now = (int) (System.currentTimeMillis() / 60000);
			while (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						if (c != null)
							c.release();
						return false;
					}
				}
				if (!clear) {
					clear = true;
				}
				int flagid = rs.getInt("flagid");
				// Only flg == 1 counts as set.
				ud.talkflags.setFlag(flagid, rs.getInt("flg") == 1);
				ud.talkflags.setValue(flagid, rs.getInt("value"));
			}
			if (!clear) {
				c.release();
				return false;
			}
			writeUserDataToDisk(ud.info.useridhash, ud, true);
			PreparedStatement p1 = c.getPreparedStatement(
					"DELETE from usertalkflags where useridhash=?", 115);
			p1.setInt(1, ud.info.useridhash);
			c.executeUpdate(p1);
			return true;
		} finally {
			if (c != null)
				c.release();
		}
	}

	@Override
	public boolean writeEditUserInfoToDisk(UserData ud) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		GameSetting set = GameSetting.getSetting();
		try {
			c = getAvatarConnection(ud.info.useridhash);
			PreparedStatement p = c.getPreparedStatement(
					"SELECT * from userinfo where useridhash=?", 122);
			p.setInt(1, ud.info.useridhash);
			ResultSet rs = c.executeQuery(p);
			if (rs.next()) {
				if (set.edituserdatavalidtime != -1) {
					int now = (int) (System.currentTimeMillis() / 60000);
					int min = (int) (rs.getTimestamp("time").getTime() / 60000);
					if ((now - min) > set.edituserdatavalidtime) {
						c.release();
						return false;
					}
				}
				ud.info.score = rs.getLong("score");
				ud.info.specialrank = rs.getInt("specialrank");
				ud.info.style = rs.getShort("style");
				ud.info.head = rs.getShort("head");
				ud.info.face = rs.getShort("face");
				ud.info.body = rs.getShort("body");
				ud.info.deco = rs.getShort("deco");
				ud.info.accs = rs.getShort("accs");
				// The accessory must be a kind 5 item in ud.items as it stands at call time.
				// Otherwise accs becomes 0 and all three skills are 0. When it is held, the skills
				// take tune values 0 to 2 of that item.
				UserItems.Item item = ud.items.getItem(5, ud.info.accs);
				if (item == null)
					ud.info.accs = 0;
				ud.info.skill1 = (item == null) ? 0 : (short) item.getTuneUp(0);
				ud.info.skill2 = (item == null) ? 0 : (short) item.getTuneUp(1);
				ud.info.skill3 = (item == null) ? 0 : (short) item.getTuneUp(2);
				ud.info.weapon = rs.getShort("weapon");
				ud.info.stylelv = rs.getInt("stylelv");
				ud.info.skin = rs.getInt("skin");
				ud.info.guild = rs.getInt("guild");
				ud.info.voice = rs.getInt("voice");
				ud.info.adminflag = rs.getByte("adminflag");
				ud.info.comment = rs.getString("comment");

				writeUserDataToDisk(ud.info.useridhash, ud, true);
				PreparedStatement p1 = c
						.getPreparedStatement(
								"DELETE from userinfo where useridhash=?", 125);
				p1.setInt(1, ud.info.useridhash);
				c.executeUpdate(p1);
			} else {
				c.release();
				return false;
			}
		} finally {
			if (c != null)
				c.release();
		}
		return true;
	}

	@Override
	public void deleteUserItem(int useridhash, Present present) throws Exception {
		UserData ud = getUserDataFromDisk(useridhash);
		if (present.item != null) {
			for (int i = 0; i < present.item.length; i++) {
				if (!ud.items.removeItem(present.item[i])) {
					String s = new StringBuilder().append(
							"Not have item[").append(present.item[i].kind)
							.append(",").append(present.item[i].id).append(",")
							.append(present.item[i].num).append("] userid=")
							.append(ud.userid).toString();
					throw new Exception(s);
				}
			}
		}
		// Money is subtracted first and checked afterwards. A negative gm would add money instead.
		if (present.gm != 0) {
			int gm = ud.items.getGameMoney();
			ud.items.addGameMoney(-present.gm);
			if (ud.items.getGameMoney() < 0) {
				String s = new StringBuilder().append(present.gm).append(
						"GM > ").append(gm).append("GM userid=")
						.append(ud.userid).toString();
				throw new Exception(s);
			}
		}
		if (present.rm != 0) {
			int rm = ud.items.getRealMoney();
			ud.items.addRealMoney(-present.rm);
			if (ud.items.getRealMoney() < 0) {
				String s = new StringBuilder().append(present.rm).append(
						"RM > ").append(rm).append("RM userid=")
						.append(ud.userid).toString();
				throw new Exception(s);
			}
		}
		ud.info.resetNotHavingEquip(ud.items);
		writeUserDataToDisk(ud.info.useridhash, ud, true);
	}

	@Override
	public void deleteAllUserItem(Present present, String starttime,
			PrintStream out) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		JDBCConnector.ConnectionWrapper etcc = null;
		StringBuffer sb = new StringBuffer("");
		int user = 0;
		try {
			if (avatarjdbc.length > 1) {
				throw new Exception("# not supported multi avatarjdbc...");
			}
			for (int i = 0; i < avatarjdbc.length; i++) {
				c = avatarjdbc[i].getConnection();
				etcc = etcjdbc.getConnection();
				// Pages of 1000 rows ordered by useridhash, at most 1000 pages (1,000,000
				// avatars). The loop stops at the first empty page.
				for (int m = 0; m < 1000; m++) {
					PreparedStatement p = c
							.getPreparedStatement(
									"SELECT userdata,guildid,area,useridhash from avatars where last_login_time>=? order by useridhash limit 1000 offset ?",
									141);
					p.setTimestamp(1, Timestamp.valueOf(starttime));
					p.setInt(2, m * 1000);
					ResultSet rs = c.executeQuery(p);
					int cnt = 0;
					while (rs.next()) {
						cnt++;
						byte[] b = rs.getBytes(1);
						UserData ud = (UserData) RaldelinUtil.fromByteArray(b);
						ud.info.guild = rs.getInt(2);
						String area = rs.getString(3);
						// A null or empty area gives areahash 0.
						if (area != null && area.length() > 0) {
							ud.areahash = area.hashCode();
						} else {
							ud.areahash = 0;
						}
						int uidhash = rs.getInt(4);
						if (GameSetting.getSetting().specialrankenabled) {
							int[] sprank = getSpecialRanks(uidhash, etcc);
							ud.setSpecialRanks(sprank);
						}
						boolean update = false;
						if (present.item != null) {
							for (int j = 0; j < present.item.length; j++) {
								UserItems.TerminableItem item = present.item[j];
								// Numbered items are touched only when at least one is held. Items
								// without a number are always attempted.
								if ((item.hasNumber() && ud.items
										.hasItems(item) > 0)
										|| (!item.hasNumber())) {// numがある場合は1以上あるものだけ、numがない場合は無条件にremoveItemする
									// num is only the logged amount: min(held, item.num), so
									// holding 3 against a present of 5 logs 3. Unnumbered items
									// log 1.
									int num = 0;
									if (item.hasNumber()) {
										if (ud.items.hasItems(item) < item.num)
											num = ud.items.hasItems(item);
										else
											num = item.num;
									} else {
										num = 1;
									}
									if (ud.items.removeItem(item.kind, item.id,
											item.num)) {
										sb.append('(');
										sb.append(item.kind);
										sb.append(',');
										sb.append(item.id);
										sb.append(',');
										sb.append(num);
										sb.append(')');
										update = true;
									}
								}
							}
						}
						if (present.gm != 0) {
							int lessmoney = 0;
							int gm = ud.items.getGameMoney();
							// A positive amount larger than the balance takes the whole balance,
							// so 500 against 200 held removes 200. A negative amount adds money.
							if (present.gm > 0 && (gm - present.gm) < 0) {
								lessmoney = gm;
							} else {
								lessmoney = present.gm;
							}
							if (lessmoney != 0) {
								ud.items.addGameMoney(-lessmoney);
								sb.append('(');
								sb.append("GM");
								sb.append(',');
								sb.append(-lessmoney);
								sb.append(')');
								update = true;
							}
						}
						if (present.rm != 0) {
							int lessmoney = 0;
							int rm = ud.items.getRealMoney();
							if (present.rm > 0 && (rm - present.rm) < 0) {
								lessmoney = rm;
							} else {
								lessmoney = present.rm;
							}
							if (lessmoney != 0) {
								ud.items.addRealMoney(-lessmoney);
								sb.append('(');
								sb.append("RM");
								sb.append(',');
								sb.append(-lessmoney);
								sb.append(')');
								update = true;
							}
						}
						// Users with nothing removed are not rewritten. sb only grows when update
						// is set, so it is empty here.
						if (!update) {
							continue;
						}
						ud.info.resetNotHavingEquip(ud.items);
						writeUserDataToDisk(ud.info.useridhash, ud, true);
						out.println(new StringBuilder()
								.append("deleteAllUserItem ok...userid:")
								.append(ud.userid).append(" item:")
								.append(sb.toString()).toString());
						sb.delete(0, sb.length());
						user++;
					}
					rs.close();
					if (cnt == 0)
						break;
				}
				c.release();
				etcc.release();

			}
			out.println("deleteNum..." + user);

		} finally {
			if (c != null)
				c.release();
			if (etcc != null)
				etcc.release();
		}
	}

	@Override
	public void addUserItem(int useridhash, Present present) throws Exception {
		UserData ud = getUserDataFromDisk(useridhash);
		if (present.item != null) {
			for (int i = 0; i < present.item.length; i++) {
				try {
					ud.items.addItem(present.item[i]);
				} catch (Exception e) {
					String s = new StringBuilder().append(
							"Over Limit item[").append(present.item[i].kind)
							.append(",").append(present.item[i].id).append(",")
							.append(present.item[i].num).append("] userid=")
							.append(ud.userid).toString();
					throw new Exception(s);
				}
			}
		}
		if (present.gm != 0) {
			ud.items.addGameMoney(present.gm);
		}
		if (present.rm != 0) {
			ud.items.addRealMoney(present.rm);
		}
		ud.info.resetNotHavingEquip(ud.items);
		writeUserDataToDisk(ud.info.useridhash, ud, true);
	}

	@Override
	public boolean resetUserDataFromDisk(int uidhash) throws Exception {
		UserData ud = getUserDataFromDisk(uidhash);
		if (ud == null)
			return false;

		UserInfo info = getUserInfoFromDisk(uidhash, ud.info.guild);
		// The separately stored info replaces the embedded one only when its compressed form is
		// strictly smaller.
		if ((info != null)
				&& (RaldelinUtil.compress(info).length < RaldelinUtil
						.compress(ud.info).length)) {
			ud.info = info;
		}
		// ここにチェックルーチン
		try {
			// On a failed check the equipment is cleared and the current style reapplied. If that
			// is still invalid, each owned kind 0 item is tried in list order: the first that
			// passes is kept, or the last tried if none pass. writeInitUserdata runs only on this
			// path, and an exception gives false.
			if (!ud.info.checkAdminStyle()
					|| !ud.info.checkAdminValidUpdate(ud.info, ud.items)) {
				ud.info.accs = 0;
				ud.info.skill1 = 0;
				ud.info.skill2 = 0;
				ud.info.skill3 = 0;
				ud.info.weapon = 0;
				ud.info.head = 0;
				ud.info.deco = 0;
				ud.info.body = 0;

				ud.info.changeAdminStyle(ud.info.style, ud.items);
				if (!ud.info.checkAdminStyle()
						|| !ud.info.checkAdminValidUpdate(ud.info, ud.items)) {
					UserItems.Item[] stylelist = ud.items.getList(0);
					for (int i = 0; i < stylelist.length; i++) {
						ud.info.changeAdminStyle(stylelist[i].id, ud.items);
						if (ud.info.checkAdminStyle()
								&& ud.info.checkAdminValidUpdate(ud.info,
										ud.items)) {
							break;
						}
					}
				}
				writeInitUserdata(ud);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void updateFirstLoginTime(int uidhash) throws Exception {
		JDBCConnector.ConnectionWrapper c = null;
		try {
			c = getAvatarConnection(uidhash);
			// Assigning last_login_time to itself keeps it unchanged even when the column updates
			// itself on row changes.
			PreparedStatement p = c
					.getPreparedStatement(
							"UPDATE avatars set first_login_time=?, last_login_time=last_login_time, last_updated=now() where useridhash=?",
							27);
			p.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			p.setInt(2, uidhash);
			c.executeUpdate(p);
		} finally {
			if (c != null)
				c.release();
		}
	}
}
