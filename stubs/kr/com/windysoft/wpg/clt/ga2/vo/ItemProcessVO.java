// Stand-in for the result of the publisher's billing client, which is not available here.
// Only the getters UserDatabaseWindy calls, plus the constructor the ItemProcess stand-in uses.
package kr.com.windysoft.wpg.clt.ga2.vo;

public class ItemProcessVO {
	private final String resultCode;
	private final String resultMessage;

	public ItemProcessVO(String resultCode, String resultMessage) {
		this.resultCode = resultCode;
		this.resultMessage = resultMessage;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public int getRealCash() {
		return 0;
	}

	public int getEventCash() {
		return 0;
	}
}
