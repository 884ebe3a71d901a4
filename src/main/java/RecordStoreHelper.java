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

        RecordStore store = null;

        try {

            // Each store holds a single record, and writing replaces it. Every failure is
            // swallowed and returns false.
            store = RecordStore.openRecordStore(storeName, true);

            // Writes only when at least twice the data length is free.
            if (store.getSizeAvailable() >= (b.length * 2)) {

                int numRecords = store.getNumRecords();

                if (numRecords < 1) {

                    store.addRecord(b, 0, b.length);
                    result = true;

                } else {

                    RecordEnumeration recE = store.enumerateRecords(null, null, false);
                    // Overwrites the first enumerated record, so the store keeps one value.
                    store.setRecord(recE.nextRecordId(), b, 0, b.length);
                    result = true;

                }

            }

        } catch (Exception ex) {
        }

        // The store is closed whether or not the write succeeded.
        if (store != null) {
            try {
                store.closeRecordStore();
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

        RecordStore store = null;

        byte[] result = null;

        try {

            // Passing false means a missing store is not created. A missing or empty store yields
            // null.
            store = RecordStore.openRecordStore(storeName, false);

            RecordEnumeration recE = store.enumerateRecords(null, null, false);

            result = recE.nextRecord();

        } catch (Exception e) {
        }

        if (store != null) {

            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }

        }

        return result;

    }
}
