/*
 * Decrypts and encrypts the pages of an agile-encrypted database. create reads the encryption
 * block from the decoded header, and AgileEncryptionProvider checks the password and recovers the
 * key value. Each cryptPage call then hands the page to the provider together with the block bytes
 * that the base class derives from the encoding key and the page number.
 */
package com.healthmarketscience.jackcess.crypt.impl;

import com.healthmarketscience.jackcess.crypt.impl.office.AgileEncryptionProvider;
import com.healthmarketscience.jackcess.crypt.impl.office.XmlEncryptionDescriptor;
import com.healthmarketscience.jackcess.impl.JetFormat;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The codec handler of an office (agile) encrypted accdb database.
 */
public class OfficeCryptCodecHandler extends BaseCryptCodecHandler
{
  private final AgileEncryptionProvider _provider;

  private OfficeCryptCodecHandler(ByteBuffer header, JetFormat format,
                                  AgileEncryptionProvider provider) {
    super(header, format);
    _provider = provider;
  }

  /**
   * Reads the encryption block of the decoded header page (length, version,
   * reserved, then the XML descriptor) and checks the password.
   */
  public static OfficeCryptCodecHandler create(ByteBuffer header,
                                               JetFormat format,
                                               String password) {
    int offset = OfficeEncryptionHandler.ENCRYPTION_INFO_OFFSET;
    // The length is unsigned and counts from just after itself, so the XML runs from offset+10 to
    // offset+2+len and is len - 8 bytes long; e.g. len 1000 gives 992 bytes.
    int len = header.getShort(offset) & 0xFFFF;
    short major = header.getShort(offset + 2);
    short minor = header.getShort(offset + 4);
    if((major != OfficeEncryptionHandler.AGILE_VERSION_MAJOR) ||
       (minor != OfficeEncryptionHandler.AGILE_VERSION_MINOR)) {
      throw new UnsupportedOperationException(
          "Unsupported database encryption (version " + major + "." + minor +
          ")");
    }
    byte[] xml = Arrays.copyOfRange(header.array(), offset + 10,
                                    offset + 2 + len);
    // A wrong password throws IllegalStateException here, from the provider's constructor, so no
    // handler is returned.
    return new OfficeCryptCodecHandler(
        header, format, new AgileEncryptionProvider(
            XmlEncryptionDescriptor.parse(xml), password));
  }

  @Override
  protected void cryptPage(byte[] pageBytes, byte[] blockBytes,
                           boolean encrypt) {
    _provider.cryptPage(blockBytes, pageBytes, encrypt);
  }

  /** Returns the password bytes (UTF-16LE). */
  public static byte[] getPasswordBytes(String password) {
    // UTF-16LE gives two bytes per char, e.g. 12 bytes for "secret".
    return password.getBytes(StandardCharsets.UTF_16LE);
  }
}
