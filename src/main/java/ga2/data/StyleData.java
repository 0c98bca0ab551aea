/*
 * Holds the catalog data for a character style and for the head, face, body and decoration parts
 * it can wear, along with the build and group records those entries refer to. Each type writes its
 * fields through Externalizable in a fixed order, and its readExternal must read them back in
 * exactly that order. A part's ID is its position in the matching array of
 * GameSetting.getSetting(), found by identity. Parts load their model and texture resources from
 * ResourceManager on first use and cache them. The static openMem methods later clear those caches
 * for every entry while holding KWTManager.PAINT_LOCK. Wearability always ends in _isWearable,
 * which checks a part's style list, sex and color against the style's own values.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;

import raldelin.data.ModelData;
import raldelin.data.MorphData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.data.SkinData;
import raldelin.geom.Rect3D;
import raldelin.gfx.Animation;
import raldelin.gfx.KGLModel;
import raldelin.gfx.MorphModel;
import raldelin.gfx.SkinModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.KWTManager;
import raldelin.util.ResourceManager;

/**
 * A style entry: the values shown here, its default part IDs and its group index, plus the fields
 * it inherits from TechOwner, which are also written in writeExternal.
 */
public class StyleData extends TechOwner implements AmpedItem {

	/**
	 * Sex codes. In _isWearable, a part sex of -1 accepts any style whose sex is not ROBO, while
	 * ALL_CONTAIN_ROBO also accepts ROBO styles.
	 */
	public static final int NONE = -2;
	public static final int ALL = -1;
	public static final int MALE = 0;
	public static final int FEMALE = 1;
	public static final int ROBO = 2;
	public static final int ALL_CONTAIN_ROBO = 3;
	
	/**
	 * Color codes that index colorfix. For example, RED (4) selects suffix "r", so a decoration
	 * with texture "hat" first tries "hatr.agi".
	 */
	public static final int YELLOW = 0;
	public static final int WHITE = 1;
	public static final int BLACK = 2;
	public static final int BLUE = 3;
	public static final int RED = 4;
	public static final String[] colorfix = {
		"y","w","b","b","r"
	};
	
	/**
	 * Base for wearable parts. getKind returns 1 for head, 2 for face, 3 for body and 4 for
	 * decoration, the same codes the static isWearable switches on.
	 */
	public static abstract class SlotItem implements Externalizable {

		public AbilityData[] ability;
		
		public abstract byte getKind();
		public abstract int getID();
		
		/**
		 * Adds val from every non-null ability whose type equals id and that is enabled for the
		 * style. It returns 0 when ability is null or the part is not wearable by that style. For
		 * example, two matching abilities with val 3 and 5 give 8.
		 */
		public int sumAbility(int style, int id){
			int sum=0;
			if(ability!=null && isWearable(style, getKind(), getID()) ){
					for(int i=0;i<ability.length;i++){
						if(ability[i]!=null && id==ability[i].type && ability[i].isEnabledStyle(style)){
							sum+=ability[i].val;
						}
					}
			}
			return sum;
		}
		
		/**
		 * Returns true as soon as one ability reports slot-equipable for the style. A null ability
		 * array or a part the style cannot wear gives false.
		 */
		public boolean isSlotEquipable(int style){
			if(ability!=null && isWearable(style, getKind(), getID())){
				for(int i=0;i<ability.length;i++){
					if(ability[i]!=null && ability[i].isSlotEquipable(style)){
						return true;
					}
				}
			}else{
				return false;
			}
			return false;
		}
		
		/**
		 * Unlike isSlotEquipable, this ignores wearability and only asks whether any ability is
		 * all-equipable.
		 */
		public boolean isAllEquipable() {
			if(ability!=null){
				for(int i=0;i<ability.length;i++){
					if(ability[i]!=null && ability[i].isAllEquipable()){
						return true;
					}
				}
			}else{
				return false;
			}
			return false;
		}

		/**
		 * Copies the ability array so a clone can replace entries without touching the original.
		 * The AbilityData elements themselves stay shared.
		 */
		protected SlotItem clone() throws CloneNotSupportedException {
			SlotItem clone = (SlotItem)super.clone();
			if(ability!=null){
				clone.ability=(AbilityData[]) ability.clone();
			}
			return clone;
		}
	}
	
	/**
	 * Number of face slots that Face and Decoration load models for, indices 0 to 9.
	 */
	public static final int FACE_NUM = 10;
	
	public String name;
	public String desc;
	public String tutorialdesc;
	
	/**
	 * Compared against each part's sex in _isWearable and written as one byte.
	 */
	public int sex;

	/**
	 * Compared against a Face or Body color in _isWearable, unless that part's color is -1.
	 */
	public int color;

	public int STR;
	public int TEC;
	public int SPD;
	public int JMP;
	public int DEF;
	
	/**
	 * Serialized as a short holding (int)(scale*100), so only two decimals survive. For example,
	 * 1.057 is written as 105 and reads back as 1.05.
	 */
	public float scale;
	
	public int defweapon = 1;
	public int[] voiceset;
	public int defemotion;

	/**
	 * These arrays are transient: writeExternal and readExternal never touch them.
	 */
	public transient int[] heads;
	public transient int[] faces;
	public transient int[] bodies;
	public transient int[] decos;
	public transient int[] accs;

	public int defhead,defface,defbody=20,defdeco;

	public int group;

	public boolean inprivate = false;

	public int efxicon;

	/** ベースステップの行動種類 */
	public int steptype=-1;

	public StyleData() {
	}
	
	public void status(int str,int tec,int spd,int jmp,int def) {
		STR=str;
		TEC=tec;
		SPD=spd;
		JMP=jmp;
		DEF=def;
	}

	public void setScale(float _scale) {
		this.scale=_scale;
	}

