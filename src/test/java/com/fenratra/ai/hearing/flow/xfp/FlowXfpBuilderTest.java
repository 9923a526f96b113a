/*
 * Builds flows directly with FlowXfpBuilder, using the component and function type lists from the
 * default Catalog and empty Platio and kintone indexes. It checks that the catalog covers every
 * type the builder handles. It checks mapper output for functions, constants and the second
 * outputs of Split, and how MultiFieldMapper checks its column order against upstream. It also
 * checks that the RDB(Diff) result column is named by locale and that a clashing input field is
 * rejected.
 */
package com.fenratra.ai.hearing.flow.xfp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenratra.ai.hearing.catalog.Catalog;
import com.infoteria.fenratra.util.json.JsonUtil;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Builder branches the hearing test does not reach, built with the shipped catalog's type lists. */
class FlowXfpBuilderTest {

	private static final Catalog CATALOG = new Catalog();
	/**
	 * The upstream CSV component with fields a and b that the mapper tests link from.
	 */
	private static final String CSV = """
			{"name": "csv", "type": "CSV(Get)", "output": {"format": "CSV", "fields": [{"name": "a"}, {"name": "b"}]}}""";

	/**
	 * Components and links are given as JSON fragments and wrapped in one flow. No template reader
	 * is passed, since no test here builds a PDF.
	 */
	private static FlowXfpBuilder.BuildResult build(String components, String links, String locale) {
		FlowIr flow = JsonUtil.fromJson("{\"components\": [" + components + "], \"links\": [" + links + "]}", FlowIr.class);
		return new FlowXfpBuilder(CATALOG.getComponentTypes(), CATALOG.getFunctionTypes())
				.build(flow, new PlatioMetadataIndex(), new KintoneMetadataIndex(), locale, null);
	}

	@Test
	void catalogListsEveryTypeTheBuildersHandle() {
		assertTrue(CATALOG.getComponentTypes().containsAll(List.of("Mapper2", "MultiFieldMapper", "REST",
				"ExcelInput3", "ExcelOutput3", "ExcelSimpleOutput", "GoogleSheetsInput", "GoogleSheetsOutput", "PDF2",
				"KintoneRecord(Get)", "KintoneRecord(Put)", "KintoneRecord(Delete)", "KintoneSubtableGet",
				"KintoneSubtablePut", "KintoneSubtableDelete", "PlatioGet", "PlatioPut", "PlatioDelete",
				"RDB(Put)", "RDBMerge", "RDB(Diff)", "RDB(Get)", "CSV(Get)", "CSV(Put)")));
		assertTrue(CATALOG.getFunctionTypes().containsAll(List.of("Split", "JavaInterpreter", "TABLE", "RangeTable",
				"TABLESTREAM", "TABLEDB", "DateSplit", "FILENAME", "CONST")));
	}

	@Test
	void mapperWritesFunctionsConstantsAndSecondOutputs() {
		// split1 takes field b with Count 3. Its output 2 feeds target "second", and the constant
		// 7 of type Integer feeds target "seven". The locale is null.
		FlowXfpBuilder.BuildResult r = build(CSV + """
				, {"name": "map", "type": "Mapper2", "mapper": {
				  "functions": [{"name": "split1", "type": "Split", "properties": [{"name": "Count", "value": "3"}],
				                 "args": [{"component": "csv", "field": "b"}]}],
				  "mappings": [{"source": {"function": "split1", "output": 2}, "target": {"field": "second"}},
				               {"source": {"constValue": "7", "constType": "Integer"}, "target": {"field": "seven"}}]}}""",
				"{\"from\": \"csv\", \"to\": \"map\"}", null);
		String xml = r.flowXml();
		assertTrue(xml.contains("name=\"split1\" type=\"Split\""), xml);
		assertTrue(xml.contains("<mp:Item>Link1</mp:Item>"), xml);
		// Field b of the csv component is addressed by this path in the mapper.
		assertTrue(xml.contains("table=\"SD/SD:csv/SD:F/b\""), xml);
		// connector 2 is the Split output the mapping asked for.
		assertTrue(xml.contains("<mp:Input connector=\"2\" name=\"split1\"/>"), xml);
		// The constant gets its own CONST function below the three rows Split takes.
		assertTrue(xml.contains("fb:y=\"220\" name=\"Const1\" type=\"CONST\""), xml);
		assertTrue(xml.contains("<fe:Field name=\"seven\" type=\"Integer\"/>"), xml);
	}

	@Test
	void multiFieldMapperListsItsFieldsAndChecksTheOutput() {
		String mfm = """
				, {"name": "mfm", "type": "MultiFieldMapper", "output": {"format": "Record", "fields": [%s]},
				  "mapper": {"multiFields": ["b"],
				   "functions": [{"name": "split1", "type": "Split", "args": [{"component": "csv", "multiField": true}]}],
				   "mappings": [{"source": {"function": "split1", "output": 1}, "target": {"multiField": true}}]}}""";
		// Output columns a, b follow upstream order, so the build succeeds.
		String xml = build(CSV + mfm.formatted("{\"name\": \"a\"}, {\"name\": \"b\"}"), "{\"from\": \"csv\", \"to\": \"mfm\"}", null).flowXml();
		assertTrue(xml.contains("<fe:AdditionalProp name=\"FieldName\">\n            <fe:Row Name=\"b\"/>\n"), xml);
		// In a MultiFieldMapper the arguments refer to whole components, so the csv source and the
		// split output show as SD/csv and SD/1 instead of field paths.
		assertTrue(xml.contains("table=\"SD/csv\""), xml);
		assertTrue(xml.contains("table=\"SD/1\""), xml);
		// Reversing the output to b, a gives one error listing both orders.
		assertEquals(List.of("mapper 'mfm': output must list the columns coming from 'csv' in the same order"
				+ " (upstream: a, b / output: b, a)"),
				build(CSV + mfm.formatted("{\"name\": \"b\"}, {\"name\": \"a\"}"), "{\"from\": \"csv\", \"to\": \"mfm\"}", null).errors());
	}

	@Test
	void rdbDiffNamesItsResultColumnByLocale() {
		String diff = """
				{"name": "diff", "type": "RDB(Diff)", "properties": [{"name": "Table", "value": "orders"}],
				 "input": {"format": "Record", "fields": [{"name": "id", "type": "Integer", "role": "key"}, {"name": "%s"}]}}""";
		// The empty links string means the flow has a single component, and the locale is English.
		String xml = build(diff.formatted("note"), "", "en").flowXml();
		// role key makes id the Key1 row. The other field, with no type, becomes a String Compare
		// row.
		assertTrue(xml.contains("<fe:Row Kind=\"Key1\" Name=\"id\" Type=\"Integer\"/>"), xml);
		assertTrue(xml.contains("<fe:Row Kind=\"Compare\" Name=\"note\" Type=\"String\"/>"), xml);
		// With locale en the diff result column is DiffType. With ja it is 差分種別, so an input field
		// of that name clashes.
		assertTrue(xml.contains("<fe:Field name=\"DiffType\" type=\"String\"/>"), xml);
		assertEquals(List.of("component 'diff': input field '差分種別' conflicts with the RDBDiff result column '差分種別'; rename it"),
				build(diff.formatted("差分種別"), "", "ja").errors());
	}
}
