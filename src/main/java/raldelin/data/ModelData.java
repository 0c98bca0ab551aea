/*
 * ModelData holds a triangle mesh: points with position, UV, normal, color and packed skin
 * weights, faces that index into the points, weight-map names, and skeleton bones (Skelgon) that
 * name two points each. readExternal and writeExternal share one compact binary layout, and
 * readExternal trims each point to at most four weights. Renderers pull GLArray buffers and float
 * arrays that are built lazily from pts on first request and kept in cache fields until
 * mergeModelData or releaseGLArrays drops them. The Resource set through contentUpdate is used to
 * resolve face texture names. Face is an inner class, so its normal code reads the enclosing
 * model's pts.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.PrintStream;

import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.GLArray;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;
import raldelin.util.Inttable;

/**
 * モデルデータ
 * 
 */
public class ModelData implements Externalizable,ResourceContent ,Cloneable {
	public static final int serialVersionUID = 1;//バージョン情報

	/**
	 * Slot 0 is r's own content, and slot k looks up a sibling named base+"_lv"+k+suffix, where
	 * the suffix starts at the last '@'. For example, "body@x" with lodnum 3 looks up "body_lv1@x"
	 * and "body_lv2@x". Missing siblings and non-ModelData content leave their slot null.
	 */
	public static ModelData[] getLODModels(Resource r,int lodnum){
		ModelData md[]=new ModelData[lodnum];
		md[0]=(ModelData)r.getContent();
		String name=r.getName();
		String exp="";
		int ati=name.lastIndexOf('@');
		// ati>0 keeps a name that starts with '@' whole, so no suffix is split off in that case.
		if(ati>0){exp=name.substring(ati);name=name.substring(0,ati);}
		for(int k=1;k<lodnum;k++){
			Resource lodr=r.getResource(name+"_lv"+k+exp);
			if(lodr!=null){
				Object o=lodr.getContent();
				if(o instanceof ModelData){
					md[k]=(ModelData) o;	
				}
			}
		}
		return md;
	}
	
	//--- フラグ
	public int rendertype;
	
	//頂点
	public int pointnum;
	/**
	 * The array can be longer than pointnum after ensurePointCapacity. Only the first pointnum
	 * entries are valid, and trimToSize shrinks it back.
	 */
	public Point[] pts=new Point[0];
	
	//面
	public int facenum;
	public Face[] face=new Face[0];
	//ウェイトマップ
	public int wmapnum;
	/**
	 * The position in this array is the channel number stored in the upper 8 bits of each Point
	 * weight short.
	 */
	public String[] wmap;
	//スケルトン
	public int skelnum;
	/**
	 * Each bone's parent is an index into this same array, or negative for a root bone.
	 */
	public Skelgon[] skelgon;
	//リファレンス
	transient Resource ref;
	
	//--- キャッシュ
	transient GLArray ptarray;
	transient GLArray uvarray;
	transient GLArray nmarray;
	transient GLArray carray;
	transient GLArray warray;
	transient GLArray sptarray;
	float[] nml;
	
	/**
	 * Sums each face's num, which the rest of the class treats as a triangle count: idx holds
	 * num*3 point indices.
	 */
	public int numAllMeshes(){
		int c=0;
		for(int k=0;k<facenum;k++)c+=face[k].num;
		return c;
	}
	
