/*
 * Holds a string and draws it inside a rectangle with alignment, optional word wrap, a line-height
 * scale and an optional effect pass under the main text. Strings that start with "$" are looked up
 * through GameSetting for display, while the string as given is kept for editing and document
 * data. Setters only mark the layout dirty through updateLayout. _updateLayout runs lazily from
 * paint and from the measuring and hit-test methods, and it caches the baseline origin, text size
 * and wrapped-line break indices that those methods share. The figure is also Externalizable,
 * storing text, style, rectangle, color and a byte that packs alignment with the wrap flag.
 */
package raldelin.kwt;

import ga2.setting.GameSetting;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.gfx.font.GLFontLayout;

public class TextFigure extends Figure implements Externalizable{
	
	public static final int PARAM_LABEL = 10;
	public static final int PARAM_TEXTSTYLE = 11;
	public static final int PARAM_ALIGNMENT = 12;
	public static final int PARAM_COLOR = 13;
	public static final int PARAM_WRAPTEXT = 14;
	public static final int PARAM_LINEHEIGHTSCALE = 15;
	
	
	/**
	 * These descriptors are appended after the superclass's by getParamDescList, and each carries
	 * the PARAM_ id that getParam and setParam switch on.
	 */
	protected static ParamDesc labeldesc  = new ParamDesc("LABEL",PARAM_LABEL, 2,true,true);
	protected static ParamDesc styledesc  = new ParamDesc("TEXT STYLE",PARAM_TEXTSTYLE, 13,true,true);
	protected static ParamDesc alignmentdesc  = new ParamDesc("ALIGNMENT",PARAM_ALIGNMENT, 23,true,true);
	protected static ParamDesc colordesc  = new ParamDesc("COLOR",PARAM_COLOR, 9,false,true);
	protected static ParamDesc wrapdesc  = new ParamDesc("WRAP TEXT",PARAM_WRAPTEXT, 3,true,true);
	protected static ParamDesc lheightscaledesc  = new ParamDesc("LINE HEIGHT",PARAM_LINEHEIGHTSCALE, 5,true,true);

	protected float x,y,w,h;
	private final TextStyle textstyle = new TextStyle();
	private GLFont font;
	private KWTColor color = new KWTColor(255,255,255);
	private int alignment;
	private String text;
	private String orgtext;	//可能為文字ID
	private float lheightscale = 1.0f;
	private boolean wrap = false;
	/**
	 * Exclusive end index in text of every wrapped line except the last, which runs to the end of
	 * the text, so the line count is widx.length+1. Null means the text is drawn as a single line.
	 */
	int[] widx;
	
	protected Vector2D spacing = new Vector2D();
	
	
	//for draw argument
	protected float lx,ly,ascent,descent;
	protected float fheight,lheight;
	protected float tw,th;
	/**
	 * Set by updateLayout. Every reader of lx, ly, tw, th or widx first calls _updateLayout when
	 * this is true.
	 */
	boolean needsUpdateLayout;
	
	/**
	 * Field initializers run before the constructor body, so text passed to a constructor is
	 * always translated; turning this off affects only later setText calls.
	 */
	boolean dotranslate = true;

	public TextFigure(){
		this("");
	}
	public TextFigure(String text){
		try{
			setFont(KWTManager.getLibrary().getFont("gothic"));
		}catch(Exception e){
			System.err.println("TextFigure: "+e.toString());
		}
		
		alignment = 0;
		setText(text);
	}
	public TextFigure(String text, String font){
		try{
			setFont(KWTManager.getLibrary().getFont(font));
		}catch(Exception e){
			System.err.println("TextFigure: "+e.toString());
		}
		
		alignment = 0;
		setText(text);
	}

