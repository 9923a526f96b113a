/*
 * Reads one sheet of an .xlsx template into a PdfSheetGeometry measured in points. The geometry
 * holds page setup, default and explicit column widths, row heights, merges, per-cell info from
 * PcfStyleReader and anchored pictures. read consults a per-instance cache keyed by path and
 * sheet, readTemplate resolves and opens the file read-only, and readGeometry builds the geometry.
 * Every column width depends on one digit width in pixels, which is either given or measured from
 * the workbook's first font, then corrected until stored widths round-trip, falling back to 7.
 * Failures come back as Result.error values instead of exceptions.
 */
package com.fenratra.ai.hearing.flow.pdf;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.flow.xfp.PdfSheetGeometry;
import com.fenratra.ai.hearing.flow.xfp.PdfTemplateSource;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.util.UserFileResolver;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.SheetUtil;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCol;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCols;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTSheetFormatPr;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTWorksheet;

/**
 * Excel（.xlsx）テンプレートのシートをPDF用ジオメトリ（point単位）へ読み取る。
 *
 * <p>列幅はExcelの桁幅による端数量子化（{@link #charsToPixels}）を再現して換算し、
 * 行・列は上限（{@value #MAX_ROWS}行×{@value #MAX_COLUMNS}列）で打ち切る。
 * 読み取り結果はテンプレートパスとシート名ごとにキャッシュする。
 */
public final class ExcelTemplateReader implements PdfTemplateSource {

    /** 桁幅を測定できないときの既定の桁幅（ピクセル） */
    private static final int FALLBACK_DIGIT_WIDTH = 7;

    /** 未インストールのフォント名がAWTで解決されるファミリー名 */
    private static final String FALLBACK_FONT_FAMILY = "Dialog";

    /**
     * The ratio 96/72 scales a character width measured by AWT at 72 DPI into screen pixels.
     */
    private static final double SCREEN_DPI = 96.0;
    private static final double AWT_DPI = 72.0;

    /** 実測桁幅の補正範囲 */
    private static final int DIGIT_WIDTH_TOLERANCE = 1;

    /**
     * Excel stores column widths in 1/256 character units; the tolerance absorbs floating-point
     * noise when a round-tripped width is compared with the stored one.
     */
    private static final int WIDTH_UNITS_PER_CHAR = 256;
    private static final double ROUND_TRIP_TOLERANCE = 1e-6;

    /** Excelの列幅換算に含まれる余白（ピクセル） */
    private static final int CELL_PADDING = 5;

    /** Excelの組み込み既定幅（文字数） */
    private static final double BUILT_IN_COLUMN_CHARS = 8.43;

    /**
     * 0.75 pt per pixel at 96 DPI, 72 pt per inch for page margins, and 12700 EMU per point for
     * drawing anchor offsets.
     */
    private static final double PX_TO_PT = 0.75;
    private static final double INCH_TO_PT = 72.0;
    private static final double EMU_TO_PT = 12700.0;

    /** 読み取る行・列数の上限 */
    private static final int MAX_ROWS = 2000;
    /**
     * Also caps the 1-based column numbers taken from col elements, so no column index above 255
     * is stored.
     */
    private static final int MAX_COLUMNS = 256;

    private static final Map<Short, String> PAPER_SIZES = createPaperSizes();
    private static final AiServiceLogger LOGGER = AiServiceLogger.create(ExcelTemplateReader.class);

    /**
     * When null, the base directory is the canonical home of _user, resolved again on every
     * uncached read.
     */
    private final File _baseDir;
    private final User _user;
    /**
     * Null means the digit width is measured from the workbook's fonts on each read.
     */
    private final Integer _measuredDigitWidth;
    /**
     * Entries never expire and error results are stored too, so a repeated key returns the same
     * Result without touching the file.
     */
    private final Map<String, Result> _cache = new ConcurrentHashMap<>();

    /** ユーザーのホームを基準ディレクトリとするリーダー */
    public static ExcelTemplateReader forUser(User user) {
        return new ExcelTemplateReader(null, user, null);
    }

