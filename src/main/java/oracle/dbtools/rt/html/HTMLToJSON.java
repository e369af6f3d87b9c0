/*
 * Extracts HTML microdata from an APEX HTML body and serves it as JSON. X3P parse events go to
 * HtmlToMicrodata, which keeps a stack of MicrodataContext entries, one per open element. It
 * enters and exits items and records properties on a MicrodataBuilder that is created with the
 * request's document base. MicrodataChunker pulls events until the document ends, then renders the
 * whole builder once through MicrodataToJson, so the JSON body arrives as a single chunk only
 * after parsing completes.
 */
package oracle.dbtools.rt.html;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.common.util.AbstractIterator;
import oracle.dbtools.common.util.ChunkedInputStream;
import oracle.dbtools.common.util.Closeables;
import oracle.dbtools.common.util.StringBuilders;
import oracle.dbtools.common.util.Text;
import oracle.dbtools.common.util.URIs;
import oracle.dbtools.common.x3p.X3PAttributes;
import oracle.dbtools.common.x3p.X3PFactory;
import oracle.dbtools.common.x3p.X3PHandlerAdaptor;
import oracle.dbtools.common.x3p.X3PReader;
import oracle.dbtools.json.JSONBuilder;
import oracle.dbtools.rt.entity.Entities;
import oracle.dbtools.rt.entity.Entity;
import oracle.dbtools.rt.microdata.MicrodataBuilder;
import oracle.dbtools.rt.microdata.MicrodataToJson;
import oracle.dbtools.rt.transcode.Transcoder;
import oracle.dbtools.rt.web.ContentType;
import oracle.dbtools.rt.web.ContentTypes;
import oracle.dbtools.rt.web.HttpHeader;
import oracle.dbtools.rt.web.Requests;
import oracle.dbtools.rt.web.WebException;

/**
 * Converts parsed HTML to JSON {@link ContentType content}.
 */
@Service
public class HTMLToJSON implements Transcoder {

	@Override
	public Entity apply(final Entity entity) {
		try {
			// The request's document base is passed down to the MicrodataBuilder; when it is null
			// the builder is created with a null base.
			final String documentBase = Requests.documentBase(entity);

			return Entities.entity(new MicrodataStream(entity.body(), documentBase),
					Entities.headers(HttpHeader.CONTENT_TYPE, ContentTypes.JSON));
		} catch (IOException e) {
			throw WebException.internalError(e);
		}
	}

	@Override
	public boolean canTransform(ContentType from, ContentType... to) {
		// Accepts only APEX HTML as input, and any requested target that matches one of the JSON
		// types.
		return from.matches(ContentTypes.APEX_HTML) && ContentType.matches(ContentTypes.JSON_TYPES, to);
	}

	/**
	 * ITEM is itemscope without itemprop, and NESTED_ITEM is itemscope with itemprop. PROPERTY is
	 * an itemprop whose value comes from an attribute, while INNER_TEXT_PROPERTY is an itemprop
	 * whose value is the element's text. NOT_ITEM is everything else.
	 */
	private static enum Kind {
		INNER_TEXT_PROPERTY, NOT_ITEM, ITEM, NESTED_ITEM, PROPERTY
	}

	private static class MicrodataChunker extends AbstractIterator<byte[]> implements ChunkedInputStream.Chunker {

		public MicrodataChunker(InputStream html, String documentBase) {
			try {
				this.r = X3PFactory.newReader(html);
				this.w = new HtmlToMicrodata(documentBase);

				// The handler must be attached before any next() call so that no parse event is
				// missed.
				this.r.setHandler(this.w);
			} catch (IOException e) {
				throw WebException.internalError(e);
			}

		}

		@Override
		public void close() throws IOException {
			Closeables.close(r);
		}

		@Override
		protected byte[] advance() {
			try {
				byte[] chunk = null;
				boolean empty = true;
				boolean more = true;
				// Before endDocument, bytes() returns the empty NOT_FINISHED array, so a single
				// advance call runs through the whole document and returns the rendered JSON. On
				// the next call bytes() is empty again and the reader is exhausted, so null is
				// returned.
				while(empty && more) {
					more = r.next();
					final byte[] written = w.bytes();
					empty = 0 == written.length;
					if(!empty) {
						chunk = written;
						w.reset();
					}
				}
				return chunk;
			} catch (IOException e) {
				throw WebException.internalError(e);
			}
		}

		private final X3PReader r;
		private final HtmlToMicrodata w;
	}

	private static class MicrodataContext {