	/**
	 * Appends md's points, faces and bones to this model and returns this. Points are copied with
	 * Point(Point), and new Face objects are filled from md's faces. Weight channels are remapped
	 * by map name, face indices are shifted by the old point count, and bone parents are shifted
	 * by the old bone count.
	 */
	public ModelData mergeModelData(ModelData md){
		//重み変換
		int[] wtab=new int[md.wmapnum];
		for(int k=0;k<md.wmapnum;k++){
			wtab[k]=getWeightIDOrCreate(md.wmap[k]);
		}
		//pts
		ensurePointCapacity(pointnum+md.pointnum);
		int oldnum=pointnum;
		for(int k=0;k<md.pointnum;k++){
			Point p=new Point(md.pts[k]);
			if(p.w!=null){
				for(int i=0;i<p.w.length;i++){
					// The channel byte is swapped through wtab while the weight byte is kept. For
					// example, 0x0232 (channel 2, weight 50) with wtab[2]=5 becomes 0x0532.
					p.w[i]=(short) ((wtab[p.w[i]>>>8]<<8)|(p.w[i]&0xff));
				}
			}
			pts[pointnum+k]=p;
		}
		pointnum+=md.pointnum;
		//surface
		ensureSurfaceCapacity(facenum+md.facenum);
		for(int k=0;k<md.facenum;k++){
			Face f=new Face();
			f.set(md.face[k]);
			// The old point count is added, so md's point 3 becomes point 103 when this model held
			// 100 points.
			for(int j=0;j<f.num*3;j++)f.idx[j]+=oldnum;
			f.setup();
			face[facenum+k]=f;
		}
		facenum+=md.facenum;
		//skel
		Skelgon[] oldskl=skelgon;
		skelgon=new Skelgon[skelnum+md.skelnum];
		if(oldskl!=null)System.arraycopy(oldskl,0,skelgon,0,skelnum);
		if(md.skelgon!=null){
			for(int k=0;k<md.skelnum;k++){
				Skelgon src=md.skelgon[k],dst=new Skelgon();
				dst.name=src.name;dst.wmapname=src.wmapname;
				dst.ux=src.ux;dst.uy=src.uy;dst.uz=src.uz;
				// Negative (root) parents are kept as they are. Other parents move by the old bone
				// count so they still point at the copied parent.
				dst.parent=src.parent>=0?src.parent+skelnum:src.parent;
				dst.i1=(short)(src.i1+oldnum);dst.i2=(short)(src.i2+oldnum);
				skelgon[skelnum+k]=dst;
			}
		}
		skelnum+=md.skelnum;

		//キャッシュリセット
		ptarray=null;uvarray=null;nmarray=null;carray=null;warray=null;sptarray=null;
		nml=null;sil=null;
		return this;
	}
	
	/**
	 * Event 1 stores the owning resource. It then reports only the first point found carrying more
	 * than four weights.
	 */
	public void contentUpdate(int event, Resource r) {
		switch(event){
		case 1://セットされた
			ref=r;
			//確認
			for(int k=0;k<pointnum;k++){
				short[] w=pts[k].w;
				if(w!=null&&w.length>4){
					System.out.println("too many weights : "+w.length+" ref:"+ref.getPath());
					break;
				}
			}
			break;
		}
	}
	public Resource getResource(){
		return ref;
	}
	/**
	 * @param c 点の数
	 */
	public void ensurePointCapacity(int c){
		// The array grows to exactly c with no spare room. Existing entries are copied and the new
		// slots are null.
		if(c>pts.length){
			Point[] old=pts;
			pts=new Point[c];
			System.arraycopy(old,0,pts,0,old.length);
		}
	}
	/**
	 * @param c 面の数
	 */
	public void ensureSurfaceCapacity(int c){
		if(c>face.length){
			Face[] old=face;
			face=new Face[c];
			System.arraycopy(old,0,face,0,old.length);
		}
	}
	
