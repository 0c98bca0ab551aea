/*
 * A static entry point that feeds game events to an analytics manager. startTracking builds a
 * single GAnlManager only when the game setting has an analytics section and the server setting
 * has a non-empty account, and it starts the manager's sender thread. Until then gam stays null
 * and every tracking method returns without doing anything. Each method turns a login, logout,
 * purchase, question, battle or page change into one or more hits that the manager queues. Numeric
 * totals are sent as bucket labels from gset.getSplitText, not as raw numbers.
 */
package ga2.ganl;

import ga2.data.GAnlSetting;
import ga2.data.StreetfightData;
import ga2.data.TournamentData;
import ga2.data.UnitedfightData;
import ga2.data.UserInfo;
import ga2.server.data.ServerSetting;
import ga2.setting.GameSetting;

public class GA2Tracker {
    /**
     * Custom dimension indexes: each becomes the "cd<N>" parameter and also picks which split
     * table gset uses to turn a number into a label.
     */
    public static final int CD_PURCHASE = 1;
    public static final int CD_PURCHASE_NUM = 2;
    public static final int CD_PLAYTIME = 3;
    public static final int CD_SCORE = 4;

	/**
	 * gam and gset are assigned together in startTracking, so a non-null gam means gset is usable.
	 */
	private static GAnlManager gam = null;
	private static GAnlSetting gset = null;



	private GA2Tracker(){
	}

    public static void startTracking() {
		GameSetting set  = GameSetting.getSetting();
		ServerSetting sset = ServerSetting.getSetting();
		// Tracking stays off if the analytics section is missing or the account is null or empty.
		if (set.ganlsetting == null || sset.ganlaccount == null || sset.ganlaccount.equals(""))
			return;
		gset = set.ganlsetting;
		gam = new GAnlManager(sset.ganlaccount);
		gam.startThread();
	}

    /**
     * Requires a successful startTracking, because gam is used here without a null check.
     */
    public static void endTracking() {
		gam.stopThread();
	}

    public static boolean isEnabled() {
        if ( gam != null )
			return true;
		return false;
	}

	public static void loginTracking(int uid) {
		if (gam == null)
			return;
		GAnlManager.TrackingRecord record = gam.createRecord(uid);
		record.eventTracking("System", "Login");
		// Marks this login event as the start of the user's session (sc=start).
		record.addSessionControl(true);
		gam.recordTracking(record);
	}

    public static void logoutTracking(int uid, TrackingData td) {
		if (gam == null)
			return;
		GAnlManager.TrackingRecord record = gam.createRecord(uid);
		record.eventTracking("System", "Logout");
		record.addSessionControl(false);
        // Each total is sent as the bucket label gset returns for its dimension index, not as the
        // raw count.
        record.addCustomDimension(CD_PURCHASE, gset.getSplitText(CD_PURCHASE, td.tortal_purchase));
        record.addCustomDimension(CD_PURCHASE_NUM, gset.getSplitText(CD_PURCHASE_NUM, td.purchese_num));
        record.addCustomDimension(CD_PLAYTIME, gset.getSplitText(CD_PLAYTIME, td.tortal_playtime));
        record.addCustomDimension(CD_SCORE, gset.getSplitText(CD_SCORE, td.playscore));
		gam.recordTracking(record);
	}

    public static void purchaseTracking(int uid, int rm_gain, int tortal_purchase, int purchese_num) {
		if (gam == null)
			return;
		GAnlManager.TrackingRecord record = gam.createRecord(uid);
		// rm_gain becomes the event value; a negative gain is left out because the record only
		// writes values of zero or more.
		record.eventTracking("Purchase", null, null, rm_gain);
        record.addCustomDimension(CD_PURCHASE, gset.getSplitText(CD_PURCHASE, tortal_purchase));
        record.addCustomDimension(CD_PURCHASE_NUM, gset.getSplitText(CD_PURCHASE_NUM, purchese_num));
		gam.recordTracking(record);
	}

	public static void questionTracking(int uid, String title, String answer) {
		if (gam == null)
			return;
		gam.eventTracking(uid, "Question", title, answer, 1);
	}

