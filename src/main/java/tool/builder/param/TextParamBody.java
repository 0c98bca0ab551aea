/*
 * Edits one text parameter in a single-line field and drags resource names into it. The model
 * holds raw strings, but the field shows them in backslash-escaped form, so newlines and control
 * characters stay visible and editable. setParam escapes the model value into the field. Each edit
 * fires textValueChanged, which calls the panel's updateParam; that in turn calls updateParam
 * here, which unescapes the field text back into the selection. A drop of a figure class or image
 * resource replaces the text with the resource key.
 */
package tool.builder.param;

import java.text.ParseException;

import raldelin.gfx.img.GLImage;
import raldelin.kwt.KWTCursor;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Library;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.dnd.DropTarget;
import raldelin.kwt.dnd.DropTargetEvent;
import raldelin.kwt.event.TextEvent;

import tool.builder.LayoutingSheet;
import tool.builder.ParamPanel;
import tool.builder.ResourceSet;

class TextParamBody extends ParamBody implements DropTarget
{
	/**
	 * Holds the escaped form of the value, never the raw string.
	 */
	BasicTextField text = new BasicTextField();

	TextParamBody(ParamPanel.ParamC paramc, ParamDesc d){
		super(paramc, d);
		text.setRect(8, 3, 256, 14);
		add(text);
		text.addTextListener(this);
		text.setMaxLen(200);
		setDropTarget(this);
	}

	/**
	 * A missing (null) parameter shows as an empty field rather than failing in escape.
	 */
	public void setParam(Updatable val){
		String s = (String)val.getParam(desc.getParamID());
		if ( s==null )	s = "";
		text.setText(escape(s));
	}

	/**
	 * Uses the lenient decoder, so half-typed escapes such as a trailing backslash are stored
	 * literally instead of aborting the update; it always reports success.
	 */
	public boolean updateParam(LayoutingSheet.Selected selected){
		String s = unescapePossibly(text.getText());
		selected.setParam(desc.getParamID(), s, true, ! desc.isStatic());
		return true;
	}
	/**
	 * Only edits from this body's own field trigger an update; the event is consumed either way.
	 */
	public void textValueChanged(TextEvent e){
		if ( e.getSource()==text ){
			paramc.updateParam();
		}
		e.consume();
	}


	/**
	 * Accepts only ResourceSet payloads whose value is a Library.FigureClass or a GLImage;
	 * anything else is refused.
	 */
	public boolean acceptDrop(DropTargetEvent e){
		if ( (e.getData() instanceof ResourceSet) &&
		( ((ResourceSet)e.getData()).val instanceof Library.FigureClass
		|| ((ResourceSet)e.getData()).val instanceof GLImage) ){
			return true;
		}
		return false;
	}
	public KWTCursor getCursor(){ return null; }
	/**
	 * Runs under the paint lock so the field change and both panel updates happen without an
	 * interleaved repaint; the key is written as typed text, not escaped.
	 */
	void dropped(DropTargetEvent e){
		synchronized( KWTManager.PAINT_LOCK ){
			// 新しい設定
			String name = ((ResourceSet)e.getData()).key;
			text.setText(name);
			paramc.updateParam(true);
			paramc.updateParam();
		}
	}


