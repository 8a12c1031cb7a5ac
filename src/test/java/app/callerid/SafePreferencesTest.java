/*
 * Checks that SafePreferences keeps values in a named SharedPreferences file keyed by a password
 * string. A second instance with the same name and password reads them back. Reading with the
 * wrong type returns the caller's default. The raw file shows neither key nor value in plain text,
 * and a different password reads nothing.
 */
package app.callerid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SafePreferencesTest {

    @Test
    public void valuesAreStoredEncryptedAndAWrongTypeGivesTheDefault() {
        Context context = RuntimeEnvironment.getApplication();
        SafePreferences prefs = new SafePreferences(context, "safe", "secret");
        prefs.edit().putString("name", "Alice").putInt("count", 3).commit();

        SafePreferences again = new SafePreferences(context, "safe", "secret");
        assertEquals("Alice", again.getString("name", null));
        assertEquals(3, again.getInt("count", 0));
        // "name" holds a string, so asking for an int gives back the default 7.
        assertEquals(7, again.getInt("name", 7));
        assertEquals("none", again.getString("count", "none"));

        String file = context.getSharedPreferences("safe", Context.MODE_PRIVATE).getAll().toString();
        assertFalse(file, file.contains("Alice") || file.contains("name"));
        assertEquals("none", new SafePreferences(context, "safe", "other").getString("name", "none"));
        // getAll reports keys by their plain names, unlike the raw file checked above.
        assertTrue(again.getAll().containsKey("count"));
    }
}
