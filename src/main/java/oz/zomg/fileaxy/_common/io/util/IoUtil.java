/*
 * Static helpers for file and stream I/O: comparing two files byte by byte, opening buffered
 * object streams, reading bytes from URIs, streams and class resources, reading and writing text
 * lines, creating missing paths, and hashing or checksumming files. Content comparison and
 * large-file digests share a per-thread pair of direct ByteBuffers held through soft references
 * and handed out by _getTL_DirectByteBuffers, so a thread reuses the same native buffers across
 * calls. The nested Hash class keeps one MessageDigest per thread per algorithm and precomputes
 * each algorithm's digest of zero bytes at class load. Many methods report failure as false, an
 * empty array or -1 instead of throwing.
 */
package oz.zomg.fileaxy._common.io.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Properties;
import java.util.function.Predicate;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import oz.zomg.fileaxy._common.Design;
import oz.zomg.fileaxy._common.cache.CachedEmptyArray;
import oz.zomg.fileaxy._common.service.Cancel;
import oz.zomg.fileaxy._common.util.StrUtil;
import oz.zomg.fileaxy._common.util.Util;

import sun.nio.ch.DirectBuffer;

@SuppressWarnings({"UnusedReturnValue", "SameParameterValue", "WeakerAccess"})
public class IoUtil implements Design.Utility {
  //
  //
  //  byte[] DATA

  /** Preferred (faster/less-memory) to new Byte[0], new byte[0], new Object[0], {@code new Thing[0]}. */
  private static final byte[] NO_BYTES = CachedEmptyArray.NO_BYTES;


  //
  //
  //  Charset

  public static final Charset PLATFORM_DEFAULT_CHARSET;
  static {
    PLATFORM_DEFAULT_CHARSET = Charset.defaultCharset();
  }

  public static final Charset UTF8_CHARSET;
  static {
    UTF8_CHARSET = StandardCharsets.UTF_8;
  }


  //
  //
  //  PRIVATE
  //



  //  data

  private static final boolean _DEBUG = false;

  // The value InputStream.read and ReadableByteChannel.read return once the end of the data is
  // reached.
  private static final int _END_OF_STREAM = -1;

  // 16 MiB: the capacity requested for the per-thread direct buffers, and the size below which
  // compareContents reads both files whole into heap arrays.
  private static final int _DISK_SAVER_BUFFER_SIZE = 16 * 1024 * 1024;
  // 16 KiB: files smaller than this are hashed from one heap array; larger ones are streamed
  // through the per-thread direct buffer.
  private static final int _ALLOCATE_THRESHOLD_SIZE = 16 * 1024;
  private static final int _SERIALIZER_BUFFER_SIZE = 256 * 1024;

  /**
   * Buffer size used for large writes.
   */
  public static final int L2_OPTIMAL_BUFFER_SIZE = 256 * 1024;


  // Two slots per thread, one per buffer that _compareContents needs at once; soft references let
  // the garbage collector reclaim a buffer under memory pressure, after which that slot's get()
  // yields null and the next request allocates again.
  private static final ThreadLocal<Reference<ByteBuffer>[]> _THREAD_LOCAL_DUAL_DIRECT_BYTE_BUFFER_SOFT_REFS
    = ThreadLocal.withInitial(() -> new Reference[] {
      Util.getNullReference(),
      Util.getNullReference(),
    });

