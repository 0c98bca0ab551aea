/*
 * Holds a stage's placement data (layers of bounds, spawn points, named objects, placed items,
 * stage-object entries and a script model) and builds collision geometry from the terrain resource
 * named by partsdata. When contentUpdate gets event 1, updatePartsData loads that resource and
 * either turns a single model into one static collision set or splits a motion's parts into
 * StageParts and animated DynamicParts. Static triangles go once into the StaticCollision octree,
 * while DynamicParts keep their own triangles and re-transform them lazily after each setFrame.
 * The getPolygons overloads gather from both into a caller array, filter by the per-id bitmask
 * colmask & dcolmask, and null-terminate the result. Layer queries choose which layer's bounds
 * apply at a point, and writeExternal/readExternal stream the placement data in one fixed order.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.util.ArrayList;
import java.util.Arrays;

import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Mask3D;
import raldelin.geom.Matrix;
import raldelin.geom.Polygon;
import raldelin.geom.Quadrangle;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Triangle;
import raldelin.geom.Vector3D;
import raldelin.gfx.Animation;
import raldelin.io.Resource;
import raldelin.io.ResourceContent;
import raldelin.util.Inttable;
import raldelin.util.OctTree;
import raldelin.util.ResourceManager;

/**
 *    動的なｽﾃｰｼﾞﾃﾞｰﾀ.
 * 
 */
public class AmpedStageData implements Externalizable, ResourceContent
{
	public final static long serialVersionUID = 1l;
	
	/** カメラ範囲で｢内側｣(どこか一部が含む　という意味で｢内側｣だけど..) */
	public static final int LYRBND_INSIDE = 1;

	/** カメラ固定範囲 */
	public static final int LYRBND_CAMERA = 2;
	
	/** 物体を見る範囲 */
	public static final int LYRBND_OBJECTVIEW = 4;
	
	/** ステージリングの範囲 */
	public static final int LYRBND_RING = 8;
	
	
	/**
	 *    ﾏｯﾌﾟのｵﾌﾞｼﾞｪｸﾄも含む地形データ. 
	 */
	public String partsdata;
	
	/**
	 *    ﾚｲﾔ(Layer)の一覧.
	 */
	public ArrayList layers;

	/**
	 *    プレイヤーの配置.
	 */
	public ArrayList	players;
	
	/**
	 *    ﾁｪｯｸﾎﾟｲﾝﾄや人数調整用ﾊﾟﾗﾒｰﾀなど、位置と文字列の組.
	 */
	public ArrayList	objs;
	
	/**
	 *    ｽﾃｰｼﾞに置かれたﾊﾟｰﾂや立て看板様々なもの.
	 */
	public ArrayList	pops;
	
	/**
	 * (動的な)ｽﾃｰｼﾞﾊﾟｰﾂに対応する配置物.
	 */
	public ArrayList	stageobjs;
	
	/**
	 * Source of getParam values; it is serialized last, after all entry lists.
	 */
	public ScriptModelData	scm;
	
	/**
	 * Set only by setMotionData, and setModelData clears it, so at most one of mot and md is
	 * non-null after a load.
	 */
	public MotionData	mot;
	
	public ModelData	md;
	
	
	/**
	 *    Local space上のｺﾘｼﾞｮﾝﾃﾞｰﾀ.
	 */
	public StaticCollision	scol = new StaticCollision();
	
	/**
	 * Number of valid entries in parts; setModelData sets it to zero, so the dynamic-part loops in
	 * getPolygons do nothing for model terrain.
	 */
	public int partsnum;
	
	/**
	 * Sorted by hierarchy depth after setMotionData, so an array position is not a motion part id;
	 * use getStageParts to look a part up by id.
	 */
	public StageParts[] parts;
	
	public Inttable dptable;
	
	/** ステージギミックによる default collision mask (0 = は コリジョンなし)*/
	/*package*/ long colmask = -1l;
	/*package*/ long dcolmask = -1l;
	
	/**
	 * 生成時ﾘｿｰｽ.
	 */
	Resource ref;
	
	/*package*/
	/**
	 * ｺﾘｼﾞｮﾝ取得時に用いる.
	 */
	final OctTree.Node[] nodeBuf = new OctTree.Node[100];
	
	/**
	 * Scratch objects reused to avoid allocation: tmpMatrix by setModelData, tmpRect and tmpRect2
	 * by the getPolygons overloads, so calls on one instance must not overlap.
	 */
	final Vector3D tmpVec1 = new Vector3D();
	final Vector3D tmpVec2 = new Vector3D();
	final Quaternion tmpQuat = new Quaternion();
	final Matrix tmpMatrix = new Matrix();
	final Rect3D tmpRect = new Rect3D();
	final Rect3D tmpRect2 = new Rect3D();
	
	/**
	 * Starts with one empty Layer so index 0, the fallback of the layer lookups, exists before any
	 * load; readExternal clears it.
	 */
	public AmpedStageData()
	{
		super();
		
		layers = new ArrayList();
		layers.add(new Layer());
		
		players = new ArrayList();
		
		objs = new ArrayList();
		pops = new ArrayList();
		stageobjs = new ArrayList();
		scm = new ScriptModelData();
	}
	
	/**
	 *    ﾘｿｰｽ保持時のｺｰﾙﾊﾞｯｸﾒｿｯﾄﾞ.
	 */
	public void contentUpdate(int event, Resource r)
	{
		// Only event 1 is handled; ref must be stored before updatePartsData because partsdata is
		// resolved relative to it.
		switch(event){
		case 1:
			ref = r;
			updatePartsData();
			break;
		}
	}
	
	public Resource getResource()
	{
		return ref;
	}
	
