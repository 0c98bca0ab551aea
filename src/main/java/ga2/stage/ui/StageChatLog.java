/*
 * Runs the in-stage chat box, using the "input" and "scroll" children of the "stagechat"
 * container. While it is shown, the input holds focus and the player's controller is disabled
 * under KWTManager.PAINT_LOCK. Hiding gives focus back to the previously focused component and
 * re-enables the controller. Text sent in stage mode 16, by a party member over a remote
 * connector, goes out as a party tell and is added to the local log directly. Any other text is
 * sent to the server as event 90, on channel 3 in team streetfight mode and channel 1 otherwise.
 * The class also resolves entry IDs to UserInfo for the ChatLog.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.laf.amped2.ChatLog;
import ga2.stage.Controller;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;

public class StageChatLog implements KeyListener,ActionListener,ChatLog.UserInfoMapper{
    
    StagePanel sp;
    Container cnt;
    
    TextInput input;
    ScrollPane scroll;
    ChatLog chatlog;
    
    Component prevfocus;
    boolean showing;
    
    public StageChatLog(StagePanel base){
        // The panel must contain a container named "stagechat" with an input TextInput and a
        // scroll ScrollPane; otherwise the casts or later calls fail.
        setContainer(base,(Container)base.findComponent("stagechat"));
    }
    
    void setContainer(StagePanel p,Container c){
        sp=p;
        cnt=c;
        input=(TextInput)Container.findNamedComponent("input",c);
        scroll=(ScrollPane)Container.findNamedComponent("scroll",c);
        chatlog=new ChatLog();
        chatlog.setUserInfoMapper(this);
        scroll.setContent(chatlog);
        
        // Chat input is capped at 20 characters.
        input.setMaxLen( 20 );
        input.addKeyListener(this);
        input.addActionListener(this);
    }
    
    /**
     * Saves the focused component so hide can give focus back to it.
     */
    public void requestFocus(){
        prevfocus=cnt.getKWTManager().getFocusedComponent();
        if( !input.isFocused() ){input.requestFocus();}
        synchronized(KWTManager.PAINT_LOCK){
            Controller c=sp.con.getController();
            if( c!=null ){c.setEnabled(false);}
        }
    }
    
    public boolean isShowing(){
        return showing;
    }
    
    /**
     * Ignored while a container method is still running. The "show" method runs only when the box
     * is hidden, but focus is grabbed on every call.
     */
    public void show(){
        if( cnt.isMethodRunning() ){return;}
        if( !showing ){cnt.performMethod("show");}
        requestFocus();
        showing=true;
    }
    
    /**
     * Does nothing if the box is already hidden or an animation is running, so showing stays true
     * until a hide can actually complete.
     */
    public void hide(){
        if( !showing||cnt.isMethodRunning() ){
            return;
        }
        cnt.performMethod("hide");
        if( prevfocus!=null ){
            prevfocus.requestFocus();
            prevfocus=null;
        }
        synchronized(KWTManager.PAINT_LOCK){
            Controller c=sp.con.getController();
            if( c!=null ){c.setEnabled(true);}
        }
        showing=false;
    }
    
    public void addMessage(ChatMessage msg){
        chatlog.addMessage(msg);
        GetAmped2 ga=GetAmped2.getAmped2();
        if( ga!=null ){
            ga.outputChatLog(msg,this);
        }
    }
    
    /**
     * Enter on an empty input closes the box. Non-empty text is sent and the input is cleared.
     * When restrict bit 8 is set, the text is dropped but the input is still cleared.
     */
    public void actionPerformed(ActionEvent e){
        Object src=e.getSource();
        if( showing&&src==input ){
            if( input.getText().length()>0 ){
                synchronized(KWTManager.PAINT_LOCK){if( (sp.con.getUserData().restrict&8)!=0 ){
                    // chat is restricted: the message is dropped
                }else{
                    PlayerModel p=sp.con.getPlayer();
                    if( sp.stage.getStageMode()==16&&sp.con.getUserData().info.partyid>0&&sp.con instanceof StageConnector.Remote ){
                        ChatMessage m=new ChatMessage((byte)4,p.getEntryID(),input.getText());
                        addMessage(m);
                        GetAmped2 ga=GetAmped2.getAmped2();
                        if( ga!=null ){
                            ga.onewayCommand(null,"partytell",m.msg);
                        }
                    }else{
                        ChatMessage m=new ChatMessage(sp.con.getStage().isTeamStreetfightMode()?(byte)3:(byte)1,p.getEntryID(),input.getText());
                        BasicAmpedEvent be = BasicAmpedEvent.create(p.getID(),90,m);
                        sp.con.sendToServer(be);
                    }
                }
                input.setText("");
                }
            }else{
                hide();
            }
        }
    }
    
    public void keyTyped(KeyEvent e){
    }
    
    
    /**
     * Key code 27 closes the box, and every key event is marked consumed.
     */
    public void keyPressed(KeyEvent e){
        switch( e.getKeyCode() ){
            case 27:
                hide();
                break;
        }
        e.consume();
    }
    
    public void keyReleased(KeyEvent e){
    }
    
    /**
     * Party chat in stage mode 16 resolves IDs through the global client, giving null if the
     * client is absent. Otherwise the stage's player for that entry ID supplies the info.
     */
    public UserInfo getUserInfo(int eid){
        if( sp.stage.getStageMode()==16&&sp.con.getUserData().info.partyid>0 ){
           GetAmped2 ga=GetAmped2.getAmped2();
           if( ga!=null ){
                return ga.getUserInfoByEntryID(eid);
           }
           return null;
        }else{
            return sp.con.getStage().getPlayerForEntryID( eid ).getUserInfo();
        }
    }
    
}
