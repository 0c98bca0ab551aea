/*
 * Keeps the guild battle configuration, the current period and the ranking bulletins as static
 * state shared by server and client code. On the server, updateGuildBattlePeriod asks the ranking
 * database to advance the period and stores the period it returns. When a period has just closed,
 * it mails prizes to members of the ranked guilds, then builds a top-ten bulletin. On the client,
 * the progress bulletin is fetched once through the game connection and then cached. The nested
 * Externalizable types write a compact byte layout, and each read order mirrors its write order.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.data.net.AmpedException;
import ga2.server.ChannelServerProcess;
import ga2.server.DatabaseConnector;
import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.util.Clock;
import raldelin.util.RaldelinUtil;

public class GuildBattleSetting {
	/**
	 * A value of -1 means no period has been received yet. While it stays -1, sendBulletinInfo
	 * refuses and requestBulletinInfo keeps asking.
	 */
	private static int period=-1;
	public static Data data;
	public static BulletinInfo info;
	/**
	 * Filled only by getGuildBattleProgressBulletin; once it is non-null it is returned as is and
	 * never refetched there.
	 */
	public static BulletinInfo info_progress;
	/**
	 * 3 hours in milliseconds: 10,800,000.
	 */
	public static final int updateProgressTime=3*60*60*1000;
	/**
	 * Both times start at 0, so the first check passes at once for any non-negative Clock.time.
	 */
	private static int nextSendTime;
	private static int nextMaintainTime;
	/**
	 * A null data counts as disabled, so every entry point that calls this is a no-op until
	 * configuration is loaded.
	 */
	public static boolean enable(){
		if(data!=null&&data.enable)
			return true;
		else
			return false;
	}
	/**
	 * The reply is expected as [result code, new period, ranking rows]. The previous period is
	 * nowPeriod()-1 read after setPeriod, so a new period of 12 labels the bulletin 11. Code 1
	 * also sends prizes for it; code 2 labels the bulletin -1, which selects the current-period
	 * texts. If the command throws or returns a non-array, info is left as it was and returned.
	 */
	public static BulletinInfo updateGuildBattlePeriod(ChannelServerProcess proc){
		if(!enable()) return null;
		{
			DatabaseConnector rankdbcon=proc.getRankingDatabaseConnector();
			Object o=null;
			try{
				o=rankdbcon.command("update_guildbattleperiod",null,300000);
			}catch(Exception e){
				System.out.println("updateGuildBattlePeriod o:"+o+", e:"+e);
			}
			if(o instanceof Object[]){
				int res;
				res=RaldelinUtil.argi(o, 0);
				int _period=RaldelinUtil.argi(o,1);
				// Must run before befor_period is computed, because that value is derived from
				// nowPeriod().
				setPeriod(_period);
				int[][] ranking=(int[][])RaldelinUtil.argv(o, 2);
				int befor_period=GuildBattleSetting.nowPeriod()-1;
				if(res==1){
					sendPrize(befor_period,ranking,proc);
				}else if(res==2)
					befor_period=-1;
				// buildRanking returns null for an empty ranking, which clears info.
				info=buildRanking(befor_period, ranking, proc);
			}
		}
		return info;
	}
	/**
	 * Allows at most one send per 1000 Clock ticks, and only after a period is known.
	 */
	public static boolean sendBulletinInfo(){
		if(!enable()||period==-1) return false;
		int time=Clock.time();
		if(time>=nextSendTime){
			nextSendTime=time+1000;
			return true;
		}
		return false;
	}
	/**
	 * While enabled with no period, a request is allowed every 1000 ticks. Otherwise the next
	 * check is pushed seven days out, so a feature enabled after that check is not noticed until
	 * then.
	 */
	public static boolean requestBulletinInfo(){
		int time=Clock.time();
		if(time>=nextMaintainTime){
			boolean req=(enable()&&period==-1);
			if(req) nextMaintainTime=time+1000;
			else nextMaintainTime=time+7*24*60*60*1000;//7days
			return req;
		}
		return false;
	}
	/**
	 * A negative period_bulletin picks the current-ranking templates; any other value picks the
	 * previous-period templates. no wraps around the entry count: no=13 with 10 entries shows
	 * entry 3. The template is chosen by the entry's ranking and is given the period, guild name
	 * and score.
	 */
	public static String getBulletin(BulletinInfo _info,int no){
		if(_info==null) return null;
		
		String[] base;
		if(_info.period_bulletin<0)
			base=data.bulletintext;
		else base=data.bulletintext_befor;
		
		no%=_info.bulletin.length;
		Bulletin bulletin=_info.bulletin[no];
		
		return String.format(base[bulletin.ranking],_info.period_bulletin,bulletin.name,bulletin.score);
	}
	public static String getBulletinProgress(int no){
		BulletinInfo _info=getGuildBattleProgressBulletin();
		return getBulletin(_info, no);
	}
	/**
	 * Fetches only when a stage is connected. A failed or non-array reply leaves the cache null,
	 * so the next call tries again.
	 */
	private static BulletinInfo getGuildBattleProgressBulletin(){
		if(!enable()) return null;
		if(info_progress!=null){
			return info_progress;
		}
		GetAmped2 amped=GetAmped2.getAmped2();
		if(amped==null) return info_progress;
		{
			if(amped.getStageConnector()==null) return info_progress;
			if(amped.getStageConnector().getStage()==null) return info_progress;
			Object o=null;
			try{
				o=amped.command("getguildbattleprogress",null);
			}catch(AmpedException e){
			}
			if(o instanceof Object[]){
				int res;
				res=RaldelinUtil.argi(o, 0);
				int[][] ranking=(int[][])RaldelinUtil.argv(o, 1);
				int befor_period=-1;
				// A null proc sends buildRanking down its client path. A period of -1 makes
				// getBulletin use the current-ranking texts.
				info_progress=buildRanking(befor_period, ranking, null);
			}
		}
		return info_progress;
	}
	public static int nowPeriod(){return period;}
	public static void setPeriod(int p){
		period=p;
		System.out.println("setPeriod:"+period);
	}
	public static boolean nowPeriod(int p){
		if(p==period) return true;
		return false;
	}
	public static void setInfo(BulletinInfo _info){
		info=_info;
	}
	/**
	 * Each row is read as [rank, guild id, score], and only the first ten rows are used. Guild
	 * names come from the game connection when proc is null; those guilds are also cached through
	 * putGuildData. Otherwise they come from the server's guild storage. Names fall back to ""
	 * only when the whole lookup yields null.
	 */
	private static BulletinInfo buildRanking(int period,int[][] ranking,ChannelServerProcess proc){
		if(RaldelinUtil.isEmpty(ranking)){ return null;}
		// For example, 25 rows give 10 entries and 4 rows give 4.
		int count=(ranking.length<10)?ranking.length:10;
		if(count==0) return null;
		int[] guildids=new int[count];
		for(int i=0;i<count;i++) guildids[i]=ranking[i][1];
		GuildData[] guilds=null;
		if(proc==null){ 
			GetAmped2 amped=GetAmped2.getAmped2();
			try{
				guilds=(GuildData[])amped.command("get_guilds",guildids);
				for(int i=0;i<guilds.length;i++) amped.putGuildData(guilds[i]);
			}catch(AmpedException e){}
		}else{
			guilds=proc.getGuildDataStorage().getGuildData(guildids,false);
		}
		BulletinInfo _info=new BulletinInfo(period,count);
		GameSetting gs=GameSetting.getSetting();
		for(int i=0;i<count;i++){
			_info.addBulletin(i,ranking[i],(guilds!=null)?guilds[i].name:"");
			gs.println(_info.bulletin[i].name+", score:"+_info.bulletin[i].score+", name:"+_info.bulletin[i].name);
		}
		return _info;
	}
	/**
	 * Covers every ranking row, not only the top ten. Each row's rank is mapped through
	 * getPrizeIndex, and rows without a matching rule are only logged. Each member of a prized
	 * guild gets one mail.
	 */
	private static void sendPrize(int befor_period,int[][] ranking,ChannelServerProcess proc){
		if(ranking==null) return;
		GameSetting gs=GameSetting.getSetting();
		int[] guildids=new int[ranking.length];
		for(int i=0;i<guildids.length;i++) guildids[i]=ranking[i][1];
		GuildData[] guilds=proc.getGuildDataStorage().getGuildData(guildids,false);
		for(int i=0;i<(ranking.length);i++){
			GuildData gd=guilds[i];
			gs.println("sendMail guildid:"+gd.id+", "+gd.name+", rank:"+ranking[i][0]+", i:"+i);
			int rankindex=data.getPrizeIndex(ranking[i][0]);
			if(rankindex>=0){
				String[] names=null;
				{
					try{
						int[] members=new int[gd.members.length];
						for(int j=0;j<gd.members.length;j++) members[j]=gd.members[j].uid;
						// All member names are fetched in one call. If it fails or returns
						// something else, names stays null and every mail uses the guild name.
						Object o=proc.getUserDatabaseConnector().command("get_names",members);
						if(o instanceof String[]){
							names=(String[])o;
						}
					}catch(Exception e){
						System.out.println("not get guild members name guildid:"+gd.id+", name:"+gd.name);
					}
				}
				for(int j=0;j<gd.members.length;j++){
					MailMessage mm=new MailMessage();
					mm.from=0;
					mm.to=gd.members[j].uid;
					mm.time=System.currentTimeMillis();
					String name=(names!=null&&names.length>j&&names[j]!=null)?names[j]:gd.name;
					// The template receives the recipient name, the closed period, the name of the
					// configured rank grade, and the rule's value.
					mm.message=String.format(data.prizerank[rankindex].message,name,new Integer(befor_period),gs.rank.rank[data.prizerank[rankindex].prizerank].name,data.prizerank[rankindex].value);
					// With a negative version the full text is only logged, and the mail carries a
					// short diagnostic instead.
					if(gs.version<0){
						gs.println(mm.message);
						mm.message="period:"+befor_period+", rankindex:"+rankindex;
					}
					mm.addItemPresent(17,data.prizerank[rankindex].prizerank,0,befor_period+1);
					for(int k=0;k<data.prizerank[rankindex].items.length;k++){
						Item item=data.prizerank[rankindex].items[k];
						mm.addItemPresent(item.kind,item.id,item.num,item.usable,item.skill1,item.skill2,item.skill3);
					}
					// A member whose presents fail the check is skipped; nothing is retried for
					// them.
					if(!MailMessage.checkPresentItems(mm.presents)){
						System.out.println("updateGuildBattle.sendmail present error useridhash:"+gd.members[j].uid+", name:"+name+", present:"+mm.presents);
						continue;
					}
					// Send failures are logged per member and the loop goes on, so one failure
					// does not stop the other mails.
					try{
						proc.getUserDatabaseConnector().command("sendmail",mm);
					}catch(Exception ex){
						System.out.println("updateGuildBattle.sendmail error useridhash:"+gd.members[j].uid+", name:"+name+", ex:"+ex);
					}
				}
			}else{
				gs.println("getPrizeIndex error ranking["+i+"][0]="+ranking[i][0]);
			}
		}
	}
	/**
	 * Layout: period as a short, entry count as a byte, then each Bulletin as an object. readByte
	 * is signed, so counts above 127 would read back negative; buildRanking keeps the count at 10
	 * or fewer.
	 */
	public static class BulletinInfo implements Externalizable{
		public int period_bulletin;
		public Bulletin[] bulletin;
		public BulletinInfo(){}
		public BulletinInfo(int n, int count) {
			period_bulletin=n;
			bulletin=new Bulletin[count];
		}
		public void addBulletin(int no,int[] v,String name){
			if(no<0||no>=bulletin.length) return;
			bulletin[no]=new Bulletin(v,name);
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(period_bulletin);
			int size=bulletin.length;
			out.writeByte(size);
			for(int i=0;i<size;i++){
				out.writeObject(bulletin[i]);
			}
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
			period_bulletin=in.readShort();
			int size=in.readByte();
			bulletin=new Bulletin[size];
			for(int i=0;i<size;i++){
				bulletin[i]=(Bulletin)in.readObject();
			}
		}
	}
	/**
	 * ranking is one signed byte on the wire, so ranks above 127 come back negative. It also
	 * indexes the bulletin templates in getBulletin.
	 */
	public static class Bulletin implements Externalizable{
		public int ranking;
		public int guildid;
		public int score;
		public String name;
		public Bulletin(){}
		public Bulletin(int r,int g,int s,String n) {
			ranking=r;
			guildid=g;
			score=s;
			name=n;
		}
		public Bulletin(int[] val,String n){
			this(val[0],val[1],val[2],n);
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(ranking);
			out.writeInt(guildid);
			out.writeInt(score);
			out.writeObject(name);
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
		ClassNotFoundException {
			ranking=in.readByte();
			guildid=in.readInt();
			score=in.readInt();
			name=(String)in.readObject();
		}
	}
	public static class Data implements Externalizable{
		public boolean enable;
		public int period=7;
		public PrizeRank[] prizerank=new PrizeRank[0];
		public String[] bulletintext_befor;
		public String[] bulletintext;
		/**
		 * Returns the widest rank span any rule covers. SAMERANK covers value+1 ranks, TOP covers
		 * value ranks, and UPPER covers value percent of ranker_num, rounded down: 37 rankers at
		 * 10 gives 3.
		 */
		public int getPrizeRankingNum(int ranker_num){
			int num=0;
			for(int i=0;i<prizerank.length;i++){
				PrizeRank prize=prizerank[i];
				int n=0;
				switch(prize.kind){
				case PrizeRank.KIND_SAMERANK:n=(prize.value+1);break;
				case PrizeRank.KIND_TOP:n=prize.value;break;
				case PrizeRank.KIND_UPPER:n=ranker_num*prize.value/100;break;
				}
				if(num<n) num=n;
			}
			return num;
		}
		/**
		 * The first matching rule in array order wins. UPPER matches any rank, so rules placed
		 * after it are never reached. With [TOP 3, UPPER], rank 1 gives 0 and rank 7 gives 1. An
		 * unknown kind leaves answering false, because a true value would already have returned.
		 */
		public int getPrizeIndex(int rank){
			boolean answering=false;
			for(int i=0;i<prizerank.length;i++){
				PrizeRank prize=prizerank[i];
				switch(prize.kind){
				case PrizeRank.KIND_SAMERANK:answering=(rank==prize.value);break;
				case PrizeRank.KIND_TOP:answering=(rank<prize.value);break;
				case PrizeRank.KIND_UPPER:answering=true;break;
				}
				if(answering) return i;
			}
			return -1;
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			// Bit 0 holds enable.
			int flag=0;
			flag|=RaldelinUtil.f(enable,0);
			out.writeByte(flag);
			// period, the rule count and both text counts are each a single byte on the wire.
			out.writeByte(period);
			int size=prizerank.length;
			out.writeByte(size);
			for(int i=0;i<size;i++){
				prizerank[i].writeExternal(out);
			}
			//bulletin種類
			size=bulletintext.length;
			out.writeByte(size);
			for(int i=0;i<size;i++){
				out.writeObject(bulletintext[i]);
			}
			size=bulletintext_befor.length;
			out.writeByte(size);
			for(int i=0;i<size;i++){
				out.writeObject(bulletintext_befor[i]);
			}
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			// Fields are read in exactly the order writeExternal writes them; any change must be
			// made on both sides.
			int flag=in.readByte();
			enable=RaldelinUtil.f(flag, 0);
			period=in.readByte();
			int size=in.readByte();
			prizerank=new PrizeRank[size];
			for(int i=0;i<size;i++){
				prizerank[i]=new PrizeRank();
				prizerank[i].readExternal(in);
			}
			//bulletin種類
			size=in.readByte();
			bulletintext=new String[size];
			for(int i=0;i<size;i++){
				bulletintext[i]=(String)in.readObject();
			}
			size=in.readByte();
			bulletintext_befor=new String[size];
			for(int i=0;i<size;i++){
				bulletintext_befor[i]=(String)in.readObject();
			}
		}
	}
	/**
	 * kind decides how getPrizeIndex and getPrizeRankingNum read value. prizerank indexes the game
	 * setting's rank table when the prize mail is formatted.
	 */
	public static class PrizeRank implements Externalizable{
		public int kind;
		public static final int KIND_SAMERANK=0;
		public static final int KIND_TOP=1;
		public static final int KIND_UPPER=2;
		public int value;
		public int prizerank;//品位
		public String message;
		public Item[] items=new Item[0];
		/**
		 * Each factory fixes the item kind code. The wearable helpers put usable in the fourth
		 * slot, while the weapon, material, furniture and event helpers set num.
		 */
		public Item accessory(int id,int usable,int skill1,int skill2,int skill3){
			return new Item(5,id,usable,skill1,skill2,skill3);
		}
		public Item accessory(int id,int usable){
			return accessory(id,usable,0,0,0);
		}
		public Item style(int id,int usable){
			return new Item(0,id,0,usable);
		}
		public Item head(int id,int usable){
			return new Item(1,id,0,usable);
		}
		public Item face(int id,int usable){
			return new Item(2,id,0,usable);
		}
		public Item body(int id,int usable){
			return new Item(3,id,0,usable);
		}
		public Item decoration(int id,int usable){
			return new Item(4,id,0,usable);
		}
		public Item emotion(int id,int usable){
			return new Item(8,id,0,usable);
		}
		public Item emotion2(int id,int usable){
			return new Item(18,id,0,usable);
		}
		public Item weapon(int id,int num){
			return new Item(7,id,num);
		}
		public Item material(int id,int num){
			return new Item(12,id,num);
		}
		public Item furniture(int id,int num){
			return new Item(13,id,num);
		}
		public Item event(int itemid,int num){
			return new Item(15,itemid,num);
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(kind);
			out.writeByte(value);
			out.writeByte(prizerank);
			out.writeObject(message);
			int size=items.length;
			out.writeByte(size);
			for(int i=0;i<size;i++){
				items[i].writeExternal(out);
			}
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			kind=in.readByte();
			value=in.readByte();
			prizerank=in.readByte();
			message=(String)in.readObject();
			int size=in.readByte();
			items=new Item[size];
			for(int i=0;i<size;i++){
				items[i]=new Item();
				items[i].readExternal(in);
			}
		}
	}
	public static class Item implements Externalizable,Cloneable{
		public int kind;
		public int id;
		public int num;
		public int usable;
		public int skill1;
		public int skill2;
		public int skill3;
		public Item(){}
		public Item(int k){
			kind=k;
		}
		public Item(int k,int i){
			this(k);
			id=i;
		}
		public Item(int k,int i,int n){
			this(k,i);
			num=n;
		}
		public Item(int k,int i,int n,int u){
			this(k,i,n);
			usable=u;
		}
		public Item(int k,int i,int u,int s1,int s2,int s3){
			this(k,i);
			usable=u;
			skill1=s1;
			skill2=s2;
			skill3=s3;
		}
		/**
		 * Every field is a primitive int, so the shallow copy is fully independent of the
		 * original.
		 */
		public Object clone(){
			try{
				return super.clone();
			}catch(Exception e){return null;}
		}
		@Override
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeByte(kind);
			out.writeShort(id);
			if(UserItems.hasNumber(kind)){
				out.writeShort(num);
			}
			if(ItemAdditionalData.isExpireItem(kind, id)){
				out.writeShort(usable);
			}
			// accessories carry three skill slots
			if(kind==5){
				out.writeShort(skill1);
				out.writeShort(skill2);
				out.writeShort(skill3);
			}
		}
		@Override
		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			kind=in.readByte();
			// id is masked to 0..65535. num, usable and the skills are not masked, so values above
			// 32767 read back negative.
			id=in.readShort()&0xffff;
			if(UserItems.hasNumber(kind)){
				num=in.readShort();
			}
			if(ItemAdditionalData.isExpireItem(kind, id)){
				usable=in.readShort();
			}
			if(kind==5){
				skill1=in.readShort();
				skill2=in.readShort();
				skill3=in.readShort();
			}
		}
	}
}