  // Returns count (1 or 2) cleared buffers of at least minCapacity, reusing this thread's slots in
  // order. Digests use slot 0 and comparisons use slots 0 and 1, so a caller must finish with the
  // buffers before another call on the same thread hands out the same objects. A slot that is too
  // small, for example 16 MiB when 32 MiB is asked for, is released and the index stepped back so
  // the same slot allocates a larger one.
  private static ByteBuffer[] _getTL_DirectByteBuffers(final int count, final int minCapacity) {
    assert count > 0 && count < 3;

    final Reference<ByteBuffer>[] $dualRefArr = _THREAD_LOCAL_DUAL_DIRECT_BYTE_BUFFER_SOFT_REFS.get();
    final ByteBuffer[] outByteBuffers = new ByteBuffer[count];

    for (int i = 0; i < count; ++i) {

      outByteBuffers[i] = $dualRefArr[i].get();

      if (outByteBuffers[i] == null) {

        final ByteBuffer newByteBuffer = ByteBuffer.allocateDirect(minCapacity);

        $dualRefArr[i] = new SoftReference<>(newByteBuffer);
        outByteBuffers[i] = newByteBuffer;

      } else {
        outByteBuffers[i].clear();

        if (outByteBuffers[i].capacity() < minCapacity) {
          // Frees the native memory at once through the JDK-internal cleaner rather than waiting
          // for garbage collection of the dropped buffer.
          if (outByteBuffers[i] instanceof DirectBuffer) {
            ((DirectBuffer) outByteBuffers[i]).cleaner().clean();
          }

          $dualRefArr[i] = Util.getNullReference();
          --i; // retry this slot, which now allocates a fresh buffer
        }
      }
    }

    return outByteBuffers;
  }

  private IoUtil() {}



  //
  //
  //  PUBLIC
  //



  public static boolean compareContents(final File file, final File file2, final Cancel.Cancelable cancelable) {
    if (cancelable.isCanceled()) {
      return false;
    }

    // PERF:OPTIMIZATION
    if (file.equals(file2)) {
      return true;
    }

    // PERF:OPTIMIZATION
    final long file1Size = file.length();
    final long file2Size = file2.length();

    // Different lengths can never match, so no bytes are read.
    if (file1Size != file2Size) {
      return false;
    }

    if (file1Size == 0 && file2Size == 0) {
      return true;
    }

    try (final FileInputStream input1 = new FileInputStream(file)) {
      try (final FileInputStream input2 = new FileInputStream(file2)) {

        // small files are compared fully in memory
        if (file1Size < _DISK_SAVER_BUFFER_SIZE) {
          try (final DataInputStream dataInput1 = new DataInputStream(input1)) {
            try (final DataInputStream dataInput2 = new DataInputStream(input2)) {
              // The length is below 16 MiB here, so the int cast cannot overflow.
              final byte[] input1Bytes = new byte[(int) file1Size];
              final byte[] input2Bytes = new byte[(int) file2Size];

              // If a file shrank after its length was taken, readFully throws EOFException, which
              // the catch below turns into false.
              dataInput1.readFully(input1Bytes);
              dataInput2.readFully(input2Bytes);

              return Arrays.equals(input1Bytes, input2Bytes);
            }
          }
        }

        // Files of 16 MiB or more are compared in chunks instead of being held whole in memory.
        return _compareContents(input1, input2, cancelable);

      }
    } catch (IOException e) {
      // FAIL
    }

    // Reached on any IOException, including FileNotFoundException when either file cannot be
    // opened.
    return false;  // invalid
  }

  // Each round reads what each channel delivers into its buffer, compares the common prefix, then
  // compacts so surplus bytes on the side that read more wait for the next round. Example: 10
  // bytes arrive on one side and 6 on the other; 6 pairs are compared, and the 4 extra bytes are
  // kept at the front of buffer1 and new reads are appended after them. Returns false as soon as
  // cancellation is seen.
  private static boolean _compareContents(final InputStream input1, final InputStream input2,
                                          final Cancel.Cancelable cancelable)
  throws IOException
  {
    if (cancelable.isCanceled()) {
      return false;
    }

    final ReadableByteChannel inChannel1 = Channels.newChannel(input1);
    final ReadableByteChannel inChannel2 = Channels.newChannel(input2);

    final ByteBuffer[] inTL_byteBuffers = _getTL_DirectByteBuffers(2, _DISK_SAVER_BUFFER_SIZE);
    final ByteBuffer inBuffer1 = inTL_byteBuffers[0];
    final ByteBuffer inBuffer2 = inTL_byteBuffers[1];

    inBuffer1.clear();
    inBuffer2.clear();

    while (!cancelable.isCanceled()) {

      // read may also return 0 when a buffer is already full of kept-back bytes.
      final int inByteCount1 = inChannel1.read(inBuffer1);
      final int inByteCount2 = inChannel2.read(inBuffer2);

      inBuffer1.flip();  // switches into read mode
      inBuffer2.flip();

      for (int i = Math.min(inBuffer1.remaining(), inBuffer2.remaining()); i != 0; --i) {
        if (inBuffer1.get() != inBuffer2.get()) {
          return false;
        }
      }

      // A side is finished only when its stream has ended and every byte it delivered has been
      // compared.
      final boolean isDone1 = inByteCount1 == _END_OF_STREAM && !inBuffer1.hasRemaining();
      final boolean isDone2 = inByteCount2 == _END_OF_STREAM && !inBuffer2.hasRemaining();

      // If one stream ends while the other still yields bytes, the next round compares nothing and
      // the other side's leftover makes the result false.
      if (isDone1 || isDone2) {
        // kept-back bytes on one side mean the other has ended early
        if (inBuffer1.hasRemaining() || inBuffer2.hasRemaining()) {
          return false;
        }

        // return true if both are fully consumed; else read the other again
        if (isDone1 && isDone2) {
          return true;
        }
      }

      // compact moves the uncompared bytes to the front so the next read appends after them.
      inBuffer1.compact();  // also switches into write mode
      inBuffer2.compact();
    }

    // Reached only when the comparison is cancelled midway.
    return false;
  }

