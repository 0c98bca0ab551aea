/*
 * Steps every registered driver once per elapsed CLOCKTIME milliseconds, then drains each mixer
 * until it has nothing more to render.
 */
package raldelin.ksg;

import java.util.ArrayList;

/**
KSG Composition Playerです。シングルトンです。
一定間隔で登録されたドライバを進め、各ミキサの処理を行います。
*/
public class KSGPlayer
{
	static final KSGPlayer player = new KSGPlayer();

	public static final int MIXER_BGM1 = 0, MIXER_BGM2 = 1, MIXER_SOUND1 = 2, MIXER_SOUND2 = 3, MIXER_NUM = 4;

	/** 登録されているドライバです。 */
	ArrayList drvs;
	KSGMixer[] mixer = new KSGMixer[MIXER_NUM];

	public void run()
	{
		long t = System.currentTimeMillis();
		try {
			while (true) {
				long _t = System.currentTimeMillis();
				// For example, 20 ms elapsed gives 2 steps; t advances by 16, carrying 4 ms to the
				// next pass.
				int num = (int)(_t - t) / KSGDriver.CLOCKTIME;
				if (num > 0) {
					processDrivers(num);
					t += KSGDriver.CLOCKTIME * num;
				}
				Thread.sleep(4);
			}
		} catch (Exception ex) { ex.printStackTrace(); }
	}
	void processDrivers(int num)
	{
		for (int n = 0;n < num;n++)
			for (int l = 0;l < drvs.size();l++)
				if (!((KSGDriver)drvs.get(l)).play()) drvs.remove(l--);
		for (int l = 0;l < MIXER_NUM;l++)
			while (mixer[l].play());
	}
}
