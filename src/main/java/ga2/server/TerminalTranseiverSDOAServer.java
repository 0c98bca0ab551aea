/*
 * Terminal transceiver that routes sends through the GPK path once gpkindex is nonzero, and
 * encodes or decodes whole buffers with that index through UserDatabaseShanda.
 */
package ga2.server;

import ga2.server.db.UserDatabaseShanda;

import java.io.IOException;
import java.io.OutputStream;

import raldelin.net.Terminal;

public class TerminalTranseiverSDOAServer extends Terminal.TerminalTranseiverSDOA {
    /**
     * Zero selects plain sending; volatile so that a value set on one thread is seen by the
     * sending thread.
     */
    volatile int gpkindex = 0;

    public TerminalTranseiverSDOAServer(Terminal term) {
        super(term);
    }

    @Override
    public void send(Object src, Object cmd, int port, OutputStream out) throws IOException {
        if (gpkindex != 0) {
            sendGPK(src, cmd, port, out);
        } else {
            super.send(src, cmd, port, out);
        }
    }

    void decodeGPK(byte[] buf) {
        UserDatabaseShanda.decodeGPK(gpkindex, buf, 0, buf.length);
    }

    void encodeGPK(byte[] buf) {
        UserDatabaseShanda.encodeGPK(gpkindex, buf, 0, buf.length);
    }

}
