/*
 * Shows a preview of one shop item in one of four stacked layers: a 3D script-model canvas, an
 * avatar preview panel, a centered image, or a style-level info panel. setShopItem hides every
 * layer and resets the shared 3D model. It then dispatches on the item's kind to a setter that
 * fills and shows the matching layer, and item packs re-enter setShopItem with a single item.
 * updateFrame spins the model and avatar while rolling, pins the model to the position captured in
 * kglpos, and replays a chosen emotion on a timer. Setters that build the avatar read the ui and
 * psd fields directly, so setUserInfo and setSkinData come first.
 */
package ga2.laf.amped2;

import ga2.client.LookAndFeel;
import ga2.client.SkinManager;
import ga2.data.AccessoryData;
import ga2.data.ETCItem;
import ga2.data.EmotionData;
import ga2.data.EventItem;
import ga2.data.MaterialData;
import ga2.data.MyRoomFurniture;
import ga2.data.MyRoomStage;
import ga2.data.NPCItem;
import ga2.data.PlayerSkinCipherData;
import ga2.data.ShopAutoSetItemPackData;
import ga2.data.ShopData;
import ga2.data.ShopItemPackData;
import ga2.data.StyleData;
import ga2.data.UserInfo;
import ga2.data.VoiceSet;
import ga2.data.WeaponData;
import ga2.gfx.BodyPreview;
import ga2.gfx.FacePreview;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerView;
import ga2.setting.FluidSetting;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.event.PlayerActionEvent;
import ga2.stage.event.PlayerEmotionEvent;

import raldelin.data.ModelData;
import raldelin.data.MotionData;
import raldelin.data.ScriptModelData;
import raldelin.data.SkinData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.img.Texture;
import raldelin.io.Resource;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.RaldelinUtil;
import raldelin.util.ResourceManager;

public class ShopItemPreview extends Container{
	UserInfo ui;
	PlayerSkinCipherData psd;
	KGLCanvas kglcanvas;
	/**
	 * Current model of kglcanvas. set3D swaps the canvas model and re-reads this field, so
	 * getKGLScriptModel returns whichever model is current at call time.
	 */
	KGLScriptModel kgl;
	/**
	 * Position the model is pinned to on every frame. setShopItem and setModelDataPos copy kgl.pos
	 * here, and any other write to kgl.pos is undone by the next updateFrame.
	 */
	Vector3D kglpos=new Vector3D();
	ImageFigure imgfig;
	StyleExpInfo styleexp;
	CharaPreviewPanel preview;
	/**
	 * Avatar facing passed to preview.setDir. It starts at 135, returns to 135 when rolling stops,
	 * and grows by 0.17 per millisecond while rolling.
	 */
	float pdir=135;
	ShopData.Item si;
	boolean rolling;
	
	/**
	 * Default resting orientation, with heading 3.1415 and pitch 0.2, shared by all instances. It
	 * is only read: setQ0 writes into q0 and kgl.rot, never into this field.
	 */
	private static final Quaternion defq=Quaternion.getHPBQuaternion(3.1415f, 0.2f, 0, new Quaternion());
	/**
	 * Resting orientation that roll(false) returns to. Setters change it through setQ0.
	 */
	final Quaternion q0=new Quaternion(defq);
	/**
	 * Spin axis in the model's local frame, chosen by roll(true).
	 */
	final Vector3D axis=new Vector3D(0, 1, 0);
	
	public ShopItemPreview(){
		kglcanvas=new KGLCanvas();
		kglcanvas.setMouseAccessible(false);
		kgl=kglcanvas.getKGL();
		Quaternion.getHPBQuaternion(3.1415f, 0.2f, 0, kgl.rot);
		kgl.updateMatrix();
		add(kglcanvas);
		
		preview=new CharaPreviewPanel();
		preview.getStage().setStageMode(9);
		preview.setDir(pdir);
		preview.setMouseAccessible(false);
		add(preview);
		
		imgfig=new ImageFigure();
		imgfig.setBlend(1);
		addFigure(imgfig);
		
		styleexp=new StyleExpInfo();
		add(styleexp);
	}
	
	/**
	 * Resizes the three full-panel layers, then re-runs setShopItem so centered images and fitted
	 * models match the new size. This also resets the item's scripts and emotion timer.
	 */
	public void updateLayout(){
		kglcanvas.setRect(0, 0, bnd.w, bnd.h);
		preview.setRect(0, 0, bnd.w, bnd.h);
		imgfig.setRect(0, 0, bnd.w, bnd.h);
		setShopItem(si);
		super.updateLayout();
	}
	
