/*
 * Draws an HP bar in which HP stacks in layers of gaugeMaxHP, up to three layers, each with its
 * own colour, plus a trailing damage segment. setHP adds any HP drop to damage and restarts a wait
 * counter. Every paint first runs processDamage, which counts the wait down and then drains damage
 * by damageSpeed per paint. It then draws the background, the HP layers, a border that pulses red
 * at low HP and the damage segment. setParam and getParam map builder parameter ids onto the
 * setters.
 */
package ga2.laf.amped2;

import raldelin.kwt.Component;
import raldelin.kwt.ContainerAccessorForBuilder;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.StrokeSet;

public class HPGauge1 extends Component {

	// ダメージゲージ進行速度
	private static final int DAMAGE_DEFAULT_SPEED = 5;

	// ダメージ発生からゲージ移動開始までの時間
	private static final int DAMAGE_DEFAULT_WAITTIME = 20;

	// ダメージを受けている最中の点滅時間
	private static final int DAMAGE_FLASHTIME = 10;

	// 危険状態のHPと点滅のインターバル
	private static final int DANGER_HP = 250;
	/**
	 * Paints in one red border cycle before flashTime resets.
	 */
	private static final int DANGER_FLASH_INTERVAL = 60;

	/**
	 * Damage segment colours; getDamageFlashColor picks index 1 only on flash frames.
	 */
	private static final int[] DAMAGE_COLORS = {
		0xff0000ff,
		0xffffffff,	// white
	};

	// パラメータ定数
	public static final int PARAM_HP_SET = 399;// int args[1]   int 現在のHP
	public static final int PARAM_HP = 400;// int args[1]   int 現在のHP(x10)
	public static final int PARAM_ONEGAUGEMAXHP = 401;// int args[1]   int 1本格のHP
	public static final int PARAM_COLORLEVEL1 = 402;// KWTColor color
	public static final int PARAM_COLORLEVEL2 = 403;// KWTColor color
	public static final int PARAM_COLORLEVEL3 = 404;// KWTColor color
	public static final int PARAM_COLORLEVEL4 = 405;// KWTColor color
	public static final int PARAM_DAMAGESPEED = 406;// int args[1]   ダメージゲージの移動スピード

	/**
	 * Builder descriptors appended after the superclass's in getParamDescList; each is paired with
	 * its PARAM id.
	 */
	protected static ParamDesc[] desc = {
		new ParamDesc("HP", PARAM_HP_SET, 4, true, true, new float[]{
				  0.500f,  1.000f,
				  0.000f,  5000.000f
			  }),
		new ParamDesc("HP", PARAM_HP, 4, true, true, new float[]{
				  0.500f,  1.000f,
				  0.000f,  5000.000f
			  }),
		new ParamDesc("MAX HP", PARAM_ONEGAUGEMAXHP, 4, true, true, new float[]{
				  0.500f,  1.000f,
				  0.000f,  5000.000f
			  }),
		new ParamDesc("COLOR LEVEL1", PARAM_COLORLEVEL1, 9, true, true),
		new ParamDesc("COLOR LEVEL2", PARAM_COLORLEVEL2, 9, true, true),
		new ParamDesc("COLOR LEVEL3", PARAM_COLORLEVEL3, 9, true, true),
		new ParamDesc("COLOR LEVEL4", PARAM_COLORLEVEL4, 9, true, true),
		new ParamDesc("DAMAGE SPEED", PARAM_DAMAGESPEED, 4, true, true, new float[]{
				  0.500f,  1.000f,
				  0.000f,  5000.000f
			  }),
	};

	// 積み増しができるのは3巡まで
	protected static final int MAX_STACK_GAUGE = 3;

	/**
	 * Indexed by layer: 0 fills the first gaugeMaxHP, and the last entry also paints HP above the
	 * three-layer cap.
	 */
	protected KWTColor[] gaugeColors = new KWTColor[]{
			new KWTColor(0xffcc00ff),
			new KWTColor(0x00ff00ff),
			new KWTColor(0x00ccffff),
			new KWTColor(0xffffffff),
		};

	protected ImageFigure background;
	protected DrawingFigure gaugeBorder;
	protected DrawingFigure lifeBar;
	protected DrawingFigure bgLifeBar;

	/**
	 * 通常時のゲージの枠線.
	 */
	protected StrokeSet defaultStrokeSet;

	/**
	 * DANGER時のゲージの枠線
	 */
	protected StrokeSet[] dangerStrokeSets = new StrokeSet[3];

