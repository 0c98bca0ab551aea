/*
 * Shows a score gain with text rows and an animated bar that fills toward the next threshold. One
 * of four setup methods (rank score with bonus, quest, duel rating, or a static total) stores the
 * scores and computes startProgress and endProgress as fractions of the gap to the next threshold.
 * Each setup method then adds its figures and jumps the frame to the start. startAnime plays the
 * frame from start to end. paint copies the current frame into progress, rewrites the
 * remaining-amount text, and on reaching the end plays a sound and may recolor the bar.
 * updateFrame opens a rank-up or quest-complete panel once progress reaches 1.
 */
package ga2.laf.amped2;

import ga2.data.RankData;
import ga2.setting.GameSetting;

import raldelin.geom.Vector2D;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.util.RaldelinUtil;

public class ScoreProgressPanel2 extends Container {
	public static final int BARWIDTH = 360;
	/**
	 * Divisor turning the bar's span into playback speed; a span of 0.4 gives 0.2 before any
	 * per-mode factor.
	 */
	public static final float SPEED = 2;
	long fromScore, toScore;
	RankData rd;
	int scoretonext;
	/**
	 * -1 selects the plain remaining-amount formula in paint; setDuel replaces it with the class
	 * floor (zero or more), which switches paint to the duel formula.
	 */
	int rankdown = -1;
	float shownScore;
	TextFigure scfig;
	int barColor;
	/**
	 * Last frame value copied in paint, from 0 to 1; it sets the bar's fill width and triggers the
	 * rank-up panel at 1.
	 */
	float progress = 0;
	float startProgress = 0, endProgress = 1;
	float barSpeed;
	Texture rborder;
	Texture c08;
	boolean rankupshown;
	boolean quest;

	/**
	 * setQuest lowers these because the quest layout has no bonus row.
	 */
	int barY = 55;
	int preferredHeight = 74;

	public ScoreProgressPanel2() {
		rd = GameSetting.getSetting().rank;
		rborder = KWTManager.getLibrary().getImage("rborder");
		c08 = KWTManager.getLibrary().getImage("panel_4");
	}

	@Override
	public Vector2D getPreferredSize(Vector2D buf) {
		// Width follows the current bounds; height is 74, or 58 after setQuest.
		buf.x = bnd.w;
		buf.y = preferredHeight;
		return buf;
	}

