/*
 * Draws a horizontal frame ruler with a movable cursor, an optional shift-selected range and
 * markers for frames where the KeyFrameMaster reports a key. Frames map to pixels as (frame -
 * offs) * linespace + 16, so paint and the mouse handlers share offs, linespace and a 16-pixel
 * margin at each end. Mouse presses and drags, the wheel and the arrow keys move curs and post a
 * "move" action event, and the wheel also scrolls offs when the cursor passes the visible span.
 * Frame labels come from getNumber, which caches each string with its half width so labels can be
 * centred on their ticks.
 */
package tool.motion;

import raldelin.geom.KMath;
import raldelin.gfx.font.GLFont;
import raldelin.kwt.Component;
import raldelin.kwt.Fill;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.event.KeyEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Inttable;

//--------------------------------------------------------------------------------------------
//  KeyFrameBar
//--------------------------------------------------------------------------------------------
public class KeyFrameBar extends Component
{
	Inttable	numbers = new Inttable();

	Stroke	istroke,ostroke;
	Fill	backfill;
	GLFont	font;
	Stroke	cursi,curso;

	KeyFrameMaster master;
	int	curs = 0;
	int	linespace = 6;
	/**
	 * First frame shown at the left margin; the bar scrolls by changing this.
	 */
	int	offs = 0;

	/**
	 * Selection endpoints in either order; equal values mean no region.
	 */
	int		regstart = 0;
	int		regend = 0;
	boolean	regsel = false;

	public KeyFrameBar()
	{
		this(new DummyMaster());
	}
	public KeyFrameBar(KeyFrameMaster m)
	{
		istroke = new Stroke(CosmicStyle.border,1);
		ostroke = CosmicStyle.createBevel(CosmicStyle.gray2,80,1,false);
		cursi = CosmicStyle.createBevel(CosmicStyle.gray4,50,1,true);
		curso = new Stroke(CosmicStyle.black,1);

		backfill = CosmicStyle.gray1fill;

		master = m;
		font = KWTManager.getLibrary().getFont("C21small");
	}
	
	/**
	 * paint takes frame numbers modulo this, so it must be nonzero.
	 */
	private	int majorTickSpacing = 10;
	public	void	setMajorTickSpacing(int n)
	{
		majorTickSpacing = n;
	}

	public void setCursor(int c)
	{
		if (curs!=c){
			curs = c;
			repaint();
		}
	}
	/**
	 * Lets a caller announce a cursor set by setCursor, which posts nothing itself; -1 takes the
	 * place of the modifier flags.
	 */
	public void sendSetCursorEvent()
	{
		postActionEvent("move",-1);
	}

	public void setRegion(int start,int end)
	{
		regstart = start;
		regend = end;
		repaint();
	}
	/**
	 * Returns the range sorted, or the cursor twice when empty; for example regstart 9 and regend
	 * 4 give {4,9}.
	 */
	public int[] getRegion()
	{
		if (regstart!=regend){
			return new int[]{Math.min(regstart,regend),Math.max(regstart,regend)};
		}else{
			return new int[]{curs,curs};
		}
	}

