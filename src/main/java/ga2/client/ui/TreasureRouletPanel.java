/*
 * Shows the treasure roulette dialog after a match. It has up to five reel rows, each an item
 * board that spins toward a prize, plus the money won and either a close button or auto-match
 * buttons. Each setup overload takes a reward and picks a treasure table, score and row count. It
 * fills the rows through setItems or setupAccsCore, shrinks the panel to the rows kept, then lays
 * out the buttons. Each paint redraws rare-slot flashes over visible rows and records the time
 * since the rows started. A button or Enter first stops any moving reels, and the window closes
 * only on a press made while every reel is already still.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.GuardianData;
import ga2.data.NPCInfo;
import ga2.data.TreasureTable;
import ga2.data.UserItems;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.GuardianReward;
import ga2.stage.StageConnector;
import ga2.stage.TeamStreetfightReward;
import ga2.stage.TournamentReward;
import ga2.stage.event.PlayerEmotionEvent;
import ga2.stage.ui.LoungeStagePanel;

import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.RaldelinUtil;

public class TreasureRouletPanel extends Container {

	KWTStruct srt;

	Container close;
	Container entry;
	Container entrycancel;
	/**
	 * One reel row. It wraps the row container from the layout and its "icons" board, and keeps
	 * the flash state used to highlight rare slots. The optional lithograph and NPC figures go
	 * into the same container.
	 */
	class Roulet {
		ItemIconBoard2 roulet;
		Container cnt;
		/**
		 * Clock time of the last flash step; reset when the reel starts.
		 */
		long timer = 0;
		/**
		 * Flash step counter: steps 0 to 9 draw a fading white overlay, and higher steps draw
		 * nothing until the counter wraps back to 0.
		 */
		int flashrate = 0;

		Lithograph lit;
		NPC npc;
		
		
		public Roulet( Container c ) {
			cnt = c;
			
			roulet = (ItemIconBoard2)findNamedComponent( "icons", c );
			// The outer panel listens to the board so that its "rouletlock" command reaches
			// processActionEvent.
			roulet.addActionListener( TreasureRouletPanel.this );
			roulet.setRoulet();
		}

		/**
		 * Draws a blinking white overlay on each rare slot the board reports, clipped to the reel
		 * area with one pixel cut from each side. Alpha is 0.9 minus the square of flashrate/10,
		 * floored at 0: step 5 gives 0.9-0.25 = 0.65, and step 9 gives 0.09. While the reel spins
		 * the counter wraps after 10, so the blink repeats steadily. Once stopped it wraps only
		 * after 30, leaving a longer dark pause.
		 */
		public void paintrare( KWTGraphics g ) {
			synchronized( KWTManager.PAINT_LOCK ) {
				Rect2D[] rare = roulet.getRareDraws();
				if ( rare != null ) {
					// 3042 = GL_BLEND
					g.kglSetEnable( 3042, true );
					g.kglSetBlend( 1 );
					//ラウレット自体のマスク
					g.setClip( cnt.p.x+roulet.p.x+1, cnt.p.y+roulet.p.y, roulet.bnd.w-2, roulet.bnd.h );
				
					
					for( int i=0; i<rare.length; i++ ) {
						if ( rare[i] != null ) {

							if ( flashrate < 10 ) {
								float f = flashrate * 0.1f;
								g.setFill(1,1,1, Math.max(0f,0.9f-f*f) );
								g.fillRect( cnt.p.x+roulet.p.x+rare[i].x+2, cnt.p.y+roulet.p.y+rare[i].y+2, rare[i].w-4, rare[i].h-4, 1 );
							} else if ( roulet.rouletspeed == 0f && flashrate > 30 ) {
								flashrate = 0;
							} else if ( roulet.rouletspeed > 0f && flashrate > 10 ) {
								flashrate = 0;
							}
							//ちらちらさせる
							if ( getClock().getTime()-timer > 20 ) {
								// timer is shared by every rare slot, so the counter advances at
								// most once per 20 clock units however many slots are rare.
								timer = getClock().getTime();
								flashrate++;
							}
						}
					}
					// Restores the clip and blend state set above so later drawing is unaffected.
					g.popClip();
					g.kglSetEnable( 3042, false );
				}
			}
		}


		/**
		 * Adds the lithograph at (19,27) of the row only when b is true; startRoulet then starts
		 * its reveal.
		 */
		void setLithograph( boolean b ) {
			if ( b ) {
				lit = new Lithograph();
				lit.setPosition( 19, 27 );
				cnt.add( lit );
			}
		}
		void setNPC( int npcid ) {
			// A negative id means no NPC; otherwise a preview of that NPC is placed at (270,27) in
			// the row.
			if ( npcid >= 0 ) {
				npc = new NPC( npcid );
				npc.setPosition( 270, 27 );
				cnt.add( npc );
			}
		}

		public void setItems( UserItems.Item items, TreasureTable tt, int rank ) {
			roulet.setRouletItems( items, tt, rank );
		}
		/**
		 * idx staggers the lithograph reveal: row 0 shows after 300 ms, row 2 after 900 ms.
		 */
		public void startRoulet( int idx ) {
			timer = getClock().getTime();
			roulet.startRoulet();
			if ( lit != null ) {
				lit.start( (idx+1)*300 );
			}
		}
		public void stopRoulet() {
			roulet.stopRoulet();
		}




		/**
		 * An effect canvas with an item icon centred on it, and the icon stays hidden until
		 * ShowThread reveals it. A 132x132 canvas and a 40x40 icon give an offset of (132-40-4)/2
		 * = 44 on each axis.
		 */
		private class Lithograph extends Container {
			ItemIconBoard2 icon = new ItemIconBoard2();
			KGLCanvas canvas = new KGLCanvas();

			Lithograph() {
				canvas.bnd.set( 0, 0, 132, 132 );
				canvas.setKGL( "/efx/etc/efx_dungeondrop/itemback_imp.scm" );
				canvas.scale = 0.20f;
				add( canvas );

				icon.bnd.set( 0, 0, 40, 40 );
				icon.p.setPosition( (canvas.bnd.w-icon.bnd.w-4)/2, (canvas.bnd.h-icon.bnd.h-4)/2 );

				icon.setItems( new UserItems.Item[]{
					new UserItems.Item( (byte)15, 44 ),
					} );
				icon.showNumber(false);
				icon.setEnabled( false );
				icon.setVisible( false );
				add( icon );

				// Bounds are shifted back by half their size (x and y become -66), so setPosition
				// places the centre of the figure.
				bnd.set( canvas.bnd );
				bnd.x = -bnd.w/2;
				bnd.y = -bnd.h/2;
			}
			void start( int wait ) {
				new ShowThread( wait ).start();
			}
			/**
			 * Runs on its own thread: it sleeps wait ms, starts the canvas script "start_hi_sh",
			 * then shows the icon 650 ms later. An interrupt or other failure is only printed, and
			 * the icon stays hidden.
			 */
			private class ShowThread extends Thread {
				final int wait;
				ShowThread( int w ) {
					wait = w;
				}
				public void run() {
					try {
						Thread.sleep( wait );
						canvas.startScript( "start_hi_sh" );
						Thread.sleep( 650 );
						icon.setVisible( true );
					} catch( Exception ex ) {
						ex.printStackTrace();
					}
				}
			}
		}
		/**
		 * A 60x60 preview of the given NPC, turned to direction 220 and disabled so it takes no
		 * input; its bounds are centred like the lithograph's.
		 */
		private class NPC extends Container {
			int npcid;
			CharaPreviewPanel preview = new CharaPreviewPanel();
			NPC( int id ) {
				npcid = id;
				
				preview.setDir( 220 );
				preview.setEnabled( false );
				preview.bnd.set( 0, 0, 60, 60 );
				preview.updateMatrix();
				add( preview );

				preview.setNPCID( npcid );
				float npcscale = GameSetting.getSetting().getNPCInfo( npcid ).npcstyle.scale;
				// An NPC style scale of exactly 1 is replaced by 0.7 for the camera; any other
				// scale is used as is.
				float camerascale = (npcscale==1f)? 0.7f: npcscale;
				preview.setCameraScale( camerascale );
		
				bnd.set( preview.bnd );
				bnd.x = -bnd.w/2;
				bnd.y = -bnd.h/2;
			}
		}
	}
	/**
	 * Five rows, matched by index to the layout containers r0 to r4.
	 */
	Roulet[] roulets = new Roulet[5];
	
	TextFigure money;
	
	/**
	 * True when the player's rank index went up; closing then sends an emotion event.
	 */
	boolean rankup;
	/**
	 * Time since begintime, refreshed on each paint and read through getPassTime.
	 */
	float timer;
	float begintime;
	/**
	 * Set only by the tournament and guardian setups; while null, the ability check and the
	 * rank-up event are skipped.
	 */
	StageConnector con;

	/**
	 * The panel size starts from the layout's bounds and is later cut down by setItems or
	 * setupAccsCore.
	 */
	public TreasureRouletPanel() {
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/treasureroulet.kwt");
		setStruct(srt);

		bnd.set( srt.bnd );

		close = (Container)findNamedComponent( "close", this );
		close.addActionListener( this );
		entry = (Container)findNamedComponent( "entry", this );
		entry.addActionListener( this );
		entrycancel = (Container)findNamedComponent( "entry_cancel", this );
		entrycancel.addActionListener( this );

		for( int i=0; i<roulets.length; i++ ) {
			roulets[i] = new Roulet( (Container)findNamedComponent( "r" + String.valueOf(i), this ) );
		}
		money = (TextFigure)findNamedFigure( "gmprice", this );
	}
	/**
	 * Ends the enclosing Window, so the panel must sit directly in a Window.
	 */
	void close() {
		((Window)getParent()).end();
	}

	/**
	 * Fills the rows and starts their reels. display is the number of filler rows shown even
	 * without a prize: 0 is raised to 1, and one more is added if the player has the given ability
	 * (-1 skips the check). Rows past both the items and display are hidden, and their height is
	 * taken off the panel.
	 */
	public void setItems( UserItems.Item[] items, TreasureTable tt, int score, int display, int ability ) {
		if ( display == 0 ) {
			display++;
		}
		// Any exception during the ability check leaves display as it is.
		if ( con != null && ability >= 0 ) {
			try {
				if ( con.getPlayer().getStagePlayData().hasAbility( ability ) ) {
					display++;
				}
			} catch( Exception ex ) {
			}
		}

		GameSetting set = GameSetting.getSetting();

		float shrink = 0;
		for( int i=0; i<roulets.length; i++ ) {
			// Rank is rolled per row from the score shifted by a random amount in [-150, 150), so
			// a score of 1000 ranks anywhere from 850 to 1149.
			int rank = TreasureTable.getPlayRank( score+(int)(300*Math.random())-150 );

			if ( items != null && i < items.length ) {
				//各ロットのtreasure指定
				switch (i){
					case 1:
						roulets[i].setItems( items[i], set.treasures[0], rank );
						break;
					case 0:
						roulets[i].setItems( items[i], tt, rank );
						break;
					default:
						roulets[i].setItems( items[i], set.treasures[0], rank );
						break;
				}
					roulets[i].startRoulet(i);
			} else if ( i < display ) {
				// Rows beyond the items but within display spin with no fixed prize.
				roulets[i].setItems( null, set.treasures[0], rank );
				roulets[i].startRoulet(i);
			} else {
				roulets[i].cnt.setVisible(false);
				shrink += roulets[i].cnt.bnd.h;
			}
		}

		bnd.h -= shrink;
		// The close button sits 55 above the new bottom; setupAutoMatchEntry reads this position,
		// so the setups call it after setItems.
		close.p.setPosition( 107, bnd.h-55 );
		repaint();
		begintime = getClock().getTime();
	}
	/**
	 * Reports whether row 0 is shown. setItems always keeps it, while setupAccsCore hides it when
	 * there are no core slots.
	 */
	public boolean isShowRoulet() {
		return roulets[0].cnt.isVisible();
	}


	/**
	 * Tournament reward: the table comes from the reward's treasure id, with three filler rows or
	 * four if the player has ability 102. The auto-match buttons appear when the reward asks for
	 * them.
	 */
	public void setup( TournamentReward r, StageConnector c ) {
		con = c;
		setMoney( r.gamemoney );
		TreasureTable tt = GameSetting.getSetting().treasures[ r.treasureid ];
		setItems( r.winitems, tt, r.getscore, 3, 102 );
		// Rank-up compares the rank of the old score with the user's current rank.
		setRankUp( GameSetting.getSetting().rank.getRank(r.oldscore).idx, c.getUserData().info.getRank(true).idx );
		setupAutoMatchEntry( r.automatch );
	}
	public void setup( GuardianReward r, StageConnector c ) {
		con = c;
		setMoney( r.gamemoney );
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[r.playepisodeid];

		TreasureTable tt = ep.getTreasureTable();
		// A cleared episode rolls with score 1000 and a failed one with 0; one filler row, or two
		// with ability 103.
		setItems( r.winitems, tt, r.clear? 1000: 0, 1, 103 );
		setRankUp( GameSetting.getSetting().rank.getRank(r.oldscore).idx, c.getUserData().info.getRank(true).idx );
		setupAutoMatchEntry( false );
	}
	/**
	 * Duel reward: class 15 and above maps to score 2200, 10 to 14 to 1600, 5 to 9 to 900, and
	 * lower to 0. Only the single treasure row shows, since display 0 becomes 1 and no ability is
	 * checked.
	 */
	public void setup( DuelReward r ) {
		setMoney( r.gamemoney );
		int tscore = 0;
		if ( r.cls >= 15 ) {
			tscore = 2200;
		} else if ( r.cls >= 10 ) {
			tscore = 1600;
		} else if ( r.cls >= 5 ) {
			tscore = 900;
		}
		TreasureTable tt = GameSetting.getSetting().treasures[13];
		setItems( new UserItems.Item[]{r.treasure}, tt, tscore, 0, -1 );
		setupAutoMatchEntry( false );
	}
	/**
	 * Street fight reward: three filler rows, with no ability bonus and no rank-up check.
	 */
	public void setup( TeamStreetfightReward r ) {
		setMoney( r.gamemoney );
		TreasureTable tt = GameSetting.getSetting().treasures[r.treasureid];
		setItems( r.winitems, tt, r.getscore, 3, -1 );
		setupAutoMatchEntry( false );
	}

	/**
	 * Accessory-core reward: the reward fixes the row count, and each row's rank comes from
	 * getAccsCoreTreasureRank instead of a random roll. All rows use the episode's treasure table,
	 * and unlike setItems no filler rows are added.
	 */
	public void setupAccsCore( GuardianReward r ) {
		setMoney( r.gamemoney );
		UserItems.Item[] core = new UserItems.Item[TreasureTable.getAccsCoreTreasuresNum(r)];
		if ( r.winitems != null ) {
			// winitems must hold at least core.length entries or arraycopy throws; when it is
			// null, every row spins with a null item.
			System.arraycopy( r.winitems, 0, core, 0, core.length );
		}
		
		float shrink = 0;
		
		GuardianData.Episode ep = GameSetting.getSetting().getGuardian().episode[ r.playepisodeid ];
		TreasureTable tt = ep.treasures;

		final int[] npcid = new int[]{
				NPCInfo.id( "DM0", 14 ),
				NPCInfo.id( "DM0", 15 ),
				NPCInfo.id( "DM0", 16 ),
				NPCInfo.id( "DM0", 17 ),
				NPCInfo.id( "DM0", 19 ),
		};
		
		for( int i=0; i<roulets.length; i++ ) {
			if ( i < core.length ) {
					roulets[i].setItems( core[i], tt, TreasureTable.getAccsCoreTreasureRank( r, i ) );
				roulets[i].startRoulet(i);
			} else {
				roulets[i].cnt.setVisible(false);
				shrink += roulets[i].cnt.bnd.h;
			}
		}
		
		
		bnd.h -= shrink;
		close.p.setPosition( 107, bnd.h-55 );
		repaint();
		begintime = getClock().getTime();
		setupAutoMatchEntry( false );
	}
	/**
	 * With auto-match, close is hidden, entry sits 30 to its left, entry_cancel sits 50 below it,
	 * and the height grows by 30. Otherwise both entry buttons are hidden.
	 */
	private void setupAutoMatchEntry( boolean automatch ) {
		if ( automatch ) {
			close.setVisible( false );
			entry.p.setPosition( close.p.x-30, close.p.y );
			entrycancel.p.setPosition( close.p.x, close.p.y+50 );
			bnd.h += 30;
		} else {
			entry.setVisible( false );
			entrycancel.setVisible( false );
		}
	}
	public void setMoney( int gm ) {
		money.setText( RaldelinUtil.getScoreString(gm) );
	}
	public void setRankUp( int old, int rank ) {
		// Equal ranks or a drop leave rankup false.
		rankup = old < rank;
	}


	public void actionPerformed( ActionEvent e ) {
		Object src = e.getSource();
		if ( src == close || src == entry || src == entrycancel ) {
			processClose( src==close, src==entry, src==entrycancel );
		}
	}
	public void keyEvent( KeyEvent e ) {
		// 401 = key pressed, 10 = enter
		if ( e.getID()==401 ) {
			switch( e.getKeyCode() ) {
			case 10:
				// Enter acts as close when close is shown, or as entry when the auto-match layout
				// has hidden close.
				processClose( close.isVisible(), entry.isVisible(), false );
				break;
			}
		}
	}
	/**
	 * Every call stops all reels, but the panel closes only if the speeds summed as an int before
	 * stopping came to 0. So a press during spinning just stops the reels, and a second press
	 * closes. Closing after a rank-up sends emotion 0 carrying the player's id. Entry or cancel
	 * answers the auto-match only when the current stage panel is the lounge.
	 */
	private void processClose(boolean _close, boolean _entry, boolean _entrycancel) {
		int running = 0;
		for( int i=0; i<roulets.length; i++ ) {
			running += roulets[i].roulet.rouletspeed;
			roulets[i].stopRoulet();
		}
		if ( running == 0 ) {
			if ( _close ) {
				close.setEnabled( false );
				if ( con != null && rankup ) {
					con.sendToServer( PlayerEmotionEvent.create( con.getPlayer(), 0, new Object[]{ Integer.valueOf(con.getPlayer().getID()) } ) );
				}
			} else {
				GetAmped2 amped = GetAmped2.getAmped2();
				if ( amped != null && amped.getStageConnector().getStagePanel() instanceof LoungeStagePanel ) {
					if ( _entry ) {
						((LoungeStagePanel)amped.getStageConnector().getStagePanel()).readyAutoMatch(false);
					} else if ( _entrycancel ) {
						((LoungeStagePanel)amped.getStageConnector().getStagePanel()).rejectAutoMatch(false);
					}
				}
			}

			close();
		}
	}

	/**
	 * Consumes the event. When a row's board reports "rouletlock", that row container moves to
	 * frame 1 over 20 steps before normal handling.
	 */
	protected boolean processActionEvent( ActionEvent e ) {
		e.consume();
		
		Object src = e.getSource();
		for ( int i=0; i<roulets.length; i++ ) {
			if ( src == roulets[i].roulet ) {
				if ( e.getActionCommand() == "rouletlock" ) {
					roulets[i].cnt.moveFrameTo(1f,20);
				}
			}
		}
		return super.processActionEvent( e );
	}

	/**
	 * Rare flashes are drawn after the base paint so they sit on top, and timer is updated here
	 * for getPassTime.
	 */
	public void paint( KWTGraphics g ) {
		super.paint( g );
		for( int i=0; i<roulets.length; i++ ) {
			if ( roulets[i].cnt.isVisible() ) {
				roulets[i].paintrare( g );
			}
		}
		timer = getClock().getTime() - begintime;
	}
	public float getPassTime() {
		return timer;
	}

}
