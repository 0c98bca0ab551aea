/*
 * Shared integer keys and mode values for the audio module. PARAM_* ids are passed as pid to the
 * setParamf, setParamv, getParamf and getParamv methods of AudioManager, Sound and SoundSource,
 * and to the same methods on SoundContext. SPEAKER_*, ALGORITHM_*, RELOCATION_* and TRICK_* are
 * values for some of those params. The param ids start at 1000 and are all distinct. The value
 * groups each restart near 0, so a value only has meaning next to its param id.
 * SoundSource.initContext reads PARAM_3DALGORITHM and PARAM_BUFFER_NUM from its own params.
 */
package raldelin.app;

/**
 *  音声モジュール全体への共通の定数値定義
 */
public interface AudioConstants
{
	//parameters for SoundContext, SoundSource, Sound.
	/**
	 *  音量。Float:0.0f～1.0fで。
	 */
	public final static int PARAM_VOLUME  = 1000;
	/**
	 *  パン。Float:0.0f～1.0f。最左～0～最右。モノ・チャンネルSourceのみ有効。
	 */
	public final static int PARAM_PAN     = 1001;
	/**
	 *  ピッチ。Float:0より大の値を。1.0fが基準。modifyFreq。
	 */
	public final static int PARAM_PITCH   = 1002;
	/**
	 *  位置。モノ・チャンネルSourceで3D音響を行う際に。モノ専用。Vector3f。
	 */
	public final static int PARAM_POSITION                = 1003;
	/**
	 *  3D音源 音量最大の距離。Float。デフォ 2。
	 */
	public final static int PARAM_MIN_DISTANCE            = 1004;
	/**
	 *  3D音源 音量最小の距離。Float。デフォ 128。
	 */
	public final static int PARAM_MAX_DISTANCE            = 1005;
	/**
	 *  リスナー位置 Contextのみ。Vector3f。
	 *  前後左右に拡大しないので、OpenALの速度方向は設定できない。
	 */
	public final static int PARAM_LISTENER                = 1006;
	/**
	 *  出力スピーカーモード Contextのみ。
	 */
	public final static int PARAM_SPEAKER                 = 1007;
	/**
	 *  ループ再生位置 Contextのみ。Sourceの再配置 0で無効。Int。
	 */
	public final static int PARAM_RELOCATION_HINT         = 1008; //0:ON_UNLOCK 1:ON_ENDPROCESS
	/**
	 *  位置計算に使う１距離に対応するユーザー座標値。Contextのみ。Float。
	 */
	public final static int PARAM_CURSOR = 1012;
	
	/**
	 * Numbered 1009 although declared after PARAM_CURSOR (1012); the ids are not in declaration
	 * order, so check for clashes by value when adding a new one.
	 */
	public final static int PARAM_DISTANCE_FACTOR = 1009;
	
	/**
	 *  SoundContext生成時に選べる3Dsoundアルゴリズム。
	 */
	public final static int PARAM_3DALGORITHM             = 1010;
	/**
	 *  SoundContext生成時にバッファ更新に使うバッファ数。おおきいほど負荷は少ないが遅延が発生。
	 */
	public final static int PARAM_BUFFER_NUM              = 1011;
	
	
	/**
	 *  SoundSource生成時に埋め込むモード。
	 */
	public final static int SPEAKER_MONO        = 0;
	/**
	 * Mode values start at 0 with SPEAKER_MONO, so an unset int field reads as mono.
	 */
	public final static int SPEAKER_STEREO      = 1;
	public final static int SPEAKER_HEADPHONE   = 2; //not supported now.
	public final static int SPEAKER_5_0         = 3; //not supported now.
	public final static int SPEAKER_5_1         = 4; //not supported now.
	
	/**
	 *  リニアに完全連続発生させる
	 */
	public final static int ALGORITHM_NORMAL                = 0;
	/**
	 *  3D音場での発生。要モノ・チャンネル。
	 */
	public final static int ALGORITHM_3D_FAST               = 1;
	/**
	 * SoundSource.initContext throws unless channel is 1 for any nonzero algorithm, so these two
	 * need mono data just as ALGORITHM_3D_FAST does.
	 */
	public final static int ALGORITHM_3D_MEDUIM             = 2;
	public final static int ALGORITHM_3D_QUALITY            = 3;
	
	/**
	 *  再生位置を変更しない
	 */
	public final static int RELOCATION_DISABLE = 0;
	/**
	 *  再生開始時に自動的に移動する。
	 */
	public final static int RELOCATION_OLDBUFFER = 1;
	/**
	 *  一定時間ごとに再生位置を移動させる。
	 */
	public final static int RELOCATION_DISTANTBUFFER = 2;
	
	
	/**
	 *  RaldelinDynamicJukebox 用のParam。
	 */
	public final static int PARAM_KDJ_SONG = 1015; //O RSet i.
	public final static int PARAM_KDJ_TRICK = 1016; //O WSet i.
	public final static int PARAM_KDJ_TRICKON = 1017; //O RSet f.
	public final static int PARAM_STREAMSIZE = 1018; //O WSet i.
	
	public final static int PARAM_STREAM = 1019; //O WSet SoundSource.
	
	public final static int TRICK_PLAY = 0;
	public final static int TRICK_STOP = 1;
	public final static int TRICK_PAUSE = 2;
	
	public final static int TRICK_SHORT_FADEIN = 3;
	public final static int TRICK_LONG_FADEIN = 4;
	public final static int TRICK_BREAK_FADEIN = 5;
	public final static int TRICK_SHORT_FADEOUT = 5;
	public final static int TRICK_LONG_FADEOUT = 6;
	public final static int TRICK_BREAK_FADEOUT = 5;

	//left next trick;
	public final static int TRICK_IMMIDIATE_MIX = 10;
	/**
	 * The mix values start at 10, keeping them apart from the play, stop, pause and fade values 0
	 * to 6.
	 */
	public final static int TRICK_SHORT_MIX = 11;
	public final static int TRICK_MIDDLE_MIX = 12;
	public final static int TRICK_LONG_MIX = 13;
	
	public final static int TRICK_SHORT_LOWCUT_MIX = 14;
	public final static int TRICK_MIDDLE_LOWCUT_MIX = 15;
	public final static int TRICK_LONG_LOWCUT_MIX = 16;
	
}