	public void updateFrame(){
		int t=getClock().getTime();
		if(rolling){
			// dt is the milliseconds since the previous frame. It is forced to 0 on the first
			// frame, while time is still 0, so the spin does not jump.
			int dt=time==0 ? 0 : t-time;
			// The model spins at 3 radians per second and the avatar turns 0.17 per millisecond.
			// For example, a 100 ms frame turns the model 0.3 rad and adds 17 to pdir.
			Quaternion.getRotateQuaternion(3*dt*0.001f, axis, tmpQuat);
			// Normalizing after each composition keeps float drift from building up in the
			// rotation.
			kgl.rot.synthesize(tmpQuat).normalize();
			pdir+=dt*0.17f;
			preview.setDir(pdir);
		}
		time=t;
		// Restores the captured position every frame, so any change to kgl.pos between frames is
		// undone.
		kgl.pos.set(kglpos);
		kgl.updateMatrix();
		
		if(preview.getPlayer()!=null){
			// The avatar is held at the origin every frame.
			preview.getPlayer().pos.set(0, 0, 0);
			preview.getPlayer().updateMatrix();
		}
		
		// Emotion replay. emotiontime 0 means waiting for the idle period to start, -1 means play
		// at once, and a positive value is the clock time after which to play. While the emotion
		// runs, the timer is cleared. The first idle frame after that schedules the next play 1000
		// ms later, so an emotion ending at 5000 replays on the first frame after 6000.
		if(playemotion!=0){
			if(preview.getPlayer().isEmotionRunning()) emotiontime=0;
			else{
				if(emotiontime==0) emotiontime=time+1000;
				else if(emotiontime==-1 || emotiontime<time){
					// A failed start is swallowed. emotiontime stays past or -1, so the next frame
					// tries again.
					try{
						preview.getPlayer().processEmotion(PlayerEmotionEvent.create(preview.getPlayer(), playemotion, emotionarg));
					}catch(Exception e){}
				}
			}
		}
		super.updateFrame();
	}
	
	/**
	 * Clock time of the previous updateFrame in milliseconds; 0 until the first frame runs.
	 */
	int time;
	/**
	 * Toggles the idle spin; a call with the current value does nothing. Stopping restores q0 and
	 * the 135 facing and, for kind 7 items, restarts the shoppreview script that setWeapon
	 * started.
	 */
	public void roll(boolean b){
		if(b!=rolling){
			if(!b){
				kgl.rot.set(q0);
				kgl.updateMatrix();
				pdir=135;
				preview.setDir(pdir);
				if(si!=null && si.kind==7){
					kgl.startScript("shoppreview");
				}
			}else{
				// pick the local axis closest to world up as the rolling axis
				upVec.set(0, 1, 0);
				// Expresses world up in the model's frame through the rotation matrix, then
				// compares it with each local axis by dot product. The largest absolute dot wins,
				// checked Y, then X, then Z, so a tie keeps the earlier axis.
				upVec.transform0(kgl.rot.toMatrix(tmpMatrix));
				float best=kgl.rot.getYV(tmpVec0).dot(upVec);
				axis.set(0, 1, 0);
				float cand=kgl.rot.getXV(tmpVec0).dot(upVec);
				if(Math.abs(best)<Math.abs(cand)){
					best=cand;
					axis.set(1, 0, 0);
				}
				cand=kgl.rot.getZV(tmpVec0).dot(upVec);
				if(Math.abs(best)<Math.abs(cand)){
					best=cand;
					axis.set(0, 0, 1);
				}
				// Flips the axis when it points away from up, so the spin turns the same way about
				// world up however the model is tipped.
				if(best<0) axis.negative();
			}
			rolling=b;
		}
	}
	
	/**
	 * Sets both the resting and the current orientation, so a later roll(false) returns to this
	 * pose.
	 */
	void setQ0(Quaternion q){
		q0.set(q);
		kgl.rot.set(q);
	}
	
	public void setUserInfo(UserInfo i){
		// setAccs, setSkin and setSellSkin write into the stored ui, and those changes carry into
		// later previews built from it.
		ui=i.clone();
	}
	
	public void setSkinData(PlayerSkinCipherData s){
		psd=s;
	}
	
