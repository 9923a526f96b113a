/*
 * Turns cells of an Apache POI sheet into PdfSheetGeometry.CellInfo values carrying formatted
 * text, font, colours, alignment flags and borders. read builds each cell from helpers that report
 * a property only when it differs from a default, such as the workbook's first font, black, a
 * white fill or no border, and otherwise leave it null. When every property is null, read drops
 * the whole cell. Each border edge is settled by comparing the cell's own side with its
 * neighbour's facing side and keeping the wider one by PEN_WIDTHS. Colours are read only from XSSF
 * styles and fonts.
 */
package com.fenratra.ai.hearing.flow.pdf;

import com.fenratra.ai.hearing.flow.xfp.PdfSheetGeometry;
import com.infoteria.fenratra.util.StringUtil;

import java.util.EnumMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Color;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.extensions.XSSFCellBorder;

/** Reads cell content, styles and per-edge borders off a POI sheet. */
final class PcfStyleReader {
	/** drawn widths (pt) for POI's border styles, used to compare a
	 * cell's own borders to its neighbour's */
	private static final double WIDTH_HAIRLINE = 0.15;
	private static final double WIDTH_THIN = 0.75;
	private static final double WIDTH_MEDIUM = 1.75;
	private static final double WIDTH_THICK = 2.7;

	/**
	 * Maps each drawn border style to a pen-size name; ownEdge reports no edge for a style missing
	 * from this map.
	 */
	private static final Map<BorderStyle, String> PEN_SIZES = createPenSizes();

	/**
	 * Pen-style names keyed by the same border styles as PEN_SIZES; DOUBLE, for instance, gets a
	 * thick size and the xlDouble style.
	 */
	private static final Map<BorderStyle, String> PEN_STYLES = createPenStyles();

	/**
	 * Drawn widths that rank edges in strongest; ownEdge falls back to WIDTH_THIN for a style
	 * missing here.
	 */
	private static final Map<BorderStyle, Double> PEN_WIDTHS = createPenWidths();

	private final Workbook _workbook;

	private final DataFormatter _formatter;

	private final String _defaultFontName;

	private final double _defaultFontSize;

	PcfStyleReader(Workbook workbook) {
		_workbook = workbook;
		_formatter = new DataFormatter();
		// With no fonts the name default is null and the size default is 0, so fontName and
		// fontSize then report every font that has a name or size.
		Font defaultFont = 0 < workbook.getNumberOfFonts() ? workbook.getFontAt(0) : null;

		_defaultFontName = null != defaultFont ? defaultFont.getFontName() : null;
		_defaultFontSize = null != defaultFont ? defaultFont.getFontHeightInPoints() : 0;
	}

	/** the workbook's default font name (its first font); fonts equal
	 * to it are not reported per cell */
	String defaultFontName() {
		return _defaultFontName;
	}

	/** the workbook's default font size, for the same comparison */
	double defaultFontSize() {
		return _defaultFontSize;
	}

	/** cell at (row,col): text and styling when it has a cell,
	 * plus its resolved borders (edges drawn between gridlines) */
	PdfSheetGeometry.CellInfo read(Sheet sheet, int row, int col) {
		PdfSheetGeometry.Borders borders = borders(sheet, row, col);
		Cell cell = cellAt(sheet, row, col);

		if (null == cell) {
			return null == borders ? null : PdfSheetGeometry.CellInfo.ofBorders(borders);
		}

		String raw = cellText(cell);
		// Empty text becomes null so that a blank but styled cell can still count as default in
		// isDefault.
		String text = StringUtil.isEmpty(raw) ? null : raw;
		CellStyle style = cell.getCellStyle();
		Font font = font(style);

		// Boolean flags are TRUE or null, never FALSE, so a flag that is off is treated as unset
		// and does not stop isDefault from dropping the cell.
		PdfSheetGeometry.CellInfo info = new PdfSheetGeometry.CellInfo(text, fontName(font), fontSize(font),
			font != null && font.getBold() ? Boolean.TRUE : null,
			font != null && font.getItalic() ? Boolean.TRUE : null,
			underline(font), fontColor(font), backColor(style),
			horizontalAlignment(style), verticalAlignment(style),
			style.getWrapText() ? Boolean.TRUE : null,
			style.getShrinkToFit() ? Boolean.TRUE : null, borders);
		return isDefault(info) ? null : info;
	}

