/*
 * Drives BlockDbHandler directly. It stores entries, reads them back through a second handler, and
 * then checks matching and deletion.
 */
package com.calldorado.android.blocking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockDbHandlerTest {

    @Test
    public void storedEntriesAreCleanedMatchedOnceAndDeletable() {
        Context context = RuntimeEnvironment.getApplication();
        BlockDbHandler db = new BlockDbHandler(context);

        assertTrue(db.insertBlock(new BlockObject("+45", "0123 45-6", 4, null)) > 0);
        // Expects -1 for an entry that equals the first one once the plus, spaces and dash are
        // dropped. The type differs and a name is given, but the entry is still refused.
        assertEquals(-1, db.insertBlock(new BlockObject("45", "0123456", 1, "Ann")));
        assertTrue(db.insertBlock(new BlockObject("45", "70", 3, null)) > 0);

        // A new handler reads what the first stored: the trunk zero goes with the numeric column.
        BlockDbHandler reopened = new BlockDbHandler(context);
        assertEquals(2, reopened.getBlockedNumbers2().size());
        assertTrue(reopened.shouldBlockNumber("45", "123456"));
        // The type 3 entry 70 matches as a prefix of 70112233, but only under its own country
        // code, as the next line shows.
        assertTrue(reopened.shouldBlockNumber("45", "70112233"));
        assertFalse(reopened.shouldBlockNumber("46", "70112233"));
        // 12345 is not the stored 123456, so a shorter number does not match.
        assertFalse(reopened.shouldBlockNumber("45", "12345"));

        assertEquals(1, reopened.deleteBlock(new BlockObject("45", "0123456", 4, null)));
        assertFalse(reopened.shouldBlockNumber("45", "123456"));
        assertEquals(1, reopened.getBlockedNumbers2().size());
    }
}
