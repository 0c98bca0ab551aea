/*
 * Carries objects and control messages between two endpoints over UDP, and adds ordering,
 * duplicate removal and resends on top of plain datagrams. Every packet starts with a 3-byte
 * header that holds 5 random bits, a 5-bit message id, an 8-bit serial and a 6-bit index within
 * that serial. Sending builds the header and body in one shared output buffer and keeps a copy of
 * each ensured packet in sentbuf. Receiving goes through addData, which checks order with
 * serialCheck, parks early packets in waitbuf, asks the peer for missing serials and then acts on
 * the message id. connect and read block on the instance monitor until the receive path wakes
 * them, while Pinger pings idle links and ShotdownCloser closes open links when the JVM shuts
 * down.
 */
package raldelin.net;

import ga2.setting.GameSetting;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

import raldelin.io.ExternalizerInputStream;
import raldelin.io.ExternalizerOutputStream;
import raldelin.util.Clock;
import raldelin.util.TimerScheduler;

/**
 * Per-connection state is guarded by the instance monitor, and wait/notifyAll on that same monitor
 * links the blocking calls to the receive path; listeners use their own lock instead.
 */
public class UDPConnection extends NetConnection {
  public static final int SERIAL_LOG = 40;

  public static final int BROADCAST_MAXSIZE = 32768;


  /**
   * Message ids go into a 5-bit header field, so any new id must stay below 32; ids 10 to 12 carry
   * user objects and the rest are control messages.
   */
  public static final byte MSG_DATA = 10; // 通常データ


  public static final byte MSG_ENSUREDATA = 11; // 直列化

  /**
   * serialCheck accepts this id without looking at serial or index, and the broadcast write always
   * sends it with serial 0 and index 0.
   */
  public static final byte MSG_ONETIMEDATA = 12; // 順序チェック無し 返値無し

  public static final byte MSG_CONNECT = 13; // address

  public static final byte MSG_CONNECT_OK = 14;

  public static final byte MSG_CONNECT_NG = 15;

  public static final byte MSG_CLOSE = 16;

  public static final byte MSG_CLOSE_ERR = 17; // まだ未使用

  public static final byte MSG_PING = 18;

  public static final byte MSG_PING_RET = 19;

  /**
   * The serial field of a resend request names the serial being asked for; the index field is left
   * at zero.
   */
  public static final byte MSG_RESENDREQ = 20;


  /**
   * The state field holds one of these five values, but the code assigns them as the bare literals
   * 1 to 4 rather than by name.
   */
  public static final int STATE_INIT = 0;

  public static final int STATE_CONNECTING = 1;

  public static final int STATE_CONNECTED = 2;

  public static final int STATE_CLOSED = 3;

  public static final int STATE_ERROR = 4;


  private static final ShotdownCloser closer = new ShotdownCloser();


  ConnectionEngine engine;

  SocketAddress investoraddr;

  SocketAddress addr;

  DatagramChannel sockchannel;

  SelectionKey key;

  UDPConnectionServer server;

  DatagramSocket broadcast;

  Thread broadcastthread;

  SocketAddress localaddr;

  private int state;

  /**
   * Guarded by its own monitor rather than the connection's, so postEvent can notify listeners
   * without holding the connection lock.
   */
  ArrayList listeners = new ArrayList(4);

  Pinger pinger = new Pinger();

  private int[] readbufpos;

  private ByteBuffer readbuf;

  /**
   * Serial of the last ensured packet accepted in order; it starts at 0, so the first ensured
   * packet, which carries serial 1, is taken as the next one.
   */
  private int lastser;

  /**
   * One bit per index already accepted for lastser, used to drop duplicates; it is cleared
   * whenever lastser moves.
   */
  private long idxmask;

  /**
   * Stays -1 while nothing is missing; otherwise it is the serial that must arrive next, with
   * index 0, before normal delivery resumes.
   */
  private int awaitingser = -1;

  /**
   * Out-of-order packets in ReadBuffer form, kept in ascending seridx order with their header
   * bytes still in front.
   */
  private ArrayList waitbuf = new ArrayList();

  /**
   * Outgoing serial, advanced modulo 256 by each ensured send; unensured sends reuse it.
   */
  private int nextser;

  /**
   * Outgoing index within nextser, advanced modulo 64 by every serial-tracked send and reset to -1
   * so that the first packet of a new serial gets index 0.
   */
  private int nextidx = 0;

  /**
   * Copies of recent ensured packets, oldest first, one per serial, capped at 41 entries by the
   * size check before each add.
   */
  private ArrayList sentbuf = new ArrayList();

