/*
 * Builds a reward popup panel that stacks rows top to bottom on the shared py cursor and sizes
 * itself to the final py. It adds a heading or description chosen by type, money rows, a
 * separator, one row per non-null item, an optional count line and a close button. Item rows
 * report their own height, which grows with a sent date and an expiry notice for terminable items.
 * When a guardian reward and stage connector are given, setup records whether the player's rank
 * rose. Pressing close then sends an emotion event to the server before ending the parent dialog.
 */
package ga2.laf.amped2;

import ga2.data.GachaData;
import ga2.data.UserItems.Item;
import ga2.data.UserItems.TerminableItem;
import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;
import ga2.stage.StageConnector;
import ga2.stage.TournamentReward;
import ga2.stage.event.PlayerEmotionEvent;

import java.util.Calendar;

import raldelin.geom.Rect2D;
import raldelin.gfx.font.GLFontLayout;
import raldelin.gfx.img.Texture;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextStyle;
import raldelin.kwt.event.ActionEvent;
import raldelin.util.RaldelinUtil;
import raldelin.util.ServerTime;

public class TreasureGetPanel2 extends Container
{
  public static final int TYPE_REWARD = 0;
  public static final int TYPE_PRIZE = 1;
  public static final int TYPE_PRESENT = 2;
  public static final int TYPE_RETURN = 3;
  public static final int TYPE_CANNOT_GET = 4;

  public TreasureGetPanel2()
  {
  }

  public void setup( int gameMoney, int realMoney, Item[] items )
  {
    // Passing no guardian reward or connector skips the rank check, so closing never sends the
    // event.
    setup( gameMoney, realMoney, items, null, null );
  }

  public void setup( int gameMoney, int realMoney, Item[] items, GuardianReward guardian, StageConnector con )
  {
    // The heading choice depends on the first item alone: a gacha item gives the prize title and
    // anything else the reward title.
    if( items != null && items.length > 0 && items[0] instanceof GachaData.Item )
      setup( gameMoney, realMoney, items, TYPE_PRIZE );
    else
      setup( gameMoney, realMoney, items, TYPE_REWARD );

    if( guardian != null && con != null ){
      this.con = con;
      // The rank index for the score stored in the reward is compared with the user's current rank
      // index, and rankup is true only when it strictly rose. con is assigned only here, so
      // actionPerformed sends nothing unless both arguments were non-null.
      int old = GameSetting.getSetting().rank.getRank(guardian.oldscore).idx;
      int rank = con.getUserData().info.getRank(true).idx;
      rankup = old<rank;
    }
  }

  public void setup( int gameMoney, int realMoney, Item[] items, int type )
  {
    // A more of -1 means no count line is added.
    setup( gameMoney, realMoney, items, type, -1 );
  }

  public void setup( int gameMoney, int realMoney, Item[] items, int type, int more )
  {
    py += 4;

    switch( type ){
    case TYPE_REWARD:
      addLabel( "$treasureget.title" );  break;
    case TYPE_PRIZE:
      addLabel( "$treasureget.title2" ); break;
    case TYPE_PRESENT:
      addLabel( "$treasureget.title3" ); break;
    case TYPE_RETURN:
      addDesc( "$mail.present.return" ); break;
    case TYPE_CANNOT_GET:
      addDesc( "$mail.present.cannotget" ); break;
    }

    if( gameMoney>0 ) addMoney(gameMoney);
    if( realMoney>0 ) addRealMoney(realMoney);
    if( items != null && items.length > 0 ){
      if( gameMoney>0 || realMoney>0 ) addBar();
      for(int l=0; l<items.length; l++){
        // Null entries are skipped and take no vertical space.
        if( items[l] != null ) addItem( items[l] );
      }
    } 

    // The count line is added only for a positive more, after the items and before the close
    // button.
    if( more>0 ){
      addComment( GameSetting.getSetting().getLocalText("$gacha.label.present.get_number",more) );
    }

    addClose();

    setRect( 0,0, 264, py );

    playSound( 0x408 );
  }

  public void setup( TournamentReward r ){
    setup( r.gamemoney, 0, r.winitems, TYPE_REWARD );
  }
  public void setup( GuardianReward r ){
    setup( r.gamemoney, 0, r.winitems, TYPE_REWARD );
  }

  void addLabel( String text )
  {
    ImageFigure image = new ImageFigure();
    image.setBlend( 1 );
    image.setColor( new KWTColor(-1) );
    image.setImageName( "bg_title" );
    // The title background starts 6 above py and is 38 high, covering the 36-high heading block.
    image.setRect( 14,py-6, 228,38 );
    addFigure( image );

    TextFigure t = new TextFigure( text );
    t.setTextStyle( new TextStyle( "title", new GLFontLayout( 1,1, 0,-5,0), null ), KWTManager.getLibrary() );
    t.setAlignment( 6 );
    t.setRect( 45,py, 40,28 );
    addFigure( t );

    py += 36;
    rborderTop = 36;
  }

