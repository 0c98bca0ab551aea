package ga2.stage;
import ga2.client.GetAmped2;
import ga2.data.AccessoryData;
import ga2.data.MyRoomData;
import ga2.data.NPCInfo;
import ga2.data.PlayerViewData;
import ga2.data.QuestData;
import ga2.data.SkillData;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.gfx.PlayerAvatorView;
import ga2.gfx.PlayerSpecialView;
import ga2.gfx.PlayerView;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.atk.AttackParam;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.ui.DogfightStagePanel;
import ga2.stage.ui.StagePanel;

import java.util.ArrayList;
import raldelin.data.KGLGenerationData;
import raldelin.geom.KMath;
import raldelin.geom.Matrix;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.scp.KGLScript;
import raldelin.util.ServerTime;

//***------------------------------------------------------------------------
/**	アンプロジェクトスクリプト指定クラス
*/
public class AmpedScript extends KGLScript {

	/*** このスクリプトを元にモデルをアタッチするモデル */
	AmpedModel am;
	/**	同上(プレイヤー） */
	PlayerModel pm;

	//---------------------------------------------------------------------------
	//
	//	スクリプト命令
	//
	//---------------------------------------------------------------------------
	/**	マイルームのレイアウト情報からプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, String mot) {
		int skinid = 0;
		int accs = 0;
		int deco = 0;
		int body = 604;
		if(am instanceof ItemModel){
			ItemModel im = (ItemModel)am;
			MyRoomData.Layout layout = im.getMyRoomLayout();
			// layout.ext is used only when it is an int[] of at least 4 entries, read as [accs,
			// skin, deco, body]. Otherwise the defaults above are kept: skin 0, accs 0, deco 0,
			// body 604.
			if(layout!=null && layout.ext instanceof int[] &&
			   ((int[])layout.ext).length>=4 ){
				accs = ((int[])layout.ext)[0];
				skinid = ((int[])layout.ext)[1];
				deco = ((int[])layout.ext)[2];
				body = ((int[])layout.ext)[3];
			}
		}
		return generatePlayerView( gen, mot, skinid, accs, deco, body);
	}

	/**
	 * Scratch bounds and matrix shared by every instance and overwritten on each call. m_0 is
	 * reset with init() before every use.
	 */
	private static final Rect3D r_0 = new Rect3D();
	private static final Matrix m_0 = new Matrix();

	/** ﾀﾞﾐｰ  */
	protected static final KGLScriptModel nullmdl = new KGLScriptModel.EmptySCM();

