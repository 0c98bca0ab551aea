/*
 * Holds the tunable settings of one attack, such as damage, hit rate, pierce and team flags, hit
 * script and effect, size and lifetime, and creates the AttackContext that runs it. writeExternal
 * packs the persisted fields into a compact stream. It uses fixed-point shorts for rates and bytes
 * of flag bits, and some optional fields are written only when a flag bit says they are present.
 * readExternal reads that layout back and accepts older streams according to a version byte. time,
 * size, tech, pmat and the transient fields are not written.
 */
package ga2.stage.atk;

import ga2.stage.StagePlayerData;

import raldelin.geom.Matrix;
import raldelin.io.Externalizer;
import raldelin.io.StreamTool;

public abstract class AttackParam implements java.io.Externalizable, Cloneable {

	public static final int WRITEVERSION = 128;

	// バージョン履歴
	// 0 ... 初版
	// 1 ... nopressure/noplayerattack/checkdirdisable/itemteamatkcheck/takecarryitem/attackedend追加
	// 2 ... itemdamage追加
	// 3 ... guarddmgrate追加
	// 4 ... savehitlv追加
	// 5 ... teamattackallmode/frontattack/nodmgoppositesex他フラグ追加
	// 6 ... avoidhittype追加
	// 7 ... avoidhittype上位バイト追加
	// 8 ... nodmgself/nodmgteammember/onlyhitteammember追加
	public static final int VERSION = 8;
	
	public AttackParam() {
	}
	
	public abstract AttackContext getContext();

	/**
	 * Saved as hundredths in a signed short, so it keeps two decimals and a range of about
	 * ±327.67; groggydamage and guarddmgrate are handled the same way.
	 */
	public float damage = 1.0f;
	public float groggydamage = 1.0f;
	/**
	 * Only the low 7 bits are saved, so 0 to 127 survive a round trip.
	 */
	public int hitrate = 50;
	/** bit set
	 * <pre>
	 * 1 ... button[up]
	 * 2 ... button[dn]
	 * 4 ... button[z]
	 * その他 none
	 * </pre>
	 */
	public int button;
	public boolean constraint = true;
	public boolean pierceobj = true;
	public boolean piercemap = true;
	public boolean autokill = true;
	/** PVP攻撃 on/off */
	public boolean teamattack = false;
	/** 自分へのダメージ有効化 */
	public boolean selfhit = false;
	/** 攻撃判定無効化 ... ダメージを与えるリアクションをとりエフェクト/SEのみとして使用 */
	public boolean noattack;
	public boolean ignoreguard;
	public boolean downattack;
	public boolean ignoredefence;
	/** 角度調整無効化 - こちらにて向きを操作します */
	public boolean noadjustdir;
	/** 攻撃を受けた相手にグロッキーリアクションを起こさない */
	public boolean nogroggydie;

	public boolean nopressure;
	public boolean noplayerattack;
	public boolean checkdirdisable;

	/** PVPの場合、アイテムは自チーム間にのみ攻撃できる */
	public boolean itemteamatkcheck;
	/** 射撃、被弾者が持っているキャリーアイテムも回収する */
	public boolean takecarryitem;
	/** 被弾時にポップする */
	public boolean attackedend;
	public Object scm;
	public int rottype;
	public String hitscp;
	/** ヒットエフェクト */
	public int hitefx;
	/** 攻撃属性 */
	public int attr;

	/** 所持アイテムに対するダメージ */ 
	public int itemdamage;
	public float guarddmgrate;
	/**
	 * -1 means unset and is then not written. When read back it is taken as an unsigned byte.
	 */
	public int savehitlv = -1;
	public StagePlayerData.Tech tech;
	
	/**
	 * Not written by writeExternal.
	 */
	public transient String hitscp_ok;
	public transient String hitscp_guarded;
	public transient String hitscp_air;
	public transient String hitscp_emptyMP;
	public transient int hitlv;
	public transient int hitstop;

	public boolean teamattackallmode = true;
	public int avoidhittype;
	public boolean frontattack;
	public boolean nodmgoppositesex;
	public boolean nodmgself;
	public boolean noflowdmgcombo;
	/** 持っているアイテムにキャラが当たっても攻撃なし */
	public boolean itemselfatkcheck;
	public boolean barrierabilitybroken;
	public boolean stagepartsmaxidmg;
	public boolean samescpignoreguard;
	public boolean nodmgteammember;
	public boolean onlyhitteammember;
	
