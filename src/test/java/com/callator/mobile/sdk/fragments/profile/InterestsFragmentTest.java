package com.callator.mobile.sdk.fragments.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.callator.mobile.sdk.activity.profile.InterestsValidationResult;
import com.callator.mobile.sdk.model.NamedObject;
import com.callator.mobile.sdk.model.SubscriberProfile;

/** The interests section of the profile screen, set up as ChangeProfileFragment does. */
@RunWith(RobolectricTestRunner.class)
public class InterestsFragmentTest {

    @Test
    public void emptyInterestListIsValidWithNoInterests() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        InterestsFragment fragment = new InterestsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.set(new SubscriberProfile(), new ArrayList<NamedObject>());

        InterestsValidationResult result = fragment.isValid();

        assertEquals(0, result.getMessages().getErrorMessages().size());
        assertTrue(result.getInterests().getInterests().isEmpty());
    }
}
