/*
 * Gives scripts one object for driving a single KGLScriptModel, stored in kgl by setKGL. Nearly
 * every method checks kgl for null and forwards the call, so scripts may call anything before a
 * model is set and get a neutral result: false, 0, null, white, or a shared empty sentinel.
 * Per-part overloads look up a sub-model by part number and create it with addModel when it is
 * missing. Direct position, rotation and scale setters write into the model's fields and then call
 * updateMatrix and updateBounds. The object also keeps its own state between calls: a temporary
 * slot, the generation offsets and list used by generate, and the current Mixture.
 */
package raldelin.scp;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuildBattleSetting;
import ga2.gfx.PlayerView;
import ga2.setting.ClientSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerModel;

import java.util.ArrayList;
import java.util.Calendar;

import raldelin.data.MixtureData;
import raldelin.data.ScriptModelData;
import raldelin.geom.Matrix;
import raldelin.geom.Quaternion;
import raldelin.geom.Vector3D;
import raldelin.gfx.BillboardModel;
import raldelin.gfx.JointModelBase;
import raldelin.gfx.KGLConstants;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.gfx.Mixture;
import raldelin.gfx.MorphModel;
import raldelin.gfx.SkinModel;
import raldelin.gfx.StaticModel;
import raldelin.gfx.img.GCTexture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.ComponentSnapshot;
import raldelin.kwt.Container;
import raldelin.kwt.Figure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.TextFigure;
import raldelin.util.ResourceManager;
import raldelin.util.ServerTime;

/**
 * KGLScriptModelの操作関数を提供するクラスです。
 */
public class KGLScript extends RaldelinScript implements KGLConstants{
	/** 対象となるモデル */
	protected KGLScriptModel kgl;
	/**
	 * Copied from ScriptModelData.changemodel once, when the field initializer runs at
	 * construction, so later changes to that static are not seen here.
	 */
	public boolean under12 = ScriptModelData.changemodel;
	/** コンストラクタ。 */
	public KGLScript(){
	}
	
	/** 管理対象のモデルを設定します。 */
	public void setKGL(KGLScriptModel k){
		// Only the target changes; mix, the temporary slot, the offsets and the generated list
		// keep whatever they held for the previous model.
		kgl = k;
	}
	
	/** 管理対象モデルの参照元モデルを返します */
	public KGLScriptModel getParent(){
		return kgl!=null?kgl.reference:null;
	}
	
	/**
	 * Reads the global client display setting and does not depend on kgl.
	 */
	public boolean draftefx(){
		return ClientSetting.getSetting().disp.draftefx;
	}
	
	/** モデルのスクリプトを開始します。 */
	@Override
	public boolean startScript(String methodName){
		return kgl!=null?kgl.startScript(methodName):false;
	}
	
	/** 実行中のスクリプトを終了します。 */
	@Override
	public void stopScript(){
		if(kgl!=null) kgl.stopScript();
	}
	
	/**
	 * モデルのパラメータを返します。
	 * モデルがなければ0を返します。
	 */
	public Object getParam(String key){
		// Returns a boxed Integer 0, so callers get an Object whether or not a model is set.
		return kgl!=null?kgl.getParam(key):Integer.valueOf(0);
	}
	
	/**
	 * 親モデルのスクリプトが実行中かを返します。
	 */
	public boolean getParentRunningMethod(String methodName){
		if(kgl==null) return false;
		return kgl.getParentRunningMethod(methodName);
	}
	
	/**
	 * このモデルのスクリプトの処理中かを返します。
	 */
	public boolean isRunning(){
		if(kgl==null) return false;
		// The script counts as running exactly while the model reports a current keyframe.
		if(kgl.getRunningKFrame()!=null) return true;
		return false;
	}
	
	@Override
	public void kill(){
		if(kgl!=null) kgl.kill();
	}
	
	@Override
	public void kill(int time){
		if(kgl!=null) kgl.kill(time);
	}
	
	@Override
	public boolean isAlive(){
		return kgl!=null?kgl.isAlive():false;
	}
	
	public boolean inCamera(){
		return kgl!=null?kgl.inCamera():false;
	}
	
	/** 接続を全て終了します。 */
	public void finishAllConnections(){
		// Delegates with force false.
		finishAllConnections(false);
	}
	
	public void finishAllConnections(boolean force){
		if(kgl!=null) kgl.finishAllConnections(force);
	}
	
	/** このモデルのAmbientの色を返します。 */
	public float[] getLightAmbient(){
		// Without a model, each call builds a new opaque white array, so a caller may change the
		// result freely.
		if(kgl!=null) return kgl.getLightAmbient();
		else return new float[]{1,1,1,1};
	}
	
	/**
	 * モデルのデフォルトビューを設定します。
	 */
	public void setDefaultView(String path){
		if(kgl!=null) kgl.setDefaultView(path);
	}
	/**
	 * ビルボードモデルにテクスチャを設定します。
	 */
	public void setTexture(String path){
		if(kgl==null) return;
		// Only billboard models take the texture, loaded from the resource at path on each call;
		// other model types ignore the call.
		if(kgl.getModel() instanceof BillboardModel){
			((BillboardModel)kgl.getModel()).setTexture(Texture.fromResource(ResourceManager.getResource(path)));
		}
	}
	
