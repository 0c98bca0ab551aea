/*
 * Darkens the area around a target component, leaving a hole over it. The frame value f, which
 * show plays from 0 to 1 and hide from 1 to 0, moves the hole from base (the own bounds enlarged
 * by 32 px per side) to the target's rectangle. It also sets the shade's opacity to f*0.7. The
 * target rectangle is recomputed from its global matrix on every updateFrame, so the hole follows
 * a moving target.
 */
package ga2.laf.amped2;

import java.util.Hashtable;

import raldelin.geom.Rect2D;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTMethod;

public class HighlightMask extends Container
{
   Rect2D base = new Rect2D();
   Rect2D target = new Rect2D();
   Component ctarget;
   Rect2D r_1 = new Rect2D();
   KWTMatrix m_1 = new KWTMatrix();

   //================================================================
   // 初期化
   //================================================================
   public HighlightMask()
      { this( 1f ); }
   public HighlightMask( float speed )
   {
      Hashtable t = new Hashtable();
      t.put( "show", new KWTMethod().play( 0f, 1f, 5f*speed, 1, true ) );
      t.put( "hide", new KWTMethod().play( 1f, 0f, 10f*speed, 1, true ) );
      setMethods( t );
      setMouseAccessible( false );
   }

   //================================================================
   // work
   //================================================================
   public void updateLayout()
   {
      base.set( bnd.x-32, bnd.y-32, bnd.w+64, bnd.h+64 );
   }
   public void setTarget( Component c )
   {
      ctarget = c;
      setTargetRect( c );
   }
   public void updateFrame()
   {
      super.updateFrame();
      setTargetRect( ctarget );
   }
   private void setTargetRect( Component c )
   {
      // A null target leaves the last computed rectangle in place.
      if ( c != null )
      {
         // 枠を表示するターゲットは、対象コンポーネントより少し拡大
         KWTMatrix m = c.getGlobalMatrix( m_1.init() );
         target.set( 0, 0, c.bnd.w, c.bnd.h );
         m.transform( target );
         // Adds 4 px per side to the transformed rectangle, so width and height grow by 8.
         target.x -= 4;
         target.y -= 4;
         target.w += 8;
         target.h += 8;
      }
   }

   //================================================================
   // グローバルマトリックスは無視し、直接描画
   //================================================================
   public void paint( KWTGraphics g )
   {
      float f = getFrame();
      g.kglSetEnable( 3042, true );
      g.kglSetBlend(1);

      // わくを表示する
      Rect2D.interpolate( base, target, f, r_1 );
      g.setFill( 0, 0, 0, f*0.7f );
      // Left and right bands span the full base height, while top and bottom bands only span the
      // hole's width, so no corner is shaded twice under blending.
      if ( r_1.x > base.x ) g.fillRect( base.x, base.y, r_1.x-base.x, base.h, 0 );
      if ( r_1.x+r_1.w < base.x+base.w ) g.fillRect( r_1.x+r_1.w, base.y, base.x+base.w - (r_1.x+r_1.w), base.h, 0 );
      if ( r_1.y > base.y ) g.fillRect( r_1.x, base.y, r_1.w, r_1.y-base.y, 0 );
      if ( r_1.y+r_1.h < base.y+base.h ) g.fillRect( r_1.x, r_1.y+r_1.h, r_1.w, base.y+base.h - (r_1.y+r_1.h), 0 );

      // Switched off again before the children are painted, so it only affects the shade bands.
      g.kglSetEnable( 3042, false );
      super.paint( g );
   }
}
