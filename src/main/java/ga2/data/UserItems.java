package ga2.data;

import ga2.data.net.AmpedException;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

/**
 * Items, money and parameters a user owns.<br>
 * Items of a counted kind (hasNumber) are kept once with their number; every other kind is
 * owned at most once and has num 0. Money kinds 22 (game) and 23 (real) carry the amount in id
 * and go to the wallet.
 */
public class UserItems implements Externalizable, Cloneable {
	/**
	 * Folder and panel names by item kind: /icon/&lt;kindname&gt;/, "e:"+kindname.
	 */
	public static String kindname[] = {
		"style", "head", "face", "body", "deco", "accs", "skill", "weapon", "emo", "skin",
		"etc", "", "mat", "furn", "myroom", "event", "voice", "rank", "emo", "",
		"", "itempack", "gm", "rm", "", "npc", "autoitempack"
	};

	static final int MAX_NUM = 999;
	static final int SKINSTOCK = 5, SKINSTOCK_MAX = 50;
	static final int EQUIPSLOT = 3, EQUIPSLOT_MAX = 10;
	static final long DAY = 24L * 60 * 60 * 1000;

	public Inttable params = new Inttable();
	ArrayList list = new ArrayList();
	int gamemoney;
	int realmoney;
	int freerealmoney;	// part of realmoney that was given, not bought
	int vippoint;
	int viplevel;
	int newmedal;
	ParamTalkFlags paramflags = new ParamTalkFlags();
	UserRank userrank;
	ItemAdditionalData iadata = new ItemAdditionalData();

	public static class Item implements Externalizable, Cloneable {
		public byte kind;
		public int id;
		public short num;
		public byte gettype;
		public long gettime;
		public int price;
		/**
		 * Tune-up skills, 14 bits each: slot 0 in bits 28-41, slot 1 in 14-27, slot 2 in 0-13 (the
		 * database keeps them as "a,b,c"); the potential skill in bits 42-55 and its power in
		 * 56-63.
		 */
		public long tuneup;
		public String makername;

		public Item() {
		}

		public Item(byte kind, int id) {
			this.kind = kind;
			this.id = id;
		}

		public Item(byte kind, int id, int num) {
			this(kind, id);
			this.num = (short)num;
		}

		public Item(byte kind, int id, int num, int gettype, long gettime, int price) {
			this(kind, id, num);
			this.gettype = (byte)gettype;
			this.gettime = gettime;
			this.price = price;
		}

		public Item(Item src) {
			set(src);
		}

