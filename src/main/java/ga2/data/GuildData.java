/*
 * Holds one guild's persistent state (members with their ranks and scores, star points, a bitset
 * of bought goods and a room layout) and changes it through the synchronized operate method. That
 * method finds the acting member, checks their rank with checkAuth, then dispatches to helpers
 * such as addScore, buy or removeMember. Member keeps each player's lifetime score, a gain counter
 * reset per week id and a guild battle score reset per period. Stage copies the room fields for
 * editing, toGuildInfo builds a lighter summary, and each class writes its own compact
 * Externalizable format.
 */
package ga2.data;

import ga2.data.net.AmpedException;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class GuildData implements Externalizable,Cloneable
{
	public static final byte GUILD_VERSION = 1;
	/**
	 * Shared empty array used as the default so members is never null before a read or constructor
	 * fills it.
	 */
	public static final Member[] m0 = {};

	/**
	 * Indexed by grade, so grade must stay within 0 to 9; buy raises grade to at most 9.
	 */
	public static final int[] maxmembers = {10,20,30,40,50,60,70,80,90,100};
	/**
	 * The ranks ascend, which lets checkAuth test a minimum rank with a single comparison.
	 */
	public static final int AUTH_NOTMEMBER = 0;
	public static final int AUTH_MEMBER = 1;
	public static final int AUTH_ADMIN = 2;
	public static final int AUTH_MASTER = 3;

	public static final int
	OP_ADDSCORE = 1
	, OP_REMOVEMEMBER = 2
	,OP_ADDSCORE_GUILDBATTLE = 13
	, OP_ADDMEMBER = 3
	, OP_SETADMIN = 4
	, OP_UPDATEICON = 5
	, OP_CHANGENAME = 6
	, OP_CHANGECOMMENT = 7
	, OP_CHANGEMASTER = 8
	, OP_ROOMLAYOUT = 9
	, OP_CHANGEICON = 10
	, OP_BUY = 11
	, OP_DONATE = 12
	;

	/**
	 * One player's entry in a guild, holding the rank, lifetime score and per-week and
	 * per-battle-period counters.
	 */
	public static class Member
	{
		public int uid;
		public int auth;
		public long score;
		public int weekid;
		public int gain;
		/**
		 * Entry 0 holds the period the score in entry 1 belongs to; checkScoreGuildBattle zeroes
		 * entry 1 when that period is no longer current.
		 */
		public int[] score_guildbattle=new int[2];//0: period, 1: score
		
		public Member()
		{
		}
		
		/**
		 * The lifetime score always grows, while gain is first reset if wid differs from the
		 * stored week, so gain counts only points from the current week.
		 */
		public void addScoreDirect(int wid,int pt){
			score += pt;
			checkGain(wid);
			gain += pt;
		}
		
		private void checkGain(int wid)
		{
			if(weekid!=wid)
			{
				weekid = wid;
				gain = 0;
			}
		}
		
		public int getGain(int wid)
		{
			checkGain(wid);
			return gain;
		}

		/**
		 * Returns the rank's share of sc: for sc=100 a member gets 25, an admin 50 and the master
		 * 100, and a non-member rank gets 0.
		 */
		public int getAddScore(int sc)
		{
			int addscore=0;
			switch(auth)
			{
				case AUTH_MEMBER:addscore = sc>>2;break;
				case AUTH_ADMIN:addscore = sc>>1;break;
				case AUTH_MASTER:addscore = sc;break;
			}
			return addscore;
		}
		
		/**
		 * The member's own score and gain always grow by a quarter of sc, whatever the rank, while
		 * the returned value is the rank-based share that the guild score receives.
		 */
		public int addScore(int wid,int sc)
		{
			int addscore=getAddScore(sc);

			addScoreDirect(wid,sc>>2);

			return addscore;
		}
		
		private void checkScoreGuildBattle() {
			if(!GuildBattleSetting.nowPeriod(score_guildbattle[0])) {
				score_guildbattle[0]=GuildBattleSetting.nowPeriod();
				score_guildbattle[1]=0;
			}
		}
		
		/**
		 * The period check runs even when the argument is not an Integer, so a stale score is
		 * still cleared in that case.
		 */
		public void addScoreGuildBattle(Object o) {
			checkScoreGuildBattle();
			if(o instanceof Integer) {
				int addscore=(Integer)o;
				score_guildbattle[1]+=addscore;
			}
		}
		
		public int getScoreGuildBattle() {
			checkScoreGuildBattle();
			return score_guildbattle[1];
		}
		
		/**
		 * weekid and the battle period are written as shorts, so only their low 16 bits survive a
		 * round trip.
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(uid);
			out.writeByte(auth);
			StreamTool.writeSignedPackedLong(score,out);
			StreamTool.writePackedInt(gain,out);
			// Format marker for the fields after it; readExternal reads the week and battle fields
			// only when this byte is at least 1.
			out.writeByte(1);
			out.writeShort(weekid);
			out.writeShort(score_guildbattle[0]);
			out.writeInt(score_guildbattle[1]);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			uid = in.readInt();
			auth = in.readByte()&0xff;
			score = StreamTool.readSignedPackedLong(in);
			gain = StreamTool.readPackedInt(in);
			int v = in.readByte()&0xff;
			if(v>=1) {
				weekid = in.readShort();
				score_guildbattle=new int[2];
				score_guildbattle[0]=in.readShort();
				score_guildbattle[1]=in.readInt();
			} else {
				in.readShort();
			}
		}
	}
	
	/**
	 * A request to change one guild, naming the guild, the acting user, an OP_ code and an
	 * op-specific argument that operate unpacks.
	 */
	public static class Operation implements Externalizable
	{
		public int gid;
		public int uid;
		public int op;
		public Object arg;
		
		public Operation()
		{
		}
		
		public Operation(int _op,int _gid,int _uid)
		{
			op = _op; gid = _gid; uid = _uid;
		}
		
		public Operation(int _op,UserInfo ui)
		{
			this(_op,ui.guild,ui.useridhash);
		}
		
		/**
		 * op is written as one byte, so codes must stay within 0 to 255 to read back unchanged.
		 */
		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeInt(gid);
			out.writeInt(uid);
			out.writeByte(op);
			out.writeObject(arg);
		}
		
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			gid = in.readInt();
			uid = in.readInt();
			op = in.readByte()&0xff;
			arg = in.readObject();
		}
	}
	
	/**
	 * Editable copy of a guild's room, made by getStage, whose layout entries use the same packing
	 * as GuildData.roomlayout.
	 */
	public static class Stage implements Externalizable
	{
		public int roomid;
		public int roomlevel;
		public short[] layout;

		public GuildSetting.Room getRoom()
		{
			return GameSetting.getSetting().guild.room[roomid];
		}

		public AmpedStageData getAmpedStageData()
		{
			GuildSetting.Room gr = GameSetting.getSetting().guild.room[roomid];
			return (AmpedStageData)ResourceManager.getContent(gr.path);
		}

		/**
		 * Matches only the low 7 bits of each entry, so the goods part of the entry is ignored
		 * when searching by layout id.
		 */
		public int layoutIndexOf(int lid)
		{
			if(layout==null) return -1;
			for (int i = 0; i < layout.length; i++) {
				if((layout[i]&0x7f)==lid) return i;
			}
			return -1;
		}

		/**
		 * Replaces the entry with the same layout id, or appends one, growing the array by one
		 * slot each time.
		 */
		public void setLayout(int lo)
		{
			int i = layoutIndexOf(lo&0x7f);
			if(i>=0) layout[i]=(short)lo;
			else if(layout==null) layout = new short[]{(short)lo};
			else
			{
				short[] old = layout;
				layout = new short[old.length+1];
				System.arraycopy(old,0,layout,0,old.length);
				layout[old.length] = (short)lo;
			}
		}

		/**
		 * Drops the matching entry by copying the parts before and after it; removing the last
		 * entry sets layout back to null rather than to an empty array.
		 */
		public void removeLayout(int lid)
		{
			int i = layoutIndexOf(lid);
			if(i>=0)
			{
				if(layout.length==1) layout=null;
				else
				{
					short[] old = layout;
					layout = new short[old.length-1];
					System.arraycopy(old,0,layout,0,i);
					System.arraycopy(old,i+1,layout,i,old.length-i-1);
				}
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException
		{
			out.writeByte(roomid);
			out.writeByte(roomlevel);
			out.writeObject(layout);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
		{
			roomid = in.readByte()&0xff;
			roomlevel = in.readByte()&0xff;
			layout = (short[])in.readObject();
		}
	}

	public int id;
	public long score;
	public int scorerank=-1;
	public int starpt;
	public String name="";
	public String comment="";
	public Member[] members=m0;
	public int iconid;
	public int grade;
	public int roomid;
	public int roomlevel;
	public short[] roomlayout;
	/**
	 * goods is a bitset with bit (id & 31) of word (id >>> 5) set for each bought goods id;
	 * touched is a dirty flag set by touch and cleared by checkTouched.
	 */
	public int[] goods=new int[1]; boolean touched;
	
	public GuildData()
	{
	}
	
	/**
	 * Creates a guild whose only member is the given user as master, starting with 1000 star
	 * points.
	 */
	public GuildData(int masteruid)
	{
		Member m = new Member();
		m.uid = masteruid;
		m.auth = AUTH_MASTER;
		members = new Member[]{m};
		starpt = 1000;
	}

	/**
	 * Object.clone makes a shallow copy, so the copy shares the members, goods and roomlayout
	 * arrays and the Member objects with this guild.
	 */
	public Object clone()
	{
		try
		{
			GuildData d = (GuildData)super.clone();
			return d;
		}
		catch (Exception ex) { return null; }
	}
	
	/**
	 * Puts the master's uid first: with uids [4,7,9] and 9 as master, the swap at i=2 gives
	 * [9,7,4].
	 */
	public GuildInfo toGuildInfo()
	{
		GuildInfo gi = new GuildInfo();
		gi.id = id;
		gi.name = name;
		gi.score = score;
		gi.grade = grade;
		gi.comment = comment;
		gi.iconid = iconid;
		gi.members = new int[members.length];
		for (int i = 0; i < members.length; i++) {
			gi.members[i] = members[i].uid;
			if(i!=0&&members[i].auth==AUTH_MASTER)
			{
				int tmp=gi.members[0]; gi.members[0] = gi.members[i]; gi.members[i] = tmp;
			}
		}
		return gi;
	}
	
	public Stage getStage()
	{
		Stage s = new Stage();
		s.roomid = roomid;
		s.roomlevel = roomlevel;
		// The layout is cloned so that edits made through the Stage do not change this guild until
		// they are applied back.
		s.layout = roomlayout==null?null:(short[])roomlayout.clone();
		return s;
	}
	
	public GuildSetting.Room getGuildRoom()
	{
		return GameSetting.getSetting().guild.room[roomid];
	}
	
	public int getMaxMembers()
	{
		return maxmembers[grade];
	}
	
	public boolean isMaster(int uid)
	{
		Member m = getMember(uid);
		return m==null?false:m.auth==AUTH_MASTER;
	}
	
	public Member getMember(int uid)
	{
		for (int i = 0; i < members.length; i++) {
			if(members[i].uid==uid) return members[i];
		}
		return null;
	}

	public int memberIndexOf(int uid)
	{
		for (int i = 0; i < members.length; i++) {
			if(members[i].uid==uid) return i;
		}
		return -1;
	}

	public Member getMaster()
	{
		for (int i = 0; i < members.length; i++) {
			if(members[i].auth==AUTH_MASTER) return members[i];
		}
		return null;
	}
	
	/**
	 * For id 37, word 37>>>5 = 1 and bit 37&31 = 5 are tested; negative ids or ids past the array
	 * report not owned.
	 */
	public boolean hasGoods(int id)
	{
		if(id<0) return false;
		if((id>>>5)>=goods.length) return false;
		if((goods[id>>>5]&(1<<(id&0x1f)))!=0) return true;
		return false;
	}

	/**
	 * A null list counts as no requirement and returns true, and an empty list also returns true.
	 */
	public boolean hasGoods(int[] ids)
	{
		if(ids==null) return true;
		for (int i = 0; i < ids.length; i++) {
			if(!hasGoods(ids[i])) return false;
		}
		return true;
	}

	/**
	 * Collects every owned goods whose type is 30 or higher, in the order of the settings table.
	 */
	public GuildSetting.Goods[] getOwnGoods(int[] types)
	{
		ArrayList list = new ArrayList();
		GuildSetting.Goods[] g = GameSetting.getSetting().guild.goods;
		for (int i = 0; i < g.length; i++) {
			if(g[i]!=null&&g[i].type>=30&&hasGoods(i)) list.add(g[i]);
		}
		return (GuildSetting.Goods[])list.toArray(new GuildSetting.Goods[list.size()]);
	}

	/**
	 * Returns the table index of the first goods with the given type, or -1, which hasGoods
	 * reports as not owned.
	 */
	public int getIndex(int type)
	{
		GuildSetting.Goods[] g = GameSetting.getSetting().guild.goods;
		for (int i = 0; i < g.length; i++) {
			if(g[i]!=null&&g[i].type==type) return i;
		}
		return -1;
	}

	/**
	 * Falls back to a rate of 1 when no goods has the type, so the multiplier leaves the value
	 * unchanged.
	 */
	public float getRate(int type)
	{
		GuildSetting.Goods[] g = GameSetting.getSetting().guild.goods;
		for (int i = 0; i < g.length; i++) {
			if(g[i]!=null&&g[i].type==type) return g[i].rate;
		}
		return 1f;
	}

	public GuildData operate(Operation operation) throws AmpedException
	{
		return operate(operation.uid,operation.op,operation.arg);
	}
	
	public int getScore(int uid,int sc)
	{
		Member m = getMember(uid);
		if(m==null) return 0;
		return m.getAddScore(sc);
	}
	
	/**
	 * Synchronized so that concurrent operations on one guild apply one at a time; an unknown uid
	 * or too low a rank throws before any field changes, and op codes without a case leave the
	 * guild unchanged.
	 */
	public synchronized GuildData operate(int uid,int op,Object arg) throws AmpedException
	{
		Member m = getMember(uid);
		if(m==null) throw new AmpedException(81);
		switch(op)
		{
			case OP_ADDSCORE: addScore(m,arg); break;
			case OP_ADDSCORE_GUILDBATTLE: m.addScoreGuildBattle(arg); break;
			case OP_REMOVEMEMBER:
				// A member may remove themselves, while removing anyone else needs the master
				// rank.
				if(m.uid!=RaldelinUtil.argi(arg,0)) checkAuth(m.auth,AUTH_MASTER);
				removeMember(RaldelinUtil.argi(arg,0));
				break;
			case OP_ADDMEMBER:
				checkAuth(m.auth,AUTH_ADMIN);
				addMember(RaldelinUtil.argi(arg,0));
				break;
			case OP_SETADMIN:
				checkAuth(m.auth,AUTH_MASTER);
				setAdmin(RaldelinUtil.argi(arg,0),RaldelinUtil.argi(arg,1)!=0);
				break;
			case OP_CHANGENAME:
				checkAuth(m.auth,AUTH_MASTER);
				name = (String)RaldelinUtil.argv(arg,0);
				starpt = RaldelinUtil.argi(arg,1);
				break;
			case OP_CHANGECOMMENT:
				checkAuth(m.auth,AUTH_MASTER);
				comment = (String)RaldelinUtil.argv(arg,0);
				break;
			case OP_CHANGEMASTER:
				checkAuth(m.auth,AUTH_MASTER);
				changeMaster(RaldelinUtil.argi(arg,0),true);break;
			case OP_ROOMLAYOUT:
				checkAuth(m.auth,AUTH_MASTER);
				roomlayout = (short[])arg;
				break;
			case OP_CHANGEICON:
				checkAuth(m.auth,AUTH_MASTER);
				// The icon price is taken from star points but never drives them below zero.
				starpt = Math.max(0,starpt-GameSetting.getSetting().guild.iconedit_price);
				iconid = RaldelinUtil.argi(arg,0);
				break;
			case OP_BUY:
				checkAuth(m.auth,AUTH_MASTER);
				buy(RaldelinUtil.argi(arg,0));
				break;
			case OP_DONATE:
				donate(m,arg);
				break;
		}
		return this;
	}

	public synchronized void touch()
	{
		touched = true;
	}

	/**
	 * Reads and clears the flag in one synchronized step, so each touch is reported once.
	 */
	public synchronized boolean checkTouched()
	{
		if(touched)
		{
			touched = false;
			return true;
		}
		return false;
	}
	
	void checkAuth(int auth,int req) throws AmpedException
	{
		if(auth<req) throw new AmpedException(81);
	}

	/**
	 * o carries the week id and the raw score; the star point gain is sc/100 for members and
	 * admins and sc/50 for the master, before any boost.
	 */
	public void addScore(Member m,Object o)
	{
		int weekid = RaldelinUtil.argi(o,0);
		int sc = RaldelinUtil.argi(o,1);
		float spt = 0;
		switch(m.auth)
		{
			case AUTH_MEMBER: spt = sc/100f; break;
			case AUTH_ADMIN: spt = sc/100f; break;
			case AUTH_MASTER: spt = sc/50f; break;
		}
		// the strongest owned boost goods applies
		if(hasGoods(getIndex(18))) spt *= getRate(18);
		else if(hasGoods(getIndex(17))) spt *= getRate(17);
		else if(hasGoods(getIndex(16))) spt *= getRate(16);
		// The compound assignment converts the float sum back to int and drops the fraction: a
		// member with sc=250 adds 2.5, so 1000 star points become 1002.
		starpt += spt;

		int addscore = m.addScore(weekid,sc);
		score += addscore;
	}
	
	public void addMember(int uid) throws AmpedException
	{
		// Adding an existing member returns quietly, so a repeated request does nothing and raises
		// no error.
		if(getMember(uid)!=null) return;
		if(members.length>=getMaxMembers()) throw new AmpedException(84);
		Member m = new Member();
		m.uid = uid;
		m.auth = AUTH_MEMBER;
		m.score = 0;
		Member[] old = members;
		members = new Member[old.length+1];
		System.arraycopy(old,0,members,0,old.length);
		members[old.length] = m;
	}
	
	/**
	 * Throws if the uid is not a member; removing the master first hands the master rank to
	 * someone else, unless the master is the only member, in which case members becomes empty.
	 */
	public void removeMember(int uid) throws AmpedException
	{
		int mi = memberIndexOf(uid);
		if(mi<0) throw new AmpedException(83);
		if(members[mi].auth==AUTH_MASTER)
		{
			System.out.println("remove master.....");
			if(members.length>1)
			{
				// The first admin found becomes master, otherwise the first other member: removing
				// a master at index 0 with no admins promotes index 1.
				int newmaster = mi==0?1:0;
				for (int i = 0; i < members.length; i++) {
					if(members[i].auth==AUTH_ADMIN)
					{
						newmaster=i;
						break;
					}
				}
				changeMaster(members[newmaster].uid);
			}
		}
		Member[] old = members;
		members = new Member[old.length-1];
		System.arraycopy(old,0,members,0,mi);
		System.arraycopy(old,mi+1,members,mi,old.length-mi-1);
	}
	
	public void setAdmin(int uid,boolean b) throws AmpedException
	{
		Member m = getMember(uid);
		if(m==null) throw new AmpedException(82);
		// The master's rank cannot be changed here, only through changeMaster.
		if(m.auth==AUTH_MASTER) throw new AmpedException(83);
		m.auth = b?AUTH_ADMIN:AUTH_MEMBER;
	}

	public void changeMaster(int uid) throws AmpedException
	{
		changeMaster(uid,false);
	}

	/**
	 * toMember chooses whether the old master drops to member or to admin; if uid is already the
	 * master, the old and new entry are the same and it stays master.
	 */
	public void changeMaster(int uid,boolean toMember) throws AmpedException
	{
		Member m = getMaster();
		Member newm = getMember(uid);
		if(newm==null) throw new AmpedException(82);
		if(toMember) m.auth=AUTH_MEMBER;
		else m.auth = AUTH_ADMIN;
		newm.auth = AUTH_MASTER;
	}
	
	/**
	 * Throws if the goods is already owned or costs more than the current star points, and grows
	 * the bitset by whole words when the id is past its end.
	 */
	public void buy(int id) throws AmpedException
	{
		if(hasGoods(id)) throw new AmpedException(86);
		GuildSetting.Goods g = GameSetting.getSetting().guild.goods[id];
		if(g.price>starpt) throw new AmpedException(85);
		int i = id>>>5;
		if(i>=goods.length)
		{
			int[] old = goods;
			goods = new int[i+1];
			System.arraycopy(old,0,goods,0,old.length);
		}
		goods[i] |= 1<<(id&0x1f);
		starpt -= g.price;
		// Goods of types 2 to 10 raise grade to 1 to 9 (type 4 gives grade 3), and types 11 to 15
		// raise roomlevel to 1 to 5; a lower purchase never lowers them.
		if(g.type>=2&&g.type<=10) grade = Math.max(grade,1+g.type-2);
		else if(g.type>=11&&g.type<=15) roomlevel = Math.max(roomlevel,1+g.type-11);
	}
	
	public void donate(Member m,Object o) throws AmpedException
	{
		int weekid = RaldelinUtil.argi(o,0);
		int pt = RaldelinUtil.argi(o,1);
		// Each 100 donated points give the guild one star point, the remainder being dropped:
		// donating 250 adds 2 star points and 250 to the member's score and weekly gain.
		starpt += (pt/100);
		m.addScoreDirect(weekid,pt);
	}
	
	public int roomLayoutIndexOf(int lid)
	{
		if(roomlayout==null) return -1;
		for (int i = 0; i < roomlayout.length; i++) {
			if((roomlayout[i]&0x7f)==lid) return i;
		}
		return -1;
	}

	// each entry keeps the layout id in the low 7 bits and goods index + 1 above them
	public int getRoomLayoutGoods(int lid)
	{
		int i = roomLayoutIndexOf(lid);
		if(i<0) return -1;
		// An entry of 389 gives (384>>7)-1 = 2, so goods 2 is placed at layout 5; an entry with
		// nothing above the low 7 bits gives -1.
		return ((roomlayout[i]&0xff80)>>7)-1;
	}

	/**
	 * Same replace-or-append rule as Stage.setLayout, applied to the guild's own layout array.
	 */
	public void setRoomLayout(int lo)
	{
		int i = roomLayoutIndexOf(lo&0x7f);
		if(i>=0) roomlayout[i]=(short)lo;
		else if(roomlayout==null) roomlayout = new short[]{(short)lo};
		else
		{
			short[] old = roomlayout;
			roomlayout = new short[old.length+1];
			System.arraycopy(old,0,roomlayout,0,old.length);
			roomlayout[old.length] = (short)lo;
		}
	}

	public void removeRoomLayout(int lid)
	{
		int i = roomLayoutIndexOf(lid);
		if(i>=0)
		{
			if(roomlayout.length==1) roomlayout=null;
			else
			{
				short[] old = roomlayout;
				roomlayout = new short[old.length-1];
				System.arraycopy(old,0,roomlayout,0,i);
				System.arraycopy(old,i+1,roomlayout,i,old.length-i-1);
			}
		}
	}

	/**
	 * Starts with GUILD_VERSION so readExternal knows whether the rank and the two trailing ints
	 * follow.
	 */
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeByte(GUILD_VERSION);
		StreamTool.writePackedInt(id,out);
		StreamTool.writeSignedPackedLong(score,out);
		StreamTool.writePackedInt(starpt,out);
		out.writeUTF(name);
		out.writeUTF(comment);
		// The member count is written as one byte and read back as 0 to 255.
		out.writeByte(members.length);
		for (int i = 0; i < members.length; i++) {
			members[i].writeExternal(out);
		}
		out.writeInt(iconid);
		out.writeByte(grade);
		out.writeByte(roomid);
		out.writeByte(roomlevel);
		out.writeObject(roomlayout);
		out.writeObject(goods);
		// Written as scorerank+1 so that the unranked value -1 is stored as 0 in the unsigned
		// packed form.
		StreamTool.writePackedInt(scorerank+1,out);
		out.writeInt(0);
		out.writeInt(0);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		// The version byte is read signed, and the scorerank block is read only for version 1 or
		// higher, leaving scorerank at -1 for older data.
		int version = in.readByte();
		id = StreamTool.readPackedInt(in);
		score = StreamTool.readSignedPackedLong(in);
		starpt = StreamTool.readPackedInt(in);
		name = in.readUTF();
		comment = in.readUTF();
		members = new Member[in.readByte()&0xff];
		for (int i = 0; i < members.length; i++) {
			members[i] = new Member();
			members[i].readExternal(in);
		}
		iconid = in.readInt();
		// grade, roomid and roomlevel are read as signed bytes without masking, unlike the member
		// rank.
		grade = in.readByte();
		roomid = in.readByte();
		roomlevel = in.readByte();
		roomlayout = (short[])in.readObject();
		goods = (int[])in.readObject();
		if(version>=1)
		{
			scorerank = StreamTool.readPackedInt(in)-1;
			in.readInt();
			in.readInt();
		}
	}
}
