/*
 * Builds a fixed table from integer sound ids to loaded sound sources and hands them out by id.
 * init loads each entry through initSound. initSound fetches the resource from ResourceManager,
 * sets up its context and applies a pitch and a volume; init then stores the result under its id
 * in the shared static table. getSoundSource and getSound only read that table, so init has to run
 * before either of them yields anything. A resource that fails to load stops the process during
 * init rather than leaving a gap in the table.
 */
package raldelin.util;

import raldelin.app.Sound;
import raldelin.app.SoundSource;

public class SoundManager {
	/**
	 * Shared by every caller for the life of the class and filled only by init. It is keyed by
	 * sound id and holds the SoundSource that initSound returned for that id.
	 */
	static final Inttable sndtable = new Inttable();

	/**
	 * Each line pairs an id with a resource path, a count passed to initContext, a pitch and a
	 * volume. The ids are not contiguous, and an id not put here has no entry for the getters to
	 * find.
	 */
	public static void init() {
		// Every entry in this method goes through initSound, so one wrong path here makes startup
		// print that path and exit with status 1. Make sure a new resource exists before adding
		// its line.
		sndtable.put(0,     initSound("/snd/0723/1.snd", 1, 1f, 1.0f));
		sndtable.put(1,     initSound("/snd/0723/2.snd", 1, 1f, 1.0f));
		sndtable.put(2,     initSound("/snd/0531/hit_p01_b.snd", 2, 1f, 0.42f));
		sndtable.put(3,     initSound("/snd/0723/hit_jab.snd", 2, 1f, 1f));
		sndtable.put(4,     initSound("/snd/0531/hit_p03_b.snd", 2, 1f, 0.45f));
		sndtable.put(5,     initSound("/snd/test/pinch_04.snd", 2, 1f, 1f));
		sndtable.put(6,     initSound("/snd/0523/bosu21.snd", 2, 1f, 0.65f));
		sndtable.put(7,     initSound("/snd/hit4.snd", 2, 1f, 1f));
		sndtable.put(8,     initSound("/snd/bat2.snd", 1, 1f, 1.0f));
		sndtable.put(9,     initSound("/snd/k/A5_04114.snd", 1, 1f, 1.0f));
		sndtable.put(10,    initSound("/snd/kiru01.snd", 1, 1f, 0.9f));
		sndtable.put(11,    initSound("/snd/0523/hit_s07_c.snd", 1, 1f, 0.65f));
		sndtable.put(12,    initSound("/snd/sasu01.snd", 1, 1f, 0.9f));
		sndtable.put(13,    initSound("/snd/sasu02.snd", 1, 1f, 0.9f));
		sndtable.put(14,    initSound("/snd/0624/hit_blow.snd", 1, 1f, 0.9f));
		sndtable.put(15,    initSound("/snd/0723/hit_b3.snd", 1, 1f, 1.0f));
		sndtable.put(16,    initSound("/snd/0523/harisen.snd", 1, 1f, 1.0f));
		sndtable.put(17,    initSound("/snd/0901/pikopiko.snd", 1, 1f, 1.0f));
		sndtable.put(18,    initSound("/snd/0523/ball.snd", 1, 1f, 1.0f));
		sndtable.put(19,    initSound("/snd/k/firwk.snd", 2, 1f, 1.0f));
		sndtable.put(20,    initSound("/snd/0624/burn_s.snd", 2, 1f, 1.0f));
		sndtable.put(21,    initSound("/snd/0703/A1_08151.snd", 1, 1f, 0.7f));
		sndtable.put(23,    initSound("/snd/0901/cold.snd", 1, 0.9f, 1.0f));
		sndtable.put(24,    initSound("/snd/0523/ice_break.snd", 1, 1f, 1.0f));
		sndtable.put(25,    initSound("/snd/reflect.snd", 1, 1f, 0.5f));
		sndtable.put(26,    initSound("/snd/k/A5_04106.snd", 2, 1f, 0.55f));
		sndtable.put(29,    initSound("/snd/counter.snd", 1, 1f, 0.8f));
		sndtable.put(30,    initSound("/snd/wall_hit.snd", 2, 1f, 1.0f));
		sndtable.put(31,    initSound("/snd/exprosion3.snd", 2, 1f, 0.7f));
		sndtable.put(32,    initSound("/snd/exprosion2.snd", 2, 1f, 1.0f));
		sndtable.put(33,    initSound("/snd/bomb_heavy.snd", 2, 1f, 1.0f));
		sndtable.put(34,    initSound("/snd/0523/hit32_d.snd", 2, 1f, 0.9f));
		sndtable.put(35,    initSound("/snd/k/hit_p09.snd", 2, 1f, 0.5f));
		sndtable.put(37,    initSound("/snd/0523/bom17_b.snd", 1, 1f, 0.9f));
		sndtable.put(38,    initSound("/snd/0523/bbreak.snd", 2, 1f, 0.9f));
		sndtable.put(39,    initSound("/snd/0126/hit55.snd", 1, 1f, 0.9f));

		// Pitch 1.1 and volume 0.18 are passed to setParamf exactly as written; initSound applies
		// no clamping or scaling, so the source receives these values unchanged.
		sndtable.put(100,   initSound("/snd/k/swing32.snd", 2, 1.1f, 0.18f));
		sndtable.put(101,   initSound("/snd/k/A5_04126.snd", 2, 1f, 0.35f));
		sndtable.put(102,   initSound("/snd/swing_03.snd", 2, 1f, 0.5f));
		sndtable.put(103,   initSound("/snd/0703/swing17s.snd", 2, 1f, 0.5f));
		sndtable.put(104,   initSound("/snd/k/A5_12372.snd", 1, 1f, 0.65f));
		sndtable.put(105,   initSound("/snd/swing_06.snd", 1, 1f, 0.55f));
		sndtable.put(106,   initSound("/snd/shuru1.snd", 1, 1f, 0.55f));
		sndtable.put(107,   initSound("/snd/throw1.snd", 1, 1f, 0.6f));
		sndtable.put(110,   initSound("/snd/knife01.snd", 1, 1f, 0.6f));
		sndtable.put(111,   initSound("/snd/0523/syuriken2.snd", 1, 1f, 0.6f));
		sndtable.put(112,   initSound("/snd/0703/yumi_hiku3.snd", 1, 1f, 0.5f));
		sndtable.put(113,   initSound("/snd/0703/swing17.snd", 1, 1f, 0.5f));
		sndtable.put(118,   initSound("/snd/nuku02.snd", 1, 1f, 0.55f));
		sndtable.put(120,   initSound("/snd/0703/swing11.snd", 1, 1f, 0.35f));
		sndtable.put(121,   initSound("/snd/0703/swing26.snd", 1, 1f, 0.35f));
		sndtable.put(122,   initSound("/snd/0703/swing42.snd", 1, 1f, 0.35f));
		sndtable.put(123,   initSound("/snd/0722/drop1.snd", 1, 1f, 0.4f));

		sndtable.put(126,   initSound("/snd/0828/bat_swing.snd", 1, 1f, 0.45f));
		sndtable.put(127,   initSound("/snd/0901/yumi_utsu04.snd", 1, 1f, 0.6f));
		sndtable.put(128,   initSound("/snd/0901/magic02_3.snd", 1, 1f, 0.8f));
		sndtable.put(129,   initSound("/snd/0901/sw_beam.snd", 1, 1f, 0.8f));
		sndtable.put(130,   initSound("/snd/1030/gloop5.snd", 2, 1f, 0.8f));
		sndtable.put(131,   initSound("/snd/0126/tm2_slash000.snd", 1, 1f, 0.8f));
		sndtable.put(132,   initSound("/snd/0126/tornado2.snd", 1, 1f, 0.8f));
		sndtable.put(133,   initSound("/snd/0919/trap.snd", 1, 1f, 0.60f));

		sndtable.put(200,   initSound("/snd/k/gunshot.snd", 1, 1f, 1.0f));
		sndtable.put(201,   initSound("/snd/gun2.snd", 1, 1f, 0.75f));
		sndtable.put(202,   initSound("/snd/machine_gun2.snd", 1, 1f, 0.75f));
		sndtable.put(205,   initSound("/snd/bazooka_shot.snd", 1, 1f, 0.75f));
		sndtable.put(206,   initSound("/snd/0624/laser2.snd", 1, 1f, 0.9f));
		sndtable.put(207,   initSound("/snd/lazer03.snd", 1, 1f, 0.75f));
		sndtable.put(208,   initSound("/snd/lazer04.snd", 1, 1f, 0.75f));
		sndtable.put(209,   initSound("/snd/0901/laser1.snd", 1, 1f, 0.95f));
		sndtable.put(210,   initSound("/snd/0703/sword_stock2.snd", 1, 1f, 0.5f));
		sndtable.put(211,   initSound("/snd/k/weapon03.snd", 1, 1f, 0.5f));
		sndtable.put(212,   initSound("/snd/bazooka_click.snd", 1, 1f, 0.5f));

		sndtable.put(215,   initSound("/snd/mm/mm0.snd", 1, 1f, 0.8f));
		sndtable.put(216,   initSound("/snd/mm/mm1.snd", 1, 1f, 0.8f));
		sndtable.put(217,   initSound("/snd/mm/mm2.snd", 1, 1f, 0.8f));
		sndtable.put(219,   initSound("/snd/mm/mm4.snd", 1, 1f, 0.8f));
		sndtable.put(220,   initSound("/snd/0901/blitz_02.snd", 1, 1f, 0.8f));
		sndtable.put(221,   initSound("/snd/0901/tamb.snd", 1, 1f, 0.8f));
		sndtable.put(222,   initSound("/snd/0901/chainsawon.snd", 1, 1f, 0.8f));
		sndtable.put(223,   initSound("/snd/0901/chainsaw.snd", 1, 1f, 0.8f));
		sndtable.put(224,   initSound("/snd/1030/lever.snd", 1, 1f, 0.8f));
		sndtable.put(225,   initSound("/snd/1030/gatan.snd", 1, 1f, 0.8f));
		sndtable.put(226,   initSound("/snd/1030/maraca.snd", 1, 1f, 0.8f));
		sndtable.put(227,   initSound("/snd/0105/cursor25.snd", 1, 1f, 0.9f));
		sndtable.put(228,   initSound("/snd/0126/drill1.snd", 1, 1f, 0.9f));
		sndtable.put(229,   initSound("/snd/0126/drill2.snd", 1, 1f, 0.9f));
		sndtable.put(230,   initSound("/snd/0319/gu2.snd", 1, 1f, 0.76f));
		sndtable.put(234,   initSound("/snd/0319/gu6.snd", 1, 1f, 0.76f));
		sndtable.put(231,   initSound("/snd/0319/gu3.snd", 1, 1f, 0.76f));
		sndtable.put(232,   initSound("/snd/0319/gu4.snd", 1, 1f, 0.72f));
		sndtable.put(233,   initSound("/snd/0319/gu5.snd", 1, 1f, 0.76f));
		sndtable.put(235,   initSound("/snd/harp1.snd", 1, 1f, 0.76f));
		sndtable.put(236,   initSound("/snd/harp.snd", 1, 1f, 0.76f));

		sndtable.put(300,   initSound("/snd/k/power36.snd", 2, 1f, 0.7f));
		sndtable.put(304,   initSound("/snd/0901/cure.snd", 1, 1f, 0.85f));
		sndtable.put(305,   initSound("/snd/0901/CHIKARA_TAME.snd", 1, 1f, 0.6f));
		sndtable.put(306,   initSound("/snd/0703/power_up_1.snd", 1, 1f, 0.5f));
		sndtable.put(307,   initSound("/snd/0105/magic.snd", 1, 1f, 0.9f));
		sndtable.put(308,   initSound("/snd/0105/magic2.snd", 1, 1f, 0.9f));
		sndtable.put(309,   initSound("/snd/0523/smoke02.snd", 1, 1f, 0.6f));
		sndtable.put(310,   initSound("/snd/0722/metamor1.snd", 1, 1f, 0.8f));
		sndtable.put(311,   initSound("/snd/0722/metamor2.snd", 1, 1f, 0.8f));
		sndtable.put(317,   initSound("/snd/voltageon.snd", 1, 1f, 0.9f));

		sndtable.put(318,   initSound("/snd/flute01.snd", 1, 1f, 1.0f));
		sndtable.put(319,   initSound("/snd/flute02.snd", 1, 1f, 1.0f));
		sndtable.put(320,   initSound("/snd/flute03.snd", 1, 1f, 1.0f));
		sndtable.put(321,   initSound("/snd/flute04.snd", 1, 1f, 1.0f));

		sndtable.put(400,   initSound("/snd/0901/step07.snd", 2, 1f, 0.4f));
		sndtable.put(401,   initSound("/snd/SKID03.snd", 2, 1f, 0.3f));
		sndtable.put(402,   initSound("/snd/k/A1_15253.snd", 2, 1f, 0.6f));
		sndtable.put(403,   initSound("/snd/k/A5_02038.snd", 2, 1f, 0.4f));
		sndtable.put(404,   initSound("/snd/test/down_01.snd", 2, 1f, 0.3f));
		sndtable.put(406,   initSound("/snd/0105/land2.snd", 1, 1f, 0.4f));
		sndtable.put(407,   initSound("/snd/20100323/footstep.snd", 2, 1f, 0.4f));
		sndtable.put(408,   initSound("/snd/20100323/land1.snd", 1, 1f, 0.6f));
		sndtable.put(409,   initSound("/snd/20100323/mecha22_s.snd", 1, 1f, 0.5f));
		sndtable.put(410,   initSound("/snd/0828/drink.snd", 1, 1f, 0.8f));
		sndtable.put(411,   initSound("/snd/0828/eat.snd", 1, 1f, 0.8f));

		sndtable.put(418,   initSound("/snd/k/coin03.snd", 2, 1.1f, 0.3f));
		sndtable.put(419,   initSound("/snd/if/puu25.snd", 1, 1f, 0.6f));

		sndtable.put(423,   initSound("/snd/k/die.snd", 2, 0.8f, 0.9f));
		sndtable.put(424,   initSound("/snd/k/pyoro28.snd", 1, 1f, 0.7f));
		sndtable.put(425,   initSound("/snd/0427/catwalk.snd", 2, 1f, 0.5f));
		sndtable.put(426,   initSound("/snd/0427/neko.snd", 2, 1f, 0.7f));
		sndtable.put(427,   initSound("/snd/0714/hue.snd", 1, 1.4f, 0.7f));
		sndtable.put(428,   initSound("/snd/uguisu.snd", 1, 1f, 1f));
		sndtable.put(429,   initSound("/snd/bell05.snd", 1, 1f, 1f));

		// _initSound builds the path from the id itself, so this entry loads "/snd/1000.snd". Only
		// ids whose file is named after the id can use this shorter form.
		sndtable.put(1000,  _initSound(1000, 1, 1f, 0.3f));
		sndtable.put(1002,  _initSound(1002, 1, 1f, 0.5f));

		sndtable.put(1003,  _initSound(1003, 1, 1f, 0.5f));
		sndtable.put(1004,  initSound("/snd/if/ok.snd", 1, 1f, 0.5f));
		sndtable.put(1005,  _initSound(1005, 1, 1f, 0.5f));

		sndtable.put(1006,  _initSound(1006, 1, 1f, 0.5f));
		sndtable.put(1007,  initSound("/snd/0531/Button066.snd", 1, 1f, 0.5f));
		sndtable.put(1008,  initSound("/snd/0624/fm013.snd", 1, 1f, 0.5f));
		sndtable.put(1009,  initSound("/snd/if/cursor14.snd", 1, 1f, 0.5f));
		sndtable.put(1010,  initSound("/snd/if/push02.snd", 1, 1f, 0.6f));

		sndtable.put(1011,  _initSound(1011, 1, 1f, 0.5f));
		sndtable.put(1012,  _initSound(1012, 1, 1f, 0.5f));


		sndtable.put(1015,  initSound("/snd/if/coin05.snd", 1, 1f, 0.6f));
		sndtable.put(1016,  _initSound(1016, 1, 1f, 0.5f));
		sndtable.put(1018,  _initSound(1018, 1, 1f, 0.7f));
		sndtable.put(1019,  _initSound(1019, 1, 1f, 0.4f));
		sndtable.put(1020,  initSound("/snd/0624/A1_15255.snd", 1, 1f, 0.6f));
		sndtable.put(1021,  initSound("/snd/0828/picture.snd", 1, 0.7f, 0.9f));
		sndtable.put(1022,  initSound("/snd/0531/A5_02041.snd", 1, 1f, 0.4f));
		sndtable.put(1023,  _initSound(1023, 1, 1f, 0.5f));
		sndtable.put(1025,  _initSound(1025, 1, 1f, 0.5f));
		sndtable.put(1026,  _initSound(1026, 1, 1f, 0.5f));

		sndtable.put(1029,  initSound("/snd/if/menu.snd", 1, 1f, 0.25f));

		sndtable.put(1031,  initSound("/snd/if/scoreget.snd", 1, 1f, 0.5f));
		sndtable.put(1032,  initSound("/snd/if/reward.snd", 1, 1f, 0.5f));
		sndtable.put(1033,  initSound("/snd/if/gauge.snd", 1, 1f, 0.3f));
		sndtable.put(1034,  initSound("/snd/if/speak.snd", 1, 1f, 0.4f));
		sndtable.put(1035,  initSound("/snd/if/on08.snd", 1, 1f, 0.4f));
		sndtable.put(1036,  initSound("/snd/if/puu47.snd", 1, 1f, 0.35f));
		sndtable.put(1037,  initSound("/snd/if/mail.snd", 1, 1f, 0.8f));

		sndtable.put(1038,  initSound("/snd/if/puu15.snd", 1, 1f, 0.5f));
		sndtable.put(1039,  initSound("/snd/if/clear.snd", 1, 1f, 0.5f));

		sndtable.put(1040,  initSound("/snd/alarm01.snd", 1, 1f, 0.6f));

		// These six keys load files named after their ids but spell the path out through
		// initSound; the result is the same path _initSound would build, e.g. "/snd/1100.snd".
		sndtable.put(1100,  initSound("/snd/1100.snd", 1, 1f, 0.3f));
		sndtable.put(1101,  initSound("/snd/1101.snd", 1, 1f, 0.3f));
		sndtable.put(1102,  initSound("/snd/1102.snd", 1, 1f, 0.3f));
		sndtable.put(1103,  initSound("/snd/1103.snd", 1, 1f, 0.3f));
		sndtable.put(1104,  initSound("/snd/1104.snd", 1, 1f, 0.3f));
		sndtable.put(1105,  initSound("/snd/1105.snd", 1, 1f, 0.3f));

		sndtable.put(1106,  initSound("/snd/k/puu01.snd", 1, 1f, 0.7f));
		sndtable.put(1108,  initSound("/snd/if/rankup.snd", 1, 1f, 0.5f));
	}

