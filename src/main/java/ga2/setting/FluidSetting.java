/*
 * Holds the shop, gacha, gacha present and roten shop settings that can be reloaded while running,
 * and moves changes between server and client as masked diffs. A setting is loaded from a .kxr
 * package or a text config and finished, and a copy is kept as set_initial. reloadSetting compares
 * a newly read file with that copy, stores per-section diff objects and update stamps on the new
 * object, and merges the section bits into diffmask. A client sends the stamps built by
 * getDiffMask. The server answers through getDiff with a masked clone whose writeExternal emits
 * only the flagged sections, and the client's setDiff replays each diff onto a copy of its own
 * set_initial.
 */
package ga2.setting;

import ga2.client.GetAmped2;
import ga2.data.AmpedExternalizer;
import ga2.data.BingoData;
import ga2.data.GachaData;
import ga2.data.GachaPresentData;
import ga2.data.GlobalShopData;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.net.AmpedException;
import ga2.laf.amped2.AmpedDialog;
import ga2.stage.ui.LoungeStagePanel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Array;
import java.util.ArrayList;

import raldelin.io.Externalizer;
import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.io.KxrFile;
import raldelin.net.Terminal;
import raldelin.tool.scp.CompileError;
import raldelin.tool.scp.ObjectReader;
import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

/**
 * アセット設定.<br>
 * ゲームサーバの設定ファイルの内容です.
 * @see raldelin.tool.scp
 */
public class FluidSetting implements Externalizable, Cloneable {

	/**
	 * The live setting returned by getSetting; reloadSetting replaces it and setDiff changes it in
	 * place.
	 */
	private static FluidSetting set;	// 設定
	/**
	 * Copy taken by initSetting right after loading. reloadSetting diffs against it and setDiff
	 * restores sections from it, so it must be set before either runs.
	 */
	private static FluidSetting set_initial;	// 設定 初期読み込み時

	public String language;

	/**
	 * One edit of an array: with item null it removes the entry at index, otherwise it puts item
	 * at index. The marge methods below apply lists of these in order.
	 */
	public static class Diff implements Externalizable, Cloneable {
		public int index;
		public Object item;

		public Diff() {}
		public Diff(int _index) {
			this.index = _index;
		}
		public Diff(int _index, Object _item) {
			this(_index);
			this.item = _item;
		}

		/**
		 * Deep-clones item so the copy's payload is separate from the original; any failure yields
		 * null.
		 */
		public Diff clone() {
			try {
				Diff o = (Diff)super.clone();
				o.item = RaldelinUtil.deepClone(this.item);
				return o;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * Format is an int index followed by the item object; readExternal reads them in the same
		 * order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeInt(this.index);
			out.writeObject(this.item);
		}

		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
			this.index = in.readInt();
			this.item = in.readObject();
		}
	}

	/**
	 * Stays -1 unless readKxr finds a version entry in the package.
	 */
	public int version = -1;
	/**
	 * Bit set of sections, indexed by the MASK_ numbers below. writeExternal and readExternal
	 * handle only flagged sections, and on a client setDiff sets the full-section bit of each
	 * section it has replaced.
	 */
	public int diffmask;

	/**
	 * MASK_ values are bit numbers, not masks, so pass them through flag() before testing or
	 * combining. A full-section bit (20 to 24) means the data itself is carried; a _DIFF bit (27
	 * to 30) means an update stamp plus a diff object.
	 */
	public static int MASK_FLAGS = 0;
	public static int MASK_ROTEN_SHOP = 20;
	public static int MASK_GLOBAL_SHOP = 21;
	public static int MASK_GACHA = 22;
	public static int MASK_SHOP = 23;
	public static int MASK_GACHA_PRESENT = 24;
	public static int MASK_ROTEN_SHOP_DIFF = 27;
	public static int MASK_GLOBAL_SHOP_DIFF = 28;
	public static int MASK_GACHA_DIFF = 29;
	public static int MASK_SHOP_DIFF = 30;

	/**
	 * Equals flag(0) = 1, asking for the boolean flags only.
	 */
	public static int MASK_GET_DIFF_BASIC = flag(MASK_FLAGS);
	/**
	 * Equals flag(30) | flag(29) = 0x60000000; given to getDiffMask it produces {mask,
	 * updateTime_shop, updateTime_gacha}.
	 */
	public static int MASK_GET_DIFF_SHOP =
		flag(MASK_SHOP_DIFF) |
		flag(MASK_GACHA_DIFF);

	// flags
	public boolean dailyquest_enable;	// デイリー
	public boolean rotenenabled;	// 露店機能
	public boolean presentenabled;


	// shop
	public ShopData shop;
	public ShopData shoptutorial;
	public ShopData presentshop;
	public ShopItemPackData[] itempack;
	public ShopAutoSetItemPackData[] autoitempack;
	/**
	 * Stamp set when reloadSetting finds a shop diff; getDiff(Object) compares it with the
	 * client's copy to skip an up-to-date section.
	 */
	public int updateTime_shop;	// マイナーverUp連番
	/**
	 * Shop changes against set_initial computed by getDiff(FluidSetting); null when nothing
	 * differs.
	 */
	public ShopDiff shop_diff;

	// gacha
	public GachaData[] gacha;
	public int updateTime_gacha;	// マイナーverUp連番
	/**
	 * gacha_present_diff travels together with this object under MASK_GACHA_DIFF.
	 */
	public GachaDiff gacha_diff;

	// gacha_present
	public GachaPresentData[] gacha_present;
	public int updateTime_gacha_present;
	public GachaPresentData.GachaPresentDiff gacha_present_diff;

	/**
	 * Divides the millisecond time by 60000 to get whole minutes and subtracts a fixed offset, so
	 * the stamp changes at most once per minute; for example 120000 ms gives 2 - 15768000.
	 */
	public static int getUpdateTime(long time) {
		return (int)(time / 60000 - 15768000);
	}
	public static int getUpdateTime() {
		return getUpdateTime(ServerTime.getTime());
	}

	// roten shop
	public int rotenmaxprice = 99999;
	public byte rotenrank;
	public byte rotenmaxcust;
	public short rotentax;
	public short rotenmaxregister;
	public ShopData rotenshop;
	public int updateTime_rotenshop;	// マイナーverUp連番
	/**
	 * Null when no roten field or list differs from set_initial.
	 */
	public RotenShopDiff rotenshop_diff;

	public BingoData[] bingo;
	public GachaDiff bingo_diff;
	public GlobalShopData globalshop;

	/**
	 * ショップアイテムパックデータ取得.
	 * @param id アイテムパックID
	 * @return アイテムパックデータ
	 */
	public ShopItemPackData getItemPack(int id) {
		// Returns null for a negative id, a missing array or an id past the end, so callers need
		// not range-check.
		return id < 0 ? null :
			itempack != null && id < itempack.length ? itempack[id] : null;
	}

	/**
	 * 自動設定アイテムパック取得.
	 * @param id 自動設定アイテムパックID
	 * @return 自動設定アイテムパック
	 */
	public ShopAutoSetItemPackData getAutoSetItemPack(int id) {
		// Same bounds rule as getItemPack.
		return id < 0 ? null :
			autoitempack != null && id < autoitempack.length ? autoitempack[id] : null;
	}

