package ga2.vc.client;

/**
 * Address of one voice chat member. ip is packed as Util.convertIPString does.
 */
public class VoiceChatPlayerInfo {

    public int id;
    public int ip;
    public int port;

    public VoiceChatPlayerInfo(int id, int ip, int port) {
	this.id = id;
	this.ip = ip;
	this.port = port;
    }
}
