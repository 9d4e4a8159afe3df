/*
 * Builds the process-wide HTTP clients. client and playerClient (getClient(), getPlayerClient())
 * are held instances, created when CfHttp is first used, while newClient() and newPlayerClient()
 * build a new client on every call. The player client starts from the general client's builder,
 * so it inherits the IPv4-first resolver, and the general client is created first.
 * dataSourceFactory() wraps the general client, not the player client, and sets the user agent
 * without a version.
 */
package net.cf.player;

import android.content.Context;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import okhttp3.ConnectionPool;
import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.text.StringsKt;

// Shared HTTP clients, created lazily: a general client (HTTP/1.1, IPv4-first
// DNS ordering) and a player client derived from it.
public final class CfHttp {
    public static final CfHttp INSTANCE = new CfHttp();

    public static final String USER_AGENT = "StreamBox-Android";

    public static final OkHttpClient client = createClient();

    public static final OkHttpClient playerClient = createPlayerClient();

    private CfHttp() {
    }

    public static OkHttpClient newPlayerClient() {
        return createPlayerClient();
    }

    public static OkHttpClient newClient() {
        return createClient();
    }

    private static OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.protocols(CollectionsKt.listOf(Protocol.HTTP_1_1));
        // System resolver with IPv4 addresses ordered before IPv6 ones.
        Dns resolver = new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) {
                hostname.getClass();
                List<InetAddress> addresses;
                try {
                    // A null pointer from the system lookup becomes an UnknownHostException with
                    // the original as its cause, so callers see one failure type.
                    InetAddress[] allByName = InetAddress.getAllByName(hostname);
                    allByName.getClass();
                    addresses = ArraysKt.toList(allByName);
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
                return CollectionsKt.sortedWith(addresses, new Ipv4FirstComparator<>());
            }

            // Throws a checked exception from a method that does not declare it.
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        };
        builder.dns(resolver);
        // The player client replaces these timeouts and the pool, so changes here reach it only
        // through the resolver and other inherited settings.
        builder.connectTimeout(10L, TimeUnit.SECONDS);
        builder.readTimeout(30L, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool(32, 5L, TimeUnit.MINUTES));
        return builder.build();
    }

    /* Derived from the shared client: allows HTTP/2, uses its own timeouts
       and a smaller pool. */
    private static OkHttpClient createPlayerClient() {
        OkHttpClient.Builder builder = getClient().newBuilder();
        builder.protocols(CollectionsKt.listOf(new Protocol[]{Protocol.HTTP_2, Protocol.HTTP_1_1}));
        builder.connectTimeout(15L, TimeUnit.SECONDS);
        builder.readTimeout(20L, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool(5, 5L, TimeUnit.MINUTES));
        return builder.build();
    }

    public static DataSource.Factory dataSourceFactory() {
        return new OkHttpDataSource.Factory(getClient()).setUserAgent(USER_AGENT);
    }

    public static OkHttpClient getClient() {
        // Every call returns the instance held in client, so the player client and the data
        // source factory share it.
        return client;
    }

    public static OkHttpClient getPlayerClient() {
        return playerClient;
    }

    public static String playerUserAgent(Context context) {
        context.getClass();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }
        // Appends the app version when it can be read, e.g. version 2.3 gives the base agent
        // followed by /2.3; a missing, blank or unreadable version gives the base agent alone.
        return (versionName == null || StringsKt.isBlank(versionName)) ? USER_AGENT : USER_AGENT + "/" + versionName;
    }
}
