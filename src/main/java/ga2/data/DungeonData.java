/*
 * Holds a dungeon definition: stages made of rooms with doors and effects, floors that point at
 * stages and enemy lists, enemy and NPC tables, level tables and speech lines. Most nested types
 * are Externalizable, and each writeExternal emits its fields in a fixed order that the paired
 * readExternal must read back in the same order. StageData.connectRoom builds two-way room links,
 * capped by connectOver. Static helpers build the gallipot price list from the shop lineup on
 * first use and cache it in a volatile field.
 */
package ga2.data;

import ga2.data.net.RotenInfo;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.io.StreamTool;

/**
 * As a top-level Externalizable class it relies on the implicit public no-arg constructor, which
 * deserialization needs.
 */
public class DungeonData implements Externalizable,Cloneable{
	public static class RoomData implements Externalizable,Cloneable{
		/**
		 * The room type constants are declared just below the field they apply to; the values are
		 * 0, 1, 2, 6, 8 and 16.
		 */
		public int type=BASIC;//部屋タイプ
			//basic
			public static final int BASIC=0;
			//スタートルーム	
			public static final int START=1;
			//ゴール
			public static final int GOAL=2;
			//ゴールがないブロック
			public static final int NO_GOAL=8;
			//ボス部屋
			public static final int BOSS=6;
			
			//beforebgmtail、afterbgmheadを有効にする
			public static final int THROUGH=16;
			
		
		//ドア配置情報
		public DoorInfo[] door;
		
		//部屋と部屋の接続情報
		public int[] link_roomInfo;
		
		//環境効果情報
		public EfxInfo[] efx;
		
