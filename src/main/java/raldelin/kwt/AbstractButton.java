/*
 * Holds a button's label as a string plus a TextFigure that lays out and draws it, and exposes
 * label, text style and text colour through the numeric parameter interface shared with other
 * widgets. Changing the text picks a font for that string, relays the figure and then the button,
 * and repaints. Painting draws the label first and then the inherited container painting.
 */
package raldelin.kwt;

import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;

public abstract class AbstractButton extends KeyFrameEventContainer{
	protected static final int PARAM_TEXT		=10;
	protected static final int PARAM_TEXTSTYLE	=11;
	protected static final int PARAM_TEXTCOLOR	=13;
	protected static final int PARAM_TEXTOFFSET	=15;

	protected static ParamDesc labeldesc		=new ParamDesc("LABEL", PARAM_TEXT, 2, true, true);
	protected static ParamDesc styledesc		=new ParamDesc("TEXT STYLE", PARAM_TEXTSTYLE, 13, true, true);
	protected static ParamDesc textcolordesc	=new ParamDesc("TEXT COLOR", PARAM_TEXTCOLOR, 9, true, true);

	// non-ASCII text needs the gothic font
	private static GLFont getFont(String text){
		// Any character above 0x7E, past printable ASCII, selects "gothic"; a label such as "OK"
		// falls through to "C21wide".
		for(int i=0; i<text.length(); i++){
			if(text.charAt(i)>0x7E) return KWTManager.getLibrary().getFont("gothic");
		}
		return KWTManager.getLibrary().getFont("C21wide");
	};


	public AbstractButton(){
		super();

		textFigure.setAlignment(4);
		setCursor(KWTManager.getLibrary().getCursor("finger"));
	}

	public AbstractButton(String label){
		this();

		textFigure.setFont(getFont(label));
		setText(label);
	}

	/**
	 * Unknown ids fall through to the parent, so each level handles only its own ids and delegates
	 * the rest.
	 */
	public void setParam(int id, Object o){
		switch(id){
		case PARAM_TEXT:
			setText((String)o);
			break;
		case PARAM_TEXTSTYLE:
			setTextStyle((TextStyle)o);
			break;
		case PARAM_TEXTCOLOR:
			setTextColor((KWTColor)o);
			break;
		default:
			super.setParam(id, o);
		}
	}

	public Object getParam(int id){
		switch(id){
		case PARAM_TEXT:
			return getText();
		case PARAM_TEXTSTYLE:
			return getTextStyle();
		case PARAM_TEXTCOLOR:
			return getTextColor();
		}

		return super.getParam(id);
	}

	/**
	 * Appends three descriptors after those the parent wrote and returns the new count; buf must
	 * have room for all of them.
	 */
	public int getParamDescList(ParamDesc buf[]){
		int c=super.getParamDescList(buf);

		buf[c++]=labeldesc;
		buf[c++]=styledesc;
		buf[c++]=textcolordesc;

		return c;
	}

    /**
     * A null document clears the label; any non-String value is ignored and the text stays as it
     * was.
     */
    public void setDocumentData(Object d){
        if(d!=null&&d instanceof String){
            setText((String)d);
        }else if(d==null){
            setText("");
        }
    }

    public Object getDocumentData(){
        return getText();
    }

	/**
	 * Only stored here; the label's placement inside the button comes from setTextAlignment on the
	 * figure.
	 */
	private int alignment;
	public int getAlignment(){
		return alignment;
	}

	public void setAlignment(int aln){
		alignment=aln;
	}

	// action command
	private String  actionCommand;
	public String getActionCommand() {
		return actionCommand;
	}
	public void setActionCommand(String acmd) {
		actionCommand=acmd;
	}


	// text
	private String		text;
	protected final TextFigure	textFigure=new TextFigure();

	public String getText() {
		return text;
	}

	/**
	 * The font is chosen before the text reaches the figure so it lays out with the right glyphs,
	 * and the figure's layout is updated before the button's own updateLayout so the button sees
	 * the new text size.
	 */
	public void setText(String txt) {
		text=txt;

		textFigure.setFont(getFont(txt));
		textFigure.setText(txt);
		textFigure.updateLayout();

        updateLayout();
        repaint();
	}

	private int iconTextGap;

	public int getIconTextGap(){
		return iconTextGap;
	}

	public void setIconTextGap(int f){
		iconTextGap=f;
	}

	public TextStyle getTextStyle(){
		return textFigure.getTextStyle();
	}

	public void setTextStyle(TextStyle s){
		setTextStyle(s, getLibrary());
	}

	public void setTextStyle(TextStyle s, Library lib){
		textFigure.setTextStyle(s, lib);
		textFigure.updateLayout();
	}

	public void setTextAlignment(int a){
		textFigure.setAlignment(a);
		repaint();
	}

	public void setTextRect(float x, float y, float w, float h){
		textFigure.setRect(x, y, w, h);
		repaint();		
	}
	
	public KWTColor getTextColor(){
		return textFigure.getColor();
	}

	public void setTextColor(KWTColor col) {
		textFigure.setColor(col);
	}

	public float getTextWidth(){
		return textFigure.getTextWidth();
	}

	public GLFont getFont() {
		return textFigure.getFont();
	}

	public GLFontLayout getFontLayout(){
		return textFigure.getFontLayout();
	}

	public void paint(KWTGraphics g){
		// Text is skipped when null or empty; it is drawn before super.paint, so whatever the
		// parent paints lands on top of it.
		if(text!=null&&text.length()>0)
			drawText(g);

		super.paint(g);
	}

	protected void drawText(KWTGraphics g){
		textFigure.paint(g);
	}

	public String toString(){
		return getText()+":"+super.toString();
	}

}
