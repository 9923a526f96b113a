/*
 * Registers a tool that opens an Excel workbook read-only and returns a JSON snapshot of one
 * sheet's layout metadata: sheet names, print area, used range, paper size, orientation and
 * embedded pictures. A call goes from the registered handler to getExcelSheetInfo, which resolves
 * the user's home directory. The package-private overload turns every failure into an {"error":
 * ...} string, so callers always get text and never an exception. readSheetInfo does the work: it
 * resolves the file, opens the workbook, selects the sheet and fills a SheetInfo from small static
 * helpers.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.hearing.flow.xfp.PdfSheetGeometry;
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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.PrintSetup;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;

/**
 * PDF (type=PDF2) のレイアウト元になる Excel テンプレートの構造を返すツール。
 *
 * <p><b>セルの文字列・値・座標は返さない</b>。返すのはメタに限る
 * (シート名 / 印刷範囲 / 使用範囲 / 用紙 / 向き / 画像)。用紙・向きが未設定の場合は {@code null}。
 */
public class ExcelSheetInfoTool implements ToolModule<HearingContext> {

  /** LLM に公開する Excel テンプレート情報ツールの名前。 */
  public static final String GET_EXCEL_SHEET_INFO_TOOL = "getExcelSheetInfo";

  /** 返すシート名の上限。 */
  private static final int MAX_SHEETS = 50;

  /** 返す画像の上限。 */
  private static final int MAX_IMAGES = 50;

  /** Excel の paperSize コードを用紙名に対応づけるテーブル。未知の値は {@code null}。 */
  private static final Map<Short, String> PAPER_SIZES = createPaperSizes();

  private static final AiServiceLogger LOGGER = AiServiceLogger.create(ExcelSheetInfoTool.class);

  /**
   * filePath is required, and readSheetInfo rejects it when empty; a null or empty sheetName makes
   * resolveSheet pick the first sheet.
   */
  public record GetExcelSheetInfoParams(
      @Schema(
              description = "対象 Excel(.xlsx) テンプレートのパス。listFiles の path や、ユーザが直接指定したパスをそのまま渡す。ユーザのホームディレクトリ配下に限定される",
              required = true)
          String filePath,
      @Schema(description = "シート名。省略時は先頭シート") String sheetName) {}

  /**
   * テンプレートの構造スナップショット。メタのみで、セル値・文字列は含まない。{@code truncated} が {@code true}
   * の場合はシートまたは画像の一覧が上限で打ち切られている。
   */
  public record SheetInfo(
      String filePath,
      List<String> sheets,
      String sheetName,
      String printArea,
      String usedRange,
      String paperSize,
      String orientation,
      List<ImageInfo> images,
      boolean truncated) {

    /** シートに埋め込まれた画像 1 枚のメタ。 */
    public record ImageInfo(
        String picture, String cell, String format, int bytes, boolean supported) {}
  }

  @Override
  public void registerInto(ToolRegistry<HearingContext> registry) {
    // The handler passes the context's user, so the file is resolved against that user's home
    // directory.
    registry.tool(
        GET_EXCEL_SHEET_INFO_TOOL,
        "PDF (type=PDF2) のレイアウト元になる Excel テンプレートの構造を取得する。シートを選ぶとき、ページ範囲 (Excel の印刷範囲) を確認するとき、テンプレートに画像があるかを調べるときに呼び出す。返り値は {filePath, sheets:[シート名], sheetName, printArea, usedRange, paperSize, orientation, images:[{picture, cell, format, bytes, supported}], truncated} の JSON。printArea は Excel に設定された印刷範囲 (未設定なら null)。これが PDF の 1 ページになるので、あればページ範囲としてそのまま使う。usedRange はセルが使われている範囲で、範囲を指定してもらうときの手がかり。paperSize / orientation は Excel の印刷設定 (未設定なら null。サーバは A4 縦を仮定する)。images の supported が false の画像は形式かサイズの理由で PDF に入れられない。**セルの文字列・値・座標は返さない**ので、ページ範囲・レコード領域・単一セルの番地はユーザに指定してもらう。失敗時は {\"error\": \"...\"}。",
        GetExcelSheetInfoParams.class,
        (p, ctx) ->
            new TextToolResult(getExcelSheetInfo(p.filePath(), p.sheetName(), ctx.user())));
  }

  /**
   * If the home directory cannot be resolved, the AiException message is returned as error JSON
   * and the file is never opened.
   */
  public String getExcelSheetInfo(String filePath, String sheetName, User user) {
    File baseDir;
    try {
      baseDir = UserFileResolver.canonicalHome(user);
    } catch (AiException e) {
      return errorJson(e.getMessage());
    }
    return getExcelSheetInfo(filePath, sheetName, baseDir, user);
  }

