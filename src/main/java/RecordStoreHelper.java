import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Takes care of basic RecordStore operations
 */
public final class RecordStoreHelper {

    /**
     * Writes byte data to a given record store.
     *
     * @param storeName the name of the RMS store
     * @param b byte array
     * @return true if the operation succeeded
     */
    public static final boolean writeRecord(String storeName, byte[] b) {

        boolean result = false;

        RecordStore record = null;

        try {

            // Each store holds a single record, and writing replaces it. Every failure is
            // swallowed and returns false.
            record = RecordStore.openRecordStore(storeName, true);

            // Writes only when at least twice the data length is free.
            if (record.getSizeAvailable() >= (b.length * 2)) {

                int numRecords = record.getNumRecords();

                if (numRecords < 1) {

                    record.addRecord(b, 0, b.length);
                    result = true;

                } else {

                    RecordEnumeration recE = record.enumerateRecords(null, null, false);
                    // Overwrites the first enumerated record, so the store keeps one value.
                    record.setRecord(recE.nextRecordId(), b, 0, b.length);
                    result = true;

                }

            }

        } catch (Exception ex) {
        }

        // The store is closed whether or not the write succeeded.
        if (record != null) {
            try {
                record.closeRecordStore();
            } catch (Exception e) {
            }
        }

        return result;

    }

    /**
     * Reads a record value from a given record store.
     *
     * @param storeName the name of the RMS store, eg. "data"
     * @return byte[] the bytes of the record or null on failure
     */
    public static final byte[] readRecord(String storeName) {

        RecordStore record = null;

        byte[] result = null;

        try {

            // Passing false means a missing store is not created. A missing or empty store yields
            // null.
            record = RecordStore.openRecordStore(storeName, false);

            RecordEnumeration recE = record.enumerateRecords(null, null, false);

            result = recE.nextRecord();

        } catch (Exception e) {
        }

        if (record != null) {

            try {
                record.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return result;

    }
}
