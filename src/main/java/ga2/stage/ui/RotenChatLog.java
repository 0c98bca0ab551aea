/*
 * Manages a chat log view and its input field inside a given container. setContainer must be
 * called first, because it looks up the input, scroll and chattarget components and creates the
 * ChatLog. Pressing enter in the input is dispatched by the selected target's type to the tell,
 * all or roten send methods, gated by restrictChat. Lounge and Dungeon supply the target setup and
 * the restriction bit. Lounge also filters shown messages to entries in rinfo, sends tells and
 * roten chat, and turns a log selection into a tell target. tellui remembers added tell users so
 * refreshTarget can rebuild the box.
 */
package ga2.stage.ui;

import ga2.client.GetAmped2;
import ga2.data.UserInfo;
import ga2.data.net.ChatMessage;
import ga2.data.net.RotenInfo;
import ga2.laf.amped2.ChatLog;
import ga2.laf.amped2.ChatTargetBox;
import ga2.laf.amped2.ChatTargetBox2;
import ga2.setting.GameSetting;
import ga2.stage.PlayerModel;
import ga2.stage.StageConnector;
import ga2.stage.event.BasicAmpedEvent;

import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.KeyListener;

/**
 * チャットログとその入力欄を管理します。
 */
public abstract class RotenChatLog implements KeyListener, ActionListener, ChatLog.UserInfoMapper
{
    Container cnt;
    StageConnector con;
    public TextInput input;
    ScrollPane scroll;
    ChatLog chatlog;
    ChatTargetBox2 target;
    Component prevfocus;
    RotenInfo rinfo;
    /**
     * UserInfo objects added as tell targets, in insertion order; refreshTarget replays them.
     */
    ArrayList tellui;

    /**
     * コンテナを設定します。
     */
    public void setContainer( Container c, StageConnector co, RotenInfo ri )
    {
        cnt = c;
        con = co;
        input = (TextInput)Container.findNamedComponent( "input", c );
        scroll = (ScrollPane)Container.findNamedComponent( "scroll", c );
        target = (ChatTargetBox2)Container.findNamedComponent( "chattarget", c );
        // At this point rinfo and tellui are still unset, so setChatTarget implementations see
        // neither.
        setChatTarget();

        chatlog = new ChatLog();
        chatlog.setUserInfoMapper( this );
        chatlog.addActionListener( this );
        scroll.setContent( chatlog );
        // Input is capped at 20 characters.
        input.setMaxLen( 20 );
        input.addKeyListener( this );
        input.addActionListener( this );

        rinfo = ri;
        tellui = new ArrayList();
    }

    /**
     * このコンポーネントに関連づいているコンテナを返します。
     */
    public Container getContainer()
    {
        return cnt;
    }

    // chat target の設定
    abstract protected void setChatTarget();

    /**
     * チャットの送信制限中ならばtrue。
     */
    abstract protected boolean restrictChat();

    /**
     * メッセージを表示するならばtrue。
     */
    protected boolean isShowMessage( ChatMessage msg )
    {
        return true;
    }

    /**
     * ChatMessageをログに追加します。
     */
    public void addMessage( ChatMessage msg )
    {
        if ( isShowMessage( msg ) )
        {
            // The message is added under PAINT_LOCK and also handed to outputChatLog when a
            // GetAmped2 instance exists.
            synchronized ( KWTManager.PAINT_LOCK )
            {
                chatlog.addMessage( msg );
                GetAmped2 amped = GetAmped2.getAmped2();
                if ( amped != null )
                {
                    amped.outputChatLog( msg, this );
                }
            }
        }
    }

    // input enter
    public void actionPerformed( ActionEvent e )
    {
        Object src = e.getSource();
        if ( src == input )
        {
            // Empty input is ignored. Otherwise the field is cleared even when restrictChat blocks
            // sending, so blocked text is dropped.
            if ( input.getText().length() > 0 )
            {
                synchronized ( KWTManager.PAINT_LOCK )
                {
                    if ( !restrictChat() )
                    {
                        // Target type 10 sends a tell, type 1 sends all-chat, and any other type
                        // sends roten chat.
                        if ( target.getSelectedItem().type == 10 )
                        {
                            processTellChat();
                        }
                        else if ( target.getSelectedItem().type == 1 )
                        {
                            processAllChat();
                        }
                        else
                        {
                            processRotenChat();
                        }
                    }
                    input.setText( "" );
                }
            }
        }
        else if ( src == chatlog && ( e.getModifiers() & 0x40 ) != 0 )
        {
            processSelectChatLog();
        }
    }

    protected void processTellChat()
    {
    }

    protected void processRotenChat()
    {
    }

    protected void processAllChat()
    {
        PlayerModel p = con.getPlayer();
        ChatMessage m = new ChatMessage( (byte)1, p.getEntryID(), input.getText() );
        int id = con.getChatCommand().analysID( input.getText() );
        // A positive command id other than 107 stops the send; the message is added locally only
        // when sendToServer returns true.
        if ( id > 0 && id != 107 )
        {
            return;
        }
        BasicAmpedEvent be = BasicAmpedEvent.create( p.getID(), 90, m );
        if ( con.sendToServer( be ) )
        {
            addMessage( m );
        }
    }

