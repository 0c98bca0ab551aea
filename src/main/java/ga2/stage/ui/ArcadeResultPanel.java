/*
 * Builds the arcade result window. The constructor binds named figures from the layout into fields
 * and arrays. setup fills them from an ArcadeRecord while adding to one running score: combo
 * bonuses, stage scores, a clear-time bonus, a defeat-rate bonus and a miss bonus, then shows the
 * total. setup resets score first, so it can be called again on the same panel. Clicking close
 * plays a sound, blinks the button, sets isEnd and ends the window.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.stage.ArcadeScene;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

public class ArcadeResultPanel extends Window implements ActionListener
{
	/**
	 * Combo bonus per tier, largest first; setCombo pairs entry i with glide hit count index 6 -
	 * i.
	 */
	private static final int[] glidebonus = {1000, 500, 300, 100, 50, 10};
	// {max bonus, full-bonus time (sec), decay span (sec)}
	private static final int[][] timebonus = {	{ 5000,  5* 60,10* 60},
												{10000,  7* 60,15* 60},
												{15000, 10* 60,20* 60},
					};

	/**
	 * Loaded when the instance is created, before the constructor body uses it for the struct and
	 * bounds.
	 */
	KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/arcade_result.kwt");
	
	ArcadeScene.ArcadeRecord record;

	/**
	 * Set to true only by close(), just before the window ends.
	 */
	public boolean isEnd;

	
	// result componets
	int score;
	Container close;
	
	/**
	 * Two multi-frame indicators whose frame is picked in setBonus: defeat rate, then misses or
	 * continues.
	 */
	Container[] c_result;

	TextFigure[] cmbnum;
	TextFigure[] cmbbonus;
	TextFigure cmbtotalbonus;
	TextFigure[] stagescore;
	TextFigure[] stagetime;
	TextFigure stagetotalscore;
	TextFigure stagetotaltime;
	TextFigure stagetimebonus;
	TextFigure[] destrate;
	TextFigure[] bonus;
	TextFigure totalscore;
	
	
	public ArcadeResultPanel(){
		setStruct(srt);
		bnd.set(srt.bnd);
		
		close = (Container) findNamedComponent("close", this);
		close.addActionListener(this);
		
		cmbtotalbonus  = (TextFigure) findNamedFigure("cmbtotalbonus", this);
		stagetotalscore   = (TextFigure) findNamedFigure("stagetotalscore", this);
		stagetotaltime   = (TextFigure) findNamedFigure("stagetotaltime", this);
		stagetimebonus = (TextFigure) findNamedFigure("stagetimebonus", this);
		totalscore  = (TextFigure) findNamedFigure("totalscore", this);
		
		// These sizes must match the numbered names in the layout, for example cmbnum0 to cmbnum5
		// and stagescore0 to stagescore4.
		c_result = new Container[2];
		cmbnum   = new TextFigure[6];
		cmbbonus = new TextFigure[6];
		stagescore = new TextFigure[5];
		stagetime  = new TextFigure[5];
		destrate = new TextFigure[2];
		bonus    = new TextFigure[2];
		
		
		for(int i = 0; i < c_result.length; i++){
			c_result[i] = (Container) findNamedComponent("c_result" + i, this);
		}
		for(int i = 0; i < cmbnum.length; i++){
			cmbnum[i]	  = (TextFigure) findNamedFigure("cmbnum" + i, this);
		}
		for(int i = 0; i < cmbbonus.length; i++){
			cmbbonus[i]	  = (TextFigure) findNamedFigure("cmbbonus" + i, this);
		}
		for(int i = 0; i < stagescore.length; i++){
			stagescore[i]	  = (TextFigure) findNamedFigure("stagescore" + i, this);
		}
		for(int i = 0; i < stagetime.length; i++){
			stagetime[i]	  = (TextFigure) findNamedFigure("stagetime" + i, this);
		}
		for(int i = 0; i < destrate.length; i++){
			destrate[i]	  = (TextFigure) findNamedFigure("destrate" + i, this);
		}
		for(int i = 0; i < bonus.length; i++){
			bonus[i]	  = (TextFigure) findNamedFigure("bonus" + i, this);
		
		}
	
		
		
	}
	
	public void setup(ArcadeScene.ArcadeRecord _record){

		record = _record;
		score = 0;
		
		setCombo(record.glideHits, glidebonus);
		// record.mode indexes timebonus, so it must be 0, 1 or 2.
		boolean clear = setStage(record.stageScore, record.stageClearTime, timebonus[record.mode]);
		int drate = 0;
		if(clear){
			// The defeat rate is the truncated integer mean, e.g. {100, 95} gives 97. If any stage
			// was not cleared it stays 0, which earns no destroy bonus.
			for(int i = 0; i < record.defeatRate.length; i++){
				drate += record.defeatRate[i];
			}
			drate /= record.defeatRate.length;
		}
		// A negative miss argument encodes the continue count; otherwise the miss count is passed.
		// The 3000 miss bonus is offered only when every stage was cleared.
		setBonus(drate, 3000, record.continueCount > 0 ? -record.continueCount: record.missCount, clear ? 3000: 0);
		totalscore.setText(score + "");
		
	}
	
	
	
	private void setCombo(int[] _num, int[] _bonus){
		for(int i = 0; i < cmbnum.length; i++){
			// Reversed indexing: cmbnum[0] shows _num[6] and cmbnum[5] shows _num[1], so _num
			// needs at least seven entries and index 0 is never read.
			cmbnum[i].setText(_num[cmbnum.length-i] + "");
		}
		int total = 0;
		for(int i = 0; i < cmbbonus.length; i++){
			cmbbonus[i].setText(_bonus[i] + "");
			total += _bonus[i] * _num[cmbbonus.length-i];
		}
		cmbtotalbonus.setText(total + "");
		score += total;
	}
	
	private boolean setStage(int[] _score, int[] _time, int[] _timebonus){
		int s = 0;
		// Bounded by stagetime.length, which equals stagescore.length (5). Missing stages show
		// blank, and entries past the fifth are ignored.
		for(int i = 0; i < stagetime.length; i++){
			if(i < _score.length){
				stagescore[i].setText(_score[i] + "");
				s += _score[i];
			}
			else{
				stagescore[i].setText("");
			}
		}
		stagetotalscore.setText(s + "");
		score += s;
		
		int clearTime = 0;
		boolean clear = true;
		for(int i = 0; i < stagetime.length; i++){
			if(i < _time.length){
				// Milliseconds are shown as minutes'seconds"millis without padding, e.g. 125340
				// becomes 2'5"340.
				stagetime[i].setText(_time[i] / 1000 / 60 + "'" + (_time[i] / 1000 % 60) + "\"" + (_time[i] % 1000));
				clearTime += _time[i];
				// A zero time marks a stage as not cleared, which removes the time, defeat and
				// miss bonuses.
				if(_time[i] == 0){
					clear = false;
				}
			}
			else{
				stagetime[i].setText("");
			}
		}
		stagetotaltime.setText(clearTime / 1000 / 60 + "'" + (clearTime / 1000 % 60) + "\"" + (clearTime % 1000));
		
		clearTime /= 1000;
		if(clear && clearTime < (_timebonus[1] + _timebonus[2])){
			
			// Full bonus up to the full-bonus time, then quadratic decay to zero at full time plus
			// decay span. Example, mode 0 at 450 s: rate = 150/600 = 0.25, 1 - 0.25 = 0.75, 5000 *
			// 0.5625 = 2812.
			float rate = Math.max(0, clearTime - _timebonus[1]) / (float)_timebonus[2];
			rate = 1f - rate;
			s = (int) (_timebonus[0] * (rate * rate));
			System.out.println("clearTime:" + clearTime + ", rate:" + rate + ", rate^2:" + (rate*rate) + ", bonus:" + s);
			stagetimebonus.setText(s + "");
			score += s;
		}
		else{
			stagetimebonus.setText("No Bonus");
		}
		return clear;
	}

	private void setBonus(int _destrate, int _destbonus, int _missnum, int _missbonus){
		// Frame 0 only for a perfect 100%; frame 2 of the second indicator means continues were
		// used.
		c_result[0].skipFrameTo(_destrate == 100 ? 0 : 1);
		c_result[1].skipFrameTo(_missnum == 0 ? 0: _missnum < 0 ? 2: 1);
		destrate[0].setText(_destrate + " %");
		// 100% keeps the full amount; 80 to 99 halves it and scales it linearly. For example, 90
		// gives 1500 * 0.5 = 750 and 80 gives 0.
		if(_destrate >= 80){
			if(_destrate < 100){
				_destbonus /= 2;
				_destbonus = (int) (_destbonus * (1f - ((100 - _destrate) / 20f)));
			}
				
			destrate[1].setText(_destbonus + "");
			score += _destbonus;
		}
		else{
			destrate[1].setText("No Bonus");
		}
		// Shows the miss or continue count as a positive number.
		bonus[0].setText(Math.abs(_missnum) + "");
		if(_missnum >= 0){
			if(_missnum > 0){
				_missbonus /= 2;
				System.out.println("_missbonus/2:" + _missbonus);
				// Integer math after halving: 1 miss gives 1500, 2 give 1000, 3 give 500, 4 give
				// 0. When not cleared the bonus is 0, so 0 is shown and added.
				_missbonus = _missbonus * (4 - _missnum) / 3;
				System.out.println("final _missbonus:" + _missbonus);
			}
			bonus[1].setText(_missbonus + "");
			score += _missbonus;
		}
		else{
			bonus[1].setText("No Bonus");
		}
	}
	
	
	// close キーがクリックされた
	// ウィンドウを閉じる
	@Override
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if(src == close){
			playSound(1005);
			// Blinks the button before the window is closed.
			close.performMethodAndWait("blink");
			close();
		}
		
	}

	/**
	 * isEnd is set before end() is called.
	 */
	private void close(){
		isEnd = true;
		end();
	}

	
}
