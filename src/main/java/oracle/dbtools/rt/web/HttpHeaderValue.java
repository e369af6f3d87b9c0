/*
 * Parses and builds the parameter list of an HTTP header value such as Content-Disposition, and
 * renders it back as text. parse splits the text into segments with HeaderValueScanner.
 * QuotedStringScanner breaks each segment into tokens, and HeaderParameterIterator turns those
 * TEXT and quoted-string tokens into HeaderParameter objects that a Builder collects. A finished
 * value fixes its character content at construction: the parameters' toString forms joined by ";
 * ". asAssociatveArray collapses repeated names using each ParameterType's precedence.
 */
package oracle.dbtools.rt.web;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.util.AssociativeArray;
import oracle.dbtools.common.util.AssociativeArrays;
import oracle.dbtools.common.util.CharSequenceMixin;
import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.common.util.M2NIterator;
import oracle.dbtools.common.util.NullOrEmpty;

/**
 * The value of a HTTP header. e.g. Content-Disposition.
 * 
 * It is made up of parameter values.
 */
public class HttpHeaderValue extends CharSequenceMixin
{
  public Iterable<HeaderParameter> parameters()
  {
    return parameters;
  }
  
  /**
   * Folds the parameters into a name-to-value map in two passes. The first pass wraps each
   * non-null value in a ValueTypeMarker so choose can compare the type of an earlier value under
   * the same name with the new one. The second pass swaps each marker for its plain toString, so
   * callers never see the marker type. A NO_VALUE parameter met first leaves its name mapped to
   * null.
   */
  public AssociativeArray<CharSequence,CharSequence> asAssociatveArray()
  {
    final AssociativeArrays.Builder<CharSequence,CharSequence> array = AssociativeArrays.builder();
    
    for(HeaderParameter parameter : parameters)
    {
      final CharSequence name = parameter.name();
      final CharSequence actualValue = parameter.value();
      final ValueTypeMarker value = actualValue == null ? null : new ValueTypeMarker(parameter);
      final ValueTypeMarker existing = (ValueTypeMarker)array.get(name);
      final CharSequence chosen = choose(existing, value);
      array.add(name, chosen);
    }
    
    for(CharSequence name : array.build())
    {
      final ValueTypeMarker value = (ValueTypeMarker)array.get(name);
      if (value != null)
        array.add(name, value.toString());
    }
    
    return array.build();
  }
    
  
  // If there are two unquoted parameters, the last one wins
  private CharSequence choose(ValueTypeMarker existing, ValueTypeMarker value) 
  {
    // A null newcomer never displaces what is there. Otherwise the larger precedence number wins
    // and ties go to the later parameter. An existing EXTENDED (4) beats a later UNQUOTED (2),
    // while an existing QUOTED (1) is replaced by a later EXTENDED.
    if (value == null)
      return existing;
    
    return existing != null && value.type().precedence < existing.type().precedence 
      ? existing
      : value;
  }



  private HttpHeaderValue(Iterable<HeaderParameter> parameters) 
  {
    // The text is computed once here, so it reflects the parameters as they are at construction.
    super(Iterables.join(parameters, "; ")); 
    this.parameters = parameters;
  }
  
  public static class Builder
  {
    public HttpHeaderValue build()
    {
      return new HttpHeaderValue(parameters);
    }
    
    public Builder add(HttpHeaderValue value)
    {
      return add(value.parameters());
    }
    
    public Builder add(Iterable<HeaderParameter> parameters)
    {
      for(HeaderParameter parameter : parameters)
        add(parameter);
      return this;
    }
    
    Builder add(HeaderParameter parameter)
    {
      parameters.add(parameter);
      return this;
    }
    
    public Builder extendedParameter(CharSequence name, CharSequence value)
    {
      parameters.add(new HeaderParameter(ParameterType.EXTENDED, name, value));
      return this;
    }
    
