package tool.motion;

//マスター
public interface KeyFrameMaster
{
	/**
	 * True if frame t holds a key; asked per visible frame on each paint.
	 */
	public boolean hasKey(int t);
}
