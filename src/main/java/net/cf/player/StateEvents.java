/*
 * Holds one state message per player id and forwards each emitted state to the sink attached by
 * onListen; onCancel detaches that sink and forget shrinks the cache.
 */
package net.cf.player;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

// Caches the latest state per player. The cache re-sends the current state
// to a new subscriber so the UI never waits for the next transition.
final class StateEvents extends PlayerStatesStreamHandler {
    private PigeonEventSink<PlayerStateMessage> sink;
    private final HashMap<Long, PlayerStateMessage> latest = new HashMap<>();

    public final void emit(PlayerStateMessage state) {
        // The state is stored before it is sent and is keyed by player id, so a later state for
        // the same id replaces the earlier one and a replay gives only the newest.
        latest.put(state.getPlayerId(), state);
        PigeonEventSink<PlayerStateMessage> current = sink;
        if (current != null) current.success(state);
    }

    /** Retire an id's last-known state. */
    public final void forget(long playerId) {
        // Nothing is sent to the sink here; only later replays leave this id out.
        latest.remove(playerId);
    }

    @Override
    public void onListen(Object arguments, PigeonEventSink<PlayerStateMessage> events) {
        sink = events;
        Collection<PlayerStateMessage> states = latest.values();
        Iterator<PlayerStateMessage> iterator = kotlin.collections.CollectionsKt.toList(states).iterator();
        while (iterator.hasNext()) events.success(iterator.next());
    }

    @Override
    public void onCancel(Object arguments) {
        sink = null;
    }
}
