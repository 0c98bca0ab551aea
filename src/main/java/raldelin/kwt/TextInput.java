/*
 * Implements an editable text field: the text lives in a String, and a TextFigure mirrors it (or
 * an asterisk mask when secret) for layout, hit testing and drawing. Key, input-method and mouse
 * handlers move the cursor index idx and the selection anchor regend, edit the text, and then call
 * updateFigs or updateCursorPos so that the figure, cursor coordinates and scroll position follow.
 * Committed input-method characters are replayed as key-typed events, while uncommitted
 * composition text is kept apart and drawn at the cursor. Copy, cut and paste use either the
 * system clipboard or one static string shared by every instance.
 */
package raldelin.kwt;

import ga2.client.GetAmped2;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.text.AttributedCharacterIterator;
import java.text.CharacterIterator;

import raldelin.app.Console;
import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.InputMethodEvent;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;
import raldelin.util.Clock;

/**
 *  TextInput components
 *
 *
 */
public class TextInput extends KeyFrameEventContainer {

	/**
	 * constant palette
	 */
	static final KWTColor cwhite = new KWTColor(1,1,1,1), cblack = new KWTColor(0.271f,0.306f,0.353f,1), cgreen = new KWTColor(0,1,0,1), cred = new KWTColor(0.7f,0,0,1), cgray = new KWTColor(0.5f,0.5f,0.5f,1);

	/**
	 * clock for text input timing 
	 */
	Clock clock = KWTManager.getClock();

	/**
	 * true if editable
	 */
	private boolean editable = true;

	/**
	 * managed text 
	 */
	String text;

	/**
	 * actual cursor location 
	 */
	protected int idx = 0;

	/**
	 * Cursor position in figure coordinates, taken from TextFigure.charPosAt; cursy acts as the
	 * baseline, since the cursor bar and composition text are drawn from ascent above it to
	 * descent below it.
	 */
	float cursx = 0, cursy = 0;

	/**
	 * Column set by horizontal moves, clicks and edits; the up and down keys read it but never
	 * update it, so repeated vertical moves keep the original column across shorter lines.
	 */
	int maxcolumn;

	/**
	 * true if region selecting 
	 */
	private boolean regselect = false;

	/**
	 * select region definition 
	 */
	private int regend;

	private float regex;

	/**
	 * maximum length of string 
	 */
	private int maxlen;

	/**
	 * Clock time of the last edit, move or focus change; the blink phase in needsRepaintCursor is
	 * measured from it, so the bar shows again right after typing.
	 */
	private long typedtime;

	/**
	 * 入力されたテキストを隠す場合
	 */
	protected boolean issecret = false;

	/**
	 * true if draw white bar
	 */
	private boolean showbar = false;

	private final Vector2D tmpv1 = new Vector2D();

	private final Vector2D tmpv2 = new Vector2D();

	/**
	 * Scratch filled by getColumnLine: index 0 receives the column, index 1 the line number.
	 */
	final int[] colLine = new int[2];

	/**
	 * managed text figure
	 */
	protected TextFigure textfig;

	/**
	 * space around the edges (left, top, right, bottom)
	 */
	public float[] spacing = { 2.0f, 2.0f, 2.0f, 2.0f };

	private GLFont imfont;

	/**
	 * Uncommitted input-method text; paint draws the cursor only while this is null.
	 */
	private String imtext;

	/**
	 * One highlight code per character of imtext; drawIMText reads one entry per character, so it
	 * needs at least imtext.length() entries.
	 */
	private int[] imhilights;

	private int imcaret = 0;

	/**
	 * When set, typed and pasted characters it rejects are dropped.
	 */
	TextFilter textfilter;
	
	boolean numcounter;

	/**
	 * Constructor
	 *
	 */
	public TextInput() {
		this("");
		typedtime = 0;
	}