	/**	プレイヤーのスキンと衣装IDを指定して着替え済みのモデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	skinid	スキン番号
		@param	accs	衣装
		@param	deco	デコ
		@param	body	体
*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen,String mot,int skinid,int accs,int deco,int body) {
		// A dedicated server never builds a view and returns the shared empty model. A local
		// server still builds one like a client.
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}

		KGLScriptModel m = generate( gen, 5 );
		if( m != null ) {
			// The lounge outfit replaces accs before the view data is set. So it is the one shown,
			// and the one whose skill picks the hand pose below.
			if(accs>0 && isLoungeMode() ){
				// ラウンジモード時専用衣装があれば置き換え
				AccessoryData ad = GameSetting.getSetting().getAccs(accs);
				if(ad!=null && ad.loungeaccs >= 0)accs = ad.loungeaccs;
			}

			PlayerViewData pvd = new PlayerViewData();
			pvd.set( (short)0, (short)213, (short)body, (short)deco, (short)accs, skinid );
			
			PlayerAvatorView pv = new PlayerAvatorView( gen.edge );
			pv.setData( pvd, 1.0F );
			pv.setBodyMotion( mot );
			pv.replaceAvator();
			// The base scale is read only after setData and replaceAvator, so it comes from the
			// avatar just applied. updateMatrix must follow the scaling.
			float sc = pv.getStyleBody().getBuild().basescale;
			m.scale.scale( sc );
			m.updateMatrix();
			// パーツ未表示状態
			pv.accsVisibleMode( -1 );

			// 衣装のアクティブスキルに応じて手の姿勢選択
			if(accs>0){
				AccessoryData ad = GameSetting.getSetting().getAccs(accs);
				if(ad!=null){
					SkillData sk = ad.getActiveSkill(0);
					if(sk!=null && sk.hand!=null && sk.hand.length>0){
						int hand = sk.hand[0];
						// hand packs two 4-bit values: bits 0-3 are the first argument and bits
						// 4-7 the second. For example, 0x21 gives changeHand(1, 2). Only the first
						// hand entry of the first active skill is used.
						pv.changeHand( hand&0xf, (hand>>>4)&0xf );
					}
				}
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}


	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot) {
		return generatePlayerView( gen, o, mot, true );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, 0, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, accs, -1, -1, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	体
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int body, boolean accsenabled) {
		return generatePlayerView( gen, o, mot, accs, head, -1, body, accsenabled );
	}
	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	顔
		@param	体
		@param	衣装表示
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int face, int body, boolean accsenabled ) {
		return generatePlayerView(gen, o, mot, accs, head, face, body, accsenabled, true, 0);
	}

	/**	プレイヤーデータ指定でプレイヤーモデル取得  
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	アイテムモデル
		@param	衣装
		@param	帽子
		@param	顔
		@param	体
		@param	衣装表示
		@param	装備デコ表示
		@param	カラー上書き
	*/
	public KGLScriptModel generatePlayerView(KGLGenerationData gen, Object o, String mot, int accs, int head, int face, int body, boolean accsenabled, boolean decoenabled, int overrideskinflags ) {
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		KGLScriptModel m = generate( gen, 5 );
		// If o is not a PlayerModel or has no UserInfo, the generated model comes back with no
		// view attached.
		if( m != null && o instanceof PlayerModel) {
			UserInfo ui = ((PlayerModel)o).getUserInfo();
		
			if( ui!=null ){
				int accsid = ui.accs;
				if(accsid>0 && isLoungeMode() ){
					// ラウンジモード時専用衣装があれば置き換え
					AccessoryData ad = GameSetting.getSetting().getAccs(accsid);
					if(ad!=null && ad.loungeaccs >= 0)accsid = ad.loungeaccs;
				}

				PlayerViewData pvd = new PlayerViewData();
				// -1 for head, face or body takes the user's own part. accs 0 takes the user's
				// outfit, after the lounge swap. accsenabled false forces outfit 0 and decoenabled
				// false forces deco 0.
				pvd.set( (short)(head==-1 ? ui.head : head), 
						 (short)(face==-1 ? ui.face : face), 
						 (short)(body==-1 ? ui.body : body), 
						 decoenabled ? ui.deco : (short)0, 
						 (short)(accsenabled ? (accs!=0 ? accs : accsid) : 0), 
						 ui.skin, 
						 overrideskinflags );
				
				PlayerAvatorView pv = new PlayerAvatorView( gen.edge );
				pv.setData( pvd, 1.0F );
				pv.setBodyMotion( mot );
				pv.replaceAvator();
				pv.setEdge( gen.edge );
				float sc = pv.getStyleBody().getBuild().basescale;
				m.scale.scale( sc );
				m.updateMatrix();
				pv.accsVisibleMode( -1 );
				m.setModel( pv );
				m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
				m.updateBounds();

			}
		}
		return m;
	}
	
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc) {
		return generateNPCView(gen, mot, npc, 0, 0, 0, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
		@param	face	フェイス
		@param	lhand	左手
		@param	rhand	右手
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int face, int lhand, int rhand) {
		return generateNPCView( gen, mot, npc, face, lhand, rhand, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
		@param	face		フェイス
		@param	lhand		左手
		@param	rhand		右手
		@param	skeleton	スケルトン
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int face, int lhand, int rhand, int skeletontype) {
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		KGLScriptModel m = generate( gen, 5 );
		NPCInfo ni = GameSetting.getSetting().getNPCInfo( npc );
		// With no NPCInfo for this id, the generated model is returned without a view.
		if( m != null && ni!=null ) {
			StagePlayerData psd = new StagePlayerData();
			psd.setNPC( npc );
			
			PlayerView pv;
			PlayerViewData pvd = new PlayerViewData();
			// A special view always uses the NPC's own parts and its special outfit. The face and
			// hand arguments are ignored for it.
			if( psd.specialview != null ){
				pv = new PlayerSpecialView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.spaccs, 0 );
			} else {
				pv = new PlayerAvatorView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.accs, 0 );
			}
			pv.setData( pvd, psd );
			pv.setBodyMotion( mot );
			pv.setBlend( psd.blendmode );
			// skeletontype 0 keeps the default skeleton.
			if(skeletontype!=0)pv.changeSkeleton( skeletontype );
			m.scale.scale( psd.scale );
			m.updateMatrix();
			pv.accsVisibleMode( -1 );
			if(psd.specialview==null){
				pv.changeFace(face);
				pv.changeHand(lhand, rhand);
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}

	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int head, int face, int body, int deco, int accs) {
		return generateNPCView(gen, mot, npc, head, face, body, deco, accs, 0, 0, 0);
	}
	/**	NPCスタイル番号を指定してプレイヤー用モデルを返す
		@param	gen		モデル生成用情報
		@param	mot		モーション
		@param	npc		NPCID
	*/
	public KGLScriptModel generateNPCView(KGLGenerationData gen, String mot, int npc, int head, int face, int body, int deco, int accs, int faceexp, int lhand, int rhand) {
		if( isServer()&&!isLocalServer() ){
			return nullmdl;
		}
		KGLScriptModel m = generate( gen, 5 );
		NPCInfo ni = GameSetting.getSetting().getNPCInfo( npc );
		if( m != null && ni!=null ) {
			StagePlayerData psd = new StagePlayerData();
			psd.setNPC( npc );
			
			PlayerView pv;
			PlayerViewData pvd = new PlayerViewData();
			if( psd.specialview != null ){
				pv = new PlayerSpecialView( gen.edge );
				pvd.set(ni.head, ni.face, ni.body, ni.deco, (short)psd.spaccs, 0 );
			} else {
				pv = new PlayerAvatorView( gen.edge );
				// -1 keeps the NPC's own value for each part. These overrides apply only to avatar
				// views, never to special views.
				pvd.set(head!=-1 ? (short)head : ni.head, 
						face!=-1 ? (short)face : ni.face, 
						body!=-1 ? (short)body : ni.body, 
						    deco!=-1 ? (short)deco : ni.deco, 
							    accs!=-1 ? (short)accs : (short)psd.accs, 0 );
			}
			pv.setData( pvd, psd );
			pv.setBodyMotion( mot );
			pv.setBlend( psd.blendmode );
			m.scale.scale( psd.scale );
			m.updateMatrix();
			pv.accsVisibleMode( -1 );
			if(psd.specialview==null){
				pv.changeFace(faceexp);
				pv.changeHand(lhand, rhand);
			}
			m.setModel( pv );
			m.setBoundBody( pv.getModelBounds(r_0, m_0.init()) );
			m.updateBounds();
		}
		return m;
	}

	/**	全パーツの表示設定
		@param	scm		対象モデル
		@param	visible	表示するか
	*/
	public void setVisibleParts(KGLScriptModel scm, boolean visible) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setVisible( visible );
				}
			}
		}
	}

	/**	衣装パーツの表示設定
		@param	scm		対象モデル
		@param	id		パーツの標準IDではなく順番
		@param	visible	表示するか
	*/
	public void setVisibleAccsParts(KGLScriptModel scm, int id, boolean visible) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			// id counts only pure outfit parts, skipping head, body and deco parts and null slots.
			// An id past the last such part changes nothing.
			int cnt = 0;
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					if( parts[i].isAccsParts() && !parts[i].isHeadParts() && !parts[i].isBodyParts() && !parts[i].isDecoParts() ) {
						if( cnt == id ) {
							parts[i].setVisible( visible );
						}
						cnt++;
					}
				}
			}
		}
	}

	/**	表示設定  
		@param	色指定
	*/
	public void setColorParts(KGLScriptModel scm, float red, float green, float blue, float alpha) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setColor( red, green, blue, alpha );
				}
			}
		}
	}

	/**	カラーフェイド  
		@param	赤
		@param	緑
		@param	青
		@param	アルファ
		@param	フェイド時間
	*/
	public void fadeColorParts( KGLScriptModel scm, float red, float green, float blue, float alpha, int duration ) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].fadeColor( red, green, blue, alpha, duration );
				}
			}
		}
	}

	/**	表示設定  
		@param	ブレンドセット番号
	*/
	public void setBlendParts(KGLScriptModel scm, int blend) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setBlend(blend);
				}
			}
		}
	}

	/**	エッジ表示設定  
		@param	エッジを表示するか
	*/
	public void setEdgeParts(KGLScriptModel scm, boolean edge) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}
			for(int i=0; i<parts.length; i++) {
				if( parts[i] != null ) {
					parts[i].setEdge(edge);
				}
			}
		}
	}

	/**	衣装のスクリプト指定
		@param	スクリプト
	*/
	public void accsScriptParts(KGLScriptModel scm, String scp) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			((PlayerAvatorView)scm.getModel()).accsScript( scp );
		}
	}

	/**	装備しているアクセサリか
		@param	dst		パーツモデル
		@return	装備しているか
	*/
	public boolean isEquipParts(KGLScriptModel dst) {
		// Anything other than a PartsView, or a part with no accessory data or no PlayerViewModel,
		// gives false.
		if(dst instanceof PlayerAvatorView.PartsView){
			PlayerAvatorView view = ((PlayerAvatorView.PartsView)dst).getPlayerAvatorView();
			AccessoryData data = view.getAccsData();
			if(view.getPlayerModel() instanceof PlayerViewModel && data!=null){
				PlayerViewModel pvm = (PlayerViewModel)view.getPlayerModel();
				// A part counts as equipped only when the player's view data outfit id equals the
				// part's accessory id.
				if( pvm.pvd.accs == data.getID() ){
					return true;
				}
			}
		}
		return false;
	}

	/**	指定のパーツを削除
		@param	削除するパーツID
	*/
	public void killPartsView(KGLScriptModel scm, int[] id) {
		if( scm != null && scm.getModel() instanceof PlayerAvatorView ) {
			PlayerAvatorView.PartsView[]  parts = ((PlayerAvatorView)scm.getModel()).getParts();
			if( parts == null ) {
				return;
			}

			// The parts array is rebuilt from the kept list. Null slots and parts without
			// accessory data are not carried over, and neither are parts whose part id is listed.
			ArrayList kept = new ArrayList();
			for(int i=0; i<parts.length; i++ ){
				if( parts[i] != null ){
					AccessoryData.Parts ap = parts[i].getAccsDataParts();
					if( ap!=null ){
						boolean found = false;
						for(int k=0; k<id.length; k++ ){
							if( ap.parts == id[k] ){
								found = true;
								break;
							}
						}
						if(!found)kept.add(parts[i]);
					}
				}
			}
			((PlayerAvatorView)scm.getModel()).setParts( (PlayerAvatorView.PartsView[])kept.toArray( new PlayerAvatorView.PartsView[kept.size()] ) );
		}
	}

	/**	二点間の角度を取得  
	    @param v1 座標1
	    @param v2 座標2
		@return 角度
	*/
	public static float getDir( Vector3D v1, Vector3D v2 ){
		// The direction is taken in the XZ plane from v1 toward v2, and height is ignored.
		return KMath.getDir( v2.x - v1.x, v2.z - v1.z );
	}

	/**	デモモードか  
		@return	デモモードか
	*/
	public boolean isDemomode() {
		// Returns false when no client instance exists.
		if(GetAmped2.getAmped2()==null)return false;
		return GetAmped2.getAmped2().demo;
	}

	/**	該当日付の対象情報を取得  
		@param	日付
		@param	時間
		@return	有効か
	*/
	public boolean isTargetDate(String day1, String day2) {
		return ServerTime.isTargetDate( day1, day2 );
	}

	/**	クエスト期間中か  
		@param	クエストID
		@return	期間か
	*/
	public boolean isQuestTerm(int qid) {
		QuestData qd = GameSetting.getSetting().getQuest( qid );
		return qd.isQuestTerm();
	}

	/**	サーバー時間を取得（時）  
		@return	サーバー時間(時）
	*/
	public int getServerTimeHour() {
		return ServerTime.getHour();
	}

	/**	サーバー時間を取得（分）  
		@return	サーバー時間（分）
	*/
	public int getServerTimeMinute() {
		return ServerTime.getMinute();
	}

	/**	ガードモードスイッチ  
		@return	ガードモード
	*/
	public int getGuardMode() {
		return ClientSetting.getSetting().ctr.guardmode;
	}

	/**	パンチ
	*/
	public static AttackParam punch(int time) {
		// Punch and kick build the same BasicAttack. Only the time varies, and it defaults to 100.
		BasicAttack attack = new BasicAttack( 0.3f, time, 0.01f );


		return attack;
	}

	/**	パンチ
	*/
	public static AttackParam punch() {
		return punch(100);
	}

	/**	キック  
	*/
	public static AttackParam kick() {
		return kick(100);
	}

	/**	キック  
		@param	発動時間
	*/
	public static AttackParam kick(int time) {
		BasicAttack attack = new BasicAttack( 0.3f, time, 0.01f );


		return attack;
	}

	/**	販売用のセリフをランダムに言わせる  
	*/
	public void sayMsg() {
		int index = 0;
		GameSetting set = GameSetting.getSetting();
		if( set.getShopRotenData() != null && set.getShopRotenData().salemsg != null ) {
			// With no sale messages, index stays 0.
			index = KMath.rndi( set.getShopRotenData().salemsg.length );
		}
		sayMsg( index, true );
	}

	/**	セリフを言わせる  
		@param	index
		@param	販売用のセリフか
	*/
	public void sayMsg(int msgindex, boolean sale) {
		// Nothing is said without a player model. The message is sent only in lounge mode and only
		// through a StagePanel.
		if(pm==null)return;

		if( GetAmped2.getAmped2() != null && GetAmped2.getAmped2().getStageConnector() != null && GetAmped2.getAmped2().getStageConnector().getStagePanel() != null ) {
			if( GetAmped2.getAmped2().getStageConnector().getStage().isLoungeMode() ) {		
				String msg;
				if( sale ) {
					msg = GameSetting.getSetting().getShopRotenData().salemsg[msgindex];
				}
				else {
					msg = GameSetting.getSetting().getShopRotenData().msg[msgindex];
				}
				// The message text goes through getLocalText before being wrapped in the chat
				// event.
				ChatMessage m = new ChatMessage((byte)10, 0, GameSetting.getSetting().getLocalText(msg) );
				BasicAmpedEvent e = BasicAmpedEvent.create( pm.getID(), 167, m );
				if( GetAmped2.getAmped2().getStageConnector().getStagePanel() instanceof StagePanel ) {
							((StagePanel)GetAmped2.getAmped2().getStageConnector().getStagePanel()).setParam( 501, e );
				}
			}
		}
	}

	/**	セリフ表示時間の取得  
		@return	表示時間（ミリ秒）
	*/
	public int getSayTime() {
		GameSetting set = GameSetting.getSetting();
		if( set.getShopRotenData() != null ) {
			// saytime is in seconds and is converted to milliseconds. For example, 5 gives 5000.
			return set.getShopRotenData().saytime*1000;
		}
		// Without shop data, the default is 8 seconds.
		return 8000;
	}
			
	/**	ゲームセットを確認  
		@return	ゲームセットかどうか
	*/
	public boolean isGameSet() {
		GetAmped2 ga = GetAmped2.getAmped2();
		if( ga != null && ga.getStageConnector()!=null ){
			if( ga.getStageConnector().getStagePanel() instanceof StagePanel ){
				return ((StagePanel)ga.getStageConnector().getStagePanel()).isGameset();
			}
		}
		return false;
	}

	/**	ラウンド結果からドッグファイトの倍率を取得  
		@param	ラウンド
		@return	倍率
	*/
	public float getDogfightRate(int round) {
		
		int rank = -1;
		GetAmped2 ga = GetAmped2.getAmped2();
		if( ga != null && ga.getStageConnector()!=null ){
			if( ga.getStageConnector().getStagePanel() instanceof DogfightStagePanel ){
				DogfightStagePanel panel = (DogfightStagePanel)ga.getStageConnector().getStagePanel();

				int playernum = -1;
				if(panel.dogrank!=null && ga.getStageConnector().userdata!=null && ga.getStageConnector().userdata.info!=null ){
					// The stored value is offset by 20 to get the rank. For example, 23 becomes
					// rank 3.
					rank = panel.getValue(panel.dogrank, ga.getStageConnector().userdata.info.useridhash);
					rank = rank-20;
					playernum = panel.getPlayerNum();
				}
				else {
					// When the rank table or user data is missing, -1 is returned in place of a
					// rate.
					return rank;

				}
				if( rank != -1 && playernum != -1 ) {
					// The rate comes from tournament setting 8, from player count, rank and round.
					float rate = GameSetting.getSetting().getTournament(8).getRate_rank(playernum, rank, round, 4);
					return rate;
				}
				else {
					return rank;
				}
			}
		}
		return rank;
	}

	/** ゲームモードの取得  
		@return	ゲームモード
	*/
	public int getStageMode() {
		// Returns -1 when there is no player model or stage.
		return (pm!=null && pm.getStage()!=null) ? pm.getStage().getStageMode() : -1;
	}

	/**	ScreenShot  
	*/
	public void saveScreenShot() {
		// Only the own player's script may take a screenshot, and never on a dedicated server.
		if( !isMyPlayer() ) {
			return;
		}
		if( isServer()&&!isLocalServer() ){
			return;
		}
		ClientSetting.Control ctrl = ClientSetting.getSetting().ctr;
		// The capture runs through the normal key handling by posting a key event for the third
		// configured screenshot key.
		KeyEvent ke = new KeyEvent( 401, 0, ctrl.sckey[2], (char)0 );
		KWTManager.getEventQueue().postEvent( ke );
	}

	/**	カメラ設定  
		@param	type	カメラタイプ
	*/
	public void setCameraType(int type ) {
		if( !isMyPlayer() ) {
			return;
		}
		// The camera type is stored only on a PlayerViewModel. Other models ignore it.
		if( pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel)pm;
			pvm.cameratype = type;
		}
	}

	/** クエスト中のマーク有無を取得  
		@return マークあるか
	*/
	public boolean hasMark() {
		if( pm instanceof PlayerViewModel ) {
			PlayerViewModel pvm = (PlayerViewModel)pm;
			// A mark exists only while markkgl is set on a PlayerViewModel.
			if( pvm.markkgl != null ) {
				return true;
			}
			else {
				return false;
			}
		}
		return false;
	}

	/** 二点間の仰角を取得  
		@return  角度（度）
	*/	
	public float getRadian(Vector3D from, Vector3D to) {
		Vector3D tmpv = new Vector3D();
		// The vector from "from" to "to" is rotated by minus its heading about Y, leaving only
		// forward (z) and height (y). atan2 of those gives the pitch.
		tmpv.set(to).sub(from);
		float heading = KMath.getDir(tmpv);
		tmpv.slopeY( -KMath.R2D(heading) );
		float pitch = atan2(tmpv.y, tmpv.z);
		// The pitch is returned as absolute degrees, so looking up or down by the same amount
		// gives the same value. For example, 45 degrees down returns 45.
		return (float)(Math.abs(pitch)*180.0d/Math.PI);
	}

}
