// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.value;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

/** A typed value of a flow variable or field. */
public class Value {
	/** A value type; its text is the type name used in flow XML. */
	public enum Type {
		STRING("String"), INTEGER("Integer"), DECIMAL("Decimal"), DOUBLE("Double"),
		DATETIME("DateTime"), BOOLEAN("Boolean"), BINARY("Binary");

		private final String _name;

		Type(String name) { _name = name; }

		@Override
		public String toString() { return _name; }
	}

	public static final Type TYPE_STRING = Type.STRING;
	public static final Type TYPE_INTEGER = Type.INTEGER;
	public static final Type TYPE_DECIMAL = Type.DECIMAL;
	public static final Type TYPE_DATETIME = Type.DATETIME;
	public static final Type TYPE_BOOLEAN = Type.BOOLEAN;

	/** The type of that name, or null for an unknown or null name. */
	public static Type strToType(String s) {
		for (Type t : Type.values()) {
			if (t._name.equals(s)) return t;
		}
		return null;
	}

	/** Converts text to the type; throws when the text is not of that type. */
	public Value(Type type, String text) throws ValueConvertException {
		try {
			switch (type) {
				case INTEGER -> Long.parseLong(text.trim());
				case DECIMAL -> new BigDecimal(text.trim());
				case DOUBLE -> Double.parseDouble(text.trim());
				case BOOLEAN -> {
					if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
						throw new IllegalArgumentException();
					}
				}
				case DATETIME -> parseDateTime(text.trim());
				default -> { }
			}
		} catch (RuntimeException e) {
			throw new ValueConvertException("cannot convert '" + text + "' to " + type);
		}
	}

	private static void parseDateTime(String text) {
		try {
			LocalDateTime.parse(text.replace(' ', 'T'));
		} catch (DateTimeParseException e) {
			LocalDate.parse(text.replace('/', '-'));
		}
	}
}
