package com.callator.mobile.sdk.fragments.profile;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.callator.sdk.R;

/** The location section of the profile screen, set up as ChangeProfileFragment does. */
@RunWith(RobolectricTestRunner.class)
public class LocationFragmentTest {

    @Test
    public void rotationRestoresTheSectionWithOneChildOfItsType() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new LocationFragment(LocationType.BY_POST_CODE)).commitNow();

        controller.recreate();

        Fragment restored = controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(1, restored.getChildFragmentManager().getFragments().size());
        assertEquals(LocationByPostcodeFragment.class, restored.getChildFragmentManager()
                .findFragmentById(R.id.fragment_location_container).getClass());
    }
}
