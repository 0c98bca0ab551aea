/*
 * Edits the owner's room settings: a comment, three three-way level choices and a background
 * color. setStageConnector loads these from the stage's MyRoomData, and closing sends them to the
 * server only if something changed. ToolPanel owns the color editor: the Palette picks a preset
 * swatch and the four ColorValue controls adjust one channel each by dragging. Both paths write
 * bgcolor on the outer panel and recolor the preview figure and the shared background figure.
 * setStageConnector must follow construction because it fills widgets the constructor finds by
 * name, and closing relies on the data and connector it stores.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.ChatFilter;
import ga2.data.MyRoomData;
import ga2.data.UserInfo;
import ga2.laf.amped2.AmpedCheckbox2;
import ga2.stage.StageConnector;
import ga2.stage.event.MatchingEvent;

import java.util.ArrayList;

import raldelin.geom.KMath;
import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;
import raldelin.kwt.event.MouseAdaptor;
import raldelin.kwt.event.MouseEvent;
import raldelin.util.Vector2DPool;

public class MyRoomSettingPanel extends Container implements StageMenuHandler.Menu
{

	StageConnector con;
	/**
	 * Source of the current settings; closing compares the edited values against data.setting to
	 * decide whether to send anything.
	 */
	MyRoomData data;

	DrawingFigure background;

	TextInput ownercomment;
	LevelBox enterlv;
	LevelBox friendlv;
	LevelBox commentlv;
	/**
	 * Edited background color, replaced whenever a swatch or channel changes; null until loaded or
	 * edited, and passed unchanged into the new Setting by closing.
	 */
	KWTColor bgcolor;
	/**
	 * Set once the user picks a swatch or drags a channel, so outside code can tell the background
	 * color was touched.
	 */
	public boolean shownbg = false;

	public MyRoomSettingPanel(DrawingFigure bg)
	{
		KWTStruct srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/menu_myroomsetting2.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);
		
		ownercomment = (TextInput)findNamedComponent("ownercomment", this);
		// Limits the comment input to 200 in length; the text is filtered later, when the panel
		// closes.
		ownercomment.setMaxLen(200);
		
		background = bg;

		// ToolPanel must exist before setStageConnector runs, since that method pushes the loaded
		// color into its channel controls.
		toolpanel = new ToolPanel();
		toolpanel.setContainer(_find(this, this, "coloredit"));
		
		// Each LevelBox joins three named checkboxes into one exclusive choice whose index, 0 to
		// 2, becomes the stored level.
		enterlv = new LevelBox();
		enterlv.set("a0","a1","a2");
		
		friendlv = new LevelBox();
		friendlv.set("b0","b1","b2");

		commentlv = new LevelBox();
		commentlv.set("c0","c1","c2");
	}

	public void setStageConnector(StageConnector c)
	{
		con = c;
		data = (MyRoomData)c.getStage().getStageDataSource();

		ownercomment. setText(data.setting.mycomment);
		enterlv.setLevel(data.setting.enterlv);
		friendlv.setLevel(data.setting.friendlv);
		commentlv.setLevel(data.setting.commentlv);
		bgcolor = data.setting.bgcolor;
		
		if (bgcolor != null) {
			// Components below zero are shifted by 256 so the controls show 0 to 255; for example
			// -56 becomes 200 while 100 stays 100.
			toolpanel.R.setVal(bgcolor.r<0? bgcolor.r+256 : (int)bgcolor.r);
			toolpanel.G.setVal(bgcolor.g<0? bgcolor.g+256 : (int)bgcolor.g);
			toolpanel.B.setVal(bgcolor.b<0? bgcolor.b+256 : (int)bgcolor.b);
			toolpanel.A.setVal(bgcolor.a<0? bgcolor.a+256 : (int)bgcolor.a);
			toolpanel.color.getFill().setColor(bgcolor);
			toolpanel.color.getFill().setType(1);
		}
	}


	public void updateFrame()
	{
		super.updateFrame();
	}
	

	public void showing() {
	}
	
	public void closing() throws Exception {
		// Builds a fresh Setting from the widgets; the comment passes through ChatFilter before it
		// is compared or sent.
		MyRoomData.Setting newSetting = new MyRoomData.Setting();
		newSetting.mycomment = ChatFilter.throughFilter(ownercomment.getText());
		newSetting.enterlv = enterlv.lv;
		newSetting.friendlv = friendlv.lv;
		newSetting.commentlv = commentlv.lv;
		newSetting.bgcolor = bgcolor;
		// Unchanged settings send nothing, so opening and closing the panel without edits causes
		// no server message or user-data write.
		if (data.setting.equals(newSetting)) {
			return;
		}
		con.sendToServer(MatchingEvent.create_4(con.getPlayer().getID(), 67, newSetting));
		
		// アプレットに通知.
		GetAmped2 amped = GetAmped2.getAmped2();
		if (amped != null) {
			UserInfo ui = amped.getUserData().info;
			// Only the entry level is mirrored in the user's record, so it is rewritten only when
			// that value differs. The change is made on a clone, and the result of the
			// write_mydata command replaces the user data.
			if (newSetting.enterlv != ui.myroomenterlv) {
				ui = ui.clone();
				ui.myroomenterlv = (byte)newSetting.enterlv;
				amped.updateUserData(amped.command("write_mydata", ui));
			}
		}
	}


	
	/**
	 * Links the palette and the four channel controls to the preview swatch, the shared background
	 * figure and bgcolor.
	 */
	public class ToolPanel implements ActionListener
	{
	
		Container cnt;
		DrawingFigure target;
	
		DrawingFigure color;
		Palette palette;
		
		ColorValue R;
		ColorValue G;
		ColorValue B;
		ColorValue A;
	
		void setContainer(Container c)
		{
			cnt = c;
			cnt.p.setPosition(598, 179);
			
			color = (DrawingFigure)findNamedFigure("color", c);
			R = new ColorValue();
			R.setContainer((Container)findNamedComponent("R", c));
			G = new ColorValue();
			G.setContainer((Container)findNamedComponent("G", c));
			B = new ColorValue();
			B.setContainer((Container)findNamedComponent("B", c));
			A = new ColorValue();
			A.setContainer((Container)findNamedComponent("A", c));
			palette = new Palette();
			palette.setContainer((Container)findNamedComponent("palette", c));
		}
		
		public void actionPerformed(ActionEvent e)
		{
			Object src = e.getSource();
		}
		
		public void setColor(int c)
		{
			// Palette entries keep alpha in the top byte; rotating left by 8 moves it to the
			// bottom byte, e.g. 0xFF3366CC becomes 0x3366CCFF. The controls then read 51, 102, 204
			// and alpha 255.
			bgcolor = new KWTColor(c<<8 | (c>>>24));
			color.getFill().setColor(bgcolor);
			color.getFill().setType(1);
			background.getFill().setColor(bgcolor);
			// Channel values are set directly here and do not call back into colorValueChanged.
			R.setVal((c>>>16)& 0xff);
			G.setVal((c>>> 8)& 0xff);
			B.setVal((c>>> 0)& 0xff);
			A.setVal((c>>>24)& 0xff);
		}
		
		void colorValueChanged() {
			// Rebuilds the color from the four channel values after each drag step.
			bgcolor = new KWTColor(R.v,G.v,B.v,A.v);
			color.getFill().setColor(bgcolor);
			color.getFill().setType(1);
			background.getFill().setColor(bgcolor);
		}
		
	}

	
	ToolPanel toolpanel;
	

	/**
	 * Grid of 120 swatches, each 8 pixels square including a 1-pixel gap, laid out col cells per
	 * row.
	 */
	class Palette extends Component
	{
		Container cnt;
	
		int col = 8;
			
		Palette()
		{
			int l = 0;
			// Each index picks a red step from l%6, a green step from (l/12)%5 and a blue step
			// from l/60 and the half of its 12-block. Each step lowers its channel from 255, and
			// Math.max keeps it at 0 or above. For l=7: red step 1 gives 191, green step 0 gives
			// 255, blue step 1 gives 170, so 0xFFBFFFAA.
			for (l=0; l<120; l++)
			{
				int R = l%6;
				int G = (l/12)%5;
				int B = (l/60)*2+((l%12)/6);
				
				R = Math.max(255-64*R, 0);
				G = Math.max(255-51*G, 0);
				B = Math.max(255-85*B, 0);
				
				color[l] = 0xff000000 | (R<<16) | (G<<8) | (B);	
			}
		}
		
		void setContainer(Container c)
		{
			cnt = c;
			setRect(0,0,c.bnd.w,c.bnd.h);
			// Columns follow the container width; a width of 120 pixels gives 15 swatches per row.
			col = (int)c.bnd.w/8;
			c.add(this);
		}
		
	
		public void paint(KWTGraphics g)
		{
			g.setFill(255);
			g.fillRect(-1,-1,bnd.w+1,bnd.h+1, 0);
		
			for (int l=0; l<color.length; l++)
			{
				// Same rotation as ToolPanel.setColor: the alpha byte moves to the bottom before
				// filling.
				g.setFill((color[l]>>>24) | (color[l]<<8));
				int x = l%col;
				int y = l/col;
				g.fillRect(x*8,y*8,7,7, 0);
			}
			
			super.paint(g);
		}


		protected boolean processMouseEvent(MouseEvent e)
		{
			switch (e.getID())
			{
			// Both listed event IDs select the swatch under the pointer before the event is passed
			// on.
			case 501:
			case 504:
				choose(e.getX(), e.getY());
			}
			
			return super.processMouseEvent(e);
		}
		
		int[] color = new int[120];
		
		void choose(int x, int y)
		{
			// Points outside the component select nothing.
			if (x<0 || x>=bnd.w || y<0 || y>= bnd.h)
				return;
			// Cell index from pixel position: with col 15, x=20 and y=10 give 2 + 1*15 = 17. Cells
			// past the 120th in the last row are ignored below.
			int i = (x)/8 + (y)/8 * col;
			
			shownbg = true;
			
			if (i<color.length) toolpanel.setColor(color[i]);
		}
		
		
		/**
		 * Reports the top-left corner of every swatch in global coordinates, using vectors taken
		 * from Vector2DPool.
		 */
		protected void getControlComponents(ArrayList<Vector2D> result, Rect2D cclip, KWTMatrix tmpm) 
		{
			for (int i=0; i<color.length; i++) {
				Vector2D v = Vector2DPool.get();
				v.set(i%col*8, i/col*8).transform(cnt.getGlobalMatrix(tmpm.init()));
				System.err.println("target!!! : "+v+", Palette");
				result.add(v);
			}
		}
		
	}
	

	/**
	 * Drag-to-adjust number for one channel: horizontal movement while pressed changes the value
	 * within 0 to 255.
	 */
	class ColorValue extends MouseAdaptor
	{
		Container cnt;
		TextFigure val;
		int v;
		
		boolean pressed;
		int oldx;
		
		void setContainer(Container c)
		{
			cnt = c;
			val = (TextFigure)findNamedFigure("val", c);
			
			c.addMouseListener(this);
			c.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
		
		void setVal(int i)
		{
			// Left-pads with spaces to three characters, e.g. 7 gets two spaces and 42 gets one.
			val.setText((i>=100?"":i>=10?" ":"  ") + i);
			v = i;
		}
		
		public void mouseEntered(MouseEvent e)
		{
			// Switches to frame 1 on entry; mouseExited returns to frame 0 only when not pressed,
			// so leaving during a drag keeps the frame.
			cnt.skipFrameTo(1);
		}
		
		public void mouseExited(MouseEvent e)
		{
			if (!pressed) cnt.skipFrameTo(0);
		}
		
		public void mousePressed(MouseEvent e)
		{
			pressed = true;
			cnt.play( 2,4,10, 0);
			// oldx is the anchor each drag step measures from; the cursor is hidden for the drag
			// and restored on release.
			oldx = e.getX();
			cnt.setCursor(KWTManager.getLibrary().getCursor("none"));
		}
		 
		
		public void mouseDragged(MouseEvent e)
		{
			// The pointer is moved back to oldx after each step, so every event's offset is a
			// fresh delta. For example, v=250 with a move of +10 clamps to 255.
			v = KMath.clamp(v+e.getX()-oldx, 0, 255);
			val.setText((v>=100?"":v>=10?" ":"  ") + v);
			cnt.setCursorPos(oldx, cnt.bnd.h/2);
			
			shownbg = true;
			toolpanel.colorValueChanged();
		}
		
		public void mouseReleased(MouseEvent e)
		{
			pressed = false;
			
			cnt.skipFrameTo(0);
			cnt.setCursor(KWTManager.getLibrary().getCursor("finger"));
		}
	} 
	
	
	/**
	 * Finds a named container and registers the listener on it; if no component has that name, it
	 * returns null without registering.
	 */
	static Container _find(ActionListener l, Container c, String n)
	{
		Container _c = (Container)findNamedComponent(n, c);
		if (_c != null) _c.addActionListener(l);
		return _c;
	}
	
	class LevelBox implements ActionListener
	{
		int lv;
		
		AmpedCheckbox2[] c = new AmpedCheckbox2[3];
		
		void set(String name1, String name2, String name3) {
			c[0] = (AmpedCheckbox2)findNamedComponent(name1, MyRoomSettingPanel.this);
			c[0].addActionListener(this);
			c[1] = (AmpedCheckbox2)findNamedComponent(name2, MyRoomSettingPanel.this);
			c[1].addActionListener(this);
			c[2] = (AmpedCheckbox2)findNamedComponent(name3, MyRoomSettingPanel.this);
			c[2].addActionListener(this);
			CheckboxGroup g = new CheckboxGroup();
			c[0].setCheckboxGroup(g);
			c[1].setCheckboxGroup(g);
			c[2].setCheckboxGroup(g);
			
			// The first box is shown selected, and lv keeps its default 0 until setLevel or a
			// click changes it.
			c[0].setSelected(true);
		}
		
		void setLevel(int level) {
			// level must be 0, 1 or 2 because it indexes the checkbox array directly.
			c[level].setSelected(true);
			lv = level;
		}
		
		public void actionPerformed(ActionEvent e) {
			// The clicked box's position becomes the level; events from any other source leave lv
			// unchanged.
			Object src = e.getSource();
			for (int l=0; l<3; l++) {
				if (src == c[l]) {
					lv = l;
					break;
				}
			}
		}
	}

}
