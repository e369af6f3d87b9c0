/*
 * Checks the fields of an entity against their constraint annotations (@NotNull, @Pattern and
 * annotations marked @Constraint) and rejects an entity with violations as a 400 Bad Request
 * whose reasons name each offending field.
 */
package oracle.dbtools.rt.validation;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.service.model.Service;
import oracle.dbtools.rt.ResourceTemplateMessages;
import oracle.dbtools.rt.web.Reason;
import oracle.dbtools.rt.web.WebException;

@Service
public class Validator {

	/**
	 * Validates the fields of the entity (including inherited fields).
	 * 
	 * @param entity the entity to check
	 * @throws WebException 400 Bad Request naming each field that breaks a constraint
	 */
	public void validate(Object entity) throws WebException {
		List<Reason> reasons = violations(entity);
		if (!reasons.isEmpty()) {
			throw WebException.badRequest(reasons);
		}
	}

	/**
	 * @param entity the entity to check
	 * @return one reason per field that breaks a constraint, empty when the entity is valid
	 */
	public List<Reason> violations(Object entity) {
		List<Reason> reasons = new ArrayList<Reason>();
		for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
			for (Field field : type.getDeclaredFields()) {
				Annotation[] annotations = field.getAnnotations();
				if (annotations.length == 0) {
					continue;
				}
				Object value;
				try {
					field.setAccessible(true);
					value = field.get(entity);
				} catch (ReflectiveOperationException | RuntimeException e) {
					throw new IllegalStateException(e);
				}
				for (Annotation annotation : annotations) {
					Reason reason = check(field.getName(), value, annotation, new ArrayList<Class<?>>());
					if (reason != null) {
						reasons.add(reason);
						break;
					}
				}
			}
		}
		return reasons;
	}

	private Reason check(String name, Object value, Annotation annotation, List<Class<?>> seen) {
		Class<? extends Annotation> type = annotation.annotationType();
		if (seen.contains(type)) {
			return null;
		}
		seen.add(type);
		if (annotation instanceof NotNull) {
			return value == null ? missing(name) : null;
		}
		if (annotation instanceof Pattern) {
			if (value != null && !java.util.regex.Pattern.compile(((Pattern) annotation).regexp()).matcher(value.toString()).matches()) {
				return invalid(name, value);
			}
			return null;
		}
		Constraint constraint = type.getAnnotation(Constraint.class);
		if (constraint == null) {
			return null;
		}
		for (Annotation meta : type.getAnnotations()) {
			Reason reason = check(name, value, meta, seen);
			if (reason != null) {
				return reason;
			}
		}
		if (value != null) {
			for (Class<?> validatedBy : constraint.validatedBy()) {
				if (!predicate(validatedBy).test(value)) {
					return invalid(name, value);
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static Predicate<Object> predicate(Class<?> type) {
		try {
			return (Predicate<Object>) type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Reason missing(String name) {
		return Reason.reason(name, new TranslatableMessage(ResourceTemplateMessages.class, "Validator.0",
				"A value is required for: {0}", new Object[] { name }));
	}

	private static Reason invalid(String name, Object value) {
		return Reason.reason(name, new TranslatableMessage(ResourceTemplateMessages.class, "Validator.1",
				"The value: {1} is not valid for: {0}", new Object[] { name, value }));
	}
}