	/**
	 * Shares lists, models and the static collision with this instance, but gives the clone its
	 * own part objects so per-frame matrices can differ; colmask and dcolmask are not copied, so
	 * the clone starts with every collision bit set.
	 */
	public AmpedStageData shallowClone()
	{
		AmpedStageData d = new AmpedStageData();
		d.partsdata = partsdata;
		d.layers = layers;
		d.players = players;
		d.objs = objs;
		d.pops = pops;
		d.stageobjs = stageobjs;
		d.scm = scm;
		d.mot = mot;
		d.md = md;
		d.scol = scol;
		d.ref = ref;
		
		// ﾊﾟｰﾂに関する記述は、実はﾚﾝﾀﾞﾘﾝｸﾞ時には毎ﾌﾚｰﾑ更新が必要なものであるので、
		// ﾎﾟｰｽﾞごとの shallowclone を提供するが、それは個々のｵﾌﾞｼﾞｪｸﾄの変更要素は引き継がないので、
		// 登録するﾊﾟｰﾂ自身を取り替えてしまう.
		d.partsnum = partsnum;
		d.parts = new StageParts[partsnum];
		for(int l=0;l<partsnum;l++){
			d.parts[l] = parts[l].shallowClone(d);
		}
		// A second pass is needed because parent lookup by id only works once every clone part
		// exists; setFrame(0,0) then rebuilds each child's matrix from its cloned parent, and
		// depth order means parents are rebuilt first.
		for(int l=0;l<partsnum;l++){
			if(parts[l].parent != null){ // 子供ﾊﾟｰﾂなら親を上書きする
				d.parts[l].parent = d.getStageParts(parts[l].parent.parts.id);
				d.parts[l].setFrame(0,0);
			}
		}
		
		return d;
	}

	
	/**
	 *    名前を渡すことで使用するオブジェクトを取得する.
	 */
	public Object getObjectData(String s)
	{
		// Resolution order: an NPC code gives NPC info, "carry:N" gives vehicle N (an unparsable N
		// falls through), a leading "/" goes to the global ResourceManager, and anything else is
		// looked up under the "data" child of the creation resource.
		if(s == null) return null;
		
		int no=0;
		if((no=getNpcID(s))!=-1)
			return GameSetting.getSetting().getNPCInfo(no);
		
		if(s.startsWith("carry:")){
			try{
				no = Integer.parseInt(s.substring(6));
				return GameSetting.getSetting().getVehicle(no);
			}
			catch(Exception e){}
		}
		if(s.startsWith("/")){
			return ResourceManager.getContent(s);
		}
		
		if(ref == null) return null;
		Resource r = ref.getResource("data");
		if(r==null) return null;
		r = r.getResource(s);
		return r==null?null:r.getContent();
	}
	
	/**
	 *    npc:xxx のｺｰﾄﾞから数値IDを取り出す.
	 */
	public int getNpcID(String code)
	{
		// If NPCInfo.npcID returns a base b ≥ 0 for the code, the result is b plus the number
		// after the first colon; a bad number falls through to the plain "npc:N"/"NPC:N" form,
		// e.g. "npc:12" gives 12, and anything else gives -1.
		int no=0;
		// dic First
		if((no=NPCInfo.npcID(code))>=0){
			try{
				return no+Integer.parseInt(code.substring(code.indexOf(":")+1));
			}
			catch(Exception e){}
		}
		if(code.startsWith("npc:") || code.startsWith("NPC:")){
			try{
				return Integer.parseInt(code.substring(4));
			}
			catch(Exception e){}
		}
		return -1;
	}
	
	public String getParam(String key)
	{
		// The cast means a non-String value stored under the key throws ClassCastException.
		return (String)scm.params.get(key);
	}
	
	/**
	 *    ｸﾞﾙｰﾌﾟを指定して、次のﾌﾟﾚｲﾔｰｽﾎﾟｰﾝ位置のｲﾝﾃﾞｯｸｽを返す.
	 * 見つからなければ -1.
	 * ｸﾞﾙｰﾌﾟ指定が nullなら順次取得.
	 */
	public int nextPlace(String s, int i)
	{
		// The search starts at the slot after i and wraps, e.g. with 4 players and i=3 it starts
		// at 0, and i=-1 starts at 0; players must be non-empty because size zero makes the modulo
		// throw. With a null group that next slot is returned unchecked.
		i = (i+1)%players.size();
		if(s == null)
			return i;
		
		if(i>=players.size()) i=0;
		Entry e;
		// Entries with an empty group match any requested group; the forward scan runs first, then
		// the wrap-around part before i.
		for(int l=i;l<players.size();l++){
			e = (Entry)players.get(l);
			if(e.group.length()==0 || e.group.equals(s)) return l;
		}
		for(int l=0;l<i;l++){
			e = (Entry)players.get(l);
			if(e.group.length()==0 || e.group.equals(s)) return l;
		}
		return -1;
	}
	
	/**
	 *    配置物を名前で検索する.
	 * ｲﾍﾞﾝﾄﾎﾟｲﾝﾄ用.
	 */
	public ArrayList getEntrys(String nm)
	{
		// Searches only objs, not players; nm must be non-null since it is the receiver of equals.
		ArrayList l = new ArrayList();
		Entry e;
		for(int i=0;i<objs.size();i++){
			e = (Entry)objs.get(i);
			if(nm.equals(e.name)) l.add(e);
		}
		return l;
	}
	/**
	 *    配置物を名前で検索する.
	 * ｲﾍﾞﾝﾄﾎﾟｲﾝﾄ用.
	 */
	public Entry getEntry(String nm)
	{
		// Returns the first name match, checking objs before players.
		Entry e;
		for(int i=0;i<objs.size();i++){
			e = (Entry)objs.get(i);
			if(nm.equals(e.name)) return e;
		}
		for(int i=0;i<players.size();i++){
			e = (Entry)players.get(i);
			if(nm.equals(e.name)) return e;
		}
		return null;
	}
	/**
	 *    配置物をｸﾞﾙｰﾌﾟから検索する.
	 */
	public Entry getEntryAtGroup(String gp)
	{
		// Searches only objs; gp must be non-null.
		Entry e;
		for(int i=0;i<objs.size();i++){
			e = (Entry)objs.get(i);
			if(gp.equals(e.group)) return e;
		}
		return null;
	}
	/**
	 *    配置物をｸﾞﾙｰﾌﾟから検索する.
	 */
	public ArrayList getEntrysAtGroup(String gp)
	{
		ArrayList l = new ArrayList();
		Entry e;
		for(int i=0;i<objs.size();i++){
			e = (Entry)objs.get(i);
			if(gp.equals(e.group)) l.add(e);
		}
		return l;
	}
	
	/**
	 *    地形ﾃﾞｰﾀの更新(ﾛｰﾄﾞ完了ﾍﾟﾝﾃﾞｨﾝｸﾞの際等)
	 */
	public void updatePartsData()
	{
		// Content other than ModelData or MotionData, or a missing resource, leaves the previous
		// collision data untouched.
		Resource r = ref!=null?ref:ResourceManager.getRoot();
		r = r.getResource(partsdata);
		if(r==null) return;
		Object c = r.getContent();
		if(c instanceof ModelData){
			setModelData((ModelData)c);
		}else
		if(c instanceof MotionData){
			setMotionData((MotionData)c);
		}
	}
	
	/**
	 *    地形ﾃﾞｰﾀをｾｯﾄする.
	 */
	public void setModelData(ModelData m)
	{
		mot = null;
		md = m;
		
		Resource r = m.getResource();
		// Falls back to the render model itself when no separate collision model is found.
		ModelData m2 = getCollisionModel(null, r, true);
		m2 = m2==null?m:m2;
		scol = new StaticCollision();
		scol.setBounds(m2.getBounds(new Rect3D()));
		// The whole model is added under collision id 1 with an identity matrix, so bit 1 of
		// colmask & dcolmask switches all of it.
		scol.addModel(1, m2, tmpMatrix.init());
		
		partsnum = 0;
	}
	