	/**
	 * Constructor with text
	 */
	public TextInput(String s) {
		textfig = new TextFigure(s);
		textfig.enableTranslate(false);
		imfont = KWTManager.getLibrary().getFont("gothic");
		// A null argument becomes the empty string, so text is never null and later length and
		// substring calls need no check.
		text = (s != null ? s : "");
		idx = 0;
		enableInputMethods(true);
		// Default limit of 20 characters; only typing and pasting enforce it, while setText and
		// insert do not check it.
		maxlen = 20;
		setCursor(KWTManager.getLibrary().getCursor("text"));
		GetAmped2 amped = GetAmped2.getAmped2();
		// The system clipboard is enabled only when the client reports a user who is a GM or
		// developer; everyone else uses the shared in-process string.
		if((amped != null)&&(amped.getUserInfo()!=null)
				&&(amped.getUserInfo().isGM()||amped.getUserInfo().isDevelopper())){
			//クリップボード連携を有効化
			enableSystemClipboard(true);
		}
	}

	public void setDocumentData(Object o) {
		if (o != null && o instanceof java.lang.String) {
			setText((String) o);
		}
		else {
			// Non-strings are converted by string concatenation, so a null argument becomes the
			// text "null".
			setText(o + "");
		}
	}

	public Object getDocumentData() {
		return text;
	}
	
	public Object getFormData() {
		return text;
	}

	public void setAlignment(int alignment) {
		textfig.setAlignment(alignment);
	}

	public String getText() {
		return text;
	}

	public String getImText(){
		return imtext;
	}

	/**
	 * 未確定の文字を入力に反映し、未確定文字列をnullにする。
	 * 
	 * @return 反映後の文字列
	 */
	@Deprecated
	public String  decideImText(){
		// Appends the composition text to the end of the text, not at the cursor, then clears it;
		// setText clamps idx but does not move it to the end.
		String n = text;
		String im = imtext;
		if (im != null){
			n += im;
			imtext = null;
			setText(n);
		}
		return n;
	}

	/**
	 * Sets whether this text input is editable or not.
	 */
	public void setEditable(boolean b) {
		editable = b;
	}

	/**
	 * Returns whether this text input is editable or not
	 * @return editable.
	 */
	public boolean isEditable() {
		return editable;
	}
	
	public void setTextFilter(TextFilter f) {
		textfilter = f;
	}

	/**
	 * Sets bounding rectangle.
	 */
	public void setRect(float x, float y, float w, float h,
	                      float pivx, float pivy) {
		super.setRect(x, y, w, h, pivx, pivy);
	}

	public void updateLayout() {
		// Places the figure inside the bounds minus spacing; for example, a 100 by 20 box with the
		// default spacing of 2 gives a figure at (2, 2) sized 96 by 16.
		textfig.setRect(spacing[0], spacing[1], bnd.w - spacing[0] - spacing[2], bnd.h
		                - spacing[1] - spacing[3]);

	}

	public void setMaxLen(int len) {
		maxlen = len;
	}
	
	/**
	 * @param b
	 */
	public void setSecret(boolean b){
		issecret=b;
	}

	public boolean isSecret(){
		return issecret;
	}

	/**
	 * Queued after every edit made by keys or paste; setText alone posts nothing.
	 */
	protected void postTextEvent(){
		TextEvent e = new TextEvent(532736 ,this);
		KWTManager.getEventQueue().postEvent(e);		

	}


	public boolean needsRepaint(Component[] buf, int[] bc){
		// needsRepaintCursor runs only while focused, so the blink state advances only then and a
		// flip forces a repaint even when nothing else changed.
		boolean b = isFocused() && needsRepaintCursor();
		if(!super.needsRepaint(buf,bc) && !b){
			return false;
		}
		return true;
	}

	boolean needsRepaintCursor(){
		boolean b = showbar;
		// Subtraction binds before &, so the phase is (typedtime - now) masked to 0..1023; for
		// example, with typedtime 1000 and now 1100, -100 & 1023 is 924, so the bar shows, and
		// from 524 units after typedtime it hides for the next 500 units.
		showbar = (typedtime - clock.getTime() & 0x3ff) >= 500;
		return showbar ^ b;
	}

	

