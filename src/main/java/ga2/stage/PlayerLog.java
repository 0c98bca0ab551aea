/*
 * Holds one logged player event: a kind code such as LOG_ATTACK, a float value, flag bits and a
 * time, all filled in by the four-argument constructor.
 */
package ga2.stage;

public class PlayerLog {
    public static final int LOG_ATTACK = 10,
        LOG_GIVE_DAMAGE = 100,
        LOG_RINGOUT = 200,
        LOG_GET_DAMAGE = 300,
        LOG_BREAK_OBJECT = 400;

    public int id;
    public int time;
    public float val;
    public int flags;

    public PlayerLog(){
    }

    public PlayerLog(int logId, float val, int flags, int time){
        this.id = logId;
        this.time = time;
        this.val = val;
        this.flags = flags;
    }
}