  // The caller owns and must close the returned stream. The ObjectInputStream constructor reads
  // the serialization header at once, so an empty or non-serialized file fails here.
  public static ObjectInputStream createDeserializer(final Path file)
  throws IOException
  {
    return new ObjectInputStream(new BufferedInputStream(
      Files.newInputStream(file, StandardOpenOption.READ),
      _SERIALIZER_BUFFER_SIZE));
  }

  // Files.newOutputStream with no options creates or truncates the file, and the
  // ObjectOutputStream constructor writes its header at once.
  public static ObjectOutputStream createSerializer(final Path file)
  throws IOException
  {
    return new ObjectOutputStream(new BufferedOutputStream(
      Files.newOutputStream(file),
      _SERIALIZER_BUFFER_SIZE));
  }



  //
  //  FILE, PROPERTIES

  /**
   * Reads the content of the URI; empty when the reported content length is 0.
   */
  public static byte[] readFullyBytes(final URI uri)
  throws IOException {
    final URLConnection $urlConnection = uri.toURL().openConnection();
    // getContentLength reports -1 when the length is unknown or too large for an int.
    final int MAX_CONN_SIZE = $urlConnection.getContentLength();

    // Only a reported length of exactly 0 yields the shared empty array; an unknown length (-1) is
    // read until end of stream, any other value sizes the read buffer directly.
    if (MAX_CONN_SIZE < 0) {
      try (final InputStream in = $urlConnection.getInputStream()) {
        final byte[] inResult = in.readAllBytes();
        // A zero-length result is replaced by the shared empty array so every empty result is the
        // same instance.
        return inResult.length != 0 ? inResult : NO_BYTES;
      }
    }

    if (MAX_CONN_SIZE != 0) {
      try (final DataInputStream dataInputStream = new DataInputStream($urlConnection.getInputStream())) {

        final byte[] urlInputBytes = new byte[MAX_CONN_SIZE];
        // readFully throws EOFException if fewer bytes arrive than reported; bytes beyond the
        // reported length are not read.
        dataInputStream.readFully(urlInputBytes);

        return urlInputBytes;
      }
    }

    return NO_BYTES;
  }