	/**
	 * paint content
	 */
	public void paint(KWTGraphics g) {
		try{
			drawBack(g);

			// idx may lie on either side of the anchor, so the range is ordered before drawing.
			if (regselect)
				drawSelection(Math.min(regend, idx), Math.max(regend, idx), g);

			drawText(textfig,g);
			// 3042: blending
			g.kglSetEnable(3042, false);

			drawBorder(g);

			//IML:Input method local, text values are fixed
			if (imtext != null && imhilights != null) {
				// Composition text is drawn at the cursor in place of the cursor bar.
				drawIMText(imtext, imhilights, imcaret, g);
			}
			else if (isFocused() && showbar && !regselect) {
				drawCursor(cursx, cursy, g);
			}
		}
		catch(RuntimeException re){
			// On a runtime error blending is switched off again so later drawing starts from that
			// state, and another repaint is requested.
			g.kglSetEnable(3042, false);
			repaint();
		}
	}

	protected void drawText(TextFigure tf,KWTGraphics g){
		// Draws at x equal to the left spacing and y of 0; the vertical offset comes from the
		// figure's own rect.
		tf.paint(spacing[0], 0, g);

	}

	protected void drawBack(KWTGraphics g) {

	}
	/**
	 * true の場合、選択範囲の描画時にクリップを設定しない
	 * @param b
	 */
	public void setNumberCounterFlag(boolean b){
		numcounter = b;
	}

	/**
	 * draw selection
	 */
	protected void drawSelection(int s, int e, KWTGraphics g) {
		g.pushClip();
		if(numcounter==false){
			g.setClip(spacing[0], 0, bnd.w - spacing[0] - spacing[2], bnd.h);
		}
		if(textfig.widx!=null){
			int st = 0;
			// widx holds line-break indices, so line l spans st..en with en equal to widx[l], or
			// the text length for the last line; the loop therefore runs widx.length + 1 times.
			for (int l = 0; l <= textfig.widx.length; l++) {
				int en = (l == textfig.widx.length ? text.length()
				          : textfig.widx[l]);
				if (e >= st && s <= en) {
					textfig.getLineV(l, tmpv1);
					int ls = (s >= st ? s : st);
					float x = textfig.spacing.x + textfig.strwidth(st, ls);
					float w = textfig.strwidth(ls, (e < en ? e : en));
					drawSelection(spacing[0] + x, tmpv1.x, w, tmpv1.y, g);
					st = en;
				} else {
					st = en;
				}
			}
		}else{
			// Without line-break data the text is one line, so a single rectangle starts at the
			// figure's x.
			textfig.getLineV(0, tmpv1);
			float x = textfig.x + textfig.strwidth(0, s);
			float w = textfig.strwidth(s, e);
			drawSelection(x, tmpv1.x, w, tmpv1.y, g);
		}
		g.popClip();
	}

	
	/**
	 * Fills one selection rectangle; subclasses draw it, and this class draws nothing.
	 */
	protected void drawSelection(float x, float y, float w, float h, KWTGraphics g) {

	}

	/**
	 * Draws border. Does nothing by default.
	 * @param g Graphics context
	 */
	public void drawBorder(KWTGraphics g) {

	}

	/**
	 * Draws the uncommitted input method text.
	 * @param s
	 * @param hls
	 * @param ca
	 * @param g
	 */
	protected void drawIMText(String s, int[] hls, int ca, KWTGraphics g) {

		float cx = cursx;

		// Colours carry over between characters, so a highlight code other than 0 to 3 reuses the
		// previous character's colours.
		KWTColor bg = cwhite, uline = null, fc = cblack;

		float ypos = cursy;

		float as = imfont.getAscent(), ds = imfont.getDescent();

		g.kglSetEnable(3042, true);
		g.setFont(imfont, null);

		// Each character is drawn separately, advancing by its own width from the cursor position:
		// a background box spans ascent plus descent, and code 1 also gets a one-pixel underline
		// below the descent.
		for (int l = 0; l < s.length(); l++) {
			int hl = hls[l];
			if (hl == 0) {
				bg = cwhite;
				fc = cblack;
				uline = null;
			}
			else if (hl == 1) {
				bg = cred;
				fc = cwhite;
				uline = cgray;
			}
			else if (hl == 2) {
				bg = cblack;
				fc = cwhite;
				uline = null;
			}
			else if (hl == 3) {
				bg = cred;
				fc = cwhite;
				uline = null;
			}

			float w = imfont.getStringWidth(s, l, l + 1, null);

			g.kglBindTexture(0);
			g.setFill(bg.getInt());
			g.fillRect(cx, ypos - as, w, as + ds, 0);
			g.setColor(fc);
			g.kglSetBlend(1);
			g.drawString(s, l, l + 1, cx, ypos);
			if (uline != null) {
				g.setFill(uline.getInt());
				g.fillRect(cx, ypos + ds, w, 1, 0);
			}
			cx += w;
		}

		g.kglSetEnable(3042, false);
	}


