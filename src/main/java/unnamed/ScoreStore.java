/*
 * Keeps the level, sound and music flags and score as one record in a device record store. The
 * constructor opens or creates the store, then either reads that record or writes defaults. To
 * persist changes, callers set the public fields, call save, and finally call close.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Хранит настройки и прогресс игры в RecordStore.
 */
public final class ScoreStore {
  private RecordStore store = null;
  public int level;
  public boolean soundEnabled = true;
  public boolean musicEnabled = true;
  public int score = 0;

  public ScoreStore() throws Exception {
    store = RecordStore.openRecordStore("NRK SCORE", true);

    int recordsCount = store.getNumRecords();

    // Any count other than exactly one, including zero on first launch, discards the stored state
    // and writes defaults.
    if (recordsCount != 1) {
      resetToDefaults();
      return;
    }

    loadRecord();
  }
  
  /**
   * Чтение полей из RecordStore
   */
  private void loadRecord() {
    try {
      // Reading id 1 relies on save always leaving the store with a single record under that id.
      int size = store.getRecordSize(1);

      if (size > 0) {
        ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
        DataInputStream dis = new DataInputStream(bais);
        // Layout: int level, boolean sound, boolean music, int score, 10 bytes in all; it must
        // match save.
        level = dis.readInt();
        soundEnabled = dis.readBoolean();
        musicEnabled = dis.readBoolean();
        score = dis.readInt();

        dis.close();
        bais.close();
      }
    }
    catch (Exception e) {
      // A short or corrupt record falls back to defaults and overwrites the stored record.
      resetToDefaults();
    }
  }
  
  /**
   * Сброс полей к значениям по умолчанию и их сохранение
   */
  private void resetToDefaults() {
    try {
      level = 0;
      soundEnabled = true;
      musicEnabled = true;
      score = 0;
      save();
    }
    catch (Exception e) {
    }
  }

  /**
   * Закрыть хранилище записей
   */
  public final void close() throws Exception {
    if (store != null) {
      store.closeRecordStore();
    }
  }

  /**
   * Сохранение полей в RecordStore (хранилище пересоздаётся)
   */
  public final void save() throws Exception {
    try {
      // Record ids are never reused within a store, so deleting and recreating it makes the next
      // addRecord get id 1 again.
      if (store.getNumRecords() > 0) {
        store.closeRecordStore();
        RecordStore.deleteRecordStore("NRK SCORE");
        store = RecordStore.openRecordStore("NRK SCORE", true);
      }

      ByteArrayOutputStream bouts = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(bouts);
      dos.writeInt(level);
      dos.writeBoolean(soundEnabled);
      dos.writeBoolean(musicEnabled);
      dos.writeInt(score);
      dos.flush();
      byte[] rec = bouts.toByteArray();
      store.addRecord(rec, 0, rec.length);
      dos.close();
      bouts.close();
    }
    catch (Exception e) {
      e.printStackTrace();
      // The exception is rethrown to callers, though resetToDefaults swallows it.
      throw e;
    }
  }
}
