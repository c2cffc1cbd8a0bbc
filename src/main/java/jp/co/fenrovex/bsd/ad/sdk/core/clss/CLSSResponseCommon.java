package jp.co.fenrovex.bsd.ad.sdk.core.clss;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The items every CLSS response has (the format is described in {@link CLSSMakeCommand}).
 */
public class CLSSResponseCommon {

    /** The value of an item the response does not have. */
    static final int NOT_SPECIFIED = 65535;

    /** response operation */
    public int operationID;
    /** 1: accepted, 2: refused */
    public int response;
    /** why it was refused, or 65535 */
    public int responseDetail;
    /** the job the response is about, or null */
    public String jobID;
    /** IJ operation done (ModeShift) */
    public int ijoperationID;
    /** its result: 1 done, 2 refused */
    public int ijresponse;
    /** service type of a capability or configuration response */
    public int serviceType;

    /** the response's root element */
    final Element mRoot;

    /**
     * @param xml response text
     * @throws CLSS_Exception if it is null or not a response
     */
    public CLSSResponseCommon(String xml) throws CLSS_Exception {
        if (xml == null) {
            throw new CLSS_Exception("response is null");
        }
        try {
            mRoot = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            throw new CLSS_Exception(e.toString());
        }
        if (!"res".equals(mRoot.getTagName())) {
            throw new CLSS_Exception("not a response: " + mRoot.getTagName());
        }
        operationID = getInt(mRoot, "operationID");
        response = getInt(mRoot, "response");
        responseDetail = getInt(mRoot, "responseDetail");
        jobID = getText(mRoot, "jobID");
        ijoperationID = getInt(mRoot, "ijoperationID");
        ijresponse = getInt(mRoot, "ijresponse");
        serviceType = getInt(mRoot, "serviceType");
    }

    /** @return the child elements of parent with that name, in order */
    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /** @return the text of parent's first child element with that name, or null */
    static String getText(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0).getTextContent().trim();
    }

    /** @return the number of parent's first child element with that name, or 65535 */
    static int getInt(Element parent, String name) throws CLSS_Exception {
        return toInt(getText(parent, name));
    }

    /** @return the number, or 65535 for null or "" */
    static int toInt(String text) throws CLSS_Exception {
        if (text == null || text.isEmpty()) {
            return NOT_SPECIFIED;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new CLSS_Exception("not a number: " + text);
        }
    }
}
