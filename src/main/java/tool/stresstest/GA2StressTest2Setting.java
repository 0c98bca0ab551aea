/*
 * Holds public, mutable stress-test settings: two list file paths, which start as null, and five
 * timeouts that each default to 60000.
 */
package tool.stresstest;

public class GA2StressTest2Setting {
    public String accountListFile = null;
    public String chatListFile = null;
    public int moveLoungeTimeOut = 60000;
    public int createGameRoomTimeOut = 60000;
    public int enterGameRoomTimeOut = 60000;
    public int loopLoginTimeOut = 60000;
    public int testLoginTimeOut = 60000;
}
