/*
 * Provides the abstract script base that adds frame-time queries, a lifecycle contract and
 * double-argument factories on top of `KScript`. The time methods read `KFrame.currentFrame()`,
 * printing a message and returning 0 or doing nothing when no frame is current. The static
 * factories narrow doubles to float and build `Vector3D`, `Position`, `Quaternion`, `Rect3D` and
 * `KGLGenerationData` values.
 */
package raldelin.scp;

import raldelin.data.KGLGenerationData;
import raldelin.geom.Position;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.util.Inttable;

public abstract class RaldelinScript extends KScript {
	/**
	 * Shared by every script as fixed zero vector, unit scale and identity-style rotation
	 * constants.
	 */
	public static final Vector3D V0=new Vector3D(0,0,0);
	public static final Vector3D V1=new Vector3D(1,1,1);
	public static final Quaternion ROT0=new Quaternion(1,0,0,0);

	public int realtime() {
		KFrame f=KFrame.currentFrame();
		if (f!=null) {
			return f.getRealTime();
		} else {
			System.out.println("KFRAME NASI!!!! "+this);
		}
		return 0;
	}

	public int accumtime() {
		KFrame f=KFrame.currentFrame();
		if (f!=null) {
			return f.getAccumTime();
		} else {
			System.out.println("KFRAME NASI!!!! "+this);
		}
		return 0;
	}

	/**
	 * Caps the step only when the accumulated time exceeds `i`. For example, accumulated 50 with
	 * `i`=33 calls `setDt(33)`, while accumulated 20 leaves it alone.
	 */
	public void accumlimit(int i) {
		KFrame f=KFrame.currentFrame();
		if (f!=null) {
			if(f.getAccumTime()>i)f.setDt(i);
		} else {
			System.out.println("KFRAME NASI!!!! "+this);
		}
	}

	//interface
	public abstract boolean startScript(String name);
	public abstract void stopScript();
	public abstract void kill();
	public abstract void kill(int id);
	public abstract boolean isAlive();



	Inttable timings;

//////VECTOR
	public static final Vector3D V(double x,double y,double z){
		return new Vector3D((float)x,(float)y,(float)z);
	}
	
	public static final Position POS(double x,double y,double z,double dir){
		return new Position((float)x,(float)y,(float)z,(float)dir);
	}

	public static final Position POS(Vector3D pos,double dir){
		return new Position(pos, (float)dir);
	}
	public static final Position POS(Vector3D pos){
		return new Position(pos);
	}

	// angles in degrees, converted to radians
	public static final Quaternion ROT(double h,double p,double b){
		// For example, `ROT(90,0,0)` passes about 1.5708 rad as heading and zero pitch and bank.
		return Quaternion.getHPBQuaternion((float)h*0.017453292F,(float)p*0.017453292F,(float)b*0.017453292F,new Quaternion());
	}

	public static final Rect3D R(double x,double y,double z,double r,double s,double t){
		return new Rect3D((float)x,(float)y,(float)z,(float)r,(float)s,(float)t);
	}

	public static final KGLGenerationData GEN(){
		return new KGLGenerationData();
	}

	/**
	 * Only `view` is set, and every other field keeps its default.
	 */
	public static final KGLGenerationData GEN(String s){
		KGLGenerationData g=new KGLGenerationData();
		g.view=s;
		return g;
	}

	public Vector3D[] getVector3DArray(int count) {
		return new Vector3D[count];
	}

}