	/**
	 *    地形ﾃﾞｰﾀをｾｯﾄする.
	 */
	public void setMotionData(MotionData m)
	{
		// Builds one part per motion part: a DynamicParts when the part or any ancestor animates,
		// otherwise a StageParts. mot must be assigned before the loop because isDynamic and
		// isIllusion walk mot.parts.
		md = null;
		mot = m;
		
		Resource r = m.getResource();
		if(r==null) r = ResourceManager.getRoot();
		
		scol = new StaticCollision();
		scol.setBounds(m.getBounds(new Rect3D()));
		partsnum = m.partsnum;
		parts = new StageParts[partsnum];
		for(int l=0;l<m.partsnum;l++){
			if(m.parts[l].name.equals("zr1_river_02")){
				m.parts[l].name = "mdl/zr1_river_02.mop";
				MorphData d = (MorphData)m.getResource().getResource(m.parts[l].name).getContent();
				d.face[0].texture = "../tex/zr1_river_02.agi";
			}
			if(!isDynamic(m.parts[l])){
				StageParts p = new StageParts();
				p.idx = l;
				p.parts = m.parts[l];
				parts[l] = p;
			}
			else{
				DynamicParts p = new DynamicParts();
				p.idx = l;
				p.parts = m.parts[l];
				parts[l] = p;
			}
			// illusion has to be set before setup, because setup skips adding collision for
			// illusion parts.
			parts[l].illusion = isIllusion(m.parts[l]);
		}
		
		// 階層の深さでソート
		Arrays.sort(parts);
		for(int l=0;l<partsnum;l++){
			parts[l].setup(r);
		}
	}
	
	/**
	 *    ｺﾘｼﾞｮﾝﾓﾃﾞﾙをﾘｿｰｽから取得する.
	 */
	static ModelData getCollisionModel(MotionData.Parts p, Resource r, boolean defcol)
	{
		try{
			String pname = p.name;
			if(pname.endsWith(".kmd") || pname.endsWith(".mop"))
				pname = pname.substring(0, pname.length()-4);
			else
			if(!pname.startsWith("mdl/"))
				pname = "mdl/"+pname;
			String sname = pname+"_c.kmd";
			return (ModelData)r.getResource(sname).getContent();
		}
		catch(Exception e){
			int b = getBoolean(p, "collision");
			if(b==0) return null; // ｺﾘｼﾞｮﾝじゃないよフラグ
			
			try{
				if(b!=1) return null; // 自動決定
				// pp.name == kmd のとき、そのまんま
				if(!p.name.endsWith(".kmd")) return null;
				return (ModelData)r.getResource(p.name).getContent();
			}
			catch(Exception e2){
				return null;
			}
		}
	}

	/**
	 *    深くｱﾆﾒｰｼｮﾝが含まれるﾊﾟｰﾂなのか判定.
	 */
	private boolean isDynamic(MotionData.Parts p)
	{
		// Walks the parentid chain through mot.parts, so animation on any ancestor makes the part
		// dynamic.
		if(hasAnimation(p)) return true;
		MotionData.Parts pp = p;
		while(pp!=null && pp.parentid>=0){
			pp = mot.parts[pp.parentid];
			if(pp!=null && hasAnimation(pp)) return true;
		}
		return false;
	}
	
	/**
	 *    このﾊﾟｰﾂが自身のｱﾆﾒｰｼｮﾝを持っているのかを調べる.
	 *    静的なｺﾘｼﾞｮﾝと動的Animeを持つﾊﾟｰﾂに
	 *    分けるための部品集.
	 */
	private boolean hasAnimation(MotionData.Parts p)
	{
		// Checks every keyframe except the last for any of the flags pc, rc or sc; parts with zero
		// or one keyframe count as static.
		for(int l=0;l<p.frame.length-1;l++){
			MotionData.KeyFrame f = p.frame[l];
			if(f.pc || f.rc || f.sc) return true;
		}
		return false;
	}

	/**
	 *    自身か親のいずれかが illusion 指定されているか判定.
	 */
	private boolean isIllusion(MotionData.Parts p)
	{
		// Same ancestor walk as isDynamic, applied to the "illusion" param.
		if(getBoolean(p, "illusion") == 1) return true;
		
		MotionData.Parts pp = p;
		while(pp!=null && pp.parentid>=0){
			pp = mot.parts[pp.parentid];
			if(pp!=null && getBoolean(pp, "illusion") == 1) return true;
		}
		
		return false;
	}
	
	/**
	 *    ﾊﾟﾗﾒｰﾀの真偽値. true=1, false=0, 未指定=-1.
	 */
	private static int getBoolean(MotionData.Parts p, String id)
	{
		// Tri-state: a missing param or a non-Boolean value both give -1.
		if(p==null) return -1;
		Object b = p.getParam(id);
		return b instanceof Boolean?((Boolean)b).booleanValue()?1:0:-1;
	}
	
	/**
	 * StageParts に対応する動的に配置できる entry を返す.
	 */
	public Entry getStagePartsEntry(StageParts p)
	{
		// Compared against getName, so the entry name carries no path or extension.
		for(int l=0;l<stageobjs.size();l++){
			Entry e = (Entry)stageobjs.get(l);
			if(e.name.equals(p.getName())) return e;
		}
		return null;
	}
	
	/**
	 *    
	 *    []-collision mask ([id(local)].enabled ... 1L<<id
	 */
	public void setCollisionMask(long l)
	{
		// Stored apart from colmask, which enableCollision changes; StaticCollision uses colmask &
		// dcolmask, where bit n covers the polygons with id n (the part idx, or 1 for model
		// terrain).
		dcolmask = l;
	}
	
	/**
	 *    Polygon列挙.
	 * localspace.
	 */
	public int getPolygons(Rect3D r, Polygon[] out)
	{
		// out must hold every match plus one slot for the null terminator; the return value is the
		// count without it. A dynamic part is searched only when its bounds contain r.
		int c = scol.getPolygons(this,r,out,0);
		
		// 動的ﾊﾟｰﾂのﾎﾟﾘｺﾞﾝを追加.
		for(int l=0;l<partsnum;l++){
			if(!(parts[l] instanceof DynamicParts)) continue;
			DynamicParts p = (DynamicParts)parts[l];
			if(p.num>0 && p.bounds.contains(r)){
				c = p.getPolygons(r, out, c);
			}
		}
		out[c]=null;
		return c;
	}
	
	
	/**
	 *    Polygon列挙.
	 * 作業で localspace.
	 */
	public int getPolygons(Rect3D r, Vector3D v, Polygon[] out)
	{
		// Swept version: static polygons along r moved by v, and dynamic parts whose bounds check0
		// against the sweep gives a value ≥ 0.
		int c = scol.getPolygons(this,r,v,out,0,tmpRect);
		
		// 動的ﾊﾟｰﾂのﾎﾟﾘｺﾞﾝを追加.
		for(int l=0;l<partsnum;l++){
			if(!(parts[l] instanceof DynamicParts)) continue;
			DynamicParts p = (DynamicParts)parts[l];
			if(p.num>0 && p.bounds.check0(r, v) >= 0f){
				c = p.getPolygons(r, v, out, c);
			}
		}
		
		out[c]=null;
		return c;
	}
	
