// Stand-in for the host database library's DatabaseImpl: only the members that this library calls.
// Its tables are a plain stand-in (TableImpl) that meets no rows.
package com.healthmarketscience.jackcess.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.TimeZone;

/**
 * An open database file.
 */
public class DatabaseImpl
{
  private final FileChannel _channel;
  private final PageChannel _pageChannel;

  private DatabaseImpl(FileChannel channel, PageChannel pageChannel) {
    _channel = channel;
    _pageChannel = pageChannel;
  }

  /**
   * Opens the database file (or the given channel to it), reading its format
   * and taking the codec handler of the provider (pass-through without one).
   */
  public static DatabaseImpl open(Path mdbFile, boolean readOnly,
                                  FileChannel channel, boolean autoSync,
                                  Charset charset, TimeZone timeZone,
                                  CodecProvider provider,
                                  boolean ignoreSystemCatalogIndex)
      throws IOException
  {
    if(channel == null) {
      channel = (readOnly ?
                 FileChannel.open(mdbFile, StandardOpenOption.READ) :
                 FileChannel.open(mdbFile, StandardOpenOption.READ,
                                  StandardOpenOption.WRITE));
    }
    try {
      PageChannel pageChannel = new PageChannel(channel,
                                                JetFormat.getFormat(channel));
      if(provider != null) {
        pageChannel.setCodecHandler(provider.createHandler(pageChannel, charset));
      }
      return new DatabaseImpl(channel, pageChannel);
    } catch(IOException | RuntimeException e) {
      channel.close();
      throw e;
    }
  }

  public PageChannel getPageChannel() {
    return _pageChannel;
  }

  /** Returns the named system table (a stand-in that meets no rows). */
  public TableImpl getSystemTable(String name) {
    return new TableImpl();
  }

  public void flush() throws IOException {
    _pageChannel.flush();
  }

  public void close() throws IOException {
    _channel.close();
  }

  /**
   * Returns the mask of the password field of the decoded header page: the
   * whole days of the creation date as a 4-byte little-endian int.
   */
  public static byte[] getPasswordMask(ByteBuffer buffer, JetFormat format) {
    byte[] mask = new byte[4];
    PageChannel.wrap(mask).putInt((int)buffer.getDouble(format.OFFSET_HEADER_DATE));
    return mask;
  }
}
