/*
 * Lays out a string with inline '#' codes into at most 30 TextFigure pieces, each drawn with its
 * own colour, style and font, and paints them at the figure's position. setText, setRect and the
 * parameter setters all lead to setup. setup walks the text once and cuts a new piece whenever a
 * code changes attributes, a newline appears, or the next character would push the line past the
 * width w. Layout only happens once w is positive, so text set before setRect is laid out when
 * setRect runs. paint draws the pieces and can stop after drawlen characters, so only a prefix of
 * the text appears.
 */
package raldelin.kwt;

import ga2.setting.GameSetting;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;

/**
    リッチテキストフィギュアの実装クラス。
    
    TextFigure とほぼ同じ
*/

public class RichTextFigure extends Figure {
    public static final int PARAM_LABEL = 10;
    public static final int PARAM_TEXTSTYLE = 11;
    public static final int PARAM_ALIGNMENT = 12;
    public static final int PARAM_COLOR=13;
    public static final int PARAM_LINEHEIGHTSCALE=15;
    protected static ParamDesc labeldesc = new ParamDesc( "LABEL", PARAM_LABEL,
                                                                2, true,
                                                                true );
    protected static ParamDesc styledesc = new ParamDesc( "TEXT STYLE", PARAM_TEXTSTYLE,
                                                                13, true,
                                                                true );
    protected static ParamDesc alignmentdesc = new ParamDesc( "ALIGNMENT", PARAM_ALIGNMENT,
                                                                23, true,
                                                                true );
    protected static ParamDesc colordesc = new ParamDesc( "COLOR", PARAM_COLOR,
                                                                9, true,
                                                                true );
                                             
    protected static ParamDesc lheightscaledesc = new ParamDesc( "LINE HEIGHT", PARAM_LINEHEIGHTSCALE,
                                                            5, true,
                                                            true );      
                                        
        
    /**
     * Position and size of the figure; w also gates layout, because setup returns at once while w
     * <= 0.
     */
    protected float x;
    protected float y;
    protected float w;
    protected float h;
    
    /**
     * Extra paint offset; setup sets ly to centre the text block vertically for alignments 3 to 5,
     * and no method here changes lx.
     */
    float lx;
    float ly;
    private final TextStyle textstyle = new TextStyle();
    private GLFont font;
    private KWTColor color = new KWTColor( 255, 255, 255 );
    private int alignment;
    private String text;
    private String orgtext;
    /**
     * Count of visible characters placed into pieces by the last setup; '#' codes and consumed
     * newlines are not counted.
     */
    int textlen;
    /**
     * Negative means paint every piece in full; otherwise paint stops after this many characters.
     */
    int drawlen=-1;
    int fignum;
    /**
     * Capacity limits layout to 30 pieces; once full, setup stops scanning and the rest of the
     * text is not shown.
     */
    TextFigure[] figs = new TextFigure[30]; // 複数のサブフィギュアで実現..
    boolean dotranslate = true; /* default : 言語ファイルから翻訳モードON */
    
    /**
     * Number of line breaks made by the last layout; getLines and getTextBounds add one.
     */
    int lines=0;
        
    public RichTextFigure() {
        // Base font until setTextStyle replaces it; '#N' restores to this field.
        font = KWTManager.getLibrary().getFont( "gothic" );
        orgtext = "";
        text = "";
    }
    
    public Object clone() {
		RichTextFigure f=(RichTextFigure)super.clone();
		// The array is copied so the clone fills its own piece list on its next setup; the
		// TextFigure objects in it are the same ones until then.
		f.figs=(TextFigure[])figs.clone();
		return f;
	}
    public void setColor( KWTColor c ) {
        color.set( c );
    }
    
    public void setTextStyle( TextStyle s ) {
        textstyle.set( s );
        // The font comes from the style, so a style change also replaces the base font used by
        // setup.
        font = s.getFont( KWTManager.getLibrary() );
    }
    