	public static void userInfoTracking(UserInfo ui, String category, String action) {
		if (gam == null)
			return;
		// Wraps the caller's category, so "Duel" becomes "UserInfo(Duel)"; three events with value
		// 1 are then sent, one each for accs, weapon and style.
		category = "UserInfo("+category+")";
		gam.eventTracking(ui.useridhash, category, action, "accs:"+ui.accs, 1);
		gam.eventTracking(ui.useridhash, category, action, "weapon:"+ui.weapon, 1);
		gam.eventTracking(ui.useridhash, category, action, "style:"+ui.style, 1);
	}

	public static void tournamentTracking(UserInfo ui, TournamentData tour, int stage) {
		if ( gam == null || ui == null || tour == null )
			return;
		// Combines two flags into a mode name, e.g. a team battle that is a dogfight gives
		// "TeamDogFight", otherwise "AmpedDeathMatch" and so on.
		String mode = (tour.teambattle) ? "Team" : "Amped";
		mode += tour.isDogfight() ? "DogFight" : "DeathMatch";
		userInfoTracking(ui, mode, "stage:"+stage);
	}

	public static void guardianTracking(UserInfo ui, int kind, int id) {
		if ( gam == null || ui == null )
			return;
		// Falls back to "kind:<n>" when the setting has no mission name for this kind.
		String mode = gset.getMissionName(kind);
		if ( mode == null )
			mode = "kind:"+kind;
		userInfoTracking(ui, mode, "ep:"+id);
	}

	public static void duelTracking(UserInfo ui, int res) {
		if ( gam == null || ui == null )
			return;
		// Any res other than 0, 1 or 2 is sent with the literal action "null".
		String action = "null";
		// res: 0 = lose, 1 = win, 2 = draw
		switch (res) {
		case 0:
			action = "lose";
			break;
		case 1:
			action = "win";
			break;
		case 2:
			action = "draw";
			break;
		}
		userInfoTracking(ui, "Duel", action);
	}

	public static void streetfightTracking(UserInfo ui, int sfid) {
		if ( gam == null || ui == null )
			return;
		// Lounges that are neither street fights nor united fights send nothing.
		Object lounge = GameSetting.getSetting().getLounge(sfid);
		if (lounge == null)
			return;
		if (lounge instanceof StreetfightData)
			userInfoTracking(ui, "Streetfight", "lounge:"+sfid);
		else if (lounge instanceof UnitedfightData)
			userInfoTracking(ui, "Unitedfight", "lounge:"+sfid);
	}


    public static void stageModeTracking(int uid, int mode) {
		if (gam == null)
			return;
		String page = gset.getModeName(mode);
		if ( page == null )
			page = "stagemode:"+mode;
		// The same name is used as both page path and page title.
		gam.pageTracking(uid, page, page);
	}

	public static void pageTracking(int uid, String name) {
		if (gam == null)
			return;
		gam.pageTracking(uid, name, name);
	}


	/**
	 * Ordered label/upper-bound pairs: getText returns the first label whose bound is at least the
	 * value, and the last entry is a catch-all whose bound is never compared. With ("low",10),
	 * ("mid",100), ("high",0), value 50 gives "mid" and 500 gives "high"; at least one entry is
	 * required.
	 */
	static class SplitData {
		String[] texts = new String[0];
		int[] values = new int[0];
		public SplitData() {
		}
		/**
		 * Grows both arrays by one per call, so the order of calls sets the order of the bounds.
		 */
		public void addData(String text, int value) {
			int len = texts.length;
			String[] t = new String[len+1];
			int[] v = new int[len+1];
			for (int l = 0; l < len; l++) {
				t[l] = texts[l];
				v[l] = values[l];
			}
			t[len] = text;
			v[len] = value;
			texts = t;
			values = v;
		}
		public String getText(int value) {
			for (int l = 0; l < texts.length-1; l++)
				if (values[l] >= value)
					return texts[l];
			return texts[texts.length-1];
		}
	}


    /**
     * Per-user totals passed to logoutTracking; all four fields start at zero.
     */
    public static class TrackingData {
        public int tortal_purchase;
        public int purchese_num;
        public int tortal_playtime = 0;
        public int playscore = 0;

        public TrackingData() {
            tortal_purchase = purchese_num = tortal_playtime = 0;
        }

    }
}
