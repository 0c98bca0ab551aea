/*
 * Holds one player's profile: identity, score and rank, avatar style and worn parts, accessory
 * skills, admin flag and lobby state. It keeps that profile consistent with the items the player
 * owns. Change tracking runs in a fixed path: getDiffMask and getDiff set group bits in diffmask,
 * writeExternal sends only the flagged groups in a packed binary layout, readExternal restores
 * them and keeps the mask, and setDiff copies those groups onto a held copy. The style, validation
 * and correction methods read the shared GameSetting singleton for style, item and rank data, and
 * they ask UserItems about ownership and expiry. Many checks are skipped for privileged admin
 * flags or when the setting version is negative.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.io.StreamTool;
import raldelin.util.RaldelinUtil;

/**
 * Sorting with Comparable puts higher scores first. equals compares only the fields that
 * getDiffMask tracks.
 */
public class UserInfo implements Externalizable,Cloneable,Comparable{
	/**
	 * Stored in condition and sent in the low 7 bits of one byte, with bit 7 used by mac, so the
	 * values must stay below 128.
	 */
	public static final byte CONDITION_LOUNGE = 0;
	public static final byte CONDITION_MATCHING = 1;
	public static final byte CONDITION_BATTLE = 2;
	public static final byte CONDITION_SHOP = 3;
	public static final byte CONDITION_ROTEN = 4;
	public static final byte CONDITION_NOTLOGINED = 5;
	public static final byte CONDITION_LOGINED = 6;
	public static final byte CONDITION_SAMECHANNEL = 7;
	public static final byte CONDITION_UNKNOWN = 100;
	
	/**
	 * Only the low 3 bits of adminflag go on the wire, so any value above 7 does not round-trip.
	 * ADMIN_DISABLED and ADMIN_DENYCHAT share the value 2 and cannot be told apart.
	 */
	public static final byte ADMIN_NORMAL = 0;
	public static final byte ADMIN_GM = 1;
	public static final byte ADMIN_DISABLED = 2;
	public static final byte ADMIN_DENYCHAT = 2;
	public static final byte ADMIN_DENYLOGIN = 3;
	public static final byte ADMIN_DEVELOPPER = 4;
	public static final byte ADMIN_CHECKER = 5;
	public static final byte ADMIN_LANPLAYER = 6;
	public static final byte ADMIN_GMASSISTANT = 7;

	/**
	 * Markers compared with the low 30 bits of the skill header int in readExternal. The header
	 * that writeExternal writes, 0x8020081, equals TUNEUP_EXTEND2, so a reader always takes the
	 * 14-bit long layout.
	 */
	public static final int TUNEUP_EXTEND = 134348928;
	public static final int TUNEUP_EXTEND2 = 134348929;
	
	private byte version;
	public byte serialid;
	public int useridhash;
	public String name="";
	public long score;
	/**
	 * Sent as scorerank+1 in a packed int, so the default of -1 travels as 0 and comes back as -1.
	 */
	public int scorerank=-1;
	public int specialrank;
	public short style;
	public short head;
	public short face;
	/**
	 * 20 is also the fallback body used by getBuild, by changeStyle for non-admin changes, and by
	 * useItem when a body is dropped.
	 */
	public short body=20;
	public short deco;
	public short accs;
	public short skill0;
	public byte skill0_pow;
	public short skill1;
	public short skill2;
	public short skill3;
	public short weapon;
	public short build;
	public int stylelv;
	public int skin;
	public int guild;
	public int voice;

	/**
	 * Compared against the ADMIN_ constants. Only its low 3 bits survive serialization.
	 */
	public byte adminflag;
	/**
	 * myroomAvailable treats 0 as open to all and 1 as open to friends, and it lets no visitor in
	 * for any other non-zero value. Only 4 bits are sent.
	 */
	public byte myroomenterlv;

	/**
	 * The no-argument form lets assistants count as GMs, but only when assistanttype is non-zero.
	 */
	public boolean isGM(){ return isGM(true); }
	/**
	 * When assistanttype is 0, only ADMIN_GM counts. Otherwise ADMIN_GMASSISTANT also counts when
	 * permit_beginner is true.
	 */
	public boolean isGM(boolean permit_beginner){
		if( GameSetting.getSetting().assistanttype == 0 ){
			if( adminflag == ADMIN_GM ){
				return true;
			}
			else {
				return false;
			}
		}
		else if( adminflag == ADMIN_GM || ( permit_beginner && adminflag == ADMIN_GMASSISTANT ) ){
			return true; }
		else return false;
	}
	/**
	 * Reports assistants only when assistanttype is 0. In the other mode isGM(true) already covers
	 * them, so this returns false.
	 */
	public boolean isGMAssistant(){
		if( GameSetting.getSetting().assistanttype == 0 ){
			if( adminflag == ADMIN_GMASSISTANT ){
				return true;
			}
			else {
				return false;
			}
		}else return false;
	}
 	public void setGM(){
		adminflag = ADMIN_GM;
	}
	
	public boolean isDevelopper(){
		if( adminflag == ADMIN_DEVELOPPER ) return true;
		else return false;
	}
	public void setDevelopper(){
		adminflag = ADMIN_DEVELOPPER;
	}
	public boolean isPrivilege(){
		if( adminflag == ADMIN_GM || adminflag == ADMIN_DEVELOPPER || adminflag == ADMIN_LANPLAYER ) return true;
		else return false;
	}
	public boolean isLanPlayer(){
		if( adminflag == ADMIN_LANPLAYER ) return true;
		else return false;
	}
	/**
	 * Unlike isGM, this reads adminflag directly and ignores assistanttype.
	 */
	public boolean isShowHash(){
		if( adminflag == ADMIN_GM || adminflag == ADMIN_GMASSISTANT || adminflag == ADMIN_CHECKER ) return true;
		else return false;
	}
	
	public String comment="";
	public String address;
	public int entryid;
	/**
	 * Serialized in the same byte as mac: condition fills bits 0 to 6 and mac fills bit 7.
	 */
	public byte condition;
	/**
	 * Sent as partyid+1 in one byte and read back as an unsigned value minus 1, so only -1 to 254
	 * round-trip. For example, -1 is written as 0.
	 */
	public short partyid=0;
	public boolean mac;
	
	/**
	 * The default of -1 sets every bit, so a new instance serializes every group. The header
	 * writes m+1, which is 0 in that case.
	 */
	public int diffmask=-1;
	