    public void setText( String s ) {
    	/*
			$で始まるものは、言語ファイルから翻訳してセットする。
			ただし、enableTranslate(false)を呼ぶとスルーされる。
			orgtextにはセットされた文字列（元の文字列）が、
			textには翻訳された文字列が入る。getTextは元の文字列を返す。
		*/
        if( dotranslate && s!=null && s.length() > 1 && s.startsWith("$") ) {
        	// The length check keeps a lone "$" as literal text; "$TITLE" is looked up, while "$"
        	// is shown as is.
        	orgtext = s;
        	this.text = GameSetting.getSetting().getLocalText( s );
        } else {
        	text = s == null ? "" : s;
        	orgtext = text;
        }
        
        // Relayout only once a width exists; before that, setRect performs the first layout.
        if( w > 0 )
            setup();
    }
    public void enableTranslate( boolean b ) {
        // Affects later setText calls and the pieces created by later setup runs.
        dotranslate=b;
    }
    /**
     * 言語ファイルから翻訳を行わずに、そのままの文字列にセットする。
     */
    public void setOriginalText( String s ) {
    	this.text = s == null ? "" : s;
    	orgtext = text;
    	// Translation stays off afterwards, so later setText calls also keep '$' strings
    	// literally.
    	enableTranslate(false);
        // Lays out with '#' codes disabled, so any '#' is drawn as an ordinary character.
        if( w > 0 )
            setup( false );
    }
    
    public String getText() {
        // Returns the string as given, not the translated one, so reading and re-setting a label
        // keeps the '$' key.
        return orgtext;
    }
    
    void setup() {
    	setup(true);
    }
    
