package oracle.dbtools.rt.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.dbtools.common.UnrecoverableException;
import oracle.dbtools.common.app.Version;
import oracle.dbtools.common.config.file.ConfigurationFolder;
import oracle.dbtools.common.util.Arrays;
import oracle.dbtools.common.util.Base64;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.Digests;
import oracle.dbtools.common.util.Maps;
import oracle.dbtools.common.util.StreamCopy;
import oracle.dbtools.common.util.Template;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.locale.LocalePreference;
import oracle.dbtools.rt.web.content.StaticContent;

/**
 * A generator for resources based on a templates.
 * 
 * <p>
 * The template and replacement values can originate from a URL or String.
 * 
 *
 */
public class TemplateResourceGenerator {
  private final CharSequence contentType;
  private final TemplateProvider template;
  private final String[] doNotEscape;

  private TemplateResourceGenerator(CharSequence contentType, TemplateProvider template,
      String... doNotEscape) {
    this.contentType = contentType;
    this.template = template;
    this.doNotEscape = doNotEscape;
  }

  /**
   * Generate the content.
   * 
   * @param localePreference i18n preference
   * 
   * @param values A map of template keys to their replacement values.
   * 
   *        The values will be HTML escaped, <b>unless</b> they are listed in the
   *        TemplateResourceGenerator doNotEscape parameter.
   * @return content as CharSequence
   */
  public String encode(LocalePreference localePreference, Map<String, String> values) {
    if (values == null) {
      throw new NullPointerException("values must not be null");
    }

    values = escape(values);

    Template tp = template.template(localePreference);
    return tp.encode(values);
  }

  /**
   * Generate the content.
   * @param localePreference i18n preferences
   * @param values name value pairs of all tokens
   * @return content as CharSequence
   */
  public String encode(LocalePreference localePreference, String... values) {
    if (values == null) {
      throw new NullPointerException("values must not be null");
    }

    Map<String, String> toBeEncoded = Maps.toMap(values);
    return encode(localePreference, toBeEncoded);
  }

  /**
   * Generate an {@linkplain HttpResource HttpResource}.
   * 
   * @param localePreference i18n preferences
   * 
   * @param values    A map of template keys to their replacement values.
   * 
   *        For HTML content the values will be HTML escaped, <b>unless</b> they are
   *        listed in the TemplateResourceGenerator doNotEscape parameter.
   * @return TemplateResource
   */
  public HttpResource generate(LocalePreference localePreference, Map<String, String> values) {
    if (values == null) {
      throw new NullPointerException("values must not be null");
    }
    if (isHtml(contentType)) {
      values = escape(values);
    }
    return new TemplateResource(localePreference, values);
  }

  private Map<String, String> escape(Map<String, String> values) {
    Map<String, String> escaped = new LinkedHashMap<String, String>(values.size());
    for (String key : values.keySet()) {
      String escapedValue = values.get(key);
      if (!Arrays.contains(key, doNotEscape)) {
        escapedValue = Text.escapeHtml(values.get(key));
      }
      escaped.put(key, escapedValue);
    }
    return escaped;
  }

  private boolean isHtml(CharSequence contentType) {
    ContentType ct = ContentType.contentType(contentType);
    return ct.matches(ContentTypes.HTML_TYPES);
  }

  private class TemplateResource implements HttpResource {
    private final LocalePreference localePreference;
    private final Map<String, String> values;

    /**
     * Construct an HTML template resource, ready to fill with values.
     * @param localePreference i18n preference
     * @param values template replacement values
     */
    public TemplateResource(LocalePreference localePreference, Map<String, String> values) {
      this.localePreference = localePreference;
      this.values = values;
    }

    @Override
    public Entity response(RequestEntity request) throws IOException {
      String text = template.template(localePreference).encode(values);
      InputStream body = StreamCopy.toInputStream(text);
      return Entities.entity(body, Entities.headers(HttpHeader.CONTENT_TYPE, contentType));
    }

    @Override
    public String version() {
      try {
        Digests.Builder digest = Digests.builder();

        digest.digest(contentType);
        digest.digest(template.version(localePreference));

        for (String value : values.values()) {
          digest.digest(value);
        }

        return Base64.byteArrayToBase64(digest.build());
      } catch (Exception e) {
        throw WebException.internalError(e);
      }
    }
  }

