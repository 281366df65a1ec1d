package com.healthmarketscience.jackcess.crypt.impl.office;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.impl.BaseCryptCodecHandler;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.util.Arrays;

import org.bouncycastle.crypto.Digest;

/**
 * Reads office agile encryption (MS-OFFCRYPTO): verifies the password against
 * the encryption descriptor, decrypts the key value and en/decrypts pages
 * with it.  {@link AgileEncryptionWriter} is its inverse.
 */
public class AgileEncryptionProvider
{
  /** block key of the encrypted verifier hash input */
  public static final byte[] VERIFIER_INPUT_BLOCK = {
    (byte)0xfe, (byte)0xa7, (byte)0xd2, (byte)0x76,
    (byte)0x3b, (byte)0x4b, (byte)0x9e, (byte)0x79};
  /** block key of the encrypted verifier hash value */
  public static final byte[] VERIFIER_VALUE_BLOCK = {
    (byte)0xd7, (byte)0xaa, (byte)0x0f, (byte)0x6d,
    (byte)0x30, (byte)0x61, (byte)0x34, (byte)0x4e};
  /** block key of the encrypted key value */
  public static final byte[] KEY_VALUE_BLOCK = {
    (byte)0x14, (byte)0x6e, (byte)0x0b, (byte)0xe7,
    (byte)0xab, (byte)0xac, (byte)0xd0, (byte)0xd6};
  /** the byte that derived keys and IVs are padded with */
  private static final byte FILL = 0x36;

  private final XmlEncryptionDescriptor _descriptor;
  private final byte[] _keyValue;

  /**
   * @throws IllegalStateException if the password is wrong
   */
  public AgileEncryptionProvider(XmlEncryptionDescriptor descriptor,
                                 String password) {
    _descriptor = descriptor;
    AgileEncryptionConfig pwdConfig = descriptor.getPasswordKeyConfig();
    AgileEncryptionWriter pwdKey = new AgileEncryptionWriter(
        pwdConfig, password, null, descriptor.getPasswordSalt(), null, null);
    byte[] verifierInput = Arrays.copyOf(
        pwdKey.unwrapVerifierHashInput(
            descriptor.getEncryptedVerifierHashInput()),
        pwdConfig.getSaltSize());
    byte[] expected = BaseCryptCodecHandler.hash(
        XmlEncryptionDescriptor.initDigest(pwdConfig.getHash().getXmlName()),
        verifierInput);
    byte[] actual = pwdKey.unwrapVerifierHashValue(
        descriptor.getEncryptedVerifierHashValue());
    // the decrypted verifier hash value may be padded past the hash
    if((actual.length < expected.length) ||
       !Arrays.equals(expected, 0, expected.length,
                      actual, 0, expected.length)) {
      throw new IllegalStateException("Incorrect password provided");
    }
    _keyValue = Arrays.copyOf(
        pwdKey.unwrapKeyValue(descriptor.getEncryptedKeyValue()),
        BaseCryptCodecHandler.bits2bytes(
            descriptor.getKeyDataConfig().getKeyBits()));
  }

  /**
   * Encrypts or decrypts a page in place with the key value, the key data
   * salt and the block bytes of the page.
   */
  public void cryptPage(byte[] blockBytes, byte[] pageBytes, boolean encrypt) {
    AgileEncryptionWriter.cryptPage(_descriptor.getKeyDataConfig(), _keyValue,
                                    _descriptor.getKeyDataSalt(), blockBytes,
                                    pageBytes, encrypt);
  }

  /** Pads the bytes with zeros to a whole number of blocks. */
  public static byte[] padToBlockSize(byte[] bytes, int blockSize) {
    int blocks = (bytes.length + blockSize - 1) / blockSize;
    return Arrays.copyOf(bytes, blocks * blockSize);
  }

  /**
   * Returns the IV: the salt (no block key) or the hash of the salt and the
   * block key, cut to the block size or padded with 0x36.
   */
  public static byte[] deriveIV(Digest digest, byte[] salt, byte[] blockKey,
                                int blockSize) {
    byte[] iv = ((blockKey == null) ? salt :
                 BaseCryptCodecHandler.hash(digest, salt, blockKey));
    return fit(iv, blockSize);
  }

  /**
   * Returns the key derived from the password: H0 = H(salt + password), then
   * Hi = H(LE32(i) + Hi-1) for each spin, then H(Hn + blockKey), cut to the
   * key length or padded with 0x36.
   */
  public static byte[] deriveKey(Digest digest, byte[] pwdBytes, byte[] salt,
                                 int spinCount, byte[] blockKey,
                                 int keyLength) {
    byte[] hash = BaseCryptCodecHandler.hash(digest, salt, pwdBytes);
    byte[] iterator = new byte[4];
    for(int i = 0; i < spinCount; ++i) {
      PageChannel.wrap(iterator).putInt(0, i);
      hash = BaseCryptCodecHandler.hash(digest, iterator, hash);
    }
    return fit(BaseCryptCodecHandler.hash(digest, hash, blockKey), keyLength);
  }

  private static byte[] fit(byte[] bytes, int length) {
    byte[] fitted = Arrays.copyOf(bytes, length);
    if(length > bytes.length) {
      Arrays.fill(fitted, bytes.length, length, FILL);
    }
    return fitted;
  }
}
