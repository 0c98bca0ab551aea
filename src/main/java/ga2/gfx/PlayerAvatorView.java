/*
 * Builds and drives a player's 3D avatar from a PlayerViewData. It looks up body, face, head,
 * decoration and accessory style entries in GameSetting and drives a skinned body. Hand models
 * hang on the "Larm3" and "Rarm3" joints, and head, face and decoration models on the "head"
 * joint; other attached pieces are kept as PartsView instances. Two PartsSet instances hold a
 * normal and a skeleton variant of body, faces and hands, and changeSkeleton picks which one
 * supplies the active models. A per-player skin is fetched through SkinManager when draw calls
 * checkSkin. It can swap textures, tint colors and reshape head vertices, and the GPU resources it
 * creates are kept for later release by disposeSkin. One of the setData overloads must run before
 * update, drawing or the animation methods, because they all go through body.
 */
package ga2.gfx;

import ga2.client.GetAmped2;
import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.NPCInfo;
import ga2.data.PlayerSkinCipherData;
import ga2.data.PlayerSkinData;
import ga2.data.PlayerViewData;
import ga2.data.SkinItem;
import ga2.data.StyleData;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StagePlayerData;

import java.util.ArrayList;
import java.util.Hashtable;

import raldelin.data.MixtureData;
import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.gfx.Animation;
import raldelin.gfx.Attribute;
import raldelin.gfx.GLArray;
import raldelin.gfx.GLGraphics;
import raldelin.gfx.GLRegistry;
import raldelin.gfx.GLRunnable;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLModel;
import raldelin.gfx.Mixture;
import raldelin.gfx.MorphModel;
import raldelin.gfx.Scene;
import raldelin.gfx.SkinModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GLImage;
import raldelin.gfx.img.GLImageTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.KWTManager;
import raldelin.util.RaldelinUtil;

public class PlayerAvatorView extends PlayerView {

	/**
	 * Base face orientation: minus a quarter turn in heading and pitch. setData, setBody and
	 * setReference copy it into fmat and scale it by fmatscale; fmat then positions head, face and
	 * decoration relative to the "head" joint.
	 */
	protected static final Matrix _fmat = Quaternion.getHPBQuaternion(-1.5707964f, -1.5707964f, 0, new Quaternion()).toMatrix();
	/**
	 * Shared zero-length array, so that parts is never null and loops over it need no null check.
	 */
	private static final PartsView[] EMPTY_PARTS = new PartsView[0];
	
	/**
	 * Fallback attachment descriptor for heads that are morph or skin models when their head style
	 * has no ap of its own.
	 */
	static final AccessoryData.Parts headap;
	static {
		headap = new AccessoryData.Parts();
		headap.parts = -1;
		headap.path = "headap.scm";
	}
	
	/**
	 * Style entries currently applied. setBody, setFace, setHead and setDecoration replace them
	 * together with the matching ids in locpvd.
	 */
	StyleData.Body sbody;
	StyleData.Face sface;
	StyleData.Head shead;
	StyleData.Decoration sdeco;
	/**
	 * Bitmask of body parts taken over by the decoration or accessories; body-part views whose
	 * bodyparts bits overlap it are not created.
	 */
	int replacebodyparts;
	AccessoryData accsdata;
	PlayerSkinCipherData skin;
	/**
	 * Second clone of the view data holding the ids actually applied; setSkin compares against it,
	 * while pvd keeps the requested ids and the c_* conversion ids.
	 */
	PlayerViewData locpvd;
	/**
	 * checkSkin looks up the skin once while skinchecked is false, and again on every call while
	 * loading is true.
	 */
	boolean skinchecked;
	boolean loading;
	SkinModel body;
	StaticModel lhand, rhand;
	KGLModel face, head;
	StaticModel deco;
	/**
	 * Indices into the active PartsSet; PartsSet falls back to slot 0 when an index is out of
	 * range.
	 */
	int fidx, lhidx, rhidx;
	/**
	 * 0 and 3 select normalset, 1 and 2 select skulset. In setupDrawModel, values above 1 also add
	 * a tinted overlay of the normal models.
	 */
	int skultype;
	float pscale, afscale;
	int defcolor;
	JointModelBase.Joint fj, lj, rj;
	/**
	 * Order matters: setupDrawModel draws these in array order.
	 */
	PartsView[] parts = EMPTY_PARTS;
	final Matrix fmat = new Matrix();
	float fmatscale = 1f;
	PartsSet normalset = new PartsSet(), skulset = new PartsSet();
	PartsSet set = normalset;
	/**
	 * Decoration models per face index; changeFace indexes it directly with the face index.
	 */
	StaticModel[] decos;
	
	int[] skills;
	/**
	 * Name of the last motion applied through setBodyMotion, reapplied whenever the body model is
	 * swapped.
	 */
	String motion;
	/**
	 * Textures and color arrays created for the current skin, kept so that disposeSkin can release
	 * them.
	 */
	ArrayList skinresources;
	
	PlayerModel pm;
	

	public PlayerAvatorView () {
		this(true);
	}
	
	public PlayerAvatorView (boolean drawedge) {
		initAttrib();
		setEdge(drawedge);
	}

	/**
	 * Reset is needed when the stage data's scale, face scale or default color differ from the
	 * values last passed to setData; with null stage data only the superclass test decides.
	 */
	public boolean needsResetData (PlayerViewData _pvd, StagePlayerData _psd) {
		if ((_psd != null && (_psd.scale != pscale || _psd.adjustfacescale != afscale || _psd.defcolor != defcolor)) || super.needsResetData(_pvd, _psd))
			return true;
		
		return false;
	}
	
	/**
	 * Requires non-null stage data, since its fields are read directly.
	 */
	public void setData (PlayerViewData _pvd, StagePlayerData _psd) {
		setData(_pvd, _psd.scale, _psd.adjustfacescale, _psd.defcolor);
	}
	
	/**
	 * Defaults the face scale to 1 and the default color to -1.
	 */
	public void setData (PlayerViewData d, float _pscale) {
		setData(d, _pscale, 1f, -1);
	}

