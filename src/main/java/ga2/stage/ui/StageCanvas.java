/*
 * Renders the 3D stage and, in lounge mode, draws pointer feedback and player labels on top of it.
 * paint runs only once the connector's game state is at least 2 and the canvas is attached to a
 * manager. It updates and predraws the scene, sets the camera, draws the background with parallax,
 * the world, rain and finish, then switches to ortho. When the stage is in lounge mode and its
 * stage mode is not 9, drawController adds a fading trail of recent mouse positions, highlights
 * the model being looked at and labels nearby players. updateFrame refreshes the cursor from the
 * controller's mouse state each frame.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.data.RankData;
import ga2.data.UserInfo;
import ga2.setting.ClientSetting;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.PlayerController;
import ga2.stage.PlayerViewModel;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.ViewModel;

import raldelin.geom.Camera;
import raldelin.geom.Rect2D;
import raldelin.geom.Rect3D;
import raldelin.geom.Vector2D;
import raldelin.geom.Vector3D;
import raldelin.gfx.Mixture;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;

public class StageCanvas extends Container{
    
    StageConnector con;
    boolean drawdebug;
    
    /**
     * Cursors chosen by updateCursor: finger over a selectable model, and movecurs or move2curs
     * for idle or pressed dragging in lounge mode.
     */
    KWTCursor finger,movecurs,move2curs;
    
    /**
     * Mouse trail, newest first at index 0. An x of -10000 marks an empty slot; drawController
     * skips any slot with x below -1000.
     */
    Vector3D[] cursp=new Vector3D[20];
    /**
     * Clock time after which the trail may shift again; drawController pushes it 10 time units
     * ahead after each shift.
     */
    int ptime;
    
    /**
     * Every trail slot starts at the empty sentinel, so no trail is drawn until positions are
     * recorded. The choicename and autotourrating text figures are set up the same way: gothic
     * style, alignment 1, rect 0,0,2,2.
     */
    public StageCanvas(StageConnector c){
        con=c;
        finger=KWTManager.getLibrary().getCursor("finger");
        movecurs=KWTManager.getLibrary().getCursor("move");
        move2curs=KWTManager.getLibrary().getCursor("move2");
        choicetex=KWTManager.getLibrary().getImage("choice");
        choiceMacTex=KWTManager.getLibrary().getImage("icon_mac");
        choicename=new TextFigure();
        choicename.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),null);
        choicename.setAlignment(1);
        choicename.setRect(0,0,2,2);
        autotourrating=new TextFigure();
        autotourrating.setTextStyle(new TextStyle("gothic",null,new Vector2D(1,1)),null);
        autotourrating.setAlignment(1);
        autotourrating.setRect(0,0,2,2);
        for(int l=0;l<cursp.length;l++){
            cursp[l]=new Vector3D(-10000,0,0);
        }
    }
    
    public void drawDebug(boolean b){
        drawdebug=b;
    }
    
    public void updateFrame(){
        super.updateFrame();
        updateCursor();
    }
    
    /**
     * Without a stage the cursor is left as it was. In lounge mode the finger shows when the
     * controller is hovering a model and not auto-looking. The cursor is hidden when mousestate is
     * negative; otherwise the move cursor shows, switching to move2 while pressed. In dungeon mode
     * the finger shows only over a PlayerViewModel whose group is -1. Other modes never change the
     * cursor.
     */
    public void updateCursor(){
        if( con.getStage()==null ){return;}
        if( con.getStage().isLoungeMode() ){
            PlayerController ctr=(PlayerController)con.getController();
            if( ctr!=null&&!ctr.autolooking&&ctr.mousemodel!=null ){
                setCursor(finger);
            }else if( ctr!=null&&ctr.mousestate<0 ){
                setCursor(null);
            }else{
                if( isMousePressed() ){
                    setCursor(move2curs);
                }else{
                    setCursor(movecurs);
                }
            }
        }else if( con.getStage().isDungeonMode() ){
            PlayerController ctr=(PlayerController)con.getController();
            if( ctr!=null&&ctr.mousemodel instanceof PlayerViewModel&&((PlayerViewModel)ctr.mousemodel).getGroup()==-1 ){
                setCursor(finger);
            }else{
                setCursor(null);
            }
        }
    }
    
    public void postActionEvent(String cmd,int modif,Object arg){
        super.postActionEvent(cmd,modif,arg);
    }
    
    /**
     * Before game state 2, or while detached, only the children are painted. The repaint at the
     * end asks for the next frame on every paint, so drawing runs continuously.
     */
    public void paint(KWTGraphics g){
        if(con.getGameState()>=2&&getKWTManager()!=null){
        StageClient sc=con.getStage();
        Camera camera=con.getCamera();
        g.kglPushMatrix();
        
        // Predraw runs inside a pushed matrix and viewport, so whatever it changes is discarded
        // before the camera is set up for the main pass.
        g.kglPushMatrix();
        g.pushViewPort();
        sc.scene.update();
        sc.scene.predraw(g);
        g.kglPushMatrix();
        g.popViewPort();
        g.kglClear(1280);
        g.kglPopMatrix();
        g.kglPopMatrix();
        
        
        setPerspective(camera,g);
        g.kglLoadMatrix(camera.getMatrix().e);
        g.kglSetEnable(2884,true);
        
        g.kglPushMatrix();
        // The background is shifted by only half the eye height, so it moves vertically at half
        // the rate of the world. With eye.y = 10 the background moves by -5 while the world moves
        // by -10.
        g.kglTranslate(0,-camera.eye.y*0.5f,0);
        sc.scene.drawBackGround(g);
        
        g.kglPopMatrix();
        // The world is drawn relative to the eye: the camera position is removed by translation
        // after its matrix is loaded.
        g.kglTranslate(-camera.eye.x,-camera.eye.y,-camera.eye.z);
        
        sc.scene.draw(g);
        sc.scene.drawRain(g);
        
        sc.scene.finish(g);
        
        if(drawdebug){sc.drawDebugInfo(g);}
        
        setOrtho(g);
        
        g.kglPopMatrix();
        // The overlay is drawn after the last pop, in the ortho setup from setOrtho, so the pixel
        // coordinates that project() returns line up with it.
        if(con.getStage().isLoungeMode()&&con.getStage().getStageMode()!=9){
            drawController(g);
        }
        }
        super.paint(g);
        
        repaint();
    }
    
    /**
     * Shared scratch vector. project(Vector3D) returns this object itself, so each call overwrites
     * the result of the previous one.
     */
    private final Vector3D prjv=new Vector3D();
    
    Texture choicetex;
    Texture choiceMacTex;
    
    ViewModel lookingmodel;
    
    /**
     * Turns the camera's projected x and y into canvas pixels, flipping y. With an 800x600 bound,
     * a projected (0.5, 0.5) becomes (600, 150). With no camera the scratch vector is returned
     * unchanged, holding whatever the last call left.
     */
    Vector3D project(Vector3D v){
        Vector3D out=prjv;
        Camera c=con.getCamera();
        if( c==null ){return out;}
        Rect2D r=bnd;
        c.project(v,out);
        out.x= (out.x+1) *r.w*0.5f;
        out.y=(-out.y+1)*r.h*0.5f;
        return out;
    }
    
    /**
     * Treats io as an offset from the model's position and writes the screen position back into
     * io. With no camera, io comes back untouched as the local offset.
     */
    public Vector3D project(AmpedModel m,Vector3D io){
        prjv.set(io).add(m.pos);
        Camera c=con.getCamera();
        if( c==null ){return io;}
        Rect2D r=bnd;
        c.project(prjv,io);
        io.x= (io.x+1) *r.w*0.5f;
        io.y=(-io.y+1)*r.h*0.5f;
        return io;
    }

    
    public void drawController(KWTGraphics g){
        PlayerController ctr=(PlayerController)con.getController();
        if( ctr==null ){return;}
        
        // The trail advances at most once every 10 clock units, whatever the frame rate. The slot
        // the shift frees takes the mouse position only while mousestate is non-negative and the
        // mouse is inside the manager.
        if( getClock().getTime()>ptime ){
            shiftCursp();
            if( ctr.mousestate>=0 && getKWTManager().isMouseIn()  ){
                cursp[0].set(ctr.mousepos);
            }else{
                cursp[0].set(-10000,0,0);
            }
            ptime=getClock().getTime()+10;
        }
        
        g.kglSetEnable( 3042, true);
        g.kglSetBlend(1);
        
        // Drawn from oldest to newest so the newest circle ends up on top. Older points are larger
        // and fainter: slot 0 has w = 5 and alpha 1, while slot 19 has w = 12.6 and alpha 0.05.
        // Each ellipse is 2w wide and w tall, centred on the point.
        for(int l=cursp.length-1;l>=0;l--){
            if( cursp[l].x<-1000 ){continue;}
            Vector3D p=project(cursp[l]);
            float w=5+l*0.4f;
            g.setFill(1-l*0.03f,1-l*0.02f,1-l*0.01f,1-l*0.05f);
            g.fillCircle(p.x-w,p.y-w*0.5f,w*2,w);
        }
        
        ViewModel model;
        UserInfo modelInfo;
        if( ctr.autolooking ){
            model=ctr.autolookingmodel;
            modelInfo=ctr.autolookingmodelInfo;
        }else{
            model=ctr.mousemodel;
            modelInfo=ctr.mousemodelInfo;
        }
        // Only one model carries the priority-3 highlight mixture. When the target changes, the
        // old model's mixture is removed before a new one is attached, and nothing is rebuilt
        // while the target stays the same.
        if( model!=lookingmodel ){
            if( lookingmodel!=null ){lookingmodel.getScriptModel().removeMixture(3);}
            lookingmodel=model;
            if( lookingmodel!=null ){
                Mixture mix=new Mixture();
                mix.blend=2;
                mix.setOwner(lookingmodel.getScriptModel());
                mix.setColor( 0x336699FF );
                mix.setMotion(10,0,0,0,0,30000,800,0);
                mix.prio=3;
                lookingmodel.getScriptModel().setMixture(mix);
            }
        }
        
        // The nearby-players style is used only when both the game setting and the client display
        // setting turn on new user names. Otherwise only the looked-at player is labelled.
        if(GameSetting.getSetting().new_username&&ClientSetting.getSetting().disp.new_name){
            drawUserInfo2(g);
        }else{
            drawUserInfo(g,modelInfo);
        }
        
        g.kglSetEnable( 3042, false);
    }
    
    /**
     * Draws the choice marker offset by (-36, -32) from the projected position and the name 8 px
     * below it. The mac icon sits 4 px right of the centred name.
     */
    private void drawUserInfo(KWTGraphics g,UserInfo modelInfo){
        if( lookingmodel instanceof PlayerViewModel ){
            PlayerViewModel chara=(PlayerViewModel)lookingmodel;
            Vector3D p=project(chara.pos);
            g.kglColor1ui(0xFFFFFFFF);
            choicetex.draw((int)p.x-36,(int)p.y-32,g);
            choicename.setText(chara.getName());
            choicename.paint((int)p.x,(int)p.y+8,g);
            if( modelInfo!=null&&modelInfo.mac ){
                g.kglSetEnable( 3042, true);
                choiceMacTex.draw( (int)p.x+choicename.getTextWidth()/2+4,(int)p.y+5,g );
            }
        }
    }
    
    Texture rank;
    TextFigure choicename;
    TextFigure guildname;
    TextFigure autotourrating;
    
    private Vector3D v=new Vector3D();
    private KWTColor col=new KWTColor();
    
    /**
     * Collects models near the player's position using the value 25. The array may be padded with
     * nulls, so the loop stops at the first null. NPCs (NPCID >= 0) and players whose script model
     * is invisible are skipped.
     */
    private void drawUserInfo2(KWTGraphics g){
        if( con.getPlayer()==null ){return;}
            float rsq=25f;
            
            AmpedModel[] ma=con.getStage().getModels(con.getPlayer().pos,rsq);
            
            g.kglColor1ui(0xFFFFFFFF);
            for( int l=0;l<ma.length&&ma[l]!=null;l++ ){
                if( ma[l] instanceof PlayerViewModel&&((PlayerViewModel)ma[l]).getNPCID()>=0 ){
                }else{
                    if( ma[l] instanceof PlayerViewModel&&((PlayerViewModel)ma[l]).getScriptModel().isVisible() ){
                        PlayerViewModel m=(PlayerViewModel)ma[l];
                        Rect3D r=m.getModelBounds();
                        // The label is anchored 0.135 units above the top of the model's bounds
                        // (r.y + r.s).
                        float marky= r.y+(r.s) +0.135f;
                        v.set(m.pos).y+=marky;
                        Vector3D p=project(v);
                        _drawUserInfo2(g,m,p);
                    }
                }
            }
    }
    
    /**
     * The player's own model is never labelled. Icons are placed leftward from the left edge of
     * the centred name, and each one adds its own width to xofs. For a name 100 px wide, xofs
     * starts at 50. The rank icon then moves it to 66, the area flag to 82 and the mac icon to
     * 100.
     */
    private void _drawUserInfo2(KWTGraphics g,PlayerViewModel m,Vector3D p){
        if( m.isMyPlayer() ){return;}
        
        
        choicename.setText(m.getName());
        if(m.getNPCID()<0){
            col.set(0xFF,0xFF,0xFF,0xFF);
        }else{
            col.set(0x00,0xE3,0x00,0xFF);
        }
        
        choicename.setColor(col);
        choicename.paint((int)p.x,(int)p.y,g);
        if( m.getNPCID()>=0 ){
            return;
        }
        
        // The remaining icons need the user's info looked up by its id hash. Without that info
        // only the name is drawn.
        UserInfo ui=GetAmped2.getAmped2().getUserInfo(m.getUserInfo().useridhash);
        if( ui==null ){return;}
        g.kglSetEnable( 3042, true);
        int xofs=(int)(choicename.getTextWidth()/2);
        RankData.Rank rank_=ui.getRank();
        if( GameSetting.getSetting().enabledRankEquip() ){
            xofs+=16;
            rank=rank_.getSmallIconTex();
            if( rank!=null ){
                rank.draw((int)p.x-xofs,(int)p.y-2,g);
            }
        }
        Texture icon=m.getAreaFlag();
        if( icon!=null ){
            xofs+=16;
            icon.draw((int)p.x-xofs,(int)p.y-3,g);
        }
        if( ui.mac ){
            xofs+=18;
            choiceMacTex.draw((int)p.x-xofs,(int)p.y-3,g);
        }
        
        // The second row, 16 px higher, is laid out from scratch: the guild name is centred, and
        // the guild icon sits just left of it.
        xofs=0;
        String name=m.getGuildName();
        if( name!=null ){
            if( guildname==null ){
                guildname=new TextFigure();
                guildname.setTextStyle(new TextStyle("mini",null,new Vector2D(1,1)),null);
                guildname.setAlignment(1);
                guildname.setRect(0,0,2,2);
                guildname.setColor(new KWTColor(0x04EEFFFF));
            }
            guildname.setText(name);
            guildname.paint((int)p.x,(int)p.y-16,g);
            g.kglColor1ui(0xFFFFFFFF);
            xofs+=(int)(guildname.getTextWidth()/2);
        }
        
        icon=m.getGuildIcon();
        if( icon!=null ){
            xofs+=16;
            icon.draw((int)p.x-xofs,(int)p.y-16-2,16,16,g);
        }
    }
    
    /**
     * Copies from the back so that every slot takes the value of the one before it. The oldest
     * value is dropped and slot 0 is left for the new entry. set copies values, so each slot keeps
     * its own vector.
     */
    void shiftCursp(){
        for(int l=cursp.length-2;l>=0;l--){
            cursp[l+1].set(cursp[l]);
        }
    }
}