    protected void processSelectChatLog()
    {
    }

    /**
     * targetにtell可能としてつけくわえます。
     */
    public void addTell( UserInfo ui, boolean select )
    {
        // A user is stored only when non-null and present in rinfo.
        if ( ui != null && rinfo.existsEntry( ui.entryid ) )
        {
            target.addTell( ui.entryid, ui, select );
            tellui.add( ui );
        }
    }

    /**
     * targetをリフレッシュします
     */
    public void refreshTarget()
    {
        ChatTargetBox.Item i = target.getSelectedItem();
        // The selected entry id (0 if nothing is selected) is kept so the matching user can be
        // reselected after the rebuild.
        int sel = i != null ? i.eid : 0;
        target.removeAllItems();
        setChatTarget();

        // tellui is copied and then cleared because addTell appends again; users no longer in
        // rinfo drop out.
        ArrayList a = new ArrayList( tellui );
        tellui.clear();
        for ( int l = 0; l < a.size(); l++ )
        {
            UserInfo ui = (UserInfo)a.get( l );
            addTell( ui, ui.entryid == sel );
        }
    }

    // keylistener

    public void keyTyped( KeyEvent e )
    {
    }

    public void keyPressed( KeyEvent e )
    {
        int c = e.getKeyCode();
        // Ctrl shortcuts apply only with the "kr" language setting: codes 38 and 40 step the speak
        // selection, and other keys go to ctrlTypeSelect.
        if ( e.isControlDown() && GameSetting.getSetting().isLanguage( "kr" ) )
        {
            if ( c == 38 )
            {
                target.ctrlSpeakSelect( true );
            }
            else if ( c == 40 )
            {
                target.ctrlSpeakSelect( false );
            }
            else
            {
                target.ctrlTypeSelect( c );
            }
        }
        // Every key press is consumed, with or without a shortcut.
        e.consume();
    }

    public void keyReleased( KeyEvent e )
    {
    }

    public UserInfo getUserInfo( int eid )
    {
        PlayerModel pm = con.getStage().getPlayerForEntryID( eid );
        // Returns null when the stage has no player for the entry id.
        return pm == null ? null : pm.getUserInfo();
    }

    // -----------------------------------------------------------------------

    /**
     * ロビーでのチャット。
     */
    public static class Lounge extends RotenChatLog
    {
        // chat target の設定
        protected void setChatTarget()
        {
            target.setRotenData( true );
        }

        // 送信抑止
        protected boolean restrictChat()
        {
            // The lounge blocks sending when restrict bit 2 is set.
            if ( ( con.getUserData().restrict & 2 ) != 0 )
            {
                return true;
            }
            return false;
        }

        protected boolean isShowMessage( ChatMessage msg )
        {
            // Only speakers with an entry in rinfo are shown.
            return rinfo.existsEntry( msg.speaker );
        }

        protected void processTellChat()
        {
            PlayerModel p = con.getPlayer();
            int t = target.getSelectedItem().eid;
            // The tell is added to the local log first, then sent via "tell_roten" with the host,
            // target and message; GetAmped2 is not null-checked here.
            if ( rinfo.existsEntry( t ) )
            {
                GetAmped2 amped = GetAmped2.getAmped2();
                ChatMessage m = new ChatMessage( (byte)10, p.getEntryID(),
                    input.getText() );
                addMessage( m );
                amped.onewayCommand( null, "tell_roten", new Object[] { rinfo.host, t, m } );
            }
        }

        protected void processRotenChat()
        {
            PlayerModel p = con.getPlayer();
            ChatMessage m = new ChatMessage( (byte)0, p.getEntryID(), input.getText() );
            int id = con.getChatCommand().analysID( input.getText() );
            if ( id > 0 && id != 107 )
            {
                return;
            }
            // Unlike the all-chat path, the roten message is not added to the log here.
            BasicAmpedEvent be = BasicAmpedEvent.create( p.getID(), 119, m );
            con.sendToServer( be );
        }

        protected void processSelectChatLog()
        {
            // target speak
            UserInfo ui = getUserInfo( chatlog.getSelectedEntryID() );
            // Unknown users and the player's own entry are ignored; a UserInfo from the player
            // list is preferred when one exists.
            if ( ui == null || con.getPlayer().getEntryID() == ui.entryid )
            {
                return;
            }
            if ( GetAmped2.getAmped2() != null )
            {
                UserInfo _ui = GetAmped2.getAmped2().getPlayerList().getByEntryID( ui.entryid );
                if ( _ui != null )
                {
                    ui = _ui;
                }
            }
            addTell( ui, true );
        }
    }

    /**
     * ルーム&ダンジョンでのチャット。
     */
    public static class Dungeon extends RotenChatLog
    {
        protected void setChatTarget()
        {
            // Dungeon shows every message and leaves the tell, roten and selection handlers empty.
            target.setRotenData( false );
        }

        // 送信抑止
        protected boolean restrictChat()
        {
            // Dungeon blocks sending when restrict bit 8 is set.
            if ( ( con.getUserData().restrict & 8 ) != 0 )
            {
                return true;
            }
            return false;
        }
    }
}
