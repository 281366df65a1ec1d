// Stand-in for the host database library's pass-through codec handler, for plain databases.
package com.healthmarketscience.jackcess.impl;

import java.nio.ByteBuffer;

/**
 * The codec handler of a plain database: pages are stored as they are.
 */
public class DefaultCodecHandler implements CodecHandler
{
  public static final CodecHandler INSTANCE = new DefaultCodecHandler();

  @Override
  public void decodePage(ByteBuffer page, int pageNumber) {
  }

  @Override
  public ByteBuffer encodePage(ByteBuffer page, int pageNumber) {
    return page;
  }
}
