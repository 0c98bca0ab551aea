/*
 * Moves a bone's head point p and direction v into world space through gmat, keeps the results in
 * gp and gv, then brings both back into the bone's base frame before calling calculate and
 * updateSkin. basemat and mat are combined in updateSkin to give the transform that Point.mult
 * blends into the target points. The v3_1, v3_2, m_1, v_1 and q_1 fields are reused scratch
 * values, so a single instance must not be morphed from two threads at once.
 */
package raldelin.gfx.morph;

import java.util.ArrayList;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;

public class BoneMorpher extends SkinMorpher{
	final Matrix basemat = new Matrix();
	final Matrix baseinvmat = new Matrix();
	float baselen;
	final Vector3D p = new Vector3D();  //  head 
	final Vector3D v = new Vector3D(); // head length 
	final Vector3D gp = new Vector3D();
	final Vector3D gv = new Vector3D();

	final Quaternion rot = new Quaternion();
	final Matrix mat = new Matrix(); // bone matrix
	float limx,limy,limz,limsx,limsy,limsz,limh,limp;

	public boolean morph(float fdt,Matrix gmat,Vector3D pow){
		v3_1.set(p).transform(gmat);
		// v3_2 becomes v passed through transform0 with gmat, plus the world head in v3_1, giving
		// the bone's far end in world space.
		v3_2.set(v).transform0(gmat).add(v3_1);
		gp.set(v3_1);gv.set(v3_2);
		// m_1 is the inverse of gmat combined with basemat by mult34, so the next line maps both
		// world points into the bone's base frame.
		gmat.mult34(basemat,m_1).invert();
		v3_1.transform(m_1);v3_2.transform(m_1);
		calculate(fdt,v3_1,v3_2);

		updateSkin();
		return true;
	}

	protected void createWeights(String wmapname){
		ArrayList<Point> lst = new ArrayList();
		int idx = mdl.getWeightID(wmapname);
		if(idx==-1) return;

	}

	protected void calculate(float fdt,Vector3D dp,Vector3D dv){
	}

	final Matrix m_1=new Matrix();final Vector3D v_1=new Vector3D(),v3_1=new Vector3D(),v3_2 = new Vector3D();
	final Quaternion q_1 = new Quaternion();
	int ptnum = 0;
	Point pts[];

	public static class Point{
		int idx3; // idx*3
		float w;
		boolean hasnormal;
		/**
		 * Blends each point between its transformed and original position by weight w. For
		 * example, w=0.25 gives 25% of the moved point and 75% of the old one. Normals use only e0
		 * to e10, so translation never shifts them.
		 */
		public final void mult(float pt[],float nm[],float e0,float e1,float e2,  float e4,float e5,float e6,  float e8,float e9,float e10, float e12,float e13,float e14 ){
			float ox = pt[idx3];
			float oy = pt[idx3+1];
			float oz = pt[idx3+2];
			float _w=1-w;
			pt[idx3]=(e0*ox+e4*oy+e8*oz+e12)*w+ox*_w;
			pt[idx3+1]=(e1*ox+e5*oy+e9*oz+e13)*w+oy*_w;
			pt[idx3+2]=(e2*ox+e6*oy+e10*oz+e14)*w+oz*_w;
			if(hasnormal){
				ox = nm[idx3];
				oy = nm[idx3+1];
				oz = nm[idx3+2];
				nm[idx3]=(e0*ox+e4*oy+e8*oz)*w+ox*_w;
				nm[idx3+1]=(e1*ox+e5*oy+e9*oz)*w+oy*_w;
				nm[idx3+2]=(e2*ox+e6*oy+e10*oz)*w+oz*_w;
			}
		}
	}

	void updateSkin(){
		float vlen = v.length();
		// v must have a nonzero length, because 1/vlen is infinite for a zero vector.
		v_1.set(v).scale(1/vlen);

		Matrix m = m_1.set(basemat).mult34(mat);
		float e[] = m.e;
		// Only the twelve entries used by a 3x4 transform are copied to locals, so indices 3, 7,
		// 11 and 15 are skipped.
		float e0=e[0],e1=e[1],e2=e[2],e4=e[4],e5=e[5],e6=e[6],e8=e[8],e9=e[9],e10=e[10],e12=e[12],e13=e[13],e14=e[14];

		for(int l=0;l<ptnum;l++){
		}

	}
}
