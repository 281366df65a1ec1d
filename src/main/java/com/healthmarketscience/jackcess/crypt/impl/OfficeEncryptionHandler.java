package com.healthmarketscience.jackcess.crypt.impl;

import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.CryptCodecProvider;
import com.healthmarketscience.jackcess.crypt.impl.office.AgileEncryptionWriter;
import com.healthmarketscience.jackcess.impl.DatabaseImpl;
import com.healthmarketscience.jackcess.impl.JetFormat;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;

/**
 * Converts between plain and office-password encrypted {@code accdb} database
 * files by rewriting the file page by page.  Afterwards the "dbSid" SIDs in
 * the rewritten file are remasked with the sid-key of the new header page.
 */
public class OfficeEncryptionHandler
{

  /** offset of the encryption descriptor within the header page */
  static final int ENCRYPTION_INFO_OFFSET = 665;
  /** offset of the end of the encryption descriptor area */
  static final int ENCRYPTION_INFO_END = 3584;
  /** version major we write for an agile descriptor */
  static final short AGILE_VERSION_MAJOR = 4;
  /** version minor we write for an agile descriptor */
  static final short AGILE_VERSION_MINOR = 4;
  /** reserved field we write for an agile descriptor */
  private static final int AGILE_RESERVED = 0x40;
  /** offset within the header page of the version codes */
  private static final int OFFSET_VERSION = 0x14;
  /** db code version for Access 2010+ */
  private static final byte CODE_VERSION_2010 = (byte)0x03;
  /** db sub_code version for Access 2010+ */
  private static final byte SUB_VERSION_2010 = (byte)0x01;
  /** the JetFormats supported for office encryption (accdb only) */
  private static final Set<JetFormat> SUPPORTED_FORMATS = Set.of(
      JetFormat.VERSION_12, JetFormat.VERSION_14, JetFormat.VERSION_16,
      JetFormat.VERSION_17);

  private OfficeEncryptionHandler() {
  }

  /**
   * Creates a new plain copy of an encrypted database.
   * @param srcFile the encrypted database to decrypt
   * @param dstFile the file to write the new plain database to
   * @param password the database password
   */
  public static void removeEncryption(Path srcFile, Path dstFile,
                                      String password)
      throws IOException
  {
    // The sid-key comes from the source header, so it has to be captured before the source header
    // is rewritten into the destination.
    int oldSidKey = writeDecrypted(srcFile, dstFile, password);
    // The destination is plain at this point, so it is reopened without a password.
    remaskSids(dstFile, oldSidKey);
  }

  /**
   * Creates a new copy of a plain database which is encrypted with an office
   * password.
   * @param srcFile the plain database to encrypt
   * @param dstFile the file to write the new encrypted database to
   * @param password the database password
   * @param config the encryption configuration
   */
  public static void addEncryption(Path srcFile, Path dstFile,
                                   String password,
                                   AgileEncryptionConfig config)
      throws IOException
  {
    // Null and empty passwords are both rejected before any file is opened.
    if((password == null) || password.isEmpty()) {
      throw new IllegalArgumentException("Password may not be empty");
    }
    if(config == null) {
      throw new IllegalArgumentException("Encryption config is required");
    }
    // The raw source header is checked up front, so an encrypted source is refused before the
    // destination is written to.
    requirePlain(srcFile);
    int oldSidKey = writeEncrypted(srcFile, dstFile, password, config);
    // The destination is encrypted now, so it must be reopened with the same password for the SID
    // remasking.
    remaskSids(dstFile, oldSidKey, password);
  }

