/*
 * Infers a column's type from sample strings: blank values are dropped and the rest trimmed, then
 * Boolean, numeric (reported as Decimal) and each date pattern in list order are tried, with
 * String as the fallback. The class holds no mutable state, and the formatters are built once in a
 * static list.
 */
package com.fenratra.ai.hearing.metadata;

import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.value.Value;

import java.math.BigDecimal;
import java.time.DateTimeException;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * CSV 列のサンプル値から Warp 型 (Value.Type) と日付フォーマットを推論する。
 * <p>
 * 推論順: 全行空 → String / 全行 true/false → Boolean / 全行数値 → Decimal /
 * 全行共通の日付書式 → DateTime / それ以外 → String。
 * 日付書式は以下の優先順で最初に全行一致したものを採用する。
 * <ol>
 * <li>yyyy-MM-dd / yyyy/MM/dd</li>
 * <li>yyyy-MM-dd HH:mm:ss / yyyy/MM/dd HH:mm:ss</li>
 * <li>yyyy-MM-dd HH:mm / yyyy/MM/dd HH:mm</li>
 * <li>yyyy-MM-dd'T'HH:mm:ss / yyyy-MM-dd'T'HH:mm</li>
 * <li>yyyy年MM月dd日</li>
 * </ol>
 */
final class CsvTypeInferrer {

	/** 推論結果。warpType は Value.Type 相当の文字列、dateFormat は DateTime 列のみ (他は null)。 */
	record InferResult(String warpType, String dateFormat) {
	}

	/** 日付判定用フォーマッタと、Warp 日付文字列フォーマッタ文字列のペア。 */
	private record DatePattern(DateTimeFormatter formatter, String warpFormat) {
	}

	/**
	 * List order sets priority: the first pattern matched by every value wins. Parsing uses uuuu
	 * because STRICT resolution with yyyy (year-of-era) would need an era field and reject plain
	 * dates, while the returned warpFormat keeps the SimpleDateFormat-style yyyy.
	 */
	private static final List<DatePattern> DATE_PATTERNS = List.of(
		datePattern("uuuu-MM-dd", "yyyy-MM-dd"),
		datePattern("uuuu/MM/dd", "yyyy/MM/dd"),
		datePattern("uuuu-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm:ss"),
		datePattern("uuuu/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"),
		datePattern("uuuu-MM-dd HH:mm", "yyyy-MM-dd HH:mm"),
		datePattern("uuuu/MM/dd HH:mm", "yyyy/MM/dd HH:mm"),
		datePattern("uuuu-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss"),
		datePattern("uuuu-MM-dd'T'HH:mm", "yyyy-MM-dd'T'HH:mm"),
		datePattern("uuuu年MM月dd日", "yyyy年MM月dd日"));

	private CsvTypeInferrer() {
	}

	/** 日付判定用フォーマッタ (厳密解決) と Warp 日付フォーマット文字列のペアを作る。 */
	private static DatePattern datePattern(String parsePattern, String warpFormat) {
		// STRICT rejects impossible dates such as 2023-02-30 rather than adjusting them.
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(parsePattern)
			.withResolverStyle(ResolverStyle.STRICT);
		return new DatePattern(formatter, warpFormat);
	}

	/**
	 * サンプル値から型と日付フォーマットを推論する。
	 * @param sampleValues 列のサンプル値 (空白のみは欠損扱い)
	 * @return 推論結果
	 */
	static InferResult infer(List<String> sampleValues) {
		List<String> values = nonEmpty(sampleValues);
		if (values.isEmpty()) {
			return result(Value.TYPE_STRING, null);
		}

		// Boolean is tested before numeric, so "1"/"0" columns become Decimal, not Boolean.
		if (allMatch(values, CsvTypeInferrer::isBoolean)) {
			return result(Value.TYPE_BOOLEAN, null);
		}
		// BigDecimal accepts forms like "-0.5", "+3" and "1e5", but not "1,000" or "NaN". Whole
		// numbers such as "42" are also reported as Decimal, never Integer.
		if (allMatch(values, CsvTypeInferrer::isNumeric)) {
			return result(Value.TYPE_DECIMAL, null);
		}

		// Mixed styles such as "2024-01-05" and "2024/01/05" match no single pattern, so the
		// column falls back to String.
		String dateFormat = commonDateFormat(values);
		if (dateFormat != null) {
			return result(Value.TYPE_DATETIME, dateFormat);
		}

		return result(Value.TYPE_STRING, null);
	}

	/** 推論結果を組み立てる。 */
	private static InferResult result(Value.Type type, String dateFormat) {
		return new InferResult(type.toString(), dateFormat);
	}

	/** 空白のみを除いたサンプル値を返す。null 入力は空リストとして扱う。 */
	private static List<String> nonEmpty(List<String> sampleValues) {
		List<String> values = new ArrayList<>();
		if (sampleValues == null) {
			return values;
		}
		for (String v : sampleValues) {
			if (!StringUtil.isEmpty(v, true)) {
				values.add(v.trim());
			}
		}
		return values;
	}

	/** 全値が述語に一致するか。 */
	private static boolean allMatch(List<String> values, Predicate<String> predicate) {
		for (String v : values) {
			if (!predicate.test(v)) {
				return false;
			}
		}
		return true;
	}

	/** true/false 判定。 */
	private static boolean isBoolean(String v) {
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false");
	}

	/** 数値判定。BigDecimal で解釈できる値 (指数表記含む) を数値とみなす。 */
	private static boolean isNumeric(String v) {
		try {
			new BigDecimal(v);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** 全値が共通の日付書式に一致する場合、その Warp 日付書式を返す。無ければ null。 */
	private static String commonDateFormat(List<String> values) {
		for (DatePattern dp : DATE_PATTERNS) {
			// parse must consume the whole text, so "2024-01-05 10:00" fails the date-only pattern
			// and is matched later by the HH:mm pattern.
			if (allMatch(values, v -> matchesDate(v, dp.formatter()))) {
				return dp.warpFormat();
			}
		}
		return null;
	}

	/** 値が指定の日付フォーマッタで厳密解決できるか。 */
	private static boolean matchesDate(String v, DateTimeFormatter formatter) {
		try {
			// DateTimeParseException and strict-resolution failures are both DateTimeException
			// subclasses, so either counts as a mismatch.
			formatter.parse(v);
			return true;
		} catch (DateTimeException e) {
			return false;
		}
	}
}
