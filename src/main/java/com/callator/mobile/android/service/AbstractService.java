/*
 * Base Android service that creates the subscriber and common settings DAOs in onCreate and
 * reports progress and outcomes to a UI handler that each subclass supplies through getHandler.
 * Each reporting helper builds a Message whose Bundle carries an integer "dismiss" code, a text,
 * or both, and drops the message silently when getHandler returns null. It also maps activation
 * error codes to account status changes plus a string resource, and picks the user-facing text for
 * a failed response.
 */
package com.callator.mobile.android.service;

import android.app.Service;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.callator.mobile.sdk.dao.CommonSettingsDao;
import com.callator.mobile.sdk.dao.SubscriberSettingsDao;
import com.callator.mobile.soap.element.ResponseDetailsElement;
import com.callator.sdk.R;

public abstract class AbstractService extends Service {

  /**
   * Assigned only in onCreate, so handleActivationError must not run before the service has been
   * created.
   */
  protected SubscriberSettingsDao settingsDao;
  protected CommonSettingsDao commonSettingsDao;
 
  @Override
  public void onCreate() {
    super.onCreate();
    settingsDao = new SubscriberSettingsDao(this);
    commonSettingsDao = new CommonSettingsDao(this);
  }
  
  
  /**
   * A null return turns every reporting helper into a no-op. Each helper calls this once to check
   * and again to obtain and send, so it should return the same handler on every call.
   */
  protected abstract Handler getHandler();
  
  protected void dismissProgress(int resId) {
    dismissProgress(getResources().getString(resId));
  }
  
  /**
   * Sends dismiss code 100 together with the text under "message"; the receiving handler decides
   * what each code means.
   */
  protected void dismissProgress(String message) {
    if (getHandler() != null) {
      Message m = getHandler().obtainMessage();
      Bundle msgBndl = new Bundle();
      msgBndl.putInt("dismiss", 100);
      msgBndl.putString("message", message);
      m.setData(msgBndl);
      getHandler().sendMessage(m);
    }
  }

  protected void sayGoodbye(String title, int resId) {
    sayGoodbye(title, getResources().getString(resId));
  }

  /**
   * Uses dismiss code 103. Example: title "Login" and message "Failed" send "Login: Failed"; a
   * null title sends "Failed" alone.
   */
  protected void sayGoodbye(String title, String message) {
    if (getHandler() != null) {
      Message m = getHandler().obtainMessage();
      Bundle msgBndl = new Bundle();
      msgBndl.putInt("dismiss", 103);

      if (title != null) {
        msgBndl.putString("message", title + ": " + message);
      } else {
        msgBndl.putString("message", message);
      }
      
      m.setData(msgBndl);
      getHandler().sendMessage(m);
    }
  }
  
  protected void dismissProgressAndRefresh() {
    dismissProgressAndRefresh(null);
  }
  
  /**
   * Uses dismiss code 102. When message is null the "message" key is left out entirely, so the
   * handler must cope with its absence.
   */
  protected void dismissProgressAndRefresh(String message) {
    if (getHandler() != null) {
      Message m = getHandler().obtainMessage();
      Bundle msgBndl = new Bundle();
      msgBndl.putInt("dismiss", 102);
      if (message != null) {
        msgBndl.putString("message", message);
      }
      m.setData(msgBndl);
      getHandler().sendMessage(m);
    }
  }
  
  /**
   * Dismiss code 101 with no text at all.
   */
  protected void dismissProgressAndWaitingActivity() {
    if (getHandler() != null) {
      Message m = getHandler().obtainMessage();
      Bundle msgBndl = new Bundle();
      msgBndl.putInt("dismiss", 101);
      m.setData(msgBndl);
      getHandler().sendMessage(m);
    }
  }
  
  /**
   * Puts no "dismiss" key, only "progressMessage", which is how the handler can tell a progress
   * update from a dismiss message.
   */
  protected void setProgressMessage(int messageId) {
    if (getHandler() != null) {
      Message m = getHandler().obtainMessage();
      Bundle msgBndl = new Bundle();
      msgBndl.putString("progressMessage", getResources().getString(messageId));
      m.setData(msgBndl);
      getHandler().sendMessage(m);
    }
  }
  
  /**
   * The base implementation always throws, so a subclass that can reach this path must override
   * it.
   */
  protected void handleForceUpgrade() {
    throw new UnsupportedOperationException();
  }
  
  protected void handleNewClinetVersion() {
    throw new UnsupportedOperationException();
  }
  
  protected void sentNotification(String message,
                                  String className,
                                  String classPackage,
                                  String symbol) {
  }
  
  /**
   * Updates the stored account status for one of three server codes and returns the string
   * resource to show; "ER0012E" also clears the subscriber settings after resetting the status.
   * Any other code, null included, throws IllegalArgumentException, so callers must pass only
   * these codes or catch it.
   */
  protected int handleActivationError(String code) {
    int resId;
    if ("ER0011E".equals(code)) {
      settingsDao.setAccountStatus(2);
      resId = R.string.callator_suspended;
    } else if ("ER0009F".equals(code)) {
      settingsDao.setAccountStatus(3);
      resId = R.string.callator_terminated;
    } else if ("ER0012E".equals(code)) { // re-provisionned
      settingsDao.setAccountStatus(0);
      settingsDao.clear();
      resId = R.string.callator_reprovisioned;
    } else {
      // TODO Add more handler cases
      throw new IllegalArgumentException("Unknown error code");
    }

    return resId;
  }
  
  /**
   * Extracts error message from response depnding on the type of error
   */
  protected String getMessage(ResponseDetailsElement resp) {
    // Determine the verbiage to use
    String message;
    // Only the two connection codes are replaced by the localized generic text; every other case
    // returns the server's message unchanged, which may itself be null.
    if ("ERR_CONN".equals(resp.getErrorCode()) // system errors are sanitized
         || "ERR_CONN_TIMEOUT".equals(resp.getErrorCode())) {
      message = getResources().getString(R.string.callator_connection_error);
    } else {
      // Any other error shows the message passed back in the response
      message = resp.getErrorMessage();
    }
    return message;
  }

  

}