	/**
	 * HP per layer; it divides in setHP, setMaxHP and both draw methods, so it must be nonzero.
	 */
	protected int gaugeMaxHP = 500;

	// ダメージゲージ進行速度
	protected int damageSpeed = DAMAGE_DEFAULT_SPEED;

	protected int hp = 0;
	/**
	 * HP lost but not yet drained from the bar; it can briefly go negative before processDamage
	 * resets it.
	 */
	protected int damage = 0;

	/**
	 * 積み増しゲージ数.
	 */
	protected int stackGaugeCount;

	/**
	 * DANGER時の点滅に使われる経過時間保持用int.
	 */
	protected int flashTime;

	/**
	 * Paints left before damage starts draining; it also times the damage flash.
	 */
	protected int damageWait;

	public HPGauge1() {
		background = new ImageFigure("bg_gaugebar");

		bgLifeBar = new DrawingFigure(new Rectangle());
		bgLifeBar.setFill(new Fill());

		lifeBar = new DrawingFigure(new Rectangle());
		lifeBar.setFill(new Fill());

		gaugeBorder = new DrawingFigure(new Rectangle());

		defaultStrokeSet = new StrokeSet(
				new Stroke(new KWTColor(0f, 0f, 0f, 1f), 1),
				null
			);

		// Danger borders 1, 2 and 3 px wide, in that order.
		for (int i = 0; i < dangerStrokeSets.length; i++) {
			dangerStrokeSets[i] = new StrokeSet(
					new Stroke(new KWTColor(1f, 0f, 0f, 1f), i + 1),
					null
				);
		}
	}

	/**
	 * 危険状態か否かを関してを行い、結果をBooleanで返す.
	 */
	protected boolean isDanger() {
		// [hp]が[DANGER_HP]未満の場合は危険状態
		if (hp < DANGER_HP && !isDead()) {
			// Low HP counts only while hp plus the pending damage is above zero: hp 0 with damage
			// 30 is still in danger.
			return true;
		}
		return false;
	}

	/**
	 * 死亡状態か否かを関してを行い、結果をBooleanで返す.
	 */
	public boolean isDead() {
		// [hp]+[damage]が0以下になっている場合は死亡状態
		if (hp + damage <= 0) {
			return true;
		}
		return false;
	}

	/**
	 * 描画処理
	 */
	public void paint(KWTGraphics g) {
		// ダメージの処理
		processDamage();
		// BGのゲージを描画
		drawBGGauge(g);
		// ライフゲージを描画
		drawHPGauge(g);
		// ゲージのストロークを描画
		drawGuageStroke(g);
		// ダメージの描画
		drawDamage(g);
	}

	/**
	 * ダメージの処理
	 * 待ち時間が過ぎたら蓄積ダメージをゲージ移動速度分ずつ減らす
	 */
	protected void processDamage() {
		// With damage 40, speed 5 and wait 20, the wait reaches 0 on the 20th paint, which also
		// drains the first 5, so damage is gone after paint 27. A remainder overshoots: 12 becomes
		// 7, 2, -3, and the next paint sets it to 0.
		if (damageWait > 0) {
			damageWait--;
		}

		// ダメージ蓄積がある場合
		if (damage > 0) {
			// ゲージの移動のために遅延設定している場合、次フレームに移行
			if (damageWait == 0) {
				damage -= damageSpeed;
			}

			// ゲージの積み上げをする場合
			// ライフがゲージ数*HPより大きくならないように補正
			final int max = MAX_STACK_GAUGE * gaugeMaxHP;
			// Caps hp plus damage at three layers: with gaugeMaxHP 500, hp 1400 and damage 300,
			// damage becomes 100.
			if (hp + damage > max) {
				damage = Math.max(0, max - hp);
			}
		}
		else {
			damage = 0;
		}
	}

	protected void drawBGGauge(KWTGraphics g) {
		// 背景を描画する
		background.setRect(0, 0, bnd.w, bnd.h);
		background.setSubBounds(bnd);
		background.paint(g);
	}

