/*
 * Registers one tool that reads a CSV/TSV file under the calling user's home and returns its
 * column names and inferred types as JSON, never cell values. getCsvColumns validates in a fixed
 * order (path, separator, home resolution, existence), picks the encoding, then readMetadata takes
 * the first row as header or data, buffers at most 200 data rows column by column, and hands each
 * column to CsvTypeInferrer. Problems are reported as an {"error": ...} JSON string rather than
 * thrown, and I/O or runtime exceptions are logged and reduced to a generic message.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.fenratra.ai.util.UserFileResolver;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.csv.CSVParser;
import com.infoteria.fenratra.util.csv.CSVParserFactory;
import com.infoteria.fenratra.util.file.EncodingUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * CSV/TSV メタデータ読み取りツール。
 * <p>
 * ユーザーが選択/指定した CSV ファイルのフィールド名と型を読み取り、
 * ツール戻り値としてメタ情報を返す。
 */
public class CsvMetadataTool implements ToolModule<HearingContext> {

	/** フィールド名/型一覧を取得するツール名。 */
	public static final String GET_COLUMNS_TOOL = "getCsvColumns";

	/** 型推論に使う先頭行数 (ヘッダー除く)。 */
	private static final int MAX_SAMPLE_ROWS = 200;

	/** 文字コード自動判定に読む先頭バイト数 (BOM/UTF-8 妥当性判定用)。 */
	private static final int ENCODING_SAMPLE_BYTES = 64 * 1024;

	/**
	 * getCsvColumns のパラメータ。
	 * @param filePath 対象ファイルのパス (必須)。listFiles の path、またはユーザーが直接指定したパス
	 * @param encoding 文字エンコーディング。省略時は自動判定
	 * @param separator フィールド区切り文字。省略時は ","。タブは "\\t" または "tab"
	 * @param hasHeader 先頭行を列名のヘッダとして扱うか。省略時は true
	 */
	public record GetCsvColumnsParams(
		@Schema(description = "対象 CSV/TSV ファイルのパス。listFiles の path や、ユーザが直接指定したパスをそのまま渡す。ユーザのホームディレクトリ配下に限定される",
			required = true) String filePath,
		@Schema(description = "文字エンコーディング (例: \"UTF-8\" / \"Shift_JIS\")。省略時は自動判定（BOM・BOM なし UTF-8・Shift_JIS 等）") String encoding,
		@Schema(description = "フィールド区切り文字。省略時は \",\"。タブ区切りは \"\\t\" または \"tab\"") String separator,
		@Schema(description = "先頭行を列名のヘッダとして扱うか。省略時は true。ユーザが「ヘッダーなし」と明示した場合のみ false を渡す") Boolean hasHeader) {
	}

	/**
	 * 1 列分のメタ情報。
	 * @param name フィールド名
	 * @param warpType Warp 型 (Value.Type 相当): "Integer" / "Decimal" / "DateTime" / "Boolean" / "String"
	 * @param dateFormat DateTime 列のみの日付文字列フォーマット (SimpleDateFormat 互換)。それ以外は null
	 */
	public record ColumnEntry(String name, String warpType, String dateFormat) {
	}

	/**
	 * getCsvColumns の戻り値。生成する CSV(Get) の設定にそのまま使える情報を返す。
	 * @param filePath 指定されたファイルパス
	 * @param encoding 実際に使った文字エンコーディング
	 * @param separator 実際に使った区切り文字
	 * @param hasHeader ヘッダー行ありかどうか
	 * @param columns 列メタ情報 (ファイル上の出現順)
	 */
	public record CsvMetadata(String filePath, String encoding, String separator, boolean hasHeader,
		List<ColumnEntry> columns) {
	}

	private static final AiServiceLogger LOGGER = AiServiceLogger.create(CsvMetadataTool.class);

	@Override
	public void registerInto(ToolRegistry<HearingContext> registry) {
		// The handler passes ctx.user() so the path is resolved under that user's home; a null
		// hasHeader from the model is defaulted to true inside getCsvColumns.
		registry.tool(
			GET_COLUMNS_TOOL,
			"サーバ上の CSV/TSV ファイルのフィールド名と推論型を取得する。"
				+ "ユーザがファイルを選択/指定した後に呼び出す。"
				+ "返り値は {filePath, encoding, separator, hasHeader, columns:[{name, warpType, dateFormat}]} の JSON。"
				+ "warpType は Value.Type 文字列 (Integer/Decimal/Double/DateTime/Boolean/String) で XFP マッパーの型に使う。"
				+ "dateFormat は DateTime 列のみ含まれ、CSV の日付テキストを変換する書式 (SimpleDateFormat 互換)。"
				+ "filePath/encoding/separator/hasHeader は生成する CSV(Get) の設定にそのまま使う。"
				+ "失敗時は {\"error\": \"...\"}。セル値そのものは返さない。",
			GetCsvColumnsParams.class,
			(p, ctx) -> new TextToolResult(getCsvColumns(p.filePath(), p.encoding(), p.separator(),
				p.hasHeader(), ctx.user())));
	}

