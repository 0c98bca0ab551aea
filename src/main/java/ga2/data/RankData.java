/*
 * Holds the rank, rank-group and duel-class tables and answers lookups on them: which score rank a
 * score reaches, duel points and class moves from a rating, street-fight ranks by level, and a
 * talk pattern from talk flag values. Data arrives through readExternal, which reads the group,
 * rank and duel-class arrays in a fixed order and then calls finish to stamp each entry with its
 * array index. Icon paths, labels and descriptions rely on those indexes. Rank.getGroup and the
 * nickname score helpers read the global setting from GameSetting, so the setting must be loaded
 * before they are called.
 */
package ga2.data;

import ga2.client.GetAmped2;
import ga2.setting.GameSetting;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.img.Texture;
import raldelin.io.StreamTool;
import raldelin.util.ResourceManager;

public class RankData implements java.io.Externalizable{
	public RankGroup[] rankgroup;
	public Rank[] rank;
	/**
	 * Index into rank used by getGMRank, which falls back to rank[0] when the index is out of
	 * range.
	 */
	public int gmrank;
	/**
	 * One rank entry: group indexes the global rankgroup table unless groupobj is set, score is
	 * the threshold used by rankIndexOf for score-kind ranks, and prio is compared by
	 * getPriorSpecialRank.
	 */
	public static class Rank extends TechOwner implements AmpedItem,java.io.Externalizable,Cloneable{
		public Rank(){
			
		}
		public Rank clone(){
			try{
				// Returns null instead of throwing if cloning fails.
				return (Rank)super.clone();
			}catch(Exception e){
				return null;
			}
		}
		public boolean privately;
		public boolean isPrivately(){
			return privately;
		}
		public int idx;
		public String name="";
		public String desc="";
		public int group;
		public int score=-1;
		public int prio;
		public RankGroup groupobj;
		public int price=-1;
		public int moneytype;
		public RankGroup getGroup(){
			RankData r=(GameSetting.getSetting()).rank;
			// groupobj takes precedence; otherwise group indexes the rankgroup array of the global
			// setting, which need not be this instance.
			return (groupobj!=null?groupobj:r.rankgroup[group]);
		}
		/**
		 * Starts from the group's scorerate; for a RATE_ADD group with a user, it adds the rate of
		 * the user's own rank, asked with null so that no further rate is added. Example:
		 * scorerate 20 plus a user rank rate of 100 gives 120.
		 */
		public int getScoreRate(UserInfo ui){
			//ui可為null
			RankData.RankGroup g=getGroup();
			int rate=g.scorerate;
			if(ui!=null && g.ratetype==RankData.RankGroup.RATE_ADD){
				rate+=ui.getRank(true).getScoreRate(null);
			}
			return rate;
		}
		public String getRankLable(){
			// idx/3 in base 36: idx 0 to 2 give "0", idx 30 gives "a"; from idx 108 on, forDigit
			// returns the zero char and the label becomes "z".
			char label=Character.forDigit((idx/3),36);
			return label!=0?String.valueOf(label):"z";
		}
		public int getKind(){
			RankData.RankGroup rg=getGroup();
			// -1 when the group entry is null.
			return rg!=null?rg.kind:-1;
		}
		public boolean isKind(int kind){
			if(getKind()==kind) return true;
			return false;
		}
		public static boolean isGuildBattle(int id){
			Rank rank=GameSetting.getSetting().getRank(id);
			return rank!=null && rank.isKind(RankData.RankGroup.KIND_GUILDBATTLE);
		}
		public static boolean isExpire(int id){
			Rank rank=GameSetting.getSetting().getRank(id);
			if(rank==null){
				return false;
			}
			// True only for guild-battle or event kinds; an unknown id gives false.
			if(rank.isKind(RankData.RankGroup.KIND_GUILDBATTLE) || rank.isKind(RankData.RankGroup.KIND_EVENT)){
				return true;
			}
			return false;
		}
		public boolean isSameType(Rank r){
			if(r!=null){
				final int k=getKind();
				// Kinds must match, and challenge ranks must also share a progtype.
				return (k==r.getKind() && (k!=RankData.RankGroup.KIND_CHALLENGE || getGroup().progtype==r.getGroup().progtype));
			}else{
				return false;
			}
		}
		public String getName() {
			return name;
		}
		public String getDesc(String d) {
			String pre="";
			if(isKind(RankData.RankGroup.KIND_CHALLENGE)) {
				// Challenge ranks get a prefix from a localized text keyed by progtype, such as
				// "$rank.desc.prog2" for progtype 2, formatted with score.
				pre=GameSetting.getSetting().getLocalText("$rank.desc.prog"+getGroup().progtype,score);
			}
			return pre+d+"\n\n"+getRankDataDesc();
		}
		public String getDesc() {
			return getDesc(desc);
		}
		/**
		 * Score-kind ranks get the "first" text at idx 0 and the required-score text otherwise;
		 * every rank then gets its score rate, computed with the client's user info when a client
		 * exists.
		 */
		public String getRankDataDesc() {
			GameSetting set=GameSetting.getSetting();
			String des="";
			if(isKind(RankData.RankGroup.KIND_SCORE)) {
				if(idx==0) {
					des=set.getLocalText("$rank.desc.first")+"\n";
				}else {
					des=set.getLocalText("$rank.desc.reqscore",score)+"\n";
				}
			}
			GetAmped2 ga2=GetAmped2.getAmped2();
			des+=set.getLocalText("$rank.desc.scorerate",getScoreRate(ga2!=null?ga2.getUserInfo():null));
			return des;
		}
		public String getIcon() {
			return "/icon/rank/b"+idx+".agi";
		}
		Texture icon;
		public Texture getIconTex(){
			// Loads the texture only once, but registers it on each call while its ID is still 0,
			// so registration is retried until it gets an ID.
			if(icon==null) icon=Texture.fromResource(ResourceManager.getResource(getIcon()));
			if(icon!=null && icon.getID()==0) GLRegistry.register(icon);
			return icon;
		}
		public int getIconEffect(){
			return 0;
		}
		public String getSmallIcon() {
			return "/icon/rank/"+idx+".agi";
		}
		Texture sicon;
		public Texture getSmallIconTex(){
			if(sicon==null) sicon=Texture.fromResource(ResourceManager.getResource(getSmallIcon()));
			if(sicon!=null && sicon.getID()==0) GLRegistry.register(sicon);
			return sicon;
		}
		/**
		 * Field order must match readExternal. group and moneytype go out as one byte and come
		 * back as 0 to 255; prio goes out as a short and comes back as 0 to 65535. idx is not
		 * written; finish restores it. ability comes from the superclass.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeBoolean(privately);
			out.writeUTF(name);
			out.writeUTF(desc);
			out.writeByte(group);
			out.writeInt(score);
			out.writeShort(prio);
			out.writeObject(groupobj);
			out.writeInt(price);
			out.writeByte(moneytype);
			out.writeObject(ability);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			privately=in.readBoolean();
			name=in.readUTF();
			desc=in.readUTF();
			group=in.readByte()&0xff;
			score=in.readInt();
			prio=in.readShort()&0xffff;
			groupobj=(RankGroup)in.readObject();
			price=in.readInt();
			moneytype=in.readByte()&0xff;
			ability=(AbilityData[])in.readObject();
		}
	}
	/**
	 * kind holds one of the KIND_ values; getStreetFightRank compares progtype with a street
	 * level, while challenge groups hold a PROG_ value there.
	 */
	public static class RankGroup implements java.io.Externalizable,Cloneable{
		public int idx=-1;
		public String name="";
		public int ratetype;
		public int scorerate;
		public int kind;
		public int progtype;
		public static final int KIND_SCORE=0;
		public static final int KIND_SPECIAL=1;
		public static final int KIND_CHALLENGE=2;
		public static final int KIND_FORMULA=3;
		public static final int KIND_STREET=4;
		public static final int KIND_EVENT=5;
		public static final int KIND_GUILDBATTLE=6;
		public static final int PROG_DUEL=0;
		public static final int PROG_STREET=1;
		public static final int PROG_FRIEND=2;
		public static final int PROG_MYROOM=3;
		public static final int PROG_STYLE=4;
		public static final int RATE_FIXED=0;
		public static final int RATE_ADD=1;
		Texture icon;
		public Texture getIconTex(){
			if(icon==null) icon=Texture.fromResource(ResourceManager.getResource(getIcon()));
			if(icon!=null && icon.getID()==0) GLRegistry.register(icon);
			return icon;
		}
		public String getIcon() {
			return "/icon/rank/g"+idx+".agi";
		}
		public RankGroup clone(){
			try{
				return (RankGroup)super.clone();
			}catch(Exception e){
				return null;
			}
		}
		/**
		 * Packs ratetype into the top 4 bits and scorerate into the low 12 bits of one short, so a
		 * scorerate above 4095 loses its high bits. Example: ratetype 1 and scorerate 150 give
		 * 0x1096.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeUTF(name);
			out.writeShort(((ratetype&15)<<12)|(scorerate&0xfff));
			out.writeByte(kind);
			out.writeByte(progtype);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			name=in.readUTF();
			// Masking undoes sign extension before the bits are split.
			int i=in.readShort()&0xffff;
			ratetype=(i>>12)&15;
			scorerate=i&0xfff;
			kind=in.readByte()&0xff;
			progtype=in.readByte()&0xff;
		}
	}

	/**
	 * rating is the threshold for reaching a class, classdown is the rating below which the holder
	 * drops, and wlpoint is the base for getDuelPoint.
	 */
	public static class DuelClass implements java.io.Externalizable{
		public String name="";
		public int rating;
		public int classdown;
		public int wlpoint;
		public int idx;
		public boolean isBattleRecording(){
			if(rating>=11000){
				return true;
			}
			return false;
		}
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeUTF(name);
			out.writeInt(rating);
			out.writeInt(classdown);
			out.writeShort(wlpoint);
		}
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			name=in.readUTF();
			rating=in.readInt();
			classdown=in.readInt();
			// Read back as a signed short, so only wlpoint values from -32768 to 32767 survive a
			// round trip.
			wlpoint=in.readShort();
		}
	}
	/**
	 * Starts empty so finish and writeExternal work when no duel classes are set.
	 */
	public DuelClass[] duelclass=new DuelClass[0];

