/*
 * Parses the agile encryption XML from the header into the settings needed to check a password and
 * crypt pages. parse finds the first keyData element in the encryption namespace and the first
 * encryptedKey element in the password namespace. The constructor turns their attributes into two
 * AgileEncryptionConfig values and the key data salt, and keeps the password element so that its
 * Base64 attributes are decoded on demand. initDigest and initCipher build new BouncyCastle
 * engines from the names found in the XML.
 */
package com.healthmarketscience.jackcess.crypt.impl.office;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.ChainingMode;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.CipherAlgorithm;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.HashAlgorithm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.function.Function;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.digests.SHA384Digest;
import org.bouncycastle.crypto.digests.SHA512Digest;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.modes.CFBBlockCipher;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The office agile encryption descriptor (the XML document that
 * {@link AgileEncryptionWriter#createDescriptor} writes), with the password
 * key encryptor only.
 */
public class XmlEncryptionDescriptor
{
  /**
   * Page-encryption settings from keyData; its spin count is always 0, since no spinCount
   * attribute is read from keyData.
   */
  private final AgileEncryptionConfig _keyDataConfig;
  private final byte[] _keyDataSalt;
  private final AgileEncryptionConfig _passwordKeyConfig;
  /**
   * The password key element itself; each getter below decodes its attribute again, so each call
   * returns a new array.
   */
  private final Element _passwordKey;

  private XmlEncryptionDescriptor(Element keyData, Element passwordKey) {
    _keyDataConfig = toConfig(keyData, 0);
    _keyDataSalt = bytes(keyData, "saltValue");
    _passwordKeyConfig = toConfig(
        passwordKey, Integer.parseInt(passwordKey.getAttribute("spinCount")));
    _passwordKey = passwordKey;
  }

  /** Parses the XML of the descriptor. */
  public static XmlEncryptionDescriptor parse(byte[] xml) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Needed because the elements are looked up by namespace and local name, and a parser that
      // is not namespace aware leaves nodes without them, so getElementsByTagNameNS would find
      // nothing.
      factory.setNamespaceAware(true);
      Document doc = factory.newDocumentBuilder().parse(
          new ByteArrayInputStream(xml));
      return new XmlEncryptionDescriptor(
          element(doc, AgileEncryptionWriter.ENC_NS, "keyData"),
          element(doc, AgileEncryptionWriter.PWD_NS, "encryptedKey"));
    } catch(ParserConfigurationException | SAXException | IOException e) {
      // Malformed XML becomes an IllegalStateException, while a missing element or an unknown
      // algorithm becomes an UnsupportedOperationException instead.
      throw new IllegalStateException("Invalid encryption descriptor", e);
    }
  }

  private static Element element(Document doc, String ns, String name) {
    // Only the first match is used; item(0) is null when there is none.
    Element elem = (Element)doc.getElementsByTagNameNS(ns, name).item(0);
    if(elem == null) {
      throw new UnsupportedOperationException(
          "Encryption descriptor has no " + name);
    }
    return elem;
  }

  /**
   * A missing numeric attribute reads as an empty string, so Integer.parseInt throws
   * NumberFormatException rather than a descriptor error.
   */
  private static AgileEncryptionConfig toConfig(Element elem, int spinCount) {
    return new AgileEncryptionConfig(
        byXmlName(CipherAlgorithm.values(), CipherAlgorithm::getXmlName,
                  elem.getAttribute("cipherAlgorithm")),
        byXmlName(ChainingMode.values(), ChainingMode::getXmlName,
                  elem.getAttribute("cipherChaining")),
        byXmlName(HashAlgorithm.values(), HashAlgorithm::getXmlName,
                  elem.getAttribute("hashAlgorithm")),
        Integer.parseInt(elem.getAttribute("keyBits")),
        Integer.parseInt(elem.getAttribute("saltSize")), spinCount);
  }

  /**
   * Linear, case-sensitive match on the XML name, e.g. "ChainingModeCFB" gives ChainingMode.CFB;
   * no match throws.
   */
  private static <T> T byXmlName(T[] values, Function<T, String> xmlName,
                                 String name) {
    for(T value : values) {
      if(xmlName.apply(value).equals(name)) {
        return value;
      }
    }
    throw new UnsupportedOperationException(
        "Unsupported encryption algorithm " + name);
  }

  private static byte[] bytes(Element elem, String attr) {
    // The basic Base64 decoder rejects line breaks and non-alphabet characters with
    // IllegalArgumentException.
    return Base64.getDecoder().decode(elem.getAttribute(attr));
  }

  /** The algorithms of the page encryption (no spin count). */
  public AgileEncryptionConfig getKeyDataConfig() {
    return _keyDataConfig;
  }

  public byte[] getKeyDataSalt() {
    return _keyDataSalt;
  }

  /** The algorithms and spin count of the password key encryptor. */
  public AgileEncryptionConfig getPasswordKeyConfig() {
    return _passwordKeyConfig;
  }

  public byte[] getPasswordSalt() {
    return bytes(_passwordKey, "saltValue");
  }

  public byte[] getEncryptedVerifierHashInput() {
    return bytes(_passwordKey, "encryptedVerifierHashInput");
  }

  public byte[] getEncryptedVerifierHashValue() {
    return bytes(_passwordKey, "encryptedVerifierHashValue");
  }

  public byte[] getEncryptedKeyValue() {
    return bytes(_passwordKey, "encryptedKeyValue");
  }

  /** Returns a new digest of the named hash algorithm. */
  public static Digest initDigest(String hashAlgorithm) {
    // The cases match HashAlgorithm's XML names, so getHash().getXmlName() of any config selects a
    // digest; each call returns a new, unused digest.
    switch(hashAlgorithm) {
    case "SHA1": return new SHA1Digest();
    case "SHA256": return new SHA256Digest();
    case "SHA384": return new SHA384Digest();
    case "SHA512": return new SHA512Digest();
    default:
      throw new UnsupportedOperationException(
          "Unsupported hash algorithm " + hashAlgorithm);
    }
  }

  /** Returns a new block cipher of the named algorithm and chaining mode. */
  public static BlockCipher initCipher(String cipherAlgorithm,
                                       String chaining) {
    // Only AES is accepted, in line with the single CipherAlgorithm constant.
    if(!"AES".equals(cipherAlgorithm)) {
      throw new UnsupportedOperationException(
          "Unsupported cipher algorithm " + cipherAlgorithm);
    }
    switch(chaining) {
    // Both modes wrap a fresh AES engine; the key length comes from the parameters given at init,
    // not from here.
    case "ChainingModeCBC": return CBCBlockCipher.newInstance(AESEngine.newInstance());
    // MS-OFFCRYPTO: cipher feedback with an 8-bit window
    case "ChainingModeCFB": return CFBBlockCipher.newInstance(AESEngine.newInstance(), 8);
    default:
      throw new UnsupportedOperationException(
          "Unsupported cipher chaining " + chaining);
    }
  }
}