  /** baseDir を直接指定するオーバーロード。 */
  String getExcelSheetInfo(String filePath, String sheetName, File baseDir, User user) {
    // AiException messages such as a missing path, file not found or an unknown sheet go back
    // unchanged. IOException and other RuntimeExceptions are logged with the user and path and
    // replaced by fixed messages, so the exception text appears only in the log.
    try {
      return JsonUtil.toJsonString(readSheetInfo(filePath, sheetName, baseDir));
    } catch (AiException e) {
      return errorJson(e.getMessage());
    } catch (IOException e) {
      LOGGER.warn(
          "Failed to read Excel template info",
          user,
          null,
          e,
          "file", filePath);
      return errorJson("failed to read Excel file");
    } catch (RuntimeException e) {
      LOGGER.warn(
          "Unexpected error reading Excel template info",
          user,
          null,
          e,
          "file", filePath);
      return errorJson("failed to parse Excel file");
    }
  }

  SheetInfo readSheetInfo(String filePath, String sheetName, File baseDir)
      throws AiException, IOException {
    if (StringUtil.isEmpty(filePath)) {
      throw new AiException("filePath is required");
    }
    // A path that resolves to a directory also fails isFile and is reported as "file not found".
    File file = UserFileResolver.resolveUnderBase(baseDir, filePath);
    if (!file.isFile()) {
      throw new AiException("file not found: " + filePath);
    }
    // 読み取り専用で開く。
    try (Workbook workbook = WorkbookFactory.create(file, null, true)) {
      List<String> sheets = new ArrayList<>();
      // With 60 sheets only the first 50 names are listed, and truncated reports the cut.
      // resolveSheet still searches the whole workbook, so the chosen sheet may be missing from
      // this list.
      for (int i = 0; i < workbook.getNumberOfSheets() && i < MAX_SHEETS; i++) {
        sheets.add(workbook.getSheetName(i));
      }
      Sheet sheet = resolveSheet(workbook, sheetName);
      // An empty sheetName reaching null means the workbook has no sheets; otherwise the named
      // sheet does not exist.
      if (sheet == null) {
        throw new AiException(
            StringUtil.isEmpty(sheetName)
                ? "workbook has no sheet"
                : "sheet not found: " + sheetName);
      }

      // PrintSetup は null にならないので、<pageSetup> の有無で印刷設定があるかを判断し、
      // ある場合だけ用紙と向きを返す。
      boolean hasPageSetup = ExcelSheetInfoTool.hasPageSetup(sheet);
      PrintSetup print = sheet.getPrintSetup();
      // The paper size comes from the table lookup, so code 9 gives "A4". A code that is not in
      // the table gives null even when a pageSetup element exists.
      String paperSize = hasPageSetup ? PAPER_SIZES.get(print.getPaperSize()) : null;
      String orientation = null;
      if (hasPageSetup) {
        orientation = print.getLandscape() ? "landscape" : "portrait";
      }

      // The pictures are collected before truncated is computed, because the flag depends on how
      // many images were returned.
      List<SheetInfo.ImageInfo> images = images(sheet);

      // シート数が MAX_SHEETS を超えるか画像が MAX_IMAGES に達したら打ち切りとして知らせる
      boolean truncated =
          workbook.getNumberOfSheets() > MAX_SHEETS || images.size() >= MAX_IMAGES;

      // Workbook.getPrintArea takes a sheet index, so the selected sheet's position is looked up
      // again here.
      return new SheetInfo(
          filePath,
          sheets,
          sheet.getSheetName(),
          printArea(workbook, workbook.getSheetIndex(sheet)),
          usedRange(sheet),
          paperSize,
          orientation,
          images,
          truncated);
    }
  }

  /** {@code sheetName} (指定時) または先頭シートを選ぶ。見つからなければ {@code null}。 */
  private static Sheet resolveSheet(Workbook workbook, String sheetName) {
    // A non-empty name that does not match returns null and does not fall back to the first sheet.
    if (!StringUtil.isEmpty(sheetName)) {
      return workbook.getSheet(sheetName);
    }
    return workbook.getNumberOfSheets() > 0 ? workbook.getSheetAt(0) : null;
  }

  /** XSSF シートに {@code <pageSetup>} 要素があるか。XSSF 以外は常に {@code true}。 */
  private static boolean hasPageSetup(Sheet sheet) {
    // Non-XSSF sheets are assumed to have a page setup, so for them paper size and orientation are
    // always read from PrintSetup.
    if (sheet instanceof XSSFSheet xssfSheet) {
      return xssfSheet.getCTWorksheet().isSetPageSetup();
    }
    return true;
  }

