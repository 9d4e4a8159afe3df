/*
 * One final class implements several single-method interfaces and picks what each method does by
 * switching on the kind number given to its constructor. A caller creates an instance with the
 * kind it wants and then calls only the method of the interface it was handed. A kind with no
 * matching case in a switch falls to that method's default branch, so an unlisted kind still gets
 * some behaviour rather than an error. Kind 15 of apply builds a second instance with kind 17 to
 * map each group to its value.
 */
package app.media.loader;

import android.content.Context;

import callbacks.Callback;

import collect.ImmutableSequence;
import collect.Sequences;

import com.google.firebase.datatransport.TransportRegistrar;

import components.ComponentCreator;
import components.ComponentScope;

import config.EncoderConfig;

import conversion.Converter;
import conversion.Transform;

import datasource.ContextSource;

import encoding.MessageEncoding;

import events.EventMessage;

import extensions.ExtendedContextSource;
import extensions.ExtendedSourceLoader;

import extractor.StreamExtractor;

import factories.DataSourceFactory;
import factories.SourceFactory;

import group.Group;

import holders.ListHolder;

import pairs.ValuePair;

import request.DefaultValue;
import request.Request;

import source.GroupArray;
import source.SourceEntry;
import source.SourcePeriod;

import util.Receiver;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;

// Shared implementation of several callbacks; kind selects the behaviour.
public final class MultiFactory implements Transform, Converter, Callback, Receiver, SourceFactory, DataSourceFactory,
        ComponentCreator {
    /**
     * Fixed at construction; every switch below reads it, and any value without a case selects
     * that method's default branch.
     */
    public final int kind;

    public MultiFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public void onFailure(Exception exception) { }

    @Override
    public void accept(Object obj) {
        // Kind 1 rethrows the IOException unchecked, kind 16 only dereferences the entry's target
        // so a null target raises NullPointerException, and every other kind casts the argument to
        // ExecutorService and shuts it down.
        switch (kind) {
            case 1:
                // sneakyThrow never returns normally; the throw keyword only lets the compiler
                // treat this case as ending.
                throw sneakyThrow((IOException) obj);
            case 16:
                ((SourceEntry) obj).target.getClass();
                break;
            default:
                ((ExecutorService) obj).shutdown();
                break;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original checked exception propagates
        // unchanged while callers, with T inferred as RuntimeException, need no throws clause.
        throw (T) thrown;
    }

    public SourceLoader createSource(Context context, ContextSource baseDataSource) throws Exception {
        // Kind 12 gives the base loader and every other kind gives the extended subclass, both
        // built from the same context and source.
        switch (kind) {
            case 12:
                return new SourceLoader(context, baseDataSource);
            default:
                return new ExtendedSourceLoader(context, baseDataSource);
        }
    }

    @Override
    public Object convert(Request request) {
        // The request is ignored; the same shared instance is returned for any input.
        return DefaultValue.INSTANCE;
    }

    public ContextSource createDataSource(Context context) {
        // Kind 10 gives the base source and every other kind the extended one, both with the same
        // 21 argument.
        switch (kind) {
            case 10:
                return new ContextSource(context, 21);
            default:
                return new ExtendedContextSource(context, 21);
        }
    }

    @Override
    public Object create(ComponentScope s) {
        // Kinds 25, 26 and every other kind each pass the scope to a different static method of
        // TransportRegistrar and return its result unchanged.
        switch (kind) {
            case 25:
                return TransportRegistrar.c(s);
            case 26:
                return TransportRegistrar.b(s);
            default:
                return TransportRegistrar.a(s);
        }
    }

    public Constructor loadExtractorConstructor()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        switch (kind) {
            case 28: { // FLAC extractor, only when the native library is available
                Class<?> flacLibrary = Class.forName("androidx.media3.decoder.flac.FlacLibrary");
                // invoke gets null as receiver because isAvailable is called as a static method;
                // Boolean.TRUE.equals turns a null or non-Boolean result into false.
                boolean available = Boolean.TRUE.equals(
                        flacLibrary.getMethod("isAvailable").invoke(null));
                // When the library is unavailable the result is null rather than a constructor, so
                // callers must check it; a missing class surfaces as ClassNotFoundException and
                // asSubclass throws ClassCastException for a class that is not a StreamExtractor.
                return available
                        ? Class.forName("androidx.media3.decoder.flac.FlacExtractor")
                                   .asSubclass(StreamExtractor.class)
                                   .getConstructor(int.class)
                        : null;
            }
            default: // MIDI extractor
                // Unlike the FLAC case, this looks up the no-argument constructor and makes no
                // availability check.
                return Class.forName("androidx.media3.decoder.midi.MidiExtractor")
                        .asSubclass(StreamExtractor.class)
                        .getConstructor();
        }
    }

    @Override
    public Object apply(Object obj) {
        switch (kind) {
            case 9:
                return ImmutableSequence.of(((ListHolder) obj).items);
            case 14:
                return ((StreamExtractor) obj).getClass().getSimpleName();
            case 15:
                // Each group of the period's group array goes through a kind 17 instance, so
                // groups g1 and g2 yield an immutable sequence of g1.value and g2.value.
                return ImmutableSequence.copyOf(
                        Sequences.transform(((GroupArray) ((SourcePeriod) obj).getGroupArray()).groups,
                                new MultiFactory(17)));
            case 17:
                return ((Group) obj).value;
            case 18:
                EventMessage message = (EventMessage) obj;
                // Dereferencing the default config first makes a null DEFAULT fail with
                // NullPointerException before any encoding.
                EncoderConfig.DEFAULT.getClass();
                // The message is encoded to a String, then that String to UTF-8 bytes.
                return MessageEncoding.ENCODER.encode(message).getBytes(Charset.forName("UTF-8"));
            // Kind 20 returns the pair's first value; every unlisted kind returns its second.
            case 20:
                return ((ValuePair) obj).first;
            default:
                return ((ValuePair) obj).second;
        }
    }
}
