/*
 * Reads a spreadsheet file on the server as a table and reports, as JSON, where the table sits and
 * each column's name, column letter and inferred type, without returning any cell values.
 * getExcelColumns confines the path to the user's home and then calls readMetadata. readMetadata
 * opens the workbook read-only, picks the sheet, and works out the data start row, the optional
 * header row and the left column. It then collects the columns from the reference row and samples
 * up to MAX_SAMPLE_ROWS data rows per column for type inference. Failures caught in
 * getExcelColumns come back as an {"error": ...} JSON string instead of an exception.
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
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;

/**
 * サーバ上の Excel ファイルを CSV のように表として読み、フィールド名・列文字・推論型を返す {@link ToolModule}。
 * <p>
 * パス解決は {@link UserFileResolver} へ委譲して {@code user} のホーム配下に限定する。
 * 列の Type 推論は {@link ExcelTypeInferrer} に委譲する。返却は JSON のみで、セル値そのものは返さない。
 */
public class ExcelMetadataTool implements ToolModule<HearingContext> {

    /** ツール名 */
    public static final String GET_EXCEL_COLUMNS_TOOL = "getExcelColumns";

    /** Type 推論に用いるデータ行サンプルの上限（列ごとに先頭 N 行を評価） */
    private static final int MAX_SAMPLE_ROWS = 200;

    /**
     * startRow and headerRow are 1-based here and converted to 0-based indexes later; a null field
     * means auto-detect or default, and values below 1 are rejected with an error.
     */
    public record GetExcelColumnsParams(
            @Schema(description = "対象 Excel(.xlsx) ファイルのパス。listFiles の path や、ユーザが直接指定したパスをそのまま渡す。ユーザのホームディレクトリ配下に限定される", required = true) String filePath,
            @Schema(description = "シート名。省略時は先頭シート") String sheetName,
            @Schema(description = "データ(レコード)の開始行 (1 始まり、この行から読む)。hasHeader=true ならこの1行上がヘッダ(列名)。省略時は自動検出。タイトル行等でデータ開始がずれる場合に指定する") Integer startRow,
            @Schema(description = "表の左端列を列文字で (例 \"B\")。省略時は自動検出 (先頭使用列)。左側に空白列があるレイアウトで指定する") String startColumn,
            @Schema(description = "先頭行を列名のヘッダとして扱うか。省略時は true。false の場合は列名を列文字 (A/B/C...) にする") Boolean hasHeader,
            @Schema(description = "ヘッダ行 (1 始まり)。省略時は startRow の 1 行上。ヘッダがデータの直上でない (間に空行がある等) 場合に指定する") Integer headerRow) {
    }

    /**
     * name is the trimmed header text or, when there is no usable header, the column letter, made
     * unique across the table; warpType is whatever ExcelTypeInferrer.infer returns for the
     * sampled cells.
     */
    public record ColumnEntry(String name, String column, String warpType) {
    }

    /**
     * startRow and endRow are 1-based; endRow is the sheet's last row number plus one, not the
     * last non-blank row of these columns.
     */
    public record ExcelMetadata(String filePath, String sheetName, int startRow, String startColumn, int endRow,
            List<ColumnEntry> columns) {
    }

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(ExcelMetadataTool.class);

    @Override
    public void registerInto(ToolRegistry<HearingContext> registry) {
        // The handler passes ctx.user() so path confinement always uses the calling user, and
        // wraps the JSON string, error or not, as a text result.
        registry.tool(GET_EXCEL_COLUMNS_TOOL,
                "サーバ上の Excel(.xlsx) ファイルを CSV のような表として読み、フィールド名・列文字・推論型を取得する。"
                        + "ユーザがファイルを選択/指定した後に呼び出す。返り値は "
                        + "{filePath, sheetName, startRow, startColumn, endRow, columns:[{name, column, warpType}]} の JSON。"
                        + "warpType は Value.Type 文字列 (Decimal/DateTime/Boolean/String)。column は Excel の列文字 (A/B/C...)。"
                        + "startRow はデータ(レコード)の開始行 (この行からそのまま読む。ヘッダは含まない)、startColumn は左端列、endRow は最終データ行。"
                        + "ヘッダは既定で startRow の1行上。直上でない (間に空行がある等) 場合のみ headerRow で指定する。失敗時は {\"error\": \"...\"}。セル値そのものは返さない。",
                GetExcelColumnsParams.class,
                (p, ctx) -> new TextToolResult(getExcelColumns(p.filePath(), p.sheetName(), p.startRow(),
                        p.startColumn(), p.hasHeader(), p.headerRow(), ctx.user())));
    }

