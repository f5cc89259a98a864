/*
 * Turns an HTTP response body and status code into an XmlResponse holding a fault number, the text
 * data and, when parsing succeeds, the DOM document. One DocumentBuilder created in the
 * constructor is reused for every parse call.
 */
package com.bririrex.app.sdk.transport.xml;

import android.text.TextUtils;

import com.bririrex.app.sdk.transport.handler.ResponseHandler;
import com.bririrex.app.sdk.transport.message.Response;
import com.bririrex.app.sdk.transport.message.XmlResponse;
import com.bririrex.app.sdk.utils.IoUtils;
import com.bririrex.app.sdk.utils.Logger;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.NodeList;

public class XmlResponseHandler implements ResponseHandler {
    /**
     * A DocumentBuilder is not thread-safe, so one handler should not run parse from several
     * threads at once; the builder stays null if creation fails, and parse then lands in its 4116
     * branch.
     */
    private DocumentBuilder documentBuilder;

    public XmlResponseHandler() {
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
                .newInstance();
        // keep external entities out of parsed responses
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e1) {
            // the parser does not support these features
        }
        try {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();
        } catch (ParserConfigurationException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public Response parse(String data, int responseCode){
        ByteArrayInputStream stream = null;
        XmlResponse xmlResponse = new XmlResponse();
        // A non-200 status starts with fault 4114, but any body that parses as XML below resets
        // the fault to 0 in both branches.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            Logger.error("NVTRawRspHandler", "http getResponseCode():" + responseCode);
            xmlResponse.faultNo = 4114;
        } else {
            xmlResponse.faultNo = 0;
        }

        xmlResponse.data = data;
        // Null or empty data skips parsing, which leaves document unset and keeps the
        // status-derived fault.
        if(!TextUtils.isEmpty(xmlResponse.data)) {
            try {
                // The string is turned into UTF-8 bytes, so the parser reads the same characters
                // the string held.
                stream = new ByteArrayInputStream(xmlResponse.data.getBytes("utf8"));
                xmlResponse.document = documentBuilder.parse(stream);
                NodeList nodeList = xmlResponse.document.getElementsByTagName("Cmd");
                // Only when the first Cmd element's text is exactly 3012 is data replaced by the
                // text of the first Status element; any other command keeps the raw body.
                if (nodeList.getLength() > 0 && nodeList.item(0).getTextContent().equals("3012")) {
                    xmlResponse.faultNo = 0;
                    nodeList = xmlResponse.document.getElementsByTagName("Status");
                    if (nodeList.getLength() > 0) {
                        xmlResponse.data = nodeList.item(0).getTextContent();
                    }
                } else {
                    xmlResponse.faultNo = 0;
                }
            } catch (Exception e) {
                // Malformed XML, or parsing with no builder, gives fault 4116 while data keeps the
                // raw body.
                xmlResponse.faultNo = 4116;
                Logger.exception("NVTRawRspHandler", e);
            } finally {
                IoUtils.closeQuietly(stream);
            }
        }
        return xmlResponse;
    }
}