	protected void drawGuageStroke(KWTGraphics g) {
		// ストロークを描画する
		StrokeSet strokeSet = defaultStrokeSet;
		// type starts at 0 on every call: after the increment, flashTime 1 to 2 gives width 1, 3
		// to 5 width 2, 6 to 8 width 3, then 9 to 60 width 1 again, and 61 resets, so the pulse
		// repeats every 61 paints.
		if (isDanger()) {
			int type = 0;

			flashTime++;
			// flashstateの場合
			if (flashTime < 3) {
				type = 0;
			}
			else if (flashTime < 6) {
				type = 1;
			}
			else if (flashTime < 9) {
				type = 2;
			}
			else if (flashTime > DANGER_FLASH_INTERVAL) {
				flashTime = 0;
			}
			strokeSet = dangerStrokeSets[type];
		}

		// The border rectangle grows outward by the stroke width so the stroke lies outside the
		// bar.
		float borderWidth = strokeSet.i.getWidth();
		gaugeBorder.setRect(-borderWidth, -borderWidth, bnd.w + borderWidth * 2, bnd.h + borderWidth * 2);
		gaugeBorder.setStrokeSet(strokeSet);
		gaugeBorder.paint(g);
	}

	/**
	 * HPを描画する
	 */
	protected void drawHPGauge(KWTGraphics g) {
		// hpがなければ何も描画しない
		if (hp <= 0) return;

		// hpが最大の設定値を超えるようだったら
		if (hp > MAX_STACK_GAUGE * gaugeMaxHP) {
			// ゲージ全体を最上位の色で塗る
			lifeBar.getFill().getColor().set(gaugeColors[gaugeColors.length - 1]);
			// Above the cap, the whole bar is filled with the last colour and no partial layer is
			// drawn.
			lifeBar.setRect(0, 0, bnd.w, bnd.h);
			lifeBar.paint(g);
		}
		else {
			//現在もっているhpが1本以上だった時、一個下のゲージを全部塗る
			if (stackGaugeCount > 0) {
				bgLifeBar.getFill().getColor().set(gaugeColors[stackGaugeCount - 1]);
				bgLifeBar.setRect(0, 0, bnd.w, bnd.h);
				bgLifeBar.paint(g);
			}

			// 自分のHPゲージを描画　50の場合は50%なので50/100*アンカーサイズ幅分ゲージを表示する
			lifeBar.getFill().getColor().set(gaugeColors[stackGaugeCount]);
			// Width is bnd.w times the remainder in the top layer: with width 200, gaugeMaxHP 500
			// and hp 1200, layer 1 fills behind and layer 2 is 80 px wide. At an exact multiple
			// such as 1000 only the full layer below shows.
			lifeBar.setRect(0, 0, (bnd.w * (hp % gaugeMaxHP) / gaugeMaxHP), bnd.h);
			lifeBar.paint(g);
		}
	}

	/**
	 * ダメージバーによる描画
	 */
	protected void drawDamage(KWTGraphics g) {
		// HPがゲージ上限以内の場合はダメージ分のバーを描画
		if (hp <= MAX_STACK_GAUGE * gaugeMaxHP) {
			// The loop walks from hp to hp+damage across layer edges and keeps only the last
			// segment below the cap, so just the top piece is drawn. With gaugeMaxHP 500, hp 450
			// and damage 100, it first gives 450 to 500, then 0 to 50, and draws 0 to 50.
			g.setFill(getDamageFlashColor());
			// 開始値はhp
			int start = Math.max(0, hp);
			// 終了値はhp+damage
			int end = hp + damage;

			int barStart = start;
			int barEnd = end;

			while (start < end) {
				// [s] 本目の段を突っ切っている場合
				final int s = start / gaugeMaxHP;
				if (s >= MAX_STACK_GAUGE) break;

				barStart = start % gaugeMaxHP;
				barEnd = Math.min(end, (s + 1) * gaugeMaxHP) - s * gaugeMaxHP;

				start = (start / gaugeMaxHP + 1) * gaugeMaxHP;
			}
			g.fillRect(
					bnd.w * barStart / gaugeMaxHP,
					0,
					(bnd.w * (barEnd - barStart) / gaugeMaxHP),
					bnd.h,
					0
				);
		}
		// 上限を超えている場合はダメージ中にゲージ全体を点滅させる
		else if (damage > 0 || damageWait > 0) {
			// Above the cap, the full bar uses the last colour when damageWait is a multiple of 5,
			// including 0, and the one before it otherwise.
			g.setFill(gaugeColors[gaugeColors.length - (damageWait % 5 == 0 ? 1 : 2)].getInt());
			g.fillRect(0, 0, bnd.w, bnd.h, 0);
		}
	}

	private int getDamageFlashColor() {
		// Flashing happens only during the first 11 paints of the wait, which runs from 20 down to
		// 10, and below three layers; white shows when damageWait is a multiple of 4.
		if (stackGaugeCount < 3 && damageWait >= DAMAGE_FLASHTIME) {
			return DAMAGE_COLORS[damageWait % 4 == 0 && damageWait != 0 ? 1 : 0];
		}
		else {
			return DAMAGE_COLORS[0];
		}
	}

