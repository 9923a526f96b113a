package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Maps the {@code excel} block to an {@code EMF} component body. The components {@code ExcelInput3},
 * {@code ExcelOutput3}, {@code ExcelSimpleOutput}, {@code GoogleSheetsInput}, {@code GoogleSheetsOutput} share one
 * XML body; they require the {@code excel} block (e.g. from {@code getExcelColumns} /
 * {@code getGoogleSheetColumns}) and a field definition. Areas are written as {@code Sheet!start:end}.
 */
final class ExcelXfpBuilder {

    // The five Excel components (the component {@code Type} attribute).
    static final String TYPE_INPUT = "ExcelInput3";
    static final String TYPE_OUTPUT = "ExcelOutput3";
    /** Emits the EMF {@code mode} {@code SimpleOutput}. */
    static final String TYPE_SIMPLE_OUTPUT = "ExcelSimpleOutput";
    // GoogleSheets* — no ExternalLibrary property.
    static final String TYPE_GOOGLE_INPUT = "GoogleSheetsInput";
    static final String TYPE_GOOGLE_OUTPUT = "GoogleSheetsOutput";

    /**
     * Used with matches(), so the whole string must be letters then digits. Spaces and "$" are
     * rejected, and the letter count is not limited.
     */
    private static final String CELL_REF = "[A-Za-z]+[0-9]+";

    private ExcelXfpBuilder() {}

    /**
     * True for a component that uses the {@code EMF} slot: the five Excel types, or any component carrying
     * {@code excel} metadata.
     */
    static boolean isExcelDomain(FlowIr.ComponentIr c) {
        // This is also true for non-Excel types that carry excel metadata, so appendExcel can
        // report the wrong type.
        return c.excel() != null || isEmfType(c.type());
    }

    private static boolean isEmfType(String type) {
        return TYPE_INPUT.equals(type) || TYPE_OUTPUT.equals(type) || TYPE_SIMPLE_OUTPUT.equals(type)
                || TYPE_GOOGLE_INPUT.equals(type) || TYPE_GOOGLE_OUTPUT.equals(type);
    }

    /**
     * Append the complete {@code EMF} component body: the {@code EMF} property, the {@code Sheet} and per-cell
     * properties, and the {@code Input} / {@code Output} streams. Requires the {@code excel} block; validates it
     * and the single-cell rows; appends nothing when validation fails.
     */
    static void appendExcel(Document doc, Element componentEl, FlowIr.ComponentIr c, List<String> errors) {
        String type = c.type();
        boolean isGoogleInput = TYPE_GOOGLE_INPUT.equals(type);
        boolean isInput = TYPE_INPUT.equals(type) || isGoogleInput;
        if (!isEmfType(type)) {
            errors.add("component '" + c.name() + "': excel is only allowed for types [" + TYPE_INPUT + ", "
                    + TYPE_OUTPUT + ", " + TYPE_SIMPLE_OUTPUT + ", " + TYPE_GOOGLE_INPUT + ", " + TYPE_GOOGLE_OUTPUT + "]");
            return;
        }
        FlowIr.ExcelEmfIr emf = c.excel();
        // Only errors added by this call decide whether to stop; errors already in the list from
        // other components do not.
        int before = errors.size();
        if (emf == null) {
            errors.add("component '" + c.name() + "': excel (sheet and start cell) is required for type " + c.type());
        } else {
            if (StringUtil.isEmpty(emf.sheetName())) {
                errors.add("component '" + c.name() + "': excel.sheetName is required for type " + c.type());
            }
            if (isInput) {
                // Inputs must name their start cell. Outputs may omit it and fall back to
                // effectiveStartCell.
                if (emf.startCell() == null || !emf.startCell().matches(CELL_REF)) {
                    errors.add("component '" + c.name() + "': excel.startCell must be a cell reference like A2");
                }
            } else if (emf.startCell() != null && !emf.startCell().matches(CELL_REF)) {
                errors.add("component '" + c.name() + "': excel.startCell must be a cell reference like A2");
            }
            // excel.endRow bounds the area: required for inputs; optional for outputs (omitted, the
            // table expands).
            if (isInput && emf.endRow() == null) {
                errors.add("component '" + c.name() + "': excel.endRow (last data row, e.g. from getExcelColumns "
                        + "/ getGoogleSheetColumns) is required for input type " + c.type());
            }
            if (isInput && Boolean.TRUE.equals(emf.headerRow())) {
                errors.add("component '" + c.name() + "': excel.headerRow is only allowed for output types");
            }
        }
        // An input reads cells into its output stream and an output writes from its input stream,
        // so the fields that define the columns come from the opposite stream.
        FlowIr.StreamIr fieldSource = isInput ? c.output() : c.input();
        if (fieldSource == null || fieldSource.fields() == null || fieldSource.fields().isEmpty()) {
            errors.add("component '" + c.name() + "': " + (isInput ? "output" : "input")
                    + " field definition is required for type " + c.type() + " (it defines the cell columns)");
        }
        // All validation errors are gathered before returning, so the user sees every problem at
        // once.
        if (errors.size() != before) {
            return;
        }
        List<CellEntry> cellEntries = collectCells(c, emf, isInput, fieldSource, errors);
        // collectCells can add duplicate-name or duplicate-address errors; in that case nothing is
        // appended.
        if (errors.size() != before) {
            return;
        }
        appendEmf(doc, componentEl, c, emf, isInput, fieldSource, cellEntries);
    }

