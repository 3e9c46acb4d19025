/*
 * Json's readers: a missing object, a missing key and a JSON null all read as absent; values of
 * another kind fall back; money formats cents as Brazilian reais.
 */
package com.zalbenor.usuarios.ui.assist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

public class JsonTest {

    /**
     * The fixture holds one value of each kind the readers must handle: JSON null, plain string,
     * numeric and non-numeric strings, nested object, array, boolean, and the strings "1", "TRUE"
     * and "sim".
     */
    private final JsonObject o = JsonParser.parseString("{\"gone\":null,\"name\":\"Ana\",\"n\":\"12.7\",\"bad\":\"doze\","
            + "\"inner\":{\"k\":1},\"list\":[1,2],\"yes\":true,\"one\":\"1\",\"TRUE\":\"TRUE\",\"no\":\"sim\"}").getAsJsonObject();

    @Test
    public void missingObjectKeyAndNullReadAsAbsent() {
        // A null object and a real one, each with a missing key and a key set to JSON null; every
        // reader gives absent or its fallback and none throws.
        for (JsonObject from : new JsonObject[]{null, o}) {
            for (String key : new String[]{"absent", "gone"}) {
                assertNull(Json.el(from, key));
                assertNull(Json.obj(from, key));
                // An absent array reads as empty, not null, so callers can loop over it straight
                // away.
                assertEquals(0, Json.arr(from, key).size());
                assertNull(Json.str(from, key));
                assertEquals("x", Json.str(from, key, "x"));
                assertEquals(-1, Json.num(from, key, -1));
                assertNull(Json.dbl(from, key));
                assertFalse(Json.bool(from, key));
            }
        }
    }

    @Test
    public void valuesOfAnotherKindFallBack() {
        // A value of the wrong kind reads as absent: a string is no object, an object no array or
        // string.
        assertNull(Json.obj(o, "name"));
        assertEquals(0, Json.arr(o, "inner").size());
        assertEquals(2, Json.arr(o, "list").size());
        assertEquals("-", Json.str(o, "inner", "-"));
        // A numeric string is parsed and its fraction dropped, so "12.7" gives 12.
        assertEquals(12, Json.num(o, "n", 0));
        // A string that is not a number gives the fallback.
        assertEquals(7, Json.num(o, "bad", 7));
        assertEquals(1L, Json.num(Json.obj(o, "inner"), "k", 0));
        // True for JSON true and for the strings "1" and "TRUE"; "sim" and an object read as
        // false.
        assertTrue(Json.bool(o, "yes") && Json.bool(o, "one") && Json.bool(o, "TRUE"));
        assertFalse(Json.bool(o, "no") || Json.bool(o, "inner"));
    }

    @Test
    public void moneyIsReaisWithBrazilianSeparators() {
        // Cents become reais with "." for thousands and "," before two decimals: 123456 gives R$
        // 1.234,56, and 5 gives R$ 0,05 with a leading zero.
        assertEquals("R$ 1.234,56", Json.money(123456));
        assertEquals("R$ 0,05", Json.money(5));
    }
}
