/*
 * Manages one viewer connection to a stage server. Outgoing AmpedEvents are queued with the
 * stage's original-clock time and sent together as one RecordEvent once a delay has passed since
 * the first event of each batch. Incoming data arrives through the inner transceiver, which
 * decodes it, refreshes the receive timestamp and dispatches clock-sync (81) and logout (105)
 * requests. isConnectionTimeOuted uses that timestamp to send a single probe after 6 s of silence
 * and to report a timeout after 12 s.
 */
package ga2.stage;

import ga2.setting.GameSetting;
import ga2.stage.event.AmpedEvent;
import ga2.stage.event.BasicAmpedEvent;
import ga2.stage.event.ClockSyncEvent;
import ga2.stage.event.RecordEvent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.net.ConnectionEngine;
import raldelin.net.EmptyTranseiver;
import raldelin.net.NetConnection;
import raldelin.net.Transeiver;
import raldelin.util.Clock;

public class StageServerViewerEntry {
    /**
     * flushEvents holds back each batch until this many milliseconds after its first event was
     * queued into an empty list.
     */
    public static final int VIEWER_DELAY = 1000;
      //最初に表示されるまでの遅延時間
    public static final int VIEWER_DELAY_MARGIN = 1200;
      //クロック同期要求から何ミリ秒前にcurrent clockにするか

    StageServer server;
    NetConnection con;
    ConnectionEngine engine;
    int viewerid;
    Transeiver trns;

    /**
     * sendlist and sendtime are parallel: sendtime[i] is the stage original-clock time at which
     * sendlist.get(i) was queued.
     */
    ArrayList sendlist = new ArrayList();
    int[] sendtime = new int[300];
    /**
     * Once any queued event reports isEnsureEvent(), this becomes true and is passed as the second
     * argument of con.write in flushEvents.
     */
    boolean ensuresend;
    int nextsendtime; //一番最初が送信されるようになったらset

    /**
     * Milliseconds without a received message before isConnectionTimeOuted reports a timeout.
     */
    int contimeout = 12000;
    volatile int lastrecvtime = 0;
    /**
     * Elapsed time seen by the previous timeout check. The receiver resets it to 0, and it makes
     * the 6-second probe go out only once per silence.
     */
    volatile int countpassed;

    volatile boolean closed = false;

    /**
     * Registers this entry as the connection's attachment and installs a ViewerTranseiver so that
     * incoming data reaches processAmpedEvent. The timeout clock starts at construction.
     */
    public StageServerViewerEntry(StageServer ss, NetConnection c, int vid) {
        viewerid = vid;
        server = ss;
        con = c;
        trns = new ViewerTranseiver();

        con.setAttachment(this);
        con.setTranseiver(trns);
        engine = con.getConnectionEngine();

        lastrecvtime = Clock.time();
    }

