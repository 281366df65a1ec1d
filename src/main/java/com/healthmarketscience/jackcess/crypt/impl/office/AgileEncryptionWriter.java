/*
 * Generates the data for password-based agile encryption and serializes it as the XML encryption
 * descriptor. The instance holds the config, the password bytes, two salts, the page key and a
 * verifier input. crypt derives a wrapping key from the password, the password salt, the spin
 * count and a per-purpose block value, and uses an IV taken from the password salt. wrap and
 * unwrap both go through crypt, so they are exact inverses for the same block value.
 * createDescriptor wraps the verifier and key values and writes them as base64 attributes. The
 * static cryptPage encrypts pages with the key value and an IV derived from the key data salt and
 * the page's block bytes.
 */
package com.healthmarketscience.jackcess.crypt.impl.office;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.impl.BaseCryptCodecHandler;
import com.healthmarketscience.jackcess.crypt.impl.OfficeCryptCodecHandler;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.BufferedBlockCipher;
import org.bouncycastle.crypto.DefaultBufferedBlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;

/**
 * Writes the data needed for office agile encryption, the inverse of
 * {@link AgileEncryptionProvider}.  This handles the password based key
 * wrapping and the generation of the encryption descriptor to store in the
 * encrypted database.
 * <p>
 * Note that only the "password" key encryptor is supported (no certificate
 * encryption).
 */
public class AgileEncryptionWriter
{
  /**
   * Used as the default namespace of the root encryption element.
   */
  static final String ENC_NS =
      "http://schemas.microsoft.com/office/2006/encryption";
  /**
   * Used both as the p prefix namespace and as the uri of the single keyEncryptor element.
   */
  static final String PWD_NS =
      "http://schemas.microsoft.com/office/2006/keyEncryptor/password";
  private static final String XML_PROLOG =
      "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\r\n";
  private static final Base64.Encoder B64_ENC = Base64.getEncoder();
  /**
   * A single shared generator supplies every salt, key and verifier created by the short
   * constructor.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  private final AgileEncryptionConfig _config;
  private final byte[] _pwdBytes;
  /**
   * Appears as the keyData saltValue and is the salt PageEncrypter passes in for per-page IVs.
   */
  private final byte[] _keyDataSalt;
  /**
   * Salt for deriving the password key and the wrapping IV; written as the saltValue of
   * p:encryptedKey.
   */
  private final byte[] _pwdSalt;
  /**
   * The page encryption key itself, stored in the descriptor only in its wrapped form.
   */
  private final byte[] _keyValue;
  private final byte[] _verifierInput;

  public AgileEncryptionWriter(AgileEncryptionConfig config, String password) {
    // Both salts and the verifier input are saltSize random bytes, while the key value length
    // comes from keyBits through bits2bytes.
    this(config, password, randomBytes(config.getSaltSize()),
         randomBytes(config.getSaltSize()),
         randomBytes(BaseCryptCodecHandler.bits2bytes(config.getKeyBits())),
         randomBytes(config.getSaltSize()));
  }

  /**
   * The arrays are kept as given without copying, so passing fixed values yields the same
   * descriptor each time.
   */
  public AgileEncryptionWriter(AgileEncryptionConfig config, String password,
                               byte[] keyDataSalt, byte[] pwdSalt,
                               byte[] keyValue, byte[] verifierInput) {
    _config = config;
    _pwdBytes = OfficeCryptCodecHandler.getPasswordBytes(password);
    _keyDataSalt = keyDataSalt;
    _pwdSalt = pwdSalt;
    _keyValue = keyValue;
    _verifierInput = verifierInput;
  }

  /**
   * Returns the internal array itself, not a copy; PageEncrypter keeps this reference as the page
   * key.
   */
  public byte[] getKeyValue() {
    return _keyValue;
  }

  public byte[] getKeyDataSalt() {
    return _keyDataSalt;
  }

  public byte[] encryptVerifierHashInput() {
    return wrap(AgileEncryptionProvider.VERIFIER_INPUT_BLOCK, _verifierInput);
  }

  public byte[] encryptVerifierHashValue() {
    // The hash of the verifier input is padded to the config block size before it is wrapped under
    // its own block value.
    byte[] hashed = AgileEncryptionProvider.padToBlockSize(
        BaseCryptCodecHandler.hash(digest(), _verifierInput),
        _config.getBlockSize());
    return wrap(AgileEncryptionProvider.VERIFIER_VALUE_BLOCK, hashed);
  }