	/**
	 *    Polygon列挙.
	 * 作業で localspace.
	 */
	public int getPolygons(Vector3D q, Vector3D w, Polygon[] out)
	{
		// Treats q as a tiny 0.001 box swept along w; tmpRect holds that box and tmpRect2 is
		// passed as the scratch rect, so the two do not overwrite each other.
		Rect3D r = tmpRect.set(q.x, q.y, q.z, 0.001f,0.001f,0.001f);
		int c = scol.getPolygons(this,r,w,out,0, tmpRect2);
		
		// 動的ﾊﾟｰﾂのﾎﾟﾘｺﾞﾝを追加.
		for(int l=0;l<partsnum;l++){
			if(!(parts[l] instanceof DynamicParts)) continue;
			DynamicParts p = (DynamicParts)parts[l];
			if(p.num>0 && p.bounds.check0(r, w) >= 0f){
				c = p.getPolygons(r, w, out, c);
			}
		}
		
		out[c]=null;
		return c;
	}

	public int getLayerIndexAt(Vector3D p)
	{
		return getLayerIndexAt(p.x, p.y, p.z);
	}
	
	public int getLayerIndexAt(float x, float y, float z)
	{
		return getLayerIndexAt(x, y, z, false);
	}
	
	/**
	 * Scans from the last layer down, so later layers win, and matches inside or ring bounds.
	 * check returns -2 for a layer with neither flag, which is also skipped; the fallback is 0, or
	 * -1 when fault is true.
	 */
	public int getLayerIndexAt(float x, float y, float z, boolean fault)
	{
		Layer lyr;
		int a;
		for(int l=layers.size()-1;l>=0;l--){
			lyr = (Layer)layers.get(l);
			if((a=lyr.check(LYRBND_INSIDE | LYRBND_RING, x,y,z))>=0){
				return l;
			}
		}
		return fault?-1:0;
	}
	
	public int getLayerIndexAt(Vector3D p, int nowlayer)
	{
		return getLayerIndexAt(p.x, p.y, p.z, nowlayer);
	}
	
	/**
	 * 登録順でなんとなくマシな順に
	 */
	public int getLayerIndexAt(float x, float y, float z, int nowlayer)
	{
		// Tries nowlayer first, then higher indexes downward, then lower ones, e.g. with 5 layers
		// and nowlayer 2 the order is 2, 4, 3, 1, 0. nowlayer -1 searches all layers in the second
		// loop, and an index past the end starts the third loop at the last layer.
		final int lsize = layers.size();
		// 現在の保存されてるレイヤが適切で有るなら帰す
		int a;
		Layer lyr;
		if(nowlayer>=0 && nowlayer<lsize){
			lyr = (Layer)layers.get(nowlayer);
			if((a=lyr.check(LYRBND_INSIDE, x,y,z))>=0)
				return nowlayer;
		}
		// より大きいレイヤが適切で有るなら
		int l;
		for(l=lsize-1;l>nowlayer;l--){
			lyr = (Layer)layers.get(l);
			if((a=lyr.check(LYRBND_INSIDE, x,y,z))>=0)
				return l;
		}
		// それより小さいレイヤを同様に
		for(l=Math.min(nowlayer, lsize)-1;l>=0 && l < lsize;l--){
			lyr = (Layer)layers.get(l);
			if((a=lyr.check(LYRBND_INSIDE, x,y,z))>=0)
				return l;
		}
		return 0;
	}
	
	/** 最終手段として使うカメラ適用範囲を返す. */
	private Rect3D cbnd;
	
	/**
	 * カメラの適用範囲を取得する。
	 * どれも不正ならルートの全てを包括する
	 * ようなデータを帰す.
	 */
	public Rect3D getCameraBoundsAt(int lidx, Vector3D p)
	{
		// An out-of-range index returns scol.bounds itself, not a copy. Otherwise the nearest
		// camera bound of the layer is used; if none qualifies, a cached copy of scol.bounds is
		// used with s and y each raised by 1 when s ≤ 0.5. The copy is made once, so later bounds
		// changes do not reach it.
		if(lidx <0 || layers.size() <= lidx){
			return scol.bounds;
		}
		
		Layer lyr = (Layer)layers.get(lidx);
		int a;
		if((a=lyr.nearest(LYRBND_CAMERA, p.x,p.y,p.z))>=0)
			return (Rect3D)lyr.bounds.get(a);
		
		if(cbnd == null){
			cbnd = new Rect3D(scol.bounds);
			if(cbnd.s <= 0.5f){
				cbnd.s += 1f;
				cbnd.y += 1f;
			}
		}
		return cbnd;
	}
	
	public boolean layerContains(int lidx, float x, float y, float z)
	{
		// An index at or past layers.size() throws. A layer without any OBJECTVIEW bounds (check
		// gives -2) counts as containing every point.
		if(lidx < 0) return false;
		Layer lyr = (Layer)layers.get(lidx);
		int a = lyr.check(LYRBND_OBJECTVIEW, x,y,z);
		if(a == -1) return false;
		if(a >= 0) return true;
		return true;
	}
	
	/** 最終手段として使う挙動ステージｻｲｽﾞを返す. */
	private Rect3D rbnd;
	/**
	 * ステージ範囲取得.
	 * どうやってもない
	 * 不正とかならルートのサイズ.
	 */
	public boolean ringContains(float x, float y, float z)
	{
		// Uses the layer at the point (fallback 0). If that layer has ring bounds but none
		// contains the point (-1), the answer is false. Only a layer with no ring bounds (-2)
		// falls back to the cached rbnd: a copy of scol.bounds whose s and y get +3 when s < 3,
		// then r, s and t get +1.
		int lidx = getLayerIndexAt(x, y, z);
		Layer lyr = (Layer)layers.get(lidx);
		int a;
		if((a=lyr.check(LYRBND_RING, x,y,z))>=0)
			return true;
		if(a == -1) return false;
		
		if(rbnd == null){
			rbnd = new Rect3D(scol.bounds);
			if(rbnd.s<3f){
				rbnd.s += 3f;
				rbnd.y += 3f;
			}
			rbnd.r += 1f;
			rbnd.s += 1f;
			rbnd.t += 1f;
		}
		return rbnd.contains(x, y, z);
	}
	
	public StageParts getStageParts(int pid)
	{
		// Linear search on the motion part id because the array is in depth order; returns null
		// when nothing matches, e.g. for a root's negative parentid.
		for(int l=0;l<partsnum;l++){
			if(parts[l].parts.id!=pid) continue;
			return parts[l];
		}
		return null;
	}
	
