/*
 * Gives a design-time AI two tools over a Google Sheets OAuth connection: one pages through Drive
 * v3 files.list to find files and folders, the other runs the connection's deployed Apps Script
 * getValues to derive a sheet's column names, column letters, inferred types and last data row.
 * Both entry methods check their parameters, resolve a GoogleSheetsConnection entry from the
 * system or user connection manager, load its OAuth access token, and send every request through
 * the shared httpSend. Failures raised as AiException are turned into an {"error": ...} JSON
 * string instead of being thrown. Reading columns takes two script calls in a fixed order: first
 * the reference row, then the full column range that row determines.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.api.client.auth.oauth2.Credential;
import com.infoteria.fenratra.connection.ConnectionEntry;
import com.infoteria.fenratra.connection.ConnectionException;
import com.infoteria.fenratra.connection.ConnectionManager;
import com.infoteria.fenratra.connection.GeneralConnectionManager;
import com.infoteria.fenratra.connection.oauth.OAuthConnectionEntryBase;
import com.infoteria.fenratra.connection.oauth.OAuthUtil;
import com.infoteria.fenratra.httpclient.HttpClient;
import com.infoteria.fenratra.httpclient.HttpException;
import com.infoteria.fenratra.httpclient.HttpHeader;
import com.infoteria.fenratra.httpclient.HttpMethod;
import com.infoteria.fenratra.httpclient.HttpRequest;
import com.infoteria.fenratra.httpclient.HttpResponse;
import com.infoteria.fenratra.iframework.res.ResourceNotFoundException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;
import com.infoteria.fenratra.util.network.HttpClientFactory;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.util.CellReference;

/**
 * 設計時にAIがGoogle Driveのファイル一覧とスプレッドシートの列情報を取得するためのツール。
 *
 * 2つの関数を持つ:
 * <ul>
 *   <li>{@code listGoogleDriveFiles} … Drive上のファイル/フォルダを一覧（絞り込み可）</li>
 *   <li>{@code getGoogleSheetColumns} … シートを表として読み、列名・列文字・推論型・データ最終行を返す</li>
 * </ul>
 * 認証はGoogleSheetsConnectionのOAuthアクセストークンを使い、シートの読み取りは接続にデプロイ済みの
 * Apps Script（deployedID）の{@code getValues}を呼んで行う。
 */
public class GoogleSheetsMetadataTool implements ToolModule<HearingContext> {

    /** 提供するツールの名前。 */
    public static final String LIST_DRIVE_FILES_TOOL = "listGoogleDriveFiles";
    public static final String GET_SHEET_COLUMNS_TOOL = "getGoogleSheetColumns";

    /**
     * Entries are looked up under this connection type only, so a connection of any other type
     * with the same name is reported as not found.
     */
    private static final String GOOGLE_SHEETS_CONNECTION_TYPE = "GoogleSheetsConnection";
    /**
     * Connection property holding the Apps Script deployment id; getSheetColumns returns an error
     * when it is empty, before any credential is loaded.
     */
    private static final String PROP_DEPLOYED_ID = "deployedID";
    private static final String MIME_SPREADSHEET = "application/vnd.google-apps.spreadsheet";
    private static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    /**
     * Default base URL; buildDriveUrl reads the system property ai.google.drive.files.url on every
     * call and uses this value only when that property is unset.
     */
    private static final String DRIVE_FILES_URL = "https://www.googleapis.com/drive/v3/files";
    /**
     * Default prefix for script runs; callGetValues reads ai.google.scripts.run.url each call and
     * appends the encoded deployment id plus ":run".
     */
    private static final String SCRIPTS_RUN_URL = "https://script.googleapis.com/v1/scripts/";
    private static final String GET_VALUES_FUNCTION = "getValues";

    /**
     * Fields requested for each file; the file objects are passed to the caller untouched, so
     * these are the keys a listing result can contain.
     */
    private static final String DRIVE_FILE_FIELDS =
            "id, name, mimeType, size, webViewLink, modifiedTime, parents";

    private static final int DEFAULT_TIMEOUT_MS = 60_000;
    /**
     * Success range is 200 inclusive to HTTP_OK_MAX exclusive, so any 2xx status is accepted and
     * 300 or above is treated as an error.
     */
    private static final int HTTP_OK_MIN = 200;
    private static final int HTTP_OK_MAX = 300;
    /**
     * Requested size of one files.list page; fetchDriveFiles keeps following nextPageToken, so
     * this does not cap the total number of files returned.
     */
    private static final int DRIVE_PAGE_SIZE = 1000;
    private static final int SAMPLE_ROWS = 200; // 型推論に使うサンプル行数の上限