	/**
	 * 
	 * @param fromScore get前のスコア
	 * @param get 獲得アクトスコア
	 * @param bonus ボーナス
	 */
	public void set(long fromScore, int get, int bonus) {
		this.fromScore = fromScore;
		this.toScore = fromScore + get + bonus;
		this.shownScore = this.fromScore;
		RankData.Rank rank = rd.getRank(fromScore);
		// The index is clamped to the last rank so the array access stays in bounds when fromScore
		// is already in the top rank.
		RankData.Rank nextrank = rd.rank[(rd.rank.length > rd.rankIndexOf(fromScore) + 1) ? rd.rankIndexOf(fromScore) + 1 : (rd.rank.length-1)]; //次ランク
		scoretonext = nextrank.score - rank.score;
		// A negative or zero gap becomes 999,999,999, which keeps the ratios below non-negative and near
		// zero.
		if (scoretonext <= 0) scoretonext = 999_999_999;
		// Example: the rank starts at 1000, the next at 2000, and fromScore is 1500 with 800
		// gained, so start is 0.5 and end is min(1, 1.3) = 1.
		startProgress = Math.max(0, (float)(fromScore - rank.score) / scoretonext);
		endProgress = Math.min(1, (float)(this.toScore - rank.score) / scoretonext);
		// The 0.1 floor keeps small gains from crawling: a span of 0.5 gives speed 0.25, but a
		// span of 0.02 still gives 0.05.
		barSpeed = Math.max(endProgress - startProgress, 0.1f) / SPEED;
		{
			TextFigure fig = new TextFigure("$score.label.getscore");
			fig.setAlignment(3);
			fig.setColor(new KWTColor(0xffcc00ff));
			fig.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
			fig.setRect(16, 7, 160, 20);
			addFigure(fig);
		}
		{
			TextFigure score = new TextFigure(RaldelinUtil.getScoreString(get));
			score.setColor(new KWTColor(0xffcc00ff));
			score.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
			score.setAlignment(5);
			score.setRect(272, 9 , 76, 20);
			addFigure(score);
		}
		if (bonus > 0) {
			{
				TextFigure fig = new TextFigure("$score.label.bonus");
				fig.setRect(16, 34, 160, 18);
				addFigure(fig);
			}
			{
				TextFigure bfig = new TextFigure("+" + RaldelinUtil.getScoreString(bonus));
				bfig.setColor(new KWTColor(0xffcc33ff));
				bfig.setAlignment(2);
				bfig.setRect(272, 34, 76, 18);
				addFigure(bfig);
			}
		}
		{
			TextFigure fig = new TextFigure("$score.label.next");
			fig.setRect(16, 54, 160, 18);
			addFigure(fig);
		}
		{
			scfig = new TextFigure();
			scfig.setRect(272, 54, 76, 18);
			scfig.setAlignment(2);
			addFigure(scfig);
			// Initial text only; paint replaces it with (1 - progress) * scoretonext once the
			// frame moves.
			scfig.setText(RaldelinUtil.getScoreString(nextrank.score - this.fromScore));
		}
		barColor = 0xffe900ff;
		// Jumping to the start means the first paint draws the bar at the old score before
		// startAnime runs.
		skipFrameTo(startProgress);
		playSound(1031);
	}
	public void setQuest(int fromScore, int get, int maxScore) {
		this.fromScore = fromScore;
		this.toScore = fromScore + get;
		this.shownScore = this.fromScore;
		scoretonext =  maxScore;
		// Quest progress is measured from zero against maxScore rather than from a rank floor.
		startProgress = Math.max(0, (float)fromScore / scoretonext);
		endProgress = Math.min(1, (float)(this.toScore) / scoretonext);
		// Quest bars play at twice the base speed.
		barSpeed = Math.max(endProgress - startProgress, 0.1f) / SPEED * 2;
		{
			TextFigure fig = new TextFigure("$score.label.getscore");
			fig.setAlignment(3);
			fig.setColor(new KWTColor(0xffcc00ff));
			fig.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
			fig.setRect(16, 7, 160, 20);
			addFigure(fig);
		}
		{
			TextFigure score = new TextFigure(RaldelinUtil.getScoreString(get));
			score.setColor(new KWTColor(0xffcc00ff));
			score.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
			score.setAlignment(5);
			score.setRect(272, 9, 76, 20);
			addFigure(score);
		}
		{
			TextFigure fig = new TextFigure("$score.label.toquestmaster");
			fig.setRect(16, 38, 160, 18);
			addFigure(fig);
		}
		{
			scfig = new TextFigure();
			scfig.setRect(272, 38, 76, 18);
			scfig.setAlignment(2);
			addFigure(scfig);
			scfig.setText(RaldelinUtil.getScoreString(maxScore - fromScore));
		}
		barY = 38;
		preferredHeight = 58;
		quest = true;
		barColor = 0xffe900ff;
		skipFrameTo(startProgress);
		playSound(1031);
	}
	/**
	 * 
	 * @param fromScore get前のスコア
	 * @param get 獲得アクトスコア
	 * @param duelclass 現在のデュエルクラス
	 */
	public void setDuel(int fromScore, int get, int duelclass) {
		this.fromScore = fromScore;
		this.toScore = fromScore + get;
		this.shownScore = this.fromScore;
		int cls = duelclass;
		RankData.DuelClass rank = rd.getDuelClass(cls);
		RankData.DuelClass nextrank = rd.getDuelClass(cls + 1); //次ランク
		scoretonext = nextrank.rating;
		// A class with no positive classdown uses 0 as the floor, so progress is then measured
		// from rating zero.
		rankdown = rank.classdown > 0 ? rank.classdown : 0;
		// Example: floor 100, next class at 300, fromScore 150 and 60 gained give start 50/200 =
		// 0.25 and end 110/200 = 0.55.
		startProgress = Math.max(0, (float)(fromScore - rankdown) / (scoretonext - rankdown));
		endProgress = Math.min(1, (float)(this.toScore - rankdown) / (scoretonext - rankdown));
		barSpeed = Math.max(endProgress - startProgress, 0.1f) / SPEED * 1.5f;
		{
			TextFigure fig = new TextFigure("$score.label.duelgetscore");
			fig.setAlignment(3);
			fig.setColor(new KWTColor(0xffcc00ff));
			fig.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
			fig.setRect(16, 7, 160, 20);
			addFigure(fig);
		}
		{
			TextFigure score = new TextFigure(RaldelinUtil.getScoreString(get));
			score.setColor(new KWTColor(0xffcc00ff));
			score.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
			score.setAlignment(5);
			score.setRect(272, 9 , 76, 20);
			addFigure(score);
		}
		{
			TextFigure fig = new TextFigure("$score.label.duelnext");
			fig.setRect(16, 54, 160, 18);
			addFigure(fig);
		}
		{
			scfig = new TextFigure();
			scfig.setRect(272, 54, 76, 18);
			scfig.setAlignment(2);
			addFigure(scfig);
			scfig.setText(RaldelinUtil.getScoreString(scoretonext - this.fromScore));
		}
		barColor = 0xffe900ff;
		skipFrameTo(startProgress);
		playSound(1031);
	}
	
