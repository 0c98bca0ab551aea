/*
 * A stage HUD that shows how many UFO targets of each of four groups and how many rockets remain,
 * each as "X  n" beside a rotating model preview. `init` first counts the UFO entries in the stage
 * data and the rocket-holding models on the stage. It then hides the counters for groups with no
 * entries. `decreaseUFO` lowers a group's count when a destroyed item of that group is reported. A
 * counter at or below zero turns gray and its preview stops rolling.
 */
package ga2.client.ui;

import ga2.client.LookAndFeel;
import ga2.data.AmpedStageData;
import ga2.laf.amped2.ShopItemPreview;
import ga2.stage.AmpedModel;
import ga2.stage.ItemModel;
import ga2.stage.ItemViewModel;
import ga2.stage.PlayerModel;
import ga2.stage.Stage;
import ga2.stage.StageConnector;
import ga2.stage.VehicleContext;

import raldelin.kwt.Container;
import raldelin.kwt.KWTColor;
import raldelin.kwt.KWTStruct;
import raldelin.kwt.TextFigure;

public class UFOTargetCountPanel extends Container {
	private Container		targetCountPanel;
	private KWTStruct		targetCountStr;
	
	private TextFigure[]	ufoCount;
	private TextFigure		rocketCount;
	/**
	 * Slot k here lines up with `UFO_TYPE`, `UFO_PREVIEW_FILE`, `ufoCount` and `ufoTargetPreview`.
	 */
	private int[]			ufoTargetNum;
	private int				rocketNum;

	private ShopItemPreview[]	ufoTargetPreview;
	private ShopItemPreview		rocketPreview;

	private static final String	ROCKET_PREVIEW_FILE = "rocket/rocket.scm";

	private static final int	UFO_TARGET_NUM = 4;
	/**
	 * An empty name marks a slot with no preview model; set-up and updates skip rolling for those
	 * slots.
	 */
	private static final String[]	UFO_PREVIEW_FILE ={
		"ufo/ufo1.scm",
		"",
		"",
		""
	};
	private static final String[]	UFO_TYPE ={
		"GROUP_UFO0",
		"GROUP_UFO1",
		"GROUP_UFO2",
		"GROUP_UFO3"
	};
	
	public UFOTargetCountPanel() {
		super();
		
		this.ufoCount			= new TextFigure[UFO_TARGET_NUM];
		this.ufoTargetNum		= new int[UFO_TARGET_NUM];
		this.ufoTargetPreview	= new ShopItemPreview[UFO_TARGET_NUM];
		// These objects are replaced by the named layout parts that `initActionPanel` finds.
		this.rocketCount		= new TextFigure();
		this.rocketNum			= 0;
		this.rocketPreview		= new ShopItemPreview();
		
		initActionPanel();
	}
	
	public void init(StageConnector con) {
		countUFO(con.getStage().getStageData() );
		countRocket( con.getStage() );
		// The counting must come first, so that only groups with no stage entries are hidden.
		for(int l = 0;l < UFO_TARGET_NUM;l ++) {
			if( this.ufoTargetNum[l] == 0) {
				ufoCount[l].setVisible(false);
			}
		}
	}
	private void initActionPanel() {
		targetCountStr = LookAndFeel.getLAF().getKWTStruct("kwtdocs/ufo_target_count.kwt");
		targetCountPanel = targetCountStr.createContainer(targetCountStr.getLibrary());
		add( targetCountPanel );
		
		for(int l = 0;l < ufoCount.length;l ++) {
			ufoCount[l]= (TextFigure)findNamedFigure("ufo_count_" + l, targetCountPanel);
		}
		for(int l = 0;l < ufoTargetPreview.length;l ++) {
			ufoTargetPreview[l] = (ShopItemPreview)findNamedComponent("ufo_preview_" + l, targetCountPanel);
			if(  ufoTargetPreview[l] != null && !UFO_PREVIEW_FILE[l].equals("") ) {
				ufoTargetPreview[l].roll(true);
				ufoTargetPreview[l].setModelDataPos(0, 0, 0);
				ufoTargetPreview[l].setModelData("special", UFO_PREVIEW_FILE[l]);
				ufoTargetPreview[l].setModelDataScale( 1.45f );
				ufoTargetPreview[l].startAnimation( 0 );
			}
		}
		rocketCount = (TextFigure)findNamedFigure("rocket_count", targetCountPanel);
		
		rocketPreview = (ShopItemPreview)findNamedComponent("rocket_preview", targetCountPanel);
		if(rocketPreview != null) {
			rocketPreview.roll(true);
			rocketPreview.setModelData("item", ROCKET_PREVIEW_FILE);
			rocketPreview.setModelDataPos(0, -0.1f, 0);
			rocketPreview.setModelDataScale( 2.55f );
			rocketPreview.startAnimation( 0 );
		}
	}
	
