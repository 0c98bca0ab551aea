/*
 * Draws a horizontal HP bar whose full width stands for gaugemax*10 HP. Higher values wrap into
 * stacked layers, each filled with the next colour from the ctable row picked by colortype. setHP,
 * reached through setParam, stores the new value and starts a small state machine kept in phase,
 * movehp and remaintime. paint both draws the bar and advances that machine by the time elapsed
 * since its previous call. Phase 1 holds and flashes the changed segment for 500 ms, phase 2
 * slides movehp towards hp, phase 0 is idle and phase 10 marks that hp reached zero mid-animation.
 */
package ga2.laf.amped2;

import raldelin.gfx.img.Texture;
import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ParamDesc;

public class HPGauge2 extends Container
{
	public static final int
		PARAM_SETHP = 399,
		PARAM_CHANGEHP = 400,
		PARAM_GAUGEMAX = 401,
		PARAM_COLORTYPE = 402;

	public static final int
		COLOR_PLAYER = 0,
		COLOR_ENEMY_WEAK = 1,
		COLOR_ENEMY_NORMAL = 2,
		COLOR_ENEMY_BOSS = 3,
		COLOR_MP = 4,
		COLOR_EXP = 5,
		COLOR_POWER = 6,
		COLOR_POWERMAX = 7;

	static final ParamDesc
		gaugemaxdesc    = new ParamDesc( "TABWIDTH", PARAM_GAUGEMAX, 4, true, true ),
		colortypedesc  = new ParamDesc( "COLOR TYPE", PARAM_COLORTYPE, 4, true, true );

	static final int[][] ctable =
	{
		{ 0xFFCC00FF, 0xFF9900FF, 0xFF9900FF, 0xCC3300FF },
		{ 0xCC33CCFF, 0xCC99FFFF, 0xCC99FFFF, 0x990099FF },
		{ 0x669933FF, 0xCC99FFFF, 0xCC99FFFF, 0x990099FF },
		{ 0xCC33CCFF, 0xCC99FFFF, 0xCC99FFFF, 0x990099FF },
		{ 0x336699FF, 0x6699CCFF, 0x99CCFFFF, 0x336699FF },
		{ 0xCC3333FF, 0xCC3333FF, 0xCC3333FF, 0xCC3333FF },
		{ 0xB464FFFF, 0xB464FFFF, 0xB464FFFF, 0xB464FFFF },
		{ 0xFF0080FF, 0xFF0080FF, 0xFF0080FF, 0xFF0080FF },
	};

	Texture stripe = KWTManager.getLibrary().getImage( "stripe" );
	int colortype;
	int gaugemax = 25;
	int hp;
	boolean wrapgauge, nodanger, incmotion;

	/**
	 * Set only by setHP and paint. paint has no case for 10, so a gauge that hits zero while
	 * animating stays still until setHP moves it back to phase 1.
	 */
	int phase;
	float movehp;
	int remaintime;

	// visible
	int prevtime;
	boolean damage;

