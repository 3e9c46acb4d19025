/*
 * Entry point of the assist API: the AssistApi service on the shared backend client.
 */
package com.zalbenor.usuarios.data.network;

public final class AssistClient {

    private AssistClient() {
    }

    public static AssistApi get() {
        return ApiClient.retrofit().create(AssistApi.class);
    }
}
