package com.callator.mobile.task;

import android.content.Context;

import com.callator.mobile.sdk.CallatorService;
import com.callator.mobile.sdk.model.NamedObject;

import java.util.List;

/**
 * Fetches the cities of a state (the state id is the parameter).
 */
public class CityFetchTask extends AbstractTask<Long, List<NamedObject>> {

    public CityFetchTask(ResultListener<List<NamedObject>> listener, Context context) {
        super(listener, context);
    }

    @Override
    protected List<NamedObject> compute(Long... params) throws Exception {
        return CallatorService.fetchCities(getContext(), params[0]);
    }
}
