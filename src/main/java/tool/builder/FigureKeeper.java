/*
 * Keeps one template figure per shape type code and hands out either the template itself or a
 * clone of it. Codes 805 and 808 use Rectangle, 806 and 809 use CRectangle, and 804 and 807 use
 * Circle; the second code of each pair also gets a fill. getRectTypeFigure creates and stores a
 * template the first time it is asked for one. setRectTypeFigure replaces a template with
 * fig.clone(). createRectTypeFigure returns a clone of the stored template, or builds a fresh
 * default without storing it when no template exists yet.
 */
package tool.builder;

import raldelin.kwt.Circle;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTColor;
import raldelin.kwt.Rectangle;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CRectangle;

//鉛筆以外の各図形をキープするためクラス
public class FigureKeeper {

	/* fields */
	
	//書き込み用標準設定
	public static final Stroke newfigStroke = new Stroke(2, new KWTColor(100, 255, 100), 2, 1);
	public static final Stroke lineStroke = new Stroke(2, new KWTColor(100, 100, 255), 4, 2);
	/**
	 * Every default figure gets newfigStroke as its inner stroke; only the filled codes 807, 808
	 * and 809 also get newfigFill.
	 */
	public static final Fill   newfigFill = new Fill(128, 128, 128, 255);
	
	/**
	 * Each template stays null until getRectTypeFigure builds it or setRectTypeFigure stores a
	 * clone for its code.
	 */
	DrawingFigure figFrameRect = null, //枠のみの四角形
	              figFillRect  = null, //塗りつぶしの四角形
	              figFrameCRect = null,
	              figFillCRect  = null,
	              figFrameCircle = null, //枠のみの円
	              figFillCircle = null;
	
    /* methods */

	//図形作成
	public DrawingFigure createRectTypeFigure(int type) {
		DrawingFigure fig = null;

		// Only 804, 805, 807 and 808 are handled here; any other code, including 806 and 809,
		// falls to default and returns null.
		switch(type){
		case 805:
			if(figFrameRect!=null){
				// The result is a separate object from the stored template, so the caller gets its
				// own figure rather than the shared one.
				fig = (DrawingFigure)figFrameRect.clone();
			}else{
				// With no template stored, a default is built and returned but not kept, so the
				// next call builds another one.
				fig = new DrawingFigure(new Rectangle());
				fig.setInnerStroke(newfigStroke);
			}
			break;
		case 808:
			if(figFillRect!=null){
				fig = (DrawingFigure)figFillRect.clone();
			}else{
				fig = new DrawingFigure(new Rectangle());
				fig.setInnerStroke(newfigStroke);
				fig.setFill(newfigFill);
			}
			break;
		case 804:
			if(figFrameCircle!=null){
				fig = (DrawingFigure)figFrameCircle.clone();
			}else{
				fig = new DrawingFigure(new Circle());
				fig.setInnerStroke(newfigStroke);
			}
			break;
		case 807:
			if(figFillCircle!=null){
				fig = (DrawingFigure)figFillCircle.clone();
			}else{
				fig = new DrawingFigure(new Circle());
				fig.setInnerStroke(newfigStroke);
				fig.setFill(newfigFill);
			}
			break;

		default:
			break;
		}
		return fig;
	}

	/**
	 * Unlike createRectTypeFigure, this returns the stored template itself and stores it on first
	 * use. Changes made to the result therefore change what later createRectTypeFigure calls
	 * clone. Unknown codes return null.
	 */
	public DrawingFigure getRectTypeFigure(int type) {
		DrawingFigure fig = null;
		switch(type){
		case 805:
			if(figFrameRect==null){
				figFrameRect = new DrawingFigure(new Rectangle());
				figFrameRect.setInnerStroke(newfigStroke);
			}
			fig = figFrameRect;
			break;
		case 808:
			if(figFillRect==null){
				figFillRect = new DrawingFigure(new Rectangle());
				figFillRect.setFill(newfigFill);
				figFillRect.setInnerStroke(newfigStroke);
			}
			fig = figFillRect;
			break;
		case 806:
			if(figFrameCRect==null){
				figFrameCRect = new DrawingFigure(new CRectangle());
				figFrameCRect.setInnerStroke(newfigStroke);
			}
			fig = figFrameCRect;
			break;
		case 809:
			if(figFillCRect==null){
				figFillCRect = new DrawingFigure(new CRectangle());
				figFillCRect.setFill(newfigFill);
				figFillCRect.setInnerStroke(newfigStroke);
			}
			fig = figFillCRect;
			break;
		case 804:
			if(figFrameCircle==null){
				figFrameCircle = new DrawingFigure(new Circle());
				figFrameCircle.setInnerStroke(newfigStroke);
			}
			fig = figFrameCircle;
			break;
		case 807:
			if(figFillCircle==null){
				figFillCircle = new DrawingFigure(new Circle());
				figFillCircle.setFill(newfigFill);
				figFillCircle.setInnerStroke(newfigStroke);
			}
			fig = figFillCircle;
			break;
		}
		return fig;
	}

	/**
	 * Stores a clone of fig, not fig itself, so fig must be non-null. Unknown codes are ignored
	 * and nothing changes.
	 */
	public void setRectTypeFigure(int type, DrawingFigure fig) {

		switch(type){
		case 805:
			figFrameRect = (DrawingFigure)fig.clone();
			break;
		case 808:
			figFillRect = (DrawingFigure)fig.clone();
			break;
		case 806:
			figFrameCRect = (DrawingFigure)fig.clone();
			break;
		case 809:
			figFillCRect = (DrawingFigure)fig.clone();
			break;
		case 804:
			figFrameCircle = (DrawingFigure)(fig.clone());
			break;
		case 807:
			figFillCircle = (DrawingFigure)(fig.clone());
			break;
		}
	}
	
}
