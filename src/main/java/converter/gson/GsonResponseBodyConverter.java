package converter.gson;

import okhttp3.internal.Util;
import okhttp3.MediaType;
import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import retrofit2.Converter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

final class GsonResponseBodyConverter<T> implements Converter {
    private final TypeAdapter<T> adapter;
    private final Gson gson;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    /**
     * Parses one value with the adapter; once parsing starts, the body is closed whether it
     * succeeds or throws.
     */
    private T fromResponseBody(ResponseBody value) throws IOException {
        Gson gson = this.gson;
        Reader reader = value.reader;
        // Lazily create the body's character reader, defaulting to UTF-8.
        if (reader == null) {
            InputStream in = value.byteStream();
            MediaType contentType = value.contentType();
            Charset charset = Util.UTF_8;
            if (contentType != null) {
                // A content type with no charset parameter also gets UTF-8; an unknown charset
                // name makes Charset.forName throw here.
                charset = contentType.charset != null ? Charset.forName(contentType.charset) : Util.UTF_8;
            }
            // Stored on the body so a later read reuses this reader instead of wrapping the byte
            // stream again.
            reader = value.reader = new InputStreamReader(in, charset);
        }
        JsonReader jsonReader = gson.newJsonReader(reader);
        try {
            return this.adapter.read(jsonReader);
        } finally {
            value.close();
        }
    }

    @Override
    public final Object convert(Object obj) throws IOException {
        return fromResponseBody((ResponseBody) obj);
    }
}
