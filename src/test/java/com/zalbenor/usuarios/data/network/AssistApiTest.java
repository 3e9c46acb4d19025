/*
 * API job: the assist endpoints form their requests as AssistApi's comments say, and the Gson
 * models read their JSON.
 */
package com.zalbenor.usuarios.data.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalbenor.usuarios.data.network.model.DisputeResponse;
import com.zalbenor.usuarios.data.network.model.PixChargeResponse;
import com.zalbenor.usuarios.ui.activity.register.OtpREsponse;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Uses MockWebServer instead of BackendServer, so each check sees the exact request the client
 * sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistApiTest {

    /**
     * JUnit makes a new instance per test, so every test gets its own server and request queue.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
        // The base URL ends in "/api/", so relative endpoint paths resolve beneath it, as the
        // "/api/customer/..." paths asserted below show; it is set before AssistClient.get() is
        // called.
        System.setProperty("api.base.url", server.url("/api/").toString());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Queues exactly one "{}" reply per call, waits for the observable's first JsonObject, then
     * takes the recorded request, keeping replies and requests paired one to one.
     */
    private RecordedRequest call(io.reactivex.Observable<JsonObject> call) throws Exception {
        server.enqueue(new MockResponse().setBody("{}"));
        call.blockingFirst();
        return server.takeRequest();
    }

    @Test
    public void requestsAreFormedAsDocumented() throws Exception {
        AssistApi api = AssistClient.get();
        // The id is percent-encoded as one path segment: the space becomes %20 and the slash %2F,
        // so "AS 1/2" cannot split into two segments.
        assertEquals("/api/customer/requests/AS%201%2F2", call(api.request("AS 1/2")).getPath());
        assertEquals("/api/customer/requests?page=2", call(api.requests(2)).getPath());
        // A null "after" leaves the query off entirely, while 42L becomes "?after=42".
        assertEquals("/api/customer/requests/AS1/messages", call(api.messages("AS1", null)).getPath());
        assertEquals("/api/customer/requests/AS1/messages?after=42", call(api.messages("AS1", 42L)).getPath());

        JsonObject body = new JsonObject();
        body.addProperty("category_id", 3);
        // The idempotency key travels as a header, and the JsonObject body is sent as compact JSON
        // with no spaces.
        RecordedRequest create = call(api.createRequest("key-1", body));
        assertEquals("key-1", create.getHeader("Idempotency-Key"));
        assertEquals("{\"category_id\":3}", create.getBody().readUtf8());

        // A multipart upload with a text "kind" part and a file part that keeps its filename.
        RecordedRequest upload = call(api.uploadAttachment("AS1",
                RequestBody.create(MediaType.parse("text/plain"), "PHOTO"),
                MultipartBody.Part.createFormData("file", "a.jpg",
                        RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2}))));
        assertTrue(upload.getHeader("Content-Type").startsWith("multipart/form-data"));
        String parts = upload.getBody().readUtf8();
        assertTrue(parts.contains("name=\"kind\"") && parts.contains("PHOTO"));
        assertTrue(parts.contains("name=\"file\"; filename=\"a.jpg\""));

        // Parallel arrays: kinds[i] names the endpoint for payments[i]; for i = 1 the expected
        // string is "POST /api/customer/requests/AS1/payments/wallet 0", meaning a POST with an
        // empty body.
        String[] kinds = {"pix", "wallet", "card", "confirm-test"};
        RecordedRequest[] payments = {call(api.payPix("AS1")), call(api.payWallet("AS1")),
                call(api.payCard("AS1")), call(api.confirmTestPayment("AS1"))};
        for (int i = 0; i < kinds.length; i++) {
            assertEquals("POST /api/customer/requests/AS1/payments/" + kinds[i] + " 0",
                    payments[i].getMethod() + " " + payments[i].getPath() + " " + payments[i].getBodySize());
        }
    }

    @Test
    public void gsonModelsReadTheirJson() {
        // A plain Gson with no naming policy, so the snake_case keys map only through the models'
        // own field names or annotations.
        Gson gson = new Gson();
        PixChargeResponse pix = gson.fromJson("{\"payment_id\":\"p1\",\"pix_copy_paste\":\"000201\","
                + "\"pix_qr_code\":\"qr\",\"status\":\"PENDING\",\"gateway\":\"asaas\"}", PixChargeResponse.class);
        assertEquals("p1", pix.getPaymentId());
        assertEquals("000201", pix.getPixCopyPaste());
        assertEquals("PENDING", pix.getStatus());
        // A missing "mock" key reads as false, and an explicit true reads as true.
        assertFalse(pix.isMock());
        assertTrue(gson.fromJson("{\"mock\":true}", PixChargeResponse.class).isMock());
        // The underscore getter reads the "dispute_name" key, including the non-ASCII "ç".
        assertEquals("Cobrança", gson.fromJson("{\"dispute_name\":\"Cobrança\"}", DisputeResponse.class).getDispute_name());
        // OtpREsponse exposes status as a field, read directly here.
        assertEquals("success", gson.fromJson("{\"status\":\"success\"}", OtpREsponse.class).status);
    }
}
