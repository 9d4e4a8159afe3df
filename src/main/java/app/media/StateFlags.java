/*
 * Holds mutable ended and prepared flags for one owner, both starting false.
 */
package app.media;

public final class StateFlags {
  public final Person owner;
  public boolean ended;
  public boolean prepared;

  public StateFlags(final Person owner) {
    this.owner = owner;
  }
}
