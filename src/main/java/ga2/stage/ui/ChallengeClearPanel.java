/*
 * Shows the result screen for a cleared challenge. The constructor fills the layout's named text
 * figures with the record's total score, tech bonus, life points and time points. show starts the
 * layout's animation, plays the game-set music and, six seconds later on a separate thread, sends
 * a matching event for the local player to the server.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.LookAndFeel;
import ga2.stage.ChallengeRecord;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

/**
 * チャレンジモードクリア時のリザルト画面
 */
public class ChallengeClearPanel extends Container{
	int showtime;
	StageConnector con;
	ChallengeRecord rec;
	private TextFigure total = new TextFigure();
	private TextFigure techbonus = new TextFigure();
	private TextFigure lifepoint = new TextFigure();
	private TextFigure timepoint = new TextFigure();

	public ChallengeClearPanel(StageConnector con, ChallengeRecord rec){

		this.con = con;
		this.rec = rec;

		KWTStruct kwt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/challenge_clear2.kwt");
		setStruct(kwt);
		bnd.set(kwt.bnd);

		updateMatrix();

		// The layout's figures replace the placeholder TextFigures created with the fields.
		total = (TextFigure)findNamedFigure("total", this);
		total.setText(rec.getScore()+"");
		techbonus = (TextFigure)findNamedFigure("techbonus", this);
		techbonus.setText(rec.techbonus+"");
		lifepoint = (TextFigure)findNamedFigure("lifepoint", this);
		lifepoint.setText(rec.lifepoint+"");
		timepoint = (TextFigure)findNamedFigure("timepoint", this);
		timepoint.setText(rec.timepoint+"");

	}

	/**
	 * リザルトを表示
	 */
	public void show(){
		performMethod("start");
		showtime = Clock.time();

		BGMManager.playBGM("gameset", true);


		// Waiting on its own thread leaves the caller free; the two sleeps add up to six seconds,
		// and failures are only printed.
		new Thread(){
			@Override
			public void run() {
				try{
					Thread.sleep(2000);
					Thread.sleep(4000);
					con.sendToServer(MatchingEvent.create_2(con.getPlayer().getID(), 0));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}.start();

	}

}
