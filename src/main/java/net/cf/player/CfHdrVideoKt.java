/*
 * Declares an empty final class with no fields or methods.
 */
package net.cf.player;

public final class CfHdrVideoKt {
}
