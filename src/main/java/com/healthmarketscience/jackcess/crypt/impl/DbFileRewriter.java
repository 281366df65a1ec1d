package com.healthmarketscience.jackcess.crypt.impl;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Raw page I/O on a database file, page n standing at n * pageSize.
 */
public class DbFileRewriter
{
  private DbFileRewriter() {
  }

  /** Returns the number of whole pages in the file. */
  public static int countPages(Path file, int pageSize) throws IOException {
    return (int)(Files.size(file) / pageSize);
  }

  /** Reads the raw page into the buffer, which is left at position 0. */
  public static void readPage(FileChannel channel, ByteBuffer page,
                              int pageNumber, int pageSize)
      throws IOException
  {
    page.clear().limit(pageSize);
    long pos = (long)pageNumber * pageSize;
    while(page.hasRemaining()) {
      if(channel.read(page, pos + page.position()) < 0) {
        throw new EOFException("Page " + pageNumber + " is past the end of the file");
      }
    }
    page.rewind();
  }

  /** Writes the first pageSize bytes of the buffer as the raw page. */
  public static void writePage(FileChannel channel, ByteBuffer page,
                               int pageNumber, int pageSize)
      throws IOException
  {
    page.clear().limit(pageSize);
    long pos = (long)pageNumber * pageSize;
    while(page.hasRemaining()) {
      channel.write(page, pos + page.position());
    }
  }
}
