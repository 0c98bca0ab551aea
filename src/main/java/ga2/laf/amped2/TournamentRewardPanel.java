/*
 * Builds a reward dialog body by stacking a title label, a score or quest progress panel and a
 * close button. The running py offset places each piece, and the panel height follows from it.
 * Every setup variant ends with start, which runs the progress animation and its looping sound on
 * a background thread. That thread records itself in playthread under the panel's lock. While it
 * is set, processClose only interrupts the animation, and a later close ends the enclosing
 * AmpedDialog.
 */
package ga2.laf.amped2;

import ga2.stage.TournamentReward;

import raldelin.app.Sound;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.SoundManager;

public class TournamentRewardPanel extends Container {
    ScoreProgressPanel2 score;
    /**
     * The y offset of the next piece; every add step moves it down.
     */
    float py = 4;
    AmpedButton2 close;
    Thread playthread;

    /**
     * Shows only the close button; the reward argument is not read.
     */
    public void setup(TournamentReward r) {
        close = new AmpedButton2();
        close.setIcon("$kwtamped2/btn_close.agi");
        close.setShadow(false);
        close.setRect(260, py + 6, 128, 42);
        close.addActionListener(this);
        insert(close, 0);
        setRect(0, 0, 420, py + 50);
        start();
    }

    public void setup(long oldscore, int getscore, int bonus) {
        // Example: py goes from 4 to 8, the label moves it to 36, and a score panel of height h
        // moves it to 40 + h. The close button then sits at 46 + h, and the panel height is 90 +
        // h.
        py += 4;
        addLabel("$scoreget.title");
        addScore(oldscore, getscore, bonus);
        py += 0;
        close = new AmpedButton2();
        close.setIcon("$kwtamped2/btn_close.agi");
        close.setShadow(false);
        close.setRect(144, py + 6, 144, 40);
        close.addActionListener(this);
        insert(close, 0);
        setRect(0, 0, 420, py + 50);
        start();
    }

    public void setupQuestProgress(int from, int get, int max) {
        py += 4;
        addLabel("$questprogress.title");
        addQuestProgress(from, get, max);
        py += 0;
        close = new AmpedButton2();
        close.setIcon("$kwtamped2/btn_close.agi");
        close.setShadow(false);
        close.setRect(144, py + 6, 144, 40);
        close.addActionListener(this);
        insert(close, 0);
        setRect(0, 0, 420, py + 50);
        start();
    }

    /**
     * Same layout as setup, but with no close button.
     */
    public void setupDuelRanking(long oldscore, int getscore, int bonus) {
        py += 4;
        addLabel("$scoreget.title");
        addScore(oldscore, getscore, bonus);
        py += 0;
        setRect(0, 0, 420, py + 50);
        start();
    }
    
    /**
     * Waits 400 ms, starts the score animation and sound 1033, then polls every 100 ms. The sound
     * restarts whenever it stops, until the panel stops animating.
     */
    void start() {
        new Thread() {
            public void run() {
                Sound snd = null;
                synchronized(TournamentRewardPanel.this) {
                	playthread = this;
                }
                try {
                    Thread.sleep(400);
                    if(score != null) {
                        score.startAnime();
                        snd = SoundManager.getSound(1033);
                    }
                    Thread.sleep(200);
                    if(snd == null) snd = SoundManager.getSound(1033);
                    for(;;) {
                        boolean f = true;
                        if(score != null && score.isAnimating())
                            f = false;
                        if(f) break;
                        Thread.sleep(100);
                        if(snd != null && !snd.playing())
                            snd.play(false);
                    }
                } catch(Exception e) {
                    if(snd != null) {
                    	snd.stop();
                    	snd = null;
                    }
                    if(score != null) {
                    	score.interrupted();
                    }
                }
                // Clearing the reference lets the next close end the dialog.
                synchronized(TournamentRewardPanel.this) {
                	playthread = null;
                }
                if(snd != null)
                	snd.stop();
            }
        }.start();
    }

    void addLabel(String s) {
        ImageFigure bg = new ImageFigure();
        bg.setBlend(1);
        bg.setColor(new KWTColor(0xffffffff));
        bg.setImageName("bg_title");
        bg.setRect(20, py - 6, 228, 38);
        addFigure(bg);

        TextFigure l = new TextFigure(s);
        l.setTextStyle(new TextStyle("title", new GLFontLayout(1, 1, 0, -5, 0), null), KWTManager.getLibrary());
        l.setAlignment(6);
        l.setRect(50, py, 40, 28);
        addFigure(l);
        py += 28;
    }

    /**
     * Each add method replaces score, so only the last progress panel added is animated by start.
     */
    void addScore(long oldscore, int getscore, int bonus) {
        ScoreProgressPanel2 panel = new ScoreProgressPanel2();
        panel.set(oldscore, getscore, bonus);
        Vector2D size = panel.getPreferredSize(new Vector2D());
        panel.setRect(24, py + 4, 360, size.y);
        add(panel);
        py += size.y + 4;
        score = panel;
    }
    
    void addQuestProgress(int from, int get, int max) {
        ScoreProgressPanel2 panel = new ScoreProgressPanel2();
        panel.setQuest(from, get, max);
        Vector2D size = panel.getPreferredSize(new Vector2D());
        panel.setRect(24, py + 4, 360, size.y);
        add(panel);
        py += size.y + 4;
        score = panel;
    }
    
    void addDuelReward(int from, int get, int c) {
        ScoreProgressPanel2 panel = new ScoreProgressPanel2();
        panel.setDuel(from, get, c);
        Vector2D size = panel.getPreferredSize(new Vector2D());
        panel.setRect(24, py + 4, 360, size.y);
        add(panel);
        py += size.y + 4;
        score = panel;
    }

    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if(src == close) {
            processClose();
        }
    }

	public void keyEvent(KeyEvent e) {
		// enter key pressed
		if(e.getID() == 401) {
			switch(e.getKeyCode()) {
			case 10: processClose(); break;
			}
		}
	}

	private void processClose() {
		// while the animation is still playing, the first close only stops it
		synchronized(this) {
    		if(playthread != null) {
    			playthread.interrupt();
    			return;
    		}
    	}
		// Ending the dialog only applies when this panel sits directly inside an AmpedDialog.
		Component parent = getParent();
		if(parent instanceof AmpedDialog) {
			AmpedDialog dlg = (AmpedDialog) parent;
			dlg.end();
		}
	}
}