	public void drawCursor(float cx, float cy, KWTGraphics g) {
		// A two-pixel bar centred on cx; it also requires the field to be editable, so read-only
		// fields show no cursor.
		if (isFocused() && showbar && editable) {
			g.setFill(CosmicStyle.whitefill);
			g.fillRect(cx - 1, cy - textfig.ascent, 2, textfig.ascent + textfig.descent, 0);
		}
	}

	/**
	 * Sets text of this text input.
	 * @param s Text to set.
	 */
	public void setText(String s) {
		// Clears the selection and clamps idx to the new length without otherwise moving it, then
		// refreshes the figure, cursor and scroll.
		text = (s != null ? s : "");
		regselect = false;
		if (idx > text.length()) {
			idx = text.length();
		}
		updateFigs();
	}

	/**
	 * Insert a character at i
	 */
	public void insert(char c, int i) {
		// Changes only the text; callers must advance idx and call updateFigs themselves.
		text = new StringBuffer(text).insert(i, c).toString();
	}

	/**
	 * Insert a string at i
	 */
	public void insert(String s, int i) {
		text = new StringBuffer(text).insert(i, s).toString();
	}

	/**
	 * Fallback text restored when an edit would leave the field empty.
	 */
	String defStr = null;
	
	public void setDefStr(String str){
		defStr = str;
	}

	/**
	 * Removes a character at i
	 * @return true if succeeded.
	 */
	public boolean remove(int i) {
		if (i >= text.length())
			return false;

		// With a fallback set, deleting the only remaining character restores defStr through
		// setText rather than emptying the field.
		if(defStr !=null){
			if(text.length()==1){
				setText(defStr);
				return true;
			}
		}
		
		text = new StringBuffer(text).deleteCharAt(i).toString();
		return true;
	}

	/**
	 * Removes a string at i
	 * @return true if succeeded.
	 */
	public boolean remove(int s, int e) {
		// An empty range at the end, such as s = e = length, returns false; callers pass the
		// smaller index as s.
		if (!(s < text.length() && e <= text.length()))
			return false;

		text = new StringBuffer(text).delete(s, e).toString();
		return true;
	}

	/**
	 * The figure is updated first because the cursor position and column are read back from it.
	 */
	protected void updateFigs() {
		if(isSecret()){
			// The mask has one asterisk per character, so positions and widths match what is
			// drawn.
			textfig.setText(String.valueOf(kome,0,text.length()));
		}else{
			textfig.setText(text);
		}

		updateCursorPos();
		updateMaxColumn();

		scrollCursorToVisible();
	}

	private static final char[] kome = new char[100];
	static{
		for(int l=0;l<100;l++){
			kome[l]='*';
		}
	}
	protected void updateCursorPos() {
		// Moving the cursor restarts the blink phase, so the bar stays visible while it moves.
		typedtime = clock.getTime();
		textfig.charPosAt(idx, tmpv1);
		cursx = tmpv1.x;
		cursy = tmpv1.y;
		repaint();
	}

	protected void updateMaxColumn() {
		textfig.getColumnLine(idx, colLine);
		maxcolumn = colLine[0];
	}

