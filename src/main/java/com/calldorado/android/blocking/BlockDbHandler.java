/*
 * Stores each blocked entry keyed by its prefix and number after cleaning. Cleaning strips
 * whitespace and every non-word character, so "+45" becomes "45" and "12 34-56" becomes "123456".
 * Inserts, deletes and lookups all go through isAlreadyInDb's prefix-and-number match. The map
 * getters regroup the rows that getBlockedNumbers2 reads, and the config getters read ClientConfig
 * afresh on each call.
 */
package com.calldorado.android.blocking;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.util.CalldoradoUtils;
import com.calldorado.util.Country;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes blocked entries in tbl_block through the db inherited from CardScreenGroup.
 * Without db every method returns -1, false or an empty list. At ringing time it also gives
 * CallBlocker the blocking screen's switches.
 */
public class BlockDbHandler extends CardScreenGroup {

    private final Context context;

    public BlockDbHandler(Context context) {
        super(context);
        this.context = context;
    }

    public long insertBlock(BlockObject c) {



        // Duplicates are refused: a row with the same cleaned prefix and number stops the insert
        // with -1, whatever that row's type.
        boolean b = isAlreadyInDb(c);
        if (!b) {
            ContentValues cv = new ContentValues();
            String cleanNumber = null;
            String cleanPrefix = null;
            if (c != null) {
                // The \W pass also removes whitespace; together the two passes leave only letters,
                // digits and underscores.
                cleanPrefix = c.getPrefix() != null ? c.getPrefix().replaceAll("\\s+", "")
                        .replaceAll("\\W+", "") : null;

                cleanNumber = c.getNumber() != null ? c.getNumber().replaceAll("\\s+", "")
                        .replaceAll("\\W+", "") : null;


                // A null prefix or number cannot be keyed, so the insert stops with -1.
                if (cleanPrefix == null || cleanNumber == null) {
                    return -1;
                }
            }

            // The cleaned values are what is stored, so reads return them without formatting.
            cv.put("block_prefix", cleanPrefix);
            cv.put("block_phoneno", cleanNumber);
            cv.put("block_type", c.getBlockType());
            cv.put("contact_name", c.getName());

            if (db != null) {
                return db.insert("tbl_block", null, cv);
            }
        }
        return -1;
    }

    /**
     * Deletes only after confirming that a match exists. The where clause ignores type, so every
     * row with these digits is removed, and db.delete's result is returned.
     */
    public int deleteBlock(BlockObject c) {

        boolean b = isAlreadyInDb(c);
        if (b) {


            String cleanNumber = null;
            String cleanPrefix = null;
            if (c != null) {
                cleanPrefix = c.getPrefix() != null ? c.getPrefix().replaceAll("\\s+", "")
                        .replaceAll("\\W+", "") : null;

                cleanNumber = c.getNumber() != null ? c.getNumber().replaceAll("\\s+", "")
                        .replaceAll("\\W+", "") : null;


                if (cleanPrefix == null || cleanNumber == null) {
                    return -1;
                }
            }
            String whereClause = "block_prefix=? AND block_phoneno=?";

            if (db != null) {
                return db.delete("tbl_block", whereClause, new String[]{cleanPrefix, cleanNumber});
            }
        }
        return -1;
    }

    /**
     * Cleans p the same way insertBlock and deleteBlock do, so all three agree on what counts as
     * the same entry.
     */
    public boolean isAlreadyInDb(BlockObject p) {

        String cleanNumber = null;
        String cleanPrefix = null;
        if (p != null) {
            cleanPrefix = p.getPrefix() != null ? p.getPrefix().replaceAll("\\s+", "")
                    .replaceAll("\\W+", "") : null;


            cleanNumber = p.getNumber() != null ? p.getNumber().replaceAll("\\s+", "")
                    .replaceAll("\\W+", "") : null;
        }

        // A null entry, prefix or number is never reported as present.
        if (cleanNumber == null || cleanPrefix == null) {
            return false;
        }

        boolean b = false;
        DebugLog.debug("BlockDbHandler", "isDataAlreadyInBlockDb()      cleanNumber = " + cleanNumber
                + ",      cleanPrefix = " + cleanPrefix);

        if (db != null) {
            // Any error during the query is treated as absent.
            try {
                String query = "Select * from tbl_block where block_prefix=?"
                        + " AND block_phoneno=?";

                Cursor cursor = db.rawQuery(query, new String[]{cleanPrefix, cleanNumber});

                // Any matching row, of any type, counts as present.
                if (cursor.getCount() <= 0) {
                    cursor.close();
                    return false;
                }
                cursor.close();
                b = true;
            } catch (Exception e) {
                return false;
            }
        }
        return b;
    }

    /**
     * Reads every row in the table's order; column indexes 0 to 3 follow the projection below.
     */
    public List<BlockObject> getBlockedNumbers2() {
        Cursor myCursor = null;

        List<BlockObject> temp = new ArrayList<BlockObject>();
        if (db != null) {
            myCursor = db.query("tbl_block", new String[]{
                            "block_prefix",
                            "block_phoneno",
                            "block_type",
                            "contact_name"
                    },
                    null, null, null, null, null);
        }
        if (myCursor != null) {
            while (myCursor.moveToNext()) {
                BlockObject block = new BlockObject();

                DebugLog.debug("BlockDbHandler", "getBlockedNumbers()   prefix = " + myCursor.getString(0)
                        + ",     phoneno = " + myCursor.getString(1) + ",       blockType = " +
                        myCursor.getInt(2) + ",      Contact Name= " + myCursor.getString(3));

                block.setPrefix(myCursor.getString(0));
                block.setNumber(myCursor.getString(1));
                block.setBlockType(myCursor.getInt(2));
                block.setName(myCursor.getString(3));
                temp.add(block);

            }
            myCursor.close();
        }
        return temp;
    }

