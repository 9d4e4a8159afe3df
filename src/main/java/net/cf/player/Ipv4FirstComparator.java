/*
 * Compares two addresses by whether each is IPv6. Because false sorts before true, IPv4 addresses
 * order ahead of IPv6 ones, and two addresses of the same kind compare as equal.
 */
package net.cf.player;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

// Orders IPv4 addresses before IPv6 ones.
public final class Ipv4FirstComparator<T> implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ComparisonsKt.compareValues(((InetAddress) first) instanceof Inet6Address, ((InetAddress) second) instanceof Inet6Address);
    }
}