		//bgmid
		public String bgmid;

		
		//引数の部屋が接続されているか
		public boolean isConnectRoom(int roomid){
			// A null link list means the room has no connections yet, so the answer is false
			// rather than an exception.
			if(link_roomInfo==null){
				return false;
			}
			// A linear scan is enough because connectRoom refuses duplicates and caps each list at
			// three entries.
			for(int i=0;i<link_roomInfo.length;i++){
				if(link_roomInfo[i]==roomid){
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Object.clone gives a shallow copy, then link_roomInfo is reset so the copy starts
		 * unconnected. Doors are cloned one by one, but the efx array stays shared with the
		 * original. A null door element throws inside the loop, and the catch then makes the whole
		 * clone return null.
		 */
		public Object clone(){
			try{
				RoomData rd=(RoomData)super.clone();
				rd.link_roomInfo=null;
				if(door!=null){
					rd.door=new DoorInfo[door.length];
					for(int i=0;i<door.length;i++){
						rd.door[i]=(DoorInfo)door[i].clone();
					}
				}
				return rd;
			}catch(Exception e){
				return null;
			}
		}
		
		/**
		 * link_roomInfo is not written, so room connections do not survive serialization and
		 * readExternal leaves it as it was. The order type, bgmid, door, efx must match
		 * readExternal.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeInt(type);
			out.writeObject(bgmid);
			out.writeObject(door);
			out.writeObject(efx);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			type=in.readInt();
			bgmid=(String)in.readObject();
			door=(DoorInfo[])in.readObject();
			efx=(EfxInfo[])in.readObject();
		}
	}
	
	/**
	 * Only pos, type and state are serialized; link_roomInfo, roomid and no are lost on a round
	 * trip.
	 */
	public static class DoorInfo implements Externalizable,Cloneable{
		//位置情報
		public Position pos;	
		//ドアのタイプ
		public int type;
	
		//表示状態
		public int state;
			public static final int CLOSE=0;
			public static final int OPEN=1;
			public static final int WALL=2;
		
		//接続情報
		public DoorInfo link_roomInfo;
		
		//接続部屋id
		public int roomid;
		public int no;
		
		public DoorInfo(){}
		
		/**
		 * The facing angle is given in degrees, converted to radians by KMath.D2R and then turned
		 * into a direction by KMath.unitdir.
		 */
		public DoorInfo(float px,float py,float pz,float dirdeg,int tp,int stat){
			pos=new Position(px,py,pz,KMath.unitdir(KMath.D2R(dirdeg)));

			type=tp;
			state=stat;
		}
		
		/**
		 * Shallow copy: the clone shares the same Position and linked DoorInfo objects as the
		 * original.
		 */
		public Object clone(){
			try{return super.clone();
			}catch(Exception e){return null;}
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(pos);
			out.writeInt(type);
			out.writeInt(state);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			pos=(Position)in.readObject();
			type=in.readInt();
			state=in.readInt();
		}
	}
	
	public static class EfxInfo implements Externalizable,Cloneable{
		//位置情報
		public Position pos;	
		
		//環境効果のタイプ
		public int type;
		
		//エフェクト強さ
		public float state;
		
		public EfxInfo(){}
		
		public EfxInfo(float px,float py,float pz,float dirdeg,int tp,float stat){
			pos=new Position(px,py,pz,KMath.unitdir(KMath.D2R(dirdeg)));
			type=tp;
			state=stat;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(pos);
			out.writeInt(type);
			out.writeFloat(state);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			pos=(Position)in.readObject();
			type=in.readInt();
			state=in.readFloat();
		}
	}
	
	/**
	 * A stage's rooms are linked at runtime through connectRoom; door and efx hold stage-wide data
	 * separate from the per-room DoorInfo and EfxInfo.
	 */
	public static class StageData implements Externalizable,Cloneable{
		//ステージ名
		public String stage;
		
		//ルーム情報
		public RoomData[] room;
		
		//ドア情報
		public DoorData[] door;
		
		//環境効果情報
		public EfxData[] efx;
		
		
		
		/**
		 * 二つのルームを接続する
		 * @param roomid1
		 * @param roomid2
		 * @return	true:成功　false:失敗
		 */
		public boolean connectRoom(int roomid1,int roomid2){
			//既に接続されているか、接続限度を超えている
			if(room[roomid1].link_roomInfo!=null){
				// All three rejection checks run before any array is changed, so a false return
				// leaves both rooms untouched. Only roomid1's list is checked for a duplicate,
				// because links are always added in pairs.
				if(connectOver(roomid1)){
					return false;
				}
				for(int i=0;i<room[roomid1].link_roomInfo.length;i++){
					if(room[roomid1].link_roomInfo[i]==roomid2){
						return false;
					}
				}
			}
			if(room[roomid2].link_roomInfo!=null){
				if(connectOver(roomid2)){
					return false;
				}
			}
			
			//roomid1の配列を延長
			if(room[roomid1].link_roomInfo==null){
				room[roomid1].link_roomInfo=new int[1];
			}else{
				// Each link grows the array by exactly one element, so its length always equals
				// the number of links.
				int[] tmp=new int[room[roomid1].link_roomInfo.length+1];
				System.arraycopy(room[roomid1].link_roomInfo,0,tmp,0,room[roomid1].link_roomInfo.length);
				room[roomid1].link_roomInfo=tmp;
			}
			room[roomid1].link_roomInfo[room[roomid1].link_roomInfo.length-1]=roomid2;
			
			//roomid2の配列を延長
			if(room[roomid2].link_roomInfo==null){
				room[roomid2].link_roomInfo=new int[1];
			}else{
				int[] tmp=new int[room[roomid2].link_roomInfo.length+1];
				System.arraycopy(room[roomid2].link_roomInfo,0,tmp,0,room[roomid2].link_roomInfo.length);
				room[roomid2].link_roomInfo=tmp;
			}
			// Example: two empty rooms 0 and 1 become 0:[1] and 1:[0]; a later connectRoom(0,2)
			// makes room 0 hold [1,2].
			room[roomid2].link_roomInfo[room[roomid2].link_roomInfo.length-1]=roomid1;
			return true;
		}
		
		/**
		 * ルームが限度いっぱいまで接続されているか
		 * @param roomid
		 * @return	true:超えてる　false:まだ大丈夫
		 */
		public boolean connectOver(int roomid){
			// The cap is the room's door count limited to three. For example, a room with 2 doors
			// and 2 links is full, while a room with 5 doors is full at 3 links. The door array
			// must be non-null.
			int max=room[roomid].door.length;
			if(max>3)max=3;
			// isConnect runs first, so the length is only read when the list exists.
			if(isConnect(roomid) && room[roomid].link_roomInfo.length>=max){
				return true;
			}
			return false;
		}
		
		/**
		 * ルームが一つでも接続されているか
		 * @param roomid
		 * @return	true:接続あり　false:接続なし
		 */
		public boolean isConnect(int roomid){
			if(room[roomid].link_roomInfo!=null){
				return true;
			}
			return false;
		}
		
		
		/**
		 * Rooms are cloned through RoomData.clone, so the copied stage has no room links. The door
		 * and efx arrays are shared with the original.
		 */
		public Object clone(){
			try{
				StageData sd=(StageData)super.clone();
				if(room!=null){
					sd.room=new RoomData[room.length];
					for(int i=0;i<room.length;i++){
						sd.room[i]=(RoomData)room[i].clone();
					}
				}
				return sd;
			}catch(Exception e){
				return null;
			}
		}
		
		/**
		 * The order stage, room, door, efx must match readExternal.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(stage);
			out.writeObject(room);
			out.writeObject(door);
			out.writeObject(efx);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			stage=(String)in.readObject();
			room=(RoomData[])in.readObject();
			door=(DoorData[])in.readObject();
			efx=(EfxData[])in.readObject();
		}
	}

	/**
	 * scm is written with writeObject, so whatever object it holds at runtime must itself be
	 * serializable.
	 */
	public static class DoorData implements Externalizable,Cloneable{
		//doordata	実体はgraphics
		public Object scm;
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(scm);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			scm=in.readObject();
		}
	}
	
	public static class EfxData implements Externalizable,Cloneable{
		//efxdata
		public String[] scm;
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(scm);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			scm=(String[])in.readObject();
		}
	}
	//////////////////////////////////////////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	public StageData[] stage;
	
	/**
	 * info holds bit flags; WIPE_OUT_GOAL is 0, meaning no flag is set.
	 */
	public static class FloorData implements Externalizable,Cloneable{
		public int stageid;
		public int stagelightid;
		
		public int info;
			//一掃するまでクリアしない
			public static final int WIPE_OUT_GOAL=0;
			//一掃したらフロアダウン
			public static final int WIPE_OUT_FLOOR=0x0001;
			//戦闘しなければクリアにならない	defのワイプ罠の影響を受けず、最後の1体になる
			public static final int POSSESSION=0x0002;
			
			//ゴールに移動できない
			public static final int ESCAPE_FLOOR=0x0080;
			
		//複数のステージ情報
		public int[] roomlist;
		public int room_min;
		public int room_max;
		
		//次に移動するフロアid
		public int changeFloor=-1;
		
		//時間制限(ないなら0)
		public int timelimit;
		
		//敵リスト
		public EnemyInfo[] enemylist;
		
		//フロアのタイトル換えがあった時
		public String stagetitle;
		
		//フロアに配置するNPC
		public FloorNPC floornpc;
		
		
		public void writeExternal(ObjectOutput out) throws IOException{
			// writeByte keeps only the low 8 bits and readByte sign-extends them, so every byte
			// field must stay in -128..127. For example, changeFloor -1 round-trips as -1, but a
			// stageid of 200 would come back as -56.
			out.writeByte(stageid);
			out.writeByte(stagelightid);
			
			out.writeByte(info);
			
			out.writeByte(room_min);
			out.writeByte(room_max);
			out.writeByte(changeFloor);
			// timelimit is the only scalar here written at full int width.
			out.writeInt(timelimit);
			
			out.writeObject(roomlist);
			out.writeObject(enemylist);
			out.writeObject(stagetitle);
			out.writeObject(floornpc);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			stageid=in.readByte();
			stagelightid=in.readByte();
			
			info=in.readByte();
			
			room_min=in.readByte();
			room_max=in.readByte();
			changeFloor=in.readByte();
			timelimit=in.readInt();
			
			roomlist=(int[])in.readObject();
			enemylist=(EnemyInfo[])in.readObject();
			stagetitle=(String)in.readObject();
			floornpc=(FloorNPC)in.readObject();
		}
	}
	public FloorData[] floor;

	public static class EnemyInfo implements Externalizable,Cloneable{
		/**
		 * The template holds ten entries of 10. Each instance clones it for traprate, so editing
		 * one enemy list's rates does not change the default or any other instance.
		 */
		static final int[] traprate_def={10,10,10,10,10,10,10,10,10,10};

		//出現タイプ
		//0スタート時に出現
		//1部屋つき、部屋に入った時に出現
		//2部屋つき、部屋に入った時に全滅させるまで出現
		//3アイテムを持ってる間
		public int type;
			public static final int STAGE_START=0;
			public static final int IN_ROOM=1;
			public static final int IN_ROOM_ALL=2;
			public static final int HAVE_ITEM=3;
		
		//敵のid
		public int[] enemyid;
		
		//罠で出現率変化		最後の敵の出現率を100%とした場合の比率で
		public int[] traprate=traprate_def.clone();
		
		//Xタイプ以外の場合にトラップを発動させる部屋数
		public int trapmin,trapmax;
		
		/**
		 * type, trapmin and trapmax go out as single signed bytes, so they share the -128..127
		 * limit.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeByte(type);
			out.writeByte(trapmin);
			out.writeByte(trapmax);
			out.writeObject(enemyid);
			out.writeObject(traprate);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			type=in.readByte();
			trapmin=in.readByte();
			trapmax=in.readByte();
			enemyid=(int[])in.readObject();
			traprate=(int[])in.readObject();
		}
	}
	public EnemyData[] enemy;
	
	public static class EnemyData implements Externalizable,Cloneable{
		//出現率
		public float rate=1;
		
		//npcid
		public int npcid;
		
		//レベルタイプ
		//0 全階適用
		//1 定めたレベル


		//101 +
		//102 -
		public int level;
		
		public int type;
			public static final int START_SET=1;
			public static final int TREASURE=3;
			public static final int BOSS=4;
			public static final int KEY=8;
		public Object dropItemInfo;
		
		/**
		 * rate and npcid keep full width, while level and type are truncated to a signed byte.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeFloat(rate);
			out.writeInt(npcid);
			out.writeByte(level);
			out.writeByte(type);
			out.writeObject(dropItemInfo);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			rate=in.readFloat();
			npcid=in.readInt();
			level=in.readByte();
			type=in.readByte();
			dropItemInfo=in.readObject();
		}
	}
	
	public static class NPCData implements Externalizable,Cloneable{
		public static final int TYPE_DSHOP=1;
		
		//種類
		public int type;	//1
		//npcid
		public int npcid;
		//種類ごとのid
		public int subid;
		
		/**
		 * Each step must succeed in turn: the type is TYPE_DSHOP and a dungeon shop exists, a
		 * vendor is found for subid, its ticket event item exists with RotenTicketData as arg, and
		 * createRotenInfo returns non-null. The result is then Object[]{RotenInfo, ticket emotion,
		 * Object[]{board text, board color}}. Any failed step gives null.
		 */
		public Object createDungeonShopData(int[] eid){
			Object ret=null;
			GameSetting set=GameSetting.getSetting();
			if(type==TYPE_DSHOP && set.dungeonshop!=null){
				VenderMaster.Vender v=set.dungeonshop.getVender(subid);
				if(v!=null){
					EventItem ei=set.getEventItem(v.ticketid);
					if(ei!=null && ei.arg instanceof EventItem.RotenTicketData){
						EventItem.RotenTicketData t=(EventItem.RotenTicketData)ei.arg;
						RotenInfo ri=set.dungeonshop.createRotenInfo(subid,0,eid);
						if(ri!=null){
							ret=new Object[]{ri,t.emotion,new Object[]{v.boardtext,v.boardcolor}};
						}
					}
				}
			
			}
			return ret;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeByte(type);
			StreamTool.writePackedInt(npcid,out);
			out.writeByte(subid);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			// Masking with 0xff reads type and subid back as unsigned 0..255. For example, 200 is
			// written as byte -56 and read back as 200.
			type=((int)in.readByte())&0x00ff;
			// npcid uses the packed-int pair from StreamTool; the read side must use readPackedInt
			// to stay aligned with the write side.
			npcid=StreamTool.readPackedInt(in);
			subid=((int)in.readByte())&0x00ff;
		}
	}
	
    public static class FloorNPC implements Externalizable,Cloneable{
    	public Info[] list;
    	/**
    	 * num counts filled slots in list; it is not serialized.
    	 */
    	private int num;
    	
    	public void addInfo(int npcid){
    		// Without an explicit rate, each NPC gets a rate of 1.
    		addInfo(npcid,1);
    	}
    	
    	public void addInfo(int npcid,float rate){
    		if(list==null){
    			list=new Info[1];
    		}
    		// The array grows by one slot only when full, so after each add list.length equals
    		// num. For example, the second add grows it from length 1 to 2.
    		if(num>=list.length){
    			Info[] old=list;
    			list=new Info[old.length+1];
    			System.arraycopy(old,0,list,0,old.length);
    		}
    		list[num++]=new Info(npcid,rate);
    	}
    	
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(list);
		}
		
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			list=(Info[])in.readObject();
		}
    	
    	public static class Info implements Externalizable,Cloneable{
    		public int npcid;
    		public float rate;
    		
    		public Info(){}
    		
    		public Info(int id,float r){
    			npcid=id;
    			rate=r;
    		}
    	
			public void writeExternal(ObjectOutput out) throws IOException{
				StreamTool.writePackedInt(npcid,out);
				out.writeFloat(rate);
			}
			
			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
				npcid=StreamTool.readPackedInt(in);
				rate=in.readFloat();
			}
    	}
    }
	

