/*
 * Abstract container that shows one content component through a clipped viewport, with optional
 * vertical and horizontal scrollbars that createComponents adds as its children. updateLayout
 * places the bars from bnd and then calls updateValues, which sizes the content and sets each
 * bar's range from content size against viewport size. Scrolling flows from the bars to the
 * content inside needsRepaint: when a bar value differs from prevh/prevv, the content is moved to
 * the negated value. The content is kept outside the child list, so lifecycle, hit-testing,
 * painting and lookup methods forward to it explicitly. Subclasses supply the background drawing,
 * the bar instances and the border size.
 */
package raldelin.kwt;

import java.util.ArrayList;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.GLConstants;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

/**
    スクロール可能なペイン。
    ScrollbarをgetScrollbar()を使うことで取得すれば、デコレーションやアクションをカスタマイズできる。
    また、個々の挙動に応じたデコレーションを実装するためには、抽象メソッド群を実装するとよい。<br>
    <br>
    本コンポーネントは子コンポーネントを別レイヤに配置して、自動的にスクロールを行う<br>
    <br>
    このコンポーネント自身のレイアウトサイズは childComponent、showvbar、showhbar に依存する<br>
    この表示サイズをviewportのサイズと定義する。また、後述のclipSize はviewport から、縦スクロールバーと横スクロールバーの幅を引いたサイズとなる<br>
    したがって、このコンポーネント自身のレイヤのマスク領域は viewport と等しい<br>
    スクロールの描画領域とは、childComponentを配置するレイヤのサイズで、clipSize と等しい<br>
    基本的には、コンフィグ画面のような範囲の中に複数のコンポーネントを表示する。初期状態の内部コンポーネントの表示位置は、スクロール位置が 0 なので、クリップされるサイズを取得すれば良い<br>
    
*/
public abstract class ScrollPane extends Container implements GLConstants {


	/**
	 * Created by createScrollBar(0) and createScrollBar(1); index 0 is always the vertical bar,
	 * matching getScrollbar.
	 */
	Scrollbar vbar; // vertical scrollbar
	Scrollbar hbar; // holizontal scrollbar

    protected boolean showvbar;
    protected boolean showhbar;
    
    /**
     * Viewport size, which is bnd minus the width of each shown bar; updateValues recomputes it.
     */
    float vpw;
    float vph;
    
    /**
     * Last scroll offsets applied to the content; needsRepaint compares them with the bar values
     * to detect scrolling.
     */
    float prevh;
    float prevv;
    /**
     * Read once in the constructor; it insets the bars, the clip and the hit-test area.
     */
    float bordersize;
    
    /**
     * Holds the content and its name so findEntry can reach it; it is not among the container's
     * entries, so every forwarding below handles it separately.
     */
    Container.ComponentEntry content;
    /**
     * IDs 13, 14 and 15 must match the cases in setParam and getParam.
     */
    static ParamDesc vScrollDesc = new ParamDesc( "VSCROLL", 13, 3, true, true );
    static ParamDesc hScrollDesc = new ParamDesc( "HSCROLL", 14, 3, true, true );
    static ParamDesc	nameDesc=new ParamDesc( "CONTENT NAME", 15, 2, true, true );
    

    public ScrollPane() {
        this( false, false );
    }
    
    public ScrollPane( boolean v, boolean h ) {
		addAdjustmentListener( this );
		addMouseListener( this );
		
        content = new Container.ComponentEntry();
        // getBorderSize and createScrollBar are abstract and run from this constructor, before
        // subclass field initializers, so they must not depend on subclass fields.
        bordersize = getBorderSize();
        createComponents( v, h );
	}

	
    
    	
    /**
    	スクロールバー表示の設定
    	@param v 縦のスクロールバーを表示する
    	@param h 横のスクロールバーを表示する
    */
	public void setScrollbar( boolean v, boolean h ) {
		showvbar = v;
		showhbar = h;
		// Relayout is needed because both bar placement and viewport size depend on which bars
		// show.
		updateLayout();
	}
    
    /**
    	スクロールバーの取得
    	@param no 0 縦スクロールバーを取得する / 1 横スクロールバーを取得する
    	@return 取得したスクロールバー
    */		
	public Scrollbar getScrollbar( int no ) {
		return no==0 ? vbar : hbar;
	}
	
