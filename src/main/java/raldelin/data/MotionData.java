/*
 * Holds a skeletal motion: a tree of parts, each with one keyframe per frame, plus the start tick
 * of each frame on a shared time axis. After set or readExternal fills the parts and times,
 * makeFrameTables builds per-tick lookup tables and makeSortedParts orders parts by tree depth.
 * The time-based queries depend on those tables. Matrices and rotations are built by recursing to
 * the root first, so each part composes its ancestors' transforms before its own. The binary
 * format packs poses into fixed-point shorts, and a Resource bound through contentUpdate supplies
 * per-part content for getModels and getBounds.
 */
package raldelin.data;

import java.io.Externalizable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashMap;

import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.gfx.KGLModel;
import raldelin.gfx.StaticModel;
import raldelin.io.RaldelinExternalizer;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;

public class MotionData implements Externalizable, ResourceContent{
	public static final int serialVersionUID=0x01;

	// parts
	public	int				partsnum;
	public	Parts[]			parts;
	/**
	 * The same Parts objects as parts, in ascending depth; rebuilt by makeSortedParts.
	 */
	public	transient		Parts[]	sortedparts;


	// frames
	public	short				framenum;
	/**
	 * Start tick of each frame, expected ascending and non-negative; the last entry is the final
	 * tick covered by frameidx.
	 */
	public	short[]				frametime;
	/**
	 * Reciprocal of each frame's length in ticks, so ticks elapsed times this value gives a 0..1
	 * weight; the last frame holds 1.
	 */
	public	transient			float[] frameiw;
	/**
	 * For each whole tick 0..lasttime, the frame whose span contains it.
	 */
	public	transient			short[] frameidx;
	/**
	 * Start tick of the last frame, or -1 when there are no frames.
	 */
	public	transient			short lasttime;

	// events
	public	int				eventnum;

	// content
	transient Resource ref;

	/**
	 * Deep-copies parts and keyframes and clones frametime, then rebuilds the transient tables, so
	 * the copy shares no arrays with src.
	 */
	public MotionData set(MotionData src){
		this.partsnum = src.partsnum;
		this.parts = new Parts[partsnum];
		for(int i=0;i<partsnum;i++){
			parts[i] = new Parts();
			parts[i].set(src.parts[i]);
		}
		this.framenum = src.framenum;
		this.frametime = src.frametime.clone();
		this.eventnum = src.eventnum;
		makeFrameTables();
		makeSortedParts();
		return this;
	}

	/*
		Resourceからの影響を受ける
	 */
	public void contentUpdate(int event,Resource r){
    // Only event 1 is handled: it binds the Resource that getModels and getBounds search by part
    // name; other codes are ignored.
    switch(event){
      case 1: ref = r;
        break;
    }
	}

	public Resource getResource(){
		return ref;
	}

	/**
		フレームに対する時間のテーブル
		フレームのフレーム前後のウェイトはフレーム内で線形
	 */
	public void getFrameIndex(float time,Animation anim){
		// Time is truncated to a tick for lookup. Example with frametime {0,10,30}: time 15 gives
		// frameidx[15]=1 and weight (15-10)*(1/20)=0.25; times past lasttime clamp to the last
		// frame with weight 0. Positive times need at least one frame.
		if(time<=0){
			anim.frame=0;
			anim.weight=0;
		}else if(time>lasttime){
			anim.frame = frameidx[lasttime];
			anim.weight = 0;
		}else{
			final int f=frameidx[(int)time];
			anim.frame = f;
			anim.weight = (time-frametime[f])*frameiw[f];
		}
	}
	/**
	 * Same lookup as getFrameIndex, with the weight folded into a fractional frame; the example
	 * time 15 gives 1.25.
	 */
	public float getFrameIndexf(float time){
		if(time<=0){
			return 0;
		}else if(time>lasttime){
			 return frameidx[lasttime];
		}else{
			final int f=frameidx[(int)time];
			return f + (time-frametime[f])*frameiw[f];
		}
	}