	private static String[] testname = {"unknown1","unknown2","unknown3","unknown4","unknown5"};
	private static int tnidx;
	/**
	 * tnidx moves forward before it is used, so the first call yields "unknown2" ((0+1)%5 = 1).
	 * After "unknown5" it wraps to "unknown1".
	 */
	public static UserInfo getTest(){
		UserInfo ui = new UserInfo();
		ui.name = testname[tnidx=((tnidx+1)%testname.length)];
		ui.style = 0;
		ui.head = 0;
		ui.face = 0;
		ui.body = 20;
		return ui;
	}
	/**
	 * Matching ignores case. "disable" and "denychat" both return 2, and any unlisted name throws.
	 */
	public static int getAdminFlagID( String flag ) throws Exception{
		if( flag.equalsIgnoreCase( "gm" ) ) return UserInfo.ADMIN_GM;
		if( flag.equalsIgnoreCase( "disable" ) ) return UserInfo.ADMIN_DISABLED;
		if( flag.equalsIgnoreCase( "denylogin" ) ) return UserInfo.ADMIN_DENYLOGIN;
		if( flag.equalsIgnoreCase( "denychat" ) ) return UserInfo.ADMIN_DENYCHAT;
		if( flag.equalsIgnoreCase( "normal" ) || flag.equalsIgnoreCase( "n" ) ) return UserInfo.ADMIN_NORMAL;
		if( flag.equalsIgnoreCase( "dev" ) ) return UserInfo.ADMIN_DEVELOPPER;
		if( flag.equalsIgnoreCase( "checker" ) ) return UserInfo.ADMIN_CHECKER;
		if( flag.equalsIgnoreCase( "gmassistant" ) ) return UserInfo.ADMIN_GMASSISTANT;
		throw new Exception( "invalid admin_flag name : "+flag );
	}
	
	public UserInfo(){
	}
  
	/**
	 * Copies every profile field but not diffmask, and strings are shared by reference. It returns
	 * this so that getDiff can chain it.
	 */
	public UserInfo set( UserInfo src ){
		version = src.version;
		serialid = src.serialid;
		useridhash = src.useridhash;
		name = src.name;
		score = src.score;
		scorerank = src.scorerank;
		specialrank = src.specialrank;
		style = src.style;
		head = src.head;
		face = src.face;
		body = src.body;
		deco = src.deco;
		accs = src.accs;
		skill0 = src.skill0;
		skill0_pow = src.skill0_pow;
		skill1 = src.skill1;
		skill2 = src.skill2;
		skill3 = src.skill3;
		stylelv = src.stylelv;
		weapon = src.weapon;
		skin = src.skin;
		guild = src.guild;
		adminflag = src.adminflag;
		myroomenterlv = src.myroomenterlv;
		comment = src.comment;
		address = src.address;
		entryid = src.entryid;
		condition = src.condition;
		partyid = src.partyid;
		voice = src.voice;
		mac = src.mac;
		build = src.build;
		return this;
	}
	/**
	 * Strips the profile down before it is sent. The mask 0xf23f0f keeps bits 2, 3, 8 to 13 and
	 * 17, which cover identity, name, style, parts, skills, admin, weapon and voice, skin and
	 * entryid. It drops score, scorerank, guild, comment, address, condition and partyid.
	 */
	public void reduce(){
      diffmask = 0xf23f0f;
      score = 0;
      scorerank = -1;
      guild = 0;
      comment = null;
      address = null;
      condition = 0;
      // The admin group (bit 11) is kept only when adminflag is non-zero or the special rank
      // resolves to a rank with an ability. A special rank without an ability is reset to 0.
      boolean b = adminflag != 0;
      if( specialrank > 0 ){
        RankData.Rank r = GameSetting.getSetting().getRank(specialrank);
        if ( r==null || r.ability==null ){
          specialrank = 0;
        }
        else {
          b = true;
        }
      }
      if( !b ){
        diffmask &= ~0x800; //フラグが０ならいらない。
      }
      // Bit 21 is cleared on every call, whatever the earlier steps did.
      diffmask &= ~0x200000;
	}
	/**
	 * Works on a shallow clone, so this instance is left unchanged. Items are applied in list
	 * order, so a later item of the same kind wins. Kinds other than 1 to 5 are ignored.
	 */
	public UserInfo tryOn( ArrayList list ){
		UserInfo ui = (UserInfo)clone();
		for( int l=0;l<list.size();l++ ){
			ShopData.Item si = (ShopData.Item)list.get(l);
					switch( si.kind ){
					case 1:
						ui.head = (short)si.id;
						break;
					case 2:
						ui.face = (short)si.id;
						break;
					case 3:
						ui.body = (short)si.id;
						break;
					case 4:
						ui.deco = (short)si.id;
						break;
					// An accessory carries the skills, so a tried-on accessory clears all skill
					// slots and skill0_pow.
					case 5:
						ui.accs = (short)si.id;
						ui.skill0 = 0;
						ui.skill0_pow = 0;
						ui.skill1 = 0;
						ui.skill2 = 0;
						ui.skill3 = 0;
						break;
					}
		}
		return ui;
	}
	/**
	 * An explicit voice is used when it is a valid non-zero index with an entry. Otherwise the
	 * face's voicetype picks from the style's list by modulo. For example, with a list of length 3
	 * and voicetype 5, it picks entry 2. Index 112 is used when the style has no list.
	 */
	public VoiceSet getVoiceSet(){
		GameSetting set = GameSetting.getSetting();
		if( voice >0 && voice<set.voiceset.length && set.voiceset[voice]!=null )
			return set.voiceset[voice];
		else {
			StyleData sd = set.getStyle(style);
			StyleData.Face f = set.getFace(face);
			if( sd.voiceset!=null && sd.voiceset.length!=0 )
				return set.voiceset[sd.voiceset[f.voicetype%sd.voiceset.length]];
			else
				return set.voiceset[112];
		}
	}
	/**
	 * Clears the special rank when the rank no longer exists or is of kind 1.
	 */
	public void resetSpecialRank(){
		if( specialrank != 0 ){
			RankData.Rank rank = GameSetting.getSetting().getRank(specialrank);
			if( rank == null || rank.isKind(1) )
				specialrank = 0;
		}
	}
	public void overdrawSpecialRank( int r ){
		specialrank = overdrawSpecialRank(r,specialrank);
	}
	/**
	 * より優先度の高いrankを返します。
	 */
	
