/*
 * Builds the Mappings property of a mapper component as DOM elements: function boxes, plus links
 * that run from each source to a function argument or to a target field. appendMappings scans the
 * flow's links into the mapper and records each sending component's branch state and connector.
 * buildMappings then places functions in grid columns by depth, meaning how many function hops
 * feed them. It adds one link per function argument and per field mapping, and creates a CONST
 * function for every constant source. One BuildState per call holds the element lists, the names
 * already used and the counters, and every function element is written before any link element.
 */
package com.fenratra.ai.hearing.flow.xfp;

import com.infoteria.fenratra.util.StringUtil;
import com.infoteria.fenratra.util.rdb.SelectTokenizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Mapper の <i>Mappings</i> プロパティ([Function] と [Link] 要素)を組み立てる。
 */
final class MapperMappingsBuilder {

    /**
     * Only static helpers are used, so the class is never instantiated.
     */
    private MapperMappingsBuilder() {}

    /**
     * <i>Mappings</i> プロパティを el 配下に追加する。
     */
    static void appendMappings(Document doc, Element el,
                               FlowIr.ComponentIr c,
                               List<FlowIr.LinkIr> links) {
        // The MP:Mappings element goes inside a plain Property named Mappings, and both lookup
        // maps are taken from links that end at this component.
        Element mappingsProp = XfpDom.fe(doc, "Property");
        mappingsProp.setAttribute("name", "Mappings");
        mappingsProp.appendChild(buildMappings(doc, c,
                                               incomingBranchStates(c.name(), links),
                                               incomingConnectors(c.name(), links)));
        el.appendChild(mappingsProp);
    }

    /**
     * Mapper コンポーネント(mapperName)の入力元 コンポーネント名 -&gt; そのリンクの 分岐状態。
     */
    private static Map<String, String> incomingBranchStates(String mapperName,
                                                            List<FlowIr.LinkIr> links) {
        // A link is kept only when it ends at mapperName and has a non-empty from and fromState; a
        // null links list gives an empty map, so qualify adds no state suffix.
        Map<String, String> ret = new HashMap<>();
        if (links != null) {
            for (FlowIr.LinkIr l : links) {
                if (l == null || !mapperName.equals(l.to()) || StringUtil.isEmpty(l.from()) ||
                    StringUtil.isEmpty(l.fromState())) {
                    continue;
                }

                // 同じ送信元のリンクが複数あれば、後のリンクの状態で上書きされる
                ret.put(l.from(), l.fromState());
            }
        }
        return ret;
    }

    /**
     * Mapper コンポーネント(mapperName)の入力元 コンポーネント名 -&gt; そのリンクの From コネクタ。
     */
    private static Map<String, String> incomingConnectors(String mapperName,
                                                          List<FlowIr.LinkIr> links) {
        // Same filter as the branch states but on fromConnector; when one sender has several
        // links, the last one's connector wins.
        Map<String, String> ret = new HashMap<>();
        if (links != null) {
            for (FlowIr.LinkIr l : links) {
                if (l == null || !mapperName.equals(l.to()) || StringUtil.isEmpty(l.from()) ||
                    StringUtil.isEmpty(l.fromConnector())) {
                    continue;
                }

                ret.put(l.from(), l.fromConnector());
            }
        }
        return ret;
    }

    /**
     * Passes an empty connector map, so qualify can append only branch states, never a (connector)
     * suffix.
     */
    static Element buildMappings(Document doc, FlowIr.ComponentIr comp, Map<String, String> branchStates) {
        return buildMappings(doc, comp, branchStates, Map.of());
    }

