// Stand-in for the line tokenizer, written from its callers in this project.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Splits a line into tokens. Every char of delimChars separates tokens; runs of separators give no
 * empty tokens. quoteChars is read as pairs (open, close), e.g. "()"; a last unpaired char both
 * opens and closes, e.g. "\"". Separators inside a quoted run are kept, the quote chars are
 * dropped. An unclosed quote runs to the end of the line.
 */
public final class CSVLineParser {
  private CSVLineParser() {
  }

  /** The tokens, in a new mutable list. */
  public static List<String> parse(String line, String delimChars, String quoteChars) {
    return parse(line, delimChars, quoteChars, new BitSet());
  }

  /** As above; also sets bit i of quotedOut when token i was (partly) quoted. */
  public static List<String> parse(String line, String delimChars, String quoteChars, BitSet quotedOut) {
    List<String> out = new ArrayList<>();
    StringBuilder tok = new StringBuilder();
    boolean inTok = false;
    boolean quoted = false;
    int close = -1; // the char that ends the open quote, or -1 outside quotes
    for (int i = 0; i < line.length(); i++) {
      char ch = line.charAt(i);
      if (close >= 0) {
        if (ch == close) close = -1;
        else tok.append(ch);
        continue;
      }
      int q = quoteChars.indexOf(ch);
      if (q >= 0 && q % 2 == 0) {
        close = q + 1 < quoteChars.length() ? quoteChars.charAt(q + 1) : ch;
        inTok = true;
        quoted = true;
      } else if (delimChars.indexOf(ch) >= 0) {
        if (inTok) {
          if (quoted) quotedOut.set(out.size());
          out.add(tok.toString());
          tok.setLength(0);
          inTok = false;
          quoted = false;
        }
      } else {
        tok.append(ch);
        inTok = true;
      }
    }
    if (inTok) {
      if (quoted) quotedOut.set(out.size());
      out.add(tok.toString());
    }
    return out;
  }
}
