/*
 * Provides the base runtime for scripts. `setKClass` binds an instance to a `KClass` and allocates
 * one `Variable` per declared field, and `getField` finds a field's value by the same index. Frame
 * control (`pass`, `stop`) acts on `KFrame.currentFrame()` and does nothing when no frame is
 * current. The other helpers are geometry and data factories and array growth. There is
 * bounds-checked array access that logs and returns null or 0 instead of throwing, and random
 * numbers drawn from one `Random` shared by all instances.
 */
package raldelin.scp;

import ga2.client.GetAmped2;
import ga2.data.AbilityData;
import ga2.setting.GameSetting;

import java.util.Random;

import raldelin.geom.Cylinder;
import raldelin.geom.Matrix;
import raldelin.geom.MatrixUtil;
import raldelin.geom.Position;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;

public class KScript {
	/**
	 * `kc` and `val` are parallel: `val[l]` holds the value of `kc.fields[l]`. Both are set
	 * together in `setKClass`.
	 */
	KClass kc;
	Variable[] val;

	/**
	 * Shared by every script instance and by all the static `rnd*` helpers.
	 */
	static Random rnd = new Random();

	/**
	 * Must run before `getField`. Each call makes fresh `Variable` objects, so values held from an
	 * earlier binding are lost.
	 */
	void setKClass(KClass c) {
		kc=c;
		val=new Variable[c.fields.length];
		for (int l=0; l<val.length; l++) {
			val[l]=new Variable();
		}
	}

	public KClass getKClass() {
		return kc;
	}

	/**
	 * Linear search by field name. With duplicate names the first match wins, and an unknown name
	 * returns null.
	 */
	public Variable getField(String n) {
		for (int l=0; l<kc.fields.length; l++) {
			if (kc.fields[l].name.equals(n)) {
				return val[l];
			}
		}
		return null;
	}

	public boolean launch(String mname, Object arg) {
		// Ignores both arguments and returns false.
		return false;
	}

	public boolean demo(boolean f) {
		// True only when `f` is set and either no `GetAmped2` instance exists or its `demo` flag
		// is on.
		if(f && (GetAmped2.getAmped2()==null || GetAmped2.getAmped2().demo))return true;
		return false;
	}

	public void pass() {
		KFrame kf=KFrame.currentFrame();
		if (kf!=null) {
			kf.setPass();
		}
	}
	public void pass(int msec) {
		KFrame kf=KFrame.currentFrame();
		if (kf!=null) {
			kf.setPassTime(msec);
		}
	}

	/**
	 * When false, printing still happens if the game setting version is negative.
	 */
	static public boolean writelog=true;

	public void println(String s) {
		if (writelog || GameSetting.getSetting().version<0) {
			System.out.println(s);
		}
	}

	public void print(String s) {
		if (writelog || GameSetting.getSetting().version<0) {
			System.out.print(s);
		}
	}

	public String getFormatter(String base,Object arg1, Object arg2,Object arg3){
		return String.format(base,  arg1,  arg2,  arg3);
	}

	public void stop() {
		KFrame kf=KFrame.currentFrame();
		if (kf!=null) {
			kf.stopAll();
		}
	}

	public static Vector3D V(float x, float y, float z) {
		return new Vector3D(x,y,z);
	}
	public static Vector3D V(Vector3D v) {
		return new Vector3D(v);
	}
	public static Vector3D V() {
		return new Vector3D();
	}

	public static Position POS() {
		return new Position();
	}
	public static Position POS(float x, float y, float z, float dir) {
		return new Position(x,y,z,dir);
	}

	public static Cylinder CYL() {
		return new Cylinder();
	}

	public static Matrix MAT() {
		return new Matrix();
	}

	public static MatrixUtil MATUTIL() {
		return new MatrixUtil();
	}

	public int[] getIntArray(int count) {
		return new int[count];
	}

	/**
	 * Returns a new array one longer with `val` at the end, and the passed array is left as is.
	 * For example, {3,5} with 7 gives {3,5,7}, and null gives {7}. Each call copies everything, so
	 * building n items this way costs O(n²).
	 */
	public int[] addIntArray(int[] ia,int val) {
		if (ia==null) { 
			ia=new int[1];
			ia[0]=val;
			return ia;
		} 
		int[] newlist=new int[ia.length+1];
		System.arraycopy(ia, 0, newlist, 0, ia.length);
		newlist[ia.length]=val;
		return newlist;
	}

	/**
	 * Same growth as the `int[]` version, but with boxed elements.
	 */
	public Integer[] addIntArray(Integer[] ia,int val) {
		if (ia==null) { 
			ia=new Integer[1];
			ia[0]=val;
			return ia;
		} 
		Integer[] newlist=new Integer[ia.length+1];
		System.arraycopy(ia, 0, newlist, 0, ia.length);
		newlist[ia.length]=val;
		return newlist;
	}