    private static final String AUTHORIZATION = "Authorization";
    private static final String BEARER_PREFIX = "Bearer ";
    private static final String CONTENT_TYPE = "Content-Type";
    private static final String APPLICATION_JSON = "application/json; charset=utf-8";

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(GoogleSheetsMetadataTool.class);

    @Override
    public void registerInto(ToolRegistry<HearingContext> r) {
        // Each handler wraps the JSON string from its method in a TextToolResult; since those
        // methods catch AiException, a failure reaches the model as error text rather than as an
        // exception.
        r.tool(LIST_DRIVE_FILES_TOOL,
                "指定 GoogleSheetsConnection の Google Drive 上のファイル/フォルダを一覧する。設計時に対象スプレッドシートやフォルダを発見するためのツール（実行時コンポーネントではない）。"
                        + "kinds でスプレッドシート発見なら [\"spreadsheet\"]、フォルダ列挙なら [\"folder\"]、省略時は全種別。folderId でその配下を辿れる（省略時はマイドライブ直下）。"
                        + "ユーザーが名前で示したファイルは nameContains（folderId 未指定で全体横断）で特定して id を得る。"
                        + "返り値は [{id, name, mimeType, webViewLink, modifiedTime, ...}, ...] の JSON 配列。同名ファイルは Drive では非一意なので id で区別する。"
                        + "失敗時は {\"error\": \"...\"}。",
                ListGoogleDriveFilesParams.class,
                (p, ctx) -> new TextToolResult(listDriveFiles(p, ctx.user(), ctx.sessionId())))
        .tool(GET_SHEET_COLUMNS_TOOL,
                "指定スプレッドシートのシートを表として読み、フィールド名・列文字・推論型・データ最終行を取得する。spreadsheetId が分かれば直接呼べる（ユーザー指定の ID/URL でも可。listGoogleDriveFiles はID を知らない時の発見用で必須ではない）。"
                        + "sheetName は必須。返り値は {spreadsheetId, sheetName, startRow, endRow, columns:[{name, column, warpType}]} の JSON。warpType は Value.Type 文字列 (Decimal/DateTime/Boolean/String)。endRow は実データ最終行で、GoogleSheetsInput の excel.endRow にそのまま設定する（Google では必須）。セル値そのものは返さない。失敗時は {\"error\": \"...\"}。",
                GetGoogleSheetColumnsParams.class,
                (p, ctx) -> new TextToolResult(getSheetColumns(p, ctx.user(), ctx.sessionId())));
    }

    /** listGoogleDriveFilesのパラメータ。null/空＝未指定。 */
    public record ListGoogleDriveFilesParams(
            @Schema(description = "GoogleSheetsConnection の名前（listConnections type=GoogleSheetsConnection の entry name）。Google 連携の接続型は GoogleSheetsConnection のみ", required = true)
            String connectionName,
            @Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい")
            String ownerType,
            @Schema(description = "一覧の起点となる親フォルダの ID。省略時はマイドライブ直下。フォルダを選んだらその id を渡すと中身を辿れる")
            String folderId,
            @Schema(description = "返す種別の配列。要素は \"spreadsheet\" / \"folder\"。省略時は全種別。スプレッドシート発見時は [\"spreadsheet\"] を渡す")
            List<String> kinds,
            @Schema(description = "ファイル名の部分一致フィルタ（省略可）。folderId 未指定ならアクセス可能な全ファイルを横断検索するので、名前が分かっていれば場所を問わず対象を特定でき、ブラウズ一覧に出ていないファイルもこれで見つけて id を得られる")
            String nameContains
    ) {}

