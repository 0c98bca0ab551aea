/*
 * Test-play version of the stage panel: a TechStatePanel in the corner and a row of PlayerTabs,
 * one for each PlayerViewModel on the stage. init builds the tabs from the stage's models. Events
 * 70 and 71 then add or remove a tab, and every event is also passed to the source's tab and to
 * the tech panel. Tabs sit 180 px apart, and updateLayout places them again after a removal and
 * resizes the stage canvas. Number keys change the stage clock's time scale or add voltage to the
 * player.
 */
package ga2.stage.ui;

import ga2.laf.amped2.PlayerTab;
import ga2.laf.amped2.TechStatePanel;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageConnector;
import ga2.stage.event.AmpedEvent;

import raldelin.kwt.ContainerData;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.KeyEvent;
import raldelin.util.AdjustableClock;

public class TestPlayStagePanel extends StagePanel{
    
    TechStatePanel techstate;
    ContainerData ptabcd;
    int pnum=0;
    /**
     * Holds up to 100 tabs; the first pnum slots are in use, in display order.
     */
    PlayerTab ptab[]=new PlayerTab[100];
    
    public TestPlayStagePanel(StageConnector c,float cw,float ch){
        super(c);
        setRect(0,0,cw,ch);
        
        techstate=new TechStatePanel();
        techstate.setRect(8,9,8,8);
        add(techstate);
        
        try{
            ptabcd=KWTManager.getLibrary().getPanel("playertab_l2");
        }catch(Exception e){
            e.printStackTrace();
        }
        
        placeStageCanvas(con.getStageCanvas());
        
        init();
    }
    
    public void updateFrame(){
        if( con.getPlayer()!=null ){
            techstate.update(con.getPlayer());
        }
        super.updateFrame();
    }
    
    public void updateLayout(){
        for( int l=0;l<pnum;l++ ){
            // Tabs are repositioned 180 px apart from 16, and 52 px above the bottom edge.
            ptab[l].p.x=16+180*l;
            ptab[l].p.y=bnd.h-52;
            ptab[l].updateMatrix();
        }
        // The stage canvas always fills the whole panel.
        con.getStageCanvas().setRect(0,0, bnd.w,bnd.h);
    }
    
    /**
     * Existing tabs are removed first, so init can be run again without duplicates.
     */
    void init(){
        for( int l=0;l<pnum;l++ ){this.remove(ptab[l]);}
        pnum=0;
        
        int num=stage.getModelNum();
        for( int l=0;l<num;l++ ){
            AmpedModel m=stage.modelAt(l);
            if( m instanceof PlayerViewModel ){
                addPlayer((PlayerViewModel)m);
            }
        }
        
        techstate.init(con.getPlayer());
    }
    
    void addPlayer(PlayerViewModel m){
        PlayerTab p=(PlayerTab)ptabcd.createContainer(KWTManager.getLibrary());
        p.p.x=16+180*pnum;
        p.p.y=bnd.h-52;
        p.setDebugMode(true);
        p.setPlayerViewModel(stage.getStageMode(),m);
        p.updateMatrix();
        this.add(p);
        ptab[pnum++]=p;
    }
    
    /**
     * Removing a tab shifts the later tabs one slot left and lays the row out again. Removing
     * index 1 of 4 copies 2 entries, and the tab that was at x = 376 moves to x = 196.
     */
    void removePlayer(PlayerTab t){
        int i=-1;
        for( int l=0;l<pnum;l++ ){
            if( ptab[l]==t ){i=l;break;}
        }
        if( i<0 ){return;}
        
        remove(ptab[i]);
        if( i<pnum-1 ){
            System.arraycopy(ptab, i+1, ptab, i,pnum-i-1);
        }
        pnum--;
        
        updateLayout();
    }
    
    public TechStatePanel getTechStatePanel(){
        return techstate;
    }
    
    /**
     * The source's tab and the tech panel see the event before it is handled. A tab added by event
     * 70 is created after that dispatch, so it never receives the event that created it.
     */
    protected void processAmpedEvent(int pid,AmpedEvent e){
        AmpedModel m=stage.getModel(e.srcid);
        if( e.srcid>=0 ){
            PlayerTab t=getPlayerTab(e.srcid);
            if( t!=null ){
                t.processAmpedEvent(e);
            }
        }
        techstate.processAmpedEvent(e);
        switch( e.id ){
            case 70:
                if( m instanceof PlayerViewModel ){addPlayer((PlayerViewModel)m);}
                break;
            case 71:
                PlayerTab t=getPlayerTab(e.srcid);
                if( t!=null ){removePlayer(t);}
                break;
        }
        super.processAmpedEvent(pid,e);
    }
    
    /**
     * Returns the first tab whose ID equals srcid, or null if there is none.
     */
    public PlayerTab getPlayerTab(int srcid){
        for( int l=0;l<pnum;l++ ){
            if( ptab[l].getID()==srcid ){return ptab[l];}
        }
        return null;
    }
    
    /**
     * IDs 401 and 402 go to pressed and released, and the event is always passed on to the
     * superclass as well.
     */
    protected boolean processKeyEvent(KeyEvent e){
        switch( e.getID() ){
            case 401:
                pressed(e);
                break;
            case 402:
                released(e);
                break;
        }
        return super.processKeyEvent(e);
    }
    
    void pressed(KeyEvent e){
        
        
        // Keys 49 to 52 set the stage clock's time scale to 1, 3, 0.3 and 0. The clock must be an
        // AdjustableClock for the cast to succeed.
        if( e.getKeyCode()==49 ){
            ((AdjustableClock)stage.getOriginalClock()).setTimeScale(1);
        }else if( e.getKeyCode()==50 ){
            ((AdjustableClock)stage.getOriginalClock()).setTimeScale(3);
        }else if( e.getKeyCode()==51 ){
            ((AdjustableClock)stage.getOriginalClock()).setTimeScale(0.3f);
        }else if( e.getKeyCode()==52 ){
            ((AdjustableClock)stage.getOriginalClock()).setTimeScale(0);
        }else if( e.getKeyCode()==53 ){
            // Key 53 gives the player 100 voltage. It requires a current player.
            con.getPlayer().addVoltage(100);
        }
        
    }
    
    void released(KeyEvent e){
    }
    
}