	/**
	 * Position of this exact object in the settings' style array, or -1 when it is not in it. The
	 * banner and icon paths are built from this value.
	 */
	public int getID() {
		return _getID(this,GameSetting.getSetting().style);
	}
	/**
	 * Linear search that compares with ==, so a clone or an equal copy gets -1. A null array also
	 * returns -1.
	 */
	static int _getID(Object o,Object[] items){
		if(items==null){
			return -1;
		}
		for (int i = 0; i < items.length; i++) {
			if(o==items[i]){
				return i;
			}
		}
		return -1;
	}

	/**
	 * Loads "style/<id>.agi" through the setting's local resources. getBannerPath gives the same
	 * name with the "$style/" prefix.
	 */
	public Texture getBanner() {
		return Texture.fromResource(
				GameSetting.getSetting().getLocalResource("style/"+getID()+".agi"));
	}

	public String getBannerPath() {
		return "$style/"+getID()+".agi";
	}

	public boolean isPrivately() {
		return inprivate;
	}

	public String getName() {
		return name;
	}

	public String getDesc() {
		return desc;
	}

	public String getIcon() {
		return "/icon/style/"+getID()+".agi";
	}

	public int getIconEffect() {
		return efxicon;
	}

	/**
	 * Head part, kind 1. Its model and texture resources are resolved lazily and kept until
	 * openCash.
	 */
	public static class Head extends SlotItem implements Cloneable,AmpedItem {
		
		public boolean privately;
		public boolean editdisable;
		
		public String name;
		public String path;
		public String texture;
		
		public int sex=-1;

		public AccessoryData.Parts ap;
		
		public byte getKind(){ return 1; }
		public int getID() {
			return _getID(this,GameSetting.getSetting().head);
		}
		
		/**
		 * Set by init and cleared by openCash. A null mdlr makes getHeadModel run init again.
		 */
		Resource mdlr;
		Resource texr;

		public int[] style;

		public int efxicon;

		/**
		 * Passes -1 as color, so heads ignore the style's color and only check the style list and
		 * sex.
		 */
		public boolean isWearable(int styleid) {
			return StyleData._isWearable(styleid,style,sex,-1);
		}
		
		public Head() {
		}
		