    /**
     * 指定の Excel ファイルからメタデータを取得し JSON で返す。失敗時は {"error": "..."} を返す。
     * セル値そのものは返さない。filePath は user のホーム配下に限定する。
     */
    public String getExcelColumns(String filePath, String sheetName, Integer startRow, String startColumn,
            Boolean hasHeader, Integer headerRow, User user) {
        if (StringUtil.isEmpty(filePath)) {
            return errorJson("filePath is required");
        }
        // A missing hasHeader counts as true, matching the documented default.
        boolean header = hasHeader == null || hasHeader;
        File file;
        try {
            // The resolver's AiException message is returned as the error text.
            file = UserFileResolver.resolveUnderHome(user, filePath);
        } catch (AiException e) {
            return errorJson(e.getMessage());
        }
        // isFile is false for directories as well, so a directory path is also reported as not
        // found.
        if (!file.isFile()) {
            return errorJson("file not found: " + filePath);
        }
        try {
            ExcelMetadata meta = readMetadata(file, filePath, sheetName, startRow, startColumn, header, headerRow);
            // null means the reference row is missing or has no non-blank cell from the start
            // column onward.
            if (meta == null) {
                return errorJson("no table data found in sheet");
            }
            return JsonUtil.toJsonString(meta);
        } catch (AiException e) {
            return errorJson(e.getMessage());
        } catch (IOException e) {
            // I/O failures are logged with the user and path, and only a generic message goes back
            // to the caller.
            LOGGER.warn("Failed to read Excel metadata", user, null, e, "file", filePath);
            return errorJson("failed to read Excel file");
        } catch (RuntimeException e) {
            // Any other runtime failure while reading the workbook is logged and mapped to a
            // generic parse error.
            LOGGER.warn("Unexpected error reading Excel metadata", user, null, e, "file", filePath);
            return errorJson("failed to parse Excel file");
        }
    }

    /** ファイルからメタデータを読み取る。カラムが 0 件なら null を返す。 */
    ExcelMetadata readMetadata(File file, String originalPath, String sheetName, Integer startRowParam,
            String startColumnParam, boolean hasHeader, Integer headerRowParam) throws IOException, AiException {
        // Opened read-only with no password; try-with-resources closes the workbook on every exit,
        // including the null return.
        try (Workbook wb = WorkbookFactory.create(file, null, true)) {
            Sheet sheet = resolveSheet(wb, sheetName);
            // The data start row must be resolved first because the default header row is derived
            // from it.
            int dataStartRowIdx = resolveDataStartRow(startRowParam, sheet, hasHeader);
            // With startRow=1 and the default header, the header index becomes -1, so useHeader is
            // false and columns are named by letter.
            int headerRowIdx = hasHeader ? resolveHeaderRow(headerRowParam, dataStartRowIdx) : -1;
            boolean useHeader = headerRowIdx >= 0;
            // Columns are discovered from the header row when one is used, otherwise from the
            // first data row.
            int refRowIdx = useHeader ? headerRowIdx : dataStartRowIdx;
            int startColIdx = resolveStartColumn(startColumnParam, sheet, refRowIdx);
            int lastRowIdx = sheet.getLastRowNum();
            DataFormatter formatter = new DataFormatter();

            List<Integer> colIndexes = new ArrayList<>();
            List<String> names = new ArrayList<>();
            collectColumns(sheet, refRowIdx, startColIdx, useHeader, formatter, colIndexes, names);
            if (colIndexes.isEmpty()) {
                return null;
            }
            List<ColumnEntry> columns = new ArrayList<>();
            for (int i = 0; i < colIndexes.size(); i++) {
                int col = colIndexes.get(i);
                // The sample may contain nulls for missing rows or cells, and is empty when the
                // data start lies past the last row.
                String warpType = ExcelTypeInferrer.infer(sampleColumn(sheet, col, dataStartRowIdx, lastRowIdx));
                columns.add(new ColumnEntry(names.get(i), CellReference.convertNumToColString(col), warpType));
            }
            // Indexes go back to 1-based here; for example data index 4 and last index 99 are
            // reported as rows 5 and 100.
            return new ExcelMetadata(originalPath, sheet.getSheetName(), dataStartRowIdx + 1,
                    CellReference.convertNumToColString(startColIdx), lastRowIdx + 1, columns);
        }
    }

