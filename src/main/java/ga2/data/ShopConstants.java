/*
 * Shared codes for the shop: category numbers, money types, item badges, discount codes and item
 * display states, all implicitly public static final interface fields.
 */
package ga2.data;

public interface ShopConstants {

	static final byte CATEGORY_TOP		= 0;  			// 톱
	static final byte CATEGORY_STYLE	= 1;			// 스타일
	static final byte CATEGORY_ACCESSORY= 2;			// 액세서리
	static final byte CATEGORY_WEAPON	= 3;			// 무기
	static final byte CATEGORY_AVATOR   = 4;			// 아바타
	static final byte CATEGORY_MYROOM   = 5;			// 미니룸
	static final byte CATEGORY_ETC      = 6;			// 기타용품
	static final byte CATEGORY_VIP      = 7;			// VIP
	static final byte CATEGORY_SPECIAL  = 8;			// 스페셜(콤보)
	static final byte CATEGORY_SKINBBS  = 9;			// 스킨공장
	static final byte CATEGORY_EVENT	= 10;			// 이벤트
	static final byte CATEGORY_MATERIAL	= 11;			// 재료상점
	static final byte CATEGORY_ITEMPACK	= 12;			// 아이템 팩 상점
	/**
	 * One past the last category, so it serves as the category count and as an exclusive loop
	 * bound.
	 */
	static final byte CATEGORY_MAX		= 13;
	
	// gamemoney type
    static final int MONEYTYPE_GM = 0;
    static final int MONEYTYPE_RM = 1;
    /**
     * Lineup entries pack the money type into a single bit, which holds only GM and RM; VIP and
     * STARPOINT need more than one bit.
     */
    static final int MONEYTYPE_VIP = 2;
    static final int MONEYTYPE_STARPOINT = 3;
    
	static final int NEW	= 1;
	static final int HOT	= 2;
	static final int SEASON	= 3;	
	static final int GOODPRICE = 4;

	// 할인
	static final int NOTFORSALE = 10;
	/**
	 * The codes rise by one per step but the percentages do not (25 sits between 20 and 30), so a
	 * percentage cannot be computed from its code.
	 */
	static final int OFF10		= 11;
	static final int OFF20		= 12;
	static final int OFF25		= 13;
	static final int OFF30		= 14;
	static final int OFF40		= 15;
	static final int OFF50		= 16;
	static final int OFF60		= 17;
	static final int OFF70		= 18;
	static final int OFF80		= 19;
	static final int OFF90		= 20;
	
	static final int ITEMSTATE_NONE = 0;
	static final int ITEMSTATE_SOLDOUT = 1;
	static final int ITEMSTATE_NOT4SALE = 2;
	static final int ITEMSTATE_CART = 3;
	static final int ITEMSTATE_TRYING = 4;
	static final int ITEMSTATE_LIMITATION = 5;
	static final int ITEMSTATE_PRESENTLIMIT = 6;
	static final int ITEMSTATE_OVERNUM = 7;
	
	// 보유한 아이템
	static final int ITEMSTATE_PURCHASED = 8;
    // 장바구니 추가불가능 (ex. 상의세트)
    static final int ITEMSTATE_DISABLEADDCART = 9;
	
}