	/**
	 * 現在のHPを設定する
	 */
	public void setHP(int hp, boolean abs) {
		// ダメージを設定
		if (this.hp == 0 || ContainerAccessorForBuilder.isBuilderMode()) {
			// The first value after hp 0, and any value in builder mode, shows no damage.
			damage = 0;
		}
		else {
			// Drops accumulate: 800 then 700 adds 100. A rise subtracts, and a negative result is
			// cleared by the next processDamage.
			this.damage += this.hp - hp;
		}

		this.hp = hp;
		// Layer index: with gaugeMaxHP 500, hp 1200 gives 2.
		stackGaugeCount = this.hp / gaugeMaxHP;
		// X分の1秒はダメージ分ゲージの移動を遅延させる
		this.damageWait = DAMAGE_DEFAULT_WAITTIME;
		repaint();

		if (abs) {
			// abs replaces any accumulated damage with 1, leaving a token segment that drains once
			// the wait ends.
			damage = 1;
		}
	}

	public int getHP() {
		// Returns a tenth of the stored value, so a stored 1234 reads back as 123.
		return hp / 10;
	}

	/**
	 * １本辺りのゲージHPを設定する.
	 */
	public void setMaxHP(int hp) {
		// The layer index is recomputed so drawing matches the new layer size.
		gaugeMaxHP = hp;
		stackGaugeCount = this.hp / gaugeMaxHP;
	}

	public int getMaxHP() {
		return gaugeMaxHP;
	}

	/**
	 * 各種のライフカラーを設定する.
	 */
	public void setHPLevelColor(int level, KWTColor color) {
		// Levels outside 0 to 3 are ignored; the colour is copied into the existing object, so
		// references returned by getParam see the change.
		if (level >= 0 && level < gaugeColors.length) {
			gaugeColors[level].set(color);
		}
	}

	/**
	 * ダメージゲージの動く速さを設定する.
	 */
	public void setDamageSpeed(int speed) {
		damageSpeed = speed;
	}

	/**
	 * パラメータのリストを得るためのディスクリプタを得ます。
	 */
	public int getParamDescList(ParamDesc[] buf) {
		// Appends this class's descriptors after the superclass's count; buf must have room for
		// both.
		int c = super.getParamDescList(buf);
		for (int i = 0; i < desc.length; i++) {
			buf[c++] = desc[i];
		}
		return c;
	}

	/**
	 * パラメータを設定します。
	 */
	public void setParam(int id, Object o) {
		// Integer parameters arrive as int arrays holding the value at index 0; colour parameters
		// arrive as KWTColor.
		switch (id) {
		case PARAM_HP_SET:
			{
				final int val = ((int[])o)[0];
				setHP(val, true);
			}
			break;
		case PARAM_HP:
			{
				final int val = ((int[])o)[0];
				setHP(val, false);
			}
			break;
		case PARAM_ONEGAUGEMAXHP:
			{
				final int val = ((int[])o)[0];
				setMaxHP(val);
			}
			break;
		case PARAM_COLORLEVEL1:
			setHPLevelColor(0, (KWTColor)o);
			break;
		case PARAM_COLORLEVEL2:
			setHPLevelColor(1, (KWTColor)o);
			break;
		case PARAM_COLORLEVEL3:
			setHPLevelColor(2, (KWTColor)o);
			break;
		case PARAM_COLORLEVEL4:
			setHPLevelColor(3, (KWTColor)o);
			break;
		case PARAM_DAMAGESPEED:
			setDamageSpeed(((int[])o)[0]);
			break;
		default:
			super.setParam(id, o);
			break;
		}
	}

	/**
	 * パラメータを取得します。
	 */
	public Object getParam(int id) {
		switch (id) {
		case PARAM_HP_SET:
		case PARAM_HP:
			return new int[]{getHP()};
		case PARAM_ONEGAUGEMAXHP:
			return new int[]{getMaxHP()};
		case PARAM_COLORLEVEL1:
			return gaugeColors[0];
		case PARAM_COLORLEVEL2:
			return gaugeColors[1];
		case PARAM_COLORLEVEL3:
			return gaugeColors[2];
		case PARAM_COLORLEVEL4:
			return gaugeColors[3];
		case PARAM_DAMAGESPEED:
			return new int[]{damageSpeed};
		default:
			return super.getParam(id);
		}
	}
}