	public void countRocket(Stage stage) {
		if(stage == null) return;
		// The count is rebuilt from zero, so calling this again gives a fresh count rather than
		// adding to the old one.
		this.rocketNum = 0;
		for( int l = 0;l < stage.getModelNum();l ++ ) {
			AmpedModel	m = stage.modelAt(l);
			if( m instanceof ItemViewModel ) {
				ItemViewModel		im = (ItemViewModel) m;
				VehicleContext		vc = im.getVehicleContext();
				if( vc != null ) {
					// An item model counts only when `lastowner` is 0 and its group is
					// GROUP_ROCKET.
					if( vc.lastowner == 0 ) {
						if( m.stageEntry.group.equals("GROUP_ROCKET") ) this.rocketNum++;
					}
				}
			}
			
			if( m instanceof PlayerModel ) {
				PlayerModel		pm = (PlayerModel) m;
				VehicleContext	vc = pm.getVehicleContext();
				if( vc != null ) {
					// A player counts when its vehicle context has `vehicleid` 5.
					int				id = 5;

					if( id == vc.vehicleid ) this.rocketNum++;
				}
			}
		}
		updateCountRocket();
	}
	
	private void countUFO(AmpedStageData data) {
		for(int l = 0;l < data.objs.size();l ++) {
			AmpedStageData.Entry	entry = (AmpedStageData.Entry) data.objs.get( l );
			for( int k = 0;k < UFO_TYPE.length;k ++ ) {
				if( entry.group.equals( UFO_TYPE[ k ] ) ) this.ufoTargetNum[ k ] ++;
			}
		}
		updateCountUFO();
	}
	
	/**
	 * Only an `ItemModel` whose HP is at or below zero counts, and only the first matching group
	 * is lowered, by one for each call.
	 */
	public void decreaseUFO(AmpedStageData data, AmpedModel m) {
		if(!(m instanceof ItemModel))return;
		if(((ItemModel) m).HP > 0) return;
		for(int k = 0;k < UFO_TYPE.length;k ++) {
			if( m.stageEntry.group.equals( UFO_TYPE[k] ) ) {
				this.ufoTargetNum[k] --;
				updateCountUFO();
				return;
			}
		}
	}
	
	private void updateCountUFO() {
		for(int l = 0;l < this.ufoCount.length;l ++) {
			// For example, a count of 3 shows as "X  3".
			this.ufoCount[l].setText( "X  "+this.ufoTargetNum[l] );
			
			if(this.ufoTargetNum[l] <= 0 ) {
				this.ufoCount[l].setColor( KWTColor.bgray2 );
				// Slots with no preview file are skipped, because those have no configured
				// preview.
				if(!UFO_PREVIEW_FILE[l].equals("")) this.ufoTargetPreview[l].roll( false );
			}
		}
	}

	private void updateCountRocket() {
		this.rocketCount.setText( "X  "+this.rocketNum );
		
		if(this.rocketNum <= 0) {
			this.rocketCount.setColor( KWTColor.bgray2 );
			this.rocketPreview.roll( false );
		}
	}
	
	public static boolean existTarget(StageConnector con) {
		for(int l = 0;l < con.getStage().getStageData().objs.size();l ++) {
			AmpedStageData.Entry	entry = (AmpedStageData.Entry) con.getStage().getStageData().objs.get( l );
			// The method returns true at the first entry whose weak-point attack, decoded from
			// `option`, is 11; otherwise, including with no entries, it returns false.
			switch(ItemModel.getWeakpointAttack( entry.option )) {
			case 11:
				return true;
			}
		}
		return false;
	}
}
