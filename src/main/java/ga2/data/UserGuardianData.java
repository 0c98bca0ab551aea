/*
 * Keeps one player's guardian-mode progress: a deck of episode ids where -1 marks an empty slot, a
 * ten-entry log of played episodes, per-episode counters in episodeInfo keyed by episode id, and
 * counts of wanted NPCs defeated. Episode ids index the episode array of the GuardianData from
 * GameSetting, which supplies kind, rank and difficulty. Methods that put an episode in the deck
 * call extractEpisode, and clearEpisode only counts a clear after an extraction.
 */
package ga2.data;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

import raldelin.util.Inttable;
import raldelin.util.RaldelinUtil;

public class UserGuardianData implements Externalizable {

	/** episodelist の初期長 */
	public static final int LISTNUM = 6;
	/** episodelog の最大長。 */
	public static final int LOGNUM = 10;

	public int selectMission = 0;

	public int wantedlevel;

	public ArrayList bustered = new ArrayList();

	/** 編成されているエピソード */
	public int[] episodelist = new int[LISTNUM];

	/** プレイしたエピソードログ */
	public int[] episodelog = new int[LOGNUM];

	public Inttable episodeInfo = new Inttable();

	private static final int[][] eplist = new int[][] {
		{ 0x01, 0x02 },
		{ 0xD3, 0xD4, 0xD5, 0xE7, 0xF1 },
	};
	private static final int[] eplist_test = new int[] {
		0x01,
		0xE7, 0xF1, 0xF2, 0xF3, 0xD3, 0xD4, 0xD5, 0xFB, 0x015F, 0x0160, 0x0161
	};

	public UserGuardianData() {
		GameSetting gs = GameSetting.getSetting();
		GuardianData gd = gs.getGuardian();
		GuardianData.Episode[] episode = gd.episode;
		// Every non-null episode index gets an empty EpisodeInfo up front.
		for (int i=0; i < episode.length; i++) {
			if (episode[i] != null && episodeInfo.get(i) == null) {
				episodeInfo.put(i, new EpisodeInfo());
			}
		}

		int l;
		// With language "kr" the deck is rankeplist[0] then eplist[1], ten ids that fill the new
		// array exactly; otherwise it is eplist[0], or with a negative version the demo list from
		// GuardianData, or eplist_test when that is null. Each dealt id is extracted once.
		if (gs.isLanguage("kr")) {
			this.episodelist = new int[rankeplist[0].length + eplist[1].length];
			for (l=0; l < rankeplist[0].length; l++) {
				this.episodelist[l] = rankeplist[0][l];
				extractEpisode(this.episodelist[l]);
			}
			for (int i=0; l < rankeplist[0].length + eplist[1].length; l++, i++) {
				this.episodelist[l] = eplist[1][i];
				extractEpisode(this.episodelist[l]);
			}

		} else {
			int[] list = eplist[0];
			if (gs.version < 0) {
				if (gd.demoeplist == null) {
					list = eplist_test;
				} else {
					list = gd.demoeplist;
				}
			}
			// The deck only grows here, so a two-entry list leaves a six-slot deck whose slots
			// 2..5 are set to -1 by the final loop.
			if (this.episodelist.length < list.length) {
				this.episodelist = new int[list.length];
			}
			for (l=0; l < list.length; l++) {
				this.episodelist[l] = list[l];
				extractEpisode(this.episodelist[l]);
			}
			//試験運用で、クリア済みのイベントを使用可能にしておく
			if (gs.isLanguage("kr-2") && gs.version < 0 && gs.pastquests) {
				for (int i=0; i < gs.getGuardian().episode.length; i++) {
					if (gd.episode[i] != null && gd.episode[i].kind == 0 && !gd.episode[i].privately && gd.episode[i].difficulty != 0) {
						extractEpisode(i);
						clearEpisode(i, true);
					}
				}
			}
		}
		for (; l < this.episodelist.length; l++) {
			this.episodelist[l] = -1;
		}
	}

