/*
 * Creates namespaced DOM elements and attributes under three prefixes, fe, fb and mp, each bound
 * to a fixed namespace URI, and declares those prefixes on a root element so serialized output
 * binds them once at the top.
 */
package com.fenratra.ai.hearing.flow.xfp;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * .xfp 書き出しの DOM 基盤。各ビルダーが共有する package-private の要素生成・名前空間ヘルパ。
 */
final class XfpDom {

    /** xmlns 宣言用の名前空間 URI。 */
    static final String XMLNS_NSURI = "http://www.w3.org/2000/xmlns/";

    private XfpDom() {
    }

    /** fe: 要素生成。 */
    static Element fe(Document doc, String name) {
        return doc.createElementNS("http://www.infoteria.com/fenratra/flowengine", "fe:" + name);
    }

    /** fb: 要素生成({@link #setFbAttr} とペア)。 */
    static Element fb(Document doc, String name) {
        return doc.createElementNS("http://www.infoteria.com/fenratra/flowbuilder", "fb:" + name);
    }

    /** mp: 要素生成。 */
    static Element mp(Document doc, String name) {
        return doc.createElementNS("http://www.infoteria.com/fenratra/mapper", "mp:" + name);
    }

    /**
     * fb:&lt;local&gt; 属性を flowbuilder 名前空間付きで設定する。
     */
    static void setFbAttr(Element el, String name, String value) {
        // Setting the attribute with its namespace, rather than plain setAttribute, binds the fb
        // prefix to the same URI that fb elements use.
        el.setAttributeNS("http://www.infoteria.com/fenratra/flowbuilder", "fb:" + name, value);
    }

    /**
     * ルート要素に fe / fb / mp の名前空間宣言を付与する。
     */
    static void declareNamespaces(Element root) {
        // DOM requires xmlns declarations to use the XMLNS namespace URI. Any other URI with the
        // xmlns prefix is rejected with a namespace error.
        root.setAttributeNS(XMLNS_NSURI, "xmlns:fe", "http://www.infoteria.com/fenratra/flowengine");
        root.setAttributeNS(XMLNS_NSURI, "xmlns:fb", "http://www.infoteria.com/fenratra/flowbuilder");
        root.setAttributeNS(XMLNS_NSURI, "xmlns:mp", "http://www.infoteria.com/fenratra/mapper");
    }

}
