/*
 * Displays a chat log as a vertical stack of at most 200 message entries, each placed directly
 * below the previous one with a small gap. addMessage turns a ChatMessage into an inner Message,
 * which builds a name label and a text figure coloured by the message type and by how the speaker
 * relates to the local user, then appends it and keeps the scroll position steady or pinned to the
 * bottom. The msgs array, size and selected are shared state and are read and changed under
 * synchronized(this). Message reads the outer mapper, user, guild, relation and colour settings
 * when it is built, so those setters should be called before messages are added; setUserRelations
 * restyles the entries that already exist.
 */
package ga2.laf.amped2;

import ga2.data.GuildData;
import ga2.data.UserInfo;
import ga2.data.UserRelations;
import ga2.data.net.ChatMessage;
import ga2.setting.GameSetting;

import java.util.ArrayList;
import java.util.Arrays;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

/**
 * Painting, hit testing and control points all walk msgs from index 0, relying on y increasing
 * with the index.
 */
public class ChatLog extends Component
{
    /**
     * Number of filled slots; the entries in use are msgs[0..size-1], in top-to-bottom order.
     */
    int size  ;
    /**
     * The capacity of 200 matches the limit checked in addMessage.
     */
    Message[] msgs = new Message[200] ;
    UserInfoMapper uimapper                   ;
    /**
     * Vertical gap added below each entry, both in layout and in hit testing.
     */
    float margin   = 2 ;
    /**
     * Index of the hovered entry, or -1 when none; it drives the cursor, the highlight and the
     * getSelected* accessors.
     */
    int selected  = -1 ;

    KWTCursor fingercurs ;

    /**
     * -1 means unknown, which turns off the "self" check in getRelationType.
     */
    int myhash = -1 ;
    UserRelations relations ;
    /**
     * 0 turns off the guild membership check in getRelationType.
     */
    int myGuildID ;
    GuildData guild ;

    /**
     * When 1, setupText gives the text the base colour 0xff before any type-specific colour is
     * applied.
     */
    int basecolortype ;

    public ChatLog()
    {
        // Fetched once and returned by getCursor whenever an entry is hovered.
        fingercurs = KWTManager.getLibrary().getCursor("finger") ;
    }

    /**
     * Width follows the parent so text fits the scroll pane. Height is the bottom of the last
     * entry plus margin: last y=100, h=16, margin 2 gives 118; an empty log gives 0.
     */
    public Vector2D getPreferredSize(Vector2D buf)
    {
        // Preferred size using parent's size.
        Component  parent = this.getParent() ;
        float w = parent != null ? parent.bnd.w : bnd.w    ;
        Vector2D d ;
        synchronized(this){
            d = buf.set( w , size <= 0 ? 0 : ( msgs[size-1].y + msgs[size-1].h + margin) ) ;
        }
        return d ;
    }

    public void  setUserInfoMapper  ( UserInfoMapper    mapper   ) { uimapper = mapper ; }
    public void  setMyUserID      ( int hash           ) { myhash = hash                            ; } 
    public void setMyGuildID      ( int id             ) { myGuildID = id                           ; }
    public void setGuild          ( GuildData guild    ) { this.guild = guild                       ; }
    /**
     * Each existing entry is restyled under the lock. The other setters affect only entries built
     * later, until this method runs again.
     */
    public void setUserRelations  ( UserRelations r    ) {
        relations = r ;
        synchronized(this){
            for( int l = 0 ; l < size ; ++l ) { msgs[l].updateRelation() ; }
        }
    } 
    public void setBaseColorType( int type ) { this.basecolortype = type ; }

