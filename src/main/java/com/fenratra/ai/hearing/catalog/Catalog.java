/*
 * Loads the Markdown catalog documents from the classpath under catalog/ and serves them by
 * relative path. The constructor reads index.md and structure.md and throws if either is missing.
 * It then lists the .md files directly under the components and functions subdirectories, from
 * directory and jar classpath entries, into a sorted set of known paths. readCatalogFile
 * normalizes a loosely written path, matches it against that set, caches what it loads, and
 * returns an error text listing every known file instead of throwing. The component and function
 * type sets are scanned lazily from "type:" lines in those files.
 */
package com.fenratra.ai.hearing.catalog;

import com.infoteria.fenratra.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class Catalog {

    /**
     * The order matters: for a bare file name, resolveToKnownFile tries components before
     * functions, so a name present in both resolves to components.
     */
    private static final String[] SUBDIRS = {"components", "functions"};

    /**
     * Captures the backticked value of each line that starts with type: and a backtick; MULTILINE
     * lets ^ match at every line start, so "type: `database`" yields database.
     */
    private static final Pattern TYPE_LINE = Pattern.compile(
            "^type: `([^`]+)`", Pattern.MULTILINE);

    /**
     * File contents keyed by resolved path such as components/database.md; only successful loads
     * are stored.
     */
    private final Map<String, String> _catalog = new ConcurrentHashMap<>();

    /**
     * Sorted relative paths like functions/date.md, filled in the constructor and only read
     * afterwards; this order drives the error listing and the type scans.
     */
    private final Set<String> _knownFiles = new TreeSet<>();

    private final String _indexContent;

    private final String _structureContent;

    /**
     * Null until first requested. The field is volatile so a published set is seen whole; two
     * threads racing here compute equal sets.
     */
    private volatile Set<String> _componentTypes;

    private volatile Set<String> _functionTypes;

    /**
     * The two required documents load first, and file enumeration runs only after both succeed.
     */
    public Catalog() {
        _indexContent = loadResource("catalog/index.md");
        if (_indexContent == null) {
            throw new RuntimeException("catalog/index.md not found on classpath");
        }
        _structureContent = loadResource("catalog/structure.md");
        if (_structureContent == null) {
            throw new RuntimeException("catalog/structure.md not found on classpath");
        }
        enumerateCatalogFiles();
    }

    public String getCatalogIndex() {
        return _indexContent;
    }

    public String getStructureContent() {
        return _structureContent;
    }

    public Set<String> getComponentTypes() {
        // The volatile field is read once into a local, so the null check and the return use the
        // same reference.
        Set<String> ret = _componentTypes;
        if (ret == null) {
            ret = extractTypes("components/");
            _componentTypes = ret;
        }
        return ret;
    }

    public Set<String> getFunctionTypes() {
        Set<String> ret = _functionTypes;
        if (ret == null) {
            ret = extractTypes("functions/");
            _functionTypes = ret;
        }
        return ret;
    }

    /**
     * Rereads each matching file from the classpath rather than from the content cache and skips
     * files that fail to load; the result is sorted, deduplicated and unmodifiable.
     */
    private Set<String> extractTypes(String dirPrefix) {
        Set<String> ret = new TreeSet<>();
        for (String file : _knownFiles) {
            if (!file.startsWith(dirPrefix)) {
                continue;
            }
            String content = loadResource("catalog/" + file);
            if (content == null) {
                continue;
            }
            Matcher m = TYPE_LINE.matcher(content);
            while (m.find()) {
                ret.add(m.group(1));
            }
        }
        return Collections.unmodifiableSet(ret);
    }

    /**
     * Steps: normalize, reject, resolve against known files, check cache, load. For example "
     * /catalog/database.md " becomes database.md and resolves to components/database.md. Every
     * failure, including null input, returns error text rather than throwing.
     */
    public String readCatalogFile(String relativePath) {
        if (relativePath == null) {
            return errorWithFileList("relativePath is required.");
        }

        String normalized = normalizePath(relativePath);
        // Any ".." substring is rejected, which also catches names like a..b.md.
        if (StringUtil.isEmpty(normalized) || normalized.contains("..")) {
            return errorWithFileList("Invalid path: " + relativePath);
        }

        String resolved = resolveToKnownFile(normalized);
        if (resolved == null) {
            return errorWithFileList("File not found: " + relativePath);
        }

        String cached = _catalog.get(resolved);
        if (cached != null) {
            return cached;
        }

        String content = loadResource("catalog/" + resolved);
        // A failed load is not cached, so the next call tries again.
        if (content != null) {
            _catalog.put(resolved, content);
            return content;
        }

        return errorWithFileList("File not found: " + relativePath);
    }

    /**
     * Trims, turns backslashes into slashes, strips every leading slash, then one catalog/ prefix:
     * "\catalog\functions\date.md" becomes functions/date.md.
     */
    private String normalizePath(String raw) {
        String s = raw.trim().replace('\\', '/');
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        if (s.startsWith("catalog/")) {
            s = s.substring("catalog/".length());
        }
        return s;
    }

    private String resolveToKnownFile(String normalized) {
        if (_knownFiles.contains(normalized)) {
            return normalized;
        }
        // Only a bare name is retried under each subdirectory; x/database.md that is not known
        // gives null.
        if (!normalized.contains("/")) {
            for (String dir : SUBDIRS) {
                String candidate = dir + "/" + normalized;
                if (_knownFiles.contains(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Output is "Error: " and the reason, a header line, then one "- path" line per known file in
     * sorted order.
     */
    private String errorWithFileList(String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("Error: ").append(reason).append('\n');
        sb.append("利用可能なカタログファイル一覧 (relativePath としてこの中から指定):\n");
        for (String f : _knownFiles) {
            sb.append("- ").append(f).append('\n');
        }
        return sb.toString();
    }

    private void enumerateCatalogFiles() {
        for (String subdir : SUBDIRS) {
            _knownFiles.addAll(listMdFiles("catalog/" + subdir, subdir));
        }
    }

    /**
     * getResources can return one URL per classpath entry holding the directory; the LinkedHashSet
     * drops names found in more than one. An IOException from the enumeration yields an empty
     * list.
     */
    private List<String> listMdFiles(String resourceDir, String relativeBase) {
        List<String> result = new ArrayList<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = cl.getResources(resourceDir);
            Set<String> seen = new LinkedHashSet<>();
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                seen.addAll(listMdFilesFromUrl(url, relativeBase));
            }
            result.addAll(seen);
        } catch (IOException e) {
        }
        return result;
    }

    private List<String> listMdFilesFromUrl(URL url, String relativeBase) {
        List<String> result = new ArrayList<>();
        try {
            URI uri = url.toURI();
            // Jar URLs open a zip file system that is closed after listing, file URLs are listed
            // directly, and other schemes contribute nothing.
            if ("jar".equals(uri.getScheme())) {
                try (FileSystem fs = FileSystems.newFileSystem(uri, Collections.emptyMap())) {
                    // The path inside the jar is built from catalog and the base, not from the
                    // entry part of the URI.
                    Path dir = fs.getPath("catalog", relativeBase);
                    collectMdFiles(dir, relativeBase, result);
                }
            } else if ("file".equals(uri.getScheme())) {
                Path dir = Paths.get(uri);
                collectMdFiles(dir, relativeBase, result);
            }
        } catch (URISyntaxException | IOException e) {
        }
        return result;
    }

    /**
     * Lists direct children only, without recursion, keeping regular files whose names end in .md
     * (case-sensitive) and adding them as base/name; a missing directory adds nothing.
     */
    private void collectMdFiles(Path dir, String relativeBase, List<String> result) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(Files::isRegularFile)
                    .map(p -> p.getFileName().toString())
                    .filter(name -> name.endsWith(".md"))
                    .forEach(name -> result.add(relativeBase + "/" + name));
        }
    }

    /**
     * Reads UTF-8 line by line and appends '\n' after each line, so CRLF becomes LF and a
     * non-empty file always ends in a newline; a missing resource or an IOException returns null.
     */
    private String loadResource(String path) {
        try (InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path)) {
            if (is == null) {
                return null;
            }
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append('\n');
                }
                return sb.toString();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
