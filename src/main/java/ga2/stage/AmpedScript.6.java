package ga2.stage;
import ga2.data.AbilityData;
import ga2.data.AmpedStageData;
import ga2.data.NPCInfo;
import ga2.data.StyleData;
import ga2.gfx.PlayerView;
import ga2.setting.GameSetting;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerEmotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import raldelin.data.ChangeSpecialData;
import raldelin.geom.KMath;
import raldelin.geom.Position;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.scp.KGLScript;
import raldelin.util.RaldelinUtil;

/**
 * アクションスクリプトを扱うクラス.<br>
 */
public class AmpedScript extends KGLScript {	
	AmpedModel am;			//ステージに登録されるモデル本体
	PlayerModel pm;			//プレイヤーモデル
	Attack atk;				//攻撃
	
	
	/**
	 * Shared empty model returned instead of null, so callers of generateConnectAccs always
	 * receive a model.
	 */
	protected static final KGLScriptModel nullmdl = new KGLScriptModel.EmptySCM();	//空のモデル
	
	/**
	 * ステップの種類を設定します.<br>
	 *   
	 * @param type
	 */
	public void setStepType( int type ) {
		if ( pm != null )
			pm.psd.setStepType(type);
	}
	
	/**
	 * 左手で構えているかどうかを返します.<br>
	 * (pm.dirが 0..π の範囲外ならtrue, 範囲内ならfalseを返す)<br>
	 * 
	 * @return true -> 左手で構えている状態
	 */
	public boolean leftAiming() {
		if ( pm != null ) {
			// dir is in radians. Strictly inside (0, π) counts as right-handed. Exactly 0, exactly
			// π, negative values and values above π all return true. For example, dir 1.57 gives
			// false and dir 0 gives true.
			return !(pm.dir>0.0f && pm.dir<3.1415927f);
		}
		else
			return false;
	}
	
	/**
	 * 武器種別に応じたアイテムを表示します.<br>
	 * 
	 * @param part 種別
	 */
	public void showItem( int part ) {
		if ( pm instanceof PlayerViewModel )
			((PlayerViewModel)pm).showItem(part);
	}
	
	/**
	 * アイテムを非表示にします.<br>
	 * 
	 */
	public void hideItem() {
		if ( pm instanceof PlayerViewModel )
			((PlayerViewModel)pm).hideItem();
	}
	
	public boolean ammoEmpty() {
		if ( pm != null ) {
			if ( pm.wpstock != null && pm.wpstock[0] == 0 )
				return false;
			else
				return true;
		}
		else 
			return true;
	}
	
