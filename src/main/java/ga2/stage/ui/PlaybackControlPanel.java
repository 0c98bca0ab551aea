/*
 * Builds the replay viewing control panel from a layout file and routes its five named buttons
 * (slower, faster, next stage, exit, favorites) to actionPerformed. Playback speed is held as an
 * index into playspd. The constructor aligns that index with the stage clock's current time scale,
 * and setSpeed writes the chosen scale back to the clock under PAINT_LOCK. The favorites button is
 * removed once the recording is in the PlaybackManager favorites, either already at construction
 * or after the user confirms adding it.
 */
package ga2.stage.ui;

import ga2.client.LookAndFeel;
import ga2.client.PlaybackManager;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.AdjustableClock;

/**
 * リプレイ観戦用のコントロールパネルです。
 */
public class PlaybackControlPanel extends Container
{
    /**
     * Speed multipliers indexed by spd; slower and faster move one step and stop at either end.
     */
    static final float[] playspd = { 0.5f, 1, 2, 3 };
    KWTStruct srt;
    /**
     * Index 1 (x1.0) stays in effect when the clock's scale matches none of the entries.
     */
    int spd = 1;
    TextFigure speed;
    Container slower, faster, nextstage, exit, favorites;
    StageConnector.Playback con;
    PlaybackManager m;

    /**
     * コンテナを作成します。
     */
    public PlaybackControlPanel( StageConnector.Playback c )
    {
        con = c;
        srt = LookAndFeel.getLAF().getKWTStruct( "kwtdocs/playbackpanel2.kwt" );
        setStruct( srt );

        bnd.set( srt.bnd );
        speed = (TextFigure)findNamedFigure( "speed", this );
        slower = (Container)findNamedComponent( "slower", this );
        slower.addActionListener( this );
        faster = (Container)findNamedComponent( "faster", this );
        faster.addActionListener( this );
        nextstage = (Container)findNamedComponent( "nextstage", this );
        nextstage.addActionListener( this );
        exit = (Container)findNamedComponent( "exit", this );
        exit.addActionListener( this );
        favorites = (Container)findNamedComponent( "favorites", this );
        favorites.addActionListener( this );

        speed.setText( "x1.0" );

        AdjustableClock clock = (AdjustableClock)con.getStage().getOriginalClock();
        float timescale = (float)clock.getTimeScale();
        // Exact float match against the table: a scale of 2.0 gives spd 2 and the label "x2.0",
        // while a scale of 1.5 matches nothing and leaves spd 1 with "x1.0".
        for ( int i = 0; i < playspd.length; i++ )
        {
            if ( timescale == playspd[i] )
            {
                spd = i;
                speed.setText( "x" + playspd[i] );
                break;
            }
        }

        m = new PlaybackManager( c.getUserData().userid );
        // A recording already in favorites cannot be added again, so its button is taken off the
        // panel.
        if ( m.getFavorites().contains( c.rec ) )
        {
            remove( favorites );
        }
    }

    /**
     * アクションイベントを処理します。
     */
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        if ( src == exit )
        {
            playSound( 0x405 );
            // The blink finishes before the exit event is posted.
            exit.performMethodAndWait( "blink" );
            // Exit is forwarded to the connector's container as a new event with id 0x8100 and
            // command "exit", keeping the original modifiers.
            ActionEvent ae = new ActionEvent( 0x8100, e.getModifiers(), "exit" );
            ae.setSource( con.getContainer() );
            con.getContainer().postEvent( ae );
        }
        else if ( src == slower )
        {
            if ( spd > 0 )
            {
                setSpeed( spd - 1 );
            }
        }
        else if ( src == faster )
        {
            if ( spd < playspd.length - 1 )
            {
                setSpeed( spd + 1 );
            }
        }
        else if ( src == nextstage )
        {
            // The stage switch holds the same PAINT_LOCK that setSpeed uses.
            synchronized ( KWTManager.PAINT_LOCK )
            {
                con.nextStage();
            }
        }
        else if ( src == favorites )
        { // お気に入りに登録
            playSound( 0x405 );
            String sel = AmpedPopupWindow.smallConfiemPopup(
                "$menu.tourlist.confirm.playback", favorites, 2 );
            // Only a "yes" answer registers the recording; any other result plays a different
            // sound and keeps the button.
            if ( "yes".equals( sel ) )
            {
                playSound( 0x3ec );
                m.addFavorite( con.rec );
                try
                { Thread.sleep( 300 ); } catch ( Exception ex )
                {}
                // Removing the button after adding stops a second registration from this panel.
                remove( favorites );
            }
            else
            {
                playSound( 0x3ed );
            }
        }
    }

    /**
     * 観戦速度を設定します。
     */
    void setSpeed( int i )
    {
        // The index is stored first; the clock scale and the label then change together under the
        // lock.
        spd = i;
        synchronized ( KWTManager.PAINT_LOCK )
        {
            AdjustableClock c = (AdjustableClock)con.getStage().getOriginalClock();
            c.setTimeScale( playspd[i] );
            speed.setText( "x" + playspd[i] );
        }
    }
}
