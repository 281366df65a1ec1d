/*
 * Round-trip tests of office encryption on synthetic databases. plainDb writes a 4-page file with
 * a masked header and random pages, and encrypted runs addEncryption with the default config.
 * header reads a result back raw and unmasked, while readPages reads it decrypted through
 * CryptCodecProvider. The tests check the header fields and page bytes that addEncryption and
 * removeEncryption produce, that writes through an encrypted database read back, which inputs are
 * refused without touching the destination, and what the sid-key depends on.
 */
package com.healthmarketscience.jackcess.crypt.impl;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.CryptCodecProvider;
import com.healthmarketscience.jackcess.impl.DatabaseImpl;
import com.healthmarketscience.jackcess.impl.JetFormat;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class OfficeEncryptionHandlerTest
{
  private static final JetFormat FORMAT = JetFormat.VERSION_12;
  private static final int PAGE = 4096;
  /**
   * Files are PAGES * PAGE bytes, 16384 here, and readPages covers pages 1 to 3.
   */
  private static final int PAGES = 4;

  @Rule
  public TemporaryFolder _tmp = new TemporaryFolder();

  /** Writes a plain database: an unmasked header with an empty password, then random pages. */
  private Path plainDb(int version, int encodingKey) throws Exception {
    ByteBuffer header = PageChannel.createBuffer(PAGE);
    // The byte at 0x14 is set from version: the tests use 2 for files that can be converted and 1
    // for one that both conversions refuse.
    header.put(0x14, (byte)version);
    header.putDouble(FORMAT.OFFSET_HEADER_DATE, 45000.25);
    header.putInt(FORMAT.OFFSET_ENCODING_KEY, encodingKey);
    // Filling the password field with the mask itself, cycled every 4 bytes, is what makes it the
    // empty password.
    byte[] mask = DatabaseImpl.getPasswordMask(header, FORMAT);
    for(int i = 0; i < FORMAT.SIZE_PASSWORD; ++i) {
      header.put(FORMAT.OFFSET_PASSWORD + i, mask[i % 4]);
    }
    // Masks the header as it is stored on disk; header() applies the same XOR again to unmask it.
    BaseCryptCodecHandler.applyHeaderMask(header, FORMAT);
    byte[] file = new byte[PAGES * PAGE];
    // Seeding with the version makes the page contents repeatable; the header then overwrites page
    // 0.
    new Random(version).nextBytes(file);
    System.arraycopy(header.array(), 0, file, 0, PAGE);
    Path path = _tmp.newFile().toPath();
    Files.write(path, file);
    return path;
  }

  private static ByteBuffer header(Path file) throws Exception {
    // Only page 0 is kept, padded with zeros if the file is shorter.
    ByteBuffer header = PageChannel.wrap(Arrays.copyOf(Files.readAllBytes(file), PAGE));
    BaseCryptCodecHandler.applyHeaderMask(header, FORMAT);
    return header;
  }

  private static DatabaseImpl open(Path file, boolean readOnly, String password)
      throws Exception
  {
    return DatabaseImpl.open(file, readOnly, null, false, null, null,
                             new CryptCodecProvider(password), false);
  }

  /** Pages 1 to n read through the crypt codec provider. */
  private static byte[] readPages(Path file, String password) throws Exception {
    DatabaseImpl db = open(file, true, password);
    ByteBuffer pages = PageChannel.createBuffer((PAGES - 1) * PAGE);
    ByteBuffer page = PageChannel.createBuffer(PAGE);
    for(int i = 1; i < PAGES; ++i) {
      db.getPageChannel().readPage(page, i);
      pages.put(page);
    }
    db.close();
    return pages.array();
  }

  private static byte[] range(byte[] bytes, int from, int length) {
    return Arrays.copyOfRange(bytes, from, from + length);
  }

  private static byte[] tail(byte[] file) {
    return range(file, PAGE, file.length - PAGE);
  }

  private Path encrypted(Path src) throws Exception {
    // a destination that does not exist yet
    Path dst = _tmp.newFolder().toPath().resolve("dst.accdb");
    OfficeEncryptionHandler.addEncryption(src, dst, "secret",
                                          AgileEncryptionConfig.DEFAULT);
    return dst;
  }

  @Test
  public void addEncryptionWritesACopyThatOpensOnlyWithThePassword()
      throws Exception
  {
    Path src = plainDb(2, 0);
    Path dst = encrypted(src);

    ByteBuffer header = header(dst);
    assertNotEquals(0, header.getInt(FORMAT.OFFSET_ENCODING_KEY));
    assertEquals(3, header.get(0x14));
    // These read the encryption block at 665 in the layout that OfficeCryptCodecHandler.create
    // parses: the length, two version shorts of 4, a reserved int, then length - 8 bytes of XML.
    assertEquals(4, header.getShort(667));
    assertEquals(4, header.getShort(669));
    assertEquals(0x40, header.getInt(671));
    assertTrue(new String(header.array(), 675, header.getShort(665) - 8, "UTF-8")
               .endsWith("</encryption>"));
    byte[] plain = Files.readAllBytes(src);
    byte[] raw = Files.readAllBytes(dst);
    for(int i = 1; i < PAGES; ++i) {
      // Every data page must differ on disk from the plain one.
      assertFalse(Arrays.equals(range(plain, i * PAGE, PAGE), range(raw, i * PAGE, PAGE)));
    }
    assertArrayEquals(tail(plain), readPages(dst, "secret"));
    // A wrong password fails the verifier check when the database is opened.
    assertThrows(IllegalStateException.class, () -> readPages(dst, "wrong"));
  }

  @Test
  public void removeEncryptionWritesThePlainDatabaseBack() throws Exception {
    Path src = plainDb(2, 0);
    // an existing destination longer than the result
    Path dst = Files.write(_tmp.newFile().toPath(), new byte[(PAGES + 1) * PAGE]);
    OfficeEncryptionHandler.removeEncryption(encrypted(src), dst, "secret");

    ByteBuffer header = header(dst);
    assertEquals(0, header.getInt(FORMAT.OFFSET_ENCODING_KEY));
    // removeEncryption clears bytes 665 to 3584 of the header and keeps the 40 bytes at 0x42 of
    // the source's header.
    assertArrayEquals(new byte[3584 - 665], range(header.array(), 665, 3584 - 665));
    assertArrayEquals(range(header(src).array(), 0x42, 40), range(header.array(), 0x42, 40));
    // Comparing whole tails also checks that the longer existing destination was cut to the
    // source's length.
    assertArrayEquals(tail(Files.readAllBytes(src)), tail(Files.readAllBytes(dst)));
  }

  @Test
  public void pageWrittenThroughTheEncryptedDatabaseReadsBack() throws Exception {
    Path dst = encrypted(plainDb(2, 0));
    byte[] page = new byte[PAGE];
    new Random(7).nextBytes(page);

    DatabaseImpl db = open(dst, false, "secret");
    db.getPageChannel().writePage(PageChannel.wrap(page.clone()), 2);
    db.getPageChannel().writePage(PageChannel.wrap(page.clone()), 3);
    db.close();

    // read starts at page 1, so offset PAGE holds page 2 and offset 2 * PAGE holds page 3.
    byte[] read = readPages(dst, "secret");
    assertArrayEquals(page, range(read, PAGE, PAGE));
    assertArrayEquals(page, range(read, 2 * PAGE, PAGE));
    // each page is encrypted with its own IV
    byte[] raw = Files.readAllBytes(dst);
    // The block bytes are the encoding key XORed with the little-endian page number, so page 2
    // flips bit 1 of the first byte and page 3 flips bits 0 and 1.
    assertFalse(Arrays.equals(range(raw, 2 * PAGE, PAGE), range(raw, 3 * PAGE, PAGE)));
  }

  @Test
  public void refusesWhatCannotBeConverted() throws Exception {
    Path plain = plainDb(2, 0);
    Path dst = _tmp.newFile().toPath();
    AgileEncryptionConfig config = AgileEncryptionConfig.DEFAULT;
    // An empty or null password and a null config are argument errors.
    assertThrows(IllegalArgumentException.class,
                 () -> OfficeEncryptionHandler.addEncryption(plain, dst, "", config));
    assertThrows(IllegalArgumentException.class,
                 () -> OfficeEncryptionHandler.addEncryption(plain, dst, null, config));
    assertThrows(IllegalArgumentException.class,
                 () -> OfficeEncryptionHandler.addEncryption(plain, dst, "secret", null));

    Path encrypted = encrypted(plain);
    // State errors: the source is already encrypted, the source is plain, or the password is
    // wrong.
    assertThrows(IllegalStateException.class,
                 () -> OfficeEncryptionHandler.addEncryption(encrypted, dst, "secret", config));
    assertThrows(IllegalStateException.class,
                 () -> OfficeEncryptionHandler.removeEncryption(plain, dst, "secret"));
    assertThrows(IllegalStateException.class,
                 () -> OfficeEncryptionHandler.removeEncryption(encrypted, dst, "wrong"));

    Path mdb = plainDb(1, 0);
    assertThrows(UnsupportedOperationException.class,
                 () -> OfficeEncryptionHandler.addEncryption(mdb, dst, "secret", config));
    assertThrows(UnsupportedOperationException.class,
                 () -> OfficeEncryptionHandler.removeEncryption(mdb, dst, "secret"));
    // an encoding key without the agile block is another kind of encryption
    Path otherKind = plainDb(2, 0x1234);
    assertThrows(UnsupportedOperationException.class,
                 () -> OfficeEncryptionHandler.removeEncryption(otherKind, dst, "secret"));
    // dst was created empty, and none of the refused calls may have written to it.
    assertEquals(0, Files.size(dst));
  }

  @Test
  public void sidKeyFollowsTheEncodingKeyAndEncryptionArea() throws Exception {
    ByteBuffer header = header(plainDb(2, 0));
    int key = SidRemasker.createSidKey(header, FORMAT);
    // The key depends only on the header bytes, not on the buffer instance or its position.
    assertEquals(key, SidRemasker.createSidKey(header.duplicate(), FORMAT));
    header.putInt(FORMAT.OFFSET_ENCODING_KEY, 1);
    int keyed = SidRemasker.createSidKey(header, FORMAT);
    assertNotEquals(key, keyed);
    // The test expects byte 3000 to fall inside the encryption area that the CRC covers, so
    // changing it changes the key.
    header.put(3000, (byte)1);
    assertNotEquals(keyed, SidRemasker.createSidKey(header, FORMAT));
  }
}