		public Item clone() {
			try {
				return (Item)super.clone();
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}

		public void set(Item src) {
			kind = src.kind;
			id = src.id;
			num = src.num;
			gettype = src.gettype;
			gettime = src.gettime;
			price = src.price;
			tuneup = src.tuneup;
			makername = src.makername;
		}

		public boolean equals(Object o) {
			if(o == this)return true;
			if(o == null || o.getClass() != getClass())return false;
			Item i = (Item)o;
			return kind == i.kind && id == i.id && num == i.num && gettype == i.gettype
				&& gettime == i.gettime && price == i.price && tuneup == i.tuneup
				&& RaldelinUtil.equals(makername, i.makername);
		}

		public int hashCode() {
			return kind * 65537 + id;
		}

		/**
		 * Sum over what the item gives, for the anti-tamper checks of reward lists.
		 */
		public int checksum() {
			int c = kind * 1000003 + id * 8191 + num * 127;
			c ^= (int)(tuneup ^ (tuneup >>> 32));
			return c;
		}

		public boolean contain(Item[] list) {
			if(list == null)return false;
			for(int i = 0; i < list.length; i++)
				if(list[i] != null && list[i].kind == kind && list[i].id == id)return true;
			return false;
		}

		public AmpedItem getAmpedItem() {
			return GameSetting.getSetting().getAmpedItem(kind, id);
		}

		public String getName() {
			AmpedItem ai = getAmpedItem();
			return ai == null ? "" : ai.getName();
		}

		public short getPotentialSkill() {
			return (short)((tuneup >>> 42) & 0x3FFF);
		}

		public byte getPotentialSkillPow() {
			return (byte)((tuneup >>> 56) & 0xFF);
		}

		public void setPotential(int skill, int pow) {
			tuneup = (tuneup & ((1L << 42) - 1)) | ((long)(skill & 0x3FFF) << 42) | ((long)(pow & 0xFF) << 56);
		}

		/**
		 * Number of filled tune-up slots.
		 */
		public int getTuneLevel() {
			int n = 0;
			for(int i = 0; i < 3; i++)
				if(getTuneUp(i) != 0)n++;
			return n;
		}

		public short getTuneUp(int slot) {
			return (short)((tuneup >>> ((2 - slot) * 14)) & 0x3FFF);
		}

		public void setTuneUp(int slot, int v) {
			int sh = (2 - slot) * 14;
			tuneup = (tuneup & ~(0x3FFFL << sh)) | ((long)(v & 0x3FFF) << sh);
		}

		public long getAllTuneUp() {
			return tuneup;
		}

		public void setAllTuneUp(long v) {
			tuneup = v;
		}

		public boolean hasNumber() {
			return UserItems.hasNumber(kind);
		}

		public boolean hasPrice() {
			return price > 0;
		}

		public boolean isMoney() {
			return kind == 22 || kind == 23;
		}

		public boolean isTerminable() {
			return false;
		}

		public boolean isRotenTicket() {
			if(kind != 15)return false;
			EventItem ei = GameSetting.getSetting().getEventItem(id);
			return ei != null && ei.arg instanceof EventItem.RotenTicketData;
		}

		/**
		 * The gacha coin, event item 51.
		 */
		public boolean isLuckyCoin() {
			return kind == 15 && id == 51;
		}

		public boolean isAccessoryCore() {
			if(kind != 12)return false;
			MaterialData md = GameSetting.getSetting().getMaterial(id);
			return md != null && md.alchemy != null;
		}

		/**
		 * Boost tickets are event items 29-31, 36 and 58-66; their times live in talk flags.
		 */
		public boolean isBoostTicket() {
			if(kind != 15)return false;
			return id == 29 || id == 30 || id == 31 || isDropItemBoostTicket() || isEventItemBoostTicket();
		}

		public boolean isDropItemBoostTicket() {
			return kind == 15 && id >= 58 && id <= 63;
		}

		public boolean isEventItemBoostTicket() {
			return kind == 15 && (id == 36 || (id >= 64 && id <= 66));
		}

		public boolean isDungeonMaterial() {
			if(kind != 12)return false;
			MaterialData md = GameSetting.getSetting().getMaterial(id);
			return md != null && md.cardskill > 0;
		}

		/**
		 * The three skills worn with this accessory are its tune-up skills.
		 */
		public boolean isValid(short a, short b, short c) {
			return getTuneUp(0) == a && getTuneUp(1) == b && getTuneUp(2) == c;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(kind);
			StreamTool.writeSignedPackedInt(id, out);
			out.writeShort(num);
			out.writeByte(gettype);
			out.writeLong(gettime);
			StreamTool.writeSignedPackedInt(price, out);
			out.writeLong(tuneup);
			out.writeObject(makername);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			kind = in.readByte();
			id = StreamTool.readSignedPackedInt(in);
			num = in.readShort();
			gettype = in.readByte();
			gettime = in.readLong();
			price = StreamTool.readSignedPackedInt(in);
			tuneup = in.readLong();
			makername = (String)in.readObject();
		}

		public String toString() {
			return "Item[kind:" + kind + ",id:" + id + ",num:" + num + "]";
		}
	}

	/**
	 * An item for a number of days. Roten tickets count from startTime; styles, accessories and
	 * ranks keep their end in ItemAdditionalData once owned.
	 */
	public static class TerminableItem extends Item {
		public int usableDays;
		public long startTime;

		public TerminableItem() {
		}

		public TerminableItem(byte kind, int id) {
			super(kind, id);
		}

		public TerminableItem(byte kind, int id, short num, int usableDays) {
			super(kind, id, num);
			this.usableDays = usableDays;
		}

		public TerminableItem clone() {
			return (TerminableItem)super.clone();
		}

		public void set(TerminableItem src) {
			super.set(src);
			usableDays = src.usableDays;
			startTime = src.startTime;
		}

		public boolean equals(Object o) {
			if(!super.equals(o))return false;
			TerminableItem t = (TerminableItem)o;
			return usableDays == t.usableDays && startTime == t.startTime;
		}

		public boolean isTerminable() {
			return usableDays > 0;
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			super.writeExternal(out);
			StreamTool.writeSignedPackedInt(usableDays, out);
			out.writeLong(startTime);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			super.readExternal(in);
			usableDays = StreamTool.readSignedPackedInt(in);
			startTime = in.readLong();
		}
	}

	/**
	 * Per-quest counters kept by talk scripts.
	 */
	public static class ParamTalkFlags implements Externalizable, Cloneable {
		Inttable t;

		public ParamTalkFlags() {
		}

		public int getValue(int id) {
			return t == null || t.get(id) == null ? 0 : ((Number)t.get(id)).intValue();
		}

		public void setValue(int id, int v) {
			if(t == null)t = new Inttable();
			t.put(id, Integer.valueOf(v));
		}

		void setAll(ParamTalkFlags src) {
			if(src.t == null)return;
			for(Inttable.Iterator i = src.t.iterator(); i.next(); )
				setValue(i.key(), ((Number)i.value()).intValue());
		}

