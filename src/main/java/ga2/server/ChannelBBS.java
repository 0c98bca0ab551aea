/*
 * Declares an empty public class with no fields or methods.
 */
package ga2.server;

public class ChannelBBS {
}