    public void clearMessages(){
        synchronized(this){
            java.util.Arrays.fill( msgs , null ) ; size = 0 ; selected = -1 ;
        }
    }
    /**
     * The bottom check runs before the append: if the component's offset p.y plus its height fits
     * in the viewport, the end is already visible and the view follows the new message.
     */
    public void addMessage( ChatMessage cm )
    {
        float viewportH = 0 ;
        boolean bottom = false ;
        Component parent = this.getParent() ;
        if( parent instanceof ScrollPane ){
            viewportH =  ( ( ScrollPane )parent ).getViewportSize( new Vector2D() ).y     ;
            if( p.y + bnd.h <= viewportH ) bottom = true ;
        }

        boolean         removed     = false                ;
        float           removedSize = 0                    ;
        // Built outside the lock, using the current width bnd.w.
        Message         m           = createMessage( cm )  ;
        synchronized(this){
            // When the log is full, the oldest entry is dropped first and its height plus margin
            // is kept for the scroll correction.
            if (size >= 200) {
                // remove top.
                removed     = true                     ;
                removedSize = msgs[0].h + margin ;
                removeMessage(0) ;
            }
            // The first entry starts at margin; a later one sits below the last, e.g. y=20, h=16,
            // margin 2 gives 38.
            m.y      = (size <= 0 ? margin : (msgs[size-1].y + msgs[size-1].h + margin)) ; 
            msgs[size++] = m ;
        }
        // Revalidate first, so the preferred size read next includes the new entry.
        revalidate();

        Vector2D v = getPreferredSize( new Vector2D() ) ;
        if( bottom ){
            // Scroll to the new bottom so the latest line stays visible.
            this.scrollRectToVisible( new Rect2D( 0 , v.y , 0 , 0 ) ) ;
        }else if( removed ){
            // keep the current view steady after the top message was dropped.
            float newY = Math.max( -p.y - removedSize , 0 ) ;
            this.scrollRectToVisible( new Rect2D( 0 , newY , 0 , 0 ) ) ;
        }
    }

    /**
     * Shifts every later entry one slot down the array and raises its y by the removed entry's
     * height plus margin, e.g. 26+2=28. A selection after i moves with its entry and a selection
     * at i is cleared; i is not range-checked.
     */
    public void removeMessage( int i ){
        synchronized(this){
            float dec = msgs[i].h + margin ;
            for( int l = i ; l < size-1 ; ++l ){
                Message m = msgs[l+1] ; m.y -= dec ; msgs[l] = m ;
            }
            --size ;
            if( selected > i ) --selected ; else if( selected == i ) selected = -1 ;
        }
    }


    public KWTCursor getCursor(){
        if( selected >= 0 ) {
            return fingercurs ;
        }else{
            return super.getCursor() ;
        }
    }

    public void paint( KWTGraphics g ){
        int l = 0 ;  float miny ;  float maxy ;
        Rect2D r = this.getVisibleRect() ;
        miny = r.y     ;
        maxy = r.y + r.h ;

        synchronized(this){
            // skip the messages above the current view.
            for ( l = 0 ; l < size ; ++l ) {
                // check for visible messages of current view.
                if( msgs[l].y + msgs[l].h >= miny ) break ;
            }
            for ( ; l < size ; ++l ) {
                // A separator is drawn under every painted entry.
                msgs[l].paint( ( l == selected ) ,  g  ) ;
                this.drawSeparator( msgs[l].y + msgs[l].h ,  g ) ;
                // check last message.
                if( msgs[l].y + msgs[l].h >= maxy   ) break ;
            }
        }
        // Called after the entries, so anything drawn by the base class appears on top of them.
        super.paint(g) ;
    }

    public void drawSeparator( float y, KWTGraphics g){
        g.setFill( 0x666666ff ) ;
        // A one-pixel line just below the entry, inset 8 on each side.
        g.fillRect ( 8 , y + 1 , this.bnd.w - 16 , 1 , 0 ) ;
    }

    protected Message createMessage  ( ChatMessage cm  ){
        // The width is fixed when the entry is built; later resizes do not re-layout existing
        // entries.
        return new Message(cm, bnd.w) ;
    }

    public int selectedIndexOf( float x, float y ){
        synchronized(this){
            if( size == 0 ) return -1 ;
            // entries may have variable heights.
            for( int l = 0 ; l < size ; ++l ){
                Message m = msgs[l]      ;
                // Each entry's range includes the margin below it, so gaps belong to the entry
                // above. Points above the first entry (y < margin) return -1.
                if( y >= m.y && y < m.y + m.h + margin ) return l ;
            }
        }
        return -1  ;
    }