		public ParamTalkFlags clone() {
			try {
				ParamTalkFlags p = (ParamTalkFlags)super.clone();
				if(t != null)p.t = (Inttable)t.clone();
				return p;
			} catch(CloneNotSupportedException e) {
				return null;
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(t);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			t = (Inttable)in.readObject();
		}
	}

	public UserItems() {
	}

	public UserItems clone() {
		try {
			UserItems u = (UserItems)super.clone();
			u.list = new ArrayList(list.size());
			for(int i = 0; i < list.size(); i++)
				u.list.add(((Item)list.get(i)).clone());
			u.params = params.deepClone();
			u.paramflags = paramflags.clone();
			if(userrank != null)u.userrank = (UserRank)RaldelinUtil.deepClone(userrank);
			u.iadata = iadata.clone();
			return u;
		} catch(CloneNotSupportedException e) {
			return null;
		}
	}

	/**
	 * Weapons, ETC items, materials, furniture and event items are counted.
	 */
	public static boolean hasNumber(int kind) {
		switch(kind) {
		case 7: case 10: case 12: case 13: case 15:
			return true;
		}
		return false;
	}

	public static int getMaxItemNum(int kind, int id) {
		return hasNumber(kind) ? MAX_NUM : 1;
	}

	public static UserItems getFullItems() {
		return getFullItems(false);
	}

	/**
	 * Every catalogue item, counted kinds at their cap. Unreleased items only when all is set.
	 */
	public static UserItems getFullItems(boolean all) {
		GameSetting set = GameSetting.getSetting();
		Object[][] lists = {
			set.style, set.head, set.face, set.body, set.deco, set.accs, set.skill, set.weapon,
			set.emo, null, set.etc, null, set.mat, set.furniture, set.myroom, set.eventitem,
			set.voiceset, set.rank.rank
		};
		UserItems ui = new UserItems();
		for(int kind = 0; kind < lists.length; kind++) {
			Object[] l = lists[kind];
			if(l == null)continue;
			for(int id = 0; id < l.length; id++) {
				if(l[id] == null || !(l[id] instanceof AmpedItem))continue;
				if(!all && ((AmpedItem)l[id]).isPrivately())continue;
				ui.list.add(new Item((byte)kind, id, hasNumber(kind) ? MAX_NUM : 0));
			}
		}
		return ui;
	}

	/**
	 * Catalogue rewards (subclasses with their own fields) become plain items; items with days
	 * stay TerminableItems.
	 */
	public static Item[] convertTreasure(Item[] items) {
		if(items == null)return null;
		Item[] r = new Item[items.length];
		for(int i = 0; i < items.length; i++) {
			Item s = items[i];
			if(s == null)continue;
			if(s instanceof TerminableItem && ((TerminableItem)s).usableDays > 0) {
				TerminableItem t = new TerminableItem();
				t.set((TerminableItem)s);
				r[i] = t;
			} else
				r[i] = new Item(s);
		}
		return r;
	}

	public Object getParam(int id) {
		return params.get(id);
	}

	/**
	 * Booleans and numbers are kept boxed; null removes the entry.
	 */
	public void putParam(int id, Object o) {
		if(o == null)params.remove(id);
		else params.put(id, o);
	}

	public int getParamValue(int id) {
		return paramflags.getValue(id);
	}

	public ParamTalkFlags getParamValue() {
		return paramflags;
	}

	void setParamValues(ParamTalkFlags p) {
		if(p != null)paramflags.setAll(p);
	}

	// ---- wallet ----
	public int getGameMoney() {
		return gamemoney;
	}

	public void addGameMoney(int m) {
		gamemoney += m;
	}

	public void setGameMoney(int m) {
		gamemoney = m;
	}

	public int getRealMoney() {
		return realmoney;
	}

	/**
	 * A payment (m &lt; 0) spends the free part first. Returns the new balance.
	 */
	public int addRealMoney(int m) {
		realmoney += m;
		if(m < 0)freerealmoney = Math.max(0, freerealmoney + m);
		if(freerealmoney > realmoney)freerealmoney = Math.max(0, realmoney);
		return realmoney;
	}

	public void setRealMoney(int m) {
		setRealMoney(m, true);
	}

	/**
	 * withfree: m is the whole balance, the free part included (billing and database values);
	 * otherwise m is the bought part and the free part is added on top.
	 */
	public void setRealMoney(int m, boolean withfree) {
		realmoney = withfree ? m : m + freerealmoney;
		if(freerealmoney > realmoney)freerealmoney = Math.max(0, realmoney);
	}

	public int getFreeRealMoney() {
		return freerealmoney;
	}

	/**
	 * Change of the free part since oldfrm, for logs; 0 when no real money moved.
	 */
	public int getDiffFreeRealMoney(int addrm, int oldfrm) {
		if(addrm == 0)return 0;
		return freerealmoney - oldfrm;
	}

	public int getVIPLevel() {
		return viplevel;
	}

	public void setVIPLevel(int lv) {
		viplevel = lv;
	}