	/**
	 * A null item returns right after the reset with every layer hidden. Item packs call this
	 * method again for one item. The nested call does the full reset, dispatch and capture, then
	 * the outer call repeats kgl.update and the kglpos capture.
	 */
	public synchronized void setShopItem(ShopData.Item i){
		si=i;
		kglcanvas.setVisible(false);
		initKgl();
		preview.setVisible(false);
		preview.resetPlayer();
		preview.setCameraScale(1);
		preview.setPosition(new float[]{0, 0, 0});
		preview.setShowAccsEffects(false);
		imgfig.setVisible(false);
		styleexp.setVisible(false);
		final GameSetting set=GameSetting.getSetting();
		FluidSetting fs=FluidSetting.getSetting();
		// Ends replay from the previous item; only the emotion setters turn it back on.
		playemotion=0;
		if(i==null) return;
		
		switch(i.kind){
		case 0:
			setStyle(i, set.getStyle(i.id));
			break;
			
		case 1:
			setHead(i, set.getHead(i.id));
			break;
			
		case 2:
			setFace(i, set.getFace(i.id));
			break;
			
		case 3:
			setBody(i, set.getBody(i.id));
			break;
			
		case 4:
			setDeco(i, set.getDecoration(i.id));
			break;
			
		case 5:
			setAccs(i, set.getAccs(i.id));
			break;
			
		case 7:
			setWeapon(i, set.getWeapon(i.id));
			break;
			
		case 8:
		case 18:
			setEmotion(i, set.getEmotion(i.id));
			break;
			
		case 9:
			setSellSkin(i);
			break;
			
		case 10:
			{
				ETCItem etc=set.getETCItem(i.id);
				// For these items the ETC func field, not the item kind, picks the preview.
				switch(etc.func){
				case 3:
					setSkin();
					break;
					
				case 14:{
					// The first integer of the ETC arg names the event item whose ticket data
					// supplies the emotion.
					EventItem event=set.getEventItem(RaldelinUtil.argi(etc.arg, 0));
					setRotenEmotion((EventItem.RotenTicketData)event.arg);
				}break;
				
				case 17:
					setScoreRankupItem(etc);
					break;
					
				case 18:
					setStyleLvUp(etc);
					break;
					
				default:
					setETC(i, etc);
					break;
				}
			}break;
			
		case 12:{
			MaterialData md=set.getMaterial(i.id);
			setMaterialItem(i, md);
		}break;
		
		case 13:
			setFurniture(i, set.getFurniture(i.id));
			break;
			
		case 14:
			setMyRoom(i, set.getMyRoom(i.id));
			break;
			
		case 15:{
			EventItem ev=set.getEventItem(i.id);
			setEventItem(i, ev);
		}break;
		
		case 16:{
			VoiceSet vs=set.getVoiceSet(i.id);
			setVoiceSetItem(i, vs);
		}break;
		
		case 21:{
			ShopItemPackData pack=fs.getItemPack(i.id);
			setItemPackItem(i, pack.itemlist);
		}break;
		
		case 25:{
			NPCItem npc=set.getNPCItem(i.id);
			setNpc(i, npc);
		}break;
			
		case 26:{
			ShopAutoSetItemPackData apack=fs.getAutoSetItemPack(i.id);
			setItemPackItem(i, apack.itemlist);
		}break;
		}
		// Captures the position the setter chose, so updateFrame keeps the model there.
		kgl.update();
		kglpos.set(kgl.pos);
	}
	
	void setStyle(ShopData.Item i, StyleData s){
		// Centers the image in the panel. For example, a 300 by 200 panel and a 100 by 50 texture
		// give a rect at 100, 75. With no texture the image stays hidden. The other image setters
		// use the same centering.
		imgfig.setImageName(s.getBannerPath());
		final Texture t=imgfig.getTexture();
		if(t!=null){
			final int w=t.getRectWidth(), h=t.getRectHeight();
			imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
			imgfig.setVisible(true);
		}
	}
	
	void setHead(ShopData.Item i, StyleData.Head h){
		KGLModel m=h.getHeadModel();
		m.attr.drawedge=true;
		set3D(m);
		// Head and face models are shown at 0.62 scale with a small upward offset and no external
		// matrix.
		kgl.pos.set(0, 0.1f, 0);
		kgl.scale.set(0.62f, 0.62f, 0.62f);
		kgl.extmat=null;
		kgl.updateMatrix();
	}
	
	void setFace(ShopData.Item i, StyleData.Face f){
		KGLModel m=f.getFaceModels()[0];
		m.attr.drawedge=true;
		set3D(m);
		kgl.pos.set(0, 0.07f, 0);
		kgl.scale.set(0.62f, 0.62f, 0.62f);
		kgl.extmat=null;
		kgl.updateMatrix();
	}
	
