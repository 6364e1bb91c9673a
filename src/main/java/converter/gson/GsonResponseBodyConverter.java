/*
 * Turns a response body into a value by streaming its characters through a Gson reader into the
 * type adapter.
 */
package converter.gson;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;

import retrofit2.Converter;

import java.io.IOException;
import java.io.Reader;

final class GsonResponseBodyConverter<T> implements Converter {
    private final TypeAdapter<T> adapter;
    private final Gson gson;

    GsonResponseBodyConverter(Gson gson, TypeAdapter<T> adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    private T fromResponseBody(ResponseBody value) throws IOException {
        // The body's character reader, in the charset of its content type or else UTF-8.
        Reader reader = value.charStream();
        JsonReader jsonReader = this.gson.newJsonReader(reader);
        try {
            return this.adapter.read(jsonReader);
        } finally {
            // Runs in finally so the body is closed whether the adapter returns or throws.
            value.close();
        }
    }

    @Override
    public final Object convert(Object value) throws IOException {
        // An argument that is not a ResponseBody fails here with ClassCastException.
        return fromResponseBody((ResponseBody) value);
    }
}
