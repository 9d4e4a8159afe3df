/*
 * Puts many unrelated roles into one class. The constructor picks the role by setting `kind` and
 * filling the three untyped slots `first`, `second` and `third`, and every method casts those
 * slots to the types its role expects. The roles are a subtitle cue timeline, DRM manager creation
 * and caching, secure-storage callbacks with method-channel dispatch, a transport-stream sample
 * reader with timestamp adjustment, a device-info channel, event destination building and event
 * storing, browser launching, a buffered line reader, an encoder registry and camera surface
 * linking. A method called on an instance built for a different role fails with a
 * ClassCastException, or reads a slot that was never set.
 */
package app.platform.channel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityOptions;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.provider.Settings;
import android.text.Layout;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Size;

import com.it_nomads.fluttersecurestorage.ciphers.j_2;

import cache.CacheKey;

import player.DrmConfig;
import player.FrameMetadata;
import player.FrameMetadataBuilder;
import player.MediaConstants;
import player.MediaDetails;
import player.MediaEntry;
import player.MimeTypeUtil;

import app.camera.FrozenMap;
import app.camera.FrozenSet;

import app.core.dispatch.OrderComparator;

import app.dispatch.ClientRegistry;
import app.dispatch.DispatchTask;
import app.dispatch.MultiHolder;
import app.dispatch.UploaderProvider;

import app.media.CheckFailure;

import blocking.BlockingTask;

import browser.ActivityMissingException;
import browser.BrowserOptions;
import browser.LauncherHost;
import browser.WebViewOptions;

import calls.PendingCall;

import caption.CaptionCue;

import checks.Checks;
import checks.ExecutorUtil;
import checks.IntArrays;
import checks.Logger;
import checks.NativeLoader;
import checks.StateChecks;

import collections.CollectionSizes;
import collections.EmptyValues;
import collections.Lists;

import compat.ActivityOptionsApi36;

import core.CameraHandle;
import core.ConfigSnapshot;
import core.LoadRequest;
import core.SchedulerProvider;

import coroutines.CoroutineBuilders;

import cues.TimedCue;

import datasource.HttpSourceFactory;

import drm.DefaultDrmManager;
import drm.DrmManager;

import encoders.ValueEncoder;

import encoding.EncoderRegistry;

import executors.DirectExecutor;

import extractor.OutputSink;
import extractor.SampleOutput;

import fetch.FetchPipeline;
import fetch.FetchResult;
import fetch.FetchState;
import fetch.FetchTracker;

import fetchconfig.FetchConfig;

import futures.FutureCallbackRunner;
import futures.FutureChain;
import futures.ListenableChain;

import guard.GuardedSection;

import images.BitmapSource;

import inject.InstanceProvider;

import io.flutter.plugins.urllauncher.WebViewActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import keys.KeyedRequest;

import kotlin.coroutines.EmptyCoroutineContext;

import launch.ActivityOptionsApi34;

import lazy.LazyProvider;

import loading.LoadErrorPolicy;

import loads.LoadCheck;

import output.OutputConfig;

import pipeline.SharedTask;
import pipeline.SettableSurface;
import pipeline.SurfaceCreation;
import pipeline.SurfaceEdge;
import pipeline.SurfaceOutputs;

import plugin.MethodCall;
import plugin.MethodCallHandler;

import providers.ValueProvider;

import request.RequestSource;

import results.MethodResult;

import runtime.EventDestination;
import runtime.EventRecord;
import runtime.EventTransport;
import runtime.TransportEngine;

import scheduling.EventScheduler;

import snapshots.SnapshotHolder;

import state.StateHolder;

import storage.KeyResolver;
import storage.ResultCallback;
import storage.SecureStore;
import storage.StorageCallback;
import storage.StorageOptions;

import store.EventDatabase;

import streams.StreamRegistry;

import strings.Prefixes;
import strings.Substrings;

import subtitles.CueTimeline;

import support.ContextTask;
import support.FetchStats;

import time.ClockSource;

import transform.TransformInfo;

import transport.EventEncoding;
import transport.EventPriority;
import transport.EventTransformer;
import transport.TransportSource;

import ts.SectionReader;
import ts.TrackIdSource;

import upload.UploadRunner;

import util.SampleData;
import util.TimeAdjuster;
import util.Utils;

public final class PlatformHandler implements CueTimeline, LoadCheck, SectionReader, StorageCallback, TransportSource, InstanceProvider, LauncherHost, EncoderRegistry, MethodCallHandler, GuardedSection {
    /**
     * Fixed at construction, this value chooses the branch taken by onResult, onError and get().
     * The constructors use 0 (stream registry), 1 (cue timeline), 3 (camera outputs), 5 (sample
     * reader), 7 to 10 (storage steps), 16 (line reader), 17 (artwork source), 19 (context) and 20
     * (encoder maps); other values come from the generic constructors.
     */
    public final int kind;
    /**
     * Its meaning depends on `kind`: the paired cue time array, a lock object, a callback, a
     * reader or a provider.
     */
    public Object second;
    /**
     * Its meaning depends on `kind`; for example the cue list, the current sample format, the
     * storage callback or the cached DrmConfig.
     */
    public Object first;
    /**
     * Its meaning depends on `kind`; for example the sorted cue times, the sample output track,
     * the owning store or the current buffered line.
     */
    public Object third;

    /**
     * Builds the kind 1 cue timeline: `first` keeps the cues, `second` keeps each cue's start and
     * end side by side, and `third` keeps all those times sorted for findIndex, getTimeUs and
     * size.
     */
    public PlatformHandler(ArrayList list) {
        this.kind = 1;
        // Copies the list before wrapping it, so later changes to the caller's list do not change
        // the cues seen by getCues.
        this.first = Collections.unmodifiableList(new ArrayList<>(list));
        // Two slots per cue: cue i has its start at 2*i and its end at 2*i+1. For cues [0,5] and
        // [2,3] this array becomes [0,5,2,3].
        this.second = new long[list.size() * 2];
        for (int i = 0; i < list.size(); i++) {
            TimedCue timedCue = (TimedCue) list.get(i);
            int startIndex = i * 2;
            long[] times = (long[]) this.second;
            times[startIndex] = timedCue.startTimeUs;
            times[startIndex + 1] = timedCue.endTimeUs;
        }
        long[] times = (long[]) this.second;
        // Sorting happens on a copy because getCues relies on the start/end pairing in `second`.
        // For the example above, `third` becomes [0,2,3,5].
        long[] sortedTimes = Arrays.copyOf(times, times.length);
        this.third = sortedTimes;
        Arrays.sort(sortedTimes);
    }