	boolean wholebody=true;
	public void setDecoPreviewType(boolean _wholebody){
		wholebody=_wholebody;
	}
	
	/**
	 * In whole-body mode the decoration is shown on the stored ui in the avatar panel. Otherwise a
	 * new UserInfo with fixed head, face and body ids wears only this decoration, and its parts
	 * pick a face view, a body view or the whole avatar.
	 */
	void setDeco(ShopData.Item i, StyleData.Decoration d){
		int type;
		final UserInfo ui_local;
		final float cscale;
		if(wholebody){
			type=0;
			ui_local=ui;
			cscale=1;
		}else{
			type=1;
			ui_local=new ga2.data.UserInfo();
			ui_local.head=0;
			ui_local.face=63;
			ui_local.body=603;
			ui_local.deco=(short)i.id;
			// Camera scale used when mixed parts fall back to the avatar panel.
			float bodyscale=0.8f;
			// head-only parts preview the face, other parts the body; mixed parts use the whole avatar
			if(d!=null && d.accsparts!=null){
				// t becomes 1 if every non-null part is 3, 2 if none is, and 0 if they mix. For
				// example, {3, 3} gives 1, {5, 7} gives 2 and {3, 5} gives 0. With no parts, or
				// only nulls, t stays -1 and the face view is kept.
				int t=-1;
				for(int l=0; l<d.accsparts.length; l++){
					if(d.accsparts[l]==null) continue;
					int p=d.accsparts[l].parts;
					if(t==-1) t= (p==3 ? 1 : 2);
					else if((t==1 && p!=3)
							|| (t==2 && p==3)){
						t=0;
						break;
					}
				}
				if(t>=0) type=t;
			}
			cscale=bodyscale;
		}
		
		switch(type){
		case 0:
			preview.setUserInfo(ui_local);
			preview.setDeco(i.id);
			preview.setShowAccsEffects(true);
			preview.setVisible(true);
			preview.setCameraScale(cscale);
			return;
			
		case 1:
			final FacePreview face=new FacePreview(ui_local);
			set3D(face);
			kglcanvas.fit(new Rect3D(0, 0.1f, 0, 0.35f, 0.35f, 0.3f));
			break;
			
		case 2:
			final BodyPreview body=new BodyPreview(ui_local);
			set3D(body);
			kglcanvas.fit(new Rect3D(0, 0.4f, 0, 0.5f, 0.5f, 0.3f));
			break;
		}
	}
	
	void setBody(ShopData.Item i, StyleData.Body b){
		UserInfo ui=new UserInfo();
		ui.body=(short)i.id;
		final BodyPreview body=new BodyPreview(ui);
		set3D(body);
		// The fit box is scaled by one over the build's basescale, so a basescale of 2 gives a box
		// half as large.
		kglcanvas.fit(new Rect3D(0, 0.3f, 0, 0.5f, 0.5f, 0.3f).scale(1f/b.getBuild().basescale));
	}
	
	void setWeapon(ShopData.Item i, WeaponData w){
		final ScriptModelData smd=w.getScriptModelData();
		// Weapons with a referenced model spin on the canvas about a pivot at minus bounds.z on Z.
		// The fit height is the larger of 1 and bounds.s plus 0.3. Weapons without one show their
		// centered icon instead.
		if(smd.ref!=null){
			setQ0(Quaternion.getHPBQuaternion(1.57075f, 0, -0.2f, tmpQuat));
			kgl.pivot=new Vector3D(0, 0, -smd.bounds.z);
			kglcanvas.setScriptModelData(smd);
			kgl.setEdge(true);
			kgl.startScript("shoppreview");
			kglcanvas.fit(new Rect3D(0, smd.bounds.y, 0, 1, Math.max(1, smd.bounds.s+0.3f), 1));
			kglcanvas.setVisible(true);
		}else{
			imgfig.setImageName("res:"+w.getIcon());
			final Texture t=imgfig.getTexture();
			if(t!=null){
				final int wi=t.getRectWidth(), h=t.getRectHeight();
				imgfig.setRect((int)(bnd.w-wi)/2, (int)(bnd.h-h)/2, wi, h);
				imgfig.setVisible(true);
			}
		}
	}
	
