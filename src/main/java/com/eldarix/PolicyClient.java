/*
 * Exposes the policy endpoints through the owning EldarixClient, which performs every HTTP call.
 * validate posts a policy map and returns the raw JSON with no idempotency key or correlation id,
 * while encode posts a bundle and converts the reply into PolicyEncodingResponse with the client's
 * static mapper.
 */
package com.eldarix;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

public final class PolicyClient {
    private final EldarixClient client;

    /**
     * Package-private, so instances are only created within com.eldarix.
     */
    PolicyClient(EldarixClient client) {
        this.client = client;
    }

    public JsonNode validate(Map<String, Object> policy) {
        return client.requestJson("POST", "/v1/policies/validate", policy, null, null);
    }

    public PolicyEncodingResponse encode(Map<String, Object> bundle) {
        return encode(bundle, null, null);
    }

    public PolicyEncodingResponse encode(Map<String, Object> bundle, String idempotencyKey, String correlationId) {
        JsonNode response = client.requestJson(
                "POST",
                "/v1/protocol/policies/bundles",
                bundle,
                idempotencyKey,
                correlationId
        );
        return EldarixClient.mapper().convertValue(response, PolicyEncodingResponse.class);
    }
}