  public byte[] unwrapKeyValue(byte[] wrapped) {
    return unwrap(AgileEncryptionProvider.KEY_VALUE_BLOCK, wrapped);
  }

  public byte[] unwrapVerifierHashInput(byte[] wrapped) {
    return unwrap(AgileEncryptionProvider.VERIFIER_INPUT_BLOCK, wrapped);
  }

  public byte[] unwrapVerifierHashValue(byte[] wrapped) {
    return unwrap(AgileEncryptionProvider.VERIFIER_VALUE_BLOCK, wrapped);
  }

  /**
   * Uses the same key derivation and IV as wrap, so applying unwrap to a wrap result with the same
   * block value gives back the original bytes.
   */
  private byte[] unwrap(byte[] blockBytes, byte[] wrapped) {
    return crypt(blockBytes, wrapped, false);
  }

  public byte[] encryptKeyValue() {
    return wrap(AgileEncryptionProvider.KEY_VALUE_BLOCK, _keyValue);
  }

  /**
   * Creates the full encryption descriptor (the XML document) to write to the
   * database header page.
   */
  public byte[] createDescriptor() {
    // saltValue is added after the algorithm attributes, and because the map keeps insertion order
    // it is written last.
    Map<String, Object> keyDataAttrs = algorithmAttrs();
    keyDataAttrs.put("saltValue", _keyDataSalt);

    // Each of the three wrapped values runs the full spin-count key derivation again inside crypt.
    Map<String, Object> encryptedKeyAttrs = attrs(
        "spinCount", _config.getSpinCount());
    encryptedKeyAttrs.putAll(algorithmAttrs());
    encryptedKeyAttrs.put("saltValue", _pwdSalt);
    encryptedKeyAttrs.put("encryptedVerifierHashInput",
                          encryptVerifierHashInput());
    encryptedKeyAttrs.put("encryptedVerifierHashValue",
                          encryptVerifierHashValue());
    encryptedKeyAttrs.put("encryptedKeyValue", encryptKeyValue());

    // Nesting is encryption, then keyData and keyEncryptors, then keyEncryptor, then
    // p:encryptedKey; keyEncryptors is given no attributes.
    StringBuilder xml = new StringBuilder(XML_PROLOG);
    startElement(xml, "encryption",
                 attrs("xmlns", ENC_NS, "xmlns:p", PWD_NS));
    emptyElement(xml, "keyData", keyDataAttrs);
    startElement(xml, "keyEncryptors", Map.of());
    startElement(xml, "keyEncryptor", attrs("uri", PWD_NS));
    emptyElement(xml, "p:encryptedKey", encryptedKeyAttrs);
    endElement(xml, "keyEncryptor");
    endElement(xml, "keyEncryptors");
    endElement(xml, "encryption");
    // OfficeEncryptionHandler.fillHeaderPage copies these bytes into the header page and rejects
    // them if they do not fit.
    return xml.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * Creates a set of attributes (keeps the order so that the generated xml is
   * deterministic), the given values must be name/value pairs.
   */
  private static Map<String, Object> attrs(Object... nameValues) {
    Map<String, Object> attrs = new LinkedHashMap<>();
    // Reads pairs; an odd-length array fails on the last name, a non-String name throws
    // ClassCastException, and a repeated name keeps its first position but takes the later value.
    for(int i = 0; i < nameValues.length; i += 2) {
      attrs.put((String)nameValues[i], nameValues[i + 1]);
    }
    return attrs;
  }

  private Map<String, Object> algorithmAttrs() {
    return attrs("saltSize", _config.getSaltSize(),
                 "blockSize", _config.getBlockSize(),
                 "keyBits", _config.getKeyBits(),
                 "hashSize", _config.getHashSize(),
                 "cipherAlgorithm", _config.getCipher().getXmlName(),
                 "cipherChaining", _config.getChaining().getXmlName(),
                 "hashAlgorithm", _config.getHash().getXmlName());
  }


  /**
   * Appends a start element tag (attributes in the order of the map) to the
   * buffer.
   */
  private static void startElement(StringBuilder buf, String name,
                                   Map<String, Object> attrs) {
    appendElement(buf, name, attrs, false);
  }

  /**
   * Appends an empty element tag (attributes in the order of the map) to the
   * buffer.
   */
  private static void emptyElement(StringBuilder buf, String name,
                                   Map<String, Object> attrs) {
    appendElement(buf, name, attrs, true);
  }

  /**
   * Appends an end element tag to the buffer.
   */
  private static void endElement(StringBuilder buf, String name) {
    buf.append("</").append(name).append('>');
  }

  private static void appendElement(StringBuilder buf, String name,
                                    Map<String, Object> attrs, boolean empty) {
    buf.append('<').append(name);
    // Attribute values go into the string through attrValue with no further conversion.
    for(Map.Entry<String, Object> attr : attrs.entrySet()) {
      buf.append(' ')
        .append(attr.getKey())
        .append("=\"").append(attrValue(attr.getValue())).append('"');
    }
    buf.append(empty ? "/>" : ">");
  }

  private static Object attrValue(Object value) {
    // A byte array is written as standard base64, so {1, 2, 3} becomes "AQID"; any other value
    // uses its string form.
    return ((value instanceof byte[]) ?
            B64_ENC.encodeToString((byte[])value) : value);
  }

  /**
   * Encrypts a page of database data with the key value, using the iv derived
   * from the key data salt and the page block bytes, and the cipher/chaining
   * spec in the config.
   */
  public static void encryptPage(AgileEncryptionConfig config,
                                 byte[] keyValue, byte[] salt,
                                 byte[] blockBytes, byte[] pageBytes) {
    cryptPage(config, keyValue, salt, blockBytes, pageBytes, true);
  }

  /**
   * Encrypts or decrypts a page of database data in place, as
   * {@link #encryptPage} describes.
   */
  public static void cryptPage(AgileEncryptionConfig config,
                               byte[] keyValue, byte[] salt,
                               byte[] blockBytes, byte[] pageBytes,
                               boolean encrypt) {
    // A new digest and cipher are built on each call, so concurrent page calls share no cipher
    // state.
    Digest digest = XmlEncryptionDescriptor.initDigest(
        config.getHash().getXmlName());
    // The IV depends on the salt and the page's block bytes, so each page number gives a different
    // IV under the same key.
    byte[] iv = AgileEncryptionProvider.deriveIV(digest, salt, blockBytes,
                                                 config.getBlockSize());
    BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(
        XmlEncryptionDescriptor.initCipher(
            config.getCipher().getXmlName(),
            config.getChaining().getXmlName()));
    ParametersWithIV params =
        new ParametersWithIV(new KeyParameter(keyValue), iv);
    cipher = encrypt ?
        BaseCryptCodecHandler.encryptInit(cipher, params) :
        BaseCryptCodecHandler.decryptInit(cipher, params);
    byte[] out = BaseCryptCodecHandler.processBytesFully(cipher, pageBytes);
    // Only pageBytes.length output bytes are copied back, so the page keeps its size; an output
    // shorter than the page makes arraycopy throw.
    System.arraycopy(out, 0, pageBytes, 0, pageBytes.length);
  }

  private byte[] wrap(byte[] blockBytes, byte[] value) {
    return crypt(blockBytes, value, true);
  }

  /** Encrypts or decrypts the value with the password derived key. */
  private byte[] crypt(byte[] blockBytes, byte[] value, boolean encrypt) {
    // The IV passes null block bytes, so every wrapped value uses the same IV, and the values are
    // kept apart only by the key derived from each block value.
    ParametersWithIV params = new ParametersWithIV(
        new KeyParameter(deriveKey(blockBytes)),
        AgileEncryptionProvider.deriveIV(digest(), _pwdSalt, null,
                                         _config.getBlockSize()));
    BufferedBlockCipher cipher = new DefaultBufferedBlockCipher(newCipher());
    cipher = encrypt ?
        BaseCryptCodecHandler.encryptInit(cipher, params) :
        BaseCryptCodecHandler.decryptInit(cipher, params);
    return BaseCryptCodecHandler.processBytesFully(cipher, value);
  }

  /**
   * The derived key has the configured keyBits length, turned into bytes by bits2bytes.
   */
  private byte[] deriveKey(byte[] blockBytes) {
    return AgileEncryptionProvider.deriveKey(
        digest(), _pwdBytes, _pwdSalt, _config.getSpinCount(), blockBytes,
        BaseCryptCodecHandler.bits2bytes(_config.getKeyBits()));
  }

  /**
   * A new digest is returned on each call because digests keep internal state between updates.
   */
  private Digest digest() {
    return XmlEncryptionDescriptor.initDigest(_config.getHash().getXmlName());
  }

  private BlockCipher newCipher() {
    return XmlEncryptionDescriptor.initCipher(_config.getCipher().getXmlName(),
                                              _config.getChaining().getXmlName());
  }

  private static byte[] randomBytes(int len) {
    byte[] bytes = new byte[len];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