	void setAccs(ShopData.Item i, AccessoryData a){
		if(i==null){
			imgfig.setImageName("res:"+a.getIcon());
			final Texture t=imgfig.getTexture();
			if(t!=null){
				final int w=t.getRectWidth(), h=t.getRectHeight();
				imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
				imgfig.setVisible(true);
			}
		}else{
			// Writes the accessory into the shared ui, so later avatar previews keep it. Action
			// event 10 is then sent to the avatar if one exists.
			ui.accs=(short)i.id;
			preview.setUserInfo(ui);
			PlayerViewModel pvm=preview.getPlayer();
			if(pvm!=null) pvm.getPlayerAction().processPlayerActionEvent(PlayerActionEvent.create1(pvm, 10, 0));
			preview.setVisible(true);
		}
	}
	
	void setFurniture(ShopData.Item i, MyRoomFurniture f){
		// Framing uses the script data's collision entry when it is a Rect3D, else the model
		// bounds. With neither, r keeps its default values.
		ScriptModelData smd=(ScriptModelData)ResourceManager.getContent(f.path);
		Rect3D r=new Rect3D();
		Object o=smd.params.get("collision");
		if(o instanceof Rect3D){
			r.set((Rect3D)o);
		}else if(smd.getModel()!=null){
			smd.getModel().getModelBounds(r, new Matrix());
		}
		setQ0(Quaternion.getHPBQuaternion(-1.57075f, 0, 0.2f, tmpQuat));
		kglcanvas.setScriptModelData(smd);
		// Prefers a dedicated shoppreview script method and falls back to start.
		if(smd.getScript().getKClass().getKMethod("shoppreview")!=null){
			kgl.startScript("shoppreview");
		}else{
			kgl.startScript("start");
		}
		kgl.setEdge(false);
		// The fit height is the larger of 1 and r.s plus 0.45.
		kglcanvas.fit(new Rect3D(0, r.y, 0, 1.1f, Math.max(1, r.s+0.45f), 1.1f));
		kglcanvas.setVisible(true);
	}
	
	void setMyRoom(ShopData.Item i, MyRoomStage s){
		imgfig.setImageName("res:"+s.getPreview());
		final Texture t=imgfig.getTexture();
		if(t!=null){
			final int w=t.getRectWidth(), h=t.getRectHeight();
			imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
			imgfig.setVisible(true);
		}
	}
	
	/**
	 * Stores the skin and previews it at once.
	 */
	public void setSkin(PlayerSkinCipherData d){
		setSkinData(d);
		setSkin();
	}
	
	/**
	 * Emotion id to replay; 0 means none.
	 */
	int playemotion;
	/**
	 * Replay timer read by updateFrame.
	 */
	int emotiontime;
	Object emotionarg=null;
	void setEmotion(ShopData.Item i, EmotionData e){
		preview.setUserInfo(ui);
		preview.setShowAccsEffects(true);
		preview.setVisible(true);
		playemotion=i.id;
		// The first play waits 500 ms after selection.
		emotiontime=getClock().getTime()+500;
		emotionarg=null;
	}
	
	void setRotenEmotion(EventItem.RotenTicketData d){
		preview.resetPlayer();
		preview.setUserInfo(ui);
		preview.setShowAccsEffects(true);
		preview.setCameraScale(1.6f);
		preview.setPosition(new float[]{0, -0.3f, 0});
		preview.setVisible(true);
		playemotion=d.emotion;
		// -1 makes the next frame play the emotion without waiting.
		emotiontime=-1;
		// Board emotions get the localized preview text and -1 as their argument; others get none.
		emotionarg=(d.board ? new Object[]{ GameSetting.getSetting().getLocalText("$menu.roten.label.previewtext"), -1 } : null);
	}
	
	/**
	 * Applies psd to the shared ui and to the avatar view. Without skin data the avatar is hidden
	 * and the 3D canvas is shown instead.
	 */
	void setSkin(){
		if(psd!=null){
			ui.setPlayerSkinData(psd);
			preview.setUserInfo(ui);
			preview.setShowAccsEffects(true);
			final PlayerView av=preview.getPlayerView();
			if(av instanceof PlayerAvatorView) ((PlayerAvatorView)av).setSkin(psd);
			preview.setVisible(true);
			kglcanvas.setVisible(false);
		}else{
			preview.setVisible(false);
			kglcanvas.setVisible(true);
		}
	}
	
