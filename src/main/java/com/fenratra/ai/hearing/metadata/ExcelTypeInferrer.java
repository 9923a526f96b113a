package com.fenratra.ai.hearing.metadata;

import com.infoteria.fenratra.value.Value;

import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;

/**
 * Infers an Fenratra column type ({@link Value} type string) for one Excel column from its cell types.
 *
 * <p>Exactly one non-skip cell kind decides the type: mixed / none / String = {@link Value#TYPE_STRING},
 * single {Date} = {@link Value#TYPE_DATETIME}, single {Numeric} = {@link Value#TYPE_DECIMAL}, single
 * {Boolean} = {@link Value#TYPE_BOOLEAN}. {@code INTEGER} is never inferred.
 */
final class ExcelTypeInferrer {

  /** Classification of one cell (FORMULA already resolved to its cached result type). */
  private enum Kind {
    DATE,
    NUM,
    BOOL,
    STR,
    SKIP
  }

  private ExcelTypeInferrer() {}

  /** Infers the column type from its data cells (header excluded). {@code null} / blank cells are ignored. */
  static String infer(List<Cell> cells) {
    boolean anyDate = false;
    boolean anyNum = false;
    boolean anyBool = false;
    boolean anyStr = false;
    for (Cell cell : cells) {
      switch (kindOf(cell)) {
        case DATE -> anyDate = true;
        case NUM -> anyNum = true;
        case BOOL -> anyBool = true;
        case STR -> anyStr = true;
        case SKIP -> {}
      }
    }
    // Distinct kinds are counted, not cells. One stray string in an otherwise numeric column makes
    // the whole column STRING.
    int categories = (anyDate ? 1 : 0) + (anyNum ? 1 : 0) + (anyBool ? 1 : 0) + (anyStr ? 1 : 0);
    if (categories != 1) {
      // mixed or none -> STRING
      return Value.TYPE_STRING.toString();
    }
    // Numeric cells always map to DECIMAL; there is no integer split.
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

  /**
   * A null entry stands for a missing cell and is skipped, like a blank one.
   */
  private static Kind kindOf(Cell cell) {
    if (cell == null) {
      return Kind.SKIP;
    }
    CellType type = cell.getCellType();
    // No formula is evaluated here. The type comes from the result cached in the file.
    if (type == CellType.FORMULA) {
      // Use the cached result type of the formula.
      type = cell.getCachedFormulaResultType();
    }
    return switch (type) {
      // The cell's number format decides this. A plain number formatted as a date counts as DATE.
      case NUMERIC ->
          // A date-formatted numeric cell is a date.
          DateUtil.isCellDateFormatted(cell) ? Kind.DATE : Kind.NUM;
      case BOOLEAN -> Kind.BOOL;
      case STRING -> {
        // Blank strings carry no signal.
        String s = cell.getStringCellValue();
        yield s == null || s.trim().isEmpty() ? Kind.SKIP : Kind.STR;
      }
      // BLANK, ERROR and any other remaining type carry no signal and are skipped.
      default -> Kind.SKIP;
    };
  }
}
