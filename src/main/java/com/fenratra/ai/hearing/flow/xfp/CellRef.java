package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

/**
 * Parsing of spreadsheet coordinates: column letters to a 0-based index and a {@code "B3"} style cell reference
 * to 0-based {@code (row, column)}, plus a rectangular {@link Range} of such cells.
 *
 * <p>Rows and columns are 0-based; the {@code A1} notation is used only at the text boundary.
 */
final class CellRef {

    /** Column references longer than {@value} letters are rejected. */
    private static final int MAX_COLUMN_LETTERS = 3;

    private CellRef() {}

    /**
     * A column letter index: {@code A}→0, {@code Z}→25, {@code AA}→26, {@code AZ}→51, … (0-based). Returns
     * {@code -1} for an empty string, a length above {@value #MAX_COLUMN_LETTERS}, or a non-letter.
     */
    static int columnIndex(String letters) {
        // The three-letter cap keeps the largest accepted column at ZZZ (index 18277), so the
        // base-26 sum below cannot overflow an int.
        if (StringUtil.isEmpty(letters) || letters.length() > MAX_COLUMN_LETTERS) {
            return -1;
        }
        int value = 0;
        for (int i = 0; i < letters.length(); i++) {
            char c = Character.toUpperCase(letters.charAt(i));
            if (c < 'A' || c > 'Z') {
                return -1;
            }
            // Each letter counts 1..26 with no zero digit, so "AA" is 1*26+1 = 27, and the final
            // -1 gives the 0-based 26.
            value = value * 26 + (c - 'A' + 1);
        }
        return value - 1;
    }

    /** The column letters for a 0-based index: {@code 0}→{@code "A"}, {@code 25}→{@code "Z"}, {@code 26}→{@code "AA"}. */
    static String columnLetters(int index) {
        StringBuilder buf = new StringBuilder(MAX_COLUMN_LETTERS);
        // Start from index+1 and subtract 1 before each modulo, since no letter stands for zero.
        // For 26: n=27→26 appends A, n=1→0 appends A, reversed "AA". A negative index yields "".
        for (int n = index + 1; n > 0; n /= 26) {
            n -= 1;
            buf.append((char) ('A' + n % 26));
        }
        return buf.reverse().toString();
    }

    /** Parse {@code A1}-style coordinate; returns {@code null} if it does not match the pattern. */
    static Cell parseCell(String ref) {
        if (StringUtil.isEmpty(ref)) {
            return null;
        }
        String text = ref.trim();
        int split = 0;
        // Character.isLetter also accepts non-ASCII letters; columnIndex then rejects them.
        while (split < text.length() && Character.isLetter(text.charAt(split))) {
            split++;
        }
        // Zero leading letters means there is no column, and letters only means there are no row
        // digits; both are rejected.
        if (split == 0 || split == text.length()) {
            return null;
        }
        int column = columnIndex(text.substring(0, split));
        if (column < 0) {
            return null;
        }
        int row;
        try {
            // parseInt throws on inner spaces, a trailing colon part or int overflow, so all of
            // these return null. A leading "+" is accepted.
            row = Integer.parseInt(text.substring(split));
        } catch (NumberFormatException e) {
            return null;
        }
        if (row < 1) {
            return null;
        }
        // The text row is 1-based; Cell stores it 0-based.
        return new Cell(row - 1, column);
    }

    /** Parse {@code A1} or {@code A1:Z20} into a {@link Range}; returns {@code null} if invalid. */
    static Range parseRange(String ref) {
        if (StringUtil.isEmpty(ref)) {
            return null;
        }
        String text = ref.trim();
        int colon = text.indexOf(':');
        if (colon < 0) {
            Cell single = parseCell(text);
            return single == null ? null : new Range(single.row(), single.row(), single.column(), single.column());
        }
        Cell from = parseCell(text.substring(0, colon));
        Cell to = parseCell(text.substring(colon + 1));
        // Reversed corners such as "B2:A1" are rejected rather than swapped, so every Range keeps
        // lastRow >= firstRow and lastColumn >= firstColumn.
        if (from == null || to == null || from.row() > to.row() || from.column() > to.column()) {
            return null;
        }
        return new Range(from.row(), to.row(), from.column(), to.column());
    }

    /**
     * A single spreadsheet cell, 0-based {@code (row, column)}.
     *
     * @param row    0-based row
     * @param column 0-based column
     */
    record Cell(int row, int column) {

        /** The {@code A1}-style coordinate. */
        String a1() {
            return columnLetters(column) + (row + 1);
        }
    }

    /**
     * A rectangular cell range, 0-based and inclusive on every bound.
     *
     * @param firstRow    first row
     * @param lastRow     last row, {@code >= firstRow}
     * @param firstColumn first column
     * @param lastColumn  last column, {@code >= firstColumn}
     */
    record Range(int firstRow, int lastRow, int firstColumn, int lastColumn) {

        /** True if {@code (row, column)} lies inside this range. */
        boolean contains(int row, int column) {
            return row >= firstRow && row <= lastRow && column >= firstColumn && column <= lastColumn;
        }

        /** True if {@code other} lies entirely inside this range. */
        boolean contains(Range other) {
            return other.firstRow >= firstRow && other.lastRow <= lastRow
                    && other.firstColumn >= firstColumn && other.lastColumn <= lastColumn;
        }

        /** True if the two ranges share at least one cell. */
        boolean intersects(Range other) {
            // All bounds are inclusive, so ranges that share an edge row or column intersect,
            // while side-by-side ranges like A1:A1 and B1:B1 do not.
            return other.firstRow <= lastRow && other.lastRow >= firstRow
                    && other.firstColumn <= lastColumn && other.lastColumn >= firstColumn;
        }

        /** Number of rows covered, {@code >= 1}. */
        int rows() {
            return lastRow - firstRow + 1;
        }

        /** Number of columns covered, {@code >= 1}. */
        int columns() {
            return lastColumn - firstColumn + 1;
        }

        /** The {@code A1:Z20}-style coordinate, also for a single cell ({@code A1:A1}). */
        String a1() {
            return columnLetters(firstColumn) + (firstRow + 1) + ":" + columnLetters(lastColumn) + (lastRow + 1);
        }
    }
}
