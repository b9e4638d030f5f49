/*
 * Stateless static helpers shared across the plugin. They cover null and empty collection
 * conversions, line joining for messages, and stream copying with quiet closing. They also cover
 * list capacity sizing, content-based equality and hashing for lists of byte arrays, exception
 * rethrowing and list indexing. The only constants are the platform line separator used by
 * joinLines and the ':' build path separator.
 */
package com.torronix.scan.plugin.internal;

import com.torronix.scan.eventmodel.Nullable;
import com.torronix.scan.eventmodel.Preconditions;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.function.Function;

public final class Utils {
    /**
     * Read once when the class loads, so joined messages use the platform's own line separator.
     */
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");
    public static final String BUILD_PATH_SEPARATOR = ":";

    private Utils() {}

    public static <I, O> List<O> mapAll(
        Collection<? extends I> self,
        Function<? super I, ? extends O> mapper
    ) {
        List<O> result;
        // An empty input yields the shared immutable empty list, so callers must not add to the
        // result in that case; otherwise the result is a mutable ArrayList sized to the input.
        if (self.isEmpty()) {
            result = Collections.emptyList();
        } else {
            result = new ArrayList<>(self.size());
            self.forEach(e -> result.add(mapper.apply(e)));
        }
        return result;
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static String joinLines(String... lines) {
        return joinLines(Arrays.asList(lines));
    }

    public static String joinLines(Collection<String> elements) {
        return joinLines(elements, null);
    }

    public static String joinLines(Collection<String> elements, final String prepend) {
        return joinLinesImpl(elements, prepend, LINE_SEPARATOR);
    }

    public static String joinLinesWith(Collection<String> elements, final String separator) {
        return joinLinesImpl(elements, null, separator);
    }

    private static String joinLinesImpl(Collection<String> elements, final String prepend, final String separator) {
        // Empty input gives an empty string and a single element skips the loop. The prepend goes
        // before every element, while the separator only goes between them, so [a, b] with prepend
        // "> " and separator "," gives "> a,> b".
        if (elements.isEmpty()) {
            return "";
        } else if (elements.size() == 1) {
            return (prepend == null ? "" : prepend) + elements.iterator().next();
        }

        StringBuilder result = new StringBuilder();
        int count = 0;
        for (String line : elements) {
            if (prepend != null) {
                result.append(prepend);
            }
            result.append(line);
            count++;
            // Comparing count with the size keeps a separator from following the last element.
            if (count < elements.size()) {
                result.append(separator);
            }
        }
        return result.toString();
    }


    public static void copyStream(InputStream source, OutputStream target) throws IOException {
        // Copies in 4096-byte chunks until read returns -1; neither stream is closed or flushed
        // here.
        byte[] buffer = new byte[4096];
        int bytes = source.read(buffer);
        while (bytes != -1) {
            target.write(buffer, 0, bytes);
            bytes = source.read(buffer);
        }
    }

    public static void closeQuietly(Closeable what) {
        // Null is ignored and an IOException from close is swallowed, so inside a finally block it
        // cannot replace an exception already being thrown.
        if (what != null) {
            try {
                what.close();
            } catch (IOException ignore) {
                // can do nothing to resolve the error
            }
        }
    }

    public static void copyToFile(InputStream inputStream, File target) throws IOException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(target));
            copyStream(inputStream, out);
        } finally {
            // Both streams are closed even if copying fails; closing the buffered stream flushes
            // its remaining bytes into the file.
            closeQuietly(inputStream);
            closeQuietly(out);
        }

    }

    public static <T> List<T> orEmptyList(List<T> list) {
        return list == null ? Collections.emptyList() : list;
    }

    public static <T> List<T> nullIfEmpty(List<T> list) {
        // Expects a non-null list; a null argument throws NullPointerException.
        return list.isEmpty() ? null : list;
    }

    public static <K, V> Map<K, V> nullIfEmpty(Map<K, V> map) {
        return map.isEmpty() ? null : map;
    }

    public static <K, V> Map<K, V> orEmptyMap(Map<K, V> map) {
        return map == null ? Collections.emptyMap() : map;
    }

    public static <K> List<K> keysOf(@Nullable Map<K, ?> map) {
        // Returns a new list copied from the keys, or an immutable empty list when the map is null
        // or empty.
        return map == null || map.isEmpty() ? Collections.emptyList() : new ArrayList<>(map.keySet());
    }

    public static <V> List<V> valuesOf(@Nullable Map<?, V> map) {
        return map == null || map.isEmpty() ? Collections.emptyList() : new ArrayList<>(map.values());
    }


    public static <T> boolean isNullOrEmpty(List<T> values) {
        return values == null || values.isEmpty();
    }

    /**
     * Creates a resizable {@link ArrayList} instance sized for {@code elements}.
     */
    public static <E> ArrayList<E> listOf(E... elements) {
        Preconditions.checkNotNull(elements);
        // For 20 elements capacityFor gives 5 + 20 + 2 = 27, leaving room to grow before the list
        // resizes.
        int capacity = capacityFor(elements.length);
        ArrayList<E> list = new ArrayList<>(capacity);
        Collections.addAll(list, elements);
        return list;
    }

    /**
     * Appends an element to a list. When the input list is {@code null}, creates a new one.
     *
     * @param list Nullable list to append to
     * @param elt  Element to append
     * @return Appended list
     */
    public static <T> List<T> append(List<T> list, T elt) {
        List<T> listRes = list;
        if (listRes == null) {
            listRes = new ArrayList<>();
        }
        listRes.add(elt);
        return listRes;
    }

    private static int capacityFor(int arraySize) {
        Preconditions.checkNonNegative(arraySize, "arraySize");
        // The sum is computed in long so a length near Integer.MAX_VALUE cannot overflow, then
        // clamped back to int.
        return toIntClamped(5L + arraySize + (arraySize / 10));
    }

    private static int toIntClamped(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        } else if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        } else {
            return (int) value;
        }
    }

    public static boolean isRootPath(String buildPath) {
        // Only the exact string ":" counts as the root build path.
        return buildPath.equals(BUILD_PATH_SEPARATOR);
    }

    public static boolean bytesListsEqual(List<byte[]> hash, List<byte[]> hashOther) {
        // The same reference, including both null, is equal; otherwise the lists must have the
        // same size and each pair of arrays equal contents.
        if (hash == hashOther) {
            return true;
        }
        if (hash == null || hashOther == null) {
            return false;
        }
        if (hash.size() != hashOther.size()) {
            return false;
        }
        for (int i = 0; i < hash.size(); ++i) {
            if (!Arrays.equals(hash.get(i), hashOther.get(i))) {
                return false;
            }
        }
        return true;
    }

    public static int hashBytesList(List<byte[]> hash) {
        int result = 1;
        Iterator<byte[]> it = hash.iterator();
        while (it.hasNext()) {
            byte[] bytes = it.next();
            // Follows the List.hashCode formula but hashes array contents, so lists equal under
            // bytesListsEqual get equal hashes; a null element adds 0 and a null list throws.
            result = 31 * result + (bytes == null ? 0 : Arrays.hashCode(bytes));
        }
        return result;
    }

    /**
     * For unchecked throwables, rethrow original one (leaves stack trace as if nothing happened),
     * otherwise wrap into {@link RuntimeException}. Always throws.
     *
     * @param trouble throwable to rethrow
     */
    public static RuntimeException rethrowUnchecked(Throwable trouble) {
        // The RuntimeException return type lets callers write throw rethrowUnchecked(e) so their
        // code visibly ends the branch; the method itself never returns.
        if (trouble instanceof Error) {
            throw (Error) trouble;
        } else if (trouble instanceof RuntimeException) {
            throw (RuntimeException)trouble;
        } else {
            // This is a checked exception, so it is wrapped into a runtime one
            throw new RuntimeException(trouble);
        }
    }

    /**
     * Creates a map from each item of the list to its index.
     *
     * @param list to be mapped
     * @return the indexing map. If list contains duplicates then this map stores first index.
     */
    public static <T> Map<T, Integer> indexMap(List<T> list) {
        // The empty case returns an immutable map; otherwise the result is a mutable HashMap.
        if (list.isEmpty()) {
            return Collections.emptyMap();
        }
        ListIterator<T> itr = list.listIterator();
        Map<T, Integer> resultMap = new HashMap<>(list.size());
        while (itr.hasNext()) {
            // previousIndex right after next is the index of the element just returned, and
            // putIfAbsent keeps the first, so [a, b, a] maps a to 0 and b to 1.
            resultMap.putIfAbsent(itr.next(), itr.previousIndex());
        }
        return resultMap;
    }
}
