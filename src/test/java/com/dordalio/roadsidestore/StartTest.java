package com.dordalio.roadsidestore;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void launcherWithoutSessionOpensSignInWithGoogleButton() {
        StoreLoadingActivity start = Robolectric.buildActivity(StoreLoadingActivity.class).setup().get();
        Intent next = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, auth.findViewById(R.id.googleButton).getVisibility());
    }
}
