/*
 * Shows a tutorial help popup that pairs a rotating model of a target ball with localized help
 * text for one target kind. `setTargetHelp` maps the ids 1, 2, 3, 4, 6 and 9 to slots 0 to 5 of
 * the two tables. For any other id it leaves the previous model and text in place but still shows
 * the popup. The inner `HelpPanel` owns the layout and skips a step when its named help text or
 * preview was not found.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.GameSetting;

import raldelin.kwt.Container;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.RichTextFigure;

public class TutorialTargetHelpPanel extends Container {
	private HelpPanel		helpPanel;
	/**
	 * Slot order matches `TARGET_HELP`, since both tables are read with the same index.
	 */
	public static final String[] TARGET_PREVIEW_FILE = {
		"stageitem/trap/target_ball/target_ball_n.scm",
		 "stageitem/trap/target_ball/target_ball_b.scm",
		 "stageitem/trap/target_ball/target_ball_y.scm",
		 "stageitem/trap/target_ball/target_ball_p.scm",
		 "stageitem/trap/target_ball/target_ball_g.scm",
		 "stageitem/trap/target_ball/target_ball_o.scm"
	};
	private static final String[] TARGET_HELP = {
		"$tutorial.target.all",
		"$tutorial.target.weak",
		"$tutorial.target.strong",
		"$tutorial.target.jump",
		"$tutorial.target.finish",
		"$tutorial.target.finish3"
	};
	
	public TutorialTargetHelpPanel() {
		helpPanel = new HelpPanel();
		add( helpPanel );
	}
	
	public void setTargetHelp(int argi) {
		GameSetting	set = GameSetting.getSetting();
		switch(argi) {
		case 1:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[0]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[0]));
			break;
		case 2:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[1]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[1]));
			break;
		case 3:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[2]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[2]));
			break;
		case 4:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[3]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[3]));
			break;
		case 6:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[4]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[4]));
			break;
		case 9:
			helpPanel.setModelData(TARGET_PREVIEW_FILE[5]);
			helpPanel.setText(set.getLocalText(TARGET_HELP[5]));
			break;
		}
		// This runs after the switch for every id, including ids with no case.
		helpPanel.show();
	}
	
	private class HelpPanel extends Container {
		private KWTStruct		targetHelpStr;
		private Container 		targetHelpPanel;
		private RichTextFigure	targetHelp;
		private ShopItemPreview	targetPreview;
		
		public HelpPanel() {
			initActionPanel();
		}
		
		private void initActionPanel() {
			targetHelpStr = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial_target_help.kwt");
			// The container is built hidden and added under `HelpPanel`; only the layout's "show"
			// method in `show()` makes it appear.
			targetHelpPanel = targetHelpStr.createContainer(targetHelpStr.getLibrary());
			targetHelpPanel.setVisible( false );
			add( targetHelpPanel );
		
			targetHelp = (RichTextFigure)findNamedFigure("help", targetHelpPanel);
			// The search starts at `HelpPanel`, which already holds the built container; if the
			// preview is not found it stays null and `setModelData` does nothing.
			targetPreview = (ShopItemPreview)findNamedComponent("preview", this);
			if(targetPreview != null) {
				targetPreview.roll(true);
			}
		}
		
		public void setText(String text) {
			if(targetHelp == null) return;

			targetHelp.setText(text);
		}
		
		public void setModelData(String scmFile) {
			if(targetPreview == null) return;

			// The position is set before the model is loaded and the scale after it; then the
			// animation starts at 20.
			targetPreview.setModelDataPos(0, -0.7f, 0);
			targetPreview.setModelData("efx", scmFile);
			targetPreview.setModelDataScale( 2.0f );
			targetPreview.startAnimation( 20 );
		}
		
		public void show() {
			targetHelpPanel.performMethod("show");
		}
	}
}