	/**
	 * Each frame fills frameidx from its start tick up to the next start. Example: frametime
	 * {0,10,30} gives lasttime 30, ticks 0-9 map to 0, ticks 10-29 to 1, tick 30 to 2, and frameiw
	 * {0.1,0.05,1}.
	 */
	public void makeFrameTables(){
		int i,j;
		// 最終フレームまでのテーブルを構築
		lasttime = framenum>0 ? frametime[framenum-1] : -1;
		frameidx = new short[lasttime+1];
		frameiw = new float[framenum];
		for(i=0;i<framenum-1;i++){
			frameiw[i] = (1/(float)(frametime[i+1]-frametime[i]));
			for(j=frametime[i];j<frametime[i+1];j++){
				frameidx[j]=(short)i;
			}
		}
		// With no frames lasttime is -1, frameidx is empty and this step is skipped.
		if(lasttime>=0){
			frameiw[framenum-1]=(1);
			frameidx[lasttime]=(short)(framenum-1);
		}
	}


	// parts並び替え
	void makeSortedParts(){
		// ﾊﾟｰﾂを深さ順に並び替え
		sortedparts = new Parts[partsnum];
		// Walks each part's parent chain, adding one to depth per level and composing each
		// ancestor's frame-0 rotation into baserot; depth must be 0 on entry and every chain must
		// end at a root.
		for(int i=0;i<partsnum;i++){
			int id=parts[i].parentid;
			final Quaternion q=parts[i].baserot;

			while(id>=0){
				KeyFrame f=parts[id].frame[0];
				Quaternion.synthesize(
					q.w,q.x,q.y,q.z,
					f.rw,f.rx,f.ry,f.rz,q);
				parts[i].depth++;
				id = parts[id].parentid;
			}
			sortedparts[i] = parts[i];
		}
		// Sorts by Parts.compareTo, so parents come before children; object sorting in Arrays is
		// stable, so parts of equal depth keep their array order.
		java.util.Arrays.sort(sortedparts,0,partsnum);
	}


	/**
	 * One slot per part, found by name in ref; a slot stays null when the content is not a
	 * StaticModel.
	 */
	public StaticModel[] getModels(){
		StaticModel[] models=new StaticModel[partsnum];

		for(int i=0;i<partsnum;i++){
			Resource r = ref.getResource(parts[i].name);
			Object o = KGLModel.fromResource(r);
			if(o instanceof StaticModel){
				models[i]=(StaticModel)o;
			}
		}

		return models;
	}


	/**
	 * Bounds at frame 0 under the identity transform.
	 */
	public Rect3D getBounds(Rect3D r){
		return getBounds(r,Matrix.E);
	}

	public Rect3D getBounds(Rect3D r,Matrix mat){
		Rect3D tmp=new Rect3D();
		final Matrix m=new Matrix(mat);
		ModelData md;

		// Starts from a negative-size box; the check at the end turns an untouched box into an
		// all-zero one.
		r.set(0,0,0,-10000,-10000,-10000);

		for(int i=0;i<partsnum;i++){
			// A part whose lookup or cast throws is skipped by the empty catch and adds nothing.
			try{
				final Resource rs = ref.getResource(parts[i].name);
				md = (r!=null) ? (ModelData)rs.getContent() : null;
				if(md!=null){
					// getMatrix2 composes onto m without resetting it, so mat acts as the base
					// transform; m is restored to mat afterwards because the call changes it in
					// place.
					final Matrix mm=getMatrix2(i,0,m);
					md.getBounds(tmp,mm);
					r.expand(tmp);
					m.set(mat);
				}
			}catch(Exception e){

			}

		}

		if(r.r<0 | r.s<0 | r.t<0){
			r.set(0,0,0,0,0,0);
		}

		return r;
	}


	/**
		名前からParts番号を検索
	 */
	public int findPartsIndex(Parts p){
		// Matches by exact name only and returns the first hit; a null or empty name, or no hit,
		// gives -1.
		if(p.name==null || p.name.length()==0)return -1;

		for(int i=0;i<partsnum;i++){
			if(p.name.equals(parts[i].name)){
				return i;
			}
		}
		return -1;
	}

	public void writeExternal(ObjectOutput out) throws IOException{
		// partsデータ
		out.writeByte((byte)partsnum);
		for(int i=0;i<partsnum;i++){
			parts[i].writeExternal(out);
		}
		// フレーム数
		out.writeShort(
			(short)(
			(framenum) |
			(eventnum>0?0x8000:0)
			)
		);

		// startframe データ
		for(int i=0;i<framenum;i++){
			// Raw ticks, so each start time must fit in a short.
			out.writeShort((short)frametime[i]);
		}

		// event マーカー
		if(eventnum>0){
			// The 0x8000 bit of the frame-count short above tells the reader this byte follows, so
			// framenum must stay below 0x8000; the reader masks with 0xff, so 0-255 round-trip.
			out.writeByte((byte)(eventnum));
		}

	}

	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
		// Must read fields in exactly the order writeExternal wrote them; the transient tables are
		// rebuilt at the end.
		partsnum = in.readByte();
		parts = new Parts[partsnum];
		for(int i=0;i<partsnum;i++){
			parts[i] = new Parts();
			parts[i].readExternal(in);
		}

