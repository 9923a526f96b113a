package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Generates the PDFModule (PDF2) component node from an Excel layout template for
 * {@link FlowXfpBuilder}.
 *
 * The {@code pdf} block carries the template path and, for each page, its sheet name and print area,
 * plus where each value comes from. Besides the single page layout, the flow may declare top / body /
 * bottom page layouts ({@code topPage}, {@code bodyPage}, {@code bottomPage}); each page is emitted as
 * its own {@code <component>} inside the {@code <viewtemplate>}.
 *
 * From the sheet geometry the builder emits the border lines and cell texts ({@code <body>}), merged
 * cells, wrap and shrink-to-fit flags, and the pictures ({@code <images>}) read from the template.
 *
 * Rows:
 * <ul>
 * <li>each single cell ({@code pdf.cells}, allowed anywhere in the page area) → a row in the
 * {@code <AdditionalProp name="Cell">} category.</li>
 * <li>each record area ({@code pdf.recordAreas}) → a {@code <table>} pinned to that area; every row
 * of the area expands the area's column→field map.</li>
 * </ul>
 */
final class PdfXfpBuilder {

    static final String TYPE_PDF = "PDF2";

    /** AdditionalProp category of the single-cell values. */
    private static final String CELL_CATEGORY = "Cell";

    /** AdditionalProp category of the images. */
    private static final String IMAGE_CATEGORY = "Image";

    // CellRef.Cell / CellRef.Range live in the shared CellRef helper.
    // PdfPageLayout (the grid → PCF coordinate conversion in points) and PdfSheetGeometry (the sheet
    // facts) carry the geometry.

    /** The default border style, which is written without a {@code penstyle} attribute. */
    private static final String DEFAULT_PEN_STYLE = "xlContinuous";

    /** Points per millimetre. */
    private static final double MM_TO_PT = 2.834645669291339;

    /** Paper orientation values accepted in {@code pdf.pageSetup.orientation}. */
    private static final String ORIENTATION_PORTRAIT = "portrait";
    private static final String ORIENTATION_LANDSCAPE = "landscape";

    /** The path of the single page layout. */
    private static final String SINGLE_PAGE_PATH = "pdf";

    /** Excel header/footer format codes that PDF reproduces; anything else is rejected. */
    private static final Set<Character> HEADER_FOOTER_CODES = Set.of('A', 'D', 'T', 'P', 'N', '&', '"');

    private PdfXfpBuilder() {}

    /** Whether this is the PDFModule (= the {@code pdf} block is present). */
    static boolean isPdfDomain(FlowIr.ComponentIr c) {
        // Only the presence of the pdf block counts here. appendPdf rejects the block when the
        // type is not PDF2.
        return c.pdf() != null;
    }

    /**
     * Reads the Excel layout template for each page and appends the PDFModule definition to the
     * component. Every problem is reported on {@code errors} rather than emitting a wrong element.
     */
    static void appendPdf(
        Document doc, Element componentEl, FlowIr.ComponentIr c, PdfTemplateSource templates, List<String> errors
    ) {
        if (!TYPE_PDF.equals(c.type())) {
            errors.add(prefix(c) + "pdf is only allowed for type " + TYPE_PDF);
            return;
        }
        // This counts errors reported so far, because the list may already hold errors from other
        // components. Only errors added after this point stop this component.
        int before = errors.size();

        // IR-only checks first, so every error is reported even when the template is unavailable.
        Spec spec = validateIr(c, errors);

        // validateIr returns null only after adding an error, so from here on spec is non-null.
        if (errors.size() != before) {
            return;
        }
        // The template source is checked after the IR checks, so that IR errors are still reported
        // in a context that cannot read templates.
        if (templates == null) {
            errors.add(prefix(c) + "pdf layout generation is not available in this context");
            return;
        }

        // Read each page's sheet from the template and resolve its layout and images.
        List<ResolvedPage> pages = new ArrayList<>();

        // Each page reads its own sheet, even when several pages share the template file. A
        // failing page does not stop the loop, so every page's read and layout errors are reported
        // together.
        for (PageSpec page : spec.pages()) {
            PdfTemplateSource.Result template = templates.read(c.pdf().templatePath(), page.ir().sheetName());

            if (!template.isSuccess()) {
                errors.add(prefix(c) + page.errorPrefix() + template.error());
                continue;
            }
            PdfPageLayout.Result layoutResult = PdfPageLayout.of(template.geometry(), page.area(), spec.overrides());

            if (!layoutResult.isSuccess()) {
                errors.add(prefix(c) + page.errorPrefix() + layoutResult.error());
                continue;
            }
            // Image errors are added to the list, but the page is still collected here. The check
            // that follows stops the build whenever any image failed.
            pages.add(new ResolvedPage(page, layoutResult.layout(), resolveImages(c, page, template.geometry(), errors)));
        }

        // When the build runs, every page has resolved, so pages.get(0) is always the single page
        // layout.
        if (errors.size() != before) {
            return;
        }
        // At this point pages holds the single layout first, followed by top, body and bottom in
        // pageRefs order.
        build(doc, componentEl, c, pages);
    }

    /**
     * Checks the {@code pdf} block (template path, overflow pages, each page and the page setup) and
     * returns the validated pages and page-setup overrides, so that every problem is reported in full.
     * Null when anything is invalid.
     */
    private static Spec validateIr(FlowIr.ComponentIr c, List<String> errors) {
        FlowIr.PdfPcfIr pdf = c.pdf();
        int before = errors.size();

        if (StringUtil.isEmpty(pdf.templatePath())) {
            errors.add(prefix(c) + "pdf.templatePath (Excel template under the user home) is required");
        }
        validateOverflowSlots(c, pdf, errors);

        if (errors.size() != before) {
            return null;
        }
        // Each page of the flow — the single layout first, then the optional top / body / bottom layouts.
        List<PageSpec> pages = new ArrayList<>();

        // Every page is validated, even after an earlier one fails, so that all page errors are
        // reported in one pass.
        for (PageRef ref : pageRefs(pdf)) {
            PageSpec page = validatePage(c, ref.path(), ref.page(), errors);

            if (page != null) {
                pages.add(page);
            }
        }
        PdfPageLayout.Overrides overrides = validatePageSetup(c, errors);

        if (errors.size() != before) {
            return null;
        }
        // Cross-page checks run only when every page validated. That guarantees pages.get(0) is
        // the single layout and no page is missing from the list.
        validateAcrossPages(c, pages, errors);

        if (errors.size() != before) {
            return null;
        }
        return new Spec(pages, overrides);
    }

