package com.fenratra.ai.util;

import com.fenratra.ai.error.AiException;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.StringUtil;

import java.io.File;
import java.io.IOException;

/**
	Resolves user-supplied file paths relative to the caller's registered home directory, with
	containment checks so the result cannot escape the home tree. Throws [AiException] on any
	resolution failure (unset user or home directory, IO error during canonicalization, or the
	raw path resolving outside the home directory).
*/
public final class UserFileResolver {
	private UserFileResolver() {}

	/**
		@return the canonical [File] for the caller's registered home directory.
		@throws AiException when the user is null, the home directory is unset or empty, or the
			canonicalization of the home directory fails.
	*/
	public static File canonicalHome(final User user) throws AiException {
		if (user == null) {
			throw new AiException("user not set");
		}
		final String home = user.getHomeDirectory();
		// An empty home is rejected here. Otherwise new File("") would resolve to the working
		// directory.
		if (StringUtil.isEmpty(home)) {
			throw new AiException("home directory not set");
		}
		try {
			return new File(home).getCanonicalFile();
		} catch (final IOException e) {
			throw new AiException("failed to resolve home directory");
		}
	}

	/**
		Resolves [rawPath] against the caller's home directory and returns its canonical [File].
		Relative paths resolve under the home; absolute paths are accepted only if they fall
		inside the home tree. [rawPath] may be null or blank, in which case the home directory is
		returned.
		@throws AiException when the resolved path is outside the home directory or canonicalization fails.
	*/
	public static File resolveUnderHome(final User user, final String rawPath) throws AiException {
		return resolveUnderBase(canonicalHome(user), rawPath);
	}

	/**
		Resolves [rawPath] against an arbitrary [base] directory and returns its canonical [File].
		Used when the user-scoped home is not the right anchor.
		@throws AiException when the resolved path is outside [base] or canonicalization fails.
	*/
	public static File resolveUnderBase(final File base, final String rawPath) throws AiException {
		// Trimming means a blank or whitespace-only path resolves to the base itself.
		final String path = rawPath == null ? "" : rawPath.trim();
		final File canonicalBase;
		try {
			// The base is canonicalized here even if the caller already did so. The prefix check
			// needs both sides in the same canonical form.
			canonicalBase = base.getCanonicalFile();
		} catch (final IOException e) {
			throw new AiException("failed to resolve path");
		}
		File target = new File(path);
		if (StringUtil.isEmpty(path)) {
			target = canonicalBase;
		} else if (!target.isAbsolute()) {
			target = new File(canonicalBase, path);
		}
		final File canonical;
		try {
			// Canonicalization resolves "..", and symbolic links where the platform does. For
			// example, base /home/u with path "a/../../etc" gives /home/etc, which fails the check
			// below.
			canonical = target.getCanonicalFile();
		} catch (final IOException e) {
			throw new AiException("failed to resolve path");
		}
		if (!isWithin(canonicalBase, canonical)) {
			throw new AiException("path is outside the home directory");
		}
		return canonical;
	}

	/**
		Returns true if [target] is the same node as [base] or a descendant of it.
		Uses string-prefix containment on canonical paths, which contain no `..`
		(canonicalization already normalized them).
	*/
	private static boolean isWithin(final File base, final File target) {
		// The base itself counts as inside.
		if (base.equals(target)) {
			return true;
		}
		final String basePath = base.getPath();
		// Adding the separator stops /home/u from matching the sibling /home/user2. A root base
		// such as "/" already ends with one.
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return target.getPath().startsWith(prefix);
	}

	/**
		Converts an absolute [target] to a home-relative forward-slash path. Returns `""` when
		[target] equals [base].
	*/
	public static String toHomeRelative(final File base, final File target) {
		// Both arguments are expected to be canonical. A target outside base comes back as its
		// whole path, not a relative one.
		final String basePath = base.getPath();
		final String targetPath = target.getPath();
		if (targetPath.equals(basePath)) {
			return "";
		}
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// For example, base /home/u and target /home/u/docs/a.txt give "docs/a.txt".
		final String relative = targetPath.startsWith(prefix) ? targetPath.substring(prefix.length()) : targetPath;
		// Backslashes become '/' where they are the separator; on '/' systems this changes
		// nothing.
		return relative.replace(File.separatorChar, '/');
	}
}
