package com.talvotra.fixi.helpers;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PreferenceHelperTest {

    @Test
    public void absentKeysReadAsNullMinusOneAndFalse() {
        assertNull(PreferenceHelper.getString("HOME_LAT"));
        assertEquals(-1, PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        assertFalse(PreferenceHelper.getBoolean("logged_in"));

        PreferenceHelper.putInteger("PREFERECE_USER_ID", 42);
        PreferenceHelper.putBoolean("logged_in", true);
        assertEquals(42, PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        assertTrue(HelperLogin.isLoggedIn());

        PreferenceHelper.deletePreference();
        assertEquals(-1, PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        assertFalse(HelperLogin.isLoggedIn());
    }

    @Test
    public void survivesTheLogoutClearOfUserData() {
        PreferenceHelper.putString("HOME_LAT", "52.09");
        RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE)
                .edit().clear().commit();
        assertEquals("52.09", PreferenceHelper.getString("HOME_LAT"));
    }
}