	public static class DuelPoint{
		public int winpt;
		public int losept;
	}
	/**
	 * 街中1位のカウント倍率とかの定義（街中順位調整用)
	 */
	public int streetmaxcountmult=100000;

	/**
	 * Scans from the highest index down and returns the first non-null score-kind rank whose score
	 * is at most the given score, or 0 if none match. Example: thresholds 0, 1000 and 5000 with a
	 * score of 3000 give index 1.
	 */
	public int rankIndexOf(long score){
		for(int l=rank.length-1;l>=0;--l){
			final Rank r=rank[l];
			if(r!=null && score>=r.score && r.isKind(RankData.RankGroup.KIND_SCORE)) return l;
		}
		return 0;
	}
	public Rank getRank(long score){
		return rank[rankIndexOf(score)];
	}
	public RankGroup getRankGroup(int r) {
		return rank[r].getGroup();
	}
	public Rank getGMRank(){
		return (gmrank>=0 && gmrank<rank.length ? rank[gmrank] : rank[0]);
	}
	/**
	 * Must run after the arrays are replaced, because idx is not serialized. A rank's groupobj
	 * gets the rank's own index, so its icon path uses that rank index.
	 */
	public void finish(){
		for(int l=0;l<rank.length;++l){
			if(rank[l]!=null){
				rank[l].idx=l;
				if(rank[l].groupobj!=null) rank[l].groupobj.idx=l;
			}
		}
		for(int l=0;l<rankgroup.length;++l) if(rankgroup[l]!=null) rankgroup[l].idx=l;
		for(int l=0;l<duelclass.length;++l) if(duelclass[l]!=null) duelclass[l].idx=l;
	}
	/**
	 * 優先度(prio)が最も高いランクのインデックスを返す（同値なら後のもの）
	 */
	public int getPriorSpecialRank(int[] i){
		// Expects a non-empty array of valid rank indexes. Example: prio values 3, 5 and 5 select
		// the third index.
		int r=i[0];
		for(int l=1;l<i.length;++l){
			if(rank[i[l]].prio>=rank[r].prio) r=i[l];
		}
		return r;
	}

