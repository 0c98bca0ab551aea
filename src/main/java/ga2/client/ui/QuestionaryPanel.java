/*
 * Runs an item vote: the user moves items from a searchable, style-filtered candidate board into a
 * selection board and then submits them. Clicking a candidate offers a preview and, while fewer
 * than data.selectnum[1] items are chosen, adds it to selectitem. Clicking a chosen icon removes
 * it again. After each change both boards are rebuilt and ok is enabled once the count reaches
 * data.selectnum[0]. Pressing ok opens ConfirmationQuestionaryPanel, which sends the vote and sets
 * isvote; the outer panel reads isvote after that dialog returns.
 */
package ga2.client.ui;

import ga2.client.GetAmped2;
import ga2.client.LookAndFeel;
import ga2.data.QuestionaryData;
import ga2.data.UserItems;
import ga2.laf.amped2.AmpedDialog;
import ga2.laf.amped2.AmpedPopupWindow;
import ga2.laf.amped2.EquipButton;
import ga2.laf.amped2.ItemIconBoard2;
import ga2.setting.GameSetting;

import java.util.ArrayList;

import raldelin.kwt.Component;
import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.ScrollPane;
import raldelin.kwt.TextInput;
import raldelin.kwt.event.ActionEvent;
import raldelin.kwt.event.MouseEvent;
import raldelin.kwt.event.TextEvent;

public class QuestionaryPanel extends Container {

	KWTStruct srt;


	ItemIconBoard2 selecticon;
	ItemIconBoard2 choiceicon;
	ScrollPane scroll;
	Container ok;
	Container cancel;
	TextInput search;
	EquipButton style;

	/**
	 * Chosen UserItems.Item objects in the order they were picked. The inner confirmation panel
	 * reads this list too, and it is passed to data when the candidate list is rebuilt.
	 */
	ArrayList selectitem;
	/**
	 * A null value means no style filter; buildChoiceItemList then passes -1 as the style id.
	 */
	UserItems.Item selectstyle;

	QuestionaryData data;

	/**
	 * Written only by ConfirmationQuestionaryPanel after the vote command and talkflags update
	 * succeed.
	 */
	public boolean isvote = false;

	public QuestionaryPanel() {

		srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/questionary.kwt");
		setStruct(srt);
		bnd.set(srt.bnd);

		data = GameSetting.getSetting().getQuestionaryData();

		selecticon = (ItemIconBoard2)findNamedComponent("selecticon", this);
		// selectnum[1] is the most items that can be chosen, and selectnum[0] is the fewest needed
		// before ok is enabled.
		selecticon.setCapacity(data.selectnum[1], 1);
		selecticon.addMouseListener(this);
		selecticon.setBalloonHelp(true);
		selecticon.showClock(false);


		choiceicon = new ItemIconBoard2();
		choiceicon.setCapacity(10, 1);
		choiceicon.setBalloonHelp(true);
		choiceicon.addMouseListener(this);
		choiceicon.showClock(false);

		scroll = (ScrollPane)findNamedComponent("scroll", this);
		scroll.setContent(choiceicon);

		// The board starts with the unfiltered list; later rebuilds apply the search text, the
		// selection and the style.
		choiceicon.setItems(data.getItemList());

		ok = (Container)findNamedComponent("ok", this);
		ok.addActionListener(this);

		cancel = (Container)findNamedComponent("cancel", this);
		cancel.addActionListener(this);

		// Stays disabled until updateButton sees at least selectnum[0] chosen items.
		ok.setEnabled(false);

		style = (EquipButton)findNamedComponent("style", this);
		selectstyle = null;
		style.setItems(selectstyle, data.getStyle(), null);
		style.addActionListener(this);

		search = (TextInput)findNamedComponent("search", this);
		search.addActionListener(this);
		search.addTextListener(this);
		search.setMaxLen(30);

		selectitem = new ArrayList();

	}

	public void close() {

		Component p = getParent();
		if (p instanceof AmpedDialog) {
			((AmpedDialog)p).end();
		}

	}

	public void actionPerformed(ActionEvent e) {

		Object src = e.getSource();
		String cmd = e.getActionCommand();

		if (src == ok) {

			GetAmped2 amped = GetAmped2.getAmped2();
			if (amped == null) {
				AmpedPopupWindow.smallInfoPopup("$questionary.info.error.vote", ok, 0);
				return;
			}

			playSound(1005);

			ok.performMethod("blink");
			// Any answer other than "yes" returns with the panel still enabled.
			String res = AmpedPopupWindow.smallConfiemPopup("$questionary.confirm.vote", ok, 1);
			if (! "yes".equals(res)) {
				return;
			}

			// The parent is disabled while the confirmation dialog runs. It is enabled again only
			// if that dialog returned without setting isvote.
			getParent().setEnabled(false);

			// Here the index list is only checked for null. The confirmation panel computes it
			// again when it sends the vote.
			ArrayList list = data.getIndexList(selectitem);
			if (list != null) {
				try {
					ConfirmationQuestionaryPanel confirmation = new ConfirmationQuestionaryPanel();
					AmpedDialog.showAmpedDialog(confirmation, 0.0F, 0.0F, getKWTManager());
					// isvote is read as soon as showAmpedDialog returns. If the vote failed inside
					// the confirmation panel, isvote is still false, so this path is taken as
					// well.
					if (!isvote) {
						// cancel
						getParent().setEnabled(true);
						return;
					}
				}
				catch (Exception ex) {
					ex.printStackTrace();
					close();
				}
			}
			else {
				AmpedPopupWindow.smallInfoPopup("$questionary.info.error.vote", ok, 0);
			}
			close();

		} else if (src == cancel) {

			String res = AmpedPopupWindow.smallConfiemPopup("$questionary.confirm.break", cancel, 1);
			if (! "yes".equals(res)) {
				return;
			}

			getParent().setEnabled(false);
			playSound(1005);
			close();

		} else if (src == style) {
			if ("select".equals(cmd)) {
				UserItems.Item item = (UserItems.Item)e.getArgument();
				// The style button reports id -1 to clear the filter.
				selectstyle = (item.id == -1) ? null : item;
				style.setItems(selectstyle, data.getStyle(), null);
				buildChoiceItemList();
			}
		}

	}