	/**
	 * Looks up the sold skin by item id. The shared ui's head, face, body and deco are set to 0 so
	 * the skin alone defines the look, and the avatar is replaced. An unknown id leaves every
	 * layer hidden.
	 */
	void setSellSkin(ShopData.Item i){
		PlayerSkinCipherData s=(PlayerSkinCipherData) SkinManager.getManager().getSkin(i.id);
		if(s!=null){
			ui.skin=i.id;
			ui.deco=ui.body=ui.face=ui.head=0;
			ui.setPlayerSkinData(s);
			preview.setUserInfo(ui);
			preview.setShowAccsEffects(true);
			final PlayerView av=preview.getPlayerView();
			if(av instanceof PlayerAvatorView){
				((PlayerAvatorView)av).setSkin(s);
				((PlayerAvatorView)av).replaceAvator();
			}
			preview.setVisible(true);
		}
	}
	
	void setETC(ShopData.Item i, ETCItem e){
		setQ0(Quaternion.getHPBQuaternion(0, -0.2f, 0, tmpQuat));
		// Looks in the resource manager first, then in the game setting's local content.
		ScriptModelData smd=(ScriptModelData)ResourceManager.getContent(e.getPreview());
		if(smd==null) smd=(ScriptModelData)GameSetting.getSetting().getLocalContent(e.getPreview());
		kglcanvas.setScriptModelData(smd);
		kglcanvas.setVisible(true);
		kglcanvas.fit(new Rect3D(0, smd.bounds.y, 0, 0.6f, 0.6f, 0.6f));
		kgl.startScript("start");
		kgl.setEdge(true);
	}
	
	void setScoreRankupItem(ETCItem etc){
		int rank=RaldelinUtil.argi(etc.arg, 0);
		imgfig.setImageName("res:"+GameSetting.getSetting().getRank(rank).getIcon());
		final Texture t=imgfig.getTexture();
		if(t!=null){
			final int w=t.getRectWidth(), h=t.getRectHeight();
			imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
			// The rank icon is centered horizontally but placed at y 83. The effect below is
			// shifted by p.y -20, and initKgl sets p.y back to 0 for the next item.
			imgfig.y=83;
			imgfig.setVisible(true);
		}
		
		ScriptModelData smd=(ScriptModelData)GameSetting.getSetting().getSearchedContent("efx/mark/rankup/logo_rankup2_obj.scm"); 
		kglcanvas.setScriptModelData(smd);
		kglcanvas.setVisible(true);
		kglcanvas.p.y=-20;
		kglcanvas.fit(new Rect3D(0, smd.bounds.y, 0, 0.6f, 0.6f, 0.6f));
		kgl.startScript("loop");
		kgl.moveLayerPlane(1);
	}
	
	void setStyleLvUp(ETCItem etc){
		// The style group is the first integer of the ETC arg.
		styleexp.setVisible(true);
		styleexp.set(RaldelinUtil.argi(etc.arg, 0));
		styleexp.performMethod("loop");
	}

	void setEventItem(ShopData.Item i, EventItem e){
		// The icon is shown when the id is 1 or the preview string contains ICON_PREVIEW.
		// Otherwise the preview path loads a script model framed like setETC, but without the
		// local-content fallback.
		boolean iconview=false;
		if(e.getPreview().indexOf("ICON_PREVIEW")>=0){
			iconview=true;
		}
		if(i.id==1 || iconview){
			imgfig.setImageName("res:"+e.getIcon());
			final Texture t=imgfig.getTexture();
			if(t!=null){
				final int w=t.getRectWidth(), h=t.getRectHeight();
				imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
				imgfig.setVisible(true);
			}
		}else{
			setQ0(Quaternion.getHPBQuaternion(0, -0.2f, 0, tmpQuat));
			ScriptModelData smd=(ScriptModelData)ResourceManager.getContent(e.getPreview());
			kglcanvas.setScriptModelData(smd);
			kglcanvas.setVisible(true);
			kglcanvas.fit(new Rect3D(0, smd.bounds.y, 0, 0.6f, 0.6f, 0.6f));
			kgl.startScript("start");
			kgl.setEdge(true);
		}
	}
	
	void setMaterialItem(ShopData.Item i, MaterialData e){
		imgfig.setImageName("res:"+e.getIcon());
		final Texture t=imgfig.getTexture();
		if(t!=null){
			final int w=t.getRectWidth(), h=t.getRectHeight();
			imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
			imgfig.setVisible(true);
		}
	}
	
	void setVoiceSetItem(ShopData.Item i, VoiceSet v){
		imgfig.setImageName("res:"+v.getIcon());
		final Texture t=imgfig.getTexture();
		if(t!=null){
			final int w=t.getRectWidth(), h=t.getRectHeight();
			imgfig.setRect((int)(bnd.w-w)/2, (int)(bnd.h-h)/2, w, h);
			imgfig.setVisible(true);
		}
	}
	