	public DuelClass getDuelClass(int cls){
		return duelclass[cls];
	}

	/**
	 * Class 0 gets 200 for both values and class 1 wins 200 and loses 0. Higher classes scale the
	 * opponent's wlpoint for a loss and their own for a win by 10% per class of difference,
	 * clamped to 0% to 200%. Example: cls1 5, cls2 3, wlpoints 50 and 40: winpt 50*80/100=40,
	 * losept -40*120/100=-48.
	 */
	public DuelPoint getDuelPoint(int cls1,int cls2){
		DuelPoint dp=new DuelPoint();
		if(cls1==0){
			dp.winpt=200;
			dp.losept=200;
		}else if(cls1<=1){
			dp.winpt=200;
		}else{
			DuelClass c1=duelclass[cls1];
			DuelClass c2=duelclass[cls2];
			dp.losept=-c2.wlpoint*(100+KMath.clamp(cls1-cls2,-10,10)*10)/100;
			dp.winpt=c1.wlpoint*(100+KMath.clamp(cls2-cls1,-10,10)*10)/100;
		}
		return dp;
	}

	/**
	 * Falls back one class at a time while the rating is below that class's classdown, so class 0
	 * must have a classdown at or below any rating that can reach it. Otherwise it climbs while
	 * the next class's rating is reached. Example: thresholds 0, 1000 and 2000 from class 0 with a
	 * rating of 1500 give class 1.
	 */
	public int updateDuelClass(int cls,int rating){
		if(rating<duelclass[cls].classdown){
			--cls;
			while(rating<duelclass[cls].classdown) --cls;
			return cls;
		}else{
			for(int l=cls+1;l<duelclass.length;++l){
				if(rating>=duelclass[l].rating) cls=l;
				else return cls;
			}
		}
		return cls;
	}