    /** getGoogleSheetColumnsのパラメータ。null/空＝未指定。 */
    public record GetGoogleSheetColumnsParams(
            @Schema(description = "GoogleSheetsConnection の名前（listConnections type=GoogleSheetsConnection の entry name）", required = true)
            String connectionName,
            @Schema(description = "コネクションのオーナー種別 (\"user\" / \"system\")。不明なら空文字でもよい")
            String ownerType,
            @Schema(description = "対象スプレッドシートの ID。listGoogleDriveFiles の id のほか、ユーザーが直接示した ID やスプレッドシート URL の /d/{id}/edit の {id} 部分でもよい（一覧は必須ではない）", required = true)
            String spreadsheetId,
            @Schema(description = "シート名（タブ名）。必須。GAS 経由で読むため先頭シートの自動選択はできない", required = true)
            String sheetName,
            @Schema(description = "データ(レコード)の開始行 (1 始まり)。省略時は hasHeader なら 2、無しなら 1")
            Integer startRow,
            @Schema(description = "表の左端列を列文字で (例 \"B\")。省略時は A")
            String startColumn,
            @Schema(description = "先頭行を列名のヘッダとして扱うか。省略時は true。false なら列名は列文字 (A/B/C...)")
            Boolean hasHeader,
            @Schema(description = "ヘッダ行 (1 始まり)。省略時は startRow の 1 行上")
            Integer headerRow
    ) {}

    /**
     * getGoogleSheetColumnsの結果。startRowはデータ開始行、endRowはデータ最終行（いずれも1始まり）、
     * columnsは列ごとの名前・列文字・推論型。
     */
    public record GoogleSheetMetadata(
            String spreadsheetId,
            String sheetName,
            int startRow,
            int endRow,
            List<ColumnEntry> columns
    ) {}

    /** シートの列。name=フィールド名/ヘッダ、column=列文字、warpType=推論型名（Value.Type文字列）。 */
    public record ColumnEntry(String name, String column, String warpType) {}

    /**
     * Checks connectionName, resolves the entry, then gets its token and lists files, returning a
     * JSON array of the raw Drive file objects from every page.
     */
    String listDriveFiles(ListGoogleDriveFilesParams p, User user, String sessionId) {
        if (StringUtil.isEmpty(p.connectionName())) {
            return errorJson("connectionName is required");
        }
        try {
            ConnectionEntry entry = resolveEntry(p.connectionName(), p.ownerType(), user);
            // The token is loaded only after resolveEntry has confirmed that the connection exists
            // and that the user may use it.
            String token = accessToken(entry, p.connectionName(), user, sessionId);
            List<Object> files = fetchDriveFiles(token, p, user, sessionId);
            return JsonUtil.toJsonString(files);
        } catch (AiException e) {
            return errorJson(e.getMessage());
        }
    }

    /**
     * All three required strings are checked before any connection lookup, so a missing value
     * gives a specific error without a remote call.
     */
    String getSheetColumns(GetGoogleSheetColumnsParams p, User user, String sessionId) {
        if (StringUtil.isEmpty(p.connectionName())) {
            return errorJson("connectionName is required");
        }
        if (StringUtil.isEmpty(p.spreadsheetId())) {
            return errorJson("spreadsheetId is required");
        }
        if (StringUtil.isEmpty(p.sheetName())) {
            return errorJson("sheetName is required");
        }
        try {
            ConnectionEntry entry = resolveEntry(p.connectionName(), p.ownerType(), user);
            // The deployment id is checked before the token is loaded, so a connection with no
            // deployed script fails without touching its OAuth credential.
            String deployedId = entry.getValue(PROP_DEPLOYED_ID);
            if (StringUtil.isEmpty(deployedId)) {
                return errorJson("GoogleSheets connection is not deployed (no Apps Script deployment)");
            }
            String token = accessToken(entry, p.connectionName(), user, sessionId);
            GoogleSheetMetadata meta = buildMetadata(token, deployedId, p, user, sessionId);
            return JsonUtil.toJsonString(meta);
        } catch (AiException e) {
            return errorJson(e.getMessage());
        }
    }

    /** Drive files.listで対象ファイル/フォルダを収集する。 */
    private List<Object> fetchDriveFiles(String token, ListGoogleDriveFilesParams p, User user, String sessionId)
            throws AiException {
        // Accumulates the files of every page in the order Drive returns them.
        List<Object> all = new ArrayList<>();
        String query = buildDriveQuery(p.folderId(), p.kinds(), p.nameContains());
        String pageToken = null;
        do {
            String url = buildDriveUrl(query, pageToken);
            // Each page is decoded into DriveListDto; the file entries stay untyped objects, so
            // their fields are forwarded exactly as received.
            DriveListDto dto = JsonUtil.fromJson(
                    httpGetJson(url, token, p.connectionName(), user, sessionId), DriveListDto.class);
            if (dto != null && dto.files() != null) {
                all.addAll(dto.files());
            }
            // A response that does not decode ends the loop, as does a missing or empty
            // nextPageToken.
            pageToken = dto == null ? null : dto.nextPageToken();
        } while (!StringUtil.isEmpty(pageToken));
        return all;
    }

