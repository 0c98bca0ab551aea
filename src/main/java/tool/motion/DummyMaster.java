/*
 * Reports no key at any frame, for bars without a key source.
 */
package tool.motion;

//ダミーマスター
 class DummyMaster implements KeyFrameMaster
{
	@Override
	public boolean hasKey(int t)
	{
		return false;
	}
}
