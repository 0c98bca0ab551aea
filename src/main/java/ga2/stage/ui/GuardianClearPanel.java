/*
 * Shows the guardian-mode clear screen: one face per recorded NPC, a kill rate and a total score.
 * The constructor fills the enemy board and computes the total up front. show() starts the layout
 * animation and a background thread that reveals each enemy and then the total in timed steps.
 */
package ga2.stage.ui;

import ga2.client.BGMManager;
import ga2.client.LookAndFeel;
import ga2.data.NPCInfo;
import ga2.gfx.FacePreview;
import ga2.setting.GameSetting;
import ga2.stage.GuardianRecord;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.util.Clock;

/**
 * ガーディアンクリア画面
 **/
public class GuardianClearPanel extends Container{
	
	int	showtime;
	StageConnector con;
	GuardianRecord rec;
	EnemyBoard	board;
	Total		total;
	
	public GuardianClearPanel( StageConnector con, GuardianRecord record ){
		this.con = con;
		this.rec = record;

		KWTStruct str = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/guardian_clear2.kwt" );
		setStruct( str );
		setRect( 0.0f, 0.0f, str.bnd.w, str.bnd.h );
		updateMatrix();

		board = new EnemyBoard();
		board.setContainer( (Container)findNamedComponent( "board", this ) );
		board.setRecord();

		// Script argument 0 carries the enemy count as a boxed Integer.
		setScriptArgument( 0, new Integer( rec.enemynum ) );


		total = new Total();
		total.setContainer( (Container)findNamedComponent( "total", this ) );
		//得点を自動で計算
		int score=0;
		// Negative ids are misses and earn nothing. An enemy finished by this user's id hash earns
		// its full NPC bonus, any other earns 66% with integer division (bonus 150 gives 99), and
		// the time bonus is added last.
		int myuid = con.getUserData().info.useridhash;
		for( int i=0;i<rec.enemynum;i++ ){
			if( rec.enemy[i]<0 ) continue;	//Miss
			int bonus = GameSetting.getSetting().getNPCInfo( rec.enemy[i] ).bonus;
			if( myuid == rec.busteruid[i] ){	//とどめを刺しているのでフルボーナス
				score += bonus;
			}else{	//とどめを刺していないのでボーナス66%
				score += bonus*66/100;
			}
			
		}
		score += rec.timebonus;
		total.setTotal( score );
	}

	public void updateFrame(){
		super.updateFrame();
	}

	public void show(){
		performMethod( "start" );
		showtime = Clock.time();
		BGMManager.playBGM( "gameset", true );

		new Thread(){
			public void run(){
				try{
					Thread.sleep( 2000 );	//タイミングをあわせる
					// After a 2 s lead-in, each enemy up to the 24th waits the 250 ms its show()
					// returns; the total then appears after another 400 ms.
					for( int i=0;i<(rec.enemynum<24?rec.enemynum:24);i++ ){	//今のところ二十四体まで
						Thread.sleep( board.enemy[i].show() );
					}
					Thread.sleep( 400 );
					total.show();
					Thread.sleep( 4000 );
				}catch( Exception e ){
					e.printStackTrace();
				}
			}
		}.start();
	}

	//倒した敵一覧
	class EnemyBoard{
		Container	cnt;	
		/**
		 * Sized to the record's enemy array, which can be longer than enemynum; setRecord fills
		 * only the first enemynum entries.
		 */
		Enemy[]	enemy = new Enemy[rec.enemy.length];
		TextFigure rate;
		
		void setContainer( Container cnt ){
			this.cnt = cnt;
			for( int i=0;i<enemy.length;i++ ){
				enemy[i] = new Enemy();
				// Entries from index 24 on share slot b(i%24) with earlier entries.
				enemy[i].setContainer( (Container)findNamedComponent( "b"+(i%24), this.cnt ) );	//24までしか無い
			}
			rate = (TextFigure)findNamedFigure( "rate", cnt );
		}
		/**
		 * 記録を設定する
		 **/
		void setRecord(){
			//プレイヤーのものか自分のものか区別
			int myuid = con.getUserData().info.useridhash;
			int killedCount=0;
			for( int i=0;i<rec.enemynum;i++ ){
				// setNPC returns 1 for every enemy that was not missed, whoever finished it. The
				// rate is truncated, so 7 of 9 gives 700/9 = 77%.
				killedCount+=enemy[i].setNPC( rec.enemy[i], myuid==rec.busteruid[i] );
			}
			if( rec.enemynum >0 ){
				rate.setText( Integer.toString( killedCount*100/rec.enemynum )+"%" );
			}else{
				rate.setText( "100%" );
			}
		}
	}

	//敵すっこけ画像
	class Enemy{
		Container	cnt;
		KGLCanvas face;
		TextFigure score;
		
		FacePreview	preview;	//顔
		
		boolean	miss;
		boolean  killed;
		void setContainer( Container cnt ){
			this.cnt = cnt;
			face = (KGLCanvas)findNamedComponent( "face", cnt );
			score = (TextFigure)findNamedFigure( "score", cnt );

			face.getKGL().setEdge( false );
		}
		/**
		 * 敵キャラを設定する
		 * kill ラストアタックだったかどうか
		 * ボーナスを算出する
		 **/
		int setNPC( int npcid, boolean kill ){
			boolean exist = true;
			// A negative id marks a miss; its absolute value is still used to look up the NPC so
			// the face can be drawn.
			if( npcid<0 ){ npcid*=-1;exist=false;miss=true; }	//Missの場合
			killed = kill;
			NPCInfo ni = GameSetting.getSetting().getNPCInfo( npcid );
			
			preview = new FacePreview( ni );
			face.setKGL( preview );	//PC

			int bonus = ni.bonus;
			if( !kill ) bonus = bonus*66/100;	//とどめを刺していないのでボーナス66%
			score.setText( Integer.toString( bonus ) );

			if( !exist ){	//Miss
				preview.setColor( 0x888888FF );
				score.setText( "miss" );
			}
			return exist?1:0;
		}
		void setEmpty(){
			score.setText( "" );
		}
		/**
		 * 表示する
		 **/
		int show(){
			// killed is checked first, then miss, then the plain reveal; the returned 250 is the
			// pause in milliseconds that the show() thread waits before the next enemy.
			if( killed ){
				cnt.performMethod( "show3" );	//倒したフラグ
				playSound( 34 );	//Kill
			}else if( miss ){
				cnt.performMethod( "show2" );	//Missフラグ
				playSound( 1106 );
			}else{
				cnt.performMethod( "show1" );
				playSound( 1 );	//カチ
			}
			return 250;	
		}
	}

	/**
	 * 合計得点
	 **/
	class Total{
		Container cnt;
		TextFigure score;
		
		void setContainer( Container cnt ){
			this.cnt = cnt;
			score = (TextFigure)findNamedFigure( "score", cnt );
		}
		void setTotal( int sc ){
			score.setText( ""+sc );
		}
		void show(){
			// Calls performMethod on the outer panel, not on this slot's container.
			performMethod( "total" );
			playSound( 33 );	//timeout
		}
	}

}
