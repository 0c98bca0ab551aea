/*
 * Test viewer that runs a stage on a local stage server and shows it under a toolbar with a
 * resource field and a keyframe bar. init builds the toolbar and one shared server runner, then
 * calls setStage. Each pick in the resource field calls setStage again, which swaps in a fresh
 * server and connector. Every frame advances the stage before the base frame update, and moving
 * the keyframe bar holds all stage parts on one frame.
 */
package tool;

import ga2.data.AmpedStageData;
import ga2.stage.StageClient;
import ga2.stage.StageConnector;
import ga2.stage.StageServer;
import ga2.stage.StageServerRunner;

import java.util.Random;

import raldelin.kwt.Container;
import raldelin.kwt.KWTGraphics;
import raldelin.kwt.KWTManager;
import raldelin.kwt.event.ActionEvent;
import raldelin.net.ConnectionEngine;
import raldelin.util.ResourceManager;

import tool.motion.KeyFrameBar;

public class StageViewer extends KWTApp
{
	StageConnector con;
	StageServerRunner ssr;
	ResourceField res;
	KeyFrameBar keyframe;

	public void init()
	{
		super.init();

		try
		{
			ResourceManager.addPath("resource");

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		res = new ResourceField(ResourceManager.getResource("teststage"), 1);

		res.setRect(16, 2, 240, 20);
		add(res);
		res.addActionListener(this);

		keyframe = new KeyFrameBar();
		keyframe.setRect(280, 2, 400, 20);
		add(keyframe);
		keyframe.addActionListener(this);

		// Made once and bound to every server that setStage creates.
		ssr = new StageServerRunner.Basic(new ConnectionEngine(""));

		setStage("/teststage/train/train.mot");
	}

	protected Container createRoot()
	{
		return this;
	}

	protected int getWidth()
	{
		return 800;
	}

	protected int getHeight()
	{
		return 624;
	}

	public void paint(KWTGraphics g)
	{
		g.setFill(0x666666FF);
		// Dark strip behind the 24-pixel toolbar; the stage container is placed from y 24 down.
		g.fillRect(0, 0, 800, 24, 0);
		super.paint(g);
	}

	public void updateFrame()
	{
		try
		{
			// Any failure while advancing the stage ends the whole process.
			con.updateStage();
		} catch (Exception e)
		{
			System.err.println("ER R");
			e.printStackTrace();
			System.exit(0);
		}
		super.updateFrame();
	}

	void setStage(String stagepath)
	{
		if (con != null)
		{
			// Takes out the previous stage view so only one container is shown.
			remove(con.getContainer());
		}
		StageServer ss = new StageServer(new StageClient());
		ss.bindServer(ssr);

		ss.setupTestPlay(stagepath);

		// キャラ
		int npcid = (int) (Math.random() * 22);
		// The low 15 bits carry npcid (0 to 21), random bits fill the bits above, and the top 8
		// bits are always set.
		int eid = (new Random().nextInt() << 15) | (npcid & 0x7FFF) | 0xFF000000;
		StageConnector.Local lcon = new StageConnector.Local();
		lcon.updateUserData(ss.getUserData(eid));
		lcon.setContainerRect(0, 0, 800, 600);
		lcon.setStageServer(ss);
		lcon.setLoginInfo(eid);
		lcon.login(true);

		con = lcon;

		Container c = con.getContainer();

		c.setRect(0, 24, 800, 600);
		add(c);
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == res)
		{
			synchronized (KWTManager.PAINT_LOCK)
			{
				setStage(res.getText());
			}
		} else if (src == keyframe)
		{
			int frame = keyframe.getFrame();
			AmpedStageData data = con.getStage().getStageData();
			synchronized (KWTManager.PAINT_LOCK)
			{
				int time = 0;
				for (int j = 0; j < data.partsnum; j++)
				{
					AmpedStageData.StageParts p = data.parts[j];
					// Start and end are both the chosen frame at time 0, so each part is held on
					// that one frame; the lock keeps painting from seeing parts that are only
					// partly updated.
					p.startAnimation(frame, frame, 0, false, time);
					p.updateMotion(time);
				}

				repaint();
				con.getStage().scene.getStage().update(con.getStage().scene);
			}
		}
	}
}
