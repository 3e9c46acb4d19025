/*
 * AssistErrors.message: connection failures, the error body (first field message, then message),
 * the status code, other network errors and anything else.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import org.junit.Test;

public class AssistErrorsTest {

    /**
     * Builds a Retrofit HttpException with the given status and a JSON-typed body, the same shape
     * a failed call throws.
     */
    private static HttpException http(int code, String body) {
        return new HttpException(Response.error(code, ResponseBody.create(MediaType.parse("application/json"), body)));
    }

    @Test
    public void noServerReachedGivesTheConnectionText() {
        // An unknown host and a timeout both count as not reaching the server.
        String offline = "Sem conexão com o servidor. Verifique sua internet e tente novamente.";
        assertEquals(offline, AssistErrors.message(new UnknownHostException("api")));
        assertEquals(offline, AssistErrors.message(new SocketTimeoutException()));
        // Any other IOException gets the generic network text instead.
        assertEquals("Falha de rede. Tente novamente.", AssistErrors.message(new IOException("reset")));
    }

    @Test
    public void errorBodyGivesTheFirstFieldMessageThenItsMessage() {
        // The first message in the first field's array wins: "Informe a marca." over "x" and over
        // model's "y".
        assertEquals("Informe a marca.", AssistErrors.message(http(422,
                "{\"message\":\"Dados inválidos.\",\"fields\":{\"brand\":[\"Informe a marca.\",\"x\"],\"model\":[\"y\"]}}")));
        // A field whose value is a string and not an array falls back to the top-level message.
        assertEquals("Dados inválidos.", AssistErrors.message(http(422,
                "{\"message\":\"Dados inválidos.\",\"fields\":{\"brand\":\"texto\"}}")));
        // An empty field array also falls back to the top-level message.
        assertEquals("Dados inválidos.", AssistErrors.message(http(422,
                "{\"message\":\"Dados inválidos.\",\"fields\":{\"brand\":[]}}")));
        assertEquals("Pedido não encontrado.", AssistErrors.message(http(404, "{\"message\":\"Pedido não encontrado.\"}")));
    }

    @Test
    public void bodyWithoutTextFallsBackToTheStatus() {
        // An empty message falls back to text chosen by status, and 401 has its own text about the
        // expired session.
        assertEquals("Sua sessão expirou. Entre novamente.", AssistErrors.message(http(401, "{\"message\":\"\"}")));
        // A body that is not JSON gives the generic server text with the status code, here 500.
        assertEquals("Erro no servidor (500). Tente novamente.", AssistErrors.message(http(500, "<html>falhou</html>")));
    }

    @Test
    public void anythingElseGivesItsOwnMessageOrAGenericOne() {
        // Any other throwable gives its own message, or the generic text when its message is null.
        assertEquals("quebrou", AssistErrors.message(new IllegalStateException("quebrou")));
        assertEquals("Erro inesperado.", AssistErrors.message(new NullPointerException()));
    }
}