    public Builder noValueParameter(CharSequence name)
    {
      parameters.add(new HeaderParameter(ParameterType.NO_VALUE, name, null));
      return this;
    }
    
    
    public Builder unquotedParameter(CharSequence name, CharSequence value)
    {
      parameters.add(new HeaderParameter(ParameterType.UNQUOTED, name, value));
      return this;
    }
    
    public Builder parameter(CharSequence name, CharSequence value)
    {
      parameters.add(new HeaderParameter(ParameterType.QUOTED, name, value));
      return this;
    }
    
    /**
     * Retypes in place, keeping order, every parameter whose name equals the given one and whose
     * type differs; name and value are kept. With no match the list is unchanged. The new type
     * changes how toString encodes the value and how it ranks in asAssociatveArray.
     */
    public Builder parameterType(CharSequence name, ParameterType type)
    {
      for(int i = 0; i < parameters.size(); i++)
      {
        final HeaderParameter existing = parameters.get(i);
        if (name.equals(existing.name()) && type != existing.type())
        {
          final HeaderParameter replacement = new HeaderParameter(type, existing.name(), existing.value());
          parameters.set(i, replacement);
        }
      }
      
      return this;
    }
    
    private Builder() {}
    
    private final List<HeaderParameter> parameters = new ArrayList<>();
  }
  
  
  public static class HeaderParameter
  {
    private HeaderParameter(ParameterType type, CharSequence name, CharSequence value)
    {
      this.type = type;
      this.name = name;
      this.value = value;
    }
    
    public CharSequence name() 
    {
      return name;
    }
    
    @Override
    public String toString()
    {
      // Renders the name, then '*' for EXTENDED, then '=' unless NO_VALUE, then the value encoded
      // by its type. RFC5987Value handles EXTENDED, QuotedStringValue handles QUOTED and
      // encodeToken handles UNQUOTED. A NO_VALUE parameter such as inline yields just its name.
      StringBuilder b = new StringBuilder();
      b.append(name);
      if (type == ParameterType.EXTENDED)
        b.append("*");
      if (type != ParameterType.NO_VALUE)
        b.append("=");
      
      if (type == ParameterType.EXTENDED)
        b.append(RFC5987Value.encode(value));
      else if (type == ParameterType.QUOTED)
        b.append(QuotedStringValue.encode(value));
      else if (type == ParameterType.UNQUOTED)
        b.append(HttpHeaderValue.encodeToken(value));
      
      return b.toString();
    }


    public ParameterType type()
    {
      return type;
    }
    
    public CharSequence value()
    {
      // Values held as EncodedValue are unwrapped to their content rather than returned as the
      // wrapper.
      if (value instanceof EncodedValue)
      {
        return ((EncodedValue)value).content();
      }
      return value;
    }
    
    private final CharSequence name;
    private final CharSequence value;
    private final ParameterType type;
  }
  
  public static enum ParameterType
  {
    /**
     * The numbers are precedence for asAssociatveArray, not declaration order: a larger number
     * wins when a name repeats, so the extended (fully encoded) form is preferred.
     */
    EXTENDED(4), QUOTED(1), NO_VALUE(3), UNQUOTED(2);
    
    private ParameterType(int precendence)
    {
      this.precedence = precendence;
    }
    
    private final int precedence;
  }
  
  public static Builder builder()
  {
    return new Builder();
  }
  
  private final Iterable<HeaderParameter> parameters;
  
  private static class ValueTypeMarker extends CharSequenceMixin
  {
    private ValueTypeMarker(HeaderParameter parameter) 
    {
      // Reads the raw field rather than value(), so an EncodedValue is wrapped as is.
      super(parameter.value);
      this.type = parameter.type; 
    }
    
    ParameterType type()
    {
      return type;
    }
    
    private final ParameterType type;
  }
  
  
  private static class SegmentScanner extends CharSequenceMixin
    implements Iterable<HeaderParameter>
  {
    @Override
    public Iterator<HeaderParameter> iterator()
    {
      return new HeaderParameterIterator(scanner.iterator());
    }
    
    private SegmentScanner(CharSequence text)
    {
      super(text);
      scanner = new QuotedStringScanner(text);
    }
    
    private final QuotedStringScanner scanner;
  }
  
