package net.cf.player;

public final class R {
    private R() {
    }
}
