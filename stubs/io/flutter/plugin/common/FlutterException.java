// Stand-in for the Flutter embedding (io.flutter.plugin.common.FlutterException): no registry serves it.
package io.flutter.plugin.common;

/** An error envelope, decoded. */
public class FlutterException extends RuntimeException {
    public final String code;
    public final Object details;

    public FlutterException(String code, String message, Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