    /**
     * Builds a DefaultDrmManager from one DrmConfig. The license headers go into the callback's
     * property map, and the track types are checked before the manager is created. A stored
     * offline key set id is then attached. resolveSource calls this only when the config differs
     * from the cached one.
     */
    public static DefaultDrmManager createSession(DrmConfig drmConfig) {
        HttpSourceFactory sourceFactory = new HttpSourceFactory();
        byte[] noKeySetId = null;
        // The factory gets no user agent.
        sourceFactory.userAgent = null;
        Uri licenseUri;
        // The license URI is passed as a string, or as null when the config has none, together
        // with the flag that forces that URI to be used.
        androidx.media3.common.audio.c_2 drmCallback = new androidx.media3.common.audio.c_2((licenseUri = drmConfig.licenseUri) == null ? null
                : licenseUri.toString(), drmConfig.forceDefaultLicenseUri, sourceFactory);
        FrozenMap requestHeaders = drmConfig.licenseRequestHeaders;
        FrozenSet entries = requestHeaders.cachedEntries;
        // The map's entry set is built lazily and stored back on the map, so later passes over the
        // same headers reuse it.
        if (entries == null) {
            entries = requestHeaders.createEntries();
            requestHeaders.cachedEntries = entries;
        }
        Iterator iterator = entries.entryIterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            String value = (String) entry.getValue();
            // The getClass calls throw a NullPointerException on a null header name or value
            // before anything is stored.
            key.getClass();
            value.getClass();
            HashMap properties;
            properties = (HashMap) drmCallback.e0;
            // Every header write locks the callback's own property map, so writes cannot
            // interleave with other code that locks that map.
            synchronized (properties) {
                ((HashMap) drmCallback.e0).put(key, value);
            }
        }
        HashMap sessionParameters = new HashMap<>();
        UUID defaultUuid = MediaConstants.DEFAULT_UUID;
        // The load error policy is built with -1 as its only argument; that value is passed
        // through unchanged.
        LoadErrorPolicy loadErrorPolicy = new LoadErrorPolicy(-1);
        UUID scheme = drmConfig.scheme;
        // A null scheme UUID fails here with a NullPointerException.
        scheme.getClass();
        boolean multiSession = drmConfig.multiSession;
        boolean playClearWithoutKey = drmConfig.playClearContentWithoutKey;
        int[] trackTypes = IntArrays.toArray(drmConfig.sessionTrackTypes);
        for (int trackType : trackTypes) {
            // Only video (2) and audio (1) tracks may use their own sessions.
            boolean supported = true;
            if (trackType != 2 && trackType != 1) {
                supported = false;
            }
            Checks.checkArgument(supported);
        }
        // The manager receives its own copy of the validated track types.
        int[] trackTypesCopy = (int[]) trackTypes.clone();
        DefaultDrmManager manager = new DefaultDrmManager(scheme, drmCallback, sessionParameters, multiSession, trackTypesCopy, playClearWithoutKey, loadErrorPolicy);
        byte[] keySetId = drmConfig.keySetId;
        // The offline key set id is copied so the manager does not share the config's array; with
        // no id it stays null.
        byte[] keySetIdCopy = keySetId != null ? Arrays.copyOf(keySetId, keySetId.length) : noKeySetId;
        // A new manager has no sessions yet. The offline key set id may only be set before any
        // session opens, so this check must come before the assignment below.
        Checks.checkState(manager.sessions.isEmpty());
        manager.offlineKeySetId = keySetIdCopy;
        return manager;
    }

    /**
     * Copies a map into a Bundle as string extras. An empty map gives an empty bundle, and a
     * non-String value throws a ClassCastException.
     */
    public static Bundle toBundle(Map map) {
        Bundle bundle = new Bundle();
        for (String key : (Set<String>) map.keySet()) {
            bundle.putString(key, (String) map.get(key));
        }
        return bundle;
    }

    @Override
    public void onResult(Object payload) {
        // Continues a storage flow according to `kind`: 7 reads one key, 8 starts preference
        // setup, 9 finishes that setup, 10 completes biometric unlock, and any other kind
        // dispatches a method-channel call.
        switch (this.kind) {
            case 7:
                {
                    // Kind 7 is created by the "read" branch below as PlatformHandler(7, store,
                    // readCallback, key, false). That constructor stores the store in `third`, the
                    // callback in `first` and the key in `second`.
                    j_2 cipher = (j_2) payload;
                    String key = (String) this.second;
                    SecureStore store = (SecureStore) this.third;
                    ResultCallback callback = (ResultCallback) this.first;
                    String retriedValue = null;
                    try {
                        String encoded = store.preferences.getString(key, null);
                        String value;
                        // A key with no stored string yields null rather than an error.
                        if (encoded == null) {
                            value = null;
                        } else {
                            // The stored string is Base64-decoded, passed through cipher.a, and
                            // the returned bytes become text using SecureStore.CHARSET.
                            byte[] decrypted = cipher.a(Base64.decode(encoded, 0));
                            value = new String(decrypted, SecureStore.CHARSET);
                        }
                        callback.onResult(value);
                    } catch (Exception error) {
                        // recoverFromError decides whether one more attempt is worthwhile. The
                        // retry reads the preference again and reports null if the key is gone. A
                        // second failure is passed to the callback instead of the first error.
                        if (SecureStore.recoverFromError(store, "read", key, error)) {
                            try {
                                String encoded = store.preferences.getString(key, null);
                                if (encoded != null) {
                                    byte[] decrypted = cipher.a(Base64.decode(encoded, 0));
                                    retriedValue = new String(decrypted, SecureStore.CHARSET);
                                }
                                callback.onResult(retriedValue);
                            } catch (Exception retryError) {
                                callback.onError(retryError);
                            }
                        } else {
                            callback.onError(error);
                        }
                    }
                    return;
                }
            case 8:
                {
                    // Kind 8 holds the store in `third`, the options in `first` and the caller's
                    // callback in `second`.
                    Void unused = (Void) payload;
                    SecureStore store = (SecureStore) this.third;
                    StorageOptions options = (StorageOptions) this.first;
                    PlatformHandler callback = (PlatformHandler) this.second;
                    Context context = store.context;
                    // Opens the preferences file named by the options in private mode (0). It is
                    // installed on the store only after migration finishes.
                    SharedPreferences sharedPreferences = context.getSharedPreferences(options.preferencesName(), 0);
                    SharedTask task = new SharedTask(context, options.preferencesName());
                    com.it_nomads.fluttersecurestorage.ciphers.a_2.b(context, options);
                    // The kind 9 handler receives the store in `third`, these preferences in
                    // `first` and the callback in `second`. store.preferences therefore changes
                    // only once migrate reports success.
                    store.migrate(task, new PlatformHandler(9, store, sharedPreferences, callback, false));
                    return;
                }
            case 9:
                {
                    Void unused = (Void) payload;
                    ((SecureStore) this.third).preferences = (SharedPreferences) this.first;
                    ((PlatformHandler) this.second).onResult(null);
                    return;
                }
            case 10:
                {
                    // Kind 10 receives the biometric result. Its cipher object becomes the store's
                    // storage cipher.
                    BiometricPrompt.AuthenticationResult authResult = (BiometricPrompt.AuthenticationResult) payload;
                    StorageCallback callback = (StorageCallback) this.first;
                    SecureStore store = (SecureStore) this.third;
                    try {
                        store.storageCipher = store.cipherFactory.create(store.context, authResult.getCryptoObject().getCipher());
                        Log.d("FlutterSecureStorage", "Biometric authentication succeeded");
                        callback.onResult(null);
                    } catch (Throwable error) {
                        // VM errors such as OutOfMemoryError are rethrown. Any other failure is
                        // wrapped and reported through failAuthentication, using the task held in
                        // `second`.
                        if (error instanceof VirtualMachineError) {
                            throw (VirtualMachineError) error;
                        }
                        store.failAuthentication((SharedTask) this.second, callback, new Exception(error),
                                "Biometric key decrypt failed after successful authentication");
                    }
                    return;
                }
            default:
                {
                    // Default kind: `first` is the store, `second` the StorageOptions used for
                    // reset-on-error, and `third` the pending call that carries the method call
                    // and its result.
                    Void unused = (Void) payload;
                    SecureStore store = (SecureStore) this.first;
                    PendingCall call = (PendingCall) this.third;
                    MethodResult result = (MethodResult) call.result;
                    Throwable error;
                    try {
                        MethodCall methodCall = (MethodCall) call.methodCall;
                        String method = methodCall.method;
                        // Switching on the hash only narrows the choice. Every case still checks
                        // equals, because different names can share a hash; a colliding but
                        // unknown name gets notImplemented.
                        int hashCode = method.hashCode();
                        boolean available = false;
                        switch (hashCode) {
                            case -1703690313:
                                if (method.equals("isDeviceSecure")) {
                                    result.success(store.isDeviceSecure());
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case -1413382213:
                                if (method.equals("isBiometricAvailable")) {
                                    // On SDK 30 and later the BiometricManager is asked, with one
                                    // authenticator set when biometricOnly is true and another
                                    // when it is false. A zero result (success) counts only if the
                                    // device is also secure. Older SDKs check device security
                                    // alone.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        BiometricManager biometricManager = store.context.getSystemService(BiometricManager.class);
                                        if (biometricManager != null
                                                && biometricManager.canAuthenticate(store.options.biometricOnly ? 15 : 32783) == 0 && store.isDeviceSecure()) {
                                            available = true;
                                        }
                                    } else {
                                        available = store.isDeviceSecure();
                                    }
                                    result.success(available);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case -1335458389:
                                if (method.equals("delete")) {
                                    // Deletion needs no cipher. apply writes asynchronously, so
                                    // success is reported before the change reaches disk.
                                    String key = KeyResolver.resolveKey(store, methodCall);
                                    SharedPreferences.Editor editor = store.preferences.edit();
                                    editor.remove(key);
                                    editor.apply();
                                    result.success(null);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case -358737930:
                                if (method.equals("deleteAll")) {
                                    store.deleteAll();
                                    result.success(null);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case 3496342:
                                if (method.equals("read")) {
                                    String key = KeyResolver.resolveKey(store, methodCall);
                                    // Only an existing key goes through the cipher path. A missing
                                    // key answers null at once, without waiting for a cipher.
                                    if (store.preferences.contains(key)) {
                                        ResultCallback readCallback = new ResultCallback(this, 1);
                                        PlatformHandler readTask;
                                        try {
                                            // If building the task throws, the break leaves the
                                            // switch with `error` set, and the reset-or-fail
                                            // handling below deals with it.
                                            readTask = new PlatformHandler(7, store, readCallback, key, false);
                                        } catch (Throwable constructionError) {
                                            error = constructionError;
                                            break;
                                        }
                                        // The value is read in readTask's kind 7 branch of
                                        // onResult, which expects the cipher object as its
                                        // payload.
                                        store.runWithCipher(readTask, false);
                                        return;
                                    }
                                    result.success(null);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case 113399775:
                                if (method.equals("write")) {
                                    String key = KeyResolver.resolveKey(store, methodCall);
                                    String value = (String) ((Map) methodCall.arguments).get("value");
                                    // A write without a "value" argument is refused with the error
                                    // code "null" and nothing is stored.
                                    if (value != null) {
                                        ResultCallback writeCallback = new ResultCallback(this, 0);
                                        store.runWithCipher(new MultiHolder(store, key, value, writeCallback, 19), false);
                                        return;
                                    }
                                    result.error("null", null, null);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case 208013248:
                                if (method.equals("containsKey")) {
                                    String key = KeyResolver.resolveKey(store, methodCall);
                                    // Presence checks read the preferences directly and need no
                                    // cipher.
                                    result.success(store.preferences.contains(key));
                                    return;
                                }
                                result.notImplemented();
                                return;
                            case 1080375339:
                                if (method.equals("readAll")) {
                                    ResultCallback readAllCallback = new ResultCallback(this, 2);
                                    store.runWithCipher(new SharedTask(5, store, readAllCallback), false);
                                    return;
                                }
                                result.notImplemented();
                                return;
                            default:
                                result.notImplemented();
                                return;
                        }
                    } catch (Throwable callError) {
                        error = callError;
                    }
                    // VM errors always propagate. Every other failure either triggers a reset or
                    // fails the pending call.
                    if (error instanceof VirtualMachineError) {
                        throw (VirtualMachineError) error;
                    }
                    // With resetOnError, all stored data is wiped and the call succeeds with a
                    // message instead of failing. If the wipe itself throws, that throwable fails
                    // the call.
                    if (((StorageOptions) this.second).resetOnError) {
                        try {
                            store.deleteAll();
                            result.success("Data has been reset");
                        } catch (Throwable resetError) {
                            call.fail(resetError);
                        }
                    } else {
                        call.fail(error);
                    }
                    return;
                }
        }
    }

    @Override
    public void consume(SampleData data) {
        ((TimeAdjuster) this.second).getClass();
        String deviceInfo = Utils.DEVICE_INFO;
        TimeAdjuster adjuster = (TimeAdjuster) this.second;
        long timestamp;
        // The timestamp is the adjuster's last timestamp plus its offset, or firstTimestamp() when
        // no last timestamp is recorded. For example, a last value of 1000 and an offset of 500
        // give 1500. The value -9223372036854775807 is treated as unset.
        synchronized (adjuster) {
            long lastTimestamp = adjuster.lastTimestamp;
            timestamp = lastTimestamp != -9223372036854775807L ? lastTimestamp + adjuster.offset : adjuster.firstTimestamp();
        }
        TimeAdjuster offsetSource = (TimeAdjuster) this.second;
        long offset;
        // The offset is read again under its own lock because it decides whether the format has to
        // change.
        synchronized (offsetSource) {
            offset = offsetSource.offset;
        }
        // If either value is still unset, the sample is not written and its bytes are left in
        // `data`.
        if (timestamp != -9223372036854775807L && offset != -9223372036854775807L) {
            FrameMetadata format = (FrameMetadata) this.first;
            // A new format is built and sent to the track only when the offset differs from the
            // current one. For example, going from offset 0 to 500 sends one updated format, and
            // later samples at 500 send none.
            if (offset != format.sampleOffsetUs) {
                FrameMetadataBuilder builder = format.buildUpon();
                builder.sampleOffsetUs = offset;
                FrameMetadata updatedFormat = new FrameMetadata(builder);
                this.first = updatedFormat;
                ((SampleOutput) this.third).format(updatedFormat);
            }
            // The remaining bytes are written as one sample, and the metadata records that size at
            // the computed timestamp.
            int sampleSize = data.bytesLeft();
            ((SampleOutput) this.third).sampleData(sampleSize, data);
            ((SampleOutput) this.third).sampleMetadata(timestamp, 1, sampleSize, 0, null);
        }
    }

    @Override
    public void csrfToken(TimeAdjuster timeAdjuster, OutputSink output, TrackIdSource idSource) {
        this.second = timeAdjuster;
        idSource.generateNewId();
        idSource.checkId();
        SampleOutput track = output.track(idSource.trackId, 5);
        this.third = track;
        // The track first receives the format built by the kind 5 constructor.
        track.format((FrameMetadata) this.first);
    }

    @Override
    public int findIndex(long timeUs) {
        long[] sortedTimes = (long[]) this.third;
        int index = Utils.binarySearchCeil(sortedTimes, timeUs, false);
        if (index < sortedTimes.length) {
            return index;
        }
        return -1;
    }

    @Override
    public boolean get(LoadRequest loadData) {
        FetchState state = new FetchState();
        FetchTracker tracker = new FetchTracker();
        RequestSource source;
        RequestSource requestSource = source = (RequestSource) this.first;
        String key = ((KeyedRequest) source).key;
        // The cache key pairs the request's key with the value 3.
        CacheKey cacheKey = new CacheKey(key, 3);
        FetchConfig config = (FetchConfig) this.third;
        FetchStats stats = new FetchStats();
        ConfigSnapshot snapshot = config.snapshot();
        SnapshotHolder snapshotHolder = new SnapshotHolder(snapshot);
        EmptyValues empty;
        FetchResult fetchResult = new FetchPipeline(state, tracker, cacheKey, config, stats, snapshotHolder, requestSource, null, null).execute(0, loadData, true, null, null, empty = EmptyValues.INSTANCE, empty);
        BlockingTask task = new BlockingTask(this, fetchResult, null, 4);
        return (Boolean) CoroutineBuilders.runBlocking(EmptyCoroutineContext.INSTANCE, task);
    }

    @Override
    public void onError(Exception error) {
        // Routes a failure the same way onResult routes success: kinds 8 and 9 pass it to the
        // callback in `second`, kinds 7 and 10 to the callback in `first`, and every other kind
        // fails the pending call in `third`.
        switch (this.kind) {
            case 7:
                ((ResultCallback) this.first).onError(error);
                return;
            case 8:
                ((PlatformHandler) this.second).onError(error);
                return;
            case 9:
                ((PlatformHandler) this.second).onError(error);
                return;
            case 10:
                ((StorageCallback) this.first).onError(error);
                return;
            default:
                ((PendingCall) this.third).fail(error);
                return;
        }
    }

    /**
     * Builds an EventDestination from the backend name in `first`, the optional bytes in `second`
     * and the priority in `third`. Missing required parts are gathered into one message; with both
     * missing it reads "Missing required properties: backendName priority".
     */
    public EventDestination build() {
        String missing;
        if ((String) this.first == null) {
            missing = " backendName";
        } else {
            missing = "";
        }
        if ((EventPriority) this.third == null) {
            missing = missing.concat(" priority");
        }
        if (missing.isEmpty()) {
            // The byte array may be null; only the name and the priority are required.
            return new EventDestination((String) this.first, (byte[]) this.second, (EventPriority) this.third);
        }
        CheckFailure.illegalState("Missing required properties:".concat(missing));
        return null;
    }

    @Override
    public Object get() {
        // Kind 14 builds a TransportEngine and any other kind builds a DispatchTask. Each call
        // fetches from the providers again and returns a new object.
        switch (this.kind) {
            case 14:
                {
                    // The two clocks differ only by the value given to the ClockSource
                    // constructor.
                    ClockSource eventClock = new ClockSource(22);
                    ClockSource uptimeClock = new ClockSource(21);
                    EventScheduler scheduler = (EventScheduler) ((SchedulerProvider) this.first).get();
                    UploadRunner uploadRunner = (UploadRunner) ((UploaderProvider) this.second).get();
                    MultiHolder initializer = (MultiHolder) ((MultiHolder) this.third).get();
                    return new TransportEngine(eventClock, uptimeClock, scheduler, uploadRunner, initializer);
                }
            default:
                {
                    Context context = (Context) ((ValueProvider) this.first).get();
                    EventDatabase database = (EventDatabase) ((ValueProvider) this.second).get();
                    ClientRegistry clientRegistry = (ClientRegistry) ((LazyProvider) this.third).get();
                    return new DispatchTask(context, database, clientRegistry, 0);
                }
        }
    }

    @Override
    public long getTimeUs(int index) {
        // Looks up the sorted array, not the paired one. Index k is the k-th smallest cue start or
        // end, and an index outside 0 to size()-1 fails the argument check.
        long[] sortedTimes = (long[]) this.third;
        Checks.checkArgument(index >= 0);
        Checks.checkArgument(index < sortedTimes.length);
        return sortedTimes[index];
    }

    /**
     * Connects one output edge to a surface built from the input edge's resolution and the
     * output's crop, rotation, mirroring and format. The camera in `second` is passed only when
     * the input edge has a camera transform. Once the surface future completes, the listener runs
     * the kind 0 SharedTask holding this handler and the edge.
     */
    public void linkOutput(SurfaceEdge inputEdge, Map.Entry entry) {
        SurfaceEdge outputEdge = (SurfaceEdge) entry.getValue();
        Logger.debug("SurfaceProcessorNode", "     -> outputEdge = " + outputEdge);
        Size resolution = inputEdge.streamSpec.resolution;
        Rect cropRect = ((OutputConfig) entry.getKey()).cropRect;
        CameraHandle camera = inputEdge.hasCameraTransform ? (CameraHandle) this.second : null;
        int rotation = ((OutputConfig) entry.getKey()).rotation;
        boolean mirroring = ((OutputConfig) entry.getKey()).mirroring;
        TransformInfo transformInfo = new TransformInfo(resolution, cropRect, camera, rotation, mirroring);
        int format = ((OutputConfig) entry.getKey()).format;
        outputEdge.getClass();
        NativeLoader.ensureLoaded();
        // A closed edge is rejected before its linked flag is touched.
        outputEdge.checkNotClosed();
        // A second link attempt on the same edge fails here, so the flag is set only by the first
        // caller.
        StateChecks.checkState("Consumer can only be linked once.", !outputEdge.consumerLinked);
        outputEdge.consumerLinked = true;
        SettableSurface settableSurface = outputEdge.settableSurface;
        // SurfaceCreation runs on the direct executor once the edge's surface future is ready, and
        // produces the surface chain.
        ListenableChain surfaceChain = FutureChain.transformAsync(settableSurface.surfaceFuture(), new SurfaceCreation(outputEdge, settableSurface, format, transformInfo, null), ExecutorUtil.directExecutor());
        SharedTask linkTask = new SharedTask(0, this, outputEdge);
        DirectExecutor executor = ExecutorUtil.directExecutor();
        surfaceChain.addListener(new FutureCallbackRunner(0, surfaceChain, linkTask), executor);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodResult result) {
        call.getClass();
        if (call.method.equals("getDeviceInfo")) {
            HashMap map = new HashMap<>();
            map.put("board", Build.BOARD);
            map.put("bootloader", Build.BOOTLOADER);
            String brand = Build.BRAND;
            map.put("brand", brand);
            String device = Build.DEVICE;
            map.put("device", device);
            map.put("display", Build.DISPLAY);
            String fingerprint = Build.FINGERPRINT;
            map.put("fingerprint", fingerprint);
            String hardware = Build.HARDWARE;
            map.put("hardware", hardware);
            map.put("host", Build.HOST);
            map.put("id", Build.ID);
            String manufacturer = Build.MANUFACTURER;
            map.put("manufacturer", manufacturer);
            String model = Build.MODEL;
            map.put("model", model);
            String product = Build.PRODUCT;
            map.put("product", product);
            map.put("time", Build.TIME);
            // The global "device_name" setting is read only on SDK 25 and later, and a null
            // setting becomes an empty string. On older SDKs the "name" key is left out.
            if (Build.VERSION.SDK_INT >= 25) {
                String deviceName = Settings.Global.getString((ContentResolver) this.third, "device_name");
                map.put("name", deviceName == null ? "" : deviceName);
            }
            String[] abis32 = Build.SUPPORTED_32_BIT_ABIS;
            // Each ABI array is copied before it is turned into a list.
            map.put("supported32BitAbis", Lists.listOf(Arrays.copyOf(abis32, abis32.length)));
            String[] abis64 = Build.SUPPORTED_64_BIT_ABIS;
            map.put("supported64BitAbis", Lists.listOf(Arrays.copyOf(abis64, abis64.length)));
            String[] abis = Build.SUPPORTED_ABIS;
            map.put("supportedAbis", Lists.listOf(Arrays.copyOf(abis, abis.length)));
            map.put("tags", Build.TAGS);
            map.put("type", Build.TYPE);
            brand.getClass();
            int index = 0;
            boolean emulator;
            // The device counts as an emulator if brand and device both start with "generic", or
            // the fingerprint starts with "generic" or "unknown", or the hardware, model,
            // manufacturer or product contains one of the listed markers. The first match ends the
            // check.
            emulatorCheck: {
                if (Prefixes.startsWith(brand, "generic", false)) {
                    device.getClass();
                    if (Prefixes.startsWith(device, "generic", false)) {
                        emulator = true;
                        break emulatorCheck;
                    }
                }
                fingerprint.getClass();
                if (!Prefixes.startsWith(fingerprint, "generic", false) && !Prefixes.startsWith(fingerprint, "unknown", false)) {
                    hardware.getClass();
                    if (!Substrings.contains(hardware, "goldfish", false) && !Substrings.contains(hardware, "ranchu", false)) {
                        model.getClass();
                        if (!Substrings.contains(model, "google_sdk", false) && !Substrings.contains(model, "Emulator", false)
                                && !Substrings.contains(model, "Android SDK built for x86", false)) {
                            manufacturer.getClass();
                            if (!Substrings.contains(manufacturer, "Genymotion", false)) {
                                product.getClass();
                                if (!Substrings.contains(product, "sdk", false) && !Substrings.contains(product, "vbox86p", false)
                                        && !Substrings.contains(product, "emulator", false) && !Substrings.contains(product, "simulator", false)) {
                                    emulator = false;
                                } else {
                                    emulator = true;
                                }
                            } else {
                                emulator = true;
                            }
                        } else {
                            emulator = true;
                        }
                    } else {
                        emulator = true;
                    }
                } else {
                    emulator = true;
                }
            }
            map.put("isPhysicalDevice", !emulator);
            FeatureInfo[] systemAvailableFeatures = ((PackageManager) this.first).getSystemAvailableFeatures();
            systemAvailableFeatures.getClass();
            ArrayList features = new ArrayList<>();
            for (FeatureInfo info : systemAvailableFeatures) {
                // Features with a null name are dropped, so the result list holds only names.
                if (info.name != null) {
                    features.add(info);
                }
            }
            ArrayList featureNames = new ArrayList<>(CollectionSizes.sizeOf(features));
            int size = features.size();
            while (index < size) {
                Object feature = features.get(index);
                index++;
                featureNames.add(((FeatureInfo) feature).name);
            }
            map.put("systemFeatures", featureNames);
            // Disk sizes are the free and total bytes of the data directory's file system.
            StatFs fs = new StatFs(Environment.getDataDirectory().getPath());
            map.put("freeDiskSize", fs.getFreeBytes());
            map.put("totalDiskSize", fs.getTotalBytes());
            HashMap version = new HashMap<>();
            version.put("baseOS", Build.VERSION.BASE_OS);
            version.put("previewSdkInt", Build.VERSION.PREVIEW_SDK_INT);
            version.put("securityPatch", Build.VERSION.SECURITY_PATCH);
            version.put("codename", Build.VERSION.CODENAME);
            version.put("incremental", Build.VERSION.INCREMENTAL);
            version.put("release", Build.VERSION.RELEASE);
            version.put("sdkInt", Build.VERSION.SDK_INT);
            map.put("version", version);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ((ActivityManager) this.second).getMemoryInfo(memoryInfo);
            map.put("isLowRamDevice", memoryInfo.lowMemory);
            // RAM figures are integer mebibytes: 4294967296 bytes become 4096, and any remainder
            // is dropped.
            map.put("physicalRamSize", memoryInfo.totalMem / 1048576L);
            map.put("availableRamSize", memoryInfo.availMem / 1048576L);
            result.success(map);
            return;
        }
        result.notImplemented();
    }

    public Object pollLast() {
        // Locks on the object in `second`, the lock the StreamRegistry constructor creates.
        // ArrayDeque.removeLast throws NoSuchElementException when the deque is empty.
        synchronized (this.second) {
            return ((ArrayDeque) this.first).removeLast();
        }
    }

    @Override
    public List getCues(long timeUs) {
        List cues = (List) this.first;
        ArrayList activeCues = new ArrayList<>();
        ArrayList unpositionedCues = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < cues.size(); i++) {
            long[] times = (long[]) this.second;
            int timeIndex = i * 2;
            if (times[timeIndex] <= timeUs) {
                timeIndex++;
                if (timeUs < times[timeIndex]) {
                    TimedCue timedCue = (TimedCue) cues.get(i);
                    CaptionCue cue = timedCue.cue;
                    // Negative Float.MAX_VALUE in `line` marks a cue with no line set.
                    if (cue.line == -3.4028235E38F) {
                        unpositionedCues.add(timedCue);
                    } else {
                        activeCues.add(cue);
                    }
                }
            }
        }
        // Cues without a line are ordered with OrderComparator(16) before lines are given out, so
        // their stacking follows that order.
        Collections.sort(unpositionedCues, new OrderComparator(16));
        // Cues without a line position are stacked upwards from the bottom.
        for (; index < unpositionedCues.size(); index++) {
            CaptionCue cue = ((TimedCue) unpositionedCues.get(index)).cue;
            CharSequence text = cue.text;
            Bitmap bitmap = cue.bitmap;
            Layout.Alignment textAlignment = cue.textAlignment;
            Layout.Alignment multiRowAlignment = cue.multiRowAlignment;
            int lineAnchor = cue.lineAnchor;
            float position = cue.position;
            int positionAnchor = cue.positionAnchor;
            int textSizeType = cue.textSizeType;
            float textSize = cue.textSize;
            float size = cue.size;
            float bitmapHeight = cue.bitmapHeight;
            boolean windowColorSet = cue.windowColorSet;
            int windowColor = cue.windowColor;
            int verticalType = cue.verticalType;
            float shearDegrees = cue.shearDegrees;
            int zIndex = cue.zIndex;
            // The cue at sorted position i gets line -1-i with line type 1, so the first is placed
            // at -1, the second at -2, and so on. Every other field is copied from the original
            // cue.
            activeCues.add(new CaptionCue(text, textAlignment, multiRowAlignment, bitmap, -1 - index, 1, lineAnchor, position, positionAnchor, textSizeType, textSize, size, bitmapHeight, windowColorSet, windowColor, verticalType, shearDegrees, zIndex));
        }
        return activeCues;
    }

    /**
     * Returns DrmManager.NONE for media without a DRM config. Otherwise one manager is cached per
     * equal config, guarded by the lock in `second`. A request with the same config returns the
     * cached manager, and a different config replaces both the cached config and its manager.
     */
    public DrmManager resolveSource(MediaEntry mediaEntry) {
        mediaEntry.playback.getClass();
        DrmConfig drmConfig = mediaEntry.playback.drmConfig;
        if (drmConfig == null) {
            return DrmManager.NONE;
        }
        DefaultDrmManager manager;
        synchronized (this.second) {
            if (!drmConfig.equals((DrmConfig) this.first)) {
                this.first = drmConfig;
                this.third = createSession(drmConfig);
            }
            manager = (DefaultDrmManager) this.third;
            manager.getClass();
        }
        return manager;
    }

    public EventTransport createTransformer(EventEncoding encoding, EventTransformer transformer) {
        Set supportedEncodings = (Set) this.first;
        // Only encodings listed in the set in `first` are accepted; any other encoding throws
        // before a transport is built.
        if (!supportedEncodings.contains(encoding)) {
            throw new IllegalArgumentException(String.format("%s is not supported byt this factory. Supported encodings are: %s.",
                    encoding, supportedEncodings));
        }
        // The transport shares this factory's destination and engine.
        return new EventTransport((EventDestination) this.second, encoding, transformer, (TransportEngine) this.third);
    }

    /**
     * Makes sure a current line is held in `third`. Queued lines in `first` are used first and are
     * taken as they are. After that, lines come from the reader, trimmed, with blank lines
     * skipped. At end of input it returns false and leaves `third` null.
     */
    public boolean advanceLine() throws IOException {
        ArrayDeque pendingLines = (ArrayDeque) this.first;
        // A line already held is kept, so repeated calls do not skip input.
        if ((String) this.third == null) {
            if (!pendingLines.isEmpty()) {
                String line = (String) pendingLines.poll();
                line.getClass();
                this.third = line;
                return true;
            }
            String trimmed;
            do {
                String line = ((BufferedReader) this.second).readLine();
                this.third = line;
                if (line == null) {
                    return false;
                }
                trimmed = line.trim();
                this.third = trimmed;
            } while (trimmed.isEmpty());
        }
        return true;
    }

    @Override
    public int size() {
        return ((long[]) this.third).length;
    }

    @Override
    public EncoderRegistry registerEncoder(Class type, ValueEncoder encoder) {
        ((HashMap) this.first).put(type, encoder);
        ((HashMap) this.second).remove(type);
        return this;
    }

    /**
     * Takes the current line and clears `third`, so the next call moves to a new line. If no line
     * is left, CheckFailure.endOfInput is called.
     */
    public String addHeader() throws IOException {
        if (advanceLine()) {
            String line = (String) this.third;
            this.third = null;
            return line;
        }
        CheckFailure.endOfInput();
        return null;
    }

    @Override
    public Object storeEvent() {
        EventScheduler scheduler = (EventScheduler) this.first;
        EventDestination destination = (EventDestination) this.second;
        EventRecord event = (EventRecord) this.third;
        EventDatabase database = scheduler.database;
        database.getClass();
        EventPriority priority = destination.priority;
        String name = event.name;
        String backendName = destination.backendName;
        Log.d("TransportRuntime.".concat("SQLiteEventStore"),
                "Storing event with priority=" + priority + ", name=" + name + " for destination " + backendName);
        ((Long) database.inTransaction(new DispatchTask(database, destination, event, 5))).getClass();
        // Scheduling happens after the insert has committed, so the scheduled work can already see
        // the stored event.
        scheduler.workScheduler.schedule(destination, 1, false);
        return null;
    }

    /**
     * Opens a URL for the activity in `third`. When the flag is true and every header is one of
     * the four allowed ones, a custom tab is tried first. Otherwise, or if no activity handles
     * that intent, the in-app web view is launched. It returns false only if the web view cannot
     * be started either.
     */
    public boolean openUrl(String url, boolean withSafeBrowsing, WebViewOptions params, BrowserOptions parameters) {
        Map headers = params.headers;
        // Without an attached activity nothing can be launched, so the call throws.
        if ((Activity) this.third == null) {
            throw new ActivityMissingException();
        }
        Bundle headersBundle = toBundle(headers);
        customTabs: {
            if (withSafeBrowsing) {
                // Custom tabs only carry these headers; any other header needs the web view.
                for (String header : (Set<String>) headers.keySet()) {
                    String lowerCase = header.toLowerCase(Locale.US);
                    lowerCase.getClass();
                    switch (lowerCase) {
                        case "accept":
                        case "content-language":
                        case "content-type":
                        case "accept-language":
                            continue;
                        default:
                            break customTabs;
                    }
                }
                Uri uri = Uri.parse(url);
                Context activity = (Activity) this.third;
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", parameters.showTitle ? 1 : 0);
                boolean hasSession = intent.hasExtra("android.support.customtabs.extra.SESSION");
                Bundle startOptions = null;
                // The session extra is always added, with a null binder, because a new intent has
                // none.
                if (!hasSession) {
                    Bundle sessionBundle = new Bundle();
                    sessionBundle.putBinder("android.support.customtabs.extra.SESSION", null);
                    intent.putExtras(sessionBundle);
                }
                intent.putExtra("android.support.customtabs.extra.EXTRA_ENABLE_INSTANT_APPS", true);
                intent.putExtras(new Bundle());
                intent.putExtra("androidx.browser.customtabs.extra.SHARE_STATE", 0);
                LocaleList localeList = LocaleList.getAdjustedDefault();
                String languageTag;
                if (localeList.size() > 0) {
                    languageTag = localeList.get(0).toLanguageTag();
                } else {
                    languageTag = null;
                }
                // The first adjusted default locale is added as Accept-Language unless that header
                // is already present. An empty locale list adds nothing.
                if (!TextUtils.isEmpty(languageTag)) {
                    Bundle browserHeaders;
                    if (intent.hasExtra("com.android.browser.headers")) {
                        browserHeaders = intent.getBundleExtra("com.android.browser.headers");
                    } else {
                        browserHeaders = new Bundle();
                    }
                    if (!browserHeaders.containsKey("Accept-Language")) {
                        browserHeaders.putString("Accept-Language", languageTag);
                        intent.putExtra("com.android.browser.headers", browserHeaders);
                    }
                }
                int sdkInt = Build.VERSION.SDK_INT;
                ActivityOptions activityOptions;
                // Activity options exist only on SDK 34 and later. On SDK 36 they also carry
                // background interaction, turned off only when the intent asks for that.
                if (sdkInt >= 34) {
                    activityOptions = ActivityOptions.makeBasic();
                    ActivityOptionsApi34.configure(activityOptions);
                } else {
                    activityOptions = null;
                }
                if (sdkInt >= 36) {
                    if (activityOptions == null) {
                        activityOptions = ActivityOptions.makeBasic();
                    }
                    ActivityOptionsApi36.setBackgroundInteraction(activityOptions,
                            !intent.getBooleanExtra("androidx.browser.customtabs.extra.DISABLE_BACKGROUND_INTERACTION",
                            false));
                }
                if (activityOptions != null) {
                    startOptions = activityOptions.toBundle();
                }
                // This replaces any headers bundle set above, so the tab receives exactly the
                // caller's headers.
                intent.putExtra("com.android.browser.headers", headersBundle);
                try {
                    intent.setData(uri);
                    activity.startActivity(intent, startOptions);
                    return true;
                } catch (ActivityNotFoundException notFound) {
                    // Falls back to the in-app web view below.
                }
            }
        }
        // The web view intent carries the URL, the JavaScript and DOM storage flags, and the same
        // headers bundle.
        Activity activity = (Activity) this.third;
        boolean enableJavaScript = params.enableJavaScript;
        boolean enableDomStorage = params.enableDomStorage;
        int unusedFlag = WebViewActivity.f0;
        Intent intent = new Intent(activity, WebViewActivity.class).putExtra("url", url).putExtra("enableJavaScript", enableJavaScript)
                .putExtra("enableDomStorage", enableDomStorage).putExtra("com.android.browser.headers", headersBundle);
        try {
            ((Activity) this.third).startActivity(intent);
            return true;
        } catch (ActivityNotFoundException notFound) {
            return false;
        }
    }

    public boolean hasCustomTabsProvider() {
        Context context = (Context) this.first;
        List extraPackages = Collections.EMPTY_LIST;
        PackageManager packageManager = context.getPackageManager();
        List candidates;
        if (extraPackages == null) {
            candidates = new ArrayList<>();
        } else {
            candidates = extraPackages;
        }
        ResolveInfo info = packageManager.resolveActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://")),
                0);
        if (info != null) {
            String defaultBrowser = info.activityInfo.packageName;
            ArrayList withDefault = new ArrayList<>(candidates.size() + 1);
            withDefault.add(defaultBrowser);
            if (extraPackages != null) {
                withDefault.addAll(extraPackages);
            }
            candidates = withDefault;
        }
        Intent serviceIntent = new Intent("android.support.customtabs.action.CustomTabsService");
        Iterator iterator = candidates.iterator();
        String packageName;
        do {
            // When the candidates run out, the answer is no provider. On SDK 30 and later a
            // warning is logged, because package visibility can hide providers.
            if (!iterator.hasNext()) {
                if (Build.VERSION.SDK_INT >= 30) {
                    Log.w("CustomTabsClient",
                            "Unable to find any Custom Tabs packages, you may need to add a <queries> element to your manifest. See the docs for CustomTabsClient#getPackageName.");
                }
                packageName = null;
                break;
            }
            packageName = (String) iterator.next();
            serviceIntent.setPackage(packageName);
        } while (packageManager.resolveService(serviceIntent, 0) == null);
        return packageName != null;
    }

    /**
     * Sets only `kind`; all three slots stay null.
     */
    public PlatformHandler(int kind, boolean unused) {
        this.kind = kind;
    }

    /**
     * Fills the slots in declaration order.
     */
    public PlatformHandler(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * The arguments come in the order third, first, second; the storage kinds 7 and 9 rely on that
     * mapping.
     */
    public PlatformHandler(int kind, Object third, Object first, Object second, boolean unused) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Kind 0 holds a deque with room for 3, a private lock object in `second` used by pollLast,
     * and the registry.
     */
    public PlatformHandler(StreamRegistry registry) {
        this.kind = 0;
        this.second = new Object();
        this.first = new ArrayDeque<>(3);
        this.third = registry;
    }

    /**
     * Kind 20 starts with two empty maps for registerEncoder and the current StateHolder. Every
     * other kind gets only a lock object.
     */
    public PlatformHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 20:
                this.first = new HashMap<>();
                this.second = new HashMap<>();
                this.third = StateHolder.current;
                return;
            default:
                this.second = new Object();
                return;
        }
    }

    /**
     * Kind 5 sets the container type to MPEG-TS and normalizes the given sample MIME type.
     * csrfToken later sends this format to the track.
     */
    public PlatformHandler(String mimeType) {
        this.kind = 5;
        FrameMetadataBuilder builder = new FrameMetadataBuilder();
        builder.containerMimeType = MimeTypeUtil.normalize("video/mp2t");
        builder.sampleMimeType = MimeTypeUtil.normalize(mimeType);
        this.first = new FrameMetadata(builder);
    }

    /**
     * Kind 19 keeps the context together with a ContextTask built from it.
     */
    public PlatformHandler(Context context) {
        this.kind = 19;
        ContextTask contextTask = new ContextTask(15, context);
        this.first = context;
        this.second = contextTask;
    }

    /**
     * Kind 3 holds the camera in `second`, where linkOutput reads it, and the surface outputs in
     * `first`.
     */
    public PlatformHandler(CameraHandle camera, SurfaceOutputs outputs) {
        this.kind = 3;
        this.second = camera;
        this.first = outputs;
    }

    /**
     * Kind 17 with raw image bytes and no URI.
     */
    public PlatformHandler(byte[] data, BitmapSource bitmapSource) {
        this.kind = 17;
        this.first = data;
        this.second = null;
        this.third = bitmapSource;
    }

    /**
     * Kind 17 with a URI and no raw bytes.
     */
    public PlatformHandler(Uri uri, BitmapSource bitmapSource) {
        this.kind = 17;
        this.first = null;
        this.second = uri;
        this.third = bitmapSource;
    }

    /**
     * Kind 17 taking both the artwork bytes and the artwork URI from the media details; either may
     * be null.
     */
    public PlatformHandler(MediaDetails details, BitmapSource bitmapSource) {
        this.kind = 17;
        this.first = details.artworkData;
        this.second = details.artworkUri;
        this.third = bitmapSource;
    }

    /**
     * Kind 16: `first` queues lines that advanceLine returns before reading from the reader, and
     * `third` starts empty.
     */
    public PlatformHandler(ArrayDeque pendingLines, BufferedReader reader) {
        this.kind = 16;
        this.first = pendingLines;
        this.second = reader;
    }
}
