/*
 * Maps keys to byte blobs kept in two files: a ".bidx" index holding a shared key prefix plus each
 * key's suffix and blob offset, and a ".blob" file of framed records. Each instance is immutable
 * in its sorted key array, its parallel offset array and its key set; every change (commit, key
 * reassignment, filtering, packing) builds a successor from a previous instance by merging sorted
 * keys. The open blob RandomAccessFile passes from instance to instance and is locked around every
 * seek and read. Reads check the key set, binary-search the keys, then return soft-cached bytes,
 * read the record now, or queue the key with the requestor for a later callback.
 */
package oz.zomg.fileaxy._common.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedInteger;
import oz.zomg.fileaxy._common.cache.CachedLong;
import oz.zomg.fileaxy._common.io.util.DirectoryUtil;
import oz.zomg.fileaxy._common.io.util.FileUtil;
import oz.zomg.fileaxy._common.keyvalue.KeyValueUtil;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.service.TheQuitter;
import oz.zomg.fileaxy._common.set.SetFactory;
import oz.zomg.fileaxy._common.util.Fn;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;

/**Read-optimized storage, mapping between Keys and byte[] blobs. <p>
 * 
 * Instances hold soft references to the blob byte-arrays. <p>
 */
class Committed<K> implements Retrieval.Retrievable<K>, Design.Cache {
	/**
	 * Shared zero-length reference array for instances created when the index or blob file is
	 * missing.
	 */
	private static final Reference<byte[]>[] _NO_REFS = _createNulledBytesRefs(0);
	private static final long[] _NO_LONGS = new long[0];
	/**
	 * Compared with Reference.get() results; a match means the blob bytes are not in memory and
	 * must be read from the blob file.
	 */
	private static final byte[] _UNAVAILABLE_BYTES_GUARD = null;
	private static final LinkOption[] _FLO = FileUtil.FOLLOW_LINK_OPTIONS;
	/**
	 * The no-index guard is Integer.MIN_VALUE, so every "index < 0" check rejects it. The two
	 * record guards are written before and after each blob record and are checked only by asserts
	 * when reading.
	 */
	private static final int _NO_INDEX_GUARD = -2_147_483_648, _RECORD_BEGIN_GUARD = -2_147_483_647,  _RECORD_END_GUARD = -2_147_483_646;
	private static final String _INDEX_EXTENSION = ".bidx";
	private static final String _BLOB_EXTENSION = ".blob";
	private static final boolean _DEBUG = false;
	
	/**
	 * fKeyPrefix is stripped from every key when the index is written and prepended again when it
	 * is read.
	 */
	private final String fStorageName, fKeyPrefix;		
	private final Path fStoreDirectoryPath;		
	private final Retrieval.Keyable<K> fKeyer;
	private final RetrieveRequest<K> fRequestor;
	private final RandomAccessFile fBlobRAF;
	/**
	 * Write counts come from the file headers and grow by one each time a file is written from
	 * scratch.
	 */
	private final int fBlobWriteCount;
	private final int fIndexWriteCount;
	private final int fIndexLength;
	/**
	 * Sorted by fKeyer; binary search and every merge loop below depend on this order, and no key
	 * appears twice.
	 */
	final K[] fKeys;
	/**
	 * Parallel to fKeys: the blob-file position where that key's record begins.
	 */
	private final long[] fOffsets;
	/**
	 * Parallel to fKeys. Successors copy these Reference objects, and the packing constructor
	 * reuses the whole array, so a cached blob survives into later instances.
	 */
	private final Reference<byte[]>[] fBlobRefs;
	/**
	 * Index file modification time as seen when this instance last read or wrote it, or -1 with no
	 * index. A different time on disk means another writer changed the file.
	 */
	private final long fIndexAtReadModificationEpoch;
	private final Set<K> fKeySet;			// fast lookup of key for check
	
	/**
	 * True when keys were moved in memory but the index file on disk still lists the old keys.
	 */
	private final boolean fIsUncommittedReassignedKeys;
	/**
	 * Volatile so a close on one thread is seen by readers on other threads.
	 */
	private volatile boolean vIsClosed = false;
	
