/*
 * Builds a resizable 1024x768 KWT window that browses a directory of .agi files and previews the
 * chosen one. A root container stacks a menu bar, a left column (path entry, RELOAD, SORT and the
 * file list) and a right strip of background, animation and blend controls over one
 * AGIContainerCanvas. Each control reports to its enclosing panel's actionPerformed, which turns
 * the event into calls on the shared agicanvas2 field. That field must point at the displayed
 * canvas before LeftPanel is built, because LeftPanel hands it to its list at construction.
 */
package tool.agiview;

import raldelin.geom.Vector2D;
import raldelin.gfx.Animation;
import raldelin.gfx.GLConstants;
import raldelin.io.Resource;
import raldelin.kwt.ArchiveDialog;
import raldelin.kwt.Button;
import raldelin.kwt.Checkbox;
import raldelin.kwt.CheckboxGroup;
import raldelin.kwt.Container;
import raldelin.kwt.DrawingFigure;
import raldelin.kwt.ExtResourceFilter;
import raldelin.kwt.Fill;
import raldelin.kwt.ImageFigure;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTMatrix;
import raldelin.kwt.KeyStroke;
import raldelin.kwt.Menu;
import raldelin.kwt.MenuItem;
import raldelin.kwt.ParamDesc;
import raldelin.kwt.Rectangle;
import raldelin.kwt.ResourceFilter;
import raldelin.kwt.Stroke;
import raldelin.kwt.TextFigure;
import raldelin.kwt.TextInput;
import raldelin.kwt.TextStyle;
import raldelin.kwt.Updatable;
import raldelin.kwt.basic.BasicArchiveDialog;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicCheckbox;
import raldelin.kwt.basic.BasicComboBox;
import raldelin.kwt.basic.BasicMenuBar;
import raldelin.kwt.basic.BasicTextField;
import raldelin.kwt.basic.CosmicStyle;
import raldelin.kwt.basic.FlatButton;
import raldelin.kwt.basic.ToggleButton;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ActionListener;

import tool.ColorButton2;
import tool.DragField;
import tool.ELabel;
import tool.KWTApp;

/**
 * Nested panels reach the canvas through agicanvas2 rather than root, so they work while
 * RootPanel's constructor is still running.
 */
public class AGIViewer extends KWTApp implements GLConstants{
	public Panel panel;
	KWTManager kwtmanager;
	/**
	 * Starts as a separate, unused canvas; RootPanel's constructor replaces it with the displayed
	 * one before creating LeftPanel, and moving that assignment later would bind the list to the
	 * initial instance.
	 */
	AGIContainerCanvas agicanvas2 = new AGIContainerCanvas();

	/**
	 * Shared color that ColorParam copies each pick into, component by component, before passing
	 * this same object to the canvas.
	 */
	KWTColor bgcolor = new KWTColor();
	public AGIViewer(){

	}


	Object param;

	public RootPanel root;
	public static Resource res;

	public static Fill pbackfill;
	public static Resource toolresource;

	@Override
	protected String getTitle() {
		return "AGI Viewer";
	}

	@Override
	protected int getWidth() {
		return 1024;
	}

