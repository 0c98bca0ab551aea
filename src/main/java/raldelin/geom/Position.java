/*
 * Extends a 3D point with a heading angle, dir. The offset methods move the point by a local
 * offset that is rotated about the Y axis by that heading. Serialization appends dir after the
 * superclass fields.
 */
package raldelin.geom;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class Position extends Vector3D {
	public float dir;
	public Position(){}
	public Position(float x,float y,float z,float dir) { super(x,y,z);this.dir=dir;}
	public Position(float x,float y,float z) { super(x,y,z);}
	public Position(Vector3D position) { this(position,0);}
	public Position(Vector3D position,float dir) { this(position.x,position.y,position.z,dir);}
	public Position set(Vector3D p,float dir)    { super.set(p);this.dir=dir;return this;}
	public Position set(Position p)            { return set(p,p.dir);}
	public Position set(float x_,float y_,float z_,float dir_) { super.set(x_,y_,z_);dir=dir_;return this;}
	/** 時計周りに dirラジアン回転させたときの オフセット位置を指定する */
	public void offset(float _x,float _y,float _z) {
		// The coordinates are saved first, because set overwrites them with the local offset. That
		// offset is then rotated in place and the saved base is added back.
		float __x=x, __y=y, __z=z;
		Quaternion qt=Quaternion.getRotateQuaternion(dir,0,1,0,new Quaternion());
		qt.transform(set(_x,_y,_z)).add(__x,__y,__z);
	}
	@Override
	public void offset(float _x,float _y,float _z,float _dir) {
		float __x=x, __y=y, __z=z;
		// _dir only adds to the rotation angle. The stored dir is left unchanged.
		Quaternion qt=Quaternion.getRotateQuaternion(dir+_dir,0,1,0,new Quaternion());
		qt.transform(set(_x,_y,_z)).add(__x,__y,__z);
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		super.writeExternal(out);
		// dir must be written after the superclass data and read back in the same order in
		// readExternal.
		out.writeFloat(dir);
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException ,ClassNotFoundException {
		super.readExternal(in);
		dir=in.readFloat();
	}

	@Override
	public String toString(){return super.toString()+", "+dir;}

}
