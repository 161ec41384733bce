// Stand-in for the identity-governance host's API (the real class ships with the host product);
// splits a character stream into records: one record per match of a regular expression, its
// capture groups (group 0 when the regex has none) being the record's tokens.
//
// The stream is read lazily, chunk by chunk (platform default charset), so it works on a pipe
// that another thread fills while the consumer pulls records: a match is emitted as soon as it is
// complete and more input could not change it (Matcher.hitEnd() is false), or at end of stream.
// Multi-lined mode matches across the whole stream with MULTILINE (^ and $ at line ends);
// otherwise the regex is applied to each line separately.
package branobex.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegExStreamParser {

    private static final int CHUNK = 8192;
    private static final int COMPACT_AT = 64 * 1024;

    private final InputStream stream;
    private final String regex;
    private boolean multiLined;

    public RegExStreamParser(InputStream stream, String regex) {
        this.stream = stream;
        this.regex = regex;
    }

    public void setMultiLinedMode(boolean multiLined) {
        this.multiLined = multiLined;
    }

    /** Each element is one record: the List of its tokens. */
    public CloseableIterator<List<String>> getTokenIterator() {
        Pattern p = Pattern.compile(regex, multiLined ? Pattern.MULTILINE : 0);
        return new TokenIterator(p);
    }

    private class TokenIterator implements CloseableIterator<List<String>> {
        private final Pattern pattern;
        private final Reader reader;
        private final StringBuilder buf = new StringBuilder();
        private int pos;
        private boolean eof;
        private boolean closed;
        private List<String> next;
        private Matcher lineMatcher;

        TokenIterator(Pattern pattern) {
            this.pattern = pattern;
            this.reader = new InputStreamReader(stream);
        }

        @Override
        public boolean hasNext() {
            if (next == null && !closed) {
                try {
                    next = multiLined ? nextInStream() : nextInLines();
                } catch (IOException e) {
                    throw new IllegalStateException("Error reading the record stream: " + e.getMessage(),
                            new GeneralException(e));
                }
            }
            return next != null;
        }

        @Override
        public List<String> next() {
            if (!hasNext()) throw new NoSuchElementException();
            List<String> r = next;
            next = null;
            return r;
        }

        @Override
        public void close() {
            if (closed) return;
            closed = true;
            next = null;
            try {
                reader.close();
            } catch (IOException e) {
                // nothing more to read anyway
            }
        }

        /** Reads one more chunk into the buffer; false at end of stream. */
        private boolean fill() throws IOException {
            if (eof) return false;
            if (pos > COMPACT_AT) {
                // keep one character so that ^ still sees what precedes the current position
                buf.delete(0, pos - 1);
                pos = 1;
            }
            char[] c = new char[CHUNK];
            int n = reader.read(c);
            if (n < 0) {
                eof = true;
                return false;
            }
            buf.append(c, 0, n);
            return true;
        }

        private List<String> nextInStream() throws IOException {
            while (true) {
                Matcher m = pattern.matcher(buf);
                m.region(pos, buf.length());
                m.useTransparentBounds(true);
                m.useAnchoringBounds(false);
                boolean found = m.find();
                if (!eof && m.hitEnd()) {
                    // the match (or an earlier one) may still change with more input
                    fill();
                    continue;
                }
                if (found) {
                    if (m.end() == m.start()) {
                        // an empty match is no record: step over it
                        if (m.end() < buf.length()) {
                            pos = m.end() + 1;
                        } else if (eof) {
                            return null;
                        } else {
                            pos = buf.length();
                            fill();
                        }
                        continue;
                    }
                    pos = m.end();
                    return tokens(m);
                }
                if (eof) return null;
                pos = buf.length();
                fill();
            }
        }

        private List<String> nextInLines() throws IOException {
            while (true) {
                while (lineMatcher != null && lineMatcher.find()) {
                    if (lineMatcher.end() > lineMatcher.start()) return tokens(lineMatcher);
                }
                lineMatcher = null;
                int nl = buf.indexOf("\n", pos);
                if (nl < 0 && !eof) {
                    fill();
                    continue;
                }
                if (nl < 0 && pos >= buf.length()) return null;
                int end = nl < 0 ? buf.length() : nl;
                int lineEnd = end > pos && buf.charAt(end - 1) == '\r' ? end - 1 : end;
                lineMatcher = pattern.matcher(buf.substring(pos, lineEnd));
                pos = nl < 0 ? buf.length() : nl + 1;
            }
        }

        private List<String> tokens(Matcher m) {
            List<String> t = new ArrayList<String>();
            if (m.groupCount() == 0) {
                t.add(m.group());
            } else {
                for (int i = 1; i <= m.groupCount(); i++) t.add(m.group(i));
            }
            return t;
        }
    }
}