	/**Opens existing index & blob files, if both exist. */
	Committed(String storageName, Path ofStoreDirectoryPath, Retrieval.Keyable<K> keyer, RetrieveRequest<K> requestor, AtomicBoolean isReordered) throws IOException {
		// Reset first; set to true only when the index had to be re-sorted, which tells the caller
		// the file on disk is still out of order.
		isReordered.set(false);
		fStorageName = storageName;
		fStoreDirectoryPath = ofStoreDirectoryPath;
		fKeyer = keyer;
		fRequestor = requestor;
		final var indexPath = getIndex_DataPath();
		final var blobPath = getBlob_DataPath();
		//
		FileUtil.reportBrokenSymlink(ofStoreDirectoryPath, indexPath, blobPath);		
		// Both files must exist; if either one is missing, the store opens empty.
		if (Files.exists(indexPath, _FLO) && Files.exists(blobPath, _FLO)) {
			// Taken before reading, so a write by another process after this point shows up as a
			// changed time.
			fIndexAtReadModificationEpoch = getIndexLastModifiedEpochMillisec();
			final byte[] bucket = Files.readAllBytes(indexPath);
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bucket))) {
				// Throws IllegalArgumentException if the header names another class, extension or
				// storage name.
				fIndexWriteCount = _readFileHeader(in, _INDEX_EXTENSION, storageName);
				fKeyPrefix = in.readUTF();
				//	read keys + offsets
				// ...index file can be left mal-sequenced
				int keysLength = in.readInt();
				K[] keys = createKeyArray(keysLength);
				long[] offsets = new long[keysLength];
				boolean isSorted = true;
				K prevKey = null;
				final var keyStringBldr = new StringBuilder(128);	// key prefix + stored key suffix
				for (int i = 0;  i < keysLength;  i++) {
					final var strKey = in.readUTF();
					final var offset = in.readLong();
					assert offset >= 0;
					// Full key is prefix plus stored suffix, e.g. prefix "img/" and suffix "a.png"
					// give "img/a.png". The builder is cleared after each key.
					final var key = keyer.toKey(keyStringBldr.append(fKeyPrefix).append(strKey).toString());
					keyStringBldr.setLength(0);
					// A comparison of zero also counts as unsorted, so duplicate keys trigger the
					// re-sort, which merges them.
					if (prevKey != null && fKeyer.compare(prevKey, key) >= 0)
						isSorted = false;
					prevKey = key;
					
					keys[i] = key;
					offsets[i] = offset;
				}
				if (!isSorted) {
					System.err.println(Committed.class+" SEQUENCING disordered index="+fStorageName);
					// The TreeMap sorts by the keyer and collapses duplicates; put keeps the
					// offset read last, so the array can shrink.
					final var keysMap = new TreeMap<K,Long>( keyer );
					for (int i = 0;  i < keysLength;  i++)
						keysMap.put(keys[i], CachedLong.valueOf( offsets[i]));
					keysLength = keysMap.size();
					keys = createKeyArray(keysLength);
					offsets = new long[keysLength];
					for (int i = 0, iLen = keysLength;  i < iLen;  i++) {
						// Takes the first entry and removes it on each pass, so keys come out in
						// ascending order while the map shrinks.
						final var e = keysMap.entrySet().iterator().next();
						keys[i] = e.getKey();
						offsets[i] = e.getValue();
						keysMap.remove(e.getKey());		// save memory ASAP
					}
					isReordered.set(true);
				}
				fIndexLength = keysLength;
				fKeys = keys;
				fOffsets = offsets;
				// No blob is in memory yet; bytes are loaded when first read.
				fBlobRefs = _createNulledBytesRefs(keysLength);
				fKeySet = _createImmutableSet(keys);
			}
			// The blob file is opened read-write, and its header is checked the same way as the
			// index header.
			fBlobRAF = openRAF();
			fBlobWriteCount = _readFileHeader(fBlobRAF, _BLOB_EXTENSION, storageName);
		} else {
			// Empty store: no blob handle, no keys, and -1 as the epoch so any existing index file
			// looks changed.
			fKeyPrefix = "";
			fBlobRAF = null;
			fIndexWriteCount = fBlobWriteCount = 0;
			fIndexLength = 0;
			fKeys = createKeyArray(0);
			fOffsets = _NO_LONGS;
			fBlobRefs = _NO_REFS;
			fKeySet = Collections.emptySet();
			fIndexAtReadModificationEpoch = -1;
		}
		fIsUncommittedReassignedKeys = false;
	}
	
	/**Creates new read-write/write-write file-sets. */
	Committed(Committed<K> prev, Map<K,byte[]> toCommit, Set<K> toRemove, Set<K> toReplace) throws IOException {
		// Appends the blobs in toCommit to the blob file, then merges their keys with the kept
		// keys of prev into a new sorted index, which is written to disk.
		fStorageName = prev.fStorageName;
		fStoreDirectoryPath = prev.fStoreDirectoryPath;
		fKeyer = prev.fKeyer;
		fRequestor = prev.fRequestor;
		// if 2nd instance causing un-synced prev... ignore unsaved
		if (Files.exists(getIndex_DataPath(), _FLO) && prev.fIndexAtReadModificationEpoch != getIndexLastModifiedEpochMillisec()) {
			System.out.println("2nd instance of program may be running, reloading Index @ "+fStorageName);
			prev = new Committed<>(fStorageName, fStoreDirectoryPath, fKeyer, fRequestor, new AtomicBoolean());
		}
		
		final var blobPath = getBlob_DataPath();		
		// Reuse the open handle. Otherwise create a new blob file with a header, or open one that
		// appeared on disk without writing a header.
		if (prev.fBlobRAF != null) {
			fBlobRAF = prev.fBlobRAF;
			fBlobWriteCount = prev.fBlobWriteCount;
		} else if (!Files.exists(blobPath, _FLO)) {
			Files.createDirectories(fStoreDirectoryPath);
			Files.createFile(blobPath);
			fBlobRAF = openRAF();
			assert fBlobRAF.length() == 0;
			//	db-func: new/replace
			fBlobWriteCount = _writeFileHeader(fBlobRAF, _BLOB_EXTENSION, fStorageName, prev.fBlobWriteCount+1);
		} else {
			System.out.println("2nd instance of program may be running, using existing BLOB @ "+fStorageName);
			fBlobRAF = openRAF();
			fBlobWriteCount = prev.fBlobWriteCount;
		}

		//	db-func: store
		final var toCommitArray = KeyValueUtil.createMapEntryArray(toCommit);
		final var toCommitLen = toCommitArray.length;
		// Sorting the new entries by the keyer lets the merge below walk both sorted sequences in
		// one pass.
		Arrays.sort(toCommitArray, Map.Entry.comparingByKey( fKeyer ));
		final long[] toCommitOffsets = new long[toCommitLen];
		// Records are appended at the end of the file, and each offset is taken before its record
		// is written. The sync forces the bytes to disk before the index names those offsets.
		synchronized (fBlobRAF) {
			fBlobRAF.seek(fBlobRAF.length());
			for (int i = 0;  i < toCommitLen;  i++) {
				toCommitOffsets[i] = fBlobRAF.getFilePointer();
				final var e = toCommitArray[i];
				final var key = fKeyer.toString( e.getKey() );
				final var bytes = e.getValue();
				_writeBlobRecord(fBlobRAF, key, bytes);
			}
			fBlobRAF.getFD().sync();
		}

		//	store -> commit
		fIndexLength = prev.fIndexLength+toCommitLen-toReplace.size()-toRemove.size();
		final int newLen = fIndexLength;
		fKeys = createKeyArray(newLen);
		fOffsets = new long[newLen];
		fBlobRefs = _createNulledBytesRefs(newLen);
		
		K[] prevKeys = prev.fKeys;
		// Prev keys being removed or replaced are skipped. Otherwise the smaller of the current
		// prev key and commit key goes next; when prev runs out, the remaining commit entries fill
		// the array.
		for (int prevIdx = 0, toCommitIdx = 0, targetIdx = 0;  targetIdx < newLen;  ) {
			if (prevIdx < prevKeys.length) {
				final var prevKey = prevKeys[prevIdx];
				if (toRemove.contains(prevKey) || toReplace.contains(prevKey)) {
					prevIdx++;
					continue;
				} else if (toCommitIdx < toCommitLen) {
					final var commitKey = toCommitArray[toCommitIdx].getKey();
					assert ! prevKey.equals(commitKey) : ""+Committed.class+" not_removed_but_same_key="+commitKey;
					if (fKeyer.compare(prevKey, commitKey) < 0) {
						fKeys[targetIdx] = prevKeys[prevIdx];
						fOffsets[targetIdx] = prev.fOffsets[prevIdx];
						fBlobRefs[targetIdx] = prev.fBlobRefs[prevIdx];
						prevIdx++;
					} else {
						fKeys[targetIdx] = commitKey;
						fOffsets[targetIdx] = toCommitOffsets[toCommitIdx];
						// Just-written bytes are kept softly cached, so an immediate read needs no
						// disk access.
						fBlobRefs[targetIdx] = new SoftReference<>(toCommitArray[toCommitIdx].getValue());
						toCommitIdx++;
					}
					targetIdx++;
				} else {
					fKeys[targetIdx] = prevKeys[prevIdx];
					fOffsets[targetIdx] = prev.fOffsets[prevIdx];
					fBlobRefs[targetIdx] = prev.fBlobRefs[prevIdx];
					prevIdx++;
					targetIdx++;
				}
			} else {
				fKeys[targetIdx] = toCommitArray[toCommitIdx].getKey();
				fOffsets[targetIdx] = toCommitOffsets[toCommitIdx];
				fBlobRefs[targetIdx] = new SoftReference<>(toCommitArray[toCommitIdx].getValue());
				toCommitIdx++;
				targetIdx++;
			}
		}
		
		fKeyPrefix = _getPrefix(prev, toCommit.keySet());
		fKeySet = _createImmutableSet(fKeys);
		// The modification time is read after the rewrite, so this instance's own write is not
		// later mistaken for another writer's.
		fIndexWriteCount = rewriteIndex(prev.fIndexWriteCount+1, newLen);
		fIndexAtReadModificationEpoch = getIndexLastModifiedEpochMillisec();
		fIsUncommittedReassignedKeys = false;
	}
	
	/**@param cleanAndPack if true, the index file is rewritten now*/
	private Committed(Committed<K> prev, Map<K,KOB<K>> reassignMap, boolean cleanAndPack) throws IOException {
		// Moves entries to new keys, keeping their blob offsets and cached bytes, so the blob file
		// is not touched. Each record still stores its old key string, which _readBlobRecord reads
		// past without checking.
		fStorageName = prev.fStorageName;
		fStoreDirectoryPath = prev.fStoreDirectoryPath;
		fKeyer = prev.fKeyer;
		fRequestor = prev.fRequestor;
		fBlobRAF = prev.fBlobRAF;
		fBlobWriteCount = prev.fBlobWriteCount;

		// Inverts the map to new key → old key; Collectors.toMap throws IllegalStateException if
		// two old keys map to the same new key.
		final var reassignKeys = reassignMap.entrySet().stream().collect(Collectors.toMap(e -> e.getValue().fKey, Map.Entry::getKey));
		// Counts moves whose old key is not itself a target and whose target already exists in
		// prev; each such move folds two entries into one. Example: prev {a,b,c} with a→b gives 1,
		// so the length is 2; a→d gives 0 (a leaves, d arrives); the swap a→b, b→a gives 0.
		final int removedCount = (int) reassignMap
				.keySet().stream()
				.filter(Fn.not( reassignKeys::containsKey ))
				.map( reassignMap::get )
				.map( KOB::getKey )
				.filter( prev.fKeySet::contains )
				.map( reassignKeys::get )
				.distinct()
				.count();
		final int newLen = prev.fIndexLength - removedCount;
	
		//	db-func: move
		final var moveEntryArray = KOB._createArray(reassignMap.values());
		// Sorted by new key through KOB.compareTo, so the moved entries merge in key order.
		Arrays.sort(moveEntryArray);
		
		//	commit <- move
		fIndexLength = newLen;
		fKeys = createKeyArray(newLen);
		fOffsets = new long[newLen];
		fBlobRefs = _createNulledBytesRefs(newLen);
		
		K[] prevKeys = prev.fKeys;
		// Prev keys that are old keys or targets of a move are skipped, because the moved entries
		// take those slots. The remaining prev keys and the moved entries are merged by key order.
		for (int prevIdx = 0, moveIdx = 0, targetIdx =0;  targetIdx < newLen;  ) {
			if (moveIdx == moveEntryArray.length) {
				final var prevKey = prevKeys[prevIdx];
				if (reassignMap.containsKey(prevKey) || reassignKeys.containsKey( prevKey )) {
					prevIdx++;
					continue;
				} else {
					fKeys[targetIdx] = prevKeys[prevIdx];
					fOffsets[targetIdx] = prev.fOffsets[prevIdx];
					fBlobRefs[targetIdx] = prev.fBlobRefs[prevIdx];
					prevIdx++;
					targetIdx++;
				}
			} else {
				final var e = moveEntryArray[moveIdx];
				final var moveKey = e.fKey;
				if (prevIdx < prevKeys.length) {
					final var prevKey = prevKeys[prevIdx];
					if (reassignMap.containsKey( prevKey ) || reassignKeys.containsKey( prevKey )) {
						prevIdx++;
						continue;
					} else {
						if (fKeyer.compare(prevKey, moveKey) < 0) {
							fKeys[targetIdx] = prevKeys[prevIdx];
							fOffsets[targetIdx] = prev.fOffsets[prevIdx];
							fBlobRefs[targetIdx] = prev.fBlobRefs[prevIdx];
							prevIdx++;
						} else {
							fKeys[targetIdx] = moveKey;
							fOffsets[targetIdx] = e.fOffset;
							fBlobRefs[targetIdx] = e.fByteRef;
							moveIdx++;
						}
						targetIdx++;
					}
				} else {
					fKeys[targetIdx] = moveKey;
					fOffsets[targetIdx] = e.fOffset;
					fBlobRefs[targetIdx] = e.fByteRef;
					moveIdx++;
					targetIdx++;
				}
			}
		}

		// Only the new keys can shorten the prefix; the kept keys already share prev's prefix.
		fKeyPrefix = _getPrefix(prev, reassignKeys.keySet());
		fKeySet = _createImmutableSet(fKeys);
		// When cleanAndPack is false, the index file and epoch stay as in prev, and the flag
		// records that the file on disk is stale.
		if (cleanAndPack) {
			fIndexWriteCount = rewriteIndex(prev.fIndexWriteCount+1, newLen);
			fIndexAtReadModificationEpoch = getIndexLastModifiedEpochMillisec();
			fIsUncommittedReassignedKeys = false;
		} else {
			fIndexWriteCount = prev.fIndexWriteCount;
			fIndexAtReadModificationEpoch = prev.fIndexAtReadModificationEpoch;
			fIsUncommittedReassignedKeys = true;
		}
	}
	
	/**Defragment (pack) the blob file. */
	Committed(Committed<K> prev, Cancel.Cancelable message) throws IOException {
		// Packs the blob file. Keys, key set, prefix and the cached-reference array are shared
		// with prev; only the offsets are new.
		fIndexLength = prev.fIndexLength;
		fStorageName = prev.fStorageName;
		fStoreDirectoryPath = prev.fStoreDirectoryPath;
		fKeyer = prev.fKeyer;
		fKeySet = prev.fKeySet;
		fRequestor = prev.fRequestor;
		fKeyPrefix = prev.fKeyPrefix;
		fKeys = prev.fKeys;
		fBlobRefs = prev.fBlobRefs;
		fOffsets = new long[fIndexLength];
		if (prev.fBlobRAF != null) {
			final var size = prev.fBlobRAF.length();
			final var tmpBlob = FileUtil.createPathPossiblyTemp(size, DirectoryUtil.USER_HOME_DIR.toPath(), fStorageName, _BLOB_EXTENSION);
			try (RandomAccessFile out = new RandomAccessFile(tmpBlob.toFile(), "rw")) {
				// The new blob file gets a header whose write count is one higher than prev's.
				fBlobWriteCount = _writeFileHeader(out, _BLOB_EXTENSION, fStorageName, prev.fBlobWriteCount+1);
				synchronized (prev.fBlobRAF) {
					for (int i = 0;  i < fIndexLength;  i++) {
						// A cancel stops the copy; the partial file is deleted below and prev's
						// offsets are kept.
						if (message.isCanceled())
							break;
						final var key = getKeyString(i);
						// Cached bytes are used when present; otherwise the record is read from
						// the old file. Records are written in key order, and only records still
						// named by the index are copied.
						var bytes = fBlobRefs[i].get(); 
						if (bytes == _UNAVAILABLE_BYTES_GUARD) {
							prev.fBlobRAF.seek(prev.fOffsets[i]);
							bytes = _readBlobRecord(prev.fBlobRAF, key);
						}
						fOffsets[i] = out.getFilePointer();
						_writeBlobRecord(out, key, bytes);
					}
				}
				out.getFD().sync();
			}
			if (!message.isCanceled()) {
				// Prev's handle is closed without clearing the shared cache array. The new blob
				// file is then moved over the old one, and the index is rewritten with the new
				// offsets.
				prev.close(false);
				Files.move(tmpBlob, getBlob_DataPath(), StandardCopyOption.REPLACE_EXISTING);
				fIndexWriteCount = rewriteIndex(prev.fIndexWriteCount+1, fIndexLength);
				fIndexAtReadModificationEpoch = getIndexLastModifiedEpochMillisec();
				fBlobRAF = openRAF();
			} else {
				fIndexWriteCount = prev.fIndexWriteCount;
				fIndexAtReadModificationEpoch = prev.fIndexAtReadModificationEpoch;
				fBlobRAF = prev.fBlobRAF;
				// Cancelled: prev's file and handle stay in use, so its offsets are copied
				// unchanged.
				System.arraycopy(prev.fOffsets, 0, fOffsets, 0, fIndexLength);
				Files.deleteIfExists(tmpBlob);
			}
		} else {
			fBlobRAF = null;
			fBlobWriteCount = 0;
			fIndexWriteCount = 0;
			fIndexAtReadModificationEpoch = -1;
		}
		fIsUncommittedReassignedKeys = false;
	}
	
	/**
	 * Keeps only the keys the filter accepts. When none are dropped and cleanAndPack is false,
	 * prev's arrays and index file are reused as they are.
	 */
	@SuppressWarnings("unchecked")
	Committed(Committed<K> prev, boolean cleanAndPack, Predicate<K> filter) throws IOException {
		fStorageName = prev.fStorageName;
		fStoreDirectoryPath = prev.fStoreDirectoryPath;
		fKeyer = prev.fKeyer;
		fRequestor = prev.fRequestor;
		fBlobRAF = prev.fBlobRAF;
		fBlobWriteCount = prev.fBlobWriteCount;
		//	db-func: verify committed
		final var prevLen = prev.fIndexLength;
		// The filter runs here and again in the copy loop; it must give the same answer both times
		// or the kept count will not match.
		final var newLen = (int) Stream.of( prev.fKeys ).filter( filter ).count();
		if (newLen == prevLen && !cleanAndPack) {
			fIndexLength = prev.fIndexLength;
			fKeys = prev.fKeys;
			fOffsets = prev.fOffsets;
			fBlobRefs = prev.fBlobRefs;
			fKeyPrefix = prev.fKeyPrefix;		
			fKeySet = prev.fKeySet;
			fIndexWriteCount = prev.fIndexWriteCount;
			fIndexAtReadModificationEpoch = prev.fIndexAtReadModificationEpoch;
		} else {
			final var prevKeys = prev.fKeys; 
			final var prevBlobRefs = prev.fBlobRefs;
			final String[] strKeys = new String[newLen];
			fIndexLength = newLen;
			fKeys = createKeyArray(newLen);
			fOffsets = new long[newLen];
			fBlobRefs = _createNulledBytesRefs(newLen);
			// The copy keeps prev's order, so the keys stay sorted, and it stops once newLen keys
			// are kept.
			for (int prevIdx = 0, newIdx = 0;  newIdx < newLen;  prevIdx++) {
				final var prevKey = prevKeys[prevIdx];
				if (filter.test(prevKey)) {
					strKeys[newIdx] = getKeyString(prevKey);
					fKeys[newIdx] = prevKeys[prevIdx];
					fOffsets[newIdx] = prev.fOffsets[prevIdx];
					fBlobRefs[newIdx] = prevBlobRefs[prevIdx];
					newIdx++;
				}
			}
			// The prefix is recomputed from the kept keys only, since dropping keys can lengthen
			// the shared prefix.
			fKeyPrefix = StrUtil.getCommonPrefix( strKeys );
			fKeySet = _createImmutableSet( fKeys );
			fIndexWriteCount = rewriteIndex(prev.fIndexWriteCount+1, newLen);
			fIndexAtReadModificationEpoch = getIndexLastModifiedEpochMillisec();
		}
		fIsUncommittedReassignedKeys = false;
	};
	
	boolean isUnwrittenReassignedKeys() {
		return fIsUncommittedReassignedKeys;
	}
	
	/**
	 * Key arrays are made through the keyer's key class because generic arrays cannot be created
	 * directly.
	 */
	private K[] createKeyArray(int len) { return Util.createArray( fKeyer.getKeyClass(), len ); }
	private String getKeyString(int index) { return getKeyString( fKeys[index] ); }
	private String getKeyString(K key) { return fKeyer.toString( key ); }
	
	@Override
	public Retrieval.Keyable<K> getKeyer() { return fKeyer; }
	
	/**
	 * Each call opens a new read-write handle on the blob file.
	 */
	private RandomAccessFile openRAF() throws IOException {
		return new RandomAccessFile(getBlob_DataPath().toFile(), "rw");
	}

	private long getIndexLastModifiedEpochMillisec() throws IOException {
		return Files.getLastModifiedTime( getIndex_DataPath(), _FLO).toMillis();
	}
	
	/**Writes the index file from scratch into a temp-file, then moves it in place. <p>
	 * 
	 * @param writeCount written into the header
	 * @return writeCount*/
	private int rewriteIndex(int writeCount, int idxLen) throws IOException {
		//	make index file from scratch
		final var idxPath = getIndex_DataPath();
		// The buffer starts at the current index size plus 4096 bytes, so a rewrite of similar
		// size rarely has to grow it.
		final var idxLen2 = Files.exists(idxPath, _FLO) ? (int)Files.size(idxPath) : 0;
		final var indexBucket = new ByteArrayOutputStream(4_096+idxLen2);
		try (DataOutputStream out = new DataOutputStream(indexBucket)) {
			_writeFileHeader(out, _INDEX_EXTENSION, fStorageName, writeCount);
			// Every key must start with fKeyPrefix; e.g. with prefix "img/", the key "img/a.png"
			// is written as "a.png".
			int otherCount = fKeyPrefix.length();
			out.writeUTF( fKeyPrefix );
			out.writeInt( idxLen );
			for (int i = 0;  i < idxLen;  i++) {
				final var key = getKeyString( i );
				out.writeUTF( key.substring(otherCount) );
				out.writeLong( fOffsets[i]);
			}
		}
		final var bucket = indexBucket.toByteArray();
		// The whole index is built in memory and written to a temp file, which is then moved over
		// the index path, replacing any existing file.
		final var tmpIdxPath = Files.createTempFile(fStorageName, _INDEX_EXTENSION);
		Files.write(tmpIdxPath, bucket);
		Files.move(tmpIdxPath, idxPath, StandardCopyOption.REPLACE_EXISTING);
		return writeCount;
	}
	
	private Path getIndex_DataPath() { return fStoreDirectoryPath.resolve( fStorageName+_INDEX_EXTENSION); }
	private Path getBlob_DataPath() { return fStoreDirectoryPath.resolve( fStorageName+_BLOB_EXTENSION); }

	private int getImmutableCommittedIndex(K key) {
		// The key-set lookup skips the binary search for keys that are not stored, which get the
		// negative guard.
		return fKeySet.contains(key) ? Arrays.binarySearch(fKeys, key, fKeyer) : _NO_INDEX_GUARD;
	}

	/**
	 * Returns null when the key is absent or the store is closed, and the bytes when they are
	 * cached (also passed to the up-caller). When nothing is cached, the record is read now if
	 * there is no up-caller; otherwise the key is queued with the requestor and null is returned
	 * until the callback delivers the bytes.
	 */
	private byte[] doGetBytes(K key, Retrieval.BlobConsumable<K> optionalUpCaller) {
		final var index = getImmutableCommittedIndex( key );
		if (index < 0 || isClosed())
			return null;
		else {
			final var bytes = fBlobRefs[index].get();
			if (bytes != _UNAVAILABLE_BYTES_GUARD) {
				if (optionalUpCaller != null)
					optionalUpCaller.accept(false, fStorageName, Collections.singletonMap(key, bytes));
				return bytes;
			} else {
				// Checked again before the blob file is used, since a close may have happened
				// since the first check.
				if (isClosed())
					return null;
				else if (optionalUpCaller == null)
					return retrieveBytesNow( key, index);
				else {
					fRequestor.add(key, optionalUpCaller);
					return _UNAVAILABLE_BYTES_GUARD;
				}
			}
		}
	}

	/**@param index committed index of key */
	private byte[] retrieveBytesNow(K key, int index) {
		final byte[] bytes;
		// Seek and read must not interleave with another thread's seek on the same handle. On
		// IOException the method returns null and leaves the cached reference unchanged.
		synchronized (fBlobRAF) {
			try {
				fBlobRAF.seek( fOffsets[index] );
				final var keyStr = fKeyer.toString( key );
				bytes = _readBlobRecord(fBlobRAF, keyStr);
			} catch (IOException ioE) {
				ioE.printStackTrace();
				return null;
			}
		}
		final var ref = new SoftReference<>( bytes );
		fBlobRefs[index] = ref;
		return bytes;
	}

	
	@Override
	public String getStorageName() { return fStorageName; }

	@Override
	public int getCommittedCount() { return fIndexLength; }
	
	@Override
	public long getCommittedSizeOnDisk() {
		try {
			final Path[] paths = { getBlob_DataPath(), getIndex_DataPath() };
			long size = 0;
			for (final var path : paths) {
				if (Files.exists(path, _FLO))
					size += Files.size(path);
			}
			return size;
		} catch (IOException ioE) {
			return -1;
		}
	}
	
	boolean isEmpty() { return fIndexLength == 0; }

	@Override
	public boolean has(K key) { return fKeySet.contains(key); }
	
	@Override
	public byte[] getBytesNow(K key) {
		return doGetBytes(key, null);
	}

	@Override
	public byte[] getBytesOrDefer(K key, Retrieval.BlobConsumable<K> upCaller) { 
		return doGetBytes(key, upCaller);
	}

	@Override
	public byte[] getBytesIfCached(K key) {
		// Never touches the disk; null unless the bytes are softly cached.
		final var index = getImmutableCommittedIndex(key);
		if (index < 0 || isClosed()) 
			return null;
		else 
			return fBlobRefs[index].get();
	}

	@Override
	public boolean isPending(K key) { return fRequestor.containsKey( key ); }

	private boolean isAvailableNow(K key) { return getBytesIfCached( key ) != null; }
	
	@Deprecated
	private Map<K,Reference<byte[]>> loadAll(Cancel.Cancelable cancelable) throws IOException {
		// Reads blobs in ascending offset order so the blob file is read front to back, and fills
		// in missing cache entries on the way.
		final var refsMap = new HashMap<K,Reference<byte[]>>(fIndexLength);
		final var offsetToIndex = new TreeMap<Long,Integer>();
		for (int i = 0;  i < fIndexLength;  i++)
			offsetToIndex.put( CachedLong.valueOf(fOffsets[i]), CachedInteger.valueOf(i) );
		// read in blob-file order
		for (final var e : offsetToIndex.entrySet()) {
			if (cancelable.isCanceled())
				break;
			final int index = e.getValue();
			var ref = fBlobRefs[index];
			if (ref.get() == _UNAVAILABLE_BYTES_GUARD) {
				fBlobRAF.seek( fOffsets[index] );
				final var bytes = _readBlobRecord(fBlobRAF, getKeyString(index));
				ref = new SoftReference<>( bytes );
				fBlobRefs[index] = ref;
			}
			refsMap.put(fKeys[index], ref);
		}
		return refsMap;
	}
	
	/**
	 * Cached bytes are collected at once. Missing ones are ordered by offset in a TreeMap and read
	 * in file order while the handle's lock is held; retrieveBytesNow takes the same monitor
	 * again, which Java allows. Unknown keys, read failures and keys skipped after a quit are
	 * simply absent from the returned map.
	 */
	Map<K,byte[]> load(RetrieveRequest<K> requestor, K[] keys) {
		final var tree = new TreeMap<Long,K>();
		final var bytesMap = new HashMap<K,byte[]>(keys.length);
		synchronized (fBlobRAF) {
			for (int i = 0;  i < keys.length;  i++) {
				final var key = keys[i];
				final var index = getImmutableCommittedIndex(key);
				if (index >= 0) {
					final var bytes = fBlobRefs[index].get();
					if (bytes == null)
						tree.put( fOffsets[index], key );
					else
						bytesMap.put(key, bytes);
				}
			}
			if (!tree.isEmpty()) {
				for (final var key : tree.values()) {
					if (TheQuitter.hasQuit())
						break;
					final var index = getImmutableCommittedIndex(key);
					final var bytes = retrieveBytesNow(key, index);
					if (bytes != null)
						bytesMap.put(key, bytes);
				}
			}
		}
		return KeyValueUtil.createUnmodifiableMap( bytesMap );
	}
	
	/**
	 * Clears the cached bytes and any queued request for the key; later reads go back to disk.
	 */
	void unload(K key) {
		final var index = getImmutableCommittedIndex(key);
		if (index >= 0) {
			fRequestor.remove(key);
			fBlobRefs[index] = Util.getNullReference();
		}
	}
	
	@Override
	public Stream<K> streamKeys() { return Stream.of( fKeys ); }

	@Override
	public boolean isClosed() { return vIsClosed; }

	/**
	 * Only the first call has any effect. The handle is closed under its lock so no read is
	 * mid-seek. unloadAll=false keeps references that a successor may share.
	 */
	void close(boolean unloadAll) throws IOException {
		if (!isClosed()) {
			vIsClosed = true;
			if (fBlobRAF != null) {
				synchronized (fBlobRAF) {
					fBlobRAF.close();
				}
				if (unloadAll)
					Arrays.fill(fBlobRefs, Util.getNullReference());
			}
		}
	}

	@Override
	public String toString() {
		final var b = new StringBuilder("path=")
				.append(fStoreDirectoryPath)
				.append(
						isClosed()
						? "  status=CLOSED"
						: "  status=OPENED")
				.append('\n');
		b .append("committed.length=").append(fIndexLength)
			.append("  prev blob rewrites=").append(fBlobWriteCount)
			.append("  prev index rewrites=").append(fIndexWriteCount)
			.append("  keyPrefix=").append((fKeyPrefix == null || fKeyPrefix.isEmpty() ? "[NONE]" : fKeyPrefix))
			.append('\n');
		// Lists at most the first 15 entries, then the number of entries left out.
		for(int i = 0, iMax = Math.min(fIndexLength, 15);  i < iMax;  i++) {
			final var bytes = fBlobRefs[i] != null ? fBlobRefs[i].get() : null;
			b .append('#').append(i)
				.append("  key=").append(getKeyString(i))
				.append("  offset=").append(fOffsets[i])
				.append("  bytes.length=").append(
						bytes == null
						? "unloaded"
						: String.valueOf( bytes.length) )
				.append('\n');
		}
		if (fIndexLength > 15)
			b.append("... ").append(fIndexLength-15).append(" more...\n");
		return b.toString();
	}
	
	/**@return true if any offset is lower than its predecessor */
	@Deprecated
	private boolean isDefragNeeded() {
		// True when some record sits earlier in the blob file than the record of the key before
		// it.
		for(int i = 1;  i < fOffsets.length;  i++) {
			if ((fOffsets[i-1]) > (fOffsets[i]))
				return true;
		}
		return false;
	}

	
	/**Make new {@link Committed} with keys reassigned, index not yet rewritten */
	Committed<K> reassignKeys(K[] oldKeys, K[] newKeys) throws IOException {
		var reassigns = new HashMap<K,KOB<K>>();
		for (int i = 0;  i < oldKeys.length;  i++) {
			final var oldKey = oldKeys[i];
			final var newKey = newKeys[i];
			if (!oldKey.equals( newKey ) && fKeySet.contains( oldKey )) {
				final var index = getImmutableCommittedIndex( oldKey );
				final var kob = new KOB<>( newKey, fOffsets[index], fBlobRefs[index], fKeyer );
				reassigns.put( oldKey, kob );
			}
		}
		return reassigns.isEmpty() ? this : new Committed<>( this,  reassigns, false );
	}

	/**Make new {@link Committed} with its index file rewritten */
	static <K> Committed<K> rewriteIndex(Committed<K> prev) throws IOException {
		// An empty reassignment keeps every entry and, with cleanAndPack true, rewrites the index
		// file and clears the stale flag.
		return new Committed<>( prev, Collections.emptyMap(), true );
	}
	
	/**
	 * The parameter is the previous instance. With no action keys prev's prefix is kept; with an
	 * empty prev, only the action keys decide it; an empty prev prefix stays empty; otherwise the
	 * action keys' common prefix is combined with prev's.
	 */
	private static <K> String _getPrefix(Committed<K> successor, Collection<K> actionKeys) {
		final int prevIndexLength = successor.fIndexLength;
		final String prevKeyPrefix = successor.fKeyPrefix;
		final Retrieval.Keyable<K> keyer = successor.fKeyer;
		// no action keys
		if (actionKeys.isEmpty())
			return prevKeyPrefix;
		// all are added: subsets of actionKeys
		else if (prevIndexLength == 0)
			return StrUtil.getCommonPrefix(_getKeyStringCollection(actionKeys, keyer));
		else if (prevKeyPrefix.isEmpty())
			return "";
		// common prefix of both the action keys and the previous prefix
		else {
			var commonAdditions = StrUtil.getCommonPrefix(_getKeyStringCollection(actionKeys, keyer));
			return StrUtil.getCommonPrefix(commonAdditions, prevKeyPrefix);
		}
	}

    private static <K> Collection<String> _getKeyStringCollection(Collection<K> keys, Retrieval.Keyable<K> keyer) {
    	return keys.stream().map( keyer::toString ).collect( Collectors.toList() );
    }
	
    /**
     * A moved entry: its new key, plus the old entry's blob offset and cached reference. Ordering
     * uses the keyer on the key; equality and hash use the key alone.
     */
    private static final class KOB<K> implements Comparable<KOB<K>> {
    	private final K fKey;
     	private final long fOffset;
     	private final Reference<byte[]> fByteRef;
     	private final Retrieval.Keyable<K> fKeyer;
		private KOB(K key, long offset, Reference<byte[]> byteArrayRef, Retrieval.Keyable<K> keyer) {
     		fKey = key; fOffset = offset; fByteRef = byteArrayRef;
     		fKeyer = keyer;}
     	K getKey() { return fKey; }
		@Override public int hashCode() { return fKey.hashCode(); }
		@SuppressWarnings("rawtypes")
		@Override
		public boolean equals(Object o) {
			if (o == this)
				return true;
			else if (o != null && o.hashCode() == hashCode() && o.getClass() == getClass()) {
				final var kob = (KOB)o;
				return fKey.equals(kob.fKey);
			} else
				return false;
		}
		
		@Override
		public int compareTo(KOB<K> kob) {
			if (this == kob)
				return 0;
			else
				return fKeyer.compare(fKey, kob.fKey);
		}
		@Override
		public String toString() {
			byte[] bytes = fByteRef.get();
			return "key="+fKey+"  offset="+fOffset+"  bytes.length="+(bytes == null ? "unloaded" : (bytes.length));
		}
		
		/**
		 * Built through Util.createArray because a generic KOB array cannot be created directly.
		 */
		private static <K> KOB<K>[] _createArray(Collection<KOB<K>> kobs) { return Util.createArray(KOB.class, kobs); }
    }
    
	private static <K> Set<K> _createImmutableSet(K[] keys) {
		// Hash set of all keys, so has() and index lookups reject absent keys without a binary
		// search.
		final var set = SetFactory.<K>createHashing( keys.length );
		set.addAll( Arrays.asList( keys ) );
		return Collections.unmodifiableSet( set );
	};
    
    /**
     * Header layout: this class's canonical name, the extension and the storage name as UTF
     * strings, then the write count as an int. Any mismatch throws IllegalArgumentException.
     */
    private static int _readFileHeader(DataInput in, String extension, String storageName) throws IOException {
		if (
				!Committed.class.getCanonicalName().equals(in.readUTF())
					||
				!extension.equals( in.readUTF() )
					||
				!storageName.equals( in.readUTF() )) {
			throw new IllegalArgumentException();
		} else
			return in.readInt();
    }
    
    /**@return writeCount*/
    private static int _writeFileHeader(DataOutput out, String extension, String storageName, int writeCount) throws IOException {
		out.writeUTF( Committed.class.getCanonicalName());
		out.writeUTF( extension );
		out.writeUTF( storageName );
		out.writeInt( writeCount );
		return writeCount;
    }
    
    private static byte[] _readBlobRecord(DataInput dataIn, String keyForDebugging) throws IOException {
		// Record layout: begin guard, key as UTF, byte length, bytes, end guard. The guards are
		// verified only when assertions are enabled.
		int recordBeginGuard = dataIn.readInt();
		assert recordBeginGuard == _RECORD_BEGIN_GUARD;
		// stored key is read past, not checked
		final var keyVerForDebugging = dataIn.readUTF();
		final var bytesSz = dataIn.readInt();
		final var bytes = new byte[bytesSz];
		dataIn.readFully( bytes );
		int recordEndGuard = dataIn.readInt();
		assert recordEndGuard == _RECORD_END_GUARD;
		return bytes;
    }

    /**Accepts any {@link DataOutput}, e.g. {@link RandomAccessFile} or {@link DataOutputStream}*/
    private static void _writeBlobRecord(DataOutput out, String key, byte[] bytes) throws IOException {
		out.writeInt( _RECORD_BEGIN_GUARD );
		// writeUTF throws UTFDataFormatException if the key's encoded form is longer than 65535
		// bytes.
		out.writeUTF( key );
		out.writeInt( bytes.length );
		out.write( bytes );
		out.writeInt( _RECORD_END_GUARD );
    }
    
    private static Reference<byte[]>[] _createNulledBytesRefs(int count) {
		@SuppressWarnings("unchecked")
		final Reference<byte[]>[] refs = new Reference[ count];
		// Each slot holds the reference from Util.getNullReference until bytes are cached for it.
		Arrays.fill(refs, Util.getNullReference());
		return refs;
    }
    
}
