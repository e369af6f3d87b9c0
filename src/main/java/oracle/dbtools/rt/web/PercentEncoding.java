/*
 * Percent-encodes text over a configurable charset and set of legal characters. encode turns text
 * into bytes in the charset and writes each legal byte as itself and every other as '%' plus two
 * lowercase hex digits. decode reverses this: it turns %XX triplets into bytes, writes illegal raw
 * characters as their charset bytes, and decodes the collected bytes with the same charset.
 */
package oracle.dbtools.rt.web;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

import javax.xml.bind.DatatypeConverter;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.util.CharacterClass;
import oracle.dbtools.common.util.Log;

class PercentEncoding
{
  PercentEncoding(Charset charset, CharacterClass legalChars)
  {
    this.charset = charset;
    this.legalChars = legalChars;
  }
  
  Charset charset()
  {
    return charset;
  }
  
  void encode(Appendable encoded, CharSequence text)
    throws IOException
  {
    byte[] bytes = text.toString().getBytes(charset);
    final int len = bytes.length;
    for (int i = 0; i < len; i++)
    {
      final byte ch = bytes[i];
      encode(encoded, ch);
    }
  }
  
  protected void encode( Appendable encoded, byte ch )
    throws IOException
  {
    // Legal bytes pass through as one character. For byte 0xE9 (-23 signed), the unsigned shift of
    // the widened int masked to 4 bits gives 0xE and the low mask gives 9, so the output is %e9.
    if (legalChars.matches(ch))
      encoded.append((char)ch);
    else
    {
      final char percentEncoded[] = new char[ENCODED_OCTET_LENGTH];
      percentEncoded[0] = '%';
      
      percentEncoded[1] = HEX_DIGITS[(ch >>> 4) & 0xF];
      percentEncoded[2] = HEX_DIGITS[ch & 0xF];
      encoded.append(percentEncoded[0]);
      encoded.append(percentEncoded[1]);
      encoded.append(percentEncoded[2]);
    }
  }
  
  CharSequence encode(CharSequence text)
  {
    StringBuilder b = new StringBuilder();
    try
    {
      encode(b, text);
    } 
    catch(IOException e)
    {
      // Appending to a StringBuilder raises no IOException, so the catch only logs.
      LOG.finest(e);
    }
    return b.toString();
  }
  
  CharSequence decode(CharSequence encodedText)
  {
    final char[] chars = encodedText.toString().toCharArray();
    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    for(int i = 0; i < chars.length; i++)
    {
      final char c = chars[i];
      // After a '%' the next two characters are read as one hex octet and skipped, so "%41" yields
      // the single byte 0x41; a '%' without two hex digits after it is taken as it is.
      if ('%' == c && i + 2 < chars.length && HttpCharacterClasses.HEXDIG.matches(chars[i + 1])
          && HttpCharacterClasses.HEXDIG.matches(chars[i + 2]))
      {
        byte octet = decodeOctet(chars, i);
        bytes.write(octet);
        i += (ENCODED_OCTET_LENGTH - 1);
      }
      else
      if (!legalChars.matches(c))
      {
        // a surrogate pair is encoded as the one character it stands for
        final int count = Character.isHighSurrogate(c) && i + 1 < chars.length
          && Character.isLowSurrogate(chars[i + 1]) ? 2 : 1;
        rawBytes(chars, i, count, bytes);
        i += count - 1;
      }
      else
        bytes.write((byte)c);
    }
    return new String(bytes.toByteArray(), charset);
  }
  
  private void rawBytes(char[] chars, int index, int count, OutputStream bytes)
  {
    // Encodes just the one character (one or two chars); only the bytes up to the buffer limit are
    // written, since the backing array may be longer.
    final CharBuffer buf = CharBuffer.wrap(chars, index, count);
    try
    {
      final ByteBuffer byteBuffer = charset.encode(buf);
      final byte[] byteEncoded = byteBuffer.array();
      bytes.write(byteEncoded, 0, byteBuffer.limit());
    } 
    catch(IOException e)
    { 
      throw UnrecoverableException.unrecoverable(e);
    }
  }
  
  private static byte decodeOctet(char[] encodedText, int i)
  {
    final String hexDigits = new String(encodedText, i + 1, 2);
    return DatatypeConverter.parseHexBinary(hexDigits)[0];
  }
  
  private final CharacterClass legalChars;
  private final Charset charset;
  
  private static final int ENCODED_OCTET_LENGTH = "%AB".length();
  private static char[] HEX_DIGITS = {
      '0', '1', '2', '3', '4', '5', '6', '7',
      '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
  
  private static final Log LOG = Log.get(PercentEncoding.class);

}
