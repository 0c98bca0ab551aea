/*
 * Holds a model split into fragments: a point list built up by getPointIndex, index ranges for
 * each fragment, and GL arrays. The arrays are made lazily from the points on first request and
 * freed by dispose, after which the next getter rebuilds them.
 */
package raldelin.data;

import java.util.ArrayList;

import raldelin.gfx.GLArray;

public class DividedModelData{
	private static ModelData.Point[] NO_POINTS = new ModelData.Point[0];
	public ModelFace face;

	public int pointnum;
	public ModelData.Point[] pts = NO_POINTS;
	public int frgnum;
	public Fragment[] frgs;

	public static class Fragment {
		public int num;
		public short[] idx;
		public float cx,cy,cz;
		public int ptfrom;
		public int ptto;
		public float trns;
	}

	void ensurePointCapacity(int c){
		if ( c>pts.length ){
			ModelData.Point[] old = pts;
			pts = new ModelData.Point[c];
			System.arraycopy(old,0,pts,0,old.length);
		}
	}
	/**
	 * Matches p by reference only, searching from index from onward, so a caller's points stay in
	 * one contiguous run. Otherwise p is appended and storage grows to the next multiple of 50
	 * above pointnum: pointnum 49 gives 50, and 50 gives 100.
	 */
	int getPointIndex(ModelData.Point p,int from){
		for ( int l=from; l<pointnum; l++ ){
			if ( pts[l]==p ) return l;
		}
		ensurePointCapacity((pointnum+50)/50*50);
		pts[pointnum++] = p;
		return pointnum-1;
	}

	GLArray ptarray;
	GLArray uvarray;
	GLArray nmarray;
	GLArray carray;
	public GLArray getPointArray(){
		if ( ptarray==null ){
			makeNativeArray();
		}
		return ptarray;
	}
	public GLArray getUVArray(){
		// All arrays are built together, so a null ptarray alone shows that none exist yet.
		if ( ptarray==null ){
			makeNativeArray();
		}
		return uvarray;
	}
	public GLArray getNormalArray(){
		if ( ptarray==null ){
			makeNativeArray();
		}
		return nmarray;
	}

	public void dispose(){
		if ( ptarray != null ) ptarray.dispose();
		if ( uvarray != null ) uvarray.dispose();
		if ( nmarray != null ) nmarray.dispose();
		if ( carray != null ) carray.dispose();
		ptarray = null;
		uvarray = null;
		nmarray = null;
		carray = null;
	}
	void makeNativeArray(){
		float[] uvData = new float[pointnum * 2];
		for ( int l=0; l<pointnum; l++ ){
			ModelData.Point _p = pts[l];
			uvData[l*2  ] = _p.u;
			uvData[l*2+1] = _p.v;
		}

		// point and normal arrays are allocated without initial data
		ptarray = new GLArray(32884,pointnum*3*4,null);
		// Sizes are in bytes: two 4-byte floats per point here, and three for points and normals.
		uvarray = new GLArray(32888,uvData.length*4,uvData);
		nmarray = new GLArray(32885,pointnum*3*4,null);

		// A colour array is made only when the first point's rgba is non-zero; each colour is
		// split into four bytes, high byte first.
		if ( pointnum > 0 && pts[0].rgba != 0 ){
			byte[] c = new byte[pointnum*4];
			for ( int l=0; l<pointnum; l++ ){
				int _c = pts[l].rgba;
				c[l*4  ] = (byte)(_c>>24);
				c[l*4+1] = (byte)(_c>>16);
				c[l*4+2] = (byte)(_c>> 8);
				c[l*4+3] = (byte) _c;
			}
			carray = new GLArray(32886,c.length,c);
		}
	}

	static class FaceGroup{
		public int num;
		public short[] fidx = new short[100];

		void splitIsland(ArrayList a){
		}
	}
}