  void addDesc( String text )
  {
    TextFigure t = new TextFigure( text );
    t.setTextStyle( new TextStyle( "serif", new GLFontLayout(), null ), KWTManager.getLibrary() );
    t.setRect( 22,py+5, 216,50 );
    t.setWrapText( true );
    addFigure( t );

    // The net advance is 63, equal to rborderTop, so the border starts under the description box.
    py += 63-5+5;
    rborderTop = 63;
  }

  void addComment( String text )
  {
    TextFigure t = new TextFigure( text );
    t.setTextStyle( new TextStyle( "serif", new GLFontLayout(), null ), KWTManager.getLibrary() );
    t.setAlignment( 1 );
    t.setRect( 22,py+5, 216,50 );
    t.setWrapText( true );
    addFigure( t );

    // The text box is 50 high but py moves only 20. paint subtracts clearance from the border
    // height, so the border ends above the count text. Without a count line, clearance stays 0.
    clearance = 20;
    py += clearance;
  }

  void addBar()
  {
    ImageFigure image = new ImageFigure();
    image.setImageName( "r02" );
    image.setColor( new KWTColor(-76) );
    image.setRect( 24,py+2, 216,2 );
    addFigure( image );

    py += 4+2;
  }

  void addClose()
  {
    close = new AmpedButton2();
    close.setIcon( "$kwtamped2/btn_close.agi" );
    close.setShadow( false );
    close.setRect( 64,py+10, 128,42 );
    close.addActionListener( this );

    add( close );

    // The button spans py+10 to py+52 while py advances by 56, and the border ends 52 above the
    // panel bottom.
    py += 70-4-10;
  }

  int py;
  int clearance;
  Texture rborder = KWTManager.getLibrary().getImage( "rborder" );;
  int rborderTop;
  StageConnector con;
  boolean rankup;
  AmpedButton2 close;

  void addMoney( int g )
  {
    MoneyGet m = new MoneyGet( g );
    m.setRect( 24,py, 216,26 );
    py += 26;
    add( m );
  }

  void addRealMoney( int g )
  {
    RealMoneyGet m = new RealMoneyGet( g );
    m.setRect( 24,py, 216,26 );
    py += 26;
    add( m );
  }

  void addItem( Item item )
  {
    ItemGet i = new ItemGet( item );
    // The row height comes from ItemGet: 40 for a plain item, 50 with a sent date, and 70 when an
    // expiry notice is added too.
    int h = i.getHeight();
    i.setRect( 24,py, 216,h );
    py += h;
    add( i );
  }

  @Override
  public void paint( KWTGraphics g ){
    g.kglSetEnable( 3042, true ); // GL_BLEND
    g.kglSetBlend( 1 );
    g.kglColor1ui( 0xffffffff );
    // Example: reward type, no money, one item with a sent date, and a count of 3. py goes 4, 40,
    // 90, 110, 166, and the border starts at 36 and is 166-52-36-20 = 58 high.
    rborder.draw( 20,rborderTop, bnd.w-40,bnd.h-52-rborderTop-clearance, g );
    g.kglSetEnable( 3042, false );
    super.paint(g);
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    Object src = e.getSource();
    if( src==close ){
      // The button is disabled before anything is sent or the dialog is ended.
      close.setEnabled( false );
      // Only after a confirmed rank-up does this build the emotion event for the local player,
      // with the player's ID as its single argument, and send it through the stored connector.
      if( con!=null && rankup )con.sendToServer( PlayerEmotionEvent.create( con.getPlayer(), 0, new Object[]{ con.getPlayer().getID() } ) );
      Component p = getParent();
      if( p instanceof AmpedDialog ) ((AmpedDialog)p).end();
    }
  }

  class MoneyGet extends Container
  {
    MoneyGet( int g )
    {
      label = new TextFigure( GameSetting.getSetting().getLocalText("$treasureget.label.money") );
      label.setColor( new KWTColor(-3407617) );
      label.setTextStyle( new TextStyle( "serif", null, new KWTColor(255) ),
                          KWTManager.getLibrary() );
      label.setAlignment( 3 );
      label.setRect( 8,0, 100,26 );
      addFigure( label );

      val = new TextFigure( RaldelinUtil.getScoreString(g) );
      val.setColor( new KWTColor(-3407617) );
      val.setTextStyle( new TextStyle( "C21big", null, new KWTColor(255) ),
                        KWTManager.getLibrary() );
      val.setAlignment( 5 );
      val.setRect( 0,2, 206,26 );
      addFigure( val );

      // Same layout as the first panel's money row, but the background texture is panel_4.
      c08 = KWTManager.getLibrary().getImage( "panel_4" );
    }