	public int getVIPPoint() {
		return vippoint;
	}

	public void setVIPPoint(int p) {
		vippoint = p;
	}

	public void addVIPPoint(int p) {
		vippoint += p;
	}

	/**
	 * Medals earned but not yet given, counted against GameSetting.newmedalrate.
	 */
	public void incNewMedal(int n) {
		newmedal += n;
	}

	/**
	 * Adds score to the medal counter and turns every full newmedalrate into a medal (event item
	 * 1). True when a medal was given.
	 */
	public boolean newMedalCheck(int score) {
		GameSetting set = GameSetting.getSetting();
		if(!set.new_medal || set.disablegetnewmedal || set.newmedalrate <= 0)return false;
		newmedal += score;
		int n = newmedal / set.newmedalrate;
		if(n <= 0)return false;
		n = Math.min(n, getMargin(15, 1));
		if(n <= 0)return false;
		newmedal -= n * set.newmedalrate;
		try {
			addItem(new Item((byte)15, 1, n, 0, System.currentTimeMillis(), 0));
		} catch(AmpedException e) {
			return false;
		}
		return true;
	}

	// ---- adding and removing ----
	public void addItem(Item i) throws AmpedException {
		addItem(i, true, false);
	}

	/**
	 * exclusive: an owned uncounted item is refused with 98 (otherwise it is left as it is).
	 * fit: a counted item over the cap is cut to the cap (otherwise refused with 103).
	 */
	public void addItem(Item i, boolean exclusive, boolean fit) throws AmpedException {
		if(i == null)return;
		if(i.kind == 22) {
			addGameMoney(i.id * Math.max(1, i.num));
			return;
		}
		if(i.kind == 23) {
			addRealMoney(i.id * Math.max(1, i.num));
			return;
		}
		Item own = getItem(i.kind, i.id);
		boolean terminable = i instanceof TerminableItem && ((TerminableItem)i).usableDays > 0;
		if(terminable && i.isRotenTicket()) {
			TerminableItem t = (TerminableItem)i;
			if(own instanceof TerminableItem) {
				TerminableItem o = (TerminableItem)own;
				long now = t.startTime != 0 ? t.startTime : System.currentTimeMillis();
				if(o.startTime + o.usableDays * DAY < now) {
					o.startTime = now;
					o.usableDays = t.usableDays;
				} else
					o.usableDays += t.usableDays;
				return;
			}
			TerminableItem n = t.clone();
			if(n.startTime == 0)n.startTime = System.currentTimeMillis();
			if(n.num <= 0)n.num = 1;
			list.add(n);
			return;
		}
		if(hasNumber(i.kind)) {
			int has = own == null ? 0 : own.num;
			int n = i.num;
			if(has + n > getMaxItemNum(i.kind, i.id)) {
				if(!fit)throw new AmpedException(AmpedException.ERR_SHOP_FULLITEMS);
				n = getMaxItemNum(i.kind, i.id) - has;
			}
			if(n <= 0)return;
			if(own != null)own.num += n;
			else {
				Item c = new Item(i);
				c.num = (short)n;
				list.add(c);
			}
			return;
		}
		if(own != null) {
			if(ItemAdditionalData.isExpireItem(i.kind, i.id) && iadata.hasExpireTime(own)) {
				// A timed item is lengthened by another timed one and made lasting by a lasting one.
				if(terminable)iadata.updateExpireTimeInfo(own, ((TerminableItem)i).usableDays);
				else iadata.removeExpireTimeInfo(own);
				return;
			}
			if(exclusive)throw new AmpedException(AmpedException.ERR_SHOP_ALREAYOWN);
			return;
		}
		if(i.kind == 9 && getKindNum(9) >= getSkinStock())
			throw new AmpedException(AmpedException.ERR_SHOP_FULLITEMS);
		Item c = new Item(i);
		c.num = 0;
		list.add(c);
		if(terminable && ItemAdditionalData.isExpireItem(i.kind, i.id))
			iadata.updateExpireTimeInfo(c, ((TerminableItem)i).usableDays);
	}

	/**
	 * Gives the parts a style comes with (its default head, face, body and decoration) that the
	 * user lacks.
	 */
	public void addStyleDefItems(int style) throws AmpedException {
		StyleData sd = GameSetting.getSetting().getStyle(style);
		if(sd == null)return;
		int[] def = { sd.defhead, sd.defface, sd.defbody, sd.defdeco };
		for(int k = 0; k < def.length; k++) {
			if(def[k] != 0 && !hasItem(k + 1, def[k]))addItem(new Item((byte)(k + 1), def[k]));
		}
	}

	public void addShopItem(ShopData.Item si, int num, boolean present, int[] select, float couponrate) throws AmpedException {
		addShopItem(si, num, present, select, false, couponrate);
	}

