/*
 * Voice player that lists every non-null voice set from the game setting. Selecting a set fills
 * the second list with its voices and clears the previous set's cache. Activating a voice plays it
 * once, and each battle button plays a voice from the matching battle category of the current set.
 */
package tool;

import ga2.data.VoiceSet;
import ga2.gfx.AmpedScene;
import ga2.setting.GameSetting;

import raldelin.app.Sound;
import raldelin.app.SoundSource;
import raldelin.gfx.GLConstants;
import raldelin.gfx.StaticModel;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.basic.BasicButton;
import raldelin.kwt.basic.BasicListPanel;
import raldelin.kwt.basic.BasicScrollPane;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.ItemEvent;
import raldelin.scp.RaldelinScript;
import raldelin.util.SoundManager;

public class VoiceTest extends KWTApp implements GLConstants
{
	/**
	 * The button index goes straight to playBattleVoice, so this order must match the battlevoice
	 * categories.
	 */
	static String[] btnname = { "ATTACK", "FINISHATTACK", "MOVEATTACK", "CHARGEATTACK", "SPECIALATTACK",
			"DAMAGE", "BIGDAMAGE", "HUGEDAMAGE", "SPECIALDAMAGE",
			"DOWN", "DOWNRECOVER", "VOLTAGEON", "DIE" };
	BasicListPanel voicesetlist;
	BasicListPanel voicelist;

	BasicButton[] battlebtn;

	VoiceSet vset;

	public void init()
	{
		StaticModel.setDefaultModelRendererFactory(new AmpedScene.AmpedRendererFactory());
		// \u30b5\u30a6\u30f3\u30c9
		SoundManager.init();

		ScrollPane sc = new BasicScrollPane(true, false);
		sc.setRect(16, 40, 200, 320);
		add(sc);

		voicesetlist = new BasicListPanel();
		VoiceSet[] vsa = GameSetting.getSetting().voiceset;
		for (int i = 0; i < vsa.length; i++)
		{
			// Null slots are skipped, but each item keeps its array index as its id.
			if (vsa[i] != null)
				voicesetlist.addItem(new IDObject(i, vsa[i]));
		}
		sc.setContent(voicesetlist);
		voicesetlist.addItemListener(this);

		sc = new BasicScrollPane(true, false);
		sc.setRect(320, 40, 200, 320);
		add(sc);

		voicelist = new BasicListPanel();
		sc.setContent(voicelist);
		voicelist.addActionListener(this);

		battlebtn = new BasicButton[btnname.length];
		for (int i = 0; i < btnname.length; i++)
		{
			battlebtn[i] = new BasicButton(btnname[i]);
			// Buttons are stacked every 36 pixels; the thirteenth ends at y 482, inside the
			// 520-pixel window.
			battlebtn[i].setRect(540, 16 + (36 * i), 140, 34);
			add(battlebtn[i]);
			battlebtn[i].addActionListener(this);
		}
	}

	protected int getWidth()
	{
		return 740;
	}

	protected int getHeight()
	{
		return 520;
	}

	protected Container createRoot()
	{
		return this;
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == voicelist)
		{
			// Only setVoiceSet fills voicelist, so vset is always set when an item here is picked.
			int vid = ((IDObject) voicelist.getSelectedItem()).id;
			playVoice(vid);
		} else
		{
			for (int i = 0; i < battlebtn.length; i++)
			{
				if (src == battlebtn[i])
					playBattleVoice(i);
			}

		}
	}

	public void playBattleVoice(int bvid)
	{
		// Buttons can be pressed before any set is chosen, so a missing set or category does
		// nothing.
		if (vset == null || vset.battlevoice == null)
			return;
		if (bvid >= 0 && bvid < vset.battlevoice.length && vset.battlevoice[bvid] != null)
		{
			int[] voiceIds = vset.battlevoice[bvid];
			// Picks one id from the category at random.
			playVoice(voiceIds[RaldelinScript.rndi(voiceIds.length - 1)]);
		}
	}

	void playVoice(int vid)
	{
		SoundSource ss = vset.getVoiceSound(vid);
		// Voices that have no sound are ignored.
		if (ss == null)
			return;
		Sound s = ss.createSound();
		s.play(false);
	}

	public void itemStateChanged(ItemEvent e)
	{
		Object src = e.getSource();
		if (src == voicesetlist)
		{
			VoiceSet vs = (VoiceSet) ((IDObject) voicesetlist.getSelectedItem()).value;
			// Reselecting the current set does nothing, so its voice list and cache are kept.
			if (vset != vs)
			{
				synchronized (KWTManager.PAINT_LOCK)
				{
					setVoiceSet(vs);
				}
			}
		}
	}

	void setVoiceSet(VoiceSet vs)
	{
		if (vset != null)
		{
			// Clears the old set's cached data before the switch.
			vset.clearCache();
		}
		vset = vs;
		voicelist.removeAllItems();
		for (int i = 0; i < vs.voice.length; i++)
		{
			if (vs.voice[i] != null)
				voicelist.addItem(new IDObject(i, vs.voice[i]));
		}
		voicelist.revalidate();
	}

	class IDObject
	{
		int id;
		Object value;

		IDObject(int id, Object value)
		{
			this.id = id;
			this.value = value;
		}

		public String toString()
		{
			return id + " : " + value;
		}
	}
}