	public void trimToSize(){
		if(pointnum<pts.length){
			Point[] old=pts;
			pts=new Point[pointnum];
			System.arraycopy(old, 0, pts, 0, pointnum);
		}
		if(facenum<face.length){
			Face[] old=face;
			face=new Face[facenum];
			System.arraycopy(old, 0, face, 0, facenum);
		}
	}
	/**
	 * テクスチャ配列を取得
	 * @return テクスチャの配列
	 */
	public Texture[] getTextures(){
		// The result has one slot per face. A slot is null when ref is unset, the face has no
		// texture name, or Texture.fromResource returns null. Found textures are wrapped in a
		// GCTexture.
		Texture[] t=new Texture[facenum];
		if(ref!=null){
			for(int k=0;k<facenum;k++){
				if(face[k].texture!=null){
					Resource r=ref.getResource(face[k].texture);
					Texture te=Texture.fromResource(r);
					if(te!=null)t[k]=new GCTexture(te);
				}
			}
			return t;
		}
		return t;
	}
	/**
	 * 行列をかけて加工します
	 * @param m
	 */
	public void transform(Matrix m){
		// Only positions change, because Point.transform leaves normals alone. GL arrays, normals
		// and silhouette data cached before this call are not rebuilt here.
		for(int k=0;k<pointnum;k++){
			pts[k].transform(m);
		}
	}
	public Resource getTextureRes(int i){
		return ref.getResource(face[i].texture);
	}
	/**
	 * First builds each bone's absolute matrix from its two points and up vector. Then, for bones
	 * with a parent, it replaces m[k] with the inverse of the parent's absolute matrix combined
	 * with the bone's matrix. The separate abs copies mean a parent already turned local does not
	 * affect its children, so bone order does not matter.
	 */
	public Matrix[] getSkelgonMatrices(){
		Matrix[] m=new Matrix[skelnum];
		Matrix tmp=new Matrix();
		Matrix[] abs=new Matrix[skelnum];
		for(int k=0;k<skelnum;k++){
			m[k]=skelgon[k].toMatrix(this,new Matrix());
			abs[k]=new Matrix().set(m[k]);
		}
		for(int k=0;k<skelnum;k++){
			Skelgon s=skelgon[k];
			if(s.parent>=0){
				tmp.set(abs[s.parent]).invertUnit().mult34(m[k],m[k]);
			}
		}
		return m;
	}
	/**
	 * The silhouette buffer and the nml and sil float caches are left in place.
	 */
	public void releaseGLArrays(){
		ptarray=null;uvarray=null;nmarray=null;carray=null;warray=null;
	}
	public GLArray getPointArray(){
		// One makeNativeArray call builds the point, UV, color and weight buffers together, so a
		// null ptarray is the trigger for all four getters.
		if(ptarray==null)makeNativeArray();
		return ptarray;
	}
	public GLArray getUVArray(){
		if(uvarray==null)makeNativeArray();
		return uvarray;
	}
	public GLArray getNormalArray(){
		if(nmarray==null){
			float[] _n=getNormals(false);
			// Normals are computed without filling nml, but the resulting GLArray is cached.
			nmarray=new GLArray(32885,_n.length*4,_n);
		}
		return nmarray;
	}
	public GLArray getColorArray(){
		if(ptarray==null)makeNativeArray();
		// This stays null when point 0 has rgba 0, because makeNativeArray then skips colors.
		return carray;
	}
	public GLArray getWeightArray(){
		if(ptarray==null)makeNativeArray();
		return warray;
	}
	/**
	 * 点情報をGLArray用配列に変換して格納します
	 */
	void makeNativeArray(){
		// Positions pack 3 floats per point and UVs 2 floats per point, in point order, so a
		// vertex's index matches its index in pts.
		float[] _p=new float[pointnum*3];
		float[] _t=new float[pointnum*2];
		for(int k=0;k<pointnum;k++){
			Point p=pts[k];
			_p[k*3]=p.x;_p[k*3+1]=p.y;_p[k*3+2]=p.z;
			_t[k*2]=p.u;_t[k*2+1]=p.v;
		}
		ptarray=new GLArray(32884,_p.length*4,_p);
		uvarray=new GLArray(32888,_t.length*4,_t);
		// Whether colors exist is decided from point 0 alone. Bytes are written highest first, so
		// 0xFF8040C0 becomes FF, 80, 40, C0.
		if(pointnum>0&&pts[0].rgba!=0){
			byte[] _i=new byte[pointnum*4];
			for(int k=0;k<pointnum;k++){
				int c=pts[k].rgba;
				_i[k*4]=(byte) (c>>24);
				_i[k*4+1]=(byte) (c>>16);
				_i[k*4+2]=(byte) (c>>8);
				_i[k*4+3]=(byte) (c);
			}
			carray=new GLArray(32886,_i.length,_i);
		}
		// The presence of weights is decided from point 0 alone. Each point gets 4 floats, each
		// equal to channel + weight*0.01, so 0x0332 gives 3.5. A single weight fills the first two
		// slots with channel+0.5, and points with null w stay zero.
		if(pointnum>0&&pts[0].w!=null){
			float[] _w=new float[pointnum*4];
			for(int k=0;k<pointnum;k++){
				short[] w=pts[k].w;
				if(w!=null){
					switch(w.length){
					case 1:_w[k*4]=_w[k*4+1]=(w[0]>>>8&0xff)+0.5f;
					break;
					case 2:_w[k*4]=(w[0]>>>8)+(w[0]&0xff)*0.01f;
							_w[k*4+1]=(w[1]>>>8)+(w[1]&0xff)*0.01f;
					break;
					case 3:_w[k*4]=(w[0]>>>8&0xff)+(w[0]&0xff)*0.01f;
							_w[k*4+1]=(w[1]>>>8&0xff)+(w[1]&0xff)*0.01f;
							_w[k*4+2]=(w[2]>>>8&0xff)+(w[2]&0xff)*0.01f;
					break;
					case 4:case 5:
							_w[k*4]=(w[0]>>>8&0xff)+(w[0]&0xff)*0.01f;
							_w[k*4+1]=(w[1]>>>8&0xff)+(w[1]&0xff)*0.01f;
							_w[k*4+2]=(w[2]>>>8&0xff)+(w[2]&0xff)*0.01f;
							_w[k*4+3]=(w[3]>>>8&0xff)+(w[3]&0xff)*0.01f;
					break;
					}
				}
			}
			warray=new GLArray(32889,_w.length*4,_w);
		}
	}
	