    /** Drive files.list のqを組み立てる（trashed除外＋親フォルダ＋種別＋名前一致の論理積）。 */
    private static String buildDriveQuery(String folderId, List<String> kinds, String nameContains) {
        List<String> clauses = new ArrayList<>();
        // Trashed items are always excluded, whatever the other filters are.
        clauses.add("trashed = false");
        // nameContains未指定時はfolderId（未指定ならマイドライブ直下root）の配下に限る。
        // nameContains指定時はアクセス可能な全ファイルを横断検索し、folderId指定時のみその親フォルダで絞る。
        if (StringUtil.isEmpty(nameContains)) {
            // With no folderId and no nameContains the query becomes "trashed = false and 'root'
            // in parents", listing only the top level of My Drive.
            String parent = StringUtil.isEmpty(folderId) ? "root" : folderId;
            clauses.add("'" + escapeQuery(parent) + "' in parents");
        } else if (!StringUtil.isEmpty(folderId)) {
            clauses.add("'" + escapeQuery(folderId) + "' in parents");
        }
        String mimeClause = buildMimeClause(kinds);
        if (mimeClause != null) {
            clauses.add(mimeClause);
        }
        if (!StringUtil.isEmpty(nameContains)) {
            clauses.add("name contains '" + escapeQuery(nameContains) + "'");
        }
        // All clauses are joined with "and", e.g. "trashed = false and (mimeType =
        // '...spreadsheet') and name contains 'Sales'".
        return String.join(" and ", clauses);
    }

    /** kindsからDrive mimeType条件を組み立てる。空/未指定/all、または認識できる種別が無ければ条件なし(null)。 */
    private static String buildMimeClause(List<String> kinds) {
        // The "all" check is case-sensitive, while spreadsheet and folder below are matched
        // ignoring case.
        if (kinds == null || kinds.isEmpty() || kinds.contains("all")) {
            return null;
        }
        List<String> mimes = new ArrayList<>();
        // Kinds other than spreadsheet and folder are ignored; ["spreadsheet","folder"] yields
        // "(mimeType = '<spreadsheet>' or mimeType = '<folder>')".
        for (String kind : kinds) {
            if ("spreadsheet".equalsIgnoreCase(kind)) {
                mimes.add("mimeType = '" + MIME_SPREADSHEET + "'");
            } else if ("folder".equalsIgnoreCase(kind)) {
                mimes.add("mimeType = '" + MIME_FOLDER + "'");
            }
        }
        // When every kind given is unrecognised, no type filter is added, so all types are
        // returned just as when kinds is omitted.
        if (mimes.isEmpty()) {
            return null;
        }
        return "(" + String.join(" or ", mimes) + ")";
    }

    /** files.list のGET URLを組み立てる（nextPageTokenとfilesをfieldsで取る）。 */
    private static String buildDriveUrl(String query, String pageToken) {
        StringBuilder sb = new StringBuilder(System.getProperty("ai.google.drive.files.url", DRIVE_FILES_URL));
        // The query and field list are UTF-8 form-encoded by enc, so quotes, spaces and the equals
        // sign cannot break the URL's own parameters.
        sb.append("?q=").append(enc(query));
        sb.append("&fields=").append(enc("nextPageToken, files(" + DRIVE_FILE_FIELDS + ")"));
        sb.append("&pageSize=").append(DRIVE_PAGE_SIZE);
        // 共有ドライブのファイルも対象にする
        sb.append("&supportsAllDrives=true&includeItemsFromAllDrives=true");
        // The first request goes out without pageToken; later requests carry the token taken from
        // the previous page.
        if (!StringUtil.isEmpty(pageToken)) {
            sb.append("&pageToken=").append(enc(pageToken));
        }
        return sb.toString();
    }