	public static class PlayerLvInfo implements Externalizable,Cloneable{
		public LvData[] lvData;
		
		/**
		 * Scans from the highest entry down and returns the level of the first entry whose exp
		 * threshold is reached, which assumes lvData is sorted by ascending exp. For example, with
		 * entries (1,0), (2,100), (3,250), exp 180 fails 250, passes 100 and gives level 2. A null
		 * table or exp below every threshold gives 1.
		 */
		public int getLevel(int exp){
			int lv=1;
			if(lvData!=null){
				for(int i=lvData.length-1;i>=0;i--){
					if(exp>=lvData[i].exp){
						lv=lvData[i].lv;
						break;
					}
				}
			}
			return lv;
		}
		
		/**
		 * Returns the increase of the first entry matching lv, or 0 when the level is absent or
		 * the table is null.
		 */
		public int getIncrease(int lv){
			if(lvData!=null){
				for(int i=0;i<lvData.length;i++){
					if(lv==lvData[i].lv){
						return lvData[i].increase;
					}
				}
				return 0;
			}else{
				return 0;
			}
		}
		
		/**
		 * A level that is absent, or a null table, gives 99999999 instead of an error.
		 */
		public int getExp(int lv){
			if(lvData!=null){
				for(int i=0;i<lvData.length;i++){
					if(lv==lvData[i].lv){
						return lvData[i].exp;
					}
				}
				return 99999999;
			}else{
				return 99999999;
			}
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(lvData);
		}
		
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			lvData=(LvData[])in.readObject();
		}
		
