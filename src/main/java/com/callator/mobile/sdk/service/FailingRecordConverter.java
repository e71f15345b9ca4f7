package com.callator.mobile.sdk.service;

import java.util.List;

/**
 * Turns a stored failing-download record back into its object, adding it to out.
 */
public interface FailingRecordConverter<T> {

    boolean onConvertFailingRecord(long recordId, byte[] blob, List<T> out);
}
