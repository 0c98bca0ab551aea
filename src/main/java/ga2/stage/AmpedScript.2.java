package ga2.stage;

import ga2.client.BGMManager;
import ga2.data.AmpedStageData;
import ga2.gfx.AmpedScene;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Arrays;
import raldelin.data.LightData;
import raldelin.geom.KMath;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector3D;
import raldelin.scp.KGLScript;

@SuppressWarnings("unchecked")
public class AmpedScript extends KGLScript {
	
	AmpedModel am;		//発動者
	PlayerModel pm;
	Attack atk;			//攻撃反応時のみ発動者
	//--------------------------------------------------- sp parts アニメーション
	public boolean partsAnime(){
		if(am instanceof StagePartsModel)
			if(((StagePartsModel)am).parts.getPartsAnimation()!=null)
				return true;
			else
				return false;
		else
			return false;
	}
	
	public boolean partsAnime(String pname){
		if(am instanceof StagePartsModel){
			// The lookup uses the named part, not am; am only has to be a StagePartsModel.
			StagePartsModel p=am.getStage().getStageParts(pname);
			
			if(p!=null){
				if(p.parts.getPartsAnimation()!=null)
					return true;
				else
					return false;
			}else
				return false;
		}else
			return false;
	}
	
	public void partsBlend(int blend){
		if(kgl!=null){
			kgl.setBlend(blend);
			// Any non-zero blend also moves the layer plane to 0.
			if(blend!=0)
				kgl.moveLayerPlane(0);
		}
	}
	