	public static int overdrawSpecialRank( int r, int specialrank ){
		// 0 means no special rank, so r is returned unchanged. On equal priority r wins unless r's
		// rank is private.
		if( specialrank == 0 ) return r;
		RankData.Rank sp = GameSetting.getSetting().getRank(specialrank);
		RankData.Rank rr = GameSetting.getSetting().getRank(r);
		if( rr.isPrivately() || sp.prio > rr.prio ) return specialrank;
		else return r;
	}
	/**
	 * The skill must sit in one of the four slots and also be unlocked, meaning its skilllevel is
	 * no higher than stylelv. An unknown skill id gives false.
	 */
	public boolean hasSkill( int sid ){
		boolean b =( skill0==sid||skill1==sid||skill2==sid||skill3==sid );
		SkillData s = GameSetting.getSetting().getSkill(sid);
		if( b && s!=null ){
			if( s.skilllevel <= this.stylelv )return true;
			else return false;
		}
		else return false;
	}
	public boolean isEnabledSlot(){
		return isEnabledSlot(style);
	}
	/**
	 * Styles 24 to 27 always use slot mode. Every other style uses it only while
	 * avataravilityenabled is set.
	 */
	public static boolean isEnabledSlot(int st){
		if( st!=24 && st!=25 && st!=26 && st!=27 && !GameSetting.getSetting().avataravilityenabled )
			return false;
		else
			return true;
	}
	/**
	 * In slot mode a skinned avatar uses build and an unskinned one uses body. Outside slot mode
	 * body always applies. A result of 0 becomes 20.
	 */
	public short getBuild(){
		short b;
		if( isEnabledSlot() ){
			b = skin==0?body:build;
		}
		else {
			b = body;
		}
		return (short)(b!=0?b:20);
	}
	/**
	 * A null argument is a no-op. In slot mode only build is replaced. Otherwise the four visible
	 * parts are replaced and build is reset to 0.
	 */
	public void setPlayerSkinData( PlayerSkinCipherData psd ){
		if( psd != null ){
			if( isEnabledSlot() ){
				build = (short)psd.bodyid();
			}
			else {
				body = (short)psd.bodyid();
				face = (short)psd.faceid();
				head = (short)psd.headid();
				deco = (short)psd.decoid();
				build = 0;
			}
		}
	}
	/**
	 * The clone is shallow and shares the string fields. It yields null if cloning fails.
	 */
	public UserInfo clone(){
		try{
			return (UserInfo)super.clone();
		}catch( Exception e ){
			return null;
		}
	}
  /**
   * Equality means getDiffMask finds no tracked difference. mac, serialid and diffmask are
   * ignored, and so is address when this instance's address is null.
   */
  public boolean equals(Object o){
    if( o == this ){
      return true;
    }
    else if( o instanceof UserInfo ){
      if( getDiffMask(this, (UserInfo)o) == 0 )
        return true;
      else return false;
    }
    else return false;
  }
  /**
   * The order is descending. If this has score 500 and o has 300, the result is -1, so this sorts
   * first.
   */
  public int compareTo( Object o ){
    UserInfo ui = (UserInfo)o;
    return ui.score<score?-1:ui.score==score?0:1;
  }
  public boolean equipsItem(UserItems.Item item) {
		return (item != null && equipsItem(item.kind,item.id));
	}
	/**
	 * Kinds match the ids used elsewhere: 0 style, 1 head, 2 face, 3 body, 4 deco, 5 accs, 7
	 * weapon, 9 skin and 17 rank. Any other kind gives false.
	 */
	public boolean equipsItem(int kind, int id ) {
		switch( kind ){
		case 0: if( id == style ) return true; else return false;
		case 1: if( id == head ) return true; else return false;
		case 2: if( id == face ) return true; else return false;
		case 3: if( id == body ) return true; else return false;
		case 4: if( id == deco ) return true; else return false;
		case 5: if( id == accs ) return true; else return false;
		case 7: if( id == weapon ) return true; else return false;
		// The rank compared is the effective one from getRank, so a GM is matched against the GM
		// rank rather than specialrank.
		case 17: if( id == getRank().idx ) return true; else return false;
        case 9: if( id == skin ) return true; else return false;
            
            default:
                return false;
		}
	}
	/**
	 * Privileged users pass, and so does everyone when the setting version is negative. The four
	 * costume parts are checked only without a skin, and the accessory is always checked. Only the
	 * first failure is logged before returning false.
	 */
	public boolean checkStyle( String userid ){
		if( !isPrivilege() && GameSetting.getSetting().version >= 0 ){
			if( skin == 0 ){
				if( head != 0 && !StyleData.isWearable( style, 1, head ) ){
					GameSetting.printStackTrace( "caution! style["+style+"] can not equip head!!!:"+head+
							", userid:"+userid+", useridhash:"+useridhash );
					return false;
				}
				else if( face != 0 && !StyleData.isWearable( style, 2, face ) ){
					GameSetting.printStackTrace( "caution! style["+style+"] can not equip face!!!:"+face+
							", userid:"+userid+", useridhash:"+useridhash );
					return false;
				}
				else if( body != 0 && !StyleData.isWearable( style, 3, body ) ){
					GameSetting.printStackTrace( "caution! style["+style+"] can not equip body!!!:"+body+
							", userid:"+userid+", useridhash:"+useridhash );
					return false;
				}
				else if( deco != 0 && !StyleData.isWearable( style, 4, deco ) ){
					GameSetting.printStackTrace( "caution! style["+style+"] can not equip deco!!!:"+deco+
							", userid:"+userid+", useridhash:"+useridhash );
					return false;
				}
			}
			if( accs != 0 && !StyleData.isWearable( style, 5, accs ) ){
				GameSetting.printStackTrace( "caution! style["+style+"] can not equip accs!!!:"+accs+
						", userid:"+userid+", useridhash:"+useridhash );
				return false;
			}
			else return true;
		}
		else return true;
	}
	public boolean checkAdminStyle(){
		if( !isPrivilege() && GameSetting.getSetting().version >= 0 ){
			if( skin == 0 ){
				if( head != 0 && !StyleData.isWearable( style, 1, head ) ) return false;
				else if( face != 0 && !StyleData.isWearable( style, 2, face ) ) return false;
				else if( body == 0 || !StyleData.isWearable( style, 3, body ) ) return false;
				else if( deco != 0 && !StyleData.isWearable( style, 4, deco ) ) return false;
			}
			if( accs != 0 && !StyleData.isWearable( style, 5, accs ) ) return false;
			else return true;
		}
		else return true;
	}
  /**
   * A non-admin change: the slot parts are refilled and the body falls back to 20.
   */
  public final void changeStyle( int sid, UserItems items ){
    changeStyle(sid,items,true,false);
  }
	public final void changeAdminStyle( int style, UserItems items ){
		changeStyle( style,items,true,true );
	}
	/**
	 * With set true it returns the id of the first owned item that matches both the kind and f.
	 * Otherwise, or when nothing matches, it returns def.
	 */
	private short getChangeParts(boolean set, UserItems items, int kind,ItemFilter f,int def){
    if( set ){
			f = new ItemFilter.And(new ItemFilter.Kind(kind),f);
			UserItems.Item[] list = items.getList(f);
			if( list.length>0 ) return (short)list[0].id;
			else return (short)def;
		}
		else return (short)def;
	}
	public void changeStyle(int sid,UserItems items,boolean setslot){
		changeStyle(sid,items,setslot,false);
	}
	/**
	 * A null items makes this a no-op. The parts are re-fitted to the new style so that the avatar
	 * never keeps items the style cannot wear.
	 */
	public void changeStyle(int sid,UserItems items,boolean setslot,boolean admin){
		if( items==null )return;
		GameSetting set = GameSetting.getSetting();
		// If the current style has expired, the requested sid is replaced by the first unexpired
		// owned style. If none exists, sid stays as requested.
		if( items.isExpired(0,this.style) ){
			UserItems.Item[] stylelist = items.getList(0);
			for( int i=0;i<stylelist.length;i++ ){
				if( !items.isExpired(stylelist[i].kind,stylelist[i].id) ){
					sid = stylelist[i].id;
					break;
				}
			}
		}
		this.style = (short)sid;
		StyleData sd = set.getStyle(sid);
		// Without a skin, parts the new style cannot wear are replaced from owned equipable items.
		// A missing face or body is always refilled, deco is cleared rather than replaced, and
		// build is reset.
		if( skin == 0 ){
			ItemFilter f = new ItemFilter.Equipable(this, items);
			if( !sd.isWearable( set.getHead(this.head) ) )
        this.head = getChangeParts(true, items, 1, f, 0);
			if(this.face==0|| !sd.isWearable( set.getFace(this.face)) )
        this.face = getChangeParts(true, items, 2, f, 0 );
			if(this.body==0|| !sd.isWearable( set.getBody(this.body)) )
        body = getChangeParts(true, items, 3,f, admin?0:20 );
			if( !sd.isWearable( set.getDecoration(this.deco)) )
        this.deco = 0;
			build = 0;
		}
		else if( isEnabledSlot(sid) ){
			ItemFilter f = new ItemFilter.SlotEquipable(sid);
			StyleData.SlotItem si;
			if( ((si=set.getHead(this.head))==null) || !si.isSlotEquipable(sid) )
        this.head = getChangeParts(setslot, items, 1, f, 0);
			if( ((si=set.getFace(this.face))==null) || !si.isSlotEquipable(sid) )
        this.face = getChangeParts(setslot, items, 2, f, 0);
			if( ((si=set.getBody(this.body))==null) || !si.isSlotEquipable(sid) )
        this.body = getChangeParts(setslot, items, 3, f, 0);
			if( ((si=set.getDecoration(this.deco))==null) || !si.isSlotEquipable(sid) )
        this.deco = getChangeParts(setslot, items, 4, f,  0);
		}
		// An accessory that cannot be worn or has expired is removed together with all of its
		// skills.
		if( !sd.isWearable( set.getAccs(this.accs)) ||items.isExpired(5,this.accs)){
			this.accs = 0;
			this.skill0 = 0;
			this.skill0_pow = 0;
			this.skill1 = 0;
			this.skill2 = 0;
			this.skill3 = 0;
		}
		if(items.isExpired(17,this.specialrank)){
			this.specialrank = 0;
		}


	}
	/**
	 * Drops worn parts the player no longer owns. The body is zeroed here, not set to 20.
	 */
	public void resetNotHavingEquip(UserItems items){
		if( skin == 0 || isEnabledSlot() ){
			if( this.body != 0 && !items.hasItem(3,this.body) ) this.body = 0;
			if( this.face != 0 && !items.hasItem(2,this.face) ) this.face = 0;
			if( this.head != 0 && !items.hasItem(1,this.head) ) this.head = 0;
			if( this.deco != 0 && !items.hasItem(4,this.deco) ) this.deco = 0;
		}
		if( this.accs != 0 ){
			UserItems.Item item = items.getItem( 5, this.accs );
			if( item != null ){
				// The accessory is kept only if its stored tune-ups accept the current skill1 to
				// skill3 and skill0 equals its potential skill. Otherwise it is dropped, and the
				// skills are cleared below.
				if( !item.isValid( this.skill1, this.skill2, this.skill3 ) || this.skill0 != item.getPotentialSkill() )
					this.accs = 0;
			}
			else this.accs = 0;
		}
		if( this.accs == 0 ){
			this.skill0 = 0;
			this.skill0_pow = 0;
			this.skill1 = 0;
			this.skill2 = 0;
			this.skill3 = 0;
		}
        // A lost skin is removed and changeStyle is rerun, so the parts are re-fitted for the
        // unskinned style.
        if( this.skin != 0 && !items.hasItem( 9, this.skin ) ){
            this.skin = 0;
            changeStyle( this.style, items );
        }
		if( this.specialrank !=0 && GameSetting.getSetting().enabledRankEquip() && !items.isEquipableRank(this.specialrank,isGM()) ){
			this.specialrank = 0;
		}
	}
	public RankData.Rank getRank(){ return getRank(false); }
	/**
	 * GMs get the GM rank. Others get their special rank unless nospRank is set, and otherwise the
	 * rank for their score.
	 */
	public RankData.Rank getRank(boolean nospRank ){
		RankData rankData = GameSetting.getSetting().rank;
		RankData.Rank rank=null;
		try {
			if( !this.isGM() ) {
				if( !nospRank && this.specialrank != 0 )
					rank = rankData.rank[this.specialrank];
				else
					rank = rankData.getRank((int)this.score);
			}
			else {
				rank = rankData.getGMRank();
			}
		}
		catch( Exception e ){}
		// Any failure above, such as an out-of-range specialrank index, is swallowed and leaves
		// rank null, so the first rank entry is the fallback.
		if( rank == null ) rank = rankData.rank[0];
		return rank;
	}
	/**
	 * The owner, identified by matching useridhash, may always enter.
	 */
	public boolean myroomAvailable(UserData ud){
		if( this.myroomenterlv != 0 && ud.info.useridhash != this.useridhash ){
			if( this.myroomenterlv == 1 && ud.relations.isFriend(this.useridhash) ) return true;
			else return false;
		}
		else return true;
	}
	/**
	 * Bit 4 is the score group set by getDiffMask and read by setDiff and the serializer.
	 */
	public boolean isUpdatedScore(){
		if( (diffmask & 1<<4) != 0 ) return true;
		else return false;
	}
	