	/**
	 * モデルのブレンドを設定します。
	 */
	public void setBlend(int b){
		if(kgl!=null) kgl.setBlend(b);
	}
	/**
	 * モデルのブレンドを設定します。
	 * @param b ブレンド
	 * @param parts パーツ番号
	 */
	public void setBlend(int b, int parts){
		if(kgl==null) return;
		// Per-part pattern used by every overload with a parts argument: reuse the sub-model for
		// that part, otherwise create it with addModel; if both return null the call does nothing.
		KGLScriptModel scm = kgl.getModel(parts);
		if(scm!=null){
			scm.setBlend(b);
		}else{
			scm = kgl.addModel(parts);
			if(scm!=null){
				scm.setBlend(b);
			}
		}
	}
	/**
	 * モデルの描画タイプを設定します。
	 */
	public void setRenderType(int r){
		if(kgl!=null) kgl.setRenderType(r);
	}
	/**
	 * モデルの描画タイプを設定します。
	 * @param r 描画タイプ
	 * @param parts パーツ番号
	 */
	public void setRenderType(int r, int parts){
		if(kgl==null) return;
		KGLScriptModel scm = kgl.getModel(parts);
		if(scm!=null){
			scm.setRenderType(r);
		}else{
			scm = kgl.addModel(parts);
			if(scm!=null){
				scm.setRenderType(r);
			}
		}
	}
	
	/** モデルの光源色を設定します。 */
	public void setColor(float r, float g, float b, float a){
		// The whole model goes through scmsetColor, while the per-part overload calls setColor on
		// the sub-model.
		if(kgl!=null) kgl.scmsetColor(r, g, b, a);
	}
	/** モデルの光源色を設定します。 */
	public void setColor(Vector3D v){
		// The vector's x, y, z become red, green, blue, and alpha is fixed at 1.
		if(kgl!=null) kgl.scmsetColor(v.x, v.y, v.z, 1);
	}
	
	/**
	 * モデルの光源色を設定します。
	 * @param r 赤
	 * @param g 緑
	 * @param b 青
	 * @param a 透明度
	 * @param parts パーツ番号
	 */
	public void setColor(float r, float g, float b, float a, int parts){
		if(kgl==null) return;
		KGLScriptModel scm = kgl.getModel(parts);
		if(scm!=null){
			scm.setColor(r, g, b, a);
		}else{
			scm = kgl.addModel(parts);
			if(scm!=null){
				scm.setColor(r, g, b, a);
			}
		}
	}
	
	/** モデルの表示状態を設定します。 */
	public void setVisible(boolean b){
		if(kgl!=null) kgl.setVisible(b);
	}
	/**
	 * モデルの表示状態を設定します。
	 * @param b 表示状態
	 * @param parts パーツ番号
	 */
	public void setVisible(boolean b, int parts){
		if(kgl==null) return;
		KGLScriptModel scm = kgl.getModel(parts);
		if(scm!=null){
			scm.setVisible(b);
		}else{
			scm = kgl.addModel(parts);
			if(scm!=null){
				scm.setVisible(b);
			}
		}
	}
	/**
	 * モデルの現在の表示状態を返します。
	 */
	public boolean isVisible(){
		if(kgl!=null&&kgl.isVisible()) return true;
		else return false;
	}
	
	/**
	 * モデルのデプスバッファチェック状態を設定します。
	 */
	public void depthTest(boolean b){
		if(kgl!=null) kgl.depthTest(b);
	}
	/**
	 * モデルをダブルサイド（裏面カリング無効化）にします。
	 */
	public void doubleside(boolean b){
		if(kgl!=null) kgl.doubleside(b);
	}
	
	/** 影の状態を変更します。 */
	public void setShadowState(int state){
		if(kgl!=null) kgl.setShadowState(state);
	}
	
	/** エッジの表示状態を設定します。 */
	public void setEdge(boolean b){
		if(kgl!=null) kgl.setEdge(b);
	}
	
	/**
	 * アニメーションを開始します。
	 */
	public void anime(float f){
		// Holds a single frame: start and end are both f, speed is 1, no loop, and playback starts
		// at realtime().
		if(kgl!=null) kgl.startAnimation(f, f, 1.0f, false, realtime());
	}
	/** 
	 * アニメーションを開始します。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param sp 再生速度
	 * @param loop ループパターンかどうか
	 */
	public void anime(float sf, float ef, float sp, boolean loop){
		if(kgl!=null) kgl.startAnimation(sf, ef, sp, loop, realtime());
	}
	/** 
	 * アニメーションを開始します。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param sp 再生速度
	 * @param loop ループパターンかどうか
	 * @param time 開始時刻
	 */
	public void anime(float sf, float ef, float sp, boolean loop, long time){
		if(kgl!=null) kgl.startAnimation(sf, ef, sp, loop, time);
	}
	/**
	 * アニメーションを開始します。
	 */
	public void anime(float f, float ft){
		// Same single-frame hold as anime(float), but faded in over ft through fadeinAnimation.
		if(kgl!=null) kgl.fadeinAnimation(f, f, 1.0f, false, ft, realtime());
	}
	/** 
	 * アニメーションを開始します。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param sp 再生速度
	 * @param loop ループパターンかどうか
	 * @param ft アニメーションのブレンディング（重ね合わせ）をおこなう時間
	 */
	public void anime(float sf, float ef, float sp, boolean loop, float ft){
		if(kgl!=null) kgl.fadeinAnimation(sf, ef, sp, loop, ft, realtime());
	}
	/** 
	 * アニメーションを開始します。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param sp 再生速度
	 * @param loop ループパターンかどうか
	 * @param ft アニメーションのブレンディング（重ね合わせ）をおこなう時間
	 * @param time 開始時刻
	 */
	public void anime(float sf, float ef, float sp, boolean loop, float ft, long time){
		if(kgl!=null) kgl.fadeinAnimation(sf, ef, sp, loop, ft, time);
	}
	