	public Rank getStreetFightRank(TalkFlags t) {
		Rank ret = null;
		if(t!=null) {
			// Flag 406 gives the level, capped at 5; flag 405 mod 3 picks one of the first three
			// ranks of that level.
			int lv=Math.min(5, t.getValue(406));
			int no=t.getValue(405)%3;
			ret=getStreetFightRank(lv, no);
		}
		return ret;
	}

	/**
	 * Finds the first street-kind group whose progtype equals lv, then returns the no-th rank,
	 * counted from 0 in array order, whose group field is that group's index. Returns null for lv
	 * of 0 or below or when nothing matches.
	 */
	public Rank getStreetFightRank(int lv,int no) {
		Rank ret = null;
		if(lv > 0) {
			int g;
			for(g=0;g<rankgroup.length;++g) {
				RankGroup rg=rankgroup[g];
				if(rg!=null && rg.kind == RankGroup.KIND_STREET && rg.progtype == lv ) break;
			}

			if(g<rankgroup.length) {
				int c=0;
				for(int l=0;l<rank.length;++l) {
					if(rank[l]!=null && rank[l].group==g ) if( c++ == no ) {
						ret=rank[l];
						break;
					}
				}
			}
		}
		return ret;
	}

	//ネタトークパターンを取得する
	public int getNicknameTalkPattern(TalkFlags flags) {
		// Splits progress into 0.2-wide bands: 0.5 gives 2. At 0.8 or above it gives 4 until the
		// nickname counts as obtained, then 5.
		if(flags==null) return 0;

		//ネタトークの判定
		float par=getNicknameScorePar(flags);
		if(par < 0.2f) return 0;
		if(par < 0.4f) return 1;
		if(par < 0.6f) return 2;
		if(par < 0.8f) return 3;
		if(!isGetNickname(flags)) return 4;
		return 5;
	}

