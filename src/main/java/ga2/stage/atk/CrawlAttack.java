/*
 * Drives an attack that crawls along the ground. It moves at a set velocity plus optional
 * acceleration, stops at walls or models, and is held above floor polygons or falls under gravity
 * when none is found. CrawlAttack stores the motion settings and serializes them with padding.
 * Context.start aims the attack, then each updateAttack calls checkStage, checkModels,
 * finishUpdate and groundCheck in that order, sharing pos, normal and step as scratch. The return
 * code says whether it continues, hit, timed out, struck a wall or touched ground.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class CrawlAttack extends AttackParam{
	/**
	 * The constructors set these as distance divided by time, times 1000.
	 */
	public float vx, vy, vz;
	public float time;
	public float g;
	/**
	 * Acceleration factor: each frame adds vec times a times the growth in the square of elapsed
	 * seconds.
	 */
	public float a;
	/**
	 * Height above the floor, as a multiple of size, at which a grounded attack is held.
	 */
	public float fscale = 1.0f;
	public boolean disable_hitscp_wall;

	public CrawlAttack(){
		autokill = false;
		pierceobj = false;
		piercemap = false;
		constraint = false;
	}

	public CrawlAttack( float s , int t , float r ){
		this();
		size = s;
		time = Math.max( t , 1 );
		// A near-zero distance is pushed to ±0.001, and exactly zero becomes +0.001, so vz and the
		// aim in start are never zero. For example, r 5 and t 500 give vz 10.
		if( Math.abs( r ) < 0.001f ) r = r < 0 ? -0.001f : 0.001f;
		vz = (r / (float)time) * 1000.0f;
	}
	public CrawlAttack( float s , int t , float rx , float ry , float rz ){
		this();
		size = s;
		time = Math.max( t , 1 );
		vx = (rx / (float)time) * 1000.0f;
		vy = (ry / (float)time) * 1000.0f;
		vz = (rz / (float)time) * 1000.0f;
	}

	@Override
	public AttackContext getContext(){ return new Context(); }

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException{
		super.writeExternal( out );
		// Floats are stored as shorts in thousandths, which limits them to about ±32.767, and time
		// is read back unsigned. readExternal mirrors this order, including the 8 padding bytes
		// after the flag byte.
		out.writeShort( (short)( size * 1000 ) );
		out.writeShort( (short)( vx * 1000 ) );
		out.writeShort( (short)( vy * 1000 ) );
		out.writeShort( (short)( vz * 1000 ) );
		out.writeShort( (short)( time ) );
		out.writeShort( (short)( g * 1000 ) );
		out.writeShort( (short)( a * 1000 ) );
		out.writeShort( (short)( fscale * 1000 ) );
		int b = this.disable_hitscp_wall ? 1 : 0;
		out.writeByte( b );
		out.writeByte(0); // reserve
		out.writeShort(0); // future extention
		out.writeInt(0); // future extention
	}
	@Override
	public void readExternal( ObjectInput in ) throws IOException , ClassNotFoundException{
		super.readExternal( in );
		this.size = in.readShort() * 0.001f;
		this.vx = in.readShort() * 0.001f;
		this.vy = in.readShort() * 0.001f;
		this.vz = in.readShort() * 0.001f;
		this.time = in.readShort() & 0xffff;
		this.g = in.readShort() * 0.001f;
		this.a = in.readShort() * 0.001f;
		this.fscale = in.readShort() * 0.001f;
		int i = in.readByte();
		this.disable_hitscp_wall = (i & 0x01) != 0;
		in.readByte(); // reserve
		in.readShort(); // future extention
		in.readInt(); // future extention
	}

	public class Context extends AttackContext{
		/**
		 * Facing, aimed opposite to travel and applied by getMatrix.
		 */
		Quaternion rot = new Quaternion();
		float cdt;
		/**
		 * gdt is the time since the last ground contact and gtl its previous square in seconds.
		 * atl is the previous square of total elapsed seconds. Keeping these squares lets each
		 * frame add only the new part of a t-squared curve.
		 */
		float gdt;
		float gtl;
		float atl;
		/**
		 * Counts landings; ground stays true while touching a floor.
		 */
		int gcount;
		boolean ground;
		final Vector3D vec = new Vector3D();
		final Vector3D old = new Vector3D();
		final Vector3D step = new Vector3D();
		final Vector3D normal = new Vector3D();
		final Vector3D groundPos = new Vector3D();
		final Vector3D probe = new Vector3D();
		final Rect3D box = new Rect3D();

		@Override
		public void attacked( final AmpedModel m , final int damage , final String anim , final int atkframe ){
		}

		@Override
		public void start( Attack a , AmpedModel m , Matrix mat , Vector3D lpos ){
			this.attack = a;
			this.parent = m;
			this.pos.set( lpos ).transform( mat );
			// The rotation faces the negated velocity, and rottype 2 flattens it first. vec is
			// then reset to the forward velocity in world space.
			this.vec.set( -vx , -vy , -vz ).transform0( mat );
			if( rottype == 2 ) vec.y = 0.0f;
			KMath.aimQuaternion( this.vec.normalize( step ) , rot );
			this.vec.set( vx , vy , vz ).transform0( mat );
			this.cdt = 0.0f;
			this.gdt = 0.0f;
			this.gcount = 0;
			this.ground = false;
		}
		@Override
		public int updateAttack( int dt ){
			final Vector3D v = this.step;
			float s = size;
			float fdt = Math.min( dt , time - this.cdt );
			this.old.set( this.pos );
			this.cdt += fdt;
			this.gdt += fdt;
			float t0 = 0.001f * this.cdt;
			// The step is vec times (fdt in seconds plus a times the rise in t0 squared), so total
			// travel is vec times (t + a t²). For example, a 2 after 0.5 s gives a factor of 1.0.
			v.set( this.vec ).scale( fdt * 0.001f + a * ( t0 * t0 - this.atl ) );
			this.box.set( pos.x , pos.y , pos.z , s , s , s );
			this.atl = t0 * t0;

			float t = 100000.0f;
			if( !piercemap ){
				// The wall check uses a horizontal probe 1.25 times size long, starting from a
				// point raised by size. The returned t is therefore a fraction along this probe.
				groundPos.set( pos ).add( 0.0f , size , 0.0f );
				probe.set( v.x , 0 , v.z ).normalize().scale( size * 1.25f );
				t = checkStage( this.box , this.groundPos , probe , this.normal , t );
			}
			boolean hitobj = false;
			float r;
			// Only models reached no later than the wall fraction t count.
			if( (r = checkModels(this.box,v,this.normal,t)) >= 0.0f ){
				t = r;
				hitobj = true;
			}

			int ret = finishUpdate( t , hitobj , v , this.normal );

			// 接地処理
			boolean _ground = false;
			// normal is reused to hold this frame's actual movement.
			this.normal.set( pos ).sub( old );
			// Looks for floor heights at the new x and z, from the top of the old box down to size
			// times fscale below the new y.
			Polygon gp = groundCheck( this.box , this.normal , pos.x , old.y + size
					, pos.z , this.normal.y - size - size * fscale , this.groundPos );
			if( gp != null ){
				// On a floor, the attack sits size times fscale above it and the fall timing
				// restarts. gcount rises only on the first frame of contact.
				pos.y = this.groundPos.y + size * fscale;
				this.gdt = 0.0f;
				this.gtl = 0.0f;
				if( !ground ){
					this.gcount ++;
					ground = true;
					_ground = true;
				}
			}else{
				float t1 = 0.001f * this.gdt;
				// The fall follows one half g t1², added in steps; for example, g 10 drops 0.2
				// over the first 0.2 s off the ground.
				pos.y -= 0.5f * g * ( t1 * t1 - this.gtl );
				this.gtl = t1 * t1;
				ground = false;
			}

			// 姿勢完了処理
			if( rottype == 1 ){
				KMath.aimQuaternion( v.normalize().scale( -1.0f ) , rot );
			} else if( ret == 0 && rottype == 2 ){
				this.normal.set( pos ).sub( old );
				KMath.aimQuaternion( this.normal.normalize().scale( -1.0f ) , rot );
			} else if( rottype == 3 ){
				v.y = 0;
				KMath.aimQuaternion( v.normalize().scale( -1.0f ) , rot );
			}

			// Ground codes replace only a plain 0 result.
			if( ret == 0 && _ground ){
				if( this.gcount == 1 ){
					ret = 9; // landing
				}else{
					ret = 8; // ground
				}
			}
			return ret;
		}
		float checkStage( Rect3D reg , Vector3D q , Vector3D w , Vector3D ret , float t ){
			int attacker = -1;
			if( source != null ){
				if( source instanceof ItemModel ) attacker = ((ItemModel)source).getParentID();
				else attacker = source.getID();
			}else if( parent != null ){
				if( parent instanceof ItemModel ) attacker = ((ItemModel)parent).getParentID();
				else attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons( reg , w , true , attacker );
			float rx = 0 , ry = 0 , rz = 0;
			for( int l = 0 ; p[l] != null ; l++ ){
				float r;
				if( (r = p[l].check(q,w,ret)) >= 0.0f && r < t ){
					t = r;
					rx = ret.x;
					ry = ret.y;
					rz = ret.z;
				}
			}
			// ret gets the normal of the nearest polygon hit. If nothing was hit it is zero.
			ret.set( rx , ry , rz );
			return t;
		}
		float checkModels( Rect3D q , Vector3D w , Vector3D ret , float t0 ){
			// With noattack set, models are never checked or damaged.
			if( noattack ) return -1.0f;
			AmpedModel[] m = parent.getStage().getModels( q , w );
			float t = t0;
			for( int l = 0 ; l < m.length && m[l] != null ; l++ ){
				float r;
				// Skips the attacker, the source and models already pierced. With pierceobj, the
				// search goes on after damage and t stays unchanged.
				if( !isAttacker( m[l] ) && !isSource( m[l] ) && !isPierced( m[l].getID() ) &&
					(r = m[l].check(q,w,ret,2)) >= 0.0f && r <= t ){
					refineAttackVec( m[l] ,w , ret );
					if( giveDamage(m[l],getAttackParam(),pos,ret,getAttackSource()) ){
						if( !pierceobj ){
							t = r;
							break;
						}
					}
				}
			}
			// Returns the new fraction only if a model shortened it, and -1 otherwise.
			return t < t0 ? t : -1.0f;
		}
		void refineAttackVec( AmpedModel m, Vector3D v , Vector3D out ){
			if( noadjustdir ){
				out.set( vec ).normalize();
				return;
			}
			// f is five times the horizontal distance to the model, so the added offset always has
			// length 0.2; for example, distance 4 gives f 20. The travel direction is tilted
			// toward the model and renormalized, and zero distance falls back to the plain
			// direction. This branch writes this.normal, which is the vector updateAttack passes
			// in as out.
			final float f = normal.set( m.envbox.x , 0 , m.envbox.z ).sub( pos.x , 0 , pos.z ).length() * 5.0f;
			if( f != 0.0f ){
				this.normal.set( vec.x , 0 , vec.z ).normalize().add( (m.envbox.x-pos.x)/f , 0 , (m.envbox.z-pos.z)/f ).normalize();
			}else{
				this.normal.set( vec.x , 0 , vec.z ).normalize();
			}
		}
		int finishUpdate( float t , boolean hitobj , Vector3D v , Vector3D ref ){
			if( t < 100000.0f ){
				if( !hitobj ) // only Map Hit
				{
					// A wall-only hit returns 4. Unless disable_hitscp_wall is set, the parent is
					// told and the attack moves to the contact point; with it set, the attack
					// stays in place.
					if( !((CrawlAttack)getAttackParam()).disable_hitscp_wall ){
						parent.attackHit( null, getAttackParam(), 0, "hit_b0", 0 );
						pos.add( v.scale( t ) );
					}
					return 4;
				}
				// A model hit moves to the contact fraction and returns 2. With no hit, the full
				// step is taken.
				pos.add( v.scale( t ) );
				return 2;
			}else{
				pos.add( v );
				if( cdt >= time ){ return 3; } // timeout
				else if( hitobj ){ return 1; } // hit
				else{ return 0; }
			}
		}

		public Polygon groundCheck( Rect3D reg , Vector3D w , float x , float y , float z , float vy , Vector3D out ){
			int attacker = -1;
			if( source != null ){
				if( source instanceof ItemModel ) attacker = ((ItemModel)source).getParentID();
				else attacker = source.getID();
			}else if( parent != null ){
				if( parent instanceof ItemModel ) attacker = ((ItemModel)parent).getParentID();
				else attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons( reg , w , true , attacker );
			Polygon ret = null;
			// gy starts at -1000, so floors at or below that height are never chosen.
			float gy = -1000.0f;
			float miny = y;
			float maxy = y + vy;
			// The bounds are put in order so a negative vy still gives a valid range.
			if( miny > maxy ){
				float tmp = miny;
				miny = maxy;
				maxy = tmp;
			}
			for( int l = 0 ; p[l] != null ; l++ ){
				// Only polygons with vy of at least 0.62 count as floor. The highest height in
				// range wins and is written to out.y.
				if( p[l].vy >= 0.62f ){
					float ry = p[l].getHeight( x , z );
					if( ry >= miny && ry <= maxy ){
						if( ry > gy ){
							out.y = ry;
							gy = ry;
							ret = p[l];
						}
					}
				}
			}
			return ret;
		}

		@Override
		public void attackHit( final AmpedModel m , final int damage , final String anim , final int atkframe ){
		}

		@Override
		public AttackParam getAttackParam(){return CrawlAttack.this;}

		@Override
		public Matrix getMatrix( final Matrix m ){
			// Translation followed by the facing rotation.
			return m.init().translate( this.pos ).rotate( rot );
		}
	}
}