	/**
	 * Pays for a shop item (unless it is a present, paid by the sender, or the bonus part of a
	 * pack) from the wallet of its money type, then adds it. An item pack adds its items; a
	 * self-select pack the chosen indexes of its list, or of its bonus list when bonus is set.
	 * Refused with 97 when the money is short, with 99 for a missing pack.
	 */
	public void addShopItem(ShopData.Item si, int num, boolean present, int[] select, boolean bonus, float couponrate) throws AmpedException {
		if(!present && !bonus) {
			int p = si.getPrice(num, couponrate);
			switch(si.getMoneyType()) {
			case 0:
				if(p > gamemoney)throw new AmpedException(AmpedException.ERR_SHOP_LESSMONEY);
				gamemoney -= p;
				break;
			case 1:
				if(p > realmoney)throw new AmpedException(AmpedException.ERR_SHOP_LESSMONEY);
				addRealMoney(-p);
				break;
			default:
				if(p > vippoint)throw new AmpedException(AmpedException.ERR_SHOP_LESSMONEY);
				vippoint -= p;
				break;
			}
		}
		if(si.kind == 21 || si.kind == 26) {
			ShopItemPackData pack = si.kind == 21 ? FluidSetting.getSetting().getItemPack(si.id)
				: FluidSetting.getSetting().getAutoSetItemPack(si.id);
			if(pack == null)throw new AmpedException(AmpedException.ERR_SHOP_NOITEM);
			ShopData.Item[] l = bonus ? ((ShopAutoSetItemPackData)pack).bonusitem : pack.itemlist;
			if(select == null) {
				for(int i = 0; i < l.length; i++)addItem(toItem(l[i], l[i].num, si.kind), false, true);
			} else {
				for(int i = 0; i < select.length; i++)addItem(toItem(l[select[i]], l[select[i]].num, si.kind), false, true);
			}
			return;
		}
		addItem(toItem(si, num == 0 ? si.num : num, 0), false, false);
	}

	private static Item toItem(ShopData.Item si, int num, int gettype) {
		Item i;
		if(si.usableDays > 0)i = new TerminableItem(si.kind, si.id, (short)(hasNumber(si.kind) ? num : 0), si.usableDays);
		else i = new Item(si.kind, si.id, hasNumber(si.kind) ? num : 0);
		i.gettime = System.currentTimeMillis();
		i.price = si.getPrice();
		return i;
	}

	/**
	 * Database load: the item goes in as it was stored.
	 */
	public void addEditItem(Item i) {
		list.add(i);
	}

	/**
	 * Account merge: counted items add up to the cap, other items are taken when missing, tune-up
	 * skills only with overwriteskill.
	 */
	public void mergeItem(Item i, boolean overwriteskill) {
		if(i == null)return;
		Item own = getItem(i.kind, i.id);
		if(own == null) {
			list.add(i.clone());
		} else if(hasNumber(i.kind)) {
			own.num = (short)Math.min(getMaxItemNum(i.kind, i.id), own.num + i.num);
		} else if(overwriteskill && i.kind == 5) {
			own.tuneup = i.tuneup;
		}
	}

	/**
	 * Practice NPCs beaten in a battle get more days: each enemy npc id whose buster is the user.
	 */
	public void addPracticeNpcDay(int[] enemy, int[] buster, int enemynum, int myuid) {
		if(enemy == null || buster == null)return;
		ArrayList l = new ArrayList();
		for(int i = 0; i < enemynum && i < enemy.length && i < buster.length; i++)
			if(buster[i] == myuid)l.add(Integer.valueOf(enemy[i]));
		addPracticeNpcDay(l);
	}

	public void addPracticeNpcDay(ArrayList npcs) {
		if(npcs == null || npcs.isEmpty())return;
		UserPracticeData upd = (UserPracticeData)getParam(12);
		if(upd == null)return;
		PracticeData pd = GameSetting.getSetting().getPractice();
		if(pd == null)return;
		long now = ServerTime.getTime() / 1000;
		for(int i = 0; i < npcs.size(); i++) {
			int npcid = ((Number)npcs.get(i)).intValue();
			if(upd.getNpcidIndex(npcid) < 0 || upd.getNpcUsableTime(npcid) == -1)continue;
			upd.addNpcUsableTime(npcid, pd.getNpcExtendTime(), now, pd.getNpcExtendMaxTime());
		}
	}

	/**
	 * Takes num of a counted item (the item goes when none is left) or the uncounted item. False
	 * when there are not so many.
	 */
	public boolean removeItem(int kind, int id, int num) {
		if(kind == 22) {
			if(gamemoney < id)return false;
			gamemoney -= id;
			return true;
		}
		if(kind == 23) {
			if(realmoney < id)return false;
			addRealMoney(-id);
			return true;
		}
		int idx = itemIndexOf(kind, id);
		if(idx < 0)return false;
		Item own = (Item)list.get(idx);
		if(hasNumber(kind)) {
			if(own.num < num)return false;
			own.num -= num;
			if(own.num <= 0)list.remove(idx);
		} else {
			list.remove(idx);
			iadata.removeInfos(kind, id);
		}
		return true;
	}