	/**
	 * Stored normals are used when point 0 has a nonzero normal; otherwise normals are computed
	 * from the faces. For a flat face, each triangle's normalized face normal is written to its
	 * third corner. For a smooth face, each corner still at zero gets the sum of the normals of
	 * that face's triangles touching its position, then normalized.
	 */
	public float[] getNormals(boolean docache){
		if(nml!=null)return nml;
		float[] n=new float[pointnum*3];
		// The array is cached before it is filled, so later calls with docache return it.
		if(docache)nml=n;
		if(pointnum>0&&(pts[0].nx!=0.0f||pts[0].ny!=0.0f||pts[0].nz!=0.0)){
			for(int k=0;k<pointnum;k++){
				Point p=pts[k];
				n[k*3]=p.nx;n[k*3+1]=p.ny;n[k*3+2]=p.nz;
			}
		}
		else{
			Vector3D nv=new Vector3D();
			for(int k=0;k<facenum;k++){
				if(face[k].smooth==false){
					for(int i=0;i<face[k].num;i++){
						int idx=face[k].idx[i*3+2]*3;
						face[k].getNormal(i,nv).normalize();
						n[idx]=nv.x;n[idx+1]=nv.y;n[idx+2]=nv.z;
					}
				}
				else{
					Vector3D tmp=new Vector3D();
					Face f=face[k];
					for(int i=0;i<f.num*3;i++){
						int idx=f.idx[i]*3;
						// The zero test makes the first write win, so a point shared by several
						// triangles is computed once.
						if(n[idx]==0&&n[idx+1]==0&&n[idx+2]==0){
							f.getNormals(pts[f.idx[i]],nv.set(0,0,0),tmp);
							nv.normalize();
							n[idx]=nv.x;n[idx+1]=nv.y;n[idx+2]=nv.z;
						}
					}
				}
			}
		}
		return n;
	}

