/*
 * Round-trips one POST through Retrofit and GsonConverterFactory against a MockWebServer: the
 * Station argument goes out as a JSON body, and the queued reply is read back into a Station.
 */
package converter.gson;

import static org.junit.Assert.*;

import com.google.gson.Gson;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.http.Body;
import retrofit2.http.POST;

@RunWith(RobolectricTestRunner.class)
public class GsonConverterFactoryTest {

  /**
   * The fields are package-private and have no annotations, so the JSON keys are the field names.
   */
  static class Station {
    String name;
    int lines;
  }

  interface Api {
    @POST("station")
    Call<Station> send(@Body Station station);
  }

  @Test
  public void sendsAndReadsJsonBodies() throws Exception {
    MockWebServer server = new MockWebServer();
    // The reply must be queued before the call runs, since the server answers requests in queue
    // order.
    server.enqueue(new MockResponse().setBody("{\"name\":\"Harbor\",\"lines\":2}"));
    server.start();
    Api api = new Retrofit.Builder().baseUrl(server.url("/"))
        .addConverterFactory(GsonConverterFactory.create(new Gson())).build().create(Api.class);
    Station station = new Station();
    station.name = "Central";
    station.lines = 3;

    // execute is synchronous, so the request has already reached the server when takeRequest reads
    // it below.
    Station reply = api.send(station).execute().body();
    RecordedRequest request = server.takeRequest();
    server.shutdown();
    assertEquals("application/json; charset=UTF-8", request.getHeader("Content-Type"));
    // The expected text has name before lines, the order the fields are declared in.
    assertEquals("{\"name\":\"Central\",\"lines\":3}", request.getBody().readUtf8());
    assertEquals("Harbor", reply.name);
    assertEquals(2, reply.lines);
  }
}