		/**
		 * super.clone runs SlotItem.clone, so the ability array is copied. The style array, ap and
		 * the cached resources stay shared.
		 */
		public Head clone() {
			try {
				return (Head) super.clone();
			} catch (CloneNotSupportedException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		
		/**
		 * Builds a new model from the cached resource on each call and replaces the texture on its
		 * first static model. It returns null when the resource gives no model.
		 */
		public KGLModel getHeadModel() {
			if(mdlr==null) {
				init();
			}
			KGLModel ret = KGLModel.fromResource(mdlr);
			if(null==ret)
				return null;
			applyTexture(ret.getStaticModels()[0]);
			return ret;
		}

		
		/**
		 * Calls init on every call, so it also refreshes mdlr. texr is only reassigned when both
		 * mdlr and texture are non-null.
		 */
		public boolean hasTexture() {
			init();
			if(texr!=null) {
				return true;
			}
			return false;
		}
		
		/**
		 * path is relative to /chara/head, and the texture is looked up in the "tex" directory
		 * beside the model, as "../tex/<texture>".
		 */
		void init() {
			mdlr = ResourceManager.getResource("/chara/head").getResource(path);
			if(mdlr!=null && texture!=null)
				texr = mdlr.getResource("../tex/"+texture);
		}

		/**
		 * Swaps texture slot 0 of renderer 0 for a GCTexture wrapping the loaded image. When texr
		 * is missing, the renderer has no texture slots, or loading returns null, the model keeps
		 * its built-in texture.
		 */
		private StaticModel applyTexture(StaticModel sm) {
			StaticModel.ModelRenderer mr = sm.getModel(0);
			if(texr!=null && mr!=null 
					&& mr.getTextures()!=null && mr.getTextures().length>0){
				Texture tex = Texture.fromResource(texr);
				if(tex!=null){
					tex = new GCTexture(tex);
					mr.getTextures()[0] = tex;
				}
			}
			return sm;
		}

		/**
		 * Drops the cached resources and ap's smd, so the next getHeadModel goes through init
		 * again.
		 */
		public void openCash() {
			if(ap!=null){
				ap.smd=null;
			}
			mdlr=null;
			texr=null;
		}

		/**
		 * Clears every head in the settings while holding KWTManager.PAINT_LOCK, so the loop
		 * cannot overlap code synchronized on that lock. An exception is printed and swallowed,
		 * and the heads after the failing one are left uncleared.
		 */
		public static void openMem() {
			try {
				synchronized (KWTManager.PAINT_LOCK){
					StyleData.Head[] all = GameSetting.getSetting().head;
					for(int i=0;i<all.length;i++){
						StyleData.Head item = all[i];
						if(item!=null){
							item.openCash();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * True when the flag is set or the name contains either of the two marker strings. name
		 * must not be null, because indexOf is called on it.
		 */
		public boolean isPrivately() {
			if( privately
					|| name.indexOf("公開禁止")>=0
					|| name.indexOf("（仮）")>=0 ){
				return true;
			}
			return false;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return null;
		}

		/**
		 * Returns a relative path with no leading slash, unlike StyleData.getIcon.
		 */
		public String getIcon() {
			return "icon/head/"+getID()+".agi";
		}

		public int getIconEffect() {
			return efxicon;
		}

		/**
		 * The field order here is the wire format and must match readExternal. sex is one byte: -1
		 * is written as 0xFF and comes back as -1 because readByte is signed. efxicon is masked on
		 * read to 0..255.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(privately);
			out.writeObject(name);
			out.writeObject(path);
			out.writeObject(texture);
			out.writeObject(style);
			out.writeByte(sex);
			out.writeByte(efxicon);
			out.writeObject(ability);
			// A presence flag comes first, so readExternal knows whether ap's own fields follow.
			if(ap!=null){
				out.writeBoolean(true);
				ap.writeExternal(out);
			}else{
				out.writeBoolean(false);
			}
			out.writeBoolean(editdisable);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			privately = in.readBoolean();
			name = (String) in.readObject();
			path = (String) in.readObject();
			texture = (String) in.readObject();
			style = (int[]) in.readObject();
			sex = in.readByte();
			// The mask turns the signed byte into 0..255. For example, 0xC8 reads as 200 instead
			// of -56.
			efxicon = in.readByte()&0xff;
			ability = (AbilityData[]) in.readObject();
			if(in.readBoolean()){
				ap = new AccessoryData.Parts();
				ap.readExternal(in);
			}
			editdisable = in.readBoolean();
		}
	}

	/**
	 * Face part, kind 2. It caches FACE_NUM model contents and their texture resources until
	 * releaseGLArrays.
	 */
	public static class Face extends SlotItem implements AmpedItem {
		
		public boolean privately;
		public boolean editdisable;
		
		public String name;
		public String path;
		/**
		 * Per-slot texture names are texture+"_"+i+".agi". The fallback uses the first two
		 * characters plus "0_"+i, so texture "ab3" at slot 4 tries "ab3_4.agi" and then
		 * "ab0_4.agi". The fallback needs a texture at least two characters long.
		 */
		public String texture="0";
		
		public int sex=-1;

		public int color=-1;
		
		public int voicetype;

		public int[] style;
		
		/**
		 * md holds ModelData or MorphData contents per slot, skel holds the skeleton content, and
		 * texr holds the per-slot texture resources. All three are nulled by releaseGLArrays.
		 */
		Object[] md;
		Object skel;
		Resource[] texr;

		public int efxicon;

		public Face() {
		}
		
		public byte getKind(){ return 2; }
		public int getID() {
			return _getID(this,GameSetting.getSetting().face);
		}
		
		/**
		 * Unlike Head and Decoration, a face also has to match the style's color unless its color
		 * is -1.
		 */
		public boolean isWearable(int styleid) { 
			return StyleData._isWearable(styleid,style,sex,color); 
		}
		
		/**
		 * Loads mdl/face_skeleton.kmd once and wraps it in a new StaticModel on each call. Content
		 * that is not ModelData throws a RuntimeException.
		 */
		public KGLModel[] getSkeltonFaces() {
			if(skel==null){
				Resource dir = ResourceManager.getResource("/chara/face").getResource(path);
				skel = dir.getResource("mdl/face_skeleton.kmd").getContent();
			}
			if(skel instanceof ModelData){
				StaticModel sm = new StaticModel((ModelData) skel);
				return new KGLModel[]{sm};
			}
			throw new RuntimeException("");
		}
		
		/**
		 * On the first call, each slot tries f<i>.kmd, then f<i>.mop, then f0.kmd. The texture
		 * name on the first face record of the cached data is nulled, and that change is seen by
		 * every model later built from the same data.
		 */
		public KGLModel[] getFaceModels() {
			if(md==null){
				Resource dir = ResourceManager.getResource("/chara/face").getResource(path);
				md = new Object[FACE_NUM];
				texr = new Resource[FACE_NUM];
				for(int i=0;i<FACE_NUM;i++){
					Resource res = dir.getResource("mdl/f"+i+".kmd");
					if(res==null)
						res = dir.getResource("mdl/f"+i+".mop");
					if(res==null)
						res = dir.getResource("mdl/f0.kmd");
					Object obj = res.getContent();
					if(obj instanceof ModelData){
						ModelData data = (ModelData) obj;
						if(data.facenum>0){
							data.face[0].texture=null;
						}
					}else if(obj instanceof MorphData){
						MorphData data = (MorphData) obj;
						if(data.facenum>0){
							data.face[0].texture=null;
						}
					}
					md[i]=obj;
					texr[i] = dir.getResource(texture+"_"+i+".agi");
					if(texr[i]==null){
						texr[i] = dir.getResource(texture.substring(0,2)+"0_"+i+".agi");
					}
				}
			}
			// Builds fresh models on every call over the shared cached data. A slot whose content
			// is neither ModelData nor MorphData stays null in the result.
			KGLModel[] km = new KGLModel[md.length];
			for(int i=0;i<FACE_NUM;i++){
				StaticModel.ModelRenderer mr;
				if(md[i] instanceof ModelData){
					StaticModel sm = new StaticModel((ModelData) md[i]);
					km[i]=sm;
					mr = sm.getModel(0);
				}else if(md[i] instanceof MorphData){
					MorphModel mm = new MorphModel((MorphData) md[i]);
					km[i]=mm;
					// Morph models expose their renderer directly instead of through getModel(0).
					mr = mm.getModelRenderer();
				}else{
					continue;
				}
				if(texr!=null && mr!=null 
						&& mr.getTextures()!=null && mr.getTextures().length>0){
					Texture tex = Texture.fromResource(texr[i]);
					if(tex!=null){
						tex = new GCTexture(tex);
						mr.getTextures()[0] = tex;
					}
				}
			}
			return km;
		}

		/**
		 * Only ModelData contents release their GL arrays; MorphData entries are just dropped.
		 * Clearing all three caches makes the next getFaceModels or getSkeltonFaces load
		 * everything again.
		 */
		public void releaseGLArrays() {
			if(skel instanceof ModelData){
				((ModelData) skel).releaseGLArrays();
			}
			if(md!=null){
				for(int i=0;i<md.length;i++){
					if(md[i] instanceof ModelData){
						((ModelData) md[i]).releaseGLArrays();
					}
				}
			}
			skel=null;
			md=null;
			texr=null;
		}

		/**
		 * Same pattern as Head.openMem, but calls releaseGLArrays on each face.
		 */
		public static void openMem() {
			try {
				synchronized (KWTManager.PAINT_LOCK){
					StyleData.Face[] all = GameSetting.getSetting().face;
					for(int i=0;i<all.length;i++){
						StyleData.Face item = all[i];
						if(item!=null){
							item.releaseGLArrays();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean isPrivately() {
			if( privately
					|| name.indexOf("公開禁止")>=0
					|| name.indexOf("（仮）")>=0 ){
				return true;
			}
			return false;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return null;
		}

		public String getIcon() {
			return "icon/face/"+getID()+".agi";
		}

		public int getIconEffect() {
			return efxicon;
		}

		/**
		 * Face adds color and voicetype bytes between sex and efxicon. readExternal must keep this
		 * order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(privately);
			out.writeObject(name);
			out.writeObject(path);
			out.writeObject(texture);
			out.writeObject(style);
			out.writeByte(sex);
			out.writeByte(color);
			out.writeByte(voicetype);
			out.writeByte(efxicon);
			out.writeObject(ability);
			out.writeBoolean(editdisable);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			privately = in.readBoolean();
			name = (String) in.readObject();
			path = (String) in.readObject();
			texture = (String) in.readObject();
			style = (int[]) in.readObject();
			sex = in.readByte();
			color = in.readByte();
			voicetype = in.readByte();
			efxicon = in.readByte()&0xff;
			ability = (AbilityData[]) in.readObject();
			editdisable = in.readBoolean();
		}
	}

	/**
	 * Body part, kind 3. It caches its skin data, body model and up to five left-hand and five
	 * right-hand models.
	 */
	public static class Body extends SlotItem implements Cloneable,AmpedItem {

		public boolean privately;
		public boolean editdisable;
		
		public String name;
		public String path;
		
		/**
		 * build is the name passed to findBuild. texture2 replaces texture when
		 * ScriptModelData.changemodel is set.
		 */
		public String build;
		public String texture;
		public String texture2;
		
		public int sex=-1;

		public int color=-1;
		
		public int[] style;

		public AccessoryData.Parts[] accsparts;

		/**
		 * The Build resolved from build, cached by getBuild.
		 */
		Build bld;
		
		public byte getKind(){ return 3; }
		public int getID() {
			return _getID(this,GameSetting.getSetting().body);
		}
		
		public boolean isWearable(int styleid) { 
			return StyleData._isWearable(styleid,style,sex,color); 
		}
		
		/**
		 * A null skn is the signal for getBodyModel and both hand getters to run init.
		 */
		SkinData skn;
		ModelData bmd;
		ModelData[] lhmd;
		ModelData[] rhmd;
		Resource texr;

		public int efxicon;

		public Body() {
		}
		
		/**
		 * The "base" motion of the build is cast to SkinData, so it must be skin data. A missing
		 * lhand<i> or rhand<i> resource leaves a null slot. The texture variant is chosen here, so
		 * changing changemodel afterwards has no effect until releaseGLArrays forces init again.
		 */
		public void init() {
			getBuild();
			Resource br = ResourceManager.getResource("/chara/body").getResource(path);
			skn = (SkinData) bld.getMotion("base");
			bmd = (ModelData) br.getResource("mdl/body.kmd").getContent();
			lhmd = new ModelData[5];
			rhmd = new ModelData[5];
			for (int i = 0; i < 5; i++) {
				Resource res = br.getResource("mdl/lhand"+i+".kmd");
				lhmd[i] = res==null ? null : (ModelData)res.getContent();
				if(lhmd[i]!=null && lhmd[i].facenum>0){
					lhmd[i].face[0].texture=null;
				}
				res = br.getResource("mdl/rhand"+i+".kmd");
				rhmd[i] = res==null ? null : (ModelData)res.getContent();
				if(rhmd[i]!=null && rhmd[i].facenum>0){
					rhmd[i].face[0].texture=null;
				}
			}
			if(texture!=null){
				String tex = (ScriptModelData.changemodel && texture2!=null) 
										? texture2 : texture;
				texr = br.getResource(tex+".agi");
			}
		}

		/**
		 * Always checks the primary texture name and never texture2.
		 */
		public boolean hasTexture() {
			Resource br = ResourceManager.getResource("/chara/body").getResource(path+"/"+texture+".agi");
			if(br!=null) {
				return true;
			}
			return false;
		}

		/**
		 * Expects path/texture.agi to exist and to hold a GLImage.
		 */
		public GLImage getTexImage() {
			return (GLImage) ResourceManager.getResource("/chara/body").getResource(path+"/"+texture+".agi").getContent();
		}
		
		/**
		 * The accsparts array is copied with its elements shared, and SlotItem.clone copies
		 * ability. bld and the cached models stay shared.
		 */
		public Body clone() {
			try {
				Body clone = (Body) super.clone();
				if(accsparts!=null){
					clone.accsparts = accsparts.clone();
				}
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new UnsupportedOperationException(e);
			}
		}

		/**
		 * Caches the first non-null result. A null lookup is retried on the next call.
		 */
		public Build getBuild() {
			if(bld==null){
				bld = GameSetting.getSetting().findBuild(build);
			}
			return bld;
		}
		
		/**
		 * A new StaticModel wraps the shared bmd on each call, while the SkinData is shared across
		 * every model returned.
		 */
		public SkinModel getBodyModel() {
			if(skn==null){
				init();
			}
			StaticModel sm = new StaticModel(bmd);
			SkinModel model = new SkinModel();
			model.setSkinData(skn);
			model.setStaticModel(sm);
			applyTexture(sm);
			return model;
		}

		/**
		 * The result has the same length as lhmd, which is 5 after init, and keeps a null wherever
		 * no hand model exists.
		 */
		public StaticModel[] getLHandModels() {
			if(skn==null){
				init();
			}
			StaticModel[] sm = new StaticModel[lhmd.length];
			for (int i = 0; i < sm.length; i++) {
				sm[i] = lhmd[i]==null ? null 
								: applyTexture(new StaticModel(lhmd[i]));
			}
			return sm;
		}

		public StaticModel[] getRHandModels() {
			if(skn==null){
				init();
			}
			StaticModel[] sm = new StaticModel[rhmd.length];
			for (int i = 0; i < sm.length; i++) {
				sm[i] = rhmd[i]==null ? null 
								: applyTexture(new StaticModel(rhmd[i]));
			}
			return sm;
		}
		
		private StaticModel applyTexture(StaticModel sm) {
			StaticModel.ModelRenderer mr = sm.getModel(0);
			if(texr!=null && mr!=null
					&& mr.getTextures()!=null && mr.getTextures().length>0){
				Texture tex = Texture.fromResource(texr);
				if(tex!=null){
					tex = new GCTexture(tex);
					mr.getTextures()[0] = tex;
				}
			}
			return sm;
		}

		/**
		 * Releases GL arrays of the skin's model, the body and both hand sets, and clears
		 * accsparts' smd. bld is kept, so the build lookup is not repeated.
		 */
		public void releaseGLArrays() {
			if(skn!=null && skn.model!=null)
				skn.model.releaseGLArrays();
			if(bmd!=null)
				bmd.releaseGLArrays();
			if(lhmd!=null){
				for(int i=0;i<lhmd.length;i++){
					if(lhmd[i]!=null){
						lhmd[i].releaseGLArrays();
					}
				}
			}
			if(rhmd!=null){
				for(int i=0;i<rhmd.length;i++){
					if(rhmd[i]!=null){
						rhmd[i].releaseGLArrays();
					}
				}
			}
			if(accsparts!=null){
				for(int i=0;i<accsparts.length;i++){
					if(accsparts[i]!=null){
						accsparts[i].smd=null;
					}
				}
			}
			skn=null;
			bmd=null;
			lhmd=null;
			rhmd=null;
			texr=null;
		}

		public static void openMem() {
			try {
				synchronized (KWTManager.PAINT_LOCK){
					StyleData.Body[] all = GameSetting.getSetting().body;
					for(int i=0;i<all.length;i++){
						StyleData.Body item = all[i];
						if(item!=null){
							item.releaseGLArrays();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Calls the three getters only for their side effect of running init and filling the
		 * caches. The built models are thrown away.
		 */
		public void preload() {
			getBodyModel();
			getLHandModels();
			getRHandModels();
		}

		public boolean isPrivately() {
			if( privately 
					|| name.indexOf("公開禁止")>=0
					|| name.indexOf("（仮）")>=0 ){
				return true;
			}
			return false;
		}

		public String getName() {
			return name;
		}

		public String getDesc() {
			return null;
		}

		/**
		 * Under changemodel, a body with texture2 uses the "_kr" icon variant.
		 */
		public String getIcon() {
			return (ScriptModelData.changemodel && texture2!=null) 
									? "icon/body/"+getID()+"_kr.agi"
									: "icon/body/"+getID()+".agi";
		}

		public int getIconEffect() {
			return efxicon;
		}

		/**
		 * The accsparts count is written as one byte, and every element must be non-null.
		 * readExternal treats a count of 0 as no array and leaves accsparts null.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(privately);
			out.writeObject(name);
			out.writeObject(path);
			out.writeObject(build);
			out.writeObject(texture);
			out.writeObject(texture2);
			out.writeObject(style);
			out.writeByte(sex);
			out.writeByte(color);
			if(accsparts!=null){
				out.writeByte(accsparts.length);
				for(int i=0;i<accsparts.length;i++){
					accsparts[i].writeExternal(out);
				}
			}else{
				out.writeByte(0);
			}
			out.writeByte(efxicon);
			out.writeObject(ability);
			out.writeBoolean(editdisable);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			privately = in.readBoolean();
			name = (String) in.readObject();
			path = (String) in.readObject();
			build = (String) in.readObject();
			texture = (String) in.readObject();
			texture2 = (String) in.readObject();
			style = (int[]) in.readObject();
			sex = in.readByte();
			color = in.readByte();
			// readByte is signed, so only counts up to 127 rebuild the array.
			int len = in.readByte();
			if(len>0){
				accsparts = new AccessoryData.Parts[len];
				for(int i=0;i<len;i++){
					accsparts[i] = new AccessoryData.Parts();
					accsparts[i].readExternal(in);
				}
			}
			efxicon = in.readByte()&0xff;
			ability = (AbilityData[]) in.readObject();
			editdisable = in.readBoolean();
		}

	}
	
	/**
	 * Decoration part, kind 4. Its models are chosen per face slot and its texture per face color.
	 */
	public static class Decoration extends SlotItem implements Cloneable,AmpedItem {

		public boolean privately;
		public boolean editdisable;
		
		public String name;
		public String path;
		public String texture;
		
		public int sex=-1;

		/**
		 * Passed to setBlend on every model that getDecorationModels returns.
		 */
		public int blend;
		
		public int[] style;

		/** 装備時に隠れる部位 */
		public int vanishparts;
		/** 装備時に置き換わる本体の部位 */
		public int replacebodyparts;

		public AccessoryData.Parts[] accsparts;

		Resource texr;
		
		/**
		 * Set by init even when texr could not be resolved. openCash resets it.
		 */
		boolean init;

		public int efxicon;
		
		/**
		 * texr is the "tex" directory under the decoration path, not a single file. It is resolved
		 * only when both path and texture are set.
		 */
		void init() {
			init=true;
			if(path!=null && texture!=null)
			 	texr = ResourceManager.getResource("/chara/deco").getResource(path).getResource("tex");
		}
		
		public Decoration() {
		}
		
		public byte getKind(){ return 4; }
		public int getID() {
			return _getID(this,GameSetting.getSetting().deco);
		}
		
		public boolean isWearable(int styleid) { 
			return StyleData._isWearable(styleid,style,sex,-1); 
		}
		
		public Decoration clone() {
			try {
				Decoration clone = (Decoration) super.clone();
				if(accsparts!=null) {
					clone.accsparts = accsparts.clone();
				}
				return clone;
			} catch (CloneNotSupportedException e) {
				throw new UnsupportedOperationException(e);
			}
		}
		
		/**
		 * Runs init on every call, so it also sets the init flag.
		 */
		public boolean hasTexture() {
			init();
			if(texr!=null) {
				return true;
			}
			return false;
		}

		/**
		 * Returns null when path is null. For each slot it tries mdl/<face.path><i>.kmd, then
		 * <face.path>0.kmd, then default<i>.kmd, then default0.kmd. With face path "f01" and slot
		 * 3, the first try is "mdl/f013.kmd". faceid must resolve to a face, and the content must
		 * be a StaticModel.
		 */
		public StaticModel[] getDecorationModels(int faceid) {
			if(path==null){
				return null;
			}
			if(!init){
				init();
			}
			StyleData.Face face = GameSetting.getSetting().getFace(faceid);
			Resource rr = ResourceManager.getResource("/chara/deco").getResource(path);
			StaticModel[] models = new StaticModel[FACE_NUM];
			for(int i=0;i<FACE_NUM;i++){
				Resource res = rr.getResource("mdl/"+face.path+i+".kmd");
				if(res==null){
					res = rr.getResource("mdl/"+face.path+"0.kmd");
				}
				if(res==null){
					res = rr.getResource("mdl/default"+i+".kmd");
				}
				if(res==null){
					res = rr.getResource("mdl/default0.kmd");
				}
				StaticModel sm = (StaticModel) KGLModel.fromResource(res);
				sm.setBlend(blend);
				applyTexture(sm,face.color);
				models[i] = sm;
			}
			return models;
		}
		
		/**
		 * A color inside colorfix picks a suffixed file, with texture+".agi" as the fallback. With
		 * texture "hat" and BLUE (3), "hatb.agi" is tried first, then "hat.agi". Any other color
		 * goes straight to "hat.agi".
		 */
		private StaticModel applyTexture(StaticModel sm,int color) {
			StaticModel.ModelRenderer mr = sm.getModel(0);
			if(texr!=null && mr!=null 
					&& mr.getTextures()!=null && mr.getTextures().length>0){
				Resource res = (color>=0 
						&& color<colorfix.length) ? 
							texr.getResource(texture+colorfix[color]+".agi") 
							: null;
				if(res==null)
					res = texr.getResource(texture+".agi");
				Texture tex = Texture.fromResource(res);
				if(tex!=null){
					tex = new GCTexture(tex);
					mr.getTextures()[0] = tex;
				}
			}
			return sm;
		}

		/**
		 * Clears texr and the init flag, so the next getDecorationModels resolves texr again.
		 */
		public void openCash() {
			if(accsparts!=null){
				for(int i=0;i<accsparts.length;i++){
					if(accsparts[i]!=null){
						accsparts[i].smd=null;
					}
				}
			}
			texr=null;
			init=false;
		}

		public static void openMem() {
			try {
				synchronized (KWTManager.PAINT_LOCK){
					StyleData.Decoration[] all = GameSetting.getSetting().deco;
					for(int i=0;i<all.length;i++){
						StyleData.Decoration item = all[i];
						if(item!=null){
							item.openCash();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public boolean isPrivately() {
			if( privately 
					|| name.indexOf("公開禁止")>=0
					|| name.indexOf("（仮）")>=0 ){
				return true;
			}
			return false;
		}
		
		public String getName() {
			return name;
		}

		public String getDesc() {
			return null;
		}

		public String getIcon() {
			return "icon/deco/"+getID()+".agi";
		}

		public int getIconEffect() {
			return efxicon;
		}

		/**
		 * vanishparts and replacebodyparts are written as bytes and read back masked, so only
		 * their low 8 bits survive.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeBoolean(privately);
			out.writeObject(name);
			out.writeObject(path);
			out.writeObject(texture);
			out.writeObject(style);
			out.writeByte(sex);
			out.writeByte(blend);
			if(accsparts!=null){
				out.writeByte(accsparts.length);
				for(int i=0;i<accsparts.length;i++){
					accsparts[i].writeExternal(out);
				}
			}else{
				out.writeByte(0);
			}
			out.writeByte(efxicon);
			out.writeObject(ability);
			out.writeByte(vanishparts);
			out.writeByte(replacebodyparts);
			out.writeBoolean(editdisable);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			privately = in.readBoolean();
			name = (String) in.readObject();
			path = (String) in.readObject();
			texture = (String) in.readObject();
			style = (int[]) in.readObject();
			sex = in.readByte();
			blend = in.readByte();
			int len = in.readByte();
			if(len>0){
				accsparts = new AccessoryData.Parts[len];
				for(int i=0;i<len;i++){
					accsparts[i] = new AccessoryData.Parts();
					accsparts[i].readExternal(in);
				}
			}
			efxicon = in.readByte()&0xff;
			ability = (AbilityData[]) in.readObject();
			vanishparts = in.readByte()&0xff;
			replacebodyparts = in.readByte()&0xff;
			editdisable = in.readBoolean();
		}

	}
	
	/**
	 * Per-build scales, collision and attack bounds, reach values and an optional skeleton body,
	 * plus a motion cache keyed by motion name.
	 */
	public static class Build implements Externalizable {
		public String name;
		public String motname;

		public float basescale=1,facescale=1;

		public final Rect3D colbnd = new Rect3D();
		public final Rect3D atkbnd = new Rect3D();
		
		/** 本体あたり判定の中心Y座標  */
		public float coly;
		/** 本体あたり判定の半径  */
		public float colr;
		public float footy;
		public float footlen;

		public float armreach=1,armwidth=1;
		public float legreach=1,legwidth=1;
		public float otherreach=1,otherwidth=1;

		/**
		 * Maps a motion name to its MotionData. It is replaced, never cleared in place, by
		 * resetMotionCache.
		 */
		private HashMap animes;

		public Body skeleton;

		public float accsscale=1;

		public Build() {
			basescale = legwidth = legreach = armwidth = armreach = 1;
			animes = new HashMap();
		}

		/**
		 * A cache hit returns at once. Otherwise it loads "/action/anime/<motname, or name when
		 * motname is null>_<name>.skn". For example, name "m1" and motion "base" give
		 * "/action/anime/m1_base.skn". A missing resource or non-MotionData content returns null
		 * and caches nothing, so the next call looks it up again.
		 */
		public synchronized MotionData getMotion(String name) {
			MotionData mot = (MotionData) animes.get(name);
			if(mot!=null){
				return mot;
			}
			String animeName;
			if(this.motname!=null)
				animeName = this.motname;
			else
				animeName = this.name;
			Resource res = ResourceManager.getResource("/action/anime/"+animeName+"_"+name+".skn");
			if(res==null)
				return null;
			Object obj = res.getContent();
			if(obj instanceof MotionData) {
				mot = (MotionData) obj;
				animes.put(name,mot);
			}
			else {
				System.err.println("getMotion error????? name:"+animeName+" s:"+
						name+"  res:"+ResourceManager.getResource("/action/anime/"+animeName+"_"+name+".skn"));
			}
			return mot;
		}

		/**
		 * Synchronized like getMotion, so a lookup and a reset cannot run on the map at the same
		 * time.
		 */
		public synchronized void resetMotionCache() {
			animes = new HashMap();
		}

		/**
		 * Resets the motion cache of every build in the settings while holding
		 * KWTManager.PAINT_LOCK. An exception is printed and swallowed.
		 */
		public static void openMem() {
			try {
				synchronized (KWTManager.PAINT_LOCK){
					Build[] all = GameSetting.getSetting().build;
					for(int i=0;i<all.length;i++){
						Build item = all[i];
						if(item!=null){
							item.resetMotionCache();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * A presence flag comes before the skeleton's Body fields, and accsscale is last.
		 * readExternal reads in the same order.
		 */
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
			out.writeObject(motname);
			out.writeFloat(basescale);
			out.writeFloat(facescale);
			colbnd.writeExternal(out);
			atkbnd.writeExternal(out);
			out.writeFloat(coly);
			out.writeFloat(colr);
			out.writeFloat(footy);
			out.writeFloat(footlen);
			out.writeFloat(armreach);
			out.writeFloat(armwidth);
			out.writeFloat(legreach);
			out.writeFloat(legwidth);
			out.writeFloat(otherreach);
			out.writeFloat(otherwidth);
			if(skeleton==null){
				out.writeBoolean(false);
			}else{
				out.writeBoolean(true);
				skeleton.writeExternal(out);
			}
			out.writeFloat(accsscale);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			name = (String) in.readObject();
			motname = (String) in.readObject();
			basescale = in.readFloat();
			facescale = in.readFloat();
			colbnd.readExternal(in);
			atkbnd.readExternal(in);
			coly = in.readFloat();
			colr = in.readFloat();
			footy = in.readFloat();
			footlen = in.readFloat();
			armreach = in.readFloat();
			armwidth = in.readFloat();
			legreach = in.readFloat();
			legwidth = in.readFloat();
			otherreach = in.readFloat();
			otherwidth = in.readFloat();
			if(in.readBoolean()){
				skeleton = new Body();
				skeleton.readExternal(in);
			}
			accsscale = in.readFloat();
		}
		
	}

	/**
	 * Style group whose level thresholds are all derived from lvexp.
	 */
	public static class Group implements Externalizable {
		public String name;
		public int lvexp = 50;
		public String[] lvname;
		public String aimimage;

		/**
		 * The thresholds are lvexp, 3*lvexp and 6*lvexp. With lvexp 50: exp 49 gives 0, 50 to 149
		 * gives 1, 150 to 299 gives 2, and 300 or more gives 3.
		 */
		public int getLevel(int exp){
			if(exp<lvexp){
				return 0;
			}
			if(exp<lvexp*3){
				return 1;
			}
			if(exp<lvexp*6){
				return 2;
			}
			return 3;
		}

		/**
		 * Inverse of getLevel: the smallest exp for levels 1 to 3, and 0 for level 0 or any other
		 * value.
		 */
		public int getLevelExp(int lv){
			switch (lv) {
			case 1:  return lvexp;
			case 2:  return lvexp*3;
			case 3:  return lvexp*6;
			default: return 0;
			}
		}

		/** 最大１２ */
		public int getLevelGauge(int exp){
			// Integer division, then capped. With lvexp 50, exp 75 gives 150/50 = 3, and exp 300
			// reaches the cap of 12, the same point where getLevel reaches level 3.
			return Math.min(exp*2/lvexp,12);
		}

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeObject(name);
			// lvexp is written as a short and read back signed, so values above 32767 do not
			// survive.
			out.writeShort(lvexp);
			out.writeObject(lvname);
			out.writeObject(aimimage);
		}

		public void readExternal(ObjectInput in) throws IOException,
				ClassNotFoundException {
			name = (String) in.readObject();
			lvexp = in.readShort();
			lvname = (String[]) in.readObject();
			aimimage = (String) in.readObject();
		}
		
	}

	/**
	 * Picks the part's check by its runtime type and passes this style's ID.
	 */
	public boolean isWearable(AmpedItem i){
		if(i instanceof Head){
			// ID 0 の頭部はどのスタイルでも装備可能
			if(((Head)i).getID()==0)
				return true;
			return ((Head)i).isWearable(getID());
		}else if(i instanceof Body){
			return ((Body)i).isWearable(getID());
		}else if(i instanceof Face){
			return ((Face)i).isWearable(getID());
		}else if(i instanceof Decoration){
			return ((Decoration)i).isWearable(getID());
		}else if(i instanceof AccessoryData){
			return ((AccessoryData)i).isWearable(getID());
		}
		return true; /* その他は常に装備可能 */
	}
	
	/**
	 * Same dispatch by kind code: 1 head, 2 face, 3 body, 4 decoration, 5 accessory. An ID that
	 * resolves to no part gives false.
	 */
	public static boolean isWearable(int styleid,int kind,int id) {
		GameSetting set = GameSetting.getSetting();
		switch (kind) {
			case 1: {
				if(id==0) // ID 0 の頭部はどのスタイルでも装備可能
					return true;
				StyleData.Head head = set.getHead(id);
				return head==null ? false : head.isWearable(styleid);
			}
			case 3: {
				StyleData.Body body = set.getBody(id);
				return body==null ? false : body.isWearable(styleid);
			}
			case 2: {
				StyleData.Face face = set.getFace(id);
				return face==null ? false : face.isWearable(styleid);
			}
			case 4: {
				StyleData.Decoration deco = set.getDecoration(id);
				return deco==null ? false : deco.isWearable(styleid);
			}
			case 5: {
				AccessoryData accs = set.getAccs(id);
				return accs==null ? false : accs.isWearable(styleid);
			}
		}
		return true; /* その他は常に装備可能 */
	}
	
	/**
	 * A non-null style list must contain styleid. Then the sex rule applies, then color -1 or an
	 * exact color match. For example, a part with sex -1, color -1 and no list fits a FEMALE style
	 * but not a ROBO one. getStyle must resolve styleid, because styleData is dereferenced.
	 */
	static boolean _isWearable(int styleid,int[] style,int _sex,int _color) {
		StyleData styleData = GameSetting.getSetting().getStyle(styleid);
		if(style!=null){
			boolean ok=false;
			for (int i = 0; i < style.length; i++) {
				if(style[i]==styleid){
					ok=true;
					break;
				}
			}
			if(!ok){
				return false;
			}
		}
		if( (_sex==-1 && styleData.sex!=ROBO)
				|| (_sex==ALL_CONTAIN_ROBO)
				|| (_sex==styleData.sex) ) {
			if(_color==-1 || _color==styleData.color) {
				return true;
			}
		}
		return false;
	}

	/**
	 * group must be a valid index into the settings' stylegroup array.
	 */
	public Group getGroup() {
		return GameSetting.getSetting().stylegroup[group];
	}
	public int getLevel(int exp) {
		return getGroup().getLevel(exp);
	}
	public int getLevelGauge(int exp) {
		return getGroup().getLevelGauge(exp);
	}

	/**
	 * Fields not declared in this class are inherited from TechOwner. The stats are single bytes
	 * read back masked to 0..255. defweapon is read unsigned, while the other shorts are read
	 * signed. steptype is a signed byte, so its default of -1 round-trips.
	 */
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(name);
		out.writeByte(sex);
		out.writeByte(color);
		out.writeByte(STR);
		out.writeByte(TEC);
		out.writeByte(SPD);
		out.writeByte(JMP);
		out.writeByte(DEF);
		out.writeShort((int)(scale*100));
		out.writeObject(basemotion);
		out.writeObject(anime);
		out.writeObject(fightingpose);
		out.writeObject(face);
		out.writeObject(tec);
		out.writeObject(ability);
		out.writeShort(defweapon);
		out.writeObject(voiceset);
		out.writeShort(defemotion);
		out.writeShort(defhead);
		out.writeShort(defface);
		out.writeShort(defbody);
		out.writeShort(defdeco);
		out.writeShort(group);
		out.writeBoolean(inprivate);
		out.writeByte(efxicon);
		out.writeByte(steptype);
		out.writeObject(hand);
		out.writeObject(tutorialdesc);
	}

	/**
	 * Must mirror writeExternal field by field. The transient part arrays keep whatever values
	 * they held before.
	 */
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		name = (String) in.readObject();
		sex = in.readByte();
		color = in.readByte();
		STR = in.readByte()&0xff;
		TEC = in.readByte()&0xff;
		SPD = in.readByte()&0xff;
		JMP = in.readByte()&0xff;
		DEF = in.readByte()&0xff;
		scale = in.readShort()/100f;
		basemotion = (String) in.readObject();
		anime = (Animation[]) in.readObject();
		fightingpose = (FightingPose) in.readObject();
		face = (int[]) in.readObject();
		tec = (TechData[]) in.readObject();
		ability = (AbilityData[]) in.readObject();
		defweapon = in.readShort()&0xffff;
		voiceset = (int[]) in.readObject();
		defemotion = in.readShort();
		defhead = in.readShort();
		defface = in.readShort();
		defbody = in.readShort();
		defdeco = in.readShort();
		group = in.readShort();
		inprivate = in.readBoolean();
		efxicon = in.readByte()&0xff;
		steptype = in.readByte();
		hand = (int[]) in.readObject();
		tutorialdesc = (String) in.readObject();
	}
}
