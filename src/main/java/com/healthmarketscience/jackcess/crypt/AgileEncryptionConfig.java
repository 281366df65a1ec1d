/*
 * Holds the settings of one agile key encryptor as immutable values: cipher, chaining mode, hash,
 * key length in bits, salt size in bytes and spin count. Each enum carries the name that appears
 * in the encryption XML, which XmlEncryptionDescriptor matches when it parses. The cipher and hash
 * enums also carry their block and digest sizes, which getBlockSize and getHashSize read through.
 */
package com.healthmarketscience.jackcess.crypt;

/**
 * The algorithms and strength of office agile encryption.  The block size
 * follows the cipher and the hash size follows the hash.
 */
public class AgileEncryptionConfig
{
  /** AES-256 in CBC mode with SHA512, a 16 byte salt and 100000 spins */
  public static final AgileEncryptionConfig DEFAULT = new AgileEncryptionConfig(
      CipherAlgorithm.AES, ChainingMode.CBC, HashAlgorithm.SHA512, 256, 16,
      100000);

  public enum CipherAlgorithm
  {
    /**
     * 16 is the AES block size in bytes, whatever the key length.
     */
    AES("AES", 16);

    private final String _xmlName;
    private final int _blockSize;

    CipherAlgorithm(String xmlName, int blockSize) {
      _xmlName = xmlName;
      _blockSize = blockSize;
    }

    public String getXmlName() {
      return _xmlName;
    }
  }

  public enum ChainingMode
  {
    CBC("ChainingModeCBC"), CFB("ChainingModeCFB");

    private final String _xmlName;

    ChainingMode(String xmlName) {
      _xmlName = xmlName;
    }

    public String getXmlName() {
      return _xmlName;
    }
  }

  public enum HashAlgorithm
  {
    /**
     * The second value is the digest size in bytes, e.g. 64 for SHA-512.
     */
    SHA1("SHA1", 20), SHA256("SHA256", 32), SHA384("SHA384", 48),
    SHA512("SHA512", 64);

    private final String _xmlName;
    private final int _hashSize;

    HashAlgorithm(String xmlName, int hashSize) {
      _xmlName = xmlName;
      _hashSize = hashSize;
    }

    public String getXmlName() {
      return _xmlName;
    }
  }

  private final CipherAlgorithm _cipher;
  private final ChainingMode _chaining;
  private final HashAlgorithm _hash;
  private final int _keyBits;
  private final int _saltSize;
  private final int _spinCount;

  /**
   * Values are stored as given. The descriptor builds its page-encryption config here with a spin
   * count of 0, and keyBits of 256 becomes 32 key bytes through bits2bytes.
   */
  public AgileEncryptionConfig(CipherAlgorithm cipher, ChainingMode chaining,
                               HashAlgorithm hash, int keyBits, int saltSize,
                               int spinCount) {
    _cipher = cipher;
    _chaining = chaining;
    _hash = hash;
    _keyBits = keyBits;
    _saltSize = saltSize;
    _spinCount = spinCount;
  }

  public CipherAlgorithm getCipher() {
    return _cipher;
  }

  public ChainingMode getChaining() {
    return _chaining;
  }

  public HashAlgorithm getHash() {
    return _hash;
  }

  public int getKeyBits() {
    return _keyBits;
  }

  public int getSaltSize() {
    return _saltSize;
  }

  public int getSpinCount() {
    return _spinCount;
  }

  public int getBlockSize() {
    return _cipher._blockSize;
  }

  public int getHashSize() {
    return _hash._hashSize;
  }
}