    protected boolean processMouseEvent(MouseEvent e){
        switch (e.getID()) {
            // ID 501 posts an action event carrying the Message under the pointer as its payload.
            case 501 :{
                int i = selectedIndexOf(e.getX(), e.getY());
                if (i != -1) {
                    super.postActionEvent("", e.getModifiers(), msgs[i]);
                }
                break;
            }
            case 503 :
            case 506 : {
                int i = selectedIndexOf(e.getX(), e.getY());
                // Only a change of hover triggers a repaint, and the sound plays only when the
                // change lands on an entry.
                if (i != selected) {
                    selected = i;
                    if (i >= 0) {
                        playSound(1003);
                    }
                    repaint();
                }
                break;
            }
            case 507 : {
                // ID 507 clears the hover.
                selected = -1;
                repaint();
                break;
            }
        }
        return super.processMouseEvent(e);
    }

    public int getSelectedEntryID()   {
        // Returns the message's speaker id, which is -1 for messages that carry their own name.
        return selected < 0 ? -1 : msgs[selected].msg.speaker ;
    }
    public int getSelectedUserID()   {
        // Returns the hash resolved in setupName; it stays 0 when no user info was found.
        return selected < 0 ? -1 : msgs[selected].uidhash ;
    }
    public int getSelectedIndex()   {
        return selected ;
    }
    public int getSelectedType() {
        return selected < 0 ? -1 : msgs[selected].msg.type ;
    }

    public Message getMessage( int i ){
        // Bounds are checked against the array capacity rather than size.
        return (i >= 0 && i < msgs.length) ? msgs[i] : null ;
    }
    
    /**
     * Resolves a speaker id to user info; a null result leaves the entry's name blank.
     */
    public interface UserInfoMapper{ UserInfo getUserInfo( int speaker ) ; } 

    /**
     * Non-static, so every entry reads the ChatLog's mapper, identity, relations, guild, colour
     * type and width.
     */
    public class Message{
        ChatMessage msg  ;
        /**
         * y is the top within the log; h is 16 for one line and 26 for several lines.
         */
        float         y,h ;
    
        int           uidhash  ;
        TextFigure      name  ;
        RichTextFigure    text  ;
    
        /**
         * Drawn at the left edge, tinted with iconc.
         */
        Texture          icon  ;
        int             iconc  ;

        Message( ChatMessage m, float w ){
            this.msg = m  ;   h = 16 ;
            // Name first: setupText's type 10 case calls getRelationType, which needs the uidhash
            // that setupName resolves.
            setupName(m) ;
            setupText(m,w) ;
            // With several lines, the name moves down to y 8 and the text box grows to 30 high.
            // Without a name, the text starts at x 28. With a name at w=400, the text is
            // 400-140=260 wide.
            int num = text.getLines() ;
            if (num > 1) {
                if (name != null) {
                    name.setRect(22, 8, 120, 30);
                    text.setRect(136, 1, w - 112 - 24 - 4, 30, msg.isInfoMsg());
                } else {
                    text.setRect(22 + 6, 1, w - 22 - 6 - 4, 30, msg.isInfoMsg());
                }
                h = 16 + 10;
            }
        }
        