    private static void appendEmf(Document doc, Element componentEl, FlowIr.ComponentIr c, FlowIr.ExcelEmfIr emf,
                                  boolean isInput, FlowIr.StreamIr fieldSource, List<CellEntry> cellEntries) {
        boolean isSimple = TYPE_SIMPLE_OUTPUT.equals(c.type());
        boolean isOutput = TYPE_OUTPUT.equals(c.type());
        boolean isGoogleInput = TYPE_GOOGLE_INPUT.equals(c.type());
        boolean isGoogleOutput = TYPE_GOOGLE_OUTPUT.equals(c.type());
        // Simple and Google outputs pass the records on to their output stream.
        boolean isRecordPassOutput = isSimple || isGoogleOutput;
        // ExcelInput3 gets a default external library; Google inputs omit it.
        if (isInput && !isGoogleInput && !FlowXfpBuilder.hasProperty(c, "ExternalLibrary")) {
            FlowXfpBuilder.appendSimpleProperty(doc, componentEl, "ExternalLibrary", "MultiPlatform(Light)");
        }
        String startCell = effectiveStartCell(emf, isInput);

        // EMF >> viewtemplate >> component(@mode, @useFormat, header, records(>table(>record(field)*)), body) [ExcelOutput3: + @filename]
        Element emfProp = XfpDom.fe(doc, "Property");
        emfProp.setAttribute("name", "EMF");
        Element viewtemplate = doc.createElement("viewtemplate");
        Element componentNode = doc.createElement("component");
        if (isOutput) {
            String filePath = c.propertyValue("FilePath");
            componentNode.setAttribute("filename", filePath != null ? filePath : "");
        }
        componentNode.setAttribute("mode", emfMode(isGoogleInput, isGoogleOutput, isInput, isSimple));
        componentNode.setAttribute("useFormat", "0");
        Element header = doc.createElement("header");
        for (CellEntry entry : cellEntries) {
            Element text = doc.createElement("text");
            text.setAttribute("name", entry.name());
            text.setAttribute("area", emf.sheetName() + "!" + entry.address());
            text.setAttribute("useFormat", "0");
            header.appendChild(text);
        }
        componentNode.appendChild(header);
        List<FlowIr.FieldIr> fields = nonEmptyFields(fieldSource);
        // This uses the private 1-based column helpers, not CellRef's 0-based ones. With start
        // "C5" and three fields, startColumn is 3 and lastColumn is "E", giving
        // Sheet!C5:E<endRow>.
        int startColumn = columnIndex(columnLettersOf(startCell));
        // Math.max keeps the area to the start column when every field has a blank name.
        String lastColumn = columnLetters(startColumn + Math.max(fields.size() - 1, 0));
        Element records = doc.createElement("records");
        Element table = doc.createElement("table");
        int startRow = rowOf(startCell);
        boolean bounded = emf.endRow() != null;
        // Without endRow the area is just the start row; expand then grows it from that one-row
        // template.
        int areaEndRow = bounded ? emf.endRow() : startRow;
        table.setAttribute("area", emf.sheetName() + "!" + startCell + ":" + lastColumn + areaEndRow);
        table.setAttribute("name", "Records");
        // Emit expand="Yes" when the range is unbounded (no endRow); outputs may set expand
        // explicitly. Inputs never write expand.
        boolean doExpand = !isInput && (!bounded || Boolean.TRUE.equals(emf.expand()));
        if (doExpand) {
            table.setAttribute("expand", "Yes");
            // repeatArea is the single start row, repeated once per record.
            table.setAttribute("repeatArea", emf.sheetName() + "!" + startCell + ":" + lastColumn + startRow);
        }
        Element record = doc.createElement("record");
        // One stream Record field per column, in column order.
        List<FlowIr.FieldIr> streamFields = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            FlowIr.FieldIr f = fields.get(i);
            Element fieldEl = doc.createElement("field");
            fieldEl.setAttribute("area", columnLetters(startColumn + i));
            fieldEl.setAttribute("key", "No");
            fieldEl.setAttribute("name", f.name());
            fieldEl.setAttribute("useFormat", "0");
            record.appendChild(fieldEl);
            // Only name and type carry over to the stream field; a blank type falls back to
            // DEFAULT_FIELD_TYPE.
            streamFields.add(new FlowIr.FieldIr(f.name(),
                    StringUtil.isEmpty(f.type()) ? FlowXfpBuilder.DEFAULT_FIELD_TYPE : f.type(),
                    null, null, null, null, null));
        }
        table.appendChild(record);
        records.appendChild(table);
        componentNode.appendChild(records);
        componentNode.appendChild(doc.createElement("body"));
        viewtemplate.appendChild(componentNode);
        emfProp.appendChild(viewtemplate);
        componentEl.appendChild(emfProp);

