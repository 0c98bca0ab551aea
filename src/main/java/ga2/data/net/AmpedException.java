/*
 * Carries a numeric error code alongside an ordinary exception message, so callers can branch on
 * the failure kind through getErrorID. The constants sit in hex blocks by prefix: GUILD codes in
 * 0x51–0x56, SHOP and SERIAL codes in 0x61–0x6f, GAME codes from 0x71, ROTEN codes in 0x81–0x8f,
 * with 0xf0 and 0xff for invalid data and unknown causes. Constructors store the code in one byte,
 * setArgument attaches an optional object, and getMessage appends the code in hex to whatever
 * message the superclass holds.
 */
package ga2.data.net;

public class AmpedException extends Exception {

    public static final long serialVersionUID = -4451826187107686558L;

    public static final int ERR_IO = 0x10;
    public static final int ERR_CONNECTION_REFUSED = 0x20;
    public static final int ERR_NOTCONNECTED = 0x21;
    public static final int ERR_CONNECTION_CLOSED = 0x22;
    public static final int ERR_ALREADYCONNECTED = 0x23;
    public static final int ERR_USER_NOT_ALLOWED = 0x24;
    public static final int ERR_STAGESERVER_REJECTED = 0x25;
    public static final int ERR_DUPLICATED_NAME = 0x26;
    public static final int ERR_PACKAGE_VERSION = 0x27;
    public static final int ERR_PLAYTIME_OVER = 0x28;
    public static final int ERR_MAINTENANCE_TIME = 0x29;
    public static final int ERR_CERTIFICATION = 0x30;
    public static final int ERR_DUPLICATE_LOGIN = 0x31;
    public static final int ERR_COMMAND_NOT_AUTHORIZED = 0x32;
    public static final int ERR_COMMAND_TIMEOUT = 0x33;
    public static final int ERR_USERDATA_IO = 0x34;
    public static final int ERR_SERVER_TOOBUSY = 0x35;
    public static final int ERR_REALNAME_CERTIFICATION = 0x36;
    public static final int ERR_ABNORMAL_LOGOUT = 0x37;
    public static final int ERR_COUNTRY_NOT_ALLOWED = 0x38;
    public static final int ERR_REGISTERED = 0x39;
    public static final int ERR_USER_NOTFOUND = 0x41;
    public static final int ERR_USER_NOTLOGINED = 0x42;
    public static final int ERR_MYROOM_NOT_AVAILABLE = 0x43;
    public static final int ERR_PRESENT_NOTFOUND = 0x44;
    public static final int ERR_GUILD_NOTAUTHORIZED = 0x51;
    public static final int ERR_GUILD_TARGET_NOTMEMBER = 0x52;
    public static final int ERR_GUILD_ILLEGAL_MASTERCOMMAND = 0x53;
    public static final int ERR_GUILD_MAX_MEMBERS = 0x54;
    public static final int ERR_GUILD_LESSMONEY = 0x55;
    public static final int ERR_GUILD_ALREAYOWN = 0x56;
    public static final int ERR_NEW_USER_NOT_REGISTER = 0x57;
    public static final int ERR_SHOP_LESSMONEY = 0x61;
    public static final int ERR_SHOP_ALREAYOWN = 0x62;
    public static final int ERR_SHOP_NOITEM = 0x63;
    public static final int ERR_SHOP_ETCINCART = 0x64;
    public static final int ERR_SERIAL_INVALID = 0x65;
    public static final int ERR_SERIAL_CONSUMED = 0x66;
    public static final int ERR_SERIAL_EXPIRED = 0x66;
    public static final int ERR_SHOP_FULLITEMS = 0x67;
    public static final int ERR_SERIAL_SAMEGROUP = 0x68;
    public static final int ERR_SHOP_DIFFERENTVERSION = 0x69;
    public static final int ERR_GACHA_DIFFERENTVERSION = 0x6a;
    public static final int ERR_GACHA_ITEMS_DIFFERENTVERSION = 0x6b;
    public static final int ERR_SHOP_STOPSERVER = 0x6c;
    public static final int ERR_SHOP_OTHER = 0x6f;

