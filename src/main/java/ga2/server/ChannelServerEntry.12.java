package ga2.server;

import ga2.client.ui.MixSelectPanel;
import ga2.data.DungeonData;
import ga2.data.DungeonData.GallipotData;
import ga2.data.ItemAdditionalData;
import ga2.data.MaterialData;
import ga2.data.MixMachine;
import ga2.data.QuestionaryData;
import ga2.data.SkinBBSData;
import ga2.data.SkinItem;
import ga2.data.UserData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserItems.Item;
import ga2.data.UserRecords;
import ga2.data.UserTalkFlags;
import ga2.data.net.AmpedException;
import ga2.data.net.PurchaseLog;
import ga2.data.net.UseItemInfo;
import ga2.data.net.UserLog;
import ga2.setting.GameSetting;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.net.TCPConnection;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * チャンネルサーバーと接続された一時的な接続情報を保持します。
 * 実際の処理はこのクラスで行います。
 * 
 */
public class ChannelServerEntry {

    ChannelServer ch;
    /**
	 * クライアントとの接続
	 */
	TCPConnection con;
	/**
	 * クライアントとの接続
	 */
	Terminal term;
	/**
	 * クライアントのアドレス
	 */
	InetSocketAddress addr;
	private UserData userdata;
	/**
	 * useridのハッシュ値
	 */
	private int uidhash;
    
    /**
	 * 回収可能な紛失アイテム
	 */
	private Item[] lostitems;


