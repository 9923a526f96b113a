/*
 * Converts a flow intermediate model (FlowIr) into a serialized flow XML string, or into a list of
 * error messages. build rejects a flow without components, runs structure validation, enriches
 * each component with Platio and then kintone metadata, and computes a layout. It then builds a
 * Flow root holding flow properties, a description, variables, one Component per named component
 * and Link elements, in that order. Every step writes to one shared error list, and any collected
 * error discards the finished document. Component details for mappers, RDB writers, Excel and PDF
 * are handed to separate helper builders.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.value.Value;
import com.infoteria.fenratra.value.ValueConvertException;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FlowXfpBuilder {

    /**
     * Fallback type for a field whose type is empty in buildFieldElement; package-visible so other
     * builders in this package can use it.
     */
    static final String DEFAULT_FIELD_TYPE = Value.TYPE_STRING.toString();

    /**
     * Used by appendFlowProperties when FlowSettings gives no timeout.
     */
    private static final int DEFAULT_TIMEOUT_SECONDS = 180;

    private static final String DEFAULT_LOG_LEVEL = "default";

    /**
     * This and the next two defaults apply only when the matching FlowSettings value is null.
     */
    private static final boolean DEFAULT_OUTPUT_LOG = true;

    private static final boolean DEFAULT_CLOSE_SESSION = true;

    private static final boolean DEFAULT_HTTP_EXECUTE = false;

    /**
     * Per component type, properties added only when the component does not declare a property of
     * that name; e.g. a "REST" component without JsonConverterType gets a property with text
     * "component". Types not listed here get nothing.
     */
    private static final Map<String,Map<String,String>> AUTO_FILLED_PROPERTIES = Map.of(
        "REST", Map.of("JsonConverterType", "component"),
        "Mapper2", Map.of("MvMode", "2"),
        "MultiFieldMapper", Map.of("MvMode", "2")
    );

    private final Set<String> _componentTypes;

    /**
     * Handed to MapperXfpBuilder when a component has a mapper, while the component types go to
     * FlowStructureValidator.
     */
    private final Set<String> _functionTypes;

    /**
     * Stores the given sets as they are.
     */
    public FlowXfpBuilder(Set<String> componentTypes, Set<String> functionTypes) {
        _componentTypes = componentTypes;
        _functionTypes = functionTypes;
    }

    /**
     * Success is signalled only by a non-null flowXml; a failure carries null XML and the
     * collected errors.
     */
    public record BuildResult(
        String flowXml,
        List<String> errors
    ) {

        static BuildResult success(String flowXml) {
            return new BuildResult(flowXml, List.of());
        }

        static BuildResult failure(List<String> errors) {
            return new BuildResult(null, errors);
        }

        public boolean isSuccess() {
            return flowXml != null;
        }
    }

    public BuildResult build(FlowIr flow, PlatioMetadataIndex platioIndex, KintoneMetadataIndex kintoneIndex,
            String locale) {
        // Passes null as the PDF template source.
        return build(flow, platioIndex, kintoneIndex, locale, null);
    }

    public BuildResult build(FlowIr flow, PlatioMetadataIndex platioIndex, KintoneMetadataIndex kintoneIndex,
            String locale, PdfTemplateSource pdfTemplates) {
        // One list shared by validation, enrichment and every build step, so one call reports all
        // problems together.
        List<String> errors = new ArrayList<>();
        // With a null flow or a null or empty component list, nothing else runs and the result
        // holds this single error.
        if (flow == null || flow.components() == null || flow.components().isEmpty()) {
            errors.add("flow has no components");
            return BuildResult.failure(errors);
        }
        // Validation errors do not stop the build; they are only checked after the whole document
        // is built.
        FlowStructureValidator.validate(flow, _componentTypes, errors);
        List<FlowIr.ComponentIr> components = new ArrayList<>();
        for (FlowIr.ComponentIr c : flow.components()) {
            if (c == null) {
                // Null entries are dropped silently, without an error.
                continue;
            }
            // Kintone enrichment works on the result of Platio enrichment, so this order fixes
            // which result the kintone step sees.
            FlowIr.ComponentIr enriched = PlatioXfpEnricher.enrich(c, platioIndex, errors);
            enriched = KintoneXfpEnricher.enrich(enriched, kintoneIndex, errors);
            components.add(enriched);
        }
        // Insertion-ordered set of non-empty component names, with duplicates collapsed; it is
        // passed to the mapper builder.
        Set<String> names = new LinkedHashSet<>();
        for (FlowIr.ComponentIr c : components) {
            if (!StringUtil.isEmpty(c.name())) {
                names.add(c.name());
            }
        }
        // Positions are looked up by component name, so a component absent from the returned map
        // gets no x/y attributes.
        Map<String, FlowLayout.Position> layout = FlowLayout.layout(components, flow.links());
        Document doc = newDocument();
        Element flowEl = XfpDom.fe(doc, "Flow");
        XfpDom.declareNamespaces(flowEl);
        // The root id and name are always the fixed value "Flow1".
        flowEl.setAttribute("id", "Flow1");
        flowEl.setAttribute("name", "Flow1");
        doc.appendChild(flowEl);
        appendFlowProperties(doc, flowEl, flow);
        appendDescription(doc, flowEl, flow.explanation());
        appendFlowVariables(doc, flowEl, flow, errors);
        for (FlowIr.ComponentIr c : components) {
            // Unnamed components are skipped here without an error, although they still took part
            // in layout and are passed to each builder as allComponents.
            if (StringUtil.isEmpty(c.name())) {
                continue;
            }
            flowEl.appendChild(buildComponent(doc, c, components, flow.links(), names,
                layout.get(c.name()), errors, locale, pdfTemplates));
        }
        appendLinks(doc, flowEl, flow.links());
        // Even a fully built document is thrown away when any step recorded an error.
        if (!errors.isEmpty()) {
            return BuildResult.failure(errors);
        }
        return BuildResult.success(serialize(doc));
    }

    private void appendFlowProperties(Document doc, Element flowEl, FlowIr flow) {
        // A missing settings object is treated as all-null settings, so every default applies.
        FlowIr.FlowSettings s = flow.settings() != null ? flow.settings() :
            new FlowIr.FlowSettings(null, null, null, null, null);
        int timeout = s.timeoutSeconds() != null ? s.timeoutSeconds() : DEFAULT_TIMEOUT_SECONDS;
        appendSimpleProperty(doc, flowEl, "Timeout", String.valueOf(timeout));
        Element logSettings = XfpDom.fe(doc, "Property");
        logSettings.setAttribute("name", "LogSettings");
        logSettings.setAttribute("unfold", "true");
        // LogName is always written with no text.
        appendSimpleProperty(doc, logSettings, "LogName", null);
        appendSimpleProperty(doc, logSettings, "LogLevel",
            s.logLevel() != null ? s.logLevel() : DEFAULT_LOG_LEVEL);
        boolean outputLog = s.outputLog() != null ? s.outputLog().booleanValue() : DEFAULT_OUTPUT_LOG;
        appendSimpleProperty(doc, logSettings, "OutputDefault", Boolean.toString(outputLog));
        flowEl.appendChild(logSettings);
        boolean closeSession = s.closeSession() != null ? s.closeSession().booleanValue() : DEFAULT_CLOSE_SESSION;
        appendSimpleProperty(doc, flowEl, "CloseSession", Boolean.toString(closeSession));
        boolean httpExecute = s.httpExecute() != null ? s.httpExecute().booleanValue() : DEFAULT_HTTP_EXECUTE;
        appendSimpleProperty(doc, flowEl, "HttpExecute", Boolean.toString(httpExecute));
    }

    private void appendDescription(Document doc, Element flowEl, String explanation) {
        // A Description element is always written; with a null explanation its Text property is
        // empty.
        Element desc = XfpDom.fb(doc, "Description");
        desc.setAttribute("visible", "false");
        Element text = XfpDom.fb(doc, "Property");
        text.setAttribute("name", "Text");
        if (explanation != null) {
            text.setTextContent(explanation);
        }
        desc.appendChild(text);
        flowEl.appendChild(desc);
    }

    private void appendFlowVariables(Document doc, Element flowEl, FlowIr flow, List<String> errors) {
        List<FlowIr.FlowVariableIr> variables = flow.variables();
        // A null or empty variable list writes no Variables element at all.
        if (variables == null || variables.isEmpty()) {
            return;
        }
        Element varsEl = XfpDom.fe(doc, "Variables");
        Set<String> seen = new LinkedHashSet<>();
        for (FlowIr.FlowVariableIr v : variables) {
            // Each rejected variable adds one error and is left out, but the loop goes on so later
            // variables are still checked.
            if (v == null || StringUtil.isEmpty(v.name())) {
                errors.add("flow variable has no name");
                continue;
            }
            // The first variable with a name is kept; each later one with the same name is
            // reported as a duplicate.
            if (!seen.add(v.name())) {
                errors.add("duplicate flow variable: " + v.name());
                continue;
            }
            Value.Type type = Value.strToType(v.type());
            // A null result from strToType means the type string is not recognised.
            if (type == null) {
                errors.add("flow variable " + v.name() + " has unknown type: " + v.type());
                continue;
            }
            String def = v.defaultValue();
            // An empty default and the literal "(null)" both mean no default, so no default
            // attribute is written.
            if (def != null && (def.isEmpty() || def.equals("(null)"))) {
                def = null;
            }
            if (def != null) {
                try {
                    // The Value is built only to test that the default converts to the type and is
                    // then discarded; a conversion failure rejects the variable.
                    new Value(type, def);
                } catch (ValueConvertException e) {
                    errors.add("flow variable " + v.name() + " has invalid default for " + v.type() + ": " + def);
                    continue;
                }
            }
            Element fieldEl = XfpDom.fe(doc, "Field");
            fieldEl.setAttribute("name", v.name());
            // Writes the type string as given, not the parsed type.
            fieldEl.setAttribute("type", v.type());
            if (def != null) {
                fieldEl.setAttribute("default", def);
            }
            // Only an explicit false marks the variable private, and only an explicit true sets
            // readonly; null leaves both attributes out.
            if (Boolean.FALSE.equals(v.runtimeInput())) {
                fieldEl.setAttribute("access", "private");
            }
            if (Boolean.TRUE.equals(v.readonly())) {
                fieldEl.setAttribute("readonly", "true");
            }
            varsEl.appendChild(fieldEl);
        }
        // If every variable was rejected, no empty Variables element is added.
        if (varsEl.hasChildNodes()) {
            flowEl.appendChild(varsEl);
        }
    }

    /**
     * Builds the component's children in this order: explicit properties, auto-filled properties,
     * mapper elements, categories, RDB writer field inputs, then either the Excel or PDF part or
     * the generic Input/Output streams.
     */
    private Element buildComponent(Document doc, FlowIr.ComponentIr c,
            List<FlowIr.ComponentIr> allComponents, List<FlowIr.LinkIr> links, Set<String> names,
            FlowLayout.Position pos, List<String> errors, String locale, PdfTemplateSource pdfTemplates) {
        Element el = XfpDom.fe(doc, "Component");
        // With a null position the component gets no coordinate attributes.
        if (pos != null) {
            XfpDom.setFbAttr(el, "x", String.valueOf(pos.x()));
            XfpDom.setFbAttr(el, "y", String.valueOf(pos.y()));
        }
        el.setAttribute("name", c.name());
        // A null type becomes an empty type attribute.
        el.setAttribute("type", c.type() != null ? c.type() : "");
        if (c.properties() != null) {
            for (FlowIr.PropertyIr p : c.properties()) {
                if (p == null || StringUtil.isEmpty(p.name())) {
                    continue;
                }
                el.appendChild(buildProperty(doc, p));
            }
        }
        // Runs after the explicit properties are written, and adds only names those properties
        // lack.
        appendAutoFilledProperties(doc, el, c);
        FlowIr.StreamIr output = c.output();
        // With a mapper, the stream returned by the mapper builder replaces c.output(), even when
        // it is null.
        if (c.mapper() != null) {
            output = MapperXfpBuilder.appendMapper(doc, el, c, links, names, _functionTypes, allComponents, errors);
        }
        // The RDB writer derivation is consulted only when no output stream exists yet.
        if (output == null) {
            output = RdbWriterXfpBuilder.deriveOutput(c, errors, locale);
        }
        if (c.categories() != null) {
            for (FlowIr.CategoryIr cat : c.categories()) {
                if (cat == null || StringUtil.isEmpty(cat.name())) {
                    continue;
                }
                el.appendChild(buildCategory(doc, cat));
            }
        }
        RdbWriterXfpBuilder.appendFieldInputs(doc, el, c, errors);
        // Excel is checked before PDF, and in both domains the generic Input/Output streams are
        // not written here.
        if (ExcelXfpBuilder.isExcelDomain(c)) {
            ExcelXfpBuilder.appendExcel(doc, el, c, errors);
        } else if (PdfXfpBuilder.isPdfDomain(c)) {
            PdfXfpBuilder.appendPdf(doc, el, c, pdfTemplates, errors);
        } else {
            if (c.input() != null) {
                el.appendChild(buildStream(doc, "Input", c.input(), null));
            }
            if (output != null) {
                el.appendChild(buildStream(doc, "Output", output, null));
            }
        }
        return el;
    }

    /**
     * Children take precedence over value: a property with a non-empty children list is written as
     * an unfolded group of simple properties and its own value is ignored.
     */
    static Element buildProperty(Document doc, FlowIr.PropertyIr p) {
        Element el = XfpDom.fe(doc, "Property");
        el.setAttribute("name", p.name());
        if (p.children() != null && !p.children().isEmpty()) {
            el.setAttribute("unfold", "true");
            for (FlowIr.SubPropertyIr child : p.children()) {
                if (child == null || StringUtil.isEmpty(child.name())) {
                    continue;
                }
                appendSimpleProperty(doc, el, child.name(), child.value());
            }
        } else if (p.value() != null) {
            el.setTextContent(p.value());
        }
        return el;
    }

    /**
     * Each non-null row with attributes becomes a Row element whose XML attributes are the named
     * attrs, with a null value written as an empty string. Rows with null attrs are skipped.
     */
    static Element buildCategory(Document doc, FlowIr.CategoryIr cat) {
        Element el = XfpDom.fe(doc, "AdditionalProp");
        el.setAttribute("name", cat.name());
        if (cat.rows() != null) {
            for (FlowIr.RowIr row : cat.rows()) {
                if (row == null || row.attrs() == null) {
                    continue;
                }
                Element rowEl = XfpDom.fe(doc, "Row");
                for (FlowIr.AttrIr a : row.attrs()) {
                    if (a == null || StringUtil.isEmpty(a.name())) {
                        continue;
                    }
                    rowEl.setAttribute(a.name(), a.value() != null ? a.value() : "");
                }
                el.appendChild(rowEl);
            }
        }
        return el;
    }

    /**
     * The direction string becomes the element name, e.g. "Input" or "Output"; the alias attribute
     * is written only when it is not null.
     */
    static Element buildStream(Document doc, String direction, FlowIr.StreamIr stream, String alias) {
        Element dirEl = XfpDom.fe(doc, direction);
        if (alias != null) {
            dirEl.setAttribute("alias", alias);
        }
        Element streamEl = XfpDom.fe(doc, "Stream");
        if (!StringUtil.isEmpty(stream.format())) {
            streamEl.setAttribute("format", stream.format());
        }
        if (stream.properties() != null) {
            for (FlowIr.PropertyIr p : stream.properties()) {
                if (p == null || StringUtil.isEmpty(p.name())) {
                    continue;
                }
                streamEl.appendChild(buildProperty(doc, p));
            }
        }
        // For CSV streams with fields, FieldCount is added unless the stream already declares it;
        // e.g. three fields give FieldCount "3".
        if ("CSV".equals(stream.format()) && stream.fields() != null && !stream.fields().isEmpty()
                && !hasProperty(stream.properties(), "FieldCount")) {
            appendSimpleProperty(doc, streamEl, "FieldCount", String.valueOf(stream.fields().size()));
        }
        // FieldDef is added whenever the field list is non-empty, even if buildFieldElement drops
        // every entry.
        if (stream.fields() != null && !stream.fields().isEmpty()) {
            Element fieldDef = XfpDom.fe(doc, "FieldDef");
            for (FlowIr.FieldIr f : stream.fields()) {
                Element fieldEl = buildFieldElement(doc, f);
                if (fieldEl != null) {
                    fieldDef.appendChild(fieldEl);
                }
            }
            streamEl.appendChild(fieldDef);
        }
        dirEl.appendChild(streamEl);
        return dirEl;
    }

    /**
     * Recursive: a null or unnamed field returns null, and the caller leaves it out together with
     * all its children.
     */
    private static Element buildFieldElement(Document doc, FlowIr.FieldIr f) {
        if (f == null || StringUtil.isEmpty(f.name())) {
            return null;
        }
        Element fieldEl = XfpDom.fe(doc, "Field");
        fieldEl.setAttribute("name", f.name());
        // An empty type falls back to DEFAULT_FIELD_TYPE.
        fieldEl.setAttribute("type", !StringUtil.isEmpty(f.type()) ? f.type() : DEFAULT_FIELD_TYPE);
        if (Boolean.TRUE.equals(f.repeat())) {
            fieldEl.setAttribute("repeat", "true");
        }
        if (!StringUtil.isEmpty(f.nodeType())) {
            fieldEl.setAttribute("nodeType", f.nodeType());
        }
        if (f.start() != null) {
            fieldEl.setAttribute("start", String.valueOf(f.start()));
        }
        if (f.length() != null) {
            fieldEl.setAttribute("length", String.valueOf(f.length()));
        }
        if (f.children() != null) {
            for (FlowIr.FieldIr child : f.children()) {
                Element childEl = buildFieldElement(doc, child);
                if (childEl != null) {
                    fieldEl.appendChild(childEl);
                }
            }
        }
        return fieldEl;
    }

    /**
     * A null list writes no links.
     */
    private void appendLinks(Document doc, Element flowEl, List<FlowIr.LinkIr> links) {
        if (links == null) {
            return;
        }
        // Numbering counts only links actually written; e.g. if the second of three links has no
        // "to", the others become Link1 and Link2.
        int seq = 1;
        for (FlowIr.LinkIr l : links) {
            if (l == null || StringUtil.isEmpty(l.from()) || StringUtil.isEmpty(l.to())) {
                continue;
            }
            Element linkEl = XfpDom.fe(doc, "Link");
            linkEl.setAttribute("name", "Link" + seq++);
            Element input = XfpDom.fe(doc, "Input");
            // The link's source component goes into the Input element and its target into the
            // Output element.
            input.setAttribute("name", l.from());
            if (!StringUtil.isEmpty(l.fromState())) {
                input.setAttribute("state", l.fromState());
            }
            if (!StringUtil.isEmpty(l.fromConnector())) {
                input.setAttribute("connector", l.fromConnector());
            }
            linkEl.appendChild(input);
            Element output = XfpDom.fe(doc, "Output");
            output.setAttribute("name", l.to());
            if (!StringUtil.isEmpty(l.toConnector())) {
                output.setAttribute("connector", l.toConnector());
            }
            linkEl.appendChild(output);
            Element line = XfpDom.fb(doc, "Line");
            line.setAttribute("type", "Direct");
            linkEl.appendChild(line);
            flowEl.appendChild(linkEl);
        }
    }

    /**
     * Components with a null type, or a type not in AUTO_FILLED_PROPERTIES, get no extra
     * properties.
     */
    private static void appendAutoFilledProperties(Document doc, Element el, FlowIr.ComponentIr c) {
        if (c.type() == null) {
            return;
        }
        Map<String,String> auto = AUTO_FILLED_PROPERTIES.get(c.type());
        if (auto == null) {
            return;
        }
        for (Map.Entry<String,String> e : auto.entrySet()) {
            // Checks only the names of the component's top-level properties.
            if (!hasProperty(c, e.getKey())) {
                appendSimpleProperty(doc, el, e.getKey(), e.getValue());
            }
        }
    }

    static void appendSimpleProperty(Document doc, Element parent, String name, String value) {
        Element el = XfpDom.fe(doc, "Property");
        el.setAttribute("name", name);
        // A null value leaves the Property element with no text.
        if (value != null) {
            el.setTextContent(value);
        }
        parent.appendChild(el);
    }

    static boolean hasProperty(FlowIr.ComponentIr c, String name) {
        return hasProperty(c.properties(), name);
    }

    /**
     * Linear search by exact name; a null list gives false and null entries are skipped.
     */
    static boolean hasProperty(List<FlowIr.PropertyIr> properties, String name) {
        if (properties == null) {
            return false;
        }
        for (FlowIr.PropertyIr p : properties) {
            if (p != null && name.equals(p.name())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Namespace-aware builder. A configuration failure is thrown as IllegalStateException instead
     * of being added to the error list.
     */
    private static Document newDocument() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException("Failed to create XML document builder", e);
        }
    }

    /**
     * Writes indented XML without an XML declaration into a string. A transform failure is thrown
     * as IllegalStateException, not returned in BuildResult.
     */
    private static String serialize(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter writer = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(writer));
            return writer.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException("Failed to serialize flow XML", e);
        }
    }
}
