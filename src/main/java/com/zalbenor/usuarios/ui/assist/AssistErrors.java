/*
 * Turns a failed API call into one text that can be shown to the user. Unreachable-host and
 * timeout errors get a fixed connection message. For HTTP errors, the JSON error body is read and
 * the first validation message under fields is used, then message. If neither is present, the text
 * falls back to one based on the status code, then to a generic network text, and finally to the
 * exception's own message.
 */
package com.zalbenor.usuarios.ui.assist;

import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import retrofit2.HttpException;
import retrofit2.Response;

/** Mensagem exibível por falha da API, `fields` primeiro. */
public final class AssistErrors {

    private AssistErrors() {
    }

    public static String message(Throwable t) {
        // These two cases are checked first because they never carry a response body.
        if (t instanceof UnknownHostException || t instanceof SocketTimeoutException) {
            return "Sem conexão com o servidor. Verifique sua internet e tente novamente.";
        }

        JsonObject body = body(t);
        if (body != null) {
            JsonObject fields = Json.obj(body, "fields");
            if (fields != null && fields.size() > 0) {
                // Takes only the first key, and only the first entry of its array. For example,
                // {"fields":{"email":["Invalid"]}} yields "Invalid".
                String key = fields.keySet().iterator().next();
                if (fields.get(key).isJsonArray() && fields.getAsJsonArray(key).size() > 0) {
                    return fields.getAsJsonArray(key).get(0).getAsString();
                }
            }
            String message = Json.str(body, "message");
            if (message != null && !message.isEmpty()) {
                return message;
            }
        }

        if (t instanceof HttpException) {
            int code = ((HttpException) t).code();
            // A 401 gets a session-expired text; any other status, such as 500, gives "Erro no
            // servidor (500). Tente novamente."
            if (code == 401) {
                return "Sua sessão expirou. Entre novamente.";
            }
            return "Erro no servidor (" + code + "). Tente novamente.";
        }

        if (t instanceof IOException) {
            return "Falha de rede. Tente novamente.";
        }

        return t.getMessage() != null ? t.getMessage() : "Erro inesperado.";
    }

    @Nullable
    private static JsonObject body(Throwable t) {
        if (!(t instanceof HttpException)) {
            return null;
        }
        try {
            Response<?> response = ((HttpException) t).response();
            if (response == null || response.errorBody() == null) {
                return null;
            }
            return JsonParser.parseString(response.errorBody().string()).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }
}
