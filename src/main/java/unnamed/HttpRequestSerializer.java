/*
 * Turns an OkHttp request into a JsonMap. The map holds a firstline object with uri and verb, a
 * headers list when there are any headers, and the body as Base64 text when a body exists.
 */
package unnamed;

import android.util.Base64;

import okhttp3.Headers;
import okhttp3.Request;
import okhttp3.RequestBody;

public abstract class HttpRequestSerializer {
    public static final JsonMap serialize(Request request) throws java.io.IOException {
        JsonMap json = new JsonMap();
        JsonMap first_line = new JsonMap();
        first_line.putString("uri", request.url().toString());
        first_line.putString("verb", request.method());
        EmptyResult unit = EmptyResult.INSTANCE;
        json.putElement("firstline", first_line);
        Headers headers = request.headers();
        // A request with no headers has no headers key at all, not an empty list.
        if (headers.size() > 0) {
            JsonList response_headers = new JsonList();
            // Each header pair becomes its own name/value object, so a repeated header name gives
            // one entry per occurrence.
            for (Pair header : headers) {
                JsonMap header_obj = new JsonMap();
                header_obj.putString("name", (String) header.c());
                header_obj.putString("value", (String) header.d());
                response_headers.add(header_obj);
            }
            EmptyResult headers_json = EmptyResult.INSTANCE;
            json.putElement("headers", response_headers);
        }
        RequestBody body = request.body();
        if (body != null) {
            okio.Buffer buffer = new okio.Buffer();
            // The whole body is copied into an in-memory buffer. An IOException from writeTo
            // propagates to the caller.
            body.writeTo(buffer);
            byte[] bytes = buffer.readByteArray();
            // Flag 0 is Base64.DEFAULT, which breaks long output into lines with newline
            // characters.
            json.putString("body", Base64.encodeToString(bytes, 0));
        }
        return json;
    }
}