	public void partsColor(float r,float g,float b,float a){
		if(kgl!=null)
			kgl.setColor(r,g,b,a);
	}
	//--------------------------------------------------- sp client
	public void playBGM(String id){
		// Music only plays on the client stage; on the server these calls do nothing.
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		BGMManager.playBGM(id, true);
	}
	public void playStageBGM(boolean force){
		if(am==null || am.getStage()==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		String bgmid = am.getStage().bgmid;
		// force skips the check that the caller is the local BGM player.
		if(!force && pm.getID() != BGMManager.getPlayerID()){
			// 他人が呼び出した場合は既に別のBGMが適用されている可能性があるため適用しない
			return;
		}
		// A null or empty stage bgmid stops the music instead of playing.
		if(bgmid!=null && bgmid.length()>0){
			BGMManager.playBGM(bgmid, false);
		}else{
			BGMManager.stopBGM();
		}
	}
	private LightData fadelight;
	public void playRndBGM() {
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		String id = GameSetting.getSetting().getRndBGMID();
		// No random BGM configured: nothing plays.
		if(id==null)
			return;
		BGMManager.playBGM(id, true, pm.getID());
	}
	public void fadeLight(int id0, int id1, float rate){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		// One LightData is reused across calls and handed to the scene. Later calls change it in
		// place.
		if(fadelight == null)
			fadelight = new LightData();
		((StageClient)am.stage).scene.setLight(fadelight);
		
		// ライトをフェード
		LightData l = fadelight;	// ポインタ
		LightData l0 = GameSetting.getSetting().getStageLight(id0);
		LightData l1 = GameSetting.getSetting().getStageLight(id1);
		// Linear blend per channel. rate 0 gives light id0 and 1 gives id1. For example, a diffuse
		// of 0.2 to 0.6 at rate 0.5 gives 0.4.
		l.diffuse(l0.dif[0]+((l1.dif[0] - l0.dif[0])*rate), l0.dif[1]+((l1.dif[1] - l0.dif[1])*rate), l0.dif[2]+((l1.dif[2] - l0.dif[2])*rate));
		l.ambient(l0.amb_up[0]+((l1.amb_up[0] - l0.amb_up[0])*rate), l0.amb_up[1]+((l1.amb_up[1] - l0.amb_up[1])*rate), l0.amb_up[2]+((l1.amb_up[2] - l0.amb_up[2])*rate));
		l.partscolor(l0.pr + ((l1.pr - l0.pr)*rate), l0.pg + ((l1.pg - l0.pg)*rate), l0.pb + ((l1.pb - l0.pb)*rate));
		// amb is the mean of the up and down ambient, kept at or above 0.
		for(int i=0;i<3;i++)
			l.amb[i] = Math.max(0, (l.amb_up[i] + l.amb_down[i])*0.5f);
		((StageClient)am.stage).scene.updateStageLight();
	}
	public void setStageLight(int id){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		((StageClient)am.stage).scene.setStageLight(id);
	}
	public void setStageLight(float r, float g, float b){
		if(am==null || !(am.stage instanceof StageClient)){
			// サーバ時はスルー
			return;
		}
		
		if(fadelight == null) fadelight = new LightData();
		
		LightData l = fadelight;	// ポインタ
		l.ambient(r,g,b);
		// Parts colour is the ambient plus 0.1, capped at 1. For example, r=0.95 gives 1.0.
		l.partscolor(
				KMath.clamp(r + 0.1f, 0.0f, 1.0f),
				KMath.clamp(g + 0.1f, 0.0f, 1.0f),
				KMath.clamp(b + 0.1f, 0.0f, 1.0f));
		
		// Same derived ambient as in fadeLight, but clamped to 0..1 here.
		for(int i=0;i<3;i++)
			l.amb[i] = KMath.clamp((l.amb_up[i]+l.amb_down[i])*0.5f, 0.0f, 1.0f);
		
		AmpedScene s = ((StageClient)am.stage).scene;
		s.setLight(l);
		s.updateStageLight();
	}
	
	public AmpedStageData.Entry getAmpedStageDataEntry(String entryname) {
		if(am==null) return null;
		
		AmpedStageData data = am.stage.getStageData();
		// Objects are searched before players. The first entry with that name wins.
		for(int i=0;i<data.objs.size();i++){
			AmpedStageData.Entry e = (AmpedStageData.Entry)data.objs.get(i);
			if(entryname.equals(e.name)){
				return e;
			}
		}
		for(int i=0;i<data.players.size();i++){
			AmpedStageData.Entry e = (AmpedStageData.Entry)data.players.get(i);
			if(entryname.equals(e.name)){
				return e;
			}
		}
		return null;
	}
	
	public void partsMove(Vector3D a){
		if(am!=null)
			am.pos.add(a);
	}
	
	/**
	 * Returns exactly count slots, each -1 until filled. If fewer enemies than count are found,
	 * the trailing slots stay -1.
	 */
	public int[] getEnemysID(int count) {
		int[] id = new int[count];
		for (int i=0;i<count;++i) {
			id[i]=-1;
		}
		
		if(pm==null||pm.stage==null)
			return id;
		AmpedModel[] am = pm.stage.getEnemys(pm,pm.envbox);
		if(am==null)
			return id;
		// The enemy array ends at its first null, so c is the number of real entries.
		int c;
		for(c=0;c<am.length;c++)
			if(am[c]==null)
				break;

		if(c>0){
			int[] idx = new int[c];
			for(int i=0;i<idx.length;i++)
				idx[i]=i;
			// 添字をシャッフル
			for(int i=idx.length-1;i>0;i--){
				int s=Math.abs(randomi(i+1));
				int w=idx[i];
				idx[i]=idx[s];
				idx[s]=w;
			}
			for(int i=0;i<count&&i<c;i++)
				id[i]=am[idx[i]].getID();
			return id;
		}else
			return id;
	}
	
	//周囲の最も近い敵IDを返す
	public int getNearestEnemyID(){
		if(pm==null||pm.stage==null)
			return -1;
		int nearestEnemy = -1;
		
		AmpedModel[] am = pm.stage.getEnemys(pm,pm.envbox);
		if(am==null)
			return -1;
		
		float nearestDistance = 0;
		for(int i=0;i<am.length&&am[i]!=null;i++){
			float distance = pm.pos.length(am[i].pos);
			
			if (nearestEnemy == -1 || distance < nearestDistance) {
				nearestEnemy = am[i].getID();
				nearestDistance = distance;
			}
		}
		return nearestEnemy;
	}
	//あるコンテナの中でもっとも近い敵IDのリストを返す
	public int[] getNearestEnemyID(int num) {
		AmpedModel[] enemys = getNearestEnemyModel(num);
		if (enemys != null) {
			int[] ret = new int[enemys.length];
			for (int i=0;i<enemys.length;i++) {
				ret[i] = enemys[i] != null ? enemys[i].getID() : -1;
			}
			return ret;
		}else {
			return null;
		}
	}
	
	//あるコンテナの中でもっとも近い敵の位置情報のリストを返す
	public Vector3D[] getNearestEnemyPos(int num) {
		AmpedModel[] enemys = getNearestEnemyModel(num);
		if (enemys != null) {
			Vector3D[] ret = new Vector3D[enemys.length];
			for (int i=0;i<enemys.length;i++) {
				ret[i] = enemys[i] != null ? new Vector3D(enemys[i].pos) : null;
			}
			return ret;
		}else {
			return null;
		}
	}
	
	//あるコンテナの中でもっとも近い敵のモデルのリストを返す	
	public AmpedModel[] getNearestEnemyModel(int num) {
		if(am==null||am.getStage()==null)
			return null;
		AmpedModel[] _am = am.getStage().getEnemys(am,am.envbox);
		if(_am==null)
			return null;
		
		// Keeps the num nearest enemies, nearest first. Unused slots stay null.
		AmpedModel[] enemys = new AmpedModel[num];
		
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			for (int m=0;m<enemys.length;m++) {
				if (enemys[m] == null) {
					enemys[m]=_am[i];
					break;
				}else {
					float d1 = am.pos.length(_am[i].pos);
					float d2 = am.pos.length(enemys[m].pos);
					// Insert at m and shift the rest down by one; the entry in the last slot falls
					// off. For example, with num=3 and [A,B,C], a nearer X at m=1 gives [A,X,B].
					if (d1 < d2) {
						AmpedModel[] tmp = new AmpedModel[num];
						System.arraycopy(enemys, 0, tmp, 0, m);
						System.arraycopy(enemys, m, tmp, m+1, enemys.length - (m+1));
						enemys = tmp;
						enemys[m] = _am[i];
						break;
					}
				}
			}
		}
		return enemys;
	}
	
