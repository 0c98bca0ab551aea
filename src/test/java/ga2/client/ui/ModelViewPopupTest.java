package ga2.client.ui;

import static org.junit.Assert.assertNotNull;

import ga2.client.GetAmped2;
import ga2.client.LobbyClient;
import ga2.data.MyRoomFurniture;

import org.junit.BeforeClass;
import org.junit.Test;

import raldelin.app.Console;
import raldelin.kwt.Container;
import raldelin.kwt.KGLCanvas;

/**
 * A furniture piece whose function is the model view (a click on it in a room) shows its model in
 * the model view popup, which a click closes.
 */
public class ModelViewPopupTest {
	static LobbyClient client;

	@BeforeClass
	public static void start() throws Exception {
		Console.getConsole();
		GetAmped2.initKWT(false, false);
		GetAmped2.initLAF();
		client = new LobbyClient();
	}

	/** runs the window loop until the thread is alive with the popup shown, or has ended */
	static void loop(final Thread t, final boolean alive) throws Exception {
		client.loop(new LobbyClient.Until(){ public boolean done(){ return t.isAlive() == alive && !(alive && view[0].getParent() == null); } });
	}

	static final ModelViewPopup[] view = new ModelViewPopup[1];

	@Test
	public void aFurnitureModelIsShownUntilAClick() throws Exception {
		MyRoomFurniture f = new MyRoomFurniture();
		f.path = "/item/weapon1.scm";
		// as StagePanel does for a furniture piece of function 101
		view[0] = ModelViewPopup.viewFurniture(f);
		assertNotNull(view[0]);
		Thread t = new Thread(){ public void run(){ view[0].show2(client.getKWTManager()); } };
		t.start();
		loop(t, true);
		assertNotNull(((KGLCanvas)Container.findNamedComponent("canvas", view[0])).getKGL());
		// a press outside the popup, once it has flown in
		client.atRest(view[0]);
		client.click(2, 2);
		loop(t, false);
	}
}
