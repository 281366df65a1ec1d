package com.healthmarketscience.jackcess.crypt;

import com.healthmarketscience.jackcess.crypt.impl.BaseCryptCodecHandler;
import com.healthmarketscience.jackcess.crypt.impl.OfficeCryptCodecHandler;
import com.healthmarketscience.jackcess.impl.CodecHandler;
import com.healthmarketscience.jackcess.impl.CodecProvider;
import com.healthmarketscience.jackcess.impl.DefaultCodecHandler;
import com.healthmarketscience.jackcess.impl.JetFormat;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * Opens plain and office-password encrypted databases: a plain database
 * (encoding key 0) gets the pass-through handler, an office encrypted one the
 * handler that decrypts it with the password.
 */
public class CryptCodecProvider implements CodecProvider
{
  private final String _password;

  public CryptCodecProvider(String password) {
    _password = password;
  }

  @Override
  public CodecHandler createHandler(PageChannel channel, Charset charset)
      throws IOException
  {
    JetFormat format = channel.getFormat();
    ByteBuffer header = BaseCryptCodecHandler.readHeaderPage(channel);
    if(header.getInt(format.OFFSET_ENCODING_KEY) == 0) {
      return DefaultCodecHandler.INSTANCE;
    }
    return OfficeCryptCodecHandler.create(header, format, _password);
  }
}
