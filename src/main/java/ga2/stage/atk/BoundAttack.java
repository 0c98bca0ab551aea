/*
 * Simulates a projectile that flies under gravity, bounces off floor-like stage polygons and
 * damages the first model it reaches. BoundAttack holds the launch velocity, gravity, bounce speed
 * and lifetime, and serializes them. getContext makes a Context; start places it in world space
 * and updateAttack moves it one frame at a time, returning a status code.
 */
package ga2.stage.atk;

import ga2.stage.AmpedModel;
import ga2.stage.Attack;
import ga2.stage.ItemModel;
import ga2.stage.PlayerModel;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

/**
 * バウンド(跳弾)フィールド型攻撃
 */
public class BoundAttack extends AttackParam {

	/**
	 * Velocity components; each frame moves pos by these times dt*0.001.
	 */
	public float vx,vy,vz;
	public float g;
	/**
	 * Vertical speed given to vec.y after each bounce, in the same units as vx, vy and vz.
	 */
	public float bndv;
	/**
	 * Lifetime in the same unit as dt. The constructor clamps it to at least 1 so the elapsed-time
	 * check can end the attack.
	 */
	public float time;

	public BoundAttack(){}

	public BoundAttack( float s , float _vx , float _vy , float _vz , int t ){
		this.size = s;
		this.time = Math.max( t , 1 );
		this.vx = _vx;
		this.vy = _vy;
		this.vz = _vz;
		this.g = 15.0f;
		this.bndv = 4.0f;
	}

	@Override
	public void writeExternal( ObjectOutput out ) throws IOException{
		super.writeExternal( out );
		// Each float is stored as a short in thousandths, so only about ±32.767 survives and finer
		// digits are dropped; for example, 15.0 becomes 15000. readExternal must read the values
		// in this same order.
		out.writeShort((short)(this.size*1000));
		out.writeShort((short)(this.vx*1000));
		out.writeShort((short)(this.vy*1000));
		out.writeShort((short)(this.vz*1000));
		out.writeShort((short)(this.g*1000));
		out.writeShort((short)(this.bndv*1000));
		out.writeShort((short)(this.time));
	}
	@Override
	public void readExternal( ObjectInput in ) throws IOException,ClassNotFoundException{
		super.readExternal( in );
		this.size = in.readShort() * 0.001f;
		this.vx = in.readShort() * 0.001f;
		this.vy = in.readShort() * 0.001f;
		this.vz = in.readShort() * 0.001f;
		this.g = in.readShort() * 0.001f;
		this.bndv = in.readShort() * 0.001f;
		// The mask reads the short as unsigned, giving 0 to 65535.
		this.time = in.readShort() & 0xffff;
	}

	@Override
	public AttackContext getContext(){ return new Context(); }
	public class Context extends AttackContext{
		Matrix pmat;
		float cdt;
		float lx,ly,lz;
		final Vector3D vec = new Vector3D();
		final Vector3D step = new Vector3D();
		final Vector3D normal = new Vector3D();
		final Rect3D box = new Rect3D();

		@Override
		public void attacked( final AmpedModel m , final int damage , final String anim , final int atkframe ){
		}

		@Override
		public void start( Attack a , AmpedModel m , Matrix mat , Vector3D lpos ){
			this.attack = a;
			this.parent = m;
			this.pos.set( lpos );
			// The velocity goes through transform0 while the position goes through transform. cdt
			// restarts the lifetime.
			this.vec.set( vx , vy , vz ).transform0( mat );
			this.pos.transform( mat );
			this.cdt = 0.0f;
		}
		@Override
		public int updateAttack( int dt ){
			// Clamping to the remaining lifetime makes the last frame end exactly at time; for
			// example, time 500, cdt 480 and dt 33 give fdt 20.
			float fdt = Math.min(dt,time-this.cdt);
			this.cdt+= fdt;
			// step is this frame's move at the velocity before gravity; gravity then lowers vec.y
			// for the next frame.
			final Vector3D v = this.step.set(this.vec).scale(fdt*0.001f);
			this.vec.y-= fdt*g*0.001f;
			box.set(pos.x,pos.y,pos.z, size,size,size );

			float t = 100000.0f;
			float tmap = 100000.0f;
			int attacker = -1;
			if( source != null ){
				if( source instanceof ItemModel ) attacker = ((ItemModel)source).getParentID();
				else attacker = source.getID();
			}else if( parent != null ){
				if( parent instanceof ItemModel ) attacker = ((ItemModel)parent).getParentID();
				else attacker = parent.getID();
			}
			Polygon[] p = parent.getStage().getStagePolygons(box,v , true, attacker );
			boolean bounced = false;
			// The returned array ends at a null entry, which stops this loop.
			for( int l=0;p[l] != null;l++ ){
				float r;
				if( (r = p[l].check(pos,v,normal)) >= 0.0f ){
					// Polygons with vy of at least 0.6 are bounced off, at most once per frame.
					// Any other polygon limits travel, and tmap keeps the nearest hit fraction.
					if( p[l].vy >= 0.6f ){
						if( bounced ) continue;
						bounced = true;
						final float ref = 1.0f - r;
						// Moves to the contact fraction r, then spends the rest of the frame (1 -
						// r) rising at bndv.
						pos.add( v.x*r, v.y*r+bndv*ref*fdt*0.001f, v.z*r );
						vec.y = bndv;
						attack.startScript("start");
					}else{
						t = tmap = Math.min( tmap , r );
					}
				}
			}

			boolean hit = false;
			AmpedModel[] m = parent.getStage().getModels(box,v);
			for( int l=0;l<m.length && m[l] != null;l++ ){
				float r;
				// A model counts only if it is not the parent and is reached no later than the
				// nearest wall. The first model that takes damage ends the search.
				if( m[l] != parent && (r = m[l].check(box,v,normal,2)) >= 0.0f && r <= tmap ){
					if( giveDamage(m[l],BoundAttack.this,pos,normal.set(vec).normalize(),parent) ){
						t = r;
						hit = true;
						break;
					}
				}
			}
			if( t < 100000.0f ){
				// If t still equals tmap, a wall stopped the projectile, so a player parent is
				// told of the map hit.
				if( t == tmap && parent instanceof PlayerModel )
					((PlayerModel)parent).attackHit( null, BoundAttack.this, 0, "hit_b0", 0 );
				// Stops at the hit fraction and returns 2. Otherwise the full step is taken unless
				// a bounce already moved it, then the result is 3 on timeout, 1 on hit and 0 to
				// continue.
				pos.add(v.scale(t));
				return 2;
			}else{
				if( !bounced ) pos.add(v);
				if( cdt >= time ) return 3;
				if( hit ) return 1;
				return 0;
			}
		}
		@Override
		public void attackHit( final AmpedModel m,final int damage,final String anim, final int atkframe ){
		}
		@Override
		public AttackParam getAttackParam(){ return BoundAttack.this; }
		@Override
		public Matrix getMatrix(final Matrix m){
			// Translation only; the projectile has no orientation.
			return m.init().translate( this.pos );
		}
	}
}