        // Sheet — one row with the sheet name and an empty Default; ExcelOutput3 adds Mode="New".
        Element sheet = XfpDom.fe(doc, "AdditionalProp");
        sheet.setAttribute("name", "Sheet");
        Element sheetRow = XfpDom.fe(doc, "Row");
        sheetRow.setAttribute("Default", "");
        if (isOutput) {
            sheetRow.setAttribute("Mode", "New");
        }
        sheetRow.setAttribute("Name", emf.sheetName() != null ? emf.sheetName() : "");
        sheet.appendChild(sheetRow);
        componentEl.appendChild(sheet);

        // Cell — one row per single cell; Name + Type + Default.
        if (!cellEntries.isEmpty()) {
            Element cellProp = XfpDom.fe(doc, "AdditionalProp");
            cellProp.setAttribute("name", "Cell");
            for (CellEntry entry : cellEntries) {
                Element cellRow = XfpDom.fe(doc, "Row");
                cellRow.setAttribute("Name", entry.name());
                cellRow.setAttribute("Type", entry.type());
                cellRow.setAttribute("Default", entry.value() != null ? entry.value() : "");
                cellProp.appendChild(cellRow);
            }
            componentEl.appendChild(cellProp);
        }

        // Streams — inputs emit a Record output; Simple and Google outputs take a Record input and pass a Record
        // output; ExcelOutput3 takes a Record input and emits a Binary output.
        FlowIr.StreamIr recordStream = new FlowIr.StreamIr("Record", streamFields, null);
        if (isInput) {
            componentEl.appendChild(FlowXfpBuilder.buildStream(doc, "Output", recordStream, "Records"));
        } else if (isRecordPassOutput) {
            componentEl.appendChild(FlowXfpBuilder.buildStream(doc, "Input", recordStream, "Records"));
            componentEl.appendChild(FlowXfpBuilder.buildStream(doc, "Output", new FlowIr.StreamIr("Record", streamFields, null), null));
        } else {
            componentEl.appendChild(FlowXfpBuilder.buildStream(doc, "Input", recordStream, "Records"));
            componentEl.appendChild(FlowXfpBuilder.buildStream(doc, "Output", new FlowIr.StreamIr("Binary", null, null), null));
        }
    }

    /**
     * The EMF {@code mode} attribute: {@code GoogleInput}, {@code GoogleOutput}, {@code Input},
     * {@code SimpleOutput} or {@code Output}.
     */
    private static String emfMode(boolean isGoogleInput, boolean isGoogleOutput, boolean isInput, boolean isSimple) {
        if (isGoogleInput) return "GoogleInput";
        if (isGoogleOutput) return "GoogleOutput";
        if (isInput) return "Input";
        return isSimple ? "SimpleOutput" : "Output";
    }

    /** One {@code Cell} row: address, name, type, default. */
    private record CellEntry(String address, String name, String type, String value) {}

    /**
     * Collect the single-cell rows: {@code excel.cells} entries, plus, for an output with
     * {@code excel.headerRow}, one String {@code Cell} row per field at the row above the start row.
     * {@code excel.headerRow} is rejected on inputs by the caller.
     */
    private static List<CellEntry> collectCells(FlowIr.ComponentIr c, FlowIr.ExcelEmfIr emf, boolean isInput,
                                                FlowIr.StreamIr fieldSource, List<String> errors) {
        List<CellEntry> entries = new ArrayList<>();
        Set<String> names = new HashSet<>();
        Set<String> addresses = new HashSet<>();
        String startCell = effectiveStartCell(emf, isInput);
        int startColumn = columnIndex(columnLettersOf(startCell));
        int dataRow = rowOf(startCell);
        if (!isInput && Boolean.TRUE.equals(emf.headerRow())) {
            // The header goes in the row above the data, so data must start at row 2 or lower. The
            // default start A2 satisfies this.
            if (dataRow <= 1) {
                errors.add("component '" + c.name() + "': excel.headerRow needs data to start at row 2 or below "
                        + "(no row above row 1 for the header)");
            } else {
                int headerRowNum = dataRow - 1;
                List<FlowIr.FieldIr> fields = nonEmptyFields(fieldSource);
                for (int i = 0; i < fields.size(); i++) {
                    String fieldName = fields.get(i).name();
                    // With start B5 and fields id, name, the header cells are B4 "id" and C4
                    // "name", each of type String with the field name as its value.
                    String addr = columnLetters(startColumn + i) + headerRowNum;
                    addEntry(c, entries, names, addresses, addr, fieldName, "String", fieldName, errors);
                }
            }
        }
        if (emf.cells() != null) {
            for (FlowIr.ExcelCellIr cell : emf.cells()) {
                // Null entries are skipped silently; the malformed entries below each add an error
                // and continue.
                if (cell == null) {
                    continue;
                }
                if (cell.cell() == null || !cell.cell().matches(CELL_REF)) {
                    errors.add("component '" + c.name() + "': excel.cells[].cell must be a cell reference like A1");
                    continue;
                }
                if (StringUtil.isEmpty(cell.name())) {
                    errors.add("component '" + c.name() + "': excel.cells[].name is required");
                    continue;
                }
                String type = !StringUtil.isEmpty(cell.type()) ? cell.type()
                        : (isInput ? FlowXfpBuilder.DEFAULT_FIELD_TYPE : "String");
                // Inputs read cells, so a configured value is dropped.
                String value = isInput ? null : cell.value();
                // Upper-casing makes "b2" and "B2" the same address for the duplicate check;
                // header addresses are already upper case.
                addEntry(c, entries, names, addresses, cell.cell().toUpperCase(), cell.name(), type, value, errors);
            }
        }
        return entries;
    }

    private static void addEntry(FlowIr.ComponentIr c, List<CellEntry> entries, Set<String> names, Set<String> addresses,
                                 String address, String name, String type, String value, List<String> errors) {
        // The name is checked first, so an entry with a duplicate name does not reserve its
        // address. Header entries are added first, so a clashing cells[] entry is the one
        // reported.
        if (!names.add(name)) {
            errors.add("component '" + c.name() + "': excel single-cell name must be unique: " + name);
            return;
        }
        if (!addresses.add(address)) {
            errors.add("component '" + c.name() + "': excel single-cell address is used more than once: " + address);
            return;
        }
        entries.add(new CellEntry(address, name, type, value));
    }

    /**
     * The table's effective start cell. {@code excel.startCell} wins when set. Otherwise the table starts at
     * {@code A2} with {@code excel.headerRow} (leaving the row above for the header), else at {@code A1}.
     */
    private static String effectiveStartCell(FlowIr.ExcelEmfIr emf, boolean isInput) {
        if (!StringUtil.isEmpty(emf.startCell())) {
            // The start cell is returned as written, not upper-cased; columnLettersOf upper-cases
            // it for the index math.
            return emf.startCell();
        }
        return Boolean.TRUE.equals(emf.headerRow()) ? "A2" : "A1";
    }

    /** The row number of a cell reference like {@code B3}, or 1 when not parseable. */
    private static int rowOf(String cell) {
        if (cell == null) {
            return 1;
        }
        int i = 0;
        while (i < cell.length() && Character.isLetter(cell.charAt(i))) {
            i++;
        }
        try {
            return Integer.parseInt(cell.substring(i));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /**
     * Null and blank-named fields are dropped, so column positions count only named fields.
     */
    private static List<FlowIr.FieldIr> nonEmptyFields(FlowIr.StreamIr fieldSource) {
        List<FlowIr.FieldIr> fields = new ArrayList<>();
        for (FlowIr.FieldIr f : fieldSource.fields()) {
            if (f != null && !StringUtil.isEmpty(f.name())) {
                fields.add(f);
            }
        }
        return fields;
    }

    private static String columnLettersOf(String cell) {
        StringBuilder sb = new StringBuilder();
        if (cell != null) {
            for (int i = 0; i < cell.length() && Character.isLetter(cell.charAt(i)); i++) {
                sb.append(Character.toUpperCase(cell.charAt(i)));
            }
        }
        // A reference with no leading letters is treated as column A.
        return sb.length() > 0 ? sb.toString() : "A";
    }

    // 1-based column index: A→1, Z→26, AA→27.
    private static int columnIndex(String letters) {
        // This expects upper-case letters, which columnLettersOf guarantees.
        int value = 0;
        for (int i = 0; i < letters.length(); i++) {
            value = value * 26 + (letters.charAt(i) - 'A' + 1);
        }
        return value;
    }

    // Column letters for a 1-based index.
    private static String columnLetters(int index) {
        StringBuilder sb = new StringBuilder();
        // This uses the same letter scheme as CellRef.columnLetters but takes a 1-based index:
        // 1→"A", 27→"AA", and 0 or below→"".
        for (int n = index; n > 0; n /= 26) {
            n -= 1;
            sb.append((char) ('A' + n % 26));
        }
        return sb.reverse().toString();
    }
}