  /**
   * Map defining values used to replace template keys.
   * 
   * @return a map contains the following keys and values:
   *         <table border="1">
   *         <tr>
   *         <td>version</td>
   *         <td>The version of the middle tier</td>
   *         </tr>
   *         <tr>
   *         <td>configFolder</td>
   *         <td>The configuration folder</td>
   *         </tr>
   *         </table>
   */
  public static Map<String, String> globalProperties() {
    return globalProperties(new HashMap<String, String>());
  }

  /**
   * Map defining values used to replace template keys.
   * 
   * @param properties map to add the values to
   * @return a map contains the following keys and values:
   *         
   *         <table border="1">
   *         <tr>
   *         <td>version</td>
   *         <td>The version of the middle tier</td>
   *         </tr>
   *         <tr>
   *         <td>configFolder</td>
   *         <td>The configuration folder</td>
   *         </tr>
   *         </table>
   */
  public static Map<String, String> globalProperties(Map<String, String> properties) {
    properties.put("version", Version.INSTANCE.getVersion());
    properties.put("configFolder", ConfigurationFolder.INSTANCE.getFolder().getAbsolutePath());
    return properties;
  }

  private interface TemplateProvider {
    Template template(LocalePreference localePreference);

    String version(LocalePreference localePreference);
  }

  /**
   * Construct a template provider using a literal string for contents.
   * 
   * @param contentType
   *          The media type of the message body after template substitution, e.g "text/html".
   * 
   * @param content
   *          A literal String to use as a template.
   * 
   * @param doNotEscape
   *          Template keys whose values should not be escaped.
   * 
   * @return a TemplateResourceGenerator
   */
  public static TemplateResourceGenerator templateFromString(CharSequence contentType,
      String content, String... doNotEscape) {

    return new TemplateResourceGenerator(contentType, new StringTemplateProvider(content),
        doNotEscape);
  }

  /**
   * Construct a template provider using a URL for contents.
   * 
   * @param contentType
   *          The media type of the message body after template substitution, e.g "text/html".
   * 
   * @param templateName
   *          The name of a URL containing the contents.
   * 
   * @param doNotEscape
   *          Template keys whose values should not be escaped.
   * 
   * @return a TemplateResourceGenerator
   */
  public static TemplateResourceGenerator templateFromUrl(CharSequence contentType,
      String templateName, String... doNotEscape) {

    return new TemplateResourceGenerator(contentType, new StaticContentProvider(templateName),
        doNotEscape);
  }

  private static String version(String text) {
    try {
      byte[] digest = oracle.dbtools.common.util.Digests.digest(text);
      return Base64.byteArrayToBase64(digest);
    } catch (IOException e) {
      throw UnrecoverableException.unrecoverable(e);
    }
  }

  private static class StaticContentProvider implements TemplateProvider {
    private final String path;

    /**
     * Construct a template provider using Static Content.
     * 
     * @param path
     *          The URL path for the resource.
     */
    StaticContentProvider(String path) {
      if (path == null) {
        throw new NullPointerException();
      }

      this.path = path;
    }

    @Override
    public Template template(LocalePreference localePreference) {
      return new Template(text(localePreference));
    }

    @Override
    public String version(LocalePreference localePreference) {
      return TemplateResourceGenerator.version(text(localePreference));
    }

    private String text(LocalePreference localePreference) {
      URI uri = StaticContent.uri(localePreference, path);
      if (uri == null) {
        throw new IllegalStateException(path);
      }

      InputStream in = null;
      try {
        in = URIs.inputStream(uri);
        return StreamCopy.string(in);
      } catch (IOException e) {
        throw WebException.internalError(e);
      } finally {
        Closeables.close(in);
      }
    }
  }

  /**
   * Construct a template provider using a String for contents.
   */
  private static class StringTemplateProvider implements TemplateProvider {
    private final Template template;
    private final String version;

    /**
     * Construct a template provider using a literal token for contents.
     * 
     * @param text
     *          The template.
     */
    StringTemplateProvider(String text) {
      this.template = new Template(text);
      this.version = TemplateResourceGenerator.version(text);
    }

    @Override
    public Template template(LocalePreference localePreference) {
      return template;
    }

    @Override
    public String version(LocalePreference localePreference) {
      return version;
    }
  }
}