  /**
   * シートの印刷範囲をシート名と "$" を除いた参照 (例: "A1:D50") で返す。未設定なら {@code null}。
   */
  private static String printArea(Workbook workbook, int sheetIndex) {
    String area = workbook.getPrintArea(sheetIndex);
    if (StringUtil.isEmpty(area)) {
      return null;
    }
    // 例: "MySheet!$A$1:$D$50" → "A1:D50"。"!" が無ければ indexOf('!')+1==0 となり全文を使う。
    String range = area.substring(area.indexOf('!') + 1).replace("$", "");
    // An area such as "Sheet1!" leaves an empty range, which is reported as null rather than "".
    return range.isEmpty() ? null : range;
  }

  /** 使用範囲を "A1:最終セル" 形式で返す。行が無ければ {@code null}。 */
  private static String usedRange(Sheet sheet) {
    if (sheet.getPhysicalNumberOfRows() == 0) {
      return null;
    }
    // Rows can end at different columns, so every row index up to the last one is scanned for the
    // widest row. getLastCellNum is one past the last cell; for example, a widest value of 4
    // becomes column index 3, "D".
    int lastRow = sheet.getLastRowNum();
    int lastColumn = 0;
    for (int r = 0; r <= lastRow; r++) {
      Row row = sheet.getRow(r);
      // Missing rows return null, and empty rows return a non-positive getLastCellNum; both are
      // ignored.
      if (row != null && row.getLastCellNum() > 0) {
        lastColumn = Math.max(lastColumn, row.getLastCellNum() - 1);
      }
    }
    // The range always starts at A1, even when the first rows or columns are empty. With lastRow
    // 49 and lastColumn 3 the result is "A1:D50".
    return "A1:" + CellReference.convertNumToColString(lastColumn) + (lastRow + 1);
  }

  /** シート内画像を {@link PdfSheetGeometry.Picture} の制約で判定しつつ列挙する。 */
  private static List<SheetInfo.ImageInfo> images(Sheet sheet) {
    List<SheetInfo.ImageInfo> images = new ArrayList<>();
    // Only XSSF (.xlsx) sheets are inspected; any other sheet type yields an empty list.
    if (sheet instanceof XSSFSheet xssfSheet) {
      XSSFDrawing drawing = xssfSheet.getDrawingPatriarch();
      if (drawing == null) {
        return images;
      }
      for (XSSFShape shape : drawing.getShapes()) {
        // Shapes that are not pictures are skipped. After MAX_IMAGES entries the loop keeps
        // running but adds nothing more.
        if (!(shape instanceof XSSFPicture picture) || images.size() >= MAX_IMAGES) {
          continue;
        }
        // アンカーの無い画像は位置が取れないのでスキップする。
        XSSFClientAnchor clientAnchor = picture.getClientAnchor();
        if (clientAnchor == null) {
          continue;
        }
        // 位置はアンカーの左上セル。行は 0 始まりを 1 始まりにする (例: "A1")。
        String format = picture.getPictureData().suggestFileExtension();
        int bytes = picture.getPictureData().getData().length;
        // supported needs both the format check and the size check from PdfSheetGeometry.Picture
        // to pass.
        images.add(
            new SheetInfo.ImageInfo(
                picture.getShapeName(),
                CellReference.convertNumToColString(clientAnchor.getCol1())
                    + (clientAnchor.getRow1() + 1),
                format,
                bytes,
                PdfSheetGeometry.Picture.isSupportedFormat(format)
                    && PdfSheetGeometry.Picture.isWithinSizeLimit(bytes)));
      }
    }
    return images;
  }

  /**
   * Excel の paper-size コード → 名前マップ。主要な用紙サイズのみで、未知のコードは {@code null} に落ちる。
   */
  private static Map<Short, String> createPaperSizes() {
    // The keys are cast to short because PrintSetup.getPaperSize returns a short that autoboxes to
    // Short; Integer keys would never match.
    Map<Short, String> sizes = new HashMap<>();
    sizes.put((short) 1, "Letter");
    sizes.put((short) 5, "Legal");
    sizes.put((short) 8, "A3");
    sizes.put((short) 9, "A4");
    sizes.put((short) 11, "A5");
    sizes.put((short) 12, "B4");
    sizes.put((short) 13, "B5");
    sizes.put((short) 18, "Note");
    return sizes;
  }

  /**
   * The message is wrapped in a single-entry map so that JsonUtil produces {"error": "..."}.
   */
  private String errorJson(String message) {
    Map<String, String> error = new LinkedHashMap<>();
    error.put("error", message);
    return JsonUtil.toJsonString(error);
  }
}