  /**
   * Writes the encrypted rewrite of a plain database.
   * @return the sid-key of the plain source database
   */
  private static int writeEncrypted(Path srcFile, Path dstFile,
                                    String password,
                                    AgileEncryptionConfig config)
      throws IOException
  {
    // open the source database plain
    DatabaseImpl db = DatabaseImpl.open(srcFile, true, null, false, null, null,
                                        null, false);

    try {
      PageChannel pageChannel = db.getPageChannel();
      JetFormat format = pageChannel.getFormat();
      validateFormat(format);
      int pageSize = format.PAGE_SIZE;
      int pageCount = DbFileRewriter.countPages(srcFile, pageSize);

      ByteBuffer page = PageChannel.createBuffer(pageSize);
      pageChannel.readPage(page, 0);
      if(!isPlain(page, format)) {
        throw new IllegalStateException(
            "Database is already encrypted, cannot add encryption");
      }

      // Taken before fillHeaderPage changes the encoding key and encryption area, so this is the
      // key the source SIDs were masked with.
      int oldSidKey = SidRemasker.createSidKey(page, format);

      AgileEncryptionWriter writer = new AgileEncryptionWriter(config, password);
      int encodingKey = BaseCryptCodecHandler.createEncodingKey();

      try(FileChannel dst = FileChannel.open(dstFile,
                                             StandardOpenOption.WRITE,
                                             StandardOpenOption.CREATE,
                                             StandardOpenOption.TRUNCATE_EXISTING)) {
        // write the (plain) header page with the office encryption metadata
        // filled in, then mask it
        fillHeaderPage(page, format, encodingKey, writer);
        // The header is stored masked on disk, so the mask is applied only after all header fields
        // are final.
        BaseCryptCodecHandler.applyHeaderMask(page, format);
        DbFileRewriter.writePage(dst, page, 0, pageSize);

        // now encrypt each of the remaining pages
        PageEncrypter encrypter = new PageEncrypter(config, writer, encodingKey);
        // Page 0 was written above, so encryption starts at page 1.
        for(int pageNumber = 1; pageNumber < pageCount; ++pageNumber) {
          // Resets the position so readPage fills the whole buffer again.
          page.clear();
          pageChannel.readPage(page, pageNumber);
          // Encrypts the backing array in place, so the buffer written next holds the ciphertext.
          encrypter.encrypt(page.array(), pageNumber);
          DbFileRewriter.writePage(dst, page, pageNumber, pageSize);
        }
      }

      return oldSidKey;
    } finally {
      db.close();
    }
  }

  /**
   * Fills in the office encryption metadata on the (plain) header page.
   */
  private static void fillHeaderPage(ByteBuffer page, JetFormat format,
                                     int encodingKey,
                                     AgileEncryptionWriter writer)
  {
    // set the encoding key before creating the password mask
    page.putInt(format.OFFSET_ENCODING_KEY, encodingKey);
    // fill the password field with the low byte of the encoding key, masked
    byte low = (byte)(encodingKey & 0xFF);
    byte[] pwdMask = DatabaseImpl.getPasswordMask(page, format);
    for(int i = 0; i < format.SIZE_PASSWORD; ++i) {
      byte b = low;
      // With no mask, the password field holds the raw low byte; otherwise the stored byte is the
      // low byte XORed with the mask.
      if(pwdMask != null) {
        b ^= pwdMask[i % pwdMask.length];
      }
      page.put(format.OFFSET_PASSWORD + i, b);
    }

    byte[] xml = writer.createDescriptor();
    // The length counts the 8 bytes after it (major 2, minor 2, reserved 4) plus the XML, which
    // starts at offset +10.
    int len = 8 + xml.length;
    // The block starts after the 2-byte length at 667 and must end by 3584, so len may be at most
    // 2917, i.e. at most 2909 bytes of XML.
    if((ENCRYPTION_INFO_OFFSET + 2) + len > ENCRYPTION_INFO_END) {
      throw new IllegalStateException(
          "Encryption descriptor is " + len + " bytes, which does not fit");
    }

    // clear the encryption area, then write the data block length and version
    for(int i = ENCRYPTION_INFO_OFFSET; i < ENCRYPTION_INFO_END; ++i) {
      page.put(i, (byte)0);
    }
    page.putShort(ENCRYPTION_INFO_OFFSET, (short)len);
    page.putShort(ENCRYPTION_INFO_OFFSET + 2, AGILE_VERSION_MAJOR);
    page.putShort(ENCRYPTION_INFO_OFFSET + 4, AGILE_VERSION_MINOR);
    page.putInt(ENCRYPTION_INFO_OFFSET + 6, AGILE_RESERVED);
    for(int i = 0; i < xml.length; ++i) {
      page.put(ENCRYPTION_INFO_OFFSET + 10 + i, xml[i]);
    }

    // flag the database as at least the 2010 version
    if((page.get(OFFSET_VERSION) & 0xFF) < (CODE_VERSION_2010 & 0xFF)) {
      page.put(OFFSET_VERSION, CODE_VERSION_2010);
      page.put(OFFSET_VERSION + 1, SUB_VERSION_2010);
    }
  }

