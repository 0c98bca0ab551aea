package ga2.client;

import ga2.client.ui.TitleScene;

/**
 * Entry scene of the -demo start: the title screen without the company logo and its package
 * check. The demo flag itself unlocks what the demo shows.
 */
public class DemoTitle
{
	public DemoTitle()
	{
	}

	public void start()
	{
		GetAmped2 amped = GetAmped2.getAmped2();
		BGMManager.playBGM("title", false);
		TitleScene ts = new TitleScene();
		ts.start(amped, false);
	}
}
