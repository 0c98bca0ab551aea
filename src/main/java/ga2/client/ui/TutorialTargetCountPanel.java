/*
 * Tracks how many breakable tutorial targets of six kinds remain, showing a count and a rolling
 * preview for each. init counts the targets on the stage, then countTarget is called for each
 * destroyed model. existTarget is a static check of whether a stage has anything to clear.
 * Weakpoint attack types 1, 2, 3, 4, 6 and 9 map in that order to slots 0 to 5, and other types
 * are ignored.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AmpedStageData;
import ga2.laf.amped2.ShopItemPreview;
import ga2.setting.GameSetting;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.StageConnector;

import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;

/**
 * 残りのtarget数を表示する
 */
public class TutorialTargetCountPanel extends Container {
	private static final int TARGET_NUM = 6;

	/** 残り数表示パネル */
	private Container targetCountPanel;
	private KWTStruct targetCountStr;

	/** ターゲットの残り数 */
	private TextFigure[] count = new TextFigure[TARGET_NUM];
	/** ターゲットの総数 */
	private int[] targetNum = new int[TARGET_NUM];
	
	/** ターゲットのプレビュー */
	private ShopItemPreview[] targetPreview = new ShopItemPreview[TARGET_NUM];;

	public TutorialTargetCountPanel() {
		initActionPanel();
	}

	/** 残り数表示パネルの初期化 */
	public void initActionPanel() {
		targetCountStr = LookAndFeel.getLAF().getKWTStruct("kwtdocs/tutorial_target_count.kwt");
		targetCountPanel = (Container) targetCountStr.createContainer(targetCountStr.getLibrary());
		add(targetCountPanel);
		
		for (int i=0; i<TARGET_NUM; i++) {
			count[i] = (TextFigure) findNamedFigure("count_"+i, targetCountPanel);
		}
		
		for(int i=0;i<TARGET_NUM;i++){
			targetPreview[i]	= (ShopItemPreview) findNamedComponent( "preview_"+i, targetCountPanel );	
			// Previews are optional per slot, and each step that uses them skips a null entry.
			if( targetPreview[i] != null ) {
				targetPreview[i].roll( true );
			}
		}
			
		
		for(int i=0;i<TARGET_NUM;i++){
			if( targetPreview[i] != null ) {
				targetPreview[i].setModelDataPos( 0, -0.7f, 0 );
				// The preview model for each slot is taken by the same index from
				// TutorialTargetHelpPanel's file list, so both lists must keep the same order.
				targetPreview[i].setModelData( "efx", TutorialTargetHelpPanel.TARGET_PREVIEW_FILE[i] );
				targetPreview[i].setModelDataScale( 2f );
				targetPreview[i].startAnimation( 20 );
			}
		}
	}
	
	/** ステージ上のターゲット数を数える */
	public void init(StageConnector con) {
		// Counts are added to targetNum without resetting it, so calling init twice doubles the
		// totals.
		for ( int i = 0; i < con.getStage().getStageData().objs.size(); i++ ) {
			AmpedStageData.Entry entry = (AmpedStageData.Entry) con.getStage().getStageData().objs.get(i);

			switch( ItemModel.getWeakpointAttack( entry.option ) ) {
			case 1: targetNum[0]++; break;
			case 2: targetNum[1]++; break;
			case 3: targetNum[2]++; break;
			case 4: targetNum[3]++; break;
			case 6: targetNum[4]++; break;
			case 9: targetNum[5]++; break;
			}
		}

		// Targetの数を表示する
		for (int i = 0; i < count.length; i++) {
			count[i].setText("X  " + targetNum[i]);
		}
	}
	
	public void countTarget( AmpedModel m ) {
		// Only an ItemModel whose HP has dropped to 0 or below is counted.
		if ( !(m instanceof ItemModel) ) {
			return;
		}
		if ( ((ItemModel)m).HP > 0 ) {
			return;
		}
	
		switch ( ((ItemModel)m).getWeakpointAttack( ) ) {
		case 1: count(0);break;
		case 2: count(1);break;
		case 3: count(2);break;
		case 4: count(3); break;
		case 6: count(4); break;
		case 9: count(5); break;
		}
	}

	/**
	 * Once the count reaches zero or below, the text turns gray and the preview stops rolling.
	 */
	private void count(int i) {
		targetNum[i]--;
		count[i].setText("X  " + targetNum[i]);
		if( targetNum[i] <= 0 ){
			count[i].setColor( KWTColor.gray5 );
			if( targetPreview[i] != null ) {
				targetPreview[i].roll( false );
			}
		}
	}
	
	/** 撃破するべきTarget(破壊対象)が存在するか否か */
	public static boolean existTarget( StageConnector con ) {
		// Returns true at the first stage object that is a weakpoint target or, with navigation
		// on, whose option names one of the listed actions. A stage with no objects gives false.
		for ( int i = 0; i < con.getStage().getStageData().objs.size(); i++ ) {
			AmpedStageData.Entry entry = (AmpedStageData.Entry) con.getStage().getStageData().objs.get(i);
			switch( ItemModel.getWeakpointAttack( entry.option ) ) {
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 9:
				return true;
			}
			if ( GameSetting.getSetting().navigation &&
					(  entry.option.equals("walk")
						|| entry.option.equals("jump")
						|| entry.option.equals("weak")
						|| entry.option.equals("wjump")
						|| entry.option.equals("dash")
						|| entry.option.equals("strong")
						|| entry.option.equals("strongfs")
						|| entry.option.equals("wdash")
						|| entry.option.equals("sdash")
						|| entry.option.equals("jweak")
						|| entry.option.equals("jstrong")
						|| entry.option.equals("weapon")
						|| entry.option.equals("special")
						|| entry.option.equals("sspecial")
						|| entry.option.equals("guard")
						|| entry.option.equals("pguard")
						|| entry.option.equals("counter")
					) ) {
				return true;
			}
		}
		return false;
	}
}
