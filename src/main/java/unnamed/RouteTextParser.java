/*
 * Shared text helpers for route importers: byte-wise line reading with a running byte count, tab
 * splitting, and first-match string edits that rewrite a one-element array in place so callers see
 * the shortened text. Subclasses supply mapDirection, which decides whether extractBetween removes
 * a bracketed part.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class RouteTextParser extends RecordStoreJob {
  public RouteTextParser(final String storeName) {
    super(storeName);
  }

  /**
   * Drops '\r', ends a line at '\n' and decodes UTF-8. bytesRead counts every byte read. A last
   * line without '\n' is lost, because end of stream returns null.
   */
  public final String readLine(final InputStream in) throws IOException {
    final ByteArrayOutputStream bos = new ByteArrayOutputStream();
    int c;
    while (true) {
      c = in.read();
      ++bytesRead;
      if (c != '\r' && c != '\n' && c != -1) {
        bos.write(c);
        continue;
      }
      // carriage returns are skipped, a line ends at '\n' or end of stream
      if (c != '\r')
        break;
    }
    if (c == -1)
      return null;
    return Utf8Decoder.decodeToString(bos.toByteArray());
  }

  /**
   * Fills at most seven slots and leaves the rest null: a line with two tabs gives three strings
   * and four nulls, and an eighth field throws ArrayIndexOutOfBoundsException.
   */
  public static String[] splitTabs(final String line) throws IOException {
    int offset = 0;
    int tabPos;
    final String parts[] = new String[7];
    int i = 0;
    do {
      if ((tabPos = line.indexOf('\t', offset)) != -1)
        parts[i] = line.substring(offset, tabPos);
      else
        parts[i] = line.substring(offset);
      offset = tabPos + 1;
      i++;
    } while (tabPos != -1);
    return parts;
  }

  public final String extractBetween(String parts[], final char enter,
               final char leave) {
    String result = "";

    int brPos1;
    int brPos2;
    // Brackets and their contents are cut out only when mapDirection recognises the text inside;
    // A1 (nord) Paris returns North and leaves A1 Paris, while an unknown word leaves the text
    // untouched and returns empty.
    if ((brPos1 = parts[0].indexOf(enter)) >= 0
        && (brPos2 = parts[0].indexOf(leave)) >= 0
        && (result = mapDirection(parts[0].substring(brPos1 + 1,
            brPos2))).length() > 0) {
      final String head = parts[0].substring(0, brPos1).trim();
      final String tail = parts[0].substring(brPos2 + 1, parts[0].length())
          .trim();
      // A space is added only when text remains on both sides, so a bracket at either end leaves
      // no stray blank.
      final String insert = (head.length() > 0 && tail.length() > 0) ? " " : "";
      parts[0] = new StringBuffer().append(head).append(insert).append(tail)
          .toString();
    }
    return result;
  }

  public abstract String mapDirection(String heading);

  public static String replaceFirst(String text, final String from,
      final String to) {
    int pos;
    // Only the first match is replaced; with no match the text comes back as given.
    if ((pos = text.indexOf(from)) >= 0) {
      final int fromEnd = pos + from.length();
      final String head = text.substring(0, pos);
      final String tail = text.substring(fromEnd, text.length());
      text = new StringBuffer().append(head).append(to).append(tail)
          .toString();
    }
    return text;
  }
}