    /**
     * When enableAttr is false, '#' is ordinary text and only newlines and width overflow cut
     * pieces.
     */
    void setup( boolean enableAttr ) {
        if( w <= 0 )
            return;

        // Counters restart at zero; pieces left in figs beyond fignum from an earlier layout are
        // not painted.
        fignum = 0;
        
        lines = 0;
        textlen = 0;
        

        // Working copies, so '#' codes change attributes only within this layout and never the
        // base color and textstyle that '#N' restores from.
        KWTColor c = new KWTColor( color );
        TextStyle s = (TextStyle)textstyle.clone();
        GLFont f = font;
        // t is the piece being filled; each cut creates a new one, and setAttr gives it the
        // colour, style and font in effect at that point.
        TextFigure t = new TextFigure();
        t.enableTranslate( dotranslate );
        setAttr( t, c, s, f );

        
        // l0 marks the start of the pending segment; these local x and y are the pen position
        // relative to the figure and hide the fields of the same name.
        int l0=0;
        float x=0;
        float y=0;
        int l;
        
        
        for( l=0; l<text.length() && fignum < figs.length; l++ ) {
            char ch = text.charAt( l );
            
            // 属性操作
            if( enableAttr && ch=='#' && l < text.length()-1 ) {
            	// Flush the text before the code as its own piece and move x past its drawn width,
            	// so the next piece continues on the same line; a '#' in the last position fails
            	// the check above and is drawn as text.
            	if( l0 < l ) {
                    t.setText( text.substring( l0, l ) );
                    t.setRect( x, y, 8, 8 );
                    textlen += l-l0;
                    figs[fignum++] = t;
                    
                    x += t.strwidth();
                 }
                 
                 
                 // The character after '#' selects the action; an unknown letter changes nothing,
                 // but it is still consumed together with the '#'.
                 switch( text.charAt(l+1) ) {
                 case '/':
                 	/* 改行 */
                 	x = 0;
                 	// '#/' starts a new line: x returns to 0, and y moves down by the height of
                 	// the font in effect.
                 	y += f.getHeight();
                 	lines++;
                 	break;
                 case 'b':
                 	// Each colour letter sets a fixed packed colour on the working copy c, and
                 	// that colour applies to pieces created after the code.
                 	c.set(0x104488ff);
                 	break;
              	case 'r':
                	c.set(0x990000ff);
                	break;
            	case 'g':
         		    c.set( 0x008b00ff );
             		break; 
           		case 'l':  /* light blue */
           			c.set( 0x00bfffff );
        		    break; 
           		case 's':
           			c.set( 0x696969ff );
        		    break; 
           		case 'd':
           			c.set( 0x000000ff );
        		    break; 
           		case 'o':
           			/* 橙 */
           			c.set( 0xff7f00ff );
        		    break; 
           		case 'y':
           			/* 山吹 */
           			c.set( 0xffcc00ff );
        		    break; 
           		case 'w':
           			/* 白 */
           			c.set( 0xffffffff );
        		    break; 
           		case 'c':
           			c.set( 0x3030ffff );
        		    break; 
            	case 'K':
            		/* BLACK BACK */
      			  	s = (TextStyle)s.clone();
      			  	s.efx = 4;
      			  	s.efxval = new KWTColor(0xff);
      			  	if( x > 0 )
      			  		x += 2; /* スペースを入れる */
           				break;
          		case 'B':
      			  	s = (TextStyle)s.clone();
      			  	s.efx = 4;
      			  	s.efxval = new KWTColor(0xcc3300ff);
      			  	if( x > 0 )
      			  		x += 2; /* スペースを入れる */
           				break;
           		case 'G':
           			c.set( 0x9acd32ff );
        		    break; 
           		case 'N':
           			/* NORMAL */
           			c.set(color);
           			s.set(textstyle);
           			f = font;
        		    break; 
                 	
                 	
                 }
                 
                // Skip the code letter too and start the next segment after it; e.g. "ab#rcd"
                // gives a piece "ab", then a piece "cd" in the 'r' colour.
                l++;
                l0 = l+1;
                t = new TextFigure();
                setAttr( t, c, s, f );
                

          }
          else  if( ch=='\n' || x + t.strwidth( text,l0,l+1 ) > w ) {
    			 // Reached on a newline, or when strwidth of the text from l0 through l would
    			 // exceed w; if nothing is pending (l0 == l), no piece is emitted, but the line
    			 // still advances.
    			 if( l0 < l ) {
    				    
    				    
    				    // Backs up to just after the last space or the last '#x' code, whichever
    				    // is later, so a word is not split. If that point is not past the segment
    				    // start, it is ignored. "ab cd" overflowing at 'd' gives "ab " and "cd".
    				    if( ch != '\n' && GameSetting.getSetting().linebreakavoidwordchange ) {
							int idx_sp = text.lastIndexOf( ' ', l );
							int idx_s = text.lastIndexOf( '#', l );
							if( idx_sp != -1 ) idx_sp++;
							// +2 moves past both the '#' and its code letter, so a line never
							// starts inside a code.
							if( idx_s != -1 ) idx_s+=2;
							
							int idx = idx_sp >= idx_s ? idx_sp : idx_s;
							if( idx != -1 && idx > l0 )
								l = idx;
						}
    				    
                        t.setText( text.substring( l0, l ) );
                        t.setRect( x, y, 8, 8 );
                        figs[fignum++] = t;
                        textlen += l-l0;
                 }
                 
                 x = 0;
                 y += f.getHeight();
                 
                 // A newline is consumed, while an overflowing character stays at l and becomes
                 // the first character of the next line.
                 l0 = ch == '\n' ? l+1 : l;
                 t = new TextFigure();
                 setAttr( t, c, s, f );


                 lines++;
            }
        }
        
        // The loop can end with text still pending, so the tail becomes the last piece unless figs
        // is already full.
        if( l0 < l && fignum < figs.length ) {
            t.setText( text.substring( l0, Math.min( l,text.length() ) ) );
            t.setRect( x, y, 8, 8 );
            figs[fignum++] = t;
            textlen += l-l0;
        }
        
        
        switch( alignment ) {
            case 3: case 4: case 5: // center
                // Centring uses the bottom of the last line; e.g. h 100, final y 40 and font
                // height 20 give ly = (100 - 60) * 0.5 = 20; other alignments leave ly unchanged.
                ly=(int)( (h-(y+f.getHeight())) * 0.5f );
                break;
        }
    }
    
    private void setAttr( TextFigure t, KWTColor c, TextStyle s, GLFont f ) {
        t.setColor( c );
        t.setTextStyle( s, KWTManager.getLibrary() );
        t.setFont( f );
    }
    