	void createComponents( boolean v, boolean h ) {
		showvbar = v;
		showhbar = h;
		
		// Removes any existing children, so calling it again replaces both bars.
		clear();
		
		vbar = createScrollBar( 0 );
		hbar = createScrollBar( 1 );
		
		add( vbar );
		add( hbar );
	}
	
	public void setScrollCursors( int no, KWTCursor c ) {
		if( no == 0 )
			vbar.setCursors( c );
		else
			hbar.setCursors( c );
	}
	
	
	
	public void updateLayout() {
        
		float hw = hbar.getBarWidth();
		float vw = vbar.getBarWidth();
        
		if( showvbar ) {
            // The vertical bar sits against the right border and is shortened by the horizontal
            // bar's width when both show; e.g. bnd 200x100, border 2 and bar width 10 give vbar at
            // (188, 2) with size 10x86.
            vbar.setRect( bnd.w - vw - bordersize,
            			  bordersize,
            			  vw,
            			  bnd.h - (showhbar ? hw : 0) - (bordersize*2) );
            vbar.setVisible( true );
         } else
			vbar.setVisible( false );
		
		
		if( showhbar ) {
            hbar.setRect( bordersize, bnd.h - hw - bordersize,
            			  bnd.w - (showvbar ? vw : 0) - (bordersize*2),
            			  hw );
            hbar.setVisible( true );
        } else
			hbar.setVisible( false );
		
		// Must follow placement because the viewport size depends on which bars are visible.
		updateValues();
	}
	
	/**
		内部コンポーネントをスクロールペイン内にくわえる
		<br/>
		これは内部コンポーネントを１つだけ持つ場合に使用される
		<br/>
		クローンのスクロールにも対応させるために、複数のコンポーネントを追加できるようにすべきかも
	*/
	
	public void setContent( Component c ) {
		content.changeComponent( c );
		if( c != null) {
			// Scrollable content is handed to both bars; other content sets null on them.
			if( c instanceof Scrollable ) {
				vbar.setScrollable( (Scrollable)c );
				hbar.setScrollable( (Scrollable)c );
			}
			else {
				vbar.setScrollable( null );
				hbar.setScrollable( null );
			}
		}
		updateValues();
		
	}
	public Component getContent() {
		return content.getComponent();
	}
	
	static final Vector2D tmpPreferredSize=new Vector2D();
	void updateValues() {
		vpw = bnd.w - (showvbar ? vbar.getBarWidth() : 0);
		vph = bnd.h - (showhbar ? hbar.getBarWidth() : 0);
		Component cc = content.getComponent();
		if( cc == null ) {
			vbar.setEnabled( false );
			hbar.setEnabled( false );
	    } else {
	    	Vector2D ps=cc.getPreferredSize(tmpPreferredSize);
	    	float cw, ch;
	   		// Content can exceed the viewport only along an axis whose bar is shown; otherwise it
	   		// takes the viewport size on that axis, e.g. with only the vertical bar its width
	   		// equals vpw.
	   		cw = showhbar ? ps.x : vpw;
	   		ch = showvbar ? ps.y : vph;
	    	cc.setRect( cc.p.x, cc.p.y,  cw, ch,    0,0 );

			// Content that fits disables the bar and resets it to 0.
			if( vph >= cc.bnd.h ) {
				vbar.setEnabled( false );
				vbar.setValue( 0 );
	        } else {
				vbar.setEnabled( true );
				int max = (int)cc.bnd.h;
				int amo = (int)vph;
				// The bar value comes from the content's current offset, clamped to [0, max-amo];
				// e.g. content height 500, vph 200 and p.y -400 give value 300.
				int val = (int)Math.max( 0, Math.min( -cc.p.y, max-amo ) );
				vbar.setValues( 0, max, amo, val );
	        }
	        if( vpw >= cc.bnd.w ) {
				hbar.setEnabled( false );
				hbar.setValue( 0 );
			} else {
				hbar.setEnabled( true );
				int max = (int)cc.bnd.w;
				int amo = (int)vpw;
				int val = (int)Math.max( 0, Math.min( -cc.p.x, max-amo ) );
				hbar.setValues( 0, max, amo, val );
			}
		}
	}
	void setTo( float tox, float toy ) {
		Component cc = content.getComponent();
		if( cc == null )
			return;
		
		
		cc.p.x = -tox;
		cc.p.y = -toy;
		cc.updateMatrix();
		// Recording the offsets here keeps needsRepaint from applying a stale bar value over this
		// move.
		prevh = tox;
		prevv = toy;
		
		repaint();
	}
	
