/*
 * Builds a tournament's final standings and awards special prizes. applyPrizes stores its inputs
 * in fields that the helpers read, then copies each progress entry into finalrecord. For each
 * configured prize it works out a base score and a winner, and adds that score to the winner's
 * final entry. Winners are found by scanning PlayerRecords against a starting threshold, skipping
 * group 11 and disconnected players. Some prizes also exclude earlier winners through
 * isPrizeWinner, which reads p as it fills, so prize order in sp matters.
 */
package ga2.stage.task;

import ga2.data.TournamentData;
import ga2.setting.GameSetting;
import ga2.stage.PlayerRecord;
import ga2.stage.TournamentRecord;

import raldelin.geom.KMath;

public class PrizeApplyer {
	TournamentData data;
	TournamentData.SpecialPrize[] prize;
	TournamentRecord rec;
	
	TournamentRecord.Player[] progress;
	TournamentRecord.SpecialPrize[] p;
	PlayerRecord[] prec;
	
	int playernum;

	public PrizeApplyer() {
	}
	
	public void applyPrizes(PlayerRecord[] pr, TournamentData d, TournamentData.SpecialPrize[] sp, TournamentRecord r) {
		prec=pr;
		data=d;
		prize=sp;
		rec=r;
		progress=rec.progressrecord;
		// playernum comes from the progress record, and the helpers index prec with it, so prec
		// must be at least that long.
		playernum=progress.length;
		
		//ファイナルレコードを作成
		r.finalrecord=new TournamentRecord.Player[playernum];
		for(int l=0; l<playernum; l++) {
			r.finalrecord[l]=new TournamentRecord.Player(
				progress[l].entryid,
				progress[l].group,
				progress[l].score,
				progress[l].killpt,
				progress[l].diept);
		}
		
		//それぞれの賞を集計
		if(sp!=null) {
			// p is attached to rec.prize before it is filled. A winner's score is added only to
			// the final record, and entryid 0 is treated as no winner.
			p=new TournamentRecord.SpecialPrize[sp.length];
			rec.prize=p;
			for(int l=0; l<p.length; l++) {
				p[l]=getPrize(sp[l]);
				if(p[l].entryid!=0) {
					// The winning entry id must exist in finalrecord; otherwise findPlayer returns
					// null and this line throws.
					findPlayer(r.finalrecord,p[l].entryid).score+=p[l].score;
				}
			}
		}
	}

	TournamentRecord.SpecialPrize getPrize(TournamentData.SpecialPrize sp) {
		TournamentRecord.SpecialPrize out=new TournamentRecord.SpecialPrize();
		out.prizeid=sp.id;
		
		//ボーナス基本点を設定
		if(GameSetting.getSetting().lanplayenabled) {
			boolean islanplay = (playernum == 2 && playernum < data.minplayers);
			// The score index is the player count above the minimum (or above 2 in the LAN
			// two-player case), clamped to the table. Example: 6 players, minplayers 4, a 3-entry
			// table gives index 2; with 9 players it clamps to index 2 as well.
			out.score=sp.score[KMath.clamp(playernum-(islanplay ? 2 : data.minplayers), 0, sp.score.length-1)];
		} else {
			out.score=sp.score[KMath.clamp(playernum-data.minplayers, 0, sp.score.length-1)];
		}
		
		//能力ごとの取得者設定
		switch(sp.id) {
		case 0:
			getKillerPrize(sp,out);
			break;
		case 1:
			getBashPrize(sp,out);
			break;
		case 2:
			getMadPrize(sp,out);
			break;
		case 3:
			getTechPrize(sp,out);
			break;
		case 4:
			getDiePrize(sp,out);
			break;
		case 5:
			getPiecePrize(sp,out);
			break;
		}
		
		return out;
	}
	
	void getKillerPrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// A winner needs strictly more than 3 kills. Ties keep the earlier player, and the prize-1
		// winner is skipped. Example: kills 3, 5, 5 pick the second player.
		int maxkill=3;
		//最高撃墜数の判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(isPrizeWinner(pr.entryid,1)) continue;
			if(pr.killpt>maxkill) {
				out.entryid=pr.entryid;
				maxkill=pr.killpt;
			}
		}
	}
	
	void getBashPrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// A winner needs strictly more than 2500 atkpt; on a tie the earliest player wins.
		int maxatk=2500;
		//最高ダメージの判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(isPrizeWinner(pr.entryid,0)) continue;
			if(pr.atkpt>maxatk) {
				out.entryid=pr.entryid;
				maxatk=pr.atkpt;
			}
		}
	}
	
	void getMadPrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// A winner needs madpt above 10, and the prize-1 winner is skipped.
		int maxmad=10;
		//madptが最大のプレイヤーを判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(isPrizeWinner(pr.entryid,1)) continue;
			if(pr.madpt>maxmad) {
				out.entryid=pr.entryid;
				maxmad=pr.madpt;
			}
		}
	}
	
	void getTechPrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// A winner needs glidept above 1000, and the prize-1 winner is skipped.
		int maxtech=1000;
		//glideptが最大のプレイヤーを判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(isPrizeWinner(pr.entryid,0)) continue;
			if(isPrizeWinner(pr.entryid,1)) continue;
			if(pr.glidept>maxtech) {
				out.entryid=pr.entryid;
				maxtech=pr.glidept;
			}
		}
	}
	
	void getDiePrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// The lowest deadtime below 60000 wins, with no exclusion of earlier winners.
		int mindie=60000;
		//死亡時間が最小のプレイヤーを判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(pr.deadtime<mindie) {
				out.entryid=pr.entryid;
				mindie=pr.deadtime;
			}
		}
	}

	void getPiecePrize(TournamentData.SpecialPrize sp, TournamentRecord.SpecialPrize out) {
		// The lowest atkpt below 2000 wins. Example: 2500, 1500, 1800 pick the second player.
		int minatk=2000;
		//ダメージが最小のプレイヤーを判定
		for(int l=0; l<playernum; l++) {
			PlayerRecord pr=prec[l];
			if(pr.group==11) continue;
			if(pr.disconnected) continue;
			if(pr.atkpt<minatk) {
				out.entryid=pr.entryid;
				minatk=pr.atkpt;
			}
		}
	}
	
	/**
	 * Linear search by entry id; returns null when absent.
	 */
	TournamentRecord.Player findPlayer(TournamentRecord.Player[] p, int eid) {
		for(int l=0; l<p.length; l++) {
			if(p[l].entryid==eid) return p[l];
		}
		return null;
	}
	
	boolean isPrizeWinner(int eid, int pid) {
		// pid 0 always answers false. Otherwise this looks for a configured prize with that id
		// whose result is already computed and names eid. Uncomputed slots of p are null, so only
		// prizes earlier in sp count.
		if(pid==0) return false;
		for(int l=0; l<prize.length; l++) {
			if(prize[l].id==pid&&p[l]!=null&&p[l].entryid==eid) return true;
		}
		return false;
	}
}