	/**
	 * Rebuilds everything from scratch. The data is cloned twice so that skin and conversion
	 * changes to locpvd never alter pvd. Missing body styles fall back to id 20 and missing heads
	 * to id 0; face, decoration and accessory ids are used as found.
	 */
	private void setData (PlayerViewData d, float _pscale, float _afscale, int _defcolor) {
		pvd = (PlayerViewData)d.clone();
		locpvd = (PlayerViewData)d.clone();
		pscale = _pscale;
		afscale = _afscale;
		defcolor = _defcolor;
		
		GameSetting gs = GameSetting.getSetting();
		StyleData.Body b = gs.getBody(d.body);
		if (b == null) b = gs.getBody(20);
		
		// The skeleton variant's body style comes from the build of the chosen body, so skulset
		// always matches the body.
		StyleData.Body sb = b.getBuild().skeleton;
		StyleData.Face f = gs.getFace(d.face);
		StyleData.Head h = gs.getHead(d.head);
		if (h == null) {
			System.out.println("NO HEAD " + d.head);
			h = gs.getHead(0);
		}
		StyleData.Decoration dc = gs.getDecoration(d.deco);
		AccessoryData a = gs.getAccs(d.accs);
		
		// set decoration.
		if (dc != null) {
			decos = dc.getDecorationModels(d.face);
		} else {
			decos = null;
		}
		
		// make model set.
		normalset.body = b.getBodyModel();
		normalset.faces = f.getFaceModels();
		normalset.lhands = b.getLHandModels();
		normalset.rhands = b.getRHandModels();
		
		skulset.body = sb.getBodyModel();
		skulset.faces = f.getSkeltonFaces();
		skulset.lhands = sb.getLHandModels();
		skulset.rhands = sb.getRHandModels();
		
		// set model
		body = set.body;
		// Slot 0 of whichever set is active, so a view already switched to the skeleton set stays
		// on it.
		face = set.faces[0];
		lhand = set.lhands[0];
		rhand = set.rhands[0];

		// convert face matrix.
		float _fscale = (float)Math.sqrt(1f / pscale);
		fmatscale = b.getBuild().facescale * _fscale * afscale;
		fmat.set(_fmat).scale(fmatscale);
		
		// set head.
		KGLModel m = h.getHeadModel();
		// Static heads are drawn directly; morph or skin heads are wrapped in a HEADPARTS view so
		// they follow the body and take accessory scripts and view actions.
		if (m instanceof StaticModel) {
			this.head = h.getHeadModel(); 
		} else if (m instanceof MorphModel || m instanceof SkinModel) {
			PartsView ha = new PartsView(null, h.ap != null ? h.ap : headap, b, PartsView.HEADPARTS);
			ha.setModel(m);
			this.head = ha;
		}
		
		// set deco and cosmetics (or accessories).
		deco = decos==null? null : decos[0];

		ArrayList arr = new ArrayList();
		PartsView v;
		
		replacebodyparts = 0;
		boolean accs_unit = false;
		// With decoration parts present, the accessory may claim one body-part slot first.
		if (dc != null && dc.accsparts != null) {
			
			if (a != null && a.parts != null) {
				int parts = -1;
				AccessoryData.Parts ap;
				// The accessory claims a slot only if every created part shares one attach point
				// and together they set at most one bodyparts bit. Example: two parts with parts 2
				// and bodyparts 0x4 give mask 0x4; if the second had parts 3, the mask resets to 0
				// and the loop stops.
				for (int l = 0; l < a.parts.length; l++){
					ap = a.parts[l];
					if (ap == null || !ap.isCreate()) continue;
					if (parts == -1) parts = ap.parts;
					replacebodyparts |= ap.bodyparts;
					if (parts != ap.parts || Integer.bitCount(replacebodyparts) > 1) {
						replacebodyparts = 0;
						break;
					}
				}
				if (replacebodyparts != 0) {
					accs_unit = true;
				}
			}

			addVanishPartsMask(dc.vanishparts);
			for (int l = 0; l < dc.accsparts.length; l++){
				AccessoryData.Parts ap = dc.accsparts[l];
				// Decoration parts are skipped on the slot the accessory claimed, so the accessory
				// version wins there.
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;
				
				v = new PartsView(null, ap, b, PartsView.DECOPARTS | (ap.bodyparts != 0 ? PartsView.BODYPARTS : 0));
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
			// The decoration's own replace mask is added after its parts are built, so it never
			// filters them.
			replacebodyparts |= dc.replacebodyparts;
		} else if (dc != null && dc.replacebodyparts != 0 && a != null && a.parts != null) {
			int parts = -1;
			AccessoryData.Parts ap;
			for (int l = 0; l < a.parts.length; l++){
				ap = a.parts[l];
				if (ap == null || ap.bodyparts != dc.replacebodyparts) continue;
				replacebodyparts |= dc.replacebodyparts;
				break;
			}
		}
		// When the accessory claimed the slot, the mask is cleared, which also drops the
		// decoration's mask. The accessory's own parts on that slot are therefore not filtered out
		// below.
		if (accs_unit) {
			replacebodyparts = 0;
		}
		// Accessory parts are tagged BODYPARTS as well when they sit on a body part; that tag
		// later decides body visibility and skin tinting. Adding the mask afterwards lets the
		// accessory suppress parts handled later.
		if (a != null && a.parts != null ){

			addVanishPartsMask(a.vanishparts);
			for (int l = 0; l < a.parts.length; l++){
				AccessoryData.Parts ap = a.parts[l];
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;

				v = new PartsView(a, ap, b, PartsView.ACCSPARTS | (ap.bodyparts != 0 ? PartsView.BODYPARTS : 0));
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
			replacebodyparts |= a.replacebodyparts;
		}

		// Extra view accessories from the view data: each one's parts are filtered by the mask
		// gathered so far, then its own replace mask is added for the next one.
		if (d.vaccs != null) {
			for (int i = 0; i < d.vaccs.length; i++){
				
				int ac = d.vaccs[i];
				AccessoryData va = gs.getAccs(ac);
				if (va == null || va.parts == null) continue;
				
				addVanishPartsMask(va.vanishparts);
				for (int l = 0; l < va.parts.length; l++){
					AccessoryData.Parts ap = va.parts[l];
					if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;

					v = new PartsView(va, ap, b, PartsView.VIEWACCSPARTS);
					v.setEdge(attr.drawedge);
					arr.add(v);
				}
				replacebodyparts |= va.replacebodyparts;
			}
		}
		
		// The body style's own parts come last, so every mask gathered above can suppress them.
		if (b.accsparts != null) {
			for (int l = 0; l < b.accsparts.length; l++){
				AccessoryData.Parts ap = b.accsparts[l];
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;
	
				v = new PartsView(null, ap, b, PartsView.BODYPARTS);
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		this.parts = arr.size() > 0? (PartsView[])arr.toArray(new PartsView[arr.size()]) : EMPTY_PARTS;
		
		// set joint.
		fj = body.findJoint("head");
		lj = body.findJoint("Larm3");
		rj = body.findJoint("Rarm3");
		
		sbody = b;
		sface = f;
		shead = h;
		sdeco = dc;
		accsdata = a;
		
		setColor(defcolor);
		setRenderType(131119);
		// Cleared so that the next draw looks the skin up again for the new data.
		skinchecked = false;
		loading = false;
		
		// shrink the feet when the accessory vanishes them
		if (a != null && (a.vanishparts & 0x40) != 0) {
			JointModelBase.Joint j;
			if ((j = body.findJoint("Lleg3")) != null) {
				j.scale = 0.7f;
			}
			if ((j = body.findJoint("Rleg3")) != null) {
				j.scale = 0.7f;
			}
		}
		
	}
	
	public AccessoryData getAccsData () {
		return accsdata;
	}

	
	public void setPlayerModel (PlayerModel p) {
		pm = p;
	}
	public PlayerModel getPlayerModel () {
		return pm;
	}
	
	/**
	 * Skills only affect PartsView instances built afterwards, because the PartsView constructor
	 * reads them; set them before setData.
	 */
	public void setSkills (int s1, int s2, int s3) {
		this.skills = new int[3];
		skills[0] = s1;
		skills[1] = s2;
		skills[2] = s3;
	}
	
	public SkinModel getBody () {
		return body;
	}
	
	public StyleData.Build getBodyBuild () {
		return sbody.getBuild();
	}
	
	/**
	 * Rebuilds the mask from the decoration and main accessory only; masks from extra view
	 * accessories added in setData are not re-added.
	 */
	public void resetVanishPartsMask () {
		vanishparts = 0;
		
		if (sdeco != null) {
			addVanishPartsMask(sdeco.vanishparts);
		}
		
		if (accsdata != null) {
			addVanishPartsMask(accsdata.vanishparts);
		}
	}
	
	/**
	 * Called from every draw. After the first lookup it returns at once unless a load is pending,
	 * so a pending skin is polled once per frame.
	 */
	public void checkSkin () {
		if (skinchecked && !loading) return;
		skinchecked = true;
		
		if (pvd == null || pvd.skin == 0) {
			loading = false;
			return;
		}
		
		SkinManager m = SkinManager.getManager();
		Object o = m.getSkin(pvd.skin);
		// No skin yet: asks the manager to load it and keeps polling. Any other returned object
		// type leaves loading unchanged.
		if (o == null) {
			m.registerLoading(pvd.skin);
			loading = true;
		} else if (o instanceof PlayerSkinCipherData) {
			setSkin((PlayerSkinCipherData)o);
			// A positive override flag sets the face conversion to the player's own face, so
			// replaceAvator puts the original face back over the skin's face.
			if (pvd.skinoverflags != 0 && (pvd.skinoverflags >> 0) > 0) {
				pvd.c_face = pvd.face;
			}
			replaceAvator();
			loading = false;
		}
	}

	/**
	 * Passing false makes the next checkSkin look up the skin again.
	 */
	public void setSkinCheckFlag (boolean flag) {
		skinchecked = flag;
	}

	public PlayerSkinCipherData getSkin () {
		return skin;
	}
	
	/**
	 * Runs under the paint lock so that a frame never sees half-swapped models. Each of body, face
	 * and head is rebuilt only when the skin's id differs from locpvd or the skin brings its own
	 * image, color or shape. Afterwards the saved animation restarts with its previous range,
	 * speed and loop.
	 */
	public void setSkin (PlayerSkinCipherData d) {
		synchronized (KWTManager.PAINT_LOCK) {
			// keep the current animation to restart it afterwards
			Animation a = getAnimation();
			
			int fid = d.faceid();
			int bid = d.bodyid();
			int did = d.decoid();
			
			GameSetting gs = GameSetting.getSetting();
			
			// 装飾品の差し替え。
			if (did != locpvd.deco) {
				// Applied before the body swap, while locpvd still holds the old body id, so
				// setDecoration can tell whether the body is changing.
				setDecoration(did, fid, bid);
			}
			
			// body setup
			GLImage bi = d.bodyimg;
			PlayerSkinData.VertexColor bc = d.bodycolor;
			// Skin textures replace slot 0 of the body's first element, of every hand, and of each
			// pure body-part view.
			if (bid != locpvd.body || bc != null || bi != null) {
				StyleData.Body b = gs.getBody(bid);
				SkinModel _body = b.getBodyModel();
				StaticModel _bodysm = (StaticModel)_body.elementAt(0);
				StaticModel[] _lhands = b.getLHandModels(); 
				StaticModel[] _rhands = b.getRHandModels();
				
				// New body parts are bound to the old body here; setBody then rebinds every part
				// through updateJoint.
				if (bid != locpvd.body) {
					remakeBodyParts(b);
				}
				
				if (bi != null) {
					Texture tex = _skintex(bi);
					_bodysm.getModel(0).getTextures()[0] = tex;
					for (int l = 0; l < _lhands.length; l++) {
						if (_lhands[l] == null) continue;
						_lhands[l].getModel(0).getTextures()[0] = tex;
					}
					for (int l = 0; l < _rhands.length; l++) {
						if (_rhands[l] == null) continue;
						_rhands[l].getModel(0).getTextures()[0] = tex;
					}
					for (int l = 0; l < parts.length; l++) {
						if (!parts[l].isBodyParts()) continue;
						Hashtable t = new Hashtable();
						// Hashtable key order is unspecified, so which gathered texture is
						// replaced is not fixed when a part has several.
						parts[l].getModel().gatherTexures(t);
						if (!t.isEmpty()) 
							t.put(t.keys().nextElement(), tex);
						parts[l].replaceTextures(t);
					}
				}
				
				// A pow of 100 leaves colors untouched. Parts from decorations or with accessory
				// data are not tinted, and only their first static model is.
				if (bc != null && bc.pow != 100) {
					_bodysm.getModel(0).setColor(_skincolor(_bodysm.getModel(0).getColor(), bc.pow, bc.color));
					for (int l = 0; l < _lhands.length; l++) {
						if (_lhands[l] == null) continue;
						_lhands[l].getModel(0).setColor(_skincolor(_lhands[l].getModel(0).getColor(), bc.pow, bc.color));
					}
					for (int l = 0; l < _rhands.length; l++) {
						if (_rhands[l] == null) continue;
						_rhands[l].getModel(0).setColor(_skincolor(_rhands[l].getModel(0).getColor(), bc.pow, bc.color));
					}
					for (int l = 0; l < parts.length; l++) {
						if (parts[l].isDecoParts() || parts[l].accs != null) continue;
						StaticModel[] sm = parts[l].getStaticModels();
						if (sm.length > 0)
							sm[0].getModel(0).setColor(_skincolor(sm[0].getModel(0).getColor(), bc.pow, bc.color));
					}
				}

				// setBody resets both hand indices to 0; the motion is reapplied because the new
				// body model does not carry it.
				setBody(bid, _body, _lhands, _rhands);
				if (motion != null) {
					setBodyMotion(motion);
				}
			}
			
			// face setup
			PlayerSkinData.VertexColor fc = d.facecolor;
			GLImage[] fi = d.faceimg;
			if (fid != locpvd.face || fc != null || fi != null) {
				StyleData.Face f = gs.getFace(fid);
				KGLModel[] _faces = f.getFaceModels();
				
				if (fi != null) {
					if (skinresources == null)
						skinresources = new ArrayList();
					
					// Face image i goes on face model i, cast to StaticModel, so skin face images
					// require static face models at those indices.
					for (int l = 0; l < fi.length; l++) {
						if (fi[l] == null) continue;
						Texture tex = _skintex(fi[l]);
						((StaticModel)_faces[l]).getModel(0).getTextures()[0] = tex;
					}
				}
				
				if (fc != null && fc.pow != 100) {
					for (int l = 0; l < _faces.length; l++) {
						StaticModel _f = (StaticModel)_faces[l];
						if (_f != null) {
							_f.getModel(0).setColor(_skincolor(_f.getModel(0).getColor(), fc.pow, fc.color));
						}
					}
				}
				
				setFace(fid, _faces);
			}
			
			// head setup
			int headid = d.headid();
			PlayerSkinData.VertexColor hc = d.headcolor;
			GLImage hi = d.headimg;
			Object hp = d.headpts;
			if (headid != locpvd.head || hc != null || hi != null || hp != null) {
				StyleData.Head h = gs.getHead(headid);
				KGLModel _head = h.getHeadModel();
				if (_head != null) {
					StaticModel _shead = _head.getStaticModels()[0];
					
					// Skin vertex positions are applied only if they pass the size check. They are
					// written into a copied model so that the shared style model stays untouched.
					if (hp instanceof float[] && !isHeadSizeOver((float[])hp)) {
						float[] f = (float[])hp;
						ModelData _md;
						if (_head instanceof MorphModel) {
							_md = ((MorphModel)_head).getMorphData().asModelData();
						} else if (_head instanceof SkinModel) {
							_md = (ModelData)RaldelinUtil.byteClone(((SkinModel)_head).getSkinData().model);
						} else {
							_md = (ModelData)RaldelinUtil.byteClone(_shead.getModelData(0));
						}
						// Writes x, y, z triples until either the array or the point list runs
						// out. Example: 7 floats give points 0 and 1; the extra float is ignored.
						for (int l = 0; l < f.length-2 && (l/3) < _md.pts.length; l+=3) {
							_md.pts[l/3].x = f[l];
							_md.pts[l/3].y = f[l+1];
							_md.pts[l/3].z = f[l+2];
						}
						// The reshaped head is always a new StaticModel, even if the style head
						// was a morph or skin model; it keeps the attributes and textures of the
						// original.
						StaticModel old = _shead;
						_shead = new StaticModel(_md);
						_shead.attr.set(attr);
						_shead.getModel(0).setTextures(old.getModel(0).getTextures());
						_head = _shead; 
					}
					
					// Image and tint apply to the reshaped head when one was built, otherwise to
					// the style head's first static model.
					if (hi != null) {
						Texture tex = _skintex(hi);
						_shead.getModel(0).getTextures()[0] = tex;
					}

					if (hc != null && hc.pow != 100) {
						_shead.getModel(0).setColor(_skincolor(_shead.getModel(0).getColor(), hc.pow, hc.color));
					}
				}
				
				setHead(headid, _head);
			}
			
			setEdge(attr.drawedge);
			
			setClock(getClock());
			startAnimation(a.starttime, a.endtime, a.speed, a.loop);
			update();
			skin = d;
		}
	}
	
	/**
	 * Only ordinary users are checked. The test fails when x or z lies outside -1 to 1 or y
	 * outside -1 to 1.11. Example: y = 1.2 fails; a NaN coordinate also fails, since every
	 * comparison with it is false.
	 */
	boolean isHeadSizeOver (float[] f) {
		GetAmped2 ga = GetAmped2.getAmped2();
		// only ordinary users are checked
		boolean check = ga != null && !(ga.getUserInfo() instanceof NPCInfo) && !ga.getUserInfo().isGM();
		if (!check) return false;
		
		for (int l = 0; l < f.length-2; l+=3) {
			if (!(f[l] >= -1f && f[l] <= 1f)) return true;
			if (!(f[l+1] >= -1f && f[l+1] <= 1.11f)) return true;
			if (!(f[l+2] >= -1f && f[l+2] <= 1f)) return true;
		}
		return false;
	}
	
	/**
	 * Every texture made for a skin is recorded so that disposeSkin can free it later.
	 */
	Texture _skintex (GLImage i) {
		if (skinresources == null)
			skinresources = new ArrayList();
		
		GLImageTexture t = new GLImageTexture(i);
		skinresources.add(t);
		return t;
	}
	
	/**
	 * Same bookkeeping for tinted color arrays.
	 */
	GLArray _skincolor (GLArray base, int pow, int color) {
		if (skinresources == null)
			skinresources = new ArrayList();
		
		GLArray a = getNewColorArray(base, pow, color);
		skinresources.add(a);
		return a;
	}
	
	/**
	 * True only after a finished check, for a non-zero skin id with no resources held and whose id
	 * SkinItem does not report as registered.
	 */
	public boolean isDisposeSkin () {
		if (skinchecked && !loading && pvd.skin != 0 && skinresources == null && !SkinItem.isRegistered(pvd.skin)) {
			return true;
		}
		return false;
	}
	
	/**
	 * The list is detached at once, so resources of a later skin go into a fresh list. Disposal is
	 * queued through GLRegistry and runs later with a GLGraphics.
	 */
	public void disposeSkin () {
		if (skinresources == null) return;
		
		final ArrayList s = skinresources;
		skinresources = null;
		GLRegistry.registerProc(new GLRunnable() {
			public void run (GLGraphics g) {
				for (int l = 0; l < s.size(); l++) {
					Object o = s.get(l);
					if (o instanceof GLArray) {
						((GLArray)o).dispose();
					} else if (o instanceof Texture) {
						((Texture)o).dispose();
					}
				}
				s.clear();
			}
		});
	}

	/**
	 * Applies conversion ids, where -1 means none. Ids without a matching style entry are ignored,
	 * and the running animation is restarted afterwards.
	 */
	public void replaceAvator () {
		if (pvd == null) return;
		if (pvd.c_head == -1 && pvd.c_face == -1 && pvd.c_body == -1 && pvd.c_deco == -1) return;

		GameSetting gs = GameSetting.getSetting();
		
		Animation a = getAnimation();
		if (pvd.c_head != -1 && gs.getHead(pvd.c_head) != null) setHead(pvd.c_head);
		if (pvd.c_face != -1 && gs.getFace(pvd.c_face) != null) setFace(pvd.c_face);
		if (pvd.c_body != -1 && gs.getBody(pvd.c_body) != null) setBody(pvd.c_body);
		if (pvd.c_deco != -1 && gs.getDecoration(pvd.c_deco) != null) setDecoration(pvd.c_deco);
		setClock(getClock());
		startAnimation(a.starttime, a.endtime, a.speed, a.loop);
		update();
	}
	
	/**
	 * Like replaceAvator, but slots without a conversion share src's model objects instead of
	 * loading their own. Returns false without changes when there is no conversion at all.
	 */
	public boolean setReference (PlayerAvatorView src) {
		if (pvd == null) return false;
		if (pvd.c_head == -1 && pvd.c_face == -1 && pvd.c_body == -1 && pvd.c_deco == -1) return false;

		GameSetting gs = GameSetting.getSetting();
		
		Animation ani = getAnimation();
		if (pvd.c_head != -1 && gs.getHead(pvd.c_head) != null){ // 変換ステータスありのとき
			setHead(pvd.c_head);
		}
		else{ // 変換ステータス無いならリファレンス変えとく
			locpvd.head = src.locpvd.head;
			this.shead = src.shead;
			this.head = src.head;
		}
		if (pvd.c_face != -1 && gs.getFace(pvd.c_face) != null){ // 変換ステータスありのとき
			setFace(pvd.c_face);
		}
		else{ // 変換ステータス無いならリファレンス変えとく
			locpvd.face = src.locpvd.face;
			this.sface = src.sface;
			this.normalset.faces = src.normalset.faces;
			this.skulset.faces = src.skulset.faces;
			// Re-selects face slot 0 from the borrowed arrays, copying the current face's
			// attributes.
			changeFace(0);
			
		}
		if (pvd.c_body != -1 && gs.getBody(pvd.c_body) != null){ // 変換ステータスありのとき
			setBody(pvd.c_body);
		}
		else{ // 変換ステータス無いならリファレンス変えとく
			locpvd.body = src.locpvd.body;
			this.sbody = src.sbody;
			this.normalset.body = src.normalset.body;
			this.normalset.lhands = src.normalset.lhands;
			this.normalset.rhands = src.normalset.rhands;
			
			this.skulset.body = src.skulset.body;
			this.skulset.lhands = src.skulset.lhands;
			this.skulset.rhands = src.skulset.rhands;
			
			fmatscale = src.fmatscale;
			this.fmat.set(src.fmat);
			this.body = src.body;
			changeHand(0, 0);
			
			// Joints must come from the borrowed body, or hands and face would follow the old
			// skeleton.
			fj = body.findJoint("head");
			lj = body.findJoint("Larm3");
			rj = body.findJoint("Rarm3");
		}
		if (pvd.c_deco != -1 && gs.getDecoration(pvd.c_deco) != null){ // 変換ステータスありのとき
			setDecoration(pvd.c_deco);
		}
		else{ // 変換ステータス無いならリファレンス変えとく
			decos = src.decos;
			deco = src.deco;
			locpvd.deco = src.locpvd.deco;
			sdeco = src.sdeco;
		}
		
		StyleData.Body b = gs.getBody(pvd.body);
		if (b == null) b = gs.getBody(20);
		
		StyleData.Decoration dc = gs.getDecoration(pvd.deco);
		AccessoryData a = gs.getAccs(pvd.accs);
		
		// convert face matrix.
		float _fscale = (float)Math.sqrt(1f / pscale);
		fmatscale = b.getBuild().facescale * _fscale * afscale;
		fmat.set(_fmat).scale(fmatscale);
		
		ArrayList arr = new ArrayList();
		PartsView v;
		
		// Unlike setData, decoration parts are not filtered by any mask here and extra view
		// accessories are not added.
		replacebodyparts = 0;
		if (dc != null && dc.accsparts != null){
			addVanishPartsMask(dc.vanishparts);
			for (int l = 0; l < dc.accsparts.length; l++){
				AccessoryData.Parts ap = dc.accsparts[l];
				if (ap == null || !ap.isCreate()) continue;
				
				v = new PartsView(null, ap, b, PartsView.DECOPARTS | (ap.bodyparts != 0 ? PartsView.BODYPARTS : 0));
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
			replacebodyparts |= dc.replacebodyparts;
		}

		if (a != null && a.parts != null ){

			addVanishPartsMask(a.vanishparts);
			for (int l = 0; l < a.parts.length; l++){
				AccessoryData.Parts ap = a.parts[l];
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;

				v = new PartsView(a, ap, b, PartsView.ACCSPARTS | (ap.bodyparts != 0 ? PartsView.BODYPARTS : 0));
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
			replacebodyparts |= a.replacebodyparts;
		}
		
		if (b.accsparts != null) {
			for (int l = 0; l < b.accsparts.length; l++){
				AccessoryData.Parts ap = b.accsparts[l];
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;
	
				v = new PartsView(null, ap, b, PartsView.BODYPARTS);
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		this.parts = arr.size() > 0? (PartsView[])arr.toArray(new PartsView[arr.size()]) : EMPTY_PARTS;
		
		setClock(getClock());
		startAnimation(ani.starttime, ani.endtime, ani.speed, ani.loop);
		update();
		return true;
	}
	
	/**
	 * The isChanged methods report whether a conversion id is set for that slot, whether or not
	 * its style exists.
	 */
	public boolean isChangedHead () {
		if (this.pvd != null && this.pvd.c_head != -1)
			return true;
		else	
			return false;
	}
	
	public boolean isChangedFace () {
		if (this.pvd != null && this.pvd.c_face != -1)
			return true;
		else	
			return false;
	}
	
	public boolean isChangedBody () {
		if (this.pvd != null && this.pvd.c_body != -1)
			return true;
		else	
			return false;
	}

	public StyleData.Body getStyleBody () {
		return sbody;
	}
	
	public StyleData.Face getStyleFace () {
		return sface;
	}
	
	public StyleData.Head getStyleHead() {
		return shead;
	}
	
	/**
	 * The head, face and hand models are updated separately from the body because they are not
	 * children of the skinned body.
	 */
	public boolean update () {
		super.update();
		
		body.update();
		if (face != null) face.update();
		if (head != null) head.update();
		if (lhand != null) lhand.update();
		if (rhand != null) rhand.update();
		
		return true;
	}

	/**
	 * The skin is checked on every draw. A PartsView head is refreshed by hand because it is not
	 * in parts.
	 */
	public void draw (Scene s, GLGraphics g) {
		checkSkin();
		if (head instanceof PlayerAvatorView.PartsView) {
			((PlayerAvatorView.PartsView)head)._update();
		}
		
		super.draw(s, g);
		
	}
	
	/**
	 * Grey tint (0.1 per channel, full alpha) used to draw the normal-set models on top in
	 * skeleton modes.
	 */
	private static final Attribute blendAttr;
	static {
		blendAttr = new Attribute();
		blendAttr.rendertype = 131135;
		blendAttr.blend = 0;
		blendAttr.B = blendAttr.G = blendAttr.R = 0.1f;
		blendAttr.A = 1f;
	}
	
	/**
	 * Queues models for the renderer. The visibility bits used are 1 left hand, 2 right hand, 4
	 * head, 8 face, 16 body and 32 decoration. Skeleton types above 1 add the normal-set models
	 * tinted in render mode 2 and draw nothing in mode 3.
	 */
	protected boolean setupDrawModel (PlayerViewRenderer pvr) {
		if (skultype > 1) {
			switch (pvr.rendermode) {
			case 2:
				if (lj != null && isVisible(1)) {
					KGLModel m = normalset.getLHand(lhidx);
					if (m != null && this.lhand != null) {
						m_0.set(lj.matrix);
						pvr.addDrawModel(m, m_0, true, blendAttr);
					}
				}
				
				if (rj != null && isVisible(2)) {
					KGLModel m = normalset.getRHand(rhidx);
					if (m != null && this.rhand != null) {
						m_0.set(rj.matrix);
						pvr.addDrawModel(m, m_0, true, blendAttr);
					}
				}
				
				if (fj != null) {
					m_0.set(fj.matrix);
					m_0.mult34(fmat);
					
					if (this.head != null && isVisible(4)) {
						pvr.addDrawModel(this.head, m_0, true, blendAttr);
					}
					
					KGLModel m = normalset.getFace(fidx);
					if (m != null && isVisible(8)) {
						pvr.addDrawModel(m, m_0, true, blendAttr);
					}
				}
				
				if (isVisible(16)) {
					// The normal body takes the active body's joint matrices, so the overlay
					// matches the pose.
					normalset.body.setMatrices(body.getMatrices());
					pvr.addDrawModel(normalset.body, null, true, blendAttr);
				}
				break;
				
			case 3:
				return false;
			}
		}
		
		// Part matrix: its joint's matrix, or identity without a joint, then the offset matrix,
		// then the part's own matrix. Decoration parts on attach point 3 also get the face scale.
		for (int l = 0; l < parts.length; l++) {
			if (!parts[l].isVisible()) continue;
			
			if (parts[l].j == null) {
				m_0.init();
			} else {
				m_0.set(parts[l].j.matrix);
				if (parts[l].isDecoParts() && parts[l].ap.parts == 3) {
					m_0.scale(fmatscale);
				}
			}
			if (parts[l].ofsmat != null) 
				m_0.mult34(parts[l].ofsmat);
			m_0.mult34(parts[l].mat);
			pvr.addDrawModel(parts[l], m_0, false, null, parts[l].getShadowState());
		}
		
		// Type 3 already uses normalset, so in render mode 2 the tinted pass above stands in for
		// the plain one.
		if (skultype == 3 && pvr.rendermode == 2) return true;
		
		if (lj != null && isVisible(1) && this.lhand != null) {
			m_0.set(lj.matrix);
			pvr.addDrawModel(this.lhand, m_0);
		}
		
		if (rj != null && isVisible(2) && this.rhand != null) {
			m_0.set(rj.matrix);
			pvr.addDrawModel(this.rhand, m_0);
		}
		
		if (fj != null) {
			m_0.set(fj.matrix);
			m_0.mult34(fmat);
			
			// Skeleton type 2 hides the regular head.
			if (skultype != 2 && this.head != null && isVisible(4)) {
				pvr.addDrawModel(this.head, m_0);
			}
			if (this.deco != null && isVisible(32)) {
				pvr.addDrawModel(this.deco, m_0);
			}
			if (this.face != null && isVisible(8)) {
				pvr.addDrawModel(this.face, m_0);
			}
		}
		
		if (isVisible(16)) {
			pvr.addDrawModel(body, null);
		}
		
		return true;
	}

	/**
	 * Both sets are registered, so changeSkeleton can switch sets without registering anything;
	 * each set's models also take this view's attributes.
	 */
	public boolean register (GLGraphics g) {
		if (head != null) head.register(g);
		normalset.register(attr, g);
		skulset.register(attr, g);
		if (decos != null) {
			for (int l = 0; l < decos.length; l++) {
				if (decos[l] == null) continue;
				decos[l].register(g);
			}
		}

		for (int l = 0; l < parts.length; l++) {
			parts[l].register(g);
		}

		return true;
	}

	public void unregister (GLGraphics g) {
		if (head != null) head.unregister(g);
		normalset.unregister(g);
		skulset.unregister(g);
		if (decos != null) {
			for (int l = 0; l < decos.length; l++) {
				if (decos[l] == null) continue;
				decos[l].unregister(g);
			}
		}
		
		for (int l = 0; l < parts.length; l++) {
			parts[l].unregister(g);
		}
	}
	/**
	 * Matches the six cases of elementAt.
	 */
	public int numElement() {
		return 6;
	}
	public KGLModel elementAt (int i) {
		switch (i) {
		case 0: return this.body;
		case 1: return this.face;
		case 2: return this.head;
		case 3: return this.lhand;
		case 4: return this.rhand;
		case 5: return this.deco;
		}
		return null;
	}

	/**
	 * Ids 1, 2 and 5 share the face transform, 3 and 4 are the hand joints, and everything else,
	 * or a missing joint, gives identity.
	 */
	public Matrix getMatrix (int pid, Matrix m) {
		switch (pid) {
		case 1:
			return fj == null? m.init() : m.set(fj.matrix).mult34(fmat);
		case 2:
			return fj == null? m.init() : m.set(fj.matrix).mult34(fmat);
		case 3:
			return lj == null? m.init() : m.set(lj.matrix);
		case 4:
			return rj == null? m.init() : m.set(rj.matrix);
		case 5:
			return fj == null? m.init() : m.set(fj.matrix).mult34(fmat);
		case 0:
			return m.init();
		default:
			return m.init();
		}
	}

	/**
	 * Scratch objects shared by every instance; getModelBounds must not run on two views at once.
	 */
	static final Matrix tmpMatrix = new Matrix();
	static final Rect3D tmpRect = new Rect3D();
	/**
	 * The motion is updated first so the bounds match the current pose. Face and head add their
	 * bounds under the head joint with only the 3x3 part of fmat; hands, decoration and parts are
	 * not included.
	 */
	public Rect3D getModelBounds (Rect3D r, Matrix m) {
		body.updateMotion();
		body.getModelBounds(r, m);

		if (fj != null) {
			tmpMatrix.set(m);
			tmpMatrix.mult34(fj.matrix);
			tmpMatrix.mult33(fmat);
			if (face != null) {
				face.getModelBounds(tmpRect, tmpMatrix);
				r.expand(tmpRect);
			}
			if (head != null) {
				head.getModelBounds(tmpRect, tmpMatrix);
				r.expand(tmpRect);
			}
		}

		return r;
	}

	/**
	 * Out-of-range or empty face slots fall back to slot 0 through PartsSet. decos is indexed
	 * directly, so it needs an entry at i.
	 */
	public void changeFace (int i) {
		fidx = i;
		
		KGLModel m;
		if ((m = set.getFace(i)) != this.face) {
			m.attr.set(this.face.attr);
			this.face = m;
			if (this.decos != null) {
				StaticModel sm = decos[i];
				sm.attr.set(this.deco.attr);
				this.deco = sm;
			}
		}
	}

	/**
	 * Accessory scripts fire only when an index changes, before the new models are set. Example:
	 * left index 0 to 2 runs "changehand_l2".
	 */
	public void changeHand (int lh, int rh) {

		if (this.lhidx != lh) {
			accsScript("changehand_l" + lh);
		}

		if (this.rhidx != rh) {
			accsScript("changehand_r" + rh);
		}
		
		this.lhidx = lh;
		this.rhidx = rh;
		
		StaticModel m;
		if ((m = set.getLHand(lh)) != this.lhand) {
			m.attr.set(this.lhand.attr);
			this.lhand = m;
		}
		
		if ((m = set.getRHand(rh)) != this.rhand) {
			m.attr.set(this.rhand.attr);
			this.rhand = m;
		}
		
	}

	/**
	 * Swaps body, face and hands between the sets. The animation and body attributes carry over,
	 * and the joints are looked up again on the new body. Types other than 0 to 3 record the type
	 * but keep the current set.
	 */
	public void changeSkeleton (int type) {
		if (skultype == type) return;
		skultype = type;
		
		Animation an = this.body.getAnimation();

		switch (type) {
		case 0:
		case 3:
			set =normalset;
			break;
		case 1:
		case 2:
			set = skulset;
			break;
		}
		
		Attribute a = body.attr;
		this.body = set.body;
		this.body.attr.set(a);
		
		this.body.setAnimation(an);
		changeFace(fidx);
		changeHand(lhidx, rhidx);
		
		fj = body.findJoint("head");
		lj = body.findJoint("Larm3");
		rj = body.findJoint("Rarm3");			
	}

	public KGLModel getFace (int i) {
		return set.getFace(i);
	}
	public KGLModel getLHand (int i) {
		return set.getLHand(i);
	}
	public KGLModel getRHand (int i) {
		return set.getRHand(i);
	}
	/**
	 * Requires a head; non-static heads yield their first static model.
	 */
	public StaticModel getHead () {
		if (head instanceof StaticModel)
			return (StaticModel)head;
		else
			return head.getStaticModels()[0];
	}

	
	/**
	 * remakeBodyParts reads sbody after setBody has already replaced it, so the parts come from
	 * the new body style.
	 */
	public void setBody (int b) {
		Animation a = getAnimation();
		
		StyleData.Body sb = GameSetting.getSetting().getBody(b);
		setBody(b, sb.getBodyModel(), sb.getLHandModels(), sb.getRHandModels());
		remakeBodyParts(sbody);
		setEdge(attr.drawedge);
		if (motion != null) {
			setBodyMotion(motion);
		}
		
		startAnimation(a.starttime, a.endtime, a.speed, a.loop);
	}
	
	/**
	 * The body style must exist for this id. Parts are rebound at the end so they follow the new
	 * skeleton.
	 */
	private void setBody (int b, SkinModel bm, StaticModel[] lh, StaticModel[] rh) {
		locpvd.body = (short)b;
		sbody = GameSetting.getSetting().getBody(b);
		
		normalset.body = bm;
		normalset.lhands = lh;
		normalset.rhands = rh;
		
		StyleData.Body sb = sbody.getBuild().skeleton;
		
		skulset.body = sb.getBodyModel();
		skulset.lhands = sb.getLHandModels();
		skulset.rhands = sb.getRHandModels();
		
		float _fscale = (float)Math.sqrt(1f / pscale);
		fmatscale = sbody.getBuild().facescale * _fscale * afscale;
		fmat.set(_fmat).scale(fmatscale);
		
		this.body = bm;
		fj = this.body.findJoint("head");
		lj = this.body.findJoint("Larm3");
		rj = this.body.findJoint("Rarm3");
		
		changeHand(0, 0);
		
		for (int l = 0; l < parts.length; l++) {
			parts[l].updateJoint();
		}
	}
	
	/**
	 * Keeps every part that is not purely a body part and rebuilds the body's own parts against
	 * the current mask and body model.
	 */
	private void remakeBodyParts (StyleData.Body b) {
		ArrayList arr = new ArrayList();
		PartsView v;
		
		for (int l = 0; l < parts.length; l++) {
			if (!parts[l].isBodyParts()) {
				arr.add(parts[l]);
			}
		}
		
		if (b.accsparts != null) {
			for (int l = 0; l < b.accsparts.length; l++){
				AccessoryData.Parts ap = b.accsparts[l];
				if (ap == null || (replacebodyparts & ap.bodyparts) != 0 || !ap.isCreate()) continue;
	
				v = new PartsView(null, ap, b, PartsView.BODYPARTS);
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		this.parts = arr.size() > 0? (PartsView[])arr.toArray(new PartsView[arr.size()]) : EMPTY_PARTS;
	}
	
	/**
	 * The face style must exist for this id.
	 */
	public void setFace (int f) {
		setFace(f, GameSetting.getSetting().getFace(f).getFaceModels());
	}
	
	private void setFace (int f, KGLModel[] sm) {
		locpvd.face = (short)f;
		sface = GameSetting.getSetting().getFace(f);
		normalset.faces = sm;
		skulset.faces = sface.getSkeltonFaces();
		changeFace(0);
	}
	
	public void setHead (int h) {
		setHead(h, GameSetting.getSetting().getHead(h).getHeadModel());
	}
	
	/**
	 * A null model clears the head. Non-static models are wrapped as in setData, using the current
	 * body style.
	 */
	public void setHead (int h, KGLModel hm) {
		locpvd.head = (short)h;
		shead = GameSetting.getSetting().getHead(h);
		
		if (hm == null) {
			this.head = null;
		} else if (hm instanceof StaticModel) {
			this.head = hm;
		} else if (hm instanceof MorphModel || hm instanceof SkinModel) {
			PartsView ha = new PartsView(null, shead.ap != null ? shead.ap : headap, sbody, PartsView.HEADPARTS);
			ha.setModel(hm);
			this.head = ha;
		}
		
		setEdge(attr.drawedge);
	}
	
	public void setDecoration (int d) {
		setDecoration(d, locpvd.face, locpvd.body);
	}
	
	/**
	 * Rebuilds parts from the difference between old and new masks. Example: old decoration mask
	 * 0101 and new 0110 give 0010 newly claimed and 0001 released. Accessory parts on claimed bits
	 * are dropped and those on released bits rebuilt; body parts follow the whole-mask difference.
	 * Released body parts return only if the body is unchanged.
	 */
	private void setDecoration (int d, int f, int b) {
		boolean changebody = (b != locpvd.body);
		GameSetting gs = GameSetting.getSetting();
		StyleData.Body sb = changebody? gs.getBody(b) : sbody;
		
		StyleData.Decoration dc = gs.getDecoration(d);
		decos = dc != null ? dc.getDecorationModels(f) : null;
		deco = decos != null? decos[0] : null;
		
		int newrep = 0, decorep = 0;
		if (dc != null && dc.accsparts != null) {
			decorep = dc.replacebodyparts;
			newrep |= decorep;
		}

		if (accsdata != null && accsdata.parts != null) {
			newrep |= accsdata.replacebodyparts;
		}
		
		int olddeco = sdeco != null ? sdeco.replacebodyparts : 0;
		int decorepon = ((olddeco ^ decorep) & decorep);
		int decorepoff = ((olddeco ^ decorep) & olddeco);
		int repon = ((replacebodyparts ^ newrep) & newrep);
		int repoff = ((replacebodyparts ^ newrep) & replacebodyparts);
		
		ArrayList arr = new ArrayList();
		// Every old decoration part is dropped, since the new decoration's parts are all rebuilt
		// below.
		for (int l = 0; l < parts.length; l++) {
			PartsView a = parts[l];
			if (a.isDecoParts() ||
				(a.isAccsParts() && (decorepon & a.ap.bodyparts) != 0) ||
				(a.isBodyParts() && (repon & a.ap.bodyparts) != 0)) 
				continue;
			
			arr.add(a);
		}
		
		PartsView v;
		if (dc != null && dc.accsparts != null) {
			
			for (int l = 0; l < dc.accsparts.length; l++) {
				AccessoryData.Parts ap = dc.accsparts[l];
				if (ap == null || !ap.isCreate()) continue;
				
				v = new PartsView(null, ap, sb, PartsView.DECOPARTS);
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		if (accsdata != null && accsdata.parts != null && (decorepoff & accsdata.replacebodyparts) != 0) {
			for (int l = 0; l < accsdata.parts.length; l++){
				AccessoryData.Parts ap = accsdata.parts[l];
				if (ap == null || (ap.bodyparts & decorepoff) == 0 || !ap.isCreate()) continue;
				
				v = new PartsView(accsdata, ap, sb, PartsView.ACCSPARTS | (ap.bodyparts != 0 ? PartsView.BODYPARTS : 0));
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		if (!changebody && sb.accsparts != null) {
			for (int l = 0; l < sb.accsparts.length; l++){
				AccessoryData.Parts ap = sb.accsparts[l];
				if (ap == null || (ap.bodyparts & repoff) == 0 || !ap.isCreate()) continue;
	
				v = new PartsView(null, ap, sb, PartsView.BODYPARTS);
				v.setEdge(attr.drawedge);
				arr.add(v);
			}
		}
		
		this.parts = arr.size() > 0? (PartsView[])arr.toArray(new PartsView[arr.size()]) : EMPTY_PARTS;
		
		locpvd.deco = (short)d;
		sdeco = dc;
		replacebodyparts = newrep;
		
		setEdge(attr.drawedge);
	}
	/**
	 * The copy shares no part views or sets, only snapshot models; its joints are taken by index
	 * from the copied body.
	 */
	public KGLModel getSnapShot () {
		PlayerAvatorView m = new PlayerAvatorView();
		m.body = (SkinModel)this.body.getSnapShot();
		m.lhand = lhand == null? null : (StaticModel)lhand.getSnapShot();
		m.rhand = rhand == null? null : (StaticModel)rhand.getSnapShot();
		m.face = face == null? null : face.getSnapShot();
		m.head = head == null? null : head.getSnapShot();
		m.deco = this.deco == null? null : (StaticModel)deco.getSnapShot();
		m.fj = this.fj == null? null : m.body.getJoint(this.fj.idx);
		m.lj = this.lj == null? null : m.body.getJoint(this.lj.idx);
		m.rj = this.rj == null? null : m.body.getJoint(this.rj.idx);
		m.fmat.set(this.fmat);
		return m;
	}
	
	/**
	 * Looked up on the current build. An unknown name leaves the previous motion and its stored
	 * name unchanged.
	 */
	public void setBodyMotion (String _motion) {
		MotionData mot = sbody.getBuild().getMotion(_motion);
		if (mot != null) {
			this.body.setMotionData(mot);
			motion = _motion;
		}
	}
	public String getBodyMotion () {
		return motion;
	}
	
	/**
	 * Animation calls go to the body, whose animation drives every attached model.
	 */
	public void startAnimation (float sf, float ef, float sp, boolean loop) {
		body.startAnimation(sf, ef, sp, loop);
	}
	public void startAnimation (float sf, float ef, float sp, boolean loop, long time) {
		body.startAnimation(sf, ef, sp, loop, time);
	}
	public void fadeinAnimation (float sf, float ef, float sp, boolean loop, float ft) {
		body.fadeinAnimation(sf, ef, sp, loop, ft);
	}
	public void fadeinAnimation (float sf, float ef, float sp, boolean loop, float ft, long time) {
		body.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	public Animation getAnimation () {
		return body.getAnimation();
	}
	public boolean isAnimating () {
		return body.isAnimating();
	}
	public MotionData getCurrentMotion () {
		return body.getCurrentMotion();
	}
	public JointModelBase.Joint findJoint (String s) {
		return body.findJoint(s);
	}
	public JointModelBase.Joint getJoint (int pid) {
		return body.getJoint(pid);
	}
	
	/**
	 * For each part that has a "finishpartsview" script, starts it, skips forward one step and
	 * calls clearInit.
	 */
	public void finishPartsView(){
		for(int i=0; i<parts.length; i++){
			if(parts[i]==null)
				continue;
			if(parts[i].startScript("finishpartsview")){
				parts[i].skipForwardScript(1);
				parts[i].clearInit();
			}
				
		}
	}
	
	/**
	 * Same for "removemodel", without clearInit.
	 */
	public void removeModel(){
		for(int i=0; i<parts.length; i++){
			if(parts[i]==null)
				continue;
			if(parts[i].startScript("removemodel")){
				parts[i].skipForwardScript(1);
			}
		}
	}

	public PartsView[] getParts() {
		return parts;
	}
	
	public void setParts(PartsView[] _parts) {
		parts = _parts;
	}
	/**
	 * Includes parts tagged ACCSPARTS, even when they are also tagged BODYPARTS.
	 */
	public PartsView[] getAccsParts() {  
	      ArrayList<PartsView> a=new ArrayList<PartsView>();
	      for(PartsView av: parts)
	          if(av.isAccsParts())a.add(av);
	      return a.toArray(new PartsView[a.size()]);
	}
	
	/**
	 * Also forwarded to a PartsView head, since it is not in parts.
	 */
	public void accsViewAction (int aid, int subid, float spd) {
		super.accsViewAction(aid, subid, spd); 
			if (head instanceof PartsView) {
				((PartsView)head).setViewAction(aid, subid, spd);
			} 
	}
	
	/**
	 * The result is true if either the superclass or the head started the script.
	 */
	public boolean accsScript(String s){
		boolean ret = super.accsScript(s);
		if (head instanceof PartsView) {
			ret |= ((PartsView)head).startScript(s);
		}
		return ret;
	}

	public void headAnime (float sf, float ef, float sp, boolean loop, float ft) {
		if(head!=null)head.anime(sf, ef, sp, loop, ft);
	}

	/**
	 * Attached model driven by an accessory descriptor; type is a bit set of the constants below.
	 */
	public class PartsView extends PlayerView.PartsView {
		
		public static final byte ACCSPARTS = 1 << 0;
		public static final byte BODYPARTS = 1 << 1;
		public static final byte DECOPARTS = 1 << 2;
		public static final byte HEADPARTS = 1 << 3;
		public static final byte VIEWACCSPARTS = 1 << 4;
		
		Mixture mix;
		byte type;
		boolean fighting;
		public boolean forcevisible = false;
		
		/**
		 * Binds to the view's current body and takes its offset from the attach descriptor for
		 * body b. A skill effect is added only for accessory-backed parts when skills were set and
		 * the setting allows it.
		 */
		PartsView (AccessoryData a, AccessoryData.Parts p, StyleData.Body b, int t) {
			super(a, p);
			type = (byte)t;

			setJoint(PlayerAvatorView.this.body, p.parts);
			setOffsetMatrix(p.getMatrix(b));
			
			if (a != null && PlayerAvatorView.this.skills != null) {
				if (GameSetting.getSetting().accessoryeffects) {
					setSkillEffect();
				}
			}
		}

		/**
		 * forcevisible overrides everything; otherwise the base visibility is further gated by the
		 * body, decoration or head bit of the owning view.
		 */
		public boolean isVisible () {
			if (forcevisible) {
				return true;
			}
			boolean v = super.isVisible();
			if (v && isBodyParts(true)) {
				v = PlayerAvatorView.this.isVisible(16);
			}
			if (v && isDecoParts()) {
				v = PlayerAvatorView.this.isVisible(32);
			}
			if (v && isHeadParts()) {
				v = PlayerAvatorView.this.isVisible(4);
			}
			return v;
		}
		public boolean isAccsParts () {
			if ((type & ACCSPARTS) != 0) 
				return true;
			return false;
		}
		/**
		 * With true, any part carrying BODYPARTS counts; with false only a part whose type is
		 * exactly BODYPARTS. Example: type 3 (accessory on a body part) gives true and false.
		 */
		public boolean isBodyParts (boolean includereplaceparts) {
			return includereplaceparts ? (type & BODYPARTS) != 0 : (type ^ BODYPARTS) == 0;
		}
		public boolean isBodyParts () {
			return isBodyParts(false);
		}
		public boolean isDecoParts () {
			if ((type & DECOPARTS) != 0) return true;
			return false;
		}
		public boolean isHeadParts () {
			if ((type & HEADPARTS) != 0) return true;
			return false;
		}
		public boolean isViewAccsParts() {
			if ((type & VIEWACCSPARTS) != 0) return true;
			return false;
		}
		
		/**
		 * Re-attaches to the current body, for example after setBody swaps the model.
		 */
		void updateJoint () {
			setJoint(PlayerAvatorView.this.body, ap.parts);
			setOffsetMatrix(ap.getMatrix(PlayerAvatorView.this.sbody));
		}

		/**
		 * Only accessory parts with a mixture, blend 0 or 1, and not currently fighting show the
		 * effect.
		 */
		protected boolean enableSkillEffect () {
			if ((attr.blend != 0 && attr.blend != 1) || mix == null || fighting || !isAccsParts()) 
				return false;
			return true;
		}

		protected Mixture getSkillEffect () {
			return mix;
		}
		
		public PlayerAvatorView getPlayerAvatorView() {
			return PlayerAvatorView.this;
		}
		
		/**
		 * fighting is recomputed while a stage mode is set or while still fighting; once neither
		 * holds, it stays false without further checks.
		 */
		protected void _update() {
			super._update();
			if (mix != null && (PlayerAvatorView.this.stagemode > -1 || fighting)) {
				fighting = isFighting(PlayerAvatorView.this.stagemode);
			}
		}
		
		/**
		 * スキルによるエフェクト変化
		 */
		public void setSkillEffect () {
			// Uses the highest skill level among known skills; with no known skill no mixture is
			// made. Levels above 3 keep the mixture data's default colors.
			GameSetting gs = GameSetting.getSetting();
			int level = -1;
			for (int i = 0; i < PlayerAvatorView.this.skills.length; i++) {
				if (gs.getSkill(PlayerAvatorView.this.skills[i]) == null)
					continue;
				
				level = Math.max(level, gs.getSkill(PlayerAvatorView.this.skills[i]).skilllevel);
			}
			
			if (level >= 0) {
				MixtureData md = new MixtureData();
				md.blend = 2;
				
				switch (level) {
				case 0:
					md.R = 0.05f;
					md.G = 0.08f;
					md.B = 0.05f;
					md.A = 1f;
					break;
				case 1:
					md.R = 0.08f;
					md.G = 0.2f;
					md.B = 0.08f;
					md.A = 1f;
					break;
				case 2:
					md.R = 0.3f;
					md.G = 0.5f;
					md.B = 0.9f;
					md.A = 1f;
					break;
				case 3:
					md.R = 1f;
					md.G = 0.5f;
					md.B = 0.0f;
					md.A = 1f;
					break;
				}
				
				md.tex = "/efx/mix/bar7.agi";
				md.prio = 3;
				
				mix = createMixture(md);
				mix.setMotion(3, 0f, -0.314f, 0f, 0f, 0f, 0f, 0f);
				mix.setMotion(1, 0f, 1f, 0f, 0f, 0f, 0f, 0f);
				setMixture(mix);
			}
		}
		
		/**
		 * @return true if stagemode is a fighting mode
		 */
		public boolean isFighting (int stagemode) {
			// Ten mode values count as fighting.
			if (stagemode == 5 ||
				stagemode == 18 ||
				stagemode == 10 ||
				stagemode == 7 ||
				stagemode == 16 ||
				stagemode == 4 ||
				stagemode == 26 ||
				stagemode == 1 ||
				stagemode == 19 ||
				stagemode == 27) {
				return true;
			}
			return false;
		}
		
	}
	
	/**
	 * One complete variant of body, faces and hands. Each array needs a usable slot 0, because
	 * every lookup falls back to it.
	 */
	static class PartsSet {
		
		SkinModel body;
		KGLModel[] faces;
		StaticModel[] lhands, rhands;
		
		KGLModel getFace (int i) {
			// Example: with 3 faces, index 5 or a null slot returns faces[0].
			return i < 0 || i >= faces.length || faces[i] == null ? faces[0] : faces[i];
		}
		StaticModel getLHand (int i) {
			return _get(lhands, i);
		}
		StaticModel getRHand (int i) {
			return _get(rhands, i);
		}
		static StaticModel _get (StaticModel[] a, int i) {
			return i < 0 || i >= a.length || a[i] == null ? a[0] : a[i];
		}
		
		/**
		 * Each model is registered before this view's attributes are copied onto it.
		 */
		public boolean register (Attribute a, GLGraphics g) {
			body.register(g); body.attr.set(a);
			for (int l = 0; l < faces.length; l++) {
				if (faces[l] == null) continue;
				faces[l].register(g); faces[l].attr.set(a);
			}
			for (int l = 0; l < lhands.length; l++) {
				if (lhands[l] == null) continue;
				lhands[l].register(g);lhands[l].attr.set(a);
			}
			for (int l = 0; l < rhands.length; l++) {
				if (rhands[l] == null) continue;
				rhands[l].register(g); rhands[l].attr.set(a);
			}
			return true;
		}
		public void unregister (GLGraphics g) {
			body.unregister(g);
			for (int l = 0; l < faces.length; l++) {
				if (faces[l] == null) continue;
				faces[l].unregister(g);
			}
			for (int l = 0; l < lhands.length; l++) {
				if (lhands[l] == null) continue;
				lhands[l].unregister(g);
			}
			for (int l = 0; l < rhands.length; l++) {
				if (rhands[l] == null) continue;
				rhands[l].unregister(g);
			}
		}
		
	}
	
}