    /**
     * コンポーネントを {@code <MP:Mappings/>} に変換する。branchStates[c] が {@code
     * c.B} を、connectors[c] が {@code c(K)} を与える。
     */
    static Element buildMappings(Document doc, FlowIr.ComponentIr comp, Map<String, String> branchStates,
                                 Map<String, String> connectors) {
        FlowIr.MapperIr m = comp.mapper();
        Element mp = XfpDom.mp(doc, "Mappings");
        // Holds all per-call state; the maps are used as given for qualify lookups.
        BuildState st = new BuildState(doc, branchStates, connectors);

        // A null function list is treated as empty, which still yields a Mappings element carrying
        // only field links.
        List<FlowIr.MapFunctionIr> fns = m.functions() != null ? m.functions() : List.of();
        // Every user function name is recorded before any CONST is made, so nextConstName skips
        // them; a user function called Const1 makes the first generated constant Const2.
        for (FlowIr.MapFunctionIr f : fns) {
            if (f != null && f.name() != null) {
                st._functionNames.add(f.name());
            }
        }

        // 関数を深さごとの列に配置し、同じ列の関数が重ならないよう行を進める
        Map<String, Integer> depths = functionDepths(fns);

        // CONST は深さ 0 の列に置くので、深さ 0 の関数が使う行の下から積む
        for (FlowIr.MapFunctionIr f : fns) {
            // _constRow starts at the total output ports of the depth-0 functions. For example, a
            // DateSplit in DateTime mode (8) and a default function (1) put the first CONST at row
            // 9, y = 16 + 9*68 = 628.
            if (f != null && f.name() != null &&
                depths.getOrDefault(f.name(), 0) == 0) {
                st._constRow += outputPorts(f);
            }
        }
        // Next free row for each depth column, keyed by depth.
        Map<Integer, Integer> columnRow = new HashMap<>();

        // 関数ボックスと各引数の入力リンク(引数 -> 関数)
        for (FlowIr.MapFunctionIr f : fns) {
            // Unnamed functions get no box and no argument links.
            if (f == null || f.name() == null) {
                continue;
            }
            // Link names in argument order; buildFunction lists them as Items, so the order
            // defines which argument each link fills.
            List<String> items = new ArrayList<>();
            if (f.args() != null) {
                for (FlowIr.MapSourceIr a : f.args()) {
                    // Each argument becomes a link whose Output names this function; a constant
                    // argument also adds its CONST element to the function list before this
                    // function's own element.
                    items.add(addSourceLink(st, a, funcOutput(doc, f.name())));
                }
            }

            // The row advances by the function's output-port count, so multi-port functions
            // reserve space. In the depth-1 column, a Split with Count 3 sits at row 0 (y 16) and
            // the next function at row 3 (y 220), both at x = 50 + 68 = 118.
            int d = depths.getOrDefault(f.name(), 0);
            int row = columnRow.getOrDefault(d, 0);
            columnRow.put(d, row + outputPorts(f));
            st._functionElements.add(buildFunction(doc, f.name(), f.type(), f.properties(), items,
                                                   FUNC_BASE_X + d * FUNC_GRID,
                                                   FUNC_BASE_Y + row * FUNC_GRID));
        }

        // フィールドリンク(mapping.source -> mapping.target)
        if (m.mappings() != null) {
            for (FlowIr.MappingIr mapping : m.mappings()) {
                // Mappings missing a source or a target are skipped without any element.
                if (mapping == null || mapping.source() == null || mapping.target() == null) {
                    continue;
                }
                // The returned link name is not needed here because target outputs are addressed
                // by table, not by name.
                addSourceLink(st, mapping.source(), targetOutput(doc, mapping));
            }
        }

        // 関数をすべて出力してからリンクを出力する
        for (Element f : st._functionElements) {
            // Functions, including CONSTs in creation order, come before all links in the output.
            mp.appendChild(f);
        }
        for (Element l : st._linkElements) {
            mp.appendChild(l);
        }
        return mp;
    }

    /* ---- リンクとソース入力 -------------------------------------------- */

    /**
     * ソースから output へのリンクを追加する。新しいリンクの名前を返す。
     */
    private static String addSourceLink(BuildState st, FlowIr.MapSourceIr src, Element output) {
        // Link numbers start at 1 and keep counting across both argument links and field links in
        // one call.
        String ln = "Link" + st._linkSeq++;
        Element link = XfpDom.mp(st._doc, "Link");
        link.setAttribute("name", ln);
        // The link's child order is Input, then Output, then a Direct line.
        link.appendChild(buildSourceInput(st, src));
        link.appendChild(output);
        Element line = XfpDom.fb(st._doc, "Line");
        line.setAttribute("type", "Direct");
        link.appendChild(line);
        st._linkElements.add(link);
        return ln;
    }

