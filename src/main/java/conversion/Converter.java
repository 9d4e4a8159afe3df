/*
 * Declares one operation that turns a Request into an untyped result.
 */
package conversion;

import request.Request;

public interface Converter {
    Object convert(Request request);
}
