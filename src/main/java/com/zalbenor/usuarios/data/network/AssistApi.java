/*
 * Declares the Retrofit service the app uses to reach the customer side of the backend. It covers
 * the catalog and price reference, estimates, service requests and their tracking, chat,
 * attachments, quotes, provider choice, cancellation, payments, ratings, the wallet, vehicles and
 * device registration. Every method returns an RxJava Observable of a raw Gson JsonObject, so
 * callers read the fields themselves, and the call only runs once it is subscribed. Most endpoints
 * take a request code as a path segment, so a request must first be created or listed to get that
 * code.
 */
package com.zalbenor.usuarios.data.network;

import com.google.gson.JsonObject;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Endpoints do cliente: catálogo, solicitações, pagamentos, carteira,
 * veículos e dispositivo. Todas as respostas chegam como JsonObject.
 */
public interface AssistApi {

    // Catálogo — árvore de categorias.
    @GET("catalog/categories")
    Observable<JsonObject> categories();

    // Referência de preços.
    @GET("catalog/reference")
    Observable<JsonObject> reference();

    // Estimativa.
    @POST("customer/estimates")
    Observable<JsonObject> estimate(@Body JsonObject body);

    // Solicitações.
    @POST("customer/requests")
    Observable<JsonObject> createRequest(
            @Header("Idempotency-Key") String key,
            @Body JsonObject body);

    /**
     * Fetches one request by the code returned when it was created or listed. Retrofit URL-encodes
     * the code into the path.
     */
    @GET("customer/requests/{code}")
    Observable<JsonObject> request(@Path("code") String code);

    /**
     * Pages through the customer's requests. The number is sent as a query parameter, so page 2
     * becomes page=2.
     */
    @GET("customer/requests")
    Observable<JsonObject> requests(@Query("page") int page);

    @GET("customer/requests/{code}/tracking")
    Observable<JsonObject> tracking(@Path("code") String code);

    /**
     * Passing null for after makes Retrofit leave the query parameter out, so no after filter is
     * sent. A non-null value such as 42 is sent as after=42.
     */
    @GET("customer/requests/{code}/messages")
    Observable<JsonObject> messages(@Path("code") String code, @Query("after") Long after);

    @POST("customer/requests/{code}/messages")
    Observable<JsonObject> sendMessage(@Path("code") String code, @Body JsonObject body);

    @Multipart
    @POST("customer/requests/{code}/attachments")
    Observable<JsonObject> uploadAttachment(
            @Path("code") String code,
            @Part("kind") RequestBody kind,
            @Part MultipartBody.Part file);

    // Resposta do cliente a uma cotação.
    @POST("customer/requests/{code}/quotes/{quoteId}")
    Observable<JsonObject> decideQuote(
            @Path("code") String code,
            @Path("quoteId") long quoteId,
            @Body JsonObject body);

    // Lista de prestadores candidatos.
    @GET("customer/requests/{code}/providers")
    Observable<JsonObject> providers(@Path("code") String code, @Query("sort") String sort);

    /**
     * Posts the customer's choice for the request with this code. The body content is built
     * entirely by the caller.
     */
    @POST("customer/requests/{code}/choose")
    Observable<JsonObject> choose(@Path("code") String code, @Body JsonObject body);

    // Cancelamento pelo cliente.
    @POST("customer/requests/{code}/cancel")
    Observable<JsonObject> cancel(@Path("code") String code, @Body JsonObject body);

    // Pagamentos.
    @POST("customer/requests/{code}/payments/pix")
    Observable<JsonObject> payPix(@Path("code") String code);

    /**
     * The wallet and card payments, like the Pix one above, send no body. Only the request code in
     * the path selects what is paid.
     */
    @POST("customer/requests/{code}/payments/wallet")
    Observable<JsonObject> payWallet(@Path("code") String code);

    @POST("customer/requests/{code}/payments/card")
    Observable<JsonObject> payCard(@Path("code") String code);

    // Confirmação de pagamento de teste.
    @POST("customer/requests/{code}/payments/confirm-test")
    Observable<JsonObject> confirmTestPayment(@Path("code") String code);

    // Avaliação.
    @POST("customer/requests/{code}/rating")
    Observable<JsonObject> rate(@Path("code") String code, @Body JsonObject body);

    // Carteira.
    @GET("customer/wallet")
    Observable<JsonObject> wallet();

    /**
     * Creates a wallet top-up. Every field of the body is chosen by the caller, since this
     * interface fixes none.
     */
    @POST("customer/wallet/topups")
    Observable<JsonObject> createTopup(@Body JsonObject body);

    // Veículos.
    @GET("customer/vehicles")
    Observable<JsonObject> vehicles();

    /**
     * Uses the same path as vehicles(): GET lists the vehicles, and POST with a body adds one.
     */
    @POST("customer/vehicles")
    Observable<JsonObject> createVehicle(@Body JsonObject body);

    // Device / push token.
    @POST("customer/device")
    Observable<JsonObject> device(@Body JsonObject body);
}