    /**
     * ソースに対する {@code <MP:Input/>}。定数は新しく追加される {@code CONST} 関数を、関数出力はその関数名を
     * 参照し、それ以外は x・y を 0 にして table 属性で参照先を指定する。
     */
    private static Element buildSourceInput(BuildState st, FlowIr.MapSourceIr src) {
        Document doc = st._doc;

        // Source kinds are tested in a fixed order (constant, function, property, stream variable,
        // flow variable, multiField, then plain field), and the first one that is set wins.
        if (src != null && src.constValue() != null) {
            // 定数ごとに CONST 関数を列 0 の次の行へ追加する
            String cn = nextConstName(st);
            // Each constant source gets its own CONST, even for repeated values, and it takes the
            // next single row in column 0.
            st._functionElements.add(buildConstFunction(doc, cn, src, FUNC_BASE_X,
                                                        FUNC_BASE_Y + (st._constRow++) * FUNC_GRID));
            st._functionNames.add(cn);
            Element in = XfpDom.mp(doc, "Input");
            in.setAttribute("name", cn);
            return in;
        }
        if (src != null && !StringUtil.isEmpty(src.function())) {
            Element in = XfpDom.mp(doc, "Input");
            in.setAttribute("name", src.function());
            // The connector attribute is written only for outputs above 1; a null output or output
            // 1 leaves it off.
            if (src.output() != null && src.output().intValue() > 1) {
                in.setAttribute("connector", String.valueOf(src.output()));
            }
            return in;
        }
        if (src != null && !StringUtil.isEmpty(src.property())) {
            Element in = XfpDom.mp(doc, "Input");
            XfpDom.setFbAttr(in, "x", "0");
            XfpDom.setFbAttr(in, "y", "0");
            // Component properties are referenced as CP/CP:comp/property, without the state or
            // connector qualification.
            in.setAttribute("table", "CP/CP:" + src.component() + "/" + src.property());
            return in;
        }
        if (src != null && !StringUtil.isEmpty(src.streamVariable())) {
            // ストリーム変数 -> SD/SD:<qcomp>/SD:V/<var>(RecordCount は SD:COUNT、RecordNo は SD:NO)
            Element in = XfpDom.mp(doc, "Input");
            XfpDom.setFbAttr(in, "x", "0");
            XfpDom.setFbAttr(in, "y", "0");
            String sv = src.streamVariable();
            // A stream variable RecordCount on component Read with state true gives
            // SD/SD:Read.true/SD:COUNT, and a variable X gives SD/SD:Read.true/SD:V/X.
            String tail = "RecordCount".equals(sv) ? "SD:COUNT"
                                                   : ("RecordNo".equals(sv) ? "SD:NO"
                                                                            : "SD:V/" + sv);
            in.setAttribute("table", "SD/SD:" +
                                     qualify(st, src.component()) + "/" +
                                     tail);
            return in;
        }
        // フロー変数 -> FV/<flowVariable>
        if (src != null && !StringUtil.isEmpty(src.flowVariable())) {
            Element in = XfpDom.mp(doc, "Input");
            XfpDom.setFbAttr(in, "x", "0");
            XfpDom.setFbAttr(in, "y", "0");
            in.setAttribute("table", "FV/" + src.flowVariable());
            return in;
        }
        // マルチフィールドソース(multiField)
        if (src != null && Boolean.TRUE.equals(src.multiField())) {
            // The table string for multi-field sources comes from
            // MultiFieldMapperXfpBuilder.inputTable for the component.
            Element in = XfpDom.mp(doc, "Input");
            XfpDom.setFbAttr(in, "x", "0");
            XfpDom.setFbAttr(in, "y", "0");
            in.setAttribute("table", MultiFieldMapperXfpBuilder.inputTable(src.component()));
            return in;
        }
        // コンポーネントのフィールド。分岐状態/コネクタで修飾する(.<state> と (<connector>))
        Element in = XfpDom.mp(doc, "Input");
        XfpDom.setFbAttr(in, "x", "0");
        XfpDom.setFbAttr(in, "y", "0");
        String comp = src != null ? src.component() : null;
        String field = src != null ? src.field() : null;
        in.setAttribute("table", "SD/SD:" + qualify(st, comp) + "/SD:F/" + field);
        return in;
    }

    /**
     * {@code SD} table 用のコンポーネント名。入力リンクの分岐状態があれば {@code .<state>} を、
     * コネクタがあれば {@code (<connector>)} を付ける。comp が null なら null。
     */
    private static String qualify(BuildState st, String comp) {
        if (comp == null) {
            return null;
        }
        // The state comes first and the connector second: component Read with state error and
        // connector 2 becomes Read.error(2).
        String q = comp;
        String state = st._incomingState.get(comp);
        if (!StringUtil.isEmpty(state)) {
            q = q + "." + state;
        }
        String con = st._incomingConnector.get(comp);
        if (!StringUtil.isEmpty(con)) {
            q = q + "(" + con + ")";
        }
        return q;
    }