	/**
	 * Only the first entry's kind decides. Kinds 1 to 5 build a combined avatar, and any other
	 * kind previews a copy of the first entry through setShopItem, ignoring the rest. itemlist
	 * needs at least one entry, because index 0 is read unconditionally.
	 */
	void setItemPackItem(ShopData.Item _i, ShopData.Item[] itemlist){
            int i=0;
            switch(itemlist[i].kind){
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                    setAvatorItemPack(itemlist);
                    break;
                default:{
                    ShopData.Item item=new ShopData.Item();
                    item.kind=itemlist[i].kind;
                    item.id=itemlist[i].id;
                    item.num=itemlist[i].num;
                    item.usableDays=itemlist[i].usableDays;
                    setShopItem(item);
                }break;
            }
		
	}
        /**
         * Walks from the end, so each part keeps its earliest entry and idx ends on the earliest
         * avatar entry; c counts avatar entries, repeats included. {head 5, ETC, body 7} gives c=2
         * and an avatar with head 5 and body 7. {head 5, ETC} gives c=1 and previews head 5 alone
         * through setShopItem. Two heads give c=2 with one head set.
         */
        private void setAvatorItemPack(ShopData.Item[] itemlist){
            int c=0;
            int idx=0;
            short head=-1;
            short face=-1;
            short body=-1;
            short deco=-1;
            short accs=-1;
            for(int l=itemlist.length-1; l>=0; l--){
                switch(itemlist[l].kind){
                    case 1:
                        head=(short)itemlist[l].id;
                        idx=l;
                        c++;
                        break;
                    case 2:
                        face=(short)itemlist[l].id;
                        idx=l;
                        c++;
                        break;
                    case 3:
                        body=(short)itemlist[l].id;
                        idx=l;
                        c++;
                        break;
                    case 4:
                        deco=(short)itemlist[l].id;
                        idx=l;
                        c++;
                        break;
                    case 5:
                        accs=(short)itemlist[l].id;
                        idx=l;
                        c++;
                        break;
                }
            }
            if(c<2){
                ShopData.Item item=new ShopData.Item();
                item.kind=itemlist[idx].kind;
                item.id=itemlist[idx].id;
                item.num=itemlist[idx].num;
                item.usableDays=itemlist[idx].usableDays;
                setShopItem(item);
            }else{
                preview.setUserInfo(ui);
                // Only packs without an accessory turn on accessory effects here.
                if(accs>=0){
                    preview.setAccessory(accs);	
                } else {
                    preview.setShowAccsEffects(true);
                }
                if(head>=0) preview.setHead(head);
                if(face>=0) preview.setFace(face);
                if(body>=0) preview.setBody(body);
                if(deco>=0) preview.setDeco(deco);
                PlayerViewModel pvm=preview.getPlayer();
                if(pvm!=null) pvm.getPlayerAction().processPlayerActionEvent(PlayerActionEvent.create1(pvm, 10, 0));
                preview.setVisible(true);
            }
        }

	void setNpc(ShopData.Item i, NPCItem npc){
		preview.setNPCID(npc.npcid);
		preview.setVisible(true);
	}
	
	/**
	 * Returns the current model to a neutral state: origin, unit scale, no billboard, mixture
	 * slots 0 to 3 removed, effects cleared, connections finished then cleared, script stopped,
	 * animation reset and orientation back to defq.
	 */
	void initKgl(){
		kgl.pos.set(0, 0, 0);
		kgl.scale.set(1, 1, 1);
		kglcanvas.p.y=0;
		kgl.setBillboard(false);
		for(int l=0; l<4; l++) kgl.removeMixture(l);
		kgl.clearEffects();
		kgl.finishAllConnections();
		kgl.clearConnections();
		kgl.pivot=null;
		kgl.stopScript();
		kgl.anime(0, 0, 1, false);
		setQ0(defq);
		kgl.updateMatrix();
		kgl.updateBounds();
	}
	
	void set3D(KGLModel m){
		// Swaps the canvas model under the paint lock, so the swap does not run during painting.
		// It then re-reads kgl, so later pos and scale writes reach the new model.
		synchronized(KWTManager.PAINT_LOCK){
			kglcanvas.setKGL(m);
			kgl=kglcanvas.getKGL();
			kglcanvas.setVisible(true);
		}
	}
	