	/**
	 * The distance silhouette points are pushed along their averaged normal.
	 */
	public static final float edgesize=0.025f;
	float[] sil;
	/**
	 * 輪郭線用頂点配列
	 * @return
	 */
	public GLArray getSilhouetteArray(){return getSilhouetteArray(true);}
	/**
	 * With b false, an array of the same size (pointnum*3 floats) is allocated without data, and
	 * no offsets are computed.
	 */
	public GLArray getSilhouetteArray(boolean b){
		if(sptarray==null){
			if(b){
				float[] _p=getSilhouettePoints(true);
				sptarray=new GLArray(32884,_p.length*4,_p);
			}
			else{
				sptarray=new GLArray(32884,pointnum*3*4,null);
			}
		}
		return sptarray;
	}
	/**
	 * p first receives the averaged normals, then each entry is overwritten in place with position
	 * + normal*edgesize. For example, point (1,0,0) with normal (0,1,0) becomes (1,0.025,0).
	 */
	public float[] getSilhouettePoints(boolean cache){
		if(sil!=null)return sil;
		float[] p=new float[pointnum*3];
		if(cache)sil=p;
		getSilhouetteNormals2(p);
		//法線方向にずらす
		for(int k=0;k<pointnum;k++){
			int k3=k*3;
			p[k3]=pts[k].x+p[k3]*edgesize;
			p[k3+1]=pts[k].y+p[k3+1]*edgesize;
			p[k3+2]=pts[k].z+p[k3+2]*edgesize;
		}
		return p;
	}
	public void clearSilhouettePointsCache(){
		sil=null;
	}
	/**
	 * Buckets points by pointHashCode. Each triangle corner then adds its face normal to every
	 * bucket member within 0.001 of its position, so duplicated seam vertices end up with one
	 * shared normal. Vectors shorter than 0.00001 stay unnormalized.
	 */
	private float[] getSilhouetteNormals2(float[] n){
		Inttable t=new Inttable();
		for(int k=0;k<pointnum;k++){
			Point p=pts[k];
			int hash=p.pointHashCode();
			PointTable pt=(PointTable) t.get(hash);
			if(pt==null){
				pt=new PointTable();
				t.put(hash,pt);
			}
			pt.addPoint(k,p);
		}
		Vector3D nv=new Vector3D();
		for(int k=0;k<facenum;k++){
			Face f=face[k];
			for(int i=0;i<f.num*3;i++){
				// The face normal is recomputed at the first corner of each triangle and reused
				// for its other two corners.
				if(i%3==0)f.getNormal(i/3,nv).normalize();
				Point p=pts[f.idx[i]];
				PointTable pt=(PointTable)t.get(p.pointHashCode());
				// Only points in the same bucket are merged, and points whose coordinates truncate
				// to different hundredths land in different buckets.
				for(int j=0;j<pt.pnum;j++){
					if(p.isSamePos(pt.p[j])){
						int pi=pt.pi[j];
						n[pi*3]+=nv.x;n[pi*3+1]+=nv.y;n[pi*3+2]+=nv.z;
					}
				}
			}
		}
		for(int k=0;k<pointnum*3;k+=3){
			float len=(float) Math.sqrt(n[k]*n[k]+n[k+1]*n[k+1]+n[k+2]*n[k+2]);
			if(len>0.00001f){
				n[k]/=len;n[k+1]/=len;n[k+2]/=len;
			}
		}
		return n;
	}
	/**
	 * A bucket keeps at most 30 points, and addPoint ignores further ones.
	 */
	static class PointTable{
		int pnum;
		int[] pi=new int[30];
		Point[] p=new Point[30];
		Vector3D n=new Vector3D();
		void addPoint(int _pi,Point _p){
			if(pnum>=30)return;
			pi[pnum]=_pi;
			p[pnum++]=_p;
		}
	}
	/**
	 * A linear search by equals that returns -1 when the name is absent.
	 */
	public int getWeightID(String s){
		for(int k=0;k<wmapnum;k++){
			if(wmap[k].equals(s))return k;
		}
		return -1;
	}
	/**
	 * Grows wmap by exactly one slot per new name and returns the new channel number.
	 */
	public int getWeightIDOrCreate(String s){
		int i=getWeightID(s);
		if(i>=0)return i;
		String[] old=wmap;
		wmap=new String[wmapnum+1];
		if(old!=null)System.arraycopy(old,0,wmap,0,wmapnum);
		wmap[wmapnum++]=s;
		return wmapnum-1;
	}
	/**
	 * The plain average of the point positions. With no points the scale factor is 1/0.
	 */
	public Vector3D getCenter(Vector3D v){
		v.set(0,0,0);
		for(int k=0;k<pointnum;k++){
			v.add(pts[k].x,pts[k].y,pts[k].z);
		}
		return v.scale(1.0f/pointnum);
	}
	/**
	 * ModelData の矩形範囲
	 * @param r 格納先
	 * @return r そのもの
	 */
	public Rect3D getBounds(Rect3D r){
		// r receives the center and the half-extents per axis. For example, x from -2 to 4 gives
		// center 1 and half-size 3. The starting limits of ±10000 cap the reported range for
		// points beyond them.
		float minx=10000,maxx=-10000;
		float miny=10000,maxy=-10000;
		float minz=10000,maxz=-10000;
		if(pointnum<=0)return r.set(0,0,0,0,0,0);
		for(int k=0;k<pointnum;k++){
			minx=Math.min(minx,pts[k].x);maxx=Math.max(maxx,pts[k].x);
			miny=Math.min(miny,pts[k].y);maxy=Math.max(maxy,pts[k].y);
			minz=Math.min(minz,pts[k].z);maxz=Math.max(maxz,pts[k].z);
		}
		return r.set((maxx+minx)*0.5f,(maxy+miny)*0.5f,(maxz+minz)*0.5f,(maxx-minx)*0.5f,(maxy-miny)*0.5f,(maxz-minz)*0.5f);
	}
	/**
	 * ModelData の矩形範囲
	 * @param r 格納先
	 * @return r そのもの
	 */
	public Rect3D getBounds(Rect3D r,Matrix m){
		// Same as getBounds(Rect3D), but each point is first transformed by m into a scratch
		// vector, so pts are not modified.
		float minx=10000,maxx=-10000;
		float miny=10000,maxy=-10000;
		float minz=10000,maxz=-10000;
		if(pointnum<=0)return r.set(0,0,0,0,0,0);
		Vector3D v=new Vector3D();
		for(int k=0;k<pointnum;k++){
			v.set(pts[k].x,pts[k].y,pts[k].z).transform(m);
			minx=Math.min(minx,v.x);maxx=Math.max(maxx,v.x);
			miny=Math.min(miny,v.y);maxy=Math.max(maxy,v.y);
			minz=Math.min(minz,v.z);maxz=Math.max(maxz,v.z);
		}
		return r.set((maxx+minx)*0.5f,(maxy+miny)*0.5f,(maxz+minz)*0.5f,(maxx-minx)*0.5f,(maxy-miny)*0.5f,(maxz-minz)*0.5f);
	}
	/**
	 * The layout is as follows. A short holds pointnum in 15 bits, with the top bit marking a
	 * following flag byte (1 normals, 2 colors, 4 nonzero rendertype). Then come the points, a
	 * face-count byte and the faces. A byte holds the weight-map count in 7 bits plus 0x80 if
	 * bones follow, then the map names as objects, then a bone-count byte and the bones. Normal
	 * and color presence come from point 0.
	 */
	public void writeExternal(ObjectOutput out)throws IOException{
		boolean writenrm=(pointnum>0&&(pts[0].nx!=0.0f||pts[0].ny!=0.0f||pts[0].nz!=0.0f));//nml
		boolean writec=(pointnum>0&&pts[0].rgba!=0);//color
		int flag=(writenrm?1:0)|(writec?2:0)|(rendertype!=0?4:0);
		// The mask keeps only 15 bits of pointnum, because the top bit is the flag marker.
		out.writeShort((pointnum&0x7fff)|(flag!=0?0x8000:0));
		if(flag!=0)out.writeByte(flag);
		for(int k=0;k<pointnum;k++){
			pts[k].writeExternal(out,writenrm,writec);
		}
		out.writeByte((byte)facenum);
		for(int k=0;k<facenum;k++){
			face[k].writeExternal(out);
		}
		out.writeByte((byte)((wmapnum)|(skelnum>0?0x80:0)));
		for(int k=0;k<wmapnum;k++){
			out.writeObject(wmap[k]);
		}
		if(skelnum>0){
			out.writeByte(skelnum);
			for(int k=0;k<skelnum;k++)skelgon[k].writeExternal(out);
		}
	}
	