	/**
	 * Returns a copy of src whose diffmask marks the groups where src differs from this. Sending
	 * it carries only those groups.
	 */
	public UserInfo getDiff( UserInfo src ){
		UserInfo diff = new UserInfo();
		diff.set(src);
		diff.diffmask = getDiffMask(this,src);
		return diff;
	}
	/**
	 * Each bit marks a group of fields moved together. Bits 0, 1, 6 and 7 are never set.
	 */
	public static int getDiffMask( UserInfo dst, UserInfo src ){
		int mask=0;
		if( dst.useridhash != src.useridhash )
			mask |= 1<<2;
		if( !dst.name.equals(src.name) )
			mask |= 1<<3;
		if( dst.score != src.score )
			mask |= 1<<4;
		if( dst.scorerank != src.scorerank )
			mask |= 1<<5;
		if( dst.style != src.style || dst.build != src.build )
			mask |= 1<<8;
		if( dst.head != src.head
			|| dst.face != src.face
				|| dst.body != src.body
					|| dst.deco != src.deco
						|| dst.accs != src.accs )
			mask |= 1<<9;
		if( dst.skill0 != src.skill0
				|| dst.skill0_pow != src.skill0_pow
			|| dst.skill1 != src.skill1
				|| dst.skill2 != src.skill2
					|| dst.skill3 != src.skill3
						|| dst.stylelv != src.stylelv )
			mask |= 1<<10;
		if( dst.myroomenterlv != src.myroomenterlv
			|| dst.adminflag != src.adminflag
				|| dst.specialrank != src.specialrank )
			mask |= 1<<11;
		if( dst.weapon != src.weapon
			|| dst.voice != src.voice)
			mask |= 1<<12;
		if( dst.skin != src.skin)
			mask |= 1<<13;
		if( dst.guild != src.guild )
			mask |= 1<<14;
		if( !RaldelinUtil.equals(dst.comment,src.comment) )
			mask |= 1<<15;
		// The address is compared only when dst has one, so a null dst address never sets bit 16.
		if( dst.address != null && !dst.address.equals(src.address) )
			mask |= 1<<16;
		if( dst.entryid != src.entryid )
			mask |= 1<<17;
		if( dst.condition != src.condition )
			mask |= 1<<18;
		if( dst.partyid != src.partyid )
			mask |= 1<<19;
		//mac無し
		return mask;
	}
	/**
	 * Only the groups flagged in src.diffmask are copied. This instance's own mask is left
	 * unchanged.
	 */
	public void setDiff( UserInfo src ){
		final int m = src.diffmask;
		if( (m&1<<2)!=0 ) this.useridhash = src.useridhash;
		if( (m&1<<3)!=0 ) this.name = src.name;
		if( (m&1<<4)!=0 ) this.score = src.score;
		if( (m&1<<5)!=0 ) this.scorerank = src.scorerank;
		if( (m&1<<8)!=0 ){this.style = src.style;this.build = src.build;}
		if( (m&1<<9)!=0 ){
			this.head = src.head;
			this.face = src.face;
			this.body = src.body;
			this.deco = src.deco;
			this.accs = src.accs;
		}
		if( (m&1<<10)!=0 ){
			this.skill0 = src.skill0;
			this.skill0_pow = src.skill0_pow;
			this.skill1 = src.skill1;
			this.skill2 = src.skill2;
			this.skill3 = src.skill3;
			this.stylelv = src.stylelv;
		}
		if( (m&1<<11)!=0 ){
			this.myroomenterlv = src.myroomenterlv;
			this.adminflag = src.adminflag;
			this.specialrank = src.specialrank;
		}
		if( (m&1<<12)!=0 ){
			this.weapon= src.weapon;
			this.voice= src.voice;
		}
		if( (m&1<<13)!=0 ){this.skin = src.skin;}
		if( (m&1<<14)!=0 ){this.guild = src.guild;}
		if( (m&1<<15)!=0 ) this.comment = src.comment;
		if( (m&1<<16)!=0 ) this.address = src.address;
		if( (m&1<<17)!=0 ) this.entryid = src.entryid;
		if( (m&1<<18)!=0 ) this.condition = src.condition;
		if( (m&1<<19)!=0 ) this.partyid = src.partyid;
		//mac無し
	}
	public boolean checkValidUpdate(UserInfo old,UserData userdata){
		return checkValidUpdate(old,userdata.userid,userdata.items);
	}
	public boolean checkValidUpdateNoItem(UserInfo old,String userid){
		return checkValidUpdate(old,userid,null);
	}

