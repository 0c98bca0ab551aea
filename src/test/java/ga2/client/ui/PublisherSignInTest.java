package ga2.client.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import ga2.data.net.AmpedException;
import ga2.data.net.ChannelInfo;
import ga2.server.db.LocalMariaDB;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Korean publisher's sign-in: the channel server runs server/server_mysql.conf with the
 * publisher's user database (type 12), whose web sign-in stand-in refuses everyone. MAIN's portal
 * login (WindyAuthDialog.login, which the company logo runs for a -cookie login in the kr
 * language) is refused with error 210, which the logo's error dialog shows; the code dialog
 * (dlg/windyauth), asked for only on error 208, never opens, and the player stays logged out.
 * Skipped when no MariaDB with server/mysql's schema answers.
 */
public class PublisherSignInTest extends LoungeTestBase {
	static String oldconf = conf;

	@BeforeClass
	public static void start() throws Exception {
		LocalMariaDB.connect().close();
		String s = new String(Files.readAllBytes(new File("server/server_mysql.conf").toPath()), "UTF-8");
		File f = tmp.newFile("server_windy.conf");
		FileOutputStream out = new FileOutputStream(f);
		out.write(s.replaceFirst("userdb\\[0\\] = #DatabaseSetting\\(\\)\\{\n\ttype = 1;", "userdb[0] = #DatabaseSetting(){\n\ttype = 12;").getBytes("UTF-8"));
		out.close();
		conf = f.getPath();
		LoungeTestBase.start();
	}

	@AfterClass
	public static void restore() {
		// the copy goes with the class's temp folder
		conf = oldconf;
	}

	@Test
	public void thePortalSignInIsRefusedBeforeItsCodeDialog() throws Exception {
		// as -cookie sets them
		client.preset_uid = "cookie";
		client.preset_passwd = "cookie";
		final ChannelInfo entrance = new ChannelInfo();
		entrance.chid = -1;
		entrance.addr = new InetSocketAddress("127.0.0.1", port);
		final LoginProgressDialog progress = new LoginProgressDialog();
		final AmpedException[] refused = new AmpedException[1];
		run(new Runnable(){ public void run(){
			try {
				WindyAuthDialog.login(entrance, progress);
			} catch(AmpedException e) {
				refused[0] = e;
			}
		} });
		assertNotNull(refused[0]);
		assertEquals(AmpedException.ERR_WAG_OTHER, refused[0].getErrorID());
		assertNull(find(WindyAuthDialog.class));
		assertEquals(0, client.getConnectionState());
	}
}
