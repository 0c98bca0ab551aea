/*
 * Lets the user choose between a quest entry and an episode entry. Hovering an entry highlights it
 * and shows its localized description through setSelect. Pressing an entry, or the cancel button,
 * disables the parent and records the choice in event, which getEvent exposes. Until one of these
 * happens, event keeps its default 0, which is QSP_NONE.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.AmpedDialog;
import ga2.setting.GameSetting;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTManager;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;

public class QuestBuySelectPanel extends Container {

	/**
	 * Result codes stored in event: QSP_CLOSE is -1, QSP_NONE 0, QSP_QUEST 1 and QSP_EPISODE 2.
	 */
	public final static int QSP_CLOSE   = -1;
	public final static int QSP_NONE    = 0;
	public final static int QSP_QUEST   = QSP_NONE+1;
	public final static int QSP_EPISODE = QSP_QUEST+1;

	KWTStruct struct;
	Container quest;
	Container episode;
	Container cancel;
	RichTextFigure desc;

	int event;

	public QuestBuySelectPanel() {

		struct = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/questbuyselect.kwt");
		setStruct(struct);
		bnd.set(struct.bnd);

		quest = (Container)findNamedComponent("quest", this);
		quest.addMouseListener(this);
		quest.setCursor(KWTManager.getLibrary().getCursor("finger"));

		episode = (Container)findNamedComponent("episode", this);
		episode.addMouseListener(this);
		episode.setCursor(KWTManager.getLibrary().getCursor("finger"));

		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);

		desc = (RichTextFigure)findNamedFigure("desc", this);

		// 0 selects the quest entry, anything else the episode entry
		setSelect(0);

	}

	void setEvent(int e) {
		event = e;
	}

	public int getEvent() {
		return event;
	}

	public void actionPerformed(ActionEvent e) {

		Object src = e.getSource();

		if (src == cancel) {
			// Disabling the parent comes before the result is recorded, so the dialog takes no
			// more input once a choice is made.
			getParent().setEnabled(false);
			playSound(1005);
			setEvent(QSP_CLOSE);
		}

	}

	public void mouseEntered(MouseEvent e) {

		Object src = e.getSource();

		if (src == quest) {
			playSound(1002);
			setSelect(0);
		}
		else if (src == episode) {
			playSound(1002);
			setSelect(1);
		}

	}

	public void mousePressed(MouseEvent e) {

		Object src = e.getSource();

		// A press only records the choice; the panel itself never calls close here.
		if (src == quest) {
			getParent().setEnabled(false);
			playSound(1029);
			setEvent(QSP_QUEST);
		}
		else if (src == episode) {
			getParent().setEnabled(false);
			playSound(1029);
			setEvent(QSP_EPISODE);
		}

	}

	void setSelect(int type) {

		// The selected entry is moved to frame 1 and the other to frame 0. Only 0 means quest, so
		// setSelect(1) gives quest frame 0, episode frame 1 and the text key
		// "$questshop.select.episode.desc".
		quest.skipFrameTo(type == 0 ? 1 : 0);
		episode.skipFrameTo(type != 0 ? 1 : 0);

		desc.setText(GameSetting.getSetting().getLocalText("$questshop.select."+(type == 0 ? "quest" : "episode")+".desc"));

	}

	/**
	 * Ends the enclosing dialog only when the parent is an AmpedDialog; otherwise it does nothing.
	 */
	void close() {

		Component p = getParent();
		if (p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}

	}

}
