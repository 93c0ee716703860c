/*
 * Groups the store API as nested types. Keyable turns keys into text and orders them by it, and
 * Retrievable covers reads. Storable adds writes, renames, commit, rollback and maintenance, and
 * two enums name auto-commit triggers and whether to keep changes on close. The package-private
 * Deferable and BulkLoadable let a RetrieveRequest queue itself and later fetch many keys at once,
 * and BlobConsumable receives the bytes. The class cannot be instantiated and hands out a shared
 * default keyer and a shared store that holds nothing.
 */
package oz.zomg.fileaxy._common.store;

import java.util.Comparator;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.service.Cancel;

// public api retrieve/storage design

public class Retrieval implements Design.NameSpace {
    static final boolean DEBUG = false;


    ////////////////////////////////////////////////////////////////////////////////
    public enum EAutoCommit {
        DISABLE,
        /**
         * StoresService listens to TheGrouch while stores are open only when the set holds this
         * value; the whole set is also passed to LoadStoreMultiplexor.
         */
        WHEN_MAJOR_GC,
        WHEN_UNCOMITTED_IS_HALF_MEMORY,
        WHEN_3_MINUTES,
        WHEN_5_MINUTES
    }

    public enum EChanges {
        /**
         * StoresService.close passes true to MutableStore.close only for KEEP.
         */
        LOSE,
        KEEP,
    }


    ////////////////////////////////////////////////////////////////////////////////
    private Retrieval() {
    }


    ////////////////////////////////////////////////////////////////////////////////
    // converts keys to and from their text form; ordering compares the text forms
    public interface Keyable<K> extends Comparator<K> {
        /**
         * Used to build typed key arrays, as in RetrieveRequest.retrieve and
         * ReassigningMutableStore.commit.
         */
        Class<K> getKeyClass();

        String toString(K key);

        K toKey(String string);


        ////////////////////////////////////////////////////////////////////////////////
        @Override
        default public int compare(K key1, K key2) {
            // Ordering is String.compareTo on the text forms, so it is by characters; e.g. integer
            // keys 10 and 9 order as "10" before "9".
            return toString(key1).compareTo(toString(key2));
        }
    }

    @SuppressWarnings("unchecked")
    static private final Keyable<?> _DEFAULT_KEYER = new Keyable() {
        @Override
        public Class getKeyClass() {
            return Object.class;
        }

        @Override
        public String toString(Object o) {
            return o.toString();
        }

        @Override
        public Object toKey(String s) {
            return s;
        }
    };

    @SuppressWarnings("unchecked")
    static public final <K> Keyable<K> getDefaultKeyer() {
        // One shared instance serves every K through an unchecked cast, so toKey still returns a
        // String whatever K is.
        return (Keyable<K>) _DEFAULT_KEYER;
    }

    @FunctionalInterface
    public interface BlobConsumable<K> {
        /**
         * RetrieveRequest passes true for isLoadedFromStore, the store's name, and the whole
         * loaded map.
         */
        void accept(boolean isLoadedFromStore, String storageName, Map<K, byte[]> valueByKeyMap);
    }


    ////////////////////////////////////////////////////////////////////////////////
    // package-private API

    interface Deferable {
        /** synchronous call from requested thread */
        void deferLoad(RetrieveRequest<?> retrieveRequest);

        /** whether load notifications must be delivered on the EDT */
        boolean isLoadNotificationOnEDT();
    }

    /**
     * RetrieveRequest calls this outside its own lock with the keys gathered since the last batch.
     */
    @FunctionalInterface
    interface BulkLoadable<K> {
        /** unsynchronized call */
        Map<K, byte[]> load(RetrieveRequest<K> requester, K[] requestHasKeyArray);
    }


    public interface Retrievable<K> {
        String getStorageName();

        ////////////////////////////////////////////////////////////////////////////////
        long getCommittedSizeOnDisk();

        int getCommittedCount();

        ////////////////////////////////////////////////////////////////////////////////
        boolean isClosed();


        ////////////////////////////////////////////////////////////////////////////////
        boolean has(K key);

        // sync
        byte[] getBytesNow(K key);

        // sync
        byte[] getBytesIfCached(K key);

        // async
        byte[] getBytesOrDefer(K key, BlobConsumable<K> requester);

        boolean isPending(K key);


        ////////////////////////////////////////////////////////////////////////////////
        Stream<K> streamKeys();

        ////////////////////////////////////////////////////////////////////////////////
        Keyable<K> getKeyer();
    }

    public interface Storable<K> extends Retrievable<K> {
        void put(K key, byte[] bytes);

        void remove(K[] keyArray);

        ////////////////////////////////////////////////////////////////////////////////
        void reassignKeys(K[] fromKeyArray, K[] toKeyArray);


        ////////////////////////////////////////////////////////////////////////////////
        boolean hasUncommittedChanges();

        long getSizeOfUncommittedChanges();

        int getCountOfUncommittedChanges();

        int getTotalCount();


        ////////////////////////////////////////////////////////////////////////////////
        // dumps it all
        void rollback();

        // serialize it all
        boolean commit();


        ////////////////////////////////////////////////////////////////////////////////
        void compact(Cancel.Cancelable cancelable);

        void keepOnly(Predicate<K> keepPredicate);
    }

    /**
     * Reports itself closed under the name "IO_ERROR" with zero sizes and counts. Reads return
     * null or false, the key stream is empty, and writes, renames and maintenance do nothing;
     * StoresService returns it when a store is not open.
     */
    static private final Storable<?> _NO_RETRIEVER = new Storable() {
        @Override
        public String getStorageName() {
            return "IO_ERROR";
        }

        @Override
        public long getCommittedSizeOnDisk() {
            return 0;
        }

        @Override
        public int getCommittedCount() {
            return 0;
        }

        @Override
        public boolean isClosed() {
            return true;
        }

        @Override
        public boolean has(Object key) {
            return false;
        }

        @Override
        public byte[] getBytesNow(Object key) {
            return null;
        }

        @Override
        public byte[] getBytesIfCached(Object key) {
            return null;
        }

        @Override
        public byte[] getBytesOrDefer(Object key, BlobConsumable requester) {
            return null;
        }

        @Override
        public boolean isPending(Object key) {
            return false;
        }

        @Override
        public Stream streamKeys() {
            return Stream.empty();
        }

        @Override
        public Keyable getKeyer() {
            // Uses the shared default keyer, so its key class is Object.
            return getDefaultKeyer();
        }

        @Override
        public void put(Object key, byte[] bytes) {

        }

        @Override
        public void remove(Object[] keyArray) {

        }

        @Override
        public void reassignKeys(Object[] fromKeyArray, Object[] toKeyArray) {

        }

        @Override
        public boolean hasUncommittedChanges() {
            return false;
        }

        @Override
        public long getSizeOfUncommittedChanges() {
            return 0;
        }

        @Override
        public int getCountOfUncommittedChanges() {
            return 0;
        }

        @Override
        public int getTotalCount() {
            return 0;
        }

        @Override
        public void rollback() {

        }

        @Override
        public boolean commit() {
            // Reports that nothing was committed.
            return false;
        }

        @Override
        public void compact(Cancel.Cancelable cancelable) {

        }

        @Override
        public void keepOnly(Predicate keepPredicate) {

        }
    };

    @SuppressWarnings("unchecked")
    static public final <K> Storable<K> getEmptyStore() {
        // One shared instance serves every key type through an unchecked cast.
        return (Storable<K>) _NO_RETRIEVER;
    }
}