    TextFigure label;
    TextFigure val;
    Texture c08;

    @Override
    public void paint( KWTGraphics g ){
      g.kglSetEnable( 3042, true ); // GL_BLEND
      g.kglSetBlend( 1 );
      g.kglColor1ui( 0xffffffff );
      c08.draw( 1,1, bnd.w-2,bnd.h-2, g );
      g.kglSetEnable( 3042, false );

      super.paint( g );
    }
  }

  class RealMoneyGet extends Container
  {
    RealMoneyGet( int g )
    {
      val = new TextFigure( RaldelinUtil.getScoreString(g) );
      val.setColor( new KWTColor(0x60CCFFFF) );
      val.setTextStyle( new TextStyle( "C21big", null, new KWTColor(255) ),
                        KWTManager.getLibrary() );
      val.setAlignment( 5 );
      val.setRect( 0,2, 206,26 );
      addFigure( val );

      // The icon is a child figure rather than a texture drawn in paint. Its position is therefore
      // set in setRect below.
      icon = new ImageFigure( "$kwtamped2/money_rm.agi" );
      icon.setBlend( 1 );
      addFigure( icon );

      c08 = KWTManager.getLibrary().getImage( "panel_4" );
    }

    TextFigure val;
    ImageFigure icon;
    Texture c08;

    @Override
    public void setRect( float x, float y, float width, float height, float pivotX, float pivotY ){
      // Centres the icon vertically in the new height before the base setRect runs. For a 26-high
      // row and an icon 20 high, y becomes 3.
      Rect2D r = icon.getSubBounds(new Rect2D());
      icon.setRect( 10,(height-r.h)*0.5f, r.w,r.h );
      super.setRect(x, y, width, height, pivotX, pivotY);
    }
    @Override
    public void paint( KWTGraphics g ){
      g.kglSetEnable( 3042, true ); // GL_BLEND
      g.kglSetBlend( 1 );
      g.kglColor1ui( 0xffffffff );
      c08.draw( 1,1, bnd.w-2,bnd.h-2, g );
      g.kglSetEnable( 3042, false );

      super.paint( g );
    }
  }

  class ItemGet extends Container
  {
    ItemGet( Item userItem )
    {
      // sentStr and expStr stay null unless the item is a terminable item with terminability
      // enabled and a positive startTime.
      String nameStr = userItem.getName(), sentStr = null, expStr = null;
      if( userItem instanceof TerminableItem ){
        TerminableItem item = (TerminableItem)userItem;
        long start = item.startTime;
        if( item.isTerminable() && start>0 ){
          Calendar sent = ServerTime.getCalendarInstance();
          sent.setTimeInMillis(start);
          // The same calendar is passed four times as format arguments to the localized sent-date
          // text.
          sentStr = GameSetting.getSetting( ).getLocalText("$mail.present.sentdate", sent,sent,sent,sent );
          // The end time is the start plus usableDays whole days in milliseconds. For example, 7
          // days adds 604,800,000.
          long end = start + ( ( (TerminableItem)userItem ).usableDays*24*60*60*1000L );
          if( end<=ServerTime.getTime() ){
            // 期限切れ
            userItem = userItem.clone();
            userItem.num = 0;
            expStr = GameSetting.getSetting( ).getLocalText("$mail.present.expired");
          }
        }
      }

      icon = new ItemIconBoard2();
      icon.setDisableRankCheck( false );
      icon.setBalloonHelp( true );
      icon.setItems( new Item[]{userItem} );
      icon.setRect( -3,-3,41,41 );
      add( icon );

      name = new TextFigure( nameStr );
      name.setTextStyle( new TextStyle( "serif", new GLFontLayout(), null ), KWTManager.getLibrary() );
      name.setAlignment( 3 );
      name.setRect( 44,0, 170,40 );
      name.reduceStrWidth( 170, null );
      addFigure( name );
      // height starts at 0 and is increased for each line added, so getHeight can give addItem the
      // row size.
      height += 40;

      // An expiry notice can only exist alongside a sent date, because both come from the same
      // time check.
      if( sentStr != null ){
        sent = new TextFigure( sentStr );
        sent.setRect( 44,30, 170,10 );
        sent.reduceStrWidth();
        addFigure( sent );
        height += 10;

        if( expStr != null ){
          // The name and the notice are recoloured to mark the expired item. The wrapped notice
          // sits below the sent date at y 45.
          name.setColor( new KWTColor(-858993409) );
          exp = new TextFigure( expStr );
          exp.setColor( new KWTColor(-865704193) );
          exp.setRect( 44,45, 170,20 );
          exp.setWrapText( true );
          addFigure( exp );
          height += 20;
        }
      }
    }

    ItemIconBoard2 icon;
    TextFigure name;
    TextFigure sent;
    TextFigure exp;
    int height;

    int getHeight(){
      return height;
    }
  }
}
