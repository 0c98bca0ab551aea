/*
 * Runs a two-player duel as a phase machine that updateTask polls. Phase 0 waits for readiness, 1
 * waits out the countdown, 2 is the fight and watches for disconnects, 3 follows a round's end, 4
 * either sets up the next round or finishes, PHASE_RESTART waits before the next round begins, and
 * 5 is set once the match is decided. Logins fill entry and record in login order, and the second
 * login triggers initDuel, which prepares rating points and stores a loss reward in advance.
 * gameset closes each round and decides the match, and calcAndSendRecord then builds and sends
 * each player's final reward. setStage chooses each round's stage, and playback is recorded only
 * when both players' classes allow it.
 */
package ga2.stage.task;

import ga2.data.DuelData;
import ga2.data.PlayTimeLimit;
import ga2.data.PlaybackRecord;
import ga2.data.RankData;
import ga2.data.StyleData;
import ga2.data.UserData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserItems;
import ga2.data.UserShortcuts;
import ga2.data.net.AmpedException;
import ga2.data.net.GameRoomInfo;
import ga2.ganl.GA2Tracker;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.DuelRule;
import ga2.stage.PlayerModel;
import ga2.stage.PlayerRecord;
import ga2.stage.StageServerPlayerEntry;
import ga2.stage.StageServerRunner;
import ga2.stage.atk.BasicAttack;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.StagePanelEvent;

import raldelin.geom.KMath;
import raldelin.geom.Vector3D;
import raldelin.util.Clock;

/**
 * 1vs1デュエルサーバタスク.
 */
public class DuelServerTask extends GameServerTask {
	/** 現在のラウンド(0始まり). */
	int round;
	
	/** ラウンドごとの勝者エントリID(-1=引き分け). */
	int winner[] = new int[3];
	
	/** 各ラウンドでの選択されたステージID. */
	int selectStage[] = new int[3];

	/** 決着(3回勝負の結果)がついているか. */
	boolean gameover;
	
	/** 現在のラウンドのルール. */
	DuelRule rule;
	
	/** プレイバック. */
	PlaybackRecord playback;
	
	/** ログイン済みプレイヤー数. */
	int num;
	/** 掛け金. */
	int betmoney = 0;
	
	/** デュエルタイプ. */ 
	int dueltype;
	
	/**
	 * Entry ID of the player treated as challenger when calcAndSendRecord settles the bet.
	 */
	int challenger;
	/**
	 * Passed unchanged as the second element of every result event (create_4 with code 20).
	 */
	int[] rematchid;
	
	/** ランダム装着が有効なプレイヤーのエントリID. */
	int[] randomequip;
	
	/** 回線切断プレイヤー. */
	int disconnected = -1;
	
	/**
	 * Per player, the weapon ID held before decWeapon changed it in gameset, or -1 if it never
	 * changed; every login reallocates it, so only the array from the last login survives.
	 */
	int[] firstweaponid;

	/** プレイヤーエントリ */
	StageServerPlayerEntry[] entry = new StageServerPlayerEntry[2];
	
	/** プレイヤーごとの各種記録. */
	PlayerRecord[] record;
	
	/**
	 * Rating points per player, computed in initDuel against the opponent's class; winpt may
	 * already include the streak bonus.
	 */
	RankData.DuelPoint duelpoint[]; 

	/** プレイバックの状況を記録する場合true. */
	boolean recording;
	
	/**
	 * Phase between restartGame and restartBegin; phases 0 to 5 are written as literals elsewhere.
	 */
	public static final int PHASE_RESTART	= 6;

	/** コンストラクタ. */
	public DuelServerTask(int stageid, int bet, int challen, int[] rematch, int type, int[] randequip) {
		super(null, 2);
		
		betmoney = bet;
		challenger = challen;
		rematchid = rematch;
		dueltype = type;
		randomequip = randequip;
		round = 0;
		
		// Round records are added into these slots by gameset, so they hold totals over all
		// rounds, indexed like entry.
		record = new PlayerRecord[playernum];
		for (int i=0; i<playernum; i++) {
			record[i] = new PlayerRecord();
		}

		// 状況にかかわらず14秒後に開始する
		setNextTime(14000);

		duelpoint = new RankData.DuelPoint[playernum];
	}
	