	/**
	 * buf must have room for the superclass's entries plus six more; the returned value is the new
	 * count.
	 */
	@Override
	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		buf[c++] = labeldesc;
		buf[c++] = styledesc;
		buf[c++] = alignmentdesc;
		buf[c++] = colordesc;
		buf[c++] = wrapdesc;
		buf[c++] = lheightscaledesc;
		return c;
	}

	@Override
	public Object getParam(int id) {
		switch(id){
			case PARAM_LABEL		:	return orgtext;
			case PARAM_TEXTSTYLE	:	return getTextStyle();
			// Scalars are wrapped in one-element arrays, and setParam unwraps the same shapes, so
			// values read here can be passed straight back.
			case PARAM_ALIGNMENT	:	return new int[]{getAlignment()};
			case PARAM_COLOR		:	return color;
			case PARAM_WRAPTEXT		:	return new boolean[]{isWrapText()};
			case PARAM_LINEHEIGHTSCALE		:	return new float[]{getLineHeightScale()};
			default: return super.getParam(id);
		}
	}

	@Override
	public void setParam(int id, Object o) {
		switch(id){
			case PARAM_LABEL		:	setText((String)o);break;
			case PARAM_TEXTSTYLE	:	setTextStyle((TextStyle)o,KWTManager.getLibrary());break;
			case PARAM_ALIGNMENT	:	setAlignment(((int[])o)[0]);break;
			case PARAM_COLOR		:	setColor((KWTColor)o);break;
			case PARAM_WRAPTEXT		:	setWrapText(((boolean[])o)[0]);break;
			case PARAM_LINEHEIGHTSCALE		:	setLineHeightScale(((float[])o)[0]);break;
			default: super.setParam(id,o);
		}
	}

	public void enableTranslate(boolean b){
		dotranslate = b;
	}
	@Override
	public Object getDocumentData() {
		return getOriginalText();
	}
	@Override
	public void setDocumentData(Object v) {
		setText((String)v);
	}
	
	/**
	 * Inputs that are neither KWTStyle nor TextStyle are ignored. Null members of a KWTStyle leave
	 * the current style or color unchanged.
	 */
	public void setStyle(Object o, Library lib){
		if(o instanceof KWTStyle){
			KWTStyle s = (KWTStyle)o;
			if(s.getTextStyle()!=null)setTextStyle(s.getTextStyle(),lib);
			if(s.getTextColor()!=null)setColor(s.getTextColor());
			updateLayout();
		}
		else if(o instanceof TextStyle){
			setTextStyle((TextStyle)o,lib);
			updateLayout();
		}
	}

	public boolean isWrapText() {
		return wrap;
	}
	public void setWrapText(boolean b) {
		if(wrap==b)return;
		wrap = b;
		updateLayout();
	}
	public float getLineHeightScale() {
		return lheightscale;
	}
	public void setLineHeightScale(float lheightscale) {
		this.lheightscale = lheightscale;
		updateLayout();
	}
	/**
	 * The copy is built from the resolved text, so its original text is the displayed string
	 * rather than a "$" id. setup runs after the style is copied so that the copy's font is
	 * reloaded from the copied font name.
	 */
	@Override
	public Object clone()  {
		TextFigure f = new TextFigure(text);
		f.setRect(x,y,w,h);
		f.textstyle.set(textstyle);
		f.setup(KWTManager.getLibrary());
		f.color.set(color);
		f.spacing.set(spacing);
		f.setAlignment(alignment);
		f.setWrapText(wrap);
		f.setLineHeightScale(lheightscale);
		f.updateLayout();
		return f;
	}
	@Override
	public void setup(Library lib) {
		GLFont f = textstyle.getFont(lib);
		setFont(f);
	}
	public String getText(){
		return text;
	}
	public String getOriginalText(){
		return orgtext;
	}
	/**
	 * A lone "$" is kept literally because the length must exceed 1. After the text changes,
	 * setFont is re-run for Chinese non-alphanumeric text or when a replacement font is set, so
	 * the replacement rule sees the new text: "Score" skips it, while "得分" triggers it.
	 */
	public void setText(String s){
		GameSetting gs = GameSetting.getSetting();
		if(dotranslate && s!=null && s.length()>1 && s.startsWith("$")){
			orgtext = s;
			text = gs.getLocalText(s);
		}
		else{
			text = s==null ? "" : s;
			orgtext = text;
		}
		
		if(
				(gs.isLanguage("cn") && text!=null && !text.matches("[0-9a-zA-Z]+"))
				|| gs.getReplaceFont()!=null)
			setFont(font);
		updateLayout();
	}
	public KWTColor getColor() {
		return color;
	}
	public void setColor(KWTColor color) {
		this.color.set(color);
	}
	public GLFont getFont() {
		return font;
	}
	/**
	 * The replacement is the configured replace font, or "gothic" for Chinese. It applies only to
	 * fonts named "C21..." or "GA2small", and only while text is non-null and not purely ASCII
	 * letters and digits; empty text also qualifies because the pattern needs at least one
	 * character. In the constructors, text is still null here, so the check waits for setText. The
	 * recursive call stores the replacement font, and the return skips storing the requested font.
	 * For GA2small, effect 4 is switched on with a black default color.
	 */
	public void setFont(GLFont font) {
		if(font==null)throw new NullPointerException();
		
		String rfont = null;
		rfont = GameSetting.getSetting().getReplaceFont();
		if(rfont==null && GameSetting.getSetting().isLanguage("cn")){
			rfont = "gothic";
		}
		
		if(
				rfont!=null
				&& (
					font.getName().startsWith("C21")
					|| font.getName().equals("GA2small")
				)
				&& getText()!=null
				&& !getText().matches("[0-9a-zA-Z]+")
			){
			setFont(KWTManager.getLibrary().getFont(rfont));
			if(font.getName().equals("GA2small")){
				textstyle.efx = 4;
				if(textstyle.efxval==null)
					textstyle.efxval = new KWTColor(0f,0f,0f);
			}
			return;
		}
		this.font = font;
		textstyle.fontname = font.getName();
		updateLayout();
	}
	
	public GLFontLayout getFontLayout() {
		return textstyle.layout;
	}
	public void setFontLayout(GLFontLayout fontLayout) {
		this.textstyle.layout = fontLayout;
		updateLayout();
	}
	public TextStyle getTextStyle() {
		return textstyle;
	}
	public void setTextStyle(TextStyle style, Library lib) {
		// The names are compared before set overwrites fontname, so the font is reloaded only when
		// the style names a different font.
		boolean b = textstyle.fontname.equals(style.fontname);
		textstyle.set(style);
		if(!b){
			GLFont f = textstyle.getFont(lib);
			setFont(f);
		}
		updateLayout();
	}
	
	public int getAlignment() {
		return alignment;
	}
	public void setAlignment(int alignment) {
		this.alignment = alignment;
		updateLayout();
	}
	public Vector2D getSpacing() {
		return spacing;
	}
	public void setSpacing(Vector2D spacing) {
		this.spacing.set(spacing);
	}
	
	@Override
	public boolean contains(float _x, float _y) {
		if (_x >= x && _x <= x + w &&
		    _y >= y && _y <= y + h)
			return true;
		return false;
	}
	
	/**
	 * lx and ly move together with the rectangle, so the cached layout stays consistent without
	 * being recomputed.
	 */
	@Override
	public void translate(float _x, float _y){
		x += _x;
		y += _y;
		lx += _x;
		ly += _y;
	}

	@Override
	public void setRect(float x, float y, float width, float height){
		this.x = x;
		this.y = y;
		this.w = width;
		this.h = height;
		updateLayout();
	}
	
	@Override
	public Rect2D getRect(Rect2D r) {
		return r.set(x,y,w,h);
	}
	
	/**
	 * 使text壓至適當長寬以內
	 * @param width
	 * @param lib
	 */
	public void reduceStrWidth(float width,Library lib,float maxwidth){
		if(textstyle.layout == null)textstyle.layout = new GLFontLayout();
		//先設為無縮放
		textstyle.layout.widthscale = 1.0f;
		float textWidth = textstyle.layout.getStringWidth(text, textstyle.getFont(lib));
		textstyle.layout.widthscale = Math.min(maxwidth, width / textWidth);
		updateLayout();
	}
	
	public void reduceStrWidth(float width,Library lib){
		reduceStrWidth(width, lib, 1);
	}
	
	public void reduceStrWidth(float maxwide){
		reduceStrWidth(w,null,maxwide);
	}
	
	public void reduceStrWidth(){
		reduceStrWidth(w,null);
	}
	
	/**
	 * The advance is zeroed only when the game setting flag is on.
	 */
	public void reduceStrWidth_Adv(){
		reduceStrWidth();
		if(GameSetting.getSetting().reduceStrWidth_Adv)textstyle.layout.advance = 0f;
	}
	
	
	@Override
	public void paint(KWTGraphics g) {
		paint(0,0,text,text.length(),g);
	}
	
	public void paint(float offsx,float offsy,KWTGraphics g){
		paint(offsx,offsy,text,text.length(),g);
	}
	/**
	 * Draws the given text at the layout position shifted by the offset.
	 * @param g 
	 */
	public void paint(float offsx,float offsy,String _t,int len,KWTGraphics g) {
		if(needsUpdateLayout)_updateLayout();
		g.setFont(font,textstyle.layout);
		
		//for alpha (3042 = GL_BLEND)
		g.kglSetEnable(3042, true);
		g.kglSetBlend(1);
		
		if(widx!=null){
			int st = 0;
			for(int l=0;l<widx.length;l++){
				drawString(_t, st, widx[l], offsx+lx,offsy+ly+l*lheight, g);
				st = widx[l];
			}
			drawString(_t, st, _t.length(), offsx+lx,offsy+ly+widx.length*lheight, g);
		}
		else 
			drawString(_t, 0, len, offsx+lx,offsy+ly, g);
		
		g.kglSetEnable(3042, false);
		//for alpha
	}

	/**
	 * The effect pass is drawn before the main text, which is always drawn last in color. Effect 1
	 * draws a 70% black copy at the efxval offset and is skipped when that offset is zero. Effects
	 * 2 and 3 draw one-pixel copies above and left in one shade and below and right in the other.
	 * Effect 4 draws four one-pixel copies in the efxval color. Effect 5 draws one copy and
	 * another one pixel to the right. Any other value draws only the main text.
	 */
	void drawString(String tx, int start, int end, float x,float y,KWTGraphics g){
		switch(textstyle.efx){
		case 1:
			Vector2D v2 = (Vector2D)textstyle.efxval;
			if(v2!=null && !v2.equals(0f, 0f)){
				g.kglColor4f(0,0,0,0.7f);
				g.drawString(tx, start, end, x+v2.x, y+v2.y);
			}
			break;
		case 2:
			
			g.kglColor4f(0,0,0,0.4f);
			
			g.drawString(tx, start, end, x,  y-1);
			g.drawString(tx, start, end, x-1,  y );

			g.kglColor4f(1,1,1,0.4f);
			
			g.drawString(tx, start, end, x,  y+1);
			g.drawString(tx, start, end, x+1,  y );
			break;
			
		case 3:
			
			g.kglColor4f(1,1,1,0.4f);
			
			g.drawString(tx, start, end, x,  y-1);
			g.drawString(tx, start, end, x-1,  y );

			g.kglColor4f(0,0,0,0.4f);
			
			g.drawString(tx, start, end, x,  y+1);
			g.drawString(tx, start, end, x+1,  y );
			break;
		case 4:
			
			g.setColor((KWTColor)textstyle.efxval);
			
			g.drawString(tx, start, end, x,  y-1);
			g.drawString(tx, start, end, x-1,  y );
			
			g.drawString(tx, start, end, x,  y+1);
			g.drawString(tx, start, end, x+1,  y );
			break;
			
		case 5:
			
			g.drawString(tx, start, end, x,  y);
			g.drawString(tx, start, end, x+1,  y );
			break; 
			
		}
		g.setColor(color);
		g.drawString(tx, start, end, x,  y);
	}
	/**
	 * 取字元長度。
	 * @return 字元長度
	 */
	public float strwidth() {
		return strwidth(text,0,text.length());
	}
	public float strwidth(String s) {
		return strwidth(s,0,s.length());
	}
	public final float strwidth(int s,int e) {
		return strwidth(text,s,e);
	}
	public float strwidth(String st,int s,int e) {
		return font.getStringWidth(st,s,e,textstyle.layout);
	}
	/**
	 * Height is the font height times the number of newlines in [s,e) plus one, so "a\nb" gives
	 * two font heights. lheightscale is not applied.
	 */
	public float strheight(String st,int s,int e){
		int c = 1;
		for(int l=s;l<e;l++)
			if(st.charAt(l)=='\n')c++;
		return font.getHeight()*c;
	}
	public float chrwidth(int i) {
		return font.getCharacter(text.charAt(i)).getAdvance();
	}
	public void updateLayout(){
		needsUpdateLayout = true;
	}
	/**
	 * wsp is the rectangle width minus horizontal spacing on both sides. Wrapping runs only when
	 * it is enabled and the text is wider than wsp or contains a newline.
	 */
	public void _updateLayout(){
		fheight = font.getHeight();
		ascent = font.getAscent(textstyle.layout);
		descent = font.getDescent(textstyle.layout);
		lheight = fheight*lheightscale;
		String _t = text;
		tw = font.getStringWidth(_t,0,_t.length(),textstyle.layout);
		th = ascent+descent;
		float wsp = w-spacing.x*2;
		if(wrap && (tw>wsp || _t.indexOf("\n")!=-1)){
			GameSetting.getSetting();
			widx = font.countLine_(_t,0,_t.length(),wsp,textstyle.layout,true);
			// Negative break entries become the text length. tw becomes the widest line and th
			// becomes lheight times the line count: for breaks [5,12] in a 20-character text, the
			// lines are 0-5, 5-12 and 12-20, so th is 3*lheight. An empty result becomes null.
			if(widx!=null){
				tw = 0;
				th = lheight;
				int start = 0;
				for(int l=0;l<widx.length;l++){
					if(widx[l]<0)widx[l] = _t.length();
					tw = Math.max(tw, font.getStringWidth(_t, start, widx[l],textstyle.layout));
					th += lheight;
					start = widx[l];
				}
				tw = Math.max(tw, font.getStringWidth(_t, start, _t.length(),textstyle.layout));
				if(widx.length==0)widx = null;
			}
		}else widx = null;
		lx = getX(tw);
		ly = getY(th);
		needsUpdateLayout = false;
	}
	
	/**
	 * alignment works as a 3x3 grid, with column alignment%3 (left, center, right) and row handled
	 * in getY. Values outside 0 to 8 fall back to left and top. With w=100, sw=40 and spacing.x=5,
	 * center gives x+30 and right gives x+55; the centered offset ignores spacing and is truncated
	 * to an int.
	 */
	public float getX(float sw){
		switch(alignment){
		case 1:
		case 4:
		case 7:
			return x+(int)((w-sw)*0.5f);
		case 2:
		case 5:
		case 8:
			return x+(int)(w-spacing.x-sw);
		default : return x+spacing.x;
		}
	}
	/**
	 * The result is a baseline, so ascent is added. For middle alignment with h=50, sh=20 and
	 * ascent=15, it gives y+15+15, which is y+30.
	 */
	public float getY(float sh){
		switch(alignment){
		case 3:
		case 4:
		case 5:
			return y+((int)((h-sh)*0.5f)+ascent);
		case 6:
		case 7:
		case 8:
			return y+(h-sh-spacing.y+ascent);
		default : return y+ascent+spacing.y;
		}
	}
	/**
	 * Returns TextWidth.<br>
	 */
	public float getTextWidth(){
		if(needsUpdateLayout)_updateLayout();
		return tw+spacing.x*2;
	}
	/**
	 * Returns TextSize.<br>
	 */
	public Vector2D getTextBounds(Vector2D out){
		if(needsUpdateLayout)_updateLayout();
		return out.set(tw+spacing.x*2,th+spacing.y*2);
	}
	
	@Override
	public String toString(){
		return getClass().getName()+"["+paramString()+"]";
	}
	
	public String paramString() {
		return	"text="+text+
				",lx="+lx+
				",ly="+ly+
				",alignment="+alignment;
	}
	
	public int getLines(){
		if(needsUpdateLayout)_updateLayout();
		return widx==null ? 1 : widx.length+1;
	}
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeUTF(text);
		textstyle.writeExternal(out);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(w);
		out.writeFloat(h);
		color.writeExternal(out);
		out.writeByte(alignment&0x7f|(wrap?0x80:0));
	}
	@Override
	public void readExternal(ObjectInput in) throws IOException,ClassNotFoundException {
		text = in.readUTF();
		orgtext = text;
		textstyle.readExternal(in);
		x = in.readFloat();
		y = in.readFloat();
		w = in.readFloat();
		h = in.readFloat();
		color = new KWTColor();
		color.readExternal(in);
		// readByte is signed, so 0x84 reads as -124. Masking with 0x80 still detects wrap, and
		// masking with 0x7f restores 4.
		alignment = in.readByte();
		wrap = (alignment & 0x80)!=0;
		alignment &= 0x7f;
		// The font is assigned directly, so the replacement rule in setFont is not applied.
		font = textstyle.getFont(KWTManager.getLibrary());
		updateLayout();
	}

	/**
	 * @param x
	 * @param y
	 * @return Return Absolute CharIndex.
	 */
	public int charIndexAt(float x, float y) {
		if(needsUpdateLayout)_updateLayout();
		String _t = text;
		int st = 0;
		int en = _t.length();
		if(widx!=null){
			int li = (int)((y+ascent-ly)/lheight);	//lineIdx
			li = KMath.clamp(li, 0, widx.length);
			st = (li==0 ? 0 : widx[li-1]);
			en = (li==widx.length ? en : widx[li]-1);	//不計入後面的\n
		}
		float sx = lx;
		for(int l=st;l<en;l++){
			sx = lx+strwidth(_t, st, l+1);
			if(sx>=x)return l;
		}
		return en;
	}
	
	
	/**
	 * Returns the baseline position. A negative i maps to the start of the first line. Otherwise i
	 * is placed on the first line whose end index exceeds it, or on the last line.
	 */
	public Vector2D charPosAt(int i,Vector2D out){
		if(needsUpdateLayout)_updateLayout();
		String _t = text;
		if(i<0)return out.set(lx, ly);
		i = Math.min(i, _t.length());
		if(widx!=null){
			for(int l=0;l<widx.length;l++){
				if(i<widx[l])
					return out.set(lx+strwidth(l==0 ? 0 : widx[l-1], i), ly+l*lheight);
			}
			return out.set(lx+strwidth(widx[widx.length-1], i), ly+widx.length*lheight);
		}
		else return out.set(lx+strwidth(0, i),ly);
	}
	
	
	/**
	 * Uses widx as last computed, without refreshing a pending layout. out[0] is the column within
	 * the line and out[1] is the line number.
	 */
	public int[] getColumnLine(int i,int[] out){
		if(widx!=null){
			for(int l=0;l<widx.length;l++){
				if(i<widx[l]){
					out[0] = i-(l==0 ? 0 : widx[l-1]);
					out[1] = l;
					return out;
				}
			}
			out[0] = i-widx[widx.length-1];
			out[1] = widx.length;
			return out;
		}
		else {
			out[0] = i;
			out[1] = 0;
			return out;
		}
	}
	
	/**
	 * This is the inverse of getColumnLine. The column is clamped to the end of the line, before
	 * any trailing newline: for a line from 5 to 12 ending in '\n', column 10 gives min(11,15),
	 * which is 11.
	 */
	public int indexOfColumnLine(int cl,int li){
		if(widx!=null){
			String _t = text;
			int st = li<=0 ? 0 : widx[li-1];
			int en = li>=widx.length ? _t.length() : widx[li];
			if(en>0 && _t.charAt(en-1)=='\n')en--;
			int c =Math.min(en,cl+st);
			return c;
		}
		return cl;
	}
	
	
	/**
	 * Returns the end index of line idx, or -1 when the text is unwrapped or idx has no entry. The
	 * last line never has an entry.
	 */
	public int getLineIndex(int idx){
		if(widx==null || !(idx>=0 && idx<widx.length))return -1;
		
		return widx[idx];
	}
	
	/**
	 * out.x is the top of line i (its baseline minus ascent) and out.y is the line's ascent plus
	 * descent. The layout is not refreshed here.
	 */
	public Vector2D getLineV(int i,Vector2D out){
		return out.set(ly+i*lheight-ascent,ascent+descent);
	}
	
}