	public void writeExternal(java.io.ObjectOutput out)
		throws java.io.IOException
	{
		// Layout: partsdata, layer count with 0x80 set, layers, then pops, players, objs and
		// stageobjs each after a one-byte count, then scm. Counts are single bytes, so lists must
		// stay within 255 entries, or 127 for layers because of the flag bit.
		out.writeUTF(partsdata);
		out.writeByte(layers.size() | 0x80); // 0x80 明示的に新型であることを示す
		for(int l=0;l<layers.size();l++){
			((Layer)layers.get(l)).writeExternal(out);
		}
		out.writeByte(pops.size());
		for(int l=0;l<pops.size();l++){
			((Entry)pops.get(l)).writeExternal(out);
		}
		out.writeByte(players.size());
		for(int l=0;l<players.size();l++){
			((Entry)players.get(l)).writeExternal(out);
		}
		out.writeByte(objs.size());
		for(int l=0;l<objs.size();l++){
			((Entry)objs.get(l)).writeExternal(out);
		}
		out.writeByte(stageobjs.size());
		for(int l=0;l<stageobjs.size();l++){
			((Entry)stageobjs.get(l)).writeExternal(out);
		}
		scm.writeExternal(out);
	}
	
	public void readExternal(java.io.ObjectInput in)
		throws java.io.IOException, ClassNotFoundException
	{
		partsdata = in.readUTF();
		// layers (0x80 の新型ﾌﾗｸﾞを除く)
		int count = in.readByte()&0x7f;
		layers.ensureCapacity(count);
		layers.clear();
		for(int l=0;l<count;l++){
			Layer lyr = new Layer();
			lyr.readExternal(in);
			layers.add(lyr);
		}
		Entry e;
		// pops
		count = in.readByte()&0xff;
		pops.ensureCapacity(count);
		e=null;
		for(int l=0;l<count;l++){
			e = new Entry();
			e.readExternal(in);
			pops.add(e);
		}
		// players
		count = in.readByte()&0xff;
		players.ensureCapacity(count);
		e=null;
		for(int l=0;l<count;l++){
			e = new Entry();
			e.readExternal(in);
			players.add(e);
		}
		// objs
		count = in.readByte()&0xff;
		objs.ensureCapacity(count);
		e=null;
		for(int l=0;l<count;l++){
			e = new Entry();
			e.readExternal(in);
			objs.add(e);
		}
		// dynamic stage objs
		count = in.readByte()&0xff;
		stageobjs.ensureCapacity(count);
		e=null;
		for(int l=0;l<count;l++){
			e = new Entry();
			e.readExternal(in);
			stageobjs.add(e);
		}
		// script model
		scm.readExternal(in);
	}
	
	
	// -------------------------------------------------------------------
	
	
	/**
	 *    ﾏｯﾌﾟの状態(季節や情勢)を示す.
	 */
	public static class	Layer
	{
		/**
		 *    境界線.
		 */
		public ArrayList bounds = new ArrayList();
		
		/**
		 * Serialized as a full long; the other layer fields follow the bounds.
		 */
		public long vismask = -1L;
		
		public int	bgcolor;
		
		public int	lightid;
		
		public int	efxid;
		
		/**
		 * 何らかのチェックをする項目と全ての LayerBounds をあつめた bitmask.
		 * 読み込み時に更新される. 単純な LayerBounds.flags の OR 論理和なので
		 * ビットチェックなどすることで if の分岐を減らせる. 
		 */
		int bndmask;
		
		/**
		 * Returns the index of the last bound, scanning backward, whose flags share a bit with
		 * mask and that contains the point; -1 when none does, and -2 when no bound in the layer
		 * has any mask bit. bndmask must be current, so code that adds bounds must call
		 * updateBoundMask.
		 */
		public int check(int mask, float x, float y, float z)
		{
			if((bndmask&mask) == 0) return -2; // 完全一致なし
			for(int j=bounds.size()-1;j>=0;j--){
				LayerBounds b = (LayerBounds)bounds.get(j);
				if(((b.flags&mask)!=0) && b.contains(x,y,z)) return j;
			}
			return -1;
		}
		
		/**
		 * 最も近いもの, もし含んでいたらそれを
		 */
		private final Vector3D o = new Vector3D();
		/**
		 * Like check, but a bound that does not contain the point is ranked by squared distance to
		 * its box: per axis |b.x-x|-b.r clamped at 0, e.g. b.x=0, b.r=2, x=5 gives 3. Only
		 * candidates under 10000 squared can win; it uses the scratch vector o, so it is not
		 * reentrant.
		 */
		public int nearest(int mask, float x, float y, float z)
		{
			if((bndmask&mask) == 0) return -2;
			float t = 10000f;
			int ti = -1;
			float tt;
			for(int j=bounds.size()-1;j>=0;j--){
				LayerBounds b = (LayerBounds)bounds.get(j);
				if((b.flags&mask)!=0){
					if(b.contains(x,y,z)) return j;
					// 境界までの距離
					o.x = Math.abs(b.x - x) - b.r; o.x = o.x>0f?o.x:0f;
					o.y = Math.abs(b.y - y) - b.s; o.y = o.y>0f?o.y:0f;
					o.z = Math.abs(b.z - z) - b.t; o.z = o.z>0f?o.z:0f;
					tt = o.lengthSq();
					if(t > tt){
						ti = j;
						t = tt;
					}
				}
			}
			return ti;
		}
		
		public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException
		{
			out.writeLong(vismask);
			// Bound count is one byte, so at most 255 bounds fit.
			out.writeByte(bounds.size());
			for(int l=0;l<bounds.size();l++){
				((LayerBounds)bounds.get(l)).writeExternal(out);
			}
			out.writeInt(bgcolor);
			// lightid and efxid keep only their low bytes, e.g. lightid 3 and efxid 5 are written
			// as 0x0503.
			out.writeShort((lightid&0xff) | ((efxid&0xff)<<8));
		}
		
		public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
		{
			vismask = in.readLong();
			int s = in.readByte()&0xff;
			bounds.ensureCapacity(s);
			for(int l=0;l<s;l++){
				LayerBounds b = new LayerBounds();
				b.readExternal(in);
				bounds.add(b);
			}
			bgcolor = in.readInt();
			// Masked with 0xffff so a high efxid does not sign-extend before unpacking.
			int packed = in.readShort()&0xffff;
			lightid = packed&0xff;
			efxid = (packed >>>8)&0xff;
			
			// Without this, check and nearest would see an empty bndmask and return -2 for every
			// mask.
			updateBoundMask();
		}
		
		public void updateBoundMask()
		{
			// bndmask is the OR of all bound flags.
			bndmask = 0;
			for(int l=0;l<bounds.size();l++){
				LayerBounds b = (LayerBounds)bounds.get(l);
				bndmask |= b.flags;
			}
		}
	}
	
	
	// -------------------------------------------------------------------
	
	
	public static class Entry
	{
		/**
		 * Strings default to empty so writeUTF never gets null and nextPlace can call
		 * group.length().
		 */
		public String name = "";
		
		public String data = "";
		
		public String group = "";

		public Vector3D loc = new Vector3D();
		
		public int dir;
		
		/**
		 *    bitflag.
		 */
		public int flags;
		
		/**
		 *    12bit.
		 */
		public int HP;
		
		/**
		 *    10bit.
		 */
		public int score;
		
