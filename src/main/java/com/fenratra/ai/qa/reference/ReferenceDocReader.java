package com.fenratra.ai.qa.reference;

import com.fenratra.ai.error.AiException;
import com.fenratra.ai.log.AiServiceLogger;
import com.fenratra.ai.qa.dto.QaReference;
import com.infoteria.fenratra.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the Fenratra reference HTML pages (component, mapper function, flow
 * service concepts, admin guide, flow designer guide) from the Warp
 * installation's help directory, parses the listing page to enumerate
 * available documents, and returns the HTML pages themselves as the answer
 * payload (HTML noise like head / script / style / comments / footer /
 * pagetop is stripped; the structural tags are kept intact).
 *
 * <p>File location:</p>
 * <pre>{@code
 * $WARP_HOME/webapps/help/&lt;lang&gt;/flow/designer/
 *     index.html                       ← main menu
 *     index_component.html             ← component reference menu
 *     index_function.html              ← mapper function reference menu
 *     index_admin.html                 ← admin guide menu
 *     index_guide.html                 ← flow designer operation guide menu
 *     componentIndex.html              ← component listing
 *     functionIndex.html               ← mapper function listing
 *     mainList.html                    ← flow service concepts side-menu
 *     adminList.html                   ← admin guide side-menu
 *     guideList.html                   ← guide (flow designer operation) side-menu
 *     reference/component/*.html       ← individual pages
 *     reference/function/*.html
 *     flowservice/*.html
 *     flowadmin/*.html
 *     guide/*.html
 * }</pre>
 *
 * <p>Listing pages embed doc links in one of two shapes that this reader
 * recognises:</p>
 * <ul>
 *   <li><code>componentIndex.html</code> / <code>functionIndex.html</code> —
 *       entries are enumerated by
 *       {@code <a href="&lt;subDir&gt;/&lt;file&gt;.html">} optionally
 *       wrapping an {@code <img>}; the link text is used as the title.
 *       Entries whose file is not installed are skipped.</li>
 *   <li>{@code mainList.html} / {@code adminList.html} / {@code guideList.html}
 *       — side-menu pages. Entries are enumerated
 *       by {@code <a href="&lt;subDir&gt;/&lt;file&gt;.html#anchor">text</a>}
 *       (the {@code #anchor} fragment is dropped from the canonical path);
 *       the visible link text is used as the title.</li>
 * </ul>
 *
 * <p>{@link #listDocs(DocType)} returns the parsed entries and
 * {@link #listDocsFormatted(DocType)} the locale's listing HTML.
 * {@link #readDoc(String)} re-resolves the path every call and throws
 * {@link DocNotFoundException} (with the full listing for that DocType)
 * when the file isn't installed — so an LLM tool can recover by picking a
 * valid path on the next turn.</p>
 *
 * <p>Locale resolution prefers {@link Locale#getDefault()} when its designer
 * dir exists; falls back to the first locale installed under
 * {@code webapps/help/}.</p>
 */
public final class ReferenceDocReader {

    private static final AiServiceLogger LOGGER = AiServiceLogger.create(ReferenceDocReader.class);

    private static final String HELP_BASE_DIR = "webapps/help";
    private static final String DESIGNER_DIR  = "flow/designer";

    /** Matches the &lt;h1&gt;...&lt;/h1&gt; body (inner HTML, may contain inline tags). */
    private static final Pattern H1_PATTERN = Pattern.compile("(?is)<h1\\b[^>]*>(.*?)</h1>");

    private final String _helpBaseDir;

    /**
     * Keyed by DocType only, so an entry keeps the locale resolved on the first call for that
     * type. Empty results are cached too, so each listing page is parsed at most once per reader.
     */
    private final ConcurrentHashMap<DocType, List<DocEntry>> _listCache = new ConcurrentHashMap<>();

    public ReferenceDocReader() {
        // A relative path, so it resolves against the process working directory.
        this(HELP_BASE_DIR);
    }

    /** For tests: override the base directory. */
    ReferenceDocReader(String helpBaseDir) {
        _helpBaseDir = helpBaseDir;
    }

    /**
     * Lists all docs of the given type using the currently installed help
     * locale. Returns the cached list when already parsed for this reader’s
     * help base dir + DocType.
     */
    public List<DocEntry> listDocs(DocType type) {
        // ConcurrentHashMap runs buildList at most once per absent type, and other callers for
        // that type wait for it. buildList must not touch _listCache.
        Locale locale = effectiveLocale();
        return _listCache.computeIfAbsent(type, t -> buildList(t, locale));
    }

    /**
     * Returns the locale's listing HTML for the given type, passed through
     * {@link #stripNoise(String)}. For component / function this is the
     * index listing page; for flowservice / flowadmin / guide it is the doc
     * book's side-menu page. The model picks docs from the visible link
     * texts and then calls {@link #readDoc(String)} to read each one.
     */
    public String listDocsFormatted(DocType type) {
        Locale locale = effectiveLocale();
        // Populates the listing cache; the result itself is unused.
        listDocs(type);
        // Return the listing HTML rather than the parsed DocEntry list.
        return readListHtml(type, locale);
    }

    /**
     * Reads a single doc by its input-relative path (e.g.
     * {@code reference/component/CompX.html}). Returns the HTML page as a
     * string with HTML-noise stripped (head, script, style, comments,
     * footer, pagetop) — the structural tags themselves are preserved so the
     * caller may read the markup.
     *
     * <p>The path must be relative, end with {@code .html}, start with a
     * known {@link DocType} sub-dir and stay under the locale's designer
     * dir. No {@code .html} suffix is appended; the input path is expected
     * to be a fully qualified relative path with extension.</p>
     *
     * <p>If the path is well-formed but the file doesn't exist, the
     * exception's {@link DocNotFoundException#getCandidates()} is populated
     * with the locale's full listing for that DocType (same {@link DocEntry}
     * list that {@link #listDocs(DocType)} returns) — the tool layer
     * surfaces this in the response so the model can pick a valid path on
     * the next turn.</p>
     *
     * @param relativePath input-relative path with file extension (e.g.
     *                     {@code reference/component/CompX.html})
     * @return HTML page with noise stripped (tags otherwise intact)
     */
    public String readDoc(String relativePath) throws AiException, DocNotFoundException {
        // resolveHtmlPath already throws DocNotFoundException for a missing file. An IOException
        // here means the file exists but could not be read, and it is wrapped as AiException.
        ResolvedDoc resolved = resolveHtmlPath(relativePath);
        try {
            String raw = Files.readString(resolved.htmlPath(), StandardCharsets.UTF_8);
            return stripNoise(raw);
        } catch (IOException e) {
            throw new AiException(
                "Failed to read " + resolved.htmlPath() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Resolves the doc referenced by {@code relativePath} to a
     * {@link QaReference} carrying (1) the title (listing entry title, else
     * the page's h1, else the file base name), (2) the viewer path (the
     * type's index page under {@code flow/designer/} with a
     * {@code #fileName} anchor pointing at the target doc), and (3) the
     * lower-case {@link DocType} name as type label ({@code "component"},
     * {@code "function"}, {@code "flowservice"}, {@code "flowadmin"},
     * {@code "guide"}).
     *
     * @param relativePath input-relative path with file extension (e.g.
     *                     {@code reference/component/CompX.html})
     */
    public QaReference resolveReference(String relativePath)
            throws AiException, DocNotFoundException {
        ResolvedDoc resolved = resolveHtmlPath(relativePath);
        String title = resolveTitle(resolved);
        String input = resolved.input();
        // Example: reference/component/CompX.html gives fileName CompX.html, viewerPath
        // flow/designer/index_component.html#CompX.html and typeLabel component.
        String fileName = input.substring(input.lastIndexOf('/') + 1);
        String viewerPath = DESIGNER_DIR + '/' + resolved.type().getIndexPage() + '#' + fileName;
        String typeLabel = resolved.type().name().toLowerCase(Locale.ROOT);
        return new QaReference(title, viewerPath, typeLabel);
    }

    /**
     * Shared path resolution used by {@link #readDoc(String)} and
     * {@link #resolveReference(String)}: strips any {@code #anchor}
     * fragment, enforces the no-{@code ..} path traversal guard, requires
     * the {@code .html} suffix and a known {@link DocType} prefix, then
     * resolves and checks the absolute path stays under the per-locale
     * designer dir and exists.
     */
    private ResolvedDoc resolveHtmlPath(String relativePath)
            throws AiException, DocNotFoundException {
        // Null and blank are rejected as AiException rather than DocNotFoundException, so no
        // listing is attached.
        if (relativePath == null || relativePath.isBlank()) {
            throw new AiException("path is required");
        }
        String input = relativePath.trim();
        // Drop any #anchor fragment so a pasted side-menu href still resolves.
        int hashIdx = input.indexOf('#');
        if (hashIdx >= 0) {
            input = input.substring(0, hashIdx);
        }
        // Any '..' is rejected, even inside a file name such as a..b.html. A leading slash would
        // make Path.resolve return the argument itself as an absolute path.
        if (input.contains("..") || input.startsWith("/") || input.startsWith("\\")) {
            throw new AiException("invalid path (must be relative without '..'): " + input);
        }
        if (!input.endsWith(".html")) {
            throw new AiException("invalid path (must end with .html): " + input);
        }
        // Reject paths outside the known DocType sub-dirs.
        DocType type = DocType.fromPath(input);
        if (type == null) {
            throw new AiException("invalid path (must start with 'reference/component/', "
                + "'reference/function/', 'flowservice/', 'flowadmin/', or 'guide/'): " + input);
        }
        Locale locale = effectiveLocale();
        // Both paths are normalized because Path.startsWith compares whole name elements
        // literally. A sibling directory such as designer2 does not count as under designer.
        Path dir = resolveDesignerDir(locale).normalize();
        Path htmlPath = dir.resolve(input).normalize();
        if (!htmlPath.startsWith(dir)) {
            // Defense in depth in addition to the '..' / absolute path guards above.
            throw new AiException("invalid path (escapes base directory): " + input);
        }
        if (!Files.exists(htmlPath)) {
            // Only existence is checked. The candidates are the cached listing for this type and
            // may be empty.
            throw new DocNotFoundException(type, input, listDocs(type));
        }
        return new ResolvedDoc(input, type, htmlPath);
    }

    /**
     * Resolves the title for a doc, preferring the matching listing entry's
     * title and falling back to the page's h1, then to the file base name.
     */
    private String resolveTitle(ResolvedDoc doc) {
        // Exact match against canonical entry paths, which, like input here, never carry an anchor
        // or surrounding whitespace.
        for (DocEntry e : listDocs(doc.type())) {
            if (e.path().equals(doc.input())) {
                return e.title();
            }
        }
        // Fallback: read the h1 directly from the HTML page.
        String h1 = extractH1(doc.htmlPath());
        if (h1 != null) return h1;
        // Final fallback: filename without extension.
        return fileBaseName(doc.input());
    }

    /**
     * Extracts only the &lt;h1&gt;...&lt;/h1&gt; body (HTML stripped) from a
     * reference HTML file. The &lt;title&gt; element is not consulted.
     * Returns null when no non-empty h1 is found or the file cannot be read.
     */
    private static String extractH1(Path htmlPath) {
        try {
            String raw = Files.readString(htmlPath, StandardCharsets.UTF_8);
            Matcher m = H1_PATTERN.matcher(raw);
            if (!m.find()) return null;
            // Only the first h1 counts, and inner tags are dropped: <h1><span>Foo</span></h1>
            // yields Foo.
            String text = m.group(1).replaceAll("(?is)<[^>]+>", "").trim();
            if (text.isEmpty()) return null;
            return text;
        } catch (IOException e) {
            LOGGER.warnSystem("Failed to read for title " + htmlPath, e);
            return null;
        }
    }

    /** Returns {@code path} minus its directory and extension. */
    private static String fileBaseName(String path) {
        int slash = path.lastIndexOf('/');
        String name = slash >= 0 ? path.substring(slash + 1) : path;
        // Example: guide/data.html gives data. A name without a dot is returned whole.
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(0, dot) : name;
    }

    /**
     * Reads the listing page ({@link DocType#getListFile()} under the
     * locale's designer dir) through {@link #stripNoise(String)}. Returns
     * an empty string when the page is missing or unreadable.
     */
    private String readListHtml(DocType type, Locale locale) {
        Path listPath = resolveDesignerDir(locale).resolve(type.getListFile());
        // A missing listing is not an error to callers; the empty string goes out as the tool
        // result.
        if (!Files.exists(listPath)) {
            LOGGER.warnSystem(type.getListFile() + " not found at " + listPath
                + " (Warp install may be incomplete)");
            return "";
        }
        try {
            return stripNoise(Files.readString(listPath, StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warnSystem("Failed to read " + listPath, e);
            return "";
        }
    }

    /**
     * Builds the by-type list. component / function come from the index
     * listing page (filtered to entries whose file is present);
     * flowservice / flowadmin / guide come from the doc book's side-menu.
     * Order in the returned list mirrors first-occurrence order in the
     * listing page.
     */
    private List<DocEntry> buildList(DocType type, Locale locale) {
        // Side-menu types skip the file-existence filter that component and function entries get.
        return switch (type) {
            case COMPONENT, FUNCTION -> enumerateFromIndex(type, locale);
            default -> enumerateFromSideMenu(type, locale);
        };
    }

    /**
     * Enumerates docs from a side-menu page such as {@code mainList.html} /
     * {@code adminList.html} / {@code guideList.html}. Recognises
     * {@code <a href="&lt;subDir&gt;/&lt;file&gt;.html#anchor">text</a>}
     * entries (anchor fragment stripped → canonical {@code subDir/file.html}
     * path; the visible link text becomes the title). Links outside the
     * sub-dir prefix and links with empty text are skipped.
     */
    private List<DocEntry> enumerateFromSideMenu(DocType type, Locale locale) {
        Path listPath = resolveDesignerDir(locale).resolve(type.getListFile());
        if (!Files.exists(listPath)) {
            LOGGER.warnSystem(type.getListFile() + " not found at " + listPath
                + " (Warp install may be incomplete)");
            return List.of();
        }
        String html;
        try {
            html = Files.readString(listPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warnSystem("Failed to read " + listPath, e);
            return List.of();
        }
        // Match: <a href="<subDir>/<file>.html[#anchor]" ...>(text)</a>
        // Group 1 = path part (anchor stripped), group 2 = visible link text.
        Pattern p = Pattern.compile(
            "(?is)<a\\s+[^>]*href=\"(" + Pattern.quote(type.getSubDir()) + "/[^\"#]+\\.html)(?:#[^\"]*)?\"[^>]*>(.*?)</a>");
        // The pattern above uses (?s) so link text may span lines and (?i) so tag case does not
        // matter. href may follow other attributes. [^"#]+ ends the path at the fragment and
        // allows deeper sub-paths.
        Matcher m = p.matcher(html);
        LinkedHashMap<String, String> pathToDisplay = new LinkedHashMap<>();
        while (m.find()) {
            String path = m.group(1);
            String text = m.group(2).replaceAll("(?is)<[^>]+>", "").trim();
            // An empty-text link, such as an image-only one, is skipped before putIfAbsent, so it
            // cannot claim a path ahead of a later text link.
            if (text.isEmpty()) continue;
            // For a repeated path the first non-empty text wins, and LinkedHashMap keeps
            // first-occurrence order.
            pathToDisplay.putIfAbsent(path, text);
        }
        List<DocEntry> out = new ArrayList<>(pathToDisplay.size());
        for (Map.Entry<String, String> e : pathToDisplay.entrySet()) {
            out.add(new DocEntry(e.getKey(), e.getValue()));
        }
        // The cached list is immutable for every caller, including DocNotFoundException
        // candidates.
        return List.copyOf(out);
    }

    /**
     * Enumerates docs from {@code componentIndex.html} /
     * {@code functionIndex.html} by matching {@code <a href="<subDir>/&lt;name&gt;.html">}
     * tags (optionally wrapping an {@code <img>}) and using the link text
     * as the title. Entries whose file is not installed are skipped with a
     * warning.
     */
    private List<DocEntry> enumerateFromIndex(DocType type, Locale locale) {
        Path listPath = resolveDesignerDir(locale).resolve(type.getListFile());
        if (!Files.exists(listPath)) {
            LOGGER.warnSystem(type.getListFile() + " not found at " + listPath
                + " (Warp install may be incomplete)");
            return List.of();
        }
        String html;
        try {
            html = Files.readString(listPath, StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warnSystem("Failed to read " + listPath, e);
            return List.of();
        }
        // Match: <a href="<subDir>/<file>.html"[ attrs]>[<img ...>]<displayName></a>
        Pattern p = Pattern.compile(
            "<a\\s+href=\"(" + Pattern.quote(type.getSubDir()) + "/[^\"/]+\\.html)\"[^>]*>\\s*"
            + "(?:<img\\b[^>]*/?>\\s*)?"
            + "([^<]+?)\\s*"
            + "</a>",
            Pattern.CASE_INSENSITIVE);
        // The pattern above is stricter than the side-menu one. href must be the first attribute,
        // the file name may not contain '/', no anchor is allowed, and the text must contain no
        // tags, or the link is not matched at all.
        Matcher m = p.matcher(html);
        // Path → displayName, preserving document order. When the same path
        // is referenced twice, the first link text wins.
        LinkedHashMap<String, String> pathToDisplay = new LinkedHashMap<>();
        while (m.find()) {
            String path = m.group(1);
            String displayName = m.group(2).trim();
            pathToDisplay.putIfAbsent(path, displayName);
        }
        Path designerDir = resolveDesignerDir(locale);
        List<DocEntry> out = new ArrayList<>(pathToDisplay.size());
        for (Map.Entry<String, String> e : pathToDisplay.entrySet()) {
            Path htmlFile = designerDir.resolve(e.getKey());
            // Listed but uninstalled entries are logged and dropped, so they never appear as
            // candidates.
            if (!Files.exists(htmlFile)) {
                LOGGER.warnSystem("Reference HTML missing for " + type
                    + " '" + e.getKey() + "' at " + htmlFile
                    + " (" + type.getListFile() + " lists it; skipping)");
                continue;
            }
            out.add(new DocEntry(e.getKey(), e.getValue()));
        }
        return List.copyOf(out);
    }

    private Locale effectiveLocale() {
        return resolveInstalledLocale(Locale.getDefault());
    }

    /**
     * Picks the help locale actually present under {@code webapps/help/}.
     * Resolution order:
     *
     * <ol>
     *   <li>The exact {@code preferred} (language + country).</li>
     *   <li>The language-only locale of {@code preferred}
     *       (e.g. {@code ja_JP} resolves to a {@code ja} install).</li>
     *   <li>The first installed locale, sorted by directory name so the
     *       result is deterministic.</li>
     *   <li>{@code preferred} itself (or the default locale when
     *       {@code preferred} is null), with a warn log — page enumeration
     *       will return nothing and downstream lookups will raise the
     *       usual {@link DocNotFoundException}.</li>
     * </ol>
     *
     * Package-private for tests.
     */
    Locale resolveInstalledLocale(Locale preferred) {
        if (preferred != null) {
            String lang = preferred.getLanguage();
            String country = preferred.getCountry();
            // Example: a default of ja_JP tries ja_JP, then ja, then the alphabetically first
            // installed dir.
            if (!StringUtil.isEmpty(country)) {
                Locale lc = Locale.of(lang, country);
                if (designerDirExists(lc)) return lc;
            }
            if (!StringUtil.isEmpty(lang)) {
                Locale l = Locale.of(lang);
                if (designerDirExists(l)) return l;
            }
        }
        Locale installed = firstInstalledLocale();
        if (installed != null) return installed;
        LOGGER.warnSystem("No reference help locale installed under " + _helpBaseDir
            + " (Warp install may be incomplete)");
        // This locale has no designer dir, so listings come back empty and readDoc raises
        // DocNotFoundException with no candidates.
        return preferred != null ? preferred : Locale.getDefault();
    }

    private boolean designerDirExists(Locale locale) {
        return Files.isDirectory(resolveDesignerDir(locale));
    }

    private Locale firstInstalledLocale() {
        // listFiles returns null when the base dir is missing or is not a directory.
        File[] dirs = new File(_helpBaseDir).listFiles(File::isDirectory);
        if (dirs == null) return null;
        // Sorted by name because listFiles gives no order guarantee.
        Arrays.sort(dirs, Comparator.comparing(File::getName));
        for (File dir : dirs) {
            Locale locale = toLocale(dir.getName());
            // Dirs under the base without a flow/designer subtree are passed over.
            if (designerDirExists(locale)) return locale;
        }
        return null;
    }

    private static Locale toLocale(String dirName) {
        // Splits on the first underscore only. ja_JP gives language ja and country JP, while ja
        // gives language only. resolveDesignerDir rebuilds the same tag from these parts.
        int us = dirName.indexOf('_');
        if (us < 0) return Locale.of(dirName);
        return Locale.of(dirName.substring(0, us), dirName.substring(us + 1));
    }

    private Path resolveDesignerDir(Locale locale) {
        // The tag mirrors the install dir name, either ja or ja_JP.
        String tag = StringUtil.isEmpty(locale.getCountry())
            ? locale.getLanguage()
            : locale.getLanguage() + "_" + locale.getCountry();
        return Paths.get(_helpBaseDir, tag, DESIGNER_DIR);
    }

    /**
     * Strips HTML noise (head, script, style, html comments, footer, pagetop)
     * but leaves the structural tags intact so the model can read the markup.
     */
    private static String stripNoise(String html) {
        // Head goes first, so any script or style inside it leaves with it. Each pattern is
        // non-greedy and ends at the first matching closing tag, so the footer match stops at the
        // first </div> after it.
        return html
            .replaceAll("(?is)<head\\b[^>]*>.*?</head>", "")
            .replaceAll("(?is)<script\\b[^>]*>.*?</script>", "")
            .replaceAll("(?is)<style\\b[^>]*>.*?</style>", "")
            .replaceAll("(?s)<!--.*?-->", "")
            .replaceAll("(?is)<div\\s+id=\"footer\">.*?</div>", "")
            .replaceAll("(?is)<p\\s+id=\"toPagetop\">.*?</p>", "");
    }

    /**
     * Each constant ties together a sub-dir, its listing page and its viewer landing page.
     * COMPONENT and FUNCTION are parsed as index pages and the rest as side-menus (see buildList).
     */
    public enum DocType {
        COMPONENT("reference/component", "componentIndex.html", "index_component.html"),
        FUNCTION("reference/function", "functionIndex.html", "index_function.html"),
        FLOWSERVICE("flowservice", "mainList.html", "index.html"),
        FLOWADMIN("flowadmin", "adminList.html", "index_admin.html"),
        GUIDE("guide", "guideList.html", "index_guide.html");

        private final String _subDir;
        private final String _listFile;
        private final String _indexPage;

        DocType(String subDir, String listFile, String indexPage) {
            _subDir = subDir;
            _listFile = listFile;
            _indexPage = indexPage;
        }

        public String getSubDir() { return _subDir; }
        /** Listing page filename under {@code flow/designer/}. */
        public String getListFile() { return _listFile; }
        /** Reference-viewer landing page filename under {@code flow/designer/}. */
        public String getIndexPage() { return _indexPage; }

        public static DocType fromString(String s) {
            if (s == null) throw new IllegalArgumentException("type is required");
            // Exact, case-sensitive match against the lower-case names.
            return switch (s) {
                case "component"   -> COMPONENT;
                case "function"    -> FUNCTION;
                case "flowservice" -> FLOWSERVICE;
                case "flowadmin"   -> FLOWADMIN;
                case "guide"       -> GUIDE;
                default -> throw new IllegalArgumentException(
                    "unknown type '" + s + "' (expected: component, function, flowservice, flowadmin, guide)");
            };
        }

        /**
         * Infers the {@link DocType} from a relative doc path by matching
         * its prefix against the known sub-dirs (e.g.
         * {@code reference/component/CompX.html} → {@link #COMPONENT}).
         * The prefix must be followed by {@code '/'} to avoid matching
         * sibling directories that merely share the prefix (e.g.
         * {@code flowservice-extra/foo.html}). Returns {@code null} when
         * the path is null or no sub-dir matches.
         */
        public static DocType fromPath(String path) {
            if (path == null) return null;
            for (DocType t : values()) {
                // The trailing '/' keeps flowservice from matching flowservice-extra. No prefix
                // contains another, so iteration order does not change the result.
                if (path.startsWith(t.getSubDir() + "/")) return t;
            }
            return null;
        }
    }

    /** A single doc listing entry: the relative URL path (input to {@link #readDoc(String)}) and the display text. */
    public record DocEntry(String path, String title) {}

    /**
     * input is the trimmed, anchor-free relative path, and htmlPath is the normalized path under
     * the designer dir that was found to exist.
     */
    private record ResolvedDoc(String input, DocType type, Path htmlPath) {}

    /**
     * Raised when a well-formed {@code path} names a file that doesn't exist
     * under the locale's designer dir. Carries the listing for the
     * {@link DocType} so the caller can offer it back to the model as
     * recovery context.
     */
    public static final class DocNotFoundException extends Exception {

        private final DocType _type;
        private final String _path;
        private final List<DocEntry> _candidates;

        public DocNotFoundException(DocType type, String path, List<DocEntry> candidates) {
            // The message uses the enum constant name, for example COMPONENT.
            super("'" + path + "' not found in " + type);
            _type = type;
            _path = path;
            // Stored as given. readDoc passes the cached immutable listing, which may be empty.
            _candidates = candidates;
        }

        public DocType getType() { return _type; }
        public String getPath() { return _path; }
        public List<DocEntry> getCandidates() { return _candidates; }
    }
}
