package com.healthmarketscience.jackcess.crypt.impl;

import com.healthmarketscience.jackcess.impl.CodecHandler;
import com.healthmarketscience.jackcess.impl.JetFormat;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.InvalidCipherTextException;

/**
 * Base class of the codec handlers of encrypted databases: each page but the
 * header is en/decrypted with block bytes made of the database encoding key
 * and the page number.  Also holds the helpers shared by the crypt code.
 */
public abstract class BaseCryptCodecHandler implements CodecHandler
{
  private static final SecureRandom RANDOM = new SecureRandom();

  private final byte[] _encodingKey = new byte[4];

  protected BaseCryptCodecHandler(ByteBuffer header, JetFormat format) {
    PageChannel.wrap(_encodingKey).putInt(
        header.getInt(format.OFFSET_ENCODING_KEY));
  }

  @Override
  public void decodePage(ByteBuffer page, int pageNumber) {
    cryptPage(page.array(), applyPageNumber(_encodingKey, 0, pageNumber),
              false);
  }

  @Override
  public ByteBuffer encodePage(ByteBuffer page, int pageNumber) {
    byte[] bytes = page.array().clone();
    cryptPage(bytes, applyPageNumber(_encodingKey, 0, pageNumber), true);
    return PageChannel.wrap(bytes);
  }

  /** Encrypts or decrypts the page bytes in place. */
  protected abstract void cryptPage(byte[] pageBytes, byte[] blockBytes,
                                    boolean encrypt);

  /** Returns a new random database encoding key, never 0 (0 means plain). */
  public static int createEncodingKey() {
    int key;
    do {
      key = RANDOM.nextInt();
    } while(key == 0);
    return key;
  }

  /** Masks or unmasks (XOR) the masked part of the header page. */
  public static void applyHeaderMask(ByteBuffer page, JetFormat format) {
    byte[] mask = format.getHeaderMask();
    for(int i = 0; i < mask.length; ++i) {
      int pos = format.OFFSET_MASKED_HEADER + i;
      page.put(pos, (byte)(page.get(pos) ^ mask[i]));
    }
  }

  /** Reads the decoded header page 0. */
  public static ByteBuffer readHeaderPage(PageChannel channel)
      throws IOException
  {
    ByteBuffer page = PageChannel.createBuffer(channel.getFormat().PAGE_SIZE);
    channel.readPage(page, 0);
    return page;
  }

  /**
   * Returns a copy of the 4 key bytes at the offset, XORed with the
   * little-endian page number.
   */
  public static byte[] applyPageNumber(byte[] key, int offset, int pageNumber) {
    byte[] bytes = Arrays.copyOfRange(key, offset, offset + 4);
    for(int i = 0; i < bytes.length; ++i) {
      bytes[i] ^= (byte)(pageNumber >>> (8 * i));
    }
    return bytes;
  }

  public static int bits2bytes(int bits) {
    return (bits + 7) / 8;
  }

  /** Returns the hash of the given byte arrays, in order. */
  public static byte[] hash(Digest digest, byte[]... bytes) {
    for(byte[] b : bytes) {
      digest.update(b, 0, b.length);
    }
    byte[] hash = new byte[digest.getDigestSize()];
    digest.doFinal(hash, 0);
    return hash;
  }

  public static BufferedBlockCipher encryptInit(BufferedBlockCipher cipher,
                                                CipherParameters params) {
    cipher.init(true, params);
    return cipher;
  }

  public static BufferedBlockCipher decryptInit(BufferedBlockCipher cipher,
                                                CipherParameters params) {
    cipher.init(false, params);
    return cipher;
  }

  /** Runs all the bytes through the initialized cipher. */
  public static byte[] processBytesFully(BufferedBlockCipher cipher,
                                         byte[] bytes) {
    byte[] out = new byte[cipher.getOutputSize(bytes.length)];
    try {
      int len = cipher.processBytes(bytes, 0, bytes.length, out, 0);
      len += cipher.doFinal(out, len);
      return ((len == out.length) ? out : Arrays.copyOf(out, len));
    } catch(InvalidCipherTextException e) {
      throw new IllegalStateException(e);
    }
  }
}