    /**
     * デプロイ済みApps ScriptのgetValuesを実行し、指定範囲の2次元配列（行×列）を返す。
     * 応答のvaluesは[range][row][col]で、範囲は1つなのでvalues[0]を返す。値が無ければ空リスト。
     */
    private List<List<Object>> callGetValues(String token, String deployedId, String spreadsheetId,
            String range, String connectionName, User user, String sessionId) throws AiException {
        // Together with the body below, the request sends
        // {"function":"getValues","parameters":[{"spreadsheetId":...,"ranges":[range]}]}, with
        // exactly one range per call.
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("spreadsheetId", spreadsheetId);
        params.put("ranges", List.of(range));

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("function", GET_VALUES_FUNCTION);
        body.put("parameters", List.of(params));

        // The deployment id is encoded before being placed in the path, producing a URL of the
        // form <base><id>:run.
        String url = System.getProperty("ai.google.scripts.run.url", SCRIPTS_RUN_URL) + enc(deployedId) + ":run";
        String respJson = httpPostJson(url, token, JsonUtil.toJsonString(body), connectionName, user, sessionId);
        RunOperationRangesDto op = JsonUtil.fromJson(respJson, RunOperationRangesDto.class);
        // A script failure is read from the operation's error field of a successful HTTP response;
        // non-2xx statuses have already been turned into AiException by httpSend.
        if (op != null && op.error() != null) {
            String msg = scriptErrorMessage(op.error());
            LOGGER.warn("Apps Script (getValues) execution failed", user, sessionId, null,
                    "connection", connectionName, "range", range, "detail", msg);
            throw new AiException(msg);
        }
        // Only the first range's grid is used, since only one range was sent; a missing value at
        // any level gives an empty list, not null.
        if (op != null && op.response() != null && op.response().result() != null
                && op.response().result().values() != null && !op.response().result().values().isEmpty()) {
            List<List<Object>> first = op.response().result().values().get(0);
            return first != null ? first : List.of();
        }
        return List.of();
    }

    /** getValuesの結果からGoogleSheetMetadata（endRow＋推論列）を組み立てる。 */
    private GoogleSheetMetadata buildMetadata(String token, String deployedId, GetGoogleSheetColumnsParams p,
            User user, String sessionId) throws AiException {
        // A null hasHeader counts as true, so header handling is on unless the caller passes
        // false.
        boolean hasHeader = p.hasHeader() == null || p.hasHeader();
        // Defaults: with a header, data starts on row 2 and the header is row 1; with hasHeader
        // false, data starts on row 1 and headerRowNum is -1, which is never used in that case.
        int dataStartRow = p.startRow() != null ? p.startRow() : (hasHeader ? 2 : 1);
        // An explicit startRow of 5 without headerRow puts the header on row 4.
        int headerRowNum = hasHeader ? (p.headerRow() != null ? p.headerRow() : dataStartRow - 1) : -1;
        // For example startColumn "B" gives 1, and null gives 0 for column A.
        int startColIdx = resolveStartColumn(p.startColumn());

        // 参照行（ヘッダ行、ヘッダ無しならデータ開始行）を読み、startColumn以降の最右非空列までを列範囲とする
        int refRowNum = hasHeader ? headerRowNum : dataStartRow;
        String sheet = escapeSheetName(p.sheetName());
        // A whole-row range such as 'Sheet1'!1:1; a sheet named Bob's becomes 'Bob''s'!1:1.
        String refRange = "'" + sheet + "'!" + refRowNum + ":" + refRowNum;
        List<List<Object>> refGrid = callGetValues(token, deployedId, p.spreadsheetId(), refRange, p.connectionName(), user, sessionId);
        // Index i of refRow is treated as column i counted from A, which is why lastNonBlankColumn
        // and columnName are given absolute column indexes.
        List<Object> refRow = refGrid.isEmpty() ? null : refGrid.get(0);
        int lastCol = lastNonBlankColumn(refRow, startColIdx);
        // No non-blank reference cell at or right of the start column ends the call;
        // getSheetColumns turns this into error JSON.
        if (lastCol < startColIdx) {
            throw new AiException("no columns found in sheet");
        }

        // startColumn〜最右列の全行を読み、最終行の特定と型推論サンプルに使う
        String colRange = "'" + sheet + "'!"
                + CellReference.convertNumToColString(startColIdx) + ":" + CellReference.convertNumToColString(lastCol);
        List<List<Object>> colGrid = callGetValues(token, deployedId, p.spreadsheetId(), colRange, p.connectionName(), user, sessionId);

        // endRow＝列範囲内のいずれかのセルにデータがある最終行
        int endRow = lastNonBlankRow(colGrid);

        List<ColumnEntry> columns = new ArrayList<>();
        // Every column from start to lastCol is emitted, including blank header cells between
        // them, which are named by their letter.
        for (int col = startColIdx; col <= lastCol; col++) {
            String name = columnName(hasHeader, refRow, col);
            // 型推論サンプルはデータ開始行から取る
            String warpType = GoogleSheetTypeInferrer.infer(sampleColumn(colGrid, col - startColIdx, dataStartRow - 1));
            columns.add(new ColumnEntry(name, CellReference.convertNumToColString(col), warpType));
        }
        // The unescaped sheet name is returned, since escaping applies only inside A1 ranges.
        return new GoogleSheetMetadata(p.spreadsheetId(), p.sheetName(), dataStartRow, endRow, columns);
    }