		public static class LvData implements Externalizable,Cloneable{
			public int lv;
			public int exp;
			public int increase;
			
			public LvData(){}
			
			public LvData(int _lv,int _exp,int _increase){
				lv=_lv;
				exp=_exp;
				increase=_increase;
			}
			
			public void writeExternal(ObjectOutput out) throws IOException{
				// lv is stored as a signed byte, so levels above 127 would read back negative.
				out.writeByte(lv);
				out.writeInt(exp);
				out.writeInt(increase);
			}
			
			public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
				lv=in.readByte();
				exp=in.readInt();
				increase=in.readInt();
			}
		}
	}
	
	public PlayerLvInfo HPLvInfo;
	public PlayerLvInfo attackPowerLvInfo;
	
	/**
	 * getEscapeItem hands out this same instance on every call.
	 */
	private static final UserItems.Item escapeItem=new UserItems.Item((byte)15,41,1,0,0,0);
	public static UserItems.Item getEscapeItem(){
		return escapeItem;
	}
	
	/**
	 * Stays null until the first getGallipotData call, then holds the built list; volatile makes
	 * the finished array visible to other threads.
	 */
	private static volatile GallipotData[] gallipot;
	/**
	 * These fallback entries use the two-argument constructor, so they are priced in MONEYTYPE_RM.
	 */
	private static final GallipotData[] defgallipot={
		new GallipotData(new UserItems.Item((byte)12,1552,1,0,0,0),100),
		new GallipotData(new UserItems.Item((byte)12,1553,1,0,0,0),300),
		new GallipotData(new UserItems.Item((byte)12,1554,1,0,0,0),1000),
	};
	public static class GallipotData{
		public static final int MONEYTYPE_GM=0;
		public static final int MONEYTYPE_RM=1;
		public UserItems.Item item;
		public int moneytype;
		public int price;
		
		public GallipotData(){}
		
		public GallipotData(UserItems.Item _item,int _price){
			this(_item,_price,MONEYTYPE_RM);
		}
		
		public GallipotData(UserItems.Item _item,int _price,int _type){
			item=_item;
			price=_price;
			moneytype=_type;
		}
	}
	public static GallipotData[] getGallipotData(){
    	// The null check is outside the lock, so two threads can both build a list; the last
    	// assignment wins. Once set, the list is never rebuilt, so later shop lineup changes are
    	// not reflected.
    	if(gallipot==null){
    		GallipotData[] list=new GallipotData[defgallipot.length];
    		synchronized(GameSetting.getSetting().shoplineup){
    			ShopLineupData shoplineup=GameSetting.getSetting().shoplineup;
    			for(int i=0;i<list.length;i++){
        			ShopData.Item shopItem=shoplineup.getShopItem(defgallipot[i].item.kind,defgallipot[i].item.id);
        			if(shopItem!=null){
        				// The currency with the larger price is chosen, and ties go to RM. For
        				// example, gmprice 500 with rmprice 300 gives a GM entry at 500. The
        				// entry's price is the price of the chosen currency.
        				int type=shopItem.gmprice>shopItem.rmprice ? GallipotData.MONEYTYPE_GM : GallipotData.MONEYTYPE_RM;
        				list[i]=new GallipotData(new UserItems.Item(
        						shopItem.kind,
        						shopItem.id,
        						1,
        						0,0,0),
        					type==GallipotData.MONEYTYPE_GM ? shopItem.gmprice : shopItem.rmprice,
        							
        					type);
        			}else{
        				// An item missing from the shop lineup keeps its default entry and price.
        				list[i]=defgallipot[i];
        			}
        		}
    		}
    		// The array is published only after every slot is filled, so readers never see a
    		// half-built list.
    		gallipot=list;
    	}
		return gallipot;
	}
	
	/**
	 * Both negative and past-the-end indexes return null rather than throwing.
	 */
	public static GallipotData getGallipotData(int idx){
		if(idx<0)return null;
		GallipotData[] list=getGallipotData();
		return idx<list.length ? list[idx] : null;
	}
	
		public static final int TRAP_EXPLODE=0;
		public static final int TRAP_BOMB4=1;
		public static final int TRAP_MEGABOMB=2;
		public static final int TRAP_GROGGYGAS=3;
		public static final int TRAP_=4;
		public static final int TRAP_POISONGAS=5;
		public static final int TRAP_SLOWGAS=6;
		public static final int TRAP_BARRIOR=7;
		public static final int TRAP_NAPALM=8;
		public static final int TRAP_CURSEGAS=9;
	
	/**
	 * Counts the leading non-null floors and returns the index of the last one. For example, [f0,
	 * f1, null, f3] stops at 2 and returns 1. A null array, an empty array or a null first floor
	 * gives -1.
	 */
	public int getLastFloor(){
		int f=0;
		if(floor!=null){
			for(;f<floor.length;f++){
				if(floor[f]==null){
					break;
				}
			}
		}
		return f-1;
	}
	
	/**
	 * The first EnemyData with a matching npcid decides the result, and later entries with the
	 * same id are never checked. A one-level ItemInfo array is returned as stored, a two-level one
	 * returns its first row, and anything else, including null, gives null.
	 */
	public ItemInfo[] getDropItemInfo(int npcid){
		if(enemy==null)return null;
		
		for(int i=0;i<enemy.length;i++){
			if(enemy[i].npcid==npcid){
				if(enemy[i].dropItemInfo instanceof ItemInfo[]){
					return (ItemInfo[])enemy[i].dropItemInfo;
				}else if(enemy[i].dropItemInfo instanceof ItemInfo[][]){
					return ((ItemInfo[][])enemy[i].dropItemInfo)[0];
				}else{
					return null;
				}
			}
		}
		
		return null;
	}
	
	public NPCData[] npc;
	////////////////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////
	public SpeakData speak;
	/**
	 * speach is inherited from GuardianData.Episode; only that field is serialized.
	 */
	public static class SpeakData
		extends GuardianData.Episode
		implements Externalizable,Cloneable{

		public static final int START_DUNGEON=1;
		public static final int DAMAGE=2;
		public static final int SET_MONSTER=3;
		public static final int SET_MONSTER_EXGOAL=4;
		public static final int LEVEL_UP=5;
		public static final int OPEN_GOAL=6;
		public static final int OPEN_WARP=7;
		public static final int ENTER_GOAL=8;
		public static final int ENTER_EXIT=9;
		public static final int POISON=10;
		public static final int SET_MONSTER_MANY=11;
		public static final int SET_MONSTER_LASTROOM=12;
		public static final int OPEN_DOOR_LASTROOM=13;
		public static final int TRAP_NUM=14;
		public static final int WARP_OUT=15;
		
		/**
		 * The outer array starts at 16 rows, covering kinds 0 to 15 above, and grows to kind+1
		 * when needed. With setAbs, or when the row is empty, the row is replaced by a fresh array
		 * of length no+1, dropping earlier lines. Otherwise it grows and keeps them. For example,
		 * with a row of length 2, no=4 keeps slots 0 and 1, leaves 2 and 3 null, and sets slot 4.
		 */
		public void setSpeach(int kind,int no,Speach spc,boolean setAbs){
			if(speach==null)speach=new Speach[16][];
			if(speach.length<=kind){
				Speach[][] s=new Speach[kind+1][];
				System.arraycopy(speach,0,s,0,speach.length);
				speach=s;
			}
			if(speach[kind]==null || setAbs){
				speach[kind]=new Speach[no+1];
			}else if(speach[kind].length<=no){
				Speach[] s=new Speach[no+1];
				System.arraycopy(speach[kind],0,s,0,speach[kind].length);
				speach[kind]=s;
			}
			speach[kind][no]=spc;
		}
		
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeObject(speach);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
			speach=(Speach[][])in.readObject();
		}
	}
	
	/**
	 * The order stage, floor, enemy, npc, the two level tables, then speak must match
	 * readExternal, since each field is read back by position.
	 */
	public void writeExternal(ObjectOutput out) throws IOException{
		out.writeObject(stage);
		out.writeObject(floor);
		out.writeObject(enemy);
		out.writeObject(npc);
		
		out.writeObject(HPLvInfo);
		out.writeObject(attackPowerLvInfo);
		
		out.writeObject(speak);
	}
	
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException{
		stage=(StageData[])in.readObject();
		floor=(FloorData[])in.readObject();
		enemy=(EnemyData[])in.readObject();
		npc=(NPCData[])in.readObject();

		HPLvInfo=(PlayerLvInfo)in.readObject();
		attackPowerLvInfo=(PlayerLvInfo)in.readObject();

		speak=(SpeakData)in.readObject();
	}
}