	@Override
	public void paint(KWTGraphics g)
	{
		//背景描画
		g.setFill(CosmicStyle.gray2fill);
		g.fillRect(0,0, 10,bnd.h,0);
		g.fillRect(bnd.w-10,0, 10,bnd.h,0);
		g.setStroke(istroke,ostroke);
		g.setFill(backfill);
		g.fillRect(1,1, bnd.w-2,bnd.h-2,2);
		g.drawRect(1,1, bnd.w-2,bnd.h-2,2);

		//スケール描画
		int num = (int)(bnd.w-32)/linespace+1;

		{
			//選択範囲描画
			if (regstart!=regend){
				// Clip the highlight to the ruler between the 16-pixel margins.
				float min = Math.max(16,(Math.min(regstart,regend)-offs)*linespace+16);
				float max = Math.min(bnd.w-16,(Math.max(regstart,regend)-offs)*linespace+16);
				if (min<bnd.w-16 && max>16){
					g.setFill(CosmicStyle.gray2fill);
					g.fillRect(min,2, max-min,bnd.h-4,0);
				}
			}
		}
		{
			//キーフレーム位置描画
			if (master!=null){
				g.setFill(CosmicStyle.bluefill);
				for (int l=0;l<num;l++){
					if (master.hasKey(offs+l)){
						g.fillRect(l*linespace+15,1, 3,bnd.h-2,0);
					}
				}
			}
		}
		{
			//スケールパターン
			g.setFill(CosmicStyle.gray5fill);
			for (int l=0;l<num;l++){
				boolean major = ((offs+l)%majorTickSpacing)==0;
				g.fillRect(l*linespace+16,1, 1,(major)?8:4, 1);
			}
		}

		// 3042 = GL_BLEND
		g.kglSetEnable(3042,true);
		g.kglSetBlend(1);
		g.setFont(font,null);
		float h = font.getDescent();
		{
			//スケール文字描画
			for (int l=0;l<num;l++){
				if (((offs+l)%majorTickSpacing)==0){
					g.setColor(CosmicStyle.gray5);
					// Offset by half the label width so the text centres on the tick.
					Number n = getNumber(offs+l);
					g.drawString(n.s,l*linespace+16-n.lsb,bnd.h-h);
				}
			}
		}
		{
			//カーソル位置描画
			int cx = (curs-offs)*linespace+16;
			// Drawn only while the cursor frame lies inside the visible span.
			if (cx>=16 && cx<=bnd.w-16){
				int cy = (int)bnd.h-1;
				g.setStroke(cursi,curso);
				g.setFill(CosmicStyle.gray4fill);
				g.beginFill();
				// Outline of a 30-pixel-wide tab with a 12-pixel point, filled here and then
				// stroked with the same points below.
				g.processFill(cx     ,cy);
				g.processFill(cx-15  ,cy);
				g.processFill(cx-15  ,cy-8);
				g.processFill(cx-4   ,cy-8);
				g.processFill(cx     ,cy-12);
				g.processFill(cx+4   ,cy-8);
				g.processFill(cx+15  ,cy-8);
				g.processFill(cx+15  ,cy);
				g.endFill();
				g.beginStroke();
				g.processStroke(cx     ,cy);
				g.processStroke(cx-15  ,cy);
				g.processStroke(cx-15  ,cy-8);
				g.processStroke(cx-4   ,cy-8);
				g.processStroke(cx     ,cy-12);
				g.processStroke(cx+4   ,cy-8);
				g.processStroke(cx+15  ,cy-8);
				g.processStroke(cx+15  ,cy);
				g.endStroke(true);
				g.setColor(CosmicStyle.black);
				Number n = getNumber(curs);
				g.drawString(n.s,cx-n.lsb,bnd.h-h);
			}
		}
		g.kglSetEnable(3042,false);

	}

	@Override
	protected boolean processMouseEvent(MouseEvent e)
	{
		switch (e.getID()){
		// Press clears regsel and falls through to the drag handling.
		case 501: // press
			regsel = false;
		case 504: // drag
			{
				// Adding half a step rounds to the nearest tick: with linespace 6, x=30 gives
				// (30-16+3)/6 = 2, so frame offs+2.
				int c = (e.getX()-16+linespace/2)/linespace + offs;
				int max = offs + (int)(bnd.w-32)/linespace;
				c = KMath.clamp(c,offs,max);
				if (e.isShiftDown()){
					if (e.getID()==501){
						regend = regstart = c;
						regsel = true;
					}else if (regsel){
						regend = c;
					}
					repaint();
				}
				if (c!=curs){
					curs = c;
					postActionEvent("move",e.getModifiers());
					repaint();
				}
				e.consume();
			}
			break;
		case 505: // wheel
			{
				// Wheel rotation -1 steps forward; holding shift makes each step 50 frames.
				int move = (e.getWheelRotation()==-1)?1:-1;
				if (e.isShiftDown()){
					move *= 50;
				}
				// Scroll once the cursor passes 96 pixels short of the width; moving below frame 0
				// pins both cursor and offset at 0.
				int max = offs + (int)(bnd.w-96)/linespace;
				int min = offs;
				int c = curs + move;
				if (c>max){
					setFrameOffset(offs+move);
				}else if (c<min && c>=0){
					setFrameOffset(Math.max(0,offs+move));
				}else if (c<0){
					c = 0;
					setFrameOffset(c);
				}
				if (c!=curs){
					curs = c;
					postActionEvent("move",e.getModifiers());
					repaint();
				}
				e.consume();
			}
			break;
		}
		return super.processMouseEvent(e);
	}
	public void setFrameOffset(int i)
	{
		if (i!=offs){
			offs = i;
			repaint();
		}
	}
	@Override
	public void keyTyped(KeyEvent e){}
	@Override
	public void keyPressed(KeyEvent e)
	{
		switch (e.getKeyCode()){
		case 37: // left
			if (curs>0){
				curs--;
				postActionEvent("move",e.getModifiers());
				repaint();
			}
			break;
		case 39: // right
			{
				// No upper bound here, unlike the left key which stops at 0.
				curs++;
				postActionEvent("move",e.getModifiers());
				repaint();
			}
			break;
		}
	}
	@Override
	public void keyReleased(KeyEvent e){}

	//##########################################################################################
	//	フレーム数描画
	//##########################################################################################
	Number getNumber(int i)
	{
		Number n = (Number)numbers.get(i);
		if (n!=null) return n;

		n = new Number();
		n.i = i;
		n.s = Integer.toString(i);
		n.lsb = (int)(font.getStringWidth(n.s)*0.5f);
		numbers.put(i,n);
		return n;
	}
	static class Number
	{
		int  i;
		String s;
		int  lsb;

		@Override
		public int hashCode(){return i;}
	}

	public int getFrame()
	{
		return curs;
	}
}
