/*
 * Builds a temporary user home holding CSV, TSV and Excel files, then calls the file tools by name
 * through a ToolRegistry and compares the JSON text each returns. The tools list files, refuse
 * paths that leave the home, infer column types from delimited and Excel data, and describe an
 * Excel print template with its picture. The same home also feeds FlowXfpBuilder through
 * ExcelTemplateReader.forUser. This checks Excel input and output areas and PDF flows that embed
 * the template and the picture id reported by getExcelSheetInfo.
 */
package com.fenratra.ai.hearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenratra.ai.hearing.flow.pdf.ExcelTemplateReader;
import com.fenratra.ai.hearing.flow.xfp.FlowIr;
import com.fenratra.ai.hearing.flow.xfp.FlowXfpBuilder;
import com.fenratra.ai.hearing.metadata.CsvMetadataTool;
import com.fenratra.ai.hearing.metadata.ExcelMetadataTool;
import com.fenratra.ai.hearing.metadata.ExcelSheetInfoTool;
import com.fenratra.ai.hearing.metadata.FileListTool;
import com.fenratra.ai.session.SessionAttributes;
import com.fenratra.ai.tool.ToolRegistry;
import com.google.gson.JsonParser;
import com.infoteria.fenratra.security.aac.User;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hearing file tools as HearingService registers them, and the Excel and PDF flows built from the files. */
class HearingFileToolsTest {
	@TempDir
	static Path home;
	static HearingContext ctx;
	static ToolRegistry<HearingContext> tools;
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

