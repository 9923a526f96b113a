/*
 * Registers a tool that lists one level of a directory under the user's home as a JSON array of
 * name, home-relative path and directory flag. listFiles resolves the home and target directories,
 * then listInDirectory validates the directory and reads its children. Children are sorted with
 * directories first, hidden entries are dropped and files are filtered by a normalized extension
 * set. Failures come back as {"error": ...} strings instead of exceptions.
 */
package com.fenratra.ai.hearing.metadata;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.hearing.HearingContext;
import com.fenratra.ai.tool.Schema;
import com.fenratra.ai.tool.TextToolResult;
import com.fenratra.ai.tool.ToolModule;
import com.fenratra.ai.tool.ToolRegistry;
import com.fenratra.ai.util.UserFileResolver;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * ユーザの Home ディレクトリ配下を 1 階層分一覧するツール。
 *
 * <p>ファイルは任意の拡張子で絞り込める。ディレクトリは常に含める。
 */
public class FileListTool implements ToolModule<HearingContext> {

  /** LLM に公開するファイル一覧ツールの名前。 */
  public static final String LIST_FILES_TOOL = "listFiles";

  /**
   * A null extensions list, or one with only blank entries, normalizes to an empty set, which
   * means no filtering.
   */
  public record ListFilesParams(
      @Schema(description = "一覧するディレクトリ。ホームディレクトリ基準の相対パス。省略時はホーム直下") String directory,
      @Schema(description = "ファイルを絞り込む拡張子の配列 (ドットなし、大小無視。例 [\"csv\",\"tsv\"] や [\"xlsx\"] など)。省略時は全ファイル。ディレクトリは常に返す") List<String> extensions) {}

  /** 1 件分のエントリ。{@code path} はホーム基準の相対パス。 */
  public record FileEntry(String name, String path, boolean isDirectory) {}

  @Override
  public void registerInto(ToolRegistry<HearingContext> registry) {
    registry.tool(
        LIST_FILES_TOOL,
        "ホームディレクトリ配下のファイル・ディレクトリを 1 階層分一覧する。ユーザにファイルを選ばせる前に呼び出す。返り値は [{name, path, isDirectory}, ...] の JSON 配列で、path はホーム基準の相対パス。extensions で任意の拡張子に絞れる（省略時は全ファイル。例: CSV は [\"csv\",\"tsv\"]、Excel は [\"xlsx\"] など）。選ばれた path は getCsvColumns / getExcelColumns などの filePath にそのまま渡せる。失敗時は {\"error\": \"...\"}。",
        ListFilesParams.class,
        (p, ctx) ->
            new TextToolResult(listFiles(p.directory(), p.extensions(), ctx.user())));
  }

  /**
   * Both resolutions share one try block, so a failure in either returns its message as error
   * JSON. The raw directory string is kept as the label for later error messages.
   */
  public String listFiles(String directory, List<String> extensions, User user) {
    File base;
    File dir;
    try {
      base = UserFileResolver.canonicalHome(user);
      dir = UserFileResolver.resolveUnderHome(user, directory);
    } catch (AiException e) {
      return errorJson(e.getMessage());
    }
    return listInDirectory(base, dir, directory, extensions);
  }

  /**
   * 指定ディレクトリを列挙する。隠しファイルは除き、ファイルは拡張子で絞り込む。
   */
  String listInDirectory(
      File base, File dir, String directoryLabel, List<String> extensions) {
    // A missing path or a regular file fails here; a null label is printed as an empty string.
    if (!dir.isDirectory()) {
      return errorJson("not a directory: " + (directoryLabel != null ? directoryLabel : ""));
    }
    // File.listFiles returns null when the directory cannot be read, which is reported separately
    // from "not a directory".
    File[] children = dir.listFiles();
    if (children == null) {
      return errorJson("failed to list directory");
    }
    Set<String> filterExtensions = normalizeExtensions(extensions);
    // Sorting happens before filtering, so the surviving entries keep the directories-first,
    // name-ordered sequence.
    Arrays.sort(children, FileListTool::compareEntries);
    List<FileEntry> entries = new ArrayList<>();
    for (File child : children) {
      if (isHidden(child)) continue;
      boolean isDirectory = child.isDirectory();
      // ファイルだけを extensions で絞る。ディレクトリは常に返す
      if (!isDirectory && !filterExtensions.isEmpty() && !matchesExtension(child.getName(), filterExtensions))
        continue;
      // Each path is made relative to the canonical home, so it can be passed back as another
      // tool's filePath.
      entries.add(
          new FileEntry(child.getName(), UserFileResolver.toHomeRelative(base, child), isDirectory));
    }
    return JsonUtil.toJsonString(entries);
  }

  private static int compareEntries(File a, File b) {
    // ディレクトリ優先、次に名前 (大小無視)。
    boolean aDir = a.isDirectory();
    boolean bDir = b.isDirectory();
    // For example, directory "zeta" sorts before file "a.csv", and among files "a.csv" sorts
    // before "B.xlsx" because case is ignored.
    if (aDir != bDir) return aDir ? -1 : 1;
    return a.getName().compareToIgnoreCase(b.getName());
  }

  private boolean isHidden(File file) {
    // hidden フラグのファイルと dotfiles を隠しファイルとみなす
    return file.isHidden() || file.getName().startsWith(".");
  }

  /** 拡張子指定の正規化: 前後空白・先頭ドットを落とし、小文字に統一。null / 空要素は無視する。 */
  private Set<String> normalizeExtensions(List<String> extensions) {
    Set<String> normalized = new HashSet<>();
    if (extensions == null) return normalized;
    for (String ext : extensions) {
      if (ext == null) continue;
      // For example, " .CSV " becomes "csv", and an entry of "." becomes empty and is dropped.
      String trimmed = ext.trim().toLowerCase(Locale.ROOT);
      if (trimmed.startsWith(".")) trimmed = trimmed.substring(1);
      if (!StringUtil.isEmpty(trimmed)) normalized.add(trimmed);
    }
    return normalized;
  }

  /**
   * ファイル名の最終ドットより後の拡張子が指定セットに含まれるか (大小無視)。拡張子なし・末尾ドットのファイルはマッチしない。
   */
  private boolean matchesExtension(String fileName, Set<String> extensions) {
    // For example, "data.tar.GZ" yields "gz"; "README" has no dot and "data." has a trailing dot,
    // so neither can match.
    int dot = fileName.lastIndexOf('.');
    if (dot < 0 || dot == fileName.length() - 1) return false;
    String ext = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
    return extensions.contains(ext);
  }

  private String errorJson(String message) {
    Map<String, String> error = new LinkedHashMap<>();
    error.put("error", message);
    return JsonUtil.toJsonString(error);
  }
}