    /**
     * A named sheet must exist exactly as given; without a name the first sheet is used, and a
     * workbook with no sheets is an error.
     */
    private Sheet resolveSheet(Workbook wb, String sheetName) throws AiException {
        if (!StringUtil.isEmpty(sheetName)) {
            Sheet sheet = wb.getSheet(sheetName);
            if (sheet == null) {
                throw new AiException("sheet not found: " + sheetName);
            }
            return sheet;
        }
        if (wb.getNumberOfSheets() == 0) {
            throw new AiException("workbook has no sheet");
        }
        return wb.getSheetAt(0);
    }

    /** データ開始行の 0 始まり位置。指定があれば 1 始まり→0 始まり、省略時は先頭行（hasHeader なら 1 行下）。 */
    private int resolveDataStartRow(Integer startRowParam, Sheet sheet, boolean hasHeader) throws AiException {
        if (startRowParam != null) {
            if (startRowParam < 1) {
                throw new AiException("startRow must be 1 or greater");
            }
            return startRowParam - 1;
        }
        // A negative first row number, as for a sheet with no rows, is clamped to 0.
        int first = sheet.getFirstRowNum();
        if (first < 0) {
            first = 0;
        }
        // Example: first used row at index 3 with a header gives data index 4, that is row 5, with
        // the header on row 4.
        return hasHeader ? first + 1 : first;
    }

    /** ヘッダ行の 0 始まり位置。指定があれば 1 始まり→0 始まり、省略時はデータ開始行の 1 行上。 */
    private int resolveHeaderRow(Integer headerRowParam, int dataStartRowIdx) throws AiException {
        if (headerRowParam != null) {
            if (headerRowParam < 1) {
                throw new AiException("headerRow must be 1 or greater");
            }
            return headerRowParam - 1;
        }
        // When the data starts at index 0 this yields -1, which readMetadata treats as having no
        // header.
        return dataStartRowIdx - 1;
    }

    /** 表の左端列の 0 始まり位置。指定があれば列文字から変換、省略時は基準行の先頭使用列。 */
    private int resolveStartColumn(String startColumnParam, Sheet sheet, int topRowIdx) throws AiException {
        if (!StringUtil.isEmpty(startColumnParam)) {
            // The letters are trimmed and parsed case-insensitively; anything other than A-Z
            // letters raises an error.
            int idx = columnLetterToIndex(startColumnParam.trim());
            if (idx < 0) {
                throw new AiException("invalid startColumn: " + startColumnParam);
            }
            return idx;
        }
        Row row = sheet.getRow(topRowIdx);
        if (row == null) {
            return 0;
        }
        // getFirstCellNum is negative for a row without cells, so the table then starts at column
        // A.
        short first = row.getFirstCellNum();
        return first < 0 ? 0 : first;
    }

