// Stand-in for the host database library's CodecProvider: only the members that this library calls.
package com.healthmarketscience.jackcess.impl;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Given to {@link DatabaseImpl#open}, it makes the codec handler for the
 * database that is opened.
 */
public interface CodecProvider
{
  CodecHandler createHandler(PageChannel channel, Charset charset)
    throws IOException;
}