	/**
	 * Lifetime in the same units as the dt passed to updateAttackOpen; 0 disables the timeout
	 * there.
	 */
	public float time;
	
	public transient Matrix pmat;
	/**
	 * Used both as the hit box extent and as the leading-corner offset for map checks.
	 */
	public float size;


	public void size( float size_ ) {
		size = size_;
	}
	
	public boolean isJewelAttack()
	{
		if ( attr == 11 || attr == 20
				|| attr == 21 )
			return true;
		return false;
	}
	
	/** 保存・復帰の実装 */
	public void writeExternal( java.io.ObjectOutput out )
		throws java.io.IOException {
		
		Externalizer ext = Externalizer.getDefault();

		out.writeShort( ( int )(damage * 100.0f) );
		// The high bit marks that a version byte follows. A stream without it reads as version 0.
		// The default hitrate 50 is written as 0xB2.
		out.writeByte( 0x80 | hitrate & 0x7f );
		out.writeByte( version_ );
		// First flag byte, bits 1 through 128 in field order; readExternal unpacks the same bits.
		int iflag = ( constraint ? 1 : 0 ) | ( pierceobj ? 2 : 0 ) | ( piercemap ? 4 : 0 ) | ( autokill ? 8 : 0 ) | ( teamattack ? 16 : 0 ) | ( selfhit ? 32 : 0 ) 
			| ( noattack ? 64 : 0 ) | ( ignoreguard ? 128 : 0 );
		out.writeByte( iflag );
		ext.writeObjectRef( scm, out );
		ext.writeObjectRef( (String)hitscp, out );
		out.writeByte( hitefx );
		// rottype keeps only its low 4 bits; the high nibble carries four more flags.
		int rxflag = ( rottype & 0xf ) | ( downattack ? 16 : 0 ) | ( ignoredefence ? 32 : 0 ) | ( noadjustdir ? 64 : 0 ) | ( nogroggydie ? 128 : 0 );
		out.writeByte( rxflag );

		out.writeShort( ( int )( groggydamage * 100.0f ) );
		
		// Both top bits set marks the 6-bit button plus attr format. A reader seeing anything else
		// takes a 3-bit button and attr 0.
		iflag = ( button & 0x3f ) | 0xc0;
		out.writeByte( iflag );
		out.writeByte( attr );
		
		// Bits 8 and 32 also mark whether the guarddmgrate short and the savehitlv byte follow.
		int cflag = ( nopressure ? 1 : 0 ) | ( noplayerattack ? 2 : 0 ) | ( checkdirdisable ? 4 : 0 ) | ( guarddmgrate != 0 ? 8 : 0 ) | ( itemteamatkcheck ? 16 : 0 )
		| ( savehitlv != -1 ? 32 : 0 ) | ( takecarryitem ? 64 : 0 ) | ( attackedend ? 128 : 0 );
		out.writeByte( cflag );
		
		StreamTool.writePackedInt( itemdamage, out );
		if ( ( cflag & 8 ) != 0 )
			out.writeShort( (int)( guarddmgrate * 100.0f ) );

		if ( (cflag & 32 ) != 0 )
			out.writeByte( savehitlv );

		cflag = ( teamattackallmode ? 1 : 0 ) | ( frontattack ? 2 : 0 ) | ( nodmgoppositesex ? 4 : 0 ) | ( noflowdmgcombo ? 8 : 0 )
		| ( itemselfatkcheck ? 16 : 0 ) | ( barrierabilitybroken ? 32 : 0 ) | ( stagepartsmaxidmg ? 64 : 0 ) | ( samescpignoreguard ? 128 : 0 );
		out.writeByte( cflag ); 
		out.writeByte( avoidhittype );
		// Only the low 16 bits of avoidhittype are saved, low byte first.
		out.writeByte( ( avoidhittype >>> 8 ) & 0xff );
		cflag = ( nodmgself ? 1 : 0 ) | ( nodmgteammember ? 2 : 0 ) | ( onlyhitteammember ? 4 : 0 ); 
		out.writeByte( cflag );
	}
	
	private static final int version_ = 8;
	
