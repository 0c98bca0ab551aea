// Stand-in for the sale line item of the publisher's billing client, which is not available here.
// Only the setters UserDatabaseWindy calls.
package kr.com.windysoft.wpg.clt.ga2.vo;

public class ItemVO {
	private String itemCode;
	private int itemCnt;
	private int money;

	public ItemVO() {
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setItemCnt(int itemCnt) {
		this.itemCnt = itemCnt;
	}

	public void setMoney(int money) {
		this.money = money;
	}
}