	/**
	 * アニメーションを開始します（MDLファイル専用）
	 * @param motionName アニメーション名
	 * @param speed      再生速度
	 */
	public void anime(String motionName, float speed){
		if(kgl!=null) kgl.startAnimation(motionName, speed, realtime());
	}
	/**
	 * アニメーションを開始します（MDLファイル専用）
	 * @param motionName アニメーション名
	 * @param speed      再生速度
	 * @param time       開始時刻
	 */
	public void anime(String motionName, float speed, long time){
		if(kgl!=null) kgl.startAnimation(motionName, speed, time);
	}
	
	/**
	 * アニメーションを開始します（MDLファイル専用）
	 * @param motionName アニメーション名
	 * @param speed      再生速度
	 * @param ft         アニメーションのブレンディング（重ね合わせ）をおこなう時間
	 */
	public void anime(String motionName, float speed, float ft){
		if(kgl!=null) kgl.fadeinAnimation(motionName, speed, ft, realtime());
	}
	/**
	 * アニメーションを開始します（MDLファイル専用）
	 * @param motionName アニメーション名
	 * @param speed      再生速度
	 * @param ft         アニメーションのブレンディング（重ね合わせ）をおこなう時間
	 * @param time       開始時刻
	 */
	public void anime(String motionName, float speed, float ft, long time){
		if(kgl!=null) kgl.fadeinAnimation(motionName, speed, ft, time);
	}
	
	/**
	 * アニメーションを一時停止します。
	 */
	public void pauseAnimation(){
		if(kgl!=null) kgl.pauseAnimation();
	}
	
	/**
	 * 指定フレームへフェードしてアニメーションを開始します。
	 * @param f フレーム
	 * @param pass フェード時間（ミリ秒）
	 */
	public void passAnime(float f, int pass){
		// Divides by 1000 to turn the millisecond fade into ft, so pass 500 becomes 0.5.
		anime(f, pass/1000.0f);
	}
	
	/**
	 * アニメーションを開始します。
	 * アニメーションはループしません。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param pass フレーム移動速度（数値を大きくすると遅くなります）
	 */
	public void passAnime(float sf, float ef, int pass){
		passAnime(sf, ef, pass, false);
	}
	/**
	 * アニメーションを開始します。
	 * アニメーションはループするかどうかを選べます。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param pass フレーム移動速度（数値を大きくすると遅くなります）
	 * @param loop ループするかどうか
	 */
	public void passAnime(float sf, float ef, int pass, boolean loop){
		// Clamps to 1 so the division below never divides by zero or goes negative.
		if(pass<=0) pass=1;
		// Speed is the frame distance times 1000 divided by pass, so a larger pass plays slower.
		// Example: sf 0, ef 30, pass 500 gives 30*1000/500 = 60.
		anime(sf, ef, Math.abs(sf-ef)*1000/(float)pass, loop);
	}
	
	/**
	 * アニメーションを開始します。
	 * アニメーションは必ずループモードになります。
	 * @param sf 開始フレーム
	 * @param ef 終了フレーム
	 * @param time フレーム移動速度（数値を大きくすると遅くなります）
	 * @param fadetime フェード時間
	 */
	public void passAnime(float sf, float ef, int time, int fadetime){
		if(time<=0) time=1;
		// Same speed formula as the non-fading overload, but loop is forced true and fadetime is
		// divided by 1000, so 250 becomes 0.25.
		anime(sf, ef, Math.abs(sf-ef)*1000/(float)time, true, fadetime/1000.0f);
	}
	
	/**
	 * UVアニメーションを開始します。
	 */
	public void texanime(float sf, float ef, float sp, boolean loop){
		if(kgl!=null) kgl.texanime(sf, ef, sp, loop, realtime());
	}
	
	/**
	 * UVアニメーションのフレームを設定します。
	 * @param f フレーム
	 */
	public void setTexFrame(int f){
		if(kgl!=null) kgl.setTexFrame(f);
	}
	
	/**
	 * モーション終了時にコールするフック関数名を設定します。
	 * @param func 登録する関数名
	 */
	public void setAnimationHook(String func){
		if(kgl!=null) kgl.setAnimationHook(func);
	}
	
	public void setQuantize(int t){
		if(kgl!=null) kgl.setQuantize(t);
	}
	
	/** 
	 * pidの変換行列を返します。
	 */
	public Matrix getMatrix(int pid, Matrix _m){
		// Without a model, _m is returned untouched.
		return kgl!=null?kgl.getMatrix(pid, _m):_m;
	}
	
	/**
	 * 調整用のQuaternionをセットします。
	 */
	public void setAdjust(int pid, Quaternion q){
		if(kgl!=null) kgl.setAdjust(pid, q);
	}
	
	/**
	 * ジョイントを返します。
	 */
	public JointModelBase.Joint getJoint(int pid){
		if(kgl!=null){
			JointModelBase.Joint j = kgl.getJoint(pid);
			// A missing joint becomes the JOINT_NULL sentinel, so callers never receive null here.
			return j==null?KGLModel.JOINT_NULL:j;
		}
		else return KGLModel.JOINT_NULL;
	}
	
	/**
	 * 子モデルの数を返します。
	 */
	public int numElement(){
		return kgl!=null?kgl.numElement():0;
	}
	
	/**
	 * 指定のindexのKGLModelを返します。
	 */
	public KGLModel elementAt(int i){
		if(kgl!=null){
			KGLModel m = kgl.elementAt(i);
			// An index with no element gives the KGL_NULL sentinel instead of null.
			return m==null?KGLModel.KGL_NULL:m;
		}
		else return KGLModel.KGL_NULL;
	}
	