  /**
   * Serial of the newest entry in sentbuf; getSentBuffer counts back from it.
   */
  private int sentser;

  /**
   * Rises on resend requests from the peer and falls on good traffic; passing 110 throws inside
   * addData, and that ends in close().
   */
  private volatile int errcount;

  /**
   * Fills only the top 5 header bits, which the receiver masks off.
   */
  Random crnd = new Random(System.currentTimeMillis());

  /**
   * Shared by every send path; each send resets it, so all of them must run under the connection
   * lock.
   */
  private final ByteBufferOutputStream bbos = new ByteBufferOutputStream(
      ByteBuffer.allocateDirect(16394));

  private final ByteBufferInputStream bbis = new ByteBufferInputStream();

  /**
   * Turns received bodies into objects; the default one stores the object in readobj for read to
   * pick up.
   */
  Transeiver trns = new UDPConnectionTranseiver();

  /**
   * Holds one object at a time; a newer arrival overwrites an older one that has not been read
   * yet.
   */
  Object readobj;

  /**
   * Replaces trns when the default transeiver receives its next object, so a caller can switch
   * decoders at a known message.
   */
  Transeiver nexttrns;

  Object attachment;


  public UDPConnection(ConnectionEngine e) {
    this.engine = e;
  }

  @Override
  public ConnectionEngine getConnectionEngine() {
    return this.engine;
  }


  /**
   * Builds a connection that is already connected (state 2) with no channel or key of its own, so
   * every send goes through the server's channel to remote.
   */
  UDPConnection(SocketAddress remote, SocketAddress local,
      UDPConnectionServer srv) throws IOException {
    this.server = srv;
    if (this.server == null) {
      GameSetting.printStackTrace(new StringBuilder()
          .append("UDPConnection server:").append(this.server).toString());
    }

    this.addr = remote;
    this.localaddr = local;
    this.sockchannel = null;
    this.key = null;

    this.engine = srv.engine;
    this.state = 2;
  }

  public synchronized void setInvestor(SocketAddress ia) {
    this.investoraddr = ia;
  }

  public synchronized Transeiver getTranseiver() {
    return this.trns;
  }


  @Override
  public synchronized void setTranseiver(Transeiver t) {
    this.trns = t;
  }

  @Override
  public void addConnectionListener(ConnectionListener l) {
    synchronized (this.listeners) {
      this.listeners.add(l);
    }
  }

  @Override
  public void removeConnectionListener(ConnectionListener l) {
    synchronized (this.listeners) {
      this.listeners.remove(l);
    }
  }

  @Override
  public void setAttachment(Object o) {
    this.attachment = o;
  }

  @Override
  public Object getAttachment() {
    return this.attachment;
  }


  public synchronized int getState() {
    return this.state;
  }


  public void connect(String serverid) throws IOException, InterruptedException {
    connect(serverid, 6000);
  }

  /**
   * Expects serverid as "host:port", split at the first colon. It makes up to two attempts, each
   * on a fresh channel, and sends up to three CONNECT messages per attempt. If neither attempt
   * reaches state 2, it sets state 4 and throws.
   */
  public void connect(String serverid, int timeout) throws IOException,
      InterruptedException {
    synchronized (this) {
      this.state = 1;
      TCPConnection c = null;
      int colon = serverid.indexOf(':');
      String servername = serverid.substring(0, colon);
      int port = Integer.parseInt(serverid.substring(colon + 1));
      SocketAddress address = new InetSocketAddress(servername, port);
      for (int attempt = 0; attempt < 2; attempt++) {
        DatagramChannel channel = DatagramChannel.open();
        // Raises the socket buffers to at least 32768 bytes for receive and 16384 bytes for send,
        // and never lowers them.
        if (channel.socket().getReceiveBufferSize() < 32768) {
          channel.socket().setReceiveBufferSize(32768);
        }
        if (channel.socket().getSendBufferSize() < 16384) {
          channel.socket().setSendBufferSize(16384);
        }
        channel.connect(address);
        this.sockchannel = channel;


        // sendMessage writes on sockchannel only when key is set, which register does; without a
        // key these CONNECT messages would go nowhere.
        this.engine.registerAndWait(this);
        for (int cnt = 0; cnt < 3; cnt++) {
          System.out.println(new StringBuilder().append("connecting cnt:")
              .append(cnt).toString());
          if (getState() != 1) {
            break;
          }
          sendMessage(13, address);
          // wait releases the monitor, so the receive path can set state 2 on CONNECT_OK and call
          // notifyAll; with the default 6000 each wait lasts at most 1000 ms.
          wait(timeout / 6);
        }

        if ((getState() == 2) || (attempt >= 2))
          break;
        System.out.println(new StringBuilder().append(
            "reopen and retry connecting cnt:").append(attempt).toString());
        // Closes the failed channel and drops its selection key before the next attempt opens a
        // new channel.
        if (this.sockchannel != null) {
          closer.removeConnection(this);
          this.sockchannel.close();
        }
        if (this.key != null) {
          this.key.attach(null);
          this.key.cancel();
          this.key = null;
        }
      }
      synchronized (this) {
        if (this.state != 2) {
          this.state = 4;
          throw new IOException("CONNECT FAILED!!!!");
        }
      }
      this.addr = address;
      System.out.println(new StringBuilder()
          .append("UDPConnection created : ").append(this.addr).toString());
    }


    // Starts the idle clock and shutdown tracking only after the handshake succeeded, and outside
    // the lock.
    this.pinger.incTime();

    closer.addConnection(this);
  }


