/*
 * Compares and hashes nested values by structure: arrays, lists and maps are walked element by
 * element, and for doubles and floats NaN equals NaN and -0.0 equals 0.0. deepHash follows the
 * same rules, so values that deepEquals calls equal get equal hashes. The two wrap methods turn a
 * result or a Throwable into a List. The class holds no state; its methods are static.
 */
package net.cf.player;

import android.util.Log;

import kotlin.collections.CollectionsKt;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Media3ApiPigeonUtils {
    public static final Media3ApiPigeonUtils INSTANCE = new Media3ApiPigeonUtils();

    private Media3ApiPigeonUtils() {
    }

    /**
     * The same reference, or both null, is true; exactly one null is false. Arrays with different
     * element types, such as byte[] against int[], match no branch and fall through to equals,
     * which for arrays compares identity, so they come out unequal.
     */
    public static boolean deepEquals(Object first, Object second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        if ((first instanceof byte[]) && (second instanceof byte[])) {
            return Arrays.equals((byte[]) first, (byte[]) second);
        }
        if ((first instanceof int[]) && (second instanceof int[])) {
            return Arrays.equals((int[]) first, (int[]) second);
        }
        if ((first instanceof long[]) && (second instanceof long[])) {
            return Arrays.equals((long[]) first, (long[]) second);
        }
        // Compared element by element with doubleEquals rather than Arrays.equals, because
        // Arrays.equals tells -0.0 apart from 0.0.
        if ((first instanceof double[]) && (second instanceof double[])) {
            double[] doubles = (double[]) first;
            if (doubles.length != ((double[]) second).length) {
                return false;
            }
            int length = doubles.length;
            for (int i = 0; i < length; i++) {
                if (!doubleEquals(doubles[i], ((double[]) second)[i])) {
                    return false;
                }
            }
            return true;
        } else if ((first instanceof float[]) && (second instanceof float[])) {
            float[] floats = (float[]) first;
            if (floats.length != ((float[]) second).length) {
                return false;
            }
            int length = floats.length;
            for (int i = 0; i < length; i++) {
                if (!floatEquals(floats[i], ((float[]) second)[i])) {
                    return false;
                }
            }
            return true;
        } else if ((first instanceof Object[]) && (second instanceof Object[])) {
            Object[] objects = (Object[]) first;
            if (objects.length != ((Object[]) second).length) {
                return false;
            }
            int length = objects.length;
            int i = 0;
            while (i < length) {
                Object element = objects[i];
                if (!deepEquals(element, ((Object[]) second)[i])) {
                    return false;
                }
                i++;
            }
            return true;
        } else if ((first instanceof List) && (second instanceof List)) {
            if (((List) first).size() != ((List) second).size()) {
                return false;
            }
            Iterator firstIterator = ((List) first).iterator();
            Iterator secondIterator = ((List) second).iterator();
            while (firstIterator.hasNext() && secondIterator.hasNext()) {
                if (!deepEquals(firstIterator.next(), secondIterator.next())) {
                    return false;
                }
            }
            return true;
        } else if ((first instanceof Map) && (second instanceof Map)) {
            if (((Map) first).size() != ((Map) second).size()) {
                return false;
            }
            // For each entry of first, second is scanned from its start, so the cost grows with
            // the product of the sizes. When several keys in second are deep-equal, the first one
            // found decides.
            for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) first).entrySet()) {
                Object key = entry.getKey();
                Iterator otherEntries = ((Map) second).entrySet().iterator();
                // Find the entry with an equal key; its value must be equal too.
                while (true) {
                    if (!otherEntries.hasNext()) {
                        return false;
                    }
                    Map.Entry otherEntry = (Map.Entry) otherEntries.next();
                    if (!deepEquals(key, otherEntry.getKey())) {
                        continue;
                    }
                    if (deepEquals(entry.getValue(), otherEntry.getValue())) {
                        break;
                    }
                    return false;
                }
            }
            return true;
        } else if ((first instanceof Double) && (second instanceof Double)) {
            return doubleEquals(((Number) first).doubleValue(), ((Number) second).doubleValue());
        } else {
            // A Double against a Float, or any other pair, falls to equals; a boxed Double never
            // equals a Float.
            return ((first instanceof Float) && (second instanceof Float)) ? floatEquals(((Number) first).floatValue(), ((Number) second).floatValue()) : first.equals(second);
        }
    }

    /**
     * Sequences use the List.hashCode scheme, starting at 1 and multiplying by 31; for example,
     * Integers [1, 2] give (1*31+1)*31+2 = 994. Null hashes to 0.
     */
    public static int deepHash(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof byte[]) {
            return Arrays.hashCode((byte[]) obj);
        }
        if (obj instanceof int[]) {
            return Arrays.hashCode((int[]) obj);
        }
        if (obj instanceof long[]) {
            return Arrays.hashCode((long[]) obj);
        }
        int mapHash = 0;
        int hash = 1;
        if (obj instanceof double[]) {
            for (double value : (double[]) obj) {
                hash = (hash * 31) + doubleHash(value);
            }
            return hash;
        } else if (obj instanceof float[]) {
            for (float value : (float[]) obj) {
                hash = (hash * 31) + floatHash(value);
            }
            return hash;
        } else if (obj instanceof Object[]) {
            for (Object element : (Object[]) obj) {
                hash = (hash * 31) + deepHash(element);
            }
            return hash;
        } else if (obj instanceof List) {
            Iterator iterator = ((List) obj).iterator();
            while (iterator.hasNext()) {
                hash = (hash * 31) + deepHash(iterator.next());
            }
            return hash;
        } else if (!(obj instanceof Map)) {
            return obj instanceof Double ? doubleHash(((Number) obj).doubleValue()) : obj instanceof Float ? floatHash(((Number) obj).floatValue()) : obj.hashCode();
        } else {
            // Entry hashes are summed, so the result does not depend on iteration order, just as
            // deepEquals ignores map order.
            for (Map.Entry entry : (Iterable<Map.Entry>) ((Map) obj).entrySet()) {
                mapHash += (deepHash(entry.getKey()) * 31) ^ deepHash(entry.getValue());
            }
            return mapHash;
        }
    }

    /**
     * == already treats -0.0 and 0.0 as equal but never NaN as equal to itself, so the isNaN test
     * is what lets two NaNs match.
     */
    public static boolean doubleEquals(double first, double second) {
        return (first == 0.0d ? 0.0d : first) == (second == 0.0d ? 0.0d : second) || (Double.isNaN(first) && Double.isNaN(second));
    }

    /**
     * value == 0.0 is also true for -0.0, so both zeros hash as +0.0, in line with doubleEquals.
     * doubleToLongBits gives every NaN the same bits.
     */
    public static int doubleHash(double value) {
        if (value == 0.0d) {
            value = 0.0d;
        }
        long bits = Double.doubleToLongBits(value);
        return (int) (bits ^ (bits >>> 32));
    }

    public static boolean floatEquals(float first, float second) {
        return (first == 0.0f ? 0.0f : first) == (second == 0.0f ? 0.0f : second) || (Float.isNaN(first) && Float.isNaN(second));
    }

    /**
     * Same zero rule as doubleHash, for floats.
     */
    public static int floatHash(float value) {
        return Float.floatToIntBits(value == 0.0f ? 0.0f : value);
    }

    /**
     * A FlutterError contributes its code, message and details. Any other Throwable gives its
     * simple class name, its toString(), and a text holding the cause and the stack trace from
     * Log.getStackTraceString.
     */
    public static List<Object> wrapError(Throwable exception) {
        if (exception instanceof FlutterError) {
            FlutterError flutterError = (FlutterError) exception;
            return CollectionsKt.listOf(new Object[]{flutterError.getCode(), flutterError.getMessage(), flutterError.getDetails()});
        }
        return CollectionsKt.<Object>listOf(new String[]{exception.getClass().getSimpleName(), exception.toString(), "Cause: " + exception.getCause() + ", Stacktrace: " + Log.getStackTraceString(exception)});
    }

    public static List<Object> wrapResult(Object obj) {
        return CollectionsKt.listOf(obj);
    }
}