	public void readExternal(ObjectInput in)throws IOException,ClassNotFoundException{
		short s=in.readShort();
		pointnum=s&0x7fff;
		boolean readnrm=false,readc=false;//normal // color
		if((s&0x8000)!=0){//flag
			// The & 0xff makes the flag byte unsigned before its bits are tested.
			int flag=in.readByte()&0xff;
			readnrm=(flag&1)!=0;
			readc=(flag&2)!=0;
			// Only bit 4 touches rendertype. Without it the field keeps its current value.
			if((flag&4)!=0)rendertype=131119;
		}
		
		pts=new Point[pointnum];
		for(int k=0;k<pointnum;k++){
			pts[k]=new Point();
			pts[k].readExternal(this,in,readnrm,readc);
		}
		facenum=in.readByte();
		face=new Face[facenum];
		for(int k=0;k<facenum;k++){
			face[k]=new Face();
			face[k].readExternal(in);
		}
		// The & 0xff keeps bit 0x80 as the skeleton marker and not as a sign.
		int b=in.readByte()&0xff;
		wmapnum=b&0x7f;
		wmap=new String[wmapnum];
		for(int k=0;k<wmapnum;k++){
			wmap[k]=(String)in.readObject();
		}
		if((b&0x80)!=0){
			skelnum=in.readByte();
			skelgon=new Skelgon[skelnum];
			for(int k=0;k<skelnum;k++){
				skelgon[k]=new Skelgon();
				skelgon[k].readExternal(in);
			}
		}
		//重みの合計を確認
		for(int k=0;k<pointnum;k++){
			Point p=pts[k];
			if(p.w!=null){
				int w=0;
				for(int j=0;j<p.w.length;j++)w+=p.w[j]&0xff;
				if(w<90||w>110){
					System.out.println("w err "+k+" = "+w+" ["+p.x+" ,"+p.y+" ,"+p.z+"]");
					for(int j=0;j<p.w.length;j++){
						System.out.println("  "+j+" "+(p.w[j]&0xff)+" "+wmap[p.w[j]>>>8]);
					}
				}
			}
		}
	}
	