	public Object clone() {
		// The constructor deals a fresh deck first, which the copied fields then overwrite;
		// ArrayList.clone is shallow, so both objects share the same Bustered entries.
		UserGuardianData d = new UserGuardianData();
		d.wantedlevel = this.wantedlevel;
		d.selectMission = this.selectMission;
		d.bustered = (ArrayList)this.bustered.clone();
		d.episodelist = (int[])this.episodelist.clone();
		d.episodelog = (int[])this.episodelog.clone();
		try {
			d.episodeInfo = (Inttable)this.episodeInfo.clone();
			return d;

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static final int[][] rankeplist = new int[][] {
		{ 0x01, 0x02, 0x03, 0x05, 0x0A },
		{ 0x06, 0x07, 0x09, 0x0b },
	};

	/** 指定ランクのエピソードを再配置する */
	public void orderEpisodeList(int[] episodelist, int rank) {
		// rank is 1-based. Kind-0 episodes are first taken out of the deck, then empty slots are
		// refilled in order from rankeplist[rank-1], so the deck needs at least as many empty
		// slots as that row has ids.
		rank--;
		GuardianData.Episode[] ep = GameSetting.getSetting().getGuardian().episode;

		for (int i=0; i < episodelist.length; i++) {
			if (episodelist[i] >= 0 && ep[episodelist[i]].kind == 0) {
				episodelist[i] = -1;
			}
		}
		for (int i=0, c=0; c<rankeplist[rank].length; i++) {
			if (episodelist[i] < 0) {
				episodelist[i] = rankeplist[rank][c++];
			}
		}
	}

	/** ＜ギルド用＞ ユーザの所有しているエピソードの一番上のランクを参照する。
	 * @return 1..10 */
	public int getEpisodeRank(int rank) {
		// For non-negative input the result lies in 1..10: the value is divided by 3 and then
		// raised by one, e.g. 9 gives 4 and 27 or more gives 10.
		rank /= 3;
		// With "kr" the first rankeplist row holding an unseen or uncleared episode decides
		// instead, so an open episode in row 0 returns 1; when every row is cleared the result is
		// at least 3.
		if (GameSetting.getSetting().isLanguage("kr")) {
			if (rank < rankeplist.length) rank = rankeplist.length;
			int checkRank = -1;
			for (int i=0; i < rankeplist.length; i++) {
				for (int l=0; l < rankeplist[i].length; l++) {
					EpisodeInfo ei = getEpisodeInfo(rankeplist[i][l], false);
					if (ei == null || ei.clear == 0) {
						checkRank = i;
						break;
					}
				}
				if (checkRank >= 0) {
					rank = checkRank;
					break;
				}
			}
			if (checkRank < 0) rank = Math.max(rank, rankeplist.length);
		}
		if (rank < 10) {
			rank++;
		}
		if (rank > 10) rank = 10;

		return rank;
	}

	//ギルド専用
	/** id のエピソードが編制されているか？ */
	public boolean useEpisodeList(int id) {
		// Only the low 30 bits name the episode, and only kind-0 episodes are checked; useEpisode
		// also takes them out of the deck unless their rank is 0.
		id &= 0x3FFFFFFF;
		GuardianData gd = GameSetting.getSetting().getGuardian();
		switch (gd.episode[id].kind) {
		case 0:
			return useEpisode(id, false);
		}
		return false;
	}

	/** id のエピソードが編制されているか？ */
	public boolean useEpisode(int id, boolean delete) {
		GuardianData gd = GameSetting.getSetting().getGuardian();
		for (int i=0; i < episodelist.length; i++) {
			// Slots whose episode is gone from the table are emptied on the way, but only those
			// scanned before a match.
			if (episodelist[i] >= 0 && gd.episode[episodelist[i]] == null) {
				episodelist[i] = -1;
			}
			
			if (episodelist[i] == id) {
				if (!delete && gd.getEpisode(id).rank == 0) {
					//ランク0のイベントはデッキから削除されない
					return true;
				}

				//詰める
				for (; i < episodelist.length - 1; i++) {
					episodelist[i] = episodelist[i+1];
				}
				episodelist[i] = -1;

				return true;
			}
		}
		return false;
	}

	/** ストーリー進行順を判断する。<br>
	 * 現在クリアしているイベント順に応じたイベントを返す。<br>
	 * 全クリなら -1 を返す。<br>
	 */
	public int readyStoryEpisode() {
		// Returns the first story episode, in GuardianData's order for (-1, 5), whose clear count
		// is zero, or -1 when the deck already holds a story episode or all are cleared. Each
		// lookup creates a missing EpisodeInfo.
		int eid = -1;

		GameSetting set = GameSetting.getSetting();
		GuardianData gd = set.getGuardian();
		if (hasStoryEpisode()) {
			return -1;
		}
		int r = 0;
		int no = 0;
		int challengeCount = 0;		//選択ステージの挑戦回数(同じランクのみ)
		int count = gd.getEpisodeCount(-1, 5);
		for (; no < count; no++) {
			eid = gd.getEpisode(-1, 5, no);
			if (eid < 0) break;
			
			int tr = gd.getEpisoderank(eid);
			if (r != tr) {
				challengeCount = 0;
				r = tr;
			}
			EpisodeInfo ei = getEpisodeInfo(eid);
			challengeCount += ei.play;
			if (ei.clear == 0) {
				break;
			}
			eid = -1;
		}
		//クリアエピソードのみ。または、すべてのエピソードが終了
		if (eid < 0) {
			return -1;
		}

		//そのエピソードのランクまでの難易度1のエピソードがクリアされているかをチェック
		int rank = gd.episode[eid].rank;
		// Every rank from 1 to the candidate's rank that has difficulty-1 episodes must have them
		// all cleared; the first rank that does not ends the loop early and the candidate is
		// withheld.
		for (no = 1; no <= rank; no++) {
			int diff = 1;
			count = gd.getEpisodeCount(no, diff);
			if (count <= 0) continue;
			if (gd.clearEpisodeAll(this, no, diff)) continue;
			break;
		}
		if (no <= rank) {
			//未クリアのランクがある
			return -1;
		}

		return eid;
	}

	/** プレイリストに指定エピソードが含まれているか */
	public boolean hasEpisode(int eid) {
		if (episodelist == null) return false;

		for (int i=0; i<episodelist.length; i++) {
			if (episodelist[i] == eid) return true;
		}
		return false;
	}

	/** プレイリストにストーリーが含まれているか */
	public boolean hasStoryEpisode() {
		GuardianData gd = GameSetting.getSetting().getGuardian();

		for (int i=0; i<episodelist.length; i++) {
			int eid = episodelist[i];
			if (eid < 0) continue;

			if (gd.episode[eid].difficulty == 5) return true;
		}
		return false;
	}

	/** このエピソードを踏破済みか？ */
	public boolean hasBeatenEpisodes(int eid) {
		int[] belist = getBeatenEpisodes();
		for (int i=0; i<belist.length; i++) {
			if (belist[i] == eid) return true;
		}
		return false;
	}

	/** ストーリーを再構成する */
	public void setStoryEpisode(int eid) {
		if (eid < 0) return;

		GuardianData gd = GameSetting.getSetting().getGuardian();
		int kind = gd.episode[eid].kind;
		// The target is the first empty slot; before one is met, each entry of the same kind with
		// difficulty 1 becomes the target, so the last such entry is replaced. The deck must offer
		// one of these, as no stays -1 otherwise.
		int no = -1;
		for (int i=0; i<episodelist.length; i++) {
			int id = episodelist[i];
			if (id < 0) {
				no = i;
				break;
			}
			if (gd.episode[id].kind == kind && gd.episode[id].difficulty == 1) no = i;
		}
		episodelist[no] = eid;
		extractEpisode(eid);
	}

	/** ストーリーを習得して進行するべきストーリーを取得する。<br>
	 */
	public int getStoryEpisode() {
		int eid = readyStoryEpisode();
		//進行するべきストーリーを現在のストーリーにする
		setStoryEpisode(eid);
		return eid;
	}

	/** 雑魚以外かどうか */
	public boolean isStoryEpisode(int eid) {
		if (eid < 0) return false;

		GuardianData gd = GameSetting.getSetting().getGuardian();
		if (eid >= gd.episode.length) {
			return false;
		}
		if (gd.episode[eid] == null) {
			return false;
		}

		if (gd.episode[eid].difficulty != 5) return false;

		return true;
	}

	public boolean addEpisode(int eid) {
		// The field is replaced only on success; a null result means eid was negative, unknown or
		// already present.
		int[] list = addEpisode(episodelist, eid);
		if (list == null) return false;
		episodelist = list;
		return true;
	}

	/**
	 * Works on the given array, which may differ from the field: the first -1 slot is filled in
	 * place, and when none exists the array from RaldelinUtil.addArray is returned.
	 */
	public int[] addEpisode(int[] episodelist, int eid) {

		if (eid < 0) return null;
		if (GameSetting.getSetting().getGuardian().episode[eid] == null) return null;

		for (int i=0; i<episodelist.length; i++) {
			int id = episodelist[i];
			if (id == eid) return null;

			if (id < 0) {
				episodelist[i] = eid;
				extractEpisode(eid);
				return episodelist;
			}
		}
		episodelist = RaldelinUtil.addArray(episodelist, eid);
		extractEpisode(eid);
		return episodelist;
	}

	public void addEpisodeLog(int epno) {
		// The newest play goes to index 0 and the entry at index 9 falls off.
		for (int l=LOGNUM-1; l>0; l--) episodelog[l] = episodelog[l-1];
		episodelog[0] = epno;
	}

	public boolean addBustered(int npcid) {
		Bustered bus = getBustered(npcid);
		if (bus != null) {
			bus.num++;
			return false;
		}
		bus = new Bustered();
		bus.npcid = npcid;
		bus.num = 1;
		bustered.add(bus);
		return true;
	}

	/** 内容リストをもとに指名手配犯一覧にあるものを抽出する。
	 * @param busterednpc int npcid
	 */
	public boolean addBustered(ArrayList busterednpc) {
		boolean add = false;
		// Only ids in the wanted list for the current wantedlevel count; the result is true if any
		// matched, even if each was only a repeat.
		int[] wantedlist = GameSetting.getSetting().getGuardian().getWantedList(wantedlevel);
		for (int l=0; l<busterednpc.size(); l++) {
			if (inList((Integer)busterednpc.get(l), wantedlist)) {
				addBustered(((Integer)busterednpc.get(l)).intValue());
				add = true;
			}
		}
		return add;
	}

	/** 自分が倒した指名手配犯をカウントする
	 * @param e 倒されたＮＰＣのＩＤ
	 * @param u 倒したユーザのＩＤ
	 * @param num 件数
	 * @param myuid 自分のユーザＩＤ
	 * @return 新たに登録されたＮＰＣのＩＤ
	 */
	public int[] addBustered(int[] e, int[] u, int num, int myuid) {
		int[] wantedlist = GameSetting.getSetting().getGuardian().getWantedList(wantedlevel);
		int[] buf = new int[num];
		int c = 0;
		// e and u are parallel and need at least num entries; only kills by myuid count. E.g. e =
		// {5, 5}, both mine, 5 wanted, records 5 once, raises its num to 2 and returns {5}.
		for (int l=0; l<num; l++) {
			if (inList(e[l], wantedlist) && u[l] == myuid) {
				if (addBustered(e[l])) buf[c++] = e[l];
			}
		}
		int[] newface = new int[c];
		System.arraycopy(buf, 0, newface, 0, c);
		return newface;
	}

	static boolean inList(int id, int[] list) {
		for (int l=0; l<list.length; l++) {
			if (id == list[l]) return true;
		}
		return false;
	}

	public Bustered getBustered(int npcid) {
		for (int l=0; l<bustered.size(); l++) {
			Bustered bus = (Bustered)bustered.get(l);
			if (bus.npcid == npcid) {
				return bus;
			}
		}
		return null;
	}

	/** エピソードの発掘数を増やす */
	public EpisodeInfo extractEpisode(int eid) {
		// Both counters create the EpisodeInfo on first use, so any eid can be passed without a
		// prior lookup.
		EpisodeInfo info = getEpisodeInfo(eid);
		info.extract++;
		return info;
	}

	/** エピソードのプレイ数を増やす */
	public EpisodeInfo playEpisode(int eid) {
		EpisodeInfo info = getEpisodeInfo(eid);
		info.play++;
		return info;
	}

	/** エピソードのクリア数を増やす */
	public EpisodeInfo clearEpisode(int eid, boolean ones) {
		EpisodeInfo info = getEpisodeInfo(eid);
		//編成済みで未発掘のエピソードは発掘済みにする
		for(int i=0; i < episodelist.length; i++){
			if(eid == episodelist[i] && info.extract == 0)
				info.extract++;
		}

		if (info.extract > 0) {
			info.clear++;
			if (!info.clear_ones) info.clear_ones = ones;
		}
		return info;
	}

	public EpisodeInfo getEpisodeInfo(int eid) {
		return getEpisodeInfo(eid, true);
	}

	/** エピソードデータを取得する。automake なら無い場合は作成する */
	public EpisodeInfo getEpisodeInfo(int eid, boolean automake) {
		EpisodeInfo info = (EpisodeInfo)episodeInfo.get(eid);
		if (info == null && automake) {
			info = new EpisodeInfo();
			episodeInfo.put(eid, info);
		}
		return info;
	}

	/** 現在までに踏破されたことのあるエピソードを返す。 */
	public int[] getBeatenEpisodes() {
		int[] episodes = new int[0];
		GuardianData gd = GameSetting.getSetting().getGuardian();
		for (int i=0; i<gd.episode.length; i++) {
			// A negative version counts every kind-0 episode with a clear or clear_ones; otherwise
			// difficulty 5 and 10 are left out. Each check creates missing EpisodeInfo entries.
			if (GameSetting.getSetting().version < 0) {
				if (gd.episode[i] != null && gd.episode[i].kind == 0) {
					EpisodeInfo ei = getEpisodeInfo(i);
					if (ei.clear > 0 || ei.clear_ones) {
						int[] temp = episodes;
						episodes = new int[temp.length + 1];
						System.arraycopy(temp, 0, episodes, 0, temp.length);
						episodes[episodes.length-1] = i;
					}
				}
			} else {
				if (gd.episode[i] != null
				&&  gd.episode[i].kind == 0
				&&  gd.episode[i].difficulty != 5
				&&  gd.episode[i].difficulty != 10) {
					EpisodeInfo ei = getEpisodeInfo(i);
					if (ei.clear > 0 || ei.clear_ones) {
						int[] temp = episodes;
						episodes = new int[temp.length + 1];
						System.arraycopy(temp, 0, episodes, 0, temp.length);
						episodes[episodes.length-1] = i;
					}
				}
			}
		}
		return episodes;
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeByte(wantedlevel);

		// The count goes out with the high bit clear; readExternal takes the low 15 bits as the
		// count and the high bit as a flag, so up to 32767 entries round-trip.
		out.writeShort(bustered.size());
		for (int l=0; l<bustered.size(); l++) {
			((Bustered)bustered.get(l)).writeExternal(out);
		}
		out.writeObject(episodelist);
		out.writeObject(episodelog);
		out.writeObject(episodeInfo);
		out.writeInt(selectMission);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		wantedlevel = in.readByte();

		int num = in.readShort();
		num = 0xFFFF & num;
		int a = 0x8000;
		boolean extended = (num & a) != 0;
		num &= 0x7FFF;
		bustered.clear();
		bustered.ensureCapacity(num);
		for (int l=0; l<num; l++) {
			Bustered bus = new Bustered();
			bus.readExternal(in);
			bustered.add(bus);
		}
		episodelist = (int[])in.readObject();
		GuardianData gd = GameSetting.getSetting().getGuardian();
		// Ids out of range or pointing to a missing episode become -1, so other methods can index
		// gd.episode with any non-negative deck id.
		for (int i=0; i<episodelist.length; i++) {
			if (episodelist[i] >= 0 && (episodelist[i] >= gd.episode.length || gd.episode[episodelist[i]] == null)) {
				episodelist[i] = -1;
			}
		}
		episodelog = (int[])in.readObject();
		episodeInfo = (Inttable)in.readObject();
		selectMission = in.readInt();
		in.readInt();
		in.readInt();
		in.readInt();
	}

	//==========================================================================

	public static class Bustered implements Externalizable {
		public int npcid;
		public int num;
		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(npcid);
			out.writeShort(num);
		}
		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			// Both fields are unsigned 16-bit on the stream, so they hold 0..65535.
			npcid = in.readShort();
			npcid = npcid & 0xFFFF;
			num = in.readShort();
			num = num & 0xFFFF;
		}
	}

