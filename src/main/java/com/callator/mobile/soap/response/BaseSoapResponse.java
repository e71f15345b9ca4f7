package com.callator.mobile.soap.response;

import com.callator.mobile.soap.element.ResponseDetailsElement;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.util.ArrayList;
import java.util.List;

/**
 * Operation response: a status element plus the values of the operation. Values are child
 * elements of the response element, read by local name; a missing element reads as null.
 */
public class BaseSoapResponse {

    private final ResponseDetailsElement status = new ResponseDetailsElement();
    private Element element;

    public void read(Element element) {
        this.element = element;
        status.read(child(element, "status"));
    }

    public ResponseDetailsElement getStatus() {
        return status;
    }

    /**
     * @return the text of the named child element, or null when there is none
     */
    public String getValue(String name) {
        return text(element, name);
    }

    public String getSubscriberId() {
        return getValue("subscriberId");
    }

    public Integer getMaxAdsPerDay() {
        return integer("maxAdsPerDay");
    }

    public Integer getNumberOfCallsToShowAd() {
        return integer("numberOfCallsToShowAd");
    }

    public Integer getMinLengthCallAdDisplay() {
        return integer("minLengthCallAdDisplay");
    }

    public Integer getMinTimeBetweenAdDisplay() {
        return integer("minTimeBetweenAdDisplay");
    }

    public Integer getCallEndedDelay() {
        return integer("callEndedDelay");
    }

    public Integer getNumberOfAirplaneEventsToTriggerAd() {
        return integer("numberOfAirplaneEventsToTriggerAd");
    }

    public Integer getNumberOfChargerEventsToTriggerAd() {
        return integer("numberOfChargerEventsToTriggerAd");
    }

    public Integer getNumberOfWifiConnectEventsToTriggerAd() {
        return integer("numberOfWifiConnectEventsToTriggerAd");
    }

    public Element getElement() {
        return element;
    }

    private Integer integer(String name) {
        String value = getValue(name);
        return value == null ? null : Integer.valueOf(value);
    }

    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    public static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    public static String text(Element parent, String name) {
        Element child = child(parent, name);
        return child == null ? null : child.getTextContent().trim();
    }
}