	public void print(PrintStream out){
		out.println("/*****************************************************");
		out.println(" *                    ModelData                      *");
		out.println(" *****************************************************/");
		out.println("Pointnum:"+pointnum);
		out.println("---Points---");
		for(int k=0;k<pointnum;k++){
		}
		out.println("------------");
		out.println("Facenum:"+facenum);
		for(int k=0;k<facenum;k++){
		}
		out.println("------------");
		
		out.println("WeightMapnum:"+wmapnum);
		for(int k=0;k<wmapnum;k++){
		}
	}
	//-----------------------------------------
	/*
	 * 上位16bit:head  下位16bit:pitch
	 */
	public static final int getHP(float vx,float vy,float vz){
		// Packs a direction into head (high 16 bits) and pitch (low 16 bits), in tenths of a
		// degree. For example, (1,0,0) gives head acos(0)*-1 = -π/2, i.e. -900, and pitch 0.
		// (0,-1,0) gives pitch asin(1), i.e. 900. vy is expected from a unit vector.
		if(vx==0.0f&&vy==0.0f&&vz==0.0f)return 0;
		double h=Math.acos(vz/Math.sqrt(vx*vx+vz*vz))*(vx<0.0f?1:-1);
		double p=Math.asin(-vy);
		return ((int)(((h*1800.0/Math.PI)))<<16)|(((int)((p*1800.0/Math.PI)))&0xffff);
	}
	
	
	//-----------POINT------------
	public static class Point{
		public float x,y,z;//座標
		public float u,v;//テクスチャマップ
		public short[] w;//スキニングweight チャンネル(8)重み値(8)で持ってます 0-100で保持
		public float nx,ny,nz;//法線
		public int rgba;//頂点カラーとか
		public Point(){}
		public Point(Point p){
			x=p.x;y=p.y;z=p.z;
			u=p.u;v=p.v;
			// The weights are cloned so mergeModelData can remap channels without touching the
			// source model.
			if(p.w!=null)w=(short[])p.w.clone();
			nx=p.nx;ny=p.ny;nz=p.nz;
			rgba=p.rgba;
		}
		public Point(Vector3D p,float _u,float _v){
			x=p.x;y=p.y;z=p.z;
			u=_u;v=_v;
		}
		/**
		 * For example, with w containing 0x0232, getWeight(2) returns 0.5.
		 */
		public float getWeight(int id){
			if(w==null)return 0.0f;
			int wnum=w.length;
			for(int k=0;k<wnum;k++){
				if(id==(w[k]>>>8))return (w[k]&0xff)*0.01f;
			}
			return 0.0f;
		}
		/**
		 * 自身を変換します
		 * @param m 変換行列
		 * @return this
		 */
		public Point transform(Matrix m){
			// e[12..14] are added as translation, so x, y, z act as a column vector against a
			// column-major array.
			float[] f=m.e;
			float x2=f[0]*x+f[4]*y+f[8]*z+f[12];
			float y2=f[1]*x+f[5]*y+f[9]*z+f[13];
			float z2=f[2]*x+f[6]*y+f[10]*z+f[14];
			//法線は変換しない
			x=x2;y=y2;z=z2;
			return this;
		}
		
		/**
		 * The field order here must match readExternal, and the two flags come from the owning
		 * model's header.
		 */
		public void writeExternal(ObjectOutput out,boolean writenrm,boolean writec)throws IOException{
			out.writeFloat(x);out.writeFloat(y);out.writeFloat(z);
			out.writeFloat(u);out.writeFloat(v);
			if(writenrm)out.writeInt(getHP(this.nx, this.ny, this.nz));
			if(writec)out.writeInt(rgba);//col
			out.writeByte(w!=null?w.length:0);
			if(w!=null){
				for(int k=0;k<w.length;k++)out.writeShort(w[k]);
			}
		}
		public void readExternal(ModelData md,ObjectInput in,boolean readnrm,boolean readc)throws IOException,ClassNotFoundException{
			x=in.readFloat();y=in.readFloat();z=in.readFloat();
			u=in.readFloat();v=in.readFloat();
			if(readnrm){
				int n=in.readInt();
				// This reverses getHP. For example, head -900 gives -π/2 and pitch 0 gives 0,
				// which yields nx=1, ny=0, nz=0.
				double head=((short)(n>>>16))/1800.0*Math.PI;
				double pitch=((short)(n&0xffff))/1800.0*Math.PI;
				nx=(float)(Math.sin(-head)*Math.cos(-pitch));
				ny=(float)(Math.sin(-pitch));
				nz=(float)(Math.cos(-pitch)*Math.cos(-head));
			}
			if(readc)rgba=in.readInt();//col
			int wnum=in.readByte();
			if(wnum>0){
				w=new short[wnum];
				for(int k=0;k<wnum;k++){
					w[k]=in.readShort();
				}
				//圧縮 上位4つだけつける
				if(wnum>4){
					for(int j=0;j<wnum-1;j++){
						for(int k=1;k<wnum-j;k++){
							if((w[k]&0xff)>(w[k-1]&0xff)){
								short tmp=w[k];
								w[k]=w[k-1];
								w[k-1]=tmp;
							}
						}
					}
					int sum=0;
					for(int k=4;k<wnum;k++){
						sum+=w[k]&0xff;
					}
					if(sum>=4){
						sum/=4;
						for(int k=0;k<4;k++){
							int w2=(w[k]&0xff)+sum;
							w[k]=(short) (w[k]&0xff00|(w2&0xff));
						}
					}
					short[] s=w;w=new short[4];
					System.arraycopy(s,0,w,0,4);
				}
			}
		}
		public Vector3D getPos(Vector3D v){
			return v.set(x,y,z);
		}
		public boolean isSamePos(Point p){
			if(p==this||(Math.abs(p.x-x)<0.001f&&Math.abs(p.y-y)<0.001f&&Math.abs(p.z-z)<0.001f))return true;
			return false;
		}
		/**
		 * Coordinates are truncated to hundredths before mixing, so (0.015,0,0) and (0.019,0,0)
		 * give the same code.
		 */
		public int pointHashCode(){
			return ((int)(x*100)<<21)^((int)(y*100)<<11)^((int)(z*100));
		}
	}	
	
