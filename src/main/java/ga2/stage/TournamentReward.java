/*
 * Carries one player's reward summary after a tournament stage and serializes it field by field.
 * The quest, item and random-item fields go through writeObject, while the scalar results use
 * fixed-width or packed encodings. readExternal must read everything back in exactly the order
 * writeExternal writes it.
 */
package ga2.stage;

import ga2.data.UserItems;
import ga2.data.UserQuest;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.io.StreamTool;

public class TournamentReward implements Externalizable,Cloneable {
	
	public int tourid;
	
	public int stageid;
	
	/** 成績結果に依る経験値 */
	public int exp;
	
	/** 古いクエスト */
	public UserQuest oldquest;
	
	/** 新しいクエスト */
	public UserQuest newquest;
	
	/** 取得したアイテム */
	public UserItems.Item winitems[];
	
	/** ランダムアイテム */
	public int[][] randiteminfo;
	public int[] randiteminfo2;
	
	/** プレイ時間 */
	public int playtime;

	/** 過去のスコア */
	public long oldscore;
	
	/** この試合得点 */
	public int getscore;
	
	/** ボーナス */
	public int bonus;
	
	/** ゲームマネー */
	public int gamemoney;
	
	public boolean team;
	
	public boolean automatch;
	
	public int rank;
	
	public int playernum;
	
	public int roomgrade;
	
	//================================================================
	
	/** 勝利ポイント */
	public int winpt;
	
	/** キルポイント */
	public int killpt;
	
	/** デスポイント */
	public int diept;
	
	/** 攻撃ポイント */
	public int atkpt;
	
	/** ダメージポイント */
	public int dmgpt;
	
	/** 武器使用ポイント */
	public int wpused;
	
	/** グライドポイント */
	public int glidept;
	
	/** 死亡タイミング */
	public int deadtime=10000000;
	
	public int treasureid;
	
	public int disconnectednum;

	
	public TournamentReward(){
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// tourid and stageid are each written as one byte and read back signed, so only values
		// from -128 to 127 round-trip.
		out.writeByte(tourid);
		out.writeByte(stageid);
		// Both quests, the item array and both random-item arrays go through standard object
		// serialization, so their classes must be serializable and null values are allowed.
		out.writeObject(oldquest);
		out.writeObject(newquest);
		out.writeObject(winitems);
		out.writeObject(randiteminfo);
		out.writeObject(randiteminfo2);
		out.writeInt(playtime);
		// oldscore uses the library's signed packed long encoding, matched by readSignedPackedLong
		// on read.
		StreamTool.writeSignedPackedLong(oldscore,out);
		out.writeInt(getscore);
		out.writeInt(bonus);
		out.writeInt(gamemoney);
		out.writeBoolean(team);
		out.writeBoolean(automatch);
		out.writeInt(rank);
		out.writeInt(playernum);
		out.writeShort(roomgrade);

		// The counters from exp through diept are narrowed to one byte each and atkpt through
		// glidept to a short each, so larger values wrap when written.
		out.writeByte(exp);
		out.writeByte(winpt);
		out.writeByte(killpt);
		out.writeByte(diept);
		out.writeShort(atkpt);
		out.writeShort(dmgpt);
		out.writeShort(wpused);
		out.writeShort(glidept);
		// deadtime keeps full int width, so its default of 10000000 survives serialization
		// unchanged.
		out.writeInt(deadtime);
		out.writeShort(treasureid);
		out.writeInt(disconnectednum);
	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		tourid = in.readByte();
		stageid = in.readByte();
		oldquest = (UserQuest) in.readObject();
		newquest = (UserQuest) in.readObject();
		winitems = (UserItems.Item[]) in.readObject();
		randiteminfo = (int[][]) in.readObject();
		randiteminfo2 = (int[]) in.readObject();
		playtime = in.readInt();
		oldscore = StreamTool.readSignedPackedLong(in);
		getscore = in.readInt();
		bonus = in.readInt();
		gamemoney = in.readInt();
		team = in.readBoolean();
		automatch = in.readBoolean();
		rank = in.readInt();
		playernum = in.readInt();
		roomgrade = in.readShort();
		
		exp = in.readByte();
		winpt = in.readByte();
		killpt = in.readByte();
		diept = in.readByte();
		atkpt = in.readShort();
		dmgpt = in.readShort();
		wpused = in.readShort();
		glidept = in.readShort();
		deadtime = in.readInt();
		treasureid = in.readShort();
		disconnectednum = in.readInt();
	}
}
