/*
 * Bundles several unrelated callbacks into one class whose int type, fixed at construction, picks
 * what each interface method does: accept, apply and createProcessors each switch on it, and any
 * type without its own case falls to that method's default branch. Type 3 builds a type-5 instance
 * to unwrap each session entry, so those two cases work as a pair. onImageAvailable ignores the
 * type and only discards images. The static helpers never return normally; each builds one
 * exception from its arguments and throws it.
 */
package app.capture;

import app.result.ResultBox;

import app.camera.ImmutableMap;
import app.camera.ImmutableList;
import app.camera.ListUtils;
import app.camera.MapBuilder;
import app.camera.ArrayStorage;
import app.camera.CollectionUtils;
import app.camera.MapEntry;
import app.camera.MultiMap;
import app.camera.ElementSet;

import app.session.Session;
import app.session.SemaphoreHolder;

import app.buffer.FixedSizeBuffer;
import app.buffer.ImageSource;

import app.image.ImageListener;
import app.image.ImageReader;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeoutException;

import app.processing.Processor;
import app.processing.Callback;

import app.support.Log2;
import app.support.NativeLoader;
import app.support.Checks;

import app.function.CharPredicate;
import app.function.Mapper;
import app.events.Converter;

import app.text.ReservedChars;
import app.timing.Config;
import app.timing.Timestamp;
import app.transform.ImageTransform;

public final class SwitchAdapter implements Mapper, Converter, Callback, ImageListener, io.flutter.view.j_2 {
    /**
     * Every switch reads this selector, and one value can mean different things per method: 8 only
     * has its own case in createProcessors and falls to the timestamp default in apply.
     */
    public final int type;

    public SwitchAdapter(int n) {
        this.type = n;
    }

    /**
     * The second argument is not stored, so this behaves exactly like the one-argument
     * constructor.
     */
    public SwitchAdapter(int n, Object ignored) {
        this.type = n;
    }

    /**
     * The code is appended after the message, so ("bad mode ", 3) throws an IllegalStateException
     * whose text is "bad mode 3".
     */
    public static void throwIllegalStateCode(int code, String message) {
        throw new IllegalStateException(message + code);
    }

    public static void throwIllegalState(Object message) {
        throw new IllegalStateException(message.toString());
    }

    /**
     * The message reads "<what> for <target>"; TimeoutException is checked, hence the throws
     * clause.
     */
    public static void throwTimeout(Object what, Object target) throws TimeoutException {
        throw new TimeoutException(what + " for " + target);
    }

