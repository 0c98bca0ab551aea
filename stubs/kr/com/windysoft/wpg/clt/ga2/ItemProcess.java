// Stand-in for the publisher's billing client (cash balance and item sales), which is not
// available here. Only the members UserDatabaseWindy calls. It never reaches a billing host:
// every call answers with the error result "0199", so balances read as 0 and sales fail.
package kr.com.windysoft.wpg.clt.ga2;

import java.util.ArrayList;

import kr.com.windysoft.wpg.clt.ga2.vo.ItemProcessVO;

public class ItemProcess {
	static final String RESULT_ERROR = "0199";

	public ItemProcess(String mode) {
	}

	public String getVersion() {
		return "stand-in";
	}

	public ItemProcessVO getCashInfo(String bcustno, Object option) {
		return new ItemProcessVO(RESULT_ERROR, "billing service not available");
	}

	public ItemProcessVO itemBuys(String bcustno, Object option, ArrayList items) {
		return new ItemProcessVO(RESULT_ERROR, "billing service not available");
	}
}
