/*
 * Sends a multipart/form-data request through Volley and hands the untouched network response to
 * the listener. Volley asks getBodyContentType for the header and getBody for the bytes, and both
 * use the same boundary. getBody writes the text fields from getParams first, then each file from
 * getByteData, then the closing delimiter. Subclasses supply the files by overriding getByteData.
 * parseNetworkResponse wraps the raw response, and deliverResponse passes it to the listener.
 */
package mic.app.gastosdiarios_clasico.server;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * A Volley request that posts multipart/form-data: the text fields of getParams() and the files
 * of getByteData(). The listener gets the raw response.
 */
public class VolleyMultipartRequest extends Request<NetworkResponse> {

    private static final String LINE_END = "\r\n";
    /**
     * Built once per instance from the current time in milliseconds, so the header and every
     * delimiter in the body use the same string.
     */
    private final String boundary = "volley-" + System.currentTimeMillis();
    private final Response.Listener<NetworkResponse> listener;

    public VolleyMultipartRequest(int method, String url,
                                  Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    /**
     * The files to send, by form field name.
     */
    protected Map<String, DataPart> getByteData() throws AuthFailureError {
        // With this default there are no file parts, and getBody writes only the text fields and
        // the closing delimiter.
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data;boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Volley's default getParams returns null, which the check below treats as no text fields.
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                write(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + LINE_END
                        + LINE_END + entry.getValue() + LINE_END);
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                // A file part's header gives the field name, the file name and the MIME type, and
                // a blank line then separates it from the content.
                write(body, "--" + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"" + entry.getKey()
                        + "\"; filename=\"" + part.getFileName() + "\"" + LINE_END
                        + "Content-Type: " + part.getType() + LINE_END + LINE_END);
                // The file bytes are copied as they are, while all the surrounding text is encoded
                // as UTF-8.
                body.write(part.getContent(), 0, part.getContent().length);
                write(body, LINE_END);
            }
        }
        // The closing delimiter "--boundary--" ends the body, so an empty request is just this
        // line.
        write(body, "--" + boundary + "--" + LINE_END);
        return body.toByteArray();
    }

    private void write(ByteArrayOutputStream body, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        body.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // Nothing in the body is parsed; only cache headers are read, and the listener gets the
        // status, headers and bytes.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        listener.onResponse(response);
    }

    /**
     * A file of the form: its name, bytes and MIME type.
     */
    public static class DataPart {

        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }

        public String getFileName() {
            return fileName;
        }

        public byte[] getContent() {
            return content;
        }

        public String getType() {
            return type;
        }
    }
}