    /** Each page of the flow, in page order: the single layout first, then the optional top, body and bottom layouts. */
    private static List<PageRef> pageRefs(FlowIr.PdfPcfIr pdf) {
        List<PageRef> refs = new ArrayList<>();
        // The single layout is always the first page, built from the top-level pdf fields. It is
        // present even when overflow pages are declared.
        refs.add(new PageRef(SINGLE_PAGE_PATH, new FlowIr.PdfPageIr(
            pdf.sheetName(),
            pdf.area(),
            pdf.cells(),
            pdf.recordAreas(),
            pdf.images()
        )));

        if (pdf.topPage() != null) {
            refs.add(new PageRef("pdf.topPage", pdf.topPage()));
        }

        if (pdf.bodyPage() != null) {
            refs.add(new PageRef("pdf.bodyPage", pdf.bodyPage()));
        }

        if (pdf.bottomPage() != null) {
            refs.add(new PageRef("pdf.bottomPage", pdf.bottomPage()));
        }
        return refs;
    }

    /**
     * Checks the overflow pages: when any of top / body / bottom is declared, top and body must both
     * be given, {@code pdf.recordAreas} must be given, and the body page must have record areas.
     */
    private static void validateOverflowSlots(
        FlowIr.ComponentIr c, FlowIr.PdfPcfIr pdf, List<String> errors
    ) {
        if (pdf.topPage() == null && pdf.bodyPage() == null && pdf.bottomPage() == null) {
            return;
        }
        // A top page without a body page, or a body page without a top page, is rejected. A bottom
        // page on its own fails here too.
        if (pdf.topPage() == null || pdf.bodyPage() == null) {
            errors.add(prefix(c) + "pdf.topPage and pdf.bodyPage must be given together "
                + "(records that overflow the top page need a body page to continue on)");
        }

        // The top-level record areas are required because every other page's record area names
        // must match them.
        if (isEmptyRecordAreas(pdf.recordAreas())) {
            errors.add(prefix(c) + "pdf.recordAreas is required when overflow pages are used "
                + "(the record area names of the single page are the ones written on every page)");
        }

        // The body page needs record areas of its own; top and bottom pages do not.
        if (pdf.bodyPage() != null && isEmptyRecordAreas(pdf.bodyPage().recordAreas())) {
            errors.add(prefix(c) + "pdf.bodyPage.recordAreas is required "
                + "(the body page repeats until every record is written)");
        }
    }

    private static boolean isEmptyRecordAreas(List<FlowIr.PdfRecordAreaIr> areas) {
        return areas == null || areas.isEmpty();
    }

    /**
     * Checks one page layout (the single layout, or the top, body or bottom page) — its sheet name,
     * area, single cells, and record areas. Returns null when anything is invalid, with every problem
     * reported.
     */
    private static PageSpec validatePage(
        FlowIr.ComponentIr c, String path, FlowIr.PdfPageIr page, List<String> errors
    ) {
        int before = errors.size();

        if (StringUtil.isEmpty(page.sheetName())) {
            errors.add(prefix(c) + path + ".sheetName is required");
        }
        // The area is parsed even when the sheet name is missing, so that both errors are reported
        // at once.
        CellRef.Range area = CellRef.parseRange(page.area());

        if (area == null) {
            errors.add(prefix(c) + path + ".area must be a cell range like B3:F25 (the print area of the page)");
        }

        if (errors.size() != before) {
            return null;
        }
        // Cells and record areas are both checked before returning, so their errors are reported
        // together. The area is non-null here.
        List<CellSpec> cells = validateCells(c, path, page, area, errors);
        List<RecordSpec> records = validateRecords(c, path, page, area, errors);

        if (errors.size() != before) {
            return null;
        }
        return new PageSpec(path, page, area, cells, records);
    }

    /**
     * Checks the page layouts against the single layout: every record area name on another page must
     * be one {@code pdf.recordAreas} defines, and every field it uses must be defined by that same
     * record area. Shared single-cell names must also agree on their value across all pages.
     */
    private static void validateAcrossPages(
        FlowIr.ComponentIr c, List<PageSpec> pages, List<String> errors
    ) {
        // Index 0 is the single layout, and its record areas are the reference for every other
        // page.
        PageSpec single = pages.get(0);

        // The loop starts at 1 because the single layout is not compared against itself.
        for (int i = 1; i < pages.size(); i++) {
            PageSpec page = pages.get(i);

            for (RecordSpec record : page.records()) {
                // Record area names are matched exactly and case-sensitively.
                RecordSpec origin = findRecord(single, record.name());

                if (origin == null) {
                    errors.add(prefix(c) + page.path() + " uses the record area name '" + record.name()
                        + "' which pdf.recordAreas does not define");
                    continue;
                }

                for (FieldSpec field : record.fields()) {
                    if (findField(origin, field.name()) == null) {
                        errors.add(prefix(c) + page.path() + " record area '" + record.name()
                            + "' uses the field name '" + field.name()
                            + "' which the same record area of pdf.recordAreas does not define");
                    }
                }
            }
        }
        validateCellValues(c, pages, errors);
    }

    /**
     * Rejects two pages giving the same named Cell row different default values: a Cell row holds a
     * single value, so one name must mean one value across all pages.
     */
    private static void validateCellValues(
        FlowIr.ComponentIr c, List<PageSpec> pages, List<String> errors
    ) {
        Map<String, String> values = new LinkedHashMap<>();

        for (PageSpec page : pages) {
            for (CellSpec cell : page.cells()) {
                // The first value seen for a name is kept, and a mismatching value is never
                // stored. Every later page is therefore compared with the earliest value.
                // Objects.equals treats two nulls as equal, but null and "" as different.
                if (values.containsKey(cell.name())
                    && !Objects.equals(values.get(cell.name()), cell.value())) {
                    errors.add(prefix(c) + page.path() + " gives the single cell '" + cell.name()
                        + "' a different value than another page does "
                        + "(the Cell category holds one value per name)");
                } else {
                    values.put(cell.name(), cell.value());
                }
            }
        }
    }

    private static RecordSpec findRecord(PageSpec page, String name) {
        for (RecordSpec record : page.records()) {
            if (record.name().equals(name)) {
                return record;
            }
        }
        return null;
    }

    private static FieldSpec findField(RecordSpec record, String name) {
        for (FieldSpec field : record.fields()) {
            if (field.name().equals(name)) {
                return field;
            }
        }
        return null;
    }