    /** 非空セルを含む最後の行の番号（1始まり）を返す。全空なら0。 */
    private static int lastNonBlankRow(List<List<Object>> grid) {
        // Starts at 0, which is the result for an empty or all-blank grid.
        int last = 0;
        for (int r = 0; r < grid.size(); r++) {
            List<Object> row = grid.get(r);
            if (row == null) {
                continue;
            }
            for (Object cell : row) {
                if (!isBlank(cell)) {
                    // One non-blank cell is enough to mark a row; later rows overwrite last, so it
                    // ends as the highest such row.
                    last = r + 1;
                    break;
                }
            }
        }
        return last;
    }

    /** 参照行でstartColIdx以降の最右非空列（0始まり）。無ければstartColIdx-1。 */
    private static int lastNonBlankColumn(List<Object> refRow, int startColIdx) {
        // startColIdx - 1 is the "nothing found" signal that buildMetadata tests with lastCol <
        // startColIdx.
        int last = startColIdx - 1;
        if (refRow == null) {
            return last;
        }
        // Cells left of startColIdx are ignored; for ["", "Name", "", "Age"] with start 1 the
        // result is 3 (column D), and interior blanks do not stop the scan.
        for (int col = startColIdx; col < refRow.size(); col++) {
            if (!isBlank(refRow.get(col))) {
                last = col;
            }
        }
        return last;
    }

    /** hasHeaderかつ参照行の当該セルが非空ならその値をトリムした名前、それ以外は列文字。 */
    private static String columnName(boolean hasHeader, List<Object> refRow, int col) {
        // A header cell is used as the name only when present and non-blank, trimmed; otherwise
        // the letter is used, e.g. index 2 gives "C".
        if (hasHeader && refRow != null && col < refRow.size() && !isBlank(refRow.get(col))) {
            return String.valueOf(refRow.get(col)).trim();
        }
        return CellReference.convertNumToColString(col);
    }

    /** グリッドのcolOffset列を、dataStartIdx行目（0始まり）から最大SAMPLE_ROWS行ぶん取り出す。 */
    private static List<Object> sampleColumn(List<List<Object>> grid, int colOffset, int dataStartIdx) {
        List<Object> cells = new ArrayList<>();
        // sampled counts every row visited, and short rows add null, so the list has at most
        // SAMPLE_ROWS cells; a start index past the grid end gives an empty list.
        for (int r = Math.max(dataStartIdx, 0), sampled = 0; r < grid.size() && sampled < SAMPLE_ROWS; r++, sampled++) {
            List<Object> row = grid.get(r);
            cells.add(row != null && colOffset < row.size() ? row.get(colOffset) : null);
        }
        return cells;
    }

    private static boolean isBlank(Object cell) {
        // Only null and whitespace-only strings are blank, so a numeric 0 or a boolean false
        // counts as data.
        return cell == null || (cell instanceof String s && s.strip().isEmpty());
    }

    /** 列文字→0始まり列インデックス（A→0, Z→25, AA→26）。未指定なら0。 */
    private static int resolveStartColumn(String startColumn) {
        if (StringUtil.isEmpty(startColumn)) {
            return 0;
        }
        // Trimming and upper-casing let " b " resolve to 1; POI maps "AA" to 26.
        return CellReference.convertColStringToIndex(startColumn.trim().toUpperCase());
    }

    /** Apps Script実行エラーから表示用メッセージを作る（details[].errorMessageを優先）。 */
    private static String scriptErrorMessage(OperationErrorDto error) {
        // The first detail with a non-empty errorMessage wins; otherwise the top-level message, or
        // "unknown" when that is empty too.
        if (error.details() != null) {
            for (ExecErrorDetailDto d : error.details()) {
                if (d != null && !StringUtil.isEmpty(d.errorMessage())) {
                    return "Apps Script error: " + d.errorMessage();
                }
            }
        }
        return "Apps Script error: " + (StringUtil.isEmpty(error.message()) ? "unknown" : error.message());
    }

