/*
 * Builds the process-wide HTTP clients. getClient() and getPlayerClient() return held instances,
 * while newClient() and newPlayerClient() build a new client on every call. The player client
 * starts from the general client's builder, so it inherits the IPv4-first resolver, and requesting
 * it creates the general client first. dataSourceFactory() wraps the general client, not the
 * player client, and sets the user agent without a version.
 */
package net.cf.player;

import android.content.Context;

import collections.ArrayFiller;
import collections.CollectionUtils;
import collections.Lists;

import common.PoolSpec;

import datasource.DataSourceFactory;
import datasource.HttpDataSourceFactory;

import http.HostResolver;
import http.HttpClient;
import http.HttpClientBuilder;
import http.HttpProtocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lazy.LazyValue;
import lazy.SyncLazy;

import strings.StringExt;

import support.DelegateInitializer;

import text.StringUtil;

import timing.Durations;

// Shared HTTP clients, created lazily: a general client (HTTP/1.1, IPv4-first
// DNS ordering) and a player client derived from it.
public final class CfHttp {
    public static final CfHttp INSTANCE = new CfHttp();

    public static final String USER_AGENT = "StreamBox-Android";

    private static final LazyValue client$delegate = new SyncLazy(new DelegateInitializer(4));

    private static final LazyValue playerClient$delegate = new SyncLazy(new DelegateInitializer(5));

    private CfHttp() {
    }

    public static HttpClient newPlayerClient() {
        return createPlayerClient();
    }

    public static HttpClient newClient() {
        return createClient();
    }

    private static HttpClient createClient() {
        HttpClientBuilder existing = new HttpClientBuilder();
        existing.protocols(Lists.singletonList(HttpProtocol.HTTP_1_1));
        // System resolver with IPv4 addresses ordered before IPv6 ones.
        HostResolver resolver = new HostResolver() {
            @Override
            public List<InetAddress> lookup(String hostname) {
                hostname.getClass();
                List<InetAddress> addresses;
                try {
                    // A null pointer from the system lookup becomes an UnknownHostException with
                    // the original as its cause, so callers see one failure type.
                    InetAddress[] allByName = InetAddress.getAllByName(hostname);
                    allByName.getClass();
                    addresses = ArrayFiller.toList(allByName);
                } catch (NullPointerException nullPointerException) {
                    UnknownHostException failure = new UnknownHostException(
                            "Broken system behaviour for dns lookup of ".concat(hostname));
                    failure.initCause(nullPointerException);
                    // rethrow lets the checked exception leave lookup, which declares none; the
                    // outer throw is never reached because rethrow throws first.
                    throw rethrow(failure);
                } catch (UnknownHostException unknownHostException) {
                    throw rethrow(unknownHostException);
                }
                // IPv4 addresses come first, so connections try them before IPv6, e.g. [v6, v4]
                // becomes [v4, v6].
                return CollectionUtils.sortedWith(addresses, new CfHttp$client$2$1$lookup$$inlined$sortedBy$1<>());
            }

            // Throws a checked exception from a method that does not declare it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
        // A different resolver invalidates the cached routes.
        if (!resolver.equals(existing.dns)) {
            existing.routeDatabase = null;
        }
        existing.dns = resolver;
        TimeUnit timeUnit = TimeUnit.SECONDS;
        timeUnit.getClass();
        // The player client replaces these timeouts and the pool, so changes here reach it only
        // through the resolver and other inherited settings.
        existing.connectTimeout = Durations.ofSeconds(10L);
        timeUnit.getClass();
        existing.readTimeout = Durations.ofSeconds(30L);
        existing.pool = new PoolSpec(32);
        return new HttpClient(existing);
    }

    /* Derived from the shared client: allows HTTP/2, uses its own timeouts
       and a smaller pool. */
    private static HttpClient createPlayerClient() {
        HttpClientBuilder builder = INSTANCE.getClient().newBuilder();
        builder.protocols(Lists.listOf(new HttpProtocol[]{HttpProtocol.HTTP_2, HttpProtocol.HTTP_1_1}));
        TimeUnit timeUnit = TimeUnit.SECONDS;
        timeUnit.getClass();
        builder.connectTimeout = Durations.ofSeconds(15L);
        timeUnit.getClass();
        builder.readTimeout = Durations.ofSeconds(20L);
        builder.pool = new PoolSpec(5);
        return new HttpClient(builder);
    }

    public final DataSourceFactory dataSourceFactory() {
        HttpDataSourceFactory factory = new HttpDataSourceFactory(getClient());
        factory.userAgent = "StreamBox-Android";
        return factory;
    }

    public final HttpClient getClient() {
        // Every call returns the instance held by client$delegate, created on first use, so the
        // player client and the data source factory share it.
        return (HttpClient) client$delegate.getValue();
    }

    public final HttpClient getPlayerClient() {
        return (HttpClient) playerClient$delegate.getValue();
    }

    public final String playerUserAgent(Context context) {
        context.getClass();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // Appends the app version when it can be read, e.g. version 2.3 gives the base agent
        // followed by /2.3; a missing, blank or unreadable version gives the base agent alone.
        return (versionName == null || StringExt.isBlank(versionName)) ? "StreamBox-Android" : StringUtil.concat("StreamBox-Android/", versionName);
    }
}