		/**
		 * Stored as a short, so only the low 16 bits survive, and they are read back
		 * sign-extended.
		 */
		public int	entryEmotion;
		
		public int	escapeEmotion;
		
		/**
		 * Holds "key=value;" pairs, read by getOptionParam.
		 */
		public String option = "";
		
		/**
		 * "key=value;" 形式の option から値を取り出す.
		 */
		public static String getOptionParam(String option, String key)
		{
			// Returns the text between the first "key=" and the next ';', e.g. option
			// "hp=10;sp=3;" with key "sp" gives "3"; each value needs a closing ';'. Returns null
			// when the key is absent.
			String op = key+"=";
			int o1 = option.indexOf(op);
			if(o1>=0){
				int o2 = option.indexOf(";", o1);
				String param = option.substring(o1+op.length(), o2);
				return param;
			}
			return null;
		}
		
		public String getOptionParam(String key)
		{
			return getOptionParam(option, key);
		}

		/**
		 * デバッグ用.
		 */
		public String toString()
		{
			return "["+name+"]["+group+"]";
		}

		public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException
		{
			// The "1.0" tag comes first; readExternal takes any other first string as the name in
			// the older layout, which has no escapeEmotion and no reserved ints.
			out.writeUTF("1.0");
			out.writeUTF(name);
			out.writeUTF(group);
			out.writeUTF(data);
			loc.writeExternal(out);
			out.writeInt(dir);
			// Packs flags into 7 bits at bit 0, HP into 12 bits at bit 7 and score into 10 bits at
			// bit 19, e.g. flags 1, HP 100, score 5 give 1 + 12800 + 2621440 = 2634241. Higher
			// bits are dropped.
			int i =
				flags & 0x7f |
				(HP & 0xfff)<<7 |
				(score & 0x3ff)<<19
			;
			out.writeInt(i);
			out.writeShort(entryEmotion); 
			out.writeShort(escapeEmotion);
			// An empty option is written as false plus a padding byte, and readExternal consumes
			// that byte.
			if(option.equals("")){
				out.writeBoolean(false);
				out.writeByte(0);
			}
			else{
				out.writeBoolean(true);
				out.writeUTF(option);
			}
			// Two reserved ints keep the layout fixed; the reader skips them.
			out.writeInt(0);
			out.writeInt(0);
		}
		
		public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
		{
			// An older layout has no version string, so the first string read is then the name.
			String ver = in.readUTF();
			boolean newVer;
			if(ver.equals("1.0")) newVer = true;
			else
				newVer = false;
			
			if(newVer) name = in.readUTF();
			else
				name = ver;
			group = in.readUTF();
			data = in.readUTF();
			loc.readExternal(in);
			dir = in.readInt();
			int i = in.readInt();
			// Reverses the shifts and masks of writeExternal.
			flags = i	&	0x7f;
			HP = (i>>>7)&	0xfff;
			score = (i>>>19)& 0x3ff;
			entryEmotion = in.readShort();
			
			if(newVer){
				escapeEmotion = in.readShort();
			}
			if(!in.readBoolean()){
				in.readByte();
				option="";
			}
			else
				option=in.readUTF();
			
			if(newVer){
				in.readInt(); // reserved
				in.readInt(); // reserved
			}
		}
	}
	
	/**
	 * flags defaults to 3, that is LYRBND_INSIDE | LYRBND_CAMERA, and is serialized as one byte
	 * after the Rect3D fields.
	 */
	public static class LayerBounds extends Rect3D
	{
		/**
		 * 境界の用途.
		 */
		public int flags = 3;
		/**
		 * 地面からの距離.(未実装)
		 */
		public float dirH;
		
		public void writeExternal(java.io.ObjectOutput out)
			throws java.io.IOException
		{
			super.writeExternal(out);
			out.writeByte(flags);
		}
		
		public void readExternal(java.io.ObjectInput in)
			throws java.io.IOException, ClassNotFoundException
		{
			super.readExternal(in);
			flags = in.readByte();
		}
		