	/** the cell's formatted text; formulas use their cached result */
	private String cellText(Cell cell) {
		// Formula cells go to formulaText so the text shown is the cached result, formatted with
		// the cell's own data format when numeric.
		return CellType.FORMULA != cell.getCellType() ? _formatter.formatCellValue(cell) : formulaText(cell);
	}

	/** text of a formula's cached result */
	private String formulaText(Cell cell) {
		CellStyle style = cell.getCellStyle();

		// Error and blank cached results fall to the default branch and give null, which read
		// treats as no text.
		return switch (cell.getCachedFormulaResultType()) {
			case NUMERIC -> _formatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(),
					style.getDataFormatString());

			case STRING -> cell.getStringCellValue();

			case BOOLEAN -> cell.getBooleanCellValue() ? "TRUE" : "FALSE";

			default -> null;
		};
	}

	/** true when the cell carries no text, styling or borders */
	private static boolean isDefault(PdfSheetGeometry.CellInfo info) {
		return null == info.text() && null == info.fontName() && null == info.fontSize()
			&& null == info.bold() && null == info.italic() && null == info.underline()
			&& null == info.fontColor() && null == info.backColor() && null == info.hAlign()
			&& null == info.vAlign() && null == info.wrap() && null == info.shrink()
			&& null == info.borders();
	}

	/**
	 * Each side keeps the wider of the neighbour's facing edge and the cell's own edge. For
	 * example, a THIN bottom (0.75) on the cell above and a MEDIUM top (1.75) here give a medium
	 * top edge. At row 0 or column 0 the neighbour lookup uses index -1, which cellAt answers with
	 * null.
	 */
	PdfSheetGeometry.Borders borders(Sheet sheet, int row, int col) {
		PdfSheetGeometry.Edge top = strongest(ownEdge(sheet, row - 1, col, Side.BOTTOM),
			ownEdge(sheet, row, col, Side.TOP));

		PdfSheetGeometry.Edge bottom = strongest(ownEdge(sheet, row + 1, col, Side.TOP),
			ownEdge(sheet, row, col, Side.BOTTOM));

		PdfSheetGeometry.Edge left = strongest(ownEdge(sheet, row, col - 1, Side.RIGHT),
			ownEdge(sheet, row, col, Side.LEFT));

		PdfSheetGeometry.Edge right = strongest(ownEdge(sheet, row, col + 1, Side.LEFT),
			ownEdge(sheet, row, col, Side.RIGHT));

		return null == top && null == bottom && null == left && null == right ? null
				: new PdfSheetGeometry.Borders(top, bottom, left, right);
	}

	/**
	 * Returns null when the cell is missing, its side has no border or NONE, or the style has no
	 * pen size; otherwise it builds the edge from the three style tables plus the XSSF colour.
	 */
	private PdfSheetGeometry.Edge ownEdge(Sheet sheet, int row, int col, Side side) {
		Cell cell = cellAt(sheet, row, col);

		if (null == cell) {
			return null;
		}

		CellStyle style = cell.getCellStyle();
		BorderStyle border = switch (side) {
			case TOP -> style.getBorderTop();
			case BOTTOM -> style.getBorderBottom();
			case LEFT -> style.getBorderLeft();
			case RIGHT -> style.getBorderRight();
		};

		if (null == border || BorderStyle.NONE == border) {
			return null;
		}

		String size = PEN_SIZES.get(border);
		return null == size ? null
				: new PdfSheetGeometry.Edge(size, PEN_STYLES.get(border), borderColor(style, side),
						PEN_WIDTHS.getOrDefault(border, WIDTH_THIN));
	}

	/** the stronger (drawn wider) of two edges meeting at the same
	 * line */
	private static PdfSheetGeometry.Edge strongest(PdfSheetGeometry.Edge neighbor,
			PdfSheetGeometry.Edge own) {
		// A null side yields the other side, so two nulls give null, and borders then reports the
		// side as absent.
		if (null == own) {
			return neighbor;
		}

		if (null == neighbor) {
			return own;
		}
		// The comparison is strict, so on equal widths the cell's own edge wins over the
		// neighbour's.
		return neighbor.widthPt() > own.widthPt() ? neighbor : own;
	}

	private String borderColor(CellStyle style, Side side) {
		// Non-XSSF styles give no border colour, so such edges are drawn without a colour.
		if (!(style instanceof XSSFCellStyle xssf)) {
			return null;
		}

		XSSFCellBorder.BorderSide xssfSide = switch (side) {
			case TOP -> XSSFCellBorder.BorderSide.TOP;
			case BOTTOM -> XSSFCellBorder.BorderSide.BOTTOM;
			case LEFT -> XSSFCellBorder.BorderSide.LEFT;
			case RIGHT -> XSSFCellBorder.BorderSide.RIGHT;
		};

		// A black border colour is reported as unset, in the same way as black font colour.
		return nonBlack(colorHex(xssf.getBorderColor(xssfSide)));
	}

	private String fontColor(Font font) {
		return font instanceof XSSFFont xssfFont ? nonBlack(colorHex(xssfFont.getXSSFColor())) : null;
	}

	private String backColor(CellStyle style) {
		// Only solid fills give a background; other fill patterns are ignored entirely.
		if (FillPatternType.SOLID_FOREGROUND != style.getFillPattern()) {
			return null;
		}

		String hex = colorHex(style.getFillForegroundColorColor());
		// A white solid fill is treated as no background.
		return "#ffffff".equals(hex) ? null : hex;
	}

	private String colorHex(Color color) {
		// Automatic colours and non-XSSF colours give null and so are reported as unset.
		if (!(color instanceof XSSFColor xssf) || xssf.isAuto()) {
			return null;
		}

		// The tinted colour is preferred; the plain RGB is the fallback when no tinted bytes come
		// back.
		byte[] rgb = xssf.getRGBWithTint();

		if (null == rgb) {
			rgb = xssf.getRGB();
		}

		if (null == rgb) {
			return null;
		}

		// four bytes are ARGB, three are RGB
		int offset = 4 == rgb.length ? 1 : 0;
		return String.format("#%02x%02x%02x", rgb[offset], rgb[offset + 1], rgb[offset + 2]);
	}

	/** black counts as unset */
	private static String nonBlack(String hex) {
		return "#000000".equals(hex) ? null : hex;
	}

	/**
	 * An index outside the workbook's fonts gives null, which leaves every font property of the
	 * cell unset.
	 */
	private Font font(CellStyle style) {
		int index = style.getFontIndex();
		return index >= 0 && index < _workbook.getNumberOfFonts() ? _workbook.getFontAt(index) : null;
	}

	/** the font name unless it matches the workbook's default font */
	private String fontName(Font font) {
		return null != font && null != font.getFontName() && !font.getFontName().equals(_defaultFontName)
				? font.getFontName() : null;
	}

	private Double fontSize(Font font) {
		// The short point height is compared exactly with the default. With a default of 11, an 11
		// pt font gives null and a 12 pt font gives 12.0.
		return null != font && font.getFontHeightInPoints() != _defaultFontSize
				? (double)font.getFontHeightInPoints() : null;
	}

	/**
	 * Maps POI underline codes to xlUnderlineStyle names; U_NONE and unlisted codes give null.
	 */
	private static String underline(Font font) {
		if (null == font) {
			return null;
		}

		return switch (font.getUnderline()) {
			case Font.U_SINGLE -> "xlUnderlineStyleSingle";
			case Font.U_DOUBLE -> "xlUnderlineStyleDouble";
			case Font.U_SINGLE_ACCOUNTING -> "xlUnderlineStyleSingleAccounting";
			case Font.U_DOUBLE_ACCOUNTING -> "xlUnderlineStyleDoubleAccounting";
			default -> null;
		};
	}

	private static String horizontalAlignment(CellStyle style) {
		HorizontalAlignment align = style.getAlignment();

		if (null == align) {
			return null;
		}

		return switch (align) {
			// CENTER_SELECTION is reported as plain centre.
			case CENTER, CENTER_SELECTION -> "center";
			case RIGHT -> "right";

			// other alignments are left unset
			default -> null;
		};
	}

	private static String verticalAlignment(CellStyle style) {
		VerticalAlignment align = style.getVerticalAlignment();

		if (null == align) {
			return null;
		}

		return switch (align) {
			case TOP -> "top";
			// JUSTIFY and DISTRIBUTED vertical alignment are reported as centred.
			case CENTER, JUSTIFY, DISTRIBUTED -> "center";

			// other alignments are left unset
			default -> null;
		};
	}

	/**
	 * The negative-index guard covers neighbour lookups past the first row or column; a missing
	 * row or cell also gives null.
	 */
	private static Cell cellAt(Sheet sheet, int row, int col) {
		if (row < 0 || col < 0) {
			return null;
		}

		Row sheetRow = sheet.getRow(row);
		return null == sheetRow ? null : sheetRow.getCell(col);
	}

	/**
	 * Groups every border style into four sizes, with dotted and dashed thin variants as xlThin,
	 * medium dashed variants and slanted dash-dot as xlMedium, and DOUBLE as xlThick.
	 */
	private static Map<BorderStyle, String> createPenSizes() {
		Map<BorderStyle, String> sizes = new EnumMap<>(BorderStyle.class);
		sizes.put(BorderStyle.HAIR, "xlHairline");
		sizes.put(BorderStyle.THIN, "xlThin");

		sizes.put(BorderStyle.DOTTED, "xlThin");
		sizes.put(BorderStyle.DASHED, "xlThin");
		sizes.put(BorderStyle.DASH_DOT, "xlThin");
		sizes.put(BorderStyle.DASH_DOT_DOT, "xlThin");

		sizes.put(BorderStyle.MEDIUM, "xlMedium");
		sizes.put(BorderStyle.MEDIUM_DASHED, "xlMedium");
		sizes.put(BorderStyle.MEDIUM_DASH_DOT, "xlMedium");
		sizes.put(BorderStyle.MEDIUM_DASH_DOT_DOT, "xlMedium");
		sizes.put(BorderStyle.SLANTED_DASH_DOT, "xlMedium");

		sizes.put(BorderStyle.THICK, "xlThick");
		sizes.put(BorderStyle.DOUBLE, "xlThick");
		return sizes;
	}

	private static Map<BorderStyle, String> createPenStyles() {
		Map<BorderStyle, String> styles = new EnumMap<>(BorderStyle.class);
		styles.put(BorderStyle.HAIR, "xlContinuous");
		styles.put(BorderStyle.THIN, "xlContinuous");
		styles.put(BorderStyle.MEDIUM, "xlContinuous");
		styles.put(BorderStyle.THICK, "xlContinuous");

		styles.put(BorderStyle.DOTTED, "xlDot");
		styles.put(BorderStyle.DASHED, "xlDash");
		styles.put(BorderStyle.MEDIUM_DASHED, "xlDash");
		styles.put(BorderStyle.DASH_DOT, "xlDashDot");
		styles.put(BorderStyle.MEDIUM_DASH_DOT, "xlDashDot");
		styles.put(BorderStyle.DASH_DOT_DOT, "xlDashDotDot");
		styles.put(BorderStyle.MEDIUM_DASH_DOT_DOT, "xlDashDotDot");
		styles.put(BorderStyle.SLANTED_DASH_DOT, "xlSlantDashDot");
		styles.put(BorderStyle.DOUBLE, "xlDouble");
		return styles;
	}

	/**
	 * Widths follow the same grouping as PEN_SIZES, giving the order hairline < thin < medium <
	 * thick that strongest relies on.
	 */
	private static Map<BorderStyle, Double> createPenWidths() {
		Map<BorderStyle, Double> widths = new EnumMap<>(BorderStyle.class);
		widths.put(BorderStyle.HAIR, WIDTH_HAIRLINE);
		widths.put(BorderStyle.THIN, WIDTH_THIN);

		widths.put(BorderStyle.DOTTED, WIDTH_THIN);
		widths.put(BorderStyle.DASHED, WIDTH_THIN);
		widths.put(BorderStyle.DASH_DOT, WIDTH_THIN);
		widths.put(BorderStyle.DASH_DOT_DOT, WIDTH_THIN);

		widths.put(BorderStyle.MEDIUM, WIDTH_MEDIUM);
		widths.put(BorderStyle.MEDIUM_DASHED, WIDTH_MEDIUM);
		widths.put(BorderStyle.MEDIUM_DASH_DOT, WIDTH_MEDIUM);
		widths.put(BorderStyle.MEDIUM_DASH_DOT_DOT, WIDTH_MEDIUM);
		widths.put(BorderStyle.SLANTED_DASH_DOT, WIDTH_MEDIUM);

		widths.put(BorderStyle.THICK, WIDTH_THICK);
		widths.put(BorderStyle.DOUBLE, WIDTH_THICK);
		return widths;
	}

	/**
	 * Names a cell side, which ownEdge and borderColor map to POI's per-side border getters and
	 * XSSF border sides.
	 */
	private enum Side {
		TOP, BOTTOM, LEFT, RIGHT
	}
}
