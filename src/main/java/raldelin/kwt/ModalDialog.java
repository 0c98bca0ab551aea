/*
 * Is a bordered container run as a modal overlay. Setting parameter 27 calls dialogReady, which
 * shows the parent and posts a start action to the dialog itself. dialogStart then covers the root
 * with a Cover that forwards in-bounds mouse events and swallows the rest, arms any timeout and
 * goes modal. A click (when clickexit is set), the timeout in updateFrame, or an end action posted
 * by ValueObj leads to dialogEnd. dialogEnd runs once: it removes the cover, drops modality, may
 * hide the parent and calls end.
 */
package raldelin.kwt;

import raldelin.geom.Rect2D;
import raldelin.geom.Vector2D;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class ModalDialog extends Container {

	// attributes
	public static final int METHOD_DEFAULT  = 0;
	public static final int METHOD_ENABLED  = 1;
	public static final int METHOD_DISABLED = 2;

	static {
		ivory3fill = new Fill(205, 205, 193, 255);
	}
	KWTMethod method;
	Figure figure;
	final Rect2D frect = new Rect2D();
	static final Fill ivory3fill;
	
	/**
	 * alive is set by dialogStart; done makes dialogEnd run only once.
	 */
	boolean alive;
	boolean done;
	/**
	 * Multiplied by 1000 into clock units, so a value of 2.5 adds 2500 to the current clock time.
	 */
	float timeout=0;
	
	boolean clickexit=true;
	/**
	 * autoparent hides the parent when the dialog ends.
	 */
	boolean autoparent=true;
	
	// constructor
	public ModalDialog() {
		figure = new DrawingFigure(new Rectangle());
		((DrawingFigure)figure).setInnerStroke(new Stroke(2, new KWTColor(100,100,255), 2.0f, 1.0f));
		((DrawingFigure)figure).setFill(ivory3fill);

		method = null;
		alive = false;
		done = false;
		
		setVisible(true);
		
		itimeout = 0;
	}
	
	public void updateFrame() {
		tick = clock.getTime();
		// itimeout 0 means no deadline is set.
		if (itimeout!=0){
			if (tick >= itimeout) {
				dialogEnd();
			}
		}
		super.updateFrame();
	}
	
	ValueObj valueObj;

	/**
	 * Exposes one parameter, id 2, to motions; setting it false drops modality and posts an end
	 * action, so dialogEnd runs later from actionPerformed.
	 */
	class ValueObj implements Updatable{
		public void setParam(int pid, Object obj) {
			System.out.println("local setParam id : " + pid + " , obj : " + ((boolean[])obj)[0]);
			switch (pid) {
			case 2:
				// disable
				boolean param = ((boolean[])obj)[0];
				if (!param) {
					setModal(false);
										
					ActionEvent actev = new ActionEvent(33024, 0, ModalDialog.endcmd);
					actev.setSource(ModalDialog.this);
					KWTManager.getEventQueue().postEvent(actev);
				}
				break;
			default:
				break;
			}
		}
		
		public Object getParam(int pid){
			Object obj = null;
			switch (pid) {
			case 2:
				obj = new boolean[]{true};
				break;
			}
			return obj;
		}
		
		public int getParamDescList(ParamDesc[] buf) {
			buf[0] = new ParamDesc("ENABLE", 2, 3, false, true);
			return 1;
		}
		
		public void setStyle(Object o, Library lib) {
			
		}
	}
	
	/**
	 * Frames 0 and 1 keep the enable flag true; frame 2 sets it false, because new boolean[1]
	 * holds false, so reaching frame 2 posts the end action.
	 */
	void setupValueObj(){
		valueObj = new ValueObj();
		
		Motion motion = new Motion();
		motion.setFrame(0);
		motion.setTween(false);
		motion.setParam(1, new boolean[]{true});
		motion.setParam(2, new boolean[]{true});
		motion.setFrame(1);
		motion.setTween(false);
		motion.setParam(2, new boolean[]{true});
		motion.setFrame(2);
		motion.setTween(false);
		motion.setParam(2, new boolean[1]);
		addMotion(motion, valueObj);
	}
	
	public void setBorderFigure(Figure f) {
		figure = f;
		// Places the new figure at the last rectangle recorded by setRect.
		if (figure != null) figure.setRect(frect.x, frect.y, frect.w, frect.h);
		repaint();
	}
	
	// modal process
	Container parent;
	long tick;
	long itimeout;

	/**
	 * Does nothing once the dialog is started or when it has no parent; posting the start action
	 * defers dialogStart until that event is dispatched.
	 */
	void dialogReady(){
		if (alive) return;
		
		parent = getParent();

		if (parent==null){
			System.out.println("ModalDialog:  no parent");
			return;
		}
		
		parent.setVisible(true);
		parent.setEnabled(true);
		setVisible(true);
		setEnabled(true);
		addActionListener(this);
		ActionEvent actev = new ActionEvent(33024, 0, ModalDialog.startcmd);
		actev.setSource(this);
		KWTManager.getEventQueue().postEvent(actev);
	}
	
	static final String startcmd = "start";
	static final String endcmd = "end";
	
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if (startcmd.equals(cmd)){
			dialogStart();
			e.consume();
		} else if (endcmd.equals(cmd)){
			dialogEnd();
			e.consume();
		} else {
            System.out.println("ActionEvent: "+e.getSource()+" , cmd = "+e.getActionCommand() );
		}
	}
	
	Cover cover; 
	Container.Entry e;
	
	/**
	 * setGlobalBnd must run before new Cover(), because Cover's constructor copies gbnd. The cover
	 * takes the root's position and bounds, and the entry kept in e is what dialogEnd removes.
	 */
	void dialogStart() {
		if (alive) return;
		Container root = (Container)getRootContainer();
		setGlobalBnd();
		cover = new Cover();
		((Cover)cover).p.set(root.p);
		((Cover)cover).bnd.set(root.bnd);
		e = root.add(cover);
		System.out.println("ModalDialog start");
		alive = true;
		
		// For example, a timeout of 3 gives a deadline 3000 units from now.
		if (timeout!=0) itimeout = (long)(timeout*1000) + clock.getTime();
		
		parent = getParent();
		parent.setVisible(true);
		parent.setEnabled(true);
		if (clickexit) addMouseListener(this);
		
		setModal(true);
		requestFocus();
		
		start();
	}
	
	public void start() {
	}
	
	public void end() {
		setVisible(false);
		disappear();
	}
	
	void dialogEnd() {
		if (done) return;
		done = true;
		
		// The entry is null when dialogStart never ran.
		if (e != null) {
			Container root = (Container)getRootContainer();
			root.remove(e);
			e = null;
		}

		setModal(false);
		parent.repaint();
		
		if (autoparent) parent.setVisible(false);

		System.out.println("ModalDialog done");

		itimeout = 0;
		
		end();
	}
	
	// mouse process
	public void mousePressed(MouseEvent e) {
		float x = e.getX();
		float y = e.getY();
		
		e.consume();

		// Any press that reaches the dialog ends it once it is alive.
		if (alive) dialogEnd();
	}
	
	void setClickExit(boolean b){
		clickexit = b;
		if (clickexit && alive) addMouseListener(this);
	}
	
	void setTimeOut(float t){
		timeout = t;
	}
	
	public void setParam(int id, Object o) {
		switch (id) {
		case 21: setBorderFigure((Figure)o); break;
		case 22:
			if (figure != null && figure instanceof DrawingFigure) ((DrawingFigure)figure).setFill((Fill)o);
			break;
		case 25:
			if (figure != null && figure instanceof DrawingFigure) ((DrawingFigure)figure).setParam(25, o);
			break;
		case 27:  //  setting time out
			setTimeOut(((float[])o)[0]);
			// Setting the timeout also arms the dialog through dialogReady.
			dialogReady();
			break;
		default: super.setParam(id, o); break;
		}
	}

	public Object getParam(int id) {
		switch (id) {
		case 21: return figure;
		case 22:
			return figure != null && figure instanceof DrawingFigure ? ((DrawingFigure)figure).getFill() : null;
		case 25:
			return figure != null && figure instanceof DrawingFigure ? ((DrawingFigure)figure).getParam(25) : null;
		case 27:  //  getting time out
			return new float[]{timeout};
		}
		return super.getParam(id);
	}
	
	static ParamDesc[] paramDescs = new ParamDesc[7];
	static {
		paramDescs[0] = new ParamDesc("FIGURE", 21, 12, true, true);
		paramDescs[1] = new ParamDesc("FILL", 22, 10, true, true);
		paramDescs[2] = new ParamDesc("STROKE", 25, 20, true, true);
		paramDescs[3] = new ParamDesc("TIME OUT", 27, 5, false, true);
	}

	public int getParamDescList(ParamDesc[] buf) {
		int c = super.getParamDescList(buf);
		// Appends the four local descriptors after the superclass's, so buf needs room for four
		// more entries.
		buf[c++] = paramDescs[0];
		buf[c++] = paramDescs[1];
		buf[c++] = paramDescs[2];
		buf[c++] = paramDescs[3];
		return c;
	}

	public void setRect(float x, float y, float w, float h, float pivx, float pivy) {
		super.setRect(x, y, w, h, pivx, pivy);
		// The figure and frect are relative to the pivot: pivot (10, 20) with w 100 gives a rect
		// at (-10, -20, 100, h).
		if (figure != null) figure.setRect(-pivx, -pivy, w, h);
		frect.set(-pivx, -pivy, w, h);
	}

	public void paint(KWTGraphics g) {
		if (figure != null) figure.paint(g);
		super.paint(g);
	}
	
	Rect2D gbnd = new Rect2D();
	
	void setGlobalBnd(){
		gbnd.set(gbnd);
		// Offsets bnd by the position p and then maps the corner through the parent's global
		// matrix.
		gbnd.set(bnd);
		gbnd.x += p.x;
		gbnd.y += p.y;
		toGlobal(gbnd.x, gbnd.y, vec);
		gbnd.x = vec.x;
		gbnd.y = vec.y;
	}
	
	Rect2D getGlobalBnd(Rect2D bounds){
		bounds.set(gbnd);
		return bounds;
	}

	final KWTMatrix mat = new KWTMatrix();
	final Vector2D vec = new Vector2D();

	Vector2D toLocal(float mx, float my, Vector2D v){
		KWTMatrix matrix = mat;
		getInvGlobalMatrix(matrix.init()).transform(v.set(mx,my));
		return v;
	}
	
	Vector2D toGlobal(float mx, float my, Vector2D v){
		KWTMatrix matrix = mat;
		// Uses the parent's matrix because gbnd's corner is in parent coordinates; toLocal instead
		// inverts the dialog's own matrix.
		getParent().getGlobalMatrix(matrix.init()).transform(v.set(mx,my));
		return v;
	}
	
	class Cover extends Container {
		/**
		 * Fixed at construction, so later moves of the dialog do not update it.
		 */
		final Rect2D targetBound = new Rect2D();
		final Vector2D vec = new Vector2D();
		Cover(){
			ModalDialog.this.getGlobalBnd(targetBound);
		}
		
		protected boolean processMouseEvent(MouseEvent e) {
			// forward mouse events inside the dialog bounds to the dialog, swallow the rest
			float mx = e.getX();
			float my = e.getY();

			ModalDialog.this.toLocal(mx, my, vec);
			
			// Tests the raw coordinates against the global bounds, then rewrites the event into
			// dialog-local coordinates, truncated to int.
			if (targetBound.contains(mx, my)){
				e.reset(e.getID(), e.getModifiers(), (int)vec.x, (int)vec.y, e.getClickCount(), e.isPopupTrigger(), e.getWheelRotation());
				return ModalDialog.this.processMouseEvent(e);
			}
			// Reports events outside the bounds as handled so nothing beneath receives them.
			e.consume ();
			return true;
		}
	}
}