  /**
   * Writes the decrypted rewrite of an encrypted database.
   * @return the sid-key of the encrypted source database
   */
  private static int writeDecrypted(Path srcFile, Path dstFile,
                                    String password)
      throws IOException
  {
    // open encrypted
    DatabaseImpl db = DatabaseImpl.open(srcFile, true, null, false, null, null,
                                        new CryptCodecProvider(password),
                                        false);

    try {
      PageChannel pageChannel = db.getPageChannel();
      JetFormat format = pageChannel.getFormat();
      validateFormat(format);
      int pageSize = format.PAGE_SIZE;
      int pageCount = DbFileRewriter.countPages(srcFile, pageSize);

      // we need to calculate the dbSid sid-key from the encrypted database
      ByteBuffer page = PageChannel.createBuffer(pageSize);
      pageChannel.readPage(page, 0);
      // Captured before clearHeaderPage zeroes the encoding key and the encryption area that the
      // new header will no longer carry.
      int oldSidKey = SidRemasker.createSidKey(page, format);

      if(isPlain(page, format)) {
        throw new IllegalStateException(
            "Database is not encrypted, cannot remove encryption");
      }

      try(FileChannel dst = FileChannel.open(dstFile,
                                             StandardOpenOption.WRITE,
                                             StandardOpenOption.CREATE,
                                             StandardOpenOption.TRUNCATE_EXISTING)) {
        // write the decoded header page, but with the encoding key and office
        // encryption data cleared
        clearHeaderPage(page, format);
        // As when encrypting, the header mask is applied last, after the fields are cleared.
        BaseCryptCodecHandler.applyHeaderMask(page, format);
        DbFileRewriter.writePage(dst, page, 0, pageSize);

        for(int pageNumber = 1; pageNumber < pageCount; ++pageNumber) {
          page.clear();
          // Pages read through the crypt provider are already decoded, so they are copied
          // unchanged.
          pageChannel.readPage(page, pageNumber);
          DbFileRewriter.writePage(dst, page, pageNumber, pageSize);
        }
      }

      return oldSidKey;
    } finally {
      db.close();
    }
  }

  /**
   * Remasks the db Sid SIDs in the (decrypted) rewritten database.
   */
  private static void remaskSids(Path dstFile, int oldSidKey)
      throws IOException
  {
    remaskSids(dstFile, oldSidKey, null);
  }

  /**
   * Remasks the db Sid SIDs in the rewritten database (encrypted if a
   * password is given, plain otherwise).
   */
  private static void remaskSids(Path dstFile, int oldSidKey, String password)
      throws IOException
  {
    // no password means a plain database
    DatabaseImpl db = DatabaseImpl.open(dstFile, false, null, false, null, null,
                                        ((password == null) ? null :
                                         new CryptCodecProvider(password)),
                                        false);
    try {
      PageChannel pageChannel = db.getPageChannel();
      // The new sid-key is read from the rewritten header, which differs from the source in its
      // encoding key and encryption area.
      ByteBuffer headerPage = BaseCryptCodecHandler.readHeaderPage(pageChannel);
      int newSidKey = SidRemasker.createSidKey(headerPage,
                                               pageChannel.getFormat());

      // finishWrite runs even when remasking fails, so the channel is not left in write mode.
      pageChannel.startWrite();
      try {
        SidRemasker.remaskSids(db, oldSidKey, newSidKey);
      } finally {
        pageChannel.finishWrite();
      }
      // Flushed before close so the remasked pages reach the file.
      db.flush();
    } finally {
      db.close();
    }
  }

