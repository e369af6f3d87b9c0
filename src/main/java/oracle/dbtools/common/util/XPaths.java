// Compiles XPath expressions and evaluates them on XML documents read from streams.
package oracle.dbtools.common.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class XPaths {

    private XPaths() {
    }

    /** A compiled XPath expression. */
    public static final class Expression {

        private Expression(XPathExpression expression) {
            this.expression = expression;
        }

        private final XPathExpression expression;
    }

    /**
     * @throws IllegalArgumentException when the expression is not valid XPath
     */
    public static Expression expression(String xpath, NamespaceContext context) {
        XPath x = XPathFactory.newInstance().newXPath();
        x.setNamespaceContext(context);
        try {
            return new Expression(x.compile(xpath));
        } catch (XPathExpressionException e) {
            throw new IllegalArgumentException(xpath, e);
        }
    }

    /**
     * Parses the XML (namespace aware) and evaluates the expression on it.
     *
     * @param type Node, NodeList, String, Boolean, or Number/Double
     * @return the result as the type; a Node or NodeList is null when nothing matches
     */
    public static <T> T select(InputStream xml, Expression expression, Class<T> type) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(xml);
            Object result;
            synchronized (expression) {
                result = expression.expression.evaluate(document, returnType(type));
            }
            if (result instanceof NodeList && ((NodeList) result).getLength() == 0) {
                result = null;
            }
            return type.cast(result);
        } catch (ParserConfigurationException | SAXException | XPathExpressionException e) {
            throw new IOException(e);
        }
    }

    private static QName returnType(Class<?> type) {
        if (Node.class.isAssignableFrom(type)) {
            return XPathConstants.NODE;
        }
        if (NodeList.class.isAssignableFrom(type)) {
            return XPathConstants.NODESET;
        }
        if (type == String.class) {
            return XPathConstants.STRING;
        }
        if (type == Boolean.class) {
            return XPathConstants.BOOLEAN;
        }
        if (type == Number.class || type == Double.class) {
            return XPathConstants.NUMBER;
        }
        throw new IllegalArgumentException("Not an XPath result type: " + type.getName());
    }
}