	public Vector2D getViewportSize( Vector2D viewportSize ) {
		// Recomputes first, so the size reflects the current bounds and visible bars.
		updateValues();
		viewportSize.x=vpw;
		viewportSize.y=vph;
		return viewportSize;
	}
	protected void added() {
		super.added();
		Component cc = content.getComponent();
		if( cc != null )
			cc.added();
	}
    
     
	protected void removed() {
		super.removed();
		
		Component cc = content.getComponent();
		if( cc != null )
			cc.removed();
	}
	
	
	public void enabled() {
		super.enabled();
		Component cc = content.getComponent();
			if( cc != null ) {
				cc.enabled();
			}
	}

	public void disabled() {
		super.disabled();
		
		Component cc = content.getComponent();
		if( cc != null )
			cc.disabled();
	}
	
	public void updateFrame() {
		super.updateFrame();
		
		Component cc = content.getComponent();
		if( cc != null )
			cc.updateFrame();
	}

	public boolean needsRepaint( Component[] buf, int[] bc ) {
		boolean b=false;
		int oldbc=bc[0];
        for( int l=0; l<cnum; l++ ) {
            Container.ComponentEntry e=centries[l];
            if( e != null )
                b|= e.needsRepaint( buf, bc );
        }
		
		Component cc = content.getComponent();
		if( cc != null ) {
			// Bar values are read on every call; a change moves the content and marks the pane as
			// needing repaint.
			float v=vbar.getValue();
			float h=hbar.getValue();
			if( prevh != h || prevv != v ) {
				cc.p.x = -h;
				cc.p.y = -v;
				prevh = h;
				prevv = v;
				cc.updateMatrix();
				
				b=true;
			}
			b |= cc.needsRepaint( buf, bc );
		}
		// When buffered and anything changed, insertBuf is given the buffer count from before the
		// children were collected, dorepaint is cleared, and the method returns without asking
		// super.
		if( b && buffered ) {
			insertBuf( oldbc, buf, bc );
			dorepaint = false;      
	    	return true;
	    }
	    	
	    if( super.needsRepaint( buf, bc ) || b )
	    	return true;      	
	    
	    return false;
    }    
	

	Component getComponentAt( float x, float y, boolean choosemodal, Vector2D out ) {
		Component cc = content.getComponent();
		if( cc != null && cc.isEnabled() ) {
			// Converts the point to local coordinates with the inverse matrix, then hit-tests the
			// content only inside the viewport minus the border.
			float tx = invmat.e1 * x + invmat.e3 * y + invmat.e5;
			float ty = invmat.e2 * x + invmat.e4 * y + invmat.e6;
			/* スクロールバーは探知しない */
			if( tx >= bordersize && tx <= vpw - bordersize - 1  && ty >= bordersize && ty <= vph - bordersize - 1) {
	            
				Component c1 = cc.getComponentAt( tx, ty, choosemodal, out );
				if( c1 != null )
					return c1;
			}
		}
		
		// Points outside the viewport, or not claimed by the content, fall through to the
		// children, which include the bars.
		return super.getComponentAt( x, y, choosemodal, out );
	}
	
	
	public void paint( KWTGraphics g ) {
        // 自分の背景パネルを描画する
		
        drawBack( g );
		Component cc = content.getComponent();
		
		if( cc != null && cc.isVisible() ) {
			// The content is painted under a viewport clip, and super then draws the bars on top
			// of it.
			g.pushClip();
			g.setClip( bordersize, bordersize, vpw - bordersize*2, vph - bordersize*2  );
			cc.paintComponent( g );
			g.popClip();		
		}
	    super.paint( g );	//Scrollbar
	}

	public void setClip( KWTGraphics g ) {
		g.setClip( bordersize, bordersize, vpw - bordersize*2, vph - bordersize*2 );
	}

	
	/**
	 * Subclass hooks: the background painted first, the bar for index 0 (vertical) or 1
	 * (horizontal), and the border inset.
	 */
	protected abstract void drawBack( KWTGraphics g );
	protected abstract Scrollbar createScrollBar( int no );
	protected abstract int getBorderSize();
	
	
	
