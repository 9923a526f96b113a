package com.fenratra.ai.hearing.metadata;

import com.infoteria.fenratra.value.Value;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.List;

/**
 * Infers an Fenratra column type ({@link Value} type string) for one Google Sheets column from its cell
 * values. Exactly one non-skip kind decides the type: an all-empty or mixed column is
 * {@link Value#TYPE_STRING}, otherwise the single kind wins.
 *
 * <p>{@link Number} cells become {@code DECIMAL} (never {@code INTEGER}), {@link Boolean} cells become
 * {@code BOOLEAN}, ISO 8601 instant / offset datetime strings become {@code DATETIME}, and any other
 * non-blank string stays {@code STRING}.
 */
final class GoogleSheetTypeInferrer {

  /** Classification of one cell. {@code SKIP} = empty/blank cell, ignored. */
  private enum Kind {
    DATE,
    NUM,
    BOOL,
    STR,
    SKIP
  }

  private GoogleSheetTypeInferrer() {}

  /** Infers the column type from its data cells (header excluded). */
  static String infer(List<Object> cells) {
    boolean anyDate = false;
    boolean anyNum = false;
    boolean anyBool = false;
    boolean anyStr = false;
    for (Object cell : cells) {
      switch (kindOf(cell)) {
        case DATE -> anyDate = true;
        case NUM -> anyNum = true;
        case BOOL -> anyBool = true;
        case STR -> anyStr = true;
        case SKIP -> {}
      }
    }
    // One cell of a different kind forces the whole column to STRING. An all-blank column also
    // ends up as STRING.
    int categories = (anyDate ? 1 : 0) + (anyNum ? 1 : 0) + (anyBool ? 1 : 0) + (anyStr ? 1 : 0);
    if (categories != 1) {
      // mixed or none -> STRING
      return Value.TYPE_STRING.toString();
    }
    if (anyDate) {
      return Value.TYPE_DATETIME.toString();
    }
    if (anyBool) {
      return Value.TYPE_BOOLEAN.toString();
    }
    if (anyNum) {
      return Value.TYPE_DECIMAL.toString();
    }
    return Value.TYPE_STRING.toString();
  }

  private static Kind kindOf(Object cell) {
    if (cell == null) {
      return Kind.SKIP;
    }
    // Checked before the string fallback, so Boolean and Number objects are never classified by
    // their text.
    if (cell instanceof Boolean) {
      return Kind.BOOL;
    }
    // Every numeric cell is NUM; there is no integer/decimal split.
    if (cell instanceof Number) {
      return Kind.NUM;
    }
    // Any other object is classified by its string form. strip() also removes Unicode whitespace,
    // so such strings count as blank.
    String s = String.valueOf(cell).strip();
    if (s.isEmpty()) {
      // blank strings carry no signal
      return Kind.SKIP;
    }
    // Only datetimes with a zone or offset count as DATE. A date-only value like "2024-01-15" or a
    // local datetime without an offset stays STR.
    return isIsoDateTime(s) ? Kind.DATE : Kind.STR;
  }

  /** True for an ISO 8601 instant or offset datetime string. */
  private static boolean isIsoDateTime(String s) {
    try {
      Instant.parse(s); // full ISO-8601 instant (e.g. 2024-01-15T08:30:00Z)
      return true;
    } catch (DateTimeParseException ignored) {
      // fall through to an offset datetime
    }
    try {
      // This is the second attempt, for strings Instant.parse rejects. Text that both parsers
      // reject is classified as STR.
      OffsetDateTime.parse(s);
      return true;
    } catch (DateTimeParseException ignored) {
      return false;
    }
  }
}
