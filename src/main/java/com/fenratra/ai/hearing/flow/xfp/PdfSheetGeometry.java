package com.fenratra.ai.hearing.flow.xfp;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sheet geometry snapshot for PDF conversion: a plain, rendering-free data carrier holding the
 * values the PDF converter needs, so the conversion can run on the geometry alone.
 *
 * <p><b>Units (declared once):</b> every length in this carrier is measured in <b>PDF points
 * (pt, 1/72 inch)</b>; printer-coordinate conversion happens in {@link PdfPageLayout}.
 *
 * <p>Sparse cell map: cells absent from the map are fully default. Merge regions are recorded as
 * whole ranges, anchor cell included, so spanning and border-box expansion can operate on the
 * geometry alone.
 */
public record PdfSheetGeometry(
    String sheetName,
    PageSetup pageSetup,
    String defaultFontName,
    double defaultFontSize,
    double defaultColumnWidth,
    double defaultRowHeight,
    Map<Integer, Double> columnWidths,
    Map<Integer, Double> rowHeights,
    List<Merge> merges,
    Map<CellKey, CellInfo> cells,
    List<Picture> pictures) {

    /**
     * Width of the given 1-based column in points; overrides fall back to {@link #defaultColumnWidth}.
     *
     * @param column the 1-based column index
     * @return the column width in points
     */
    public double columnWidth(int column) {
        // A null map and a missing key both yield the sheet default, so every column index has a
        // width, even outside the sheet's data.
        Double width = columnWidths == null ? null : columnWidths.get(column);
        return width != null ? width : defaultColumnWidth;
    }

    /**
     * Height of the given 1-based row in points; overrides fall back to {@link #defaultRowHeight}.
     *
     * @param row the 1-based row index
     * @return the row height in points
     */
    public double rowHeight(int row) {
        // Same fallback as columnWidth, applied per row.
        Double height = rowHeights == null ? null : rowHeights.get(row);
        return height != null ? height : defaultRowHeight;
    }

    /**
     * Returns the cell at the given 1-based coordinates; null = fully default cell.
     *
     * @param row the 1-based row index
     * @param column the 1-based column index
     * @return the cell, or null when fully default
     */
    public CellInfo cell(int row, int column) {
        // A freshly built key finds the stored entry because records compare by component values.
        return cells == null ? null : cells.get(new CellKey(row, column));
    }

    /**
     * Returns the merge region containing the given coordinates; null = not merged.
     *
     * @param row the 1-based row index
     * @param column the 1-based column index
     * @return the containing merge region, or null
     */
    public Merge mergeAt(int row, int column) {
        if (merges == null) {
            return null;
        }
        // Regions are scanned in list order, so if two overlap, the first one listed wins. Null
        // entries are skipped.
        for (Merge merge : merges) {
            if (merge != null && merge.contains(row, column)) {
                return merge;
            }
        }
        return null;
    }

    /**
     * 1-based cell coordinates key for the sparse cell map.
     *
     * @param row the 1-based row index
     * @param column the 1-based column index
     */
    public record CellKey(int row, int column) {}

    /**
     * Page setup (margins in points).
     *
     * @param paperSize xlPaperSize enum name (e.g. "xlPaperA4")
     * @param landscape landscape orientation flag
     * @param leftMargin left margin in points
     * @param rightMargin right margin in points
     * @param topMargin top margin in points
     * @param bottomMargin bottom margin in points
     * @param headerMargin header margin in points
     * @param footerMargin footer margin in points
     * @param centerHorizontally horizontal centering flag
     * @param centerVertically vertical centering flag
     * @param headerLeft header left section
     * @param headerCenter header center section
     * @param headerRight header right section
     * @param footerLeft footer left section
     * @param footerCenter footer center section
     * @param footerRight footer right section
     */
    public record PageSetup(
        String paperSize,
        boolean landscape,
        double leftMargin,
        double rightMargin,
        double topMargin,
        double bottomMargin,
        double headerMargin,
        double footerMargin,
        boolean centerHorizontally,
        boolean centerVertically,
        String headerLeft,
        String headerCenter,
        String headerRight,
        String footerLeft,
        String footerCenter,
        String footerRight) {}

    /**
     * A merged range, 1-based inclusive on both axes (anchor at firstRow/firstColumn).
     *
     * @param firstRow the 1-based first row
     * @param lastRow the 1-based last row
     * @param firstColumn the 1-based first column
     * @param lastColumn the 1-based last column
     */
    public record Merge(int firstRow, int lastRow, int firstColumn, int lastColumn) {

        /**
         * Reports whether the given cell lies inside this merge region.
         *
         * @param row the 1-based row index
         * @param column the 1-based column index
         * @return true when the cell lies inside the merge region
         */
        public boolean contains(int row, int column) {
            // Bounds are inclusive on both axes, so a merge whose first and last row and column
            // are equal covers only its anchor.
            return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
        }

        /**
         * Reports whether the given cell is the anchor (top-left) of the merge region.
         *
         * @param row the 1-based row index
         * @param column the 1-based column index
         * @return true when the cell is the anchor of this merge
         */
        public boolean isAnchor(int row, int column) {
            // Only the top-left cell is the anchor; PdfPageLayout.rect gives every other cell of
            // the region zero size.
            return row == firstRow && column == firstColumn;
        }
    }

    /**
     * One sparse cell: any field may be null = "sheet default applies".
     *
     * @param text the cell text
     * @param fontName the font name
     * @param fontSize the font size in points
     * @param bold bold flag
     * @param italic italic flag
     * @param underline underline code
     * @param fontColor font color
     * @param backColor background color
     * @param hAlign horizontal alignment code
     * @param vAlign vertical alignment code
     * @param wrap wrap-text flag
     * @param shrink shrink-to-fit flag
     * @param borders the cell border rendering data
     */
    public record CellInfo(
        String text,
        String fontName,
        Double fontSize,
        Boolean bold,
        Boolean italic,
        String underline,
        String fontColor,
        String backColor,
        String hAlign,
        String vAlign,
        Boolean wrap,
        Boolean shrink,
        Borders borders) {

        /**
         * Builds a border-only cell (no text).
         *
         * @param bordersArg the border rendering data
         * @return the border-only cell
         */
        public static CellInfo ofBorders(Borders bordersArg) {
            // Every other component is null, meaning the sheet default applies to it.
            return new CellInfo(null, null, null, null, null, null, null, null, null, null, null, null, bordersArg);
        }

        /**
         * Builds a text-only cell (default formatting).
         *
         * @param textArg the cell text
         * @return the text-only cell
         */
        public static CellInfo ofText(String textArg) {
            // Borders are null here, so PdfPageLayout.edge reports no border on any side of this
            // cell.
            return new CellInfo(textArg, null, null, null, null, null, null, null, null, null, null, null, null);
        }
    }

    /**
     * Border rendering data for the four edges of one cell.
     *
     * @param top the top edge
     * @param bottom the bottom edge
     * @param left the left edge
     * @param right the right edge
     */
    public record Borders(Edge top, Edge bottom, Edge left, Edge right) {}

    /**
     * One border edge.
     *
     * @param penSize the pen size code
     * @param penStyle the pen style code
     * @param color the edge color
     * @param widthPt the edge width in points
     */
    public record Edge(String penSize, String penStyle, String color, double widthPt) {}

    /**
     * One embedded picture anchored to a cell (offsets of the top-left corner from the anchor cell's
     * top-left corner). Only {@code png}/{@code jpeg}/{@code jpg} within the 1 MiB picture limit
     * ({@link #isSupportedForPdf()}) are supported for the PDF pass.
     *
     * @param name the picture name for diagnostics
     * @param row the 1-based anchor row
     * @param column the 1-based anchor column
     * @param offsetX offset of the top-left corner from the anchor cell's top-left corner X in points
     * @param offsetY offset of the top-left corner from the anchor cell's top-left corner Y in points
     * @param width the picture width in points
     * @param height the picture height in points
     * @param format image format name
     * @param data the raw picture bytes, or null when not carried
     */
    public record Picture(
        String name,
        int row,
        int column,
        double offsetX,
        double offsetY,
        double width,
        double height,
        String format,
        byte[] data) {

        /**
         * The format is lower-cased before it is compared here, so "PNG" and "JPG" are accepted;
         * any other format is not.
         */
        private static final Set<String> SUPPORTED_FORMATS = Set.of("png", "jpeg", "jpg");
        /**
         * 1 MiB = 1,048,576 bytes.
         */
        private static final int MAX_BYTES = 1024 * 1024;

        /**
         * @return true when the image format is one of the supported picture formats (png/jpeg/jpg)
         */
        public boolean isSupportedFormat() {
            return isSupportedFormat(format);
        }

        /**
         * @return true when the picture bytes are present and within the 1 MiB picture payload limit
         */
        public boolean isWithinSizeLimit() {
            // Missing bytes count as outside the limit, so a picture without data is never
            // supported for the PDF pass.
            return data != null && isWithinSizeLimit(data.length);
        }

        /**
         * @return true when this picture is supportable for the PDF converter
         */
        public boolean isSupportedForPdf() {
            // Both the format and the carried bytes must qualify.
            return isSupportedFormat() && isWithinSizeLimit();
        }

        /**
         * Reports whether the given image format is supported for PDF conversion.
         *
         * @param formatName the image format name (case-insensitive; null-safe)
         * @return true when the format is png/jpeg/jpg
         */
        public static boolean isSupportedFormat(String formatName) {
            return formatName != null && SUPPORTED_FORMATS.contains(formatName.toLowerCase(Locale.ROOT));
        }

        /**
         * Reports whether the given picture byte count is within the limit.
         *
         * @param bytes the picture byte count
         * @return true when the byte count is within the 1 MiB picture limit
         */
        public static boolean isWithinSizeLimit(int bytes) {
            // The limit is inclusive: exactly 1,048,576 bytes passes, while 1,048,577 does not.
            return bytes <= MAX_BYTES;
        }
    }
}
