/*
 * Extends a button so that named child figures and named action methods from the container data
 * drive its look. The constructor installs default methods that jump to fixed frames.
 * finishContainerData then finds the "label" text figure and the "icon" image figure, and lets any
 * named methods replace the defaults in their numbered slots. The parameter list, get and set
 * calls expose the text and image settings only when the matching figure was found.
 */
package raldelin.kwt;

///////////////////////////////////
// KWTを使用し、拡張したボタンクラス
////////////
public class CustomButton extends Button {
	// テキストデータ
	private TextFigure	textlabel;

	// イメージデータ
	private ImageFigure	iconimage;

	// コンストラクタ
	public CustomButton() {
		super();

		// アクションメソッドの初期化
		setMethod(0, new KWTMethod().skipTo(0.0f));
		// Default methods for slots 0, 5, 3, 2 and 4 jump to frames 0, 1, 2, 3 and 5.
		// finishContainerData may later replace them with methods named in the container data.
		setMethod(5, new KWTMethod().skipTo(1.0f));
		setMethod(3, new KWTMethod().skipTo(2.0f));
		setMethod(2, new KWTMethod().skipTo(3.0f));
		setMethod(4, new KWTMethod().skipTo(5.0f));

		// Starts on frame 0, which is the same frame that the slot 0 default jumps to.
		skipFrameTo(0.0f);
	}

	// パラメータの入出力をサポートする
	@Override
	public int getParamDescList(ParamDesc buf[]) {
		// Text descriptors are added only when a label figure exists, and icon descriptors only
		// when an icon figure exists. The count returned is therefore the basic count plus 0, 3 or
		// 6, and buf must have room for all of them.
		int c = super.getBasicParamDescList(buf);

		if(this.textlabel != null) {
			buf[c++] = labeldesc;
			buf[c++] = styledesc;
			buf[c++] = textcolordesc;
		}

		if(this.iconimage != null) {
			buf[c++] = imgnamedesc;
			buf[c++] = blenddesc;
			buf[c++] = colordesc;
		}

		return c;
	}
	@Override
	public Object getParam(int id) {
		switch (id) {

		// Without a figure, each id still returns a value of its usual type: an empty string, a
		// new TextStyle, white, or blend 255. Callers can cast the result without first checking
		// for null.
		case 10:
			return (this.textlabel != null ? this.textlabel.getText() : "");
		case 11:
			return (this.textlabel != null ? this.getTextStyle() : new TextStyle());
		case 13:
			return (this.textlabel != null ? this.getTextColor() : KWTColor.white);

		case 51:
			return (this.iconimage != null ? this.iconimage.getImageName() : "");
		case 52:
			// Blend is wrapped in a one-element int array, the same shape that setParam unpacks
			// for id 52.
			return new int[] { (this.iconimage != null ? this.iconimage.getBlend() : 255) };
		case 53:
			return (this.iconimage != null ? this.iconimage.getColor() : KWTColor.white);

		default:
			return super.getParam(id);
		}
	}
	@Override
	public void setParam(int id, Object o) {
		switch (id) {

		// A value for a missing figure is dropped here and is not passed on to the superclass.
		case 10:
			if(this.textlabel != null)	this.textlabel.setText((String)o);
			break;
		case 11:
			if(this.textlabel != null)	this.setTextStyle((TextStyle)o);
			break;
		case 13:
			if(this.textlabel != null)	this.textlabel.setColor((KWTColor)o);
			break;

		case 51:
			if(this.iconimage != null)	this.iconimage.setImageName((String)o);
			break;
		case 52:
			if(this.iconimage != null)	this.iconimage.setBlend(((int[])o)[0]);
			break;
		case 53:
			if(this.iconimage != null)	this.iconimage.setColor((KWTColor)o);
			break;

		default:
			super.setParam(id, o);
			break;
		}
	}

	// スタイルデータの管理
	@Override
	public TextStyle getTextStyle() {
		// Precondition: finishContainerData must have found a figure named "label", because this
		// method does not check for null.
		return this.textlabel.getTextStyle();
	}
	@Override
	public void setTextStyle(TextStyle s) {
		// getLibraryで取得したライブラリを使ってスタイルを設定
		setTextStyle(s, getLibrary());
	}
	@Override
	public void setTextStyle(TextStyle style, Library lib) {
		this.textlabel.setTextStyle(style, lib);
		// Runs after the style is set, so the layout is computed with the new style.
		textlabel.updateLayout();
	}

	//メソッド設定
	@Override
	protected void finishContainerData() {
		// The figures named "label" and "icon" are cast to TextFigure and ImageFigure. If either
		// lookup gives null, the param methods treat that figure as absent.
		this.textlabel = (TextFigure)findNamedFigure("label", this);
		this.iconimage = (ImageFigure)findNamedFigure("icon", this);

		KWTMethod m;
		// Each named method that is found replaces its slot: def 0, enter 5, press 3, blink 7,
		// disable 2, enable 1, release 4. A slot with no named method keeps whatever was set
		// before.
		if( (m = getMethod("def")) != null){
			setMethod(0, m);
		}
		if( (m = getMethod("enter")) != null){
			setMethod(5, m);
		}
		if( (m = getMethod("press")) != null){
			setMethod(3, m);
		}
		if( (m = getMethod("blink")) != null){
			setMethod(7, m);
		}
		if( (m = getMethod("disable")) != null){
			setMethod(2, m);
		}
		if( (m = getMethod("enable")) != null){
			setMethod(1, m);
		}
		if( (m = getMethod("release")) != null){
			setMethod(4, m);
		}
	}

	// アクションメソッドのクリア
	public void clearMethod() {
		// Clears only the five slots that the constructor fills. Slots 7 and 1, which
		// finishContainerData can set, are left as they are.
		setMethod(0, null);
		setMethod(5, null);
		setMethod(3, null);
		setMethod(2, null);
		setMethod(4, null);
	}
}
