/*
 * Lets one object play many callback and interface roles: the int kind chosen at construction
 * fixes what delegate holds, and almost every method casts delegate to the type its role expects
 * and forwards to it. Calling a method that belongs to another kind fails with a
 * ClassCastException, so callers must only use the methods that match the kind they built. Beside
 * the forwarders, the class holds some logic of its own: wrapping captured frames with size and
 * timestamp metadata, checking which use cases a camera feature needs, a recursive priority-first
 * search for a supported feature group, and a camera-list update that notifies the repository and
 * listeners and rolls them back on failure. Kind 12 and the default branch split the observer
 * callbacks between a camera presence provider and a plain value consumer.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.os.Parcel;
import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import app.arch.Transform;
import app.async.PendingResult;
import app.async.ResponseFuture;
import app.barcode.RemovalValidator;
import app.barcode2.RefreshTrigger;
import app.binder.BinderProxy;
import app.binder.Parcels;
import app.capture.CameraInfoSource;
import app.capture.CameraListListener;
import app.capture.CameraPresenceProvider;
import app.capture.CameraStore;
import app.capture.ImageReadyListener;
import app.capture.ImageReaderHandle;
import app.capture.MetadataBundle;
import app.collections.EmptyItems;
import app.collections.ListOps;
import app.collections.ReversedIterator;
import app.collections.ReversedView;
import app.collections.SetOps;
import app.collections.Sizes;
import app.concurrent.CompleterResolver;
import app.concurrent.ResultCompleter;
import app.consumer.ValueConsumer;
import app.cues.CueList;
import app.engine.MessageDispatcher;
import app.errors.Unreachable;
import app.factory.CameraSource;
import app.feature.Feature;
import app.featuretype.FeatureType;
import app.featuretype.StabilizationFeature;
import app.function.Mapper;
import app.futures.AsyncMapper;
import app.futures.ChainedFuture;
import app.futures.CombinedListFuture;
import app.futures.FutureUtils;
import app.futures.ResultCallback;
import app.http.HttpCall;
import app.http.HttpCallback;
import app.http.HttpResponse;
import app.imagedecode.DecodeOptions;
import app.imagedecode.HeaderListener;
import app.imaging.CameraIdentifier;
import app.imaging.CameraUseCase;
import app.imaging.FrameAnalysisUseCase;
import app.imaging.ImageFrame;
import app.imaging.ImageWrapper;
import app.imaging.PreviewStreamUseCase;
import app.imaging.StillCaptureUseCase;
import app.input.EditorTarget;
import app.messaging.MessageHandler;
import app.messaging.Messenger;
import app.messaging.QueueOptions;
import app.messaging.ReplyCallback;
import app.meta.CaptureMetadata;
import app.pipeline.FrameInfo;
import app.pipeline.PipelineConfigException;
import app.pool.IdleConnectionPool;
import app.queue.HandlerQueue;
import app.registry.InitRegistry;
import app.remote.RemoteCallHandler;
import app.requests.ServiceRequest;
import app.resolution.ResolvedFeatures;
import app.resolution.Unresolved;
import app.resolution.UnsupportedUseCase;
import app.resolution.UseCaseConfig;
import app.runtime.DelegateWrapper;
import app.scheduling.TaskScheduler;
import app.services.ServiceClient;
import app.services.ServiceProxy;
import app.session.SessionConfig;
import app.stabilization.StabilizationMode;
import app.store.StoreConfig;
import app.subtitle.TimedCues;
import app.tasks.TaskResult;
import app.textinput.InitCallback;
import app.textinput.InputProcessor;
import app.textinput.WrappedKeyListener;
import app.threads.WorkerThreadFactory;
import app.usecase.FeatureCombination;
import app.usecase.UseCaseType;
import app.util.CameraIdentifiers;
import app.util.Checks;
import app.util.FeatureGroupValidator;
import app.util.Log2;
import app.util.Require;
import app.util.UseCaseChecks;
import app.widget.EditTextDelegate;

/**
 * Multi-purpose adapter; {@link #kind} selects which role the instance plays
 * and what {@link #delegate} holds.
 */