  /**
   * Verifies that the source database is a plain accdb database.
   */
  private static void requirePlain(Path dbFile) throws IOException {
    try(FileChannel channel = FileChannel.open(dbFile, StandardOpenOption.READ)) {
      JetFormat format = JetFormat.getFormat(channel);
      validateFormat(format);
      ByteBuffer page = PageChannel.createBuffer(format.PAGE_SIZE);
      DbFileRewriter.readPage(channel, page, 0, format.PAGE_SIZE);
      // The header is read straight from the file, so the mask is applied before the fields are
      // inspected.
      BaseCryptCodecHandler.applyHeaderMask(page, format);
      if(!isPlain(page, format)) {
        throw new IllegalStateException(
            "Database is already encrypted, cannot add encryption");
      }
    }
  }

  /**
   * Validates that the given format supports office encryption.
   */
  private static void validateFormat(JetFormat format) {
    if(!SUPPORTED_FORMATS.contains(format)) {
      throw new UnsupportedOperationException(
          "Office encryption is only supported for accdb databases, not " +
          format);
    }
  }

  /**
   * Returns {@code true} if the header page indicates a plain (unencrypted)
   * database.
   */
  private static boolean isPlain(ByteBuffer page, JetFormat format) {
    // Plain only if both the encoding key and the descriptor length are zero; either one being set
    // counts as encrypted.
    return (page.getInt(format.OFFSET_ENCODING_KEY) == 0) &&
        (page.getShort(ENCRYPTION_INFO_OFFSET) == 0);
  }

  /**
   * Clears the encoding key and office encryption data from the decoded header
   * page.
   */
  private static void clearHeaderPage(ByteBuffer page, JetFormat format) {
    // Zeroed before the password mask is built from the page, in the same order fillHeaderPage
    // uses.
    page.putInt(format.OFFSET_ENCODING_KEY, 0);

    // reset the password field to an empty (masked) password
    byte[] pwdMask = DatabaseImpl.getPasswordMask(page, format);
    for(int i = 0; i < format.SIZE_PASSWORD; ++i) {
      // An empty password is stored as the mask itself (0 XOR mask), or as zeros when there is no
      // mask.
      page.put(format.OFFSET_PASSWORD + i,
               ((pwdMask == null) ? (byte)0 : pwdMask[i % pwdMask.length]));
    }

    // clear the now unused agile data
    for(int i = ENCRYPTION_INFO_OFFSET; i < ENCRYPTION_INFO_END; ++i) {
      page.put(i, (byte)0);
    }
  }

  /**
   * Encrypts plain database pages using the office agile encryption.
   */
  private static final class PageEncrypter
  {
    private final AgileEncryptionConfig _config;
    private final byte[] _keyValue;
    private final byte[] _salt;
    private final byte[] _encodingKey = new byte[4];

    private PageEncrypter(AgileEncryptionConfig config,
                          AgileEncryptionWriter writer, int encodingKey) {
      _config = config;
      _keyValue = writer.getKeyValue();
      _salt = writer.getKeyDataSalt();
      // Stores the encoding key as 4 bytes in the byte order of the wrapping buffer, for use as
      // block bytes.
      PageChannel.wrap(_encodingKey).putInt(encodingKey);
    }

    private void encrypt(byte[] pageBytes, int pageNumber) {
      // The block bytes combine the encoding key with the page number, so each page gets its own
      // IV from the key data salt.
      byte[] blockBytes = BaseCryptCodecHandler.applyPageNumber(
          _encodingKey, 0, pageNumber);
      AgileEncryptionWriter.encryptPage(_config, _keyValue, _salt, blockBytes,
                                        pageBytes);
    }
  }
}
