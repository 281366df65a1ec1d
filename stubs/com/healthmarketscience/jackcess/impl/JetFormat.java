// Stand-in for the host database library's JetFormat: only the members that this library calls.
// Format facts from mdbtools' HACKING.
package com.healthmarketscience.jackcess.impl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.bouncycastle.crypto.engines.RC4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * The file format of a database, read from the version byte of its header page.
 */
public class JetFormat
{
  /** Jet4 (.mdb) */
  public static final JetFormat VERSION_4 = new JetFormat("VERSION_4");
  /** Access 2007 (.accdb) */
  public static final JetFormat VERSION_12 = new JetFormat("VERSION_12");
  /** Access 2010 */
  public static final JetFormat VERSION_14 = new JetFormat("VERSION_14");
  /** Access 2013 and 2016 */
  public static final JetFormat VERSION_16 = new JetFormat("VERSION_16");
  /** Access 2019 */
  public static final JetFormat VERSION_17 = new JetFormat("VERSION_17");

  private static final int OFFSET_VERSION = 0x14;
  /** page 0 bytes 0x18 to 0x97 are masked with the RC4 key stream of key 0x6b39dac7 */
  private static final byte[] HEADER_MASK = new byte[128];
  static {
    RC4Engine rc4 = new RC4Engine();
    rc4.init(true, new KeyParameter(new byte[]{(byte)0xc7, (byte)0xda, 0x39, 0x6b}));
    rc4.processBytes(new byte[HEADER_MASK.length], 0, HEADER_MASK.length, HEADER_MASK, 0);
  }

  public final int PAGE_SIZE = 4096;
  public final int OFFSET_MASKED_HEADER = 0x18;
  public final int OFFSET_ENCODING_KEY = 0x3e;
  public final int OFFSET_PASSWORD = 0x42;
  public final int SIZE_PASSWORD = 40;
  /** the creation date, a little-endian double of days */
  public final int OFFSET_HEADER_DATE = 0x72;

  private final String _name;

  private JetFormat(String name) {
    _name = name;
  }

  /** Returns a copy of the header mask. */
  public byte[] getHeaderMask() {
    return HEADER_MASK.clone();
  }

  public static JetFormat getFormat(FileChannel channel) throws IOException {
    ByteBuffer version = ByteBuffer.allocate(1);
    if(channel.read(version, OFFSET_VERSION) != 1) {
      throw new IOException("Empty database file");
    }
    switch(version.get(0)) {
    case 0x01: return VERSION_4;
    case 0x02: return VERSION_12;
    case 0x03: return VERSION_14;
    case 0x04: case 0x05: return VERSION_16;
    case 0x06: return VERSION_17;
    default:
      throw new IOException("Unknown database version " + version.get(0));
    }
  }

  @Override
  public String toString() {
    return _name;
  }
}
