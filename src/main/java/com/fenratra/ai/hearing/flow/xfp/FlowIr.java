package com.fenratra.ai.hearing.flow.xfp;

import java.util.List;

/**
 * Intermediate representation of one flow as a tree of plain records: components, the links between
 * them, flow-level settings and flow variables.
 *
 * <p><b>Nested properties.</b> A {@link PropertyIr} holds its literal value directly, or a list of
 * {@link SubPropertyIr} children. Nesting is exactly two levels (property → sub-property); a
 * sub-property carries only a value, never children.
 *
 * <p><b>Field roles.</b> A {@link FieldIr} may carry a {@code role}; the known role codes are
 * {@link FieldIr#ROLE_KEY}, {@link FieldIr#ROLE_INSERT}, {@link FieldIr#ROLE_UPDATE} and
 * {@link FieldIr#ROLE_COMPARE}.
 */
public record FlowIr(String explanation, List<ComponentIr> components, List<LinkIr> links,
        FlowSettings settings, List<FlowVariableIr> variables) {

    /** Constructor for callers that declare no flow-level variables. */
    public FlowIr(String explanationArg, List<ComponentIr> componentsArg, List<LinkIr> linksArg,
            FlowSettings settingsArg) {
        // Variables are null here, not an empty list, so readers of variables() must handle null
        // as "no variables".
        this(explanationArg, componentsArg, linksArg, settingsArg, null);
    }

    /**
     * Flow-level settings, modeled separately from {@link ComponentIr} properties.
     *
     * <p>All fields are nullable; null means "unset".
     */
    public record FlowSettings(Integer timeoutSeconds, String logLevel, Boolean outputLog,
            Boolean closeSession, Boolean httpExecute) {}

    /**
     * Flow-scoped variable.
     *
     * <p>{@code runtimeInput} and {@code readonly} are optional and may be null.
     */
    public record FlowVariableIr(String name, String type, String defaultValue,
            Boolean runtimeInput, Boolean readonly) {

        /** Constructor for callers that never author readonly variables. */
        public FlowVariableIr(String nameArg, String typeArg, String defaultValueArg, Boolean runtimeInputArg) {
            // readonly stays null (unset) rather than false.
            this(nameArg, typeArg, defaultValueArg, runtimeInputArg, null);
        }
    }

    /** One component instance. */
    public record ComponentIr(String name, String type, List<PropertyIr> properties, List<CategoryIr> categories,
                              StreamIr input, StreamIr output, MapperIr mapper, ExcelEmfIr excel, PdfPcfIr pdf) {

        /** Constructor for components without a PDF/PCF payload. */
        public ComponentIr(String nameArg, String typeArg, List<PropertyIr> propertiesArg,
                List<CategoryIr> categoriesArg, StreamIr inputArg, StreamIr outputArg, MapperIr mapperArg,
                ExcelEmfIr excelArg) {
            // pdf is null for these components, so consumers must null-check pdf() before reading
            // template data.
            this(nameArg, typeArg, propertiesArg, categoriesArg, inputArg, outputArg, mapperArg, excelArg, null);
        }

        /** Returns the value of the first property named {@code propertyName}, or null if none. */
        public String propertyValue(String propertyName) {
            // A null property list is treated like a list without the property, so both cases
            // return null.
            if (properties == null) {
                return null;
            }
            for (PropertyIr p : properties) {
                // Null entries are skipped. propertyName must be non-null or equals throws. When
                // names repeat, only the first match counts.
                if (p != null && propertyName.equals(p.name())) {
                    // For a nested property this is its own value, often null, so a null result
                    // cannot tell "absent" from "has only children".
                    return p.value();
                }
            }
            return null;
        }
    }

    /**
     * One component property. A property has either a literal value or a list of sub-property
     * {@linkplain SubPropertyIr children}.
     *
     * @param name     property key
     * @param value    literal value text
     * @param children nested sub-properties (two-level tree)
     */
    public record PropertyIr(String name, String value, List<SubPropertyIr> children) {}

    /**
     * A sub-property of a nested property. Mirrors {@link PropertyIr} one level down: it carries only
     * a literal value, never children.
     *
     * @param name  sub-property key
     * @param value literal value text
     */
    public record SubPropertyIr(String name, String value) {}

    /** One category block of a component: a named table of {@link RowIr rows}. */
    public record CategoryIr(String name, List<RowIr> rows) {}

    /** One row of a category table. */
    public record RowIr(List<AttrIr> attrs) {}

    /** One attribute on a row. */
    public record AttrIr(String name, String value) {}

    /** One side (input or output) of a component's field tree. */
    public record StreamIr(String format, List<FieldIr> fields, List<PropertyIr> properties) {}

    /**
     * One field of a stream. A group node is modelled as a field with {@code children} and a
     * non-null {@code nodeType}. {@code role} is an optional field role; null omits it.
     */
    public record FieldIr(String name, String type, Boolean repeat, String nodeType,
            Integer start, Integer length, String role, List<FieldIr> children) {

        /** Field role codes. */
        public static final String ROLE_KEY = "key";
        /**
         * Roles are plain strings. The record does not check them against these codes, so any text
         * is carried through.
         */
        public static final String ROLE_INSERT = "insert";
        public static final String ROLE_UPDATE = "update";
        public static final String ROLE_COMPARE = "compare";

        /** Field without children. */
        public FieldIr(String fieldName, String fieldType, Boolean isRepeat, String node,
                Integer startPos, Integer len, String fieldRole) {
            // children is null, not an empty list, for a leaf field.
            this(fieldName, fieldType, isRepeat, node, startPos, len, fieldRole, null);
        }
    }

    /** One link between two components. */
    public record LinkIr(String from, String to, String fromState, String fromConnector, String toConnector) {}

    /**
     * A mapper: pass-through flag, direct field mappings and map functions.
     *
     * <p>A source field may be marked {@link MapSourceIr#multiField()}; {@link #multiFields} lists
     * the related multi-value fields.
     */
    public record MapperIr(Boolean passStream, List<MappingIr> mappings, List<MapFunctionIr> functions,
                           List<String> multiFields) {

        /** {@link #multiFields} defaults to null. */
        public MapperIr(Boolean passStreamArg, List<MappingIr> mappingsArg,
                        List<MapFunctionIr> functionsArg) {
            // multiFields is null, not empty, when no multi-value fields are declared.
            this(passStreamArg, mappingsArg, functionsArg, null);
        }
    }

    /** One direct mapping into a target field. */
    public record MappingIr(MapSourceIr source, MapTargetIr target) {}

    /** Source side of a mapping: an upstream component field, or a function result / constant. */
    public record MapSourceIr(String component, String field, String function,
                              String constValue, String constType, Integer output, String property,
                              String streamVariable, String flowVariable, Boolean multiField) {

        /** Constructor for single-valued sources. */
        public MapSourceIr(String componentName, String fieldName, String functionName,
                           String constValueArg, String constTypeArg, Integer outputArg,
                           String propertyArg, String streamVariableArg, String flowVariableArg) {
            // Every shorter overload below passes a prefix of the canonical parameter list and
            // nulls the rest. The chain ends here, so multiField is always null through them.
            this(componentName, fieldName, functionName, constValueArg, constTypeArg, outputArg,
                    propertyArg, streamVariableArg, flowVariableArg, null);
        }

        /** Shortcut for sources without output/property/stream-variable/flow-variable. */
        public MapSourceIr(String componentName, String fieldName, String functionName,
                           String constValueArg, String constTypeArg) {
            // Routes through the nine-argument constructor, so output, property, streamVariable,
            // flowVariable and multiField all end up null.
            this(componentName, fieldName, functionName, constValueArg, constTypeArg, null, null, null, null);
        }

        /** Constructor for sources with a function output index. */
        public MapSourceIr(String componentName, String fieldName, String functionName,
                           String constValueArg, String constTypeArg, Integer outputArg) {
            // Routes through the nine-argument constructor; property, streamVariable, flowVariable
            // and multiField stay null.
            this(componentName, fieldName, functionName, constValueArg, constTypeArg, outputArg,
                    null, null, null);
        }

        /** Constructor for property sources. */
        public MapSourceIr(String componentName, String fieldName, String functionName,
                           String constValueArg, String constTypeArg, Integer outputArg,
                           String propertyArg) {
            // Routes through the nine-argument constructor; streamVariable, flowVariable and
            // multiField stay null.
            this(componentName, fieldName, functionName, constValueArg, constTypeArg, outputArg,
                    propertyArg, null, null);
        }

        /** Constructor for stream-variable sources. */
        public MapSourceIr(String componentName, String fieldName, String functionName,
                           String constValueArg, String constTypeArg, Integer outputArg,
                           String propertyArg, String streamVariableArg) {
            // Routes through the nine-argument constructor; flowVariable and multiField stay null.
            this(componentName, fieldName, functionName, constValueArg, constTypeArg, outputArg,
                    propertyArg, streamVariableArg, null);
        }
    }

    /**
     * Target side of a mapping: a field on a downstream component, a component property, or a flow
     * variable ({@link #flowVariable()}).
     */
    public record MapTargetIr(String field, String type, String component, String property,
                              String flowVariable, Boolean multiField) {

        /** Constructor for single-valued targets. */
        public MapTargetIr(String fieldArg, String typeArg, String componentArg, String propertyArg,
                           String flowVariableArg) {
            // multiField is null, not false, for these targets.
            this(fieldArg, typeArg, componentArg, propertyArg, flowVariableArg, null);
        }

        /** Constructor for targets without a flow variable. */
        public MapTargetIr(String fieldArg, String typeArg, String componentArg, String propertyArg) {
            // Routes through the five-argument constructor, so both flowVariable and multiField
            // are null.
            this(fieldArg, typeArg, componentArg, propertyArg, null, null);
        }
    }

    /** A map function reference with its properties and arguments. */
    public record MapFunctionIr(String name, String type, List<PropertyIr> properties, List<MapSourceIr> args) {}

    /**
     * Excel/EMF template-sheet payload.
     *
     * <p>{@code startCell}, {@code endRow}, {@code expand} and {@code headerRow} are optional and may
     * be null.
     */
    public record ExcelEmfIr(String sheetName, String startCell, Integer endRow, Boolean expand,
                             Boolean headerRow, List<ExcelCellIr> cells) {

        /** Constructor without header row, cells or expand flag. */
        public ExcelEmfIr(String sheetNameArg, String startCellArg, Integer endRowArg) {
            // expand, headerRow and cells are all null. cells is null rather than an empty list.
            this(sheetNameArg, startCellArg, endRowArg, null, null, null);
        }

        /** Constructor that leaves {@code expand} unset. */
        public ExcelEmfIr(String sheetNameArg, String startCellArg, Integer endRowArg,
                          Boolean headerRowArg, List<ExcelCellIr> cellsArg) {
            // The canonical order puts expand before headerRow, so the null fills the fourth slot
            // even though this overload takes headerRow fourth.
            this(sheetNameArg, startCellArg, endRowArg, null, headerRowArg, cellsArg);
        }
    }

    /** Scalar-cell fill for an Excel/EMF template sheet. */
    public record ExcelCellIr(String cell, String name, String value, String type) {}

    /**
     * PDF/PCF template-sheet payload.
     *
     * <p>{@code topPage}, {@code bodyPage} and {@code bottomPage} are optional page sections;
     * {@code pageSetup} holds page/header/footer settings.
     */
    public record PdfPcfIr(String templatePath, String sheetName, String area, List<PdfCellIr> cells,
            List<PdfRecordAreaIr> recordAreas, List<PdfImageIr> images,
            PdfPageIr topPage, PdfPageIr bodyPage, PdfPageIr bottomPage, PdfPageSetupIr pageSetup) {
    }

    /** Optional page section of a PDF/PCF payload. */
    public record PdfPageIr(String sheetName, String area, List<PdfCellIr> cells,
            List<PdfRecordAreaIr> recordAreas, List<PdfImageIr> images) {
    }

    /** PDF page setup: paper, orientation, scaling, centering, margins and header/footer. */
    public record PdfPageSetupIr(String paperSize, String orientation, Boolean fitToPage,
            Boolean keepAspect, Boolean centerHorizontally, Boolean centerVertically,
            Integer marginTopMm, Integer marginBottomMm, Integer marginLeftMm,
            Integer marginRightMm, Integer marginHeaderMm, Integer marginFooterMm,
            PdfHeaderFooterIr headerFooter) {
    }

    /** Header/footer text for the left, center and right positions. */
    public record PdfHeaderFooterIr(String headerLeft, String headerCenter, String headerRight,
            String footerLeft, String footerCenter, String footerRight) {
    }

    /**
     * Scalar-cell fill for a PDF/PCF template sheet.
     *
     * @param cell source cell address such as {@code B2}
     * @param name output field name
     * @param value cell value
     */
    public record PdfCellIr(String cell, String name, String value) {
    }

    /**
     * Picture mapping for a PDF/PCF template sheet.
     *
     * @param picture source picture name in the template
     * @param name output image name
     */
    public record PdfImageIr(String picture, String name) {
    }

    /** Record-area fill for a PDF/PCF template sheet; columns map to {@linkplain PdfFieldIr fields}. */
    public record PdfRecordAreaIr(String name, String area, List<PdfFieldIr> fields) {
    }

    /**
     * One column-to-field binding inside a {@linkplain PdfRecordAreaIr record area}.
     *
     * @param column template column letter such as {@code D}
     * @param name output field name
     */
    public record PdfFieldIr(String column, String name) {
    }
}
