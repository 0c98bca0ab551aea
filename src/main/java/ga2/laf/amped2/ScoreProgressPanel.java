/*
 * Draws a score summary with a progress bar that animates from a starting score to an ending score
 * measured against a target span. One of four setters fills score0 and score1, the span
 * scoretonext, the bar fractions v1 and v2, and the speed: rank gain, quest, duel, and a
 * total-only view. Each setter also adds the label figures and jumps the frame to v1. startAnime
 * plays frames from v1 to v2. paint copies the current frame into v, redraws the bar and the
 * remaining-score text, and plays a sound on arriving at v2. updateFrame then adds a rank-up or
 * quest-complete panel once v reaches 1, and interrupted jumps straight to v2.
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

public class ScoreProgressPanel extends Container{
	public static final int BARWIDTH = 360;
	public static final float SPEED = 400;
	
	long score0;
	long score1;
	RankData rd;
	int scoretonext;
	/**
	 * -1 marks the non-duel modes; setDuel sets it to 0 or more, and paint uses it to pick the
	 * remaining-score formula.
	 */
	int rankdown = -1;
	float sc;
	TextFigure scfig;
	
	int barc;
	/**
	 * v is the last nonzero frame paint saw. v1 is floored at 0 and v2 is capped at 1, so the bar
	 * never overfills.
	 */
	float v = 0;
	float v1 = 0;
	float v2 = 1;
	float spd;
	
	Texture rborder;
	Texture c08;
	
	boolean rankupshown;
	boolean quest;
	
	/**
	 * Bar row and panel height; setQuest shrinks both for its shorter layout.
	 */
	int bary = 55;
	int preferredh = 74;
	
	public ScoreProgressPanel(){
		rd = GameSetting.getSetting().rank;
		rborder = KWTManager.getLibrary().getImage("rborder");
		c08 = KWTManager.getLibrary().getImage("c08");
	}

	@Override
	public Vector2D getPreferredSize(Vector2D buf) {
		buf.x = bnd.w;
		buf.y = preferredh;
		return buf;
	}
	
	public void set(long from, int get, int bonus){
		score0 = from;
		score1 = from + get + bonus;
		sc = score0;
		
		RankData.Rank r = rd.getRank(score0);
		// Uses the rank after the current one when it exists, else the last rank. At the top rank
		// both are the same, the span is 0, and it is replaced by 999999999 so the divisions stay
		// finite and the bar stays near empty.
		RankData.Rank nextrank = rd.rank[rd.rank.length > rd.rankIndexOf(score0) + 1 ? rd.rankIndexOf(score0) + 1 : rd.rank.length - 1];
		scoretonext = nextrank.score - r.score;
		if(scoretonext <= 0){
			scoretonext = 999999999;
		}
		// For example, ranks at 1000 and 3000 with from 1500, get 700 and bonus 100 give span
		// 2000, score1 2300, v1 0.25 and v2 0.65.
		v1 = Math.max(0, (float)(score0 - r.score) / scoretonext);
		v2 = Math.min(1, (float)(score1 - r.score) / scoretonext);
		// The speed is divided by the span, so the bar advances at a rate tied to score units
		// rather than to a fixed fraction of the bar.
		spd = SPEED / scoretonext;
				
		TextFigure f = new TextFigure("$score.label.getscore");
		f.setAlignment(3);
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
		f.setRect(16, 7, 160, 20);
		addFigure(f);
		f = new TextFigure(RaldelinUtil.getScoreString(get));
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
		f.setAlignment(5);
		f.setRect(272, 9, 76, 20);
		addFigure(f);
		if(bonus > 0){
			f = new TextFigure("$score.label.bonus");
			f.setRect(16, 34, 160, 18);
			addFigure(f);
			f = new TextFigure("+" + RaldelinUtil.getScoreString(bonus));
			f.setColor(new KWTColor(0xffcc33ff));
			f.setAlignment(2);
			f.setRect(272, 34, 76, 18);
			addFigure(f);
		}
		f = new TextFigure("$score.label.next");
		f.setRect(16, 54, 160, 18);
		addFigure(f);
		scfig = new TextFigure();
		scfig.setRect(272, 54, 76, 18);
		scfig.setAlignment(2);
		addFigure(scfig);
		
		// Initial remaining score; once the bar moves, paint recomputes it from v.
		scfig.setText(RaldelinUtil.getScoreString(nextrank.score - score0));
		
		barc = 0x92c900ff;
		skipFrameTo(v1);
		playSound(1031);
	}
	public void setQuest(int from, int get, int max){
		score0 = from;
		score1 = from + get;
		sc = score0;
		scoretonext = max;
		// Quest progress runs from 0 to max; the 0.2 factor slows the animation compared with rank
		// gains.
		v1 = Math.max(0, score0 / (float)scoretonext);
		v2 = Math.min(1, score1 / (float)scoretonext);
		spd = SPEED / scoretonext * 0.2f;
				
		TextFigure f = new TextFigure("$score.label.getscore");
		f.setAlignment(3);
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
		f.setRect(16, 7, 160, 20);
		addFigure(f);
		f = new TextFigure(RaldelinUtil.getScoreString(get));
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
		f.setAlignment(5);
		f.setRect(272, 9, 76, 20);
		addFigure(f);

		f = new TextFigure("$score.label.toquestmaster");
		f.setRect(16, 38, 160, 18);
		addFigure(f);
		scfig = new TextFigure();
		scfig.setRect(272, 38, 76, 18);
		scfig.setAlignment(2);
		addFigure(scfig);
		
		scfig.setText(RaldelinUtil.getScoreString(max - score0));
		
		bary = 38;
		preferredh = 58;

		quest = true;
		barc = 0x92c900ff;
		skipFrameTo(v1);
		playSound(1031);
	}
	public void setDuel(int from, int get, int c){
		score0 = from;
		score1 = from + get;
		sc = score0;
		
		int cls = c;
		RankData.DuelClass r = rd.getDuelClass(cls);
		RankData.DuelClass nextrank = rd.getDuelClass(cls + 1);
		// The bar spans from the current class's classdown (or 0 when that is not positive) to the
		// next class's rating. For example, classdown 1200, next rating 1400, from 1250 and get 30
		// give v1 0.25 and v2 0.4.
		scoretonext = nextrank.rating;
		rankdown = r.classdown > 0 ? r.classdown : 0;
		
		v1 = Math.max(0, (score0 - rankdown) / (float)(scoretonext - rankdown));
		v2 = Math.min(1, (score1 - rankdown) / (float)(scoretonext - rankdown));
		spd = SPEED / scoretonext * 1.5f;
				
		TextFigure f = new TextFigure("$score.label.duelgetscore");
		f.setAlignment(3);
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
		f.setRect(16, 7, 160, 20);
		addFigure(f);
		f = new TextFigure(RaldelinUtil.getScoreString(get));
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
		f.setAlignment(5);
		f.setRect(272, 9, 76, 20);
		addFigure(f);
		f = new TextFigure("$score.label.duelnext");
		f.setRect(16, 54, 160, 18);
		addFigure(f);
		scfig = new TextFigure();
		scfig.setRect(272, 54, 76, 18);
		scfig.setAlignment(2);
		addFigure(scfig);
		
		scfig.setText(RaldelinUtil.getScoreString(scoretonext - score0));
		
		barc = 0x92c900ff;
		skipFrameTo(v1);
		playSound(1031);
	}

	public void set(int score){
		score0 = score;
		score1 = score;
		
		RankData.Rank r = rd.getRank(score0);
		RankData.Rank nextrank = rd.rank[rd.rank.length > rd.rankIndexOf(score0) + 1 ? rd.rankIndexOf(score0) + 1 : rd.rank.length - 1];
		scoretonext = nextrank.score - r.score;
		if(scoretonext <= 0){
			scoretonext = 999999999;
		}
		v1 = Math.max(0, (float)(score0 - r.score) / scoretonext);
		v2 = Math.min(1, (float)(score1 - r.score) / scoretonext);
		// score0 equals score1, so v1 equals v2 and startAnime plays nothing; the speed never
		// applies.
		spd = 1;
		
		TextFigure f = new TextFigure("$score.label.totalscore");
		f.setAlignment(3);
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("serif", null, new KWTColor(0xff)), null);
		f.setRect(16, 7, 160, 20);
		addFigure(f);
		f = new TextFigure(RaldelinUtil.getScoreString(score));
		f.setColor(new KWTColor(0xffcc00ff));
		f.setTextStyle(new TextStyle("C21big", null, new KWTColor(0xff)), null);
		f.setAlignment(5);
		f.setRect(272, 9, 76, 20);
		addFigure(f);
		f = new TextFigure("$score.label.rank");
		f.setRect(16, 34, 160, 18);
		addFigure(f);
		f = new TextFigure(r.getName());
		f.setColor(new KWTColor(0xffcc33ff));
		f.setAlignment(2);
		f.setRect(272, 34, 76, 18);
		addFigure(f);
		ImageFigure ri = new ImageFigure();
		ri.setBlend(1);
		// Places the icon just left of the right-aligned rank name, 22 units before the text's
		// measured width.
		ri.setRect(336 - f.strwidth() - 22, 32, 18, 16);
		ri.setImageName("res:" + r.getSmallIcon());
		addFigure(ri);
		f = new TextFigure("$score.label.next");
		f.setRect(16, 56, 160, 18);
		addFigure(f);
		scfig = new TextFigure();
		scfig.setRect(272, 56, 76, 18);
		scfig.setAlignment(2);
		addFigure(scfig);
		
		scfig.setText(RaldelinUtil.getScoreString(nextrank.score - score0));
		
		barc = 0x92c900ff;
		skipFrameTo(v1);
	}
	public void startAnime(){
		if(v1 == v2){
			return;
		}
		play(v1, v2, spd, 1);
	}
	public void interrupted(){
		skipFrameTo(v2);
	}
	@Override
	public void updateFrame() {
		// At most one rank-up panel per instance; v reaches 1 only when v2 was capped at 1.
		if(v >= 1 && !rankupshown){
			showRankUp();
			rankupshown = true;
		}
		super.updateFrame();
	}
	@Override
	public void paint(KWTGraphics g) {
		// 3042 = GL_BLEND
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		g.kglColor1ui(0xffffffff);
		rborder.draw(8, 0, bnd.w - 8, bnd.h, g);
		g.kglColor1ui(0xffffffff);
		c08.draw(13, 5, bnd.w - 18, 24, g);
		g.kglSetEnable(3042, false);
		
		float vv = getFrame();
		// A frame of 0 leaves v and the text alone, so the bar keeps its last value until the
		// frame moves past 0.
		if(vv > 0 && v != vv){
			v = vv;
			if(rankdown == -1){
				// Remaining score equals (1 - v) times the span, truncated; for example, v 0.65
				// over span 2000 shows 700.
				scfig.setText(RaldelinUtil.getScoreString((int)((1 - v) * scoretonext)));
			}else{
				scfig.setText(RaldelinUtil.getScoreString((int)((1 - v) * (scoretonext - rankdown))));
			}
			// The end sound fires only when the frame lands exactly on v2. A full bar also
			// switches the bar colour.
			if(v == v2){
				if(v == 1){
					playSound(1108);
					barc = 0xff9700ff;
				}else{
					playSound(418);
				}
			}
		}
		g.setFill(0xffffffff);
		// Divider drawn 24 units above the preferred bottom edge, so it follows the quest layout's
		// shorter height.
		g.fillRect(12, preferredh - 24, bnd.w - 18, 1, 0);
		g.setFill(0xff);
		g.fillRect(166, bary, 90, 14, 0);
		g.setFill(barc);
		// The fill is 86 * v wide inside the 90-wide dark frame, with a 2-unit inset.
		g.fillRect(168, bary + 2, 86 * v, 10, 0);
		super.paint(g);
	}
	void showRankUp() {
		ContainerData cd = KWTManager.getLibrary().getPanel(quest ? "questcomplete" : "rankup");
		Container c = cd.createContainer(KWTManager.getLibrary());
		// Centres the rank-up panel on this panel.
		c.p.setPosition(bnd.w * 0.5f, bnd.h * 0.5f);
		add(c);
		c.performMethod("show");
	}
}