	/**
	 * Returns the cursor position
	 */
	public int getCursorIndex() {
		return idx;
	}

	/**
	 * Sets cursor position to idx and resets region select.
	 */
	public int setCursorIndex(int i) {
		idx = KMath.clamp(i, 0, text.length());
		updateCursorPos();
		regselect = false;
		return idx;
	}

	public void selectAll() {
		// Nothing is selected in an empty field; otherwise the anchor goes to 0 and the cursor to
		// the end.
		if (text.length() == 0)
			return;
		regselect = true;
		regend = 0;
		idx = text.length();

		updateRegion();
		repaint();
	}

	public void unselect() {
		regselect = false;
		updateRegion();
		repaint();
	}

	public boolean isRegionSelecting() {
		return regselect;
	}

	/**
	 * Hook called after the selection changes; empty in this class.
	 */
	void updateRegion() {
	}

	protected boolean processKeyEvent(KeyEvent e) {

		// 401: key pressed, 400: key typed
		if (e.getID() == 401) {
			// A pressed key with the command modifier goes to the clipboard commands, and any
			// other pressed key goes to cursor and editing handling; every event still reaches the
			// superclass.
			if ((e.getModifiers() & Console.getConsole().getCommandModifier()) != 0)
				commandPressed(e);
			else
				pressed(e);

		}
		else if (e.getID() == 400) {
			typed(e);
			e.consume();
		}

		return super.processKeyEvent(e);
	}

	protected boolean processInputMethodEvent(InputMethodEvent e) {

		switch (e.getID()) {
		case 1100: // input method text changed
			textChanged(e);
			break;
		default:
			break;
		}

		return super.processInputMethodEvent(e);
	}

	/**
	 * システムクリップボードの連携許可フラグ
	 */
	private boolean  useSystemClipboard=false;
	
	/**
	 * システムクリップボードの連携を有効/無効にする
	 * @param isEnable　true =有効　false 無効
	 */
	public void enableSystemClipboard(boolean isEnable){
		useSystemClipboard=isEnable;
	}
	
	/**
	 * クリップボードから、文字列を取り出す
	 */
	private String getClipboardString(){
		//システムクリップボード連携しない設定ではAmped2独自で保持している
		//文字列を返す
		if(useSystemClipboard){
			try{
				Clipboard clipboard;
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				return (String)clipboard.getData(DataFlavor.stringFlavor);
			}
			catch(java.lang.Throwable ex){
				return clipstr;
			}
		}
		else{
			return clipstr;
		}
	}
	
	private void setClipboardString(String str){
		//システムクリップボードを使用しない場合は、Amped2独自で保持しておく
		if(useSystemClipboard){
			try{
				Clipboard clipboard;
				// クリップボードの取得
				clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// クリップボードに転送する文字列のインスタンスを生成
				StringSelection ss = new StringSelection(str);
				// クリップボードに文字列を転送する
				clipboard.setContents(ss, ss);
			}
			catch(java.lang.Throwable ex){
				clipstr = str;
			}
		}
		else{
			clipstr = str;
		}
		
	}
	
	
	static String clipstr;

