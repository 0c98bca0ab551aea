package raldelin.util;

import java.nio.ByteBuffer;

public class ByteBufferPool {

  ByteBuffer[] buf;

  public ByteBuffer popBuffer(int size) {

    return null;
  }

  public void pushBuffer(ByteBuffer buf) {
  }

}