		// フレームデータ
		final int fr=(in.readShort() & 0xffff);
		framenum = (short)((fr) & 0x7fff);
		frametime = new short[framenum];
		for(int i=0;i<framenum;i++){
			frametime[i] =in.readShort();
		}

		// イベント数
		if((fr & 0x8000)!=0){
			eventnum = (in.readByte() & 0xff);
		}

		makeFrameTables();
		makeSortedParts();
	}




	/**
		マトリックス作成
	 */
	public Matrix getMatrix(int pid,int f,Matrix m){
		if(framenum<=0){
			return m.init();
		}

		f=Math.max(f,0);
		f=Math.min(f,framenum-1);

		return _getMatrix(pid,f,m.init());
	}

	/**
		マトリックス作成
	 */
	private Matrix getMatrix2(int pid,int f,Matrix m){
		// Same clamping as getMatrix, but keeps m's current contents as the base transform.
		if(framenum<=0){
			return m.init();
		}

		f=Math.max(f,0);
		f=Math.min(f,framenum-1);

		return _getMatrix(pid,f,m);
	}
	/**
	 * Each level applies translate, rotate, scale, then the pivot offset; every part in the chain
	 * needs a keyframe at index f.
	 */
	private final Matrix _getMatrix(int pid,int f,Matrix m){
		Parts p=parts[pid];
		if(p.parentid != -1){
			_getMatrix(p.parentid,f,m);
		}
		KeyFrame fr = p.frame[f];
		m.translate(fr.x,fr.y,fr.z);
		Quaternion.rotate(fr.rw,fr.rx,fr.ry,fr.rz,m,m);
		m.scale(fr.sx,fr.sy,fr.sz);
		m.translate(p.pivot);
		return m;
	}



	/**
		マトリックス補完作成
	 */
	public Matrix getMatrixAt(int pid,float t,Matrix m){
		if(framenum<=0){
			return m.init();
		}

		if(t<=0){
			return getMatrix(pid,0,m);
		}else if(t>=lasttime){
			return getMatrix(pid,frameidx[lasttime],m);
		}

		int f = frameidx[(int)t];
		float w = (t - frametime[f])*frameiw[f];
		// Because t is below lasttime, f is at most framenum-2, so frame f+1 exists when strictly
		// increasing times are used.
		return _getMatrixAt(pid,f,w,m.init());
	}

	private final Matrix _getMatrixAt(int pid,int t,float w,Matrix m){
		Parts p=parts[pid];
		if(p.parentid != -1){
			_getMatrixAt(p.parentid,t,w,m);
		}
		final KeyFrame f1 = p.frame[t];
		final KeyFrame f2 = p.frame[t+1];
		KeyFrame fr;
		// A new KeyFrame is allocated for each part on every call.
		fr = f1.interpolate(f2,w,new KeyFrame());

		m.translate(fr.x,fr.y,fr.z);
		Quaternion.rotate(fr.rw,fr.rx,fr.ry,fr.rz,m,m);
		m.scale(fr.sx,fr.sy,fr.sz);
		m.translate(p.pivot);

		return m;
	}


	/**
	 * Composes only rotations, root to part, from the identity quaternion (1,0,0,0) at the clamped
	 * frame; translation and scale are ignored.
	 */
	public Quaternion getRotation(int pid,int f,Quaternion q){
		if(framenum<=0){
			return q.set(1,0,0,0);
		}

		f=Math.max(f,0);
		f=Math.min(f,framenum-1);
		return _getRotation(pid,f,q.set(1,0,0,0));
	}

	private final Quaternion _getRotation(int pid,int f,Quaternion q){
		Parts p=parts[pid];
		if(p.parentid != -1){
			_getRotation(p.parentid,f,q);
		}
		final KeyFrame fr = p.frame[f];
		Quaternion.synthesize(q.w,q.x,q.y,q.z,fr.rw,fr.rx,fr.ry,fr.rz,q);
		return q;
	}


	/**
	 * Returns the first part whose name equals s exactly, or null.
	 */
	public Parts getParts(String s){
		if(s==null)return null;
		for(int i=0;i<partsnum;i++){
			// 大文字小文字は区別する
			if(s.equals(parts[i].name))return parts[i];
		}
		return null;
	}


	/**
	 * ボーン情報
	 */
	public static class Parts implements Comparable{
		public int id;
		/**
		 * -1 marks a root part.
		 */
		public int parentid = -1;
		public String name;
		/**
		 * Offset applied after the part's own translate, rotate and scale.
		 */
		public final Vector3D pivot=new Vector3D();
		public KeyFrame	frame[];
		public transient int depth;		// デプス値
		/**
		 * Ancestors' frame-0 rotations composed by makeSortedParts.
		 */
		public final transient Quaternion baserot=new Quaternion();
		public boolean zeropivot=false;
		public HashMap param;

		/**
		 * Keyframes are deep-copied and param goes into a new map whose values are shared; baserot
		 * is reset and depth is not copied.
		 */
		public void set(Parts p){
			this.id = p.id;
			this.parentid = p.parentid;
			this.name = p.name;
			this.pivot.set(p.pivot);
			this.frame = new KeyFrame[p.frame.length];
			for(int i=0;i<p.frame.length;i++){
				frame[i] = new KeyFrame();
				frame[i].set(p.frame[i]);
			}
			this.baserot.set(new Quaternion());
			this.zeropivot = p.zeropivot;
			this.param = (p.param==null) ? null : new HashMap(p.param);
		}

		// ツリー再帰での深さ
		public int getDepth(){
			return depth;
		}

		/*
			位置の補完
		 */
		public final void getPosition(int fr,float w,Vector3D v,Vector3D s,Quaternion q){
			// A frame at or past the last returns that keyframe unchanged. Otherwise each channel
			// interpolates toward the next frame only when compare flagged it as changed; rotation
			// uses the cached angle and reciprocal sine.
			if(fr>=(frame.length-1)){
				final KeyFrame f = frame[frame.length-1];
				v.set(f.x,f.y,f.z);
				s.set(f.sx,f.sy,f.sz);
				q.set(f.rw,f.rx,f.ry,f.rz);
				return;
			}

			final KeyFrame f1 = frame[fr];
			final KeyFrame f2 = frame[fr+1];

			// 位置
			if(f1.pc){
				Vector3D.interpolate(
					f1.x,f1.y,f1.z,f2.x,f2.y,f2.z,w,v);
			}else{
				v.set(f1.x,f1.y,f1.z);
			}

			// スケール
			if(f1.sc){
				Vector3D.interpolate(
					f1.sx,f1.sy,f1.sz,f2.sx,f2.sy,f2.sz,w,s);
			}else{
				s.set(f1.sx,f1.sy,f1.sz);
			}

			// 回転
			if(f1.rc){
				Quaternion.slerp(
					f1.rw,f1.rx,f1.ry,f1.rz,
					f2.rw,f2.rx,f2.ry,f2.rz,
					f1.th,f1.sinth,w,q);
			}else{
				q.set(f1.rw,f1.rx,f1.ry,f1.rz);
			}
		}

		/*
			Comparableの実装
		 */
		public int compareTo(Object o){
			// Orders by depth only, so parts of equal depth compare as 0.
			if(o instanceof Parts){
				final Parts p = (Parts)o;
				return depth==p.depth ? 0 : (depth<p.depth ? -1 : 1);
			}else{
				return toString().compareTo(String.valueOf(o));
			}
		}

		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeByte((byte)id);
			// Written as signed bytes, so a root's -1 survives readByte.
			out.writeByte((byte)parentid);
			out.writeUTF(name);

			// pivot
			out.writeShort((short)(pivot.x*500));
			out.writeShort((short)(pivot.y*500));
			out.writeShort((short)(pivot.z*500));

			// The frame-count short's 0x8000 bit flags that a param map follows.
			final boolean b = (param!=null && param.size()>0);
			out.writeShort(
				(short)(
				(frame.length) |
				(b ? 0x8000 : 0))
			);

			for(int i=0;i<frame.length;i++){
				frame[i].writeExternal(out);
			}

			// パラメータ
			if(b){
				RaldelinExternalizer.getExternalizer().writeObject(param,out);
			}
		}


		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			this.id = in.readByte();
			this.parentid = in.readByte();
			this.name = in.readUTF();
			pivot.x = in.readShort()*0.002F;
			pivot.y = in.readShort()*0.002F;
			pivot.z = in.readShort()*0.002F;
			final int count=(in.readShort() & 0xffff);
			final boolean b=((count & 0x8000)!=0);
			frame = new KeyFrame[count&0x7fff];
			for(int i=0;i<frame.length;i++){
				frame[i] = new KeyFrame();
				frame[i].readExternal(in);
				if(i>0){
					// Sets the previous frame's change flags and slerp angle against the frame
					// just read; the last frame is never compared, so its flags stay false.
					frame[i-1].compare(frame[i]);
					// ゼロフレームは削除
					if(frame[i-1].equals(E) & frame[i-1].pc==false && frame[i-1].sc==false && frame[i-1].rc==false){
						frame[i-1]=E;
					}
				}
			}

			// パラメータ
			if(b){
				this.param = (HashMap)RaldelinExternalizer.getExternalizer().readObject(in);
			}

			zeropivot = pivot.equals(0,0,0);
		}

		/*
			paramへのアクセス
		 */
		public boolean getParamb(String s,boolean def){
			Object o = getParam(s);
			if(o instanceof Boolean){
				return ((Boolean)o).booleanValue();
			}else if(o instanceof Number){
				return ((Number)o).intValue()!=0 ? true : false;
			}else{
				return def;
			}
		}

		public Object getParam(String s){
			return param==null ? null : param.get(s);
		}

		/**
		 * Numbers are truncated by intValue; anything else gives def.
		 */
		public int getParami(String s,int def){
			Object o = getParam(s);
			if(o instanceof Number){
				return ((Number)o).intValue();
			}else{
				return def;
			}
		}

		public void print(PrintStream out){
			out.println("parts-id:" + id);
				out.println("\tname:" + name);
				out.println("\tparent:" + parentid);
				out.println("\tpivot:" + pivot);
			out.println("");
		}
	}

	// 各キーフレームのデータ
	private static KeyFrame E = new KeyFrame();

	/**
	 * One part's pose at one frame; the flags and th/sinth, filled by compare, describe change
	 * toward the next frame.
	 */
	public static class KeyFrame{
		// trans
		public	float		x,y,z;
		public	float		sx=1,sy=1,sz=1;

		// rot
		public	float rw=1,rx,ry,rz;	// 四元数
		/**
		 * th is the angle to the next rotation; sinth holds 1/sin(th), not the sine.
		 */
		public	float th,sinth;				// 2つの四元数の角度差

		public		boolean	pc,sc,rc;

		public KeyFrame set(KeyFrame f){
			this.x = f.x;
			this.y = f.y;
			this.z = f.z;
			this.sx = f.sx;
			this.sy = f.sy;
			this.sz = f.sz;
			this.rw = f.rw;
			this.rx = f.rx;
			this.ry = f.ry;
			this.rz = f.rz;
			this.th = f.th;
			this.sinth = f.sinth;
			this.pc = f.pc;
			this.sc = f.sc;
			this.rc = f.rc;
			return this;
		}

		public Matrix toMatrix(Matrix m){
			m.translate(x,y,z);
			Quaternion.rotate(rw,rx,ry,rz,m,m);
			m.scale(sx,sy,sz);
			return m;
		}

		/**
		 * Linear in w: w=0 gives this frame, w=1 gives a. Example x 2 to 4 at w 0.25 gives
		 * 2*0.75+4*0.25=2.5. Rotation uses slerp when rc is set, otherwise stays this frame's.
		 */
		public KeyFrame interpolate(KeyFrame a,float w,KeyFrame out){
			final float iw=1-w;
			out.x = x*iw + a.x*w;
			out.y = y*iw + a.y*w;
			out.z = z*iw + a.z*w;
			out.sx = sx*iw + a.sx*w;
			out.sy = sy*iw + a.sy*w;
			out.sz = sz*iw + a.sz*w;
			{
				if(rc){
					/*
						slerp(q1,q2,u) =
						sin(th - th*u)/sin(th)*q1 + sin(th*u)/sin(th)*q2
					*/

					final double tht=(double)th*w;
					final float sin1=sinth*(float)Math.sin(th - tht);
					final float sin2=sinth*(float)Math.sin(tht);

					out.rw = sin1*rw + sin2*a.rw;
					out.rx = sin1*rx + sin2*a.rx;
					out.ry = sin1*ry + sin2*a.ry;
					out.rz = sin1*rz + sin2*a.rz;

				}else{
					out.rw = rw;
					out.rx = rx;
					out.ry = ry;
					out.rz = rz;
				}
			}
			return out;
		}

		public boolean equals(Object o){
			return (o instanceof KeyFrame) ? equals((KeyFrame)o) : super.equals(o);
		}

		/**
		 * Exact float comparison of pose values; flags and th are ignored.
		 */
		public boolean equals(KeyFrame a){
			if(	x == a.x && y == a.y && z == a.z &&
				sx == a.sx && sy == a.sy && sz == a.sz &&
				rx == a.rx && ry == a.ry && rz == a.rz && rw == a.rw)
			{
				return true;
			}else{
				return false;
			}
		}

		/**
		 * Scales are 500 for position, 100 for size and 1000 for rotation; example sx 1.5 is
		 * written as 150 and read back as 1.5.
		 */
		public void writeExternal(ObjectOutput out) throws IOException{
			out.writeShort((short)(x*500));
			out.writeShort((short)(y*500));
			out.writeShort((short)(z*500));

			out.writeShort((short)(sx*100));
			out.writeShort((short)(sy*100));
			out.writeShort((short)(sz*100));

			out.writeShort((short)(rw*1000));
			out.writeShort((short)(rx*1000));
			out.writeShort((short)(ry*1000));
			out.writeShort((short)(rz*1000));
		}

		/**
			読み込み
		 */
		public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException{
			x = in.readShort()*0.002F;
			y = in.readShort()*0.002F;
			z = in.readShort()*0.002F;

			sx = in.readShort()*0.01F;
			sy = in.readShort()*0.01F;
			sz = in.readShort()*0.01F;

			// 四元数
			rw = in.readShort()*0.001F;
			rx = in.readShort()*0.001F;
			ry = in.readShort()*0.001F;
			rz = in.readShort()*0.001F;

			// numeric誤差があるから正規化
			final double s = 1/Math.sqrt(
				rw*rw + rx*rx + ry*ry + rz*rz);
			rw=(float)(rw*s);
			rx=(float)(rx*s);
			ry=(float)(ry*s);
			rz=(float)(rz*s);
		}

		public void print(PrintStream out){
			out.println("\t\tpos :" + "[" + x + "," + y + "," + z +"]" );
			out.println("\t\tsize:" + "[" + sx + "," + sy + "," + sz +"]" );
			out.println("\t\trot :" + "[" + rw + "," + rx + "," + ry + "," + rz +"]" );
		}

		/**
		 * Flags each channel that differs from the next frame f and caches the rotation angle from
		 * their dot product.
		 */
		public void compare(KeyFrame f){
			pc = (x != f.x || y != f.y || z != f.z);
			sc = (sx != f.sx || sy != f.sy || sz != f.sz);
			rc = (rw != f.rw || rx != f.rx || ry != f.ry || rz != f.rz);

			if(rc){
					final double costh=rw*f.rw + rx*f.rx + ry*f.ry + rz*f.rz;
					if(costh>=1.0){
						rc = false;		// 姿勢変化なくなった
					}else{
						final double dth=Math.acos(costh);
						th = (float)dth;
						final double dsinth=Math.sin(dth);
						// When sin(th) is below 1e-12, 1/sin would blow up, so the rotation is
						// treated as unchanged.
						if(dsinth<1e-12){
							sinth = 0;
							rc = false;
						}else{
							sinth = (float)(1/dsinth);
						}
					}
			}
		}
	}


	public void print(PrintStream out){
		out.println("partsnum:" + partsnum);
		for(int i=0;i<partsnum;i++){
			parts[i].print(out);
		}
		out.println("keyframes:" + framenum);
		for(int i=0;i<framenum;i++){
			out.print(" " + frametime[i]);
		}
		out.println("");
	}

	/**
	 * Reads one serialized MotionData from a fixed file name in the working directory; being
	 * Externalizable, it is built with the public no-argument constructor and then readExternal.
	 */
	public static void main(String[] args) throws Exception {
        java.io.ObjectInputStream ois = new java.io.ObjectInputStream(
								new java.io.FileInputStream("unco.mot"));
        MotionData m = (MotionData)ois.readObject();
        m.print(System.out);
        ois.close();
	}

}