	public static class EpisodeInfo implements Externalizable {
		/** episodeid */
		public int episodeid;
		/** 発掘回数 */
		public int extract;
		/** プレイ回数 */
		public int play;
		/** クリア回数 */
		public int clear;
		public boolean clear_ones;
		public int argb;

		public void writeExternal(ObjectOutput out) throws IOException {
			out.writeShort(episodeid);
			out.writeShort(extract);
			out.writeShort(play);
			// The top bit always marks a record with the trailing argb and padding, and 0x4000
			// carries clear_ones, leaving clear 14 bits; e.g. clear 3 with clear_ones gives
			// 0xC003.
			int hide = clear | 0x8000;
			if (clear_ones) hide |= 0x4000;
			out.writeShort(hide);
			out.writeByte(argb);
			out.writeByte(0);
			out.writeShort(0);
			out.writeInt(0);
		}

		public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
			episodeid = in.readShort() & 0xFFFF;
			extract = in.readShort() & 0xFFFF;
			play = in.readShort() & 0xFFFF;
			clear = in.readShort();
			boolean b = (clear & 0x8000) != 0;
			clear_ones = (clear & 0x4000) != 0;
			clear &= 0x3FFF;
			// Records without the top bit end after the four shorts; argb comes back sign-extended
			// from its byte.
			if (b) {
				argb = in.readByte();
				in.readByte();
				in.readShort();
				in.readInt();
			}
			if (101 <= episodeid && episodeid <= 110 && extract == 0 && clear > 0)
				clear = 0;	//発掘回数が０の場合、クリアしていないように偽装する
		}
	}
}