	/**
	 * Concatenates `ia` then `val`. When either side is null or empty, the other array itself is
	 * returned rather than a copy, so both nulls give null. For example, {1,2} and {3} give
	 * {1,2,3}.
	 */
	public int[] addIntArray(int[] ia,int[] val) {
		if (val==null || val.length==0) return ia;
		if (ia==null || ia.length==0) return val;
		int[] newlist=new int[ia.length+val.length];
		System.arraycopy(ia, 0, newlist, 0, ia.length);
		System.arraycopy(val, 0, newlist, ia.length,val.length);
		return newlist;
	}

	public AbilityData newAbility() {
		return (new AbilityData());
	}

	public AbilityData newAbility(int i,int v,int f) {
		return (new AbilityData(i,v,f));
	}

	public Object[] getObjectArray(int count) {
		return new Object[count];
	}
	public Rect3D getRect(){
		return new Rect3D();
	}

	/**
	 * An index outside 0..length-1 is logged and gives null, as does an argument that is not an
	 * array.
	 */
	public Object get(Object array, int no) {
		if(array instanceof Object[]){
			Object[] single=(Object[])array;
			if (no<0 || single.length<=no) {
				System.out.println("KScript.get ArrayIndexOutOfBounds:" + no + ", array:"+array);
				return null;
			}
			return single[no];
		}
		else if(array instanceof Object[][]){
			Object[][] duble=(Object[][])array;
			if (no<0 || duble.length<=no) {
				System.out.println("KScript.get ArrayIndexOutOfBounds:" + no + ", array:"+array);
				return null;
			}
			return duble[no];
		}
		return null;
	}
	/**
	 * An out-of-range index is logged and the array is left unchanged. The array must not be null.
	 */
	public void set(Object[] array, int no, Object val) {
		if (no < 0 || no >= array.length) {
			System.out.println("ここきちゃだーめよ　RaldelinScript.set no:" + no);
			return;
		}
		array[no] = val;
	}

	/**
	 * An out-of-range index gives 0, which a caller cannot tell apart from a stored 0.
	 */
	public int get(int[] array, int no) {
		if (no<0 || array.length<=no) {
			System.out.println("StageScript.get 2 ArrayIndexOutOfBounds:" + no + ", array:"+array);
			return 0;
		}
		return array[no];
	}
	/**
	 * An out-of-range index gives a boxed 0. A null element is returned as null.
	 */
	public Integer get(Integer[] array, int no) {
		if (no<0 || array.length<=no) {
			System.out.println("StageScript.get 2 ArrayIndexOutOfBounds:" + no + ", array:"+array);
			return 0;
		}
		return array[no];
	}
	public void set(int[] array, int no, int val) {
		if (no < 0 || no >= array.length) {
			System.out.println("ここきちゃだーめよ　StageScript.set no:" + no);
			return;
		}
		array[no] = val;
	}


	public float[] getFloatArray(int count) {
		return new float[count];
	}

	/**
	 * An out-of-range index gives 0f after logging.
	 */
	public float get(float[] array, int no) {
		if (no<0 || array.length<=no) {
			System.out.println("StageScript.get 3 ArrayIndexOutOfBounds:" + no + ", array:"+array);
			return 0;
		}
		return array[no];
	}

	public void set(float[] array, int no,float value) {
		if (no < 0 || no >= array.length) {
			System.out.println("ここきちゃだーめよ　StageScript.set no:" + no);
			return;
		}
		array[no] = value;
	}

	public int length(int[] array) {
		return array.length;
	}
	/**
	 * Any argument that is not an object array gives 0.
	 */
	public int length(Object array) {
		if(array instanceof Object[]){
			Object[] single=(Object[])array;
			return single.length;
		}
		else if(array instanceof Object[][]){
			Object[][] duble=(Object[][])array;
			return duble.length;
		}
		return 0;
	}

	public static final float sin(float x) {
		return (float)Math.sin(x);
	}
	public static final float cos(float x) {
		return (float)Math.cos(x);
	}
	public static final float atan2(float y, float x) {
		return (float)Math.atan2(y, x);
	}
	public static final float asin(float x) {
		return (float)Math.asin(x);
	}
	public static final float acos(float x) {
		return (float)Math.acos(x);
	}



	// random integer in [0, max]
	public static final int rndi(int max) {
		// Masking the sign bit makes the value non-negative, and `% (max+1)` maps it into 0..max.
		// For example, max=5 gives 0..5.
		return max==0 ? 0 : (rnd.nextInt()&0x7fffffff)%(max+1);
	}

	public static final int rndi(int min, int max) {
		// Adds `min` to a value in 0..max-min. For example, (3,6) gives 3..6, and equal bounds
		// return `min` directly.
		return min==max ? min : min+(rnd.nextInt()&0x7fffffff)%(max-min+1);
	}

	public static final float rndf() {
		return rnd.nextFloat();
	}
	public static final float rndf(float r) {
		return rndf()*r;
	}
	public static final float rndc() {
		// Maps `nextFloat`'s [0,1) onto [-1,1).
		return rnd.nextFloat()*2.0f-1.0f;
	}
	/**
	 * Scales the centred value to [-r, r).
	 */
	public static final float rndc(float r) {
		return rndc()*r;
	}
}