	/**
	 * Writes every fixture once. orders.csv has CRLF line ends and quoted fields. sjis.csv is
	 * Shift_JIS, bom.tsv starts with a byte order mark, and .hidden.csv must not show up in
	 * listings. sales.xlsx has a title row above its header, and invoice.xlsx is a print template
	 * with a picture.
	 */
	@BeforeAll
	static void files() throws Exception {
		Path data = Files.createDirectories(home.resolve("data"));
		// The first quoted field contains a comma and the second uses doubled quotes, so a naive
		// split on commas would give the wrong number of columns.
		Files.writeString(data.resolve("orders.csv"),
				"id,customer,amount,paid\r\n1,\"Sato, Ltd.\",12.5,true\r\n2,\"A \"\"B\"\"\",3,false\r\n");
		Files.write(data.resolve("sjis.csv"), "コード,名前,登録日\nC1,山田,2024/01/15\n".getBytes(Charset.forName("Shift_JIS")));
		Files.write(data.resolve("bom.tsv"), ("\uFEFF品名\t単価\nペン\t120\n").getBytes("UTF-8"));
		Files.writeString(data.resolve(".hidden.csv"), "x\n");
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet s = wb.createSheet("売上");
			// Row index 0 is row 1. The header goes on index 2 (row 3) and data on indexes 3 to 5
			// (rows 4 to 6), in columns B and C (indexes 1 and 2).
			s.createRow(0).createCell(0).setCellValue("4月 売上");
			Row h = s.createRow(2);
			h.createCell(1).setCellValue("日付");
			h.createCell(2).setCellValue("数量");
			var date = wb.createCellStyle();
			date.setDataFormat(wb.createDataFormat().getFormat("yyyy/mm/dd"));
			for (int i = 0; i < 3; i++) {
				Row r = s.createRow(3 + i);
				r.createCell(1).setCellValue(LocalDate.of(2025, 4, 1 + i));
				// The yyyy/mm/dd style makes these numeric cells dates, which the column test
				// expects as DateTime in column B.
				r.getCell(1).setCellStyle(date);
				r.createCell(2).setCellValue(i + 1);
			}
			save(wb, data.resolve("sales.xlsx"));
		}
		try (XSSFWorkbook wb = new XSSFWorkbook()) {
			XSSFSheet s = wb.createSheet("請求書");
			s.createRow(0).createCell(0).setCellValue("御請求書");
			// The sheet-info test expects this paper setting to read back as "A4" with portrait
			// orientation.
			s.getPrintSetup().setPaperSize((short) 9);
			wb.setPrintArea(0, "A1:F20");
			int pic = wb.addPicture(PNG, Workbook.PICTURE_TYPE_PNG);
			// The anchor spans columns 4 to 6 and rows 0 to 2, so its top-left cell is E1, which
			// the sheet-info test expects as the picture's cell.
			s.createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 4, 0, 6, 2), pic);
			// Saved at the home root rather than in data, so the root listing shows it next to the
			// data directory.
			save(wb, home.resolve("invoice.xlsx"));
		}
		// The user's home is the temporary directory, and the tools and the template reader
		// resolve relative paths against it.
		ctx = new HearingContext(new User("admin", home.toString()), List.of(), new ArrayList<>(), "s1",
				new SessionAttributes());
		tools = new ToolRegistry<HearingContext>().register(new FileListTool()).register(new CsvMetadataTool())
				.register(new ExcelMetadataTool()).register(new ExcelSheetInfoTool());
	}

	static void save(Workbook wb, Path file) throws Exception {
		try (OutputStream out = new FileOutputStream(file.toFile())) {
			wb.write(out);
		}
	}

	static String call(String tool, String args) {
		// entryContent is the text a tool hands back, including error objects, so refusals are
		// compared as plain strings.
		return tools.invoke(tool, JsonParser.parseString(args).getAsJsonObject(), ctx).entryContent();
	}

	@Test
	void listFilesListsOneLevelFilteredByExtension() {
		// The filter ".XLSX" still matches invoice.xlsx, so extensions compare without regard to
		// case. The data directory is listed despite the filter.
		assertEquals("[{\"name\":\"data\",\"path\":\"data\",\"isDirectory\":true},"
				+ "{\"name\":\"invoice.xlsx\",\"path\":\"invoice.xlsx\",\"isDirectory\":false}]",
				call("listFiles", "{\"extensions\":[\".XLSX\"]}"));
		// Only names are compared, with spaces stripped from List.toString. The four files appear
		// in name order and .hidden.csv is left out.
		assertEquals("[\"bom.tsv\",\"orders.csv\",\"sales.xlsx\",\"sjis.csv\"]",
				JsonParser.parseString(call("listFiles", "{\"directory\":\"data\"}")).getAsJsonArray().asList()
						.stream().map(e -> e.getAsJsonObject().get("name")).toList().toString().replace(" ", ""));
	}

	@Test
	void pathsOutsideTheHomeAreRefused() {
		// Every tool gives this same refusal for an upward relative path, an absolute path, and a
		// path that enters data and then climbs out twice.
		String refused = "{\"error\":\"path is outside the home directory\"}";
		assertEquals(refused, call("listFiles", "{\"directory\":\"../\"}"));
		assertEquals(refused, call("getCsvColumns", "{\"filePath\":\"../data/orders.csv\"}"));
		assertEquals(refused, call("getExcelColumns", "{\"filePath\":\"/etc/passwd\"}"));
		assertEquals(refused, call("getExcelSheetInfo", "{\"filePath\":\"data/../../invoice.xlsx\"}"));
	}

	@Test
	void csvColumnsWithQuotesShiftJisAndBom() {
		// Whole-number ids still come out as Decimal, "true"/"false" as Boolean, and the quoted
		// customer column as String. The header is detected from the first row.
		assertEquals("{\"filePath\":\"data/orders.csv\",\"encoding\":\"UTF-8\",\"separator\":\",\",\"hasHeader\":true,"
				+ "\"columns\":[{\"name\":\"id\",\"warpType\":\"Decimal\"},{\"name\":\"customer\",\"warpType\":\"String\"},"
				+ "{\"name\":\"amount\",\"warpType\":\"Decimal\"},{\"name\":\"paid\",\"warpType\":\"Boolean\"}]}",
				call("getCsvColumns", "{\"filePath\":\"data/orders.csv\"}"));
		// Neither BOM-marked nor UTF-8: the code passes "(AutoDetect)" on to the parser.
		assertEquals("{\"filePath\":\"data/sjis.csv\",\"encoding\":\"(AutoDetect)\",\"separator\":\",\",\"hasHeader\":true,"
				+ "\"columns\":[{\"name\":\"コード\",\"warpType\":\"String\"},{\"name\":\"名前\",\"warpType\":\"String\"},"
				+ "{\"name\":\"登録日\",\"warpType\":\"DateTime\",\"dateFormat\":\"yyyy/MM/dd\"}]}",
				call("getCsvColumns", "{\"filePath\":\"data/sjis.csv\"}"));
		// The separator is asked for by the word "tab" and reported as a tab character. The BOM
		// gives UTF-8, and the first column name is 品名 with no BOM left in it.
		assertEquals("{\"filePath\":\"data/bom.tsv\",\"encoding\":\"UTF-8\",\"separator\":\"\\t\",\"hasHeader\":true,"
				+ "\"columns\":[{\"name\":\"品名\",\"warpType\":\"String\"},{\"name\":\"単価\",\"warpType\":\"Decimal\"}]}",
				call("getCsvColumns", "{\"filePath\":\"data/bom.tsv\",\"separator\":\"tab\"}"));
	}

	@Test
	void excelColumnsWithTheHeaderBelowATitle() {
		String cols = "\"columns\":[{\"name\":\"日付\",\"column\":\"B\",\"warpType\":\"DateTime\"},"
				+ "{\"name\":\"数量\",\"column\":\"C\",\"warpType\":\"Decimal\"}]}";
		// With only startRow 4, the header is found on row 3 above it. endRow 6 is the last filled
		// row and startColumn B is the first header cell.
		assertEquals("{\"filePath\":\"data/sales.xlsx\",\"sheetName\":\"売上\",\"startRow\":4,\"startColumn\":\"B\",\"endRow\":6,"
				+ cols, call("getExcelColumns", "{\"filePath\":\"data/sales.xlsx\",\"startRow\":4}"));
		// Passing headerRow 3 with startRow 5 gives the same columns and the same endRow of 6.
		assertEquals("{\"filePath\":\"data/sales.xlsx\",\"sheetName\":\"売上\",\"startRow\":5,\"startColumn\":\"B\",\"endRow\":6,"
				+ cols, call("getExcelColumns", "{\"filePath\":\"data/sales.xlsx\",\"startRow\":5,\"headerRow\":3}"));
		assertEquals("{\"error\":\"sheet not found: x\"}",
				call("getExcelColumns", "{\"filePath\":\"data/sales.xlsx\",\"sheetName\":\"x\"}"));
	}

	@Test
	void excelSheetInfoOfATemplateWithAPicture() {
		String info = call("getExcelSheetInfo", "{\"filePath\":\"invoice.xlsx\"}");
		// Only the start and end of the reply are compared. The picture value in between is read
		// back by the PDF test from this same output. usedRange is A1:A1 because only the title
		// cell is filled.
		assertTrue(info.startsWith("{\"filePath\":\"invoice.xlsx\",\"sheets\":[\"請求書\"],\"sheetName\":\"請求書\","
				+ "\"printArea\":\"A1:F20\",\"usedRange\":\"A1:A1\",\"paperSize\":\"A4\",\"orientation\":\"portrait\","
				+ "\"images\":[{\"picture\":"), info);
		// bytes must equal the PNG fixture's length, so the image is reported at full size.
		assertTrue(info.endsWith("\"cell\":\"E1\",\"format\":\"png\",\"bytes\":" + PNG.length
				+ ",\"supported\":true}],\"truncated\":false}"), info);
	}

	/**
	 * Empty type sets and null metadata indexes leave the catalog and metadata checks out. The
	 * template reader opens templates under the test user's home, and the locale is ja.
	 */
	static FlowXfpBuilder.BuildResult build(String components) {
		FlowIr flow = JsonUtil.fromJson("{\"components\":" + components + "}", FlowIr.class);
		return new FlowXfpBuilder(Set.of(), Set.of()).build(flow, null, null, "ja", ExcelTemplateReader.forUser(ctx.user()));
	}

	@Test
	void excelInputAndOutputFlows() {
		String fields = "[{\"name\":\"日付\",\"type\":\"DateTime\"},{\"name\":\"数量\",\"type\":\"Decimal\"}]";
		// The input starts at B4 and has two fields, so its area runs B4 to C6 with endRow 6. The
		// output has a header row, so its data starts in row 2 and spans two columns: A2:B2.
		FlowXfpBuilder.BuildResult r = build("[{\"name\":\"in\",\"type\":\"ExcelInput3\","
				+ "\"excel\":{\"sheetName\":\"売上\",\"startCell\":\"B4\",\"endRow\":6},\"output\":{\"format\":\"Record\",\"fields\":" + fields + "}},"
				+ "{\"name\":\"out\",\"type\":\"ExcelOutput3\",\"properties\":[{\"name\":\"FilePath\",\"value\":\"out.xlsx\"}],"
				+ "\"excel\":{\"sheetName\":\"集計\",\"headerRow\":true},\"input\":{\"format\":\"Record\",\"fields\":" + fields + "}}]");
		assertEquals(List.of(), r.errors());
		String xml = r.flowXml();
		assertTrue(xml.contains("<component mode=\"Input\" useFormat=\"0\">"), xml);
		assertTrue(xml.contains("area=\"売上!B4:C6\""), xml);
		assertTrue(xml.contains("<component filename=\"out.xlsx\" mode=\"Output\" useFormat=\"0\">"), xml);
		assertTrue(xml.contains("area=\"集計!A2:B2\""), xml);
		// The input without excel.sheetName produces only this error.
		assertEquals(List.of("component 'in': excel.sheetName is required for type ExcelInput3"), build("[{\"name\":\"in\","
				+ "\"type\":\"ExcelInput3\",\"excel\":{\"startCell\":\"B4\",\"endRow\":6},\"output\":{\"fields\":" + fields + "}}]").errors());
	}

	@Test
	void pdfFlowFromATemplateWithAPictureAndAMissingTemplate() {
		String pdf = "\"sheetName\":\"請求書\",\"area\":\"A1:F20\",\"cells\":[{\"cell\":\"B3\",\"name\":\"宛先\"}],"
				+ "\"images\":[{\"picture\":\"%s\",\"name\":\"logo\"}]}}]";
		// The picture id comes from the sheet-info tool, so the flow refers to the image exactly
		// as the hearing model would see it.
		String picture = JsonParser.parseString(call("getExcelSheetInfo", "{\"filePath\":\"invoice.xlsx\"}"))
				.getAsJsonObject().getAsJsonArray("images").get(0).getAsJsonObject().get("picture").getAsString();
		FlowXfpBuilder.BuildResult r = build("[{\"name\":\"pdf\",\"type\":\"PDF2\",\"pdf\":{\"templatePath\":\"invoice.xlsx\","
				+ pdf.formatted(picture));
		assertEquals(List.of(), r.errors());
		assertTrue(r.flowXml().contains("<viewtemplate filename=\"invoice.xlsx\">"), r.flowXml());
		assertTrue(r.flowXml().contains(Base64.getEncoder().encodeToString(PNG) + "</image>"), r.flowXml());
		// A single named cell B3 becomes a one-cell text area, B3:B3.
		assertTrue(r.flowXml().contains("<text area=\"B3:B3\""), r.flowXml());
		// Note paper is 8.5 x 11 in: 612 x 792 pt less the 0.7 in and 0.75 in margins.
		r = build("[{\"name\":\"pdf\",\"type\":\"PDF2\",\"pdf\":{\"templatePath\":\"invoice.xlsx\",\"pageSetup\":{\"paperSize\":\"Note\"},"
				+ pdf.formatted(picture));
		// Each 0.7 in side margin is 50.4 pt, so the width is 612 − 100.8 = 511.2. The 0.75 in
		// margins become 54 pt each, so the height is 792 − 108 = 684.
		assertTrue(r.flowXml().contains("size=\"xlPaperNote\" underspace=\"54\" upperspace=\"54\" vcenter=\"false\" xscale=\"511.2\" yscale=\"684\""), r.flowXml());
		// A template missing from the home yields no XML and exactly one error naming the path.
		r = build("[{\"name\":\"pdf\",\"type\":\"PDF2\",\"pdf\":{\"templatePath\":\"none.xlsx\"," + pdf.formatted(picture));
		assertNull(r.flowXml());
		assertEquals(List.of("component 'pdf': template file not found: none.xlsx"), r.errors());
	}
}