	public void textValueChanged(TextEvent e) {
		Object src = e.getSource();
		if (src == search) {
			// Text events with any other ID leave the candidate list as it is.
			if (e.getID() == 532736) {
				buildChoiceItemList();
			}
		}

	}

	public void mousePressed(MouseEvent e) {
		Object src = e.getSource();
		if (src == choiceicon) {
			int s = choiceicon.getSelectedIndex();
			if (s >= 0) {
				UserItems.Item item = choiceicon.getSelectedItem();
				// The preview prompt does not depend on the selection: answering no still leads on
				// to the select prompt.
				String res = AmpedPopupWindow.smallConfiemPopup("$questionary.confirm.preview", scroll, 2);
				if ("yes".equals(res)) {
					ShopItemPopup.previewItem(item, getKWTManager());
				}
				// At the maximum only the preview is offered. For example, with selectnum {3, 5}
				// and five items chosen, the select prompt never appears.
				if (selectitem.size() < data.selectnum[1]) {

					res = AmpedPopupWindow.smallConfiemPopup("$questionary.confirm.select", scroll, 2);
					if (! "yes".equals(res)) {
						return;
					}
					selectitem.add(item);

					buildChoiceItemList();
					buildSelectItemList();
					// With selectnum[0] = 3, the third addition enables ok, and removing any item
					// afterwards disables it again.
					updateButton(selectitem.size() >= data.selectnum[0]);
				}

			}
		}
		else if (src == selecticon) {
			int s = selecticon.getSelectedIndex();
			if (s >= 0) {

				// The board item is looked up in selectitem with equals; if it is not there,
				// nothing is removed.
				int idx = selectitem.indexOf(selecticon.getSelectedItem());
				if (idx < 0) {
					return;
				}
				String res = AmpedPopupWindow.smallConfiemPopup("$questionary.confirm.cancel", selecticon, 2);
				if (! "yes".equals(res)) {
					return;
				}
				selectitem.remove(idx);

				buildChoiceItemList();
				buildSelectItemList();
				updateButton(selectitem.size() >= data.selectnum[0]);

			}
		}


	}

	public void buildChoiceItemList() {
		choiceicon.setItems(data.getItemList(search.getText(), selectitem, selectstyle == null ? -1 : selectstyle.id));
	}

	public void buildSelectItemList() {
		selecticon.setItems(getSelectItemList());
	}

	/**
	 * Copies selectitem into a typed array in the order the items were chosen.
	 */
	public UserItems.Item[] getSelectItemList() {
		UserItems.Item[] list = new UserItems.Item[selectitem.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = (UserItems.Item)selectitem.get(i);
		}
		return list;
	}

	public void updateButton(boolean b) {
		ok.setEnabled(b);
	}

	/**
	 * Shows the chosen items and sends the vote. It reads the outer data and selectitem and sets
	 * the outer isvote.
	 */
	class ConfirmationQuestionaryPanel extends Container{

		KWTStruct srt;

		Container ok;
		Container cancel;

		ItemIconBoard2 icon;

		public ConfirmationQuestionaryPanel() {

			srt = LookAndFeel.getLAF().getKWTStruct("kwtdocs/dlg/confirmationquestionary.kwt");
			setStruct(srt);
			bnd.set(srt.bnd);

			ok = (Container)findNamedComponent("ok", this);
			ok.addActionListener(this);

			cancel = (Container)findNamedComponent("cancel", this);
			cancel.addActionListener(this);

			icon = (ItemIconBoard2)findNamedComponent("icon", this);
			icon.setCapacity(data.selectnum[1], 1);
			icon.addMouseListener(this);
			icon.setBalloonHelp(true);
			icon.showClock(false);

			// The icons are filled once, from the selection at the time the dialog is built.
			UserItems.Item[] item = new UserItems.Item[selectitem.size()];
			for (int n = 0; n < selectitem.size(); n++) {
				item[n] = (UserItems.Item)selectitem.get(n);
			}
			icon.setItems(item);

		}

		public void close() {
			Component p = getParent();
			if (p instanceof AmpedDialog) {
				((AmpedDialog)p).end();
			}
		}

		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();


			if (src== ok) {
				getParent().setEnabled(false);
				playSound(1005);
				ok.performMethod("blink");
				try {
					GetAmped2 amped = GetAmped2.getAmped2();
					// The index list is sent with "vote_questionary". The Integer result is stored
					// in talkflags slot 138 and pushed back with updateUserData.
					Integer ret = (Integer) amped.command("vote_questionary", new Object[]{data.getIndexList(selectitem)});
					amped.getUserData().talkflags.setValue(138, ret.intValue());
					amped.updateUserData(amped.getUserData().talkflags);
					isvote = true;
				}
				catch (Exception ex) {
					ex.printStackTrace();
					close();
				}
				// The dialog closes whether the vote succeeded or not; isvote is the only sign of
				// success.
				close();

			} else if (src == cancel) {
				getParent().setEnabled(false);
				playSound(1005);
				close();
			}
		}
	}

}
