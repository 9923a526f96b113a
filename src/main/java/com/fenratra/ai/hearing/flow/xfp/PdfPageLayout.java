package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolved page layout for PDF conversion: paper/orientation decisions, printable areas, margins,
 * centering and fit-to-page scaling — in printer points (1 pt = 1/72 in).
 *
 * <p><b>Units (declared once):</b> every coordinate exposed by this class — raw
 * ({@link #rawColumnX rawColumnX}, {@link #rawRowY rawRowY}, {@link #rawWidth rawWidth},
 * {@link #rawHeight rawHeight}) and converted ({@link #convertX convertX},
 * {@link #convertY convertY}, {@link #convertWidth convertWidth},
 * {@link #convertHeight convertHeight}, {@link #rowTop rowTop}, {@link #rowHeight rowHeight},
 * {@link #rect rect}) — is measured in <b>PDF points (pt)</b>. Raw coordinates are unscaled,
 * page-area-origin coordinates (X grows right, Y grows <em>down</em>, matching
 * {@link PdfSheetGeometry}); converted coordinates additionally carry the fit-to-page scale and
 * centering offsets. Positions along a single axis are kept in ONE consistent origin (x measured
 * from the page area's left edge, y from its top edge) so cell coordinates differencing stays correct.
 *
 * <p>Resolution order: explicit overrides → sheet {@code PageSetup} → {@code xlPaperA4} fallback
 * (assumed). Fit-to-page: explicit {@code fitToPage=false} + a page area exceeding the printable
 * area is an error ("page area does not fit ..."); otherwise the page area is scaled to the
 * printable area (aspect preserved unless {@code keepAspect=false}) and centered on request.
 */
final class PdfPageLayout {

    /** Lowercase paper size names → xlPaperSize values. */
    private static final Map<String, String> PCF_PAPER_SIZES = createPaperSizeNames();
    /** xlPaperSize values → (short side, long side) in points. */
    private static final Map<String, double[]> PAPER_SIZES = createPaperSizes();
    /**
     * Used only when neither the override nor the sheet PageSetup names a paper size. Choosing it
     * sets the paperSizeAssumed flag, so callers can report that the size was guessed.
     */
    private static final String DEFAULT_PAPER_SIZE = "xlPaperA4";

    /** Border lines are stroked on their cell boundaries; inset by half the pen width so the
     * stroke of two facing borders spans exactly one cell boundary. */
    private static final double BORDER_INSET_RATIO = 0.5;

    /**
     * Number of decimal places kept by round() and shown by pt(). Converted coordinates are
     * quantised to 0.1 pt, e.g. 12.34 becomes 12.3 and 12.35 becomes 12.4 (HALF_UP).
     */
    private static final int POINT_SCALE = 1;

    // Immutable resolved state.
    private final PdfSheetGeometry _geometry;
    private final CellRef.Range _area;
    private final String _paperSize;
    private final boolean _paperSizeAssumed;
    private final boolean _landscape;
    private final double _leftMargin;
    private final double _rightMargin;
    private final double _topMargin;
    private final double _bottomMargin;
    private final double _headerMargin;
    private final double _footerMargin;
    private final boolean _centerHorizontally;
    private final boolean _centerVertically;
    private final boolean _fitToPage;
    private final double _contentWidth;
    private final double _contentHeight;
    private final double _scaleX;
    private final double _scaleY;
    private final double _offsetX;
    private final double _offsetY;

    /** Appliers fill Builder fields; the private constructor builds the immutable layout from them. */
    private static final class Builder {
        private PdfSheetGeometry _geometry;
        private CellRef.Range _area;
        private String _paperSize;
        private boolean _paperSizeAssumed;
        private boolean _landscape;
        private double _leftMargin, _rightMargin, _topMargin, _bottomMargin, _headerMargin, _footerMargin;
        private boolean _centerHorizontally, _centerVertically;
        private boolean _fitToPage;
        /**
         * Read only by applyScale; it is not carried into the built layout.
         */
        private boolean _keepAspect;
        private double _contentWidth, _contentHeight;
        private double _scaleX, _scaleY, _offsetX, _offsetY;
    }

    private PdfPageLayout(Builder builder) {
        this._geometry = builder._geometry;
        this._area = builder._area;
        this._paperSize = builder._paperSize;
        this._paperSizeAssumed = builder._paperSizeAssumed;
        this._landscape = builder._landscape;
        this._leftMargin = builder._leftMargin;
        this._rightMargin = builder._rightMargin;
        this._topMargin = builder._topMargin;
        this._bottomMargin = builder._bottomMargin;
        this._headerMargin = builder._headerMargin;
        this._footerMargin = builder._footerMargin;
        this._centerHorizontally = builder._centerHorizontally;
        this._centerVertically = builder._centerVertically;
        this._fitToPage = builder._fitToPage;
        this._contentWidth = builder._contentWidth;
        this._contentHeight = builder._contentHeight;
        this._scaleX = builder._scaleX;
        this._scaleY = builder._scaleY;
        this._offsetX = builder._offsetX;
        this._offsetY = builder._offsetY;
    }

    /**
     * Resolves the layout.
     *
     * @param geometry the sheet geometry (non-null)
     * @param area the resolved page area (non-null)
     * @param overrides layout overrides (defaults apply when null)
     * @return the layout, or a typed error (unsupported paper size, no printable area, zero-size area,
     *     or a fitToPage=false overflow)
     */
    static Result of(PdfSheetGeometry geometry, CellRef.Range area, Overrides overrides) {
        if (geometry == null || area == null) {
            return Result.error("sheet geometry and page area are required");
        }
        // A null overrides record behaves exactly like one with every component null, so each
        // setting falls through to PageSetup or its default.
        Overrides ov = overrides == null ? Overrides.none() : overrides;

        // Paper size: explicit override → sheet PageSetup → assumed A4 fallback.
        String paperSize;
        boolean paperSizeAssumed = false;
        // An empty override name counts as absent and falls through to PageSetup. An unrecognised
        // non-empty name fails here, before PageSetup is consulted.
        if (!StringUtil.isEmpty(ov.paperSize())) {
            paperSize = pcfPaperSize(ov.paperSize());
            if (paperSize == null) {
                return Result.error("unsupported paper size: " + ov.paperSize()
                        + " (allowed: A3, A4, A5, B4, B5, B6, Letter, Legal, Note)");
            }
        } else {
            PdfSheetGeometry.PageSetup setup = geometry.pageSetup();
            paperSize = setup == null ? null : setup.paperSize();
            if (paperSize == null) {
                paperSize = DEFAULT_PAPER_SIZE;
                paperSizeAssumed = true;
            }
        }
        // Every path reaches this lookup. Only a PageSetup value can miss, since every name
        // pcfPaperSize returns has an entry in PAPER_SIZES.
        double[] paper = PAPER_SIZES.get(paperSize);
        if (paper == null) {
            return Result.error("unsupported paper size: " + paperSize);
        }

        Builder builder = new Builder();
        builder._geometry = geometry;
        builder._area = area;
        builder._paperSize = paperSize;
        builder._paperSizeAssumed = paperSizeAssumed;

        // Orientation: explicit override → PageSetup → portrait.
        builder._landscape = resolveLandscape(geometry, ov);

        // Margins/centering (override wins over PageSetup).
        builder._fitToPage = ov.fitToPage() == null || ov.fitToPage();
        builder._keepAspect = ov.keepAspect() == null || ov.keepAspect();
        // Margins and centering must be in the builder before the content size and the scale are
        // derived from them below.
        applyMargins(builder, geometry, ov);
        applyCentering(builder, geometry, ov);

        // PAPER_SIZES holds [short, long] and landscape swaps them. For example, A4 portrait
        // 595.27563 x 841.8898 becomes 841.8898 x 595.27563.
        double paperWidth = builder._landscape ? paper[1] : paper[0];
        double paperHeight = builder._landscape ? paper[0] : paper[1];
        // Only the left/right and top/bottom margins reduce the printable area; header and footer
        // margins are carried through unchanged. Example: A4 portrait with 36 pt on every side
        // gives 523.27563 x 769.8898.
        builder._contentWidth = paperWidth - builder._leftMargin - builder._rightMargin;
        builder._contentHeight = paperHeight - builder._topMargin - builder._bottomMargin;
        // Margins that meet or exceed the paper size leave nothing to print. Rejecting them here
        // keeps every scale factor computed later positive.
        if (builder._contentWidth <= 0 || builder._contentHeight <= 0) {
            return Result.error("margins leave no printable area on " + paperSize);
        }

        // Fit-to-page scaling from the raw page-area size.
        double rawWidth = sumColumnWidths(geometry, area.firstColumn(), area.lastColumn());
        double rawHeight = sumRowHeights(geometry, area.firstRow(), area.lastRow());
        // Checked before scaling because applyScale divides by these sums. A zero sum arises when
        // every row or column in the area has zero size, or when the range is empty.
        if (rawWidth <= 0 || rawHeight <= 0) {
            return Result.error("page area " + area.a1() + " has zero size (hidden rows or columns)");
        }
        String scaleError = applyScale(builder, rawWidth, rawHeight, paperSize);
        if (scaleError != null) {
            return Result.error(scaleError);
        }
        return Result.ok(new PdfPageLayout(builder));
    }

    /**
     * Result of layout resolution — exactly one of layout/error.
     *
     * @param layout the resolved layout (null on failure)
     * @param error the failure reason, or null on success
     */
    record Result(PdfPageLayout layout, String error) {
        static Result ok(PdfPageLayout layoutArg) {
            return new Result(layoutArg, null);
        }

        static Result error(String message) {
            return new Result(null, message);
        }

        /**
         * Success is decided by layout alone. ok() and error() each set exactly one component.
         */
        boolean isSuccess() {
            return layout != null;
        }
    }

    /**
     * Layout overrides; null components fall back to the sheet PageSetup / the defaults.
     *
     * @param paperSize paper size name (A3, A4, A5, B4, B5, B6, Letter, Legal, Note; case-insensitive)
     * @param landscape landscape orientation
     * @param fitToPage scale the page area to the printable area
     * @param keepAspect preserve aspect ratio when scaling
     * @param centerHorizontally center the content horizontally
     * @param centerVertically center the content vertically
     * @param leftMargin left margin in points
     * @param rightMargin right margin in points
     * @param topMargin top margin in points
     * @param bottomMargin bottom margin in points
     * @param headerMargin header margin in points
     * @param footerMargin footer margin in points
     */
    record Overrides(
        String paperSize,
        Boolean landscape,
        Boolean fitToPage,
        Boolean keepAspect,
        Boolean centerHorizontally,
        Boolean centerVertically,
        Double leftMargin,
        Double rightMargin,
        Double topMargin,
        Double bottomMargin,
        Double headerMargin,
        Double footerMargin) {

        static Overrides none() {
            return new Overrides(null, null, null, null, null, null, null, null, null, null, null, null);
        }
    }

    /**
     * An axis-aligned rectangle in printer points (converted coordinates).
     *
     * @param x left edge
     * @param y top edge
     * @param width width
     * @param height height
     */
    record Rect(double x, double y, double width, double height) {}

    /** The four border sides of a cell. */
    enum Side { TOP, BOTTOM, LEFT, RIGHT }

    PdfSheetGeometry geometry() {
        return _geometry;
    }

    CellRef.Range area() {
        return _area;
    }

    String paperSize() {
        return _paperSize;
    }

    boolean paperSizeAssumed() {
        return _paperSizeAssumed;
    }

    /** Orientation as carried by the IR ({@code horizontal} = landscape). */
    String layout() {
        return _landscape ? "horizontal" : "vertical";
    }

    double contentWidth() {
        return _contentWidth;
    }

    double contentHeight() {
        return _contentHeight;
    }

    double leftMargin() {
        return _leftMargin;
    }

    double rightMargin() {
        return _rightMargin;
    }

    double topMargin() {
        return _topMargin;
    }

    double bottomMargin() {
        return _bottomMargin;
    }

    double headerMargin() {
        return _headerMargin;
    }

    double footerMargin() {
        return _footerMargin;
    }

    boolean centerHorizontally() {
        return _centerHorizontally;
    }

    boolean centerVertically() {
        return _centerVertically;
    }

    boolean fitToPage() {
        return _fitToPage;
    }

    /**
     * The horizontal scale factor applied by {@link #convertX}/{@link #convertWidth}.
     *
     * @return the scale factor (1.0 when no scaling applies)
     */
    double scale() {
        // Returns only the X factor. With keepAspect both factors are equal; otherwise convertY
        // and convertHeight may use a different one.
        return _scaleX;
    }

    /**
     * Sheet default font name; null when undeclared.
     *
     * @return default font name, or null
     */
    String defaultFontName() {
        return _geometry.defaultFontName();
    }

    /**
     * Sheet default font size in points, scaled.
     *
     * @return default font size in points
     */
    double defaultFontSize() {
        return convertFontSize(_geometry.defaultFontSize());
    }

    // CONVERTED coordinates (page-area origin, printable-area offset, fit-scaled)

    /**
     * Converts a raw x-coordinate (pt, page-area origin) to a converted x-coordinate (pt, printable area).
     *
     * @param rawX the raw x-coordinate in points
     * @return the converted x-coordinate in points
     */
    double convertX(double rawX) {
        // The offset is added after scaling, so it is in converted points; the result is rounded
        // to 0.1 pt.
        return round(_offsetX + rawX * _scaleX);
    }

    /**
     * Converts a raw y-coordinate (pt, page-area origin) to a converted y-coordinate (pt, printable area).
     *
     * @param rawY the raw y-coordinate in points
     * @return the converted y-coordinate in points
     */
    double convertY(double rawY) {
        return round(_offsetY + rawY * _scaleY);
    }

    double convertWidth(double rawWidth) {
        // Clamped at zero because rect() subtracts border insets first, and those can exceed a
        // narrow or zero-width cell.
        return Math.max(0.0, round(rawWidth * _scaleX));
    }

    double convertHeight(double rawHeight) {
        return Math.max(0.0, round(rawHeight * _scaleY));
    }

    double convertFontSize(double size) {
        // The smaller factor is used so text shrinks with the tighter axis, e.g. scaleX 0.8 and
        // scaleY 1.0 turn 11 pt into 8.8 pt.
        return round(size * Math.min(_scaleX, _scaleY));
    }

    // RAW coordinates (page-area origin, unscaled)

    /** Raw x-coordinate of a column's left edge; negative left of the page area. */
    double rawColumnX(int column) {
        // Sums the columns from the area's first column up to, but not including, this one, so the
        // first column itself gives 0. With firstColumn 3 and 48 pt columns, column 5 gives 96 and
        // column 1 gives -96.
        if (column >= _area.firstColumn()) {
            return sumColumnWidths(_geometry, _area.firstColumn(), column - 1);
        }
        return -sumColumnWidths(_geometry, column, _area.firstColumn() - 1);
    }

    /** Raw y-coordinate of a row's top edge; negative above the page area. */
    double rawRowY(int row) {
        // Same rule as rawColumnX along rows: 0 at the area's first row and negative above it.
        if (row >= _area.firstRow()) {
            return sumRowHeights(_geometry, _area.firstRow(), row - 1);
        }
        return -sumRowHeights(_geometry, row, _area.firstRow() - 1);
    }

    double rawWidth() {
        return sumColumnWidths(_geometry, _area.firstColumn(), _area.lastColumn());
    }

    double rawHeight() {
        return sumRowHeights(_geometry, _area.firstRow(), _area.lastRow());
    }

    /**
     * Converted y-coordinate of a row's top edge.
     *
     * @param row the 1-based row index
     * @return the converted y-coordinate in points
     */
    double rowTop(int row) {
        return convertY(rawRowY(row));
    }

    /**
     * Converted row height.
     *
     * @param row the 1-based row index
     * @return the converted row height in points
     */
    double rowHeight(int row) {
        // Uses only this row's height; unlike rect(), it ignores merges and border insets.
        return convertHeight(_geometry.rowHeight(row));
    }

    /**
     * Printer rectangle of a cell in converted points (X right, Y down). A merged cell's anchor spans
     * the whole merge; covered cells have zero width/height. Border widths are insetted by half
     * the pen width so adjoining cell borders stroke flush on the boundary.
     *
     * @param row the 1-based row index
     * @param column the 1-based column index
     * @return the printer rectangle in converted points
     */
    Rect rect(int row, int column) {
        // In all three cases below, the left and top insets come from this cell's own edges,
        // including for covered cells.
        PdfSheetGeometry.Merge merge = _geometry.mergeAt(row, column);
        double leftInset = inset(edge(row, column, Side.LEFT));
        double topInset = inset(edge(row, column, Side.TOP));
        double rawCellWidth;
        double rawCellHeight;
        double rightInset;
        double bottomInset;
        // A covered cell keeps its position but gets no size, so nothing is drawn over the
        // anchor's box.
        if (merge != null && !merge.isAnchor(row, column)) {
            rawCellWidth = 0.0;
            rawCellHeight = 0.0;
            rightInset = 0.0;
            bottomInset = 0.0;
        } else if (merge != null) {
            // The anchor's box spans the whole merge. The right inset comes from the top row's
            // last column and the bottom inset from the last row's first column, so only those two
            // cells decide the far edges.
            rawCellWidth = sumColumnWidths(_geometry, merge.firstColumn(), merge.lastColumn());
            rawCellHeight = sumRowHeights(_geometry, merge.firstRow(), merge.lastRow());
            rightInset = inset(edge(merge.firstRow(), merge.lastColumn(), Side.RIGHT));
            bottomInset = inset(edge(merge.lastRow(), merge.firstColumn(), Side.BOTTOM));
        } else {
            // Example: a 48 pt wide cell with 1 pt left and right borders is inset 0.5 pt on each
            // side, giving x + 0.5 and width 47 before scaling.
            rawCellWidth = _geometry.columnWidth(column);
            rawCellHeight = _geometry.rowHeight(row);
            rightInset = inset(edge(row, column, Side.RIGHT));
            bottomInset = inset(edge(row, column, Side.BOTTOM));
        }
        // Insets are applied in raw points before conversion, so they scale with the content.
        return new Rect(
                convertX(rawColumnX(column) + leftInset),
                convertY(rawRowY(row) + topInset),
                convertWidth(rawCellWidth - leftInset - rightInset),
                convertHeight(rawCellHeight - topInset - bottomInset));
    }

    /**
     * One side of a cell's border description.
     *
     * @param row the 1-based row index
     * @param column the 1-based column index
     * @param side the side of the cell
     * @return the border edge, or null when the side has no border
     */
    PdfSheetGeometry.Edge edge(int row, int column, Side side) {
        PdfSheetGeometry.CellInfo cell = _geometry.cell(row, column);
        // Fully default cells and cells without border data report no edge on every side.
        if (cell == null || cell.borders() == null) {
            return null;
        }
        PdfSheetGeometry.Borders b = cell.borders();
        return switch (side) {
            case TOP -> b.top();
            case BOTTOM -> b.bottom();
            case LEFT -> b.left();
            case RIGHT -> b.right();
        };
    }

    private static double inset(PdfSheetGeometry.Edge edge) {
        // A missing edge contributes no inset; otherwise the inset is half the stroke width, e.g.
        // 1.5 pt gives 0.75.
        return edge == null ? 0.0 : edge.widthPt() * BORDER_INSET_RATIO;
    }

    private static boolean resolveLandscape(PdfSheetGeometry geometry, Overrides ov) {
        if (ov.landscape() != null) {
            return ov.landscape();
        }
        PdfSheetGeometry.PageSetup setup = geometry.pageSetup();
        // A missing PageSetup means portrait.
        return setup != null && setup.landscape();
    }

    private static void applyMargins(Builder builder, PdfSheetGeometry geometry, Overrides ov) {
        PdfSheetGeometry.PageSetup setup = geometry.pageSetup();
        // Each margin is resolved on its own, so an override for one side leaves the others alone.
        // With no PageSetup, an unset margin is 0.
        builder._leftMargin = pick(ov.leftMargin(), setup == null ? 0.0 : setup.leftMargin());
        builder._rightMargin = pick(ov.rightMargin(), setup == null ? 0.0 : setup.rightMargin());
        builder._topMargin = pick(ov.topMargin(), setup == null ? 0.0 : setup.topMargin());
        builder._bottomMargin = pick(ov.bottomMargin(), setup == null ? 0.0 : setup.bottomMargin());
        builder._headerMargin = pick(ov.headerMargin(), setup == null ? 0.0 : setup.headerMargin());
        builder._footerMargin = pick(ov.footerMargin(), setup == null ? 0.0 : setup.footerMargin());
    }

    private static void applyCentering(Builder builder, PdfSheetGeometry geometry, Overrides ov) {
        PdfSheetGeometry.PageSetup setup = geometry.pageSetup();
        // An explicit false override also wins over a PageSetup true.
        builder._centerHorizontally = ov.centerHorizontally() != null
                ? ov.centerHorizontally()
                : setup != null && setup.centerHorizontally();
        builder._centerVertically = ov.centerVertically() != null
                ? ov.centerVertically()
                : setup != null && setup.centerVertically();
    }

    private static String applyScale(Builder builder, double rawWidth, double rawHeight, String paperSize) {
        // Without fit-to-page the area prints at 1:1. It must fit on both axes, and an exact match
        // is accepted.
        if (!builder._fitToPage) {
            if (rawWidth > builder._contentWidth || rawHeight > builder._contentHeight) {
                return "page area does not fit the " + paperSize + " printable area ("
                        + pt(rawWidth) + "x" + pt(rawHeight) + "pt needed, "
                        + pt(builder._contentWidth) + "x" + pt(builder._contentHeight) + "pt available); "
                        + "set fitToPage true or use a larger paper size";
            }
            builder._scaleX = 1.0;
            builder._scaleY = 1.0;
            // Centering puts half the spare space before the content, e.g. 523.3 pt available for
            // 400 pt needed gives an offset of 61.65 pt.
            builder._offsetX =
                    builder._centerHorizontally ? Math.max(0.0, (builder._contentWidth - rawWidth) / 2.0) : 0.0;
            builder._offsetY =
                    builder._centerVertically ? Math.max(0.0, (builder._contentHeight - rawHeight) / 2.0) : 0.0;
            return null;
        }
        // These factors may exceed 1, so an area smaller than the printable area is enlarged, just
        // as a larger one is reduced.
        double scaleX = builder._contentWidth / rawWidth;
        double scaleY = builder._contentHeight / rawHeight;
        // Keeping aspect lowers the larger factor to the smaller, which leaves spare space on one
        // axis only. Only that axis receives a centering offset; the other keeps 0. Without
        // keepAspect, both axes are filled exactly and both offsets stay 0.
        if (builder._keepAspect) {
            if (scaleX > scaleY) {
                scaleX = scaleY;
                builder._offsetX = builder._centerHorizontally
                        ? Math.max(0.0, (builder._contentWidth - rawWidth * scaleX) / 2.0)
                        : 0.0;
            } else {
                // Example: A4 portrait with 36 pt margins and a 600 x 400 pt area gives scaleX
                // 0.8721 and scaleY 1.9247, so both become 0.8721. Centered vertically, offsetY is
                // (769.8898 - 348.85) / 2, about 210.52.
                scaleY = scaleX;
                builder._offsetY = builder._centerVertically
                        ? Math.max(0.0, (builder._contentHeight - rawHeight * scaleY) / 2.0)
                        : 0.0;
            }
        }
        builder._scaleX = scaleX;
        builder._scaleY = scaleY;
        return null;
    }

    private static double pick(Double override, double fallback) {
        return override != null ? override : fallback;
    }

    private static double sumColumnWidths(PdfSheetGeometry geometry, int from, int to) {
        double sum = 0.0;
        for (int c = from; c <= to; c++) {
            sum += geometry.columnWidth(c);
        }
        return sum;
    }

    private static double sumRowHeights(PdfSheetGeometry geometry, int from, int to) {
        double sum = 0.0;
        for (int r = from; r <= to; r++) {
            sum += geometry.rowHeight(r);
        }
        return sum;
    }

    /**
     * Converts a paper size name (e.g. "A4") to the xlPaperSize value.
     *
     * @param irName the paper size name (case-insensitive)
     * @return the xlPaperSize value, or null when unsupported
     */
    static String pcfPaperSize(String irName) {
        if (StringUtil.isEmpty(irName)) {
            return null;
        }
        // The name is trimmed and lower-cased with Locale.ROOT, so " Letter " and "LETTER" both
        // map to xlPaperLetter under any default locale.
        return PCF_PAPER_SIZES.get(irName.trim().toLowerCase(Locale.ROOT));
    }

    /** Renders a converted point value for diagnostics ("421.3"). */
    static String pt(double value) {
        // stripTrailingZeros plus toPlainString drop a trailing ".0" without switching to exponent
        // notation, e.g. 420.0 prints "420" rather than "4.2E+2".
        return BigDecimal.valueOf(value).setScale(POINT_SCALE, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static double round(double value) {
        // BigDecimal.valueOf works from the double's shortest decimal string, so 12.35 rounds up
        // to 12.4 rather than following its binary value.
        return BigDecimal.valueOf(value).setScale(POINT_SCALE, RoundingMode.HALF_UP).doubleValue();
    }

    private static Map<String, String> createPaperSizeNames() {
        // Keys must stay lowercase because pcfPaperSize lowercases its input before lookup. The
        // error text in of() lists these names and must change with them.
        Map<String, String> names = new LinkedHashMap<>();
        names.put("a3", "xlPaperA3");
        names.put("a4", "xlPaperA4");
        names.put("a5", "xlPaperA5");
        names.put("b4", "xlPaperB4");
        names.put("b5", "xlPaperB5");
        names.put("b6", "xlPaperB6");
        names.put("letter", "xlPaperLetter");
        names.put("legal", "xlPaperLegal");
        names.put("note", "xlPaperNote");
        return names;
    }

    private static Map<String, double[]> createPaperSizes() {
        // Every value in createPaperSizeNames needs an entry here; otherwise an accepted name
        // would still fail in of().
        Map<String, double[]> sizes = new LinkedHashMap<>();
        sizes.put("xlPaperA3", new double[] { 841.8898, 1190.5513 }); // [short, long] points
        sizes.put("xlPaperA4", new double[] { 595.27563, 841.8898 });
        sizes.put("xlPaperA5", new double[] { 419.52756, 595.27563 });
        sizes.put("xlPaperB4", new double[] { 709.0, 1002.0 });
        sizes.put("xlPaperB5", new double[] { 501.0, 709.0 });
        sizes.put("xlPaperB6", new double[] { 354.0, 501.0 });
        sizes.put("xlPaperLetter", new double[] { 612.0, 792.0 });
        sizes.put("xlPaperLegal", new double[] { 612.0, 1008.0 });
        sizes.put("xlPaperNote", new double[] { 612.0, 792.0 });
        return sizes;
    }
}
