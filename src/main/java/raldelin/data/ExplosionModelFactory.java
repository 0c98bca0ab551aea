/*
 * Splits a model's faces into explosion pieces. create marks each vertex against a set of planes
 * and puts each face into a group chosen by its vertices' marks. Each group then becomes a
 * Fragment in a new DividedModelData, with its own point range and centre. The one shared factory
 * reuses its group buffers and island list on every call. createModelPoints builds Points from
 * flat position, UV and normal arrays.
 */
package raldelin.data;

import java.util.ArrayList;
import java.util.Random;

import raldelin.geom.Plane;
import raldelin.geom.Vector3D;

public class ExplosionModelFactory {
	private static ExplosionModelFactory _fac = new ExplosionModelFactory();
	public static ExplosionModelFactory getFactory(){
		return _fac;
	}
	
	/**
	 * Adds the points onto v rather than resetting it, so v should start at zero for a plain
	 * average; ptnum must be above zero.
	 */
	public static Vector3D getCenter(ModelData.Point[] pt,int ptnum,Vector3D v){
		for ( int l=0; l<ptnum; l++ ){
			v.add(pt[l].x, pt[l].y, pt[l].z);
		}
		v.scale(1f/ptnum);
		return v;
	}
	
	final Vector3D tmpVector = new Vector3D();
	final ArrayList islands = new ArrayList();
	public DividedModelData create(ModelFace face,ModelData.Point[] pt,int ptnum,Plane[] planes,int divnum){
		DividedModelData d = new DividedModelData();
		// divnum planes give 2^divnum groups, one per inside/outside combination; each vertex mask
		// is a single byte, which holds at most 8 plane bits.
		int fgnum = 1<<divnum;
		FaceGroup[] fg = fillFaceGroup(fgnum);
		
		// それぞれの頂点が各Planesの内外どちらにあるのかを算出し、
		// その結果をビットマップとして頂点ごとに持つ
		byte[] pp = new byte[ptnum];
		for ( int l=0; l<ptnum; l++ ){
			float px = pt[l].x;
			float py = pt[l].y;
			float pz = pt[l].z;
			for ( int j=0; j<divnum; j++ ){
				if ( planes[j].inside(px,py,pz) ) pp[l] |= 1<<j;
			}
		}

		// それぞれの面は、その頂点が所属するプレーンの関係から
		// 登録先の FaceGroup を導き出すことが出来る
		for ( int l=0; l<face.num; l++ ){
			// A face's group is the OR of its three vertex masks, so masks 01, 00 and 10 put it in
			// group 3. Once a group holds 500 faces, each further face for it is dropped and a
			// message is printed.
			int mask = pp[face.idx[l*3]]&0xff | pp[face.idx[l*3+1]]&0xff | pp[face.idx[l*3+2]]&0xff;
			if ( fg[mask].num < fg[mask].fidx.length ){
				fg[mask].fidx[fg[mask].num++] = (short)l;
			}else if ( fg[mask].num == fg[mask].fidx.length ){
				System.out.println("ExplosionModelFactory.create ArrayIndexOutOfBoundsException:"+fg[mask].fidx.length);
			}
		}
		ArrayList a = islands;
		islands.clear();
		for ( int l=0; l<fgnum; l++ ){
			fg[l].splitIsland(a);
		}

		// それぞれの頂点列の解析
		DividedModelData.Fragment[] fr = new DividedModelData.Fragment[fgnum+a.size()];
		for ( int l=0; l<fgnum; l++ ) fr[l] = addFragment(d,fg[l],face,pt);
		for ( int l=0; l<a.size(); l++ ) fr[l+fgnum] = addFragment(d,(FaceGroup)a.get(l),face,pt);
		d.frgnum = fgnum+a.size();
		d.frgs = fr;
		
		return d;
	}
	
	FaceGroup[] fgbuf = new FaceGroup[0];
	FaceGroup[] fillFaceGroup(int num){
		// Clears the counts of reused groups; when more groups are needed, the old ones are kept
		// and only the new ones are created.
		for ( int l=Math.min(fgbuf.length, num)-1; l>=0; l-- ) fgbuf[l].num = 0;
		if ( fgbuf.length < num ){
			FaceGroup[] old = fgbuf;
			fgbuf = new FaceGroup[num];
			System.arraycopy(old, 0, fgbuf, 0, old.length);
			for ( int l=old.length; l<num; l++ ) fgbuf[l] = new FaceGroup();
		}
		return fgbuf;
	}

	DividedModelData.Fragment addFragment(DividedModelData d,FaceGroup g,ModelFace face,ModelData.Point[] pt){
		DividedModelData.Fragment f = new DividedModelData.Fragment();
		f.num = g.num;
		f.idx = new short[g.num*3];
		// Searching from offs makes each fragment append its own references, even to points an
		// earlier fragment holds, so its points form one run from ptfrom to ptto.
		int offs = d.pointnum;
		f.ptfrom = d.pointnum;
		for ( int l=0; l<g.num; l++ ){
			int i = g.fidx[l]*3;
			f.idx[l*3  ] = (short) d.getPointIndex(pt[face.idx[i  ]],offs);
			f.idx[l*3+1] = (short) d.getPointIndex(pt[face.idx[i+1]],offs);
			f.idx[l*3+2] = (short) d.getPointIndex(pt[face.idx[i+2]],offs);
		}
		f.ptto = d.pointnum;
		// The centre is the mean of the fragment's points; a fragment with no faces keeps the
		// centre 0,0,0.
		if ( f.ptto != f.ptfrom ){
			for ( int l=f.ptfrom; l<f.ptto; l++ ){
				ModelData.Point p = d.pts[l];
				f.cx += p.x;
				f.cy += p.y;
				f.cz += p.z;
			}
			f.cx /= f.ptto-f.ptfrom;
			f.cy /= f.ptto-f.ptfrom;
			f.cz /= f.ptto-f.ptfrom;
		}
		return f;
	}
	
	static class FaceGroup{
		public int num;
		public short[] fidx = new short[500];

		void splitIsland(ArrayList a){
		}
	}

	Random rnd = new Random(System.currentTimeMillis());

	public static ModelData.Point[] createModelPoints(float[] ptarray,float[] uvarray,float[] nmlarray){
		// uvarray must hold two values per point; normals are optional and stay unset when
		// nmlarray is null.
		int n = ptarray.length/3;
		ModelData.Point[] pt = new ModelData.Point[n];
		
		pt = new ModelData.Point[n];
		for ( int l=0; l<n; l++ ){
			ModelData.Point _p = new ModelData.Point();
			_p.x = ptarray[l*3  ];
			_p.y = ptarray[l*3+1];
			_p.z = ptarray[l*3+2];
			_p.u = uvarray[l*2  ];
			_p.v = uvarray[l*2+1];
			if ( nmlarray != null ){
				_p.nx = nmlarray[l*3  ];
				_p.ny = nmlarray[l*3+1];
				_p.nz = nmlarray[l*3+2];
			}
			pt[l] = _p;
		}
		
		return pt;
	}
}