	protected void commandPressed(KeyEvent e) {

		int key = e.getKeyCode();

		// Key codes below 'A' return without consuming the event.
		if (key < 'A') {
			return;
		}
		switch (key) {

		case 'A':
			selectAll();
			break;

		case 'C':
			// Copy is skipped for secret fields as well as when nothing is selected.
			if (regselect && !issecret) {
				setClipboardString((String)text.substring(Math.min(idx, regend),
				                      Math.max(idx, regend)));
			}
			break;

		case 'V':

			if (!editable)
				break;
			String clipped = getClipboardString();
			if (clipped == null)
				break;
			else if (clipped.length() == 0)
				break;

			synchronized(KWTManager.PAINT_LOCK){
				// A selection is removed first, so the text it replaces frees room under maxlen.
				if (regselect) {
					regselect = false;
					int nidx = Math.min(idx, regend);
					if(remove(nidx, Math.max(idx, regend))){
						idx = nidx;
					}
				}

				// Stops once the length reaches maxlen, and rejected characters use no room; for
				// example, with maxlen 20, 18 characters and a clipboard holding "abcd", only "ab"
				// is inserted.
				for (int l = 0; l < clipped.length()&&text.length()<maxlen; l++) {
					char ch = clipped.charAt(l);
					if(textfilter==null || textfilter.accept(ch)){
						insert(ch, idx);
						idx++;
					}
				}
				updateFigs();
				updateRegion();
			}
			// The event is posted after the lock is released.
			postTextEvent();
			break;

		case 'X':
			if (regselect && editable && !issecret) {
				int begin = Math.min(idx, regend);
				int end = Math.max(idx, regend);
				setClipboardString((String)text.substring(begin, end));
				remove(begin,end);
				idx = begin;
				// A cut needs an editable, non-secret field with a selection; afterwards the
				// cursor sits where the cut range began.
				regend = 0;
				regselect = false;
				updateFigs();
				updateRegion();
				postTextEvent();
			}
			break;

		default:
			return;
		}

		e.consume();
	}

	protected void pressed(KeyEvent e) {

		if (!editable)
			return;

		switch (e.getKeyCode()) {
		case 8: // back space
			if (regselect) {
				regselect = false;
				int nidx = Math.min(idx, regend);

				if (remove(nidx, Math.max(idx, regend))) {
					// If removing the selection empties the text, the fallback is restored before
					// the cursor is placed.
					if(text.equals("") && defStr!=null){
						setText(defStr);
					}
					idx = nidx;
					updateFigs();
					updateRegion();
					postTextEvent();
				}
			} else {
				if (idx > 0) {
					// The increment below happens only when a single character was deleted from
					// the end and the fallback was restored; for example, with defStr "0", text
					// "5" and cursor 1, backspace gives text "0" with the cursor after it.
					boolean addidx = (idx == text.length());
					idx--;
					if(editable && remove(idx)){
						if (idx == 0 && text.length() > 0 && addidx)
							idx++;
						updateFigs();
						updateRegion();
						postTextEvent();
					}
				}
			}
			break;
		case 10: // enter
			// If enterPressed returns false, the method returns without consuming, so other
			// handlers can see Enter.
			if (enterPressed(e))
				break;
			return;

		case 127: // delete
			if(regselect){
				regselect = false;
				int nidx = Math.min(idx, regend);

				if (remove(nidx, Math.max(idx, regend))) {
				if(text.equals("") && defStr!=null){
					setText(defStr);
				}
					idx = nidx;
					updateFigs();
					updateRegion();
					postTextEvent();
				}
			}else{
				// At the end of the text remove returns false, so delete does nothing there.
				if(editable && remove(idx)){
					updateFigs();
					updateRegion();
					postTextEvent();
				}
			}
			break;

		case 37: // left
			if (e.isShiftDown()) {	//	領域選択
				// The first shift move fixes the anchor at the old cursor, and the selection ends
				// if the cursor returns to the anchor.
				if (!regselect)
					regend = idx;
				idx = (idx == 0 ? 0: idx - 1);
				regselect = regend != idx;
			}
			else if (regselect) {	//　選択解除して選択範囲の先頭へ
				// Left without shift collapses a selection to its start; right collapses it to its
				// end.
				idx = Math.min(idx, regend);
				regselect = false;
			}
			else {	//　通常移動のみ
				idx = idx == 0 ? 0 : idx - 1;
			}
			updateCursorPos();
			updateMaxColumn();
			scrollCursorToVisible();
			updateRegion();
			break;

		case 39: // right
			if (e.isShiftDown()) {
				if (!regselect)
					regend = idx;
				idx = Math.min(text.length(), idx + 1);
				regselect = regend != idx;
			}
			else if (regselect) {
				idx = Math.max(idx, regend);
				regselect = false;
			}
			else {
				idx = Math.min(text.length(), idx + 1);
			}
			updateCursorPos();
			updateMaxColumn();
			scrollCursorToVisible();
			updateRegion();
			break;

		case 38: // up

			if (e.isShiftDown() && !regselect) {
				regend = idx;
			}

			// A single-line figure has no line-break data, so up moves to the start and down moves
			// to the end.
			if(textfig.widx==null){
				idx=0;
			}else{
				textfig.getColumnLine(this.idx, colLine);
				if (colLine[1] > 0)
					idx = textfig.indexOfColumnLine(maxcolumn, colLine[1] - 1);
				else // 上へ行け無いのでとりあえず 0 に
					idx = 0;
			}

			regselect = e.isShiftDown() && regend != idx;
			updateCursorPos();
			scrollCursorToVisible();
			updateRegion();
			break;

		case 40: // down
			if (e.isShiftDown() && !regselect)
				regend = idx;

			if(textfig.widx==null){
				idx = text.length();
			}else{
				textfig.getColumnLine(idx, colLine);
				// widx.length is the index of the last line, so down moves only when a later line
				// exists.
				if (colLine[1] < textfig.widx.length) {

					idx = textfig.indexOfColumnLine(maxcolumn, colLine[1] + 1);
				}
				else
					idx = text.length();
			}

			regselect = e.isShiftDown() && regend != idx;
			updateCursorPos();
			scrollCursorToVisible();
			updateRegion();
			break;

		default:
			return;
		}

		// Only handled keys reach this point, since unhandled ones return early; they restart the
		// blink and are consumed.
		typedtime = clock.getTime();

		e.consume();
	}