    /**
	 * 指定エントリーをラウンジまたはゲームルームへ強制移動させます。
	 */
	public void enforcedTransfer(Object arg) {

		int eid = RaldelinUtil.argi(arg, 0);
		ChannelServerEntry entry = ch.getEntry(eid);
		if(entry == null){
			return;
		}
		Object roomInfo = null;
		int roomID = RaldelinUtil.argi(arg, 2);
		switch (RaldelinUtil.argi(arg, 1)) {
		case 1: //lounge
			if (roomID >= 0 && roomID < ch.lounges.length)
				roomInfo = ch.lounges[roomID];
			break;
		case 2: //game
			roomInfo = ch.getGameRoomInfo(roomID);
			break;
		}
		if (roomInfo != null) {
			synchronized (entry) {
				try {
					entry.term.onewayCommand(null, "enforced_transfer", roomInfo);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}


	public Object resetItems() {
		if (!userdata.info.isPrivilege()) {
			System.out.println(
					"!close! resetItems fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items;
		UserInfo ui;
		UserRecords records;
		synchronized (this) {

			items = UserItems.getFullItems(true);
			Item[] skin = userdata.items.getList(9);
			for (int l = 0; l < skin.length; l++) {
				if (!((SkinItem)skin[l].getAmpedItem()).isRegistered())
					try {
						items.addItem(skin[l]);
					} catch (AmpedException e) {
						break;
					}
			}
			userdata.items = items;
			userdata.checkRankItemData();
			items = items.clone();
			if (!GameSetting.getSetting().lanplayenabled ||
					!userdata.info.isLanPlayer()) {
				userdata.info.resetNotHavingEquip(userdata.items);
				if (userdata.info.accs != 0) {
					Item accs = userdata.items.getItem(5, userdata.info.accs);
					if (accs != null) {
						userdata.info.skill0 = (short)accs.getPotentialSkill();
						userdata.info.skill0_pow = (byte)accs.getPotentialSkillPow();
						userdata.info.skill1 = (short)accs.getTuneUp(0);
						userdata.info.skill2 = (short)accs.getTuneUp(1);
						userdata.info.skill3 = (short)accs.getTuneUp(2);
					}
				}
			}
			ui = userdata.info.clone();
			userdata.rec.masterAllStyles();
			records = (UserRecords)userdata.rec.clone();
		}
		ch.writeUserData(getUserData(), true);
		return new Object[]{items, ui, records};
	}


    public Object setAccessorySkill(int accs, int s0, int s1, int s2) {
		if (!userdata.info.isPrivilege() &&
				!GameSetting.getSetting().assistDisabled(userdata.info, 2)) {
			System.out.println(
					"!close! setAccessorySkill fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items;
		UserInfo ui;
		synchronized (this) {
			items = userdata.items.clone();
			ui = userdata.info.clone();
		}
		Item i = items.getItem(5, accs);
		if (i == null)
			return null;
		i.setTuneUp(0, s0);
		i.setTuneUp(1, s1);
		i.setTuneUp(2, s2);
		ItemAdditionalData iadata = items.getItemAdditionalData();
		if (iadata == null) {
			iadata = new ItemAdditionalData();
			items.setItemAdditionalData(iadata);
		}
		iadata.updateSkillInfo(i);
		if (ui.accs == accs) {
			ui.skill1 = (short)s0;
			ui.skill2 = (short)s1;
			ui.skill3 = (short)s2;
		}
		synchronized (this) {
			userdata.items = items;
			userdata.info = ui;
		}
		ch.writeUserData(getUserData(), true);
		return new Object[]{items, ui};
    }


	public SkinBBSData[] getSkinBBS() throws Exception {
		return (SkinBBSData[]) ch.proc.getUserDatabaseConnector().command("get_skinbbs", null);
	}


	public Object writeSkinBBS(SkinBBSData o) throws Exception {
		if (!GameSetting.getSetting().isUsableSkinBBS(userdata))
			throw new AmpedException(111, "writeSkinBBS rank deficiency... userid:" + userdata.userid);
		o.time = (int)(ServerTime.getTime() / 1000L);
		o.useridhash = uidhash;
		Object ret = ch.proc.getUserDatabaseConnector().command("write_skinbbs", o);
		ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsreg", Integer.toString(o.skinID)));
		return ret;
	}


	public void updateSkinBBS(Object o, boolean vote) throws Exception {
		ch.proc.getUserDatabaseConnector().command("update_skinbbs", o);
		if (vote && o instanceof SkinBBSData) {
			SkinBBSData data = (SkinBBSData) o;
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsvote", Integer.toString(data.skinID)));
		}
	}


	public void deleteSkinBBS(Object o) throws Exception {
		ch.proc.getUserDatabaseConnector().command("delete_skinbbs", o);
		if (o instanceof int[]) {
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "sbbsdlt",
					Integer.toString(((int[])o)[0])));
		}
	}


    public UseItemInfo useItem(UseItemInfo i) {
		UseItemInfo ret;
		try {
			synchronized (this) {
				UserData ud = (UserData) userdata.clone();
				ret = ud.processUseItem(i, true);
				userdata = ud;
			}
		} catch (Exception ex) {
			System.out.println("!close! processUseItem fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		ch.writeUserData(getUserData(), true);
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "useitem", String.valueOf(i.type)).setRecord(userdata, 0, 0, 0, 0);
        ulog.setItems(new Item[] { new Item((byte)i.kind, i.id, i.num, 0, 0L, 0) }, 0, 1, true, userdata);
        ch.getProc().getLogStorage().writeUserLog(ulog);
		return ret;
    }


    public Object pickLostItems(Object o) {
    	int idx = RaldelinUtil.argi(o, 0);
    	GallipotData gal = DungeonData.getGallipotData(idx);
    	if (gal == null)
    		return null;
    	int userm = 0, usegm = 0;
    	int addrm = 0, addgm = 0;
    	int oldfrm = userdata.items.getFreeRealMoney();
    	UserItems items;
    	Item[] add;
    	synchronized (this) {
    		Item[] lost = lostitems;
    		lostitems = null;
    		if (lost == null || lost.length == 0)
    			return null;
			items = userdata.items.clone();
        	Item i = items.getItem(gal.item.kind, gal.item.id);
        	if (i != null && i.num >= gal.item.num)
        		items.removeItem(gal.item);
        	else {
		    	if (gal.moneytype == 1 && items.getRealMoney() >= gal.price) {
		    		userm = gal.price;
		    		items.addRealMoney(-gal.price);
		    	} else if (gal.moneytype == 0 && items.getGameMoney() >= gal.price) {
		    		usegm = gal.price;
		    		items.addGameMoney(-gal.price);
		    	} else
		    		return null;
        	}
			float rate = 0.2f;
			if (gal.item.getAmpedItem() instanceof MaterialData)
				rate = ((MaterialData)gal.item.getAmpedItem()).cardskilltype / 100f;
			ArrayList a = new ArrayList();
			for (int l = 0; l < lost.length; l++) {
				switch (lost[l].kind) {
				case 22:
					addgm += (int)(lost[l].id * rate);
					break;
				case 23:
					addrm += (int)(lost[l].id * rate);
					break;
				default:
					short nn = 0;
					for (int k = 0; k < lost[l].num; k++)
						if (KMath.rndf() < rate)
							nn++;
					if (nn > 0)
						a.add(new Item(lost[l].kind, lost[l].id, nn, 0, 0L, 0));
					break;
				}
			}
			if (a.size() == 0 && addgm == 0 && addrm == 0) {
				Item one = lost[KMath.rndi(lost.length)];
				a.add(new Item(one.kind, one.id, 1, 0, 0L, 0));
			}
			add = (Item[])a.toArray(new Item[a.size()]);
			int num = 0;
			for (int l = 0; l < add.length; l++)
				try {
					items.addItem(add[l]);
					if (add[l].kind == 15 && add[l].id == 42)
						num += add[l].num;
				} catch (Exception e) {}
			if (num > 0)
				items.incNewMedal(num);
			items.addGameMoney(addgm);
			items.addRealMoney(addrm);
			userdata.items = items;
    	}
		try {
	    	if (userm > 0)
				ch.proc.getUserDatabaseConnector().command("userm",
						new int[]{userdata.info.useridhash, userm}, 10000000);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ch.writeUserData(getUserData(), true);
		if (userm > 0 || usegm > 0) {
	        ch.proc.getLogStorage().writeUserLog(
	        		new UserLog(ch.chid, userdata.userid, "buy", "d")
	        		.setRecord(userdata, 0, -usegm, -userm, oldfrm).
	        		setItems(new Item[] { gal.item }, 0, 1, false, userdata));
	        ch.proc.getLogStorage().writePurchaseLogs(
	        		new PurchaseLog[]{new PurchaseLog(
	        				ch.chid, userdata.userid, items, 0,
	        				gal.item, 1, usegm, userm, 0, oldfrm)}
	        		);
		}
        UserLog ulog = new UserLog(ch.chid, userdata.userid, "useitem", "-")
            .setRecord(userdata, 0, addgm, addrm, oldfrm);
        ulog.setItems(new Item[] { gal.item }, 0, 1, true).setItems(add, 0, 4, false, userdata);
        ch.proc.getLogStorage().writeUserLog(ulog);
        writeDividedItemsLog(add, 4, "useitem", "-", false);
		return new Object[]{add, addgm, addrm};
    }

	public UserItems swapItems(final byte[] kind, final int[] id) {
		if (kind == null || id == null || kind.length != id.length) {
			System.out.println(
					"!close! swapItems arguments fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items = null;
		synchronized(this) {
			items = userdata.items.clone();
			for (int l = 0; l < kind.length; l++) {
				if (!items.swapPlacement(kind[l], id[l], l)) {
					System.out.println(
							"!close! swapItems items fault... user closing userid:" + userdata.userid +
							", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
					con.close();
					return null;
				}
			}
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), false);
		return items;
	}


	public UserItems writeScItems(final byte[] _kind, final int[] id) {
		byte kind = _kind != null ? _kind[0] : -1;
		if (kind < 0 || id == null) {
			System.out.println(
					"!close! shortcutItems arguments fault... user closing userid:" + userdata.userid +
					", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
			con.close();
			return null;
		}
		UserItems items = null;
		synchronized(this) {
			items = userdata.items.clone();
			for (int l = 0; l < id.length; l++) {
				if (kind >= 0 && id[l] >= 0 && !items.hasItem(kind, id[l])) {
					System.out.println(
							"!close! shortcutItems arguments fault... user closing userid:" + userdata.userid +
							", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
					con.close();
					return null;
				}
			}
			int[][] scinfo = new int[19][24];
			int[][] tmp = (int[][])items.getParam(15);
			boolean ini = false;
			if (tmp == null) {
				tmp = new int[19][24];
				ini = true;
			}
			for (int i = 0; i < scinfo.length; i++) {
				for (int j = 0; j < scinfo[i].length; j++) {
					scinfo[i][j] = -1;
					if (ini)
						tmp[i][j] = -1;
				}
			}
			System.arraycopy(id, 0, tmp[kind], 0, Math.min(id.length, tmp[kind].length));
			System.arraycopy(tmp, 0, scinfo, 0, Math.min(tmp.length, scinfo.length));
			items.putParam(15, scinfo);
			userdata.items = items;
		}
		ch.writeUserData(getUserData(), false);
		return items;
	}


	public int voteQuestionary(ArrayList list) throws Exception {
		QuestionaryData data = GameSetting.getSetting().getQuestionaryData();
		int vote = data.getRankingID();
		if (vote == -1)
			throw new Exception("[Questionary error] Out of period!!");
		if (data.selectnum[1] < list.size())
			throw new Exception("[Questionary error] Select over!!:" + list.size());
		ArrayList a = data.getSelectList(list);
		ch.proc.getUserDatabaseConnector().command("vote_questionary", new Object[]{Integer.valueOf(userdata.info.useridhash), Integer.valueOf(vote), a});
		for (int i = 0; i < a.size(); i++) {
			int[] n = (int[])a.get(i);
			ch.proc.getLogStorage().writeUserLog(new UserLog(ch.chid, userdata.userid, "query", new StringBuilder("(").append(vote).append(",").append(n[0]).append(",").append(n[1]).append(")").toString()));
		}
		userdata.talkflags.setValue(138, vote);
		ch.writeUserData(getUserData(), true);
		return vote;
	}


	/**
	 * 装備（スタイル、アクセサリ、武器）を所持しているか確認します。
	 */
	public boolean checkEquip(long equip) throws Exception{
		int style = (int)(equip & 0xFFFF);
		int accs = (int)((equip >>> 16) & 0xFFFF);
		int weapon = (int)((equip >>> 32) & 0xFFFF);
		
		if(style != 0){
			Item i = userdata.items.getItem(0, style);
			if(i == null){
				System.out.println("checkEquip not have style..." + "id:" + style + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		if(accs != 0){
			Item i = userdata.items.getItem(5, accs);
			if(i == null){
				System.out.println("checkEquip not have accs..." + "id:" + accs + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		if(weapon != 0){
			Item i = userdata.items.getItem(7, weapon);
			if(i == null){
				System.out.println("checkEquip not have weapon..." + "id:" + weapon + " ,userid:" + userdata.userid +
						", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
				return false;
			}
		}
		return true;
	}


    private static class MixParam {

    	int accs;
    	int mixaccs;
    	int[] mat;
    	int ticket = -1;
    	int retrynum;
    }
    private MixParam mixparam = null;


    /**
     * アクセサリのスキル錬成を行い、乱数のシードを返します。
     */
    public Object mixSkill(int accs, int mixaccs, int[] mat) throws AmpedException {
        if (mixparam != null)
        	failedMixSkill("mixSkill");
    	UserInfo info;
    	UserItems items;
    	UserTalkFlags talk;
        synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    	talk = userdata.talkflags.clone();
	    }
        Item accsi = items.getItem(5, accs);
        if (accsi == null ||
        		(mixaccs != 0 &&
        				(!talk.getFlag(304)
        				|| items.isExpired(5, mixaccs)
        				|| !items.hasItem(5, mixaccs))) || 
        		mat == null || mat.length > 6 || !items.hasItem(12, mat))
        	failedMixSkill("mixSkill");
        int cost = MixSelectPanel.getRare(mat) * GameSetting.getSetting().basemixcost;
        if (cost > items.getGameMoney())
        	failedMixSkill("mixSkill");
        for (int l = 0; l < mat.length; l++)
        	if (items.hasItems(12, mat[l]) <= 0)
        		failedMixSkill("mixSkill");
        mixparam = new MixParam();
        mixparam.accs = accs;
        mixparam.mixaccs = mixaccs;
        mixparam.mat = mat;
        long seed = System.currentTimeMillis();
        if (!mixSkill(seed, cost, mat, -1, accsi, info, items, talk))
        	failedMixSkill("mixSkill");
        synchronized (this) {
	    	userdata.info = info;
	    	userdata.items = items;
	    	userdata.talkflags = talk;
        }
    	writeMixSkillLog(cost, accsi, mat, -1);
        ch.writeUserData(getUserData(), true);
        return seed;
    }


    /**
     * アクセサリの潜在スキルを開放し、乱数のシードを返します。
     */
    public Object openPotentialAccs(Object arg) throws AmpedException {
    	if (!GameSetting.getSetting().accs_potential)
        	failedAccsPotential("openPotentialAccs");
    	UserInfo info;
    	UserItems items;
    	synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    }
	    MixMachine mix = GameSetting.getSetting().mixmachine;
		int cost = mix.getOpenPotentialCost();
		if (cost > items.getGameMoney())
        	failedMixSkill("openPotentialAccs not enough gm:" + items.getGameMoney() + ", cost:" + cost );
	    int accs = RaldelinUtil.argi(arg, 0);
	    boolean useTicket = (Boolean)RaldelinUtil.argv(arg, 1);
		long seed = System.currentTimeMillis();
		int[] ret = mix.openPotential(accs, seed, info, items, useTicket);
		if (ret == null)
        	failedAccsPotential("openPotaitioalAccs pow:" + items.getItem(5, accs).getPotentialSkillPow());
        else {
        	synchronized (this) {
    	    	userdata.info.set(info);
    	    	userdata.items = items;
    	    }
        	writePotentialSkillLog(cost, items.getItem(5, accs), new int[]{ret[1],ret[2]});
        }
        ch.writeUserData(getUserData(), true);
        return seed;
    }


    /**
     * アクセサリの潜在スキルを封印します。
     */
    public Object closePotentialAccs(Object arg) throws AmpedException {
    	if (!GameSetting.getSetting().accs_potential)
        	failedAccsPotential("closePotentialAccs");
    	UserInfo info;
    	UserItems items;
    	synchronized (this) {
	    	info = userdata.info.clone();
	    	items = userdata.items.clone();
	    }
	    MixMachine mix = GameSetting.getSetting().mixmachine;
		int cost = mix.getClosePotentialCost();
		if (cost > items.getGameMoney())
        	failedMixSkill("closePotentialAccs not enough gm:" + items.getGameMoney() + ", cost:" + cost );
	    int accs = RaldelinUtil.argi(arg, 0);

	    int pow = mix.closePotential(accs, info, items);
		if (pow < 0)
        	failedAccsPotential("closePotaitioalAccs pow:" + items.getItem(5, accs).getPotentialSkillPow());
        else {
        	synchronized (this) {
    	    	userdata.info.set(info);
    	    	userdata.items = items;
    	    }
        	writePotentialSkillLog(cost, items.getItem(5, accs), new int[]{90,-1});
	        ch.writeUserData(getUserData(), true);
        }
        return null;
    }


    private void failedAccsPotential(String msg) throws AmpedException {
		System.out.println(
				msg + " fault... user closing userid:" + userdata.userid +
				", addr:" + addr.getAddress().getHostAddress() + ":" + addr.getPort());
		con.close();
		throw new AmpedException();
    }


	/**
	 * 潜在スキル操作のログを書き込みます。
	 */
	private void writePotentialSkillLog(int cost, Item item, int[] useitems) {
	    UserLog skilllog = new UserLog(ch.chid, userdata.userid, "setskill", "0").
	        setRecord(userdata, 0, -cost, 0, 0).
	        setAccsPotentialSkill(item);
	    ch.proc.getLogStorage().writeUserLog(skilllog);
		int il = 0;
		if (useitems != null && useitems.length >= 2) {
			if (useitems[1] > 0)
				il = 2;
			else
				il = 1;
		}
		Item[] t = new Item[il];
		if (il > 0) {
			t[0] = new Item((byte) 15, useitems[0], 1, 0, 0L, 0);
			if (il > 1)
				t[1] = new Item((byte) 15, useitems[1], 1, 0, 0L, 0);
		}
		if (il > 0)
			writeDividedItemsLog(t, 0, "setskill", "0", true);
		if (cost > 0) {
			ch.proc.getLogStorage().writePurchaseLogs(new PurchaseLog[]{
					new PurchaseLog(ch.chid, userdata.userid, userdata.items,
							5, item, 1, cost, 0, 0, 0)
			});
		}
	}

}
