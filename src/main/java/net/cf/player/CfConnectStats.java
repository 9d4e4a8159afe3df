/*
 * Collects connection timings and flags for HTTP calls by giving each call a CallTimer that writes
 * into one shared CfConnectStats. The fields are volatile because timers report from the calls'
 * threads while other code reads the getters. With several calls in flight, each value is simply
 * the last one reported. reset() clears every value to null and the connection count to zero
 * between measurements.
 */
package net.cf.player;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;

// Connection telemetry for the player's HTTP calls: DNS / TCP / TLS / TTFB
// timings, whether the call reused a pooled connection, whether it ran over
// HTTP/2, and a count of newly opened connections.
public final class CfConnectStats {
    private volatile Long dnsMs;
    private volatile Long tcpMs;
    private volatile Long tlsMs;
    private volatile Long ttfbMs;
    private volatile Boolean reused;
    private volatile Boolean http2;

    private final AtomicInteger newConnections = new AtomicInteger();

    public final Long getDnsMs() { return dnsMs; }
    public final Boolean getHttp2() { return http2; }
    public final AtomicInteger getNewConnections() { return newConnections; }
    public final Boolean getReused() { return reused; }
    public final Long getTcpMs() { return tcpMs; }
    public final Long getTlsMs() { return tlsMs; }
    public final Long getTtfbMs() { return ttfbMs; }

    public final void setDnsMs(Long x) { this.dnsMs = x; }
    public final void setHttp2(Boolean x) { this.http2 = x; }
    public final void setReused(Boolean x) { this.reused = x; }
    public final void setTcpMs(Long x) { this.tcpMs = x; }
    public final void setTlsMs(Long x) { this.tlsMs = x; }
    public final void setTtfbMs(Long x) { this.ttfbMs = x; }

    public final void reset() {
        dnsMs = null;
        tcpMs = null;
        tlsMs = null;
        ttfbMs = null;
        http2 = null;
        reused = null;
        newConnections.set(0);
    }

    /** Listener factory that gives each call its own timer. */
    public final EventListener.Factory factory() {
        return new EventListener.Factory() {
            @Override
            public EventListener create(Call call) {
                // A new timer per call keeps the start timestamps separate, while all timers write
                // to the same stats object.
                return new CallTimer(CfConnectStats.this);
            }
        };
    }

    public static final class CallTimer extends EventListener {
        private final CfConnectStats stats;

        /**
         * Per-call timestamps in elapsedRealtime milliseconds; zero means that phase never started
         * for this call.
         */
        private long callStart, dnsStart, connectStart, secureStart;
        private boolean fresh;

        public CallTimer(CfConnectStats stats) {
            this.stats = stats;
        }

        private final long now() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public void callStart(Call call) {
            callStart = now();
        }

        @Override
        public void connectStart(Call call, InetSocketAddress addr, Proxy proxy) {
            connectStart = now();
            // Marks that this call opened its own connection; a call served from the pool never
            // reaches here, so connectionAcquired reports it as reused.
            fresh = true;
            // A new connection has no TLS timing until a handshake reports one.
            stats.setTlsMs(null);
        }

        @Override
        public void secureConnectStart(Call call) {
            secureStart = now();
            // TCP time ends where TLS begins, e.g. connect at 1000 ms and TLS start at 1040 ms
            // gives 40 ms.
            stats.setTcpMs(secureStart - connectStart);
        }

        @Override
        public void secureConnectEnd(Call call, Handshake handshake) {
            // Continuing the example, a handshake that ends at 1120 ms gives 80 ms of TLS.
            stats.setTlsMs(now() - secureStart);
        }

        @Override
        public void connectionAcquired(Call call, Connection connection) {
            stats.setHttp2(connection.protocol() == Protocol.HTTP_2);
            // reused is true exactly when connectStart did not fire for this call's timer.
            stats.setReused(!fresh);
        }

        @Override
        public void connectEnd(Call call, InetSocketAddress addr, Proxy proxy, Protocol protocol) {
            // Plain-HTTP connects fire no secure* hooks — the whole connect
            // is then TCP time.
            if (secureStart == 0L) stats.setTcpMs(now() - connectStart);
            // Counts every completed connect across all calls until reset().
            stats.getNewConnections().incrementAndGet();
        }

        @Override
        public void dnsStart(Call call, String host) {
            dnsStart = now();
        }

        @Override
        public void dnsEnd(Call call, String host, List<InetAddress> addrs) {
            stats.setDnsMs(now() - dnsStart);
        }

        @Override
        public void responseHeadersStart(Call call) {
            // Time from call start to the first response headers.
            stats.setTtfbMs(now() - callStart);
        }
    }
}