	/**
	 * 現在のモデルの姿勢を返します。
	 */
	public Matrix getGlobalMatrix(Matrix m){
		// Unlike getMatrix, this returns null rather than the passed matrix when no model is set.
		return kgl!=null?kgl.getGlobalMatrix(m):null;
	}
	
	/**
	 * PartsViewなら親のBody種類を返します。
	 */
	public String getPartsParentBodyBuildType(){
		if(kgl!=null&&kgl instanceof PlayerView.PartsView){
			return ((PlayerView.PartsView)kgl).getPartsParentBodyBuildType();
		}
		return null;
	}
	
	/**
	 * 拡張変換行列をセットします。
	 */
	public void setExtraMatrix(Matrix m){
		// Stores the reference itself, so later changes to m reach the model.
		if(kgl!=null) kgl.extmat = m;
	}
	
	/**
	 * モデルの動きに経路アニメーションを登録します。
	 */
	public void startCurve(){
		// Uses length 1 as the default.
		startCurve(1);
	}
	/**
	 * モデルの動きに経路アニメーションを登録します。
	 */
	public void startCurve(float len){
		if(kgl!=null) kgl.startCurve(len, realtime());
	}
	
	/**
	 * 登録されている経路アニメーションを解除します。
	 */
	public void endCurve(){
		if(kgl!=null) kgl.endCurve(realtime());
	}
	
	/**
	 * 経路アニメーションをチェックします。
	 */
	public boolean curveCheck(){
		return kgl==null?false:kgl.curveCheck();
	}
	
	/**
	 * ビルボードを有効化します。
	 */
	public void setBillboard(boolean b){
		if(kgl!=null) kgl.setBillboard(b);
	}
	
	/**
	 * モデルの指定位置（レイヤー）のtextureを変更します。
	 */
	public void setTextureAt(int i, Texture t){
		if(kgl==null) return;
		try{
			// StaticModel writes layer i of its first sub-model's texture array. SkinModel and
			// MorphModel cast element 0 to StaticModel and write there. Other model types are
			// ignored.
			KGLModel m = kgl.getModel();
			if(m instanceof StaticModel){
				StaticModel sm = (StaticModel)m;
				sm.getModel(0).getTextures()[i] = t;
			}else if(m instanceof SkinModel){
				((StaticModel)m.elementAt(0)).getModel(0).getTextures()[i] = t;
			}else if(m instanceof MorphModel){
				((StaticModel)m.elementAt(0)).getModel(0).getTextures()[i] = t;
			}
		}catch(Exception ex){
			// A bad index or a failed cast ends up here and is only printed to stderr, so the
			// caller sees no error.
			System.err.println(""+ex);
		}
	}
	
	/**
	 * 指定の文字列をレンダリングしたGCテクスチャを生成します。
	 * @param txt レンダリングする文字列
	 * @param color レンダリングする文字色
	 * @param kwt レンダリングするKWTパス
	 * @return 生成されたテクスチャ
	 */
	public Texture createLabelTexture(String txt, int color, String kwt){
		// kgl is only checked for null here; the texture is built from the KWT layout alone.
		if(kgl==null) return null;
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct(kwt);
		if(srt==null) return null;
		Container cnt = srt.createContainer(srt.getLibrary());
		// Only a figure named "text" gets the string. With any other figure type, or none, the
		// layout is rendered as loaded.
		Figure f = Container.findNamedFigure("text", cnt);
		if(f instanceof TextFigure){
			TextFigure tf = (TextFigure)f;
			tf.setText(txt);
			tf.setColor(new KWTColor(color));
			// Only TextFigure gets reduceStrWidth; the RichTextFigure branch sets text and color
			// only.
			tf.reduceStrWidth();
		}else if(f instanceof RichTextFigure){
			RichTextFigure rtf = (RichTextFigure)f;
			rtf.setText(txt);
			rtf.setColor(new KWTColor(color));
		}
		ComponentSnapshot snap = new ComponentSnapshot(cnt, true);
		// Rendering holds KWTManager.PAINT_LOCK, so it cannot run while other code holding that
		// lock paints.
		synchronized(KWTManager.PAINT_LOCK){
			snap.performNow();
		}
		return new GCTexture(snap.getTexture());
	}
	
	/**
	 * 絶対位置シャドウを有効化します。
	 */
	public void setAbsoluteShadow(boolean b){
		if(kgl!=null) kgl.setAbsoluteShadow(b);
	}
	
	/**
	 * Single temporary slot shared by temp, tempInt, existSv and sv; each store replaces the
	 * previous value.
	 */
	protected Object o;
	/** 
	 * テンポラリオブジェクトを返します。
	 */
	public Object temp(){
		return o;
	}
	
	/**
	 * テンポラリを数値型で返します。
	 */
	public Integer tempInt(int i){
		// Stores a new Integer, so a later sv() call finds no vector and creates a new one.
		o = Integer.valueOf(i);
		return (Integer)o;
	}
	
	/*
	 * テンポラリVectorの存在を返します。
	 */
	public boolean existSv(){
		return o instanceof Vector3D;
	}
	
	/**
	 * テンポラリを3次元Vectorで返します。
	 */
	public Vector3D sv(){
		// Reuses the stored vector when there is one, so repeated sv() calls return the same
		// object until another value replaces it.
		if(!(o instanceof Vector3D)) o = new Vector3D();
		return (Vector3D)o;
	}
	
	/**
	 * レイヤーを移動します。
	 */
	public void moveLayerPlane(int i){
		if(kgl!=null) kgl.moveLayerPlane(i);
	}
	