        private void setupName(ChatMessage m){
            // disable name label when type is greater than 10 (except string type none)
            if( m.type >= 11 )
            {
                name = null ;  return ;
            }

            name = new TextFigure() ;
            name.setRect( 22 , 2 , 120 , 16 ) ;
            name.setTextStyle( new TextStyle( "gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor(0xcc3300ff) ) , null ) ;

            if( m.speaker == -1 )
            {
                // no speaker entry: name and user hash come with the message.
                name.setText( m.name )   ;
                this.uidhash = m.uidhash ;
            }else{
                // With no mapper or no matching user, the name text stays unset and uidhash stays
                // 0.
                UserInfo ui = uimapper == null ? null : uimapper.getUserInfo(m.speaker) ;
                if( ui != null ){
                    name.setText( ui.name ) ;
                    this.uidhash = ui.useridhash ;
                }
            }
            // The first style therefore depends on the relations known at creation time.
            updateRelation() ;
        }
        // packs the components into an RGBA int.
        private int getColor( int r , int g , int b ) { return r * 0x1000000 + g * 0x10000 + b * 0x100 + 0xff ; }

        /**
         * Checks run in priority order: self 1, friend 2, blacklist 3, guild member 4, otherwise
         * -1. A friend who is also a guild member yields 2.
         */
        public int getRelationType(){
            int type = -1 ;
            if(       myhash != -1 && myhash == uidhash              ){ type = 0x1 ; }
            else if(  relations != null && relations.isFriend( uidhash ) ){ type = 0x2 ; }
            else if(  relations != null && relations.isBlackList(uidhash) ){ type = 0x3 ; }
            else if( myGuildID != 0 && guild != null && guild.getMember(uidhash) != null ){ type = 0x4 ; }
            return type ;
        }

        public void updateRelation(){
            // Negative types keep the default name style from setupName.
            if( msg.type < 0 ) return ;
            // only types with a name label.
            if( msg.type > 10 ) return ;
            // Cleared first so that an entry losing its relation also loses its icon.
            icon = null ;

            int type = getRelationType() ;
            switch( type ){
                case 0x1  :{
                    name.setTextStyle( new TextStyle("gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor( 0x6699ccff        ) ) , null ) ;
                    icon = KWTManager.getLibrary().getImage( "icon_p"        ) ;
                    iconc = 0xffffffff ;
                    break ;
                }
                case 0x2  :{
                    name.setTextStyle( new TextStyle("gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor( 0x669900ff ) ) , null ) ;
                    icon = KWTManager.getLibrary().getImage( "icon_friend"   ) ;
                    iconc = 0x99cc00ff ;
                    break ;
                }
                case 0x3  :{
                    name.setTextStyle( new TextStyle("gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor( 0x999999ff ) ) , null ) ;
                    // Blacklisted speakers get no icon, and their name colour is overridden as
                    // well.
                    name.setColor( new KWTColor( 0xff ) ) ;
                    break ;
                }
                case 0x4  :{
                    name.setTextStyle( new TextStyle("gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor( 0x669900ff ) ) , null ) ;
                    icon = KWTManager.getLibrary().getImage( "icon_guild"    ) ;
                    iconc = 0x3399ccff ;
                    break ;
                }
                // Restores the same style setupName applied, so an entry without a relation looks
                // like a newly built one.
                default:{ name.setTextStyle( new TextStyle("gothic" , new GLFontLayout(1,1,0,0,0) , new KWTColor( 0xcc3300ff      ) ) , null ) ; }
            }
        }

        private void setupText( ChatMessage m, float w ) {
            this.text        = new RichTextFigure() ;
            this.text.setRect( 136 , 2 , w - 112 - 24 - 4 , 16 ) ;
            KWTColor c = new KWTColor( 0xffffffff ) ;

            // After the base colour is applied, c is reset for later cases. Cases 0 and 3 keep
            // this base colour; cases that call setColor replace it.
            if( basecolortype == 1 ){ c.set( 0xff ) ; text.setColor( c ) ; c.set( 0xffffffff ) ; }
            switch(m.type){
                case 0 :
                {
                    this.text.setOriginalText(m.msg)                               ;
                    break ;
                }
                // => yellow
                case 1  :{
                    c.set( 0xff , 0xc7 , 0x00 , 0xff )  ; text.setColor( c ) ;
                    this.text.setOriginalText(m.msg)   ;
                    break ;
                }
                // => sky-blue
                case 2 :
                {
                    c.set( 0x7f , 0xe9 , 0xff , 0xff  ) ; text.setColor( c ) ;
                    this.text.setTextStyle( new TextStyle("gothic",null, new KWTColor(0xff) ) ) ;
                    this.text.setOriginalText(m.msg)   ;
                    break ;
                }
                case 3 :{
                    this.text.setOriginalText(m.msg) ;
                    break ;
                }
                // => orange
                case 4 :
                {
                    c.set( 0xff , 0x8d , 0x00 , 0xff ) ; text.setColor( c ) ;
                    this.text.setTextStyle( new TextStyle("gothic",null, new KWTColor( 0xff ) ) ) ;
                    this.text.setOriginalText(m.msg) ;
                    break ;
                }
                // => pink
                case 5 :{
                    this.text.setTextStyle( new TextStyle("gothic",null, new KWTColor( 241 , 93 , 173 ) ) ) ;
                    this.text.setOriginalText(m.msg) ;
                    break ;
                }
                // => purple
                case 6 :{
                    this.text.setTextStyle( new TextStyle("gothic",null, new KWTColor( 197 , 39 , 226 ) ) ) ;
                    this.text.setOriginalText(m.msg) ;
                    break ;
                }
                case 7  :{
                    // Larger 1.2 layout, plus text effect 4 with the colour (255,0,0).
                    TextStyle ts=new TextStyle("gothic" , new GLFontLayout( 1.2f , 1.2f , 0 , 0 , 0 ) , new KWTColor( 255 , 255 , 255 ) ) ;
                    ts.efx = 4 ; ts.efxval = new KWTColor( 255 , 0 , 0 ) ;
                    this.text.setTextStyle( ts ) ;
                    this.text.setOriginalText (  m.msg   ) ;
                    break ;
                }
                case 10 :{
                    KWTColor sc = new KWTColor( 0xcc3300ff ) ;
                    // For a blacklisted speaker only the style colour sc changes; for anyone else
                    // the text colour c changes.
                    int type = this.getRelationType() ;
                    switch( type ){
                        case 0x3  :{
                            sc.set( 0xa4ff00ff ) ;
                            break ;
                        }
                        default   : { c.set( 0xffcc00ff ) ; }
                    }
                    // With the "us" language only colour c is applied; otherwise the sc style is
                    // set first and c is still applied after it.
                    if( GameSetting.getSetting().isLanguage( "us" ) ){
                        c.set( 0xffc0c0ff ) ;
                    }else{
                        this.text.setTextStyle( new TextStyle( "gothic" , null , sc ) ) ;
                    }
                    text.setColor( c )  ;
                    this.text.setOriginalText (  m.msg   ) ;
                    break ;
                }
                // info messages type
                case 11 :
                case 12 :{
                    // Info messages have no name, so the text spans from x 28; they use setText
                    // rather than setOriginalText.
                    this.text.setRect( 22 + 6 , 2 , w - 22 - 6 - 4 , 16 ) ;
                    this.text.setText( m.msg ) ;
                    icon = KWTManager.getLibrary().getImage( "icon_info"       ) ;
                    iconc =  0xffffffff ;
                    break ;
                }
                default:{}
            }
        }
        private TextStyle getInfoTextStyle(){
            TextStyle ts = new TextStyle( "gothic" , new GLFontLayout(1,1,0.3f,0,0) , null ) ;
            return ts ;
        }


        public ChatMessage getMessage(){ return this.msg  ; }

        /**
         * Draw order is highlight, icon, name, then text, all offset by the entry's y.
         */
        public void paint( boolean sel , KWTGraphics g ){
            if( sel ){
                g.setFill( 0x444444ff  ) ;
                // The highlight is inset 4 horizontally and 2 vertically inside the entry.
                g.fillRect ( 4 , y + 2 , ChatLog.this.bnd.w - 8 , this.h - 4 ,  1 ) ;
            }

            if( this.icon != null ){
                // 3042 = GL_BLEND
                g.kglSetEnable( 3042 , true ) ;
                // Blending is enabled only around the icon draw, so the name and text are drawn
                // with it off.
                g.kglSetBlend( 1 ) ;
                g.kglColor1ui( iconc ) ;
                this.icon.draw( 4 , y + 0 , g ) ;
                g.kglSetEnable( 3042 , false ) ;
            }

            if( name != null) this.name.paint( 0, y , g ) ;
                              this.text.paint( 0, y , g ) ;
        }

        @Override
        public String toString (){
            // A missing name label prints as "null".
            return "Message " + ( this.name != null ? this.name.getText() : null ) + " : " + this.text.getText() ;
        }
    }

    // Provide custom clipping validation on top of Component.getControlComponents()
    public void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) {
        // Adds one point per visible entry, at x 2 and the entry's top, turned into global
        // coordinates. It uses the same visible-range scan as paint.
        if (!isMouseAccessible()) {
            return;
        }
        int i = 0;
        Rect2D r = this.getVisibleRect();
        float miny = r.y;
        float maxy = r.y + r.h;
        for (i = 0; i < size; ++i) {
            // check for visible messages of current view.
            if (msgs[i].y + msgs[i].h >= miny) {
                break;
            }
        }
        for (; i < size; ++i) {
            // Vectors come from a shared pool and are handed to the caller through result.
            Vector2D v  = Vector2DPool.get();
            // The scratch matrix is reset before the global transform is computed into it.
            v.set(2, msgs[i].y).transform(this.getGlobalMatrix(tmpm.init()));
            System.err.println("target!!! : " + v + ", ChatLog");
            result.add(v);
            // check last message.
            if (maxy < msgs[i].y + msgs[i].h) {
                break;
            }
        }
    }
}