    public int getLines() {
        // Breaks plus one, so a single line without breaks reports 1.
        return lines+1;
	}    
    public int getTextLength() {
        return textlen;
	}    
    public void setDrawLength(int l) {
		drawlen=l;
	}
    public Vector2D getTextBounds( Vector2D v ) {
    	// Uses the full width w and the base font height for every line, not the widths actually
    	// drawn.
    	return v.set( w,(lines+1)*font.getHeight() );
    }
    
    public void paint( KWTGraphics g ) {
        paint( 0,0, g );
    }
    
    
    public void paint( float offsx, float offsy, KWTGraphics g ) {
		// Each piece's own position is offset by lx/ly, the figure position x/y and the caller's
		// offset.
		offsx += lx;
		offsy += ly;
        if( drawlen < 0 ) {
            // 通常描画
            for( int l=0; l<fignum; l++ )
                figs[l].paint( offsx+x,offsy+y, g );

        } else {
            // c is the remaining character budget; the piece longer than it is drawn partially,
            // and the loop ends once the budget is used up; e.g. drawlen 5 with pieces "abc" and
            // "defg" draws "abc" whole (c becomes 2), then "de".
            int c=drawlen;
            for( int l=0; l<fignum; l++ ) {
                int len = figs[l].getText().length();
                    
                if( len > c ) {
                    // 最後
                    figs[l].paint( offsx+x,offsy+y, figs[l].getText(), c, g );
				} else 
                    figs[l].paint( offsx+x,offsy+y, g );
                if( (c -= len) <= 0 )
                	break;
            }
        }
    }
    public int getParamDescList( ParamDesc[] buf ) {
        // Appends five descriptors after the superclass ones, so buf must have room for them.
        int c=super.getParamDescList( buf );
        buf[c++] = labeldesc;
        buf[c++] = styledesc;
        buf[c++] = alignmentdesc;
        buf[c++] = colordesc;
        buf[c++] = lheightscaledesc;
        return c;
    }



    public Object getParam( int id ) {
        switch( id ) {
            case PARAM_LABEL:
                return orgtext;
            case PARAM_TEXTSTYLE:
                return textstyle;
            case PARAM_ALIGNMENT:
                // Alignment travels as a one-element int array, while line height always reads
                // back as 1.0.
                return new int[]{ alignment };
            case PARAM_COLOR:
                return color;
            case PARAM_LINEHEIGHTSCALE:
            	return new float[]{1.0f};
        }
        
        return super.getParam( id );
    }



    
    public void setParam( int id, Object value ) {
        switch( id ) {
            case PARAM_LABEL:
                // Labels go through setText, so translation and relayout apply as for direct
                // calls.
                setText( (String)value );
                break;
            case PARAM_TEXTSTYLE:
                setTextStyle( (TextStyle)value );
                setup();
                break;
            case PARAM_ALIGNMENT:
                alignment = ((int[])value)[0];
                setup();
                break;
            case PARAM_COLOR:
                color.set( (KWTColor)value );
                setup();
                break;
            default:
                super.setParam( id, value );
                break;
        }
    }



    public boolean contains( float px, float py ) {
        // Closed box test on the figure rectangle; it ignores the lx/ly offset and the actual text
        // extent.
        if( px>=x && px<=x+w &&
            py>=y && py<=y+h )
            return true;
        
        return false;
    }
    
    
    
    /**
     * Only the position moves; pieces are placed relative to x/y, so no relayout is needed.
     */
    public void translate( float dx, float dy ) {
        x+=dx;
        y+=dy;
    }
    
    public void setRect( float x, float y, float width, float height ) {
    	setRect(x,y,width,height,true);
	}
    public void setRect( float x, float y, float width, float height, boolean enableAttr ) {
        this.x=x;
        this.y=y;
        w=width;
        h=height;
        // Every rectangle change relays out the text, and enableAttr controls whether '#' codes
        // are honoured.
        setup(enableAttr);
    }
    
    
    public Rect2D getRect( Rect2D r ) {
        return r.set( x,y, w,h );
    }


    
    /**
     * Intentionally empty: styling comes from setTextStyle and setParam instead.
     */
    public void setStyle( Object style, Library lib ) {
        
    }
    
    public void setup( Library lib ) {
        // The library argument is ignored; layout uses the library from KWTManager.
        setup();
    }
}
