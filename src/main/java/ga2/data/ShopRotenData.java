/*
 * Decides whether a rotating NPC shop is open for the current player and builds the item lineup it
 * sells, using per-stage-mode rules held in SaleAreaData entries. isOpenShopRoten checks a global
 * enable switch, then a stored next-appearance minute, then whether the stage mode has a sale
 * area, then a talk flag, and opens only if getShopList returns at least one item. getShopList
 * filters the global shop lineup, then fills the result from gear worn by players on the same
 * stage and by friends when the area enables each, tops it up with random picks, and sorts it.
 * saveTime and isAppearTime share the appearance minute through client setting key 22.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.data.net.GameRoomInfo;
import ga2.data.net.PlayerList;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import raldelin.geom.KMath;
import raldelin.scp.KClass;
import raldelin.util.ServerTime;

public class ShopRotenData implements Externalizable {
	public int npcid; // ローテーションショップのNPCID
	public KClass minitalk; // 一言喋り
	public int[] itemkind; // ローテーション販売対象アイテムリスト
	public String[] salemsg; // ローテーション販売時の販売メッセージ
	public String[] msg; // ローテーションメッセージ
	public int appeartime; // 出現条件。前回からこの分数を経過しないと出現しない
	public SaleAreaData[] saleareadata; // 各ローテーション販売対象エリアごとのローテーション情報
	public int saytime; // 一言喋り作動時間

	/**
	 * The stage connector is preferred over amped for both stage mode and user data, and either
	 * may be null. Talk flag 23 must be set and the computed lineup must be non-empty, so a player
	 * who can afford or obtain nothing sees no shop.
	 */
	public boolean isOpenShopRoten(StageConnector con, GetAmped2 amped) {
		GameSetting set = GameSetting.getSetting();
		if (!set.shopnpcrotenenabled) {
			return false;
		}

		// 出現条件の確認
		if (!isAppearTime((int) (ServerTime.getTime() / 60000L))) {
			return false;
		}
		// 販売対象エリア確認
		if (!isSaleStageMode(con, amped)) {
			return false;
		}

		// NPC開放判定
		UserData ud = getUserData(con, amped);
		if (ud == null) {
			return false;
		}
		if (ud.talkflags != null && ud.talkflags.getFlag(23)) {
			ShopData.Item[] items = getShopList(con, amped, ud.items);
			if (items.length == 0) {
				return false; // 0件のときはショップが開かねぇ
			} else {
				return true;
			}
		}
		return false;
	}

	// 販売開始時間判定
	public boolean isAppearTime(int time) {
		Object o = ClientSetting.getSetting().map.get(22);
		int appear = (o == null) ? 0 : (Integer) o;
		if (appear <= time) {
			return true;
		}
		return false;
	}
	
	/**
	 * Stores the earliest minute of the next appearance: with time 1000 and appeartime 30, key 22
	 * becomes 1030, so isAppearTime(1029) is false and isAppearTime(1030) is true. A failed save
	 * is only printed, and the value stays set in memory.
	 */
	public void saveTime(int time) {
		ClientSetting cs = ClientSetting.getSetting();
		cs.map.put(22, time + appeartime);
		try {
			File current = new File("bin/cache");
			if (!current.isDirectory())
				current.mkdir();
			cs.save("bin/cache/clientsetting");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// ショップ情報群から抽出
	public ShopData.Item[] getShopList(StageConnector con, GetAmped2 amped,
			UserItems items) {

		GameSetting set = GameSetting.getSetting();
		ShopData.Item[] lineup = set.shoplineup.getShopItemList();

		// The mode is read once and drives every per-area lookup below; a mode with no
		// SaleAreaData rejects every item at the money-type check.
		int mode = getStageMode(con, amped);

		ArrayList candidates = new ArrayList();
		for (int i = 0; i < lineup.length; i++) {
			// フラグ予約アイテムを検索の除外とする
			if (lineup[i].flag == 10)
				continue;
			if (lineup[i].getPrice() <= 0)
				continue;

			// 必要ランクに達していないアイテムは除外とする
			// ユーザ情報が得られない場合はランク判定は無視
			UserData ud = getUserData(con, amped);
			if (ud != null && lineup[i].reqrank > ud.info.getRank(true).idx) {
				continue;
			}
			
			//ローテーション販売時の除外判定
			if (!isSaleMoneyType(mode, lineup[i].getMoneyType())) {
				continue;
			}
			// Money type 0 is checked against game money and 1 against real money; any other type
			// the area allows passes without an affordability check.
			if (lineup[i].getMoneyType() == 0
					&& lineup[i].getPrice() > items.getGameMoney()) {
				// ゲーム内マネーでGETできないアイテムは除外とする
				continue;
			}
			if (lineup[i].getMoneyType() == 1
					&& lineup[i].getPrice() > items.getRealMoney()) {
				// リアルマネーでGETできないアイテムは除外とする
				continue;
			}
			// 非公開アイテムは除外とする
			if (lineup[i].isPrivately()) {
				continue;
			}
			// GETできないアイテムの除外
			if (!items.isGetable(lineup[i].kind, lineup[i].id,
					lineup[i].num)) {
				continue;
			}

			//ローテーション対象のアイテムかの判定
			if (!isSaleItem(lineup[i].kind)) {
				continue;
			}

			candidates.add(lineup[i]);
		}
		ArrayList getlist = new ArrayList();
		// Worn-gear matching runs before the random pass, and each pass moves its matches out of
		// candidates, so one lineup entry is added at most once.
		if (isSelectSameArea(mode)) {
			ArrayList[] result = selectEquip(mode, getAreaEquip(con, amped),
					getlist, candidates);
			getlist = result[0];
			candidates = result[1];
		}
		if (isSelectFriend(mode)) {
			ArrayList[] result = selectEquip(mode, getFriendEquip(con, amped),
					getlist, candidates);
			getlist = result[0];
			candidates = result[1];
		}

		if (isSelectRandom(mode)) {
			// count is the size before random picks, so the loop adds up to salemaxnum minus the
			// items already chosen, e.g. max 5 with 2 matched gives at most 3 picks. Rejected
			// picks are removed without advancing i, so the loop ends when enough are added or
			// candidates run out.
			for (int i = 0, count = getlist.size(); i < getSaleMax(mode)
					- count && candidates.size() > 0;) {
				int idx = KMath.rndi(candidates.size() - 1);
				ShopData.Item picked = (ShopData.Item) candidates.get(idx);
				candidates.remove(idx);

				if (!isRandomSaleItem(mode, picked.kind)) {
					//ランダム販売対象として指定されていないアイテムの場合は無視
					continue;
				}

				getlist.add(picked);
				i++;
			}
		}
		ShopData.Item[] retdata = new ShopData.Item[getlist.size()];
		retdata = (ShopData.Item[]) getlist.toArray(retdata);

		retdata = sortShopItem(retdata);

		return retdata;
	}

	/** ユーザデータ取得 */
	private UserData getUserData(StageConnector con, GetAmped2 amped) {
		// Connector data takes priority over the client's copy.
		if (con != null && con.getUserData() != null) {
			return con.getUserData();
		}
		if (amped != null && amped.getUserData() != null) {
			return amped.getUserData();
		}
		return null;
	}
	
	private boolean isSaleItem(int kind) {
		if (itemkind == null) return false;
		for (int i = 0; i < itemkind.length; i++) {
			if (kind == itemkind[i]) return true;
		}
		return false;
	}
	
	private boolean isRandomSaleItem(int mode, int kind) {
		SaleAreaData sad = getSaleAreaData(mode);
		if (sad == null || sad.rnditemkind == null) return false;
		for (int i = 0; i < sad.rnditemkind.length; i++) {
			if (kind == sad.rnditemkind[i]) return true;
		}
		return false;
	}

	private boolean isSaleMoneyType(int mode, int type) {
		SaleAreaData sad = getSaleAreaData(mode);
		if (sad == null || sad.salemoneytype == null) return false;
		for (int i = 0; i < sad.salemoneytype.length; i++) {
			if (type == sad.salemoneytype[i]) return true;
		}
		return false;
	}

	private boolean isSelectSameArea(int mode) {
		SaleAreaData sad = getSaleAreaData(mode);
		return sad == null ? false : sad.selectsamearea;
	}
	
	private boolean isSelectFriend(int mode) {
		SaleAreaData sad = getSaleAreaData(mode);
		return sad == null ? false : sad.selectfriend;
	}
	
	private boolean isSaleStageMode(StageConnector con, GetAmped2 amped) {
		int mode = getStageMode(con, amped);
		// In mode 2, a room whose info reports formula grade closes the shop even when mode 2 has
		// a sale area.
		if (mode == 2 && amped != null
				&& amped.getCurrentRoomInfo() instanceof GameRoomInfo
				&& ((GameRoomInfo)amped.getCurrentRoomInfo()).isFormulaGrade()) {
			return false;
		}
		return isSaleStageMode(mode);
	}
	
	private boolean isSaleStageMode(int mode) {
		if (saleareadata == null) return false;
		for (int i = 0; i < saleareadata.length; i++) {
			if (mode == saleareadata[i].area) return true;
		}
		return false;
	}

	/**
	 * Random selection is enabled by a non-null rnditemkind alone; with salemaxnum 0 the random
	 * loop still adds nothing.
	 */
	private boolean isSelectRandom(int mode) {
		SaleAreaData sad = getSaleAreaData(mode);
		if (sad == null || sad.rnditemkind == null) {
			return false;
		}
		return true;
	}

	/**
	 * Returns -1 when both are null, which matches no sale area unless one is declared with area
	 * -1.
	 */
	private int getStageMode(StageConnector con, GetAmped2 amped) {
		if (con != null) {
			return con.getStage().getStageMode();
		}
		else if (amped != null) {
			return amped.getStageConnector().getStage().getStageMode();
		}
		return -1;
	}
	
	/**
	 * The first entry whose area matches wins; later entries for the same mode are never used.
	 */
	private SaleAreaData getSaleAreaData(int mode) {
		if (saleareadata == null) return null;
		for (int i = 0; i < saleareadata.length; i++) {
			if (mode == saleareadata[i].area) return saleareadata[i];
		}
		return null;
	}
	
	private int getSaleMax(int mode) {
		SaleAreaData sad = getSaleAreaData(mode);
		if (sad == null) return 0;
		return sad.salemaxnum;
	}

	/**
	 * For each user, moves every candidate whose id equals that user's equipped id in the slot for
	 * its kind (0 style through 5 accs, 7 weapon) from candidates to getlist; other kinds never
	 * match. The limit is checked only after each user, so one user's matches can take getlist
	 * past salemaxnum. Both lists are returned as a pair because both change; a null user list
	 * returns them unchanged.
	 */
	private ArrayList[] selectEquip(int mode, UserInfo[] uilist,
			ArrayList getlist, ArrayList candidates) {
		if (uilist == null)
			return new ArrayList[] { getlist, candidates };

		for (int i = 0; i < uilist.length; i++) {
			for (int n = 0; n < candidates.size(); n++) {
				ShopData.Item itm = (ShopData.Item) candidates.get(n);
				switch (itm.kind) {
				case 0:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].style) {
						getlist.add(itm);
						candidates.remove(n);
						// Stepping back after the removal keeps n on the element that shifted into
						// this slot.
						n--;
					}
					break;
				case 1:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].head) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				case 2:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].face) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				case 3:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].body) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				case 4:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].deco) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				case 5:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].accs) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				case 7:
					if (((ShopData.Item) candidates.get(n)).id == uilist[i].weapon) {
						getlist.add(itm);
						candidates.remove(n);
						n--;
					}
					break;
				}
			}
			if (getSaleMax(mode) <= getlist.size())
				break;
		}
		return new ArrayList[] { getlist, candidates };
	}

	// 同エリアの装備一覧を抽出
	private UserInfo[] getAreaEquip(StageConnector con, GetAmped2 amped) {
		if (con == null)
			return null;
		ArrayList list = new ArrayList();
		Stage stage = con.getStage();
		PlayerList pl = (amped == null) ? null : amped.getPlayerList();
		for (int l = 0, num = stage.getModelNum(); l < num; l++) {
			AmpedModel m = stage.modelAt(l);
			if (m instanceof PlayerModel) {
				PlayerModel pm = (PlayerModel) m;
				GameSetting set = GameSetting.getSetting();
				if (set.lanplayenabled) {
					boolean islanplay = (amped == null) ? false : amped
							.isLanPlay();
					if (!islanplay && pm.getNPCID() > 0)
						continue;
				} else {
					if (pm.getNPCID() > 0)
						continue;
				}
				UserInfo info = (pl == null) ? null : pl.getByEntryID(pm
						.getEntryID());
				list.add((info != null) ? info : pm.getUserInfo());
			}
		}
		return (UserInfo[]) list.toArray(new UserInfo[list.size()]);
	}

	// フレンド装備一覧を抽出
	private UserInfo[] getFriendEquip(StageConnector con, GetAmped2 amped) {
		// Both the connector and the client must be present, matching the same-area pass, which
		// also needs a connector.
		if (con == null || amped == null)
			return null;
		return amped.getFriendList();
	}

	private ShopData.Item[] sortShopItem(ShopData.Item[] silist) {
		Arrays.sort(silist, new ShopItemComparator());
		return silist;
	}

	/**
	 * Sorts kinds ascending and ids descending within a kind: (1,3), (1,7), (0,9) as (kind, id)
	 * become (0,9), (1,7), (1,3).
	 */
	private static class ShopItemComparator implements Comparator {

		public int compare(Object o1, Object o2) {
			ShopData.Item r1 = (ShopData.Item) o1;
			ShopData.Item r2 = (ShopData.Item) o2;
			if (r2.kind == r1.kind)
				return (r2.id - r1.id); // IDの降順
			return (r1.kind - r2.kind); // 種別の昇順
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Fields are written in a fixed order that readExternal must read back identically;
		// changing either side alone breaks stored data.
		out.writeInt(npcid);
		out.writeObject(minitalk);
		out.writeObject(itemkind);
		out.writeObject(salemsg);
		out.writeObject(msg);
		out.writeInt(appeartime);
		out.writeObject(saleareadata);
		out.writeInt(saytime);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		npcid = in.readInt();
		minitalk = (KClass) in.readObject();
		itemkind = (int[]) in.readObject();
		salemsg = (String[]) in.readObject();
		msg = (String[]) in.readObject();
		appeartime = in.readInt();
		saleareadata = (SaleAreaData[]) in.readObject();
		saytime = in.readInt();
	}
	
	public static SaleAreaData salearea(int _area) {
		return new SaleAreaData(_area);
	}
	
	/**
	 * Rules for one stage mode: which item kinds may be picked at random, how many items to sell,
	 * which money types are accepted, and whether worn gear of same-stage players or friends is
	 * matched first.
	 */
	public static class SaleAreaData implements Externalizable {
		/**
		 * Package-private; set only by the constructor or readExternal.
		 */
		int area; // ステージモード
		public int[] rnditemkind;
		public int salemaxnum;
		public int[] salemoneytype;
		public boolean selectsamearea;
		public boolean selectfriend;
		/**
		 * Externalizable deserialization needs a public no-argument constructor.
		 */
		public SaleAreaData() {} // ←必須
		public SaleAreaData(int _area) { area = _area; }
	
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Field order must match readExternal below.
			out.writeInt(area);
			out.writeObject(rnditemkind);
			out.writeInt(salemaxnum);
			out.writeObject(salemoneytype);
			out.writeBoolean(selectsamearea);
			out.writeBoolean(selectfriend);
		}
		
		@Override
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			area = in.readInt();
			rnditemkind = (int[]) in.readObject();
			salemaxnum = in.readInt();
			salemoneytype = (int[]) in.readObject();
			selectsamearea = in.readBoolean();
			selectfriend = in.readBoolean();
		}
	}

}
