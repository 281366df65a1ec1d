// Stand-in for the host database library's PageChannel: only the members that this library calls,
// doing real page I/O on the database file.
package com.healthmarketscience.jackcess.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

/**
 * Reads and writes the pages of a database file: the header page 0 is
 * unmasked on read and masked on write, every other page goes through the
 * codec handler.
 */
public class PageChannel
{
  private final FileChannel _channel;
  private final JetFormat _format;
  private CodecHandler _codecHandler = DefaultCodecHandler.INSTANCE;

  PageChannel(FileChannel channel, JetFormat format) {
    _channel = channel;
    _format = format;
  }

  void setCodecHandler(CodecHandler codecHandler) {
    _codecHandler = codecHandler;
  }

  /** Returns a new little-endian buffer of the given size. */
  public static ByteBuffer createBuffer(int size) {
    return wrap(new byte[size]);
  }

  /** Wraps the bytes in a little-endian buffer. */
  public static ByteBuffer wrap(byte[] bytes) {
    return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
  }

  public JetFormat getFormat() {
    return _format;
  }

  /** Reads and decodes the page into the buffer, which is left at position 0. */
  public void readPage(ByteBuffer buffer, int pageNumber) throws IOException {
    buffer.clear();
    long pos = (long)pageNumber * _format.PAGE_SIZE;
    while(buffer.hasRemaining()) {
      if(_channel.read(buffer, pos + buffer.position()) < 0) {
        throw new EOFException("Page " + pageNumber + " is past the end of the file");
      }
    }
    buffer.rewind();
    if(pageNumber == 0) {
      applyHeaderMask(buffer);
    } else {
      _codecHandler.decodePage(buffer, pageNumber);
    }
  }

  /** Encodes and writes the whole page, leaving the given buffer as it is. */
  public void writePage(ByteBuffer page, int pageNumber) throws IOException {
    ByteBuffer out;
    if(pageNumber == 0) {
      out = wrap(page.array().clone());
      applyHeaderMask(out);
    } else {
      out = _codecHandler.encodePage(page, pageNumber).duplicate();
    }
    out.rewind();
    long pos = (long)pageNumber * _format.PAGE_SIZE;
    while(out.hasRemaining()) {
      _channel.write(out, pos + out.position());
    }
  }

  private void applyHeaderMask(ByteBuffer page) {
    byte[] mask = _format.getHeaderMask();
    for(int i = 0; i < mask.length; ++i) {
      int pos = _format.OFFSET_MASKED_HEADER + i;
      page.put(pos, (byte)(page.get(pos) ^ mask[i]));
    }
  }

  /** Pages are written straight to the file, so there is no write to start. */
  public void startWrite() {
  }

  /** Pages are written straight to the file, so there is no write to finish. */
  public void finishWrite() {
  }

  public void flush() throws IOException {
    _channel.force(true);
  }
}