    /**
     * 関数の引数へ向かうリンクの {@code <MP:Output/>}。
     */
    private static Element funcOutput(Document doc, String name) {
        // An argument link's output names only the function, with no coordinates or table.
        Element out = XfpDom.mp(doc, "Output");
        out.setAttribute("name", name);
        return out;
    }

    /**
     * マッピング先に対する {@code <MP:Output/>}。x・y を 0 にして table 属性で出力先を指定する。
     */
    private static Element targetOutput(Document doc, FlowIr.MappingIr mapping) {
        Element out = XfpDom.mp(doc, "Output");
        XfpDom.setFbAttr(out, "x", "0");
        XfpDom.setFbAttr(out, "y", "0");
        // Target kinds are tested in order: multiField, field, flow variable, then component
        // property.
        if (Boolean.TRUE.equals(mapping.target().multiField())) {
            // マルチフィールドターゲット(multiField)
            out.setAttribute("table", MultiFieldMapperXfpBuilder.outputTable());
        } else if (!StringUtil.isEmpty(mapping.target().field())) {
            // A target field carries no component part, unlike source field references.
            out.setAttribute("table", "SD/SD:F/" + mapping.target().field());
        } else if (!StringUtil.isEmpty(mapping.target().flowVariable())) {
            out.setAttribute("table", "FV/" + mapping.target().flowVariable());
        } else {
            out.setAttribute("table", "CP/CP:" +
                                      mapping.target().component() + "/" +
                                      mapping.target().property());
        }
        return out;
    }

    /* ---- 素子 -------------------------------------------------------------- */

    /**
     * 変換関数の {@code <MP:Function/>}。items は引数リンクの名前。
     */
    private static Element buildFunction(Document doc, String name, String type,
                                         List<FlowIr.PropertyIr> props, List<String> items,
                                         int x, int y) {
        // The function box is drawn at the given coordinates, which buildMappings takes from the
        // depth grid.
        Element fn = XfpDom.mp(doc, "Function");
        XfpDom.setFbAttr(fn, "x", String.valueOf(x));
        XfpDom.setFbAttr(fn, "y", String.valueOf(y));
        fn.setAttribute("name", name);
        fn.setAttribute("type", type);
        if (props != null) {
            for (FlowIr.PropertyIr p : props) {
                if (p == null || StringUtil.isEmpty(p.name())) {
                    continue;
                }
                // A property with children becomes an unfold group, a childless one becomes a
                // plain property, and unnamed ones are dropped.
                if (p.children() != null && !p.children().isEmpty()) {
                    appendMpPropertyGroup(doc, fn, p);
                } else {
                    appendMpProperty(doc, fn, p.name(), p.value());
                }
            }
        }
        // An Input element with one Item per argument link name is written only when the function
        // has arguments.
        if (!items.isEmpty()) {
            Element input = XfpDom.mp(doc, "Input");
            for (String item : items) {
                Element it = XfpDom.mp(doc, "Item");
                it.setTextContent(item);
                input.appendChild(it);
            }
            fn.appendChild(input);
        }
        return fn;
    }

    /**
     * 定数値とデータ型を持つ {@code CONST} 関数。データ型の指定がなければ既定のフィールド型を使う。
     */
    private static Element buildConstFunction(Document doc, String name, FlowIr.MapSourceIr src,
                                              int x, int y) {
        Element fn = XfpDom.mp(doc, "Function");
        XfpDom.setFbAttr(fn, "x", String.valueOf(x));
        XfpDom.setFbAttr(fn, "y", String.valueOf(y));
        fn.setAttribute("name", name);
        fn.setAttribute("type", "CONST");
        // Every CONST carries Data, DataType (falling back to FlowXfpBuilder.DEFAULT_FIELD_TYPE
        // when constType is empty) and EnableMetaCharacter set to false.
        appendMpProperty(doc, fn, "Data", src.constValue());
        appendMpProperty(doc, fn, "DataType", !StringUtil.isEmpty(src.constType())
                                                              ? src.constType()
                                                              : FlowXfpBuilder.DEFAULT_FIELD_TYPE);
        appendMpProperty(doc, fn, "EnableMetaCharacter", "false");
        return fn;
    }