  /** Ignores close Exception. */
  public static boolean close(final Closeable closeable) {
    // Returns true only when close() finished without an IOException.
    if (closeable == null) {
      return false;
    }

    try {
      closeable.close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public static boolean ensurePath(final File file) {
    // Whether the path is treated as a directory is decided by DirectoryUtil.isDirectory.
    return ensurePath(file, DirectoryUtil.isDirectory(file));
  }

  /**
   * @return FALSE on IOException or when the directory could not be created
   */
  public static boolean ensurePath(final File file, final boolean isDirectory) {
    // An existing path returns true whether or not its kind matches isDirectory.
    if (file.exists()) {
      return true;
    }

    // directories are created themselves, files get their parent directory created
    final File parent =
      isDirectory ?
        new File(file, ".") : file.getParentFile();

    // no parent means nothing to create
    if (parent != null && !parent.exists()) {

      // mkdirs returns false when it could not create every needed directory.
      final boolean parentDirectoryCreated = parent.mkdirs();

      if (isDirectory) {
        return parentDirectoryCreated;
      }
    }

    // If the parent could not be created, createNewFile throws and the result is false; it also
    // returns false when the file appeared in the meantime.
    if (!isDirectory) {
      try {
        return file.createNewFile();
      } catch (IOException e) {
        return false;
      }
    }

    return true;
  }

  public static Properties loadProperties(final File propertiesFile, @SuppressWarnings("SameParameterValue")
                                          final Properties defaultProperties)
  throws IOException {
    // The defaults are consulted by getProperty for keys the file does not define; a missing file
    // propagates FileNotFoundException.
    final Properties newProperties = new Properties(defaultProperties);

    try (final InputStream in = new FileInputStream(propertiesFile)) {
      // Properties.load from an InputStream decodes the bytes as ISO-8859-1.
      newProperties.load(in);
    }

    return newProperties;
  }

  public static boolean writeLines(final File outFile, final String line, final String... extraLines) {
    boolean success = true;

    // The file, and its parent directory, are created first; if that fails nothing is written and
    // the result is false.
    if (ensurePath(outFile)) {
      final String NEW_LINE = StrUtil.LINE_SEPARATOR;
      // More than 2048 extra lines uses the 256 KiB buffer, otherwise 8 KiB.
      final int BUFFER_SIZE =
        extraLines.length > 2048 ?
          L2_OPTIMAL_BUFFER_SIZE :
          8192;

      // Overwrites any existing content and always encodes as UTF-8, whatever the platform
      // charset.
      try (final Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outFile), UTF8_CHARSET), BUFFER_SIZE)) {

        // first line
        writer.write(line);
        // Every line, the last included, ends with the platform line separator.
        writer.write(NEW_LINE);

        // remaining lines
        for (final String extraLine : extraLines) {
          writer.write(extraLine);
          writer.write(NEW_LINE);
        }

      } catch (IOException e) {
        // The error is printed and false returned; the file may already hold part of the lines.
        e.printStackTrace();
        success = false;
      }
    }

    else {
      success = false;
    }

