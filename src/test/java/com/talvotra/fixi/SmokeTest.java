package com.talvotra.fixi;

import android.app.Activity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class SmokeTest {
    @Test
    public void starts() {
        android.support.v7.app.AppCompatActivity a = Robolectric.buildActivity(android.support.v7.app.AppCompatActivity.class).setup().get();
        assertNotNull(a.getSupportActionBar());
        assertEquals("Fixi", a.getString(R.string.app_name));
        assertTrue(System.getProperty("fixi.server.url").startsWith("http://127.0.0.1:"));
    }
}