	/**
	 * Derives the resource path as "/snd/" + sid + ".snd" and otherwise defers to initSound with
	 * the same arguments. For example, sid 1023 loads "/snd/1023.snd" and gets the same lookup,
	 * the same exit on failure and the same parameter setup.
	 */
	static SoundSource _initSound(final int sid, final int bufnum, final float pitch, final float vol) {
		return initSound("/snd/" + sid + ".snd", bufnum, pitch, vol);
	}

	/**
	 * Loads one sound resource, configures it and returns the same object ResourceManager gave
	 * back, so the table holds that instance. path is the resource name, bufnum goes to
	 * initContext as its second argument, and pitch and vol go to setParamf.
	 */
	static SoundSource initSound(final String path, final int bufnum, final float pitch, final float vol) {
		// The cast assumes the content at path is a SoundSource; content of any other type throws
		// ClassCastException here before the null check is reached.
		SoundSource ss = (SoundSource)ResourceManager.getContent(path);
		// A null result prints the path and ends the JVM with status 1. System.exit does not
		// return normally, so init never stores a null entry.
		if (ss == null) { System.out.println("SOUND NOT FOUND : " + path); System.exit(1); return null; }
		// The context is set up before the two setParamf calls, so the parameters are applied to a
		// source whose context already exists.
		ss.initContext(0, bufnum);
		// parameter 1002 is pitch, 1000 is volume
		ss.setParamf(1002, pitch);
		ss.setParamf(1000, vol);
		return ss;
	}

	/**
	 * Hands out the shared source held in the table, not a new object. Anything a caller changes
	 * on it is seen by every later lookup of the same id.
	 */
	public static SoundSource getSoundSource(final int id) {
		SoundSource ss = (SoundSource)sndtable.get(id);
		return ss;
	}

	/**
	 * Reads the same shared source as getSoundSource but returns the result of calling createSound
	 * on it, once per call. When the table yields null for the id, this returns null instead of
	 * throwing NullPointerException.
	 */
	public static Sound getSound(final int id) {
		SoundSource ss = (SoundSource)sndtable.get(id);
		return ((ss==null) ? null : ss.createSound());
	}


}