	/**
	 * レイヤープレーンの背景色を設定します。
	 * @param lp レイヤープレーン番号
	 */
	public void setLayerPlaneBackground(int lp){
		// Layer plane backgrounds live on the model's scene, not on the model.
		if(kgl!=null) kgl.scene.setLayerPlaneBackground(lp);
	}
	/**
	 * レイヤープレーンの背景色を設定します。
	 * @param lp レイヤープレーン番号
	 */
	public void setLayerPlaneBackground(int lp, float r, float g, float b){
		if(kgl!=null) kgl.scene.setLayerPlaneBackground(lp, r,g,b);
	}
	/**
	 * レイヤープレーンの背景色を削除します。
	 * @param lp レイヤープレーン番号
	 */
	public void removeLayerPlaneBackground(int lp){
		if(kgl!=null) kgl.scene.removeLayerPlaneBackground(lp);
	}
	
	/**
	 * モデルの光源色をフェードして変更します。
	 * 
	 * @param r 新しい光源色（赤）
	 * @param g 新しい光源色（緑）
	 * @param b 新しい光源色（青）
	 * @param a 新しい透明色
	 * @param dt フェード期間（ミリ秒）
	 */
	public void fadeColor(float r, float g, float b, float a, int dt){
		if(kgl!=null) kgl.fadeColor(r, g, b, a, dt);
	}
	/**
	 * モデルの光源色をフェードして変更します。
	 * 
	 * @param r 新しい光源色（赤）
	 * @param g 新しい光源色（緑）
	 * @param b 新しい光源色（青）
	 * @param a 新しい透明色
	 * @param dt フェード期間（ミリ秒）
	 * @param parts パーツ番号
	 */
	public void fadeColor(float r, float g, float b, float a, int dt, int parts){
		if(kgl==null) return;
		KGLScriptModel scm = kgl.getModel(parts);
		if(scm!=null){
			scm.fadeColor(r, g, b, a, dt);
		}else{
			scm = kgl.addModel(parts);
			if(scm!=null){
				scm.fadeColor(r, g, b, a, dt);
			}
		}
	}
	
	/**
	 * フェードエフェクトをリムーブします。
	 */
	public void removeFadeEfx(){
		if(kgl!=null) kgl.removeFadeEfx();
	}
	
	/**
	 * モデルを点滅させます。
	 * 
	 * @param beat 点滅間隔
	 * @param n 点滅の波形
	 * @param dt 点滅期間（効果が続いているミリ秒数）
	 */
	public void flicker(int beat, int n, int dt){
		if(kgl!=null) kgl.flicker(beat, n, dt);
	}
	
	public void snapshot(){
	}
	
	/**
	 * モデルが破壊されるエフェクトを発生させます。
	 */
	public void explode(){
		// Uses explosion type 0.
		if(kgl!=null) kgl.explode(0);
	}
	
	/**
	 * モデルが破壊されるエフェクトを発生させます。
	 * @param type 破壊エフェクトのタイプ
	 */
	public void explode(int type){
		if(kgl!=null) kgl.explode(type);
	}
	
	/**
	 * モデルが破壊されるエフェクトを発生させます。
	 * @param type 破壊エフェクトのタイプ
	 * @param lv 生成レベル
	 */
	public void explode(int type, int lv){
		// The explosion happens only when generatable(lv) accepts the level.
		if(kgl!=null&&kgl.generatable(lv)) kgl.explode(type);
	}
	
	/**
	 * モデルに錯視エフェクトをかけます。
	 */
	public void startIllusion(int b){
		if(kgl!=null) kgl.startIllusion(b);
	}
	
	/**
	 * モデルに錯視エフェクトをかけます。
	 */
	public void startIllusion(String c, String v, int dt, int b){
		if(kgl!=null) kgl.startIllusion(c,v,dt,b);
	}
	
	/**
	 * 錯視エフェクトを解除します。
	 */
	public void endIllusion(){
		if(kgl!=null) kgl.endIllusion();
	}
	
	/**
	 * 何もせずnullを返します。
	 */
	public KGLScriptModel swingBoom(String s1, String mtn, float fattr, float wq){
		return null;
	}
	
	/** カスタムエフェクトを登録します。 */
	public KGLScriptModel.Effect setCustomEffect(String name){
		// Registers with no source model.
		return setCustomEffect(name, null);
	}
	
	/** カスタムエフェクトを登録します。 */
	public KGLScriptModel.Effect setCustomEffect(String name, KGLScriptModel scm){
		if(kgl==null) return null;
		return kgl.setCustomEffect(name, scm);
	}
	
	/** 現在のカスタムエフェクトを返します。 */
	public KGLScriptModel.Effect getCustomEffect(){
		if(kgl==null) return null;
		return kgl.getCustomEffect();
	}
	
	public float[] getAccsColor(int id){
		// Only PartsView models have accessory colors; any other model, or none, gives opaque
		// white.
		if(kgl instanceof PlayerView.PartsView){
			return ((PlayerView.PartsView)kgl).getAccsColor(id);
		}
		return new float[]{1,1,1,1};
	}
	
	/**
	 * Returned by lightingColor when no model is set. The same instance goes to every caller, so
	 * changing it would affect all of them.
	 */
	static final Vector3D dummylc = new Vector3D(1,1,1);
	/**
	 * 実際の描画色を計算します
	 */
	public Vector3D lightingColor(Vector3D p, Vector3D n, float b, float bc){
		if(kgl!=null) return kgl.lightingColor(p,n,b,bc);
		else return dummylc;
	}
	
