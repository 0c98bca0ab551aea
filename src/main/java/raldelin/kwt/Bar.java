/*
 * Draws a grip bar: a filled, stroked rounded frame with two parallel grip lines in the middle,
 * each a 3-pixel band with 1-pixel light and dark edges; a disabled bar draws only the frame with
 * a different fill. Orientation, frame stroke and the four fills are exposed through the numeric
 * parameter interface.
 */
package raldelin.kwt;

import raldelin.kwt.basic.CosmicStyle;

public class Bar extends Button{
	static final int PARAM_VERTICAL		=24;
	static final int PARAM_FRAME_STROKE	=25;
	static final int PARAM_FRAME_FILL	=26;
	static final int PARAM_FILL1		=27;
	static final int PARAM_FILL2		=28;
	static final int PARAM_FILL3		=29;

	private static final ParamDesc paramDescs[] ={
		new ParamDesc("VERTICAL", PARAM_VERTICAL, 3, true, true),
		new ParamDesc("FRAME STROKE", PARAM_FRAME_STROKE, 20, true, true),
		new ParamDesc("FRAME FILL", PARAM_FRAME_FILL, 10, true, true),
		new ParamDesc("LINE  FILL1", PARAM_FILL1, 10, true, true),
		new ParamDesc("LINE  FILL2", PARAM_FILL2, 10, true, true),
		new ParamDesc("LINE  FILL3", PARAM_FILL3, 10, true, true),
	};

	/**
	 * 0 draws grip lines running down the bar, side by side across its width; any other value
	 * draws them across the bar, stacked along its height.
	 */
	int orient;
	final Fill  fill0		=new Fill(47, 48, 45, 255);
	final Fill  fill1		=new Fill(69, 71, 66, 255);
	final Fill  fill1b		=new Fill(83, 84, 81, 255);
	final Fill  fill1d		=new Fill(30, 31, 28, 255);
	final StrokeSet	strokeSet;
	
	public Bar(){
		this(0);
	}
	
	public Bar(int ori){
		super();
		
		orient=ori;

		strokeSet=new StrokeSet(new Stroke(CosmicStyle.border,1), new Stroke());

		strokeSet.o.type=0;
	}

	public int getParamDescList(ParamDesc buf[]){
		int c=super.getParamDescList(buf);

		for(int i=0; i<paramDescs.length; i++) buf[c++]=paramDescs[i];

		return c;
	}

	public void setParam(int id, Object o){
		switch(id){		
		case PARAM_VERTICAL:
			// VERTICAL true maps to orient 0 and false to 1; getParam reports orient==0 the same
			// way.
			orient=(((boolean[])o)[0])?0:1;
			break;
		case PARAM_FRAME_STROKE:
			// Values are copied into the final stroke and fill objects, so references handed out
			// by getParam keep reflecting later changes.
			strokeSet.set((StrokeSet)o);
			break; 
		case PARAM_FRAME_FILL:
			fill0.set((Fill)o);
			break;
		case PARAM_FILL1:
			fill1.set((Fill)o);
			break;
		case PARAM_FILL2:
			fill1b.set((Fill)o);
			break;
		case PARAM_FILL3:
			fill1d.set((Fill)o);
			break;
		default:
			super.setParam(id, o);
		}
	}

	public Object getParam(int id){
		switch(id){		
		case PARAM_VERTICAL:
			return new boolean[]{orient==0};
		case PARAM_FRAME_STROKE:
			return strokeSet;
		case PARAM_FRAME_FILL:
			return fill0;
		case PARAM_FILL1:
			return fill1;
		case PARAM_FILL2:
			return fill1b;
		case PARAM_FILL3:
			return fill1d;
		}
		return super.getParam(id);
	}

	/**
	 * super.paint is never called, so no inherited painting runs, including the label text.
	 */
	public void paint(KWTGraphics g){
		if(!isEnabled()){
			g.setFill(fill1);
			g.fillRect(0, 0, bnd.w, bnd.h, 2);
			g.setStroke(strokeSet.i, strokeSet.o);
			g.drawRect(0, 0, bnd.w, bnd.h, 2);
		}else{
			g.setFill(fill0);
			g.fillRect(0, 0, bnd.w, bnd.h, 2);
			g.setStroke(strokeSet.i, strokeSet.o);
			g.drawRect(0, 0, bnd.w, bnd.h, 2);

			// two grip lines in the middle of the bar
			if(orient==0){
				// For a bar 40 wide x1 is 13 and x2 is 21, giving bands at 15 to 17 and 23 to 25,
				// light edges at 14 and 22, and dark edges at 18 and 26.
				int x1=(int)bnd.w/2-7;
				int x2=(int)bnd.w/2+1;

				g.setFill(fill1);
				g.fillRect(x1+2, 2, 3, bnd.h-4, 0);
				g.fillRect(x2+2, 2, 3, bnd.h-4, 0);
				g.setFill(fill1b);
				g.fillRect(x1+1, 2, 1, bnd.h-4, 0);
				g.fillRect(x2+1, 2, 1, bnd.h-4, 0);
				g.setFill(fill1d);
				g.fillRect(x1+5, 2, 1, bnd.h-4, 0);
				g.fillRect(x2+5, 2, 1, bnd.h-4, 0);
			}else{
				int y1=(int)bnd.h/2-7;
				int y2=(int)bnd.h/2+1;

				g.setFill(fill1);
				g.fillRect(2, y1+2, bnd.w-4, 3, 0);
				g.fillRect(2, y2+2, bnd.w-4, 3, 0);
				// Light and dark edges swap sides compared with the other orientation: the dark
				// fill sits above each band and the light one below.
				g.setFill(fill1d);
				g.fillRect(2, y1+1, bnd.w-4, 1, 0);
				g.fillRect(2, y2+1, bnd.w-4, 1, 0);
				g.setFill(fill1b);
				g.fillRect(2, y1+5, bnd.w-4, 1, 0);
				g.fillRect(2, y2+5, bnd.w-4, 1, 0);
			}
		}
	}
}