	public class Face extends ModelFace{
		/**
		 * Adds to out the normalized normal of each triangle in this face that has a corner at p's
		 * position (within 0.001), and returns how many were added. The else-if chain counts a
		 * triangle only once.
		 */
		public int getNormals(Point p,Vector3D out,Vector3D tmp){
			int c=0;
			int f[]=new int[(pointnum*3+31)/32];
			boolean b=false;
			for(int k=0;k<num;k++){
				if(pts[idx[k*3]].isSamePos(p)&&flagCheck(f, idx[k*3])){
					out.add(b?tmp:getNormal(k,tmp).normalize());b=true;c++;
				}
				else if(pts[idx[k*3+1]].isSamePos(p)&&flagCheck(f, idx[k*3+1])){
					out.add(b?tmp:getNormal(k,tmp).normalize());b=true;c++;
				}
				else if(pts[idx[k*3+2]].isSamePos(p)&&flagCheck(f, idx[k*3+2])){
					out.add(b?tmp:getNormal(k,tmp).normalize());b=true;c++;
				}
				b=false;
			}
			return c;
		}
		private final boolean flagCheck(int[] f,int i){
			return true;
		}
		/**
		 * その面の法線を返す
		 * @param i 三角形番号
		 * @param out 受け取るVector3D
		 * @return out
		 */
		public Vector3D getNormal(int i,Vector3D out){
			// Returns (v2-v1)×(v1-v0) without normalizing, so its length is twice the triangle's
			// area. For example, (0,0,0),(1,0,0),(1,1,0) gives (0,0,-1).
			i*=3;
			Point vert0=pts[idx[i]],vert1=pts[idx[i+1]],vert2=pts[idx[i+2]];
			out.x=-(vert1.y-vert0.y)*(vert2.z-vert1.z)+(vert1.z-vert0.z)*(vert2.y-vert1.y);
			out.y=-(vert1.z-vert0.z)*(vert2.x-vert1.x)+(vert1.x-vert0.x)*(vert2.z-vert1.z);
			out.z=-(vert1.x-vert0.x)*(vert2.y-vert1.y)+(vert1.y-vert0.y)*(vert2.x-vert1.x);
			return out;
		}
	}
	//スケルトン
	public static class Skelgon{
		/**
		 * A bone runs from point i1 to point i2, and (ux,uy,uz) gives its reference orientation.
		 */
		public String name;
		public String wmapname;
		public int parent;//親 スケルトンNo.
		public short i1,i2;//頂点の番号1-2
		public float ux,uy,uz;//参照用法線（オイラー角作成用）
		//i1 -> i2 のベクトルと (ux,uy,uz) から行列を作る
		public Vector3D getVec(ModelData md,Vector3D v){
			// Also prints both endpoints to standard output.
			Point p1=md.pts[i1];
			Point p2=md.pts[i2];
			float vx=p2.x-p1.x;
			float vy=p2.y-p1.y;
			float vz=p2.z-p1.z;
			System.out.println(p1.x+" "+p1.y+" "+p1.z+" | "+p2.x+" "+p2.y+" "+p2.z);
			return v.set(vx,vy,vz);
		}
		public Matrix toMatrix(ModelData md,Matrix m){
			Point p1=md.pts[i1];
			Point p2=md.pts[i2];
			float vx=p2.x-p1.x;
			float vy=p2.y-p1.y;
			float vz=p2.z-p1.z;
			// Coincident endpoints make this 1/0.
			float len=(float)(1.0f/Math.sqrt(vx*vx+vy*vy+vz*vz));
			vx*=len;vy*=len;vz*=len;
			m.aimTo(ux,uy,uz,vx,vy,vz);
			// The translation is the bone's start point p1.
			m.e[12]=p1.x;m.e[13]=p1.y;m.e[14]=p1.z;
			return m;
		}
		/**
		 * parent is stored as one byte, so readExternal gets it back as a signed value from -128
		 * to 127.
		 */
		public void writeExternal(ObjectOutput out)throws IOException{
			out.writeUTF(name);
			out.writeUTF(wmapname);//ウェイトマップの名前
			out.writeByte(parent);
			out.writeShort(i1);
			out.writeShort(i2);
			out.writeFloat(ux);
			out.writeFloat(uy);
			out.writeFloat(uz);
		}
		public void readExternal(ObjectInput in)throws IOException{
			name=in.readUTF();
			wmapname=in.readUTF();
			parent=in.readByte();
			i1=in.readShort();
			i2=in.readShort();
			ux=in.readFloat();
			uy=in.readFloat();
			uz=in.readFloat();
		}
		
	}
	
	
}