	/** タスク開始. */
	public void startTask() {
		server.getStage().setStageMode(18);

		// setStage only reads slots below the current round, so unused rounds stay -1.
		for(int i=0; i<selectStage.length; i++) {
			selectStage[i] = -1;
		}
		setStage();
	}
	
	/** ステージセットアップ.
	 * GameSettingにあるデュエルデータから今のroundで使うステージを設定.
	 * サーバタスクおよびステージ両方をセットアップする。
	 * @see #startTask() 
	 */
	public void setStage() {
		// dueltype 2 uses duel table 0 and every other type uses table 1; calcAndSendRecord picks
		// its score table by the same rule.
		DuelData data = GameSetting.getSetting().duel[((dueltype == 2) ? 0 : 1)];

		int stage = data.stageTbl[0];
		
		int[] rstage = data.stage[stage].randomstage;
				
		if (rstage != null) {
			int type = data.stage[stage].type;
			
			// A random candidate is drawn first; type 2 replaces it with round 0's stage on later
			// rounds, and type 0 redraws among candidates not yet used.
			int rnd = KMath.rndi(rstage.length);
			
			stage = rstage[rnd];
			
			if (type == 2) {
				// 2ラウンド目以降は最初のラウンドのステージを使う
				if (round > 0) stage = selectStage[0];
				
			} else if (type == 0) {
				// Candidate index i maps to bit i. Example: rstage {A,B,C}, round 2, earlier picks
				// {B,C}: ex becomes binary 110, excount 2, and sstage is {A}.
				int ex = 0;		// 選択済みステージのビットマスク
				int excount = 0;	// 除外した個数
				for (int r=round-1; r>=0; r--) {
					for (int i=0; i<rstage.length; i++) {
						if (selectStage[r] == rstage[i]) {
							ex |= 1 << i;
							excount++;
						}
					}
				}
				
				// If every candidate has been used, the pick from the first draw stands, so stages
				// may repeat.
				if (excount < rstage.length) {
					int sstage[] = new int[rstage.length-excount];
					for (int i=0, ct=0; i<rstage.length; i++) {
						if ((ex & (1 << i)) == 0) {
							sstage[ct++] = rstage[i];
						}
					}
					
					stage = sstage[KMath.rndi(sstage.length)];
				}
			}
		}
		
		selectStage[round] = stage;
		
		for(int i=0; i<= round; i++) {
			String pre = i == 0 ? "round stage:" : "";
			GameSetting.getSetting().print(pre + selectStage[i] + ", ");
		}
		GameSetting.getSetting().println("");
		// sd2 is indexed by round, so each stage entry supplies separate data for each of the
		// three rounds.
		stagedata = data.stage[stage].sd2[round];
		bgmid = data.stage[stage].bgm1;

		server.resetStage();
		server.setData(stagedata);
		server.getStage().bgmid = bgmid;
		
		// デュエルは各ラウンドごとにステージデータが異なるため再度リロード
		server.repopPlayers();
	}
	
	/** ラウンド毎にリスタート. */
	void restartGame() {
		// Called by nextStage while the match is undecided; the 2 s timer in PHASE_RESTART then
		// leads to restartBegin.
		setStage();
		server.sendStageSetup();
		setNextTime(2000);
		
		phase = PHASE_RESTART;
	}
	
	/**
	 * Viewers are refused with code 118 until both duel entries are filled.
	 */
	public void viewerLoginTest(int eid) throws AmpedException {
		if (entry[0] != null &&  entry[1] != null) {
			;	// OK
		} else {
			throw new AmpedException(118);
		}
	}

