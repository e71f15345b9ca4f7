/*
 * SAX handler that turns a scheduled-tests XML script into BaseTest objects sorted by order. Each
 * test element is mapped by its type attribute to a subclass and filled from type-specific
 * attributes. It is then given the common duration, label, order and timeout and added to a
 * TreeSet that startDocument creates fresh. Browser groups are the exception: nested url elements
 * add pages to the current group, and the group is added only when its test element ends. mTest
 * holds the test being built between these callbacks, so the handler relies on receiving the
 * callbacks of one parse in document order.
 */
package com.bralatro.mcc.api.scriptprocessor.parser;

import android.util.Log;

import java.io.StringReader;
import java.util.TreeSet;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScriptProcessorXmlHandler extends DefaultHandler {
	/**
	 * Created in startDocument, so getTestList returns null until a parse has begun; the set is
	 * ordered by BaseTest.compareTo.
	 */
	private TreeSet<BaseTest> mTestList;
	/**
	 * The test currently being built. It is reset at each test start and left null for a missing
	 * or unknown type, which causes the rest of that element, including any nested url entries, to
	 * be ignored.
	 */
	private BaseTest mTest;
	
	public static final String SCHEDULED_TESTS = "scheduled_tests";

	/**
	 * Element and attribute names the handler matches. "url" names both the nested group element
	 * and the URL attribute.
	 */
	public static final String TEST = "test";
	public static final String DIRECTORY = "directory";
	public static final String FILENAME = "filename";
	
	public static final String DURATION = "duration";
	public static final String TIMEOUT = "timeout";
	public static final String MULTITHREADED = "multithreaded";
	public static final String MAX_SIZE = "max_size";
	public static final String TYPE = "type";
	public static final String ORDER = "order";
	public static final String URL = "url";
	public static final String LABEL = "label";
	public static final String PHONE_NUMBER = "number";
	public static final String MESSAGE = "message";
	
	public static final String DOWNLOAD_URL = "url_dl";
	public static final String DOWNLOAD_DURATION = "duration_dl";
	public static final String DOWNLOAD_MULTITHREAD = "downloadmultithread";
	public static final String DOWNLOAD_TIMEOUT = "timeout_dl";
	public static final String UPLOAD_URL = "url_ul";
	public static final String UPLOAD_DURATION = "duration_ul";
	public static final String UPLOAD_TIMEOUT = "timeout_ul";
	public static final String PING_URL = "url_ping";
	public static final String PING_DURATION = "duration_ping";
	public static final String PING_TIMEOUT = "timeout_ping";
	
	public static final String BITRATE = "bitrate";
	public static final String RESOLUTION = "resolution";
	
	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	
	public static final String SERVER = "server";
	
	public static final String REFRESH_LOCATION = "refresh_location";
	
	public static final String WAIT_UNTIL_TIME = "waituntil_time";
	public static final String WAIT_UNTIL_WEEKDAY = "waituntil_weekday";
	public static final String WAIT_UNTIL_DATE = "waituntil_date";
	
	public static final String ACTIVE_CONNECTION = "active_connection";
	
	public static final String DELAY = "delay";
	
	public TreeSet<BaseTest> getTestList() {
		return mTestList;
	}

	// External entities are never fetched; they resolve to empty content
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException {
		return new InputSource(new StringReader(""));
	}

	@Override
	public void endDocument() throws SAXException {
		super.endDocument();
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		// A new set for each document, so results from an earlier parse are not mixed in.
		mTestList = new TreeSet<BaseTest>();
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		try {
			// Matched on localName, which the namespace-aware parser fills.
			if (localName.equalsIgnoreCase(TEST)) {
				// Cleared first, so a test with an unrecognised type does not reuse the previous
				// test object.
				mTest = null;
				String type = getAttributeValue(attributes, TYPE);
				if (type != null) {
					// Type names are matched case-insensitively; an unmatched type leaves mTest
					// null.
					if (type.equalsIgnoreCase("wait")) {
						mTest = new WaitTest();
						
						((WaitTest) mTest).setRefreshLocation(getAttributeValue(attributes, REFRESH_LOCATION));
					} else if (type.equalsIgnoreCase("downloadtest")) {
						mTest = new DownloadTest();
						
						((DownloadTest) mTest).setUrl(getAttributeValue(attributes, URL));
						((DownloadTest) mTest).setUseMultipleThreads(getAttributeValue(attributes, MULTITHREADED));
					} else if (type.equalsIgnoreCase("uploadtest")) {
						mTest = new UploadTest();
						
						((UploadTest) mTest).setUrl(getAttributeValue(attributes, URL));
						((UploadTest) mTest).setMaxUploadSize(getAttributeValue(attributes, MAX_SIZE));
					} else if (type.equalsIgnoreCase("pingtest")) {
						mTest = new PingTest();
						
						((PingTest) mTest).setUrl(getAttributeValue(attributes, URL));
					} else if (type.equalsIgnoreCase("waituntil")) {
						mTest = new WaitUntil();
						
						((WaitUntil) mTest).setTimeOfDay(getAttributeValue(attributes, WAIT_UNTIL_TIME));
						((WaitUntil) mTest).setDayOfWeek(getAttributeValue(attributes, WAIT_UNTIL_WEEKDAY));
						((WaitUntil) mTest).setDate(getAttributeValue(attributes, WAIT_UNTIL_DATE));
					} else if (type.equalsIgnoreCase("speedtest")) {
						// The speed test takes a separate URL, duration and timeout for each of
						// its download, upload and ping phases, each read from a suffixed
						// attribute such as duration_dl.
						mTest = new SpeedTest();
							
						((SpeedTest) mTest).setDownloadUrl(getAttributeValue(attributes, DOWNLOAD_URL));
						((SpeedTest) mTest).setDownloadDuration(getAttributeValue(attributes, DOWNLOAD_DURATION));
						((SpeedTest) mTest).setDownloadTimeout(getAttributeValue(attributes, DOWNLOAD_TIMEOUT));
						((SpeedTest) mTest).setUseMultipleThreads(getAttributeValue(attributes, DOWNLOAD_MULTITHREAD));
						
						((SpeedTest) mTest).setUploadUrl(getAttributeValue(attributes, UPLOAD_URL));
						((SpeedTest) mTest).setUploadDuration(getAttributeValue(attributes, UPLOAD_DURATION));
						((SpeedTest) mTest).setUploadTimeout(getAttributeValue(attributes, UPLOAD_TIMEOUT));

						((SpeedTest) mTest).setPingUrl(getAttributeValue(attributes, PING_URL));
						((SpeedTest) mTest).setPingDuration(getAttributeValue(attributes, PING_DURATION));
						((SpeedTest) mTest).setPingTimeout(getAttributeValue(attributes, PING_TIMEOUT));
					} else if (type.equalsIgnoreCase("smstest")) {
						mTest = new SmsTest();
						
						((SmsTest) mTest).setPhoneNumber(getAttributeValue(attributes, PHONE_NUMBER));
						((SmsTest) mTest).setMessage(getAttributeValue(attributes, MESSAGE));
					} else if (type.equalsIgnoreCase("videotest")) {
						mTest = new VideoDownloadTest();
						
						((VideoDownloadTest) mTest).setUrl(getAttributeValue(attributes, URL));
						((VideoDownloadTest) mTest).setBitrate(getAttributeValue(attributes, BITRATE));
						((VideoDownloadTest) mTest).setResolution(getAttributeValue(attributes, RESOLUTION));
					} else if (type.equalsIgnoreCase("emailtest")) {
						mTest = new EmailTest();
						
						((EmailTest) mTest).setHostName(getAttributeValue(attributes, "host"));
						((EmailTest) mTest).setPort(getAttributeValue(attributes, "port"));
						((EmailTest) mTest).setEmailSize(getAttributeValue(attributes, "size"));
						((EmailTest) mTest).setEmailAddressFrom(getAttributeValue(attributes, "email_from"));
						((EmailTest) mTest).setEmailAddressTo(getAttributeValue(attributes, "email_to"));
						
						((EmailTest) mTest).setIsSecure(getAttributeValue(attributes, "secure"));
						// Credentials are read only when the secure attribute parses as true,
						// which means only "true" in any letter case; otherwise the username and
						// password stay null.
						if (((EmailTest) mTest).isSecure()) {
							((EmailTest) mTest).setPassword(getAttributeValue(attributes, PASSWORD));	
							((EmailTest) mTest).setUsername(getAttributeValue(attributes, USERNAME));
						}
					} else if (type.equalsIgnoreCase("wifi_turnoff")) {
						mTest = new WifiOffTest();
					} else if (type.equalsIgnoreCase("wifi_restore")) {
						mTest = new WifiRestoreTest();						
					} else if (type.equalsIgnoreCase("browsertest")) {
						// Pages are not read here; they arrive as nested url elements, which are
						// handled below.
						mTest = new BrowserGroupTest();
					} else if (type.equalsIgnoreCase("httptest")) {
						mTest = new BrowserTest();
						((BrowserTest) mTest).setUrl(getAttributeValue(attributes, URL));
					} else if (type.equalsIgnoreCase("calltest")) {
						mTest = new CallTest();
						((CallTest) mTest).setNumber(getAttributeValue(attributes, PHONE_NUMBER));
					}
				}
				if (mTest != null) {
					// The common attributes are set after the type-specific ones and before the
					// add below. The order must be set first because a TreeSet places an element
					// by its order at the moment it is inserted.
					mTest.setDuration(getAttributeValue(attributes, DURATION));
					mTest.setLabel(getAttributeValue(attributes, LABEL));
					mTest.setOrder(getAttributeValue(attributes, ORDER));
					mTest.setTimeout(getAttributeValue(attributes, TIMEOUT));
					
					// A timeout shorter than the duration is raised to the duration plus 10000.
					// For example, a duration of 30000 with no timeout attribute (read as 0) gives
					// 40000.
					if (mTest.getTimeout() < mTest.getDuration())
						mTest.setTimeout(mTest.getDuration() + 10000);
					
					// Don't add test to list until it's fully populated... applies for BrowserGroupTest
					if (!(mTest instanceof BrowserGroupTest))
						mTestList.add(mTest);
				}
			} else if (localName.equalsIgnoreCase(URL)) {
				// Attributes here are read with getValue by exact name, not with the
				// case-insensitive getAttributeValue. Absent ones arrive as null, and a
				// non-numeric delay becomes 0.
				if (mTest != null && mTest instanceof BrowserGroupTest) {
					((BrowserGroupTest) mTest).addUrl(attributes.getValue(DELAY), attributes.getValue(LABEL), attributes.getValue(URL));
				}
			}
		} catch (Exception e) {
			// Any exception while building one element is logged and swallowed, so parsing
			// continues with the next element.
			Log.e(getClass() + "Parsing Error", e.toString());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		super.endElement(uri, localName, qName);
		try {
			if (localName.equalsIgnoreCase(TEST)) {
				// The group is added only now, after all its nested url elements, so its page list
				// is complete when it enters the set.
				if (mTest != null && mTest instanceof BrowserGroupTest) {
					mTestList.add(mTest);
				}
			}
		} catch (Exception e) {
			Log.e(getClass() + "Parsing Error", e.toString());
		}
	}
	
	// Safely return an attribute value, returns null if there is no match or if 
	// the value has not been specified
	public String getAttributeValue(Attributes attributes, String querry) {
		try {		
			// Compares each qualified name case-insensitively and returns the first match, so a
			// "Duration" attribute also answers a query for duration.
			for (int i = 0; i < attributes.getLength(); i++) {
				String qName = attributes.getQName(i);
				if (qName != null && qName.equalsIgnoreCase(querry)) {
					return attributes.getValue(i);
				}
			}
		} catch (Exception e) { }
		return null;
	}
}
