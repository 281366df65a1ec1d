package com.healthmarketscience.jackcess.crypt.impl;

import com.healthmarketscience.jackcess.impl.DatabaseImpl;
import com.healthmarketscience.jackcess.impl.JetFormat;
import com.healthmarketscience.jackcess.impl.TableImpl;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * The SIDs of a database (the SID column of the MSysACEs system table) are
 * stored XOR-masked with a sid-key that comes from the decoded header page.
 * When the header changes, they are remasked with the key of the new header.
 */
public class SidRemasker
{
  private static final String ACES_TABLE = "MSysACEs";
  private static final String SID_COLUMN = "SID";

  private SidRemasker() {
  }

  /**
   * Returns the sid-key of the decoded header page, derived from its encoding
   * key and its encryption area.
   */
  public static int createSidKey(ByteBuffer header, JetFormat format) {
    CRC32 crc = new CRC32();
    crc.update(header.array(), format.OFFSET_ENCODING_KEY, 4);
    crc.update(header.array(), OfficeEncryptionHandler.ENCRYPTION_INFO_OFFSET,
               OfficeEncryptionHandler.ENCRYPTION_INFO_END -
               OfficeEncryptionHandler.ENCRYPTION_INFO_OFFSET);
    return (int)crc.getValue();
  }

  /**
   * Unmasks each SID with the old sid-key, masks it with the new one and
   * writes it back.
   */
  public static void remaskSids(DatabaseImpl db, int oldSidKey, int newSidKey)
      throws IOException
  {
    // masking is a XOR, so unmasking and masking is one XOR with both keys
    int remask = oldSidKey ^ newSidKey;
    TableImpl aces = db.getSystemTable(ACES_TABLE);
    for(Map<String, Object> row : aces) {
      byte[] sid = (byte[])row.get(SID_COLUMN);
      if(sid == null) {
        continue;
      }
      for(int i = 0; i < sid.length; ++i) {
        sid[i] ^= (byte)(remask >>> (8 * (i % 4)));
      }
      row.put(SID_COLUMN, sid);
      aces.updateRow(row);
    }
  }
}