	public boolean removeItem(Item i) {
		return removeItem(i.kind, i.id, i.num);
	}

	public void removeItem() {
		list.clear();
	}

	public void removeItemFromList(Item i) {
		if(!list.remove(i)) {
			int idx = itemIndexOf(i.kind, i.id);
			if(idx >= 0)list.remove(idx);
		}
	}

	/**
	 * Takes everything: items, money and their extra data.
	 */
	public void confiscateItems() {
		list.clear();
		gamemoney = 0;
		realmoney = 0;
		freerealmoney = 0;
		iadata.clear();
	}

	/**
	 * Moves the item kind/a to position b among the items of that kind.
	 */
	public boolean swapPlacement(int kind, int a, int b) {
		Item i = getItem(kind, a);
		Item[] l = getList(kind);
		if(i == null || b < 0 || b >= l.length)return false;
		return swapPlacement(i, l[b]);
	}

	public boolean swapPlacement(Item a, Item b) {
		if(a == null || b == null)return false;
		int ia = itemIndexOf(a.kind, a.id), ib = itemIndexOf(b.kind, b.id);
		if(ia < 0 || ib < 0)return false;
		Object t = list.get(ia);
		list.set(ia, list.get(ib));
		list.set(ib, t);
		return true;
	}

	// ---- queries ----
	public Item get(int idx) {
		return (Item)list.get(idx);
	}

	public int size() {
		return list.size();
	}

	public Item[] getItems() {
		return (Item[])list.toArray(new Item[list.size()]);
	}

	public Item getItem(int kind, int id) {
		int idx = itemIndexOf(kind, id);
		return idx < 0 ? null : (Item)list.get(idx);
	}

	public TerminableItem getTerminableItem(int kind, int id) {
		Item i = getItem(kind, id);
		return i instanceof TerminableItem ? (TerminableItem)i : null;
	}

	public Item[] getList(int kind) {
		return getList(new ItemFilter.Kind(kind));
	}

	public Item[] getList(int[] kinds) {
		ArrayList l = new ArrayList();
		for(int i = 0; i < list.size(); i++) {
			Item it = (Item)list.get(i);
			for(int k = 0; k < kinds.length; k++)
				if(it.kind == kinds[k]) {
					l.add(it);
					break;
				}
		}
		return (Item[])l.toArray(new Item[l.size()]);
	}

	public Item[] getList(ItemFilter f) {
		ArrayList l = new ArrayList();
		for(int i = 0; i < list.size(); i++) {
			Item it = (Item)list.get(i);
			if(f.accept(it))l.add(it);
		}
		return (Item[])l.toArray(new Item[l.size()]);
	}

	/**
	 * addnone puts an empty choice (id 0, "none") first.
	 */
	public Item[] getItemList(int kind, boolean addnone) {
		return withNone(getList(kind), kind, addnone);
	}

	/**
	 * As getItemList without expired items.
	 */
	public Item[] getItemListEditable(int kind, boolean addnone) {
		return withNone(getList(new ItemFilter.And(new ItemFilter.Kind(kind), new NotExpired())), kind, addnone);
	}

	public Item[] getEquipableList(UserInfo ui, int kind, boolean addnone) {
		ItemFilter f = new ItemFilter.And(new ItemFilter.Kind(kind), new ItemFilter.Equipable(ui, this));
		return withNone(getList(f), kind, addnone);
	}

	public Item[] getEquipableListEditable(UserInfo ui, int kind, boolean addnone) {
		return getEquipableList(ui, kind, addnone);
	}

	public Item[] getSlotEquipList(UserInfo ui, int kind, boolean addnone) {
		ItemFilter f = new ItemFilter.And(new ItemFilter.Kind(kind),
			new ItemFilter.And(new ItemFilter.SlotEquipable(ui.style), new NotExpired()));
		return withNone(getList(f), kind, addnone);
	}

	class NotExpired extends ItemFilter {
		public boolean accept(Item i) {
			return !isExpired(i);
		}
	}

	private static Item[] withNone(Item[] l, int kind, boolean addnone) {
		if(!addnone)return l;
		Item[] r = new Item[l.length + 1];
		r[0] = new Item((byte)kind, 0);
		System.arraycopy(l, 0, r, 1, l.length);
		return r;
	}

	public boolean hasItem(int kind, int id) {
		return itemIndexOf(kind, id) >= 0;
	}

	public boolean hasItem(int kind, int[] ids) {
		if(ids == null)return false;
		for(int i = 0; i < ids.length; i++)
			if(hasItem(kind, ids[i]))return true;
		return false;
	}