    private static List<CellSpec> validateCells(
        FlowIr.ComponentIr c, String pagePath, FlowIr.PdfPageIr page, CellRef.Range area, List<String> errors
    ) {
        List<CellSpec> cells = new ArrayList<>();
        // An absent cells list is not an error and yields no single cells.
        if (page.cells() == null) {
            return cells;
        }
        Set<String> names = new HashSet<>();

        for (int i = 0; i < page.cells().size(); i++) {
            FlowIr.PdfCellIr cell = page.cells().get(i);
            String path = pagePath + ".cells[" + i + "]";
            // A null entry is skipped without an error.
            if (cell == null) {
                continue;
            }
            CellRef.Cell parsed = CellRef.parseCell(cell.cell());

            if (parsed == null) {
                errors.add(prefix(c) + path + ".cell must be a cell reference like F3");
                continue;
            }

            if (!area.contains(parsed.row(), parsed.column())) {
                errors.add(prefix(c) + path + ".cell " + parsed.a1() + " is outside the page area " + area.a1());
                continue;
            }
            // An unnamed cell is named after its reference, so an unnamed F3 is called "F3". A
            // cell explicitly named "F3" elsewhere on the page then collides with it.
            String name = !StringUtil.isEmpty(cell.name()) ? cell.name() : parsed.a1();

            if (!names.add(name)) {
                errors.add(prefix(c) + pagePath + " single-cell name must be unique: " + name);
                continue;
            }
            cells.add(new CellSpec(parsed, name, cell.value()));
        }
        return cells;
    }

    private static List<RecordSpec> validateRecords(
        FlowIr.ComponentIr c, String pagePath, FlowIr.PdfPageIr page, CellRef.Range area, List<String> errors
    ) {
        List<RecordSpec> records = new ArrayList<>();
        List<FlowIr.PdfRecordAreaIr> areas = page.recordAreas();

        if (areas == null || areas.isEmpty()) {
            return records;
        }
        // The number of record areas decides whether names are required and whether names must be
        // XML element names.
        boolean multiple = areas.size() > 1;
        Set<String> names = new HashSet<>();

        for (int i = 0; i < areas.size(); i++) {
            FlowIr.PdfRecordAreaIr record = areas.get(i);
            String path = pagePath + ".recordAreas[" + i + "]";
            if (record == null) {
                continue;
            }
            String name = recordName(c, pagePath, record, path, multiple, names, errors);

            if (name == null) {
                continue;
            }
            CellRef.Range range = CellRef.parseRange(record.area());

            if (range == null) {
                errors.add(prefix(c) + path + ".area must be a cell range like B12:F21");
                continue;
            }

            // The whole record range must lie inside the page area, not just its first cell.
            if (!area.contains(range)) {
                errors.add(
                    prefix(c) + path + ".area " + range.a1() + " is outside the page area " + area.a1()
                );
                continue;
            }
            List<FieldSpec> fields = validateFields(c, record, range, path, multiple, errors);

            // An empty result means validateFields already reported an error, unless every field
            // entry was null. In that case the record area is dropped without a message.
            if (fields.isEmpty()) {
                continue;
            }
            records.add(new RecordSpec(name, range, fields));
        }
        return records;
    }

    /**
     * Returns the PCF {@code <table name>} of a record area, which with multiple record areas is also
     * the element name in the input XML. Every problem is reported on {@code errors}, and a null return
     * means "skip this record area".
     *
     * A single unnamed record area is called {@code Records}. With multiple record areas each name is
     * required and must be a valid XML element name; names must be unique on the page.
     */
    private static String recordName(
        FlowIr.ComponentIr c,
        String pagePath,
        FlowIr.PdfRecordAreaIr record,
        String path,
        boolean multiple,
        Set<String> names,
        List<String> errors
    ) {
        String name = record.name();

        if (StringUtil.isEmpty(name)) {
            if (multiple) {
                errors.add(prefix(c) + path + ".name is required when there are multiple record areas "
                    + "(it becomes the element name of the input XML)");
                return null;
            }
            // The default name "Records" is used only for a lone record area. It still passes
            // through the uniqueness set.
            name = "Records";
        } else if (!isXmlName(name)) {
            errors.add(prefix(c) + path + ".name '" + name
                + "' cannot be used as an XML element name "
                + "(no spaces or < > & \" ' /, and it cannot start with a digit, '.' or '-')");
            return null;
        }

        if (!names.add(name)) {
            errors.add(prefix(c) + pagePath + " record area name must be unique: " + name);
            return null;
        }
        return name;
    }