    private ConnectionEntry resolveEntry(String connectionName, String ownerType, User user) throws AiException {
        // A null instance is reported as an AiException instead of causing a NullPointerException
        // later.
        GeneralConnectionManager gcm = GeneralConnectionManager.getInstance();
        if (gcm == null) {
            throw new AiException("ConnectionManager not ready");
        }
        ConnectionManager cm = resolveConnectionManager(gcm, ownerType, user);
        ConnectionEntry entry = cm.getEntry(GOOGLE_SHEETS_CONNECTION_TYPE, connectionName);
        if (entry == null) {
            throw new AiException("Connection not found: " + connectionName);
        }
        // The usage check runs before accessToken, so an unauthorised user never causes the
        // credential to be loaded.
        if (!entry.canUse(user)) {
            throw new AiException("Not authorized to use connection: " + connectionName);
        }
        return entry;
    }

    private ConnectionManager resolveConnectionManager(GeneralConnectionManager gcm, String ownerType, User user)
            throws AiException {
        try {
            // After trimming and lower-casing, only "system" picks the system manager; "user",
            // empty, null or any other value picks the calling user's manager.
            return "system".equals(normalizeOwnerType(ownerType))
                    ? gcm.getSystemConnectionManager()
                    : gcm.getConnectionManager(user);
        } catch (ResourceNotFoundException e) {
            throw new AiException("Failed to acquire connection manager: " + e.getMessage(), e);
        }
    }

    /** OAuth接続の認証情報を読み込み、アクセストークンを返す。 */
    private String accessToken(ConnectionEntry entry, String connectionName, User user, String sessionId)
            throws AiException {
        // Only OAuth-based entries carry the credential needed for the Bearer header; any other
        // entry is rejected here.
        if (!(entry instanceof OAuthConnectionEntryBase oauthEntry)) {
            throw new AiException("Connection is not an OAuth connection: " + connectionName);
        }
        try {
            Credential credential = OAuthUtil.loadCredential(oauthEntry, true);
            // A missing credential and an empty token both produce the same "Authorization
            // required" error.
            String token = credential == null ? null : credential.getAccessToken();
            if (StringUtil.isEmpty(token)) {
                throw new AiException("Authorization required for connection: " + connectionName);
            }
            return token;
        } catch (ConnectionException e) {
            // The cause is logged with the connection name, but the thrown AiException carries
            // only a fixed message and no chained cause.
            LOGGER.warn("Failed to load Google OAuth credential", user, sessionId, e,
                    "connection", connectionName);
            throw new AiException("Failed to authorize Google connection: " + connectionName);
        }
    }

    /** Authorizationを付けてHTTP GETし本文を返す（非2xx→AiException）。Drive取得用。 */
    private String httpGetJson(String urlStr, String token, String connectionName, User user, String sessionId)
            throws AiException {
        // A null body means httpSend sends no Content-Type header and no payload.
        return httpSend(new HttpRequestSpec(HttpMethod.GET, urlStr, null), token, connectionName, user, sessionId);
    }

    /** Authorizationを付けてHTTP POST(JSON)し本文を返す（非2xx→AiException）。Apps Script実行用。 */
    private String httpPostJson(String urlStr, String token, String jsonBody, String connectionName,
            User user, String sessionId) throws AiException {
        return httpSend(new HttpRequestSpec(HttpMethod.POST, urlStr, jsonBody), token, connectionName, user, sessionId);
    }

