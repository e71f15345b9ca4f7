package com.callator.mobile.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.callator.mobile.model.ad.trigger.AdTriggerType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/**
 * The filters an ad is chosen by: its tags, dates and the rules of its triggers.
 */
@RunWith(RobolectricTestRunner.class)
public class AdFilterRulesTest {

    private static Ad adWith(AdTriggerType... triggers) {
        Ad ad = new Ad();
        ad.setAdTriggerTypes(new ArrayList<AdTriggerType>(Arrays.asList(triggers)));
        return ad;
    }

    private static AdTriggerType trigger(int type) {
        return new AdTriggerType(type);
    }

    @Test
    public void tagsMatchWholeTagsOnly() {
        Ad ad = new Ad();
        ad.setTags(",news,sport,");
        assertTrue(ad.containsTag("sport"));
        assertFalse(ad.containsTag("spo"));
    }

    @Test
    public void datesAreInclusiveAndDaysLeftRoundDown() {
        Ad ad = new Ad();
        Calendar now = Calendar.getInstance();
        ad.setAdStart(now.getTime());
        ad.setAdEnd(new Date(now.getTimeInMillis() + 36 * 3600 * 1000L));
        assertTrue(ad.isValidOnDate(now));
        assertEquals(1, ad.getAdDaysLeft(now));
        Calendar after = Calendar.getInstance();
        after.setTimeInMillis(now.getTimeInMillis() + 37 * 3600 * 1000L);
        assertFalse(ad.isValidOnDate(after));
        assertEquals(0, ad.getAdDaysLeft(after));
    }

    @Test
    public void wifiSsidIsAWholeRegexMatchOnTriggersOfTheGivenType() {
        AdTriggerType wifi = trigger(AdTriggerType.VALUE_WIFI);
        wifi.setWifiSsidMatch("Cafe.*");
        Ad ad = adWith(trigger(AdTriggerType.VALUE_WIFI), wifi);
        assertTrue(ad.containsWifiSsid(AdTriggerType.VALUE_WIFI, "CafeFree"));
        assertFalse(ad.containsWifiSsid(AdTriggerType.VALUE_WIFI, "MyCafe"));
        assertFalse(ad.containsWifiSsid(AdTriggerType.VALUE_WIFI_AVAILABLE, "CafeFree"));
        assertTrue(ad.containsAnyOfTheseSsids(AdTriggerType.VALUE_WIFI, new ArrayList<String>(Arrays.asList("Home", "CafeBar"))));
    }

    @Test
    public void invalidPatternMatchesNothing() {
        AdTriggerType wifi = trigger(AdTriggerType.VALUE_WIFI);
        wifi.setWifiSsidMatch("(");
        assertFalse(adWith(wifi).containsWifiSsid(AdTriggerType.VALUE_WIFI, "("));
    }

    @Test
    public void smsShortCodeAndKeywordMustHoldOnTheSameTrigger() {
        AdTriggerType code = trigger(AdTriggerType.VALUE_SMS_IN);
        code.setSmsShortCodeMatch("1234");
        AdTriggerType keyword = trigger(AdTriggerType.VALUE_SMS_IN);
        keyword.setSmsShortCodeMatch("9999");
        keyword.setSmsKeyword("(?i)offer.*");
        assertFalse(adWith(code, keyword).containsSmsShortCodeAndKeyword("1234", "OFFER now"));
        assertTrue(adWith(code, keyword).containsSmsShortCodeAndKeyword("9999", "OFFER now"));
    }

    @Test
    public void smsActivationTextActivatesTheFirstMatchingTrigger() {
        AdTriggerType first = trigger(AdTriggerType.VALUE_SMS_IN);
        first.setSmsActivationText("START");
        AdTriggerType second = trigger(AdTriggerType.VALUE_SMS_IN);
        second.setSmsActivationText("GO");
        Ad ad = adWith(first, second);
        assertFalse(ad.isActiveAfterSmsIn());

        assertTrue(ad.containsSmsActivationText("GO"));
        assertEquals(Boolean.FALSE, first.isActivationSmsIn());
        assertTrue(ad.isActiveAfterSmsIn());
    }

    @Test
    public void countryCodeFilterPassesOnAMatchOrATriggerWithoutCodes() {
        AdTriggerType german = trigger(AdTriggerType.VALUE_ROAMING);
        german.setCountryCode("49|43");
        assertTrue(adWith(german).checkFilterByCountryCode("43"));
        assertFalse(adWith(german).checkFilterByCountryCode("44"));
        assertTrue(adWith(german, trigger(AdTriggerType.VALUE_ROAMING)).checkFilterByCountryCode("44"));
        assertFalse(adWith().checkFilterByCountryCode("44"));
    }

    @Test
    public void countryTargetingAppliesToRoamingAndWifiTriggersOnly() {
        Ad ad = adWith(trigger(AdTriggerType.VALUE_ROAMING), trigger(AdTriggerType.VALUE_CHARGER));
        assertTrue(ad.isTargetCountryCodeFilter(AdTriggerType.VALUE_ROAMING));
        assertFalse(ad.isTargetCountryCodeFilter(AdTriggerType.VALUE_CHARGER));
    }

    @Test
    public void packageTargetingComparesWholeNames() {
        AdTriggerType uninstall = trigger(AdTriggerType.VALUE_UNINSTALL);
        uninstall.setPackageName("com.example.game");
        Ad ad = adWith(trigger(AdTriggerType.VALUE_UNINSTALL), uninstall);
        assertTrue(ad.hasPackageNameTargeting());
        assertTrue(ad.containsPackageName("com.example.game"));
        assertFalse(ad.containsPackageName("com.example"));
    }
}