  public void openBroadcast(SocketAddress bindAddress) throws IOException,
      InterruptedException {
    synchronized (this) {
      this.state = 1;
      this.broadcast = new DatagramSocket(bindAddress);
      this.state = 2;
      this.addr = bindAddress;
      System.out.println(new StringBuilder().append("broadcast open : local ")
          .append(this.broadcast.getLocalPort()).append(" - remote ")
          .append(this.broadcast.getRemoteSocketAddress()).toString());
      // Receiving thread for the bound socket; it feeds each datagram into addData with the
      // sender's address as the source.
      this.broadcastthread = new Thread("BroadcastServer Thread") {
        @Override
        public void run() {
          ByteBuffer bb = ByteBuffer.allocateDirect(32768);
          DatagramPacket p = new DatagramPacket(new byte[32768], 32768);
          while (true) {
            try {
              // receive blocks; an IOException, such as the one raised when closeInternal closes
              // the socket, ends the thread.
              UDPConnection.this.broadcast.receive(p);
            } catch (IOException ioe) {
              ioe.printStackTrace();
              return;
            }
            // The same direct buffer is reused for every packet, so addData must copy anything it
            // keeps, which it does through duplicatebb.
            bb.clear();
            bb.put(p.getData(), p.getOffset(), p.getLength());
            bb.limit(bb.position());
            bb.position(0);
            UDPConnection.this.addData(new InetSocketAddress(p.getAddress(), p.getPort()),
                bb);
          }
        }
      };
      this.broadcastthread.start();
    }
  }