	public void set(int score) {
		// From and to are equal, so start and end progress match and startAnime returns without
		// playing.
		this.fromScore = this.toScore = score;
		RankData.Rank rank = rd.getRank(fromScore);
		RankData.Rank nextrank = rd.rank[(rd.rank.length > rd.rankIndexOf(fromScore) + 1) ? rd.rankIndexOf(fromScore) + 1 : (rd.rank.length-1)]; //次ランク
		scoretonext = nextrank.score - rank.score;
		if (scoretonext <= 0) scoretonext = 999_999_999;
		startProgress = Math.max(0, (float)(fromScore - rank.score) / scoretonext);
		endProgress = Math.min(1, (float)(this.toScore - rank.score) / scoretonext);
		barSpeed = 1f;
		{
			TextFigure fig = new TextFigure("$score.label.totalscore");
			fig.setAlignment(3);
			fig.setColor(new KWTColor(0xffcc00ff));
			fig.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
			fig.setRect(16, 7, 160, 20);
			addFigure(fig);
		}
		{
			TextFigure sfig = new TextFigure(RaldelinUtil.getScoreString(score));
			sfig.setColor(new KWTColor(0xffcc00ff));
			sfig.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
			sfig.setAlignment(5);
			sfig.setRect(272, 9, 76, 20);
			addFigure(sfig);
		}
		{
			{
				TextFigure fig = new TextFigure("$score.label.rank");
				fig.setRect(16, 34, 160, 18);
				addFigure(fig);
			}
			{
				TextFigure bfig = new TextFigure(rank.getName());
				bfig.setColor(new KWTColor(0xffcc33ff));
				bfig.setAlignment(2);
				bfig.setRect(272, 34, 76, 18);
				addFigure(bfig);
				
				ImageFigure ri = new ImageFigure();
				ri.setBlend(1);
				// Puts the icon left of the right-aligned rank name: a name 40 wide gives x = 336
				// - 40 - 22 = 274.
				ri.setRect(336 - bfig.strwidth() - 22, 32, 18, 16);
				ri.setImageName("res:" + rank.getSmallIcon());
				addFigure(ri);
			}
		}
		{
			TextFigure fig = new TextFigure("$score.label.next");
			fig.setRect(16, 56, 160, 18);
			addFigure(fig);
		}
		{
			scfig = new TextFigure();
			scfig.setRect(272, 56, 76, 18);
			scfig.setAlignment(2);
			addFigure(scfig);
			scfig.setText(RaldelinUtil.getScoreString(nextrank.score - this.toScore));
		}
		barColor = 0xffe900ff;
		skipFrameTo(startProgress);
	}

	public void startAnime() {
		// Nothing to animate when no score was gained.
		if (startProgress == endProgress) return;
		play(startProgress, endProgress, barSpeed, 1);
	}
	public void interrupted() {
		// Jumping straight to the end lets the next paint apply the end-of-bar sound and color.
		skipFrameTo(endProgress);
	}
	@Override
	public void updateFrame() {
		// progress only reaches 1 when endProgress is 1; the flag keeps the panel from being added
		// again on later frames.
		if (progress >= 1 && (!rankupshown)) {
			showRankUp();
			rankupshown = true;
		}
		super.updateFrame();
	}
	@Override
	public void paint(KWTGraphics g) {
		g.kglSetEnable(3042, true); // GL_BLEND
		g.kglSetBlend(1);
		g.kglColor1ui(0xffffffff);
		rborder.draw(8, 0, bnd.w-8, bnd.h, g); //main
		g.kglColor1ui(0xffffffff);
		c08.draw(13, 5, bnd.w-18, 24, g);
		g.kglSetEnable(3042, false);

		float vv = getFrame();
		// Refreshes only when the frame has moved past zero, or while scfig still shows a negative
		// amount from its initial text.
		if ((vv > 0 && progress != vv) || (scfig != null && scfig.getText().startsWith("-"))) {
			progress = vv;
			// Remaining amount is the unfilled share of the gap: progress 0.25 over a gap of 1000
			// shows 750.
			if (rankdown == -1) scfig.setText(RaldelinUtil.getScoreString((int)((1-progress)*scoretonext)));
			else scfig.setText(RaldelinUtil.getScoreString((int)((1-progress)*(scoretonext - rankdown))));
			// Exact comparison with endProgress; value 1 means the threshold was crossed, so the
			// threshold sound and bar color are used instead of the plain end sound.
			if (progress == endProgress) {
				if (progress == 1) {
					playSound(1108);
					barColor = 0xff9700ff;
				}
				else playSound(418);
			}
		}

		g.setFill(0xffffffff);
		// Separator sits 24 pixels above the panel's preferred bottom, so it moves with the quest
		// layout.
		g.fillRect(12, preferredHeight-24, bnd.w-18, 1, 0); //bar line

		g.setFill(0xff);
		g.fillRect(166, barY, 90, 14, 0); //bar bg
		g.setFill(barColor);
		// Inner bar is 86 wide, so the fill spans it fully at progress 1.
		g.fillRect(168, barY + 2, 86 * progress, 10, 0); //bar progress

		super.paint(g);
	}

	void showRankUp() {
		ContainerData cd = KWTManager.getLibrary().getPanel(quest ? "questcomplete2" : "rankup2");
		Container c = cd.createContainer(KWTManager.getLibrary());
		// Centers the popup on this panel.
		c.p.setPosition(bnd.w * 0.5f, bnd.h * 0.5f);
		add(c);
		c.performMethod("show");
	}
}
