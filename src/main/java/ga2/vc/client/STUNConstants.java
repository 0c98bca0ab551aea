/*
 * Shared STUN server port and message type codes.
 */
package ga2.vc.client;

public class STUNConstants {

    public static final int STUN_SERVER_PORT = 23456;

    public static final int TYPE_REQUEST_MAPPING = 0;
    public static final int TYPE_ALIVE = 1;

}
