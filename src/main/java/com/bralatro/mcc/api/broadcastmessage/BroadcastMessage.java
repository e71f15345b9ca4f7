/*
 * Holds one broadcast notification: its id, title, body, type and action name, the action extras
 * kept as a JSON string, and a displayed flag that is set locally. Instances are built either from
 * a JSON object with server-style keys or by copying another message. They are Serializable, so
 * the list that holds them can be written to a private file. The action extras are stored as text
 * and parsed into a new JSONObject each time getActionExtras is called.
 */
package com.bralatro.mcc.api.broadcastmessage;

import java.io.Serializable;

import org.json.JSONObject;

public class BroadcastMessage implements Serializable {
    private static final long serialVersionUID = -4180240586728324904L;

    public static final String TYPE_NOTIFICATION_GENERAL = "notification_general";
    public static final String TYPE_NOTIFICATION_QUESTIONNAIRE = "notification_questionnaire";
    public static final String TYPE_NOTIFICATION_UPDATE = "notification_update";
    public static final String ACTION_QUESTIONNAIRE = "questionnaire";
    public static final String ACTION_OPEN_APP = "open_app";
    public static final String ACTION_CHECK_FOR_UPDATES = "check_for_updates";

    private String mTitle;
    private String mBody;
    private String mType;
    private long mId;
    /**
     * This is not read from JSON, and only setDisplayed and the copy constructor change it, so a
     * newly parsed message always starts as not displayed.
     */
    private boolean mDisplayed = false;
    private String mAction;
    private String mActionExtrasJsonString;

    public BroadcastMessage(BroadcastMessage message) {
        try {
            mId = message.getId();
            mTitle = message.getTitle();
            mBody = message.getBody();
            mType = message.getType();
            mAction = message.getAction();
            mActionExtrasJsonString = message.getActionExtrasJsonString();
            mDisplayed = message.hasBeenDisplayed();
        } catch (Exception e) {}
    }

    public BroadcastMessage(JSONObject jsonObject) {
        // Every key is optional, and a missing key leaves its default: id 0 and strings null. An
        // exception stops the remaining assignments but keeps the ones already made; for example,
        // an action_value that is not a JSON object leaves the extras null while id, title, body,
        // type and action stay set.
        try {
            if (jsonObject.has("id"))
                mId = jsonObject.getLong("id");
            if (jsonObject.has("title"))
                mTitle = jsonObject.getString("title");
            if (jsonObject.has("body"))
                mBody = jsonObject.getString("body");
            if (jsonObject.has("type"))
                mType = jsonObject.getString("type");
            if (jsonObject.has("action_type"))
                mAction = jsonObject.getString("action_type");
            if (jsonObject.has("action_value"))
                mActionExtrasJsonString = jsonObject.getJSONObject("action_value").toString();
        } catch (Exception e) {}
    }

    public long getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public String getType() {
        return mType;
    }

    public void setDisplayed(boolean displayed) {
        mDisplayed = displayed;
    }

    public boolean hasBeenDisplayed() {
        return mDisplayed;
    }

    public String getAction() {
        return mAction;
    }

    public String getActionExtrasJsonString() {
        return mActionExtrasJsonString;
    }

    public JSONObject getActionExtras() {
        JSONObject actionExtras;
        try {
            // A new object is parsed on every call, so changes made to the returned object are not
            // stored. If parsing throws for any reason, an empty object is returned, so callers
            // never get null.
            actionExtras = new JSONObject(mActionExtrasJsonString);
        } catch (Exception e) {
            actionExtras = new JSONObject();
        }
        return actionExtras;
    }

    @Override
    public String toString() {
        return "ID:" + mId + "  TITLE:" + mTitle + "  BODY:" + mBody + "  TYPE:" + mType + "  ACTION:" + mAction + " EXTRAS:" + mActionExtrasJsonString;
    }
}