    /**
     * ネストしたプロパティ: parent 配下の {@code <MP:Property name="Name" unfold="true"><MP:Property
     * .../></MP:Property>}。子プロパティがそれぞれ名前と値を持つ。
     */
    private static void appendMpPropertyGroup(Document doc, Element parent,
                                              FlowIr.PropertyIr group) {
        Element el = XfpDom.mp(doc, "Property");
        el.setAttribute("name", group.name());
        el.setAttribute("unfold", "true");
        // The only caller checks that children is non-null and non-empty before calling here;
        // unnamed children are skipped.
        for (FlowIr.SubPropertyIr c : group.children()) {
            if (c != null && !StringUtil.isEmpty(c.name())) {
                appendMpProperty(doc, el, c.name(), c.value());
            }
        }
        parent.appendChild(el);
    }

    /**
     * A null value gives an empty Property element with no text.
     */
    private static void appendMpProperty(Document doc, Element parent, String name, String value) {
        Element p = XfpDom.mp(doc, "Property");
        p.setAttribute("name", name);
        if (value != null) {
            p.setTextContent(value);
        }
        parent.appendChild(p);
    }

    /**
     * 既存の関数名と重ならない {@code Const<n>} の名前を返す。
     */
    private static String nextConstName(BuildState st) {
        // _constSeq persists through one build, so generated names keep rising (Const1, Const2,
        // and so on) and skip any name already taken.
        String n = "Const" + st._constSeq++;
        while (st._functionNames.contains(n)) {
            n = "Const" + st._constSeq++;
        }
        return n;
    }

    /* ---- 関数の深さ -------------------------------------------------------- */

    /**
     * 関数名 -&gt; 深さ。引数に他の関数がなければ 0、あればその最大の深さ + 1。
     */
    private static Map<String, Integer> functionDepths(List<FlowIr.MapFunctionIr> fns) {
        // Names map to definitions here; with a duplicate name the later definition decides the
        // depth, while buildMappings still lays out both.
        Map<String, FlowIr.MapFunctionIr> by = new LinkedHashMap<>();
        for (FlowIr.MapFunctionIr f : fns) {
            if (f != null && f.name() != null) {
                by.put(f.name(), f);
            }
        }
        Map<String, Integer> depth = new HashMap<>();
        for (String n : by.keySet()) {
            // Each depth comes from a memoized depth-first walk, starting with a fresh on-stack
            // set per root.
            depth.put(n, depthOf(n, by, depth, new LinkedHashSet<>()));
        }
        return depth;
    }

    private static int depthOf(String n, Map<String, FlowIr.MapFunctionIr> by,
                               Map<String, Integer> memo, Set<String> onStack) {
        Integer m = memo.get(n);
        if (m != null) {
            return m;
        }
        // When a cycle brings the walk back to a name on the stack, that edge counts as 0. If A
        // uses B and B uses A, walking from A gives B = 1 and A = 2.
        if (!onStack.add(n)) {
            return 0; // 循環参照を断つ
        }
        FlowIr.MapFunctionIr f = by.get(n);
        int d = 0;
        if (f != null && f.args() != null) {
            for (FlowIr.MapSourceIr a : f.args()) {
                // Arguments naming functions that are not in the list do not raise the depth.
                if (a == null || StringUtil.isEmpty(a.function()) || !by.containsKey(a.function())) {
                    continue;
                }
                d = Math.max(d, depthOf(a.function(), by, memo, onStack) + 1);
            }
        }
        onStack.remove(n);
        memo.put(n, d);
        return d;
    }