    /** 共通HTTP送信。本文をUTF-8文字列で返し、2xx外は{@link AiException}。 */
    private String httpSend(HttpRequestSpec spec, String token, String connectionName, User user, String sessionId)
            throws AiException {
        URL url;
        try {
            // URI.create rejects bad syntax with IllegalArgumentException and toURL rejects
            // unsupported schemes with MalformedURLException; both become the same error.
            url = URI.create(spec.url()).toURL();
        } catch (IllegalArgumentException | MalformedURLException e) {
            throw new AiException("Invalid Google API URL");
        }
        // A new client is created for every request, each with the 60-second timeout.
        HttpClient client = HttpClientFactory.createHttpClient(true);
        client.setTimeout(DEFAULT_TIMEOUT_MS);
        HttpRequest req = new HttpRequest(spec.method(), url);
        req.getHeaders().addHeader(new HttpHeader(AUTHORIZATION, BEARER_PREFIX + token));
        // The JSON content type and UTF-8 body are set only for requests that carry a body, i.e.
        // the Apps Script POST.
        if (spec.body() != null) {
            req.getHeaders().addHeader(new HttpHeader(CONTENT_TYPE, APPLICATION_JSON));
            req.setBody(spec.body().getBytes(StandardCharsets.UTF_8));
        }
        try {
            HttpResponse res = client.execute(req);
            // A null response body is treated as an empty string, so googleErrorMessage falls back
            // to its fixed text.
            String body = res.getBody() == null ? "" : new String(res.getBody(), StandardCharsets.UTF_8);
            int status = res.getStatusCode();
            // E.g. a 404 is logged and raised with the message built from Google's error body.
            if (status < HTTP_OK_MIN || status >= HTTP_OK_MAX) {
                String msg = googleErrorMessage(status, body);
                LOGGER.warn("Google API returned error status", user, sessionId, null,
                        "connection", connectionName, "status", String.valueOf(status), "detail", msg);
                throw new AiException(msg);
            }
            return body;
        } catch (IOException | HttpException e) {
            LOGGER.warn("Google API request failed", user, sessionId, e, "connection", connectionName);
            throw new AiException("Failed to call Google API");
        }
    }

    /** Google API Error形式{@code {"error":{"message":"...","status":"..."}}}を解釈する（解釈失敗時は固定文へ倒す）。 */
    private static String googleErrorMessage(int status, String body) {
        try {
            // A 404 with {"error":{"message":"File not found","status":"NOT_FOUND"}} gives "Google
            // API error (NOT_FOUND): File not found"; without status it shows "(404)".
            GoogleErrorDto dto = JsonUtil.fromJson(body, GoogleErrorDto.class);
            if (dto != null && dto.error() != null && !StringUtil.isEmpty(dto.error().message())) {
                String kind = StringUtil.isEmpty(dto.error().status()) ? String.valueOf(status) : dto.error().status();
                return "Google API error (" + kind + "): " + dto.error().message();
            }
        } catch (RuntimeException ignore) {
            // 解釈できなければ固定文にする
        }
        // Reached when the body does not parse or lacks a message, e.g. "Google API returned HTTP
        // 500".
        return "Google API returned HTTP " + status;
    }

    private static String normalizeOwnerType(String ownerType) {
        // Null becomes an empty string, so resolveConnectionManager can compare without a null
        // check.
        return ownerType == null ? "" : ownerType.trim().toLowerCase();
    }

    private static String enc(String value) {
        // Uses form encoding, so a space becomes "+" and non-ASCII text is written as
        // percent-encoded UTF-8 bytes.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Drive qのシングルクォート/バックスラッシュをエスケープする。 */
    private static String escapeQuery(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; O'Brien becomes O\'Brien.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** A1範囲用にシート名中の'を''にエスケープする（呼び出し側で'…'で囲む）。 */
    private static String escapeSheetName(String sheetName) {
        // Doubling quotes matches the A1 rule for quoted sheet names; the callers add the
        // surrounding quotes.
        return sheetName == null ? "" : sheetName.replace("'", "''");
    }

    /**
     * Builds {"error": message}, the failure shape promised in both tool descriptions.
     */
    private String errorJson(String message) {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("error", message);
        return JsonUtil.toJsonString(m);
    }

    /** 送信メソッド＋URL＋任意のJSON本文。 */
    private record HttpRequestSpec(HttpMethod method, String url, String body) {}

    // ---- Drive応答DTO ----
    private record DriveListDto(String nextPageToken, List<Object> files) {}

    // ---- Apps Script実行応答DTO ----
    private record RunOperationRangesDto(RunResponseRangesDto response, OperationErrorDto error) {}
    /**
     * Mirrors the nesting response.result.values that callGetValues walks down, checking each
     * level for null.
     */
    private record RunResponseRangesDto(RunResultRangesDto result) {}
    // valuesは[range][row][col]
    private record RunResultRangesDto(List<List<List<Object>>> values) {}
    /**
     * scriptErrorMessage reads only message and details from this record.
     */
    private record OperationErrorDto(Integer code, String message, String status,
                                     List<ExecErrorDetailDto> details) {}
    private record ExecErrorDetailDto(String errorMessage, String errorType) {}

    // ---- Google APIエラー共通DTO ----
    private record GoogleErrorDto(GoogleErrorBodyDto error) {}
    /**
     * Only message and status are read, and status is used as the label in place of the numeric
     * HTTP code.
     */
    private record GoogleErrorBodyDto(String message, String status) {}
}
