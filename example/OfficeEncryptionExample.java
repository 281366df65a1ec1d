// Example: encrypts a plain accdb with a password, reads every page back through the crypt codec
// provider, then removes the encryption again.
import com.healthmarketscience.jackcess.crypt.AgileEncryptionConfig;
import com.healthmarketscience.jackcess.crypt.CryptCodecProvider;
import com.healthmarketscience.jackcess.crypt.impl.DbFileRewriter;
import com.healthmarketscience.jackcess.crypt.impl.OfficeEncryptionHandler;
import com.healthmarketscience.jackcess.impl.CodecProvider;
import com.healthmarketscience.jackcess.impl.DatabaseImpl;
import com.healthmarketscience.jackcess.impl.PageChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Command-line round trip: encrypts a plain accdb into a new file and checks that the pages read
 * back through CryptCodecProvider match the source, then decrypts into a third file and checks
 * again.
 */
public class OfficeEncryptionExample
{
  public static void main(String[] args) throws IOException {
    // Exactly four arguments are needed; otherwise it prints the usage and exits with status 2.
    if(args.length != 4) {
      System.err.println("usage: OfficeEncryptionExample <plain.accdb> " +
                         "<encrypted-dst> <decrypted-dst> <password>");
      System.exit(2);
    }
    Path src = Paths.get(args[0]);
    Path encrypted = Paths.get(args[1]);
    Path decrypted = Paths.get(args[2]);
    String password = args[3];

    OfficeEncryptionHandler.addEncryption(src, encrypted, password,
                                          AgileEncryptionConfig.DEFAULT);
    // Opened read-only with the password; the provider finds a nonzero encoding key in the header
    // and picks the office handler, so page reads are decrypted.
    DatabaseImpl db = open(encrypted, new CryptCodecProvider(password));
    // The page count is the file size divided by the format's page size, counting whole pages
    // only.
    System.out.println("encrypted: " + encrypted + ", format " +
                       db.getPageChannel().getFormat() + ", " +
                       DbFileRewriter.countPages(encrypted,
                           db.getPageChannel().getFormat().PAGE_SIZE) + " pages");
    System.out.println("pages 1 to n read back equal the source's: " +
                       samePages(src, db));

    // samePages has already closed db, so the encrypted file is no longer open through it when it
    // is decrypted here.
    OfficeEncryptionHandler.removeEncryption(encrypted, decrypted, password);
    // The decrypted copy is opened with a null provider, because it is expected to be plain again.
    System.out.println("decrypted: " + decrypted + ", pages 1 to n equal " +
                       "the source's: " + samePages(src, open(decrypted, null)));
  }

  private static DatabaseImpl open(Path file, CodecProvider provider)
      throws IOException
  {
    return DatabaseImpl.open(file, true, null, false, null, null, provider,
                             false);
  }

  /** Compares pages 1 to n of the plain source with those of the database, then closes both. */
  private static boolean samePages(Path src, DatabaseImpl db)
      throws IOException
  {
    // The source is opened plain as the reference, and both it and db are closed in the finally
    // block, even when a page differs.
    DatabaseImpl plain = open(src, null);
    try {
      int pageSize = plain.getPageChannel().getFormat().PAGE_SIZE;
      ByteBuffer expected = PageChannel.createBuffer(pageSize);
      ByteBuffer actual = PageChannel.createBuffer(pageSize);
      // Starts at page 1 because page 0, the header, differs between the copies in its encoding
      // key and encryption block. The bound is the source's page count, so a 4-page file compares
      // pages 1 to 3.
      for(int i = 1; i < DbFileRewriter.countPages(src, pageSize); ++i) {
        plain.getPageChannel().readPage(expected, i);
        db.getPageChannel().readPage(actual, i);
        if(!expected.equals(actual)) {
          return false;
        }
      }
      return true;
    } finally {
      plain.close();
      db.close();
    }
  }
}
