/*
 * Gson model named by a screen contract that has no screen here; it holds no fields.
 */
package com.zalbenor.usuarios.data.network.model;

public class PromoResponse {
}