		private MicrodataContext(Kind kind, MicrodataBuilder.Kind microdataKind, String value, String[] names) {
			this.kind = kind;
			this.microdataKind = microdataKind;
			// A null value leaves the buffer empty; inner-text properties fill it later from
			// characters events.
			if(null != value) {
				this.value.append(value);
			}

			if(null == names) {
				// A null names array marks an element without itemprop.
				this.propertyNames = null;
			} else {
				// Duplicate property names collapse and first-seen order is kept: "name name url"
				// gives [name, url].
				final Set<String> unique = new LinkedHashSet<String>();
				for(final String propertyName : names) {
					unique.add(propertyName);
				}

				this.propertyNames = unique.toArray(new String[unique.size()]);
			}
		}

		final MicrodataBuilder.Kind microdataKind;

		final Kind kind;

		final String[] propertyNames;

		final StringBuilder value = new StringBuilder();
	}

	private static class MicrodataStream extends ChunkedInputStream {

		private MicrodataStream(InputStream html, String documentBase) {
			super(new MicrodataChunker(html, documentBase));
		}
	}

	private static class HtmlToMicrodata extends X3PHandlerAdaptor {

		public HtmlToMicrodata(String documentBase) {
			URI base = null;
			if(null != documentBase) {
				base = URIs.create(documentBase);
			}

			this.microdata = MicrodataBuilder.microdata(base);
		}

		public byte[] bytes() {
			// Renders only once, after endDocument has set read. Before that, and after the first
			// render, it returns the empty NOT_FINISHED array.
			if(read && !finished) {
				final MicrodataToJson json = new MicrodataToJson();
				finished = true;
				// The builder holds everything parsed, so the JSON for the whole document is
				// produced in one piece.
				return Text.getBytes(JSONBuilder.render(json.apply(microdata)));
			}

			return NOT_FINISHED;
		}

		@Override
		public void characters(final char[] ch, final int start, final int length) {
			// Text goes to the nearest enclosing inner-text property, including text in descendant
			// tags: <span itemprop="name">A <b>B</b></span> accumulates "A B".
			final MicrodataContext element = findEnclosingItemProp();
			if(null != element) {
				element.value.append(ch, start, length);
			}
		}

		@Override
		public void endDocument() {
			read = true;
		}

		@Override
		public void endElement(final QName name) {
			// Every end event pops its own context. Items close their builder scope, and
			// inner-text properties are emitted only now, once all their text has been collected.
			final MicrodataContext element = context.pop();
			switch (element.kind) {
			case NESTED_ITEM:
			case ITEM:
				microdata.exit();
				break;
			case INNER_TEXT_PROPERTY:
				property(element);
				break;
			default:
			}
		}

		/**
		 * @param element The element whose value is added as a property.
		 */
		private void property(MicrodataContext element) {
			final String value = element.value.toString();
			// property is reached only for PROPERTY and INNER_TEXT_PROPERTY contexts, and both set
			// microdataKind, so this switch never sees null.
			switch (element.microdataKind) {
			case URI:
				microdata.uri(value, element.propertyNames);
				break;
			case TEXT:
				microdata.text(value, element.propertyNames);
				break;
			case TIMESTAMP:
				microdata.timestamp(value, element.propertyNames);
				break;
			default:
			}
		}

		public void reset() {
			StringBuilders.reset(bytes);
		}

		@Override
		public void startElement(final QName name, final X3PAttributes atts) {
			// itemscope counts as present whenever the attribute exists, even with an empty value.
			final boolean itemscope = null != atts.get(ITEM_SCOPE);
			final String itemprop = atts.get(ITEM_PROP);
			final String type = atts.get(ITEM_TYPE);
			final String id = atts.get(ITEM_ID);
			String value = null;
			Kind kind = Kind.NOT_ITEM;
			MicrodataBuilder.Kind microdataKind = null;
			final String[] names = names(itemprop);

			if(itemscope && null == itemprop) {
				kind = Kind.ITEM;
			} else if(itemscope && null != itemprop) {
				kind = Kind.NESTED_ITEM;
			} else if(!itemscope && null != itemprop) {
				// The returned value decides between the two property kinds. Tags such as meta,
				// img, a or object carry their value in an attribute and are emitted at once. Any
				// other tag, or a time element without datetime, waits for its text.
				value = value(name.getLocalPart(), atts);
				microdataKind = microdataKind(name.getLocalPart());
				if(null == value) {
					kind = Kind.INNER_TEXT_PROPERTY;
				} else {
					kind = Kind.PROPERTY;
				}
			}

			// A NOT_ITEM element is pushed too, so endElement always pops the context belonging to
			// the element being closed.
			final MicrodataContext element = new MicrodataContext(kind, microdataKind, value, names);
			context.push(element);

			switch (kind) {
			case NESTED_ITEM:
			case ITEM:
				// Both item kinds open a builder scope with the type, the id and the itemprop
				// names, which are null for a top-level item; endElement exits that scope.
				microdata.enter(type, id, names);
				break;
			case PROPERTY:
				// Attribute-valued properties are emitted at the start tag, before any children
				// are parsed.
				property(element);
				break;
			default:
			}
		}