    public static void throwIndexOutOfBounds(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static void throwIllegalArgument(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }

    /**
     * The int is appended as a char, so ("bad ", "x", 65) yields "bad xA", not "bad x65".
     */
    public static void throwIllegalArgumentWithChar(String message, Object value, int character) {
        throw new IllegalArgumentException(message + value + (char) character);
    }

    /**
     * Wraps any throwable, checked or not, so callers need no throws clause.
     */
    public static void throwRuntime(Throwable cause) {
        throw new RuntimeException(cause);
    }

    public static void throwShuttingDown(Object executor) {
        throw new RejectedExecutionException(executor + " is shutting down");
    }

    public static void throwFileNotFound(String message, Object value) throws FileNotFoundException {
        throw new FileNotFoundException(message + value);
    }

    public static void throwInvalidState(String message, Object value) {
        throw new IllegalStateException(message + value);
    }

    /**
     * Behaves the same as throwInvalidState: the value is appended to the message.
     */
    public static void throwBadState(String message, Object value) {
        throw new IllegalStateException(message + value);
    }

    public static void throwInvalidArgument(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }

    public static void throwBadArgument(String message, Object value) {
        throw new IllegalArgumentException(message + value);
    }

    @Override
    public void accept(Object object) {
        // Type 4 releases one permit on the holder's semaphore; every other type treats the
        // argument as an ExecutorService and shuts it down, so passing the wrong object for the
        // type fails with a ClassCastException.
        switch (this.type) {
            case 4: {
                ((SemaphoreHolder) object).semaphore.release();
                return;
            }
            default: {
                ((ExecutorService) object).shutdown();
                return;
            }
        }
    }

    @Override
    public Object apply(Object value) {
        switch (this.type) {
            case 2: {
                Processor processor = (Processor) value;
                // Calling getClass() throws NullPointerException for a null processor; the result
                // is the simple class name, such as "ImageTransform" for the default processor
                // built below.
                processor.getClass();
                return processor.getClass().getSimpleName();
            }
            case 3: {
                // Each entry of the session state goes through a type-5 adapter, which reads
                // ResultBox.value, and the transformed entries are handed to ListUtils.copyOf.
                ImmutableList entries = ((Session) value).getState().entries;
                return ListUtils.copyOf(CollectionUtils.transform(new SwitchAdapter(5), entries));
            }
            case 5: {
                return ((ResultBox) value).value;
            }
            case 6: {
                // Types 6 and 7 return the argument itself; the cast only checks that it is an
                // ImageSource.
                return (ImageSource) value;
            }
            case 7: {
                return (ImageSource) value;
            }
            case 12: {
                // Types 12 and 13 each read one Timestamp field; the default case also reads
                // timeUs but maps the unset marker to 0.
                return ((Timestamp) value).timeUs;
            }
            case 13: {
                return ((Timestamp) value).offset;
            }
            case 14: {
                // Text made only of token characters stays as it is; anything else is quoted and escaped.
                String text = (String) value;
                CharPredicate matcher = ReservedChars.TOKEN_CHARS;
                matcher.getClass();
                boolean allMatch = true;
                // The scan runs from the end and stops at the first non-token character. An empty
                // string skips the loop and leaves allMatch true, which is why the test below also
                // checks isEmpty.
                for (int n = text.length() - 1; n >= 0; --n) {
                    if (!matcher.matches(text.charAt(n))) {
                        allMatch = false;
                        break;
                    }
                }
                if (!allMatch || text.isEmpty()) {
                    // Only carriage return, backslash and double quote get a preceding backslash;
                    // every other character, newline included, is copied as is. So the empty
                    // string becomes a pair of double quotes, and a\b becomes "a\\b". The extra 16
                    // is only initial room.
                    StringBuilder quoted = new StringBuilder(text.length() + 16);
                    quoted.append('\"');
                    for (int n = 0; n < text.length(); ++n) {
                        char c = text.charAt(n);
                        if (c == '\r' || c == '\\' || c == '\"') {
                            quoted.append('\\');
                        }
                        quoted.append(c);
                    }
                    quoted.append('\"');
                    text = quoted.toString();
                }
                return text;
            }
            case 15: {
                Iterable iterable = (Collection) value;
                int kind = MultiMap.KIND;
                MultiMap result;
                // A MultiMap input is returned as the same object.
                if (iterable instanceof MultiMap) {
                    result = (MultiMap) iterable;
                } else {
                    boolean isMultiMap = iterable instanceof MultiMap;
                    int capacity = isMultiMap ? ((ElementSet) ((ImmutableMap) (MultiMap) iterable).elementSet()).size() : 11;
                    MapBuilder builder = new MapBuilder();
                    // The builder starts unbuilt with fresh ArrayStorage of capacity 11. That same
                    // storage object is later passed to the ImmutableMap, and built is set just
                    // before that.
                    builder.built = false;
                    ArrayStorage storage = new ArrayStorage();
                    storage.init(capacity);
                    builder.storage = storage;
                    if (isMultiMap) {
                        MultiMap source = (MultiMap) iterable;
                        ArrayStorage sourceStorage;
                        if (source instanceof ImmutableMap) {
                            sourceStorage = ((ImmutableMap) source).storage;
                        } else {
                            sourceStorage = null;
                        }
                        if (sourceStorage != null) {
                            storage.ensureCapacity(Math.max(storage.size, sourceStorage.size));
                            int index = sourceStorage.size == 0 ? -1 : 0;
                            while (index >= 0) {
                                Checks.checkIndex(index, sourceStorage.size);
                                Object element = sourceStorage.keys[index];
                                Checks.checkIndex(index, sourceStorage.size);
                                builder.addCopies(sourceStorage.counts[index], element);
                                index = index + 1 < sourceStorage.size ? index + 1 : -1;
                            }
                        } else {
                            Set entries = source.entrySet();
                            ArrayStorage target = builder.storage;
                            target.ensureCapacity(Math.max(target.size, entries.size()));
                            for (MapEntry entry : (Iterable<MapEntry>) source.entrySet()) {
                                Object element = entry.element;
                                builder.addCopies(entry.getCount(), element);
                            }
                        }
                    } else {
                        // Each element of a plain collection is added once through builder.add,
                        // which receives duplicates as well.
                        for (Object element : iterable) {
                            builder.add(element);
                        }
                    }
                    Objects.requireNonNull(builder.storage);
                    // An empty result always returns the shared ImmutableMap.EMPTY rather than
                    // wrapping empty storage, so an empty list maps to EMPTY.
                    if (builder.storage.size == 0) {
                        result = ImmutableMap.EMPTY;
                    } else {
                        builder.built = true;
                        result = new ImmutableMap(builder.storage);
                    }
                }
                return result;
            }
            default: {
                // -9223372036854775807L marks an unset time.
                long timeUs = ((Timestamp) value).timeUs;
                // For example, timeUs 5000 returns 5000, while the marker returns 0, so callers
                // never see the marker itself.
                return timeUs == -9223372036854775807L ? 0L : timeUs;
            }
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        try {
            // A null image returns early, with nothing to close.
            AutoCloseable image = imageReader.acquireLatestImage();
            Log2.debug("CaptureNode", "OnImageAvailableListener: mCurrentRequest ID = null, image.isNull = " + (image == null));
            if (image == null) {
                return;
            }
            NativeLoader.ensureLoaded();
            Log2.warn("CaptureNode", "Discarding ImageProxy which was inadvertently acquired: " + image);
            // Any image that was acquired is closed here and never passed on.
            image.close();
        } catch (IllegalStateException e) {
            // An image that cannot be acquired needs no discarding.
        } catch (Exception e) {
            // Checked exceptions, such as one thrown by close(), are rethrown unchanged through
            // sneakyThrow instead of being wrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Processor[] createProcessors() {
        Processor[] processorArray;
        // Type 8 yields one FixedSizeBuffer built from Config.DEFAULT and 16; every other type
        // yields one ImageTransform. A new array and a new processor are created on each call.
        switch (this.type) {
            case 8: {
                processorArray = new Processor[]{new FixedSizeBuffer(Config.DEFAULT, 16)};
                return processorArray;
            }
            default: {
                processorArray = new Processor[]{new ImageTransform()};
                return processorArray;
            }
        }
    }

    /**
     * Type erasure makes the cast to T unchecked, so any Throwable, checked ones included, is
     * thrown without a declaration. The RuntimeException return type only lets callers write throw
     * sneakyThrow(e) so the compiler sees that path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