	@Override
	protected int getHeight() {
		return 768;
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	/**
	 * Stores the root so repaintCanvas and the coordinate helpers can reach its canvas; they need
	 * this to have run first.
	 */
	protected Container createRoot() {
		root = new RootPanel();
		return root;
	}

	public Object getValue() {
		return param;
	}

	public void repaintCanvas() {
		root.agicanvas.repaint();
	}

	public void update() {

	}
	/**
	 * Full-window backdrop, sized here from the fixed app size and later from
	 * RootPanel.updateLayout.
	 */
	public class Panel extends Container implements GLConstants{
		Panel(){
			setRect(0, 0, AGIViewer.this.getWidth(), AGIViewer.this.getHeight());
		}

		public void paint(KWTGraphics g){
			// Clears the frame, then covers the whole window with the style's gray fill before the
			// children paint over it.
			g.kglClearColor(    0.40392157f,0.38431373f,0.32156864f,1 );
			// color | depth | stencil buffer bits
			g.kglClear(17664);

			//背景色変更
			g.kglColor3f(1.0f,1.0f,1.0f);
			g.setFill(CosmicStyle.gray5fill);
			g.fillRect(0, 0, AGIViewer.this.getWidth(), AGIViewer.this.getHeight(),0.0f);
			super.paint(g);
		}
	}

	/**
	 * One scratch matrix shared by both coordinate conversions, so their calls must not overlap.
	 */
	KWTMatrix km_1 = new KWTMatrix();
	/**
	 * Maps a root-space point into canvas coordinates: the inverse global matrix first brings it
	 * into the canvas's local space, then the canvas converts that; the result is written into out
	 * and returned.
	 */
	public Vector2D getCanvasLocation( float x, float y, Vector2D out ){
		root.agicanvas.getInvGlobalMatrix(km_1.init());
		km_1.transform( out.set(x,y));
		return root.agicanvas.getCanvasLocation(out.x,out.y,out);
	}
	/**
	 * Reverse order of getCanvasLocation: canvas coordinates go to container space first, then
	 * through the forward global matrix back to root space.
	 */
	public Vector2D getContainerLocation( float x, float y, Vector2D out ){
		root.agicanvas.getContainerLocation(x,y,out);
		root.agicanvas.getGlobalMatrix(km_1.init());
		return km_1.transform(out);
	}


	/**
	 * Writes the canvas's global matrix into m and returns it.
	 */
	public KWTMatrix getCanvasMatrix( KWTMatrix m ){
		return root.agicanvas.getGlobalMatrix(m);
	}




	/**
	 * Owns the menu bar, the canvas and both side panels, and routes FILE menu actions.
	 */
	class RootPanel extends Container{
		BasicMenuBar menubar;
		Menu filemenu;
		AGIParamPanel params;
		AGIContainerCanvas agicanvas;
		LeftPanel left;
		RightPanel right;

		RootPanel(){
			panel = new Panel();
			add(panel);
			///////////////////////////////////////////////////
			// 前面にくるコンテナ
			/////////////////////////////////////////////////////
			menubar = new BasicMenuBar();
			filemenu = new Menu("FILE");
			filemenu.addSeparator();
			// Command+Q
			filemenu.addItem(new MenuItem("QUIT", KeyStroke.getCommandKeyStroke(81)));

			menubar.addItem(filemenu);

			add(menubar);

			agicanvas = new AGIContainerCanvas();


			// Provisional bounds only; updateLayout replaces them with x 450 and width bnd.w-460.
			agicanvas.setRect(450, 90, bnd.w-360, bnd.h-10-90);
			// Must happen before LeftPanel is created below, since LeftPanel passes agicanvas2 to
			// its list.
			agicanvas2 = agicanvas;
			add(agicanvas);

			left = new LeftPanel();
			add(left);

			right = new RightPanel();
			add(right);
			// Gives the canvas both panels, so it has to follow their creation.
			agicanvas.LeftRightPanelSet(left, right);

			// Menu choices arrive in this panel's actionPerformed and are told apart by source.
			filemenu.addActionListener(this);

			// Sends this container's key input to the menu bar, so the menu's keystrokes such as
			// QUIT can reach it.
			addKeyListener(menubar);
		}

		/**
		 * Left column is a fixed 450 wide under a 16-pixel menu strip; the right strip is 80 high
		 * and the canvas starts at y 90. For a 1024x768 root the canvas gets 564x668 (1024-460,
		 * 768-10-90).
		 */
		public void updateLayout(){
			panel.setRect(0,0, bnd.w,bnd.h);
			menubar.setRect(0, 0, bnd.w, 16);
			left.setRect(0, 16, 450, bnd.h-10);
			right.setRect(450, 16, bnd.w-320, 80);
			agicanvas.setRect(450, 90, bnd.w-460, bnd.h-10-90);
			super.updateLayout();

		}

		public void actionPerformed(ActionEvent e){
			Object src = e.getSource();

			if(src == filemenu){
				processFileMenu(e);
			}else if(src == agicanvas){
			}
		}

		private void processFileMenu(ActionEvent e){
			// The argument is the chosen MenuItem and matching is by label, so renaming "QUIT" in
			// the constructor requires changing this check too.
			MenuItem item = (MenuItem)e.getArgument();
			String s = item.getLabel();
			if(s.equals("QUIT")){
				quit();
			}

		}

		public AGIContainerCanvas getAGICanvas(){
			return agicanvas;
		}

		void quit(){
			// Ends the whole JVM with status 0.
			System.exit(0);
		}


	}


	//任意のファイルパスの入力欄を含むリストパネル
	//	フォルダを解析したリストを表示
	class LeftPanel extends Container implements GLConstants{

		Container target;
		AGIFileDialog file;		// ファイルパス用
		Button reload;
		BasicComboBox sort;
		AGIListPanel agilist;
		Resource r;
		/**
		 * Path last taken from the file dialog, by browse or by Enter.
		 */
		String strpath = "";
		TextFigure total;	//合計サイズ表示
		LeftPanel(){
			setBuffered(true);

			ELabel l0 = new ELabel("DIRECTORY PATH");
			l0.setRect(10, 4, 160, 16);
			add(l0);

			// By this point agicanvas2 is the displayed canvas, set by RootPanel just before.
			agilist = new AGIListPanel(agicanvas2);

			//-------------------------------------------------------------------------------//
			//リソース構成
			r = KWTApp.res.getRoot();
			// The dialog keeps this root only for getResource; its browse dialog opens from "/"
			// instead.
			file = new AGIFileDialog( r, 2);
			add(file);

			//リロードボタンの作成
			reload = new FlatButton("RELOAD");
			reload.setRect(120,50, 80,16);
			add(reload);
			//ソートコンボボックスの作成
			ELabel l1 = new ELabel("SORT");
			l1.setRect(210, 50, 40, 16);
			add(l1);
			sort = new BasicComboBox();;
			sort.addItem("NAME");
			sort.addItem("TYPE");
			sort.setRect(260, 50, 80, 16);
			add(sort);

			add(agilist);
			//合計サイズ表示
			total = new TextFigure();
			total.setTextStyle( new TextStyle("gothic",null,new Vector2D(1,1)), null);
			total.setRect(8, 50, 120, 12);
			// The size is read and the label set while holding the paint lock, so this doesn't run
			// alongside painting.
			synchronized(KWTManager.PAINT_LOCK){
				int size = agilist.getAGITotalSize();
				// The size is multiplied by 0.001 and printed with Java's default double
				// formatting, so 5000 shows as roughly 5.
				total.setText("TOTAL : " + (double)(size) * 0.001);
			}
			addFigure(total);

			//--------------------------------------------------------------------------------//
			file.addActionListener(this);
			reload.addActionListener(this);
			sort.addActionListener(this);
			agilist.addActionListener(this);

			agilist.setTarget(target);

		}

		public void updateLayout(){
			int h1=(int)(bnd.h*.4f);
			h1 -= 50;
			file.setRect(10, 22, 320, 16);
			agilist.setRect(0, 70, 420, bnd.h-100);
			total.setRect(8, 50, 120, 12);

		}

		public void updateContents(){
		}

		public void updateList(){
			agilist.updateList();
		}


		/**
		 * ファイル指定、リロード、ソート用の処理
		 *
		 */
		public void actionPerformed(ActionEvent e){
			// The canvas shows "LOADING" while reload runs inline on this thread, then "SELECT"; a
			// browse or Enter uses the dialog's stored path, while RELOAD uses the field text and
			// does nothing when it is empty.
			if(e.getSource()== file){
				agicanvas2.setCanvasData("LOADING");
				strpath = file.getagiPath();
				agilist.reload(strpath, 0);
				int size = agilist.getAGITotalSize();
				total.setText("TOTAL : " + (double)(size) * 0.001);
				agicanvas2.setCanvasData("SELECT");
			}
			else if(e.getSource() == reload){
				if( file.getText().length() !=0 ){
					agicanvas2.setCanvasData("LOADING");
					agilist.reload(file.getText(),0);
					int size = agilist.getAGITotalSize();
					total.setText("TOTAL : " + (double)(size) * 0.001);
					agicanvas2.setCanvasData("SELECT");
				}
			}
			else if(e.getSource() == sort){
				// NAME reloads with mode 0 and any other choice with mode 1, the modes the other
				// branches pass; unlike them it neither refreshes TOTAL nor changes the canvas
				// message.
				if(sort.getSelectedItem() == "NAME"){
					if( file.getText().length() !=0 ) agilist.reload(file.getText(), 0);
				}
				else{
					if( file.getText().length() !=0 ) agilist.reload(file.getText(), 1);
				}
			}

			// Repaints after every event that reaches here, handled or not.
			repaint();
			e.consume();
		}

		/**
		 * パスの更新用のメソッド
		 */
		public void updatePath(){
			agilist.updateList();
		}

		public void paint(KWTGraphics g){
			// Uses the same color values Panel clears to, so the column blends with the backdrop.
			g.setFill(    0.40392157f,0.38431373f,0.32156864f,1 );
			g.fillRect(0, 0, bnd.w, bnd.h,0.0f);
			super.paint(g);
		}
	}

	//アニメーション/半透明/blend設定などを行うためののコンテナ
	class RightPanel extends Container implements GLConstants{
		AGIAnimationParam agianimeparam;
		AGIBlendParamBody agiblendparam;
		BackGroundParam agibackgroundparam;
		RightPanel(){
			agibackgroundparam = new BackGroundParam();
			add( agibackgroundparam );

			ELabel LAnime = new ELabel("ANIME");
			LAnime.setRect(30,30,  120,20);
			add(LAnime);


			agianimeparam = new AGIAnimationParam();
			add( agianimeparam );


			ELabel LBrend = new ELabel("BLEND");
			LBrend.setRect(30, 50, 120, 20);
			add(LBrend);

			agiblendparam = new AGIBlendParamBody();
			add( agiblendparam );
		}
		/**
		 * Each row sits beside its label: background at y 10, animation at y 30 right of ANIME,
		 * blend at y 50 right of BLEND.
		 */
		public void updateLayout(){
			agibackgroundparam.setRect(30, 10, 400, 60);
			agianimeparam.setRect(140, 30, 400, 60);
			agiblendparam.setRect(80, 50, 400, 60);

		}

		public void updateContents(){
		}

		public void updateList(){
		}

		public void paint(KWTGraphics g){
			g.setFill(    0.40392157f,0.38431373f,0.32156864f,1 );
			g.fillRect(0, 0, bnd.w, bnd.h,0.0f);
			super.paint(g);
		}

	}
	/**
	 *
	 * 背景色を設定するためのグループ
	 * ・BBOXの表示・非表示
	 * ・背景色
	 * ・画面全体のズーム
	 */
	class BackGroundParam extends Container implements GLConstants {
		Checkbox bbox ;
		ColorParam colorparam;
		FlatButton ZoomButton;
		DragField zoomdf;
		final String setlabel = "Set Zoom";
		BackGroundParam(){

			ELabel LBackGround  = new ELabel("BACKGROUND");
			LBackGround.setRect(0, 0, 120, 20);
			add(LBackGround);

			bbox = new BasicCheckbox();
			bbox.setRect(115, 0, 80, 20);
			add(bbox);

			ELabel Lbbox = new ELabel(" BBOX");
			Lbbox.setRect(130, 0, 120, 20);
			add(Lbbox);


			ELabel LColor  = new ELabel("COLOR");
			LColor.setRect(205, 0, 120, 20);
			add(LColor);

			colorparam = new ColorParam() ;
			colorparam.setRect(235, 0, 120, 20); ;
			add(colorparam);


			ELabel LZOOM = new ELabel("ZOOM");
			LZOOM.setRect(300, 0, 120, 20);
			add(LZOOM);

			zoomdf = new DragField(false);
			zoomdf.setFixParam(0.1f, 10, 0, 120);
			zoomdf.setRect(356,2, 50, 14);
			// Starts at 1.0 so the first drag begins from the canvas's unzoomed scale.
			zoomdf.setValue(1.0f);
			zoomdf.dynamicChange(true);
			add(zoomdf);

			// Checked before the listener is attached below, so this initial state is not sent to
			// the canvas by this panel.
			bbox.setSelected(true);

			bbox.addActionListener(this);
			zoomdf.addActionListener(this);

		}

		public void updateLayout(){

		}

		public void setParam( Updatable val ){


		}

		/**
		 * Each zoom event passes the field's current value straight to the canvas; the checkbox
		 * passes its checked state.
		 */
		public void actionPerformed(ActionEvent e){
			if(e.getSource() == zoomdf){
				float zoom = zoomdf.getValue();
				agicanvas2.setZoom(zoom);

			}else if( e.getSource() == bbox){
				agicanvas2.setbbox(bbox.isSelected());
			}
		}

	}

	//AGIコンテナ側の背景色を変更するためのパラメータ
	class ColorParam extends Container implements GLConstants {
		ColorButton2 color = new ColorButton2( true );

		ColorParam(){
			color.setRect( 32, 2, 16 ,16 );
			add( color );
			color.addActionListener(this);
		}

		/**
		 * Unlike actionPerformed, this passes the button's own color object to the canvas instead
		 * of copying it into bgcolor.
		 */
		public boolean updateParam(){
			KWTColor c = color.getColor();
			agicanvas2.setcolor(c);
			return true;
		}

		//ボタン色変更時のリスナー
		public void actionPerformed(ActionEvent e) {
			//背景色の変更
			KWTColor c = color.getColor();
			// Copies the pick into the shared bgcolor so the canvas always receives that one
			// object.
			bgcolor.set(c.r, c.g, c.b, c.a);
			agicanvas2.setcolor(bgcolor);

			e.consume();
		}

	}


	class AGIAnimationParam extends Container implements GLConstants {
		ToggleButton anime = new ToggleButton(  "ANIME" );
		DragField sf,ef,spd;
		BasicCheckbox loopcheck;
		TextFigure minus;
		TextFigure decrescent;
		FlatButton start;
		ParamDesc pdesc = new ParamDesc("ANIME", ImageFigure.PARAM_ANIME, 26, true, true);

		AGIAnimationParam(){
			//ON/OFF
			anime.setTextStyle( new TextStyle("C21small") );
			anime.setRect( 0, 4, 50, 14 );
			anime.setSelected(false);
			add( anime );

			// 開始
			sf = new DragField( false );
			sf.setFixParam( 0.1f, 10, 0, 120 );
			sf.setRect( 64, 4, 45, 14 );
			sf.dynamicChange( true );
			add( sf );

			minus = new TextFigure("-");
			minus.setRect( 114,4,10,12);
			addFigure( minus );
			//終了
			ef = new DragField( false );
			ef.setFixParam( 0.1f, 10, 0, 120 );
			ef.setRect( 134, 4, 45, 14 );
			ef.dynamicChange( true );
			add( ef );

			//増加減少
			decrescent = new TextFigure(">");
			decrescent.setRect( 184,4,10,12);
			addFigure( decrescent );

			//スピード
			spd = new DragField( false );
			spd.setFixParam( 0.1f, 10, 0, 100 );
			spd.setRect( 204, 4, 45, 14 );
			spd.dynamicChange( true );
			spd.setValue( 1.f);
			add( spd );
			//ループ
			loopcheck = new BasicCheckbox("LOOP");
			loopcheck.setRect( 254,4, 64,14);
			add(loopcheck);
			loopcheck.setSelected(false);


			//開始ボタン
			start = new FlatButton("START");
			start.setRect(330,4,64,14);
			add(start);

			updateEnables();
			anime.addActionListener(this);
			sf.addActionListener(this);
			ef.addActionListener(this);
			spd.addActionListener(this);
			start.addActionListener(this);
			loopcheck.addActionListener(this);
		}


		/**
		 * All four inputs and START follow the toggle; enabled means the label reads START,
		 * disabled means STOP, so toggling off shows a greyed STOP.
		 */
		void updateEnables(){
			 boolean b = anime.isSelected();
			 sf.setEnabled( b );
			 ef.setEnabled(b);
			 spd.setEnabled(b);
			 loopcheck.setEnabled(b);
			 //スタートボタン停止状態
			 if( b){
				 start.setText("START");
				 start.setEnabled(b);
			 }
			 else{
				 start.setText("STOP");
				 start.setEnabled(b);
			 }
		}

		public void setParam( Updatable val ){
			// A non-null Animation fills every field and turns the toggle on, a null one turns it
			// off; updateEnables then brings the inputs and START/STOP in line.
			Animation a = (Animation)val.getParam( pdesc.getParamID() );
			if ( a!=null ){
				sf.setValue(  a.starttime );
				ef.setValue(  a.endtime  );
				spd.setValue( a.speed    );
				loopcheck.setSelected( a.loop );
				anime.setSelected(  true     );
			}
			else anime.setSelected( false );
			updateEnables();
		}

		public boolean updateParam(){
			return updateParam( true );
		}

		public boolean updateParam( boolean updatemotion ){

			Animation a = null;

			if( anime.isSelected() ){
				a = new Animation( sf.getValue() ,ef.getValue(), spd.getValue(), loopcheck.isSelected() );
			}
			return true;

		}

		/**
		 * Turning animation on is undone at once when the canvas reports no animation for the
		 * current item.
		 */
		public void actionPerformed(ActionEvent e){
			//アニメーションリスナーの処理
			if( e.getSource() == anime )
			{
				// 選択されたときだけ動かす
				if(agicanvas2.isAgiAnime()==false) anime.setSelected(false);

				updateEnables();
			}
			else if (e.getSource() == start)
			{
				// The click time is taken before dispatch and passed as the animation's start
				// time.
				long time = System.currentTimeMillis();
				if(anime.isSelected()){
					// The button label serves as the run state: START sends range, speed, loop and
					// time to the canvas and flips to STOP; STOP calls animeStop and flips back.
					if(start.getText() == "START"){
						agicanvas2.setAnimePanelData(sf.getValue(), ef.getValue(), spd.getValue(), loopcheck.isSelected(), time);
						start.setText("STOP");
					}else{
						agicanvas2.animeStop();
						start.setText("START");
					}
				}
			}

			e.consume();
		}

		/**
		 * Goes through updateEnables so the inputs and the START/STOP label follow b.
		 */
		public void setAnimePanelOnorOff(boolean b){
			anime.setSelected(b);
			updateEnables();
		}
		public void setMaxFrame(int frame){
			// The int frame count is stored as the end value of the range.
			ef.setValue( frame );
		}

		public void setSpeed(float speed){
			spd.setValue( speed );
		}

		public void setStartFrame(float frame){
			sf.setValue( frame );
		}

		public void setLoop(boolean b){
			loopcheck.setSelected(b);
		}
	}

	/**半塗明状態を設定する*/
	class AGIBlendParamBody extends Container implements GLConstants{
		BasicCheckbox off,blend,add,mult,aadd;
		ParamDesc pd = new ParamDesc("BLEND", ImageFigure.PARAM_BLEND, 21, true, true);
		AGIBlendParamBody(){
			// All five boxes share one group; the codes sent in actionPerformed follow their
			// order, OFF 0 through ALPHA ADD 4.
			CheckboxGroup g = new CheckboxGroup();
			off = new BasicCheckbox("OFF", g);
			off.setRect(8,3,64,14);
			add( off );

			blend = new BasicCheckbox("BLEND", g);
			blend.setRect(80,3,64,14);
			add( blend );

			add 		= new BasicCheckbox("ADD",  g);
			add.setRect(152,3,64,14);
			add(add);

			mult 		= new BasicCheckbox("MULT", g);
			mult.setRect(224,3,64,14);
			add(mult);

			aadd 		= new BasicCheckbox("ALPHA ADD", g);
			aadd.setRect(296,3,64,14);
			add(aadd);

			// OFF is checked before the listeners are attached, so this default is not sent to the
			// canvas from here.
			off.setSelected(true);
			off.addActionListener(this);
			blend.addActionListener(this);
			add.addActionListener(this);
			mult.addActionListener(this);
			aadd.addActionListener(this);
		}

		public void setParam( Updatable val ){
			// Only the first element is read: {3} checks MULT, while null or any code outside 1 to
			// 4 checks OFF.
			int b[] = (int[])val.getParam( pd.getParamID() );
			if ( b ==null ) {
				off.setSelected( true );
			} else {
				// 1:blend 2:add 3:mult 4:alpha add
				switch ( b[0] ){
					case 1:
						blend.setSelected(true);
						break;
					case 2:
						add.setSelected( true );
						break;
					case 3:
						mult.setSelected(true);
						break;
					case 4:
						aadd.setSelected(true);
						break;
					default:
						off.setSelected(true);
						break;
				}
			}
		}

		public void	actionPerformed( ActionEvent e ){
			// Each box sends its fixed code, matching the mapping setParam reads.
			if(e.getSource() == off)
				agicanvas2.setBrendtype(0);
			else if(e.getSource() == blend)
				agicanvas2.setBrendtype(1);
			else if(e.getSource() == add)
				agicanvas2.setBrendtype(2);
			else if(e.getSource() == mult)
				agicanvas2.setBrendtype(3);
			else if(e.getSource() == aadd)
				agicanvas2.setBrendtype(4);
			e.consume();
		}
	}

	/**
	 * Alchemy専用のResourceChooser
	 * AGIリスト表示用にカスタマイズ済み
	 */
	class AGIFileDialog extends Container implements ActionListener {
		/**
		 * A text field for a directory path plus a browse button; the path it reports comes from
		 * either one.
		 */
		TextInput field;
		BasicButton button;
		Resource ref;

		/**
		 * Passed unchanged to the browse dialog.
		 */
		int type;
		String branch;

		String path = "";
		//ディレクトリの情報を保持しておき、次回リソースパス入力時まで使い回す
		Resource prevdir;

		DrawingFigure backgroundFigure;	//背景用フィグチャ
		DrawingFigure borderFigure;		//袋線用フィグチャ

		public AGIFileDialog( Resource r, int t ){
			ref = r;
			type = t;
			//初期は使わない
			prevdir = null;

			//---------------------------------------------------------------//
			//テキスト入力ウィンドウを表示
			field = new BasicTextField();
			button = new BasicButton( new String(new char[1]));
			add( field );
			add( button );
			button.addActionListener(this);
			field.addActionListener(this);
			//-----------------------------------------------------------------//

			//背景図形付加
			backgroundFigure = new DrawingFigure(new Rectangle(0,0,0,0,2));
			backgroundFigure.setFill( new Fill(51,51,51,255)  );
			// Inserted first, so the field and button paint over it.
			insertFigure( backgroundFigure, 0 );

			//袋線表示
			borderFigure = new DrawingFigure(new Rectangle(0, 0, 0, 0, 2) );
			// Border alpha is 255*3/5, which integer arithmetic makes 153.
			borderFigure.setInnerStroke( new Stroke( 2, new KWTColor( 51,51,51,255*3/5 ), 1.0f, 3.9250002f  ) );
			addFigure( borderFigure );

		}

		//reset ,置き換え
		public void setRef( Resource r ){
			ref = r;
		}

		public void setText(String s){
			field.setText(s);
		}

		public String getText(){
			return field.getText();
		}

		@Override
		public void setRect(float x, float y, float w, float h, float pivx,
				float pivy) {

			super.setRect(x, y, w, h, pivx, pivy);
			// The button keeps the rightmost 24 pixels and the field fills the rest; at
			// LeftPanel's width of 320 the field is 296 wide with the button at x 296.
			button.setRect(w-24, 0, 24, h);
			//---------------------------//
			field.setRect(0, 0, w-24, h);

			//背景セット
			if( backgroundFigure != null )backgroundFigure.setRect( 0,0, w,h );
			//袋線
			if( borderFigure != null ) borderFigure.setRect( 0,0,w,h );
		}

		@Override
		public void paint(KWTGraphics g) {

			super.paint(g);
		}

		public void setBranch(String s){ branch = s; }
		ResourceFilter filter = null;

		//リソースフィルターのセット
		public void setResourceFilter( ResourceFilter filter ){
			this.filter = filter;
		}

		/**
		 * Opens the .agi browse dialog at the last chosen directory and reads the choice once show
		 * returns; it gives null when either directory or file is missing, or after printing a
		 * RuntimeException. The field and path get the directory only, while the return joins
		 * both: directory /d and file f.agi give /d/f.agi.
		 */
		public String getResourceNameToLoad(){
			try{
				//ダイアログをロード
				ArchiveDialog a = new BasicArchiveDialog("AGI FILE", Resource.open("/"), type);
				a.setBranch( branch );
				//AGIフィルター
				a.setResourceFilter( new ExtResourceFilter( new String[]{ ".agi" }) );
				//ディレクトリを保持している場合
				if ( prevdir != null ) a.setDir( prevdir );
				a.show( (Container)getRootContainer(), null  );
				if ( ( a.getSelectedDir() == null ) || ( a.getSelectedFile() == null ) ) return null ;
				 //ディレクトリ名をセットする
				path = a.getSelectedDir().getPath();
				setText( path );
				String rname = a.getSelectedDir().getPath() + "/" + a.getSelectedFile();
				//選択ディレクトリを保持
				prevdir = a.getSelectedDir();
				return rname;
			}catch( RuntimeException re ){
				re.printStackTrace(); return null;
			}
		}

		// agiのpathを返す
		public String getagiPath(){
			return path;
		}

		public void actionPerformed(ActionEvent e) {
			//ボタン処理
			if( e.getSource() == button ){
				// Only a completed pick is forwarded. Pressing Enter in the field below is always
				// forwarded, with the typed text taken as path.
				if ( getResourceNameToLoad() != null ) postActionEvent( e.getModifiers() );
			}
			//テキスト入力による処理
			else if ( e.getSource() == field ){
				// Stores the typed text so getagiPath reports it, just as after a browse.
				path = field.getText();
				postActionEvent( e.getModifiers() );
			}
			e.consume();
		}
		public Resource getResource(){
			// Resolves the typed text against the root of ref, not against the last browsed
			// directory.
			return ref.getRoot().getResource( field.getText() );
		}
	}

}
