package ga2.data;

import ga2.data.net.AmpedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;

/**
 * Items, money and parameters a user owns.
 */
public class UserItems
		implements Externalizable, Cloneable
{
	public static String	kindname[];

	public Inttable	params;

	public static class Item
			implements Externalizable, Cloneable
	{
		public byte		kind;
		public int		id;
		public short	num;
		public byte		gettype;
		public long		gettime;
		public int		price;
		public long		tuneup;
		public String	makername;

		public Item() {
		}

		public Item(byte kind, int id) {
			throw new UnsupportedOperationException("not written yet");
		}
		public Item(byte kind, int id, int num) {
			throw new UnsupportedOperationException("not written yet");
		}
		public Item(byte kind, int id, int num, int gettype, long gettime, int price) {
			throw new UnsupportedOperationException("not written yet");
		}
		public Item(Item src) {
			throw new UnsupportedOperationException("not written yet");
		}

		public Item clone() {
			throw new UnsupportedOperationException("not written yet");
		}
		public void set(Item src) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean equals(Object o) {
			throw new UnsupportedOperationException("not written yet");
		}
		public int hashCode() {
			throw new UnsupportedOperationException("not written yet");
		}
		public int checksum() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean contain(Item[] list) {
			throw new UnsupportedOperationException("not written yet");
		}
		public AmpedItem getAmpedItem() {
			throw new UnsupportedOperationException("not written yet");
		}
		public String getName() {
			throw new UnsupportedOperationException("not written yet");
		}
		public short getPotentialSkill() {
			throw new UnsupportedOperationException("not written yet");
		}
		public byte getPotentialSkillPow() {
			throw new UnsupportedOperationException("not written yet");
		}
		public void setPotential(int skill, int pow) {
			throw new UnsupportedOperationException("not written yet");
		}
		public int getTuneLevel() {
			throw new UnsupportedOperationException("not written yet");
		}
		public short getTuneUp(int slot) {
			throw new UnsupportedOperationException("not written yet");
		}
		public void setTuneUp(int slot, int v) {
			throw new UnsupportedOperationException("not written yet");
		}
		public long getAllTuneUp() {
			throw new UnsupportedOperationException("not written yet");
		}
		public void setAllTuneUp(long v) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean hasNumber() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean hasPrice() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isMoney() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isTerminable() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isRotenTicket() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isLuckyCoin() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isAccessoryCore() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isBoostTicket() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isDropItemBoostTicket() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isEventItemBoostTicket() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isDungeonMaterial() {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isValid(short a, short b, short c) {
			throw new UnsupportedOperationException("not written yet");
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException("not written yet");
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class TerminableItem
			extends Item
	{
		public int		usableDays;
		public long		startTime;

		public TerminableItem() {
		}

		public TerminableItem(byte kind, int id) {
			throw new UnsupportedOperationException("not written yet");
		}
		public TerminableItem(byte kind, int id, short num, int usableDays) {
			throw new UnsupportedOperationException("not written yet");
		}

		public TerminableItem clone() {
			throw new UnsupportedOperationException("not written yet");
		}
		public void set(TerminableItem src) {
			throw new UnsupportedOperationException("not written yet");
		}
		public boolean isTerminable() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException("not written yet");
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public static class ParamTalkFlags
			implements Externalizable, Cloneable
	{
		public ParamTalkFlags() {
		}

		public int getValue(int id) {
			throw new UnsupportedOperationException("not written yet");
		}
		public void setValue(int id, int v) {
			throw new UnsupportedOperationException("not written yet");
		}
		public ParamTalkFlags clone() {
			throw new UnsupportedOperationException("not written yet");
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			throw new UnsupportedOperationException("not written yet");
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			throw new UnsupportedOperationException("not written yet");
		}
	}

	public UserItems() {
	}

	public UserItems clone() {
		throw new UnsupportedOperationException("not written yet");
	}

	public static boolean hasNumber(int kind) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static int getMaxItemNum(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static UserItems getFullItems() {
		throw new UnsupportedOperationException("not written yet");
	}
	public static UserItems getFullItems(boolean all) {
		throw new UnsupportedOperationException("not written yet");
	}
	public static Item[] convertTreasure(Item[] items) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Object getParam(int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void putParam(int id, Object o) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getParamValue(int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public ParamTalkFlags getParamValue() {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getGameMoney() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addGameMoney(int m) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setGameMoney(int m) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getRealMoney() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int addRealMoney(int m) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setRealMoney(int m) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setRealMoney(int m, boolean free) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getFreeRealMoney() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getDiffFreeRealMoney(int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getVIPLevel() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setVIPLevel(int lv) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getVIPPoint() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setVIPPoint(int p) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addVIPPoint(int p) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void incNewMedal(int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean newMedalCheck(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void addItem(Item i) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addItem(Item i, boolean a, boolean b) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addStyleDefItems(int style) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addShopItem(ShopData.Item si, int num, boolean a, int[] b, float c) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addShopItem(ShopData.Item si, int num, boolean a, int[] b, boolean d, float c) throws AmpedException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addEditItem(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void mergeItem(Item i, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addPracticeNpcDay(int[] a, int[] b, int c, int d) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void addPracticeNpcDay(ArrayList list) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean removeItem(int kind, int id, int num) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean removeItem(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void removeItem() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void removeItemFromList(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public void confiscateItems() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean swapPlacement(int kind, int a, int b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean swapPlacement(Item a, Item b) {
		throw new UnsupportedOperationException("not written yet");
	}

	public Item get(int idx) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int size() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getItems() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item getItem(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public TerminableItem getTerminableItem(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getList(int kind) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getList(int[] kinds) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getList(ItemFilter f) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getItemList(int kind, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getItemListEditable(int kind, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getEquipableList(UserInfo ui, int kind, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getEquipableListEditable(UserInfo ui, int kind, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getSlotEquipList(UserInfo ui, int kind, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean hasItem(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean hasItem(int kind, int[] ids) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean hasItem(int[] kindAndId) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int hasItems(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int hasItems(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int hasItems(GachaData.Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int itemIndexOf(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getKindNum(int kind) {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getMargin(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isGetable(int kind, int id, int num) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isGetable(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isGetable(MaterialData.AlchemyData.Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isMailGetable(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isExpired(int kind, int id) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isExpired(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[][] getNonexistentItems() {
		throw new UnsupportedOperationException("not written yet");
	}
	public Item[] getInformExpiredItemList() {
		throw new UnsupportedOperationException("not written yet");
	}
	public long getInformExpiredItem_nexttime() {
		throw new UnsupportedOperationException("not written yet");
	}
	public long getRotenTicketRemain(int id, long now) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getSkinStock() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isSkinStockLimit() {
		throw new UnsupportedOperationException("not written yet");
	}
	public short getPracticeNpc() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isPracticeNpcLimit() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getEquipSlot() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isEquipSlotLimit() {
		throw new UnsupportedOperationException("not written yet");
	}
	public int getMyRoomLv() {
		throw new UnsupportedOperationException("not written yet");
	}
	public UserRank getUserRank(boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public RankData.Rank[] getChallengeableRank() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isEquipableRank(int rank, boolean b) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean isValidSkill(short a, short b, short c, short d, short e) {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean hasShopCoupon() {
		throw new UnsupportedOperationException("not written yet");
	}
	public boolean hasShopCoupon(int id) {
		throw new UnsupportedOperationException("not written yet");
	}

	public ItemAdditionalData getItemAdditionalData() {
		throw new UnsupportedOperationException("not written yet");
	}
	public void setItemAdditionalData(ItemAdditionalData d) {
		throw new UnsupportedOperationException("not written yet");
	}
	public ItemAdditionalData.Info getInfoGuildbattleSeason(Item i) {
		throw new UnsupportedOperationException("not written yet");
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("not written yet");
	}
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("not written yet");
	}
}
