/*
 * Runs a test play of the given stage data inside the editor: a client and a server set up for
 * test play are linked through a local connector, whose 800x600 container is added as a child.
 * start logs in and starts the stage, updateFrame advances it once per frame, and CLOSE hides the
 * panel.
 */
package tool.stage;

import ga2.data.AmpedStageData;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;

import raldelin.geom.Rect2D;
import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.Stroke;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.event.ActionEvent;

/**
 * テストプレイを行うためのコンポーネント。
 */
public class TestPlayPanel extends Container {
	StageConnector.Local con;
	BasicButton close;
	TestPlayPanel(AmpedStageData data){
		StageClient client=new StageClient();
		StageServer server=new StageServer(client);
		server.setupTestPlay(data);
		con=new StageConnector.Local();
		con.setContainerRect(0,0,800,600);
		con.setStageServer(server);
		add(con.getContainer());
		
		close=new BasicButton("CLOSE");
		add(close);
		close.addActionListener(this);
	}
	public void updateLayout(){
		float cw=((Container)con.getContainer()).bnd.w;
		float ch=((Container)con.getContainer()).bnd.h;
		// Centers the connector's container: in a 1000x700 panel an 800x600 container sits at
		// (100,50).
		con.getContainer().setRect((int)((bnd.w-cw)*0.5f), (int)((bnd.h-ch)*0.5f), cw, ch);
		// Placed relative to the container width, so with width 800 the button's x is 620.
		close.setRect(cw-180, 8, 140,28);
	}
	/**
	 * テストプレイにログインし、ステージを開始する。
	 */
	void start(){
		con.setLoginInfo(10);
		con.login(true);
		con.getStage().startStage();
	}
	public void updateFrame(){
		// Advances the stage before the children update for this frame.
		con.updateStage();
		super.updateFrame();
	}
	public void actionPerformed(ActionEvent e){
		Object src=e.getSource();
		if(src==close){
			disappear();
		}
	}
	/**
	 * White stroke, 8 wide, used for the frame drawn around the centered container.
	 */
	Stroke s=new Stroke(new KWTColor(255),8);
	public void paint(KWTGraphics g){
		g.setStroke(null, s);
		Rect2D r=((Container)con.getContainer()).bnd;
		g.drawRect((int)((bnd.w-r.w)*0.5f), (int)((bnd.h-r.h)*0.5f), r.w, r.h, 0);
		super.paint(g);
	}
}