	public void updateTask() {
		// Computed once per poll, so every branch below sees the same deadline test.
		boolean timeout = (Clock.time() >= nexttime);

		switch (phase) {
		case 0:
			if (checkStartGame()) {
				startGame();
			} else {
				if (timeout) {
					// On timeout the game still starts, but a result event flagged as game over is
					// sent and gameover is set. The params use the same layout as gameset's
					// {gamesettype, winner, loser, gameover, round, dueltype}, with -1 for unknown
					// players.
					startGame();

					// starterror.
					server.sendEventToAll(StagePanelEvent.create_4(-1, 20,
							new Object[]{new int[]{-1, -1, -1, 1, round, dueltype}, rematchid}));

					gameover = true;
				}
			}
			break;

		case 1:
			if (timeout) {
				// nexttime was set 6 s ahead by _startGame.
				enableControll();
			}
			break;

		case 2:
			// Once a disconnected ID is known, playerDown defeats that player; gameset then moves
			// the phase to 3, so this branch is not re-entered.
			if (disconnected > -1) {
				if (entry[0].getEntryID() == disconnected) {
					playerDown(entry[0]);
				} else if (entry[1].getEntryID() == disconnected){
					playerDown(entry[1]);
				}
			} else {
				// Only when fewer entries remain than playernum, and the match is still open, is
				// the missing player located.
				if (!(server.getPlayerEntryNum() < playernum)) {
					break;
				} else if (!gameover) {
					findDisconnected();
				}
			}
			break;

		case 3:
			// The 5 s wait set by gameset.
			if (timeout) wipeIn();
			break;

		case 4:
			if (timeout) {
				nextStage();
			}
			break;

		case PHASE_RESTART:
			// The next round may start before the 2 s wait ends if everyone is ready.
			if (timeout || checkStartGame()) {
				restartBegin();
			}
			break;
		}
	}

	/** 回線が切れたプレイヤーを検出. */
	public void findDisconnected() {

		// With no remaining entries, or without both duel entries, the duel is aborted with the
		// same start-error event used in phase 0.
		if (!(server.getPlayerEntryNum() > 0) || entry[0] == null || entry[1] == null) {

			// starterror.
			server.sendEventToAll(StagePanelEvent.create_4(-1, 20,
					new Object[]{new int[]{-1, -1, -1, 1, round, dueltype}, rematchid}));

			gameover = true;
			return;
		}

		// The survivor is assumed to be the first remaining entry; the other duel entry is marked
		// disconnected and handled on the next phase-2 poll.
		int eid = server.playerEntryAt(0).getEntryID();		// 残っているプレイヤーのエントリID

		if (entry[0].getEntryID() == eid) {
			disconnected = entry[1].getEntryID();
		} else {
			disconnected = entry[0].getEntryID();
		}
	}

	public void playerGameReady(StageServerPlayerEntry e) {
		switch (phase) {
		case 0:
			// Even when all players are ready, the start waits for the 14 s deadline set in the
			// constructor.
			if (checkStartGame() && Clock.time() >= nexttime) startGame();
			break;

		default:
			// In any other phase the ready player simply gets event 104 back.
			e.sendBasicToClient(104);
		}
	}

	boolean checkStartGame() {
		int num = countReadyNum();
		if (num >= playernum) {
			return true;
		}
		
		return false;
	}

	/**
	 * Counts connected entries whose state is anything other than 1.
	 */
	int countReadyNum() {
		int num = server.getPlayerEntryNum();

		int c = 0;
		for (int i = 0; i<num; i++) {
			if (server.playerEntryAt(i).isConnected()) {
				int s = server.playerEntryAt(i).getState();
				if (s != 1) {
					c++;
				}
			}
		}

		return c;
	}

	void startPlaybackRecord() {
		playback = new PlaybackRecord();

		if (server.roominfo != null) {
			// The room info is cloned and its address cleared; gametime holds the wall-clock
			// start, while begintime holds the stage clock.
			playback.roominfo = (GameRoomInfo)server.roominfo.clone();
			playback.roominfo.addr = null;	// 不要
			playback.roominfo.gametime = System.currentTimeMillis();
		}

		playback.begintime = server.getStage().getTime();

		UserInfo[] ui = new UserInfo[server.getPlayerEntryNum()];

		for (int i=0; i<ui.length; i++) {
			ui[i] = (UserInfo)server.playerEntryAt(i).getUserInfo().clone();
		}
		playback.players = ui;
	}

	/** プレイバック記録完了. <p> プレイバックレコードをステージサーバランナーに登録する. </p>*/
	void finishPlaybackRecord() {
		if (playback != null) {
			// The server's playback reference is cleared before the record is handed to the
			// runner, so nothing more is appended to it.
			server.setPlaybackRecord((PlaybackRecord)null);

			PlaybackRecord rec = playback;
			playback = null;

			server.getStageServerRunner().putPlayback(rec);
		}
	}

	public void playerLoginTest(int uid) throws AmpedException {
		// num only grows with logins, so a third login is refused even after someone leaves.
		if (num >= playernum) throw new AmpedException(113, "full players : 2");
	}

	public void playerLogoutTest(StageServerPlayerEntry e) {
	}
	