	/**
	 * super.clone copies every field shallowly; the shops and the pack and gacha arrays are then
	 * cloned, while the diff objects, bingo and globalshop stay shared with the original. On
	 * failure it prints the trace and returns null.
	 */
	public FluidSetting clone() {
		try {
			FluidSetting fs = (FluidSetting)super.clone();
			if(shop != null)fs.shop = shop.clone();
			if(shoptutorial != null)fs.shoptutorial = shoptutorial.clone();
			if(presentshop != null)fs.presentshop = presentshop.clone();
			if(itempack!= null)fs.itempack = (ShopItemPackData[])RaldelinUtil.cloneArray(itempack);
			if(autoitempack != null)fs.autoitempack = (ShopAutoSetItemPackData[])RaldelinUtil.cloneArray(autoitempack);
			
			if(gacha != null)fs.gacha = (GachaData[])RaldelinUtil.cloneArray(gacha);
			if(gacha_present != null)fs.gacha_present = (GachaPresentData[])RaldelinUtil.cloneArray(gacha_present);

			if(rotenshop != null)fs.rotenshop = rotenshop.clone();
			return fs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Maps a bit number to its mask, e.g. flag(29) = 0x20000000.
	 */
	public static int flag(int no) {
		return 1 << no;
	}

	/**
	 * Returns the mask only when f is true, which lets comparisons OR their result straight into a
	 * mask.
	 */
	static int flag(int no, boolean f) {
		if(!f)return 0;
		return flag(no);
	}

	protected static boolean f(int flags, int no) {
		if((flags & flag(no)) != 0)return true;
		return false;
	}

	/**
	 * Builds the request a client sends: the mask first, then one stamp for each requested _DIFF
	 * section in the fixed order shop, gacha, roten. getDiff(Object) reads them in that same
	 * order. For example, a mask with bits 29 and 30 gives {mask, updateTime_shop,
	 * updateTime_gacha}.
	 */
	public Object[] getDiffMask(int mask) {
		Object[] params = { Integer.valueOf(mask) };
		if(f(mask,MASK_SHOP_DIFF))
			params = (Object[])RaldelinUtil.addArray(params, Integer.valueOf(updateTime_shop));

		if(f(mask,MASK_GACHA_DIFF))
			params = (Object[])RaldelinUtil.addArray(params, Integer.valueOf(updateTime_gacha));

		if(f(mask,MASK_ROTEN_SHOP_DIFF))
			params = (Object[])RaldelinUtil.addArray(params, Integer.valueOf(updateTime_rotenshop));

		return params;
	}

	/**
	 * Applies a diff received from the server to this live setting, section by section as
	 * src.diffmask selects. Each diff was computed against the initial copy. So when this setting
	 * has already replaced a section (its full bit in diffmask), that section is first restored
	 * from set_initial, then merged, and the full bit is set.
	 */
	public void setDiff(FluidSetting src) {
		System.out.println("setDiff:" + Integer.toString(src.diffmask,16) + ", dest.diffmask:" + Integer.toString(diffmask,16));
		System.out.println("updateTime_shop:" + src.updateTime_shop);
		System.out.println("shop:" + src.shop);
		System.out.println("shop_diff:" + src.shop_diff);
		if(src.shop_diff != null) {
			System.out.println("itemdiff:" + src.shop_diff.itemdiff);
			System.out.println("happysetdiff:" + src.shop_diff.happysetdiff);
			System.out.println("itemdiff_tutorial:" + src.shop_diff.itemdiff_tutorial);
			System.out.println("happysetdiff_tutorial:" + src.shop_diff.happysetdiff_tutorial);
			System.out.println("itemdiff_present:" + src.shop_diff.itemdiff_present);
			System.out.println("happysetdiff_present:" + src.shop_diff.happysetdiff_present);
			System.out.println("itempackdiff:" + src.shop_diff.itempackdiff);
			System.out.println("autoitempackdiff:" + src.shop_diff.autoitempackdiff);
		}
		System.out.println("updateTime_gacha:" + src.updateTime_gacha);
		System.out.println("gacha:" + src.gacha);
		System.out.println("gacha_diff:" + src.gacha_diff);
		System.out.println("updateTime_gacha_present:" + src.updateTime_gacha_present);
		System.out.println("gacha_present:" + src.gacha_present);
		System.out.println("gacha_present_diff:" + src.gacha_present_diff);
		System.out.println("updateTime_rotenshop:" + src.updateTime_rotenshop);
		System.out.println("rotenshop:" + src.rotenshop);
		System.out.println("rotenshop_diff:" + src.rotenshop_diff);

		// diff comes from the incoming object, while this.diffmask records what has already been
		// replaced locally.
		int diff = src.diffmask;
		if(f(diff,MASK_FLAGS)) {

			dailyquest_enable = src.dailyquest_enable;
			// The stall UI is closed only when the switch actually changes value.
			if(rotenenabled != src.rotenenabled) {
				rotenenabled = src.rotenenabled;

				closeRoten();
			}
			presentenabled = src.presentenabled;

			diffmask |= flag(MASK_FLAGS);
		}
		if(f(diff,MASK_SHOP_DIFF)) {
			System.out.println("setDiff updateTime_shop:" + updateTime_shop + ", src.updateTime_shop:" + src.updateTime_shop);
			updateTime_shop = src.updateTime_shop;
			shop_diff = src.shop_diff;
			// Restores the shop baseline, because shop_diff expects the initial arrays.
			if(f(diffmask,MASK_SHOP)) {
				System.out.println("setDiff clone");
				shop = set_initial.shop.clone();
				System.out.println("set_initial.shop:" + set_initial.shop);
				System.out.println("shop:" + shop);
				shoptutorial = set_initial.shoptutorial.clone();
				presentshop = set_initial.presentshop.clone();
				itempack = (ShopItemPackData[])RaldelinUtil.cloneArray(set_initial.itempack);
				autoitempack = (ShopAutoSetItemPackData[])RaldelinUtil.cloneArray(set_initial.autoitempack);
			}
			// Marking MASK_SHOP makes the next shop diff start again from set_initial.
			if(shop_diff != null) {
				shop_diff.marge(this);
				diffmask |= flag(MASK_SHOP);
			}
		}
		if(f(diff,MASK_GACHA_DIFF)) {
			updateTime_gacha = src.updateTime_gacha;
			gacha_diff = src.gacha_diff;
			// Same restore rule as the shop section, applied to the gacha machines.
			if(f(diffmask,MASK_GACHA)) {
				gacha = (GachaData[])set_initial.gacha.clone();
				gacha = (GachaData[])RaldelinUtil.cloneArray(set_initial.gacha);
			}
			// The gacha present list shares this section with the machines, so it is restored here
			// too.
			if(f(diffmask,MASK_GACHA_PRESENT)) {
				gacha_present = (GachaPresentData[])RaldelinUtil.cloneArray(set_initial.gacha_present);
			}
			System.out.println("befor gacha:" + gacha);
			if(gacha_diff != null) {
				gacha_diff.marge(this);
				diffmask |= flag(MASK_GACHA);
			}

			// Cache中のデータをクリアさせて新しいものを取得させる
			ClientSetting.getSetting().map.put(Integer.valueOf(53), null);

			System.out.println("after gacha:" + gacha);
			// The gacha present diff arrives inside the MASK_GACHA_DIFF section, so it is taken
			// from src here.
			gacha_present_diff = src.gacha_present_diff;
			System.out.println("befor gacha_present:" + gacha_present);
			if(gacha_present_diff != null) {
				gacha_present_diff.marge(this);
				diffmask |= flag(MASK_GACHA_PRESENT);
			}
			System.out.println("after gacha_present:" + gacha_present);
		}
		if(f(diff,MASK_ROTEN_SHOP_DIFF)) {
			System.out.println("setDiff updateTime_rotenshop:" + updateTime_rotenshop + ", src.updateTime_rotenshop:" + src.updateTime_rotenshop);
			updateTime_rotenshop = src.updateTime_rotenshop;
			rotenshop_diff = src.rotenshop_diff;
			// The scalar limits and the stall shop are reset together, because RotenShopDiff
			// carries only the parts that differ from the initial values.
			if(f(diffmask,MASK_ROTEN_SHOP)) {
				rotenmaxprice = set_initial.rotenmaxprice;
				rotenrank = set_initial.rotenrank;
				rotenmaxcust = set_initial.rotenmaxcust;
				rotentax = set_initial.rotentax;
				rotenmaxregister = set_initial.rotenmaxregister;
				rotenshop = set_initial.rotenshop.clone();
			}
			if(rotenshop_diff != null) {
				rotenshop_diff.marge(this);
				diffmask |= flag(MASK_ROTEN_SHOP);

				// After a stall change, any open stall panel is closed. The shop diff is then
				// fetched synchronously through margeDiff, which re-enters setDiff with a shop
				// section.
				closeRoten();
				margeDiff(MASK_SHOP_DIFF);
			}
		}
	}

	/**
	 * Does nothing unless a stage connector exists and its panel is a LoungeStagePanel. If that
	 * lounge has an open rsp, it shows an update error dialog and closes it. In every lounge case
	 * it refreshes the stall menu.
	 */
	private void closeRoten() {
		if(GetAmped2.getAmped2().getStageConnector() == null)return;
		if(GetAmped2.getAmped2().getStageConnector().getStagePanel() instanceof LoungeStagePanel) {
			LoungeStagePanel lounge = (LoungeStagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel();
			if(lounge.rsp != null) {
				AmpedDialog.showErrorDialog("update", new AmpedException(105),
						lounge.rsp.getKWTManager());
				lounge.rsp.close();
			}
			lounge.setRotenMenue();
		}
	}

	/**
	 * Layout is an int diffmask, then each flagged section in the fixed order flags, shop, shop
	 * diff, gacha, gacha present, gacha diff, roten, roten diff. readExternal must read in exactly
	 * this order, so a new section needs matching changes in both methods.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeInt(diffmask);

		if(f(diffmask,MASK_FLAGS)) {
			// The three booleans are packed into bits 29, 30 and 31 of one int; with only
			// presentenabled true, 0x80000000 is written.
			int flags = 0;
			flags |= flag(29, dailyquest_enable);
			flags |= flag(30, rotenenabled);
			flags |= flag(31, presentenabled);
			out.writeInt(flags);
		}

		if(f(diffmask,MASK_SHOP)) {
			out.writeObject(shop);
			out.writeObject(shoptutorial);
			out.writeObject(presentshop);
			out.writeObject(itempack);
			out.writeObject(autoitempack);
		}
		if(f(diffmask,MASK_SHOP_DIFF)) {
			out.writeInt(updateTime_shop);
			out.writeObject(shop_diff);
		}

		if(f(diffmask,MASK_GACHA)) {
			out.writeObject(gacha);
		}
		if(f(diffmask,MASK_GACHA_PRESENT)) {
			out.writeObject(gacha_present);
		}
		// gacha_present_diff is written under the gacha diff bit, not under a bit of its own.
		if(f(diffmask,MASK_GACHA_DIFF)) {
			out.writeInt(updateTime_gacha);
			out.writeObject(gacha_diff);
			out.writeObject(gacha_present_diff);
		}

		if(f(diffmask,MASK_ROTEN_SHOP)) {
			// The two byte fields and two short fields are written at the width of their declared
			// types.
			out.writeInt(rotenmaxprice);
			out.writeByte(rotenrank);
			out.writeByte(rotenmaxcust);
			out.writeShort(rotentax);
			out.writeShort(rotenmaxregister);
			out.writeObject(rotenshop);
		}
		if(f(diffmask,MASK_ROTEN_SHOP_DIFF)) {
			out.writeInt(updateTime_rotenshop);
			out.writeObject(rotenshop_diff);
		}
	}

	/**
	 * Mirrors writeExternal step by step; fields of sections whose bit is clear keep their
	 * constructed values.
	 */
	public void readExternal(ObjectInput in)
	throws IOException, ClassNotFoundException {
		diffmask = in.readInt();

		if(f(diffmask,MASK_FLAGS)) {
			int flags = in.readInt();
			// Unpacks the same bit positions that writeExternal packed.
			dailyquest_enable = f(flags,29);
			rotenenabled = f(flags,30);
			presentenabled = f(flags,31);
		}

		if(f(diffmask,MASK_SHOP)) {
			shop = (ShopData)in.readObject();
			shoptutorial = (ShopData)in.readObject();
			presentshop = (ShopData)in.readObject();
			itempack = (ShopItemPackData[])in.readObject();
			autoitempack = (ShopAutoSetItemPackData[])in.readObject();
		}
		if(f(diffmask,MASK_SHOP_DIFF)) {
			updateTime_shop = in.readInt();
			shop_diff = (ShopDiff)in.readObject();
		}

		if(f(diffmask,MASK_GACHA)) {
			gacha = (GachaData[])in.readObject();
		}
		if(f(diffmask,MASK_GACHA_PRESENT)) {
			gacha_present = (GachaPresentData[])in.readObject();
		}
		if(f(diffmask,MASK_GACHA_DIFF)) {
			updateTime_gacha = in.readInt();
			gacha_diff = (GachaDiff)in.readObject();

			gacha_present_diff = (GachaPresentData.GachaPresentDiff)in.readObject();
		}

		if(f(diffmask,MASK_ROTEN_SHOP)) {
			rotenmaxprice = in.readInt();
			rotenrank = in.readByte();
			rotenmaxcust = in.readByte();
			rotentax = in.readShort();
			rotenmaxregister = in.readShort();
			rotenshop = (ShopData)in.readObject();
		}
		if(f(diffmask,MASK_ROTEN_SHOP_DIFF)) {
			updateTime_rotenshop = in.readInt();
			rotenshop_diff = (RotenShopDiff)in.readObject();
		}
	}

	/**
	 * Callback for an asynchronous diff reply. t holds the clock at construction, so the log shows
	 * the time until the merge finishes. Replies that are not a FluidSetting are only logged.
	 */
	public static class FluidSetting_DiffHandler implements Terminal.OnewayHandler {
		int t = 0;
		public FluidSetting_DiffHandler() {
			t = Clock.time();
		}
		public void handleOnewayReturn(int cmd, Object o) {
			System.out.println("FluidSetting_DiffHandler !!!!!!!!!!!!!!!" + o);
			if(o instanceof FluidSetting) {
				FluidSetting fs_diff = (FluidSetting)o;
				FluidSetting.getSetting().setDiff(fs_diff);
				System.out.println("diff:" + Integer.toString(fs_diff.diffmask,16));
			}
			System.out.println("FluidSetting setDiff time : " + (Clock.time() - t));
		}
	}

	/**
	 * Synchronous counterpart of the handler: asks GetAmped2 for the sections in flag(mask) and
	 * passes a FluidSetting reply to setDiff on the live setting. Returns at once when fluid
	 * settings are disabled in GameSetting.
	 */
	public static void margeDiff(int mask) {
		if(!GameSetting.getSetting().fluidsetting_enabled)return;

		GetAmped2 amped2 = GetAmped2.getAmped2();
		Object o = amped2.getDiff_FluidSetting(flag(mask));
		System.out.println("margeDiff:" + o);
		if(o instanceof FluidSetting) {
			FluidSetting fs_diff = (FluidSetting)o;
			FluidSetting.getSetting().setDiff(fs_diff);
		}
	}

	/**
	 * 設定取得.<br>
	 * @return FluidSetting
	 */
	public static FluidSetting getSetting() {
		return set;
	}

	/**
	 * 初期設定取得.<br>
	 * @return FluidSetting
	 */
	public static FluidSetting getSetting_initial() {
		return set_initial;
	}

	/**
	 * Loads and finishes the setting, clears diffmask so no section counts as changed, and stores
	 * a clone as set_initial. Any failure ends the process with status 1. CompileError has its own
	 * catch clause after Exception, so it cannot be an Exception subtype.
	 */
	public static void initSetting(File f) {
		try {
			initSettingForMakePkg(f);
			set.diffmask = 0;
			set_initial = set.clone();
			System.out.println("initSetting set_inital:" + set_initial);
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("FluidSetting reading failed...");
			System.exit(1);
		} catch(CompileError ce) {
			ce.printStackTrace();
			System.err.println("FluidSetting reading failed..." + ce.getErrorMessage());
			System.exit(1);
		}
	}
	/**
	 * Used by reloadSetting when its argument is null.
	 */
	public static String defaultFileName = "bin/fs_change.kxr";
	/**
	 * Reads a replacement setting and diffs it against set_initial, not against the current set.
	 * It ORs in the bits of the previous set so earlier changes stay flagged, then installs the
	 * result as set. Returns 0 on success or when disabled, 1 for a missing file or IOException, 2
	 * for CompileError and 3 for any other exception. On every failure path set is left as it was.
	 */
	public static int reloadSetting(Object arg) {
		if(!GameSetting.getSetting().fluidsetting_enabled)return 0;

		String file = arg != null ? (String)arg : defaultFileName;
		System.out.println("reloadSetting:" + file);
		File f = new File(file);
		if(!f.exists()) {
			System.out.println("File not Found:" + f.getPath());
			return 1;
		}

		try {
			FluidSetting set_t = initSettingForMakePkg_(f);
			// Besides returning the section bits, getDiff stores the diff objects and stamps on
			// set_t; these are what clients later receive.
			int diff = set_t.getDiff(set_initial);
			set_t.diffmask = diff;
			set_t.diffmask |= set.diffmask;
			System.out.println("reload diff:" + Integer.toString(diff, 16) + ", set.diffmask:" + Integer.toString(set_t.diffmask, 16));

			synchronized(set) {
				set = set_t;
			}
		} catch(IOException ie) {
			ie.printStackTrace();
			System.err.println("FluidSetting reading failed..." + ie.getMessage());
			return 1;
		} catch(CompileError ce) {
			ce.printStackTrace();
			System.err.println("FluidSetting reading failed..." + ce.getErrorMessage());
			return 2;
		} catch(Exception e) {
			e.printStackTrace();
			System.err.println("FluidSetting reading failed..." + e.getMessage());
			return 3;
		}

		return 0;
	}

	/**
	 * Here this is the newly read setting and src is the baseline. Each makeDiff gets (this, src)
	 * and its result is stored on this; a non-null result stamps the section with the current
	 * update time and sets its _DIFF bit. Changes to the boolean flags only set MASK_FLAGS.
	 */
	private int getDiff(FluidSetting src) {
		int diff = 0;

		// basic
		if(src.presentenabled != presentenabled ||
			src.rotenenabled != rotenenabled ||
			src.dailyquest_enable != dailyquest_enable)
			diff |= flag(MASK_FLAGS);

		// shop
		shop_diff = (ShopDiff)ShopDiff.makeDiff(this, src);
		if(shop_diff != null) {
			updateTime_shop = getUpdateTime();
			diff |= flag(MASK_SHOP_DIFF);
			System.out.println("getDiff updateTime_shop:" + updateTime_shop);
		}

		// gacha
		gacha_diff = (GachaDiff)GachaDiff.makeDiff(this, src);
		if(gacha_diff != null) {
			updateTime_gacha = getUpdateTime();
			diff |= flag(MASK_GACHA_DIFF);
			System.out.println("getDiff updateTime_gacha:" + updateTime_gacha);
		}

		// gacha_present
		gacha_present_diff = (GachaPresentData.GachaPresentDiff)GachaPresentData.GachaPresentDiff.makeDiff(this, src);
		// Gacha present changes restamp updateTime_gacha and set MASK_GACHA_DIFF, because
		// gacha_present_diff is serialized inside that section.
		if(gacha_present_diff != null) {
			updateTime_gacha = getUpdateTime();
			diff |= flag(MASK_GACHA_DIFF);
			System.out.println("getDiff updateTime_gacha(present):" + updateTime_gacha);
		}

		// roten shop
		rotenshop_diff = (RotenShopDiff)RotenShopDiff.makeDiff(this, src);
		if(rotenshop_diff != null) {
			updateTime_rotenshop = getUpdateTime();
			diff |= flag(MASK_ROTEN_SHOP_DIFF);
			System.out.println("getDiff updateTime_roten:" + updateTime_rotenshop);
		}

		return diff;
	}

	/**
	 * 変更差分取得.<br>
	 */
	public FluidSetting getDiff(Object params) {
		int idx = 0;

		// flags
		int req_diff = RaldelinUtil.argi(params, idx++);
		System.out.println("getDiff param:" + Integer.toString(RaldelinUtil.argi(params, 0), 16));

		// shop
		if(f(req_diff, MASK_SHOP_DIFF)) {
			int time = RaldelinUtil.argi(params, idx++);
			if(time == updateTime_shop)req_diff &= ~flag(MASK_SHOP_DIFF);
		}

		// gacha
		if(f(req_diff, MASK_GACHA_DIFF)) {
			int time = RaldelinUtil.argi(params, idx++);
			if(time == updateTime_gacha)req_diff &= ~flag(MASK_GACHA_DIFF);
		}

		// roten
		if(f(req_diff, MASK_ROTEN_SHOP_DIFF)) {
			int time = RaldelinUtil.argi(params, idx++);
			if(time == updateTime_rotenshop)req_diff &= ~flag(MASK_ROTEN_SHOP_DIFF);
		}

		return getDiff(req_diff);
	}
	/**
	 * Returns null when none of the requested bits is in diffmask; since initSetting clears
	 * diffmask, that is the case until the first reload. Otherwise it returns a clone whose
	 * diffmask keeps only the requested bits, so its serialized form holds just those sections.
	 * For example, diffmask 0x60000000 with request 0x20000000 gives a clone with 0x20000000.
	 */
	public FluidSetting getDiff(int req_diff) {

		System.out.println("getDiff req_diff:" + Integer.toString(req_diff,16)+ ", diffmask:" + Integer.toString(diffmask,16));
		if((diffmask & req_diff) == 0)return null;

		FluidSetting fs = clone();
		fs.diffmask &= req_diff;
		return fs;
	}

	/**
	 * Copies the language from GameSetting when a GameSetting exists, otherwise leaves language
	 * unchanged.
	 */
	public void setLanguage() {
		if(GameSetting.getSetting() != null)
			language = GameSetting.getSetting().language;
	}

	/**
	 * Chooses the loader by file name. A .kxr name is deserialized by readKxr, and
	 * ObjectReader.charset is then set from GameSetting. Any other name is parsed as text by
	 * ObjectReader using GameSetting.defchar, and the load time is logged. Neither finish nor the
	 * static set is touched.
	 */
	public static FluidSetting initSettingForMakePkg_(File f)
	throws Exception, CompileError {

		FluidSetting set_t;
		if(f.getName().endsWith(".kxr")) {
			set_t = readKxr(f.getPath());
			ObjectReader.charset = GameSetting.getSetting().charset;
		} else {
			int t = Clock.time();
			GameSetting.getSetting();
			ObjectReader.charset = GameSetting.defchar;
			ObjectReader r = new ObjectReader();
			r.readFile(null, f);
			set_t = (FluidSetting)r.getReadObject();
			System.out.println("initFluidSetting time : " + (Clock.time() - t));
		}
		return set_t;
	}

	/**
	 * Loads into the static set and runs finish on it; set_initial is left as it was.
	 */
	public static void initSettingForMakePkg(File f)
	throws Exception, CompileError {

		set = initSettingForMakePkg_(f);
		set.finish();
	}

	/**
	 * Only .kxr names are read; any other name leaves set as before, and finish is not run.
	 */
	public static void initSettingForLauncher(File f)
	throws Exception, CompileError {
		if(f.getName().endsWith(".kxr")) {
			set = readKxr(f.getPath());
		}
	}

	/**
	 * Serializes this object into a single "fs" entry of a newly created package. Only sections
	 * flagged in diffmask are written, which is why main sets diffmask to -1 first.
	 */
	public void writeKxr(String fn) throws IOException {
		KxrFile kxr = KxrFile.openClean(fn, "pwpw");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ExternalizerOutputStream eos = new ExternalizerOutputStream(baos, false);
		eos.writeObject(this);
		eos.close();
		kxr.create(kxr.getRoot(), "fs", baos.toByteArray(), 0);
		kxr.close();
	}

	/**
	 * Reads a text config over the fields of this existing object, with this passed as the
	 * ObjectReader target. It then finishes the object and sets diffmask to -1 so every section
	 * serializes.
	 */
	public void override(File f) throws Exception, CompileError {
		int t = Clock.time();
		language = GameSetting.getSetting().language;
		ObjectReader.charset = GameSetting.getSetting().charset;
		System.out.println("override charset:" + ObjectReader.charset);
		ObjectReader r = new ObjectReader();
		r.readFile(this, f);
		finish();

		diffmask = -1;
		System.out.println("overrideFluidSetting time : " + (Clock.time() - t));
	}

	/**
	 * Deserializes the "fs" entry. If a version entry exists, its first object, a Number, becomes
	 * version. The package is closed even when reading fails.
	 */
	static FluidSetting readKxr(String fn) throws IOException, ClassNotFoundException {
		FluidSetting fs = null;
		KxrFile kxr = KxrFile.open(fn, "pwpw", "r");
		try {
			KxrFile.Entry e = kxr.getRoot().getEntry("fs");
			int size = e.size();
			byte[] b = new byte[size];
			e.getData(b);
			ByteArrayInputStream bais = new ByteArrayInputStream(b);
			ExternalizerInputStream eis = new ExternalizerInputStream(bais, false);
			fs = (FluidSetting)eis.readObject();

			e = kxr.getRoot().getEntry("#version.fs.kxr");
			if(e != null) {
				size = e.size();
				e.getData(b);
				ExternalizerInputStream dis = new ExternalizerInputStream(
					new ByteArrayInputStream(b));
				fs.version = ((Number)dis.readObject()).intValue();
			}
		} finally {
			kxr.close();
		}
		return fs;
	}

	/**
	 * Package builder: sets up the externalizer and resource path, loads GameSetting from
	 * bin/gs.kxr, reads conf/fluid.conf and writes a complete package to the path in args[0].
	 */
	public static void main(String[] args) throws Exception {
		Externalizer.setDefault(AmpedExternalizer.getExternalizer());
		ResourceManager.addPath("resource");
		GameSetting.initSetting(new File("bin/gs.kxr"));
		initSettingForMakePkg(new File("conf/fluid.conf"));
		// -1 flags every section, so writeKxr stores all of them.
		set.diffmask = -1;

		set.writeKxr(args[0]);
	}

	// 生成用
	public static ShopData newShopData() {
		return new ShopData();
	}

	/**
	 * Runs isBreach on each non-null gacha and finish on each non-null shop; initSettingForMakePkg
	 * and override call it after loading.
	 */
	private void finish() {
		for(int i = 0; gacha != null && i < gacha.length; i++)
			if(gacha[i] != null)
				gacha[i].isBreach();
		finishShops(shop, shoptutorial, presentshop, rotenshop);
	}
	private static void finishShops(ShopData... shops) {
		for(int l = 0; l < shops.length; l++) {
			if(shops[l] != null) {
				shops[l].finish();
			}
		}
	}

	/**
	 * Shared shape of the section diffs: isExist reports whether anything was recorded, and marge
	 * applies the diff to a destination setting in place.
	 */
	public static abstract class DiffData implements Externalizable, Cloneable {
		public abstract boolean isExist();
		protected abstract void marge(FluidSetting dest);
	}

	/**
	 * Edit lists for the item and happyset arrays of the three shops plus the two pack arrays; a
	 * null list means that array is unchanged.
	 */
	public static class ShopDiff extends DiffData {
		public Diff[] itemdiff;		// アイテムの差分
		public Diff[] happysetdiff;	// アイテムセットの差分

		public Diff[] itemdiff_tutorial;		// アイテムの差分
		public Diff[] happysetdiff_tutorial;	// アイテムセットの差分

		public Diff[] itemdiff_present;			// アイテムの差分
		public Diff[] happysetdiff_present;		// アイテムセットの差分

		public Diff[] itempackdiff;	// アイテムパックの差分
		public Diff[] autoitempackdiff;	// 自動設定アイテムパック

		public boolean isExist() {
			if(itemdiff != null)return true;
			if(happysetdiff != null)return true;

			if(itemdiff_tutorial != null)return true;
			if(happysetdiff_tutorial != null)return true;

			if(itemdiff_present != null)return true;
			if(happysetdiff_present != null)return true;
			
			if(itempackdiff != null)return true;
			if(autoitempackdiff != null)return true;

			return false;
		}

		/**
		 * Compares each array of dest, the new setting, with the same array of src, the baseline;
		 * a missing shop counts as a null array. Returns null when every pair matches.
		 */
		public static DiffData makeDiff(FluidSetting dest, FluidSetting src) {
			ShopDiff sdiff = new ShopDiff();
			Object dobj[], sobj[];
			Diff[] diff;

			dobj = (dest.shop == null) ? null : dest.shop.item;
			sobj = (src.shop == null) ? null : src.shop.item;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.itemdiff = diff;
			dobj = (dest.shop == null) ? null : dest.shop.happyset;
			sobj = (src.shop == null) ? null : src.shop.happyset;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.happysetdiff = diff;

			dobj = (dest.shoptutorial == null) ? null : dest.shoptutorial.item;
			sobj = (src.shoptutorial == null) ? null : src.shoptutorial.item;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.itemdiff_tutorial = diff;
			dobj = (dest.shoptutorial == null) ? null : dest.shoptutorial.happyset;
			sobj = (src.shoptutorial == null) ? null : src.shoptutorial.happyset;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.happysetdiff_tutorial = diff;

			dobj = (dest.presentshop == null) ? null : dest.presentshop.item;
			sobj = (src.presentshop == null) ? null : src.presentshop.item;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.itemdiff_present = diff;
			dobj = (dest.presentshop == null) ? null : dest.presentshop.happyset;
			sobj = (src.presentshop == null) ? null : src.presentshop.happyset;
			diff = makeDiff(dobj, sobj);
			if(diff != null)
				sdiff.happysetdiff_present = diff;
			
			diff = makeDiff(dest.itempack, src.itempack);
			if(diff != null)
				sdiff.itempackdiff = diff;
			diff = makeDiff(dest.autoitempack, src.autoitempack);
			if(diff != null)
				sdiff.autoitempackdiff = diff;
			return sdiff.isExist() ? sdiff : null;
		}

		/**
		 * Applies the edits in list order and returns the resulting array; a null list returns the
		 * array as given.
		 */
		private Object[] marge(Object[] _list, Diff[] diff_list) {
			int length = diff_list == null ? 0 : diff_list.length;
			for(int i = 0; i < length; i++) {
				Diff diff = diff_list[i];
				if(diff.item == null)
					_list = RaldelinUtil.removeArray(_list, diff.index);
				else
					_list = RaldelinUtil.addArray(_list, diff.item, diff.index);
			}
			return _list;
		}

		/**
		 * Dereferences shop, shoptutorial and presentshop, so all three must be non-null on dest.
		 */
		protected void marge(FluidSetting dest) {
			dest.shop.item = (ShopData.Item[])marge(dest.shop.item, itemdiff);
			dest.shop.happyset = (ShopData.HappySet[])marge(dest.shop.happyset, happysetdiff);

			dest.shoptutorial.item = (ShopData.Item[])marge(dest.shoptutorial.item, itemdiff_tutorial);
			dest.shoptutorial.happyset = (ShopData.HappySet[])marge(dest.shoptutorial.happyset, happysetdiff_tutorial);

			dest.presentshop.item = (ShopData.Item[])marge(dest.presentshop.item, itemdiff_present);
			dest.presentshop.happyset = (ShopData.HappySet[])marge(dest.presentshop.happyset, happysetdiff_present);
			
			dest.itempack = (ShopItemPackData[])marge(dest.itempack, itempackdiff);
			dest.autoitempack = (ShopAutoSetItemPackData[])marge(dest.autoitempack, autoitempackdiff);
		}

		/**
		 * Builds an edit list that turns src into dest. Removals come first, one for each src
		 * entry equal to no dest entry; additions follow, one for each unmatched dest entry in
		 * ascending dest index. For example, src [A,B,C] and dest [A,C,D] give [Diff(1),
		 * Diff(2,D)], which marge applies as removal of index 1, then D at index 2.
		 */
		private static Diff[] makeDiff(Object[] dest, Object[] src) {
			if(RaldelinUtil.equals(dest, src))return null;
			// Null arrays are treated as empty, so a missing array yields only removals or only
			// additions.
			if(src == null)src = new Object[0];
			if(dest == null)dest = new Object[0];

			ArrayList changelist = new ArrayList();
			ArrayList genlist = new ArrayList();
			for(int i = 0; i < src.length; i++) {
				boolean exist = false;
				Object sobj = src[i];
				for(int j = 0; j < dest.length; j++) {
					if(sobj.equals(dest[j])) {
						genlist.add(sobj);
						exist = true;
						break;
					}
				}
				// Inserting at the front puts removals highest index first, so removing one entry
				// does not shift the indices of removals still to come.
				if(!exist)changelist.add(0,new Diff(i));
			}
			for(int i = 0; i < dest.length; i++) {
				boolean exist = false;
				Object sobj = dest[i];
				for(int j = 0; j < genlist.size(); j++) {
					if(sobj.equals(genlist.get(j)))exist = true;
				}
				// An addition carries the dest entry itself and its dest index.
				if(!exist)changelist.add(new Diff(i, sobj));
			}

			return (Diff[])changelist.toArray(new Diff[changelist.size()]);
		}

		/**
		 * All eight lists are always written, and readExternal reads them back in the same order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(itemdiff);
			out.writeObject(happysetdiff);
			out.writeObject(itemdiff_tutorial);
			out.writeObject(happysetdiff_tutorial);
			out.writeObject(itemdiff_present);
			out.writeObject(happysetdiff_present);
			out.writeObject(itempackdiff);
			out.writeObject(autoitempackdiff);
		}
		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
			itemdiff = (Diff[])in.readObject();
			happysetdiff = (Diff[])in.readObject();
			itemdiff_tutorial = (Diff[])in.readObject();
			happysetdiff_tutorial = (Diff[])in.readObject();
			itemdiff_present = (Diff[])in.readObject();
			happysetdiff_present = (Diff[])in.readObject();
			itempackdiff = (Diff[])in.readObject();
			autoitempackdiff = (Diff[])in.readObject();
		}
	}
	
	/**
	 * Stall diff whose own diffmask marks the changed parts: bits 0 to 4 for the scalar limits, 6
	 * for the item list and 7 for the happyset list.
	 */
	public static class RotenShopDiff extends DiffData {
		public int diffmask;
		public int rotenmaxprice;
		public byte rotenrank;
		public byte rotenmaxcust;
		public short rotentax;
		public short rotenmaxregister;

		public Diff[] itemdiff;
		public Diff[] happysetdiff;

		public boolean isExist() {
			if(diffmask != 0)return true;
			return false;
		}

		/**
		 * Each field that differs from src takes its value from dest, the new setting.
		 */
		public static DiffData makeDiff(FluidSetting dest, FluidSetting src) {
			RotenShopDiff sdiff = new RotenShopDiff();
			Diff[] diff;

			if(dest.rotenmaxprice != src.rotenmaxprice) {
				sdiff.rotenmaxprice = dest.rotenmaxprice;
				sdiff.diffmask |= flag(0);
			}
			if(dest.rotenrank != src.rotenrank) {
				sdiff.rotenrank = dest.rotenrank;
				sdiff.diffmask |= flag(1);
			}
			if(dest.rotenmaxcust != src.rotenmaxcust) {
				sdiff.rotenmaxcust = dest.rotenmaxcust;
				sdiff.diffmask |= flag(2);
			}
			if(dest.rotentax != src.rotentax) {
				sdiff.rotentax = dest.rotentax;
				sdiff.diffmask |= flag(3);
			}
			if(dest.rotenmaxregister != src.rotenmaxregister) {
				sdiff.rotenmaxregister = dest.rotenmaxregister;
				sdiff.diffmask |= flag(4);
			}

			Object dobj[] = (dest.rotenshop == null) ? null : dest.rotenshop.item;
			Object sobj[] = (src.rotenshop == null) ? null : src.rotenshop.item;
			diff = makeDiff(dobj, sobj);
			if(diff != null) {
				sdiff.itemdiff = diff;
				sdiff.diffmask |= flag(6);
			}

			dobj = (dest.rotenshop == null) ? null : dest.rotenshop.happyset;
			sobj = (src.rotenshop == null) ? null : src.rotenshop.happyset;
			diff = makeDiff(dobj, sobj);
			if(diff != null) {
				sdiff.happysetdiff = diff;
				sdiff.diffmask |= flag(7);
			}

			return sdiff.isExist() ? sdiff : null;
		}

		/**
		 * Unlike ShopDiff, records a full replacement: one removal per src index, then every dest
		 * entry as an addition. For example, 2 old and 3 new entries give 5 Diffs: Diff(0),
		 * Diff(1), Diff(0,d0), Diff(1,d1), Diff(2,d2).
		 */
		private static Diff[] makeDiff(Object[] dest, Object[] src) {
			if(RaldelinUtil.equals(dest, src))return null;

			int ssize = (src != null) ? src.length : 0;
			int dsize = (dest != null) ? dest.length : 0;
			int size = ssize + dsize;
			Diff[] diff = new Diff[size];

			for(int i = 0; i < ssize; i++)
				diff[i] = new Diff(i);
			for(int i = 0; i < dsize; i++)
				diff[ssize + i] = new Diff(i, dest[i]);
			return diff;
		}

		/**
		 * Starts from an empty array of the element type and adds only the entries that carry an
		 * item, skipping removal entries, so the result holds the new entries alone.
		 */
		private Object[] marge(Object[] _list, Diff[] diff_list) {
			if(diff_list == null)return _list;
			Object[] list = null;
			Class c = _list == null ? diff_list[0].item.getClass() : _list.getClass().getComponentType();
			list = (Object[])Array.newInstance(c, 0);
			for(int i = 0; i < diff_list.length; i++) {
				Diff diff = diff_list[i];
				if(diff.item != null)
					list = RaldelinUtil.addArray(list, diff.item, diff.index);
			}
			return list;
		}

		/**
		 * Overwrites only flagged fields; the flagged lists require dest.rotenshop to be non-null.
		 */
		public void marge(FluidSetting dest) {
			if(f(diffmask,0))dest.rotenmaxprice = rotenmaxprice;
			if(f(diffmask,1))dest.rotenrank = rotenrank;
			if(f(diffmask,2))dest.rotenmaxcust = rotenmaxcust;
			if(f(diffmask,3))dest.rotentax = rotentax;
			if(f(diffmask,4))dest.rotenmaxregister = rotenmaxregister;

			if(f(diffmask,6))dest.rotenshop.item = (ShopData.Item[])marge(dest.rotenshop.item, itemdiff);
			if(f(diffmask,7))dest.rotenshop.happyset = (ShopData.HappySet[])marge(dest.rotenshop.happyset, happysetdiff);
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			// One byte is enough for mask bits 0 to 7.
			out.writeByte(diffmask);

			if(f(diffmask,0))out.writeInt(rotenmaxprice);
			if(f(diffmask,1))out.writeByte(rotenrank);
			if(f(diffmask,2))out.writeByte(rotenmaxcust);
			if(f(diffmask,3))out.writeShort(rotentax);
			if(f(diffmask,4))out.writeShort(rotenmaxregister);

			if(f(diffmask,6))out.writeObject(itemdiff);
			if(f(diffmask,7))out.writeObject(happysetdiff);
		}

		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
			// readByte sign-extends, but bits 0 to 7 keep their values, so f still reads bit 7
			// correctly.
			diffmask = in.readByte();

			if(f(diffmask,0))rotenmaxprice = in.readInt();
			if(f(diffmask,1))rotenrank = in.readByte();
			if(f(diffmask,2))rotenmaxcust = in.readByte();
			if(f(diffmask,3))rotentax = in.readShort();
			if(f(diffmask,4))rotenmaxregister = in.readShort();

			if(f(diffmask,6))itemdiff = (Diff[])in.readObject();
			if(f(diffmask,7))happysetdiff = (Diff[])in.readObject();
		}
	}

	/**
	 * One slot per machine index, up to the longer of the two gacha arrays; a null slot means that
	 * machine is unchanged.
	 */
	public static class GachaDiff extends DiffData {
		public GachaDataDiff[] gachadiff;

		/**
		 * Changed fields of one machine, with a mask of which are present: bits 0 to 11 for the
		 * scalar and array fields, bit 15 for item rows, and -1 for a machine that exists on only
		 * one side.
		 */
		public static class GachaDataDiff implements Externalizable, Cloneable {
			public int diffmask;

			// gacha
			public String updateDay;
			public int price1;
			public int price5;
			public int moneytype;
			public int prizetype;
			public int bonusplay;
			public int newmedal1;
			public int newmedal5;
			public int maxplaynum;
			public boolean dailyfree;
			public String[] enableDay;

			public GachaData.BannerInfo[] banner;

			/**
			 * One edit list per item row: null leaves the row alone, an empty array clears it, and
			 * otherwise the edits work as in ShopDiff.
			 */
			public Diff[][] items;

			public void writeExternal(ObjectOutput out) throws IOException {
				// The mask goes out as a short, and -1 reads back as -1 after sign extension.
				// Prices are written as shorts and the other counts as bytes, so values outside
				// those ranges do not survive the round trip.
				out.writeShort(diffmask);

				// gacha
				if(f(diffmask,0))out.writeObject(updateDay);
				if(f(diffmask,1))out.writeShort(price1);
				if(f(diffmask,2))out.writeShort(price5);
				if(f(diffmask,3))out.writeByte(moneytype);
				if(f(diffmask,4))out.writeByte(prizetype);
				if(f(diffmask,5))out.writeByte(bonusplay);
				if(f(diffmask,6))out.writeByte(newmedal1);
				if(f(diffmask,7))out.writeByte(newmedal5);

				// gacha
				if(f(diffmask,8))out.writeByte(maxplaynum);
				if(f(diffmask,9))out.writeBoolean(dailyfree);
				if(f(diffmask,10))out.writeObject(enableDay);
				if(f(diffmask,11))out.writeObject(banner);

				// items
				if(f(diffmask,15))out.writeObject(items);

			}
			public void readExternal(ObjectInput in)
			throws IOException, ClassNotFoundException {
				diffmask = in.readShort();

				// gacha
				if(f(diffmask,0))updateDay = (String)in.readObject();
				if(f(diffmask,1))price1 = in.readShort();
				if(f(diffmask,2))price5 = in.readShort();
				if(f(diffmask,3))moneytype = in.readByte();
				if(f(diffmask,4))prizetype = in.readByte();
				if(f(diffmask,5))bonusplay = in.readByte();
				if(f(diffmask,6))newmedal1 = in.readByte();
				if(f(diffmask,7))newmedal5 = in.readByte();

				// gacha
				if(f(diffmask,8))maxplaynum = in.readByte();
				if(f(diffmask,9))dailyfree = in.readBoolean();
				if(f(diffmask,10))enableDay = (String[])in.readObject();
				if(f(diffmask,11))banner = (GachaData.BannerInfo[])in.readObject();

				// items
				if(f(diffmask,15))items = (Diff[][])in.readObject();

			}
		}

		/**
		 * Needs gachadiff to be assigned; makeDiff assigns it before calling this.
		 */
		public boolean isExist() {
			for(int i = 0; i < gachadiff.length; i++)
				if(gachadiff[i] != null)return true;
			return false;
		}

		/**
		 * Returns null when both arrays are absent or empty, or when every slot compares equal; a
		 * slot past the end of one array is compared against null. For example, 3 old machines and
		 * 2 new ones give 3 slots, the last marking a removal.
		 */
		public static DiffData makeDiff(FluidSetting dest, FluidSetting src) {
			GachaDiff gdiff = new GachaDiff();
			int _size = (dest.gacha == null) ? 0 : dest.gacha.length;
			int size = (src.gacha == null) ? 0 : src.gacha.length;
			size = (size > _size) ? size : _size;
			if(size == 0)return null;
			gdiff.gachadiff = new GachaDataDiff[size];

			for(int i = 0; i < size; i++) {
				GachaData dgd = ((dest.gacha == null || dest.gacha.length <= i) ? null : dest.gacha[i]);
				GachaData sgd = ((src.gacha == null || src.gacha.length <= i) ? null : src.gacha[i]);
				gdiff.gachadiff[i] = makeDiff(dgd, sgd);
			}

			return gdiff.isExist() ? gdiff : null;
		}

		/**
		 * Compares one machine pair. When both exist, each differing field sets its bit; when only
		 * one exists, the mask is -1. Values are copied from dest only, so a removed machine (dest
		 * null) carries mask -1 and no items.
		 */
		private static GachaDataDiff makeDiff(GachaData dest, GachaData src) {
			if(RaldelinUtil.equals(dest, src)) {
				return null;
			}

			GachaDataDiff diff = new GachaDataDiff();
			int diffmask = diff.diffmask;
			int ssize = (src != null) ? src.items.length : 0;
			int dsize = (dest != null) ? dest.items.length : 0;

			if(dest != null && src != null) {
				// gacha
				diffmask |= flag(0, !src.updateDay.equals(dest.updateDay));
				diffmask |= flag(1, src.price1 != dest.price1);
				diffmask |= flag(2, src.price5 != dest.price5);
				diffmask |= flag(3, src.moneytype != dest.moneytype);
				diffmask |= flag(4, src.prizetype != dest.prizetype);
				diffmask |= flag(5, src.bonusplay != dest.bonusplay);
				diffmask |= flag(6, src.newmedal1 != dest.newmedal1);
				diffmask |= flag(7, src.newmedal5 != dest.newmedal5);

				// gacha
				diffmask |= flag(8, src.maxplaynum != dest.maxplaynum);
				diffmask |= flag(9, src.dailyfree ^ dest.dailyfree);
				diffmask |= flag(10, !RaldelinUtil.equals(src.enableDay,dest.enableDay));
				diffmask |= flag(11, !RaldelinUtil.equals(src.banner,dest.banner));

				if(src.items.length == dest.items.length) {
					for(int i = 0; i < src.items.length; i++) {
						if(!RaldelinUtil.equals(src.items[i],dest.items[i])) {
							diffmask |= flag(15, true);
							break;
						}
					}
				} else
					diffmask |= flag(15, true);
			} else
				diffmask = -1;

			// gacha
			if(dest != null) {
				// For a new machine (src null), mask -1 makes every field below be copied.
				if(f(diffmask,0))diff.updateDay = dest.updateDay;
				if(f(diffmask,1))diff.price1 = dest.price1;
				if(f(diffmask,2))diff.price5 = dest.price5;
				if(f(diffmask,3))diff.moneytype = dest.moneytype;
				if(f(diffmask,4))diff.prizetype = dest.prizetype;
				if(f(diffmask,5))diff.bonusplay = dest.bonusplay;
				if(f(diffmask,6))diff.newmedal1 = dest.newmedal1;
				if(f(diffmask,7))diff.newmedal5 = dest.newmedal5;

				// gacha
				if(f(diffmask,8))diff.maxplaynum = dest.maxplaynum;
				if(f(diffmask,9))diff.dailyfree = dest.dailyfree;
				if(f(diffmask,10))diff.enableDay = dest.enableDay;
				if(f(diffmask,11))diff.banner = dest.banner;

				if(f(diffmask,15)) {
					ArrayList changelist = new ArrayList();
					ArrayList genlist = new ArrayList();
					// The row count is the larger of the two item arrays.
					int tlength = ssize < dsize ? dsize : ssize;
					diff.items = new Diff[tlength][];

					for(int k = 0; k < tlength; k++) {
						GachaData.Item[] sitems = k < ssize ? src.items[k] : null;
						GachaData.Item[] ditems = k < dsize ? dest.items[k] : null;
						int length = sitems == null ? 0 : sitems.length;

						// When the new row exists, removals and additions are found as in
						// ShopDiff.makeDiff. genlist is cleared for each row, so matches in one
						// row cannot hide entries of another.
						if(ditems != null) {
							// removed
							for(int i = 0; i < length; i++) {
								boolean exist = false;
								Object sobj = sitems[i];
								for(int j = 0; j < ditems.length; j++) {
									if(sobj.equals(ditems[j])) {
										genlist.add(sobj);
										exist = true;
										break;
									}
								}
								if(!exist) {
									changelist.add(0,new Diff(i));
									System.out.println("削除[" + k + "][" + i + "]");
								}
							}
							// added or changed
							for(int i = 0; i < ditems.length; i++) {
								boolean exist = false;
								Object sobj = ditems[i];
								for(int j = 0; j < genlist.size(); j++) {
									if(sobj.equals(genlist.get(j)))exist = true;
								}
								if(!exist) {
									changelist.add(new Diff(i, sobj));
									System.out.println("追加or変更[" + k + "][" + i + "]");
								}
							}
							genlist.clear();
							if(changelist.size() > 0) {
								System.out.println("changelist.size:" + changelist.size());
								diff.items[k] = new Diff[changelist.size()];
								changelist.toArray(diff.items[k]);
								changelist.clear();
							}
						} else {
							// The new side lacks this row: an empty edit list marks it for
							// clearing, but only if the old row had entries.
							if(length > 0) {
								diff.items[k] = new Diff[0];
								System.out.println("削除:[" + k + "]");
							}
						}
					}

					// Logging only; the loop does not change the diff.
					for(int i = 0; i < diff.items.length; i++) {
						Diff[] items = diff.items[i];
						if(items != null) {
							if(items.length != 0) {
								System.out.println("がちゃ内容変更:" + i);
								for(int j = 0; j < items.length; j++) {
									System.out.println("items index:" + items[j].index + ", " + items[j].item);
								}
							} else
								System.out.println("がちゃ台削除:" + i);
						}
					}
				}
			}

			diff.diffmask = diffmask;
			return diff;
		}

		private static final GachaData.Item[] gdItem0 = new GachaData.Item[0];
		/**
		 * Applies one slot. A null diff keeps gd, and mask -1 with no items removes the machine by
		 * returning null. A missing gd is created with as many rows as the diff has.
		 */
		private GachaData marge(GachaData gd, GachaDataDiff gdiff) {
			if(gdiff == null)return gd;
			if(gdiff.diffmask == -1 && gdiff.items == null)return null;

			if(gd == null) {
				gd = new GachaData();
				gd.items = new GachaData.Item[gdiff.items.length][];
			}

			// gacha
			if(f(gdiff.diffmask,0))gd.updateDay = gdiff.updateDay;
			if(f(gdiff.diffmask,1))gd.price1 = gdiff.price1;
			if(f(gdiff.diffmask,2))gd.price5 = gdiff.price5;
			if(f(gdiff.diffmask,3))gd.moneytype = gdiff.moneytype;
			if(f(gdiff.diffmask,4))gd.prizetype = gdiff.prizetype;
			if(f(gdiff.diffmask,5))gd.bonusplay = gdiff.bonusplay;
			if(f(gdiff.diffmask,6))gd.newmedal1 = gdiff.newmedal1;
			if(f(gdiff.diffmask,7))gd.newmedal5 = gdiff.newmedal5;

			// gacha
			if(f(gdiff.diffmask,8))gd.maxplaynum = gdiff.maxplaynum;
			if(f(gdiff.diffmask,9))gd.dailyfree = gdiff.dailyfree;
			if(f(gdiff.diffmask,10))gd.enableDay = gdiff.enableDay;
			if(f(gdiff.diffmask,11))gd.banner = gdiff.banner;

			if(f(gdiff.diffmask,15)) {
				// Grows the row array when the diff covers more rows, keeping the existing rows.
				if(gd.items.length < gdiff.items.length) {
					GachaData.Item[][] items = new GachaData.Item[gdiff.items.length][];
					System.arraycopy(gd.items, 0, items, 0, gd.items.length);
					gd.items = items;
				}
				for(int i = 0; i < gdiff.items.length; i++) {
					if(gdiff.items[i] != null) {
						if(gdiff.items[i].length != 0) {
							for(int j = 0; j < gdiff.items[i].length; j++) {
								Diff diff = gdiff.items[i][j];
								if(diff.item == null)
									gd.items[i] = (GachaData.Item[])RaldelinUtil.removeArray(gd.items[i], diff.index);
								else
									gd.items[i] = (GachaData.Item[])RaldelinUtil.addArray(gd.items[i], diff.item, diff.index);
							}
						} else
							gd.items[i] = null;
					}
				}
			}
			return gd;
		}

		/**
		 * Merges every slot into a fresh array sized to gachadiff, then trims null machines at the
		 * end, so removals at the tail shrink the array. For example, 3 machines with the third
		 * removed end as an array of 2, while a null in the middle stays in place.
		 */
		protected void marge(FluidSetting dest) {
			GachaData[] gacha = new GachaData[gachadiff.length];
			for(int i = 0; dest.gacha != null && i < dest.gacha.length; i++)
				gacha[i] = dest.gacha[i];
			for(int i = 0; i < gachadiff.length; i++)
				gacha[i] = marge(gacha[i], gachadiff[i]);
			dest.gacha = gacha;

			// drop trailing removed machines
			int del_count = 0;
			for(int i = gacha.length - 1; i >= 0; i--) {
				if(gacha[i] == null)del_count++;
				else break;
			}
			if(del_count > 0) {
				gacha = new GachaData[dest.gacha.length - del_count];
				for(int i = 0; i < gacha.length; i++)
					gacha[i] = dest.gacha[i];
				dest.gacha = gacha;
			}
		}

		/**
		 * Only the slot array is serialized, with null slots included.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(gachadiff);
		}
		public void readExternal(ObjectInput in)
		throws IOException, ClassNotFoundException {
			gachadiff = (GachaDataDiff[])in.readObject();
		}
	}
}