    /** 基準行の左端列から最後の非空セルの列までを採用し、列名（ヘッダ値または列文字）を一意化して集める。 */
    private void collectColumns(Sheet sheet, int topRowIdx, int startColIdx, boolean hasHeader, DataFormatter formatter,
            List<Integer> colIndexes, List<String> names) {
        Row refRow = sheet.getRow(topRowIdx);
        if (refRow == null) {
            return;
        }
        // Blank cells between the start column and the last non-blank one are still included as
        // columns.
        int lastCol = lastNonBlankColumn(refRow, startColIdx, formatter);
        Set<String> used = new HashSet<>();
        for (int col = startColIdx; col <= lastCol; col++) {
            Cell refCell = refRow.getCell(col);
            String base;
            // Example: header A="id", B blank, C="amount" gives names id, B and amount.
            if (hasHeader && !isBlankCell(refCell, formatter)) {
                base = formatter.formatCellValue(refCell).trim();
            } else {
                base = CellReference.convertNumToColString(col);
            }
            // Letter fallbacks share the used set, so a header "B" in column A followed by a blank
            // B yields B and B_2.
            names.add(uniqueName(base, used));
            colIndexes.add(col);
        }
    }

    /** startCol 以降で最後に非空セルがある列を返す。非空無しなら startCol-1。 */
    private int lastNonBlankColumn(Row row, int startColIdx, DataFormatter formatter) {
        int last = startColIdx - 1;
        // getLastCellNum is one past the last cell, hence the strict bound; for an empty row it is
        // negative, the loop is skipped and startColIdx-1 is returned, leaving no columns.
        short lastCell = row.getLastCellNum();
        for (int col = startColIdx; col < lastCell; col++) {
            if (!isBlankCell(row.getCell(col), formatter)) {
                last = col;
            }
        }
        return last;
    }

    /** 列の推論用サンプルセルを取得（dataStartRow〜最終行、上限 MAX_SAMPLE_ROWS）。行が無ければ null を入れる。 */
    private List<Cell> sampleColumn(Sheet sheet, int col, int dataStartRowIdx, int lastRowIdx) {
        List<Cell> cells = new ArrayList<>();
        int r = dataStartRowIdx;
        // Sampling stops at the sheet's last row or after MAX_SAMPLE_ROWS rows; from index 4 with
        // last index 999 it reads indexes 4 to 203.
        for (int sampled = 0; r <= lastRowIdx && sampled < MAX_SAMPLE_ROWS; sampled++, r++) {
            Row row = sheet.getRow(r);
            cells.add(row == null ? null : row.getCell(col));
        }
        return cells;
    }

    /** 同名フィールドを連番付与で一意化する（例: amount, amount_2）。 */
    private String uniqueName(String base, Set<String> used) {
        String unique = base;
        int suffix = 2;
        // Set.add returns false while the name is taken, so three "amount" headers become amount,
        // amount_2 and amount_3.
        while (!used.add(unique)) {
            unique = base + "_" + suffix;
            suffix++;
        }
        return unique;
    }

    /** セルが空（null / BLANK / 表示値が空白のみ）かを判定する。 */
    private boolean isBlankCell(Cell cell, DataFormatter formatter) {
        // A cell whose formatted value is only whitespace also counts as blank.
        if (cell == null || cell.getCellType() == CellType.BLANK) {
            return true;
        }
        return StringUtil.isEmpty(formatter.formatCellValue(cell).trim());
    }

    /** 列文字("A","B","AA"...) を 0 始まりのインデックスに変換する。不正な文字列なら -1。 */
    private int columnLetterToIndex(String letter) {
        if (StringUtil.isEmpty(letter)) {
            return -1;
        }
        // Locale.ROOT keeps upper-casing independent of the server locale; "b" becomes "B" and
        // maps to 1, while "AA" maps to 26.
        String upper = letter.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            if (upper.charAt(i) < 'A' || upper.charAt(i) > 'Z') {
                return -1;
            }
        }
        // Reached only for a non-empty string made of the letters A-Z.
        return CellReference.convertColStringToIndex(upper);
    }

    /**
     * Builds a single-key object so every error has the same shape as the documented {"error":
     * "..."} result.
     */
    private String errorJson(String message) {
        Map<String, String> error = new LinkedHashMap<>();
        error.put("error", message);
        return JsonUtil.toJsonString(error);
    }
}