	//ネタトークのスコア割合を取得する
	private float getNicknameScorePar(TalkFlags flags) {
		float par=0.0f;

		int value=getValue(406,flags);
		int score=getValue(408,flags);
		int nicScore=getNicknameScore(value,flags);
		int nicScore2=getNicknameScore(value-1,flags);
		int diff=score-nicScore2;
		if(diff!=0) par=diff/(float)(nicScore-nicScore2);
		return par;
	}
	//ネタトークのニックネームが取得できるスコアを求める
	private int getNicknameScore(int rank,TalkFlags flags) {
		// Reads the global setting's table rather than this one; the level is rank+1 and the count
		// is flag 417 plus 1.
		RankData rd=GameSetting.getSetting().rank;
		return rd.getStreetfightRankScore(rank+1,getValue(417,flags)+1);
	}
	//街中ランク、カウント、からスコアを求める
	private int getStreetfightRankScore(int lv,int count) {
		int ret;
		// Levels up to 5 use the score of the level's first street rank, or 0 when there is none;
		// higher levels add count*streetmaxcountmult to the level-5 score. Example: 50000 plus
		// 2*100000 gives 250000.
		if(lv<=5) {
			Rank r=getStreetFightRank(lv, 0);
			ret=r!=null?r.score:0;
		}else {
			ret=getStreetfightRankScore(5,0);
			ret+=count*streetmaxcountmult;
		}
		return ret;
	}
	//ネタトークでニックネームを取得したか調べる
	private boolean isGetNickname(TalkFlags flags) {
		// Level 0 counts as obtained; otherwise the score must reach the current level's
		// threshold, and flag 416 must be non-zero and differ from the score.
		return ( getValue(406,flags)==0 ||
				 ( getValue(408, flags) >= getNicknameScore(getValue(406, flags), flags)
						&& getValue(416, flags) != 0
						&& getValue(408, flags) != getValue(416, flags)));
	}

	/**
	 * Null flags read as 0.
	 */
	private static int getValue(int id,TalkFlags flags){
		return (flags==null ? 0: flags.getValue(id));
	}
	public static boolean isSameGroup(RankData.Rank a,RankData.Rank b){
		if(a!=null && b!=null){
			return isSameGroup(a.getGroup(),b.getGroup());
		}else{
			return false;
		}
	}
	public static boolean isSameGroup(RankData.RankGroup ag,RankData.RankGroup bg){
		if(ag!=null && bg!=null){
			// Same group object, or two challenge groups with the same progtype.
			if(ag==bg || (ag.kind==RankData.RankGroup.KIND_CHALLENGE && ag.kind==bg.kind && ag.progtype==bg.progtype)){

				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}


	public void writeExternal(ObjectOutput out) throws IOException{
		// Array lengths and gmrank are written as single bytes and read back unsigned, so each
		// array holds at most 255 entries for a round trip.
		out.writeByte(rankgroup.length);
		for(int l=0;l<rankgroup.length;++l) out.writeObject(rankgroup[l]);
		out.writeByte(rank.length);
		for(int l=0;l<rank.length;++l) out.writeObject(rank[l]);
		out.writeByte(gmrank);
		out.writeByte(duelclass.length);
		for(int l=0;l<duelclass.length;++l) out.writeObject(duelclass[l]);
		StreamTool.writePackedInt(streetmaxcountmult, out);
	}
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		rankgroup=new RankGroup[in.readByte()&0xff];
		for(int l=0;l<rankgroup.length;++l) rankgroup[l]=(RankGroup)in.readObject();
		rank=new Rank[in.readByte()&0xff];
		for(int l=0;l<rank.length;++l) rank[l]=(Rank)in.readObject();
		gmrank=in.readByte()&0xff;
		duelclass=new DuelClass[in.readByte()&0xff];
		for(int l=0;l<duelclass.length;++l) duelclass[l]=(DuelClass)in.readObject();
		streetmaxcountmult=StreamTool.readPackedInt(in);
		// Restores each idx, since the entries carry none in the stream.
		finish();
	}
}