	Rect2D cvr = new Rect2D();
	float prx, pry;

	public void scrollCursorToVisible() {
		// A zero-width rectangle covering the cursor from ascent above the baseline to descent
		// below it.
		cvr.set(cursx, cursy - textfig.ascent, 0, textfig.ascent + textfig.descent);
		scrollRectToVisible(cvr);
	}

	/**
	 * When enter is ｐｒｅｓｓｅｄ.
	 */
	public boolean enterPressed(KeyEvent e) {
		// Default returns false, leaving Enter unconsumed; subclasses return true to consume it.
		return false;
	}

	protected void typed(KeyEvent e) {
		if (!editable)
			return;
		boolean b = false;
		char ch = e.getKeyChar();

		// Control characters below 0x20 and DEL are ignored, but the blink still restarts and any
		// composition text is cleared.
		if (ch > 0x1f && ch != 0x7f) {
			// The length limit is skipped while a selection exists, because the selection is
			// removed before inserting.
			if (text.length() >= maxlen && !regselect) {
				return;
			}
			//フィルタ処理
			if(textfilter!=null && textfilter.accept(ch)==false){
				return;
			}

			if (regselect){
				int nidx = Math.min(idx, regend);
				if(remove(nidx,Math.max(idx, regend))){
					idx =nidx;
					b = true;
					if(editable)
						e.consume();
				}

			}
			// An empty field with a fallback gets the fallback instead of the typed character, and
			// idx still advances by one.
			if(text.equals("") && defStr!=null &&regselect==false){
				setText(defStr);
			}else{
				insert(ch, idx);
			}
			regselect = false;
			idx++;
			updateFigs();

			e.consume();
			postTextEvent();
		}

		typedtime = clock.getTime();

		// Typing ends any composition in progress.
		imtext = null;
	}