	final Quaternion tmpQuat=new Quaternion();
	final Vector3D tmpVec0=new Vector3D(), upVec=new Vector3D();
	final Matrix tmpMatrix=new Matrix();
	
	public void setModelDataPos(float x, float y, float z){
		kgl.pos.set(x, y, z);
		// Also updates kglpos; otherwise updateFrame would move the model back on the next frame.
		kglpos.set(kgl.pos);
		kgl.updateMatrix();
	}
	
	public void setModelDataScale(float scale){
		// Scale needs no capture, since updateFrame restores only position.
		kgl.scale.set(scale, scale, scale);
		kgl.updateMatrix();
	}
	
	public void startAnimation(float t){
		kgl.getModel().startAnimation(t, t, 1, true);
	}
	
	/**
	 * Loads a model outside the shop-item flow. It resets the model, sets a quarter-turn heading
	 * as the resting pose, fits a unit box at the bound height and shows the canvas.
	 */
	public void setModelData(String path, String scmFile){
		ScriptModelData smd=getScriptModelData(path, scmFile);
		initKgl();
		setQ0(Quaternion.getHPBQuaternion(1.5707964f, 0, 0, tmpQuat));
		kglcanvas.setScriptModelData(smd);
		kgl.updateMatrix();
		kgl.setEdge(true);
		kglcanvas.fit(new Rect3D(0, kgl.bounds.y, 0, 1.0f, 1.0f, 1.0f));
		kglcanvas.setVisible(true);
		kglcanvas.setParam(21, new float[]{kgl.pos.x, kgl.pos.y, kgl.pos.z});
	}
	
	public KGLCanvas getKGLCanvas(){
		return kglcanvas;
	}
	public KGLScriptModel getKGLScriptModel(){
		return kgl;
	}
	
	/**
	 * A missing resource yields an empty ScriptModelData and a message on stderr. Other content is
	 * wrapped: defaultview becomes /path/scmFile, and bounds are copied from model, skin or motion
	 * data. Any other content keeps the default bounds.
	 */
	private ScriptModelData getScriptModelData(String path, String scmFile){
		ScriptModelData smd;
		Resource r=ResourceManager.getResource(path).getResource(scmFile);
		if(r==null){
			System.err.println("no scm : "+scmFile);
			smd=new ScriptModelData();
		}else{
			Object o=r.getContent();
			if(o instanceof ScriptModelData){
				smd=(ScriptModelData)o;
			}else{
				smd=new ScriptModelData();
				smd.defaultview="/"+path+"/"+scmFile;
				if(o instanceof ModelData) ((ModelData)o).getBounds(smd.bounds);
				else if(o instanceof SkinData) ((SkinData)o).getBounds(smd.bounds);
				else if(o instanceof MotionData) ((MotionData)o).getBounds(smd.bounds);
			}
		}
		return smd;
	}
	
	/**
	 * Panel loaded from a kwt layout that shows two style icons and the level names of a style
	 * group, placed at 10, 50.
	 */
	class StyleExpInfo extends Container{
		private TextFigure[] lvname;
		ImageFigure[] imgfig;
		
		StyleExpInfo(){
			KWTStruct _srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/shop/popup_stylelvup2.kwt");
			ContainerData cd=_srt.getLibrary().getPanel("e:styleexpinfo");
			setContainerData(cd, _srt.getLibrary());
			bnd.set(cd.bnd);
			p.setPosition(10, 50);
			
			imgfig=new ImageFigure[2];
			for(int i=0; i<imgfig.length; i++){
				// Finds the figures named icon1 and icon2 in the layout.
				imgfig[i]=(ImageFigure)findNamedFigure("icon"+(i+1), this);
			}
		}
		/**
		 * Fills the icons from the group's first two entries and sets one lvname figure per level
		 * name, named lvname1 upward. The layout must hold a figure for each name.
		 */
		public void set(int group){
			final GameSetting set=GameSetting.getSetting();
			Object[] s=set.getStyleGroup(group);
			for(int i=0; i<imgfig.length; i++){
				imgfig[i].setImageName("res:"+((StyleData)s[i]).getIcon());
			}
			
			lvname=new TextFigure[set.stylegroup[group].lvname.length];
			for(int i=0; i<lvname.length; i++){
				lvname[i]=(TextFigure)findNamedFigure("lvname"+(i+1), this);
				lvname[i].setText(set.stylegroup[group].lvname[i]);
			}
		}
	}
}