    /** Whether a non-empty string can be used as an XML element name (no whitespace or markup characters, no leading digit, '.' or '-'). */
    private static boolean isXmlName(String name) {
        // Precondition: the name is non-empty, since charAt(0) throws on an empty string.
        char first = name.charAt(0);

        if (first == '.' || first == '-' || (first >= '0' && first <= '9')) {
            return false;
        }
        // Only whitespace and the listed markup characters are rejected. Every other character
        // passes this check.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);

            if (Character.isWhitespace(ch) || "<>&\"'/".indexOf(ch) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static List<FieldSpec> validateFields(
        FlowIr.ComponentIr c,
        FlowIr.PdfRecordAreaIr record,
        CellRef.Range range,
        String path,
        boolean multiple,
        List<String> errors
    ) {
        List<FieldSpec> fields = new ArrayList<>();

        if (record.fields() == null || record.fields().isEmpty()) {
            errors.add(prefix(c) + path + ".fields is required (it maps record area columns to data fields)");
            return fields;
        }
        Set<String> names = new HashSet<>();

        for (int i = 0; i < record.fields().size(); i++) {
            FlowIr.PdfFieldIr field = record.fields().get(i);
            String fieldPath = path + ".fields[" + i + "]";
            if (field == null) {
                continue;
            }
            // A negative index means the column letters did not parse.
            int column = CellRef.columnIndex(field.column());

            if (column < 0) {
                errors.add(prefix(c) + fieldPath + ".column must be a column letter like E");
                continue;
            }

            // Both column bounds are inclusive. For B12:F21, columns B to F are accepted.
            if (column < range.firstColumn() || column > range.lastColumn()) {
                errors.add(prefix(c) + fieldPath + ".column " + CellRef.columnLetters(column)
                    + " is outside the record area " + range.a1());
                continue;
            }

            if (StringUtil.isEmpty(field.name())) {
                errors.add(prefix(c) + fieldPath + ".name is required "
                    + "(it must match a field name of the upstream stream)");
                continue;
            }

            // Field names must be XML names only when there are several record areas. Only then
            // does each field become an element of the XML input; otherwise it is a Record field.
            if (multiple && !isXmlName(field.name())) {
                errors.add(prefix(c) + fieldPath + ".name '" + field.name()
                    + "' cannot be used as an XML element name "
                    + "(with multiple record areas the input is XML; "
                    + "no spaces or < > & \" ' /, and it cannot start with a digit, '.' or '-')");
                continue;
            }

            // Duplicate names are rejected within one record area. Two names mapped to the same
            // column are not checked.
            if (!names.add(field.name())) {
                errors.add(prefix(c) + path + " uses the field name more than once: " + field.name());
                continue;
            }
            fields.add(new FieldSpec(column, field.name()));
        }
        return fields;
    }

    /**
     * Validates and collects the page-setup overrides (paper size, orientation, scaling, centering,
     * margins and header/footer). Each problem is reported on {@code errors}. The orientation is reduced
     * to a boolean here; an absent field stays null so the template's own value is kept.
     */
    private static PdfPageLayout.Overrides validatePageSetup(FlowIr.ComponentIr c, List<String> errors) {
        FlowIr.PdfPageSetupIr setup = c.pdf().pageSetup();

        if (setup == null) {
            return PdfPageLayout.Overrides.none();
        }

        // The paper size is checked only when given. The raw string is still passed on, but any
        // error stops the build first.
        if (!StringUtil.isEmpty(setup.paperSize())
            && PdfPageLayout.pcfPaperSize(setup.paperSize()) == null) {
            errors.add(prefix(c) + "pdf.pageSetup.paperSize must be one of "
                + "[A3, A4, A5, B4, B5, B6, Letter, Legal, Note]");
        }
        Boolean landscape = null;

        if (!StringUtil.isEmpty(setup.orientation())) {
            // Both orientation values are matched case-insensitively, so "Landscape" is accepted.
            if (ORIENTATION_LANDSCAPE.equalsIgnoreCase(setup.orientation())) {
                landscape = Boolean.TRUE;
            } else if (ORIENTATION_PORTRAIT.equalsIgnoreCase(setup.orientation())) {
                landscape = Boolean.FALSE;
            } else {
                errors.add(prefix(c) + "pdf.pageSetup.orientation must be portrait or landscape");
            }
        }
        // The header/footer text is only validated here. appendInformation later reads it again
        // from the IR.
        validateHeaderFooter(c, setup.headerFooter(), errors);

        // The margins are given in millimetres and converted to points here; a negative value is
        // reported rather than written into the XML.
        return new PdfPageLayout.Overrides(
            setup.paperSize(),
            landscape,
            setup.fitToPage(),
            setup.keepAspect(),
            setup.centerHorizontally(),
            setup.centerVertically(),
            millimetres(c, setup.marginLeftMm(), "marginLeftMm", errors),
            millimetres(c, setup.marginRightMm(), "marginRightMm", errors),
            millimetres(c, setup.marginTopMm(), "marginTopMm", errors),
            millimetres(c, setup.marginBottomMm(), "marginBottomMm", errors),
            millimetres(c, setup.marginHeaderMm(), "marginHeaderMm", errors),
            millimetres(c, setup.marginFooterMm(), "marginFooterMm", errors)
        );
    }

    /**
     * Converts one optional millimetre override to points. Absent stays null (the template value is
     * kept); a negative value is reported on {@code errors} and treated as absent.
     */
    private static Double millimetres(
        FlowIr.ComponentIr c, Integer value, String field, List<String> errors
    ) {
        if (value == null) {
            return null;
        }

        // Zero is allowed and yields a margin of 0.0 points.
        if (value < 0) {
            errors.add(prefix(c) + "pdf.pageSetup." + field + " must be 0 or greater");
            return null;
        }
        // One millimetre is 72 / 25.4 points. For example, 15 mm becomes about 42.52 pt and 10 mm
        // about 28.35 pt.
        return value * MM_TO_PT;
    }

    /**
     * Rejects a header/footer format code that PDF cannot reproduce. PDF supports {@code &P} (page),
     * {@code &N} (pages), {@code &A} (sheet name), {@code &D} (date), {@code &T} (time), {@code &&}
     * (literal &) and {@code &"font"}; any other code is an error.
     */
    private static void validateHeaderFooter(
        FlowIr.ComponentIr c, FlowIr.PdfHeaderFooterIr headerFooter, List<String> errors
    ) {
        if (headerFooter == null) {
            return;
        }
        // All six slots are checked, and each reports at most its first unsupported code.
        validateHeaderFooterSlot(c, headerFooter.headerLeft(), "headerLeft", errors);
        validateHeaderFooterSlot(c, headerFooter.headerCenter(), "headerCenter", errors);
        validateHeaderFooterSlot(c, headerFooter.headerRight(), "headerRight", errors);
        validateHeaderFooterSlot(c, headerFooter.footerLeft(), "footerLeft", errors);
        validateHeaderFooterSlot(c, headerFooter.footerCenter(), "footerCenter", errors);
        validateHeaderFooterSlot(c, headerFooter.footerRight(), "footerRight", errors);
    }

    private static void validateHeaderFooterSlot(
        FlowIr.ComponentIr c, String value, String slot, List<String> errors
    ) {
        if (StringUtil.isEmpty(value)) {
            return;
        }

        // The loop stops one character short of the end, so a lone trailing '&' is never checked.
        // Only the character straight after each '&' is tested, which means a '&"font"' code
        // passes on its opening quote alone.
        for (int i = 0; i < value.length() - 1; i++) {
            if (value.charAt(i) == '&' && !HEADER_FOOTER_CODES.contains(value.charAt(i + 1))) {
                errors.add(prefix(c) + "pdf.pageSetup.headerFooter." + slot + " uses '&"
                    + value.charAt(i + 1) + "' which PDF does not support "
                    + "(only &P, &N, &A, &D, &T, && and &\"font\")");
                // Only the first unsupported code of a slot is reported.
                return;
            }
            // A supported code's letter is skipped, so the second '&' of '&&' starts no code.
            if (value.charAt(i) == '&') {
                i++;
            }
        }
    }

    /**
     * Resolves a page's configured images against the pictures in the template sheet. Each configured
     * {@code picture} must name one of the sheet's pictures, be anchored inside the page's print area,
     * be in a format PDF can draw and be within the size limit; the image {@code name} defaults to the
     * picture name and must be unique on the page. Errors are reported in full. Returns only the images
     * that are valid to emit.
     */
    private static List<ResolvedImage> resolveImages(
        FlowIr.ComponentIr c, PageSpec page, PdfSheetGeometry geometry, List<String> errors
    ) {
        List<ResolvedImage> resolved = new ArrayList<>();
        List<FlowIr.PdfImageIr> images = page.ir().images();

        if (images == null || images.isEmpty()) {
            return resolved;
        }
        Set<String> names = new LinkedHashSet<>();

        for (int i = 0; i < images.size(); i++) {
            FlowIr.PdfImageIr image = images.get(i);
            String path = page.path() + ".images[" + i + "]";

            if (image == null) {
                continue;
            }

            if (StringUtil.isEmpty(image.picture())) {
                errors.add(prefix(c) + path + ".picture is required (the picture name in the template)");
                continue;
            }
            // Picture names are matched exactly. If the sheet has two pictures with the same name,
            // the first one wins.
            PdfSheetGeometry.Picture picture = findPicture(geometry, image.picture());

            if (picture == null) {
                errors.add(prefix(c) + path + ".picture not found in the template: " + image.picture());
                continue;
            }

            // Only the anchor cell must lie inside the page area. The picture itself may extend
            // past the area.
            if (!page.area().contains(picture.row(), picture.column())) {
                errors.add(prefix(c) + path + ".picture " + image.picture() + " is anchored outside the page area "
                    + page.area().a1());
                continue;
            }

            if (!picture.isSupportedFormat()) {
                errors.add(prefix(c) + path + ".picture " + image.picture() + " is a " + picture.format()
                    + " image; PDF only supports png and jpeg");
                continue;
            }

            if (!picture.isWithinSizeLimit()) {
                errors.add(prefix(c) + path + ".picture " + image.picture() + " is too large to embed (over 1MB)");
                continue;
            }
            // An unnamed image takes its picture name. Names must be unique only on this page;
            // pages may share a name.
            String name = !StringUtil.isEmpty(image.name()) ? image.name() : image.picture();

            if (!names.add(name)) {
                errors.add(prefix(c) + page.path() + " image name must be unique: " + name);
                continue;
            }
            resolved.add(new ResolvedImage(name, picture));
        }
        return resolved;
    }

    private static PdfSheetGeometry.Picture findPicture(PdfSheetGeometry geometry, String name) {
        for (PdfSheetGeometry.Picture picture : geometry.pictures()) {
            if (name.equals(picture.name())) {
                return picture;
            }
        }
        return null;
    }

    // --- emit ----------------------------------------------------------

    /**
     * Emits the whole PDF definition: {@code <Property name="PCF">} holding the {@code <viewtemplate>}
     * with one {@code <component>} per page — the single layout first, then any top / body / bottom
     * layouts — and a {@code <pdfsetting>}; then the Cell and Image AdditionalProp categories, then the
     * streams ({@code Input}, then {@code Output}).
     */
    private static void build(
        Document doc, Element componentEl, FlowIr.ComponentIr c, List<ResolvedPage> pages
    ) {
        Element pcf = XfpDom.fe(doc, "Property");
        pcf.setAttribute("name", "PCF");
        Element viewtemplate = doc.createElement("viewtemplate");
        viewtemplate.setAttribute("filename", c.pdf().templatePath());

        // Page templates: the single layout first, then any top / body / bottom page layout.
        for (ResolvedPage page : pages) {
            viewtemplate.appendChild(buildComponentNode(doc, c, page));
        }
        // <pdfsetting> follows the page templates, with an empty <security>.
        Element setting = doc.createElement("pdfsetting");
        setting.appendChild(doc.createElement("security"));
        viewtemplate.appendChild(setting);
        pcf.appendChild(viewtemplate);
        componentEl.appendChild(pcf);

        appendCellCategory(doc, componentEl, pages);
        appendImageCategory(doc, componentEl, pages);
        // Both streams are derived from the single layout, which is always pages.get(0).
        appendStreams(doc, componentEl, pages.get(0).spec());
    }

    /**
     * Builds one page's {@code <component>}: its page size, layout, scaling, margins and default font
     * as attributes, then the images, the record tables, the body (lines and texts), the header
     * (single-cell slots) and the header/footer information.
     */
    private static Element buildComponentNode(Document doc, FlowIr.ComponentIr c, ResolvedPage page) {
        PageSpec spec = page.spec();
        PdfPageLayout layout = page.layout();
        PdfSheetGeometry geometry = layout.geometry();
        Element node = doc.createElement("component");
        // The area is written as sheet name, '!', then the page range, for example
        // "<sheet>!B3:F25".
        node.setAttribute("area", geometry.sheetName() + "!" + spec.area().a1());
        node.setAttribute("name", geometry.sheetName());
        node.setAttribute("size", layout.paperSize());
        node.setAttribute("layout", layout.layout());
        node.setAttribute("xscale", PdfPageLayout.pt(layout.contentWidth()));
        node.setAttribute("yscale", PdfPageLayout.pt(layout.contentHeight()));
        node.setAttribute("leftspace", PdfPageLayout.pt(layout.leftMargin()));
        node.setAttribute("rightspace", PdfPageLayout.pt(layout.rightMargin()));
        node.setAttribute("upperspace", PdfPageLayout.pt(layout.topMargin()));
        node.setAttribute("underspace", PdfPageLayout.pt(layout.bottomMargin()));
        node.setAttribute("hmargin", PdfPageLayout.pt(layout.headerMargin()));
        node.setAttribute("fmargin", PdfPageLayout.pt(layout.footerMargin()));
        node.setAttribute("hcenter", String.valueOf(layout.centerHorizontally()));
        node.setAttribute("vcenter", String.valueOf(layout.centerVertically()));
        node.setAttribute("zoomToFit", String.valueOf(layout.fitToPage()));

        // The font and font size are written together, and only when the template has a default
        // font name.
        if (!StringUtil.isEmpty(layout.defaultFontName())) {
            node.setAttribute("font", layout.defaultFontName());
            node.setAttribute("fontsize", PdfPageLayout.pt(layout.defaultFontSize()));
        }

        // <images> is the first child, before the records and <body>.
        appendImages(doc, node, layout, page.images());
        appendRecords(doc, node, spec, layout);
        appendBody(doc, node, spec, layout);
        appendHeader(doc, node, spec, layout);
        // <information> comes last, after the header slots.
        appendInformation(doc, node, c, geometry);
        return node;
    }

    /**
     * Emits {@code <images>} for one page — one {@code <image>} per picture, with the picture bytes
     * base64-encoded as the element's text. The position is the picture's anchor cell corner plus its
     * offset, run through the same sheet→PCF conversion as every other element. The element is emitted
     * even when there are no images.
     */
    private static void appendImages(
        Document doc, Element node, PdfPageLayout layout, List<ResolvedImage> images
    ) {
        Element imagesEl = doc.createElement("images");

        for (ResolvedImage image : images) {
            PdfSheetGeometry.Picture picture = image.picture();
            Element el = doc.createElement("image");
            el.setAttribute("name", image.name());
            // The resource file name: the picture name with its format as the extension.
            el.setAttribute("file", picture.name() + "." + picture.format());
            // The anchor corner plus the picture offset are added in raw sheet units before
            // conversion. This keeps images aligned with the cell lines and texts.
            el.setAttribute("x", PdfPageLayout.pt(layout.convertX(layout.rawColumnX(picture.column()) + picture.offsetX())));
            el.setAttribute("y", PdfPageLayout.pt(layout.convertY(layout.rawRowY(picture.row()) + picture.offsetY())));
            el.setAttribute("width", PdfPageLayout.pt(layout.convertWidth(picture.width())));
            el.setAttribute("height", PdfPageLayout.pt(layout.convertHeight(picture.height())));
            // The picture bytes are embedded inline. Base64 grows them by 4/3, so a 1 MB picture
            // becomes about 1.33 MB of text.
            el.setTextContent(Base64.getEncoder().encodeToString(picture.data()));
            imagesEl.appendChild(el);
        }
        // <images> is appended even when empty, so it stays the first child.
        node.appendChild(imagesEl);
    }

    /**
     * Emits one {@code <table>} per configured record area, in configuration order, each pinned to its
     * own area; every row of the area contributes a {@code <record>}.
     */
    private static void appendRecords(Document doc, Element node, PageSpec spec, PdfPageLayout layout) {
        Element records = doc.createElement("records");

        for (RecordSpec record : spec.records()) {
            Element table = doc.createElement("table");
            table.setAttribute("area", layout.geometry().sheetName() + "!" + record.area().a1());
            table.setAttribute("name", record.name());

            // Each sheet row of the area becomes one <record>, and each record carries every
            // field. B12:F21 gives 10 records.
            for (int row = record.area().firstRow(); row <= record.area().lastRow(); row++) {
                Element rowEl = doc.createElement("record");
                rowEl.setAttribute("y", PdfPageLayout.pt(layout.rowTop(row)));
                rowEl.setAttribute("height", PdfPageLayout.pt(layout.rowHeight(row)));

                for (FieldSpec field : record.fields()) {
                    Element fieldEl = doc.createElement("field");
                    // Binds the upstream stream field by name.
                    fieldEl.setAttribute("name", field.name());
                    // A field's area is only its column letters, such as "E", not a full cell
                    // reference.
                    fieldEl.setAttribute("area", CellRef.columnLetters(field.column()));
                    appendTextGeometry(fieldEl, layout, row, field.column());
                    // The cell may be null. In that case appendTextFormat writes no format
                    // attributes, and the field keeps its geometry.
                    appendTextFormat(fieldEl, layout.geometry().cell(row, field.column()), layout);
                    rowEl.appendChild(fieldEl);
                }
                table.appendChild(rowEl);
            }
            records.appendChild(table);
        }
        node.appendChild(records);
    }

    /** Emits {@code <body>}: the border lines, then the cell texts. */
    private static void appendBody(Document doc, Element node, PageSpec spec, PdfPageLayout layout) {
        Element body = doc.createElement("body");
        appendLines(doc, body, spec, layout);
        appendBodyTexts(doc, body, spec, layout);
        node.appendChild(body);
    }

    /** One straight line segment per border edge the cell grid declares, per cell — top edges, then lefts. */
    private static void appendLines(Document doc, Element body, PageSpec spec, PdfPageLayout layout) {
        CellRef.Range area = spec.area();

        // The row loop runs to lastRow + 1 so that the bottom border of the last row is drawn, as
        // the top edge of the row below the area.
        for (int row = area.firstRow(); row <= area.lastRow() + 1; row++) {
            for (int column = area.firstColumn(); column <= area.lastColumn(); column++) {
                PdfSheetGeometry.Edge edge = layout.edge(row, column, PdfPageLayout.Side.TOP);
                // A top edge on any row of a merge but its first would cut a line through the
                // merged cell. Only the merge's first row keeps its top edge.
                if (edge == null || isInsideMergeRow(layout, row, column)) {
                    continue;
                }
                appendLine(doc, body, edge,
                    layout.convertX(layout.rawColumnX(column)), layout.convertY(layout.rawRowY(row)),
                    layout.convertX(layout.rawColumnX(column + 1)), layout.convertY(layout.rawRowY(row)));
            }
        }

        // The column loop runs to lastColumn + 1 so that the right border of the last column is
        // drawn, as the left edge of the column after the area.
        for (int column = area.firstColumn(); column <= area.lastColumn() + 1; column++) {
            for (int row = area.firstRow(); row <= area.lastRow(); row++) {
                PdfSheetGeometry.Edge edge = layout.edge(row, column, PdfPageLayout.Side.LEFT);
                // The same rule applies across columns. A left edge inside a merge is skipped, and
                // only the merge's first column keeps its left border.
                if (edge == null || isInsideMergeColumn(layout, row, column)) {
                    continue;
                }
                appendLine(doc, body, edge,
                    layout.convertX(layout.rawColumnX(column)), layout.convertY(layout.rawRowY(row)),
                    layout.convertX(layout.rawColumnX(column)), layout.convertY(layout.rawRowY(row + 1)));
            }
        }
    }

    private static void appendLine(
        Document doc, Element body, PdfSheetGeometry.Edge edge,
        double xstart, double ystart, double xend, double yend
    ) {
        Element line = doc.createElement("line");
        line.setAttribute("pensize", edge.penSize());

        // A null style and the default continuous style are both written without penstyle.
        if (edge.penStyle() != null && !DEFAULT_PEN_STYLE.equals(edge.penStyle())) {
            line.setAttribute("penstyle", edge.penStyle());
        }

        if (edge.color() != null) {
            line.setAttribute("color", edge.color());
        }
        line.setAttribute("xstart", PdfPageLayout.pt(xstart));
        line.setAttribute("ystart", PdfPageLayout.pt(ystart));
        line.setAttribute("xend", PdfPageLayout.pt(xend));
        line.setAttribute("yend", PdfPageLayout.pt(yend));
        body.appendChild(line);
    }

    private static boolean isInsideMergeRow(PdfPageLayout layout, int row, int column) {
        PdfSheetGeometry.Merge merge = layout.geometry().mergeAt(row, column);
        return merge != null && merge.firstRow() != row;
    }

    private static boolean isInsideMergeColumn(PdfPageLayout layout, int row, int column) {
        PdfSheetGeometry.Merge merge = layout.geometry().mergeAt(row, column);
        return merge != null && merge.firstColumn() != column;
    }

    /**
     * Emits a {@code <text>} per cell that has text or a background colour; a merged range is emitted
     * once, at its anchor cell. Cells filled at run time (single cells and record areas) carry no fixed
     * text content.
     */
    private static void appendBodyTexts(Document doc, Element body, PageSpec spec, PdfPageLayout layout) {
        CellRef.Range area = spec.area();

        for (int row = area.firstRow(); row <= area.lastRow(); row++) {
            for (int column = area.firstColumn(); column <= area.lastColumn(); column++) {
                PdfSheetGeometry.Merge merge = layout.geometry().mergeAt(row, column);
                // A merged range is written once, at its anchor cell. The other cells of the range
                // are skipped so that no text is drawn twice.
                if (merge != null && !merge.isAnchor(row, column)) {
                    continue;
                }
                PdfSheetGeometry.CellInfo cell = layout.geometry().cell(row, column);
                // A cell with neither text nor a background colour gets no <text>, even when it is
                // a single cell or lies in a record area. Such a cell then appears only as its
                // header slot or record field.
                if (cell == null || (cell.text() == null && cell.backColor() == null)) {
                    continue;
                }
                Element text = doc.createElement("text");
                appendTextGeometry(text, layout, row, column);
                appendTextFormat(text, cell, layout);
                // Cells filled at run time keep their geometry and format but drop the template
                // text. Otherwise any placeholder text in the template would be printed under the
                // run-time value.
                if (!isDynamic(spec, row, column)) {
                    // A cell with only a background colour gets a single space as its text.
                    text.setTextContent(cell.text() != null ? cell.text() : " ");
                }
                body.appendChild(text);
            }
        }
    }

    /** Emits {@code <header>}: one named, addressed {@code <text>} slot per single cell. */
    private static void appendHeader(Document doc, Element node, PageSpec spec, PdfPageLayout layout) {
        Element header = doc.createElement("header");

        for (CellSpec cell : spec.cells()) {
            Element text = doc.createElement("text");
            text.setAttribute("name", cell.name());
            // The single cell is written as a one-cell range, so F3 becomes "F3:F3".
            text.setAttribute("area", cell.cell().a1() + ":" + cell.cell().a1());
            appendTextGeometry(text, layout, cell.cell().row(), cell.cell().column());
            appendTextFormat(text, layout.geometry().cell(cell.cell().row(), cell.cell().column()), layout);
            header.appendChild(text);
        }
        node.appendChild(header);
    }

    /**
     * Emits {@code <information>}: the header/footer strings ({@code hleft / hcenter / hright /
     * fleft / fcenter / fright}), each a {@code <text>} carrying the format string verbatim. An explicit
     * {@code pdf.pageSetup.headerFooter} slot wins over the header/footer read from Excel; an empty slot
     * is omitted. The element itself is always emitted.
     */
    private static void appendInformation(
        Document doc, Element node, FlowIr.ComponentIr c, PdfSheetGeometry geometry
    ) {
        Element information = doc.createElement("information");
        PdfSheetGeometry.PageSetup setup = geometry.pageSetup();
        FlowIr.PdfHeaderFooterIr override =
            c.pdf().pageSetup() == null ? null : c.pdf().pageSetup().headerFooter();
        appendHeaderFooter(doc, information, "hleft",
            override == null ? null : override.headerLeft(), setup == null ? null : setup.headerLeft());
        appendHeaderFooter(doc, information, "hcenter",
            override == null ? null : override.headerCenter(), setup == null ? null : setup.headerCenter());
        appendHeaderFooter(doc, information, "hright",
            override == null ? null : override.headerRight(), setup == null ? null : setup.headerRight());
        appendHeaderFooter(doc, information, "fleft",
            override == null ? null : override.footerLeft(), setup == null ? null : setup.footerLeft());
        appendHeaderFooter(doc, information, "fcenter",
            override == null ? null : override.footerCenter(), setup == null ? null : setup.footerCenter());
        appendHeaderFooter(doc, information, "fright",
            override == null ? null : override.footerRight(), setup == null ? null : setup.footerRight());
        node.appendChild(information);
    }

    /** One {@code <text type="slot">} when the effective value (override first) is non-blank. */
    private static void appendHeaderFooter(
        Document doc, Element information, String type, String override, String fallback
    ) {
        // A non-empty override wins. An empty override falls back to the template's value, so an
        // override cannot blank a slot that Excel fills.
        String value = !StringUtil.isEmpty(override) ? override : fallback;

        if (StringUtil.isEmpty(value)) {
            return;
        }
        Element text = doc.createElement("text");
        text.setAttribute("type", type);
        text.setTextContent(value);
        information.appendChild(text);
    }

    /** x / y / width / height of the cell's rectangle, in points. */
    private static void appendTextGeometry(Element el, PdfPageLayout layout, int row, int column) {
        PdfPageLayout.Rect rect = layout.rect(row, column);
        el.setAttribute("x", PdfPageLayout.pt(rect.x()));
        el.setAttribute("y", PdfPageLayout.pt(rect.y()));
        el.setAttribute("width", PdfPageLayout.pt(rect.width()));
        el.setAttribute("height", PdfPageLayout.pt(rect.height()));
    }

    /**
     * Copies the cell's format onto the element: font, size, horizontal/vertical alignment, the bold,
     * italic, wrap and shrink flags, and the underline.
     */
    private static void appendTextFormat(
        Element el, PdfSheetGeometry.CellInfo cell, PdfPageLayout layout
    ) {
        // Without cell info, no format attributes are written, but the caller has already set the
        // geometry.
        if (cell == null) {
            return;
        }

        if (cell.fontName() != null) {
            el.setAttribute("font", cell.fontName());
        }

        if (cell.fontSize() != null) {
            // The font size goes through the layout's conversion, like every other measure, rather
            // than being copied as is.
            el.setAttribute("size", PdfPageLayout.pt(layout.convertFontSize(cell.fontSize())));
        }

        if (cell.hAlign() != null) {
            el.setAttribute("position", cell.hAlign());
        }

        if (cell.vAlign() != null) {
            el.setAttribute("valign", cell.vAlign());
        }

        // Flags are written only when true. False and null are both left out.
        if (Boolean.TRUE.equals(cell.bold())) {
            el.setAttribute("bold", "true");
        }

        if (Boolean.TRUE.equals(cell.italic())) {
            el.setAttribute("italic", "true");
        }

        if (Boolean.TRUE.equals(cell.wrap())) {
            el.setAttribute("wrap", "true");
        }

        if (Boolean.TRUE.equals(cell.shrink())) {
            el.setAttribute("shrink", "true");
        }

        if (cell.underline() != null) {
            el.setAttribute("under", cell.underline());
        }
    }

    /** Whether the cell is filled at run time: a single cell or inside a record area. */
    private static boolean isDynamic(PageSpec spec, int row, int column) {
        // A single cell matches by its exact row and column. A record area matches any cell inside
        // its range.
        for (CellSpec cell : spec.cells()) {
            if (cell.cell().row() == row && cell.cell().column() == column) {
                return true;
            }
        }

        for (RecordSpec record : spec.records()) {
            if (record.area().contains(row, column)) {
                return true;
            }
        }
        return false;
    }

    // --- categories and streams -----------------------------------------

    /** Emits the {@code Cell} category: one String row per single-cell name with its default value. */
    private static void appendCellCategory(
        Document doc, Element componentEl, List<ResolvedPage> pages
    ) {
        // A shared name keeps the first page's default (one cell name = one value, validated).
        Map<String, String> defaults = new LinkedHashMap<>();

        for (ResolvedPage page : pages) {
            for (CellSpec cell : page.spec().cells()) {
                // A null default is written as an empty string.
                defaults.putIfAbsent(cell.name(), cell.value() != null ? cell.value() : "");
            }
        }

        if (defaults.isEmpty()) {
            return;
        }
        Element category = XfpDom.fe(doc, "AdditionalProp");
        category.setAttribute("name", CELL_CATEGORY);

        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            Element row = XfpDom.fe(doc, "Row");
            row.setAttribute("Name", entry.getKey());
            row.setAttribute("Type", "String");
            row.setAttribute("Default", entry.getValue());
            category.appendChild(row);
        }
        componentEl.appendChild(category);
    }

    /**
     * Emits the {@code Image} category: one Binary row per image name used on the pages. Shared names
     * emit once.
     */
    private static void appendImageCategory(
        Document doc, Element componentEl, List<ResolvedPage> pages
    ) {
        // Insertion order keeps the rows in page order and drops shared names after their first
        // appearance.
        Set<String> names = new LinkedHashSet<>();

        for (ResolvedPage page : pages) {
            for (ResolvedImage image : page.images()) {
                names.add(image.name());
            }
        }

        if (names.isEmpty()) {
            return;
        }
        Element category = XfpDom.fe(doc, "AdditionalProp");
        category.setAttribute("name", IMAGE_CATEGORY);

        for (String name : names) {
            Element row = XfpDom.fe(doc, "Row");
            row.setAttribute("Name", name);
            row.setAttribute("Type", "Binary");
            category.appendChild(row);
        }
        componentEl.appendChild(category);
    }

    /** Emits the streams: {@code Input}, then an {@code Output} with a Binary stream. */
    private static void appendStreams(Document doc, Element componentEl, PageSpec spec) {
        // The input format is chosen from the single layout alone. Other pages may only reuse its
        // record area and field names, so its record areas describe every page.
        if (spec.records().size() > 1) {
            // Multiple record areas: the input is XML whose root holds one repeating element per
            // named record area.
            componentEl.appendChild(FlowXfpBuilder.buildStream(
                doc,
                "Input",
                new FlowIr.StreamIr("XML", List.of(xmlRootField(spec)), null),
                null
            ));
        } else {
            // At most one record area: a Record stream with that area's fields.
            componentEl.appendChild(recordInput(doc, spec));
        }
        // The output is always one Binary stream, whatever the input format.
        Element output = XfpDom.fe(doc, "Output");
        Element outputStream = XfpDom.fe(doc, "Stream");
        outputStream.setAttribute("format", "Binary");
        output.appendChild(outputStream);
        componentEl.appendChild(output);
    }

    /** A Record {@code Input} stream whose FieldDef holds the fields of the first record area, if any. */
    private static Element recordInput(Document doc, PageSpec spec) {
        Element input = XfpDom.fe(doc, "Input");
        Element inputStream = XfpDom.fe(doc, "Stream");
        inputStream.setAttribute("format", "Record");
        Element fieldDef = XfpDom.fe(doc, "FieldDef");

        // With no record areas, the FieldDef is emitted empty.
        if (!spec.records().isEmpty()) {
            for (FieldSpec field : spec.records().get(0).fields()) {
                Element fieldEl = XfpDom.fe(doc, "Field");
                fieldEl.setAttribute("name", field.name());
                fieldEl.setAttribute("type", "String");
                fieldDef.appendChild(fieldEl);
            }
        }
        inputStream.appendChild(fieldDef);
        input.appendChild(inputStream);
        return input;
    }

    /**
     * The XML {@code Input} root for multiple record areas: a {@code root} element whose children are
     * the named record areas (each repeating), each holding its fields as child elements.
     */
    private static FlowIr.FieldIr xmlRootField(PageSpec spec) {
        List<FlowIr.FieldIr> tables = new ArrayList<>();

        for (RecordSpec record : spec.records()) {
            List<FlowIr.FieldIr> fields = new ArrayList<>();

            for (FieldSpec field : record.fields()) {
                // Every field becomes a String element inside its record area element.
                fields.add(new FlowIr.FieldIr(field.name(), "String", null, "Element", null, null, null, null));
            }
            tables.add(new FlowIr.FieldIr(record.name(), "String", Boolean.TRUE, "Element", null, null, null, fields));
        }
        // The root element is always named "root", whatever the record area names are.
        return new FlowIr.FieldIr("root", "String", null, "Element", null, null, null, tables);
    }

    // --- small helpers ---------------------------------------------------

    private static String prefix(FlowIr.ComponentIr c) {
        return "component '" + c.name() + "': ";
    }

    /**
     * Everything validated up front: one validated page per declared page (the single page layout
     * first, then the optional top / body / bottom layouts), and the page-setup overrides shared by
     * all of them.
     */
    private record Spec(List<PageSpec> pages, PdfPageLayout.Overrides overrides) {}

    /** A flow page paired with its path ("pdf", "pdf.topPage", "pdf.bodyPage", "pdf.bottomPage"). */
    private record PageRef(String path, FlowIr.PdfPageIr page) {}

    /** A validated page: the flow page, its parsed print area, and the resolved single cells and record areas. */
    private record PageSpec(
        String path,
        FlowIr.PdfPageIr ir,
        CellRef.Range area,
        List<CellSpec> cells,
        List<RecordSpec> records
    ) {
        /** The prefix its own errors carry: the single layout reports without one, the other pages with their path. */
        String errorPrefix() {
            // The single layout's errors carry no page prefix. The other pages prefix their errors
            // with their path, such as "pdf.bodyPage: ".
            return SINGLE_PAGE_PATH.equals(path) ? "" : path + ": ";
        }
    }

    /** A validated single cell: its parsed reference, its unique name, and an optional default value. */
    private record CellSpec(CellRef.Cell cell, String name, String value) {}

    /** A validated page together with its layout and its resolved images — the emit unit. */
    private record ResolvedPage(
        PageSpec spec, PdfPageLayout layout, List<ResolvedImage> images
    ) {}

    /**
     * A validated record area: its unique name (the PCF {@code <table name>}), its parsed area, and the
     * resolved fields.
     */
    private record RecordSpec(String name, CellRef.Range area, List<FieldSpec> fields) {}

    /** A validated field: the column to read and the data field name. */
    private record FieldSpec(int column, String name) {}

    /** An emittable image: the unique image name and the sheet picture it draws. */
    private record ResolvedImage(String name, PdfSheetGeometry.Picture picture) {}
}