	public void readExternal( java.io.ObjectInput in )
		throws java.io.IOException, ClassNotFoundException {
		
		Externalizer ext = Externalizer.getDefault();
		
		damage = in.readShort() * 0.01f;
		// readByte is signed, but masking with 0x80 and 0x7f still gives the right values.
		int b = in.readByte();
		// This local holds the stream's version and hides the class constant inside this method.
		int version_;
		
		if ( ( b & 0x80 ) != 0 )
			 version_ = in.readByte() & 0xff;
		else
			 version_ = 0;
		hitrate = b & 0x7f;
		
		int flag = in.readByte() & 0xff;
		constraint = ( flag & 1 ) != 0;
		pierceobj = ( flag & 2 ) != 0;
		piercemap = ( flag & 4 ) != 0;
		autokill = ( flag & 8 ) != 0;
		teamattack = ( flag & 16 ) != 0;
		selfhit = ( flag & 32 ) != 0;
		noattack = ( flag & 64 ) != 0;
		ignoreguard = ( flag & 128 ) != 0;
		scm = ext.readObject( in );
		hitscp = (String)ext.readObject( in );
		hitefx = in.readByte() & 0xff;
		
		flag = in.readByte() & 0xff;
		rottype = flag & 0xf;
		downattack = ( flag & 16 ) != 0;
		ignoredefence = ( flag & 32 ) != 0;
		noadjustdir = ( flag & 64 ) != 0;
		nogroggydie = ( flag & 128 ) != 0;
		
		groggydamage = in.readShort() * 0.01f;
		flag = in.readByte() & 0xff;
		if ( ( flag & 0xc0 ) == 0xc0 ) {
			button = flag & 0x3f;
			attr = in.readByte() & 0xff;
		}
		else {
			button = flag & 7;
			attr = 0;
		}
		
		boolean bGuardDmgRate = false;
		boolean bSaveHitLv = false;

		// Each block matches one step in the version history. For example, a version 3 stream
		// reads the flag byte, itemdamage and the optional guarddmgrate, then stops, so later
		// fields keep their current values.
		if ( version_ > 0 ) {
			flag = in.readByte() & 0xff;
			nopressure = ( flag & 1 ) != 0;
			noplayerattack = ( flag & 2 ) != 0;
			checkdirdisable = ( flag & 4 ) != 0;
			
			bGuardDmgRate = ( flag & 8 ) != 0;
			itemteamatkcheck = ( flag & 16 ) != 0;
			bSaveHitLv = ( flag & 32 ) != 0;
			takecarryitem = ( flag & 64 ) != 0;
			attackedend = ( flag & 128 ) != 0;
		}
		if ( version_ > 1 ) {
			itemdamage = StreamTool.readPackedInt( in );
		}
		if ( version_ > 2 ) {
			if ( bGuardDmgRate )
				guarddmgrate = in.readShort() * 0.01f;
		}
		if ( version_ > 3 ) {
			if ( bSaveHitLv )
				savehitlv = in.readByte() & 0xff;
		}
		if ( version_ > 4 ) {
			flag = in.readByte() & 0xff;
			teamattackallmode = ( flag & 1 ) != 0;
			frontattack = ( flag & 2 ) != 0;
			nodmgoppositesex = ( flag & 4 ) != 0;
			noflowdmgcombo = ( flag & 8 ) != 0;
			
			itemselfatkcheck = ( flag & 16 ) != 0;
			barrierabilitybroken = ( flag & 32 ) != 0;
			stagepartsmaxidmg = ( flag & 64 ) != 0;
			samescpignoreguard = ( flag & 128 ) != 0;
		}
		if ( version_ > 5 ) {
			avoidhittype = in.readByte() & 0xff;
		}
		if ( version_ > 6 ) {
			int tmp1 = ( in.readByte() & 0xff ) << 8;
			// Adds the high byte to the low byte; 0x34 followed by 0x12 gives 0x1234.
			avoidhittype += tmp1;
		}
		if ( version_> 7 ) {
			flag = in.readByte() & 0xff;
			nodmgself = ( flag & 1 ) != 0;
			nodmgteammember = ( flag & 2 ) != 0;
			onlyhitteammember = ( flag & 4 ) != 0;
		}
	}
	
	/**
	 * A shallow copy through Object.clone, so tech, scm and pmat are shared with the original. It
	 * returns null if the copy fails.
	 */
	public Object clone() {
		Object o = null;
		try {
			o = super.clone();
		}
		catch ( Exception e ) {
		}
		return o;
	}
}
