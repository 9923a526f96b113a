// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.csv;

import com.infoteria.fenratra.util.file.EncodingUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class CSVParserFactory {
	/** The encoding name that asks for detection. */
	private static final String AUTO_DETECT = "(AutoDetect)";

	private CSVParserFactory() {}

	/**
	 * A parser reading file in the given encoding. "(AutoDetect)" detects it: the BOM's charset, else
	 * UTF-8 when the head is valid UTF-8, else windows-31j. A leading BOM is skipped.
	 */
	public static CSVParser getInstance(File file, String encoding) throws IOException {
		String charset = AUTO_DETECT.equals(encoding) ? detect(file) : encoding;
		InputStream in = new FileInputStream(file);
		try {
			return new Parser(new BufferedReader(new InputStreamReader(in, charset)));
		} catch (UnsupportedEncodingException e) {
			in.close();
			throw e;
		}
	}

	private static String detect(File file) throws IOException {
		byte[] head;
		try (InputStream in = new FileInputStream(file)) {
			head = in.readNBytes(64 * 1024);
		}
		String bom = EncodingUtil.detectUTF(head);
		if (bom != null) return bom;
		// endOfInput false: a character cut at the end of the sample is not an error.
		boolean utf8 = !StandardCharsets.UTF_8.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(head), CharBuffer.allocate(head.length + 1), false)
				.isError();
		return utf8 ? "UTF-8" : "windows-31j";
	}

	/** Fields split by the separator; a field in double quotes may hold separators, line ends and "" for a quote. */
	private static final class Parser implements CSVParser {
		private final BufferedReader _in;
		private char _sep = ',';
		private boolean _started;

		Parser(BufferedReader in) {
			_in = in;
		}

		@Override
		public void setFieldSeparator(char c) {
			_sep = c;
		}

		@Override
		public String[] readNext() throws IOException {
			int c = _in.read();
			if (!_started) {
				_started = true;
				if (c == '\uFEFF') c = _in.read();
			}
			if (c < 0) return null;
			List<String> fields = new ArrayList<>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			for (; c >= 0; c = _in.read()) {
				if (quoted) {
					if (c != '"') {
						field.append((char) c);
						continue;
					}
					_in.mark(1);
					if (_in.read() == '"') {
						field.append('"');
					} else {
						_in.reset();
						quoted = false;
					}
				} else if (c == '"') {
					quoted = true;
				} else if (c == _sep) {
					fields.add(field.toString());
					field.setLength(0);
				} else if (c == '\n') {
					break;
				} else if (c == '\r') {
					_in.mark(1);
					if (_in.read() != '\n') _in.reset();
					break;
				} else {
					field.append((char) c);
				}
			}
			fields.add(field.toString());
			return fields.toArray(new String[0]);
		}

		@Override
		public void close() throws IOException {
			_in.close();
		}
	}
}
