/*
 * Shows another player's duel profile in a dialog and lets the local user either challenge that
 * player or book to watch their next match. The constructor binds named parts of a layout struct;
 * setUserInfo must run before any button is used, because it stores the UserInfo that challenge,
 * booking and the records button read. It fills the panel from server records and duel data, then
 * requests opponent names asynchronously so DuelLogInfoHandler can fill the history rows. Booking
 * runs on a BookingThread that polls once a second and shares the volatile viewerbooking and
 * bookingThread fields with the event handlers. Preview zoom is a single currentScale in 0..1 that
 * drives both preview geometry and camera scale.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.RankData;
import ga2.data.UserDuelData;
import ga2.data.UserInfo;
import ga2.data.UserRecords;
import ga2.data.net.DuelInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.StagePlayerData;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.net.Terminal;
import raldelin.util.RaldelinUtil;

public class DuelRequestPanel extends Container {
    private CharaProfilePreviewPanel preview;

    // Polls the entry until its game room opens, then joins it as a viewer
    class BookingThread extends Thread {
        /**
         * Re-fetches the entry each second; once it reports a game room, enters it as a viewer and
         * closes the dialog, otherwise keeps waiting while booking stays on.
         */
        public void run() {
            GetAmped2 amped = GetAmped2.getAmped2();
            try {
                while (true) {
                    Thread.sleep(1000);
                    // A newer booking thread has taken over, so this one ends quietly.
                    if (bookingThread != this) break;
                    DuelInfo di = (DuelInfo)amped.command("duel_getentry", new Integer(info.entryid));
                    System.out.println("duel viewer booking... " + (di == null ? "null" : di.gri));
                    // Any of booking switched off, a null entry or the panel no longer attached to
                    // a manager ends the wait and restores the request button and the saved
                    // condition.
                    if (viewerbooking && di != null && getKWTManager() != null) {
                        if (di.gri != null) {
                            setEnabled(false);
                            // Sets the local entry's condition to 8 before entering, the same step
                            // as the immediate-entry path in actionPerformed.
                            amped.command("duel_setcondition", new int[]{ amped.getUserInfo().entryid, 8 });
                            amped.enterGameRoomAsViewer(di.gri);
                            DuelBattlePanel.rematchcheck_eid = info.entryid;
                            close();
                            break;
                        }
                    } else {
                        request.setEnabled(challengeable);
                        viewwait.setVisible(false);
                        amped.command("duel_setcondition", new int[]{ amped.getUserInfo().entryid, precondition });
                        break;
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // Only the current booking thread resets shared state, so a replaced thread
                // failing late cannot undo a newer booking.
                if (bookingThread == this) {
                    viewerbooking = false;
                    request.setEnabled(challengeable);
                    viewwait.setVisible(false);
                    amped.onewayCommand(null, "duel_setcondition",
                        new int[]{ amped.getUserInfo().entryid, precondition });
                }
            }
        }
    }

    KWTStruct srt;
	/**
	 * The struct must be applied before any findNamedComponent lookups, since every field below is
	 * resolved by name inside it.
	 */
	public DuelRequestPanel(boolean canChallenge, boolean canView) {
	    srt = LookAndFeel.getLAF().getKWTStruct(
	    	"kwtdocs/dlg/duelrequest2.kwt"
	    );
	    setStruct(srt);
	    bnd.set(srt.bnd);
	    challengeable = canChallenge;
        viewable = canView;
	    cancel = (Container)findNamedComponent("cancel", this);
	    cancel.addActionListener(this);
	    request = (Container)findNamedComponent("request", this);
	    request.addActionListener(this);
	    request.setEnabled(challengeable);
	
	    preview = new CharaProfilePreviewPanel();
	    preview.setContainer(this);
	    name = (TextFigure)findNamedFigure("name", this);
	    // The rank-equip setting picks which of two rank blocks is visible and which figures are
	    // bound; scrank is bound only in the new layout, and setUserInfo touches it only under the
	    // same setting.
	    if (GameSetting.getSetting().enabledRankEquip()) {
            findNamedComponent("newrank", this).setVisible(true);
            findNamedComponent("oldrank", this).setVisible(false);
    	    score = (TextFigure)findNamedFigure("score", this);
            rank = (ImageFigure)findNamedFigure("rank", this);
            scrank = (ImageFigure)findNamedFigure("scrank", this);
            rankname = (TextFigure)findNamedFigure("rankname", this);
        } else {
            findNamedComponent("newrank", this).setVisible(false);
            findNamedComponent("oldrank", this).setVisible(true);
    	    score = (TextFigure)findNamedFigure("o_score", this);
            rank = (ImageFigure)findNamedFigure("o_rank", this);
            rankname = (TextFigure)findNamedFigure("o_rankname", this);
        }
	    rec = (Container)findNamedComponent("rec", this);
	    rec.addActionListener(this);
	    equipment = (Container)findNamedComponent("equipment", this);
	    equipment.addActionListener(this);
	    GameSetting set = GameSetting.getSetting();
	    // Help texts for the two buttons are set only when the language is "cn".
	    if (set.isLanguage("cn")) {
		    rec.setHelpValue(set.getLocalText("$profile.help.rec"));
		    equipment.setHelpValue(set.getLocalText("$profile.help.equipment"));
	    }
	    parts = new PlayerPartsPanel();
	    parts.setContainer((Container)findNamedComponent("parts", this));
	    
	    roupe = (Container)findNamedComponent("roupe", this);
	    roupe.addActionListener(this);
	    roupe.addMouseListener(this);
	    
	    // Six info figures named i0..i5 are bound; setUserInfo writes only the first five.
	    pinfo = new TextFigure[6];
	    for (int i=0; i<pinfo.length; i++)
	    	pinfo[i] = (TextFigure)findNamedFigure("i"+i, this);
	    // Ten history rows h0..h9 start hidden and are shown only when the log-name reply fills
	    // them.
	    history = new Container[10];
	    for (int i=0; i<history.length; i++) {
	    	history[i] = (Container)findNamedComponent("h"+i, this);
	    	history[i].setVisible(false);
	    }
	    
	    viewer = (Container)findNamedComponent("viewer", this);
	    viewer.addActionListener(this);
	    // The watch button is both shown and enabled only when the panel was built with canView.
	    viewer.setVisible(viewable);
	    viewer.setEnabled(viewable);
	    
	    viewwait = (Container)findNamedComponent("viewwait", this);
	    viewwait.setVisible(false);
	    
	    gtype = (ImageFigure)findNamedFigure("gtype", this);
	}
	private UserInfo info;
	private TextFigure name;
	private TextFigure score;
	private TextFigure[] pinfo;
	private ImageFigure rank;
	private ImageFigure scrank;
	private TextFigure rankname;
	private Container[] history;
	private Container rec;
	private Container equipment;
	private Container roupe;
	private PlayerPartsPanel parts;
	private Container cancel;
	private Container request;
	private Container viewer;
	private Container viewwait;
	/**
	 * Volatile because BookingThread reads both fields; comparing bookingThread with itself is how
	 * a thread learns it has been replaced.
	 */
	private volatile boolean viewerbooking;
	private volatile BookingThread bookingThread;
	
	private boolean showEquipment = false;
	/**
	 * Camera scale endpoints interpolated by currentScale: 0 gives 1.0, 1 gives 1.18, 0.5 gives
	 * 1.09.
	 */
	private final float[] camerascale = {1f, 1.18f};
	Vector2D oldMousePos = new Vector2D();
	
	/**
	 * Condition passed to setUserInfo; written back to the server when booking ends or a challenge
	 * is not accepted.
	 */
	int precondition;
	boolean challengeable;
	boolean viewable;
	
    ImageFigure gtype;
	
	public void setUserInfo(
	    UserInfo ui, UserDuelData udd, int cond, int guardmode
	) {
		GetAmped2 amped = GetAmped2.getAmped2();
		info = ui;
		precondition = cond;
		
		UserRecords.Record rec = null;
        UserRecords urec = null;
        try {
            urec = (UserRecords)amped.command("get_userrec", new Integer(info.useridhash));
        } catch (Exception e) { e.printStackTrace(); }
        // Uses entry 5 of the game records; if the fetch fails or records are absent, wins and
        // losses both show 0.
        if (urec != null && urec.gamerec != null)
            rec = (UserRecords.Record)urec.gamerec.get(5);
		
		// Wins are half of winpt using integer division, losses are exp minus that: winpt 31 and
		// exp 20 give w 15 and l 5.
		int w = rec == null? 0 : rec.winpt/2, l = rec == null? 0: rec.exp - rec.winpt/2;
		
		name.setText(ui.name);
		score.setText(RaldelinUtil.getScoreString(ui.score));
		preview.setUserInfo(ui);
		RankData.Rank r = ui.getRank();
        if (GameSetting.getSetting().enabledRankEquip()) {
            rank.setTexture(r.getIconTex());
            scrank.setTexture(ui.getRank(true).getSmallIconTex());
        } else {
            rank.setTexture(r.getSmallIconTex());
        }
		rankname.setText(r.getName());
		rankname.reduceStrWidth();

	    GameSetting set = GameSetting.getSetting();
		// With no duel data, rating and win streak show 0 and the class shown is duel class 0.
		pinfo[0].setText((udd == null ? 0 : udd.rating)+"");
		pinfo[1].setText(set.rank.getDuelClass(udd == null ? 0 : udd.cls).name);
		pinfo[2].setText((udd == null ? 0 : udd.winstreak)+"");
		pinfo[3].setText("" + w);
		pinfo[4].setText("" + l);
		((Container)findNamedComponent("bettitle", this)).setVisible(false);
		
		parts.updateData(ui, null);

		// Sends the opponent ids from the duel log in one one-way request; names come back later
		// on DuelLogInfoHandler.
		if (udd != null && udd.log != null) {
			int[] logids = new int[udd.log.length];
			for (int i=0; i<udd.log.length; i++)
				logids[i] = udd.log[i].userid;
			amped.onewayCommand(
				new DuelLogInfoHandler(udd), "duel_getlognames", logids
			);
		}
		
		for (int i=0; i<history.length; i++)
			history[i].addMouseListener(this);
		
		setGuard(guardmode);
	}
	
	/**
	 * Guard mode -1 clears the icon, 0 selects the "a" image and any other value the "m" image;
	 * skipped when the layout has no gtype figure.
	 */
	void setGuard(int guardmode) {
		if (gtype == null) return;
		gtype.setImageName(guardmode != -1 ? 
			"$kwtamped2/guard_s" + (guardmode==0 ? "a" : "m") + ".agi" : null
		);
	}
	
	/**
	 * Expects a reply of Object[] holding String[] names and int[] ids, paired by index.
	 */
	private class DuelLogInfoHandler implements Terminal.OnewayHandler {
		final UserDuelData duel;
		private DuelLogInfoHandler(UserDuelData d) {
			duel = d;
		}
		
		public void handleOnewayReturn(int cmd, Object o) {
			if (o == null || !(o instanceof Object[])) return;
			
			Object[] oa = (Object[])o;
			if (o == null || !(oa[0] instanceof String[] && oa[1] instanceof int[]))
				return;
			
			String[] names = (String[])oa[0];
			int[] ids = (int[])oa[1];
			
			GameSetting set = GameSetting.getSetting();
			
			synchronized (KWTManager.PAINT_LOCK) {
				// Rows already visible are left as they are; rows past the end of the log are
				// hidden.
				for (int i=0; i<history.length; i++) {
					if (history[i].isVisible())
						continue;
					if (duel == null || duel.log == null || i >= duel.log.length) {
						history[i].setVisible(false);
						continue;
					}
					boolean match = false;
					int j;
					// Linear search for the row's opponent id; j then indexes the matching name.
					for (j=0; j<ids.length; j++) {
						if (ids[j] == duel.log[i].userid) {
							match = true;
							break;
						}
					}
					if (names != null && match && names[j] != null) {
						((TextFigure)findNamedFigure("c"+i, DuelRequestPanel.this))
							.setText(set.rank.getDuelClass(duel.log[i].cls).name);
						TextFigure n = (TextFigure)findNamedFigure("n"+i, DuelRequestPanel.this);
						n.setText(names[j]);
						n.reduceStrWidth();
						// Result mapping for the r row: win 0 shows frame 1, win 1 shows frame 0,
						// anything else frame 2.
						int frame = duel.log[i].win == 0 ? 1 : duel.log[i].win == 1 ? 0 : 2;
						((Container)findNamedComponent("r"+i, DuelRequestPanel.this))
							.skipFrameTo(frame);
						// Official matches also move the whole row to frame 1.
						if (duel.log[i].official) {
							history[i].skipFrameTo(1f);
						}
						history[i].setVisible(true);
					} else {
						history[i].setVisible(false);
					}
				}
			}
		}
	}
	
	public int getDuelName(UserDuelData d) {
		if (d == null) return 0;
		float betgames = d.betgames;
		float betwin = d.betwin;
		float challenge = d.challengenum;
		float wincash = d.wincash;
		
		// Fewer than 10 bet games gives 0. Division is in float, and the win ratio is betwin over
		// betgames. For example, 20 games and wincash 2500 give
		// 125, which returns 1.
		if (betgames < 10)
			return 0;
		if (wincash / betgames > 100)
			return 1;
		if (wincash / betgames < -100)
			return 2;
		// When challenges exceed half the bet games, the win-ratio cut-offs are 0.6 and 0.2,
		// otherwise 0.8 and 0.4: 20 games with 13 wins (0.65) give 3 with 12 challenges but 8 with
		// 8 challenges.
		if (betgames / 2 < challenge) {
			if (betwin / betgames > 0.6)
				return 3;
			if (betwin / betgames < 0.2)
				return 4;
			return 5;
		}
		if (betwin / betgames > 0.8)
			return 6;
		if (betwin / betgames < 0.4)
			return 7;
		return 8;
	}
	
	/**
	 * Clearing viewerbooking makes a running booking thread restore the saved condition on its
	 * next poll; the parent must be an AmpedDialog.
	 */
	void close() {
		viewerbooking = false;
		((AmpedDialog)getParent()).end();
	}
	
	/**
	 * Runs on the caller's thread and blocks with sleeps. A challenge is sent only if the entry is
	 * in condition 5; a result of 0 is re-polled via duel_getrematch once a second for at most 13
	 * more tries, and only 1 counts as accepted.
	 */
	public void challenge() {
	    if (!challengeable) return;
		DuelInfo clicked = null;
		GetAmped2 amped = GetAmped2.getAmped2();
		try {
			clicked = (DuelInfo)amped.command("duel_getentry", new Integer(info.entryid));
		} catch (Exception ex) { ex.printStackTrace(); }
		
		if (clicked != null && clicked.getCondition() == 5) {
			int challenge = -1;
			try {
				challenge = ((Integer)amped.command("duel_challengereq", new Object[]{
					new Integer(info.entryid)
				})).intValue();
				if (challenge == 0) {
					int counter = 0;
					while (counter<=12 && challenge == 0) {
						try {
							Thread.sleep(1000);
						} catch (Exception e) {}
						challenge = ((Integer)amped.command(
							"duel_getrematch", new Integer(amped.getUserInfo().entryid)
						)).intValue();
						counter++;
					}
				}
			} catch (Exception e) {}
			// An exception leaves challenge at its last value, so any failure also shows the
			// 3-second reject popup and restores the saved condition.
			if (challenge != 1) {
                AmpedPopupWindow.confiemPopupCountdown("$duel.request.reject", 3, getKWTManager(), true);
				amped.onewayCommand(null, "duel_setcondition",
					new int[]{ amped.getUserInfo().entryid, precondition });
			}
			close();
			return;
		}
		// Entry missing or not in condition 5: the dialog stays open and the buttons disabled by
		// actionPerformed are re-enabled.
		AmpedPopupWindow.smallInfoPopup("$duel.rematch.fail", this, 1);
		request.setEnabled(true);
		cancel.setEnabled(true);
		viewer.setEnabled(viewable);
	}
	
	public void actionPerformed(ActionEvent e) {
		Object src = e.getSource();
		if (src == cancel) {
			close();
		} else if (src == request) {
		    // Buttons are disabled before the blocking challenge so a second click cannot send
		    // another request.
		    request.setEnabled(false);
            cancel.setEnabled(false);
            viewer.setEnabled(false);
			challenge();
		} else if (src == rec) {
			GetAmped2 amped = GetAmped2.getAmped2();
			try {
				// Viewing one's own profile uses local user data instead of a server request.
				if (info.useridhash == amped.getUserInfo().useridhash) {
					UserRecordsDialog.show(amped.getUserData(), getKWTManager());
				} else {
					UserRecords rec = (UserRecords)amped.command("get_userrec",
						new Integer(info.useridhash));
					UserRecordsDialog.show(rec, getKWTManager());
				}
				e.consume();
			} catch (Exception ex) { ex.printStackTrace(); }
		} else if (src == equipment) {
			// Toggle ignored while a parts animation runs, so showEquipment stays in step with
			// what is displayed.
			if (!parts.isMethodRunning()) {
				parts.updateItems();
				showEquipment = !showEquipment;
				if (showEquipment)
					parts.performMethod("showEquipment");
				else
					parts.performMethod("hideEquipment");
			}
			e.consume();
		} else if (src == roupe) {
			e.consume();
		} else if (src == viewer) {
			// The button toggles booking; if the entry already reports a room, the viewer enters
			// at once without starting a thread.
			viewerbooking = !viewerbooking;
			if (viewerbooking) {
				GetAmped2 amped = GetAmped2.getAmped2();
				try {
					DuelInfo di = (DuelInfo)amped.command("duel_getentry", new Integer(info.entryid));
					if (di.gri != null) {
						setEnabled(false);
						amped.command("duel_setcondition", new int[]{ amped.getUserInfo().entryid, 8 });
						amped.enterGameRoomAsViewer(di.gri);
						DuelBattlePanel.rematchcheck_eid = info.entryid;
						close();
						return;
					}
				} catch (Exception ex) {
					viewerbooking = false;
					ex.printStackTrace(); return;
				}
				request.setEnabled(false);
				viewwait.setVisible(true);
				try {
					// Condition 7 marks the local entry as waiting to watch; if setting it fails,
					// booking is abandoned and the UI restored.
					amped.command("duel_setcondition", new int[]{ amped.getUserInfo().entryid, 7 });
				} catch (Exception ex) {
		            ex.printStackTrace();
		            viewerbooking = false;
		            request.setEnabled(challengeable);
		            viewwait.setVisible(false);
		            return;
		        }
				// Replacing the field makes any older booking thread exit on its next check.
				bookingThread = new BookingThread();
				bookingThread.start();
			} else {
				// Switching booking off only resets the UI here; the running thread restores the
				// condition itself.
				request.setEnabled(challengeable);
				viewwait.setVisible(false);
			}
		}
	}
	
	public void mousePressed(MouseEvent e) {
		// Start point for the drag delta used by mouseDragged.
		oldMousePos.x = e.getX();
		oldMousePos.y = e.getY();
	}
	
	public void mouseDragged(MouseEvent e) {
		Object src = e.getSource();
		if (src == roupe) {
			float scale = 0.003f;
			float dy = e.getY() - oldMousePos.y;
			// Upward drags raise the scale by 0.003 per pixel, so 100 px up adds 0.3, then the
			// value is clamped to 0..1.
			preview.currentScale += -dy * scale;
			oldMousePos.x = e.getX();
			oldMousePos.y = e.getY();
			if (preview.currentScale <= preview.SCALE_MIN)
				preview.currentScale = preview.SCALE_MIN;
			if (preview.currentScale >= preview.SCALE_MAX)
				preview.currentScale = preview.SCALE_MAX;
			preview.updatePreview();
			preview.updateCameraScale();
		}
	}
	
	public void mouseClicked(MouseEvent e) {
		Object src = e.getSource();
		if (src == roupe) {
			// A click on roupe snaps to the opposite end: 0.5 or more goes to 0, less goes to 1.
			float scale = preview.currentScale >= preview.SCALE_MIN + ((preview.SCALE_MAX-preview.SCALE_MIN) /2)
				? preview.SCALE_MIN : preview.SCALE_MAX;
			preview.setScale(scale);
			preview.updateCameraScale();
		}
	}
	
	/**
	 * Holds the zoom state; currentScale stays within SCALE_MIN..SCALE_MAX via the clamps in the
	 * handlers.
	 */
	class CharaProfilePreviewPanel extends MouseAdaptor {
	    Container cnt;
		CharaPreviewPanel preview;
		final float SCALE_MIN = 0f;
		final float SCALE_MAX = 1f;
		float currentScale;
		
		public CharaProfilePreviewPanel() {
			currentScale = SCALE_MIN;
		}
		
		public void setUserInfo(UserInfo i) {
			preview.setUserInfo(i);
		}
		
		public StagePlayerData getStagePlayData() {
			return preview.getPlayer().getStagePlayData();
		}
		
		public void setCameraScale(float s) {
		    preview.setCameraScale(s);
		}
		
		/**
		 * Must be called before any other method, since the inner preview component is resolved
		 * here.
		 */
		void setContainer(Container c) {
			cnt = c;
			cnt.addMouseListener(this);
			preview = (CharaPreviewPanel)findNamedComponent("preview", cnt);
		}
		
		public void setScale(float s) {
			currentScale = s;
			updatePreview();
		}
		
		void updatePreview() {
			// Height goes from 155 to 281 and y from 87 to -20 as scale rises; at 0.5 that gives
			// height 218 and y 33.5.
			int[] h = {155, 281};
			int[] y = {-20, 87};
			((CharaPreviewPanel)preview).bnd.h = h[0] + (h[1]-h[0]) * currentScale;
			((CharaPreviewPanel)preview).p.y = y[1] + (y[0]-y[1]) * currentScale;
			preview.updateMatrix();
			preview.updateLayout();
			preview.repaint();
		}
		
		void updateCameraScale() {
			// Maps currentScale onto camerascale, e.g. 1 + 0.18 * 0.5 = 1.09.
			setCameraScale(camerascale[0] + (camerascale[1]-camerascale[0])*currentScale);
		}
		
		public void mouseClicked(MouseEvent e) {
			// Clicks are ignored while the panel is running a method.
			if (DuelRequestPanel.this.isMethodRunning()) return;
			Object src = e.getSource();
			if (src == preview) {
				float scale = currentScale >= .5f ? SCALE_MIN : SCALE_MAX;
				setScale(scale);
				updateCameraScale();
			}
		}
		
		public void mouseWheelMoved(MouseEvent e) {
			if (DuelRequestPanel.this.isMethodRunning()) return;
			float scale = 0.07f;
			// Each wheel step moves the scale by 0.07, with -1 zooming out and 1 zooming in; 0.98
			// plus a step clamps to 1, and other rotation values do nothing.
			switch (e.getWheelRotation()) {
				case -1:
					if (currentScale <= SCALE_MIN) break;
					currentScale -= scale;
					if (currentScale <= SCALE_MIN)
						currentScale = SCALE_MIN;
					updateCameraScale();
					updatePreview();
					break;
				case 1:
					if (currentScale >= SCALE_MAX) break;
					currentScale += scale;
					if (currentScale >= SCALE_MAX)
						currentScale = SCALE_MAX;
					updateCameraScale();
					updatePreview();
					break;
			}
		}
	}
}
