// Plain stand-in for a table of the host database library. Reading and updating table rows is a
// whole database engine, which this stand-in does not have: it meets no rows.
package com.healthmarketscience.jackcess.impl;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

/**
 * A table whose rows map column names to values.
 */
public class TableImpl implements Iterable<Map<String, Object>>
{
  TableImpl() {
  }

  @Override
  public Iterator<Map<String, Object>> iterator() {
    return Collections.emptyIterator();
  }

  public void updateRow(Map<String, Object> row) throws IOException {
    throw new UnsupportedOperationException("The stand-in host has no table engine");
  }
}