	/**
	 * kind, id pairs; true when one of them is owned.
	 */
	public boolean hasItem(int[] kindAndId) {
		for(int i = 0; i + 1 < kindAndId.length; i += 2)
			if(hasItem(kindAndId[i], kindAndId[i + 1]))return true;
		return false;
	}

	/**
	 * The number owned: the count of a counted item, else 1 or 0.
	 */
	public int hasItems(int kind, int id) {
		Item i = getItem(kind, id);
		if(i == null)return 0;
		return hasNumber(kind) ? i.num : 1;
	}

	public int hasItems(Item i) {
		return hasItems(i.kind, i.id);
	}

	public int hasItems(GachaData.Item i) {
		return hasItems(i.kind, i.id);
	}

	public int itemIndexOf(int kind, int id) {
		for(int i = 0; i < list.size(); i++) {
			Item it = (Item)list.get(i);
			if(it.kind == kind && it.id == id)return i;
		}
		return -1;
	}

	public int getKindNum(int kind) {
		int n = 0;
		for(int i = 0; i < list.size(); i++)
			if(((Item)list.get(i)).kind == kind)n++;
		return n;
	}

	/**
	 * How many more can be taken.
	 */
	public int getMargin(int kind, int id) {
		return Math.max(0, getMaxItemNum(kind, id) - hasItems(kind, id));
	}

	public boolean isGetable(int kind, int id, int num) {
		if(kind == 22 || kind == 23)return true;
		if(hasNumber(kind))return hasItems(kind, id) + num <= getMaxItemNum(kind, id);
		if(kind == 9 && getKindNum(9) >= getSkinStock())return false;
		return !hasItem(kind, id);
	}

	/**
	 * Timed items can always be taken again: their time is added.
	 */
	public boolean isGetable(Item i) {
		if(i instanceof TerminableItem && ((TerminableItem)i).usableDays > 0) {
			if(i.isRotenTicket())return true;
			if(ItemAdditionalData.isExpireItem(i.kind, i.id) && (!hasItem(i.kind, i.id) || iadata.hasExpireTime(i.kind, i.id)))
				return true;
		}
		return isGetable(i.kind, i.id, i.num);
	}

	public boolean isGetable(MaterialData.AlchemyData.Item i) {
		return isGetable((Item)i);
	}

	/**
	 * What can't be taken now may wait in the mail when it is counted with room left, or timed.
	 */
	public boolean isMailGetable(Item i) {
		if(i.hasNumber())return getMargin(i.kind, i.id) > 0;
		return iadata.hasExpireTime(i);
	}

	public boolean isExpired(int kind, int id) {
		return iadata.isExpired(kind, id);
	}

	public boolean isExpired(Item i) {
		return i != null && isExpired(i.kind, i.id);
	}

	/**
	 * [0] items missing from the catalogue or unreleased, [1] accessories carrying an unreleased
	 * tune-up skill.
	 */
	public Item[][] getNonexistentItems() {
		GameSetting set = GameSetting.getSetting();
		ArrayList gone = new ArrayList(), skill = new ArrayList();
		for(int i = 0; i < list.size(); i++) {
			Item it = (Item)list.get(i);
			AmpedItem ai = set.getAmpedItem(it.kind, it.id);
			if(ai == null || ai.isPrivately()) {
				gone.add(it);
				continue;
			}
			if(it.kind == 5) {
				for(int j = 0; j < 3; j++) {
					int sid = it.getTuneUp(j);
					if(sid > 0 && set.isPrivately(6, sid)) {
						skill.add(it);
						break;
					}
				}
			}
		}
		return new Item[][] {
			(Item[])gone.toArray(new Item[gone.size()]),
			(Item[])skill.toArray(new Item[skill.size()])
		};
	}

	/**
	 * Timed items whose end the user has not been told of yet.
	 */
	public Item[] getInformExpiredItemList() {
		iadata.resetNexttimeRequireInformExpired();
		int now = (int)(ServerTime.getTime() / (60 * 1000));
		ArrayList l = new ArrayList();
		for(int i = 0; i < list.size(); i++) {
			Item it = (Item)list.get(i);
			if(iadata.isRequiredInformExpired(it, now))l.add(it);
		}
		return (Item[])l.toArray(new Item[l.size()]);
	}

	/**
	 * Milliseconds until the next check, as the last getInformExpiredItemList found.
	 */
	public long getInformExpiredItem_nexttime() {
		return iadata.getNexttimeRequireInformExpired() * 60L * 1000L;
	}

	/**
	 * Milliseconds left on a timed roten ticket; 0 or less when it ran out or is not owned.
	 */
	public long getRotenTicketRemain(int id, long now) {
		TerminableItem t = getTerminableItem(15, id);
		if(t == null)return 0;
		return t.startTime + t.usableDays * DAY - now;
	}

	// ---- limits ----
	public int getSkinStock() {
		Number n = (Number)getParam(2);
		return SKINSTOCK + (n == null ? 0 : n.intValue());
	}

