/*
 * Checks the settings record in the store "NRK SCORE" by writing it through ScoreStore, reading it
 * back, and planting bad records with storeWith. Each ScoreStore opened in a test is closed before
 * the store is replaced or read again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The settings record in "NRK SCORE": level, sound, music, score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoreStoreTest {
    /**
     * Bytes 0 to 3 hold level 0, byte 4 is sound on, byte 5 is music on, and bytes 6 to 9 hold
     * score 0.
     */
    private static final byte[] DEFAULTS = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0};

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /** Replaces the store with one that holds these records. */
    private static void storeWith(byte[]... records) throws Exception {
        // Opening with create set to true makes sure the store exists, since deleteRecordStore
        // throws when there is none. It is closed first because an open store cannot be deleted.
        RecordStore.openRecordStore("NRK SCORE", true).closeRecordStore();
        RecordStore.deleteRecordStore("NRK SCORE");
        RecordStore store = RecordStore.openRecordStore("NRK SCORE", true);
        for (byte[] record : records) {
            store.addRecord(record, 0, record.length);
        }
        store.closeRecordStore();
    }

    @Test
    public void a_theFirstStartWritesTheDefaults() throws Exception {
        assertArrayEquals(DEFAULTS, Phone.savedRecord());
    }

    @Test
    public void b_savedSettingsAreReadBack() throws Exception {
        ScoreStore saved = new ScoreStore();
        saved.level = 3;
        saved.soundEnabled = false;
        saved.score = 2;
        saved.save();
        // The store is closed before a second ScoreStore reads the saved values.
        saved.close();
        ScoreStore read = new ScoreStore();
        assertEquals(3, read.level);
        assertFalse(read.soundEnabled);
        // Music was not changed, so its default of true reads back.
        assertTrue(read.musicEnabled);
        assertEquals(2, read.score);
        read.close();
    }

    @Test
    public void c_aShortRecordOrMoreThanOneAreReplacedByTheDefaults() throws Exception {
        // A 3-byte record is too short to hold the level.
        storeWith(new byte[] {0, 0, 0});
        ScoreStore shortRecord = new ScoreStore();
        assertEquals(0, shortRecord.level);
        assertTrue(shortRecord.soundEnabled);
        // The short record is rewritten with the defaults.
        assertArrayEquals(DEFAULTS, Phone.savedRecord());
        shortRecord.close();

        // Two records, each holding level 4 and score 1, are left as a single record with the
        // defaults, not with either saved value.
        storeWith(new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0, 1}, new byte[] {0, 0, 0, 4, 0, 0, 0, 0, 0, 1});
        new ScoreStore().close();
        RecordStore store = RecordStore.openRecordStore("NRK SCORE", false);
        assertEquals(1, store.getNumRecords());
        assertArrayEquals(DEFAULTS, store.getRecord(1));
    }
}
