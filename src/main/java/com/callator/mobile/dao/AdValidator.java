package com.callator.mobile.dao;

import com.callator.mobile.model.Ad;

/**
 * Decides whether an ad may be used.
 */
public interface AdValidator {

    boolean isValid(Ad ad);
}