	/**
	 * CSV/TSV のフィールド名と型を取得する。
	 * @param filePath 選択されたファイルのパス
	 * @param encoding 文字エンコーディング (null/空なら自動判定)
	 * @param separator フィールド区切り文字 (null/空なら カンマ。タブは "\\t" または "tab")
	 * @param hasHeader 先頭行をヘッダとして扱うか (null なら true)
	 * @param user 呼び出し元ユーザー (home 配下のファイル解決に使用)
	 * @return {@link CsvMetadata} の JSON、または {"error": "..."}
	 */
	public String getCsvColumns(String filePath, String encoding, String separator, Boolean hasHeader, User user) {
		// The path check comes first, so a call with neither path nor a valid separator reports
		// the missing path.
		if (StringUtil.isEmpty(filePath)) {
			return errorJson("filePath is required");
		}

		char sep;
		try {
			// A multi-character separator such as ";;" raises AiException here and becomes an
			// error JSON before any file access.
			sep = resolveSeparator(separator);
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
		// Only an explicit false disables the header; null and true both give true.
		boolean header = hasHeader == null || hasHeader;
		File file;
		try {
			file = UserFileResolver.resolveUnderHome(user, filePath);
		} catch (AiException e) {
			return errorJson(e.getMessage());
		}
		// isFile is false for directories as well as missing paths, so both get the same "file not
		// found" reply.
		if (!file.isFile()) {
			return errorJson("file not found: " + filePath);
		}

		try {
			// The result can be the "(AutoDetect)" marker from detectEncoding, which is handed
			// unchanged to the parser factory and echoed in the returned metadata.
			String enc = resolveEncoding(file, encoding);
			CsvMetadata meta = readMetadata(file, filePath, enc, sep, header);
			// readMetadata returns null only when the parser yields no first row at all.
			if (meta == null) {
				return errorJson("empty file: " + filePath);
			}
			return JsonUtil.toJsonString(meta);
		} catch (IOException e) {
			// 詳細は内部ログのみ。画面表示は JSON エラーに留める
			LOGGER.warn("Failed to read CSV metadata", user, null, e, "file", filePath);
			// The IOException detail stays in the log; the caller sees only a fixed message.
			return errorJson("failed to read CSV file");
		} catch (RuntimeException e) {
			// Catches unchecked failures from the parser, the inferrer or JSON conversion so the
			// tool still answers with JSON.
			LOGGER.warn("Unexpected error reading CSV metadata", user, null, e, "file", filePath);
			return errorJson("failed to parse CSV file");
		}
	}

	/**
	 * 指定された encoding を使う。未指定/(AutoDetect) の場合は自動判定する。
	 */
	static String resolveEncoding(File file, String requested) throws IOException {
		// Any other non-empty name is returned as given without checking that it is a real
		// charset.
		if (!StringUtil.isEmpty(requested) && !"(AutoDetect)".equals(requested)) {
			return requested;
		}
		return detectEncoding(file);
	}

	/**
	 * 先頭バイトから文字エンコーディングを自動判定する。
	 * BOM ありは BOM で判定。BOM なしは UTF-8 バイトシーケンスの妥当性で判定し、
	 * 妥当なら UTF-8、そうでなければ (AutoDetect) を返す。
	 */
	static String detectEncoding(File file) throws IOException {
		// At most 64 KiB are read; smaller files are read whole.
		byte[] head = readHead(file, ENCODING_SAMPLE_BYTES);
		// A non-null result from the BOM check is used directly as the encoding name.
		String bom = EncodingUtil.detectUTF(head);
		if (bom != null) {
			return bom;
		}
		// An empty sample or pure ASCII also passes this check, so such files are reported as
		// UTF-8.
		if (isValidUtf8(head)) {
			return "UTF-8";
		}
		// 不正な UTF-8 バイト列 → (AutoDetect) のままフォールバック
		return "(AutoDetect)";
	}

	/** 先頭 maxBytes バイトまで読み取る。 */
	private static byte[] readHead(File file, int maxBytes) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			return in.readNBytes(maxBytes);
		}
	}

	/** バイト列が厳格な UTF-8 として妥当かどうか (サンプル末尾の途中切れは許容する)。 */
	private static boolean isValidUtf8(byte[] bytes) {
		CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPORT)
			.onUnmappableCharacter(CodingErrorAction.REPORT);
		// endOfInput is false, so a multibyte character cut off at the 64 KiB boundary yields
		// UNDERFLOW instead of an error. UTF-8 never decodes to more chars than it has bytes, so
		// the output buffer cannot overflow, and the +1 keeps it non-empty for an empty sample.
		CoderResult result = decoder.decode(ByteBuffer.wrap(bytes), CharBuffer.allocate(bytes.length + 1), false);
		return !result.isError();
	}

	/** CSV ファイルを読んでメタ情報を組み立てる。 */
	CsvMetadata readMetadata(File file, String originalPath, String encoding, char separator, boolean hasHeader)
		throws IOException {
		// The parser is closed in the finally block even on the early null return.
		CSVParser parser = CSVParserFactory.getInstance(file, encoding);
		try {
			parser.setFieldSeparator(separator);

			String[] firstRow = parser.readNext();
			if (firstRow == null) {
				return null;
			}

			// The first row alone fixes the column count; later rows with extra cells have them
			// ignored, and shorter rows are padded.
			List<String> names = hasHeader ? headerNames(firstRow) : generatedNames(firstRow.length);
			int columnCount = names.size();

			List<List<String>> columnValues = new ArrayList<>();
			for (int i = 0; i < columnCount; i++) {
				columnValues.add(new ArrayList<>());
			}

			int sampledRows = 0;
			// Without a header the first row is data and counts toward the 200-row sample, so 199
			// more rows are read.
			if (!hasHeader) {
				// ヘッダーなしは先頭行もデータ行
				appendRow(columnValues, firstRow, columnCount);
				sampledRows++;
			}

			String[] row;
			// The count is tested before readNext, so no row past the limit is consumed from the
			// parser.
			while (sampledRows < MAX_SAMPLE_ROWS && (row = parser.readNext()) != null) {
				appendRow(columnValues, row, columnCount);
				sampledRows++;
			}

			List<ColumnEntry> columns = new ArrayList<>();
			for (int i = 0; i < columnCount; i++) {
				// Buffers and names share the same index, keeping each type paired with its column
				// name.
				CsvTypeInferrer.InferResult inferred = CsvTypeInferrer.infer(columnValues.get(i));
				columns.add(new ColumnEntry(names.get(i), inferred.warpType(), inferred.dateFormat()));
			}
			// The caller's original path string is returned, not the resolved file, so it can be
			// reused as given.
			return new CsvMetadata(originalPath, encoding, separatorToString(separator), hasHeader, columns);
		} finally {
			parser.close();
		}
	}

	/** ヘッダー行からフィールド名を作る。空セルは代替名、重複は _2, _3... とする。 */
	private List<String> headerNames(String[] header) {
		List<String> names = new ArrayList<>();
		Set<String> used = new HashSet<>();
		for (int i = 0; i < header.length; i++) {
			// A null or blank header cell gets a positional name, e.g. an empty third cell becomes
			// FIELD3.
			String raw = header[i] != null ? header[i].trim() : "";
			String base = StringUtil.isEmpty(raw) ? "FIELD" + (i + 1) : raw;
			String unique = base;
			int suffix = 2;
			// Suffixes are retried until unused, so ["a","a","a_2"] becomes a, a_2, a_2_2, because
			// the third cell collides with the renamed second.
			while (!used.add(unique)) {
				unique = base + "_" + suffix;
				suffix++;
			}
			names.add(unique);
		}
		return names;
	}

	/** ヘッダーなし時の代替フィールド名 (FIELD1, FIELD2, ...) を作る。 */
	private List<String> generatedNames(int count) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			names.add("FIELD" + (i + 1));
		}
		return names;
	}

	/** 1 行分の各列値を列バッファに追加する (行が短い場合は空文字で補う)。 */
	private void appendRow(List<List<String>> columnValues, String[] row, int columnCount) {
		for (int i = 0; i < columnCount; i++) {
			// Missing or null cells become "", which the inferrer drops as blank, so short rows do
			// not affect the inferred type.
			String value = (i < row.length && row[i] != null) ? row[i] : "";
			columnValues.get(i).add(value);
		}
	}

	/** separator 文字列 (null/空ならカンマ、"\\t" または "tab" はタブ) を区切り文字に解決する。 */
	private char resolveSeparator(String separator) throws AiException {
		if (StringUtil.isEmpty(separator)) {
			return ',';
		}
		// "\\t" here is the two-character text backslash-t; an actual tab character has length 1
		// and is handled by the next check.
		if (separator.equalsIgnoreCase("tab") || separator.equals("\\t")) {
			return '\t';
		}
		if (separator.length() == 1) {
			return separator.charAt(0);
		}
		throw new AiException("separator must be a single character (or \"\\t\"/\"tab\")");
	}

	/** 区切り文字を JSON 格納用の文字列に変換する。 */
	private String separatorToString(char separator) {
		return String.valueOf(separator);
	}

	/** エラーを {"error": "..."} の JSON 文字列にする。 */
	private String errorJson(String message) {
		Map<String, String> error = new LinkedHashMap<>();
		error.put("error", message);
		return JsonUtil.toJsonString(error);
	}
}