	/**
	 * when input text changed queryed by OS
	 */
	public void textChanged(InputMethodEvent e) {
		if (!editable)
			return;

		String s = e.getText();

		int[] h = e.getHighlights();

		int cmt = e.getCommitedLength();
		if (cmt > 0) {

			// Committed characters are replayed as key-typed events, so they pass through the same
			// filter, length limit and text events as typing.
			for (int l = 0; l < cmt; l++) {
				char c = s.charAt(l);
				KeyEvent ke = new KeyEvent(400, 0, 0, c);
				processEvent(ke);
			}

			s = s.substring(cmt);
			// The committed prefix is removed from the text and highlights; for example, text
			// "abc" with 2 committed types "a" and "b" and leaves "c" with highlights from index
			// 2.
			if (h != null && h.length > cmt) {
				int[] old = h;
				h = new int[h.length - cmt];
				System.arraycopy(old, cmt, h, 0, h.length);
			}
		}

		imtext = s;
		imhilights = h;
		imcaret = e.getCaretPosition();

		KWTManager km = getKWTManager();
		if (s != null && km != null) {
			KWTMatrix m = new KWTMatrix();
			getGlobalMatrix(m);

			// Maps the cursor through the global affine matrix to screen coordinates, then shifts
			// x by the width of the composition text up to its caret.
			int x = (int) (m.e1 * cursx + m.e3 * cursy + m.e5);
			int y = (int) (m.e2 * cursx + m.e4 * cursy + m.e6);
			x = (int) (x + imfont.getStringWidth(s, 0, imcaret));
			km.setCandidateLocation(x, y);
		}

		repaint();
	}
	
	/**
	 * フォーカス変更時に未確定文字列とカーソル点滅をリセットする
	 * @param b
	 */
	public void setFocused(boolean b){
		// Changing focus in either direction drops any composition text and restarts the blink.
		super.setFocused(b);
		
		imtext = null;
		typedtime = clock.getTime();
		repaint();
	}

	private String imtextString(AttributedCharacterIterator text) {
		// Copies every character from first() until DONE; the buffer is sized from the iterator's
		// index range.
		StringBuffer sb = new StringBuffer(text.getEndIndex() - text.getBeginIndex());

		for (char ch = text.first(); ch != CharacterIterator.DONE; ch = text.next()) {
			sb.append(ch);
		}

		return new String(sb);
	}

	public int[] getCandidateLocation() {
		KWTMatrix m = new KWTMatrix();
		getGlobalMatrix(m);
		// Same mapping as in textChanged, without the composition caret offset.
		int x = (int) (m.e1 * cursx + m.e3 * cursy + m.e5);
		int y = (int) (m.e2 * cursx + m.e4 * cursy + m.e6);
		return new int[] { x, y };
	}

	protected boolean processMouseEvent(MouseEvent e) {

		// Only events aimed at this component itself are handled and consumed here; all events
		// still reach the superclass.
		if (e.getSource() == this) {
			switch (e.getID()) {
			case 501: // pressed
				_mousePressed(e);
				e.consume();
				break;
			case 504: // dragged
				_mouseDragged(e);
				e.consume();
				break;
			case 506: // entered
				_mouseEntered(e);
				e.consume();
				break;
			case 507: // exited
				_mouseExited(e);
				e.consume();
				break;
			default:
				break;
			}

		}

		return super.processMouseEvent(e);
	}

	public void _mouseDragged(MouseEvent e) {
		// The cursor follows the pointer while the anchor stays at the press point, so a selection
		// exists whenever they differ.
		idx = textfig.charIndexAt(e.getX(), e.getY());
		regselect = regend != idx;
		updateCursorPos();
		updateMaxColumn();
		scrollCursorToVisible();
		updateRegion();
	}

	public void _mousePressed(MouseEvent e) {
		if (!isFocused())
			requestFocus();

		// A press collapses any selection by placing both cursor and anchor at the clicked
		// character.
		idx = textfig.charIndexAt(e.getX(), e.getY());
		regend = idx;
		regselect = false;

		prx = e.getX();
		pry = e.getY();

		updateCursorPos();
		updateMaxColumn();
		scrollCursorToVisible();
		updateRegion();
	}

	public void _mouseEntered(MouseEvent e) {

	}

	public void _mouseExited(MouseEvent e) {

	}

	public void enableInputMethods(boolean b) {
		inputMethodEnabled = b;
	}

	/**
	 *  override for more advanced use
	 *
	 * @param vec - receives values
	 *
	 * @return Vector2D - or given vec with values
	 */
	public Vector2D getPreferredSize(Vector2D vec){
		// Returns the figure's text bounds, without adding spacing.
		return textfig.getTextBounds(vec);
	}
	
	public TextFigure getTextFigure(){
		return textfig;
	}

	public int getRegend(){
		return regend;
	}

}