		public String toString()
		{
			return "["+x+","+y+","+z+"]-["+r+","+s+","+t+"] flag:"+flags;
		}
	}
	
	
	/**
	 * Inner class bound to its owning AmpedStageData, whose collision, mot and colmask it uses;
	 * clones are therefore made with d.new. Ordering is by motion part depth, so Arrays.sort puts
	 * parents first.
	 */
	public class StageParts
		implements Comparable
	{
		/**
		 * Motion part index, used as the collision id, as the colmask bit and as the index for
		 * mot.getMatrix.
		 */
		public int idx;
		/**
		 * ｺﾘｼﾞｮﾝ設定等の親ﾊﾟｰﾂ.
		 */
		StageParts parent;
		
		MotionData.Parts parts;
		
		String name;
		
		int parentmask;

		
		/**
		 * Local transform that already includes the parent's transform (see setFrame).
		 */
		public final Matrix mat = new Matrix();
		
		/**
		 * この領域のパーツを含むローカルバウンド・親のを踏まえる
		 */
		public final Rect3D bounds = new Rect3D();
		
		/**
		 * The part's own animation; a part without one uses the nearest ancestor's through
		 * getAnime.
		 */
		Animation anime;
		
		public boolean illusion;
		
		boolean collisionenabled = true;
		
		boolean visible = true;
		
		final Vector3D posTmp = new Vector3D();
		final Vector3D scaleTmp = new Vector3D();
		final Quaternion rotTmp = new Quaternion();
		
		
		/**
		 *    setup after load.
		 */
		void setup(Resource r)
		{
			// Resolves the parent by id, poses frame 0, and for non-illusion parts adds the
			// collision model to the shared static collision under id idx, then computes bounds.
			parent = AmpedStageData.this.getStageParts(parts.parentid);
			setFrame(0,0f);
			if(!illusion){
				ModelData md = getCollisionModel(parts, r,false);
				if(md!=null)
					AmpedStageData.this.scol.addModel(idx, md, AmpedStageData.this.mot.getMatrix(idx, 0, mat));
				if(md!=null)
					md.getBounds(bounds, mat);
			}
		}
		
		/**
		 *    ﾊﾟｽと拡張子を除いたﾊﾟｰﾂ名.
		 */
		public String getName()
		{
			// Cached on first call; e.g. "mdl/rock.mop" gives "rock", and a name without a dot
			// keeps the whole tail.
			if(name==null){
				String n = parts.name;
				int i0 = n.lastIndexOf('/')+1;
				int i1 = n.lastIndexOf('.');
				name = n.substring(i0, i1<0?n.length():i1);
			}
			return name;
		}
		
		public MotionData.Parts getMotionParts()
		{
			return parts;
		}
		
		public void startAnimation(float sf, float ef, float sp, boolean loop, int time)
		{
			// One Animation is created lazily and then reused on later calls.
			if(anime == null)
				anime = new Animation();
			anime.set(sf,ef,sp,loop,time);
		}
		
		/**
		 * Walks up the parent chain when the part has no animation of its own.
		 */
		Animation getAnime(int time)
		{
			if(anime!=null) return anime;
			StageParts p = parent;
			while(p!=null){
				if(p.anime != null) return p.anime;
				p = p.parent;
			}
			return null;
		}
		
		public Animation getPartsAnimation()
		{
			return anime;
		}
		
		/**
		 * ディレイ等考慮せずﾓｰｼｮﾝの変更
		 */
		public void updateMotion(int time)
		{
			// 静的なので何もしない
		}
		
		/**
		 * Builds mat as translation, then rotation, scale and pivot, and finally multiplies in
		 * parent.mat; an identity rotation or unit scale is skipped. t is the whole frame and w
		 * the fraction, and the parent's mat must already be current.
		 */
		void setFrame(int t, float w)
		{
			final Vector3D pos = posTmp;
			final Vector3D scale = scaleTmp;
			final Quaternion rot = rotTmp;
			final Matrix m = mat;
			parts.getPosition(t, w, pos, scale, rot);
			
			m.init();
			m.e[12] = pos.x;
			m.e[13] = pos.y;
			m.e[14] = pos.z;
			if(!rot.isInit())
				rot.rotate(m,m);
			if(!scale.equals(1f,1f,1f))
				m.scale(scale);
			if(!parts.zeropivot)
				m.translate(parts.pivot);
			
			if(parent!=null)
				parent.mat.mult34(m,m);
		}
		
		/**
		 * Also flips bit idx of the owner's colmask, which StaticCollision filters on;
		 * DynamicParts read collisionenabled directly instead.
		 */
		public void enableCollision(boolean b)
		{
			collisionenabled = b;
			if(b)
				AmpedStageData.this.colmask |= (1L<<idx);
			else
				AmpedStageData.this.colmask &= ~(1L<<idx);
		}
		
		public boolean isCollision()
		{
			return collisionenabled;
		}
		
		public void setVisible(boolean b)
		{
			visible = b;
		}
		
		public boolean isVisible()
		{
			return visible;
		}
		
		public int compareTo(Object o)
		{
			if(o instanceof StageParts){
				StageParts p = (StageParts)o;
				return parts.depth == p.parts.depth?
					0:
						parts.depth < p.parts.depth?
							-1:
								1;
			}
			// Non-StageParts objects are compared by string form, so the result does not depend on
			// depth.
			return toString().compareTo(String.valueOf(o));
		}
		
		
		/**
		 * The copy is created through d so it belongs to the clone.
		 */
		StageParts shallowClone(AmpedStageData d)
		{
			StageParts p = d.new StageParts();
			setTo(p);
			return p;
		}
		
		/**
		 * parent, anime, collisionenabled and visible are not copied, so a copy starts with no
		 * parent or animation and is enabled and visible.
		 */
		void setTo(StageParts p)
		{
			p.idx = idx;
			p.parts = parts;
			p.name = name;
			p.parentmask = parentmask;
			p.illusion = illusion;
			p.mat.set(mat);
			p.bounds.set(bounds);
		}
		
		public String toString()
		{
			return name;
		}
	}
	
	
	/**
	 * Animated part holding its own triangles: orgpols keeps the source triangles, and pols holds
	 * them moved by mat once updateCollision runs.
	 */
	public class DynamicParts
		extends StageParts
	{
		/**
		 * modelの無い領域も含めたパーツ全体のローカルバウンド・親を踏まえない
		 */
		final Rect3D boundbody = new Rect3D();
		
		/**
		 *    このﾌﾚｰﾑのｺﾘｼﾞｮﾝの更新が必要かを示す.
		 * setFrame 後は true, updateCollision 後は false
		 */
		boolean needscolupdate;
		
		/**
		 * Triangle count; zero means no collision model, and then the arrays stay null.
		 */
		int num;

		/**
		 * ローカル空間でデータを保持する
		 */
		Polygon[] pols;
		
		/**
		 * local box に対する mask
		 */
		int[] mask;
		
		/**
		 * 変換前の元ﾎﾟﾘｺﾞﾝ
		 */
		Polygon[] orgpols;
		
		final Rect3D tmpRect = new Rect3D();
		
		/**
		 *    setup
		 */
		void setup(Resource r)
		{
			// Needs defcol true for getCollisionModel; each triangle gets id idx, and a copy is
			// kept in orgpols as the source for later transforms.
			parent = AmpedStageData.this.getStageParts(parts.parentid);
			ModelData md = getCollisionModel(parts, r, true);
			final int id = idx;
			if(md!=null){
				num = 0;
				for(int l=0;l<md.facenum;l++){
					num += md.face[l].num;
				}
				if(num>0){
					pols = new Polygon[num];
					orgpols = new Polygon[num];
					mask = new int[num];
					int c=0;
					for(int l=0;l<md.facenum;l++){
						ModelData.Face f = md.face[l];
						for(int j=0;j<f.num;j++){
							Triangle t = new Triangle();
							t.id = id;
							pols[c] = f.toTriangle(md, j, mat, t);
							orgpols[c] = new Triangle(t); // clone
							++c;
						}
					}
				}
				md.getBounds(boundbody); // 一応
			}
			// Posing here also sets needscolupdate, so the first query transforms the triangles.
			setFrame(0,0f); // ここでやる
		}
		
		public void updateMotion(int time)
		{
			// Converts animation time to a fractional frame, e.g. 12.75 becomes setFrame(12,
			// 0.75); with no animation on the part or its ancestors nothing changes.
			Animation a = getAnime(time);
			if(a==null) return;
			float t = AmpedStageData.this.mot.getFrameIndexf(a.getFrame(time));
			setFrame((int)t, t-(int)t);
		}
		
		void setFrame(int t, float w)
		{
			// After the base pose, boundbody is transformed by mat into bounds, which serves as
			// the reference box for the masks.
			super.setFrame(t,w);
			boundbody.transform1(mat, bounds);
			needscolupdate = true;
		}
		
		/**
		 *    遅延ｵｰﾀﾞｰｱｯﾌﾟ.
		 */
		public void updateCollision()
		{
			// Runs only when a query needs it, so several setFrame calls in one frame cost one
			// transform.
			if(!needscolupdate) return;
			final int n = num;
			for(int l=0;l<n;l++){
				orgpols[l].transform(mat, pols[l]);
				mask[l] = Mask3D.getMask32(bounds, pols[l].getRect(tmpRect));
			}
			needscolupdate = false;
		}
		
		public int getNumPolygon()
		{
			return num;
		}
		
		public Polygon polygonAt(int i)
		{
			return pols[i];
		}
		
		/**
		 *    範囲に掛かるﾎﾟﾘｺﾞﾝを out に追加する.
		 */
		int getPolygons(Rect3D r, Polygon[] out, int offs)
		{
			// Illusion or disabled parts add nothing; the per-polygon masks are compared with the
			// query's mask against the same bounds.
			if(!collisionenabled || illusion) return offs;
			updateCollision();
			
			int rmask = Mask3D.getMask32(bounds, r);
			final int n = num;
			for(int l=0;l<n;l++){
				if(!Mask3D.checkMask32(mask[l]&rmask)) continue;
				out[offs++] = pols[l];
			}
			return offs;
		}
		
		/**
		 *    移動範囲に掛かるﾎﾟﾘｺﾞﾝを out に追加する.
		 */
		int getPolygons(Rect3D r, Vector3D v, Polygon[] out, int offs)
		{
			if(!collisionenabled || illusion) return offs;
			updateCollision();
			
			// The swept box spans from the start point to start+v and is then grown by r's r, s
			// and t.
			Rect3D r2 = tmpRect.set(r.x,r.y,r.z,0,0,0).expand(r.x+v.x, r.y+v.y, r.z+v.z);
			r2.r += r.r;
			r2.s += r.s;
			r2.t += r.t;
			
			int rmask = Mask3D.getMask32(bounds, r2);
			final int n = num;
			for(int l=0;l<n;l++){
				if(!Mask3D.checkMask32(mask[l]&rmask)) continue;
				out[offs++] = pols[l];
			}
			return offs;
		}
		
		StageParts shallowClone(AmpedStageData d)
		{
			DynamicParts p = d.new DynamicParts();
			setTo(p);
			
			// orgpols is shared. pols and mask are fresh and empty, and they are filled on the
			// first updateCollision of the clone.
			p.num = num;
			p.needscolupdate = true;
			p.orgpols = orgpols; // 共有
			p.boundbody.set(boundbody);
			if(num>0){
				p.mask = new int[num];
				p.pols = new Polygon[num];
				int id = idx;
				for(int l=0;l<num;l++){
					// Each new polygon has the same subclass as the source so transform can fill
					// it, and keeps id idx.
					if(pols[l] instanceof Triangle)
						p.pols[l] = new Triangle();
					else
					if(pols[l] instanceof Quadrangle)
						p.pols[l] = new Quadrangle();
					p.pols[l].id = id;
				}
			}
			else{
				return p;
			}
			
			return p;
		}
	}
	
	
	/**
	 * Octree of fixed triangles; setBounds must come before addModel because both the masks and
	 * the root node use bounds.
	 */
	public static class StaticCollision
		extends OctTree
	{
		/*
		 * 物理的な箱.
		 * 
		 */
		Rect3D bounds = new Rect3D();
		
		int num;
		/**
		 * ローカル空間グローバル座標でデータを保持する
		 */
		Polygon[] pols;
		/**
		 * local box に対する mask
		 */
		int[] mask;
		
		StaticCollision()
		{
			super();
		}
		
		public int getNumPolygon()
		{
			return num;
		}
		
		public Polygon polygonAt(int i)
		{
			return pols[i];
		}

		void setBounds(Rect3D r)
		{
			// Keeps the given reference, so the caller's Rect3D becomes the collision bounds.
			bounds = r;
			getRootNode().setBounds(r);
		}
		
		public Rect3D getBounds()
		{
			return bounds;
		}
		
		/**
		 *    ｺﾘｼﾞｮﾝの追加.
		 * 長さ0のﾎﾟﾘｺﾞﾝは除く.
		 * @param id collision ID.
		 */
		void addModel(int id, ModelData md, Matrix m)
		{
			// Grows pols and mask by the full face count and keeps earlier entries; triangles
			// whose vx, vy and vz are all within 0.0001 of zero are skipped, so num can end below
			// the array length.
			Rect3D r_1 = new Rect3D();
			int n=0;
			for(int l=0;l<md.facenum;l++){ n += md.face[l].num;	}
			if(pols != null){
				final Polygon[] old = pols;
				pols = new Polygon[num+n];
				System.arraycopy(old, 0, pols, 0, num);
				final int[] oldm = mask;
				mask = new int[num+n];
				System.arraycopy(oldm, 0, mask, 0, num);
			}
			else{
				pols = new Polygon[n];
				mask = new int[n];
			}
			
			for(int l=0;l<md.facenum;l++){
				ModelData.Face f = md.face[l];
				for(int j=0;j<f.num;j++){
					Triangle t = f.toTriangle(md, j, m, new Triangle());
					if(Math.abs(t.vx) > 0.0001f || Math.abs(t.vy) > 0.0001f || Math.abs(t.vz) > 0.0001f){
						t.id = id;
						pols[num] = t;
						mask[num] = Mask3D.getMask32(bounds, t.getRect(r_1));
						// The octree stores the index into pols, which the getPolygons loops read
						// back from node id arrays.
						put(num);
						++num;
					}
				}
			}
		}
		
		public Rect3D getIDBounds(int id, Rect3D r)
		{
			return pols[id].getRect(r);
		}
		
		/**
		 *    範囲に掛かるﾎﾟﾘｺﾞﾝを out に追加する.
		 */
		int getPolygons(AmpedStageData d, Rect3D r, Polygon[] out, int offs)
		{
			// nodeBuf is shared scratch for up to 100 nodes. A polygon passes when its id bit is
			// set in colmask & dcolmask and its mask overlaps the query mask.
			Node[] n = d.nodeBuf;
			int nnum = getContainsNodes(r, n);
			int rmask = Mask3D.getMask32(bounds, r);
			
			long idmask;
			long colmask = d.colmask&d.dcolmask;
			
			for(int l=0;l<nnum;l++){
				int inum = n[l].num;
				int[] id = n[l].id;
				for(int j=0;j<inum;j++){
					int i = id[j];
					idmask = 1L<<pols[i].id;
					if((idmask & colmask) == 0) continue;
					if(!Mask3D.checkMask32(mask[i]&rmask)) continue;
					
					out[offs++] = pols[i];
				}
			}
			return offs;
		}
		
		/**
		 *    移動範囲に掛かるﾎﾟﾘｺﾞﾝを out に追加する.
		 */
		int getPolygons(AmpedStageData d, Rect3D r, Vector3D v, Polygon[] out, int offs, Rect3D tmpr)
		{
			Node[] n = d.nodeBuf;
			int nnum = getContainsNodes(r, v, n);
			
			// Same swept box as DynamicParts.getPolygons, built in the caller's scratch rect tmpr.
			Rect3D r2 = tmpr.set(r.x,r.y,r.z,0,0,0).expand(r.x+v.x, r.y+v.y, r.z+v.z);
			r2.r += r.r;
			r2.s += r.s;
			r2.t += r.t;
			
			int rmask = Mask3D.getMask32(bounds, r2);
			
			long idmask;
			long colmask = d.colmask&d.dcolmask;
			
			for(int l=0;l<nnum;l++){
				int inum = n[l].num;
				int[] id = n[l].id;
				for(int j=0;j<inum;j++){
					int i = id[j];
					idmask = 1L<<pols[i].id;
					if((idmask & colmask) == 0) continue;
					if(!Mask3D.checkMask32(mask[i]&rmask)) continue;
					out[offs++] = pols[i];
				}
			}
			
			return offs;
		}
	}
}
