/*
 * Shows a fever bonus overlay driven by the game's bonus board. finishContainerData looks up the
 * named child parts, hides the count panel and schedules the first board poll one second later.
 * updateFrame polls the board's sequence number every two seconds and calls checkFever only when
 * it has changed; checkFever then runs show or hide scripts suffixed by the show type. While fever
 * is on and displayed, once every BANNER_INTERVAL ms the panel either rotates a banner between two
 * alternating canvases or, for the "kr" language, fills the count panel with the bonus values.
 */
package ga2.laf.amped2;

import ga2.client.BonusBoard;
import ga2.client.GetAmped2;
import ga2.setting.GameSetting;

import raldelin.geom.Quaternion;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

public class FeverPanel extends Container {

	final static int BANNER_INTERVAL = 4000;
	final static int BONUS_KIND_NUM = 3;
	/**
	 * Script names indexed like the bonus flags in switchBanner: 0 score, 1 win, 2 skill.
	 */
	final static String[] bannerMethod = {
		"fever_score", "fever_win", "fever_star"
	};
	public final static int TYPE_NORMAL = 0;
	public final static  int TYPE_ROOM = 1;
	public final static int TYPE_RESULT = 2;

	/**
	 * Picks the suffix of the show/hide methods: 0 runs plain "show" or "hide", and any other
	 * value is appended, so 2 runs "show2".
	 */
	int showtype;

	GetAmped2 Amped2;
	BonusBoard board;
	/**
	 * Last board sequence seen; fever state is re-evaluated only when the board reports a
	 * different one.
	 */
	int seq;
	int nextcheck;

	Container banners;
	Container banners2;

	Container score_cnt;
	Container win_cnt;
	Container skill_cnt;
	Container backboard;
	Container logo;
	KGLCanvas[] banner = new KGLCanvas[2];
	KGLScriptModel[] bannerModel = new KGLScriptModel[2];

	TextFigure score;
	TextFigure win;
	TextFigure skill;

	int nowBanner;
	/**
	 * Canvas, 0 or 1, that receives the next banner script; it alternates on every switch.
	 */
	int nextBannerModel;
	int switchBannerTime;
	/**
	 * Set once the panel has been shown, so "hide" runs only on the transition out of fever.
	 */
	boolean dispfever;

	public FeverPanel() {
	}

	@Override
	public void finishContainerData() {
		super.finishContainerData();
		setEnabled(false);
		banners = (Container)findNamedComponent("banners", this);
		banner[0] = (KGLCanvas)findNamedComponent("banner1", this);
		banner[1] = (KGLCanvas)findNamedComponent("banner2", this);
		(bannerModel[0] = banner[0].getKGL()).rotate(Quaternion.getHPBQuaternionD(180, 0, 0, new Quaternion()), 0);
		(bannerModel[1] = banner[1].getKGL()).rotate(Quaternion.getHPBQuaternionD(180, 0, 0, new Quaternion()), 0);

		banners2 = (Container)findNamedComponent("banners2", this);
		score_cnt = (Container)findNamedComponent("score_cnt", banners2);
		win_cnt = (Container)findNamedComponent("win_cnt", banners2);
		skill_cnt = (Container)findNamedComponent("skill_cnt", banners2);
		logo = (Container)findNamedComponent("logo", banners2);
		score = (TextFigure)findNamedFigure("score", score_cnt);
		win = (TextFigure)findNamedFigure("win", win_cnt);
		skill = (TextFigure)findNamedFigure("skill", skill_cnt);

		banners2.setVisible(false);

		backboard = (Container)findNamedComponent("board", this);

		Amped2 = GetAmped2.getAmped2();
		board = Amped2 == null ? null : Amped2.getBonusBoard();
		// First poll one second after setup; updateFrame then moves this forward in fixed 2000 ms
		// steps.
		nextcheck = Clock.time() + 1000;
	}

	void checkFever() {
		if (board != null && board.isFever()) {
			// Fever with isDisp false changes nothing, so the panel keeps whatever state it had.
			if (board.isDisp()) {
				setEnabled(true);
				performMethod("show" + (showtype != 0 ? showtype:""));
				switchBanner();
				logo.performMethod("effect");
				dispfever = true;
			}
		} else {
			setEnabled(false);
			if (dispfever) {
				performMethod("hide" + (showtype != 0 ? showtype:""));
			}
			dispfever = false;
		}
	}

	@Override
	public void updateFrame() {
		// nextcheck grows by 2000 from its old value, not from now, so after a stall polls fire on
		// consecutive frames until it passes the clock again: with nextcheck 1000 and time 7000,
		// three frames poll.
		if (board != null && Clock.time() > nextcheck) {
			final int s = board.getSeq();
			if (seq != s) {
				seq = s;
				checkFever();
			}
			nextcheck += 2000;
		}

		if (board != null && board.isFever() && board.isDisp()) {
			if (Clock.time() > switchBannerTime) {
				// setBonusPoint does not move switchBannerTime, so on the "kr" path the counts
				// refresh on every frame once that time has passed.
				if (!GameSetting.getSetting().isLanguage("kr")) {
					switchBanner();
				} else {
					setBonusPoint();
				}
			}
		}
		super.updateFrame();
	}

	/**
	 * Starting after nowBanner, tries each of the three kinds in cyclic order and starts the
	 * script of the first enabled one on the idle canvas. With nowBanner 0 and only skill enabled
	 * it skips 1 and picks 2. With nothing enabled, three steps land back on nowBanner, no script
	 * starts, but the canvases still switch.
	 */
	private void switchBanner() {
		boolean bonus[] = new boolean[BONUS_KIND_NUM];
		bonus[0] = board.isScoreBonus();
		bonus[1] = board.isWinBonus();
		bonus[2] = board.isSkillBonus();

		int nextBanner = nowBanner;
		for (int i = 0; i < BONUS_KIND_NUM; ++i) {
			nextBanner = (nextBanner + 1) % BONUS_KIND_NUM;
			if (bonus[nextBanner]) {
				bannerModel[nextBannerModel].startScript(bannerMethod[nextBanner]);
				break;
			}
		}
		banners.performMethod("switchTo" + (nextBannerModel + 1));
		nowBanner = nextBanner;
		nextBannerModel = (nextBannerModel + 1) % 2;
		switchBannerTime = Clock.time() + BANNER_INTERVAL;
	}

	/**
	 * count numbers the active bonuses in score, win, skill order: with only win and skill active
	 * the calls are "score_0", "win_1", "skill_2" and "board_2".
	 */
	private void setBonusPoint() {
		GameSetting set = GameSetting.getSetting();

		if (banners.isVisible()) {
			banners.setVisible(false);
		}
		if (!banners2.isVisible()) {
			banners2.setVisible(true);
		}
		int count = 0;
		score_cnt.performMethod("score_" + (board.isScoreBonus() ? ++count : 0));
		win_cnt.performMethod("win_" + (board.isWinBonus() ? ++count : 0));
		skill_cnt.performMethod("skill_" + (board.isSkillBonus() ? ++count : 0));
		backboard.performMethod("board_" + count);
		score.setText(set.getLocalText("$fever.label.score", board.getScoreBonus()));
		win.setText(set.getLocalText("$fever.label.win", board.getWinBonus()));
		skill.setText(set.getLocalText("$fever.label.skill", board.getSkillBonus()));
	}

	public void setShowType(int type) {
		showtype = type;
	}
}