	/**
	 * アイテムの軌跡を発行します.<br>
	 * 
	 * @param scpbase
	 * @param s アタッチ先
	 * @param len 軌跡の長さ
	 * @param rot 軌跡の回転
	 * @return 軌跡の親になるKGLScriptModel
	 */
	public KGLScriptModel itemSwingBoom(String scpbase, String s, float len, float rot) {
		if ( !(pm instanceof PlayerViewModel) )
			return null;
		
		PlayerViewModel pvm = (PlayerViewModel) pm;
		if ( kgl != null ) {
			// The trail size follows the weapon model's x scale, or 1.0 when there is no weapon
			// model.
			float scale = pvm.weaponkgl==null?1.0f:pvm.weaponkgl.scale.x;
			return kgl.swingBoom( scpbase, s, scale, len, rot );
		}
		else
			return null;
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 * 
	 * @see #accsAnime(float, float, float, boolean, float)
	 */
	public void accsAnime( float f, float ft) {
		// The same frame is used as both start and end at speed 1 without looping, which holds a
		// single frame.
		accsAnime( f, f, 1.0f, false, ft);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 * 
	 * @see #accsAnime(int, float, float, float, boolean, float)
	 */
	public void accsAnime( int parts, float f, float ft ) {
		accsAnime( parts, f, f, 1.0f, false, ft);
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 * 
	 * @param sf 開始フレーム
	 * @param ef 終端フレーム
	 * @param sp 速度
	 * @param loop ループ指定
	 * @param ft アニメーション開始タイム
	 */
	public void accsAnime( float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsAnime(sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.
	 * 
	 * @param parts
	 * @param sf
	 * @param ef
	 * @param sp
	 * @param loop
	 * @param ft
	 */
	public void accsAnime( int parts, float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsAnime(parts, sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 */
	public void accsPassAnime( float sf, float ef, int pass ) {
		accsPassAnime( sf, ef, pass, false);
	}
	
	/**
	 * アクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param loop ループ設定
	 */
	public void accsPassAnime( float sf, float ef, int pass, boolean loop ) {
		if ( pass <= 0 )
			pass = 1;
		// Converts a frame span and a duration in ms into speed. For example, sf 0, ef 30 and pass
		// 500 give 30*1000/500 = 60. A pass of zero or less is raised to 1 so the divisor is never
		// zero.
		accsAnime( sf, ef, Math.abs(sf-ef)*1000f/pass, loop, 0.0f);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass ) {
		accsPassAnime( parts, sf, ef, pass, false);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param loop ループ設定
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass, boolean loop ) {
		if ( pass <= 0 )
			pass = 1;
		accsAnime( parts, sf, ef, Math.abs(sf-ef)*1000f/pass, loop, 0.0f);
	}
	
	/**
	 * 指定パーツのアクセサリーに対してループアニメを設定します.<br>
	 *
	 * @param sf 開始モーション
	 * @param ef 終端モーション
	 * @param pass モーション通過時間(ms)
	 * @param fade フェード時間(ms)
	 */
	public void accsPassAnime( int parts, float sf, float ef, int pass, int fade ) {
		if ( pass <= 0 )
			pass = 1;
		// Always loops. The fade in ms becomes the start time in seconds, so 250 becomes 0.25.
		accsAnime( parts, sf, ef, Math.abs(sf-ef)*1000f/pass, true, fade/1000f );
	}
	
	/**
	 * アクセサリーに対して表示非表示を設定します
	 *
	 * @param p パーツ
	 * @param v
	 */
	public void accsVisible( int p, boolean v ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsVisible( p, v );
	}
	
	public void accsVisibleSwitch( boolean b ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsVisibleSwitch( b );
	}
	
	/**
	 * アクセサリーに対して表示非表示を設定します.<br>
	 * アイテムや攻撃から呼ばれた場合は親プレイヤーが対象です.
	 *
	 * @param p パーツ
	 * @param v
	 */
	public void accsVisible2( int p, boolean v ) {
		// Target order is this player first, then an item's parent player, then the parent of an
		// attack when that parent is a player.
		PlayerModel _pm = null;
		if ( pm != null ) 
			_pm = pm;
		else if ( am instanceof ItemModel )
			_pm = ( (ItemModel)am ).getParent();
		else if ( atk != null && atk.parent instanceof PlayerModel )
			_pm = (PlayerModel)atk.parent;
		
		if ( _pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)_pm ).accsVisible( p, v );
	}
	
	public void accsScript( String s ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsScript( s );
	}
	
	public void accsScript( int parts, String s ) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).accsScript( parts, s );
	}
	
	/**
	 * アクセサリのパーツに生成したKGLScriptModelへの親子づけを行う.<br>
	 * カメラ内でない場合は空のモデルを返します.
	 * 
	 * @param accsparts
	 * @param o
	 * @return
	 */
	public KGLScriptModel generateConnectAccs( int accsparts, Object o ) {
		return generateConnectAccs( accsparts, o, "start" );
	}
	
	/**
	 * アクセサリのパーツに生成したKGLScriptModelへの親子づけを行う.<br>
	 * カメラ内でない場合は空のモデルを返します.
	 * 
	 * @param accsparts
	 * @param o
	 * @param script
	 * @return
	 */
	public KGLScriptModel generateConnectAccs( int accsparts, Object o, String script ) {
		// Attaches only when in camera and the view model holds a PlayerView. Otherwise the shared
		// empty model is returned, never null.
		if ( inCamera() && pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel) pm;
			if ( pvm.pvkgl != null && pvm.pvkgl.getModel() instanceof PlayerView ) {
				return generate( 
						((PlayerView)pvm.pvkgl.getModel()).getAccsParts( accsparts ), 
						o, script, 2 );
			}
		}
		return nullmdl;
	}
	
	/**
	 * 首のアニメを設定します.<br>
	 *
	 * @param sf 開始フレーム
	 * @param ef 終端フレーム
	 * @param sp 速度
	 * @param loop ループ指定
	 * @param ft アニメーション開始タイム
	 */
	public void headAnime( float sf, float ef, float sp, boolean loop, float ft) {
		if ( pm instanceof PlayerViewModel ) 
			 ( (PlayerViewModel)pm ).headAnime(sf, ef, sp, loop, ft, realtime());
	}	
	
	/**
	 * 着地のステップ処理を行う.<br>
	 */
	public void landStep() {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).landStep();
	}
	
	/**
	 * 手動でステップ処理をブレイクする.<br>
	 */
	public void breakStep() {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).breakStep();
	}
	
	/**
	 * 何も行いません.
	 */
	public void runStep( boolean next ) {
	}
	
	/**
	 * プレイヤーのビューモデルモーションを設定します.<br>
	 * @param id id
	 * @param spd モーション速度
	 */
	public void viewAction( int id, float spd ) {
		if ( pm instanceof PlayerViewModel )
			( (PlayerViewModel)pm ).setViewAction( id, 1, spd );
	}
	
	public void gfxScript( String s ) {
		gfxScript( pm, s );
	}
	
	public void gfxScript( int pid, String s ) {
		PlayerModel _pm = getPlayerModel( pid );
		gfxScript( _pm, s );
	}
	
	public void gfxScript( PlayerModel _pm, String s ) {
		if ( _pm instanceof PlayerViewModel ) 
			( (PlayerViewModel)_pm ).getScriptModel().startScript( s );
	}
	
	/**
	 * 何も行いません.
	 */
	public void startEmotion() {
	}
	
	/**
	 * スタイルのデフォルト選択されているエモーションを開始します.<br>
	 * @see StyleData#defemotion
	 */
	public void startStyleEmotion() {
		if ( pm != null ) {
			// The player's userinfo style must resolve to existing StyleData; its default emotion
			// is sent.
			StyleData sd = GameSetting.getSetting().getStyle( pm.userinfo.style );
			PlayerEmotionEvent e = PlayerEmotionEvent.create( pm, sd.defemotion );
			pm.processEmotion(e);
		}
	}
	
	public void homingScript( int pid, String s ) {
		PlayerModel _pm = getPlayerModel(pid);
		
		if ( _pm instanceof PlayerViewModel )
			( (PlayerViewModel)_pm ).setHomingKGL(s); 
	}
	
	/**
	 * NPCを生成します.<br>
	 *  - サーバーで、親IDを持たないプレイヤーの場合のみ生成します.<br>
	 * 
	 * @param pos 生成位置
	 * @param npcid NPCのID
	 * @param head 頭のID
	 * @param face 顔のID
	 * @param body 身体のID
	 * @param deco 飾りのID
	 * @param skin 色のID
	 * @param key キー
	 * @param num 同じキーのNPCの上限数
	 * @param time NPCの生存時間
	 * @param recentatker 最近攻撃したキャラを親にする
	 */
	public void generateNPC( Position pos, int npcid, int head, int face, int body, int deco, int skin, String key, int num, int time, boolean recentatker ) {
		generateNPC( pos, npcid, head, face, body, deco, skin, 0, 0, key, num, time, recentatker );
	}
	
	public void generateNPC( Position pos, int npcid, int head, int face, int body, int deco, int skin, int entryemo, int escapeemo, String key, int num, int time, boolean recentatker ) {
		// Runs only on the server, and only for a player without a parent ID. NPCs therefore never
		// generate further NPCs from here.
		if ( pm != null && pm.parentid == -1 && isServer() ) { 
				
			PlayerModel parent;
			// The recent attacker becomes the owner only when requested and when it is a player.
			// The new NPC takes the owner's ID and group, while pm's ID is passed separately.
			if ( recentatker && pm.recentAttacker instanceof PlayerModel ) {
				parent = (PlayerModel) pm.recentAttacker;
			} else {
				parent = pm;
			}
			
			// Trimming happens before generation so the total per key stays at num once the new
			// NPC is added.
			removeGeneratedNPC( parent, key, num );
			
			AmpedStageData.Entry entry = new AmpedStageData.Entry();
			entry.loc.set( pos );
			// pos.dir is passed through R2D and fround before being stored in the entry.
			entry.dir = KMath.fround( KMath.R2D( pos.dir ) );
			entry.entryEmotion = entryemo;
			
			int[] npcinfo = new int[2];
			npcinfo[0] = npcid;
			
			int[] avatars = new int[5];
			avatars[0] = head;
			avatars[1] = face;
			avatars[2] = body;
			avatars[3] = deco;
			avatars[4] = skin;
			
			PlayerModel npc = parent.getStage().generateEnemyModel( entry, null, npcinfo, parent.getID(), pm.getID(), true, avatars, parent.getGroup() );
			npc.escapeemotion = escapeemo;
			npc.alivetime = time;
			npc.npckey = key;
			// Only the low 8 bits of num are stored, so 300 becomes 44. A num of 0 or 256 stores
			// 0, and removeGeneratedNPC skips NPCs whose npcnum is 0, so such NPCs are never
			// trimmed.
			npc.npcnum = (byte) (num & 0xFF);
		}
	}
	
	/**
	 * _p に属するNPCのうち、key の一致したものが num 以上ある場合、
	 * 超えた分を倒します
	 * @param _p
	 * @param key
	 * @param num
	 */
	private void removeGeneratedNPC( PlayerModel _p, String key, int num ) {
		// An empty key means no limit, so nothing is removed.
		if ( RaldelinUtil.isEmpty(key) )
			return;
		
		int cnt = 0;
		AmpedModel[] m = _p.getStage().getGeneratedNPCModels( _p.getID() );
		
		//マックス数え
		int i;
		// Counts up to the first null slot, so the returned array must hold a null after its last
		// model.
		for ( i=0; m[i]!=null; i++ ) { }
		
		// Walks from the end of the array toward the front. The first num-1 living matches found
		// are kept and every earlier match is defeated. With num 3 and four matches, two are kept;
		// together with the NPC about to be generated, that makes three. A num of 1 or less
		// defeats every match.
		for ( i=i-1; i >= 0; i-- ) {
			PlayerModel p = (PlayerModel)m[i];
			if ( p.isDead() || p.npcnum == 0 )
				continue;
			
			if ( key.equals( p.npckey ) && (cnt++) >= num - 1 ) {
				avoidAttack( 200 );
				Vector3D v0 = new Vector3D( 0, 0, 0 );
				
				PlayerAttackedEvent e = PlayerAttackedEvent.create( p,
						42, 0, -1, 
						p.getKMethodID("hit_bc2"), v0, v0, -1, 2, 0 );
				
				p.sendEvent(e);
			}
		}
	}
	
	
	public int getHead() {
		if ( pm != null )
			return pm.getUserInfo().head;
		else
			return -1;
	}
	
	public int getFace() {
		if ( pm != null )
			return pm.getUserInfo().face;
		else
			return -1;
	}
	
	public int getBody() {
		if ( pm != null )
			return pm.getUserInfo().body;
		else
			return -1;
	}
	
	public int getDeco() {
		if ( pm != null )
			return pm.getUserInfo().deco;
		else
			return -1;
	}
	
	/**
	 * Returns 0 without a player, while the other avatar getters return -1.
	 */
	public int getSkin( ) {
		if ( pm != null )
			return pm.getUserInfo().skin;
		else
			return 0;
	}

	/**
	 * 親IDが存在するプレイヤーか否か
	 * @return
	 */
	public boolean hasParent() {
		if ( pm != null ) {
			if ( pm.parentid != -1 )
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * 専用ビューが設定済みか否か
	 * @return
	 */
	public boolean hasSpecialView() {
		if ( pm != null ) 
			return RaldelinUtil.isNotEmpty(pm.psd.specialview);
		else
			return false;
	}

	public boolean isNpc( String code, int ofs ) {
		if ( pm != null ) {
			if( pm.getNPCID() == NPCInfo.id( code, ofs ) )
				return true;
			else
				return false;
		}
		else
			return false;
	}

	public void paramup(int skillid) {
	}
	
	public void paramup(int skillid, int time) {
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 */
	public void changeSpecial( int npc, int sec ) {
		// Omitted mp, hp and damage pass -1 down the chain.
		changeSpecial( npc, sec, -1 );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 */
	public void changeSpecial( int npc, int sec, String efx, int interval ) {
		changeSpecial( npc, sec, -1, efx, interval );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param mp MP
	 */
	public void changeSpecial( int npc, int sec, int mp ) {
		changeSpecial( npc, sec, mp, null, 0 );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param mp MP
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 * @see ChangeSpecialData
	 */
	public void changeSpecial( int npc, int sec, int mp, String efx, int interval ) {
		changeSpecial( npc, sec, -1, mp, efx, interval );
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param hp HP
	 * @param mp MP
	 */
	public void changeSpecial( int npc, int sec, int hp, int mp, String efx, int interval ) {
		changeSpecial( npc, sec, hp, mp, -1, efx, interval );
	}

	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param sec sec秒 変身を維持します.
	 * @param hp HP
	 * @param mp MP
	 * @param damage ダメージ
	 */
	public void changeSpecial( int npc, int sec, int hp, int mp, int damage, String efx, int interval ) {
		if ( pm != null )
			pm.changeSpecial( npc, sec, hp, mp, damage, efx, interval );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param mp MP(0未満は0)
	 */
	public void changeSpecialMP( int npc, int mp ) {
		// Duration is 0, and a negative mp is raised to 0.
		changeSpecial( npc, 0, Math.max(0, mp) );
	}
	
	/**
	 * 特殊形態に変身します.<br>
	 * @param npc NPCのID
	 * @param mp MP(0未満は0)
	 * @param efx エフェクト
	 * @param interval インターバル時間
	 */
	public void changeSpecialMP( int npc, int mp, String efx, int interval ) {
		changeSpecial( npc, 0, Math.max(0, mp), efx, interval );
	}
	
	public static ChangeSpecialData changeData( int id ) {
		return new ChangeSpecialData( id );
	}
	
	public static ChangeSpecialData changeData( String code, int id ) {
		return new ChangeSpecialData( code, id );
	}
	
	public void changeSpecial( ChangeSpecialData csd ) {
		if ( pm != null )
			pm.changeSpecial( csd );
	}
	
	public void changeAvatar( int parts, int id ) {
		if ( pm != null ) {
			pm.changeAvatar(parts, id);
			// View data is refreshed after every avatar change.
			pm.updatePlayerViewData();
		}
	}
	
	/**
	 * 特殊形態の終了時に実行されるスクリプトを指定します
	 * @param scp
	 */
	public void setEndSpecialScript( String scp ) {
		if ( pm != null ) {
			// An empty script registers nothing.
			if ( RaldelinUtil.isNotEmpty(scp) ) 
				pm.applyStatusModifier( 9, 0, scp );
		}
	}
	
	/**
	 * 特殊形態を解きます.
	 */
	public void unsetSpecial() {
		if ( pm != null ) {
			pm.setSpecial( 0 );
			pm.recoverPlayer();
		}
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 */
	public void setAbility( AbilityData a, int sec ) {
		// Defaults lead to flags 5: overset and duplicate on, replace off.
		setAbility( a, sec, true );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 */
	public void setAbility( AbilityData a, int sec, boolean overset ) {
		setAbility( a, sec, overset, false );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 * @param replace フラグ 2
	 */
	public void setAbility( AbilityData a, int sec, boolean overset, boolean replace ) {
		setAbility( a, sec, overset, replace, true );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param overset フラグ 1
	 * @param replace フラグ 2
	 * @param duplicate フラグ 4
	 */
	public void setAbility( AbilityData a, int sec, boolean overset, boolean replace, boolean duplicate ) {
		// Bit values: overset 1, replace 2, duplicate 4. The defaults used by the shorter
		// overloads (true, false, true) give 5.
		int flags = (overset?1:0)|(replace?2:0)|(duplicate?4:0);
		setAbility( a, sec, flags );
	}
	
	/**
	 * 能力を付与します.<br>
	 * @param a
	 * @param sec
	 * @param flags
	 */
	public void setAbility( AbilityData a, int sec, int flags ) {
		setAbility( pm, a, sec, flags );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 */
	public void setAbility( int pid, AbilityData a, int sec ) {
		// Defaults match the AbilityData-only overloads, giving flags 5.
		setAbility( pid, a, sec, true );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset ) {
		setAbility( pid, a, sec, overset, false );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean)}
	 * @param replace @see {@link #setAbility(AbilityData, int, boolean, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset, boolean replace ) {
		setAbility( pid, a, sec, overset, replace, true );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param overset @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 * @param replace @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 * @param duplicate @see {@link #setAbility(AbilityData, int, boolean, boolean, boolean)}
	 */
	public void setAbility( int pid, AbilityData a, int sec, boolean overset, boolean replace, boolean duplicate ) {
		int flags = (overset?1:0)|(replace?2:0)|(duplicate?4:0);
		setAbility( pid, a, sec, flags );
	}
	
	/**
	 * 指定したplayerIDのプレイヤーにsec秒の間能力を付与します。<br>
	 * @param pid プレイヤーのID
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param flags
	 */
	public void setAbility( int pid, AbilityData a, int sec, int flags ) {
		setAbility( getPlayerModel(pid), a, sec, flags );
	}
	
	/**
	 * 指定されたプレイヤーにsec秒の間能力を付与します。<br>
	 * @param p 対象プレイヤー
	 * @param a 能力引数用データ
	 * @param sec 秒数です
	 * @param flags
	 */
	public void setAbility( PlayerModel p, AbilityData a, int sec, int flags ) {
		if ( p != null )
			p.setAbility( a, sec, flags );
	}
	
	/**
	 * type タイプのステータスアップをsec秒の間付加します.<br>
	 * すべてのタイプ(31)がそろった場合は60秒になります.
	 * 
	 * @param a
	 * @param sec
	 * @param type
	 */
	public void setStatusUpAbility( AbilityData a, int sec, int type ) {
		// Server only, and only for ability type 157.
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() )
			return;
		
		if ( a.type != 157 )
			return;
		
		// Type bits are ORed into the existing flags, so existing 3 plus type 4 gives 7. Once all
		// five bits (31) are set, further calls return early and the 60-second duration is not
		// refreshed.
		int ret = pm.getStatusModifierFlags(157);
		if ( ret > 0 ) {
			if ( ret == 31 ) {
				return;
			}
			else 
				ret = ret | type;
		}
		else
			ret = type;
		
		// The caller's AbilityData is modified in place.
		a.flags = ret;
		if ( ret == 31 ) {
			sec = 60;
		}

		// 13 is 1|4|8, which sets the overset and duplicate bits plus bit 8.
		int flags = 13;
		setAbility( pm, a, sec, flags );
	}
	
	public int getStatusUpAbility() {
		if ( pm != null )
			return pm.getStatusModifierFlags(157);
		else 
			return -1;
	}
	
	/**
	 * 指定タイプのmodがすでに付与されているか否かを確認します.<br>
	 * ability引数の指定は無いです.<br>
	 * 
	 * @param place
	 * @return true -> 付与されている
	 */
	public boolean hasModifier( int place ) {
		if ( pm != null ) {
			StatusModifier[] mods = pm.getStatusModifiers();
			if ( mods != null ) {
				for ( int l=0; l<mods.length; l++ ) {
					if ( mods[l].a.type == place )
						return true;
				}
			}
			else  
				return false;
		} else if ( am instanceof ItemModel ) {
			// For an item, the check falls back to the parent player's modifiers.
			PlayerModel ipm = getParentPlayerModel();
			if ( ipm != null ) {
				StatusModifier[] mods = ipm.getStatusModifiers();
				if ( mods != null ) {
					for ( int l=0; l<mods.length; l++ ) {
						if ( mods[l].a.type == place )
							return true;
					}
				}
				else  
					return false;
			}
		}
		return false;
	}
	
	/**
	 * 指定の a の能力が付与されているかを調べます.
	 * @return
	 */
	public boolean hasModifier( AbilityData a ) {
		if ( pm != null )
			return pm.compareModifier( a );
		else 
			return false;
	}
	
	public boolean hasModifier( int pid, AbilityData a ) {
		PlayerModel _pm = getPlayerModel( pid );
		if ( _pm != null )
			return _pm.compareModifier( a );
		else 
			return false;
	}
	
	/**
	 * 指定の a の能力が付与されている敵プレイヤーのIDを近い順に num 人まで返します.
	 * 空きは -1 です.
	 * @return 該当者がいない場合は null
	 */
	public int[] hasModifierNearestPlayers( AbilityData a, int num ) { 
		// Unused slots stay -1. A negative num throws NegativeArraySizeException.
		int[] result = new int[num];
		Arrays.fill( result, -1 );
		if ( am != null && am.getStage() != null ) {
			AmpedModel[] _am = am.getStage().getEnemys(am, am.envbox);
			if ( _am == null ) 
				return null;
			
			ArrayList<AmpedModel> _enemys = new ArrayList<AmpedModel>();
			int i;
			// Stops at the first null slot or at the end of the array.
			for ( i=0; i<_am.length && _am[i] != null; i++ ) {
				if ( _am[i] instanceof PlayerModel ) {
					if ( ( (PlayerModel) _am[i] ).compareModifier( a ) ) {
						_enemys.add( _am[i] );
					}
				}
			}
			// No match returns null rather than an all -1 array.
			if( _enemys.size() <= 0 || _enemys.isEmpty() ) return null;
			
			// Nearest first, measured from this model's position.
			Collections.sort( _enemys, new AmpedModelLengthComp() );
			
			int j = 0;
			for ( i=0; i<_enemys.size() && j<num; i++) {
				if ( _enemys.get(i) != null && ( _enemys.get(i) instanceof AmpedModel ) ) {
					AmpedModel am = (AmpedModel) _enemys.get(i);
					result[j] = am.getID();
					j++;
				}
				
			}
			
			return result;
		}
		else 
			return null;
	}
	
	public class AmpedModelLengthComp implements Comparator {
		public int compare(Object m1, Object m2) {
			if ( m1 instanceof AmpedModel && m2 instanceof AmpedModel  ) {
				// Distances are measured from the outer class's am, not from a compared model.
				return am.pos.length( ((AmpedModel)m1).pos ) < am.pos.length( ((AmpedModel)m2).pos ) ? -1:1; 
			}
			return 0; 
		}
	}
	
	/**
	 * type タイプのステータスダウンをsec秒の間付加します.<br>
	 * すべてのタイプ(31)がそろった場合は60秒になります.
	 *
	 * @param a 
	 * @param sec 効果時間(sec)
	 * @param type
	 */
	public void setStatusDownAbility( AbilityData a, int sec, int type ) {
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() )
			return;

		if ( a.type != 158 )
			return;
		
		// Same accumulation as setStatusUpAbility, but for type 158.
		int ret = pm.getStatusModifierFlags(158);
		if ( ret > 0 ) {
			if ( ret == 31 ) {
				return;
			}
			else 
				ret = ret | type;
		}
		else
			ret = type;
		
		a.flags = ret;
		if ( ret == 31 ) {
			sec = 60;
		}

		// Same flags as setStatusUpAbility: 1|4|8.
		int flags = 13;
		setAbility( pm, a, sec, flags );
	}
	
	/**
	 * 自身の持つステータスダウンのフラグを確認します
	 * @return
	 */
	public int getStatusDownAbility() {
		if ( pm != null )
			return pm.getStatusModifierFlags(158);
		else 
			return -1;
	}
	
	/**
	 * 付与されている modtype modifierをすべて削除します.<br>
	 *  ・abilityは指定しません.
	 * 
	 * @param modtype
	 */
	public void removeModifier( int modtype ) {
		removeModifier( modtype, null );
	}
	
	/**
	 * 引数a に属する modtype modifierを削除します.<br>
	 * 
	 * @param modtype
	 * @param a 
	 */
	public void removeModifier( int modtype, AbilityData a ) {
		removeModifier( modtype, a, -1 );
	}
	
	public void removeModifier( int modtype, AbilityData a, int pid ) {
		PlayerModel _pm = null;
		// A pid of -1 means this script's own player.
		if ( pid != -1)	
			_pm = getPlayerModel(pid);
		else
			_pm = pm;
		
		// Server only, and requires the target's stage to be set.
		if ( _pm != null && _pm.getStage().isServer() ) {
			_pm.removeStatusModifierType( modtype, a );
		}
	}
	
	/**
	 * すべてのプレイヤーを対象に、付与されている性質 a を削除します.
	 * @param a
	 */
	public void removeModifierAllPlayers( AbilityData a ) {
		if ( a == null )
			return;
		
		// Server only, and requires a player with a stage.
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() ) 
			return;
		
		AmpedModel[] am = pm.getStage().getPlayers();
		int i;
		
		// Players are read up to the first null slot.
		for ( i=0; i<am.length && am[i] != null; i++ ) {
			if ( am[i] instanceof PlayerModel ) {
				StatusModifier[] mods = ( (PlayerModel) am[i] ).getStatusModifiers( a.type );
				if ( mods != null ) {
					int j;
					for ( j=0; j<mods.length; j++ ) {
						// Removal by type and a runs once for each stored modifier that matches a.
						if ( a.compare(mods[j].a) ) 
							( (PlayerModel) am[i] ).removeStatusModifierType( a.type, a );
					}
				}
			}
		}

		return;
	}
	
	/**
	 * すべてのプレイヤーを対象に、性質 a が付与されている、
	 * かつ、
	 * key のパラメータを持ち、その値が条件に合うプレイヤーから性質を削除します.
	 * 
	 * @param a
	 * @param key
	 * @param val
	 */
	public void removeModifierAllPlayers( AbilityData a, String key, Object val ) {
		if ( a == null || RaldelinUtil.isEmpty( key ) )
			return;
		
		// Server only, and requires a player with a stage.
		if ( pm == null || pm.getStage() == null || !pm.getStage().isServer() ) 
			return;
		
		AmpedModel[] am = pm.getStage().getPlayers();
		int i;
		
		for ( i=0; i<am.length && am[i] != null; i++ ) {
			if ( am[i] instanceof PlayerModel ) {
				// Type 171 skips the compareModifier check and only looks at the key parameter.
				if ( a.type == 171 ||
					 ( (PlayerModel) am[i] ).compareModifier( a ) 
				   ) {
					Object o = am[i].getParam(key);
					if ( o != null ) {
						// Removes only when the first argument of the stored parameter equals the
						// first argument of val.
						if ( "assassin_sickle_a1c".equals( key ) ) { 
							if ( RaldelinUtil.argi(o, 0) == RaldelinUtil.argi(val, 0) )
								( (PlayerModel) am[i] ).removeStatusModifierType( a.type, a );
						}
						if ( "wand_and_wing".equals( key ) ) { 
							// Matches the first argument against a.flags and removes by those
							// flags instead of by ability.
							if ( RaldelinUtil.argi(o, 0) == a.flags ) {
								( (PlayerModel) am[i] ).removeStatusModifierType( a.type, null, a.flags );
								
								//val書き込みされている場合、パートナーの解除処理
								if ( RaldelinUtil.argi(val, 1) > 0 ) {
									AmpedModel partner = pm.getStage().getModel( RaldelinUtil.argi(o, 1) );
									if ( partner != null && partner instanceof PlayerModel && !( (PlayerModel) partner ).isDead() ) {
										( (PlayerModel) partner ).removeStatusModifierType( a.type, null, a.flags );
									}
								}
							}
						}
					}
				}
			}
		}

		return;
	}
}