	public boolean isSkinStockLimit() {
		return getSkinStock() >= SKINSTOCK_MAX;
	}

	public short getPracticeNpc() {
		UserPracticeData upd = (UserPracticeData)getParam(12);
		if(upd != null)return upd.getNpcAppearNum();
		PracticeData pd = GameSetting.getSetting().getPractice();
		return pd == null ? 0 : pd.defnpcnum;
	}

	public boolean isPracticeNpcLimit() {
		PracticeData pd = GameSetting.getSetting().getPractice();
		return pd == null || getPracticeNpc() >= pd.maxnpcnum;
	}

	public int getEquipSlot() {
		Number n = (Number)getParam(19);
		return EQUIPSLOT + (n == null ? 0 : n.intValue());
	}

	public boolean isEquipSlotLimit() {
		return getEquipSlot() >= EQUIPSLOT_MAX;
	}

	public int getMyRoomLv() {
		Number n = (Number)getParam(3);
		return n == null ? 0 : n.intValue();
	}

	/**
	 * Rank challenges in progress; created on demand when create is set.
	 */
	public UserRank getUserRank(boolean create) {
		if(userrank == null && create)userrank = new UserRank();
		return userrank;
	}

	/**
	 * Challenge ranks the user may try: released, not owned yet.
	 */
	public RankData.Rank[] getChallengeableRank() {
		GameSetting set = GameSetting.getSetting();
		ArrayList l = new ArrayList();
		RankData.Rank[] r = set.rank.rank;
		for(int i = 0; r != null && i < r.length; i++) {
			if(r[i] == null || !r[i].isKind(RankData.RankGroup.KIND_CHALLENGE) || hasItem(17, i))continue;
			if(set.version >= 0 && r[i].isPrivately())continue;
			l.add(r[i]);
		}
		return (RankData.Rank[])l.toArray(new RankData.Rank[l.size()]);
	}

	/**
	 * A special rank can be worn when owned and not expired; GMs wear any.
	 */
	public boolean isEquipableRank(int rank, boolean gm) {
		if(gm)return true;
		return hasItem(17, rank) && !isExpired(17, rank);
	}

	public boolean isValidSkill(short accs, short s0, short s1, short s2, short s3) {
		Item i = getItem(5, accs);
		return i != null && i.isValid(s1, s2, s3) && i.getPotentialSkill() == s0;
	}

	/**
	 * Shop coupons are event items 91-99; the first argument of each is its percent off.
	 */
	public boolean hasShopCoupon() {
		for(int id = 91; id <= 99; id++)
			if(hasShopCoupon(id))return true;
		return false;
	}

	public boolean hasShopCoupon(int id) {
		return id >= 91 && id <= 99 && hasItems(15, id) > 0;
	}

	public ItemAdditionalData getItemAdditionalData() {
		return iadata;
	}

	public void setItemAdditionalData(ItemAdditionalData d) {
		iadata = d == null ? new ItemAdditionalData() : d;
	}

	public ItemAdditionalData.Info getInfoGuildbattleSeason(Item i) {
		return iadata.getInfo(i.kind, i.id, ItemAdditionalData.Info.TYPE_GUILDBATTLE_SEASON, 0);
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(1);
		StreamTool.writePackedInt(list.size(), out);
		for(int i = 0; i < list.size(); i++)out.writeObject(list.get(i));
		StreamTool.writeSignedPackedInt(gamemoney, out);
		StreamTool.writeSignedPackedInt(realmoney, out);
		StreamTool.writeSignedPackedInt(freerealmoney, out);
		StreamTool.writeSignedPackedInt(vippoint, out);
		StreamTool.writeSignedPackedInt(viplevel, out);
		StreamTool.writeSignedPackedInt(newmedal, out);
		out.writeObject(params);
		out.writeObject(paramflags);
		out.writeObject(userrank);
		out.writeObject(iadata);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		in.readByte();
		int n = StreamTool.readPackedInt(in);
		list = new ArrayList(n);
		for(int i = 0; i < n; i++)list.add(in.readObject());
		gamemoney = StreamTool.readSignedPackedInt(in);
		realmoney = StreamTool.readSignedPackedInt(in);
		freerealmoney = StreamTool.readSignedPackedInt(in);
		vippoint = StreamTool.readSignedPackedInt(in);
		viplevel = StreamTool.readSignedPackedInt(in);
		newmedal = StreamTool.readSignedPackedInt(in);
		params = (Inttable)in.readObject();
		if(params == null)params = new Inttable();
		paramflags = (ParamTalkFlags)in.readObject();
		if(paramflags == null)paramflags = new ParamTalkFlags();
		userrank = (UserRank)in.readObject();
		iadata = (ItemAdditionalData)in.readObject();
		if(iadata == null)iadata = new ItemAdditionalData();
	}
}