	//射程圏内の敵のETC含めたモデルのリストを返す
	public AmpedModel[] getNearestEnemyModel(int num, float len, boolean xz) {
		return getNearestEnemyModel(num, len, xz, am);
	}
	
	//ベースとなる基準モデルからの射程圏内の敵のETC含めたモデルのリストを返す
	public AmpedModel[] getNearestEnemyModel(int num, float len, boolean xz, AmpedModel m) {
		if(am==null||am.getStage()==null || m==null)
			return null;
		// The enemy list is taken relative to m, but distances and the self-skip use am.
		AmpedModel[] _am = am.getStage().getEnemys(m,m.envbox);
		if(_am==null)
			return null;
		
		AmpedModel[] enemies = new AmpedModel[num];
		// With xz set, y is zeroed, so the range and the sort use horizontal distance only.
		Vector3D mypos = new Vector3D(am.pos.x, xz ? 0 : am.pos.y, am.pos.z);
		Vector3D epos = new Vector3D();
		Vector3D tmppos = new Vector3D();
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			if (am.getID() != _am[i].getID()) {
				epos.set(_am[i].pos.x, xz ? 0 : _am[i].pos.y, _am[i].pos.z);
				// Enemies beyond len are dropped before sorting.
				if (len < mypos.length(epos)) continue;
				for(int j=0;j<enemies.length;j++){
					if (enemies[j] == null) {	//一つ目の敵の場合
						enemies[j] = _am[i];
						break;
					}else { //二つ目以降の敵の場合
						float d1 = mypos.length(epos);
						float d2 = mypos.length(tmppos.set(enemies[j].pos.x, xz ? 0 : enemies[j].pos.y, enemies[j].pos.z));	//相手の座標を再利用
						if (d1 < d2) {
							AmpedModel[] tmp = new AmpedModel[num];
							System.arraycopy(enemies, 0, tmp, 0, j);
							System.arraycopy(enemies, j, tmp, j+1, enemies.length - (j+1));
							enemies = tmp;
							enemies[j] = _am[i];
							break;
						}
					}
				}
			}
		}
		return enemies;
	}
	
	//射程圏内にいるチームメンバーのモデルのリストを返す
	public AmpedModel[] getNearestTeamMember(int num, float len, boolean xz) {
		if(pm==null || pm.getStage()==null)
			return null;
		AmpedModel[] _am = pm.stage.getTeamMembers(pm);
		if(_am==null)
			return null;

		AmpedModel[] enemies = new AmpedModel[num];
		Vector3D mypos = new Vector3D(pm.pos.x, xz ? 0 : pm.pos.y, pm.pos.z);
		Vector3D epos = new Vector3D();
		Vector3D tmppos = new Vector3D();
		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			// Dead members are skipped. Every entry is cast to PlayerModel.
			if(!((PlayerModel)_am[i]).isDead()){
				epos.set(_am[i].pos.x, xz ? 0 : _am[i].pos.y, _am[i].pos.z);
				if (len < mypos.length(epos)) continue;
				for(int j=0;j<enemies.length;j++){
					if (enemies[j] == null) {	//一つ目のメンバーの場合
						enemies[j] = _am[i];
						break;
					}else { //二つ目以降のメンバーの場合
						float d1 = mypos.length(epos);
						float d2 = mypos.length(tmppos.set(enemies[j].pos.x, xz ? 0 : enemies[j].pos.y, enemies[j].pos.z));	//相手の座標を再利用
						if (d1 < d2) {
							AmpedModel[] tmp = new AmpedModel[num];
							System.arraycopy(enemies, 0, tmp, 0, j);
							System.arraycopy(enemies, j, tmp, j+1, enemies.length - (j+1));
							enemies = tmp;
							enemies[j] = _am[i];
							break;
						}
					}
				}
			}
		}
		return enemies;
	}
	
	//あるコンテナの中で射程圏内の敵のリストを返す
	public PlayerModel[] getNearestEnemyModel(float l) {
		if(pm==null||pm.getStage()==null)
			return null;
		AmpedModel[] am = pm.getStage().getEnemys(pm,pm.envbox);
		if(am==null)
			return null;
		ArrayList enemys = new ArrayList();
		for (int i=0;i<am.length&&am[i]!=null;++i) {
			float len = Vector3D.length(pm.pos, am[i].pos);
			// The range test is inclusive: an enemy at exactly l is kept.
			if (len <= l) {
				enemys.add((PlayerModel)am[i]);
			}
		}
		return (PlayerModel[])enemys.toArray(new PlayerModel[enemys.size()]);
	}
	
	//----------------------------------------------------------------- 周囲にいる敵IDを数取得 距離・視野・視線の縦幅フィルタ後にソート
	/**
	 *
	 * @param num 取得する数(配列の数)、0以下ならnull
	 * @param length 距離の最大(0以下ならnull)
	 * @param view キャラの正面を0としたときのX-Z平面の最大角度(0以下ならnull)
	 * @param pitch X-Z平面を0度としたときのY方向の最大角度(0以下ならnull)
	 * @return 周囲にいる敵のIDが近い順に並んだ配列、見つからなければnull
	 */
	public int[] getNearestEnemyID(int num, float length, float view, float pitch){
		if(am==null||am.getStage()==null)
			return null;
		// Any non-positive limit returns null instead of an empty result.
		if(num <= 0 || length <= 0 || view <= 0 || pitch <= 0)
			return null;
		AmpedModel[] _am = am.getStage().getEnemys(am,am.envbox);
		if(_am==null)
			return null;

		int[] result = new int[num];
		// -1 marks an empty slot. The sort below relies on it to find the end of the filled part.
		Arrays.fill(result, -1);	//全部-1に統一

		for(int i=0;i<_am.length&&_am[i]!=null;i++){
			//距離チェック
			float l = Vector3D.length(getPos(), _am[i].pos);
			if(length < l)
				continue;

			//視野チェック
			Vector3D tmpv = new Vector3D();
			tmpv.set(_am[i].pos).sub(am.pos);
			float edir = KMath.getDir(tmpv);	//angleXY
			// h is the signed angle between the facing direction and the enemy. Its absolute value
			// is checked against view.
			float h = KMath.getSubDir(getDir(), edir);

			if(view < Math.abs(h))
				continue;
			//縦角度チェック
			tmpv.slopeY(-KMath.R2D(edir));	//angleXZ
			float p = atan2(tmpv.y, tmpv.z);

			if(pitch < Math.abs(p))
				continue;
			//ソート
			for(int m=0;m<result.length;m++){
				if(result[m] == -1){
					result[m] = _am[i].getID();
					break;
				}else{
					//距離が最も近いものを格納
					float _l = am.pos.length(getPosi(result[m]));
					if(l < _l){
						int[] tmp = new int[num];
						System.arraycopy(result, 0, tmp, 0, m);
						System.arraycopy(result, m, tmp, m+1, result.length-(m+1));
						result = tmp;
						result[m] = _am[i].getID();
						break;
					}
				}

			}
		}

		// Returns null when no enemy passed every filter.
		if(result[0] != -1)
			return result;
		else
			return null;
	}
	
	//死人のみ取得する
	public int[] getDeadPlayerIDs(int group){
		if(pm==null||pm.getStage()==null)
			return null;
		ArrayList deadlist = new ArrayList();
		
		// 全グループから取得
		if(group == 0){
			for(int l=0;l<5;l++){
				 AmpedModel[] am = pm.getStage().getGroupPlayers(l);
				 if(am==null)
					 return null;
				 for(int i=0;i<am.length;i++){
					 if(am[i]==null)
						 break;
					 if(!(am[i] instanceof PlayerModel))
						 continue;
					 if(am[i].isDead())
						 deadlist.add(((PlayerModel)am[i]).getID());
				 }
			}
		}
		// 自分のグループから取得
		else if(group == 1){
			AmpedModel[] am = pm.getStage().getGroupPlayers(pm.getGroup());
			if(am==null)
				return null;
			for(int i=0;i<am.length;i++){
				 if(am[i]==null)
					 break;
				 if(!(am[i] instanceof PlayerModel))
					 continue;
				 if(am[i].isDead())
					 deadlist.add(((PlayerModel)am[i]).getID());
			}
		}
		int[] tmp = new int[deadlist.size()];
		for(int i=0;i<deadlist.size();i++)
			tmp[i] = ((Integer)deadlist.get(i)).intValue();
		
		return tmp;
		
	}
	
	public void correctAttacked(){
		if(pm!=null) pm.correctAttacked();
	}
	public void correctEndAttacked(){
		if(pm!=null) pm.correctEndAttacked();
	}
	
	public int[] getAttackedIDs(){
		// Stays null when there is no player or no recorded target.
		int[] ids=(int[])null;
		
		if(pm!=null){
			if(pm.count_sametarget>0 && pm.stage!=null){
				ids=new int[pm.count_sametarget];
				GameSetting gs=GameSetting.getSetting();
				
				for(int i=0;i<pm.count_sametarget;i++){
					int id = pm.sametargets[i];
					PlayerModel tpm = (PlayerModel)am.stage.getModel(id);
					// A target id with no model leaves its slot at 0.
					if(tpm!=null){
						ids[i] = tpm.getID();
						gs.print(ids[i]+", ");
					}else{
						gs.print("おかしいよ～ id:"+id);
					}
				}
				System.out.println("");
			}
			// Clears the recorded targets after every read, so a second call returns only new
			// hits.
			pm.correctEndAttacked();
		}
		
		return ids;
	}
	

	//----------------------------------------------------------------- player
	public PlayerModel getPlayerModel(int id){
		PlayerModel pm_t=null;
		// The model's own stage comes first. Otherwise the attacker's stage is used on attack
		// contact. Non-player ids give null.
		if(am!=null && am.stage!=null){
			AmpedModel m = am.stage.getModel(id);
			if(m instanceof PlayerModel){
				pm_t = (PlayerModel)m;
			}
		}else if(atk!=null && atk.parent!=null && atk.parent.stage!=null){
			// 攻撃とのコンタクト時
			AmpedModel m = atk.parent.stage.getModel(id);
			if(m instanceof PlayerModel){
				pm_t = (PlayerModel)m;
			}
		}
		return pm_t;
	}
	
	public PlayerModel[] getAreaPlayerModel(Rect3D box, int group){
		return am.stage.getAreaPlayerModel(box, am, group);
	}
	
	public int[] getAreaPlayerID(Rect3D box, int group){
		return getAreaPlayerID(box, group, true);
	}
	
	public int[] getAreaPlayerID(Rect3D box, int group, boolean selfcheck){
		PlayerModel[] pma;
		// When called from an attack contact, the attacker's stage, group and self are used
		// instead of am.
		if(atk==null || atk.parent==null){
			pma = am.stage.getAreaPlayerModel(box, am, group, selfcheck);
		}else{
			// 攻撃との接触時のみ発動が保証されているので、こっちでやらせる
			// チーム情報(グループ)とかは親に従って、失敗ならそっちに例外ほうる
			pma = atk.parent.stage.getAreaPlayerModel(box, atk.parent, group, selfcheck);
		}
		
		
		if(pma==null)
			return null;
		
		int[] ret = new int[pma.length];
		for(int i=0;i<ret.length;i++)
			ret[i] = pma[i].getID();
		return ret;
	}
	//----------------------------------------------------------------- Itemモデル取得
	public ItemModel[] getChildItemModels(){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildItemModels(pm.getID());
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildItemModels(((ItemModel)am).parentid);
		}
		return null;
	}
	public ItemModel[] getChildItemModelsForLimitKey(String key){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildItemModelsForLimitKey(pm.getID(),key);
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildItemModelsForLimitKey(((ItemModel)am).parentid, key);
		}
		if(atk!=null && atk.parent instanceof PlayerModel){
			return (((PlayerModel)atk.parent).stage.getChildItemModelsForLimitKey(((PlayerModel)atk.parent).getID(), key));
		}
		return null;
	}
	public ItemModel getChildNamedItemModel(String name){
		if(pm!=null && pm.stage!=null)
			return pm.stage.getChildNamedItemModel(pm.getID(),name);
		if(am instanceof ItemModel && am.stage!=null){
			return am.stage.getChildNamedItemModel(((ItemModel)am).parentid, name);
		}
		return null;
	}
	public String getItemName(){
		if(am instanceof ItemModel)
			return ((ItemModel)am).name;
		return null;
	}
	public String getItemLimitKey(){
		if(am instanceof ItemModel)
			return ((ItemModel)am).limitkey;
		return null;
	}
	public boolean isItemModel(AmpedModel model){
		if(model instanceof ItemModel)
			return true;
		return false;
	}
	public int getOwnID(){
		// Order of precedence: the player, then an item's parent, then the attacker or the
		// bullet's parent. -1 when none applies.
		if(pm!=null){
			// プレイヤーが呼ぶ場合
			return pm.getID();
		}
		if(am instanceof ItemModel){
			// ItemModelが呼ぶ場合
			return ((ItemModel)am).getParentID();
		}
		if(atk!=null && atk.parent instanceof PlayerModel){
			// 攻撃から呼ばれる場合
			return ((PlayerModel)atk.parent).getID();
		}
		if(atk!=null && atk.parent instanceof ItemModel){
			// 弾丸から呼ばれる場合
			return ((ItemModel)atk.parent).getParentID();
		}
		// 弾丸は使えない＝プレイヤーIDに依存した処理ができない
		// ItemModelはプレイヤーから辿れば使えるのでプレイヤーに統一
		return -1;
	}
	//生存しているチームメンバーのIDを返す
	public int[] getAliveTeamMembersID(){
		if(pm==null||pm.getStage()==null)
			return null;
		AmpedModel[] am = pm.stage.getTeamMembers(pm);
		
		// The first pass counts survivors so the array is sized exactly.
		int cnt=0;
		for(int i=0;i<am.length&&am[i]!=null;++i)
			if(!((PlayerModel)am[i]).isDead())
				cnt++;
		
		int[] id = new int[cnt];
		for(int i=0;cnt!=0&&i<am.length&&am[i]!=null;++i)
			if(!((PlayerModel)am[i]).isDead())
				id[--cnt]=am[i].getID();
		
		return id;
	}	
}