    /**
     * First looks for an exact cleaned match of any type, then scans for type 3 rows. Example: a
     * type 3 row with prefix "45" and number "70" blocks ("45", "70123456") but not ("46",
     * "70123456"). Any exception yields false.
     */
    public boolean shouldBlockNumber(String prefix, String number) {

        try {
            // Type 4 is passed only to build the lookup object; isAlreadyInDb ignores it.
            BlockObject block = new BlockObject(prefix, number, 4, null);
            if (isAlreadyInDb(block)) {
                DebugLog.debug("BlockDbHandler", "shouldBlockNumber =  true as number already in DB");
                return true;
            }
            Cursor myCursor = null;
            if (db != null) {
                myCursor = db.query("tbl_block", new String[]{
                                "block_prefix",
                                "block_phoneno",
                                "block_type",
                                "contact_name"
                        },
                        null, null, null, null, null);

            }

            // In this loop prefix and number are compared raw against the cleaned stored values, so
            // formatting characters in them prevent a match.
            if (myCursor != null) {
                while (myCursor.moveToNext()) {
                    // Type 3 entries block every number starting with the stored digits
                    if (prefix != null && prefix.equals(myCursor.getString(0))
                            && 3 == myCursor.getInt(2)
                            && number != null && number.startsWith(myCursor.getString(1))) {
                        DebugLog.debug("BlockDbHandler", "shouldBlockNumber = true as number is part of a" +
                                " prefix block     prefix = " + myCursor.getString(1));
                        // The cursor is closed before this early return, so a match leaves no
                        // cursor open.
                        myCursor.close();
                        return true;
                    }
                }
                myCursor.close();
            }
            DebugLog.debug("BlockDbHandler", "shouldBlockNumber = false");

            return false;

        } catch (Exception e) {
        }
        return false;
    }

    // The reads app.callerid.CallBlocker makes when a call rings: the switches the blocking
    // screen stores in ClientConfig, and the entries of tbl_block.

    private ClientConfig config() {
        return CalldoradoApplication.getInstance(context).getClientConfig();
    }

    public boolean isBlockHidden() {
        return config().isBlockHiddenNumbers();
    }

    public boolean isBlockInternational() {
        return config().isBlockInternationalNumbers();
    }

    /**
     * As on the blocking screen, every block type other than "Mute" hangs up.
     */
    public boolean isBlockTypeHangup() {
        // A null block type also hangs up, since only the exact string "Mute" mutes.
        return !"Mute".equals(config().getBlockType());
    }

    /**
     * No list of common spammers is kept, so none is blocked as one.
     */
    public boolean isBlockCommonSpammers() {
        return false;
    }

    public Map<String, String> getCommonSpammers() {
        // Collections.emptyMap cannot be added to, so a caller must copy it before extending it.
        return Collections.emptyMap();
    }

    /**
     * The device country's dial code in its two international forms, "+45" and "0045". Empty
     * when the country is unknown.
     */
    public List<String> getOwnCountryPrefixes() {
        Country own = CalldoradoUtils.getCountryInfo(context);
        // Arrays.asList gives a fixed-size list, so callers cannot add to it.
        return own == null ? Collections.<String>emptyList() : Arrays.asList("+" + own.dialCode, "00" + own.dialCode);
    }

    /**
     * Prefix entries (type 3): the blocked leading digits, with their country code as value.
     */
    public Map<String, String> getPrefixes() {
        // Example: a type 3 row with prefix "45" and number "70" appears as {"70": "45"}.
        return getEntries(true);
    }

    /**
     * Every other entry: the stored number, with its country code as value.
     */
    public Map<String, String> getBlockedNumbers() {
        return getEntries(false);
    }

    /**
     * The country codes of the stored entries, each as key and value.
     */
    public Map<String, String> getCountryCodes() {
        // One key per distinct prefix: two rows with "45" give {"45": "45"}.
        Map<String, String> codes = new HashMap<>();
        // Reads the whole table through getBlockedNumbers2 on each call.
        for (BlockObject block : getBlockedNumbers2()) {
            codes.put(block.getPrefix(), block.getPrefix());
        }
        return codes;
    }

    private Map<String, String> getEntries(boolean prefixes) {
        Map<String, String> entries = new HashMap<>();
        for (BlockObject block : getBlockedNumbers2()) {
            // Comparing the type test with the flag picks type 3 rows when prefixes is true and
            // all other rows when it is false.
            if ((block.getBlockType() == 3) == prefixes) {
                // Keyed by number, so a later row with the same digits overwrites the value: rows
                // ("45","1234") then ("46","1234") give {"1234": "46"}.
                entries.put(block.getNumber(), block.getPrefix());
            }
        }
        return entries;
    }
}
