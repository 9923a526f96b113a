package com.fenratra.ai.qa;

import com.infoteria.fenratra.util.xml.DOMUtil;

import java.io.StringReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class FlowXmlExtractor
{
	private FlowXmlExtractor()
	{
	}

	/**
	 * Extract a single Flow&rsquo;s XML block from an XFP source by matching
	 * the {@code name} attribute of a {@code <Flow>} element.
	 *
	 * @param xfp      full XFP XML string
	 * @param flowName matches the {@code name} attribute of a {@code <Flow>} element
	 * @return extracted Flow XML fragment ({@code <Flow>...</Flow>}) if found; {@code null} otherwise
	 */
	public static String extractFlowXml(String xfp, String flowName) throws Exception
	{
		// A null source or flow name returns null, the same result as no matching flow, so callers
		// cannot tell the two cases apart.
		if (xfp == null || flowName == null)
		{
			return null;
		}
		Document doc = DOMUtil.newInstance().parse(new InputSource(new StringReader(xfp)));
		// The lookup is namespace-aware, so Flow elements outside this namespace are never
		// matched.
		NodeList flows = doc.getElementsByTagNameNS("http://www.infoteria.com/fenratra/flowengine", "Flow");
		for (int i = 0; i < flows.getLength(); i++)
		{
			Node n = flows.item(i);
			// The first Flow with a matching name wins.
			if (n instanceof Element e && flowName.equals(e.getAttribute("name")))
			{
				return DOMUtil.getAsString(e, true);
			}
		}
		return null;
	}
}