    /**
     * Runs at most once: after the closed flag is set, later calls return at once. Exceptions from
     * closing are only printed.
     */
    public void close() {
        if (closed) return;
        try {
            GameSetting.printStackTrace("!close! StageSererViewerEntry close");
            closed = true;
            con.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * After closing, it swaps in an EmptyTranseiver and clears the attachment so that the
     * connection no longer routes anything to this entry. closed is set even if one of these steps
     * throws.
     */
    public void dispose() {
        try {
            con.close();
            con.setTranseiver(new EmptyTranseiver());
            con.setAttachment(null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        closed = true;
    }
    /**
     * Growth example: with the initial capacity of 300 and 300 events queued, the next call copies
     * sendtime into a 600-element array before storing the new timestamp at index 300.
     */
    public void sendToClient(AmpedEvent e) {
        if (sendlist.size() == 0) {
            nextsendtime = Clock.time() + VIEWER_DELAY;
        }
        if (sendtime.length <= sendlist.size()) {
            int[] old = sendtime;
            sendtime = new int[old.length * 2];
            System.arraycopy(old, 0, sendtime, 0, old.length);
        }

        sendtime[sendlist.size()] = server.getStage().getOriginalClock().getTime();
        sendlist.add(e);
        ensuresend |= e.isEnsureEvent();
    }
    /**
     * Returns false while the batch delay is still running or nothing is queued. The timestamps
     * are copied using sendlist.size() before the list is cleared, since clearing would make that
     * size 0. A write failure closes the entry and returns false.
     */
    public boolean flushEvents() {
        if (Clock.time() < nextsendtime || sendlist.size() == 0) return false;

        try {
            RecordEvent e = RecordEvent.create();
            e.events = (AmpedEvent[]) sendlist.toArray(new AmpedEvent[sendlist.size()]);
            e.time = new int[sendlist.size()];
            System.arraycopy(sendtime, 0, e.time, 0, sendlist.size());
            sendlist.clear();
            con.write(e, ensuresend);

        } catch (IOException e) {
            System.err.println("viewer debug err : at flushEvents() " + e);
            close();
            return false;
        }
        return true;
    }


    /**
     * Example: the last receive was at 10000. A check at 16500 gives dt 6500, and the previous
     * check saw 5500, so one BasicAmpedEvent probe is written. A check at 22100 gives dt 12100,
     * which exceeds 12000 and returns true. If time is behind lastrecvtime, the receive time is
     * pulled forward to it. If the probe cannot be written, the method also returns true.
     */
    boolean isConnectionTimeOuted(int time) {
        int dt = time - lastrecvtime;
        int passed = countpassed;
        countpassed = dt;
        if (dt < 0) lastrecvtime = time;

        if (dt > contimeout) return true;
        if (dt >= 6000 && passed < 6000) { //ちょっと遅い

            try {
                con.write(BasicAmpedEvent.create(0, 1), false);
            } catch (Exception ex) {
                System.err.println("viewer debug err : at isConnectionTimeOuted() " + ex);
                return true;
            }
        }
        return false;
    }

    /**
     * Only ids 81 (clock sync) and 105 (logout) are handled; any other id is ignored.
     */
    void processAmpedEvent(AmpedEvent e) {
        switch (e.id) {
        case 81 :
            processClockSyncReq(e);
            break;
        case 105 :
            server.logoutViewer(this);
            break;
        }
    }
    void processClockSyncReq(AmpedEvent e) {
        int lasteventclock = server.getStageServerRunner().ch.getLastEventClock();
        try {
            // The reply carries the stage clock minus VIEWER_DELAY_MARGIN, the requester's
            // senderid and the runner's last event clock. e must actually be a ClockSyncEvent for
            // the cast.
            Object o = ClockSyncEvent.createResponse(server.stage.orgclock.getTime() - VIEWER_DELAY_MARGIN, ((ClockSyncEvent) e).senderid, lasteventclock);
            con.write(o, false);
        } catch (IOException ex) {
        }
    }
    /**
     * Decodes one AmpedEvent per received message and updates the liveness fields before
     * dispatching it. Any exception while decoding or handling closes the entry. send writes a
     * leading byte 1 and then the event's own encoding, so every object written through this
     * connection must be an AmpedEvent.
     */
    class ViewerTranseiver implements Transeiver {
        @Override
        public void received(Object src, int ch, InputStream in) throws IOException, ClassNotFoundException {
            try {
                ExternalizerInputStream eis = new ExternalizerInputStream(in, false);
                AmpedEvent e = AmpedEvent.decode(eis);
                lastrecvtime = Clock.time();
                countpassed = 0;
                processAmpedEvent(e);
            } catch (Exception ex) {
                ex.printStackTrace();
                close();
            }
        }
        @Override
        public void send(Object o, Object src, int ch, OutputStream out) throws IOException {
            ExternalizerOutputStream eos = new ExternalizerOutputStream(out, false);
            eos.writeByte(1);
            ((AmpedEvent) o).encode(eos);
        }
    }
}
