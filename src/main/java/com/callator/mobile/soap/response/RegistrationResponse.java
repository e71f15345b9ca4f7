package com.callator.mobile.soap.response;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Reply to a registration: the subscriber id and the packages whose installation state the
 * activation must report.
 */
public class RegistrationResponse extends BaseSoapResponse {

    private String groupId;

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public List<String> getPackageList() {
        List<String> packages = new ArrayList<String>();
        for (Element element : children(child(getElement(), "packageList"), "package")) {
            packages.add(element.getTextContent().trim());
        }
        return packages;
    }
}