    /**
     * 関数の出力ポート数(配置で使う行数)。{@code DateSplit} は DateTime モードで 8、それ以外 4、
     * {@code FILENAME} は Get=Both で 2、{@code TABLE} 系は ValueColumn の列数、{@code TABLEDB} は
     * MultiFields=split のとき SELECT の列数、{@code Split} / {@code JavaInterpreter} は Count。
     */
    private static int outputPorts(FlowIr.MapFunctionIr f) {
        // A function with no type reserves a single row.
        String type = f.type();
        if (type == null) {
            return 1;
        }
        switch (type) {
            case "TABLEDB":
                // Only MultiFields=split (in any case) gives one port per SELECT column; otherwise
                // the function uses one port.
                return "split".equalsIgnoreCase(prop(f, "MultiFields")) ? selectColumnCount(prop(f, "SQL"))
                                                                        : 1;
            case "TABLE": // TABLE/RangeTable/TABLESTREAM の 列(ValueColumn=ポート)
            case "RangeTable":
            case "TABLESTREAM":
                // The ValueColumn list is counted by commas plus one, so "a,b,c" gives 3 ports;
                // the minimum is 1.
                return Math.max(1, columnCount(prop(f, "ValueColumn")));
            case "Split":
                // Count defaults to 2 for Split and 1 for JavaInterpreter when missing or
                // unparsable, and Math.max keeps a zero or negative Count at 1.
                return Math.max(1, parseIntOr(prop(f, "Count"), 2));
            case "JavaInterpreter":
                return Math.max(1, parseIntOr(prop(f, "Count"), 1));
            case "DateSplit":
                return "DateTime".equals(prop(f, "Mode")) ? 8 : 4;
            case "FILENAME":
                return "Both".equals(prop(f, "Get")) ? 2 : 1;
            default:
                return 1;
        }
    }

    /**
     * 名前が一致する IR プロパティの値。なければ null。
     */
    private static String prop(FlowIr.MapFunctionIr f, String name) {
        // Returns the first matching property's value; a group property yields its own value, not
        // its children's.
        if (f.properties() == null) {
            return null;
        }
        for (FlowIr.PropertyIr p : f.properties()) {
            if (p != null && name.equals(p.name())) {
                return p.value();
            }
        }
        return null;
    }

    private static int parseIntOr(String s, int def) {
        if (StringUtil.isEmpty(s)) {
            return def;
        }
        try {
            // The value is trimmed before parsing, so " 3 " parses as 3.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private static int columnCount(String valueColumn) {
        if (StringUtil.isEmpty(valueColumn)) {
            return 1;
        }
        // Every comma counts as a separator, whatever surrounds it; an empty value counts as one
        // column.
        int c = 1;
        for (int i = 0; i < valueColumn.length(); i++) {
            if (valueColumn.charAt(i) == ',') {
                c++;
            }
        }
        return c;
    }

    /**
     * SELECT の列数。{@link SelectTokenizer} で数え、0 列なら 1 を返す。
     */
    private static int selectColumnCount(String sql) {
        if (StringUtil.isEmpty(sql)) {
            return 1;
        }
        int c = 0;
        // Each item the tokenizer yields counts as one column.
        SelectTokenizer tokenizer = new SelectTokenizer(sql);
        while (tokenizer.hasNext()) {
            tokenizer.next();
            c++;
        }
        return c > 0 ? c : 1;
    }

    /* ---- レイアウト -------------------------------------------- */
    private static final int FUNC_BASE_X = 50;
    /**
     * Grid origin and spacing: a function in column d and row r sits at x = 50 + d*68 and y = 16 +
     * r*68, and CONSTs use column 0.
     */
    private static final int FUNC_BASE_Y = 16;
    private static final int FUNC_GRID = 68; // 列と行の間隔

    /**
     * buildMappings 1 回分の状態。出力する関数要素・リンク要素、使用済みの関数名、連番と次の CONST の行を持つ。
     */
    private static final class BuildState {

        /**
         * Owner document for every element that is created.
         */
        private final Document _doc;
        private final Map<String, String> _incomingState; // コンポーネント名 -> 分岐状態
        private final Map<String, String> _incomingConnector; // コンポーネント名 -> コネクタ
        /**
         * Collected in creation order and appended to MP:Mappings only at the end of
         * buildMappings.
         */
        private final List<Element> _functionElements = new ArrayList<>();
        private final List<Element> _linkElements = new ArrayList<>();
        /**
         * Insertion-ordered set of user and generated function names, used by nextConstName.
         */
        private final Set<String> _functionNames = new LinkedHashSet<>();
        private int _linkSeq = 1;
        private int _constSeq = 1;
        /**
         * Starts at 0, then buildMappings sets it below the depth-0 functions before any CONST is
         * placed.
         */
        private int _constRow; // 次の CONST を置く行

        private BuildState(Document doc, Map<String, String> branchStates,
                           Map<String, String> connectors) {
            this._doc = doc;
            // Both maps are kept as passed and are only read by qualify.
            this._incomingState = branchStates;
            this._incomingConnector = connectors;
        }
    }
}