public class Adapter implements Mapper, EntryTransform, Messenger, ImageReaderHandle, TimedCues, CueList,
        HttpCallback, RemoteCallHandler, CompleterResolver, AsyncMapper, ResultCallback {

    /**
     * Set once by each constructor; some constructors fix it (18, 7, 23), the others take it from
     * the caller. Only attachCompleter, reportObserverError and updateCameraPresence branch on it
     * directly.
     */
    public final int kind;
    /**
     * Each role casts this to its own type. The (char, int) constructor leaves it null, so any
     * forwarding method called on such an instance throws a NullPointerException.
     */
    public Object delegate;

    /**
     * Builds the delegate itself for kinds 13, 16 and 25. Every other kind gets a StoreConfig
     * built with 17, so this constructor always leaves delegate non-null.
     */
    public Adapter(int kind, byte unused) {
        this.kind = kind;
        switch (kind) {
            case 13:
                delegate = new androidx.lifecycle.y_2();
                new HashMap<>();
                return;
            case 16:
                delegate = new CopyOnWriteArrayList<>();
                return;
            case 25:
                delegate = new LinkedHashSet<>();
                return;
            default:
                delegate = new StoreConfig(17);
                return;
        }
    }

    /**
     * Null in gives null out. Otherwise the wrapper carries the frame's own width and height and
     * the timestamp from its info, together with an empty metadata bundle and a null first
     * CaptureMetadata argument. acquireLatestImage and acquireNextImage both pass their frames
     * through here.
     */
    public static ImageWrapper wrapImage(ImageFrame image) {
        if (image == null) {
            return null;
        }
        MetadataBundle bundle = MetadataBundle.EMPTY;
        return new ImageWrapper(image, new Size(image.getWidth(), image.getHeight()),
                new FrameInfo(new CaptureMetadata(null, bundle, image.getInfo().getTimestamp())));
    }

    /**
     * Returns a description of the use cases the feature needs when none of them
     * is among {@code useCases}, or null when the feature is satisfied.
     */
    public static UnsupportedUseCase buildUnsupportedFeature(Feature feature, List useCases) {
        // Four independent scans follow, and each stops at its first match. One use case can set
        // several flags: a preview use case, for example, sets both hasPreviewOrVideo and
        // hasStreaming.
        boolean hasStillCapture = false;
        if (useCases == null || !useCases.isEmpty()) {
            Iterator iterator = useCases.iterator();
            while (iterator.hasNext()) {
                if ((CameraUseCase) iterator.next() instanceof StillCaptureUseCase) {
                    hasStillCapture = true;
                    break;
                }
            }
        }
        // Preview or video capture counts here; frame analysis does not.
        boolean hasPreviewOrVideo = false;
        if (useCases == null || !useCases.isEmpty()) {
            for (CameraUseCase useCase : (List<CameraUseCase>) useCases) {
                if (useCase instanceof PreviewStreamUseCase || UseCaseChecks.isVideoCapture(useCase)) {
                    hasPreviewOrVideo = true;
                    break;
                }
            }
        }
        // Same as the previous scan, but a frame analysis use case also counts as streaming.
        boolean hasStreaming = false;
        if (useCases == null || !useCases.isEmpty()) {
            for (CameraUseCase useCase : (List<CameraUseCase>) useCases) {
                if (useCase instanceof PreviewStreamUseCase || useCase instanceof FrameAnalysisUseCase
                        || UseCaseChecks.isVideoCapture(useCase)) {
                    hasStreaming = true;
                    break;
                }
            }
        }
        // Only video capture counts, as decided by UseCaseChecks.isVideoCapture.
        boolean hasVideoCapture = false;
        if (useCases == null || !useCases.isEmpty()) {
            Iterator iterator = useCases.iterator();
            while (iterator.hasNext()) {
                if (UseCaseChecks.isVideoCapture((CameraUseCase) iterator.next())) {
                    hasVideoCapture = true;
                    break;
                }
            }
        }
        // Each case first sets required to a readable name for the use cases the feature needs,
        // then clears it to null when the matching flag is set. For example, a DYNAMIC_RANGE
        // feature with only a still capture use case keeps required as PREVIEW + " or " +
        // VIDEO_CAPTURE and produces an UnsupportedUseCase naming them.
        FeatureType type = feature.getType();
        String required;
        switch (type) {
            case IMAGE_FORMAT:
                required = UseCaseType.IMAGE_CAPTURE.toString();
                if (hasStillCapture) {
                    required = null;
                }
                break;
            case DYNAMIC_RANGE:
                required = UseCaseType.PREVIEW + " or " + UseCaseType.VIDEO_CAPTURE;
                if (hasPreviewOrVideo) {
                    required = null;
                }
                break;
            case FPS_RANGE:
                required = UseCaseType.PREVIEW + " or " + UseCaseType.VIDEO_CAPTURE + " or "
                        + UseCaseType.IMAGE_ANALYSIS;
                if (hasStreaming) {
                    required = null;
                }
                break;
            // What stabilization needs depends on its mode: PREVIEW mode is met by any streaming
            // use case, ON needs video capture, and any other mode needs nothing.
            case VIDEO_STABILIZATION: {
                StabilizationMode mode = ((StabilizationFeature) feature).mode;
                switch (mode) {
                    case PREVIEW:
                        required = UseCaseType.PREVIEW + " or " + UseCaseType.VIDEO_CAPTURE + " or "
                                + UseCaseType.IMAGE_ANALYSIS;
                        if (hasStreaming) {
                            required = null;
                        }
                        break;
                    case ON:
                        required = UseCaseType.VIDEO_CAPTURE.toString();
                        if (hasVideoCapture) {
                            required = null;
                        }
                        break;
                    default:
                        required = null;
                        break;
                }
                break;
            }
            case RECORDING_QUALITY:
                required = UseCaseType.VIDEO_CAPTURE.toString();
                if (hasVideoCapture) {
                    required = null;
                }
                break;
            // A feature type outside the five handled ones is reported through Unreachable.report
            // and returns null, which callers cannot tell apart from a satisfied feature.
            default:
                Unreachable.report();
                return null;
        }
        if (required != null) {
            return new UnsupportedUseCase(required, feature);
        }
        return null;
    }

    /**
     * True for codes 48 through 57 inclusive and for 35 and 42. For example, 50 gives true and 43
     * gives false.
     */
    public static boolean isDialerKey(int code) {
        return (48 <= code && code <= 57) || code == 35 || code == 42;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise any init callback is first removed from
     * the shared registry's callbacks under its write lock, then the new flag is stored. Enabling
     * also reprocesses the target at once with the registry's loaded state. The processor's
     * initCallback field itself is not cleared here.
     */
    public void setEnabledState(boolean enabled) {
        InputProcessor processor = (InputProcessor) ((EditTextDelegate) ((DelegateWrapper) delegate).target).helper;
        if (processor.enabled != enabled) {
            if (processor.initCallback != null) {
                InitRegistry registry = InitRegistry.get();
                InitCallback callback = processor.initCallback;
                // getClass forces a NullPointerException if InitRegistry.get returned null, before
                // the lock is touched.
                registry.getClass();
                Require.notNull("initCallback cannot be null", callback);
                ReentrantReadWriteLock lock = registry.lock;
                // The unlock sits in finally, so a failing remove cannot leave the write lock held
                // and block every other user of the registry.
                lock.writeLock().lock();
                try {
                    registry.callbacks.remove(callback);
                } finally {
                    lock.writeLock().unlock();
                }
            }
            processor.enabled = enabled;
            if (enabled) {
                InputProcessor.process(processor.target, InitRegistry.get().loadState());
            }
        }
    }

    /**
     * Success half of the completer forwarding. If set throws, that throwable is reported through
     * setException on the same completer instead of being thrown to the caller.
     */
    @Override
    public void onResult(Object result) {
        ResultCompleter completer = (ResultCompleter) delegate;
        try {
            completer.set(result);
        } catch (Throwable cause) {
            completer.setException(cause);
        }
    }

    /**
     * Writes the interface token and then the request held in delegate into a parcel, sends it as
     * transaction 1, and only then completes the task with a null result.
     */
    @Override
    public void accept(Object first, Object second) {
        try {
            com.google.android.gms.common.internal.a_2 client = (ServiceClient) first;
            TaskResult result = (TaskResult) second;
            BinderProxy proxy = (ServiceProxy) client.q();
            ServiceRequest request = (ServiceRequest) delegate;
            // The parcel is taken from the pool and recycled in finally, even when transact
            // throws, so the parcel is never leaked.
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(proxy.descriptor);
            Parcels.write(data, request);
            try {
                // one-way call, no reply parcel
                proxy.remote.transact(1, data, null, 1);
            } finally {
                data.recycle();
            }
            result.setResult(null);
        } catch (Throwable thrown) {
            // Any throwable, including the checked RemoteException that transact declares, is
            // rethrown unchanged through sneakyThrow, because accept declares no checked
            // exceptions.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Whatever frame the delegate returns goes through wrapImage, so a null frame stays null.
     */
    @Override
    public ImageFrame acquireLatestImage() {
        return wrapImage(((androidx.media3.exoplayer.mediacodec.e) delegate).acquireLatestImage());
    }

    /**
     * The two getClass calls reject a null entry or a null transform with a NullPointerException
     * up front, so a TransformedEntry is never built around either one.
     */
    @Override
    public Object map(Object value) {
        Map.Entry entry = (Map.Entry) value;
        EntryTransform transform = (EntryTransform) delegate;
        transform.getClass();
        entry.getClass();
        return new TransformedEntry(entry, transform);
    }

    /**
     * Same as setHandlerOnQueue with a null queue.
     */
    @Override
    public void setHandler(String channel, MessageHandler handler) {
        ((MessageDispatcher) delegate).setHandlerOnQueue(channel, handler, null);
    }

    /**
     * Registers, with the given executor, a wrapper built from this adapter and the listener.
     * clearListener is the matching removal.
     */
    @Override
    public void setListener(ImageReadyListener listener, Executor executor) {
        ((androidx.media3.exoplayer.mediacodec.e) delegate)
                .c(new androidx.media3.exoplayer.mediacodec.y_2(5, this, listener), executor);
    }

    @Override
    public void close() {
        ((androidx.media3.exoplayer.mediacodec.e) delegate).close();
    }

    /**
     * Part of a single-event cue list whose only event is at time 0. Any time before 0 gives index
     * 0, and time 0 or later gives -1. For example, -5 gives 0, while 0 and 1000 both give -1.
     * eventCount and eventTime agree with this.
     */
    @Override
    public int nextEventIndex(long timeUs) {
        if (timeUs < 0L) {
            return 0;
        }
        return -1;
    }

    /**
     * Failure half of the completer forwarding; onResult is the success half.
     */
    @Override
    public void onError(Throwable cause) {
        ((ResultCompleter) delegate).setException(cause);
    }

    /**
     * Unlike setHandler, passes the caller's queue through to the dispatcher.
     */
    @Override
    public void setHandlerOnQueue(String channel, MessageHandler handler, HandlerQueue queue) {
        ((MessageDispatcher) delegate).setHandlerOnQueue(channel, handler, queue);
    }

    @Override
    public int imageFormat() {
        // Returns the delegate's value unchanged; the size getters below forward the same way.
        return ((androidx.media3.exoplayer.mediacodec.e) delegate).g();
    }

    @Override
    public int getHeight() {
        return ((androidx.media3.exoplayer.mediacodec.e) delegate).getHeight();
    }

    @Override
    public Surface getSurface() {
        return ((androidx.media3.exoplayer.mediacodec.e) delegate).getSurface();
    }

    @Override
    public int getWidth() {
        return ((androidx.media3.exoplayer.mediacodec.e) delegate).getWidth();
    }

    /**
     * Index 0 is the only one that exists, since eventCount returns 1. Any other index reaches
     * Checks.check as false before 0 is returned.
     */
    @Override
    public long eventTime(int index) {
        Checks.check(index == 0);
        return 0L;
    }

    @Override
    public void clearListener() {
        ((androidx.media3.exoplayer.mediacodec.e) delegate).i();
    }

    /**
     * Accepts one completer per future: a second call finds the field already set, and
     * Require.state fails with the given message. Kind 26 expects a ChainedFuture and every other
     * kind a CombinedListFuture. The returned label is built from the chain for kind 26 but from
     * this adapter otherwise.
     */
    @Override
    public Object attachCompleter(ResultCompleter completer) {
        switch (kind) {
            case 26: {
                ChainedFuture chain = (ChainedFuture) delegate;
                Require.state("The result can only set once!", chain.completer == null);
                chain.completer = completer;
                return "FutureChain[" + chain + "]";
            }
            default: {
                CombinedListFuture future = (CombinedListFuture) delegate;
                Require.state("The result can only set once!", future.completer == null);
                future.completer = completer;
                return "ListFuture[" + this + "]";
            }
        }
    }

    /**
     * Ignores the key and maps only the value through the delegate, so two entries with equal
     * values map the same way.
     */
    @Override
    public Object transform(Object key, Object value) {
        return ((Mapper) delegate).map(value);
    }

    /**
     * Fire-and-forget: this is sendWithReply with a null callback.
     */
    @Override
    public void send(String channel, ByteBuffer message) {
        ((MessageDispatcher) delegate).sendWithReply(channel, message, null);
    }

    /**
     * Before time 0 there are no cues. From 0 on, the delegate list itself is returned rather than
     * a copy, so callers see any later change to it.
     */
    @Override
    public List cuesAt(long timeUs) {
        if (timeUs >= 0L) {
            return (List) delegate;
        }
        return Collections.EMPTY_LIST;
    }

    @Override
    public int capacity() {
        // Forwards to the delegate; acquireNextImage below wraps the delegate's frame the same way
        // acquireLatestImage does.
        return ((androidx.media3.exoplayer.mediacodec.e) delegate).n();
    }

    @Override
    public ImageFrame acquireNextImage() {
        return wrapImage(((androidx.media3.exoplayer.mediacodec.e) delegate).o());
    }

    /**
     * Both HTTP callbacks ignore the call argument and only complete the future held in delegate.
     */
    @Override
    public void onFailure(HttpCall call, IOException cause) {
        ((ResponseFuture) delegate).setFailure(cause);
    }

    @Override
    public void onResponse(HttpCall call, HttpResponse response) {
        ((ResponseFuture) delegate).setResponse(response);
    }

    @Override
    public HandlerQueue createQueue(QueueOptions options) {
        // createQueue, send and sendWithReply all forward to the same MessageDispatcher delegate.
        return ((MessageDispatcher) delegate).createQueue(options);
    }

    @Override
    public void sendWithReply(String channel, ByteBuffer message, ReplyCallback callback) {
        ((MessageDispatcher) delegate).sendWithReply(channel, message, callback);
    }

    /**
     * Always one event, at time 0.
     */
    @Override
    public int eventCount() {
        return 1;
    }

    /**
     * Header handling during decoding is left to a HeaderListener built around this adapter. An
     * IOException is logged and turned into null, so callers must check the result for null.
     */
    public Bitmap decodeImage(ByteBuffer buffer, DecodeOptions options) {
        ImageDecoder.Source source = ImageDecoder.createSource(buffer);
        try {
            return ImageDecoder.decodeBitmap(source, new HeaderListener(this));
        } catch (IOException e) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", e);
            return null;
        }
    }

    /**
     * Tries the optional features in priority order, keeping each one only if the
     * resulting group is still supported.
     */
    public UseCaseConfig resolveFeatureGroup(SessionConfig config, ArrayList features, int index, List selected) {
        // Base case, reached once every optional feature has been either taken or skipped. The
        // group is the required features plus the selected ones, and it passes three checks in
        // turn: one feature per type, each feature supported, and the whole combination valid. Any
        // failure returns Unresolved.INSTANCE.
        if (index >= features.size()) {
            // A LinkedHashSet, so a feature that is both required and selected appears only once,
            // and iteration order is stable for the checks below.
            LinkedHashSet set = SetOps.union((Set) config.requiredFeatures, selected);
            Log2.debug("DefaultFeatureGroupResolver",
                    "getFeatureListResolvedByPriority: features = " + set + ", useCases = " + (List) config.useCases);
            ArrayList types = new ArrayList<>(Sizes.sizeOrDefault(set));
            Iterator iterator = set.iterator();
            while (iterator.hasNext()) {
                types.add(((Feature) iterator.next()).getType());
            }
            // at most one feature of each type may be in the group
            Iterator typeIterator = ListOps.toList(ListOps.distinct(types)).iterator();
            while (typeIterator.hasNext()) {
                FeatureType type = (FeatureType) typeIterator.next();
                ArrayList sameType = new ArrayList<>();
                Iterator candidates = set.iterator();
                while (candidates.hasNext()) {
                    Object candidate = candidates.next();
                    if (((Feature) candidate).getType() == type) {
                        sameType.add(candidate);
                    }
                }
                // For example, two FPS_RANGE features in the set give a sameType list of size 2,
                // and the whole group is rejected even if each one is supported alone.
                if (sameType.size() > 1) {
                    return Unresolved.INSTANCE;
                }
            }
            // Each feature then checks itself against the session config and camera info. The
            // first unsupported feature ends this branch.
            CameraInfoSource cameraInfo = (CameraInfoSource) delegate;
            FeatureCombination combination = new FeatureCombination(set);
            Iterator featureIterator = set.iterator();
            while (featureIterator.hasNext()) {
                Feature feature = (Feature) featureIterator.next();
                if (!feature.isSupported(config, cameraInfo)) {
                    Log2.debug("CameraInfoInternal", feature + " is not supported.");
                    return Unresolved.INSTANCE;
                }
            }
            // Finally the combination is validated as a whole. Either exception type counts as
            // unsupported and is only logged, and only when debug level (3) is loggable for the
            // tag.
            try {
                FeatureGroupValidator.validate(cameraInfo, config, combination);
            } catch (IllegalArgumentException | PipelineConfigException e) {
                String tag = Log2.tagFor("CameraInfoInternal");
                if (Log2.isLoggable(3, tag)) {
                    Log.d(tag, "CameraInfoInternal.isResolvedFeatureGroupSupported failed", e);
                }
                return Unresolved.INSTANCE;
            }
            return new ResolvedFeatures(new FeatureCombination(set));
        }
        // Recursive step: try first with features[index] added, and only if that whole branch
        // fails, retry without it. With features [A, B], each supported alone but not together,
        // the tries are {A,B} and then {A}, so {A} is returned and {B} is never tried. For n
        // optional features there can be up to 2^n base-case checks.
        int next = index + 1;
        UseCaseConfig result = resolveFeatureGroup(config, features, next, ListOps.plus(features.get(index), selected));
        if (result instanceof ResolvedFeatures) {
            return result;
        }
        return resolveFeatureGroup(config, features, next, selected);
    }

    /**
     * Number key listeners and already wrapped listeners are returned as they are, so wrappers
     * never nest. Null stays null, and any other listener gets a new WrappedKeyListener.
     */
    public KeyListener wrapKeyListener(KeyListener keyListener) {
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        ((EditTextDelegate) ((DelegateWrapper) delegate).target).getClass();
        if (keyListener instanceof WrappedKeyListener) {
            return keyListener;
        }
        if (keyListener == null) {
            return null;
        }
        if (keyListener instanceof NumberKeyListener) {
            return keyListener;
        }
        return new WrappedKeyListener(keyListener);
    }

    /**
     * Kind 12 treats an error from the camera presence source as a reason to refresh, but only
     * while the provider is started and has a refresh trigger. Every other kind just logs the
     * error.
     */
    public void reportObserverError(Throwable error) {
        switch (kind) {
            case 12: {
                // A null error fails here with a NullPointerException before anything is logged.
                error.getClass();
                CameraPresenceProvider provider = (CameraPresenceProvider) delegate;
                if (provider.started.get()) {
                    Log2.error("CameraPresencePrvdr",
                            "Error from source camera presence observable. Triggering refresh.", error);
                    RefreshTrigger trigger = provider.refreshTrigger;
                    if (trigger != null) {
                        trigger.trigger();
                    }
                }
                return;
            }
            default:
                Log2.error("ObserverToConsumerAdapter", "Unexpected error in Observable", error);
                return;
        }
    }

    /**
     * For kind 12, applies a new camera list to the provider; any other kind passes the value
     * straight to a ValueConsumer. The kind 12 update runs only while the provider is started and
     * has a camera factory, a repository and a removal validator; otherwise it returns without
     * doing anything.
     */
    public void updateCameraPresence(Object value) {
        switch (kind) {
            case 12: {
                Iterable identifiers = (List) value;
                if (((CameraPresenceProvider) delegate).started.get()) {
                    CameraPresenceProvider provider = (CameraPresenceProvider) delegate;
                    CameraSource factory = provider.cameraFactory;
                    if (factory != null) {
                        CameraStore repository = provider.cameraRepository;
                        if (repository != null) {
                            RemovalValidator validator = provider.removalValidator;
                            if (validator != null) {
                                List cameraIds;
                                // A null list counts as no cameras at all.
                                if (identifiers != null) {
                                    ArrayList idList = new ArrayList<>(Sizes.sizeOrDefault(identifiers));
                                    cameraIds = idList;
                                    for (CameraIdentifier identifier : (Iterable<CameraIdentifier>) identifiers) {
                                        idList.add(identifier.getCameraId());
                                    }
                                } else {
                                    cameraIds = EmptyItems.INSTANCE;
                                }
                                // Dry run before committing: works out which known cameras the
                                // factory would drop, and lets the validator veto the update. If
                                // the factory is closed, every known camera counts as removed.
                                try {
                                    Object known = ((CameraPresenceProvider) delegate).cameraIds;
                                    Iterable availableIds;
                                    if (((AtomicBoolean) factory.closed).get()) {
                                        availableIds = EmptyItems.INSTANCE;
                                    } else {
                                        availableIds = ListOps.toList(factory.filterAvailable(cameraIds));
                                    }
                                    ArrayList available = new ArrayList<>(Sizes.sizeOrDefault(availableIds));
                                    for (String id : (Iterable<String>) availableIds) {
                                        id.getClass();
                                        available.add(CameraIdentifiers.of(id, null, null));
                                    }
                                    // For example, known ids {0,1,2} and available ids {0,2} give
                                    // removed {1}. The validator then sees the repository's
                                    // current cameras together with {1}.
                                    Set removed = SetOps.minus(ListOps.toSet((Iterable) known), ListOps.toSet(available));
                                    if (!removed.isEmpty() && validator.blocksRemoval(repository.getCameras(), removed)) {
                                        Log2.warn("CameraPresencePrvdr", "Camera removal update invalid. Aborting.");
                                        return;
                                    }
                                } catch (Exception e) {
                                    Log2.warnThrown("CameraPresencePrvdr",
                                            "Failed to interrogate camera factory. Falling back to full update.", e);
                                }
                                // The factory is updated before any other module, so if this fails
                                // nothing else has changed yet and returning is enough.
                                try {
                                    factory.update(cameraIds);
                                } catch (Exception e) {
                                    Log2.warnThrown("CameraPresencePrvdr",
                                            "CameraFactory failed to update. The camera list may be stale until the next update.",
                                            e);
                                    return;
                                }
                                // The new camera list is the one the factory reports after its
                                // update, not the incoming list.
                                Iterable reportedIds = factory.getAvailableIds();
                                ArrayList current = new ArrayList<>(Sizes.sizeOrDefault(reportedIds));
                                for (String id : (Iterable<String>) reportedIds) {
                                    id.getClass();
                                    current.add(CameraIdentifiers.of(id, null, null));
                                }
                                // Only a real change is propagated; an equal list ends the update
                                // here.
                                if (!current.equals(((CameraPresenceProvider) delegate).cameraIds)) {
                                    CameraPresenceProvider owner = (CameraPresenceProvider) delegate;
                                    Iterable previous = ListOps.toList((Iterable) owner.cameraIds);
                                    if (!current.equals(previous)) {
                                        int index;
                                        // Under retryLock, any pending retry is cancelled without
                                        // interrupting it and then cleared. index is set to 0 here
                                        // and reused later as the loop counter over current.
                                        synchronized (owner.retryLock) {
                                            ScheduledFuture retry = owner.pendingRetry;
                                            index = 0;
                                            if (retry != null) {
                                                Log2.debug("CameraPresencePrvdr",
                                                        "Camera list updated. Cancelling any pending retries.");
                                                Future pending = owner.pendingRetry;
                                                pending.getClass();
                                                pending.cancel(false);
                                                owner.pendingRetry = null;
                                            }
                                        }
                                        // Diff of the previous list against the current one. For
                                        // example, previous [0,1] and current [1,2] give added {2}
                                        // and removed {0}.
                                        Set previousSet = ListOps.toSet(previous);
                                        Set currentSet = ListOps.toSet(current);
                                        Set added = SetOps.minus(currentSet, previousSet);
                                        Set removed = SetOps.minus(previousSet, currentSet);
                                        // Records, in order, each module that has already accepted
                                        // the new ids, so a failure rolls back only those modules.
                                        ArrayList updated = new ArrayList<>();
                                        ArrayList currentIds = new ArrayList<>(Sizes.sizeOrDefault(current));
                                        int size = current.size();
                                        while (index < size) {
                                            Object item = current.get(index);
                                            index++;
                                            currentIds.add(((CameraIdentifier) item).getCameraId());
                                        }
                                        // Commit order: remove dropped cameras, update the
                                        // repository, update each listener, store the new list,
                                        // add new cameras, then call notifyChanged with the diff.
                                        try {
                                            Iterator removedIterator = removed.iterator();
                                            while (removedIterator.hasNext()) {
                                                owner.removeCamera(((CameraIdentifier) removedIterator.next()).getCameraId());
                                            }
                                            CameraStore store = owner.cameraRepository;
                                            if (store != null) {
                                                Log2.debug("CameraPresencePrvdr", "Updating CameraRepository...");
                                                store.onCamerasUpdated(currentIds);
                                                updated.add(store);
                                                Log2.debug("CameraPresencePrvdr",
                                                        "CameraRepository updated successfully.");
                                            }
                                            if (!owner.listeners.isEmpty()) {
                                                Log2.debug("CameraPresencePrvdr",
                                                        "Updating " + owner.listeners.size() + " dependent listeners...");
                                                for (CameraListListener listener
                                                        : (CopyOnWriteArrayList<CameraListListener>) owner.listeners) {
                                                    listener.onCamerasUpdated(currentIds);
                                                    updated.add(listener);
                                                }
                                            }
                                            // Stored only after the repository and every listener
                                            // have accepted the new list, so a failure before this
                                            // point leaves the stored list unchanged.
                                            owner.cameraIds = current;
                                            Iterator addedIterator = added.iterator();
                                            while (addedIterator.hasNext()) {
                                                owner.addCamera(((CameraIdentifier) addedIterator.next()).getCameraId());
                                            }
                                            owner.notifyChanged(added, removed);
                                        } catch (Exception e) {
                                            Log2.error("CameraPresencePrvdr",
                                                    "A core module failed to update. Rolling back changes.", e);
                                            owner.cameraIds = (List) previous;
                                            ArrayList previousIds = new ArrayList<>(Sizes.sizeOrDefault(previous));
                                            for (CameraIdentifier identifier : (Iterable<CameraIdentifier>) previous) {
                                                previousIds.add(identifier.getCameraId());
                                            }
                                            // restore the already updated modules in reverse order
                                            Iterator rollback = new ReversedView(updated).iterator();
                                            while (true) {
                                                // The reversed view's iterator is driven through its
                                                // source's hasPrevious and previous, which walks
                                                // updated from its last element back to its first.
                                                ReversedIterator reversed = (ReversedIterator) rollback;
                                                if (!reversed.source.hasPrevious()) {
                                                    break;
                                                }
                                                CameraListListener listener = (CameraListListener) reversed.source.previous();
                                                try {
                                                    listener.onCamerasUpdated(previousIds);
                                                } catch (Exception rollbackError) {
                                                    Log2.error("CameraPresencePrvdr",
                                                            "Failed to rollback listener: " + listener, rollbackError);
                                                }
                                            }
                                            Iterator removedIterator = removed.iterator();
                                            while (removedIterator.hasNext()) {
                                                owner.addCamera(((CameraIdentifier) removedIterator.next()).getCameraId());
                                            }
                                            Iterator addedIterator = added.iterator();
                                            while (addedIterator.hasNext()) {
                                                owner.removeCamera(((CameraIdentifier) addedIterator.next()).getCameraId());
                                            }
                                            return;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                return;
            }
            default:
                ((ValueConsumer) delegate).accept(value);
                return;
        }
    }

    /**
     * Runs the transform synchronously on the calling thread and wraps its value in an already
     * completed result. An exception from transform is thrown here, not placed in the result.
     */
    @Override
    public PendingResult apply(Object input) {
        return FutureUtils.immediate(((Transform) delegate).transform(input));
    }

    /**
     * General form: the caller supplies both kind and delegate and must pair them so that the
     * methods it calls cast delegate to the right type.
     */
    public Adapter(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Kind 18, holding an IdleConnectionPool on the default scheduler; size is passed to the pool
     * unchanged.
     */
    public Adapter(int size) {
        kind = 18;
        TimeUnit.MINUTES.getClass();
        IdleConnectionPool pool = new IdleConnectionPool(TaskScheduler.DEFAULT, size);
        delegate = pool;
    }

    /**
     * Kind 7: setEnabledState and wrapKeyListener reach the editor through this wrapper's target.
     */
    public Adapter(EditorTarget target) {
        kind = 7;
        delegate = new DelegateWrapper(target);
    }

    /**
     * Leaves delegate null, so only methods that never touch it, such as eventCount, eventTime or
     * nextEventIndex, work on such an instance.
     */
    public Adapter(char unused, int kind) {
        this.kind = kind;
    }

    /**
     * Kind 23: an executor with no core threads and no thread limit. The SynchronousQueue holds no
     * tasks, so each submitted task goes to an idle thread or starts a new one, and idle threads
     * end after 60 seconds.
     */
    public Adapter(WorkerThreadFactory threadFactory) {
        kind = 23;
        SynchronousQueue<Runnable> queue = new SynchronousQueue<>();
        TimeUnit unit = TimeUnit.SECONDS;
        delegate = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, unit, queue, threadFactory);
    }

    /** Rethrows any throwable, checked or not, without wrapping it. */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is checked at runtime and the original
        // throwable propagates. The declared return type only lets callers write throw
        // sneakyThrow(x).
        throw (T) thrown;
    }
}
