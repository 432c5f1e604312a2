/*
 * Checks that a Robolectric start runs the application class, opens the database helper, and
 * stores first-start settings: the language "en", a saved version equal to the current version
 * code, and a history size of 1000.
 */
package com.eldebex.smsparser3.domain;

import com.eldebex.smsparser3.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void applicationStartsThroughTheManifest() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(DatabaseManager.getInstance().dbHelper);
        Settings2 settings = Settings2.getInstance();
        // the first start stores the phone's language and the installed version
        assertEquals("en", settings.getLanguage());
        assertEquals((int) settings.getVersionCode(), settings.getSavedVersion());
        assertEquals(1000, settings.getHistorySize());
    }
}