	//================================================================
	// paint
	//================================================================
	public void paint( KWTGraphics g )
	{
		int[] c = ctable[ colortype ];
		// Zero on the first paint, while prevtime is still 0, so the animation does not jump by
		// the whole clock value.
		int dt = ( prevtime == 0 ) ? 0 : getClock().getTime() - prevtime;
		float hpx = getX( hp );
		float movex = getX( movehp );
		prevtime = getClock().getTime();
		
		// 枠の色を決定する
		if ( hp > 0 && isDanger() )
		{
			// 危険域の場合、点滅表示
			g.setFill( 0xCC0000FF );
			// The time is masked to stay non-negative. In each 300 ms cycle the last 59 ms draw
			// the frame one pixel larger on every side, which makes it blink.
			if ( (getClock().getTime()&0x7FFFFFFF) % 300 > 240 )
				g.fillRect( -1, -1, bnd.w+2, bnd.h+2, 0 );
			else
				g.fillRect( 0,  0,  bnd.w,   bnd.h, 0 );
		}
		else
		{
			// 通常の枠を表示
			g.setFill( 0xFF );
			g.fillRect( 0,  0,  bnd.w,   bnd.h, 0 );
		}
		// ゲージの背景色を表示
		g.kglColor1ui( 0x555555FF );
		stripe.draw( 0f, 0f, bnd.w-2, bnd.h-2, 1, 1, bnd.w-2, bnd.h-2, g );
		// 実際のゲージを表示
		if ( hp > 0 ) 
		{
			// Index of the top layer. With gaugemax 25 (250 HP per layer), hp 250 gives 0 and hp
			// 251 gives 1. The colour index is capped at c.length-2.
			int col = (hp-1)/(gaugemax*10);
			g.setFill( c[ Math.min( col, c.length-2 ) ] );
			g.fillRect( 1, 1, hpx, bnd.h-2, 0 );
			// 境界が表示領域内にある場合のみ、背景色を表示する
			if ( col >= 1 && hpx < bnd.w-2 )
			{
				g.setFill( c[ Math.min( col-1, c.length-2 ) ] );
				g.fillRect( 1+hpx, 1, bnd.w-2-hpx, bnd.h-2, 0 );
			}
		}

		switch ( phase )
		{
			case 0:	// noop
				break;

			case 1: // ダメージ待機やMAX越えの点滅
			{
				remaintime = Math.max( 0, remaintime - dt );
				// Flashes white for about half of every 80 ms while more than 100 ms remain, so
				// the last 100 ms never flash.
				boolean doflush = remaintime > 100 && (remaintime%80) > 40;
				// With four colours and 250 HP per layer, hp 750 or more overflows. Then only the
				// white flash is drawn, and the phase afterwards returns straight to 0, skipping
				// the slide.
				boolean overflow = hp/(gaugemax*10) > c.length-2;
				
				if ( overflow )
				{
					// 内側のゲージを越えている場合、隙間を埋める
					if ( doflush )
					{
						g.setFill( 0xFFFFFFFF );
						g.fillRect( 1, 1, bnd.w-2, bnd.h-2, 0 );
					}
				}
				else // 内側に来る場合...
				{
					g.setFill( doflush ? 0xFFFFFFFF : damage ? 0x990000FF : 0x6ED299FF );
					if ( damage )
					{
						// After a wrap the old value can sit left of the new one on screen, so the
						// highlight is split into 0..movehp and hp..full width.
						if ( hpx > movex )
						{
							drawDamage( 0, movehp, g );
							drawDamage( hp, gaugemax*10, g );
						}
						else
							drawDamage( hp, movehp, g );
					}
					else
					{
						if ( hpx < movex )
						{
							drawDamage( 0, hp, g );
							drawDamage( movehp, gaugemax*10, g );
						}
						else
							drawDamage( movehp, hp, g );
					}
				}
				if ( remaintime == 0 )
					phase = overflow ? 0 : 2;
				if ( hp == 0 )
					phase = 10;
				break;
			}
			case 2: // 変化部を移動
			{
				g.setFill( damage ? 0xCC0000FF : 0x6ED2CCFF );
				if ( damage )
				{
					if ( hpx > movex )
					{
						drawDamage( 0, movehp, g );
						drawDamage( hp, gaugemax*10, g );
					}
					else
						drawDamage( hp, movehp, g );
					// Moves gaugemax*0.002 HP per ms, so crossing a whole layer of gaugemax*10 HP
					// always takes 5000 ms, whatever gaugemax is.
					movehp = Math.max( hp, movehp-dt*gaugemax*0.002f );
				}
				else
				{
					if ( hpx < movex )
					{
						drawDamage( 0, hp, g );
						drawDamage( movehp, gaugemax*10, g );
					}
					else
						drawDamage( movehp, hp, g );
					movehp = Math.min( hp, movehp+dt*gaugemax*0.002f );
				}
				if ( (damage && movehp <= hp) || (!damage && movehp >= hp) )
					phase = 0;
				if ( hp == 0 )
					phase = 10;
				break;
			}
		}
	}
	void drawDamage( float minhp, float maxhp, KWTGraphics g )
	{
		float x = getX( minhp );
		g.fillRect( 1+x, 1, getX( maxhp )-x, bnd.h-2, 0 );
	}
	float getX( float value )
	{
		// With a 102 px gauge and 250 HP per layer, 300 wraps to 0.2 and gives 20 px. An exact
		// multiple such as 500 gives the full 100 px instead of 0.
		float t = value/(gaugemax*10);
		if ( t > 1 )
		{
			t -= (int)t;
			if ( t == 0 )
				t = 1;
		}
		return t * (bnd.w-2);
	}
		
	//================================================================
	// HP
	//================================================================
	void setHP( int newhp, boolean change )
	{
		boolean inc = incmotion && change;

		if ( inc )
		{
			// movehp restarts from the old hp when idle or when the direction flips, so an ongoing
			// highlight in the same direction keeps extending.
			if ( phase == 0 || (newhp < hp && !damage) || (newhp >= hp && damage) )
				movehp = hp;
			phase = 1;
			remaintime = 500;
		}
		else
		{
			// Without incmotion a drop still animates, but a rise snaps movehp to the new value
			// and leaves phase unchanged.
			if ( newhp < hp )
			{
				if ( phase == 0 )
					movehp = hp;
				phase = 1;
				remaintime = 500;
			}
			else
				movehp = newhp;
		}
		damage = !inc || newhp < hp;
		hp = newhp;
		// When not wrapping, the bar grows to fit: hp 263 needs (263+9)/10 = 27 tabs, so a smaller
		// gaugemax becomes 27.
		if ( !wrapgauge && gaugemax < (hp+9)/10 )
			gaugemax = Math.max( 1, (hp+9)/10 );
	}
	public int getHP()
	{
		return hp;
	}
	public void setNoDanger( boolean b )
		{ nodanger = b; }
	public void setIncreaseMotion( boolean b )
		{ incmotion = b; }
	public void setWrapGauge( boolean b )
		{ wrapgauge = b; }
	boolean isDanger()
	{
		// 現在のHPが全体の25%を下回ったら危険域
		return  !nodanger && 
				movehp < gaugemax*10 && movehp < (gaugemax*10*0.25f);
	}
	public boolean isDead()
	{
		return  (hp == 0 && phase == 0) || phase == 10;
	}
	
	//================================================================
	// PARAM
	//================================================================
	public void setParam( int id, Object o )
	{
		switch ( id )
		{
			case PARAM_SETHP:			setHP( ((int[])o)[0], false );	break;
			case PARAM_CHANGEHP:		setHP( ((int[])o)[0], true );	break;
			case PARAM_GAUGEMAX:		gaugemax = Math.max( 1, ((int[])o)[0] );			break;
			case PARAM_COLORTYPE:		colortype = ((int[])o)[0];			break;
			default:		super.setParam( id, o );	break;
		}
	}
	public Object getParam( int id )
	{
		switch ( id )
		{
			case PARAM_GAUGEMAX:		return new int[] { gaugemax };
			case PARAM_COLORTYPE:		return new int[] { colortype };
			default:		return super.getParam( id );
		}
	}
	public int getParamDescList( ParamDesc[] buf )
	{
		int c = super.getParamDescList( buf );
		buf[ c++ ] = gaugemaxdesc;
		buf[ c++ ] = colortypedesc;
		return c;
	}
}
