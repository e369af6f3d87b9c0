/*
 * Converts a JSON request body into a flat list of name/value pairs, and checks by content type
 * whether a request carries JSON. toFields opens the body, wraps it in a reader and walks the
 * parser's token stream. The first token must start an object, and property-name/value pairs are
 * then read until an END_OBJECT token. Booleans and numbers are kept as parsed, strings that
 * Timestamps accepts become java.sql.Timestamp, nulls are dropped, and any other value token is
 * rejected as a bad request. The parser, reader and body are closed in the finally block whether
 * the method returns or throws.
 */
package oracle.dbtools.rt.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.Timestamps;
import oracle.dbtools.json.JSONParser;
import oracle.dbtools.plugin.api.json.JSONToken;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.RequestEntity;
import oracle.dbtools.rt.web.WebException;

public abstract class JSONPayload {
    
    /**
     * True when the request's content type matches one of ContentTypes.JSON_TYPES; nothing in this
     * class calls it before toFields.
     */
    public static boolean isJson(RequestEntity request)
    {
        ContentType requestContentType = request.contentType();
        return ContentType.matches(ContentTypes.JSON_TYPES, requestContentType);
    }
    
    /**
     * Pairs come back in document order; a body with no tokens gives an empty list, and a repeated
     * property name adds a second pair because the list is only appended to.
     */
    public static List<Pair<String, Object>> toFields(final RequestEntity request)
    {
        List<Pair<String,Object>> fields = new ArrayList<Pair<String,Object>>();
        InputStream body = null;
        Reader reader = null;
        Iterator<JSONToken> json = null;
        try 
        {
            body = request.body();
            reader = Text.reader(body);
            json = JSONParser.read(reader);
            // An empty token stream is not an error: the method skips to the end and returns the
            // empty list.
            if (json.hasNext()) {
              boolean finished = false;
              JSONToken event = json.next();
              if (event.type() != JSONToken.Type.START_OBJECT)
              {
                  throw WebException.badRequest(Reason.reason("json",new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.2","Expected an object but got: ", event.type())));
              }
              // finished stops the loop at the first END_OBJECT; nested objects are rejected, so
              // that token closes the root object and nothing after it is read.
              while (!finished && json.hasNext()) {
                  event = json.next();
                  if (event.type() == JSONToken.Type.END_OBJECT)
                  {
                      finished = true;
                      continue;
                  }
                  if (event.type() != JSONToken.Type.PROPERTY_NAME)
                  {
                      throw WebException.badRequest(Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.1","Expected a property but got: ", event.type())));
                  }
                  String name = event.propertyName();
                  // The token after a property name is taken as its value.
                  event = json.next();
                  switch (event.type()) 
                  {
                  // A null value adds no pair, so callers cannot tell an explicit null from an
                  // absent property.
                  case NULL_VALUE : continue;
                  case BOOLEAN_VALUE : {
                      fields.add(Pair.pair(name, event.booleanValue()));
                      continue;
                  }
                  case NUMERIC_VALUE : {
                      fields.add(Pair.pair(name, event.numberValue()));
                      continue;
                  }
                  case STRING_VALUE : {
                      String text = event.stringValue();
                      Object value = text;
                      if (Timestamps.isTimestamp(text))
                      {
                          // Timestamps.valueOf yields the epoch milliseconds that the Timestamp
                          // constructor takes.
                          value = new Timestamp(Timestamps.valueOf(text));
                      }
                      
                      fields.add(Pair.pair(name, value));
                      continue;
                          
                  }
                  default: 
                  {
                      throw WebException.badRequest(Reason.reason("json", new TranslatableMessage(ResourceTemplateMessages.class, "JSONPayload.0","Expected a value but got: ", event.type())));
                  }
                  
                  }
              }
              
            }
        } 
        catch (IOException e)
        {
            // A failure reading the body is reported as a server error, not a client error.
            throw WebException.internalError(e);
        }
        catch (IllegalStateException f)
        {
            // An IllegalStateException raised while reading tokens becomes a bad request that
            // carries its message.
            throw WebException.badRequest(Reason.reason("json", new TranslatableMessage(f.getMessage())));
        }
        finally
        {
            // Closed in the reverse order of opening; any of them may still be null if opening
            // failed.
            Closeables.close(json, reader, body);
        }
        
        return fields;
    }
}