	public void playerDown(StageServerPlayerEntry e) {

		// Set even outside phase 2, so a later gameset awards the match to the other player.
		disconnected = e.getEntryID();

		if (phase != 2) return;

		// 確実に倒れる攻撃
		BasicAttack ap = new BasicAttack(0.3f, 100, 0.01f);

		ap.damage = 1000.0f;
		ap.groggydamage = 1000.0f;
		ap.ignoredefence = ap.ignoreguard = true;
		ap.selfhit = true;
		ap.hitscp = "hit_ba";
		ap.hitefx = -1;

		// Any entry that is not entry[0] is treated as entry[1].
		if (e.getEntryID() != entry[0].getEntryID()) {
			PlayerModel p = entry[1].getPlayerModel();

			Vector3D w = p.rot.transform(new Vector3D(0, 0, -1));
			p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, entry[0].getPlayerModel());

			// With round at 2, gameset stores this result in slot 2, and the disconnect forces
			// round to 3, so the match is decided.
			round=2;
			if (phase != 3) {
				gameset();
			}
		} else {
			PlayerModel p = entry[0].getPlayerModel();

			Vector3D w = p.rot.transform(new Vector3D(0, 0, -1));
			p.giveDamage(ap, new Vector3D(w).scale(-0.05f).add(p.pos), w, entry[1].getPlayerModel());

			round=2;
			if (phase != 3) {
				gameset();
			}
		}

	}

	public void playerLogined(StageServerPlayerEntry e) {
		// randomequip must hold at least two IDs.
		if (e.getEntryID() == randomequip[0] || e.getEntryID() == randomequip[1]) {
			setRandomEquip(e);
		}
		
		// num is the slot index and is incremented only after use, so slots follow login order.
		record[num].entryid = e.getEntryID();

		entry[num++] = e;

		// Only the second login starts initDuel, once both entries exist.
		if (num == playernum) {
			initDuel();
		}

		// 最初の武器IDを-1(未交換)で初期化
		firstweaponid = new int[num];
		for(int i=0; i<num; i++) firstweaponid[i] = -1;

		PlayerModel p = e.getPlayerModel();
		e.group = 0;
		p.setGroup(e.group);

		server.getStage().placePlayer(p, 0.5f);
	}

	public void setRandomEquip(StageServerPlayerEntry ent) {
		UserData ud = ent.getUserData();
		UserShortcuts us = ud.shortcuts;
		UserInfo ui = ud.info;
		
		if (us.avatorsc != null) {		//: アバター
			int shortcut = KMath.rndi(us.avatorsc.length);
			// If the randomly drawn shortcut has lost items, the currently selected shortcut is
			// used instead.
			UserShortcuts.AvatorShortcut as =  us.getAvatorShortcut(shortcut);
			UserShortcuts.AvatorShortcut sel =  us.getAvatorShortcut(us.selavator);
			
			if (as != null && sel != null) {
				if (as.checkLostItems(ud.items)) {
					as = sel;
				}
				
				as.validated(ud.items);
				
				ui.style = as.style;

				StyleData sd = GameSetting.getSetting().getStyle(ui.style);
				// The style level comes from the experience of the style's group.
				ui.stylelv = sd.getLevel(ud.rec.getStyleExp(sd.group));
				
				ui.head = as.head;
				ui.body = as.body;
				ui.face = as.face;
				ui.deco = as.deco;
				ui.skin = as.skin;
				ui.voice = as.voice;
				ui.build = as.build;
			}
		}

		UserItems.Item[] accs = ud.items.getEquipableList(ui, 5, false);
		
		if (accs != null && accs.length > 0) {
			// If the drawn accessory has expired, the following ones are scanned cyclically.
			// Example: 4 items, idx 2 expired, so 3, 0 and 1 are checked; if all have expired,
			// accs becomes 0.
			int idx = KMath.rndi(accs.length);
			// 期限切れの場合は次の有効なものを探す
			if (ud.items.isExpired(accs[idx])) {
				int base = idx;
				idx = -1;
				for (int i=1; i<accs.length; i++) {
					int next = (base + i) % accs.length;
					if (!ud.items.isExpired(accs[next])) {
						idx = next;
						break;
					}
				}
			}
				
			ui.accs = (idx >= 0) ? (short)accs[idx].id : 0;
			
		} else {
			// 空
			ui.accs = 0;
		}
		
		UserItems.Item[] weapon = ud.items.getList(7);
		if (weapon != null && weapon.length > 0) {
			// Weapons are drawn from list 7 without any expiry check.
			int random = KMath.rndi(weapon.length);
			ui.weapon = (short)weapon[random].id;
		} else {
			// 空
			ui.weapon = 0;
		}
		
		// Skills are copied from the chosen accessory's tune-ups, and are 0 when there is none.
		UserItems.Item item = ud.items.getItem(5, ui.accs);
		if (item != null) {
			ui.skill1 = (short)item.getTuneUp(0);
			ui.skill2 = (short)item.getTuneUp(1);
			ui.skill3 = (short)item.getTuneUp(2);
		} else {
			ui.skill1 = ui.skill2 = ui.skill3 = 0;
		}
		
		// プレイヤーモデルに反映させる
		PlayerModel p = ent.getPlayerModel();
		p.setUserInfo(ui, ud.items, false);

		ent.setPlayer(p);
	}

	void initDuel() {
		GameSetting set = GameSetting.getSetting();

		for(int i=0; i<playernum; i++) {
			StageServerPlayerEntry e = entry[i];

			duelpoint[i] = set.rank.getDuelPoint(e.getUserData().duel.cls, entry[(i+1) % playernum].getUserData().duel.cls);

			// 上位クラスでは連勝ボーナスを加算
			if (e.getUserData().duel.cls >= 10) {
				// Only classes 10 and above get the streak bonus. Example: winpt 20 with winstreak
				// 3 gives 50%, so winpt becomes 30.
				duelpoint[i].winpt += duelpoint[i].winpt * (getWinStreakBonus(e.getUserData().duel) / 100.0f);
			}

			// 敗北扱いの報酬を先に保存する
			DuelReward r = new DuelReward();

			UserDuelData uduel = e.getUserData().duel;

			r.uid = entry[(i+1) % playernum].getUserInfo().useridhash;
			r.cls = entry[(i+1) % playernum].getUserData().duel.cls;	//: 対戦相手のクラス
			r.newclass = uduel.cls;
			r.oldrating = uduel.rating;
			// The stored reward assumes a loss.
			r.getrating = duelpoint[i].losept;
			r.win = 0;
			r.winpt = 0;

			// A loss may not take rating below 3000. Example: old 3050 with losept -100 gives
			// getrating -50.
			if (r.getrating < 0 && r.oldrating + r.getrating < 3000) r.getrating = 3000 - r.oldrating;

			r.exp = 1;

			// Rating only changes in dueltype 2.
			if (dueltype != 2) r.getrating = 0;

			r.type = dueltype;

			try {
				server.getStageServerRunner().saveGameReward(e, r);

			} catch (AmpedException err) {
				// 個別の失敗は無視する
			}
		}

		server.roominfo.name = String.format(GameSetting.getSetting().getLocalText("$duel.roomname")
												, entry[0].getUserInfo().name
												, entry[1].getUserInfo().name);

		RankData.DuelClass class1 = set.rank.getDuelClass(entry[0].getUserData().duel.cls);
		RankData.DuelClass class2 = set.rank.getDuelClass(entry[1].getUserData().duel.cls);

		// Both players' classes must allow recording.
		if (class1.isBattleRecording() && class2.isBattleRecording()) {
			recording = true;
		} else {
			recording = false;
		}
	}
	
	/** 勝ち続けたボーナスを取得 */
	public float getWinStreakBonus(UserDuelData udd) {
		// A winstreak of 1, 2, 3 or 4 gives 10, 25, 50 or 75; 5 and above gives 100; 0 or less
		// gives 0.
		if(udd.winstreak > 4) {
			return 100.0f;

		} else {
			switch(udd.winstreak) {
			case 1: return 10.0f;
			case 2: return 25.0f;
			case 3: return 50.0f;
			case 4: return 75.0f;
			}
		}
		return 0.0f;
	}

	/** デュエルのゲームセット.  */
	public void gameset() {
		phase = 3;
		setNextTime(5000);

		PlayerRecord[] r = new PlayerRecord[playernum];

		for (int i=0; i < num; i++) {
			r[i] = entry[i].getPlayerModel().rec;

			// 記録の追加
			record[i].add(r[i]);

			PlayerModel player = entry[i].getPlayerModel();

			int weaponid = entry[i].getUserData().info.weapon;

			entry[i].getUserData().decWeapon(player.rec == null ? 0 : player.rec.wpused);

			// 武器が変わった場合は最初の武器IDを記録
			if (weaponid != entry[i].getUserData().info.weapon) {
				// A later round's change overwrites this, so the value is the weapon from before
				// the most recent change.
				firstweaponid[i] = weaponid;
			}

			entry[i].getPlayerModel().rec.clear();
		}

		// 各ラウンドのレコード
		if (round >= winner.length) round = winner.length-1;
		winner[round] = rule.winner;
		round++;
		
		if (disconnected != -1) round = 3;

		// 決着がついたかどうか判定.
		if (round >= winner.length || (round == 2 && winner[0] == winner[1] && winner[0] != -1)
			|| rule.gamesettype == -1) {

			gameover = true;

			// プレイヤー毎の勝利数
			int[] win = new int[(winner.length-1)];

			win[0] = win[1] = 0;

			int finalwin = -1;

			// Draw rounds (-1) count for nobody, and equal wins give finalwin -1.
			for (int i=0; i < round; i++) {
				if (winner[i] == entry[0].getEntryID()) {
					win[0]++;
				} else if (winner[i] == entry[1].getEntryID()) {
					win[1]++;
				}
			}


			if (win[0] > win[1]) {
				finalwin = entry[0].getEntryID();
			} else if (win[0] < win[1]) {
				finalwin = entry[1].getEntryID();
			} else if (win[0] == win[1]) {
				finalwin = -1;
			}

			// A disconnect overrides the count: the remaining player wins, and gamesettype -1 is
			// sent.
			if (disconnected != -1) {
				finalwin = (disconnected == entry[0].getEntryID()) ? entry[1].getEntryID() : entry[0].getEntryID();

				rule.gamesettype = -1;
			}

			calcAndSendRecord(finalwin);
			
			// 試合結果のトラッキング
			GA2Tracker.duelTracking(entry[0].getUserInfo(), (finalwin == -1 ? 2 : (finalwin == entry[0].getEntryID() ? 1 : 0)));
			GA2Tracker.duelTracking(entry[1].getUserInfo(), (finalwin == -1 ? 2 : (finalwin == entry[1].getEntryID() ? 1 : 0)));			
		}

		int loser = -1;

		// Any rule.winner other than entry[0]'s ID, including -1, makes entry[0] the loser
		// reported in the event.
		if (rule.winner == entry[0].getEntryID()) {
			loser = entry[1].getEntryID();
		} else {
			loser = entry[0].getEntryID();
		}

		int winner = rule.winner;
		if (disconnected != -1) {
			loser = disconnected;
			winner = disconnected == entry[0].getEntryID() ? entry[1].getEntryID() : entry[0].getEntryID();
		}

		int[] params = new int[]{rule.gamesettype, winner, loser, gameover ? 1 : 0, round, dueltype};

		server.sendEventToAll(StagePanelEvent.create_4(-1, 20,
				new Object[]{params, rematchid}));
	}

	/** ワイプ. */
	public void wipeIn() {
		// When undecided, a wipe is sent and nextStage runs 500 ms later. When decided, the 5 s
		// deadline has already passed, so nextStage runs on the next poll.
		if (!gameover) {
			setNextTime(500);
			server.sendEventToAll(StagePanelEvent.create_3(-1, 0));
		} else {
			if (recording) {
				finishPlaybackRecord();
			}
		}

		phase = 4;
	}

	/** 次のステージへ.
	 * Wipeして決着がついてなければラウンドセットアップ、でなければ終了処理へ入る.
	 * @see #wipeIn() 
	 * @see #updateTask() 
	 */
	public void nextStage() {
		if (gameover) {
			// updateTask has no case for phase 5, so polling does nothing from here on.
			phase = 5;
		} else {
			restartGame();
		}
	}

	void startGame() {
		if (recording) {
			startPlaybackRecord();
			server.setPlaybackRecord(playback);
			// The stage-setup event is recorded at the original clock time before _startGame sends
			// the start event.
			playback.addRecord(server.getStage().getStageSetupEvent(101),
							   server.getStage().getOriginalClock().getTime());
		}

		_startGame();
	}

	/** ゲーム開始. */
	void _startGame() {
		// A fresh rule per round, so rule.winner and gamesettype describe only the current round.
		rule = new DuelRule();

		server.getStage().setStageRule(rule);

		server.sendEventToAll(BasicAmpedEvent.create(-1, 104));
		server.getStage().startStage();
		phase = 1;

		setNextTime(6000);
		server.sendEventToAll(BasicAmpedEvent.create(-1, 164, server.getViewersNum()));
	}

	void restartBegin() {
		_startGame();
		if (recording) {
			// The playback created in the first round continues, and each round's start event is
			// appended to it.
			playback.addRecord(BasicAmpedEvent.create(-1, 104), server.getStage().getOriginalClock().getTime());
		}
	}

	/**
	 * すべてのユーザーのIPが同一かどうかを取得します
	 * @return すべて同一アドレスの場合true
	 */
	public boolean getAllSameAddr() {
		// Returns false when the same-address check is disabled in settings or the version is
		// negative.
		if(!GameSetting.getSetting().noreward_sameaddr) return false;

		if (GameSetting.getSetting().version < 0) return false;

		UserInfo[] ui = new UserInfo[playernum];
		for(int i=0; i<playernum; i++) {
			ui[i] = new UserInfo();
			ui[i] = entry[i].getPlayerModel().getUserInfo();
		}

		return entry[0].isAllSameAddr(ui);
	}

	/** デュエル報酬の計算. */
	void calcAndSendRecord(int winner) {	//: winnerは勝者のentryID

		boolean allsameaddr = getAllSameAddr();

		for(int i=0; i < num; i++) {
			StageServerPlayerEntry e = entry[i];
			
			// 中断の場合報酬を送らない
			if (disconnected != e.getEntryID()) {

				DuelReward r = new DuelReward();
				r.allsameaddr = allsameaddr;

				r.uid = entry[(i+1) % 2].getUserInfo().useridhash;
				r.cls = entry[(i+1) % 2].getUserData().duel.cls;	//: 対戦相手のクラス

				// 同一アドレスの場合は負け扱い
				if (allsameaddr) {
					r.win = 0;
				} else {
					if (winner == -1) {
						r.win = 2;
					} else {
						r.win = ((winner == e.getEntryID()) ? 1 : 0);
					}
				}

				GameSetting set = GameSetting.getSetting();

				r.oldscore = e.getUserInfo().score;
				int scoretable = (dueltype == 2) ? 0 : 1;

				if(r.win == 1) {
					r.getscore = set.duelscores[scoretable].scores[e.getUserData().duel.cls].wscore;
					r.gamemoney = set.duelscores[scoretable].scores[e.getUserData().duel.cls].wwin;
				} else {
					r.getscore = set.duelscores[scoretable].scores[e.getUserData().duel.cls].lscore;
					r.gamemoney = set.duelscores[scoretable].scores[e.getUserData().duel.cls].lwin;
				}

				// A percentage bonus: wscore 200 with bonus 10 gives 220. The money bonus applies
				// only when money is positive.
				r.getscore = (r.getscore * (100 + e.getUserData().getBonusScore())) / 100;
				if (r.gamemoney > 0)
					r.gamemoney = (r.gamemoney * (100 + e.getUserData().getBonusWin())) / 100;

				DuelData data = GameSetting.getSetting().duel[((dueltype == 2) ? 0 : 1)];
				r.getscore *= data.stage[data.stageTbl[0]].bonusratio;
				r.gamemoney *= data.stage[data.stageTbl[0]].bonusratio;

				r.exp = 1;

				// 掛け金
				int bet = 0;
				// Example with betmoney 100: a challenger gains 100 for a win and loses 50 for a
				// loss; the other player gains 50 or loses 100; a draw gives 0.
				if (betmoney > 0) {
					if (challenger == e.getEntryID()) r.challenger = true;
					else r.challenger = false;

					bet = betmoney;

					if (r.challenger && r.win == 0) bet = -betmoney / 2;
					else if(!r.challenger && r.win == 1) bet = betmoney / 2;
					else if(!r.challenger && r.win == 0) bet = -betmoney;
					else if(r.win == 2) bet = 0;
				}
				r.betmoney = bet;

				if (allsameaddr) {
					// 報酬をすべてクリア
					r.getscore = 0;
					r.gamemoney = 0;
					r.betmoney = 0;
					r.exp = 0;
				}

				r.winpt = r.win == 1 ? 2 : 0;
				
				// Recordのコピー
				if (!allsameaddr) {
					PlayerRecord prec = record[i];

					r.bonus += prec.bonus;
					r.gamemoney += prec.gamemoney;
					r.killpt = prec.killpt;
					r.diept = prec.diept;
					// Attack and damage points are reported at one tenth.
					r.atkpt = prec.atkpt / 10;
					r.dmgpt = prec.dmgpt / 10;
					r.wpused = prec.wpused;

					// firstweaponidが-1ならば切り替わっていないので現在の武器を入れる
					r.wpid = firstweaponid[i] == -1 ? e.getPlayerModel().wpid : firstweaponid[i];
				}

				UserDuelData uduel = e.getUserData().duel;

				r.oldrating = uduel.rating;

				// [rating管理]
				if (r.win == 1) {
					r.getrating = duelpoint[i].winpt;
				} else if (r.win == 0) {
					r.getrating = duelpoint[i].losept;
				} else {
					// 引き分けの場合はクラス差に応じて一部を加減する
					if(e.getUserData().duel.cls > r.cls) {
						r.getrating = (int)(duelpoint[i].losept * 0.25f);
					} else if (e.getUserData().duel.cls < r.cls) {
						r.getrating = (int)(duelpoint[i].winpt * 0.25f);
					} else {
						r.getrating = 0;
					}
				}

				// Beating an opponent ten or more classes below earns no rating.
				if (r.win == 1 && e.getUserData().duel.cls - r.cls >= 10) r.getrating = 0;

				if (r.getrating < 0 && r.oldrating + r.getrating < 3000) r.getrating = 3000 - r.oldrating;

				if (dueltype != 2) r.getrating = 0;
				
				if(allsameaddr) r.getrating = 0;

				r.type = dueltype;

				// The play-time limit may scale the reward.
				if (set.playtimelimitenabled && PlayTimeLimit.getFlag(8)) {
					if (set.sdoa) {
						PlayTimeLimit.LimitData ld = PlayTimeLimit.getLimitDataFCM(e.getUserData().talkflags);
						PlayTimeLimit.calcReward(r, ld);
					} else {
						int sec = e.getPlayTime(e.getUserData().talkflags);
						PlayTimeLimit.calcReward(r, sec);
					}
				}

				r.oldclass = uduel.cls;

				// The new class is computed from the rating after this gain; a class change resets
				// the win streak.
				r.newclass = set.rank.updateDuelClass(uduel.cls, r.oldrating + r.getrating);	//: ポイントでのランク変動

				// 勝利時に相手クラスに応じたトレジャーを付与
				if (dueltype != 2 && r.win == 1) {
					int tscore = 0;
					// The treasure score rises with the opponent's class: 15 or more gives 2200,
					// 10 or more 1600, 5 or more 900, otherwise 0.
					if (r.cls >= 15) tscore = 2200;
					else if (r.cls >= 10) tscore = 1600;
					else if (r.cls >= 5) tscore = 900;

					r.treasure = set.treasures[13].getTreasureItem(tscore);
				}

				uduel.rating += r.getrating;
				if(r.newclass != uduel.cls) uduel.winstreak = 0;
				uduel.cls = r.newclass;

				// Applied last, so money from the record totals is cleared too.
				if (set.duelrewardnomoney) r.gamemoney = 0;

				// 個人に送信
				e.reward = r;

				// A failure is printed and does not stop the other player's reward.
				try {
					StageServerRunner runner = server.getStageServerRunner();
					if (runner != null) {
						runner.writeBackPlayerEntry(e);
					}
					
					e.sendToClient(BasicAmpedEvent.create(-1, 89, e.reward));

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
	/** デュエルにおける相対的なクラス差ボーナスを取得 */
	public float getBonus(int oppcls, int selcls) {
		// diff is the opponent's class minus this player's. Beyond ±5 the result is ±1; otherwise
		// it is diff×0.1, so opponent 7 against self 4 gives 0.3.
		int diff = oppcls - selcls;
		
		if (diff == 0) return 0.0f;
		if (diff > 0) {
			if (diff > 5) return 1.0f;
			else return diff * 0.1f;
		} else {
			if (diff < -5) return -1.0f;
			else return diff * 0.1f;
		}
	}
	
	/** 制限時間の取得(ミリ秒).
	 * 2分の制限時間を与える.
	 */
	int getTimeLimit() {
		return 1000 * 120;
	}
	
}
