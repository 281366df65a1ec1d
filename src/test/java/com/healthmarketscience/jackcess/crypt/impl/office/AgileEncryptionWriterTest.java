/*
 * Checks that the agile encryption writer and provider agree. A descriptor written from one config
 * parses back to the same cipher settings for both key configs, wrapped key values and verifier
 * inputs unwrap to the bytes given, and the provider accepts the password. A second test
 * recomputes key and IV derivation with the JDK's SHA-1 and compares the result with the
 * provider's output.
 */
package com.healthmarketscience.jackcess.crypt.impl.office;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.ChainingMode;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.CipherAlgorithm;
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig.HashAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.junit.Test;

import static org.junit.Assert.*;

public class AgileEncryptionWriterTest
{
  @Test
  public void descriptorAndWrappedValuesReadBack() {
    // The assertions below read these back as a 128-bit key, a 16-byte salt and 10 spins. Block
    // size and hash size are not passed, but they read back as 16 (the AES block) and 20 (the
    // SHA-1 output).
    AgileEncryptionConfig config = new AgileEncryptionConfig(
        CipherAlgorithm.AES, ChainingMode.CFB, HashAlgorithm.SHA1, 128, 16, 10);
    byte[] keyDataSalt = new byte[16];
    byte[] keyValue = new byte[16];
    byte[] verifierInput = new byte[16];
    Arrays.fill(keyValue, (byte)7);
    Arrays.fill(verifierInput, (byte)9);
    AgileEncryptionWriter writer = new AgileEncryptionWriter(
        config, "pwd", keyDataSalt, new byte[16], keyValue, verifierInput);

    XmlEncryptionDescriptor descriptor =
      XmlEncryptionDescriptor.parse(writer.createDescriptor());
    // The key data config and the password key config must both carry identical settings.
    for(AgileEncryptionConfig read : List.of(descriptor.getKeyDataConfig(),
                                             descriptor.getPasswordKeyConfig())) {
      assertEquals(Arrays.asList(config.getCipher(), config.getChaining(),
                                 config.getHash(), 128, 16, 16, 20),
                   Arrays.asList(read.getCipher(), read.getChaining(),
                                 read.getHash(), read.getKeyBits(),
                                 read.getSaltSize(), read.getBlockSize(),
                                 read.getHashSize()));
    }
    assertEquals(10, descriptor.getPasswordKeyConfig().getSpinCount());
    assertArrayEquals(keyDataSalt, descriptor.getKeyDataSalt());
    // Each encrypt and unwrap pair must give back the original bytes, so any mismatch in key, IV
    // or padding fails here.
    assertArrayEquals(keyValue, writer.unwrapKeyValue(writer.encryptKeyValue()));
    assertArrayEquals(verifierInput,
                      writer.unwrapVerifierHashInput(writer.encryptVerifierHashInput()));
    // the reading side accepts the password: the verifier hash is padded to the block size
    new AgileEncryptionProvider(descriptor, "pwd");
  }

  @Test
  public void deriveKeyAndIVFollowTheAgileRules() throws Exception {
    byte[] salt = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
    byte[] pwd = "pw".getBytes(StandardCharsets.UTF_16LE);
    byte[] block = AgileEncryptionProvider.KEY_VALUE_BLOCK;
    MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
    sha1.update(salt);
    byte[] hash = sha1.digest(pwd);
    // With a spin count of 3, each round hashes the round number as a 4-byte little-endian int,
    // followed by the previous hash.
    for(int i = 0; i < 3; ++i) {
      sha1.update(new byte[]{(byte)i, 0, 0, 0});
      hash = sha1.digest(hash);
    }
    sha1.update(hash);
    // SHA-1 yields 20 bytes, so a 24-byte key is padded with 0x36 in bytes 20 to 23. A 16-byte key
    // is simply the first 16 bytes.
    byte[] expected = Arrays.copyOf(sha1.digest(block), 24);
    Arrays.fill(expected, 20, 24, (byte)0x36);

    assertArrayEquals(expected, AgileEncryptionProvider.deriveKey(
                          new SHA1Digest(), pwd, salt, 3, block, 24));
    assertArrayEquals(Arrays.copyOf(expected, 16), AgileEncryptionProvider.deriveKey(
                          new SHA1Digest(), pwd, salt, 3, block, 16));
    // With no block key, the IV is the 16-byte salt itself. With a block key, it is SHA-1 of the
    // salt then the block, cut to 16 bytes.
    assertArrayEquals(salt, AgileEncryptionProvider.deriveIV(
                          new SHA1Digest(), salt, null, 16));
    sha1.update(salt);
    assertArrayEquals(Arrays.copyOf(sha1.digest(block), 16),
                      AgileEncryptionProvider.deriveIV(new SHA1Digest(), salt, block, 16));
  }
}
