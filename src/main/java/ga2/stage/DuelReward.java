/*
 * Holds one player's 1vs1 result and writes it as a compact binary record through Externalizable.
 * writeExternal and readExternal have to list the fields in the same order and at the same widths,
 * because nothing in the stream marks field boundaries. challenger is not in the stream, so it
 * keeps its default after readExternal.
 */
package ga2.stage;

import ga2.data.UserItems;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

/// 	1vs1対戦部屋用報酬クラス
public class DuelReward implements Externalizable, Cloneable {
	/** ステージ */
	public int			stageid;
	
	/** 使用者ユーザーID */
	public int			uid;
	/** 機体ID */
	public int			cls;
	/** 勝敗フラグ */
	public int			win;
	/** 対戦前レーティング */
	public int			oldrating;
	/** 獲得レーティング */
	public int			getrating;
	/** 対戦前クラス */
	public int			oldclass;
	/** 対戦後クラス */
	public int			newclass;
	/** 対戦前メイン経験値 */
	public long			oldscore;
	/** 獲得経験値 */
	public int			getscore;
	/** 対戦報酬 */
	public int			bonus;
	/** 対戦の報酬金額 */
	public int			gamemoney;
	/** チャレンジした掛金 */
	public int			betmoney;
	/** 対戦種別 */
	public int			type;
	/** チャレンジャー？ */
	public boolean		challenger;
	/** レア報酬 */
	public UserItems.Item	treasure;
	/** 全ユーザー同じIPアドレス？ */
	public boolean		allsameaddr;
	
	/** 経験値 */
	public int			exp;
	/** 勝敗によるポイント */
	public int			winpt;
	/** キルによるポイント */
	public int			killpt;
	/** デスによるポイント */
	public int			diept;
	/** 攻撃ptによるポイント */
	public int			atkpt;
	/** ダメージptによるポイント */
	public int			dmgpt;
	
	/** 使用武器 */
	public int			wpused;
	/** 報酬に選んだ武器ID */
	public int			wpid;
	
	/**
	 * Narrow writes drop the high bits. A field written with writeByte only keeps values from -128
	 * to 127, and one written with writeShort only keeps values from -32768 to 32767.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		//順番厳守　内容削除不可
		out.writeByte(stageid);
		out.writeInt(uid);
		out.writeInt(cls);
		out.writeInt(win);
		// Uses StreamTool's packed form, which readPackedInt below must mirror.
		StreamTool.writePackedInt(oldrating, out);
		out.writeShort(getrating);
		out.writeByte(oldclass);
		out.writeByte(newclass);
		// Signed packed long, paired with readSignedPackedLong.
		StreamTool.writeSignedPackedLong(oldscore, out);
		out.writeInt(getscore);
		out.writeInt(bonus);
		out.writeInt(gamemoney);
		out.writeInt(betmoney);
		out.writeByte(exp);
		out.writeByte(winpt);
		out.writeByte(killpt);
		out.writeByte(diept);
		out.writeShort(atkpt);
		out.writeShort(dmgpt);
		out.writeShort(wpused);
		out.writeByte(type);
		// treasure is written as a full serialized object and may be null.
		out.writeObject(treasure);
		out.writeShort(wpid);
		out.writeBoolean(allsameaddr);
	}
	
	/**
	 * Each read has to match the width and position of its write. One mismatch shifts every field
	 * that follows.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// readByte sign-extends, so a byte written as 200 comes back as -56.
		stageid = in.readByte();
		uid = in.readInt();
		cls = in.readInt();
		win = in.readInt();
		oldrating = StreamTool.readPackedInt(in);
		getrating = in.readShort();
		oldclass = in.readByte();
		newclass = in.readByte();
		oldscore = StreamTool.readSignedPackedLong(in);
		getscore = in.readInt();
		bonus = in.readInt();
		gamemoney = in.readInt();
		betmoney = in.readInt();
		exp = in.readByte();
		winpt = in.readByte();
		killpt = in.readByte();
		diept = in.readByte();
		atkpt = in.readShort();
		dmgpt = in.readShort();
		wpused = in.readShort();
		type = in.readByte();
		// The cast fails with ClassCastException if the stream holds another type at this
		// position.
		treasure = (UserItems.Item) in.readObject();
		wpid = in.readShort();
		allsameaddr = in.readBoolean();
	}
}
