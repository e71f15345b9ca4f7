package com.callator.mobile.soap.response;

import com.callator.mobile.model.ad.AdGroup;
import com.callator.mobile.model.eocrules.rules.EocRuleAction;
import com.callator.mobile.model.eocrules.rules.EocRuleDto;
import com.callator.mobile.soap.element.AdDeliveryElement;
import com.callator.mobile.soap.element.ClientUpgradeDetailsElement;
import com.callator.mobile.soap.element.ResponseDetailsElement;
import com.callator.mobile.utils.TextUtils2;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply to getAdverts: new deliveries, ids of the campaigns the server lists (their failing
 * downloads and stored ads are dropped), trigger filtering, upgrade details, EoC rules and ad
 * groups.
 */
public class AdvertismentsMessageResponse extends BaseSoapResponse {

    public ResponseDetailsElement getResponseDetails() {
        return getStatus();
    }

    /**
     * @return the trigger types allowed, or null when the server sends no list (no filtering)
     */
    public List<Integer> getDeliveryCodes() {
        Element codes = child(getElement(), "deliveryCodes");
        if (codes == null) {
            return null;
        }
        List<Integer> result = new ArrayList<Integer>();
        for (Element code : children(codes, "code")) {
            result.add(Integer.valueOf(code.getTextContent().trim()));
        }
        return result;
    }

    public List<Long> getAdIds() {
        List<Long> result = new ArrayList<Long>();
        for (Element id : children(child(getElement(), "adIds"), "id")) {
            result.add(Long.valueOf(id.getTextContent().trim()));
        }
        return result;
    }

    public List<AdDeliveryElement> getAdDeliveries() {
        List<AdDeliveryElement> result = new ArrayList<AdDeliveryElement>();
        for (Element delivery : children(getElement(), "adDelivery")) {
            result.add(new AdDeliveryElement(delivery));
        }
        return result;
    }

    public ClientUpgradeDetailsElement getClientUpgradeDetails() {
        Element element = child(getElement(), "clientUpgradeDetails");
        ClientUpgradeDetailsElement details = new ClientUpgradeDetailsElement();
        details.setVersion(text(element, "version"));
        details.setDownloadDescription(text(element, "downloadDescription"));
        details.setDownloadUrl(text(element, "downloadUrl"));
        return details;
    }

    public EocRuleDto[] getEocRules() {
        List<Element> elements = children(getElement(), "eocRule");
        EocRuleDto[] rules = new EocRuleDto[elements.size()];
        for (int i = 0; i < rules.length; i++) {
            Element element = elements.get(i);
            EocRuleDto rule = new EocRuleDto();
            rule.setDialledNumber(text(element, "dialledNumber"));
            rule.setAction(EocRuleAction.valueOf(text(element, "action")));
            rule.setParameter(text(element, "parameter"));
            rule.setStartDate(TextUtils2.parseIso8601(text(element, "startDate")).getTime());
            rule.setEndDate(TextUtils2.parseIso8601(text(element, "endDate")).getTime());
            rule.setRunOnce(Boolean.parseBoolean(text(element, "runOnce")));
            rules[i] = rule;
        }
        return rules;
    }

    public List<AdGroup> getAdGroups() {
        List<AdGroup> groups = new ArrayList<AdGroup>();
        for (Element element : children(getElement(), "adGroup")) {
            AdGroup group = new AdGroup();
            group.setId(text(element, "id"));
            group.setUnit(text(element, "unit"));
            group.setFreq(Integer.parseInt(text(element, "freq")));
            groups.add(group);
        }
        return groups;
    }
}
