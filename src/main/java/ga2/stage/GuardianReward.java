/*
 * Carries the outcome of one stage run: clear flag, won and obtained items, score and bonus,
 * defeated enemies with the uid credited for each, new faces, quest state, episode list and
 * dungeon statistics. writeExternal and readExternal move these fields through an object stream in
 * one fixed order, so a field added or moved must change both methods at the same position.
 * generateHmac packs a subset of the fields into a flat int buffer with toByteBuffer and runs it
 * through a Mac; the resulting hmac is streamed but is not itself part of the packed data.
 */
package ga2.stage;

import ga2.data.ItemAdditionalData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserQuest;
import ga2.data.net.AmpedException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.ReadOnlyBufferException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;

import raldelin.io.StreamTool;
import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class GuardianReward implements Externalizable{
	public boolean clear;
	public UserItems.Item[] winitems;
	public UserItems.Item[] getitems;
	public long oldscore;
	public int oldeprank;
	public int getscore;
	public int bonus;
	
	public int gamemoney;
	
	public int enemynum;
	/**
	 * Parallel to busteruid: entry l of each describes the same defeated enemy, and the loops
	 * below read both up to enemynum.
	 */
	public int[] enemy;
	public int[] busteruid;
	 
	 public int myuid;
	 public int roomid;
	 public int newfacenum;
	 public int[] newface;
	 
	 public UserQuest newquest;
	 
	 public int[] episodelist;
	 public int playepisodeid;
	 
	  public boolean ones;
	  public int player_num;
	  public int continueCount;
	
	public int masterid;
	public int pickedKey;
	
	public int playtime;
	public int floor;
	public int bossnum;
	
	
	public ItemAdditionalData dungeonPlayerData;
	public int startLvTix; //dungeon ticket lv at start
	public DungeonItemManager dungeonItems;
	public UserInfo dungeonui;
	public int killpt; //キルポイント
	public int diept; //死亡ポイント
	public int atkpt; //攻撃ポイント
	public int dmgpt; //ダメージポイント
	public int wpused; //武器使用数
	
	
	
	 public byte[] hmac;
	 
	 public boolean realtimeuseticket;
	 public int[][] randiteminfo;
	 public int[] randiteminfo2;
	 /**
	  * The Mac is created for the key's own algorithm, so the key decides which MAC is computed; a
	  * missing algorithm or an unusable key is rethrown as AmpedException 16, the same code
	  * toByteBuffer uses.
	  */
	 public byte[] generateHmac(Key key) throws AmpedException{
			try {
				Mac mac = Mac.getInstance(key.getAlgorithm());
				mac.init(key);
				mac.update(toByteBuffer());
				byte[] ret = mac.doFinal();
				return ret;
			} catch (NoSuchAlgorithmException ex) {
				throw new AmpedException(16, ex);
			} catch (InvalidKeyException ex) {
				throw new AmpedException(16, ex);
			}
		}
		/**
		 * Packs 14 header ints, then enemies, new faces, episodes, quest, won items and obtained
		 * items, in that order, into a buffer sized for exactly that. Each narrow field is masked
		 * before shifting, so a value too wide for its slot is truncated instead of spilling into
		 * a neighbour; for example playepisodeid 3, continueCount 1 and player_num 4 become
		 * 0x00030104.
		 */
		private ByteBuffer toByteBuffer() throws AmpedException{
			try {
				int[] etc = new int[]{
						getscore, bonus, gamemoney, enemynum, myuid,masterid,playtime,
						((playepisodeid & 0xffff)<<16) |((continueCount & 0xff)<<8)|((player_num & 0xff)),
						((atkpt & 0xffff)<<16) |(dmgpt & 0xffff),
						((wpused & 0xffff)<<16) |((episodelist!=null?(episodelist.length&0xffff):0)),
						(int)(oldscore & 0xffffffffL),(int)(oldscore >> 32),
						((killpt & 0xff)<<24)|((diept & 0xff)<<16)|((newfacenum&0xff)<<8) |(ones?8:0)|(clear?4:0),
						((floor&0xff)<<24)|((oldeprank&0xff)<<16)|((bossnum&0xff)<<8)|((pickedKey&0xff))
				};
				// Enemies go in pairs of three ints: packed ids, then two uids. So 3 enemies take
				// (3+1)/2*3 = 6 ints, and an odd last enemy is paired with zeros.
				int esize = (enemynum + 1) / 2 * 3;
				int nfsize = (newfacenum + 1) / 2;
				int epsize = (episodelist!=null)?((episodelist.length+1)/2):0;
				// Each challenging quest takes five ints: quest, progress, key and the two halves
				// of gettime.
				int nqsize = (newquest != null)?(newquest.master.length + (newquest.challenging.size()) * 5):0;
				int wisize = winitems!=null? winitems.length* 2:0;
				int gtsize = getitems!=null? getitems.length*2 : 0;
				ByteBuffer bbuf = ByteBuffer.allocate((etc.length + esize + nfsize + epsize + nqsize + wisize + gtsize) * 4);
				// Writes go through an int view, so bbuf itself keeps position 0 and Mac.update
				// consumes the whole buffer.
				IntBuffer ibuf = bbuf.asIntBuffer().put(etc);
				
				for (int l = 0; l < enemynum; l += 2) {
					int e,b;
					if(l+1<enemynum){
						e = ((enemy[l] & 0xffff) << 16) | (enemy[l + 1] & 0xffff);
						b = busteruid[l+1];
					}else{
						e = enemy[l] & 0xffff;
						b = 0;
					}
					ibuf.put(e).put(busteruid[l]).put(b);
				}
				for (int l = 0; l < newfacenum; l += 2) {
					ibuf.put(((newface[l] & 0xffff) << 16)
							| ((l + 1) < newfacenum ? (newface[l + 1] & 0xffff) : 0));
				}
				if (episodelist != null) {
					for (int l = 0; l < episodelist.length; l += 2) {
						ibuf.put(((episodelist[l] & 0xffff) << 16)
								| ((l + 1) < episodelist.length ? (episodelist[l + 1] & 0xffff) : 0));
					}
				}
				if (newquest != null) {
					ibuf.put(newquest.master);
					int s = newquest.challenging.size();
					for (int l = 0; l < s; l++) {
						UserQuest.Challenging c = (UserQuest.Challenging) newquest.challenging.get(l);
						if (c != null) {
							ibuf.put(c.quest).put(c.progress).put(c.key).put((int)(c.gettime & 0xffffffff)).put((int)(c.gettime >> 32));
						}
					}
				}
				if (winitems != null) {
					for (int l = 0; l < winitems.length; l++) {
						// Each item takes two ints: kind, then id in the high 16 bits and num in
						// the low 16.
						ibuf.put(winitems[l].kind).put(((int) (winitems[l].id & 0xffff) << 16) | (winitems[l].num & 0xffff));
					}
				}
				if (getitems != null) {
					for (int l = 0; l < getitems.length; l++) {
						ibuf.put(getitems[l].kind).put(((int) (getitems[l].id & 0xffff) << 16) | (getitems[l].num & 0xffff));
					}
				}
				return bbuf;
			} catch (IllegalStateException ex) {
				throw new AmpedException(16, ex);
			} catch (BufferOverflowException ex) {
				throw new AmpedException(16, ex);
			} catch (ReadOnlyBufferException ex) {
				throw new AmpedException(16, ex);
			}
		}
	
	/**
	 * Copies into dungeonPlayerData every accs1 entry that has no counterpart in the dungeon's own
	 * table. A counterpart is an entry under the same key where some index holds type 1 in both
	 * info arrays. Nothing happens when accs1 is not larger than that table, and an accs1 entry
	 * with no type-1 info never matches, so it is always copied.
	 */
	public void recoverItemAdditionalData(Inttable accs1){
		//accsにないdeployitemが存在したら
		Inttable accs2 = dungeonPlayerData.getAccs();
		if(accs1.size()<= accs2.size()){
			return;
		}
		Inttable.Iterator ite1 = accs1.iterator();
		while(ite1.next()){
			ItemAdditionalData.Info[] info1 = (ItemAdditionalData.Info[])ite1.value();
			Inttable.Iterator ite2 = accs2.iterator();
			boolean find = false;
			while(ite2.next()){
				ItemAdditionalData.Info[] info2 = (ItemAdditionalData.Info[])ite2.value();
				for(int i = 0; i < info1.length; i++){
					if(info1[i].type==1 && info1[i].type == info2[i].type && ite1.key()==ite2.key()){
						find = true;
						break;
					}
				}
				if(find)break;
			}
			if(!find){
				dungeonPlayerData.setInfos(5, ite1.key(), info1);
			}
		}
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// Three booleans share one byte at positions 0, 1 and 2; readExternal must use the same
		// positions.
		int flags = RaldelinUtil.f(clear, 0)|RaldelinUtil.f(realtimeuseticket,1)|RaldelinUtil.f(ones,2);
		out.writeByte(flags);
		
		out.writeObject(winitems);
		out.writeObject(getitems);
		
		
		StreamTool.writeSignedPackedLong(oldscore, out);
		StreamTool.writePackedInt(getscore, out);
		StreamTool.writePackedInt(bonus, out);
		StreamTool.writePackedInt(gamemoney, out);
		// The enemy count goes out as a short and is read back unsigned, so it ranges 0..65535.
		// Each enemy id is a short and each busting uid a full int.
		out.writeShort(enemynum);
		for(int l=0;l<enemynum;l++){
			out.writeShort(enemy[l]);
			out.writeInt(busteruid[l]);
		}
		// The new-face count fits one byte, so only its low 8 bits survive the round trip.
		out.writeByte(newfacenum);
		for(int l=0;l<newfacenum;l++){
			out.writeShort(newface[l]);
		}
		
		out.writeObject(newquest);
		
		out.writeInt(myuid);
		
		
		int l = (episodelist==null)?0:episodelist.length;
		out.writeShort(l);
		for(int i=0;i<l;i++){
			out.writeShort(episodelist[i]);
		}
		out.writeShort(playepisodeid);
		// continueCount and player_num share one short as its high and low byte; for example 2 and
		// 4 give 0x0204.
		out.writeShort(((continueCount&0xff)<<8)|(player_num&0xff));
		out.writeInt(masterid);
		
		out.writeShort(roomid);

		out.writeByte(killpt);
		out.writeByte(diept);
		out.writeShort(atkpt);
		out.writeShort(dmgpt);
		out.writeShort(wpused);
		out.writeInt(playtime);
		out.writeByte(floor);
		out.writeByte(oldeprank);
		out.writeByte(bossnum);
		out.writeByte(pickedKey);
		
		out.writeObject(hmac);
		//▼アイテムテーブル情報,ランダムアイテム
		// randiteminfo:アイテムテーブルから引いたアイテムindex
		// randiteminfo2:ランダムアイテムのindex
		out.writeObject(randiteminfo);
		out.writeObject(randiteminfo2);
	}
	
	
	/**
	 * Reads fields in exactly the order writeExternal writes them. Arrays are rebuilt at the sizes
	 * read from the stream, and enemynum and newfacenum are restored with them.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		int flags = in.readByte() & 0xff;
		clear = RaldelinUtil.f(flags,0);
		realtimeuseticket = RaldelinUtil.f(flags, 1);
		ones = RaldelinUtil.f(flags, 2);
		winitems = (UserItems.Item[]) in.readObject();
		getitems = (UserItems.Item[]) in.readObject();
		
		oldscore = StreamTool.readSignedPackedLong(in);
		getscore = StreamTool.readPackedInt(in);
		bonus = StreamTool.readPackedInt(in);
		gamemoney = StreamTool.readPackedInt(in);
		enemy = new int[enemynum = in.readShort() & 0xffff];
		busteruid = new int[enemynum];
		for(int l =0;l<enemy.length;l++){
			enemy[l] = in.readShort();
			busteruid[l] = in.readInt();
		}
		newface = new int[newfacenum = in.readByte() & 0xff];
		for(int l =0;l<newface.length;l++){
			newface[l] = in.readShort();
		}
		newquest = (UserQuest)in.readObject();
		
		myuid = in.readInt();
		
		int l;
		// With a length of 0, episodelist is not reassigned and keeps whatever value the object
		// already had.
		if((l=in.readShort())>0){
			episodelist = new int[l];
			for(int i=0;i<l;i++){
				episodelist[i] = in.readShort(); 
			}
		}
		playepisodeid = in.readShort();
		l= in.readShort();
		continueCount = (l>>8)&0xff;
		player_num = l&0xff;
		masterid = in.readInt();
		roomid = in.readShort();
		// readByte and readShort sign-extend, so a byte field above 127 or a short field above
		// 32767 comes back negative.
		killpt = (int)in.readByte();
		diept = (int)in.readByte();
		atkpt = (int)in.readShort();
		dmgpt = (int)in.readShort();
		wpused = (int)in.readShort();
		playtime = (int)in.readInt();
		floor = (int)in.readByte();
		oldeprank = (int)in.readByte();
		bossnum = (int)in.readByte();
		pickedKey = (int)in.readByte();
		
		hmac = (byte[])in.readObject(); 
		randiteminfo = (int[][])in.readObject();
		randiteminfo2 = (int[])in.readObject();
	}
	 

}
