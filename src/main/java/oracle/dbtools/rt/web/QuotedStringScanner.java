package oracle.dbtools.rt.web;

import java.util.Iterator;

import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.CharSequenceMixin;

/**
 * Sub-string scanner that divides the input string into alternating
 * blocks of quoted-string encoding and everything else.  The scanner essentially eats 
 * HTTP header values and produces a stream of tokens. Quoted strings are escaped by wrapping them in quotes.
 * These quote characters must be escaped when encoded otherwise the string cannot be parsed.  These strings
 * come in the form  of "aaaa".  Quoted strings do not have to exist.
 * This class contains no HTTP specific information, neither needed by section 2.2, nor explicitly stated.  It is 
 * insignificant to the type of http header.
 * See http://www.w3.org/Protocols/rfc2616/rfc2616.html ... This parser is function if the spaces are ignored.
 * Section 2.2 states: 
 * All linear white space, including folding, has the same semantics as
 * SP. 
 * 
 * LWS            = [CRLF] 1*( SP | HT ) 
 * CR             = <US-ASCII CR, carriage return (13)> 
 * LF             = <US-ASCII LF, linefeed (10)> 
 * SP             = <US-ASCII SP, space (32)> 
 * LOALPHA        = <any US-ASCII lowercase letter "a".."z"> 
 * UPALPHA        = <any US-ASCII uppercase letter "A".."Z"> 
 * alpha          = LOALPHA | UPALPHA 
 * DIGIT          = <any US-ASCII digit "0".."9"> 
 * ALPHANUM       = alpha | DIGIT 
 */
class QuotedStringScanner extends CharSequenceMixin implements Iterable<QuotedStringScanner.Token> {

	/**
	 * Something to return when we run in to trouble
	 */
	final static char ILLEGAL_CHAR = '?';

	/**
	 * 
	 * @param text the string to be encoded or decoded.
	 */
	QuotedStringScanner(CharSequence text) {
		super(text);
	}

	/**
	 * The token iterator that splits the text up into alternating token objects
	 * 
	 * @return the iterator (never null)
	 */
	@Override
	public Iterator<Token> iterator() {
		return new TokenIterator(text());
	}

	/**
	 * Token that represents a block of the scanned string.
	 */
	static class Token extends CharSequenceMixin {

		private Token(TokenType type, EncodedValue value) {
			super(value);

			this.type = type;
			this.value = value;
		}
		
		/**
		 * The value represented by this token, if the token represents quoted
		 * text then it will return the quoted text decoded.
		 * 
		 * @return the value (never null), but possibly the empty string
		 */
		public CharSequence content() {
			return value.content();
		}
		
		/**
		 * The type of this token.
		 * 
		 * @return the type (never null)
		 */
		TokenType type() {
			return type;
		}

		private final TokenType type;
		private final EncodedValue value;
	}

	/**
	 * HTTP header value parts will either be quoted strings or ordinary text.
	 */
	enum TokenType {
		QUOTED_TEXT, TEXT
	}

	/**
	 * Value object that holds the value for each type of token.
	 */
	private static class TextValue extends CharSequenceMixin implements EncodedValue {
		private TextValue(CharSequence text) {
			super(text);
		}

		@Override
		public CharSequence content() {
			return text();
		}
	}

	/**
	 * Iterator for the tokens, alternating between text and quoted-string tokens.
	 */
	private static class TokenIterator extends AbstractIterator<Token> {
		private TokenIterator(CharSequence text) {
			this.text = text;
		}

		/**
		 * Advance the quotation string scanner.
		 * @return the next token
		 */
		@Override
		protected Token advance() {
			Token token = null;

			if (pos < text.length()) {
				if (lastToken == null || lastToken == TokenType.QUOTED_TEXT) {
					// We are at the start or we were a quoted string, therefore
					// this iteration we should be needing some text.
					token = textToken(text, pos);
				} else {
					// lastToken == TokenType.TEXT
					token = quotedToken(text, pos);
				}

				lastToken = token.type();
				// the next token starts after the text this one was read from
				pos = end;
			}

			return token;
		}

		/**
		 * Find the end of a quoted string. This can be problematic as it may be improperly escaped.
		 *
		 * @param text
		 *            the string to be searched
		 * @param start
		 *            the current position we are trying to find the end
		 * @return the offset of the next unescaped quote, or -1 if there is none
		 */
		private int endOfQuotedString(CharSequence text, int start) {
			for (int end = start + 1; end < text.length(); ++end) {
				if ('\\' == text.charAt(end)) { // An escaped character, which may be a quote or a backslash
					++end;
				} else if ('"' == text.charAt(end)) { // It's a quote that is not escaped
					return end;
				}
			}
			return -1;
		}

		private Token quotedToken(CharSequence text, int start) {
			int end = endOfQuotedString(text, start);

			if (-1 == end) { // Bad quoting
				end = text.length(); // caters for just a quote on its' own.
				return textToken(text, start, end);
			}

			return quotedToken(text, start, end);
		}

		/**
		 * Decode a quoted string token.
		 *
		 * @param text
		 *            the text being iterated
		 * @param start
		 *            the current position
		 * @param end
		 *            the position of the end of this token
		 * @return the quoted token
		 */
		private Token quotedToken(CharSequence text, int start, int end) {
			this.end = end + 1;
			return new Token(TokenType.QUOTED_TEXT, QuotedStringValue.decode(text.subSequence(start, end + 1)));
		}

		private int startOfQuotedString(CharSequence text, int start) {
			for (int end = start; end < text.length(); ++end) {
				if ('"' == text.charAt(end)) {
					return end;
				}
			}
			return -1;
		}

		/**
		 * Decode unquoted/unreserved text. This is the opposite of a quoted string
		 *
		 * @param text
		 *            the text being iterated
		 * @param start
		 *            the current position
		 * @return the token that represents this portion of text
		 */
		private Token textToken(CharSequence text, int start) {
			// Does it immediately start with a quote
			int end = startOfQuotedString(text, start);
			if (-1 == end) {
				end = text.length();
			} else if (end == 0) {
				return quotedToken(text, 0);
			}
			return textToken(text, start, end);
		}

		/**
		 * Decode a TEXT token.
		 *
		 * @param text
		 *            the text being iterated
		 * @param start
		 *            the current position
		 * @param end
		 *            the position of the end of this token
		 * @return the token that represents this portion of text
		 */
		private Token textToken(CharSequence text, int start, int end) {
			this.end = end;
			return new Token(TokenType.TEXT, new TextValue(text.subSequence(start, end)));
		}

		/**
		 * The type of text token that was last parsed.
		 */
		private TokenType lastToken = null;

		/**
		 * The current position being scanned.
		 */
		private int pos = 0;

		/**
		 * The position after the text of the last token.
		 */
		private int end = 0;

		/**
		 * The text being scanned.
		 */
		private final CharSequence text;
	}

}