    public static final int ERR_GAME_MAXPLAYERS = 0x71;
    public static final int ERR_GAME_NOTALLOWED = 0x72;
    public static final int ERR_GAME_PASSWORD = 0x73;
    public static final int ERR_GAME_PLAYING = 0x74;

    public static final int ERR_MYROOM_NOTALLOWED = 0x75;
    public static final int ERR_STAGE_NOTREADY = 0x76;
    public static final int ERR_GAME_VIEWEROFF = 0x77;
    public static final int ERR_GAME_ROOM = 0x78;
    public static final int ERR_CLOCK_SPEED = 0x79;
    public static final int ERR_GAME_ILLEGAL_MAXPLAYERS = 0x7a;

    public static final int ERR_ROTEN_SETUPFAILED = 0x81;
    public static final int ERR_ROTEN_NOTEXIST = 0x82;
    public static final int ERR_ROTEN_FULL = 0x83;
    public static final int ERR_ROTEN_SHORTRANK = 0x84;
    public static final int ERR_ROTEN_BUYFAILED = 0x85;
    public static final int ERR_ROTEN_EXPIREDTICKET = 0x86;
    public static final int ERR_ROTEN_NOTICKET = 0x87;
    public static final int ERR_ROTEN_OVERITEMSLIMIT = 0x88;
    public static final int ERR_ROTEN_EXPIREDITEM = 0x89;
    public static final int ERR_ROTEN_NOTHAVEITEM = 0x8a;
    public static final int ERR_ROTEN_OVERITEMNUM = 0x8b;
    public static final int ERR_ROTEN_EQUIPEDITEM = 0x8c;
    public static final int ERR_ROTEN_SOLDOUTITEM = 0x8d;
    public static final int ERR_ROTEN_NOTFORSALE = 0x8e;
    public static final int ERR_ROTEN_LESSITEMNUM = 0x8f;

    public static final int ERR_GAMANIA_WRONG_EVENTOTP = 0xc0;
    public static final int ERR_GAMANIA_WRONG_OTP = 0xc1;
    public static final int ERR_WAG_CMD = 0xd0;
    public static final int ERR_WAG_CERTIFICATION = 0xd1;
    public static final int ERR_WAG_OTHER = 0xd2;

    public static final int ERR_INVALID_DATA = 0xf0;
    public static final int ERR_UNKNOWN = 0xff;

    /**
     * Holds the code as a signed byte, so only the low eight bits of the constructor argument
     * survive; 0x1f0 would be kept as 0xf0. Every constant here fits in that range.
     */
    byte errid;
    /**
     * Extra detail attached through setArgument. It is null unless set, and getMessage does not
     * use it.
     */
    Object arg;

    /**
     * Leaves errid at 0, which matches none of the constants, and the message null.
     */
    public AmpedException() {
    }

    public AmpedException(final int id) {
	errid = (byte) id;
    }

    public AmpedException(final int id, final String msg) {
	super(msg);
	errid = (byte) id;
    }

    /**
     * The nested exception becomes the cause, and Throwable then builds the message from the
     * cause's toString.
     */
    public AmpedException(final int id, final Exception nested) {
	super(nested);
	errid = (byte) id;
    }

    /**
     * Returns this, so the argument can be attached in the same expression that creates and throws
     * the exception.
     */
    public AmpedException setArgument(final Object o) {
	arg = o;
	return this;
    }

    /**
     * Masking with 0xff undoes the sign of the stored byte, so ERR_UNKNOWN (0xff) comes back as
     * 255 rather than -1.
     */
    public int getErrorID() {
	return errid & 0xff;
    }

    public Object getArgument() {
	return arg;
    }

    @Override
    public String getMessage() {
	// When no message was given, the superclass returns null and the text becomes "null
	// [errid:0xff]" for new AmpedException(ERR_UNKNOWN). The code is printed in lowercase hex
	// without padding, so 0x10 appears as "10".
	return super.getMessage() + " [errid:0x" + Integer.toString(this.getErrorID(), 16) + "]";
    }

}
