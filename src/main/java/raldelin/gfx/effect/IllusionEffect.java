/*
 * Leaves a trail of afterimages behind the model. Every snapinterval ms, giveEffect kills the
 * oldest shot, moves each other shot one slot later while giving it the next color in col and
 * mcol, and puts a new snapshot in slot 0. ttl, the length of col, is how many shots live at once.
 * After end(), empty slots go in instead of new snapshots, so the trail drains. finish removes the
 * remaining shots from the scene.
 */
package raldelin.gfx.effect;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Mixture;

public class IllusionEffect extends KGLScriptModel.Effect{
	
	/**
	 * Rows are chosen by type, so the first constructor accepts only types 0 to 2.
	 */
	private static final int[][] illcolor = new int[][]{
		new int[]{
			0x8080FFBB, 0x7070EF88, 0x6060E055, 0x5050D033
		},
		new int[]{
			0x909090BB, 0x70707088, 0x40404055
		},
		new int[]{
			0xFF8080BB, 0xEF707088, 0xE0606055, 0xD0505033
		}
	};
	/**
	 * Each row here is as long as the matching row of illcolor, since both are indexed by the same
	 * shot age.
	 */
	private static final int[][] mixcolor;
	static{
		mixcolor = new int[][]{
			new int[]{
				0x4C4CB200, 0x30308000, 0x19196000, 0x00003300
			},
			new int[]{
				0x20202000, 0x10101000, 0x00000000
			},
			new int[]{
				0xB24C4C00, 0x80303000, 0x60191900, 0x33000000,
			}
		};
	}
		
	int snapinterval = 70; //ms
	
	int ttl; //time to live
	KGLScriptModel[] shots;
	
	int[] col = illcolor[0];
	int[] mcol = mixcolor[0];
	int blend = 0;
	/**
	 * Any value above 0 gives every snapshot a Mixture with this blend.
	 */
	int mixtureblend = 2;
	
	/**
	 * Zero means no snapshot yet; the first call sets it to t, so the first snapshot is taken at
	 * once.
	 */
	long nextsnap;
	
	float px, py, pz;
	final Matrix m_1 = new Matrix();
	final Quaternion q_1 = new Quaternion();
	final Vector3D v3_1 = new Vector3D();
	
	boolean ending; //終端処理に入ったか
	
	public IllusionEffect(int type){
		col = illcolor[type];
		mcol = mixcolor[type];
		
		switch(type){
			case 0: snapinterval = 80; break;
			case 1: snapinterval = 100; break;
			case 2: snapinterval = 20; break;
			default: break;
		}
		
		ttl = col.length;
		shots = new KGLScriptModel[ttl];
		blend = 1;
	}
	/**
	 * The arrays are copied, so later changes by the caller have no effect; mc must be at least as
	 * long as c, because mcol is indexed by the same ages as col.
	 */
	public IllusionEffect(int[] c, int[] mc, int i, int b){
		col = new int[c.length];
		mcol = new int[mc.length];
		System.arraycopy(c, 0, col, 0, c.length);
		System.arraycopy(mc, 0, mcol, 0, mc.length);
		
		snapinterval = i;
		
		ttl = col.length;
		shots = new KGLScriptModel[ttl];
		blend = b;
	}
	
	public void end(){
		ending = true;
	}
	
	public void init(){
		// Keeps the model's position entries from its matrix, to measure how far it moves before
		// the first snapshot.
		px = m.mat.e[12];
		py = m.mat.e[13];
		pz = m.mat.e[14];
	}
	
	public int giveEffect(long t){
		if(nextsnap == 0) nextsnap = t;
		
		if(t >= nextsnap){
			// Example with ttl 4: shots 0 to 2 take colors 1 to 3 and move to slots 1 to 3, and
			// the old slot 3 is killed first.
			if(shots[ttl - 1] != null) shots[ttl - 1].kill();
			for(int l = 0 ; l < ttl - 1 ; l ++){
				setColor(shots[l], l + 1);
			}
			System.arraycopy(shots, 0, shots, 1, ttl - 1);
			
			if(ending){
				shots[0] = null;
			}else{
				shots[0] = createSnapshot();
			}
			
			// Only one snapshot is taken per call even when more than one interval has passed;
			// nextsnap moves by a single interval, so later calls catch up.
			nextsnap += snapinterval;
			return -1;
		}
		
		return -1;
	}
	
	public void finish(){
		for(int l = 0 ; l < ttl ; l ++)
			if(shots[l] != null) m.scene.remove(shots[l]);
	}
	
	
	public KGLScriptModel createSnapshot(){
		KGLScriptModel newm = m.getSnapShotScriptModel();
		m.scene.add(newm);
		Matrix nm = newm.mat;
		
		// The snapshot is stretched by the distance the model moved since the previous snapshot.
		adjustMat(nm, m.getBoundBody().t, nm.e[12] - px, nm.e[13] - py, nm.e[14] - pz);

		px = m.mat.e[12];
		py = m.mat.e[13];
		pz = m.mat.e[14];
	
		newm.setColor(col[0]);
		if(mixtureblend > 0){
			Mixture mix = new Mixture();
			mix.init();
			mix.blend = mixtureblend;
			mix.setColor(mcol[0]);
			newm.setMixture(mix);
		}
		newm.attr.offset = 100; //これはmixture効くようにするため
		// Each snapshot removes itself after 2000 ms, even if it is still in the trail.
		newm.kill(newm.getClock().getTime() + 2000);
		newm.setBlend(blend);
		newm.setEdge(false);
		return newm;
	}

	/**
	 * Stretches a snapshot along its motion. The move is turned into the snapshot's local frame
	 * and a rotation is built relating it to the z axis. The matrix is shifted back along the
	 * motion, rotated, scaled on z by sz, then rotated back. Example: spd 0.5 and interval 80 give
	 * sz 1 + 4 * 0.5 * 0.08 = 1.16 and a shift of -0.16 * t. Moves shorter than 0.005 are skipped,
	 * so a near-zero vector is never normalized.
	 */
	private void adjustMat(Matrix mat, float t, float dx, float dy, float dz){
		float spd = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
		if(spd < 0.005f) return;
		
		Matrix m = mat.invertUnit(m_1);
		final Vector3D v = v3_1.set(dx, dy, dz).transform0(m).normalize();
		final Quaternion q = Quaternion.getAimQuaternion(v.x, v.y, v.z, 0, 0, 1, q_1);
		q.toMatrix(m);
		
		float sz = 1.f + 4.f * spd * (0.001f * snapinterval);
		
		float dt = (1 - sz) * t;
		mat.translate(v.x * dt, v.y * dt, v.z * dt);
		
		mat.mult34(m);
		mat.scale(1, 1, sz);
		
		mat.mult34(m.transpose());
	}
	
	/**
	 * Gives a shot the color and mixture color for age i, and skips empty slots.
	 */
	void setColor(KGLScriptModel km, int i){
		if(km == null) return;
		km.setColor(col[i]); 
		if(mixtureblend > 0){
			Mixture mix = km.getMixture();
			if(mix != null) mix.setColor(mcol[i]);
		}
	}
	
}
