/*
 * Runs one live attack. start places it in world space from a local offset and a matrix, and
 * subclasses drive it each frame through updateAttack. In a typical frame, updateAttackOpen
 * advances the lifetime counter, builds the hit box and the movement step, and tests stage
 * polygons and then models. updateAttackClose then moves the position and turns the hit flags into
 * one of the mode constants. hitLen, maphit, objhit and the step vector are carried from the first
 * call to the second, so the two must run in that order. A bitset of model IDs stops the same
 * attack from damaging a model twice.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public abstract class AttackContext {
	
	/**
	 * Bitset of model IDs already hit. ID id maps to word id / 32 % 10 and bit id & 31, so IDs 320
	 * apart share a bit.
	 */
	final int []atkid = new int [10];

	/** 生存クールダウンタイム */
	protected float cdt;
	protected AmpedModel parent;
	protected AmpedModel source;
	protected Attack attack;
	/** 発生位置 */
	final Vector3D pos = new Vector3D();
	public float refx, refy, refz;
	public boolean guard;
	
	public boolean isAttacker( AmpedModel m )
	{
		if ( getAttacker() == m )
			return true;
		return false;
	}
	
	public Vector3D getPos() {
		return pos;
	}
	
	/**
	 * プレイヤー攻撃の場合、この攻撃オブジェクトを発生させたイベントや、射撃武器を持ったモデルかどうかを返す
	 */
	public boolean isSource( AmpedModel m )
	{
		// A null source gives false here, even though getAttackSource would fall back to the
		// attacker.
		if (source == null)
			return false;

		if ( getAttackSource() == m )
			return true;
		return false;
	}
	
	public AmpedModel getAttacker() {
		// The attacker recorded in the Attack wins; otherwise the model passed to start is used.
		return ( attack.attacker != null ) ? attack.attacker : parent;
	}
	
	public void setAttackSource( AmpedModel m ) {
		source = m;
	}
	
	public AmpedModel getAttackSource() {
		return ( source != null ) ? source : getAttacker();
	}
	
	private int eventRandom;
	/** [0.0-1.0]の疑似ランダムを返す */
	public float getEvRandom()
	{
		// Each call advances a sequence kept in eventRandom, which start seeds from the parent, so
		// the same seed replays the same values.
		eventRandom = parent.makeEventRandom( eventRandom );
		// The low 16 bits are divided by 0xffff, which gives 0.0 to 1.0 inclusive; for example
		// 0xffff gives exactly 1.0.
		return (float)(eventRandom & 0xffff) / 0xffff;
	}
	
	/**
	 * 指定したクランプで±された疑似ランダムを返す
	 * @param clamp
	 * @return [-clamp~+clamp]
	 */
	public float getEvRandom( float clamp )
	{
		// Maps [0,1] to [-1,1] and then scales it. A clamp of 0 is treated as 1, so a random of
		// 0.75 gives 2.0 with clamp 4 and 0.5 with clamp 0.
		return ( getEvRandom() * 2 - 1.0f ) * ( clamp != 0 ? clamp : 1.0f );
	}
	
	public AttackContext() {
		cdt = 0;
	}

	public Attack getAttack() {
		return attack;
	}
	
	protected void mode( int mode_ ) {
		mode = mode_;
	}

	protected int mode() {
		return mode;
	}
	
	/**
	 * Result codes returned by updateAttack and updateAttackClose, also stored through mode().
	 */
	public static final int UPDATE_ATTACK = 0;
	public static final int HIT_PIERCE = 1;
	public static final int HIT_SINGLE = 2;
	public static final int TIME_OUT_ATTACK = 3;
	public static final int HIT_STAGE = 4;
	public static final int ENDING = 5;
	/** ブーメラン等リフレクト後の状態 */
	public static final int REFLECT = 6;
	/** アイテムアプローチ状態 */
	public static final int APPROACH = 7;
	public static final int GROUND = 8;
	public static final int GROUND_FIRST = 9;
	
	private int mode;
	
	/**
	 * Must run before any update, because later calls dereference attack and parent. lpos is
	 * copied into pos and then transformed by mat into world space.
	 */
	public void start( Attack a, AmpedModel m, Matrix mat, Vector3D lpos ) {

		attack = a;
		parent = m;
		pos.set( lpos );
		pos.transform( mat );
		mode( UPDATE_ATTACK );
		eventRandom = parent.getEventRandomSeed();

	}
	
	/** attack mode entry */
	/**
	 * @param dt 
	 * @return 状態を示す　ret == 0 {@link AttackContext#UPDATE_ATTACK } 攻撃更新中<br>
	*/
	public abstract int updateAttack( int dt );

	/**
	 * Per-frame movement step built in updateAttackOpen and consumed, and scaled in place, by
	 * updateAttackClose.
	 */
	private Vector3D v = new Vector3D();
	private Vector3D checkPoint = new Vector3D();
	protected Vector3D vec = new Vector3D();
	protected float speed;
	protected boolean maphitout = true;
	public Rect3D hitRect = new Rect3D();
	protected float hitLen;
	protected boolean objhit;
	protected boolean maphit;
	protected boolean approach;
	
	protected Vector3D hitResult = new Vector3D();
	/**
	 * Returns the smallest non-negative hit distance along v over the stage polygons near hitRect,
	 * or 100000 when none is hit. The ID passed to the stage comes from source if set, otherwise
	 * from parent; for an ItemModel it is the owner's ID from getParentID.
	 */
	protected float checkPoly( Vector3D point, Vector3D v ) {
		
		float tmap = 100000.0f;
		int attacker = -1;
		
		if ( source != null )
			if ( source instanceof ItemModel )
				attacker = ((ItemModel)source).getParentID();
			else
				attacker = source.getID();
		else
			if ( parent != null )
				if ( parent instanceof ItemModel )
					attacker = ((ItemModel)parent).getParentID();
				else
					attacker = parent.getID();
		
		
		Polygon [] p = parent.getStage().getStagePolygons( hitRect, v, true, attacker );
		// The returned polygon array ends at its first null entry.
		for ( int l = 0; p[ l ] != null; l ++ ) {
			float r = p[ l ].check( point, v, hitResult );
			if ( r >= 0 )
				tmap = Math.min( tmap, r );
		}
		return tmap;
	}

	protected void getIntersection( Vector3D vector, float len, Vector3D hitResult ) {
		hitResult.set( vector ).scale( len );
	}

	/** ヒットモデル */
	protected AmpedModel hitModel;
	/**
	 * tobj starts at hitLen, so only a model closer than a map hit already found can become
	 * hitModel. The parent is skipped unless selfhit is set, and so are the source and any ID
	 * already hit.
	 */
	protected float checkObj( Vector3D point, Vector3D v ) {
		
		float tobj = hitLen;
		AmpedModel []m = parent.getStage().getModels( hitRect, v );

		for ( int i = 0; i < m.length && m[ i ] != null; i ++ ) {
			if ( ( getAttackParam().selfhit || m[ i ] != parent ) && !isSource( m[ i ] ) && !isPierced( m[ i ].getID() ) ) {
				float r = m[ i ].check( hitRect, v, hitResult, 2 );
				if ( r >= 0 && r <= hitLen ) {
					// giveDamage returns true only for a landed non-piercing hit. A landed
					// piercing hit still marks the ID and sets objhit inside giveDamage, but
					// leaves tobj and hitModel unchanged, and the scan goes on.
					if ( giveDamage( m[ i ], getAttackParam(), pos, vec, getAttackSource() ) ) {
						if ( r < tobj ) {
							tobj = r;
							hitModel = m[ i ];
						}
						if ( ! getAttackParam().pierceobj )
							break;
					}
				}
			}
		}
		return tobj;
	}

	protected void updateHitRect() {
		// Cube hit box built from the current position, with the parameter's size on all three
		// axes.
		float size = ((AttackParam)getAttackParam()).size;
		hitRect.set( pos.x, pos.y, pos.z, size, size, size );
	}

	protected float updateAttackOpen( int dt ) {
		
		float fdt = dt;
		// A time of 0 means no limit. Otherwise the step is clipped to the time left: with time
		// 500, cdt 480 and dt 33, fdt becomes 20 and cdt reaches 500.
		if ( ((AttackParam)getAttackParam()).time != 0 ) {
			fdt = Math.min( dt, ((AttackParam)getAttackParam()).time - cdt );
			cdt += fdt;
		}

		objhit = false;
		maphit = false;
				
		hitLen = 100000.0f;

		updateHitRect();
		
		// The step is speed * fdt / 1000 times vec; for example speed 300 with fdt 20 gives 6
		// times vec.
		v.set( vec ).scale( speed * fdt * 0.001f );
		
		if ( ! getAttackParam().noattack ) {
			// カテゴリ２オブジェクトと衝突 チェックの、カプセルまたは座標（点）を作成する。
			// マップポリとの衝突
			if ( ! getAttackParam().piercemap ) {
				
				float size = ((AttackParam)getAttackParam()).size;
					
				// Picks the box corner leading in the direction of travel; a zero component takes
				// -size. With vec (1,-1,0) and size 2 the offset is (2,-2,-2).
				checkPoint.x = ( vec.x <= 0 ) ? -size : size;
				checkPoint.y = ( vec.y <= 0 ) ? -size : size;
				checkPoint.z = ( vec.z <= 0 ) ? -size : size;
				
				checkPoint.add( pos );
				
				float r = checkPoly( checkPoint, v );
				if ( r < 100000.0f ) {
					hitLen = r;
					maphit = true;
				}
			}
			
			// プレイヤーとの衝突
			if ( ! getAttackParam().noplayerattack ) {
				// checkObj tests models against hitRect and v; it does not use the point argument.
				float r = checkObj( checkPoint, v );
				if ( r < hitLen ) {
					hitLen = r;
					objhit = true;
				}
			}
		}
		
		return fdt;
	}
	
	/** 各種衝突が起きた後の処理 */
	protected int updateAttackClose(){

		// マップとの当たり判定設定
		if ( hitLen <  100000.0f ) {
			// A map hit plays the hit_b0 script on the parent only when maphitout is set.
			if ( maphit && maphitout )
				parent.attackHit( null, getAttackParam(), 0, "hit_b0", 0 );
			// scale changes v in place, so the position moves to the hit point as a multiple of
			// the step.
			pos.add( v.scale( hitLen ) );
			// When the map is hit but maphitout is false, the attack is not stopped here and falls
			// through to the later checks.
			if ( ! maphit || maphitout )
				return HIT_STAGE;
		}
		else {
			pos.add( v );
		}

		// Priority order is stage hit, then timeout, then object hit, then approach; timeout
		// applies only when time is positive.
		if ( ((AttackParam)getAttackParam()).time > 0 && cdt >= ((AttackParam)getAttackParam()).time )
			return TIME_OUT_ATTACK;

		if ( objhit ) {
			if ( getAttackParam().pierceobj )
				return HIT_PIERCE;
			
			return HIT_SINGLE;
		}
		
		if ( approach )
			return APPROACH;

		return UPDATE_ATTACK;
	}
	
	public abstract void attacked( AmpedModel source, int flag, String scp, int damage );
	public abstract void attackHit( AmpedModel target, int flag, String scp, int damage );
	
	public abstract AttackParam getAttackParam();
	
	public Matrix getMatrix( Matrix mat ) {
		return mat.init().translate( pos );
	}
	
	/**
	 * On a landed hit the ID is marked so later frames skip it. The result is true only when the
	 * model accepted damage and the attack does not pierce.
	 */
	public boolean giveDamage( AmpedModel m, AttackParam ap, Vector3D q, Vector3D w, AmpedModel attacker ) {

		if ( ! isPierced( m.getID() ) ) 
			if ( m.giveDamage( ap, q, w, attacker ) ) {
				setPierced( m.getID() );
				objhit = true;
				return ! ap.pierceobj;
			}
		return false;
	}

	public boolean isPierced() {

		for ( int i = 0; i < atkid.length; i ++ ) {
			if ( atkid[ i ] != 0 )
				return true;
		}

		return false;
	}

	public boolean isPierced( int id ) {
		
		// Negative IDs count as already hit, so they are never damaged; setPierced ignores them.
		if ( id < 0 )
			return true;
		
		// Example: id 70 gives word 2 and bit 70 & 31 = 6, mask 64.
		int p = id / 32 % atkid.length;
		int s = 1 << ( id & 31 );
		
		if ( ( atkid[ p ] & s ) != 0 )
			return true;
		return false;
	}

	/**
	 * Zeroes every word, forgetting all marked IDs.
	 */
	public void setPierced() {
		for ( int i = 0; i < atkid.length; i ++ )
			atkid[ i ] = 0;
	}

	public void clearPierced() {
		// Sets every bit, so every non-negative ID reads as already hit.
		for ( int i = 0; i < atkid.length; i ++ )
			atkid[ i ] = -1;
	}

	public void setPierced( int id ) {
		
		
		if ( id < 0 )
			return;
		
		int p = id / 32 % atkid.length;
		int s = 1 << ( id & 31 );
		
		atkid[ p ] |= s;
		
	}

}
