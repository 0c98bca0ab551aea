/*
 * Shows the tutorial exit dialog: a give-up button and, when the skiptutorial setting is on, a
 * skip button. Each button plays a sound, blinks and asks for confirmation. On yes it sets its
 * flag, finishes the event scene and closes the window. Without a connector from
 * setStageConnector, both buttons return right after blinking. For a tutorial started from the
 * title, the skip button is hidden and the help text switches to returning to the title.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.setting.GameSetting;
import ga2.stage.ChallengeRecord;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.Window;
import raldelin.kwt.event.ActionEvent;

public class TutorialExitPanel extends Window {
	KWTStruct srt;
	StageConnector con;
	
	Container exit;
	Container skip;
	Container c_skip;

	/**
	 * Static, so it is shared by all instances and reset by each new panel; set when the player
	 * confirms exit.
	 */
	public static boolean isExit;
	boolean isSkip;

	public TutorialExitPanel() {
		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial/exit2.kwt");
		setStruct( srt );
		bnd.set( srt.bnd );
		updateMatrix();

		isExit = false;
		isSkip = false;

		GameSetting set = GameSetting.getSetting();

		exit = (Container)findNamedComponent( "exit", this );
		exit.addActionListener( this );
		exit.setHelpValue( set.getLocalText("$challenge.help.giveup_tutorial") );

		if ( set.skiptutorial ) {
			c_skip = (Container)findNamedComponent( "c_skip", this );
			skip = (Container)findNamedComponent( "skip", c_skip );
			skip.addActionListener( this );
			if ( skip != null ) {
				skip.setHelpValue( set.getLocalText("$challenge.help.skip_tutorial") );
				c_skip.skipFrameTo( 1f );
			}}

		// The layout frame depends on screen size and the navigation setting: size 0 uses frame 0
		// or 2, size 1 uses 1 or 3, size 2 uses 4 or 5, and any other size uses 0.
		int type = 0;
		switch( LookAndFeel.getLAF().getSize() ) {
		case 2:
			type = set.navigation? 5: 4;
			break;
		case 1:
			type = set.navigation? 3: 1;
			break;
		case 0:
			type = set.navigation? 2: 0;
			break;
		}
		skipFrameTo(type);
		
		

	}
  
	public void setStageConnector( StageConnector c ) {
		con = c;

		// The connector must be an EventScene; any other type makes this cast throw.
		StageConnector.EventScene econ = (StageConnector.EventScene)con;
		if ( econ != null && econ.isTitleTutorial() ) {
			//チュートリアルがタイトルバックだったらスキップ消すだけ
			if ( c_skip != null ) c_skip.skipFrameTo( 0f );

			exit.setHelpValue( GameSetting.getSetting().getLocalText("$challenge.help.titleback_tutorial") );	
		}
	}

	public void actionPerformed( ActionEvent e ) {
		Object src = e.getSource();
		if ( src == exit ) {
			playSound(1008);
			exit.performMethodAndWait("blink");
			if (con == null) return;

			StageConnector.EventScene econ = (StageConnector.EventScene)con;
			String key = econ.isTitleTutorial()
				? "$challenge.confirm.titleback_tutorial"
				: "$challenge.confirm.giveup_tutorial";
			// Challenge ids below 0 get the tutorial text, and all others get the generic give-up
			// text.
			if ( "yes".equals(AmpedPopupWindow.confiemPopup( (econ.challengeid < 0)? key: "$challenge.confirm.giveup", getKWTManager() )) ) {
				isExit = true;
				// A positive challenge id stores a record holding only that id in the shared
				// challengerec; id 0 stores none.
				if ( econ.challengeid > 0 ) {
					ChallengeRecord crec = new ChallengeRecord();
					crec.challengeid = econ.challengeid;
					StageConnector.EventScene.challengerec = crec;
				}
				econ.eventFinished();
				close();
			}

		} else if ( src == skip ) {
			playSound(1008);
			skip.performMethodAndWait("blink");
			if (con == null) return;

			StageConnector.EventScene econ = (StageConnector.EventScene)con;
			if ( "yes".equals(AmpedPopupWindow.confiemPopup( econ.isTitleTutorial()? "$challenge.confirm.titleback_tutorial": "$challenge.confirm.skip_tutorial", getKWTManager() )) ) {
				isSkip = true;
	  			econ.eventFinished();
	  	  		close();
	  	}
		}
	}
	void close() {
		end();
	}

}
