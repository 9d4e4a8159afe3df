/*
 * Shares one fallback Setting built from 23; interface fields are implicitly static and final.
 */
package conversion;

import config.Setting;

public interface Defaults {
    Setting fallback = new Setting(23);
}
