// Stand-in for the host database library's CodecHandler: only the members that this library calls.
package com.healthmarketscience.jackcess.impl;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes the pages (all but the header page 0) read from a database file and
 * encodes those written to it.
 */
public interface CodecHandler
{
  /** Decodes the page read from the file in place. */
  void decodePage(ByteBuffer page, int pageNumber) throws IOException;

  /** Returns the page as it is written to the file, leaving the given one as it is. */
  ByteBuffer encodePage(ByteBuffer page, int pageNumber) throws IOException;
}
