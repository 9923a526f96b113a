// Stand-in for the host server's class of this name: only the members the AI module calls.
package com.infoteria.fenratra.util.csv;

import com.infoteria.fenratra.util.file.EncodingUtil;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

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
import java.util.Iterator;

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

	/** Hands the parsing on to commons-csv: fields split by the separator, double quotes around a field. */
	private static final class Parser implements CSVParser {
		private final BufferedReader _in;
		private char _sep = ',';
		private Iterator<CSVRecord> _records;

		Parser(BufferedReader in) {
			_in = in;
		}

		@Override
		public void setFieldSeparator(char c) {
			_sep = c;
		}

		@Override
		public String[] readNext() throws IOException {
			if (_records == null) {
				_in.mark(1);
				if (_in.read() != '\uFEFF') _in.reset();
				_records = CSVFormat.DEFAULT.builder().setDelimiter(_sep).get().parse(_in).iterator();
			}
			return _records.hasNext() ? _records.next().values() : null;
		}

		@Override
		public void close() throws IOException {
			_in.close();
		}
	}
}