  void register(Selector selector) {
    try {
      this.sockchannel.configureBlocking(false);
      // Interest set 1 is SelectionKey.OP_READ, and the connection itself is the attachment.
      this.key = this.sockchannel.register(selector, 1, this);
    } catch (ClosedChannelException cce) {
      cce.printStackTrace();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  @Override
  public void close() {
    synchronized (this) {
      // Only a connected link sends MSG_CLOSE. The message is not ensured and send errors are
      // ignored, because the local close goes ahead anyway.
      if (this.state != 2)
        return;
      try {
        sendMessage(16);
      } catch (IOException e) {
      }
    }
    closeInternal();
  }

  /**
   * Can run from any state and always ends in state 3. notifyAll wakes any connect or read waiting
   * on the monitor, and the closed event (id 0) fires after the lock is released.
   */
  private void closeInternal() {
    synchronized (this) {
      try {
        if (this.sockchannel != null) {
          closer.removeConnection(this);
          this.sockchannel.close();
        }
        if (this.key != null) {
          this.key.attach(null);
          this.key.cancel();
          this.key = null;
        }
        if (this.broadcast != null) {
          this.broadcast.close();
          this.broadcastthread.interrupt();
          this.broadcastthread = null;
        }
      } catch (IOException e) {
      }
      this.state = 3;
      notifyAll();
    }
    postEvent(0);

    // Interval 0 makes the pinger unregister from the timer.
    this.pinger.setInterval(0);
  }


  public void setAutoPing(int v) {
    this.pinger.setInterval(v);
  }

  public SocketAddress getRemoteAddress() {
    return this.addr;
  }

  public SocketAddress getLocalAddress() {
    return this.localaddr;
  }

  public synchronized void write(Object o, SocketAddress dest) throws IOException {
    this.bbos.reset();
    // 0x30000 equals 12 << 14, so the header carries MSG_ONETIMEDATA with serial and index 0 and
    // avoids serial checks at every receiver.
    int header = this.crnd.nextInt() & 0xF80000 | 0x30000;
    this.bbos.write(header >> 16);
    this.bbos.write(header >> 8);
    this.bbos.write(header);

    this.trns.send(o, dest, 0, this.bbos);

    this.bbos.finish();
    ByteBuffer bb = this.bbos.getByteBuffer();

    crypt(bb);

    int size = bb.remaining();
    // Packets of 32768 bytes or more are refused, which matches the receive buffer size of the
    // broadcast thread.
    if (size >= 32768) {
      throw new IOException(new StringBuilder()
          .append("broadcast packet size over!!! size:").append(size).toString());
    }
    byte[] b = new byte[size];
    bb.get(b);
    DatagramPacket p = new DatagramPacket(b, size, dest);
    this.broadcast.send(p);
  }

  int reserved = 0;
  private int req_delay_total;
  private int req_count;
  private int req_delay_max;


  @Override
  public synchronized void write(Object o, boolean ensure) throws IOException {
    // Ensured data starts a new serial, for example nextser 7 becomes 8 with index 0; plain data
    // keeps serial 7 and only takes the next index.
    if (ensure) {
      this.nextser = (this.nextser + 1 & 0xFF);
      this.nextidx = -1;
    }
    this.bbos.reset();
    int header = this.crnd.nextInt() & 0xF80000 | (ensure ? 11 : 10) << 14 | this.nextser << 6 | (this.nextidx =  (this.nextidx + 1) & 0x3F);
    this.bbos.write(header >> 16);
    this.bbos.write(header >> 8);
    this.bbos.write(header);

    this.trns.send(o, this.addr, 0, this.bbos);

    this.bbos.finish();
    ByteBuffer bb = this.bbos.getByteBuffer();
    // The copy is made after finish, so the stored bytes are exactly what goes on the wire, and a
    // resend can write them back unchanged.
    if (ensure) {
      if (this.sentbuf.size() > 40) {
        this.sentbuf.remove(0);
      }
      ByteBuffer eb = duplicatebb(bb);
      this.sentbuf.add(eb);
      this.sentser = this.nextser;
    }


    crypt(bb);

    bb.remaining();
    // A connection created by the server shares the server's channel, while a client writes to its
    // own connected channel.
    if (this.server != null)
      this.server.serverchannel.send(bb, this.addr);
    else {
        this.sockchannel.write(bb);
    }

    // Any send pushes the next idle ping back by one full interval.
    this.pinger.incTime();
  }


  @Override
  public synchronized void setNextTranseiver(Transeiver trns) {
    this.nexttrns = trns;
  }


  @Override
  public synchronized Object read(int timeout) throws IOException,
      InterruptedException {
    // Waits in four slices of timeout/4 and sends a PING after each empty slice to keep the peer
    // answering; early wake-ups from other notifyAll calls only re-check readobj.
    if (this.readobj == null) {
      for (int l = 0; l < 4; l++) {
        wait(timeout / 4);
        if (this.readobj != null)
          break;
        System.out.println(new StringBuilder().append("MADAKONAI..... ")
            .append(l).toString());

        sendMessage(18);
      }
    }
    if (this.readobj == null) {
      throw new IOException("read timeout....");
    }

    Object o = this.readobj;
    this.readobj = null;
    return o;
  }

  /**
   * Copies the remaining bytes into a heap buffer positioned at 0 and restores the source
   * position, so the caller can still send or parse the source.
   */
  static ByteBuffer duplicatebb(ByteBuffer bb) {
    ByteBuffer ret = ByteBuffer.allocate(bb.remaining());
    ret.limit(bb.remaining());
    int p = bb.position();
    ret.put(bb);
    bb.position(p);
    ret.position(0);
    return ret;
  }


  public synchronized void sendMessage(int msgid) throws IOException {
    sendMessage(msgid, null);
  }

  public synchronized void sendMessage(int msgid, Object arg) throws IOException {
    if ((this.state != 2) && (this.state != 1))
      return;

    // CONNECT, PING, PING_RET and CLOSE are not serial-tracked: they keep the current serial, take
    // the next index and are not stored for resend.
    boolean ensure = (msgid != 13) && (msgid != 18) && (msgid != 19) && (msgid != 16);


    if (ensure) {
      this.nextser = (this.nextser + 1 & 0xFF);
      this.nextidx = -1;
    }

    this.bbos.reset();
    int header = this.crnd.nextInt() & 0xF80000 | msgid << 14 | this.nextser << 6 | (this.nextidx = (this.nextidx + 1) & 0x3F);
    this.bbos.write(header >> 16);
    this.bbos.write(header >> 8);
    this.bbos.write(header);

    // The optional argument is written after the header as an externalized object; CONNECT sends
    // the target address this way.
    if (arg != null)
    {
      ExternalizerOutputStream eos = new ExternalizerOutputStream(this.bbos, false);
      eos.writeObject(arg);
    }
    this.bbos.finish();
    ByteBuffer bb = this.bbos.getByteBuffer();
    if (ensure) {
      if (this.sentbuf.size() > 40) {
        this.sentbuf.remove(0);
      }
      this.sentbuf.add(duplicatebb(bb));
      this.sentser = this.nextser;
    }

    crypt(bb);

    // Unlike write(Object, boolean), the route here depends on key, so a server-side connection,
    // which has no key, goes through the server channel.
    if (this.key != null)
      this.sockchannel.write(bb);
    else if (this.server != null) {
      this.server.serverchannel.send(bb, this.addr);
    }

    this.pinger.incTime();
  }

  public synchronized void sendResendRequest(int ser) throws IOException {
    if ((this.state != 2) && (this.state != 1))
      return;

    this.bbos.reset();
    // 0x50000 equals 20 << 14, which is MSG_RESENDREQ. The request is neither stored nor counted
    // in nextser or nextidx, so asking again never shifts the outgoing serial.
    int header = this.crnd.nextInt() & 0xF80000 | 0x50000 | ser << 6;
    this.bbos.write(header >> 16);
    this.bbos.write(header >> 8);
    this.bbos.write(header);

    this.bbos.finish();

    ByteBuffer bb = this.bbos.getByteBuffer();

    crypt(bb);

    if (this.key != null)
      this.sockchannel.write(bb);
    else
      this.server.serverchannel.send(bb, this.addr);
  }

  /**
   * Marks the link as failed (state 4), wakes waiters and stops pinging. It then posts event id 1,
   * where a normal close posts 0.
   */
  void addError(Object o) {
    synchronized (this) {
      this.state = 4;
      try {
        this.sockchannel.close();
      } catch (IOException e) {
      }
      notifyAll();
    }
    closer.removeConnection(this);

    TimerScheduler.getTimerScheduler().unregister(this.pinger, 0);

    postEvent(1);
  }

  /**
   * Any exception in here, including the error-count limit, is printed and ends in close().
   */
  void addData(SocketAddress src, ByteBuffer buf) {
    boolean consumereadbuf = false;
    try {
      crypt(buf);
      int header = (buf.get() & 0xFF) << 16 | (buf.get() & 0xFF) << 8 | buf.get() & 0xFF;

      // Example: header 0x02C1C3 gives msgid 11, serial 7 and index 3.
      int msgid = header >> 14 & 0x1F;
      int ser = header >> 6 & 0xFF;
      int idx = header & 0x3F;
      ByteBuffer bb;
      // A resend request is answered from sentbuf and handled completely here. Each request costs
      // 1 error point, and an unknown serial costs 10 more.
      if (msgid == 20) {
        synchronized (this) {
          if (++this.errcount > 110)
            throw new IOException(new StringBuilder()
                .append("Too many error count+1. getRequestDelayAVE:")
                .append(getRequestDelayAVE()).toString());
          bb = getSentBuffer(ser);
          if (bb == null) {
            this.errcount += 10;
            if (this.errcount > 110)
              throw new IOException(new StringBuilder()
                  .append("Too many error count+10. getRequestDelayAVE:")
                  .append(getRequestDelayAVE()).toString());
            return;
          }
          // Restoring the position keeps the stored copy whole for any later resend of the same
          // serial.
          int bp = bb.position();
          if (this.server != null)
            this.server.serverchannel.send(bb, this.addr);
          else {
            this.sockchannel.write(bb);
          }

          bb.position(bp);


          return;
        }
      }

      // While a serial is missing, every packet other than its index-0 packet is parked with its
      // header and the request is repeated.
      if (this.awaitingser >= 0) {
        if ((ser != this.awaitingser) || (idx != 0)) {
          buf.position(buf.position() - 3);
          addReadBuffer(header & 0x3FFF, duplicatebb(buf));
          sendResendRequest(this.awaitingser);
          return;
        }

        // The packet that was awaited becomes the new in-order serial, and the error count is
        // divided by 8.
        this.lastser = ser;
        this.idxmask = 0L;
        this.awaitingser = -1;

        this.errcount >>>= 3;
      }

      // Handles the current packet, then keeps pulling parked packets that have become next in
      // line until none fits.
      do
      {
        int accepted;
        Transeiver transeiver = null;
        synchronized (this) {
          // serialCheck returns -1 for a gap, which parks the packet and asks for a resend, 0 for
          // an old or duplicate packet, which is dropped, and 1 for a packet to deliver.
          accepted = serialCheck(msgid, ser, idx);
          switch (accepted) {
          case -1:
            System.out.println(new StringBuilder()
                .append("serialCheck failed : msg=").append(msgid).append(" ser=")
                .append(ser).append(" idx=").append(idx).append(" waiting for... ")
                .append(this.awaitingser).append("  time:").append(Clock.time())
                .toString());

            buf.position(buf.position() - 3);
            addReadBuffer(header & 0x3FFF, duplicatebb(buf));
            sendResendRequest(this.awaitingser);
            return;
          case 0:
            return;
          default:
            transeiver = this.trns;
          }
        }

        // The transeiver picked under the lock is called after releasing it, so received() can
        // take the lock itself.
        switch (msgid) {
        case 10:
        case 11:
        case 12:
          this.errcount = 0;
          this.errcount = Math.max(0, this.errcount - 15);
          this.bbis.setByteBuffer(buf);
          transeiver.received(src, 0, this.bbis);
          break;
        case 13:
          break;
        case 14:
          this.errcount = 0;
          this.bbis.setByteBuffer(buf);
          // Only a connection still in state 1 takes the local address sent by the peer; a
          // repeated CONNECT_OK is ignored.
          synchronized (this) {
            if (this.state != 1) {
              System.out.println("duplicate MSG_CONNECT_OK - ignored.");
            }
            else {
              ExternalizerInputStream eis = new ExternalizerInputStream(this.bbis, false);

              SocketAddress localAddress = (SocketAddress)eis.readObject();
              this.localaddr = localAddress;
              System.out.println(new StringBuilder()
                  .append("connect ok: local ip = ").append(localAddress).toString());

              this.state = 2;
              notifyAll();
            }
          }
          break;
        // The peer closed, so the link is torn down without sending MSG_CLOSE back.
        case 16:
          closeInternal();
          return;
        case 18:
          this.errcount = 0;
          sendMessage(19);
          break;
        case 19:
          this.errcount = 0;
          break;
        case 15:
          synchronized (this) {
            this.state = 4;
            notifyAll();
          }
          break;
        default:
          break;
        }
        if (this.waitbuf.size() == 0) {
          return;
        }


        // pick up the next buffered packet that follows the current serial
        header = -1;
        // Picks the first parked packet whose serial equals lastser or the one after it;
        // serialCheck then decides whether it can be delivered now.
        for (int j = 0; j < this.waitbuf.size(); j++) {
          ReadBuffer rb = (ReadBuffer)this.waitbuf.get(j);
          buf = rb.buf;
          int rser = rb.seridx >>> 6;
          // Parked buffers were decoded by crypt when they arrived, so only their header is parsed
          // again here.
          if ((rser == this.lastser) || (rser == (this.lastser + 1 & 0xFF))) {
            header = (buf.get() & 0xFF) << 16 | (buf.get() & 0xFF) << 8 | buf.get() & 0xFF;

            msgid = header >> 14 & 0x1F;
            ser = header >> 6 & 0xFF;
            idx = header & 0x3F;
            this.waitbuf.remove(j);
            break;
          }
        }

        // drop buffered packets too far ahead of the current serial
        for (int k = 0; k < this.waitbuf.size(); k++) {
          ReadBuffer rb = (ReadBuffer)this.waitbuf.get(k);
          int rser = rb.seridx >>> 6;
          if (rser < this.lastser)
            rser += 256;
          if (rser - this.lastser > 60) {
        	this.waitbuf.remove(k);
            k--;
          }
        }

      }
      while (header != -1);
    } catch (Exception e) {
      e.printStackTrace();

      close();
    }
  }

  /**
   * Applied to each outgoing buffer after it is built and to each incoming one before its header
   * is read; with an empty body the bytes pass through unchanged.
   */
  static void crypt(ByteBuffer buf)
  {
  }

  private int serialCheck(int msgid, int ser, int idx) {
    if (msgid == 12) {
      return 1;
    }

    // Unwraps lastser toward ser. With lastser 255 and ser 0 it becomes -1, so serial 0 is newer.
    // With lastser 2 and ser 250 it becomes 258, so serial 250 is old and dropped.
    int wrappedLastSer = this.lastser - ser >= 128 ? this.lastser - 256
        : (ser - this.lastser > 128 ? this.lastser + 256 : this.lastser);

    if (wrappedLastSer > ser) {
      return 0;
    }
    if (wrappedLastSer < ser) {
      // A newer serial is accepted only if it is the very next one and starts at index 0;
      // otherwise lastser+1 is recorded as the missing serial.
      if (ser != (this.lastser + 1 & 0xFF)) {
        this.awaitingser = (this.lastser + 1 & 0xFF);
        return -1;
      }
      if (idx != 0) {
        this.awaitingser = (this.lastser + 1 & 0xFF);
        return -1;
      }
      this.lastser = ser;
      this.idxmask = 0L;
      return 1;
    }

    if ((this.idxmask & 1L << idx) != 0L)
    {
      return 0;
    }
    this.idxmask |= 1L << idx;
    // Clears the three bits about half the ring away, at idx+31 to idx+33 modulo 64, so indices
    // that wrap past 63 within one serial are not taken for duplicates; idx 5 clears bits 36, 37
    // and 38.
    this.idxmask &= ~(1L << (idx + 31 & 0x3F) | 1L << (idx + 32 & 0x3F) | 1L << (idx + 33 & 0x3F));



    return 1;
  }

  /**
   * Turns a serial difference into a distance back in the range 0 to 255, for example -253 into 3,
   * and records it for the delay statistics.
   */
  protected int reqSerial(int dsel)
  {
    int delay = dsel >= 0 ? dsel : dsel + 256;
    this.req_delay_total += delay;
    this.req_count += 1;

    if (delay > this.req_delay_max) {
      this.req_delay_max = delay;
      System.out.println(new StringBuilder()
          .append("UDPConnection RequestSerial delay max:").append(delay)
          .append(", ave:").append(getRequestDelayAVE()).toString());
    }
    return delay;
  }

  protected float getRequestDelayAVE() {
    int total = 0;
    for (int i = 0; i < this.sentbuf.size(); i++) {
      total += ((ByteBuffer)this.sentbuf.get(i)).capacity();
    }
    System.out.println(new StringBuilder().append("sentbuf size:")
        .append(this.sentbuf.size()).append(", buf totalsize:").append(total).toString());

    // The division is done in int before the conversion to float, so a total of 7 over 2 requests
    // gives 3.0.
    return this.req_delay_total / this.req_count;
  }

  /**
   * Each entry in sentbuf holds one serial, so a distance of d serials back is entry size-1-d. For
   * example, sentser 5 and ser 3 give the third entry from the end; a distance beyond the stored
   * entries returns null.
   */
  private ByteBuffer getSentBuffer(int ser) {
    int dser = this.sentser - ser;
    int delay = reqSerial(dser);
    if (dser < 0) {
      if ((delay >= 40) || (delay >= this.sentbuf.size()))
        return null;
      return (ByteBuffer)this.sentbuf.get(this.sentbuf.size() - 1 - delay);
    }
    if (delay >= this.sentbuf.size())
      return null;
    return (ByteBuffer)this.sentbuf.get(this.sentbuf.size() - 1 - delay);
  }

  /**
   * seridx is serial*64+index, the low 14 header bits; serial 3 index 2 gives 194. Entries more
   * than 60 serials ahead are dropped and exact duplicates are skipped.
   */
  private void addReadBuffer(int seridx, ByteBuffer buf)
  {
    int rser = seridx >>> 6;
    if (rser < this.lastser)
      rser += 256;
    if (rser - this.lastser > 60) {
      return;
    }
    ReadBuffer entry = new ReadBuffer();
    entry.seridx = seridx;
    entry.buf = buf;
    // Scans from the end because packets mostly arrive in rising order, and inserts after the
    // first smaller key.
    for (int l = this.waitbuf.size() - 1; l >= 0; l--) {
      ReadBuffer rb = (ReadBuffer)this.waitbuf.get(l);
      if (rb.seridx == seridx) {
        return;
      }
      if (rb.seridx < seridx) {
        this.waitbuf.add(l + 1, entry);
        return;
      }
    }
    this.waitbuf.add(0, entry);
  }

  void postEvent(int id) {
    ConnectionEvent e = new ConnectionEvent(this, id);
    synchronized (this.listeners)
    {
      // Walks the list backward under its lock, so a listener must not add or remove listeners
      // from another thread while it waits on this connection.
      for (int l = this.listeners.size() - 1; l >= 0; l--)
        ((ConnectionListener)this.listeners.get(l)).connectionStateChanged(e);
    }
  }

  /**
   * Default receiver: it stores each decoded object in readobj and wakes read, switching first to
   * a pending next transeiver if one was set.
   */
  class UDPConnectionTranseiver extends DefaultTranseiver
  {
    UDPConnectionTranseiver()
    {
    }

    @Override
    public void received(Object src, int ch, Object o)
    {
      UDPConnection c = UDPConnection.this;
      synchronized (c) {
        if (UDPConnection.this.nexttrns != null) {
          UDPConnection.this.setTranseiver(UDPConnection.this.nexttrns);
          UDPConnection.this.nexttrns = null;
        }

        c.readobj = o;
        c.notifyAll();
      }
    }
  }

  /**
   * Sends a PING only when nothing was sent for a whole interval, because every send calls incTime
   * and pushes pingtime forward.
   */
  class Pinger implements Runnable
  {
    int pingtime;
    int pinginterval = 0;

    Pinger() {  } 
  synchronized void incTime() { this.pingtime = (Clock.time() + this.pinginterval); }

    synchronized void setInterval(int i)
    {
      // Registers with the shared timer when the interval becomes positive and unregisters at 0;
      // setting the same value again does nothing.
      if (i == this.pinginterval) return;

      this.pinginterval = i;
      if (i > 0)
        TimerScheduler.getTimerScheduler().register(this, 0);
      else
        TimerScheduler.getTimerScheduler().unregister(this, 0);
    }

    synchronized int getInterval()
    {
      return this.pinginterval;
    }

    public void run()
    {
      synchronized (this) {
        int t;
        // The timer can call run more often than the interval; it returns early until pingtime has
        // passed.
        if ((t = Clock.time()) < this.pingtime) return;
        this.pingtime = (t + this.pinginterval);
      }
      try
      {
        UDPConnection.this.sendMessage(18);
      } catch (IOException ioe) {
        // A failed ping closes the link locally.
        UDPConnection.this.closeInternal();
      }
    }
  }

  /**
   * Registers itself as a JVM shutdown hook on the first added connection. It holds connections by
   * WeakReference, so tracking does not keep them reachable.
   */
  static class ShotdownCloser extends Thread
  {
    boolean hookenabled;
    HashSet cons = new HashSet();

    synchronized void addConnection(UDPConnection c)
    {
      this.cons.add(new WeakReference(c));
      if (!this.hookenabled) {
        this.hookenabled = true;
        Runtime.getRuntime().addShutdownHook(this);
      }
    }

    synchronized void removeConnection(UDPConnection c)
    {
      for (Iterator it = this.cons.iterator(); it.hasNext();) {
        if (((WeakReference)it.next()).get() == c)
          it.remove();
      }
    }

    @Override
    public void run()
    {
      WeakReference[] snapshot;
      int l;
      // Takes a snapshot under the lock, because close calls removeConnection, which edits the set
      // during the loop.
      synchronized (this) {
        snapshot = (WeakReference[])this.cons.toArray(new WeakReference[this.cons.size()]);

        l = 0;
      }
      for (; l < snapshot.length; l++) {
        UDPConnection c = (UDPConnection)snapshot[l].get();
        if (c != null)
          c.close();
      }
    }
  }

  /**
   * A parked incoming packet: seridx is its serial*64+index key, and buf holds the header followed
   * by the body.
   */
  static class ReadBuffer
  {
    int seridx;
    ByteBuffer buf;
  }

  /**
   * Round-trip check for crypt: it applies crypt twice to a buffer of random bytes and prints
   * whether the result equals an untouched copy, every 50 ms, forever.
   */
  public static void main(String[] args)
    throws Exception
  {
    Random r = new Random(System.currentTimeMillis());
    while (true) {
      int num = 200 + (int)(r.nextFloat() * 100.0F);
      ByteBuffer bb = ByteBuffer.allocateDirect(num);
      for (int l = 0; l < num; l++) {
        bb.put((byte)r.nextInt());
      }
      bb.position(0).limit(num);
      ByteBuffer cc = ByteBuffer.allocateDirect(num);
      cc.put(bb);
      bb.position(0).limit(num);
      cc.position(0).limit(num);
      crypt(bb);
      crypt(bb);
      System.out.println(new StringBuilder().append("num : ").append(num)
          .append(" == ").append(bb.equals(cc)).toString());
      Thread.sleep(50L);
    }
  }
}