    return success;
  }

  /** @return non-empty lines that do not start with '#' */
  public static String[] readLines(final File inFile, final Charset inCharset) {
    // The empty check runs first so charAt(0) is never called on an empty line.
    return readLines(inFile, inCharset, l -> !l.isEmpty() && l.charAt(0) != '#');
  }

  /**
   * Reads all file text in, one line per array element, keeping only lines that pass the line test.
   *
   * @return empty array if the file is missing, empty or could not be read
   */
  public static String[] readLines(final File file, final Charset charset, final Predicate<String> lineTest) {
    // A missing or zero-length file returns the empty array without opening anything.
    if (file.exists() && file.length() != 0) {
      try (final BufferedReader reader =
             new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {

        // lines() splits on \n, \r or \r\n and drops the terminators; the array is built before
        // the reader closes, since the stream reads lazily.
        return reader.lines()
           .filter(lineTest)
           .map(l -> !l.isEmpty() ? l : "")
           .toArray(StrUtil.ARRAY_FACTORY);

      } catch (IOException e) {
        // Read errors are printed and the empty array returned.
        e.printStackTrace();
      }
    }

    return StrUtil.NO_STRINGS;
  }

  // Collects data only while available() reports bytes; the loop ends the first time it reports 0.
  // Closing the DataInputStream also closes the caller's stream.
  public static byte[] readFullyBytes(final InputStream inputStream)
  throws IOException {
    try(final ByteArrayOutputStream byteOut = new ByteArrayOutputStream(0)) {
      try (final DataInputStream dataInputStream = new DataInputStream(inputStream)) {

        byte[] readBuffer = NO_BYTES;

        // reads as long as the stream reports available bytes
        int currentByteSize;
        while ((currentByteSize = inputStream.available()) > 0) {
          // A new array is made only when the available count changes; two rounds of 4096
          // available bytes reuse one array.
          if (readBuffer.length != currentByteSize) {
            // PERF:OPTIMIZE
            readBuffer = new byte[currentByteSize];
          }

          // readFully blocks until exactly the reported count has arrived.
          dataInputStream.readFully(readBuffer);
          byteOut.write(readBuffer);
        }

        final byte[] inResult = byteOut.toByteArray();
        return inResult.length != 0 ? inResult : NO_BYTES;
      }
    }
  }

  public static byte[] retrieveResourceBytes(final String relative)
  throws FileNotFoundException, IOException {
    InputStream in = null;

    // Class.getResourceAsStream resolves a name without a leading '/' against IoUtil's package.
    try {
      in = IoUtil.class.getResourceAsStream(relative);

      if (in == null) {
        throw new FileNotFoundException(ClassLoader.class + " can not find " + relative);
      }

      return readFullyBytes(in);

    } finally {
      // close returns false for a null stream, and the stream may already be closed by
      // readFullyBytes.
      close(in);
    }
  }



  //
  //
  //  NESTED
  //



  public static class Hash {

    /**
     * Digest lengths in bytes of SHA-1, SHA-256 and MD5.
     */
    public static final int SHA1_BYTES_LENGTH = 20;
    public static final int SHA256_BYTES_LENGTH = 32;
    public static final int MD5_BYTES_LENGTH = 16;

    /** PERF */
    private static final int _ADLER_MIN_SIZE = 1023;

    /**
     * MessageDigest keeps state between update calls, so each thread gets its own instance,
     * created on its first get().
     */
    private static final ThreadLocal<MessageDigest> _THREAD_LOCAL_SHA1_MD;
    private static final ThreadLocal<MessageDigest> _THREAD_LOCAL_SHA256_MD;
    private static final ThreadLocal<MessageDigest> _THREAD_LOCAL_MD5_MD;
    static {
      _THREAD_LOCAL_SHA1_MD = ThreadLocal.withInitial(() -> _mdFactory("SHA-1"));
      _THREAD_LOCAL_SHA256_MD = ThreadLocal.withInitial(() -> _mdFactory("SHA-256"));
      _THREAD_LOCAL_MD5_MD = ThreadLocal.withInitial(() -> _mdFactory("MD5"));
    }
    /**
     * Returns null when the platform lacks the algorithm; the getters check hasSha1 and the others
     * before using a thread-local digest.
     */
    private static MessageDigest _mdFactory(final String mdAlg) {
      MessageDigest instance = null;

      try {
        instance = MessageDigest.getInstance(mdAlg);
      } catch (NoSuchAlgorithmException e) {
        // FAIL
      }

      return instance;
    }

    private static final byte[] _EMPTY_FILE_SHA1_20_BYTES;
    private static final byte[] _EMPTY_FILE_SHA256_32_BYTES;
    private static final byte[] _EMPTY_FILE_MD5_16_BYTES;
    static {
      // Each empty-input digest starts as the shared NO_BYTES and is replaced only when the
      // algorithm exists, so the has methods can detect a missing algorithm by reference identity.
      byte[] EMPTY_BYTES;

      EMPTY_BYTES = NO_BYTES;
      try {
        EMPTY_BYTES = MessageDigest.getInstance("SHA-1").digest(NO_BYTES);
      } catch (NoSuchAlgorithmException e) {
        // FAIL
      }
      _EMPTY_FILE_SHA1_20_BYTES = EMPTY_BYTES;

      EMPTY_BYTES = NO_BYTES;
      try {
        EMPTY_BYTES = MessageDigest.getInstance("SHA-256").digest(NO_BYTES);
      } catch (NoSuchAlgorithmException e) {
        // FAIL
      }
      _EMPTY_FILE_SHA256_32_BYTES = EMPTY_BYTES;

      EMPTY_BYTES = NO_BYTES;
      try {
        EMPTY_BYTES = MessageDigest.getInstance("MD5").digest(NO_BYTES);
      } catch (NoSuchAlgorithmException e) {
        // FAIL
      }
      _EMPTY_FILE_MD5_16_BYTES = EMPTY_BYTES;
    }

    //
    //
    //

    private Hash() {
      // EMPTY - no state or operations
    }

    public static boolean hasSha1() {
      return _EMPTY_FILE_SHA1_20_BYTES != NO_BYTES;
    }
    public static boolean hasSha256() {
      return _EMPTY_FILE_SHA256_32_BYTES != NO_BYTES;
    }
    public static boolean hasMd5() {
      return _EMPTY_FILE_MD5_16_BYTES != NO_BYTES;
    }

    /**
     * SHA1, 20 bytes
     *
     * @see #hasSha1()
     * @see #_EMPTY_FILE_SHA1_20_BYTES // returned for an empty file
     */
    public static byte[] getSha1(final File file, final Cancel.Cancelable cancelable) {
      // Falls back to NO_BYTES when SHA-1 is unavailable; the same pattern holds for SHA-256 and
      // MD5 below.
      return hasSha1() ? _getMessageDigest(
        _THREAD_LOCAL_SHA1_MD.get(), _EMPTY_FILE_SHA1_20_BYTES, file, cancelable) : NO_BYTES;
    }

    /**
     * SHA256, 32 bytes
     *
     * @see #hasSha256()
     * @see #_EMPTY_FILE_SHA256_32_BYTES // returned for an empty file
     */
    public static byte[] getSha256(final File file, final Cancel.Cancelable cancelable) {
      return hasSha256() ? _getMessageDigest(
        _THREAD_LOCAL_SHA256_MD.get(), _EMPTY_FILE_SHA256_32_BYTES, file, cancelable) : NO_BYTES;
    }

    /**
     * MD5, 16 bytes
     *
     * @see #hasMd5()
     * @see #_EMPTY_FILE_MD5_16_BYTES // returned for an empty file
     */
    public static byte[] getMd5(final File file, final Cancel.Cancelable cancelable) {
      return hasMd5() ? _getMessageDigest(
        _THREAD_LOCAL_MD5_MD.get(), _EMPTY_FILE_MD5_16_BYTES, file, cancelable) : NO_BYTES;
    }

    /**
     * Non-empty files under 16 KiB are read whole and digested in one call; larger files are fed
     * through direct buffer slot 0; an existing empty file returns the precomputed empty digest.
     * Cancellation, an IOException or a missing file resets the digest so the thread's instance
     * keeps no partial input, and returns NO_BYTES.
     */
    private static byte[] _getMessageDigest(final MessageDigest md, final byte[] knownEmptyDigest, final File file,
                                            final Cancel.Cancelable cancelable) {
      assert md != null;
      assert knownEmptyDigest != null;

      if (cancelable.isCanceled()) {
        return NO_BYTES;
      }

      // A missing file also reports length 0, hence the exists() check on the empty branch.
      final long fileSize = file.length();

      // PERF:OPTIMIZE - an existing empty file has a known digest
      if (fileSize != 0) {

        if (fileSize < _ALLOCATE_THRESHOLD_SIZE) {
          // small file: read fully in one go
          try (final DataInputStream md5Reader =
                 new DataInputStream(Files.newInputStream(file.toPath(), StandardOpenOption.READ))) {

            final byte[] fileBuffer = new byte[(int) fileSize];
            md5Reader.readFully(fileBuffer);

            // digest() also resets md for the thread's next use.
            return md.digest(fileBuffer);

          } catch (IOException e) {
            // FAIL
          }

        } else {
          try (final ReadableByteChannel md5Channel = Files.newByteChannel(file.toPath(), StandardOpenOption.READ)) {

            final ByteBuffer fileBuffer = _getTL_DirectByteBuffers(1, _DISK_SAVER_BUFFER_SIZE)[0];
            fileBuffer.clear();

            while (!cancelable.isCanceled()) {
              // update consumes every remaining byte, so after compact the buffer is empty and
              // nothing is pending when read reports the end.
              if (md5Channel.read(fileBuffer) == _END_OF_STREAM) {
                return md.digest();
              }

              fileBuffer.flip();  // switches into read mode
              md.update(fileBuffer);
              fileBuffer.compact();  // also switches into write mode
            }

          } catch (IOException e) {
            // FAIL
          }
        }
      } else if (file.exists()) {
        return knownEmptyDigest;
      }

      // Reached after cancellation, an IOException, or for a file that does not exist.
      md.reset();
      return NO_BYTES;
    }

    /**
     * Used to confirm a line that is not corrupt. <i>(Has sh*t bandwidth; don't be over-zealous with it.)</i>
     *
     * @return {@code 0} for an empty file, {@code Adler32} if file size >= 1024 or {@code CRC32} if file size < 1024,
     *  or {@code -1} if invalid
     */
    public static long bandwidthConstrainedChecksum(final File file) {
      // A missing file also reports length 0 and so also yields 0.
      final long fileLen = file.length();

      if (fileLen == 0) {
        return 0;
      }

      try (final DataInputStream checksumReader =
             new DataInputStream(new FileInputStream(file))) {

        // The first chunk is at most 8 KiB, and its size picks the algorithm: over 1023 bytes uses
        // Adler32, fewer uses CRC32.
        final int fSize = (int) Math.min(fileLen, 8192); // PERF
        final byte[] firstChunk = new byte[fSize];

        checksumReader.readFully(firstChunk);

        // PERF
        final Checksum checksum = (fSize > _ADLER_MIN_SIZE) ? new Adler32() : new CRC32();
        checksum.update(firstChunk, 0, fSize);

        final long firstHash = checksum.getValue();

        // Files up to 8 KiB return only the first checksum, which fits in the low 32 bits.
        if (fileLen <= 8192) {
          return firstHash;
        }

        /* WHAT: data at beginning and end */
        if (fileLen <= 16384) {

          // For files of 8–16 KiB the rest of the file is read into the reused array; for 10000
          // bytes that is 1808 bytes, folded into the same running checksum.
          final int bytesRead = (int) fileLen - 8192;
          checksumReader.readFully(firstChunk, 0, bytesRead); // +reuse

          checksum.update(firstChunk, 0, bytesRead);

        } else {
          // After the first 8 KiB, skipping fileLen - 16384 leaves exactly the last 8 KiB; for
          // 100000 bytes it skips 83616 and reads bytes 91808 to 99999.
          long bytesToSkip = fileLen - 16384;

          while (bytesToSkip > 0) {
            // skip may move fewer bytes than asked, so it is repeated until the full distance is
            // covered.
            bytesToSkip -= checksumReader.skip(bytesToSkip);
          }

          checksumReader.readFully(firstChunk); // +reuse

          checksum.update(firstChunk, 0, fSize);
        }

        final long secondHash = checksum.getValue();

        // The running checksum after both chunks goes in the high 32 bits and the first-chunk
        // checksum in the low 32; both values are 32-bit, so they do not overlap.
        return (secondHash << 32) | firstHash;

      } catch (IOException e) {
        // FAIL:RETURN
      }

      return -1; // invalid int
    }

    /**
     * LEN of 0 returns 0 without opening the file; an IOException returns -1.
     */
    public static int checksumLite(final File file, final long startIndex, final int LEN) {
      if (LEN == 0) {
        return 0;
      }

      try (final InputStream checksumInputStream =
             new FileInputStream(file)) {

        return _contentChecksum(checksumInputStream, startIndex, LEN);

      } catch (IOException e) {
        // FAIL
      }

      return -1; // invalid int
    }

    /**
     * One read() may return fewer than LEN bytes, and only those are checksummed; for LEN 4096
     * with 100 bytes left, CRC32 covers 100 bytes. A start at or past the end reads -1 and returns
     * 0.
     */
    private static int _contentChecksum(final InputStream inputStream, final long startIndex, final int LEN) throws IOException {
      final byte[] checksumBuffer = new byte[LEN];

      long bytesToSkip = startIndex;

      while (bytesToSkip > 0) {
        bytesToSkip -= inputStream.skip(bytesToSkip);
      }

      final int bytesRead = inputStream.read(checksumBuffer);

      if (bytesRead != _END_OF_STREAM) {

        // PERF
        final Checksum checksum = (bytesRead > _ADLER_MIN_SIZE) ? new Adler32() : new CRC32();
        checksum.update(checksumBuffer, 0, bytesRead);

        // Adler32 and CRC32 values fit in 32 bits, so the int cast keeps every bit.
        return (int) checksum.getValue();
      }

      return 0;
    }

  } // Hash

}
