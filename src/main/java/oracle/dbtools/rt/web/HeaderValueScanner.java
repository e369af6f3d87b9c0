/*
 * Splits a header value into segments separated by ';', working on the tokens of
 * QuotedStringScanner. Only TEXT tokens are searched for the delimiter. Every other token is
 * appended whole, so a semicolon inside it never ends a segment. Each call to iterator() rescans
 * from the start.
 */
package oracle.dbtools.rt.web;

import java.util.Iterator;

import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.M2NIterator;

class HeaderValueScanner extends CharSequenceMixin implements Iterable<CharSequence> {
    public HeaderValueScanner(CharSequence text) {
        super(text);
        
        scanner = new QuotedStringScanner(text);
    }

    @Override
    public Iterator<CharSequence> iterator() {
        return new SegmentIterator(scanner.iterator());
    }

    private final class SegmentIterator extends M2NIterator<QuotedStringScanner.Token, CharSequence> {
        /**
         * A trailing empty segment is dropped, while inner ones are kept: "a;;b" yields "a", "",
         * "b", and "a;" yields only "a".
         */
        protected void finished() {
            if( segment.length() > 0 ) {
                pushSegment();
            }
        }

        private void pushSegment() {
            add(segment.toString());
        }

        protected SegmentIterator(Iterator<QuotedStringScanner.Token> src) {
            super(src);
        }

        @Override
        protected void process(QuotedStringScanner.Token token) {
            if( QuotedStringScanner.TokenType.TEXT == token.type() ) {
                int start = 0;
                int end = -1;
                String text = token.content().toString();
                // Each delimiter closes the current segment, which may already hold text from
                // earlier tokens, and starts a new one. The text after the last delimiter stays
                // open for the next token.
                for( end = text.indexOf(DELIMITER, start) ; end != -1 ; end = text.indexOf(DELIMITER, start) ) {
                    segment.append(text.subSequence(start, end));
                    pushSegment();
                    segment =  new StringBuilder();
                    start = end + 1;
                }
                segment.append(token.subSequence(start, text.length()));
            }
            else {
                segment.append(token);
            }
        }

        private StringBuilder segment = new StringBuilder();
    }

    private final QuotedStringScanner scanner;
    private static final String DELIMITER = ";";

}
