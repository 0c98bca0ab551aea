/*
 * Builds the end-of-duel result screen from a layout document, then show() posts two timer events.
 * The first runs at once and plays the finish title and the win, draw or lose banner, then reports
 * the next round. The second runs only when the duel is over outside playback: after 4000 ms it
 * shows rating and reward figures, runs timed reward dialogs, negotiates a rematch by polling, and
 * otherwise returns to lounge 1. The fields set in the constructor drive both events, and
 * cancelEntry clears the duel entry when no rematch goes ahead.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.RankupEpisodePanel;
import ga2.client.ui.TreasureRouletPanel;
import ga2.client.ui.WorldMapScene;
import ga2.data.UserData;
import ga2.data.net.LoungeInfo;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.laf.amped2.TournamentRewardPanel;
import ga2.setting.GameSetting;
import ga2.stage.DuelReward;
import ga2.stage.StageConnector;

import java.util.Hashtable;

import raldelin.geom.Vector2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMethod;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.Event;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.TimerEvent;

public class DuelGameSetPanel extends Container{
	
	/**
	 * The connector supplies the player entry ID, user data and the reward object, all read when
	 * the timer events fire rather than at construction.
	 */
	StageConnector con;
	/**
	 * Finish kind: 0 plays "ko", 1 "ringout", 2 "timeout"; any other value plays no title.
	 */
	int type;
	/**
	 * Entry ID of the winner, -1 for none; winner and loser both -1 is treated as a failed
	 * connection in the delayed step.
	 */
	int winner;
	int loser;
	boolean gameover;
	/**
	 * Reported to "duel_setcondition" as round + 1, so round 0 sends 1.
	 */
	int round;
	/**
	 * A value of 0 is changed to 1 before a rematch challenge is sent.
	 */
	int dueltype;
	/**
	 * Two-slot array stored by reference, so the slot written on an accepted rematch also changes
	 * the caller's array that is passed to "duel_challenge".
	 */
	int[] rematchid;
	
	/**
	 * Named sub-containers of the layout; the actions they run, such as "win" or "show", are
	 * defined by the layout's own methods.
	 */
	Container title;
	Container win;
	Container rating;
	Container reward;
	Container rankup;
	
	CharaPreviewPanel preview;
	
	public DuelGameSetPanel( StageConnector con, Object[] args ){
		this.con = con;
		
		setStruct( LookAndFeel.getLAF().getKWTStruct( "kwtdocs/duelgameset2.kwt" ) );
		
		title = (Container)findNamedComponent( "title", this );
		win = (Container)findNamedComponent( "win", this );
		rating = (Container)findNamedComponent( "rating", this );
		reward = (Container)findNamedComponent( "reward", this );
		rankup = (Container)findNamedComponent( "rankup", this );
		
		// The preview panel is nested inside the "chara" container, so it is looked up there
		// rather than in this panel.
		preview = (CharaPreviewPanel)findNamedComponent( "preview", (Container)findNamedComponent( "chara", this ) );
		preview.setUserInfo( con.getUserData().info );
		
		// args[0] must hold at least six ints in this fixed order, and args[1] must be an int
		// array with at least two slots.
		int[] values = (int[])args[ 0 ];
		
		this.type = values[ 0 ];
		this.winner = values[ 1 ];
		this.loser = values[ 2 ];
		this.gameover = values[ 3 ] != 0;
		this.round = values[ 4 ];
		this.dueltype = values[ 5 ];
		
		this.rematchid = (int[])args[ 1 ];
		
		setMouseAccessible( false );
	}
	
	/**
	 * Ignores key input by only reporting whether the key was already consumed, and closes only on
	 * an action event that carries an action component.
	 */
	private class RematchPopupWindow extends AmpedPopupWindow {

		RematchPopupWindow( KWTStruct style ){
			super( style );
		}
		
		protected boolean processKeyEvent( KeyEvent e ){
			return e.isConsumed();
		}
		
		protected boolean checkEnd( Event e ){
			if( e instanceof ActionEvent && getActionComponent() != null ){
				return true;
			}
			return false;
		}
	}
	
	/**
	 * Opens the countdown popup so that it moves from the mouse position toward the screen centre,
	 * offset by -170, -140. It passes secs as script argument 0 and runs "startcount" from its
	 * "show" method. It returns the action name read after show returns, which callers compare to
	 * "yes".
	 */
	private String confiemPopupCountdown( String key, int secs, KWTManager manager ){
		RematchPopupWindow pop = new RematchPopupWindow( LookAndFeel.getLAF().getKWTStruct( "kwtdocs/dlg/countdownconfirmpopup2.kwt" ) );
		Vector2D size = LookAndFeel.getLAF().getSizeDimension();
		pop.setMotion( manager.getMousePosition( null, new Vector2D() ), 
				new Vector2D( (int)( size.x * 0.5f ), (int)( size.y * 0.5f ) ) );
		pop.setText( "text", key );
		pop.setScriptArgument( 0, secs );
		pop.bnd.x = - 170;
		pop.bnd.y = - 140;
		Hashtable methods = pop.getMethods();
		KWTMethod show = (KWTMethod)methods.get( "show" );
		show.performMethod( "startcount" );
		
		pop.show( manager );
		
		return pop.getActionName();
	}
	/**
	 * Localizes the key and gives the player a 3-second countdown to answer.
	 */
	String showRematchPopup( String key ){
		GameSetting sets = GameSetting.getSetting();
		String message = sets.getLocalText( key );
	
		String button = confiemPopupCountdown( message, 3, getKWTManager() );
		return button;
	}
	
	public void show(){
		KWTManager.getEventQueue().postEvent( new TimerEvent( 0, null ){
			public void timerInvoked( TimerEvent e ){
				GetAmped2 g = GetAmped2.getAmped2();
				
				switch( type ){
				case 0:
					title.performMethod( "ko" );
					break;
					
				case 1:
					title.performMethod( "ringout" );
					break;
					
				case 2:
					title.performMethod( "timeout" );
					break;
				}
				
				// Playbacks get only the title, with no banner and no round report.
				if( !(con instanceof StageConnector.Playback)  ){
					DuelReward r = null;
					if( con.gamereward instanceof DuelReward ){
						r = (DuelReward)con.gamereward;
					}
					
					// Without a DuelReward the banner comes from the entry IDs alone; when both
					// IDs are -1, no banner is shown.
					if( r == null ){
						if( !(winner == -1 && loser == -1) ){
							if( winner == con.getPlayer().getEntryID() ){
								win.performMethod( "win" );
							}else if( winner == -1 ){
								win.performMethod( "draw" );
							}else{
								win.performMethod( "lose" );
							}
						}
					}else{
						// With a reward, r.win overrides the IDs only at game over, read as 2
						// draw, 1 win, 0 lose; for example winner -1, loser 3, gameover and r.win
						// 1 shows "win".
						if( winner == con.getPlayer().getEntryID() || ( winner == -1 && loser == -1 ) ){
							if( gameover && r.win == 2 ){
								win.performMethod( "draw" );
							}else{
								win.performMethod( "win" );
							}
						}else{
							if( winner == -1 ){
								if( gameover && r.win == 1 ){
									win.performMethod( "win" );
								}else if( gameover && r.win == 0 ){
									win.performMethod( "lose" );
								}else{
									win.performMethod( "draw" );
								}
							}else{
								if( gameover && r.win == 2 ){
									win.performMethod( "draw" );
								}else{
									win.performMethod( "lose" );
								}
							}
						}
					}
	
					try{
						if( g != null ){
							g.command( "duel_setcondition", new int[]{ con.getPlayer().getEntryID(), round + 1 } );
						}
					}catch( Exception ex ){
						ex.printStackTrace();
					}
				}
			}
		} );
		if( gameover && !(con instanceof StageConnector.Playback) ){
			BGMManager.playBGM( "gameset", true );
			// Runs 4000 ms later on the event queue; the Thread.sleep calls inside pace the whole
			// sequence by blocking this callback.
			KWTManager.getEventQueue().postEvent( new TimerEvent( 4000, null ){
				public void timerInvoked( TimerEvent e ){
					GameSetting set = GameSetting.getSetting();
					GetAmped2 g = GetAmped2.getAmped2();
					
					if( g == null ){
						return;
					}
					
					// With no winner and no loser, the reward and rematch steps are skipped and
					// control falls through to the lounge reconnect.
					if( winner == -1 && loser == -1 ){
						AmpedPopupWindow.smallInfoPopup( "$duel.rematch.connectionfail", DuelGameSetPanel.this, 1 );
					}else{
						DuelReward r = null;
						if( con.gamereward instanceof DuelReward ){
							r = (DuelReward)con.gamereward;
						}
						if( r != null ){
							if( r.win == 1 ){
								preview.performEmotion( -27 );
							}else if( r.win == 0 ){
								preview.performEmotion( -24 );
							}
							
							// Shows the new rating as old plus gained, so 1500 and 12 display
							// 1512.
							rating.setText( "nowrating", Integer.toString( r.oldrating + r.getrating ) );
							rating.setText( "getrating", Integer.toString( r.getrating ) );
							rating.setText( "nowclass", set.rank.getDuelClass( r.newclass ).name );
							
							reward.setText( "getscore", Integer.toString( r.getscore + r.bonus ) );
							reward.setText( "getmoney", Integer.toString( r.gamemoney + r.betmoney ) );
							
							performMethod( "showRating" );
							// Holds for 2000 ms so the rating is visible before any rank-up
							// display.
							try{ Thread.sleep( 2000 ); }catch( Exception ex ){};
							
							// The rank-up display runs only when the class index rises.
							if( r.oldclass < r.newclass ){
								rankup.performMethod( "show" );
							}
							
							TournamentRewardPanel trp = new TournamentRewardPanel();
							trp.setupDuelRanking( r.oldscore, r.getscore, r.bonus );
							Vector2D v = LookAndFeel.getLAF().getSizeDimension();
							// Centres the panel horizontally and places it 120 above the vertical
							// centre.
							trp.p.setPosition( ( v.x - trp.bnd.w ) / 2, ( v.y / 2 ) - 120 );
							add( trp );
							
							UserData ud = con.getUserData();
							// The episode rank for the current rank is compared with the one for
							// the rank implied by the old score, so the episode dialog appears
							// only when it rose.
							int eprank = ud.guardian.getEpisodeRank( ud.info.getRank( true ).idx );
							int oldeprank = ud.guardian.getEpisodeRank( GameSetting.getSetting().rank.getRank( r.oldscore ).idx );
							if( r.type != 2 && r.win == 1 ){
								try{ Thread.sleep( 3000 ); }catch( Exception ex ){};
								
								int passtime = 0;
								if( RankupEpisodePanel.isShow() && eprank > oldeprank ){
									RankupEpisodePanel rep = new RankupEpisodePanel( eprank );
									AmpedDialog.showAmpedDialog( rep, getKWTManager(), 3000 );
									passtime = rep.getPassTime();
								}
								
								TreasureRouletPanel roulette = new TreasureRouletPanel();
								roulette.setup( r );
								
								AmpedDialog.showAmpedDialog( roulette, getKWTManager(), 5000 );
								
								// Pads the episode and roulette dialogs to a 5000 ms window; for
								// example 1200 and 2500 ms passed leaves 1300 ms to sleep.
								float remaintime = 5000 - passtime - roulette.getPassTime();
								if( remaintime > 0 ){
									try{ Thread.sleep( (long)remaintime ); }catch( Exception ex ){};
								}
								
							}else{
								try{ Thread.sleep( 3000 ); }catch( Exception ex ){};
								
								int passtime = 0;
								if( RankupEpisodePanel.isShow() && eprank > oldeprank ){
									RankupEpisodePanel rep = new RankupEpisodePanel( eprank );
									AmpedDialog.showAmpedDialog( rep, getKWTManager(), 3000 );
									passtime = rep.getPassTime();
								}
								
								// Outside type 2, pads the episode dialog time up to 3000 ms.
								if( r.type != 2 && passtime < 3000 ){
									try{ Thread.sleep( 3000 - passtime ); }catch( Exception ex ){};
								}
							}
							
							// Counts the polls of whichever rematch loop runs below.
							int counter = 0;
							
							// A rematch is offered only when slot 1 is still -1 and the loser
							// differs from slot 0; for example {5,-1} with loser 5 cancels the
							// entry.
							if( !(rematchid[ 1 ] == -1 && loser != rematchid[ 0 ]) ){
								cancelEntry();
							}else{
								if( r.win == 0 ){
									try{
										if( "yes".equals( showRematchPopup( "$duel.rematch.request" ) ) ){
											// The loser requests the rematch and needs a reply of
											// 1 before waiting for the answer.
											int result =  ( (Integer)g.command( "duel_setrematch", new int[]{ winner, 1 } ) ).intValue();
											if( result != 1 ){
												AmpedPopupWindow.smallInfoPopup( "$duel.rematch.fail", DuelGameSetPanel.this, 1 );
												cancelEntry();
											}else{
												result = 0;
												// poll once a second for the opponent's answer
												while( result == 0 && counter <= 11 ){
													try{ Thread.sleep( 1000 ); }catch( Exception ex ){};
													result = ( (Integer)g.command( "duel_getrematch", Integer.valueOf( loser ) ) ).intValue();
													counter++;
												}
												if( result == 1 ){
													return;
												}else{
													AmpedPopupWindow.smallInfoPopup( "$duel.rematch.denied", DuelGameSetPanel.this, 1 );
													cancelEntry();
												}
											}
										}else{
											// Declining sends -1 for the winner.
											g.command( "duel_setrematch", new int[]{ winner, -1 } );
											cancelEntry();
										}
									}catch( Exception ex ){
										ex.printStackTrace();
									}
								}else if( r.win == 1 ){
									int result = 0;
									try{
										// The winner waits for a request over 9 polls in type 2 or
										// 7 otherwise, one second apart.
										int num = r.type == 2 ? 8:6;	
										// poll once a second for a rematch request
										while( result == 0 && counter <= num ){
											try{ Thread.sleep( 1000 ); }catch( Exception ex ){};
											result = ( (Integer)g.command( "duel_getrematch", Integer.valueOf( winner ) ) ).intValue();
											counter++;
										}
										if( result != 1 ){
											cancelEntry();
										}else{
											if( "yes".equals( showRematchPopup( "$duel.rematch.accept" ) ) ){
												// Records the loser in the first free slot of the
												// rematch array.
												if( rematchid[ 0 ] == -1 ){
													rematchid[ 0 ] = loser;
												}else if( rematchid[ 1 ] == -1 ){
													rematchid[ 1 ] = loser;
												}
												if( dueltype == 0 ){
													dueltype = 1;
												}
												result = ( (Integer)g.command( "duel_challenge", 
														new Object[]{ Integer.valueOf( loser ), Integer.valueOf( 0 ), rematchid, Integer.valueOf( dueltype ) } ) ).intValue();
												
												// Any result but -1 counts as a sent challenge; it
												// confirms the rematch and returns without
												// reconnecting to the lounge.
												if( result != -1 ){
													g.command( "duel_setrematch", new int[]{ loser, 1 } );
													return;
												}else{
													AmpedPopupWindow.smallInfoPopup( "$duel.rematch.connectionfail", 
															DuelGameSetPanel.this, 1 );
												}
											}else{
												g.command( "duel_setrematch", new int[]{ loser, -1 } );
												cancelEntry();
											}
										}
									}catch( Exception ex ){
										ex.printStackTrace();
									}
								}
							}
						}
					}
					// Reached on every path that does not return, including declined, failed or
					// unoffered rematches and duels without a reward.
					try{
						LoungeInfo li = g.getLounge( 1 );
	
						g.connectLounge( li, 1 );
						g.getStageConnector().getContainer().addActionListener( new WorldMapScene.ExitRoomListener() );
					}catch( Exception ex ){
						ex.printStackTrace();
					}
				}
			} );
			
		}
	}
	
	/**
	 * Does nothing when duration entry is enabled; otherwise it resets isDuelEntry and sends -1 as
	 * the condition for this user's entry ID.
	 */
	void cancelEntry(){

		if( GameSetting.getSetting().dueldurationentryenabled ){
			return;
		}
		
		GetAmped2.getAmped2().isDuelEntry = -1;
		try{
			GetAmped2.getAmped2().command( "duel_setcondition", new int[]{ con.getUserData().info.entryid, -1 } );
		}catch( Exception ex ){
			ex.printStackTrace();
		}
	}
}
