/*
 * Builds a popup panel that lists the money and items just received and closes its dialog when the
 * close button is pressed. setup picks a heading from the type and then stacks rows top to bottom.
 * It adds a game-money row, a real-money row, a separator bar, one row per item and the close
 * button. Every add method shares the py cursor: each places its row at py and then advances it.
 * The panel's final height is the last py. paint draws a stretched border texture between
 * rborderTop and a 52-pixel bottom strip. It then paints the children over it.
 */
package ga2.laf.amped2;

import ga2.data.GachaData;
import ga2.data.UserItems.Item;
import ga2.setting.GameSetting;
import ga2.stage.GuardianReward;
import ga2.stage.TournamentReward;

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

public class TreasureGetPanel extends Container
{
  public static final int TYPE_REWARD = 0;
  public static final int TYPE_PRIZE = 1;
  public static final int TYPE_PRESENT = 2;
  public static final int TYPE_RETURN = 3;
  public static final int TYPE_CANNOT_GET = 4;

  public TreasureGetPanel()
  {
  }

  public void setup( int gameMoney, int realMoney, Item[] items )
  {
    // Only the first element is checked. A gacha item there gives the whole list the prize
    // heading, and anything else, including a null or empty array, gets the reward heading.
    if( items != null && items.length > 0 && items[0] instanceof GachaData.Item )
      setup( gameMoney, realMoney, items, TYPE_PRIZE );
    else
      setup( gameMoney, realMoney, items, TYPE_REWARD );
  }

  public void setup( int gameMoney, int realMoney, Item[] items, int type )
  {
    // py is the running y cursor, so the order of the add calls below is the on-screen order. A
    // type outside the five constants adds no heading and leaves rborderTop at 0.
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
      // The separator appears only when a money row sits above the item rows.
      if( gameMoney>0 || realMoney>0 ) addBar();
      for(int l=0; l<items.length; l++){
        addItem( items[l] );
      }
    } 

    // Worked example: reward type, 100 game money, no real money and two items. py goes 4, 40
    // after the heading, 66 after money, 72 after the bar, 152 after both items and 208 after the
    // close button, so the panel is 208 high.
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
    //label bar
    ImageFigure image = new ImageFigure();
    image.setBlend( 1 );
    image.setColor( new KWTColor(-76) );
    image.setImageName( "labelbar" );
    image.setRect( 14,py+16, 228,10 );
    addFigure( image );

    TextFigure t = new TextFigure( text );
    t.setTextStyle( new TextStyle( "title", new GLFontLayout( 1,1, 0,-5,0), null ), KWTManager.getLibrary() );
    t.setAlignment( 6 );
    t.setRect( 22,py, 40,28 );
    addFigure( t );

    // The heading block is 36 high. rborderTop records it so the border in paint starts below the
    // heading.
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

    // The net advance is 63, the same as rborderTop, so the border begins under the wrapped text
    // box, which spans py+5 to py+55.
    py += 63-5+5;
    rborderTop = 63;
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
    close = new AmpedButton();
    close.setIcon( "$kwtamped2/btn_close.agi" );
    close.setShadow( false );
    close.setRect( 64,py+10, 128,42 );
    close.addActionListener( this );

    add( close );

    // This advances py by 56 while the button spans py+10 to py+52. paint ends the border 52 above
    // the panel bottom, which is just above this button.
    py += 70-4-10;
  }

  int py;
  Texture rborder = KWTManager.getLibrary().getImage( "rborder" );;
  int rborderTop;
  AmpedButton close;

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
    i.setRect( 24,py, 216,40 );
    py += 40;
    add( i );
  }

  @Override
  public void paint( KWTGraphics g ){
    g.kglSetEnable( 3042, true ); // GL_BLEND
    g.kglSetBlend( 1 );
    g.kglColor1ui( 0xffffffff );
    // The border height is the panel height less the heading offset and the 52 bottom strip. In
    // the example above, 208-52-36 gives a 120-high border starting at y 36.
    rborder.draw( 20,rborderTop, bnd.w-40,bnd.h-52-rborderTop, g );
    g.kglSetEnable( 3042, false );
    super.paint(g);
  }

  @Override
  public void actionPerformed( ActionEvent e )
  {
    Object src = e.getSource();
    // Only the close button is handled. The panel ends only when its parent is an AmpedDialog, and
    // otherwise the click has no effect.
    if( src==close ){
      Component p = getParent();
      if( p instanceof AmpedDialog ) ((AmpedDialog)p).end();
    }
  }

  /**
   * Game-money row, 26 high: a localized label at the left, and the amount formatted by
   * getScoreString right-aligned across the row. Both sit over the c08 texture stretched with a
   * 1-pixel inset.
   */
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

      c08 = KWTManager.getLibrary().getImage( "c08" );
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

  /**
   * Like MoneyGet, except the money_rm texture takes the label's place. paint draws it at x 10,
   * centred vertically from its texture height, after the background and before the amount text.
   */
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

      icon = KWTManager.getLibrary().getImage( "money_rm" );
      c08 = KWTManager.getLibrary().getImage( "c08" );
    }

    TextFigure val;
    Texture icon;
    Texture c08;

    @Override
    public void paint( KWTGraphics g ){
      g.kglSetEnable( 3042, true ); // GL_BLEND
      g.kglSetBlend( 1 );
      g.kglColor1ui( 0xffffffff );
      c08.draw( 1,1, bnd.w-2,bnd.h-2, g );
      g.kglSetEnable( 3042, false );

      icon.draw( 10,(bnd.h-icon.getRectHeight())*0.5f, g );

      super.paint( g );
    }
  }

  /**
   * Fixed 40-high row: a one-item icon board shifted 3 pixels up and left, beside the item name
   * shrunk by reduceStrWidth to fit 170 pixels.
   */
  class ItemGet extends Container
  {
    ItemGet( Item item )
    {
      icon = new ItemIconBoard();
      icon.setItems( new Item[]{item} );
      icon.setRect( -3,-3,41,41 );
      add( icon );

      name = new TextFigure( item.getAmpedItem().getName() );
      name.setTextStyle( new TextStyle( "serif", new GLFontLayout(), null ), KWTManager.getLibrary() );
      name.setAlignment( 3 );
      name.setRect( 44,0, 170,40 );
      name.reduceStrWidth( 170, null );
      addFigure( name );
    }

    ItemIconBoard icon;
    TextFigure name;
    TextFigure num;
  }
}