  private static class HeaderParameterIterator
    extends M2NIterator<QuotedStringScanner.Token,HeaderParameter>
  {
    
    private HeaderParameterIterator(Iterator<QuotedStringScanner.Token> src)
    {
      super(src);
    }

    /**
     * Turns scanner tokens into parameters, keeping state across calls. A TEXT segment ending in
     * '=' only records a pending QUOTED name, and the next quoted-string token supplies its value.
     * For example 'filename=' followed by the quoted token a.txt becomes one QUOTED parameter, and
     * 'inline' becomes NO_VALUE.
     */
    @Override
    protected void process(QuotedStringScanner.Token token)
    {
      if(QuotedStringScanner.TokenType.TEXT == token.type())
      {
        final String segment = token.content().toString().trim();
        final int equals = segment.indexOf('=');
        if (equals == -1)
        {
          type = ParameterType.NO_VALUE;
          name = segment;
          pushParameter();
        }
        else
        if (equals == segment.length()-1)
        {
          // the value follows as a quoted string token
          type = ParameterType.QUOTED;
          name = segment.substring(0, equals).trim();
        }
        else
        {
          
          final String key = segment.substring(0, equals).trim();
          final String content = segment.substring(equals + 1).trim();
          // A trailing '*' on the key marks an extended parameter: the star is dropped from the
          // name and the content is decoded through RFC5987Value.
          if (key.endsWith("*"))
          {
            type = ParameterType.EXTENDED;
            name = key.substring(0, key.length() - 1);
            value = decodeExtendedValue(content);
          }
          else
          {
            type = ParameterType.UNQUOTED;
            name = key;
            value = content;
          }
          pushParameter();
        }
      }
      else
      {
        // A quoted string is accepted only right after a 'name=' segment. Any other order, such as
        // a quoted string first or two in a row, throws IllegalStateException.
        if (ParameterType.QUOTED != type)
          throw new IllegalStateException("Got a quoted string, but expecting: <<" + type + ">>");
        value = token.content();
        pushParameter();
      }
    }
    
    /**
     * Emits the current parameter through the M2NIterator add and clears the state, so the next
     * token starts with no pending name.
     */
    private void pushParameter()
    {
      add(new HeaderParameter(type, name, value));
      type = null;
      name = null;
      value = null;
    }
    
    private ParameterType type;
    private CharSequence name;
    private CharSequence value;
  }

  /**
   * Parse a header value, e.g. of a Content-Disposition header, into its
   * parameters.
   * 
   * @param text the header value
   */
  
  public static HttpHeaderValue parse(CharSequence text)
  {
    // Null or empty text yields the shared NO_PARAMETERS instance instead of a new value.
    if (NullOrEmpty.nullOrEmpty(text))
      return NO_PARAMETERS;
      
    final Builder parameters = builder();
    final Iterable<CharSequence> segments = new HeaderValueScanner(text);
    for(CharSequence segment : segments)
      for(HeaderParameter parameter : new SegmentScanner(segment))
        parameters.add(parameter);
    return parameters.build();
  }
  
  private static CharSequence decodeExtendedValue(String value)
  {
    return RFC5987Value.decode(value);
  }
  
 
  /**
   * Keeps each character TCHAR matches and writes '?' for every other one, so the output has the
   * input's length; null passes through as null.
   */
  private static CharSequence encodeToken(CharSequence text)
  {
    if (text == null)
      return null;
    
    final StringBuilder encoded = new StringBuilder(text.length());
    for(int i = 0; i < text.length(); i++)
    {
      final int c = text.charAt(i);
      if (HttpCharacterClasses.TCHAR.matches(c))
        encoded.append((char)c);
      else
        encoded.append('?');
    }
    return encoded.toString();
  }
  
  private static final HttpHeaderValue NO_PARAMETERS = new HttpHeaderValue(Iterables.<HeaderParameter>empty()); 
  
}
