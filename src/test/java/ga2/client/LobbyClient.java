package ga2.client;

import java.lang.reflect.Method;

import ga2.setting.GameSetting;

import raldelin.net.ConnectionEngine;

/**
 * A logged-out client whose window loop a test runs one pass at a time, so stage connections,
 * layout methods and the KWT frame updates go on as in appmain. The channel entry needs the
 * (disabled) anti-cheat guard appmain installs, the stage connection its UDP engine, the lobby the entrance.
 */
public class LobbyClient extends LoggedOutClient {
	public LobbyClient() throws Exception {
		Method m = GetAmped2.class.getDeclaredMethod("initGameGuard");
		m.setAccessible(true);
		m.invoke(this);
		conengine = new ConnectionEngine("test");
		entrance = GameSetting.getSetting().entrance[0];
	}

	public void step() {
		process();
	}
}