    /** 指定ディレクトリを基準とするリーダー */
    public ExcelTemplateReader(File baseDir) {
        this(baseDir, null, null);
    }

    /**
     * 桁幅の測定値を指定する（フォントによる測定を省略する）。格納列幅との整合による補正は
     * この値にも適用される。
     */
    public ExcelTemplateReader(File baseDir, Integer measuredDigitWidth) {
        this(baseDir, null, measuredDigitWidth);
    }

    private ExcelTemplateReader(File baseDir, User user, Integer measuredDigitWidth) {
        _baseDir = baseDir;
        _user = user;
        _measuredDigitWidth = measuredDigitWidth;
    }

    @Override
    public Result read(String templatePath, String sheetName) {
        // An empty path is rejected before the cache, so it never gets an entry.
        if (StringUtil.isEmpty(templatePath)) {
            return Result.error("template path is required");
        }
        // A null and an empty sheet name give the same key, for example "a.xlsx!", and both select
        // the first sheet.
        String key = templatePath + "!" + (sheetName == null ? "" : sheetName);
        Result cached = _cache.get(key);
        if (cached != null) {
            return cached;
        }
        Result result = readTemplate(templatePath, sheetName);
        _cache.put(key, result);
        return result;
    }

    private Result readTemplate(String templatePath, String sheet) {
        File file;
        try {
            // A path that cannot be resolved under the base raises AiException, whose message
            // becomes the error text.
            File baseDir = _baseDir != null ? _baseDir : UserFileResolver.canonicalHome(_user);
            file = UserFileResolver.resolveUnderBase(baseDir, templatePath);
        } catch (AiException e) {
            return Result.error(e.getMessage());
        }
        // isFile is false both for a missing path and for a directory.
        if (!file.isFile()) {
            return Result.error("template file not found: " + templatePath);
        }
        // The workbook is opened read-only with no password and closed when the block ends, so
        // everything, including picture bytes, must be copied out inside it.
        try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
            Sheet target = resolveSheet(workbook, sheet);
            if (target == null) {
                return Result.error(StringUtil.isEmpty(sheet) ? "template has no sheet" : "sheet not found: " + sheet);
            }
            return Result.ok(readGeometry(workbook, target));
        } catch (IOException e) {
            // Both catch branches log the cause but return a fixed message, so exception details
            // stay out of the Result.
            LOGGER.warn("Failed to read PDF template", _user, null, e, "file", templatePath);
            return Result.error("failed to read the template file");
        } catch (RuntimeException e) {
            LOGGER.warn("Unexpected error reading PDF template", _user, null, e, "file", templatePath);
            return Result.error("failed to parse the template file");
        }
    }

    private static Sheet resolveSheet(Workbook workbook, String sheet) {
        if (!StringUtil.isEmpty(sheet)) {
            return workbook.getSheet(sheet);
        }
        // A missing named sheet gives null from getSheet; with no name the first sheet is used, or
        // null if the workbook has none.
        return workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
    }

    private PdfSheetGeometry readGeometry(Workbook workbook, Sheet sheet) {
        // The digit width is resolved first because both the default and the explicit column
        // widths are derived from it.
        SheetFormat format = readSheetFormat(sheet, resolveDigitWidth(workbook, sheet));

        // 読み取る行・列は上限で打ち切る
        int lastRow = Math.min(sheet.getLastRowNum(), MAX_ROWS - 1);
        // lastUsedColumn never goes below 0, so column 0 is always scanned.
        int lastColumn = Math.min(lastUsedColumn(sheet, lastRow), MAX_COLUMNS - 1);
        Map<Integer, Double> columnWidths = new LinkedHashMap<>();
        // Only columns with an explicit width get an entry; the rest are left to
        // defaultColumnWidth.
        for (int column = 0; column <= lastColumn; column++) {
            Double explicit = format.explicitWidth(column);
            if (explicit != null) {
                columnWidths.put(column, explicit);
            }
        }
        Map<Integer, Double> rowHeights = new LinkedHashMap<>();
        // Rows with no Row object get no height entry.
        for (int row = 0; row <= lastRow; row++) {
            Row definition = sheet.getRow(row);
            if (definition != null) {
                rowHeights.put(row, (double) definition.getHeightInPoints());
            }
        }
        List<PdfSheetGeometry.Merge> merges = new ArrayList<>();
        // Merged regions are copied in full, without the row and column caps.
        for (CellRangeAddress region : sheet.getMergedRegions()) {
            merges.add(new PdfSheetGeometry.Merge(region.getFirstRow(), region.getLastRow(),
                    region.getFirstColumn(), region.getLastColumn()));
        }
        PcfStyleReader styleReader = new PcfStyleReader(workbook);
        Map<PdfSheetGeometry.CellKey, PdfSheetGeometry.CellInfo> cells = new LinkedHashMap<>();
        // At the caps this scans 2000 × 256 = 512,000 positions; a null info from the style reader
        // leaves the cell out.
        for (int row = 0; row <= lastRow; row++) {
            for (int column = 0; column <= lastColumn; column++) {
                PdfSheetGeometry.CellInfo info = styleReader.read(sheet, row, column);
                if (info != null) {
                    cells.put(new PdfSheetGeometry.CellKey(row, column), info);
                }
            }
        }
        // A first geometry without pictures is built so readPictures can use its columnWidth and
        // rowHeight lookups for anchor positions; it is then rebuilt with the same components plus
        // the pictures.
        PdfSheetGeometry withoutPictures = new PdfSheetGeometry(
                sheet.getSheetName(), readPageSetup(sheet, format),
                styleReader.defaultFontName(), styleReader.defaultFontSize(), format.defaultColumnWidth(),
                sheet.getDefaultRowHeightInPoints(),
                columnWidths, rowHeights, merges, cells, List.<PdfSheetGeometry.Picture>of());
        return new PdfSheetGeometry(withoutPictures.sheetName(), withoutPictures.pageSetup(),
                withoutPictures.defaultFontName(), withoutPictures.defaultFontSize(),
                withoutPictures.defaultColumnWidth(), withoutPictures.defaultRowHeight(),
                withoutPictures.columnWidths(), withoutPictures.rowHeights(), withoutPictures.merges(),
                withoutPictures.cells(), readPictures(sheet, withoutPictures));
    }

    /** 各行の最終セルから求めた最終使用列（0基点） */
    private static int lastUsedColumn(Sheet sheet, int lastRow) {
        int last = 0;
        for (int row = 0; row <= lastRow; row++) {
            Row definition = sheet.getRow(row);
            // getLastCellNum is one past the last cell index and is negative for an empty row; a
            // row whose last cell is at index 3 returns 4 and yields column 3.
            if (definition != null && definition.getLastCellNum() > 0) {
                last = Math.max(last, definition.getLastCellNum() - 1);
            }
        }
        return last;
    }

    private static PdfSheetGeometry.PageSetup readPageSetup(Sheet sheet, SheetFormat format) {
        PrintSetup print = sheet.getPrintSetup();
        // Paper size and orientation are taken only when the worksheet has a pageSetup element;
        // paper numbers missing from PAPER_SIZES give null. Margins, centering and header and
        // footer text are read either way.
        String paperSize = format.hasPageSetup() ? PAPER_SIZES.get(print.getPaperSize()) : null;
        boolean landscape = format.hasPageSetup() && print.getLandscape();
        return new PdfSheetGeometry.PageSetup(paperSize, landscape,
                margin(sheet, PageMargin.LEFT), margin(sheet, PageMargin.RIGHT),
                margin(sheet, PageMargin.TOP), margin(sheet, PageMargin.BOTTOM),
                margin(sheet, PageMargin.HEADER), margin(sheet, PageMargin.FOOTER),
                sheet.getHorizontallyCenter(), sheet.getVerticallyCenter(),
                text(sheet.getHeader().getLeft()), text(sheet.getHeader().getCenter()),
                text(sheet.getHeader().getRight()),
                text(sheet.getFooter().getLeft()), text(sheet.getFooter().getCenter()),
                text(sheet.getFooter().getRight()));
    }

    private static double margin(Sheet sheet, PageMargin margin) {
        // Margins are stored in inches; 0.75 in gives 54 pt.
        return sheet.getMargin(margin) * INCH_TO_PT;
    }

    private static String text(String value) {
        // Empty header or footer parts become null so that absence is a single value.
        return StringUtil.isEmpty(value) ? null : value;
    }

    private static List<PdfSheetGeometry.Picture> readPictures(Sheet sheet, PdfSheetGeometry geometry) {
        // Pictures are read only from XSSF sheets that have a drawing, and only from shapes that
        // are pictures with a client anchor.
        if (!(sheet instanceof XSSFSheet xssfSheet)) {
            return List.of();
        }
        XSSFDrawing drawing = xssfSheet.getDrawingPatriarch();
        if (drawing == null) {
            return List.of();
        }
        List<PdfSheetGeometry.Picture> pictures = new ArrayList<>();
        for (XSSFShape shape : drawing.getShapes()) {
            if (!(shape instanceof XSSFPicture picture)) {
                continue;
            }
            XSSFClientAnchor anchor = picture.getClientAnchor();
            if (anchor == null) {
                continue;
            }
            // Anchor offsets are in EMU; 25400 EMU gives 2 pt.
            double dx1 = anchor.getDx1() / EMU_TO_PT;
            double dy1 = anchor.getDy1() / EMU_TO_PT;
            // Edges are absolute from the sheet origin, computed as the sum of the preceding
            // column widths or row heights plus the in-cell offset. Width and height are the
            // differences, clamped at 0.
            double left = columnOffset(geometry, anchor.getCol1()) + dx1;
            double top = rowOffset(geometry, anchor.getRow1()) + dy1;
            double right = columnOffset(geometry, anchor.getCol2()) + anchor.getDx2() / EMU_TO_PT;
            double bottom = rowOffset(geometry, anchor.getRow2()) + anchor.getDy2() / EMU_TO_PT;
            pictures.add(new PdfSheetGeometry.Picture(picture.getShapeName(),
                    anchor.getRow1(), anchor.getCol1(), dx1, dy1,
                    Math.max(0, right - left), Math.max(0, bottom - top),
                    picture.getPictureData().suggestFileExtension(), picture.getPictureData().getData()));
        }
        return pictures;
    }

    /**
     * Sums the widths of all columns before the given one, so column 2 gives width(0) + width(1);
     * each call is linear in the column index.
     */
    private static double columnOffset(PdfSheetGeometry geometry, int column) {
        double offset = 0;
        for (int column0 = 0; column0 < column; column0++) {
            offset += geometry.columnWidth(column0);
        }
        return offset;
    }

    private static double rowOffset(PdfSheetGeometry geometry, int row) {
        double offset = 0;
        for (int row0 = 0; row0 < row; row0++) {
            offset += geometry.rowHeight(row0);
        }
        return offset;
    }

    /**
     * The default width comes from defaultColWidth, which already includes padding. Failing that,
     * it is baseColWidth digits plus 5 px of padding, and otherwise the built-in 8.43 characters.
     * For example, baseColWidth 8 with digit width 7 gives 61 px, which is 45.75 pt.
     */
    private static SheetFormat readSheetFormat(Sheet sheet, int digitWidth) {
        if (sheet instanceof XSSFSheet xssfSheet) {
            CTWorksheet worksheet = xssfSheet.getCTWorksheet();
            boolean hasPageSetup = worksheet.isSetPageSetup();
            Double defaultCharsWidth = null;
            Integer baseCharsWidth = null;
            if (worksheet.isSetSheetFormatPr()) {
                CTSheetFormatPr formatPr = worksheet.getSheetFormatPr();
                if (formatPr.isSetDefaultColWidth()) {
                    defaultCharsWidth = formatPr.getDefaultColWidth();
                }
                if (formatPr.isSetBaseColWidth()) {
                    baseCharsWidth = (int) formatPr.getBaseColWidth();
                }
            }
            double defaultWidth;
            if (defaultCharsWidth != null) {
                defaultWidth = paddedCharsToPoints(defaultCharsWidth, digitWidth);
            } else if (baseCharsWidth != null) {
                defaultWidth = pxToPoints(baseCharsWidth * digitWidth + CELL_PADDING);
            } else {
                defaultWidth = builtInColumnWidth(digitWidth);
            }
            Map<Integer, Double> explicitWidths = new HashMap<>();
            for (CTCols cols : worksheet.getColsList()) {
                for (CTCol col : cols.getColList()) {
                    if (!col.isSetWidth()) {
                        continue;
                    }
                    double points = paddedCharsToPoints(col.getWidth(), digitWidth);
                    // 列番号は上限で打ち切る
                    for (long column = col.getMin(); column <= col.getMax() && column <= MAX_COLUMNS; column++) {
                        explicitWidths.put((int) (column - 1), points);
                    }
                }
            }
            return new SheetFormat(hasPageSetup, defaultWidth, explicitWidths);
        }
        // XSSF以外は組み込み既定幅のみ
        return new SheetFormat(true, builtInColumnWidth(digitWidth), Map.of());
    }

    /**
     * 列幅換算に使う桁幅（ピクセル）。測定できなければ{@link #FALLBACK_DIGIT_WIDTH}、
     * 測定値は格納列幅との整合で補正する。
     */
    private int resolveDigitWidth(Workbook workbook, Sheet sheet) {
        // A width supplied to the constructor skips font measurement but still goes through
        // correction; the fallback width of 7 is not corrected.
        Integer measured = _measuredDigitWidth != null ? _measuredDigitWidth : measureDigitWidth(workbook);
        if (measured == null) {
            return FALLBACK_DIGIT_WIDTH;
        }
        return correctDigitWidth(measured, storedColumnWidths(sheet));
    }

    /** 既定フォントがインストールされているときだけ桁幅を測定する */
    private static Integer measureDigitWidth(Workbook workbook) {
        // Font 0 is the workbook's default font, whose digit width Excel uses for column widths.
        Font excelFont = workbook.getNumberOfFonts() > 0 ? workbook.getFontAt(0) : null;
        if (excelFont == null || !isFontInstalled(excelFont.getFontName())) {
            return null;
        }
        // AWTの72DPI基準の文字幅を画面の96DPIへ換算
        int width = Math.round((float)
                (SheetUtil.getDefaultCharWidthAsFloat(workbook) * SCREEN_DPI / AWT_DPI));
        // A width that rounds to 0 or below counts as unmeasured and leads to the fallback.
        return width > 0 ? width : null;
    }

    /** generic family解決("Dialog")は未インストールの証拠 */
    private static boolean isFontInstalled(String fontName) {
        if (StringUtil.isEmpty(fontName)) {
            return false;
        }
        // AWT resolves an unknown family name to Dialog, so that family name means the font is not
        // installed; the size of 1 only serves the family query.
        return !FALLBACK_FONT_FAMILY.equalsIgnoreCase(new java.awt.Font(fontName, java.awt.Font.PLAIN, 1).getFamily());
    }

    /**
     * 測定値が格納列幅を再現しなければ±{@value #DIGIT_WIDTH_TOLERANCE}の範囲で再現する値を
     * 小さい方から探し、見つからなければ測定値のままとする。
     */
    private static int correctDigitWidth(int measured, List<Double> storedWidths) {
        // Candidates are tried in the order measured, measured−1, measured+1. For example, a
        // measured 8 against a stored 9.140625 fails, and 7 fits and is returned.
        if (storedWidths.isEmpty() || isConsistent(measured, storedWidths)) {
            return measured;
        }
        for (int delta = 1; delta <= DIGIT_WIDTH_TOLERANCE; delta += 1) {
            if (isConsistent(measured - delta, storedWidths)) {
                return measured - delta;
            }
            if (isConsistent(measured + delta, storedWidths)) {
                return measured + delta;
            }
        }
        return measured;
    }

    private static boolean isConsistent(int digitWidth, List<Double> storedWidths) {
        // A width below 1 is rejected before any stored width is tested, which also keeps
        // charsToPixels away from dividing by zero.
        if (digitWidth < 1) {
            return false;
        }
        for (double stored : storedWidths) {
            if (!roundTrips(stored, digitWidth)) {
                return false;
            }
        }
        return true;
    }

    /** ピクセルへ量子化した幅を1/256文字単位で文字数へ戻したとき格納値を再現するか */
    private static boolean roundTrips(double stored, int digitWidth) {
        int pixels = charsToPixels(stored, digitWidth);
        // The pixel width is converted back to characters and floored to 1/256. With digit width
        // 7, the stored 9.140625 gives 64 px and returns exactly 9.140625. With 8 it gives 73 px
        // and returns 9.125, which fails the check.
        double roundTripped = Math.floor((double) pixels / digitWidth * WIDTH_UNITS_PER_CHAR) / WIDTH_UNITS_PER_CHAR;
        return Math.abs(roundTripped - stored) < ROUND_TRIP_TOLERANCE;
    }

    private static List<Double> storedColumnWidths(Sheet sheet) {
        if (!(sheet instanceof XSSFSheet xssfSheet)) {
            return List.of();
        }
        List<Double> widths = new ArrayList<>();
        for (CTCols cols : xssfSheet.getCTWorksheet().getColsList()) {
            for (CTCol col : cols.getColList()) {
                if (col.isSetWidth()) {
                    widths.add(col.getWidth());
                }
            }
        }
        return widths;
    }

    private static double builtInColumnWidth(int digitWidth) {
        // With digit width 7, round(8.43 × 7) = 59 px plus 5 px of padding gives 64 px, which is
        // 48 pt.
        return pxToPoints((int) Math.round(BUILT_IN_COLUMN_CHARS * digitWidth) + CELL_PADDING);
    }

    private static double paddedCharsToPoints(double chars, int digitWidth) {
        // Used for stored widths, which already include the cell padding, so no padding is added
        // here.
        return pxToPoints(charsToPixels(chars, digitWidth));
    }

    /** 文字数を1/256文字単位に丸めてからピクセル幅へ量子化する */
    private static int charsToPixels(double chars, int digitWidth) {
        // The width is rounded to 1/256 units, and the integer quotient 256/2/digitWidth, about
        // half a pixel, is added before truncation. For example, 9.140625 with digit width 7 gives
        // 2340 + 18 = 2358 units, which is 9.2109375 × 7 = 64.48, truncated to 64 px.
        return (int) (((Math.round(chars * WIDTH_UNITS_PER_CHAR) + WIDTH_UNITS_PER_CHAR / 2 / digitWidth)
                / (double) WIDTH_UNITS_PER_CHAR) * digitWidth);
    }

    private static double pxToPoints(int pixels) {
        // 64 px gives 48 pt.
        return pixels * PX_TO_PT;
    }

    /** POIの用紙サイズ番号 → xlPaperSizeの名前（未対応はnull） */
    private static Map<Short, String> createPaperSizes() {
        // Only these eight sizes are mapped; any other POI paper number looks up to null.
        Map<Short, String> map = new HashMap<>();
        map.put(PrintSetup.LETTER_PAPERSIZE, "xlPaperLetter");
        map.put(PrintSetup.LEGAL_PAPERSIZE, "xlPaperLegal");
        map.put(PrintSetup.A3_PAPERSIZE, "xlPaperA3");
        map.put(PrintSetup.A4_PAPERSIZE, "xlPaperA4");
        map.put(PrintSetup.A5_PAPERSIZE, "xlPaperA5");
        map.put(PrintSetup.B4_PAPERSIZE, "xlPaperB4");
        map.put(PrintSetup.B5_PAPERSIZE, "xlPaperB5");
        map.put(PrintSetup.NOTE8_PAPERSIZE, "xlPaperNote");
        return map;
    }

    /** シート書式（ページ設定の有無・列幅）の読み取り結果 */
    private record SheetFormat(boolean hasPageSetup, double defaultColumnWidth,
                               Map<Integer, Double> explicitWidths) {

        /**
         * The column is 0-based; null means the column has no explicit width.
         */
        Double explicitWidth(int column) {
            return explicitWidths.get(column);
        }
    }
}
