/*
 * A parameter declared on a resource handler: the name it has in the request (a URI template
 * parameter or a header), the name it is bound under in the handler's source, its type and its
 * direction.
 */
package oracle.dbtools.rt.resource.templates.v2;

import java.util.Locale;

import oracle.dbtools.common.stmt.ParameterAccess;
import oracle.dbtools.rt.validation.NotNull;

public class ResourceParameter {

	/**
	 * Where the value of a parameter comes from, and where an OUT value goes.
	 */
	public static enum Kind {
		/** A request or response header. */
		HEADER,
		/** A URI template parameter; an OUT value goes into the response body. */
		URI
	}

	public ResourceParameter(String originalName, String bindName, Kind kind, Class<?> primitiveType, ParameterAccess access) {
		this.name = originalName;
		this.bindName = bindName == null ? originalName : bindName;
		this.kind = kind == null ? Kind.URI : kind;
		this.primitiveType = primitiveType == null ? String.class : primitiveType;
		this.access = access == null ? ParameterAccess.IN : access;
	}

	public ParameterAccess access() {
		return access;
	}

	public String bindName() {
		return bindName;
	}

	public Kind kind() {
		return kind;
	}

	public String originalName() {
		return name;
	}

	public Class<?> primitiveType() {
		return primitiveType;
	}

	/**
	 * @return the name of the parameter's type as written in a module document
	 */
	public String typeName() {
		for (int i = 0; i < TYPES.length; i++) {
			if (TYPES[i] == primitiveType) {
				return TYPE_NAMES[i];
			}
		}
		return TYPE_NAMES[0];
	}

	/**
	 * @param name the name of a type as written in a module document, e.g. {@code INT}
	 * @return the type, or null when the name is not known
	 */
	public static Class<?> primitiveType(String name) {
		if (name == null) {
			return String.class;
		}
		String upper = name.trim().toUpperCase(Locale.ROOT);
		for (int i = 0; i < TYPE_NAMES.length; i++) {
			if (TYPE_NAMES[i].equals(upper)) {
				return TYPES[i];
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ResourceParameter [name=" + name + ", bindName=" + bindName + ", kind=" + kind
				+ ", primitiveType=" + typeName() + ", access=" + access + "]";
	}

	private final ParameterAccess access;
	private final String bindName;
	private final Kind kind;
	@NotNull
	private final String name;
	private final Class<?> primitiveType;

	private static final String[] TYPE_NAMES = { "STRING", "INT", "DOUBLE", "BOOLEAN" };
	private static final Class<?>[] TYPES = { String.class, Long.class, Double.class, Boolean.class };
}
