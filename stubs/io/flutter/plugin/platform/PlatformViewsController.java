// Stand-in for the Flutter embedding (io.flutter.plugin.platform.PlatformViewsController): no
// registry serves it. The engine takes one; this stand-in hosts no platform views.
package io.flutter.plugin.platform;

public class PlatformViewsController {
}
