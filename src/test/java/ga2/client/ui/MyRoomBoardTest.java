package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ga2.laf.amped2.ShutterManager;
import ga2.stage.ui.LoungeStagePanel;
import ga2.stage.ui.MyRoomStagePanel;

import java.lang.reflect.Field;
import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import raldelin.kwt.Container;
import raldelin.util.ServerTime;

/**
 * In the player's room 0 (the world map's my room link) the calendar button opens the calendar
 * board with this month's days and the calendar points the channel server counts, and the
 * destination button the board of the world map's places, whose lounge takes the player to lounge
 * 0. The channel server is started from server/server.conf on free ports with file databases in a
 * temp folder.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyRoomBoardTest extends LoungeTestBase {
	static MyRoomStagePanel room;

	@BeforeClass
	public static void enter() throws Exception {
		final WorldMapScene map = worldMap("boardtester");
		assertSame(map.myroom.cnt, client.click(map.myroom.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null && client.getStageConnector().getPlayer() != null
				&& client.getStageConnector().getStagePanel() instanceof MyRoomStagePanel
				&& !ShutterManager.getManager().isClosed() && !ShutterManager.getManager().isClosing();
		} });
		room = (MyRoomStagePanel)client.getStageConnector().getStagePanel();
	}

	/** a field of the room screen's package */
	static Object get(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void aCalendarButtonOpensTheCalendarBoard() throws Exception {
		final Container calendar = (Container)get(room, "calendar");
		assertSame(calendar, client.click(calendar));
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, CalendarBoard.class) != null; } });
		final CalendarBoard board = (CalendarBoard)find(root, CalendarBoard.class);
		// this month is shown with today marked; the points are the server's count, none yet
		Calendar first = ServerTime.getCalendarInstance();
		first.set(Calendar.DATE, 1);
		int today = first.get(Calendar.DAY_OF_WEEK)-1+ServerTime.getDate()-1;
		assertTrue(board.c_calendar.today[today].isVisible());
		assertEquals(String.valueOf(ServerTime.getDate()), board.c_calendar.date[today].getText());
		assertEquals(0, board.calendarpoint);
		assertSame(board.close, client.click(board.close));
		loop(new Until(){ public boolean done(){ return find(root, CalendarBoard.class) == null; } });
	}

	@Test
	public void bDestinationBoardsLoungeLeadsToLoungeZero() throws Exception {
		final Container destboard = (Container)get(room, "destboard");
		assertSame(destboard, client.click(destboard));
		final Container root = client.getKWTManager().getRootContainer();
		loop(new Until(){ public boolean done(){ return find(root, DestinationBoard.class) != null; } });
		DestinationBoard board = (DestinationBoard)find(root, DestinationBoard.class);

		// the lounge's place (the world map's link 0) connects to lounge 0; it is clicked once the
		// board that flies in stands still
		final DestinationBoard.PlaceListItem lounge = board.placeList[0];
		assertEquals("lounge0", lounge.wl.linkname);
		client.atRest(lounge.cnt);
		assertSame(lounge.cnt, client.click(lounge.cnt));
		loop(new Until(){ public boolean done(){
			return client.getStageConnector() != null
				&& client.getStageConnector().getStagePanel() instanceof LoungeStagePanel
				&& client.getStageConnector().getPlayer() != null;
		} });
	}
}
