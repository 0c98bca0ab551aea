/*
 * Runs the post-match results screen of a tournament stage as a small state machine. The
 * constructor loads the layout and the tournament's stage data. show() starts a layout script
 * chosen by the record type, and that script's action commands (showresult, setemotion, setwinner,
 * setresult) call back into actionPerformed. Each results page replaces the previous one as the
 * result container. The phase field decides what the next button or the five-second timer in
 * updateFrame leads to: the stage or progress record, the special prizes, the final record, and
 * then a matching request to the server.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.client.ui.TopPanel;
import ga2.data.TournamentData;
import ga2.gfx.FacePreview;
import ga2.laf.amped2.CharaPreviewPanel;
import ga2.setting.GameSetting;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.TournamentRecord;
import ga2.stage.event.MatchingEvent;

import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.TimerEvent;
import raldelin.util.Clock;

public class GameSetPanel extends Container{
	StageConnector con;
	TournamentRecord	record;
	TournamentData data;
	TournamentData.Stage	stage;
	int	playercount;

	TopPanel	toppanel;

	static final int PLAYER_MAX = 8;	
	static final int PRIZE_MAX = 6;	

	Player[]	player = new Player[PLAYER_MAX];	
	Prize[]	prize = new Prize[PRIZE_MAX];
	Container	result;
	Container	next;
	
	/**
	 * Current step of the results sequence; gonext reads it to pick the page that follows, and
	 * PHASE_END stops any further advancing.
	 */
	int	phase;
	static final int	PHASE_WAIT =0;
	static final int	PHASE_PROGRESS_RECORD =1;
	static final int	PHASE_PRIZE_RECORD =2;
	static final int	PHASE_FINAL_RECORD =3;
	static final int	PHASE_GUILD_BATTLE_RECORD =4;
	static final int	PHASE_MATCHING_READY =5;
	static final int	PHASE_END =6;

	/**
	 * Zero means no pending auto-advance; otherwise it is a Clock.time() deadline that updateFrame
	 * turns into one press of next.
	 */
	int	nexttime;	//次へ進む時間
	
	public GameSetPanel( StageConnector con, TournamentRecord record ){
		this( con, record, "kwtdocs/gameset2.kwt" );
	}

	public GameSetPanel( StageConnector con, TournamentRecord record, String struct ){
		this.con = con;
		this.record = record;
		// The stage entry looked up here supplies the special-prize definitions that Prize matches
		// against.
		this.data = GameSetting.getSetting().getTournament( record.tourid );
		stage = data.getStageDirect( record.stageid );

		setStruct( LookAndFeel.getLAF().getKWTStruct( struct ) );

		toppanel = (TopPanel)findNamedComponent( "toppanel", this );
		toppanel.setFeverShowType( 2 );	//画面からフィーバーゲージを消す
		toppanel.setStageConnector( con );
		toppanel.setMouseAccessible( false );

		setMouseAccessible( false );
		
		// Registers the panel for its own action events, which is how the layout script's commands
		// reach actionPerformed.
		addActionListener( this );
	}

	public void show(){
		// Deferred through a zero-delay timer event, so the script method and the BGM start from
		// the event queue rather than inside the caller.
		KWTManager.getEventQueue().postEvent( new TimerEvent( 0, null ){
			public void timerInvoked( TimerEvent event ){
				switch( record.type ){	//タイプ別のマッチング画面にする
				case 1:	
					performMethod( "timeout" );	//しばらく表示して次へ
					break;
				case 2:
					performMethod( "show2" );	//次へ進むボタンを押すまで次に進まない
					break;
				case 3:
					performMethod( "timeout2" );	//しばらく表示して次へ
					break;
				default:
					performMethod( "show" );
					break;	
				}
				BGMManager.playBGM( "gameset", true );
			}
		} );
	}

	void showStageResult(){
		//リザルト画面2へ
		nexttime = Clock.time() + 5000;
		if( data.isDogfight() ){
			showResult( record.team ? "kwtdocs/gameresult1t2.kwt": "kwtdocs/gameresult12.kwt" , record.progressrecord );
			phase = PHASE_PRIZE_RECORD;
		}else{
			showResult( record.team ? "kwtdocs/gameresult1t2.kwt": "kwtdocs/gameresult12.kwt" , record.stagerecord );
			phase = PHASE_PROGRESS_RECORD;
		}
	}

	void showProgressRecord(){
		//プログレス成績画面へ
		showResult( record.team ? "kwtdocs/gameresult2t2.kwt": "kwtdocs/gameresult22.kwt" , record.progressrecord );
		phase = PHASE_PRIZE_RECORD;
	}

	void showFinalRecord(){
		showResult( record.team ? "kwtdocs/gameresult3t2.kwt": "kwtdocs/gameresult32.kwt" , record.finalrecord );
		phase = PHASE_MATCHING_READY;
		// Without automatch no deadline is set, so the final page waits for the next button.
		if( record.automatch ){
			nexttime = Clock.time() + 5000;
		}
	}


	void showPrizeRecord(){
		//特別賞
		final String	srtname = "kwtdocs/gameresultp2.kwt";	
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct( srtname );
		Container	content = (Container)srt.createContainer( srt.getLibrary() );
		content.skipFrameTo( 0.0f );	//最初のフレームに
		content.setMouseAccessible( false );

		TournamentRecord.SpecialPrize[]	specials = record.prize;
		
		// Slots p0 up to the prize count get the awarded prizes in record order, and the remaining
		// slots up to PRIZE_MAX become hidden empty prizes.
		for( int i=0;i<specials.length;i++ ){
			prize[i] = new Prize( i, (Container)findNamedComponent( "p"+i, content ), specials[i] );
		}
		for( int i=specials.length;i<PRIZE_MAX;i++ ){
			prize[i] = new Prize( (Container)findNamedComponent( "p"+i, content ) );
		}
		if( result!=null ){
			result.performMethod( "hide" );
		}
		// Same replace sequence as showResult: hide the old page, insert the new one at the top
		// panel's entry position, then play its show animation.
		insert( content, toppanel.getEntry() );
		result = content;
		
		content.performMethod( "show" );


		next = (Container)findNamedComponent( "next", content );
		next.addActionListener( this );

		// A next press or the five-second timer leads on to showFinalRecord.
		phase = PHASE_FINAL_RECORD;
		nexttime = Clock.time() + 5000;
	}


	void showResult( final String srtname, final TournamentRecord.Player[] players ){
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct( srtname );
		Container	content = (Container)srt.createContainer( srt.getLibrary() );
		content.skipFrameTo( 0.0f );	//最初のフレームに
		content.setMouseAccessible( false );
		// Team layout: slots 0-3 hold team 1 and slots 4-7 hold team 2, each filled with that
		// team's members in record order; winners get rank 0 and losers get 100, which
		// performEmotion uses to choose the winner emotion or -24.
		if( record.team ){
			int win = TournamentRecord.getWinTeam( players );
			for( int i=0;i<player.length;i++ ){
				Container slot = (Container)findNamedComponent( "s"+i, content );
				int team = i<4 ? 1:2;
				TournamentRecord.Player tp = _teamp( team, i%4, players );
				if( tp==null ){
					player[i] = new Player( slot );
				}else{
					player[i] = new Player( team==win ? 0:100, slot, tp );
				}
			}
			content.setText( "ts0", ""+ TournamentRecord.getTeamScore( 1, players ) );
			content.setText( "ts1", ""+ TournamentRecord.getTeamScore( 2, players ) );
		}else{
			int n=0;
			// Group 11 entries are skipped, and the rest are ranked by array position, so n=0 is
			// first place; at most PLAYER_MAX such entries fit, and unused slots get the empty
			// Player.
			for( int i=0;i<players.length;i++ ){
				if( players[i].group==11 ) continue;	//reserve
				player[n] = new Player( n, (Container)findNamedComponent( "s"+n, content ), players[i] );	
				n++;
			}
			for( int i=n;i<player.length;i++ ){
				player[i] = new Player( (Container)findNamedComponent( "s"+i, content ) );
			}
		}
		if( result!=null ){
			result.performMethod( "hide" );
		}
		insert( content, toppanel.getEntry() );
		result = content;
		
		content.performMethod( "show" );

		// next is rebound to each new page's button, so the src==next test in actionPerformed
		// refers to the page currently on screen.
		next = (Container)findNamedComponent( "next", content );
		next.addActionListener( this );

	}
	/**
	 * Returns the idx-th (zero-based) entry whose group matches, or null if the group has fewer
	 * members. Example: groups {1,2,1,2}, group 1, idx 1 skips players[0] (count 0→1) and returns
	 * players[2].
	 */
	TournamentRecord.Player _teamp( int group, int idx, TournamentRecord.Player[] players ){
		int count =0;
		for( int i=0;i<players.length;i++ ){
			if( group != players[i].group ) continue;
			if( count++ != idx ) continue;
			return players[i];
		}
		return null;
	}

	public void updateFrame(){
		super.updateFrame();

		// Fires once per deadline: the synthetic event is sourced from next, so actionPerformed
		// treats it like a button press and calls gonext, and clearing nexttime keeps it from
		// repeating every frame.
		if( nexttime!=0 && Clock.time() > nexttime ){
		//指定時間をすぎたらポストする
			ActionEvent e = new ActionEvent( 33024, 0, "" );
			e.setSource( next );
			KWTManager.getEventQueue().postEvent( e );
			nexttime = 0;
		}
	}


	//結果の登録を実行(サブクラスで実装)
	void actionSetResult(){
	}
	//表情をつける
	void actionSetEmotion(){
		for( int i=0;i<player.length;i++ ){
			if( player[i]!=null ) player[i].performEmotion();	
		}
		playSound( 1101 );	//ドラムロール
	}
	
	public void actionPerformed( ActionEvent e ){
		Object src = e.getSource();
		if( src==next ){
			gonext();
		}else{
			// Type 2 records ignore all script commands, so only the next button advances them.
			if( record.type == 2 ){
				return;
			}
			String cmd  = e.getActionCommand();
			if( cmd==null ) return;

			if( cmd.equals( "showresult" ) ){
				//リザルトを表示させる
				synchronized( KWTManager.PAINT_LOCK ){
					showStageResult();
				}
			}else
			if( cmd.equals( "setemotion" ) ){
				//表情を設定させる
				synchronized( KWTManager.PAINT_LOCK ){
					actionSetEmotion();
				}
			}else
			if( cmd.equals( "setwinner" ) ){
				//勝者を設定させる
				synchronized( KWTManager.PAINT_LOCK ){
					// Reveals every prize slot; this depends on showPrizeRecord having already
					// filled the prize array.
					for( int i=0;i<prize.length;i++ ){
						prize[i].showWinner();
					}
					playSound( 1101 );	//ドラムロール
				}
			}else
			if( cmd.equals( "setresult" ) ){
				//結果の登録を実行(サブクラスで実装)
				actionSetResult();
			}
		}
	}
	
	void gonext(){
		// After the matching request has been sent, further presses and timer events are ignored.
		if( phase == PHASE_END ) return;
		playSound( 1004 );	//効果音
		next.performMethod( "blink" );	//きゅぴこんする
		try{
			// Blocks the calling thread for half a second before the page changes.
			Thread.sleep( 500 );	//きゅぴこんするのを待つ
		}catch( Exception e ){
		}
		next.setMouseAccessible( false );	//こんごティメントを受け付けなくする
		
		synchronized( KWTManager.PAINT_LOCK ){
			// Clears any pending deadline first; the steps that want auto-advance set a new one.
			nexttime = 0;
			switch( phase ){
			case PHASE_WAIT:
			default:
				break;
			case PHASE_PROGRESS_RECORD:
				showProgressRecord();
				nexttime = Clock.time() + 5000;
				break;
			case PHASE_PRIZE_RECORD:
				// A record without finalrecord ends here with a matching request; when finalrecord
				// is present, the prize page comes first if there are prizes.
				if( record.finalrecord!=null ){
					if( record.prize!=null ){
						showPrizeRecord();
					}else{
						showFinalRecord();
					}
				}else{	//予選の場合は自動でマッチング
					//マッチングさせてしまう
					con.sendToServer( MatchingEvent.create_2( con.getPlayer().getID(), 0 ) ); 
					phase = PHASE_END;	//もう次に進まない
				}
				break;
			case PHASE_FINAL_RECORD:
				showFinalRecord();
				break;
			case PHASE_MATCHING_READY:
				con.sendToServer( MatchingEvent.create_2( con.getPlayer().getID(), 0 ) ); 
				phase = PHASE_END;	//もう次に進まない
				break;
			}
		}

		if( record.finalrecord!=null && phase==PHASE_END ){	//本戦が終わったので自動マッチングの場合はロビーに戻る
			// Exceptions from connectHomeLounge are discarded, and the panel stays in PHASE_END.
			if( record.automatch ){
				try{
					GetAmped2.getAmped2().connectHomeLounge( true );
				}catch( Exception e ){}
			}
		}
		
	}

	/**
	 * 順位を表示するためのクラス
	 **/
	class Player{
		Container	cnt;
		/**
		 * Null when the entry id is not found on the stage; the name is then left blank and no
		 * avatar is set.
		 */
		PlayerViewModel	player;
		
		TextFigure	name;
		TextFigure	score;
		CharaPreviewPanel	preview;	
		
		int rank;

		Player( int i, Container cnt, TournamentRecord.Player data ){
			this.cnt = cnt;
			player = (PlayerViewModel)con.getStage().getPlayerForEntryID( data.entryid );
			if( player==null ){
				System.out.println( "PLAYER NOT FOUND : " + data.entryid );
				Thread.dumpStack();
			}
			name = (TextFigure)findNamedFigure( "name", cnt );
			name.setText( player==null ? "" : player.getName() );
			score = (TextFigure)findNamedFigure( "score", cnt );
			score.setText( ""+data.score );

			// Gives this name figure its own copy of the layout before reduceStrWidth adjusts it.
			name.setFontLayout( (GLFontLayout)name.getFontLayout().clone() );
			name.reduceStrWidth();
			preview = (CharaPreviewPanel)findNamedComponent( "preview", cnt );
			if( preview!=null && player!=null ){
				preview.setUserInfo( player.getUserInfo() );		//アバターAVATAR設定
			}
			// rank also selects the badge image e:rank(i+1), so team losers with rank 100 look up
			// e:rank101; the badge is added only when the library returns that image.
			rank = i;
			Texture t = getLibrary().getImage( "e:rank"+(i+1) );
			if( t!=null ){
				ImageFigure fig = new ImageFigure( t );	
				fig.setBlend( 1 );
				fig.setRect( -(t.getRectWidth()/2), -(t.getRectHeight()/2), t.getRectWidth(), t.getRectHeight() );
				Container rankc = (Container)findNamedComponent( "rank", cnt );
				if( rankc!=null ){
					rankc.addFigure( fig );
				}
			}
		}
		Player( Container cnt ){
			this.cnt = cnt;
			name = (TextFigure)findNamedFigure( "name", cnt );
			name.setText( "" );
			score = (TextFigure)findNamedFigure( "score", cnt );
			score.setText( "" );
			// Empty slots jump to the last frame and keep preview null, so performEmotion does
			// nothing for them.
			cnt.skipFrameTo( 1.0f );
		}
		void performEmotion(){
			if( preview!=null ){
				if( rank==0 ){	//一位
					// The winner emotion is -27 or -28, chosen at random.
					preview.performEmotion( -27 - (int)(Math.random()*2) );	
				}else{
					// The threshold is read from zukkoke at the stage record's entry count minus
					// one. Example: with 4 entries the index and threshold are both 3, so rank 3
					// gets -24 while ranks 1-2 get a random -20..-23. With 2 entries the threshold
					// is 0, so second place gets -24. With 9 or more entries no one does.
					if( record.stagerecord.length-1 < zukkoke.length && rank >= zukkoke[record.stagerecord.length-1] ){
						preview.performEmotion( -24 );	//すっこけ
					}else{
						preview.performEmotion( -20 - (int)(Math.random()*4) );		
					}
				}
			}
		}
	}
	/**
	 * Lowest rank that gets the -24 emotion, indexed by stage entry count minus one, covering 1 to
	 * 8 entries.
	 */
	static int[]	zukkoke = {0,0,2,3,4,4,5,5};
	

	/**
	 * 特別賞
	 **/
	class Prize{
		Container	cnt;
		PlayerViewModel	player;
		TournamentRecord.SpecialPrize	sp;
		
		ImageFigure fwfig;	//花火エフェクトの画像
		ImageFigure	prizefig;	//賞ラベル画像
		TextFigure	score;	//スコア文字
		TextFigure	name;	//名前文字
		KGLCanvas	face;			//顔のキャンバス
		FacePreview preview;			//顔
		
		Prize( int i, Container cnt, TournamentRecord.SpecialPrize data ){
			this.cnt = cnt;
			sp = data;
			
			// Null when the entry is not on the stage; the slot then shows no name or face, and
			// showWinner plays noentry.
			player = (PlayerViewModel)con.getStage().getPlayerForEntryID( data.entryid );
			score = (TextFigure)findNamedFigure( "score", cnt );
			score.setText( ""+data.score );
			name = (TextFigure)findNamedFigure( "name", cnt );
			face = (KGLCanvas)findNamedComponent( "face", cnt );
			if( player!=null ){	//選手がいる場合のみ名前と顔を設定
				name.setText( player.getName() );
				name.reduceStrWidth();
				preview = new FacePreview( player.getUserInfo() );
				face.setKGL( preview );
			}else{
				name.setText( "" );
			}

			//賞設定
			int idx;
			// Linear search for the stage prize definition with the same id; if none matches, the
			// prize label and fireworks figures keep their layout defaults.
			for( idx=0;idx<stage.prize.length;idx++){
				if( stage.prize[idx].id == data.prizeid ) break;
			}
			if( idx == stage.prize.length ) return;
			TournamentData.SpecialPrize tsp = stage.prize[idx];
			prizefig = (ImageFigure)findNamedFigure( "prize", cnt );
			prizefig.setImageName( "$kwtamped2/sprize"+sp.prizeid+"n.agi" );
			fwfig = (ImageFigure)findNamedFigure( "fw", cnt );
			fwfig.setColor( new KWTColor( tsp.color ) );	//花火エフェクトの色
		}
		//空っぽの人
		Prize( Container cnt ){
			this.cnt = cnt;
			this.cnt.setVisible( false );	//表示させない
		}
		void showWinner(){
			if( player!=null ){
				cnt.performMethod( "show" );
			}else{
				cnt.performMethod( "noentry" );
			}
		}
	}


}