	private static final char[] hexDigit = {
		'0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	/**
	 * Example: "a", newline, "b" becomes the four characters a \ n b, and a backslash doubles to
	 * two.
	 */
	public static String escape( String str ){
		int len = str.length();
		StringBuffer buf = new StringBuffer( len );
		for ( int i=0; i<len; i++ ){
			char c = str.charAt( i );
			switch ( c ){
			case '\n': buf.append( '\\' ); buf.append( 'n'  ); break;
			case '\t': buf.append( '\\' ); buf.append( 't' ); break;
			case '\r': buf.append( '\\' ); buf.append( 'r' ); break;
			case '\f': buf.append( '\\' ); buf.append( 'f' ); break;
			case '\\': buf.append( '\\' ); buf.append( '\\' ); break;
			default:
				if ( c < '\u0020' ){
					buf.append( "\\u" );
					buf.append( hexDigit[( c>>12 )&15] );
					buf.append( hexDigit[( c>>8  )&15] );
					buf.append( hexDigit[( c>>4  )&15] );
					buf.append( hexDigit[( c>>0  )&15] );
				}
				else{
					buf.append( c );
				}
			}
		}
		return buf.toString();
	}
	public static String unescape( String escaped ) throws ParseException{
		return unescape( escaped, false );
	}
	/**
	 * With lenient mode the ParseException branch is not expected to run.
	 */
	public static String unescapePossibly( String escaped ){
		try{
			return unescape( escaped, true );
		}
		catch ( ParseException e ){
			throw new RuntimeException( e );
		}
	}
	// possibly: keep malformed escapes as literal text instead of throwing
	private static String unescape( String escaped, boolean possibly )
	throws ParseException{
		int len = escaped.length();
		StringBuffer buf = new StringBuffer( len );
		int x=0;
		while ( x<len ){
			char c = escaped.charAt( x++ );
			if ( c != '\\' ){
				buf.append( c );
				continue;
			}
			// A lone backslash at the end is an error in strict mode; in lenient mode it is kept
			// as is.
			if ( x<len ){
				c = escaped.charAt( x++ );
			}else{
				if ( !possibly ){
					throw new ParseException( "Invalid escape character: \\",
					x-1 );
				}
				buf.append( '\\' );
				break;
			}
			if ( c == 'u' ){
				// Four hex digits must follow at x..x+3, which needs x+3 < len; otherwise strict
				// mode reports the offset of the backslash and lenient mode copies the remainder
				// verbatim.
				if ( x+3 >= len ){
					if ( !possibly ){
						int errorOffSet = x-2;
						StringBuffer buf2 = new StringBuffer();
						buf2.append( '\\' );
						buf2.append( 'u' );
						while ( x<len ){
							buf2.append( escaped.charAt( x++ ) );
						}
						throw new ParseException( "Invalid escape character: " +
						buf2.toString(), errorOffSet );
					}
					buf.append( '\\' );
					buf.append( 'u' );
					while ( x<len ){
						buf.append( escaped.charAt( x++ ) );
					}
					break;
				}
				char value = 0;
				digits: for ( int i=0; i<4; i++ ){
					c = escaped.charAt( x++ );
					switch ( c ){
					case '0': case '1': case '2': case '3': case '4':
					case '5': case '6': case '7': case '8': case '9':
						// Each digit shifts the value one nibble: "0041" runs 0, 0, 4, 0x41,
						// giving 'A'.
						value = (char)( ( value<<4 )+(int)c-(int)'0' );
						break;
					case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
						value =
						(char)( ( value<<4 )+10+(int)c-(int)'A' );
						break;
					case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
						value =
						(char)( ( value<<4 )+10+(int)c-(int)'a' );
						break;
					default:
						if ( !possibly ){
							int errorOffSet = x-3-i;
							StringBuffer buf2 = new StringBuffer();
							buf2.append( '\\' );
							buf2.append( 'u' );
							for ( int j=0; j<i; j++ ){
								buf2.append(
									hexDigit[( value>>4*( i-1-j ) )&15] );
							}
							buf2.append( c );
							throw new ParseException(
								"Invalid escape character: " + buf2.toString(), errorOffSet );
						}
						buf.append( '\\' );
						buf.append( 'u' );
						for ( int j=0; j<i; j++ ){
							buf.append( hexDigit[( value>>4*( i-1-j ) )&15] );
						}
						value = c;
						break digits;
					}
				}
				buf.append( value );
				continue;
			}
			// Unrecognised escapes drop the backslash, so \\ becomes one backslash and \q becomes
			// q.
			switch ( c ){
			case 'n': c = '\n'; break;
			case 't': c = '\t'; break;
			case 'r': c = '\r'; break;
			case 'f': c = '\f'; break;
			}
			buf.append( c );
		}
		return buf.toString();
	}
}