		private MicrodataContext findEnclosingItemProp() {
			// Searches from the top of the stack downward, so the innermost inner-text property
			// wins. A nested item in between does not stop the search.
			for(int i = context.size() - 1; i >= 0; i--) {
				final MicrodataContext element = context.get(i);
				if(element.kind == Kind.INNER_TEXT_PROPERTY && element.propertyNames.length != 0) {
					return element;
				}
			}

			return null;
		}

		/**
		 * @param attributeName
		 * @param atts
		 */
		private String hyperlink(String attributeName, X3PAttributes atts) {
			String value = null;
			value = atts.get(attributeName);
			// A missing attribute yields an empty string rather than null, which makes the element
			// a PROPERTY instead of an inner-text property.
			if(null == value) {
				value = "";
			}
			return value;
		}

		/**
		 * @param tag
		 * @param atts
		 * @return The property value carried by the element's attributes, or null
		 *   if the value is the element's text.
		 */
		private String value(final String tag, final X3PAttributes atts) {
			String value = null;

			// Tag matching ignores case, so <IMG src="x"> takes its value from src.
			final String loweredCaseTag = tag.toLowerCase();

			if(SRC_TAGS.contains(loweredCaseTag)) {
				value = hyperlink(SRC, atts);
			} else if(HREF_TAGS.contains(loweredCaseTag)) {
				value = hyperlink(HREF, atts);
			} else if(META_TAG.equals(loweredCaseTag)) {
				value = atts.get(CONTENT);
				if(null == value) {
					value = "";
				}
			} else if(OBJECT_TAG.equals(loweredCaseTag)) {
				value = hyperlink(DATA, atts);
			} else if(TIME_TAG.equals(loweredCaseTag)) {
				// Unlike the other attribute-valued tags, a time element without datetime returns
				// null, so its text becomes the timestamp.
				value = atts.get(DATETIME);
			}

			return value;
		}

		/**
		 * @param tag
		 * @return The kind of property value the element carries.
		 */
		private MicrodataBuilder.Kind microdataKind(final String tag) {
			final String loweredCaseTag = tag.toLowerCase();

			// Any tag that is not link-like or time, including meta, defaults to TEXT.
			MicrodataBuilder.Kind kind = MicrodataBuilder.Kind.TEXT;
			if(SRC_TAGS.contains(loweredCaseTag)) {
				kind = MicrodataBuilder.Kind.URI;
			} else if(HREF_TAGS.contains(loweredCaseTag)) {
				kind = MicrodataBuilder.Kind.URI;
			} else if(OBJECT_TAG.equals(loweredCaseTag)) {
				kind = MicrodataBuilder.Kind.URI;
			} else if(TIME_TAG.equals(loweredCaseTag)) {
				kind = MicrodataBuilder.Kind.TIMESTAMP;
			}

			return kind;
		}

		private final StringBuilder bytes = new StringBuilder();
		private final MicrodataBuilder microdata;
		private final Stack<MicrodataContext> context = new Stack<MicrodataContext>();

		/**
		 * read is set by endDocument, and finished makes sure the JSON is rendered only once.
		 */
		private boolean read = false;

		private boolean finished = false;
	}

	private static String[] names(final String itemprop) {
		if(null == itemprop) {
			return null;
		}

		// Splits on runs of whitespace after trimming: " name  url " gives [name, url].
		return itemprop.trim().split("\\s+");
	}

	private static final List<String> HREF_TAGS = Arrays.asList("a", "area", "link");

	private static final String ITEM_ID = "itemid";

	private static final String ITEM_PROP = "itemprop";

	private static final String ITEM_SCOPE = "itemscope";

	private static final String ITEM_TYPE = "itemtype";

	private static final String META_TAG = "meta";

	private static final String OBJECT_TAG = "object";

	private static final String SRC = "src";

	private static final List<String> SRC_TAGS =
			Arrays.asList("audio", "embed", "iframe", "img", "source", "video");

	private static final String TIME_TAG = "time";

	/**
	 * It has zero length, so the chunker's empty check treats it as no output yet.
	 */
	public static final byte[] NOT_FINISHED = new byte[0];

	private static final String CONTENT = "content";

	private static final String DATA = "data";

	private static final String DATETIME = "datetime";

	private static final String HREF = "href";
}