	/** モデルを移動します */
	public void pos(float x, float y, float z){
		if(kgl!=null){
			// The matrix is rebuilt and then the bounds, so both match the new position.
			kgl.pos.set(x, y, z);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	public void pos(Vector3D p){
		pos(p.x,p.y,p.z);
	}
	
	public Vector3D pos(){
		// Returns the model's own vector; writing to it moves the model without the matrix or
		// bounds refresh that pos(x,y,z) does.
		if(kgl!=null) return kgl.pos;
		return null;
	}
	
	/** モデルを移動します */
	public void move(float x, float y, float z){
		if(kgl!=null){
			// Adds to the current position, so move(0,1,0) raises the model by 1 from wherever it
			// is.
			kgl.pos.add(x, y, z);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	/** モデルを移動します */
	public void move(float x, float y, float z, int dt){
		// The timed version is handled entirely by the model.
		if(kgl!=null) kgl.move(x,y,z,dt);
	}
	
	public Quaternion rot(){
		// Returns the model's live quaternion, not a copy made here.
		if(kgl!=null) return kgl.rot;
		return null;
	}
	
	/** モデルを移動します */
	public void move(Vector3D v){
		move(v.x, v.y, v.z);
	}
	
	public void fixedOrientation(float dir){
		if(kgl!=null) kgl.fixedOrientation(dir);
	}
	
	/**
	 * ドッグファイトレートを表示するかを返します。
	 */
	public boolean isShowDogfightRate(){
		if(kgl==null) return false;
		return kgl.isShowDogfightRate();
	}
	
	/** 
	 * 操作中のプレイヤーかどうか
	 */
	public boolean isMyPlayer(){
		if(kgl==null) return false;
		return kgl.isMyPlayer();
	}
	
	/** 実行時引数を返します。 */
	public Object getArgs(){
		if(kgl==null) return null;
		return kgl.args;
	}
	
	/**
	 * モデルを指定時間でロールさせます。
	 */
	public void roll(Vector3D rollaxis, int dt){
		if(kgl!=null) kgl.roll(rollaxis, dt);
	}
	
	/** モデルを角度指定で回転します。 */
	public void rotate(float pitchD, float headD, float bankD){
		if(kgl!=null){
			// The arguments are passed on as head, pitch, bank, which reorders this method's
			// pitch, head, bank. kgl.rot is overwritten in place.
			Quaternion.getHPBQuaternionD(headD, pitchD, bankD, kgl.rot);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	
	/** モデルを回転クォータニオン指定で回転します。 */
	public void rotate(Quaternion r){
		if(kgl!=null){
			// Only the bounds are refreshed here; rotate(r, true) also rebuilds the matrix.
			kgl.rot.set(r);
			kgl.updateBounds();
		}
	}
	
	/** モデルを回転クォータニオン指定で回転します。 */
	public void rotate(Quaternion r, boolean update){
		if(kgl!=null){
			kgl.rot.set(r);
			if(update) kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	
	/** モデルを回転します。 */
	public void rotate2(Quaternion r){
		if(kgl!=null){
			Quaternion kgl2rot = kgl.rot;
			// Combines r with kgl.rot itself instead of replacing it as rotate does.
			kgl2rot.synthesize(r);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	/** モデルを角度指定で回転します。 */
	public void rotate2(float pitchD, float headD, float bankD){
		if(kgl!=null){
			Quaternion kgl2rot = kgl.rot;
			// Builds a new quaternion per call, while addRotate reuses the shared q.
			kgl2rot.synthesize(Quaternion.getHPBQuaternionD(headD, pitchD, bankD, new Quaternion()));
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	/** モデルを指定回転値まで回転します。 */
	public void rotate(Quaternion r, int dt){
		if(kgl!=null) kgl.rotate(r, dt);
	}
	/** モデルを指定回転値まで回転します。 */
	public void rotate(Quaternion r0, Quaternion r, int dt){
		if(kgl!=null) kgl.rotate(r0, r, dt);
	}
	
	
	/**
	 * A static scratch quaternion shared by every KGLScript instance. addRotate and addMatrix
	 * overwrite it, so its value only holds within one call.
	 */
	static protected final Quaternion q = new Quaternion();
	/** モデルを角度指定で回転します。*/
	public void addRotate(float pitch, float head, float bank){
		if(kgl!=null){
			Quaternion.getHPBQuaternionD(head, pitch, bank, q);
			// Unlike rotate2, no updateMatrix or updateBounds call follows.
			kgl.rot.synthesize(q);
		}
	}
	
	
	/** モデルを振動させます。 */
	public void vibe(float vx, float vy, float vz, float freq, int dt){
		if(kgl!=null) kgl.vibe(vx, vy, vz, freq, dt);
	}
	
	/**
	 * モデルを振動させます。
	 */
	public void vibe(float vx, float vy, float vz, float freq, int dt, int kind){
		if(kgl!=null) kgl.vibe(vx, vy, vz, freq, dt, kind);
	}
	
	/**
	 * モデルを拡大・縮小します。
	 */
	public void scale(float f){
		if(kgl!=null){
			// Multiplies the current scale, so scale(2) followed by scale(0.5) restores the size;
			// size sets an absolute value instead.
			kgl.scale.scale(f);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	
	/**
	 * モデルの大きさを設定します。
	 */
	public void size(float f){
		size(f,f,f);
	}
	/**
	 * モデルの大きさを設定します。
	 */
	public void size(float x, float y, float z){
		if(kgl!=null){
			kgl.scale.set(x,y,z);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	
	public void zoom(float s, int ft){
		if(kgl!=null) kgl.zoom(s, ft);
	}
	
	/**
	 * モデル拡大率を指定時間でアニメーションします
	 * @param sx 変更スケールX
	 * @param sy 変更スケールY
	 * @param sz 変更スケールZ
	 * @param ft 経過時間
	 */
	public void zoomTo(float sx, float sy, float sz, int ft){
		if(kgl!=null) kgl.zoomTo(sx, sy, sz, ft);
	}
	
	/**
	 * Per-instance scratch vector used by addMatrix.
	 */
	protected final Vector3D v = new Vector3D();
	/**
	 * モデル行列を変更します。
	 */
	public void addMatrix(Vector3D move, Vector3D rot, Vector3D scale){
		if(kgl!=null) {
			// Position and rotation are added to the current values, while scale is replaced.
			// rot.x, rot.y, rot.z go to getHPBQuaternionD as head, pitch, bank.
			v.set(move);
			kgl.pos.add(v);
			Quaternion.getHPBQuaternionD(rot.x, rot.y, rot.z, q);
			kgl.rot.synthesize(q);
			kgl.scale.set(scale);
			kgl.updateMatrix();
			kgl.updateBounds();
		}
	}
	
	public void setBoundUpdate(boolean b){
		if(kgl!=null) kgl.setBoundUpdate(b);
	}
	
	/**
	 * 地面との接触をチェックします。
	 */
	public boolean groundCheck(Vector3D ofs, Vector3D vec){
		if(kgl==null) return false;
		return kgl.groundCheck(ofs, vec);	
	}
	
	/**
	 * 地面との接触をチェックします。
	 */
	public boolean groundCheck(Vector3D vec){
		if(kgl==null) return false;
		return kgl.groundCheck(vec);	
	}
	
	
	/** 生成時の位置オフセット／回転オフセットを設置します */
	public Vector3D poffs;
	public Quaternion qoffs;
	public void genoffset(Vector3D v, Quaternion q){
		// Stores references that every later generate call passes on, until genoffset is called
		// again.
		poffs = v;
		qoffs = q;
	}
	
	
	public KGLScriptModel generate(Object o){
		// Defaults: this model as source, script "start", level 2.
		return generate(kgl, o, "start", 2);
	}
	
	public KGLScriptModel generate(Object o, Object data){
		return generate(kgl, o, "start", 2, data);
	}
	
	public KGLScriptModel generate(Object o, int lv){
		return generate(kgl, o, "start", lv);
	}
	
	public KGLScriptModel generate(Object o, String script){
		return generate(kgl, o, script, 2);
	}
	
	public KGLScriptModel generate(Object o, String script, Object data){
		return generate(kgl, o, script, 2, data);
	}
	
	public KGLScriptModel generate(Object o, String script, int lv){
		return generate(kgl, o, script, lv);
	}
	
	public KGLScriptModel generate(KGLScriptModel src, Object o){
		return generate(src, o, "start", 2);
	}
	
	public KGLScriptModel generate(KGLScriptModel src, Object o, String script){
		return generate(src, o, script, 2);
	}
	
	public KGLScriptModel generate(KGLScriptModel src, Object o, String script, int lv){
		return generate(src, o, script, lv, null);
	}
	
	/**
	 * Static EmptySCM returned instead of null, so scripts can chain calls on a failed generate.
	 */
	protected static final KGLScriptModel nullmdl = new KGLScriptModel.EmptySCM();
	public KGLScriptModel generate(KGLScriptModel src, Object o, String script, int lv, Object subdata){
		// A null source or a null result from generateModel both give nullmdl. poffs and qoffs are
		// applied to every generated model.
		KGLScriptModel m = (src!=null)?src.generateModel(o, script, lv, poffs, qoffs, subdata):null;
		return m!=null?m:nullmdl;
	}
	
	/**
	 * Created lazily on the first setGenerate; indices follow the order of setGenerate calls.
	 */
	ArrayList generateScm;
	public KGLScriptModel setGenerate(KGLScriptModel sm){
		if(generateScm==null) generateScm = new ArrayList();
		generateScm.add(sm);
		return sm;
	}
	public KGLScriptModel getGenerate(int no){
		if(generateScm==null) return null;
		// An index at or beyond the list size gives null.
		if(generateScm.size()<=no) return null;
		return (KGLScriptModel)generateScm.get(no);
	}
	
	public boolean generateScript(int no, String scp){
		KGLScriptModel m = getGenerate(no);
		if(m!=null) {
			// Reports true once the model exists, whatever startScript returns.
			m.startScript(scp);
			return true;
		}else 
			return false;
	}
	
	
	public void clearGenerate(){
		// Only drops the list; the models it held are not stopped or killed.
		generateScm = null;
	}
	
	/** モデルの近くに生存しているプレイヤーがいるかをチェックします。 */
	public boolean checkModelNear(float r){
		// Each link from the game instance to its stage is checked, so a call outside a running
		// stage simply returns false.
		GetAmped2 amped = GetAmped2.getAmped2();
		if(amped==null) return false;
		if(amped.getStageConnector()==null) return false;
		if(amped.getStageConnector().getStage()==null) return false;
		if(kgl==null) return false;
		AmpedModel[] m = amped.getStageConnector().getStage().getModels(kgl.pos, r);
		// The loop stops at the first null entry, so entries after a null in the returned array
		// are never examined.
		for(int i=0;i<m.length&&m[i]!=null;i++){
			if(m[i] instanceof PlayerModel){
				PlayerModel pm = (PlayerModel)m[i];
				// Only a player that is not dead counts; other models in range are skipped.
				if(!pm.isDead()) return true;
			}
		}
		return false;
	}
	
	/**
	 * ビルボードのバンク角を設定します。
	 */
	public void setBillboardBank(float r){
		if(kgl!=null) kgl.setBillboardBank(r);
	}
	
	/**
	 * ビルボードのバンク角を設定します。
	 */
	public void setBillboardBankYZ(float offsr){
		if(kgl!=null) kgl.setBillboardBankYZ(offsr);
	}
	
	/**
	 * ビルボードのピッチ角を設定します。
	 */
	public void setBillboardPitch(float r){
		if(kgl!=null) kgl.setBillboardPitch(r);
	}
	
	/**
	 * ビルボードのヘッド角を設定します。
	 */
	public void setBillboardHead(float r){
		if(kgl!=null) kgl.setBillboardHead(r);
	}
	
	/**
	 * ビルボードのスケールサイズを設定します。
	 */
	public void setBillboardSize(float s){
		if(kgl!=null) kgl.setBillboardSize(s);
	}
	
	public void setBillboardOffset(float z){
		
	}
	
	/** サウンドを再生します。 */
	public void playSound(int id){
		// Channel 0, with pitch and volume both -1 for the omitted values.
		if(kgl!=null) kgl.playSound(id, 0, -1, -1);
	}
	/** サウンドを再生します。 */
	public void playSound(int id, int ch){
		if(kgl!=null) kgl.playSound(id, ch, -1, -1);
	}
	
	/** サウンドを再生します。 */
	public void playSound(int id, int ch, float vol){
		if(kgl!=null) kgl.playSound(id, ch, -1, vol);
	}
	/** サウンドを再生します。 */
	public void playSound(int id, int ch, float pitch, float vol){
		if(kgl!=null) kgl.playSound(id, ch, pitch, vol);
	}
	
	public void stopSound(int ch){
		
	}
	/** 音声を設定します。　*/
	public void setVoice(int id){
		if(kgl!=null) kgl.setVoice(id);
	}
	/** 音声を再生します。 */
	public void playVoice(int vid){
		if(kgl!=null) kgl.playVoice(vid);
	}
	
	/** 音声を再生します。 */
	public void playVoice(int vset, int vid){
		if(kgl!=null) kgl.playVoice(vset, vid, true);
	}
	
	/**
	 * The mixture most recently built by setMixture; removeMixture finishes it but does not clear
	 * this field.
	 */
	protected Mixture mix;
	
	/**
	 * ミクスチャを設定します。
	 * @param md 設定するミクスチャデータ
	 */
	public void setMixture(MixtureData md){
		if(kgl!=null){
			// Any previous mixture is finished first. A new one is filled from md by createMixture
			// and then attached to the model.
			removeMixture();
			mix = new Mixture();
			kgl.createMixture(md, mix);
			kgl.setMixture(mix);
		}
	}
	/**
	 * モーションを開始します。
	 * @param type モーションの種類
	 * @param p1 パラメータ1
	 */
	public void mixtureMotion(int type, float p1){
		// Omitted parameters are passed as -1.
		mixtureMotion(type, p1, -1,-1,-1,-1,-1,-1);
	}
	/**
	 * モーションを開始します。
	 */
	public void mixtureMotion(int type, float p1, float p2, float p3){
		mixtureMotion(type, p1, p2, p3, -1,-1,-1,-1);
	}
	/**
	 * モーションを開始します。
	 */
	public void mixtureMotion(int type, float p1, float p2, float p3, float p4, float p5){
		mixtureMotion(type, p1, p2, p3, p4, p5, -1,-1);
	}
	/**
	 * モーションを開始します。
	 * 省略されたパラメータには-1が渡されます。
	 * @param type モーションの種類
	 */
	public void mixtureMotion(int type, float p1, float p2, float p3, float p4, float p5, float p6, float p7){
		// Calls are dropped only before any setMixture; after removeMixture they still reach the
		// finished mixture.
		if(mix!=null){
			mix.setMotion(type, p1, p2, p3, p4, p5, p6, p7);
		}
	}
	
	/** ミクスチャを停止します。 */
	public void removeMixture(){
		if(mix!=null){
			mix.finishNow();
		}
	}
	
	public void quake(int type){
		// The quake variants differ only in the third argument (1 here, 0 for vquake and yquake, 2
		// for xzquake) and the vector. yquake is vquake with (0,1,0).
		if(kgl!=null) kgl.scene.addQuake(kgl, type, 1,0,0,0);
	}
	public void vquake(int type, float vx, float vy, float vz){
		if(kgl!=null) kgl.scene.addQuake(kgl, type, 0,vx,vy,vz);
	}
	public void vquake(int type, float vx, float vy, float vz, float w, int vreso, int attentype, int livetime){
		if(kgl!=null) kgl.scene.addQuake(kgl, type, 0,vx,vy,vz,w,vreso,attentype, livetime);
	}
	public void xzquake(int type){
		if(kgl!=null) kgl.scene.addQuake(kgl, type, 2,0,0,0);
	}
	public void yquake(int type){
		if(kgl!=null) kgl.scene.addQuake(kgl, type, 0,0,1,0);
	}
	
	public int currentHour(){
		// Uses the server-time calendar, so the hour is 0 to 23 in that calendar's zone, not the
		// local clock.
		Calendar cal = ServerTime.getCalendarInstance();
		return cal.get(Calendar.HOUR_OF_DAY);
	}
	
	public int currentMinute(){
		Calendar cal = ServerTime.getCalendarInstance();
		return cal.get(Calendar.MINUTE);
	}
	
public int currentSecond(){
		Calendar cal = ServerTime.getCalendarInstance();
		return cal.get(Calendar.SECOND);
	}
	
	public String getBulletin(GuildBattleSetting.BulletinInfo _info, int no){
		// A static lookup that ignores kgl.
		return GuildBattleSetting.getBulletin(_info, no);
	}
	
}
