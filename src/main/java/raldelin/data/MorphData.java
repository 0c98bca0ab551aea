/*
 * Holds a morphing mesh: one shared face list, several keyframe models of point positions and UVs,
 * and a timeline that maps frame times to those models. readExternal decodes the stream, then
 * builds the frame lookup tables and per-model normals. getFrameIndex turns a time into a keyframe
 * index and weight, and morph or getPoints blends neighbouring keyframe models into the shared
 * pts/uv/n/e buffers. Those buffers are wrapped by GL arrays that _checkArray creates on first
 * use, and makeEdgePoints must run before a face-mode morph because that path writes e and earray.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Hashtable;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.Displacer;
import raldelin.gfx.GLArray;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;
import raldelin.util.Inttable;

public class MorphData implements Externalizable,ResourceContent {
	public Face [] face = new Face[0];
	/**
	 * pts, uv, n and e are working buffers with 3, 2, 3 and 3 floats per point; interpolate writes
	 * them and the GL arrays wrap them.
	 */
	public float pts[]; //ポイント配列
	public float uv[]; //texture uv配列
	public float n[];
	public float e[];
	/**
	 * Four bytes per point; asModelData packs the first byte into the top bits of rgba.
	 */
	public byte col[]; //color配列
	transient Resource ref;
	public int modelnum;
	public Model model [];
	
	public short framenum; //フレーム数
	/**
	 * frametime holds the ascending time at which each keyframe starts, and modelidx maps each
	 * keyframe to an index in model.
	 */
	public short [] frametime; //フレーム時間
	public short[] modelidx;//モデル表示
	/**
	 * frameiw[i] is the reciprocal of the gap to the next keyframe time, so elapsed time
	 * multiplied by it gives a 0..1 weight.
	 */
	public transient float frameiw[]; //frametime重み
	/**
	 * frameidx maps every integer time from 0 to lastidx to the keyframe whose span contains it.
	 */
	public transient short frameidx[];
	transient GLArray ptarray, uvarray, nmarray, carray, earray;
	
	/**
	 * The last keyframe time, or -1 when there are no frames.
	 */
	private transient short lastidx;

	Hashtable hooks;
	
	public int pointnum, facenum; //点数、面数
	
	public static final float edgesize = 0.025f; //値が大きいほどはみ出す
	
	//  モデルを変換する
	public void setModelData(ModelData d){
		// Copies only the counts and faces; models and point buffers are left as they are.
		pointnum = d.pointnum;
		facenum = d.facenum;
		face = new Face[facenum];
		for(int i=0;i<facenum;i++){
			face[i] = new Face(d.face[i]);
		}
	}
	
	public ModelData asModelData(){
		ModelData md = new ModelData();
		md.ref = ref;
		md.pointnum = pointnum;
		md.pts = new ModelData.Point[pointnum];
		// Only the first model is converted; normals are copied only when that model has them.
		Model m = model[0];
		for(int i=0;i<pointnum;i++){
			ModelData.Point p = new ModelData.Point();
			p.x = m.pts[i*3];
			p.y = m.pts[i*3+1];
			p.z = m.pts[i*3+2];
			p.u = m.uv[i*2];
			p.v = m.uv[i*2+1];
			if(m.n!=null){
				p.nx = m.n[i*3];
				p.ny = m.n[i*3+1];
				p.nz = m.n[i*3+2];
			}
			if(col!=null){
				// The &255 stops bytes of 128 or more from sign-extending; bytes
				// 0x10,0x20,0x30,0xFF give 0x102030FF.
				p.rgba = (((int)col[i*4]&255)<<24) | (((int)col[i*4+1]&255)<<16) | (((int)col[i*4+2]&255)<<8)| ((int)col[i*4+3]&255);
			}
			md.pts[i] = p;
		}
		md.facenum = facenum;
		md.face = new ModelData.Face[facenum]; 
		for(int i=0;i<facenum;i++){
			md.face[i] = md.new Face();
			md.face[i].set(face[i]);
		}
		return md;
	}
	
	
	
	// リソースとのリンクなど
	public void contentUpdate(int state, Resource r){
		// Only state 1 is handled, storing the resource used later to resolve texture names; other
		// states are ignored.
		switch(state){
		case 1:
			ref = r;
			break;
		}
	}
	
	public Resource getResource(){
		return ref;
	}
	
	public void getFrameIndex(float frame, Animation a){
		// Needs makeFrameTables first. With frametime {0,10,30}, time 15 gives frameidx[15]=1 and
		// weight (15-10)/20=0.25; times above 30 give keyframe 2 with weight 0.
		if(frame<=0.0f){
			a.frame = 0;
			a.weight = 0.0f;
		}else if(frame>lastidx){
			a.frame = frameidx[lastidx];
			a.weight = 0.0f;
		}else{
			int idx = frameidx[(int)frame];
			a.frame = idx;
			a.weight = (frame - frametime[idx]) * frameiw[idx];
		}
	}
	
	// frametime --> weighttime 変換
	void makeFrameTables(){
		// Example {0,10,30}: frameidx gets 31 slots, 0..9 map to keyframe 0, 10..29 to keyframe 1,
		// 30 to keyframe 2, and frameiw becomes {0.1, 0.05, 1}.
		lastidx = framenum>0 ? frametime[framenum-1] : -1;
		frameidx = new short[lastidx+1];
		frameiw = new float [framenum];
		for(int i=0;i<framenum-1;i++){
			// If two consecutive times are equal the reciprocal is infinite, but that keyframe
			// owns no frameidx slot, so getFrameIndex never reads it.
			frameiw[i] = 1.0f / (float)(frametime[i+1] - frametime[i]);
			for(int j=frametime[i];j<frametime[i+1];j++){
				frameidx[j] = (short)i;
			}
		}
		if(lastidx>=0){
			frameiw[framenum-1] = 1.0f;
			frameidx[lastidx] = (short)(framenum-1);
		}
		for(int i=0;i<lastidx;i++){
		}
	}
	
	public void ensureSurfaceCapacity(int c){
		// Only grows the array; old references are copied, new slots stay null and facenum is not
		// changed.
		if(c>face.length){
			Face [] t = face;
			face = new Face[c];
			System.arraycopy(t, 0, face, 0, t.length);
		}
	}
	
	public Texture[] getTextures(){
		// The result is indexed by face and stays null where a face has no texture, the texture is
		// not found, or no resource is linked.
		Texture[] a = new Texture[facenum];
		if(ref==null) return a;
		for(int i=0;i<facenum;i++){
			if(face[i].texture!=null){
				Texture t = Texture.fromResource(ref.getResource(face[i].texture));
				if(t==null){
					System.out.println("no texture["+i+"] - " + ref.getName() + " " + face[i].texture+" - MorphData");
				}else{
					a[i] = new GCTexture(t);
				}
			}
		}
		return a;
	}
	
	private void _checkArray(){
		// Built once, keyed on ptarray, so pts, uv and n must already be allocated; sizes are in
		// bytes (four per float, one per color byte). carray stays null without colors, and the
		// edge array is made only by makeEdgePoints.
		if(ptarray==null){			
			ptarray = new GLArray(32884, pts.length*4, pts);
			uvarray = new GLArray(32888, uv.length*4, uv);
			nmarray = new GLArray(32885, n.length*4, n);
			if(col!=null)
			carray = new GLArray(32886, col.length, col);
		}
	}
	
	public GLArray getPointArray(){
		_checkArray();
		return ptarray;
	}
	
	public GLArray getUVArray(){
		_checkArray();
		return uvarray;
	}
	
	public GLArray getNormalArray(){
		_checkArray();
		return nmarray;
	}
	
	public GLArray getColorArray(){
		_checkArray();
		return carray;
	}
	
	public GLArray getEdgeArray(){
		_checkArray();
		return earray;
	}
	
	public Rect3D getBounds(Rect3D r, Matrix m){
		float minx=10000, maxx=-10000;
		float miny=10000, maxy=-10000;
		float minz=10000, maxz=-10000;
		// Returns the centre and half-extent of the points in pts after transforming by m; x from
		// -1 to 3 gives centre 1 and half-size 2.
		if(pointnum<=0) return r.set(0, 0, 0, 0, 0, 0);
		Vector3D v = new Vector3D();
		for(int i=0;i<pointnum;i++){
			v.set(pts[i*3], pts[i*3+1], pts[i*3+2]).transform(m);
			minx = Math.min(minx, v.x);
			maxx = Math.max(maxx, v.x);
			miny = Math.min(miny, v.y);
			maxy = Math.max(maxy, v.y);
			minz = Math.min(minz, v.z);
			maxz = Math.max(maxz, v.z);
		}
		return r.set((maxx+minx)*0.5f, (maxy+miny)*0.5f, (maxz+minz)*0.5f, (maxx-minx)*0.5f, (maxy-miny)*0.5f, (maxz-minz)*0.5f);
	}
	
	
	public static final int serialVersionUID = 1;
	public void writeExternal(java.io.ObjectOutput out) throws IOException {
		out.writeShort(pointnum);
		// facenum and modelnum go out as single bytes, while pointnum and framenum use shorts.
		out.writeByte((byte)facenum);
		for(int i=0;i<facenum;i++){
			face[i].writeExternal(out);
		}
		out.writeByte((byte)modelnum);
		for(int i=0;i<modelnum;i++){
			// A boolean precedes each model so empty model slots survive the round trip as null.
			if(model[i]!=null){
				out.writeBoolean(true);
				model[i].writeExternal(out);
			}else{
				out.writeBoolean(false);
			}
		}
		//モーション・frame
		out.writeShort(framenum);
		for(int i=0;i<framenum;i++){
			out.writeShort(frametime[i]);
			out.writeByte(modelidx[i]);
		}
		int opt = 0;
		// 色数があるなら書き込む
		if(carray!=null){
			// Colors are written only once the color GL array exists, and they are read back from
			// it as pointnum*4 bytes.
			opt |= 1;
		}
		out.writeByte(opt);
		if((opt & 1)!=0){
			byte[] a = new byte[pointnum*4];
			carray.getArray(a, 0, 0, pointnum*4, null);
			out.write(a);
		}
		// The trailing byte, short and three ints are written as zero and skipped by readExternal,
		// which keeps both sides aligned.
		out.writeByte(0);
		out.writeShort(0);
		// dummy
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}
	public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads fields in exactly the order writeExternal writes them; pts, uv and n are sized
		// here but filled only by later interpolation.
		pointnum = in.readShort();
		pts = new float[pointnum*3];
		uv = new float[pointnum*2];
		n = new float[pointnum*3];
		facenum = in.readByte();
		face = new Face[facenum];
		for(int i=0;i<facenum;i++){
			face[i] = new Face();
			face[i].readExternal(in);
		}
		// model
		modelnum = in.readByte();
		model = new Model[modelnum];
		for(int i=0;i<modelnum;i++){
			if(in.readBoolean()){
				model[i] = new Model();
				model[i].readExternal(in);
			}
		}
		//モーション
		framenum = in.readShort();
		frametime = new short[framenum];
		modelidx = new short[framenum];
		for(int i=0;i<framenum;i++){
			frametime[i] = in.readShort();
			modelidx[i] = in.readByte();
		}
		// options
		int opt = in.readByte() & 255;
		if((opt & 1)!=0){
			col = new byte[pointnum*4];
			in.readFully(col);
		}
		in.readByte();
		in.readShort();
		// dummy
		in.readInt();
		in.readInt();
		in.readInt();
		makeFrameTables(); //中間値作成
		// フェースから法線作成
		for(int i=0;i<modelnum;i++){
			// Normals are not stored in the stream, so each model rebuilds them from the faces.
			if(model[i]!=null){
				model[i].makeNormals(this);
			}
		}
	}
	
	void interpolate(Model m1, Model m2, float w,
			float [] pts, float[]uv, float []n, float [] e, int lightopt, boolean face){
		// Linear blend: w=0 gives m1 and w=1 gives m2; with w=0.25, values 2 and 6 give
		// 2*0.75+6*0.25=3.
		float iw = 1.0f - w;
		float [] p1 = m1.pts;
		float [] p2 = m2.pts;
		float [] u1 = m1.uv;
		float [] u2 = m2.uv;
		float [] n1 = m1.n;
		float [] n2 = m2.n;
		float [] e1 = m1.e;
		float [] e2 = m2.e;
		// Face mode blends edge points instead of normals, so both models need e from
		// makeEdgePoints; the lightopt branch blends normals; otherwise only positions and UVs.
		if(face){
			for(int i=0;i<pointnum;i++){
				int v = i*2;
				int u = i*3;
				pts[u+0] = p1[u+0]*iw + p2[u+0]*w;
				pts[u+1] = p1[u+1]*iw + p2[u+1]*w;
				pts[u+2] = p1[u+2]*iw + p2[u+2]*w;
				uv[v+0] = u1[v+0]*iw + u2[v+0]*w;
				uv[v+1] = u1[v+1]*iw + u2[v+1]*w;
				e[u+0] = e1[u+0]*iw + e2[u+0]*w;
				e[u+1] = e1[u+1]*iw + e2[u+1]*w;
				e[u+2] = e1[u+2]*iw + e2[u+2]*w;
			}
		}else if(lightopt == 131119){
			for(int i=0;i<pointnum;i++){
				int v = i*2;
				int u = i*3;
				pts[u+0] = p1[u+0]*iw + p2[u+0]*w;
				pts[u+1] = p1[u+1]*iw + p2[u+1]*w;
				pts[u+2] = p1[u+2]*iw + p2[u+2]*w;
				uv[v+0] = u1[v+0]*iw + u2[v+0]*w;
				uv[v+1] = u1[v+1]*iw + u2[v+1]*w;
				// normal light
				n[u+0] = n1[u+0]*iw + n2[u+0]*w;
				n[u+1] = n1[u+1]*iw + n2[u+1]*w;
				n[u+2] = n1[u+2]*iw + n2[u+2]*w;
			}
		}else{
			for(int i=0;i<pointnum;i++){
				int v = i*2;
				int u = i*3;
				pts[u+0] = p1[u+0]*iw + p2[u+0]*w;
				pts[u+1] = p1[u+1]*iw + p2[u+1]*w;
				pts[u+2] = p1[u+2]*iw + p2[u+2]*w;
				uv[v+0] = u1[v+0]*iw + u2[v+0]*w;
				uv[v+1] = u1[v+1]*iw + u2[v+1]*w;
			}
		}
	}
	
	int lastf=-1;
	float lastw=-1;
	
	public final void morph(int frame, float weight, int lightopt, boolean face, GLGraphics gl){
		// Repeating the same frame and weight returns at once, even if lightopt or face changed
		// between calls.
		if(lastf==frame && lastw==weight) return;
		_checkArray();
		// 重みなし
		lastf = frame;
		lastw = weight;
		// At the two ends the model's own arrays are uploaded directly, skipping interpolation;
		// past the last keyframe the weight is ignored.
		if(frame==0 && weight==0.0f){
			Model m = model[modelidx[0]];
			ptarray.update(m.pts, 0, 0, m.pts.length*4, gl);
			uvarray.update(m.uv, 0, 0, m.uv.length*4, gl);
			if(face) earray.update(m.e, 0, 0, m.e.length*4, gl);
			if(lightopt==131119){
				nmarray.update(m.n, 0, 0, m.n.length*4, gl);
			}
		}else if(frame>=modelidx.length-1){
			Model m = model[modelidx[modelidx.length-1]];
			ptarray.update(m.pts, 0, 0, m.pts.length*4, gl);
			uvarray.update(m.uv, 0, 0, m.uv.length*4, gl);
			if(face) earray.update(m.e, 0, 0, m.e.length*4, gl);
			if(lightopt==131119){
				nmarray.update(m.n, 0, 0, m.n.length*4, gl);
			}
		}else{
			// Blends keyframe frame with frame+1 into the shared buffers before uploading them.
			interpolate(model[modelidx[frame]], model[modelidx[frame+1]], weight, pts, uv, n, e, lightopt, face);
			ptarray.update(pts, 0, 0, pts.length*4, gl);
			uvarray.update(uv, 0, 0, uv.length*4, gl);
			if(face) earray.update(e, 0, 0, e.length*4, gl);
			if(lightopt==131119){
				nmarray.update(n, 0, 0, n.length*4, gl);
			}
		}
	}
	
	public final void morph(int frame, float weight, int lightopt, float scale, Displacer displacer, GLGraphics gl){
		// Stores the cache fields but never returns early, so every call uploads again.
		lastf = frame;
		lastw = weight;
		_checkArray();
		if(frame==0 && weight==0.0f){
			Model m = model[modelidx[0]];
			uvarray.update(m.uv, 0, 0, m.uv.length*4, gl);
			// pts receives a scaled copy of the model so the model's own positions stay unchanged
			// before displacement.
			for(int i=0;i<pts.length;i++) pts[i] = m.pts[i]*scale;
			float [] displaced = displacer.displaceCentered(pts, pointnum);
			ptarray.update(displaced, 0, 0, m.pts.length*4, gl);
			if(lightopt==131119){
				nmarray.update(m.n, 0, 0, m.n.length*4, gl);
			}
		}else if(frame>=modelidx.length-1){
			Model m = model[modelidx[modelidx.length-1]];
			uvarray.update(m.uv, 0, 0, m.uv.length*4, gl);
			for(int i=0;i<pts.length;i++) pts[i] = m.pts[i]*scale;
			float [] displaced = displacer.displaceCentered(pts, pointnum);
			ptarray.update(displaced, 0, 0, m.pts.length*4, gl);
			if(lightopt==131119){
				nmarray.update(m.n, 0, 0, m.n.length*4, gl);
			}
		}else{
			// Passes no edge buffer and face=false, so edges are never touched on this path.
			interpolate(model[modelidx[frame]], model[modelidx[frame+1]], weight, pts, uv, n, null, lightopt, false);
			for(int i=0;i<pts.length;i++) pts[i] = pts[i]*scale;
			float [] displaced = displacer.displaceCentered(pts, pointnum);
			ptarray.update(displaced, 0, 0, pointnum*3*4, gl);
			uvarray.update(uv, 0, 0, uv.length*4, gl);
			if(lightopt==131119){
				nmarray.update(n, 0, 0, n.length*4, gl);
			}
		}
	}
	
	public final float[] getPoints(int frame, float weight){
		// At the ends the model's own array is returned, so writing to the result changes that
		// model; otherwise the shared pts buffer is returned and the next interpolation overwrites
		// it.
		if(frame==0 && weight==0.0f){
			Model m = model[modelidx[0]];
			return m.pts;
		}else if(frame>=modelidx.length-1){
			Model m = model[modelidx[modelidx.length-1]];
			return m.pts;
		}else{
			interpolate(model[modelidx[frame]], model[modelidx[frame+1]], weight, pts, uv, n, null, 0, false);
			return pts;
		}
	}
	
	// 法線方向に押しだした輪郭用の点を作る
	public GLArray makeEdgePoints(){
		// Built once; every model must be non-null. Each point moves edgesize along its averaged
		// normal, so (1,0,0) with normal (1,0,0) becomes (1.025,0,0).
		if(earray!=null) return earray;
		for(int i=0;i<this.modelnum;i++){
			float [] d = model[i].getSilhouetteNormals2(this, new float[pointnum*3]);
			float [] p = model[i].pts;
			for(int j=0;j<this.pointnum;j++){
				int u = j*3;
				d[u] = p[u] + d[u]*edgesize;
				d[u+1] = p[u+1] + d[u+1]*edgesize;
				d[u+2] = p[u+2] + d[u+2]*edgesize;
			}
			model[i].e = d;
		}
		// e gets the same length as pts so interpolate can blend edge points into it.
		e = new float[pts.length];
		earray = new GLArray(32884, e.length*4, e);
		return earray;
	}
	
	// 24bit固定小数点の往復確認
	public static void main(String[] args) throws Exception{
		// Round trip of the 24-bit format: 2.5 becomes 2560, bytes 00 0A 00, and reads back as
		// 2.5; values are truncated to steps of 1/1024.
		for(int i=0;i<10;i++){
			float f = (float)Math.random()*10.0f;
			int n = (int)(f*1024.0f);
			int b0 = n>>>16;
			int b1 = n>>>8;
			int b2 = n;
			int r = (((b0&255)<<24) | ((b1&255)<<16) | ((b2&255)<<8)) >> 8;
			float ff = r/1024.0f;
			System.out.println(f+" ==? "+ff);
		}
	}
	
	/**
	 * Flat per-point arrays: pts and n hold xyz, uv holds two values, and e holds the pushed-out
	 * edge points.
	 */
	public static class Model{
		public float [] pts, uv, n, e;
		
		public Model(){
			
		}
		
		/**
		 * Copies positions and UVs only; normals come from makeNormals.
		 */
		public Model(ModelData d){
			int s = d.pointnum;
			this.pts = new float[s*3];
			this.uv = new float[s*2];
			for(int i=0;i<s;i++){
				ModelData.Point p = d.pts[i];
				this.pts[i*3] = p.x;
				this.pts[i*3+1] = p.y;
				this.pts[i*3+2] = p.z;
				this.uv[i*2] = p.u;
				this.uv[i*2+1] = p.v;
			}
		}
	
		// ポイントのsmoothフラグからポイント毎の法線を作る
		public void makeNormals(MorphData d){
			// Flat faces write each triangle's normal only into its third corner's slot; smooth
			// faces give every corner the averaged normal from getNormals. Later faces overwrite
			// earlier ones at shared indices, and untouched points keep a zero normal.
			Vector3D v = new Vector3D();
			n = new float[pts.length];
			// １ポイントの法線は平均を出すようにする
			// 面毎に計算
			for(int j=0;j<d.facenum;j++){
				Face f = d.face[j];
				if(!f.smooth){
					for(int i=0;i<f.num;i++){
						int ip = f.idx[i*3+2] * 3;
						d.face[j].getNormal(i, pts, v).normalize();
						n[ip+0] = v.x;
						n[ip+1] = v.y;
						n[ip+2] = v.z;
					}
				}else{
					for(int i=0;i<f.num*3;i++){
						// 各点のxyzを指定してそれを含むフェースから
						// smooth計算する
						int ip = f.idx[i]*3;
						f.getNormals(pts[ip], pts[ip+1], pts[ip+2], pts, v);
						v.normalize();
						n[ip+0] = v.x;
						n[ip+1] = v.y;
						n[ip+2] = v.z;
					}
				}
			}
		}
		
		private float[] getSilhouetteNormals2(MorphData d, float [] a){
			// 頂点単位の点テーブルを作る
			Inttable table = new Inttable();
			// Buckets point indices by pointHashCode so coincident points can be found without
			// comparing every pair.
			int num = pts.length/3;
			for(int i=0;i<num;i++){
				int code = pointHashCode(pts[i*3], pts[i*3+1], pts[i*3+2]);
				PointTable t = (PointTable)table.get(code);
				if(t==null){
					t = new PointTable();
					table.put(code, t);
				}
				t.addPoint(i, pts[i*3], pts[i*3+1], pts[i*3+2]);
			}
			Vector3D v = new Vector3D();
			// １ポイントの法線は平均を出すようにする
			// 面毎に計算
			for(int j=0;j<d.facenum;j++){
				Face f = d.face[j];
				for(int i=0;i<f.num*3;i++){
					// smoothとかはいらない
					// 各点のxyzを指定してそれを含むフェースから
					// smooth計算する
					if(i%3==0) f.getNormal(pts, i/3, v).normalize();
					float x = pts[f.idx[i]*3];
					float y = pts[f.idx[i]*3+1];
					float z = pts[f.idx[i]*3+2];
					int code = pointHashCode(x, y, z);
					PointTable t = (PointTable)table.get(code);
					// Adds the triangle normal to every bucketed point within 0.001, so split
					// vertices at one position share a summed normal; the array passed in must
					// start zeroed.
					for(int k=0;k<t.pnum;k++){
						if(isSamePos(x, y, z, t.p[k*3], t.p[k*3+1], t.p[k*3+2])){
							// 法線を合成
							int u = t.pi[k] * 3;
							a[u]+=v.x;
							a[u+1]+=v.y;
							a[u+2]+=v.z;
						}
					}
				}
			}
			//整理
			for(int i=0;i<num*3;i+=3){
				float len = (float)Math.sqrt(a[i] * a[i] + a[i+1] * a[i+1] + a[i+2] * a[i+2]);
				// Near-zero sums are left as they are instead of being divided.
				if(len > 0.00001f) {
					a[i] /= len;
					a[i+1] /= len;
					a[i+2] /= len;
				}
			}
			return a;
		}
		
		// 点の位置が同じと判断される範囲以内の時に同じとみなす
		public int pointHashCode(float x, float y, float z){
			// Truncates each coordinate to hundredths and mixes them by shift and xor; only equal
			// codes share a bucket.
			return ((int)(x * 100.0f) << 21) ^ ((int)(y * 100.0f) << 11) ^ ((int)(z * 100.0f));
		}
		private boolean isSamePos(float x0, float y0, float z0, float x1, float y1, float z1){
			if(Math.abs(x0 - x1) < 0.001f && Math.abs(y0 - y1) < 0.001f && Math.abs(z0 - z1) < 0.001f){
				return true;
			}
			return false;
		}
		static class PointTable{
			int pnum;
			int pi[] = new int[20];
			float p[] = new float[20*3];
			Vector3D n = new Vector3D();
			
			void addPoint(int index, float x, float y, float z){
				// A bucket keeps at most 20 points; further points are dropped.
				if(pnum>=20) return;
				pi[pnum] = index;
				p[pnum*3] = x;
				p[pnum*3+1] = y;
				p[pnum*3+2] = z;
				pnum ++;
			}
		}
		
		private void writeFloat(float f, ObjectOutput out)throws IOException{
			// Keeps the low 24 bits of f*1024, high byte first, so the range is about ±8192.
			int n = (int)(f * 1024);
			out.writeByte(n>>>16);
			out.writeByte(n>>>8);
			out.writeByte(n);
		}
		private float readFloat(ObjectInput in)throws IOException{
			// The three bytes go into the top 24 bits, and the arithmetic shift sign-extends:
			// bytes FF FC 00 give -1024, which is -1.0.
			int n = ((in.readByte()&255)<<24) 
				| ((in.readByte()&255)<<16)
				| ((in.readByte()&255)<<8); 
				n = n>>8;
			return n / 1024.0f;
		}
		
		public void writeExternal(java.io.ObjectOutput out) throws IOException{
			// Writes the point count, then all coordinates and UVs at three bytes each; normals
			// and edge points are not written.
			out.writeShort(pts.length/3);
			for(int i=0;i<pts.length;i++){
				writeFloat(pts[i], out);
			}
			for(int i=0;i<uv.length;i++){
				writeFloat(uv[i], out);
			}
		}
		
		public void readExternal(java.io.ObjectInput in) throws IOException, ClassNotFoundException{
			int size = in.readShort();
			pts = new float[size*3];
			uv = new float[size*2];
			for(int i=0;i<pts.length;i++){
				pts[i] = readFloat(in);
			}
			for(int i=0;i<uv.length;i++){
				uv[i] = readFloat(in);
			}
		}
	}
	
	/**
	 * Inner class so it can read the owning mesh's pointnum.
	 */
	public class Face extends raldelin.data.ModelFace{
		/// smooth normalを算出
		public int getNormals(float x, float y, float z, float [] pts, Vector3D v){
			// Sums the normalized normals of this face's triangles that have a corner exactly at
			// (x,y,z) and returns how many it counted. The bitset has one bit per point index; a
			// triangle is counted only through a corner index not yet marked. If nothing matched,
			// v is left unchanged, and the sum is not normalized.
			int num = 0;
			int [] flag = new int[(MorphData.this.pointnum*3+31)/32];
			float nx, ny, nz;
			nx = ny = nz = 0.0f;
			for(int i=0;i<this.num;i++){
				if(isSamePos(x, y, z, idx[i*3], pts) && flagCheck(flag, idx[i*3])){
					getNormal(i, pts, v).normalize();
					nx += v.x;
					ny += v.y;
					nz += v.z;
					num ++;
				}else if(isSamePos(x, y, z, idx[i*3+1], pts) && flagCheck(flag, idx[i*3+1])){
					getNormal(i, pts, v).normalize();
					nx += v.x;
					ny += v.y;
					nz += v.z;
					num++;
				}else if(isSamePos(x, y, z, idx[i*3+2], pts) && flagCheck(flag, idx[i*3+2])){
					getNormal(i, pts, v).normalize();
					nx += v.x;
					ny += v.y;
					nz += v.z;
					num++;
				}
			}
			if(num>0){
				v.x = nx;
				v.y = ny;
				v.z = nz;
			}
			return num;
		}
		
		//-- 法線を取り出す
		public Vector3D getNormal(float [] pts, int idx, Vector3D out){
			// Gives the negated cross product of AB and BC: a=(0,0,0), b=(1,0,0), c=(1,1,0) gives
			// (0,0,-1).
			idx *=3;
			float ax, ay, az, bx, by, bz, cx, cy, cz;
			int ip = this.idx[idx]*3;
			ax = pts[ip+0];
			ay = pts[ip+1];
			az = pts[ip+2];
			ip = this.idx[idx+1]*3;
			bx = pts[ip+0];
			by = pts[ip+1];
			bz = pts[ip+2];
			ip = this.idx[idx+2]*3;
			cx = pts[ip+0];
			cy = pts[ip+1];
			cz = pts[ip+2];
			// この面の法線
			out.x = -(by - ay) * (cz - bz) + (bz - az) * (cy - by);
			out.y = -(bz - az) * (cx - bx) + (bx - ax) * (cz - bz);
			out.z = -(bx - ax) * (cy - by) + (by - ay) * (cx - bx);
			return out;
		}
		
		public Face(){
			super();
		}
		
		public Face(ModelFace f){
			super();
			num = f.num;
			// The index array is cloned so this face never shares it with the source face.
			idx = f.idx.clone();
			texture = f.texture;
			smooth = f.smooth;
			doubleside = f.doubleside;
			R = f.R;
			G = f.G;
			B = f.B;
			A = f.A;
			diff = f.diff;
			diffr = f.diffr;
			diffg = f.diffg;
			diffb = f.diffb;
			lumi = f.lumi;
			lumir = f.lumir;
			lumig = f.lumig;
			lumib = f.lumib;
			spec = f.spec;
			specr = f.specr;
			specg = f.specg;
			specb = f.specb;
			glos = f.glos;
		}
		
		private final boolean isSamePos(float x, float y, float z, int idx, float [] pts){
			// Exact float comparison, unlike the 0.001 tolerance used in Model.
			if(x!=pts[idx*3] || y!=pts[idx*3+1] || z!=pts[idx*3+2]){
				return false;
			}
			return true;
		}
		private final boolean flagCheck(int [] f, int i){
			// Test-and-set on one bit: index 37 uses word 1, bit 5; returns false if it was
			// already set.
			int b = 1 << (i & 31);
			i = i >> 5; //(1/32)
			if((f[i] & b)!=0) return false;
			f[i] |= b;
			return true;
		}

		public Vector3D getNormal(int idx, float[] pts, Vector3D v){
			idx *=3;
			float ax, ay, az, bx, by, bz, cx, cy, cz;
			int ip = this.idx[idx]*3;
			ax = pts[ip+0];
			ay = pts[ip+1];
			az = pts[ip+2];
			ip = this.idx[idx+1]*3;
			bx = pts[ip+0];
			by = pts[ip+1];
			bz = pts[ip+2];
			ip = this.idx[idx+2]*3;
			cx = pts[ip+0];
			cy = pts[ip+1];
			cz = pts[ip+2];
			// Computes AB cross BC and returns it through v.scale(-1).
			v.x = (by - ay) * (cz - bz) - (bz - az) * (cy - by);
			v.y = (bz - az) * (cx - bx) - (bx - ax) * (cz - bz);
			v.z = (bx - ax) * (cy - by) - (by - ay) * (cx - bx);
			return v.scale(-1);
		}
	}

}
