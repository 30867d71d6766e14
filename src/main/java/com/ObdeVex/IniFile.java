/*
 * Holds INI-style text as an ordered list of KeyValueBlock sections. parse splits text into lines
 * and sends each key=value or semicolon line to the section opened by the latest [header], and
 * toString joins the non-empty sections with CRLF. Section lookup ignores case, and the unnamed
 * section is kept first.
 */
package com.ObdeVex;

import java.util.Vector;

public final class IniFile {
  private String currentSection = "";
  private Vector sections = new Vector();

  /**
   * Linear, case-insensitive scan with null treated as the unnamed section; with create, the
   * unnamed section is inserted at index 0 and named ones are appended, otherwise a miss returns
   * null.
   */
  private KeyValueBlock findSection(String name, boolean create) {
    if (name == null) name = "";
    KeyValueBlock found = null;
    int cnt = sections.size();
    for (int i = 0; i < cnt; i++) {
      if (((KeyValueBlock) sections.elementAt(i)).getSection().compareToIgnoreCase(name) == 0) {
        found = (KeyValueBlock) sections.elementAt(i);
        break;
      }
    }
    if (found != null) return found;
    if (create) {
      found = new KeyValueBlock();
      found.setSection(name);
      if (name.equals("")) {
        sections.insertElementAt(found, 0);
      } else {
        sections.addElement(found);
      }
    }
    return found;
  }

  public final int getInt(String section, String key) {
    KeyValueBlock s = findSection(section, false);
    // A missing section reads as 0.
    return s == null ? 0 : s.getIntValue(key);
  }

  public final void clear() {
    currentSection = "";
    sections.removeAllElements();
  }

  public final boolean parse(String content) {
    if (content == null) return false;

    // A CRLF pair yields an empty line between its two parts, which the empty check below drops.
    String[] lines = content.split("\r|\n");
    String section = "";
    KeyValueBlock cur = null;
    for (String raw : lines) {
      String line = raw.trim();
      if (line.equals("")) continue;

      if (line.startsWith("[") && line.endsWith("]")) {
        section = line.substring(1, line.length() - 1);
        cur = findSection(section, true);
        continue;
      }

      // Lines before any header go to the unnamed section.
      if (cur == null) cur = findSection(section, true);

      /* parse key=value */
      boolean ok;
      if (line == null) {
        ok = false;
      } else {
        int cap = line.indexOf(";");
        // A line starting with ';' goes to appendValue without the ';'; a later ';' cuts the line,
        // so "a=1 ;x" stores key "a" with value "1 ".
        if (cap == 0) {
          String k = line.substring(";".length());
          cur.appendValue(k);
          ok = true;
        } else {
          if (cap > 0) line = line.substring(0, cap);
          int pos = line.indexOf('=');
          // No '=' or a leading '=' makes parse return false at once, keeping the lines already
          // stored.
          if (pos <= 0) {
            ok = false;
          } else {
            String k = line.substring(0, pos);
            String v = line.substring(pos + 1);
            cur.putValue(k, v);
            ok = true;
          }
        }
      }
      if (!ok) return false;
    }
    return true;
  }

  @Override
  public final String toString() {
    int n = sections.size();
    String result = "";
    boolean first = false;
    for (int i = 0; i < n; i++) {
      KeyValueBlock sec = (KeyValueBlock) sections.elementAt(i);
      if (sec == null) continue;
      String s = sec.toString();
      if (s == null || s.equals("")) continue;

      // first turns true after the first non-empty section, so CRLF goes only between sections.
      if (first) result += "\r\n";
      result += s;
      first = true;
    }
    return result;
  }
}
