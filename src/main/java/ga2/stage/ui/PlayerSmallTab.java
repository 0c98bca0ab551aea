/*
 * Shows a small tab at a player's on-screen position with name, HP and MP gauges and an optional
 * guard icon, built from the "playertab_s2" panel. setPlayer must run before updateFrame or event
 * handling does anything useful, since both read player and kgl. Subclasses supply the StageCanvas
 * used for projection. Each frame, updateFrame hides the tab or moves it under the projected
 * player position. processAmpedEvent maps event ids to gauge updates, which go through setParam
 * codes 399, 400 and 401.
 */
package ga2.stage.ui;

import ga2.gfx.FacePreview;
import ga2.laf.amped2.HPGauge2;
import ga2.stage.PlayerViewModel;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.PlayerAttackedEvent;
import ga2.stage.event.PlayerRingoutEvent;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.KGLModel;
import raldelin.gfx.KGLScriptModel;
import raldelin.kwt.Container;
import raldelin.kwt.ContainerData;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;

/**
 * プレイヤーの位置に表示する小さなタブです。
 */
public abstract class PlayerSmallTab extends Container
{
    PlayerViewModel player;
    KGLScriptModel kgl;
    TextFigure name;
    HPGauge2 hp, mp;
    FacePreview face;
    ImageFigure gtype;
    /**
     * Single-entry array passed as param 402 to recolor the HP gauge of NPCs.
     */
    private static final int[] NPC_COLOR = { 3 };
    /**
     * Scratch vector shared by every tab and cleared before each projection.
     */
    private static final Vector3D v3_0 = new Vector3D();

    protected abstract StageCanvas getStageCanvas();

    PlayerSmallTab()
    {
        ContainerData cd = KWTManager.getLibrary().getPanel( "playertab_s2" );
        setContainerData( cd, KWTManager.getLibrary() );
        bnd.set( cd.bnd );

        name = (TextFigure)findNamedFigure( "name", this );
        hp = (HPGauge2)findNamedComponent( "hp", this );
        mp = (HPGauge2)findNamedComponent( "mp", this );
        gtype = (ImageFigure)findNamedFigure( "gtype", this );
    }

    void setPlayer( PlayerViewModel _p )
    {
        setPlayer( _p, false );
    }

    /**
     * player and kgl are assigned first because getName and setGuard read player.
     */
    void setPlayer( PlayerViewModel _p, boolean guardvisible )
    {
        player = _p;
        kgl = _p.getScriptModel();

        name.setText( getName() );
        name.reduceStrWidth();

        resetGauge( hp, player.HP, player.getStagePlayData().MAXHP );
        // A non-negative NPC id takes the NPC path: the HP gauge is recolored, the MP gauge is
        // hidden and its values are never reset.
        if ( _p.getNPCID() >= 0 )
        {
            hp.setParam( 402, NPC_COLOR );
            mp.setVisible( false );
        }
        else
        {
            resetGauge( mp, player.MP, player.getStagePlayData().MAXMP );
        }

        setFace( _p );
        setGuard( guardvisible );
    }

    public int getID()
    {
        return player.getID();
    }

    public String getName()
    {
        return player.getName();
    }

    void setFace( PlayerViewModel _p )
    {
        face = new FacePreview( _p );
    }

    void setGuard( boolean b )
    {
        if ( gtype == null )
        {
            return;
        }
        // With the icon shown, guardmode 0 selects "guard_sa" and any other mode "guard_sm";
        // hiding it sets the image name to null.
        gtype.setImageName(
            b ? "$kwtamped2/guard_s" + //
                ( player.guardmode == 0 ? "a" : "m" ) + ".agi" : //
                null );
        Rect2D r = name.getRect( new Rect2D() );
        // When the icon is shown, the name area loses 10 units of width, and reduceStrWidth then
        // refits the text.
        name.setRect( r.x, r.y, b ? ( r.w - 10 ) : r.w, r.h );
        name.reduceStrWidth();
    }

    public KGLModel getFacePreview()
    {
        return face;
    }

    // --------------------------------------------------------------------
    // AmpedEvent handlers

    protected boolean updateVisible()
    {
        // Hidden when the player has vanished, the script model is not visible, or it lies outside
        // the camera.
        if ( player.isVanished() || !kgl.isVisible() || !kgl.inCamera() )
        {
            return false;
        }
        return true;
    }

    /** 描画前に呼ばれます */
    public void updateFrame()
    {
        StageCanvas sc = getStageCanvas();
        // kgl is null until setPlayer runs; in that case, or with no canvas, only the superclass
        // update runs.
        if ( kgl != null && sc != null )
        {
            // Dead players go through disappear rather than setVisible(false).
            if ( !player.isAlive() )
            {
                disappear();
            }
            else
            {
                boolean visible = updateVisible();
                setVisible( visible );
                if ( visible )
                {
                    Vector3D v = sc.project( player, v3_0.clear() );
                    // The tab sits 22 units below the projected point; casts truncate, so (320.7,
                    // 100.2) becomes (320, 122).
                    p.setPosition( (int)v.x, (int)( v.y + 22 ) );
                    updateMatrix();
                }
            }
        }
        super.updateFrame();
    }

    /** AmpedEventを処理します */
    protected void processAmpedEvent( AmpedEvent e )
    {
        // Unlisted ids are ignored. Cases 76, 42 and 166 take HP from the event itself, while the
        // others read current values from the player. Cases 55 and 111 also reapply the maximums.
        switch ( e.id )
        {
        case 76:
            changeGauge( hp, ( (PlayerRingoutEvent)e ).HP );
            break;

        case 40:
        case 176:
            changeGauge( hp, player.HP );
            changeGauge( mp, player.MP );
            break;

        case 42:
        case 166:
            changeGauge( hp, ( (PlayerAttackedEvent)e ).HP );
            break;

        case 55:
        case 111:
            resetGauge( hp, player.HP, player.getStagePlayData().MAXHP );
            resetGauge( mp, player.MP, player.getStagePlayData().MAXMP );
            break;

        case 35:
            changeGauge( mp, player.MP );
            break;

        case 116:
            setFace( player );
            break;

        case 34:
        case 51: //HP変化
            BasicAmpedEvent bae = (BasicAmpedEvent)e;
            // HP arrives either as the first element of an int[] in args or in argi; when args[0]
            // is not an int[], argi is used.
            if ( bae.args != null && bae.args[0] instanceof int[] )
            {
                int[] i = (int[])bae.args[0];
                changeGauge( hp, i[0] );
            }
            else
            {
                changeGauge( hp, ( (BasicAmpedEvent)e ).argi );
            }
        }
    }

    // --------------------------------------------------------------------

    protected void resetGauge( Container c, int val, int max )
    {
        setGaugeMax( c, max );
        setGauge( c, val );
    }

    protected void setGaugeMax( Container c, int max )
    {
        // The maximum is divided by 10 with integer division: 1234 gives 123, and any maximum
        // below 10 gives 0.
        c.setParam( 401, new int[] { max / 10 } );
    }

    protected void setGauge( Container c, int v )
    {
        // Negative values are clamped to 0; setGauge uses param 399, whereas changeGauge uses 400.
        c.setParam( 399, new int[] { Math.max( 0, v ) } );
    }

    protected void changeGauge( Container c, int v )
    {
        c.setParam( 400, new int[] { Math.max( 0, v ) } );
    }
}