	public void revalidate() {
		super.revalidate();
		updateValues();
		repaint();
	}

	/**
		内部コンポーネントをスクロールさせ、指定の矩形が見えるようにします
		@param r 見せたい矩形、座標は このコンポーネントの左上隅が (0,0) の座標系
	*/
	public void scrollRectToVisible( Rect2D r ) {
		Component cc = content.getComponent();
		// The content must be set, since it is dereferenced here; the shift is minimal, and when
		// the rectangle starts before 0 that rule wins; e.g. vph 200, r.y 180, r.h 50 and p.y 0
		// give newy -30 and a vbar value of 30.
		float newx = cc.p.x;
		float newy = cc.p.y;
		if( r.x + r.w > vpw )
			newx = cc.p.x - ( r.x + r.w - vpw );
		if( r.x < 0 )
			newx = cc.p.x - r.x;
			
		if( r.y + r.h > vph )
			newy = cc.p.y - ( r.y + r.h - vph );
		if( r.y < 0 )
			newy = cc.p.y - r.y;
			
		// The bars change only on an axis that moved, while setTo applies the offsets in every
		// case.
		if( cc.p.x != newx )
			hbar.setValue( (int)(-newx) );
		if( cc.p.y != newy )
			vbar.setValue( (int)(-newy) );
		
		if( getKWTManager() != null && isVisible() ) {
			setTo( -newx, -newy );
		} else {
			setTo( -newx, -newy );
		}
	}

	/**
		フォーカスを持っているかどうかの確認
	*/
	public boolean containsFocused() {
		Component cc = content.getComponent();
		if( super.containsFocused() || ( cc != null && cc.containsFocused() ) )
			return true;
		return false;
	}
		
	public void mouseWheelMoved( MouseEvent e ) {
		// Wheel input scrolls the vertical bar when it is shown and the horizontal bar only
		// otherwise; positive rotation decrements.
		if( showvbar )
			if( e.getWheelRotation() > 0 )
				vbar.decrementUnit();
			else
				vbar.incrementUnit();

		else if( showhbar )
			if( e.getWheelRotation() > 0 )
				hbar.decrementUnit();
			else
				hbar.incrementUnit();
	}

	private Container.Entry hasNamedEntry( String name ) {
		// A null or empty name finds nothing; otherwise it matches the content entry's own name
		// and then searches inside content that is a Container.
		if( name == null || name.length() == 0 )
			return null;
			
		if( content != null ) {
			if( name.equals( content.name ) )
				return content;
				
			Component cc = content.getComponent();
			if( cc != null && cc instanceof Container )
				return findNamedEntry( name, (Container)cc );
			}	
		return null;
	}
	
	
	
	/*
		スラッシュ区切りのレイヤー指定で、特定のエントリーを検索する。
		
		main/layer
		
		↑のような形でいける
	
	*/
	
	public Container.Entry findEntry( String name ) {
		String firstName=null;
		// Leading slashes are stripped, and only the first segment is split off; e.g. "main/layer"
		// finds "main" and then looks up "layer" inside it, while ".." goes to the parent and "."
		// repeats the lookup on the rest.
		String lastName=name.trim();
		int p;
		do {
			p=lastName.indexOf( '/' );
			if( p>0 ) {
				firstName=lastName.substring( 0, p );
				lastName=lastName.substring( p+1 );
			} else if( p==0 ) {
				lastName=lastName.substring( 1 );
			}
		} while( p==0 );
		if( p<0 )
			return hasNamedEntry( lastName );
		
		if( firstName.equals( ".." ) ) {
			if( getParent() != null )
				return getParent().findEntry( lastName );
			return null;
		} else if( firstName.equals( "." ) ) {
			return findEntry( lastName );
		} else {
			Container.Entry e=hasNamedEntry( firstName );
			if( e != null ) {
				if( e instanceof Container.ComponentEntry ) {
					Container.ComponentEntry ce=(Container.ComponentEntry)e;
					Component cc=ce.getComponent();
					if( cc != null ) {
						if( cc instanceof Container ) {
							return findNamedEntry( lastName, (Container)cc );
						} else
							return null;
					}
				}
			}
		}
		return null;		
	}
	