	/**
	 * A null items skips every ownership check and keeps only the privacy checks. The first
	 * failure is logged and gives false.
	 */
	public boolean checkValidUpdate(UserInfo old,String userid,UserItems items){
		final GameSetting set = GameSetting.getSetting();
		if( set.version < 0 ) return true;
		// A privileged profile is accepted only if it was already privileged. It may not involve a
		// LAN player or grant GM or developer status it did not have before.
		if( isPrivilege() ){
			if( isLanPlayer() || old.isLanPlayer() ){
				GameSetting.printStackTrace( "caution! LanPlayer!!! userid:"+userid+
						", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isGM() && !old.isGM() ){
				GameSetting.printStackTrace( "caution! change GM!!! userid:"+userid+
						", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isDevelopper() && !old.isDevelopper() ){
				GameSetting.printStackTrace( "caution! change Developper!!! userid:"+userid+
						", useridhash:"+old.useridhash );
				return false;
			}
			else return old.isPrivilege();
		}
		else if(this.skill0!=0&& set.isPrivately( 6, this.skill0 ) ){
			GameSetting.printStackTrace( "caution! used privately skill0!!!:"+this.skill0+
					", userid:"+userid+", useridhash:"+old.useridhash );
			return false;
		}
		else if(this.skill1!=0&& set.isPrivately( 6, this.skill1 ) ){
			GameSetting.printStackTrace( "caution! used privately skill1!!!:"+this.skill1+
					", userid:"+userid+", useridhash:"+old.useridhash );
			return false;
		}
		else if(this.skill2!=0&& set.isPrivately( 6, this.skill2 ) ){
			GameSetting.printStackTrace( "caution! used privately skill2!!!:"+this.skill2+
					", userid:"+userid+", useridhash:"+old.useridhash );
			return false;
		}
		else if(this.skill3!=0&& set.isPrivately( 6, this.skill3 ) ){
			GameSetting.printStackTrace( "caution! used privately skill3!!!:"+this.skill3+
					", userid:"+userid+", useridhash:"+old.useridhash );
			return false;
		}
		else if(this.accs!=0){
			if( set.isPrivately( 5, this.accs ) ){
				GameSetting.printStackTrace( "caution! used privately accs!!!:"+this.accs+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( items!= null ){
				UserItems.Item item = items.getItem( 5, this.accs );
				if( item != null ){
					if( !items.isValidSkill( this.accs, this.skill0, this.skill1, this.skill2, this.skill3 ) ){
						GameSetting.printStackTrace( "caution! used no set skill!!!:"+this.skill0+", "+this.skill1+", "+
								 this.skill2+", "+ this.skill3+", userid:"+userid+", useridhash:"+old.useridhash );
						return false;
					}
				}
				else{
					GameSetting.printStackTrace( "caution! used accs do not have!!!:"+this.accs+
							", userid:"+userid+", useridhash:"+old.useridhash );
					return false;
				}
			}
		}
		else if( this.skill0 != 0 ||
				this.skill1 != 0 || this.skill2 != 0 || this.skill3 != 0 ){
			// Skills set without an accessory are rejected.
			GameSetting.printStackTrace( "caution! used skill, no accs!!!:"+this.skill0+", "+this.skill1+", "+
					 this.skill2+", "+ this.skill3+", userid:"+userid+", useridhash:"+old.useridhash );
			return false;
		}
		if(this.weapon!=0){
			if( set.isPrivately( 7, this.weapon ) ){
				GameSetting.printStackTrace( "caution! used privately weapon!!!:"+this.weapon+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( items != null && !items.hasItem( 7, this.weapon ) ){
				GameSetting.printStackTrace( "caution! used weapon do not have!!!:"+this.weapon+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if(this.specialrank != 0){
			if( set.isPrivately( 17, this.specialrank ) ){
				GameSetting.printStackTrace( "caution! used privately rank!!!:"+this.specialrank+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( set.enabledRankEquip() && items != null && !items.hasItem( 17, this.specialrank ) ){
				GameSetting.printStackTrace( "caution! used rank do not have!!!:"+this.specialrank+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
        if(this.skin !=0){
            if( set.isPrivately( 9, this.skin ) ){
                GameSetting.printStackTrace( "caution! used privately skin!!!:"+this.skin+ ", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
            }
            else if( items != null && !items.hasItem( 9, this.skin ) ){
				GameSetting.printStackTrace( "caution! used skin do not have!!!:"+this.skin+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
        }
        if( this.style != 0 ){
            if( set.isPrivately( 0, this.style ) ){
				GameSetting.printStackTrace( "caution! used privately style!!!:"+this.style+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( items != null && !items.hasItem( 0, this.style ) ){
				GameSetting.printStackTrace( "caution! used style do not have!!!:"+this.style+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if( this.head != 0 ){
			if( set.isPrivately( 1, this.head ) ){
				GameSetting.printStackTrace( "caution! used privately head!!!:"+this.head+
					", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isEnabledSlot() && skin != 0 && items != null && !items.hasItem( 1, this.head ) ){
				GameSetting.printStackTrace( "caution! used head do not have!!!:"+this.head+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if( this.face != 0 ){
			if( set.isPrivately( 2, this.face ) ){
				GameSetting.printStackTrace( "caution! used privately face!!!:"+this.face+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isEnabledSlot() && skin != 0 && items != null && !items.hasItem( 2, this.face ) ){
				GameSetting.printStackTrace( "caution! used face do not have!!!:"+this.face+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if( this.body != 0 ){
			if( set.isPrivately( 3, this.body ) ){
				GameSetting.printStackTrace( "caution! used privately body!!!:"+this.body+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isEnabledSlot() && skin != 0 && items != null && !items.hasItem( 3, this.body ) ){
				GameSetting.printStackTrace( "caution! used body do not have!!!:"+this.body+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if( this.deco != 0 ){
			if( set.isPrivately( 4, this.deco ) ){
				GameSetting.printStackTrace( "caution! used privately deco!!!:"+this.deco+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
			else if( this.isEnabledSlot() && skin != 0 && items != null && !items.hasItem( 4, this.deco ) ){
				GameSetting.printStackTrace( "caution! used deco do not have!!!:"+this.deco+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		if( this.build != 0 ){
			if( set.isPrivately( 3, this.build ) ){
				GameSetting.printStackTrace( "caution! used privately body build!!!:"+this.build+
						", userid:"+userid+", useridhash:"+old.useridhash );
				return false;
			}
		}
		return true;
	}

	/**
	 * Unlike checkValidUpdate, this never logs and always checks ownership. items must therefore
	 * be non-null whenever a non-privileged profile reaches an ownership test.
	 */
	public boolean checkAdminValidUpdate(UserInfo old,UserItems items){
		if( isPrivilege() ){
			if( isLanPlayer() || old.isLanPlayer() ){
				return false;
			}
			else if( this.isGM() && !old.isGM() ){
				return false;
			}
			else if( this.isDevelopper() && !old.isDevelopper() ){
				return false;
			}
			else return old.isPrivilege();
		}
		else {
			final GameSetting set = GameSetting.getSetting();
			// This version check sits after the privileged branch, so privileged profiles are
			// judged the same way whatever the version.
			if( set.version < 0 ) return true;
			if( this.skill0!=0&& (this.accs==0||set.isPrivately( 6, this.skill0 )) ){
				return false;
			}
			else if( this.skill1!=0&& (this.accs==0||set.isPrivately( 6, this.skill1 )) ){
				return false;
			}
			else if( this.skill2!=0&& (this.accs==0||set.isPrivately( 6, this.skill2 )) ){
				return false;
			}
			else if( this.skill3!=0&& (this.accs==0||set.isPrivately( 6, this.skill3 )) ){
				return false;
			}
			else if( this.accs!=0&&(!items.isValidSkill(this.accs,this.skill0,this.skill1,this.skill2,this.skill3) ) ){
				return false;
			}
			else if( this.weapon!=0&&(set.isPrivately( 7, this.weapon ) || !items.hasItem( 7, this.weapon )) ){
				return false;
			}
			else if( this.specialrank != 0 && ( set.isPrivately( 17, this.specialrank ) || ( set.enabledRankEquip() && !items.hasItem( 17, this.specialrank ) ) ) ){
				return false;
			}
            else if( this.skin !=0 && (set.isPrivately( 9, this.skin ) || !items.hasItem( 9, this.skin )) ){
                return false;
            }
			else if( this.style != 0 && (set.isPrivately( 0, this.style ) || !items.hasItem( 0, this.style )) ){
				return false;
			}
			else if( this.head != 0 && (set.isPrivately( 1, this.head ) || (this.isEnabledSlot()&&skin != 0&& !items.hasItem( 1, this.head )) )){
				return false;
			}
			else if( this.face != 0 && (set.isPrivately( 2, this.face ) || (this.isEnabledSlot()&&skin != 0&& !items.hasItem( 2, this.face )))){
				return false;
			}
			else if( this.body != 0 && (set.isPrivately( 3, this.body ) || (this.isEnabledSlot()&&skin != 0&& !items.hasItem( 3, this.body )))){
				return false;
			}
			else if( this.body == 0 ) {
				return false;
			}
			else if( this.deco != 0 && (set.isPrivately( 4, this.deco ) || (this.isEnabledSlot()&&skin != 0&& !items.hasItem( 4, this.deco )))){
				return false;
			}
			if( this.build != 0 ){
				if( set.isPrivately( 3, this.build ) )
					return false;
			}
			return true;
		}
	}
	/**
	 * Only the accessory is checked for expiry. An expired one takes its skills with it.
	 */
	public void checkExpiredAndCorrect(UserItems items ){
		if( items != null ){
			if( this.accs != 0 && items.isExpired(5,this.accs) ){
				this.accs = 0;
				this.skill0 = 0;
				this.skill0_pow = 0;
				this.skill1 = 0;
				this.skill2 = 0;
				this.skill3 = 0;
			}
		}
	}
    /**
     * Groups are written in a fixed order that readExternal must mirror exactly. Any change to one
     * side needs the same change on the other.
     */
    public void writeExternal( ObjectOutput out ) throws IOException{
		int m = diffmask;
		StreamTool.writePackedInt(m+1, out);
		if( (m&1<<2)!=0 ) out.writeInt(useridhash);
		if( (m&1<<3)!=0 ) writeChars(name,out);
		if( (m&1<<4)!=0 ) StreamTool.writeSignedPackedLong(score, out);
		if( (m&1<<8)!=0 ){
			// Bit 7 of the style byte is always set, so the reader always expects the build int.
			// Style keeps only 7 bits, and build keeps only 14.
			out.writeByte(0x80|(style&0x7f));
			out.writeInt(build&16383);
		}
		if( (m&1<<9)!=0 ){
			int x1,x2;
			// Five parts are packed into 64 bits. Head (14 bits), face (12) and the low 6 bits of
			// body go in x1. The high 8 bits of body, deco (12) and accs (12) go in x2. For
			// example, body 100 is split as 36 in x1 and 1 in x2.
			x1 = (head&16383)|((face&4095)<<14)|((body&16383)<<26);
			x2 = ((body&16383)>>>6)|((deco&0xfff)<<8)|((accs&0xfff)<<20);
			out.writeInt(x1);
			out.writeInt(x2);
		}
		if( (m&1<<10)!=0 ){
			// stylelv rides in the top 2 bits of the header. The long then holds skill1, skill2,
			// skill3 and skill0 at 14 bits each, with skill0_pow in the top 8 bits.
			out.writeInt(0x8020081|((stylelv&3)<<30));
			out.writeLong((skill1&16383L)|
					((skill2&16383L)<<14)|
						((skill3&16383L)<<28)|
								(((long)skill0&16383L)<<42)|
								(((long)skill0_pow&255L)<<56));
		}
		if( (m&1<<11)!=0 ){
			if( specialrank != 0 ){
				// Bit 7 tells the reader that a special rank follows.
				out.writeByte(0x80|(myroomenterlv&0xf)|((adminflag&7)<<4));
				// Ranks below 255 take one byte. Otherwise 255 is written as an escape and
				// followed by a short.
				if( specialrank < 255 ){
					out.writeByte(specialrank);
				}else{
					out.writeByte(255);
					out.writeShort(specialrank);
				}
			}
			else{
				out.writeByte((myroomenterlv&0xf)|((adminflag&7)<<4));
			}
		}
		if( (m&1<<12)!=0 ){
			if( voice!=0){
				// Bit 15 of the short signals that a voice byte follows. For this to decode,
				// weapon must fit in 14 bits when a voice is set and in 15 bits otherwise.
				out.writeShort(0x8000|weapon);
				out.writeByte(voice);
			}
			else {
				out.writeShort(weapon);
			}
		}
		if( (m&1<<13)!=0 ){
			StreamTool.writeSignedPackedInt( skin, out );
		}
		if( (m&1<<14)!=0 ){
			StreamTool.writePackedInt( guild, out );
		}
		// The score rank is written after guild, out of bit order. readExternal reads it at the
		// same point.
		if( (m&1<<5)!=0 ) StreamTool.writePackedInt(scorerank+1, out);
		if( (m&1<<15)!=0 ) writeChars(comment, out);
		// address is not sent
		if( (m&1<<17)!=0 ) StreamTool.writeSignedPackedInt(entryid,out);
		if( (m&1<<18)!=0 ){
			// condition and mac share one byte.
			out.writeByte(condition|(mac?0x80:0));
		}
		// Adding 1 lets -1 travel as 0.
		if( (m&1<<19)!=0 ) out.writeByte(partyid+1);
	}
	void writeChars( String text, ObjectOutput out ) throws IOException{
		final int length = text==null?0:Math.min(text.length(),127);
		// The length goes in one byte and readChars reads it back signed, so longer strings are
		// cut to 127 chars. A null string is written as length 0 and comes back as "".
		out.writeByte(length);
		for( int l=0;l<length;l++ ) out.writeChar(text.charAt(l));
	}

	public void readExternal( ObjectInput in ) throws IOException,ClassNotFoundException{
		// This undoes the +1 in writeExternal, and the received mask becomes this object's
		// diffmask.
		int m = StreamTool.readPackedInt(in)-1;
		diffmask = m;
		if( (m&1<<2)!=0 ) this.useridhash = in.readInt();
		if( (m&1<<3)!=0 ) this.name = readChars(in);
		if( (m&1<<4)!=0 ) this.score = StreamTool.readSignedPackedLong(in);
		if( (m&1<<8)!=0 ){
			int b = in.readByte();
			this.style = (short)(b&0x7f);
			// If bit 7 is clear, build is not present and keeps its current value.
			if( (b&0x80)!=0 )
				this.build = (short)(in.readInt()&16383);
		}
		if( (m&1<<9)!=0 ){
			final int x1 = in.readInt(), x2 = in.readInt();
			this.head = (short)(x1&16383);
			this.face = (short)((x1>>>14)&4095);
			// The body is rebuilt from 6 bits of x1 and 8 bits of x2. For example, 36 | (1<<6)
			// gives 100.
			this.body = (short)(((x1>>>26)&0x3f)|(x2&255)<<6);
			this.deco = (short)((x2>>>8)&0xfff);
			this.accs = (short)((x2>>>20)&0xfff);
		}
		if( (m&1<<10)!=0 ){
			int packed = in.readInt();
			int psb = packed&0x3fffffff;
			// Three skill layouts are accepted: a long with 14-bit fields that include skill0, a
			// long with 20-bit fields and no skill0, or three 10-bit fields inside the header int
			// itself.
			if( psb == TUNEUP_EXTEND2 )
			{
				long l = in.readLong();
				this.skill1 = (short)(l&16383);
				this.skill2 = (short)((l>>>14)&16383);
				this.skill3 = (short)((l>>>28)&16383);
				this.skill0 = (short)((l>>>42)&16383);
				this.skill0_pow = (byte)((l>>>56)&255);
			}
			else if( psb == TUNEUP_EXTEND )
			{
				// In this layout the 20-bit fields are cast to short, so only their low 16 bits
				// survive.
				long l = in.readLong();
				this.skill0 = 0;
				this.skill0_pow = 0;
				this.skill1 = (short)(l&0xfffffL);
				this.skill2 = (short)((l>>>20)&0xfffffL);
				this.skill3 = (short)((l>>>40)&0xfffffL);
			}
			else
			{
				// Here the skills come from the header int itself and no long follows.
				this.skill0 = 0;
				this.skill0_pow = 0;
				this.skill1 = (short)(packed&1023);
				this.skill2 = (short)((packed>>>10)&1023);
				this.skill3 = (short)((packed>>>20)&1023);
			}
			this.stylelv = ((packed>>>30)&3);
		}
		if( (m&1<<11)!=0 ){
			int b = in.readByte()&0xff;
			this.myroomenterlv = (byte)(b&0xf);
			this.adminflag = (byte)((b>>>4)&7);
			// 255 is the escape value, and the real rank is read from the following short.
			if( (b&0x80)!=0 ){
				this.specialrank = in.readByte()&0xff;
				if( this.specialrank == 255){
					this.specialrank = in.readShort();
				}
			}
		}
		if( (m&1<<12)!=0 ){
			int w = in.readShort()&0xffff;
			// With the voice flag set, weapon keeps 14 bits. Without it, all 16 bits of the short
			// are kept.
			if( (w&0x8000)!=0 ){
				this.weapon = (short)(w&16383);
				this.voice= in.readByte()&0xff;
			}
			else {
				this.weapon = (short)w;
			}
		}
        if( (m&1<<13)!=0 ){
			skin = StreamTool.readSignedPackedInt( in );
		}
        if( (m&1<<14)!=0 ){
			guild = StreamTool.readPackedInt( in );
		}
		// This subtracts the 1 that writeExternal added.
		if( (m&1<<5)!=0 ) this.scorerank = StreamTool.readPackedInt(in)-1;
		if( (m&1<<15)!=0 ) this.comment = readChars(in);
		// address is not sent
		if( (m&1<<17)!=0 ) this.entryid = StreamTool.readSignedPackedInt(in);
		if( (m&1<<18)!=0 ){
			int b = in.readByte();
			mac = (b&0x80)!=0;
			condition = (byte)(b&0x7f);
		}
		// The byte is read unsigned and reduced by 1, so 0 becomes -1.
		if( (m&1<<19)!=0 ) partyid = (short)((in.readByte()&0xff)-1);
	}
	/**
	 * The length byte is read signed, so only lengths 0 to 127 decode. writeChars never writes
	 * more than 127.
	 */
	String readChars( ObjectInput in ) throws IOException{
			char[] chars = new char[in.readByte()];
			for( int l=0;l<chars.length;l++ ) chars[l] = in.readChar();
			return new String(chars);
	}
	public static void main(String[] argv){
		// Passes a default instance with each diffmask from 0 to 999,999 to RaldelinUtil.byteClone
		// and prints any mask that throws. This stops below 2^20 (1,048,576), so the highest masks
		// are not tried.
		for( int l=0;l<1_000_000;l++ ){
			UserInfo ui=null;
			ui = new UserInfo();
			try {
				ui.diffmask = l;
				RaldelinUtil.byteClone(ui);
			}
			catch( Exception e ){
				e.printStackTrace();
				System.out.println("ARA====== "+ui.diffmask);
			}
		}

	}

	/**
	 * Drops any worn item that the player does not own or that is private. Privileged users are
	 * skipped, and so is any setting with a negative version.
	 */
	public void useItem(UserItems items) {
		if( items==null||isPrivilege() )return;
		GameSetting set = GameSetting.getSetting();
		if( set.version < 0 ) return;
		if( (accs!=0) && (!items.hasItem(5,accs)||(set.isPrivately(5, accs)) )){
			accs = 0;
		}
		if( (weapon!=0) && (!items.hasItem(7,weapon)||(set.isPrivately(7,weapon)) ))
			weapon= 0;
		if( head != 0 && (!items.hasItem(1,head)||set.isPrivately(1,head)))
			head= 0;
		if( face != 0 && (!items.hasItem(2,face)||(set.isPrivately(2,face)) ))
			face= 0;
		// A body is reset to 20 rather than 0, and body 20 itself is never checked.
		if( body != 0 && body!=20 && (!items.hasItem(3,body)||(set.isPrivately(3,body)) ))
			body= 20;
		if( deco != 0 &&(!items.hasItem(4,deco)||(set.isPrivately(4,deco)) ))
			deco= 0;
		// This runs after the accessory check, so a removed accessory means no item is found and
		// the skills are cleared.
		UserItems.Item i = items.getItem(5,accs);
		if( i == null ){
			skill3 = skill2 = skill1 = skill0 = 0;
		}
		else {
				// skill0 survives only if skill0_pow equals the accessory's additional-data value
				// for type 4. Otherwise both are cleared and the reason is printed.
				if( skill0 != 0 ){
					ItemAdditionalData.Info info = items.getItemAdditionalData().getInfo(i.kind,i.id,4,0);
					if( info == null || skill0_pow != info.value ){
						if( info == null )
							System.out.println("userItem skill0 no set!!");
						else
							System.out.println("userItem skill0 skill0_pow:"+skill0_pow+", TYPE_ACCS_POTENTIAL value:"+info.value);
						skill0 = 0;
						skill0_pow = 0;
					}
				}
				// A non-zero slot is overwritten with the accessory's stored tune-up at the
				// matching index, so the client's value is not kept.
				if( skill1 != 0 )
					skill1 = (short)i.getTuneUp(0);
				if( skill2 != 0 )
					skill2 = (short)i.getTuneUp(1);
				if( skill3 != 0 )
					skill3 = (short)i.getTuneUp(2);
		}
	}
}
