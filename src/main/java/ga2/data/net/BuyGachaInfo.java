/*
 * Describes one gacha purchase request in a compact form: packed integers for the version and
 * time, single bytes for ids, type, play count and coupon, and a ticket id only for ticket types.
 * Whether lineupversion is present depends on the gachalineupenabled setting, so writer and reader
 * must run with the same setting or every later field shifts.
 */
package ga2.data.net;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class BuyGachaInfo implements Externalizable, Cloneable {

    /** 回数指定 */
    public static final int TYPE_SINGLE = 0;
    /** 定数ガチャ */
    public static final int TYPE_MULTI = 1;
    /** チケットガチャ */
    public static final int TYPE_TICKET = 2;
    /** いつもガチャ(動的アイテム含む) */
    public static final int TYPE_DYNAMIC = 3;
    /** いつもガチャのチケットガチャ */
    public static final int TYPE_DYNAMIC_TICKET = 4;
    /** 無料ガチャ */
    public static final int TYPE_FREE = 5;

    public long lineupversion;
    public int updatetime;
    public int gachaid;
    public int gachano;
    public int machineid;
    public int buytype;
    /** チケットガチャID(0スタート) */
    public int ticketid = -1;
    /** プレイ回数 */
    public int playnum = 1;
    /** クーポンID(0は未使用) */
    public int couponid;

    public BuyGachaInfo() {
    }

    public BuyGachaInfo(final int gid, final int gno, final int mid, final int type, final int ticket,
	    final long _lineupversion, final int _updatetime, final int _playnum, final int _couponid) {
	gachaid = gid;
	gachano = gno;
	machineid = mid;
	buytype = type;
	ticketid = ticket;
	lineupversion = _lineupversion;
	updatetime = _updatetime;
	playnum = _playnum;
	couponid = _couponid;
    }

    /**
     * Makes a shallow copy through Object.clone and returns null if cloning fails.
     */
    @Override
    public BuyGachaInfo clone() {
	try {
	    return (BuyGachaInfo) super.clone();
	} catch (final Exception ex) {
	    return null;
	}
    }

    boolean isTicketType(final int type) {
	if (type == TYPE_TICKET || type == TYPE_DYNAMIC_TICKET) {
	    return true;
	}
	return false;
    }

    /**
     * TYPE_DYNAMIC and TYPE_DYNAMIC_TICKET count as dynamic; only the latter is also a ticket
     * type.
     */
    public boolean isDynamic() {
	if (buytype == TYPE_DYNAMIC || buytype == TYPE_DYNAMIC_TICKET) {
	    return true;
	}
	return false;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
	if (GameSetting.getSetting().gachalineupenabled) {
	    StreamTool.writeSignedPackedLong(lineupversion, out);
	}
	StreamTool.writePackedInt(updatetime, out);
	out.writeByte(gachaid);
	out.writeByte(gachano);
	out.writeByte(machineid);
	out.writeByte(buytype);
	if (isTicketType(buytype)) {
	    // Sent as the value plus one, so the default -1 (no ticket) goes out as 0; reading
	    // subtracts one, giving a range of -1 to 65534.
	    out.writeShort(ticketid + 1);
	}
	out.writeByte(playnum);
	out.writeByte(couponid);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
	if (GameSetting.getSetting().gachalineupenabled) {
	    lineupversion = StreamTool.readSignedPackedLong(in);
	}
	updatetime = StreamTool.readPackedInt(in);
	// Masking reads these bytes as 0–255, so any larger value written on the other side comes back
	// as its low eight bits.
	gachaid = in.readByte() & 0xff;
	gachano = in.readByte() & 0xff;
	machineid = in.readByte() & 0xff;
	buytype = in.readByte() & 0xff;
	if (isTicketType(buytype)) {
	    ticketid = (in.readShort() & 0xffff) - 1;
	}
	playnum = in.readByte() & 0xff;
	couponid = in.readByte() & 0xff;
    }
}