	//*************************************************************************************
    /**
        スクロール関連のパラメータ記述を追加する
    */
	public int getParamDescList( ParamDesc[] buf ) {
		int c = super.getParamDescList( buf );
		buf[c++] = vScrollDesc;
		buf[c++] = hScrollDesc;
		buf[c++] = nameDesc;
		
		return c;
	}

    public void setParam( int id, Object value ) {
    	// Null values are ignored; 13 and 14 expect a one-element boolean array and relayout, and
    	// 15 renames the content entry.
    	if( value == null )
    		return;
        switch( id ) {
        	case 13:
				showvbar = ((boolean[])value)[0];
				updateLayout();
        		break;
			case 14:
				showhbar = ((boolean[])value)[0];
				updateLayout();
				break;
			case 15:
				if( value != null && value instanceof String )
					content.name=(String)value;
				break;
			default:
				super.setParam( id, value );
			}
	}
    public Object getParam( int id ) {
    	switch( id ) {
    		case 13:
    			return new boolean[]{ showvbar };
    		case 14:
    			return new boolean[]{ showhbar };
    		case 15:
    			return content.name;
        }
        return super.getParam( id );
    }	
	
    /**
    	スクロール単位を設定する。
    	@param unit クリックしたときの移動幅
    	@param block 移動幅
    */	
	
	public void setIncSize( int unit, int block ) {
		// Both bars always get the same settings.
		vbar.setIncSize( unit, block );
		hbar.setIncSize( unit, block );
	}
	
	public void setUnitInc( int unit ) {
		vbar.setUnitInc( unit );
		hbar.setUnitInc( unit );
	}
	public void setBlockInc( int block ) {
		vbar.setBlockInc( block );
		hbar.setBlockInc( block );
	}
	
	public void setFixSize( int f ) {
		vbar.setFixSize( f );
		hbar.setFixSize( f );
	}
	
	
	/**
		既定のオブジェクトコントローラーターゲットのうち、コントローラー処理でのデフォルトターゲットを返す。
		@param result コントローラーターゲットの位置を積み込むリスト
		@param cclip コントロールターゲットのクリッピング領域(絶対座標。このメソッドが呼ばれたレイヤーの座標系)
		@param tmpm 使用する一時行列インスタンス。自分が動かしたら init()しとこう。
	*/
	protected void getControlComponents( ArrayList<Vector2D> result,Rect2D cclip, KWTMatrix tmpm ) {
		Container.ComponentEntry e=content;
		if( e != null ) {
			if( e.obj != null ) {
				// The content is added as a target when it qualifies and is enabled and visible;
				// its own targets are then collected with a clip equal to the viewport inside the
				// border, in global coordinates.
				Component c=e.getComponent();
				System.err.println("target??? : "+c+", "+c.p+", "+c.bnd+", "+cclip );
				if( c.isControllerTarget() || isControllerTarget(c) ) {
					if( c.isEnabled() && c.isVisible() ) {
						Vector2D v=c.getControlPos( Vector2DPool.get(), tmpm );
						System.err.println("target!!! : "+v+", "+c);
						result.add( v );
					}
				}
				
				Vector2D v=Vector2DPool.get();
				// The temporary matrix is reset before it is used for the global transform, and
				// the pooled vector is returned right after.
				v.set( bordersize, bordersize ).transform( getGlobalMatrix(tmpm.init()) );
				Rect2D scrollclip=new Rect2D( v.x, v.y, vpw - bordersize*2 -1, vph - bordersize*2 -1);
				Vector2DPool.put( v );
				c.getControlComponents( result, scrollclip, tmpm );
			}
		}
		super.getControlComponents( result, cclip, tmpm );
	}
    
    /**
    	コントローラが check 方向に行くことができる、次のコントロールターゲットを返す。
    	縦のスクロールバーなどがあるため、オーバライドされている。
    */
    public Component getCurrentControlComponent( int check ) {
    	// 特定の方向では縦スクロールバーを返す
    	if( check==38 && showvbar ) {
    		// For direction 38 a shown vertical bar is returned without asking the children.
    		return vbar;
    	}
    	// Other directions, or no vertical bar, use the container's normal choice.
    	return super.getCurrentControlComponent(check);
    }
}
