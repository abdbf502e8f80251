/*
 * Keeps one byte array in record 1 of the MIDP record store "record". The store is opened on first
 * use and kept open, and is created with an empty record if it is missing. The type argument is
 * ignored by both save and load. Each value is stored as a length byte and then the bytes, with
 * the 255 escape for long values.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SaveStore {
    /**
     * Opened lazily by openRecords and never closed, so every call after the first reuses it.
     */
    private static RecordStore recordStore = null;
    // 1 record
    public static void save(int type, byte[] data) {
        // Called first so the store and record 1 exist before setRecord writes to them.
        byte[][] records = openRecords();
        try {
            records[0] = data;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int i = 0; i < 1; i++) {
                if (records[i] == null) {
                    stream.write(0);
                } else {
                    // A length of 255 or more is marked by 255 and follows as an int.
                    stream.write(Math.min(records[i].length, 255));
                    if (records[i].length >= 255) new DataOutputStream(stream).writeInt(records[i].length);
                    stream.write(records[i]);
                }
            }
            byte[] combined = stream.toByteArray();
            stream.close();
            recordStore.setRecord(1, combined, 0, combined.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when the stored length is 0, so an empty array that was saved reads back as
     * null; it also returns null after any read failure.
     */
    public static byte[] load(int type) {
        byte[][] records = openRecords();
        return records[0];
    }

    private static byte[][] openRecords() {
        byte[][] records = new byte[1][];
        try {
            if (recordStore == null) {
                try {
                    recordStore = RecordStore.openRecordStore("record", false);
                } catch (RecordStoreNotFoundException e) {
                    // The first record added to a new store gets id 1, which is the id that
                    // getRecord and setRecord use.
                    recordStore = RecordStore.openRecordStore("record", true);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    for (int i = 0; i < 1; i++) {
                        stream.write(0);
                    }
                    byte[] empty = stream.toByteArray();
                    stream.close();
                    recordStore.addRecord(empty, 0, empty.length);
                }
            }
            byte[] data = recordStore.getRecord(1);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            for (int i = 0; i < 1; i++) {
                int length = input.read();
                // Reads the int that follows the 255 escape; a length of 0 or end of stream (-1)
                // leaves the slot null.
                if (length == 255) length = new DataInputStream(input).readInt();
                if (length > 0) {
                    records[i] = new byte[length];
                    input.read(records[i]);
                }
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return records;
    }
}
