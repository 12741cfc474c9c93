/*
 * Holds one immutable policy decision request and serializes it to snake_case JSON through
 * Jackson. Callers fill a mutable Builder step by step, then build() passes it to the private
 * constructor, which checks the required fields and takes unmodifiable copies of all four maps and
 * lists. Because of those copies, later changes to the builder or to the maps passed in never
 * reach a built request. toBuilder() starts a fresh builder seeded from an existing request, so a
 * variant can be made without touching the original.
 */
package com.eldarix;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * NON_EMPTY drops null or empty strings and empty maps and lists from the JSON, so a request built
 * without context, policy refs, idempotency key or correlation id sends none of those fields.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public final class DecisionRequest {
    @JsonProperty("tenant_id")
    private final String tenantId;
    private final Map<String, Object> actor;
    private final Map<String, Object> action;
    private final Map<String, Object> context;
    @JsonProperty("policy_refs")
    private final List<String> policyRefs;
    @JsonProperty("idempotency_key")
    private final String idempotencyKey;
    @JsonProperty("correlation_id")
    private final String correlationId;
    @JsonProperty("shadow_mode")
    private final boolean shadowMode;
    @JsonProperty("enforcement_mode")
    private final String enforcementMode;

    /**
     * tenantId, actor and action must be set, or this throws NullPointerException with the given
     * message. Map.copyOf and List.copyOf also throw on any null key, value or element, so for
     * example context("k", null) makes build() fail here.
     */
    private DecisionRequest(Builder builder) {
        this.tenantId = Objects.requireNonNull(builder.tenantId, "tenantId is required");
        this.actor = Map.copyOf(Objects.requireNonNull(builder.actor, "actor is required"));
        this.action = Map.copyOf(Objects.requireNonNull(builder.action, "action is required"));
        this.context = Map.copyOf(builder.context);
        this.policyRefs = List.copyOf(builder.policyRefs);
        this.idempotencyKey = builder.idempotencyKey;
        this.correlationId = builder.correlationId;
        this.shadowMode = builder.shadowMode;
        this.enforcementMode = builder.enforcementMode;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The copies held here are unmodifiable, but the builder's context and policyRefs setters copy
     * them into new mutable collections, so context(key, value) and addPolicyRef still work on the
     * returned builder.
     */
    public Builder toBuilder() {
        return new Builder()
                .tenantId(tenantId)
                .actor(actor)
                .action(action)
                .context(context)
                .policyRefs(policyRefs)
                .idempotencyKey(idempotencyKey)
                .correlationId(correlationId)
                .shadowMode(shadowMode)
                .enforcementMode(enforcementMode);
    }

    public String getTenantId() {
        return tenantId;
    }

    public Map<String, Object> getActor() {
        return actor;
    }

    public Map<String, Object> getAction() {
        return action;
    }

    public Map<String, Object> getContext() {
        return context;
    }

    public List<String> getPolicyRefs() {
        return policyRefs;
    }

    public String getIdempotencyKey() {
        return idempotencyKey;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public boolean isShadowMode() {
        return shadowMode;
    }

    public String getEnforcementMode() {
        return enforcementMode;
    }

    public static final class Builder {
        private String tenantId;
        private Map<String, Object> actor;
        private Map<String, Object> action;
        /**
         * Starts empty so context(key, value) can be called without setting a map first;
         * context(Map) replaces it entirely, dropping any earlier single puts.
         */
        private Map<String, Object> context = new LinkedHashMap<>();
        private List<String> policyRefs = new ArrayList<>();
        private String idempotencyKey;
        private String correlationId;
        private boolean shadowMode;
        /**
         * Default used when enforcementMode is never called or is called with null.
         */
        private String enforcementMode = "enforce";

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder actor(Map<String, Object> actor) {
            this.actor = actor;
            return this;
        }

        public Builder action(Map<String, Object> action) {
            this.action = action;
            return this;
        }

        public Builder context(Map<String, Object> context) {
            this.context = context == null ? new LinkedHashMap<>() : new LinkedHashMap<>(context);
            return this;
        }

        /**
         * Adds to the current map; the built request's map comes from Map.copyOf, whose iteration
         * order need not match insertion order.
         */
        public Builder context(String key, Object value) {
            this.context.put(key, value);
            return this;
        }

        public Builder policyRefs(List<String> policyRefs) {
            this.policyRefs = policyRefs == null ? new ArrayList<>() : new ArrayList<>(policyRefs);
            return this;
        }

        public Builder addPolicyRef(String policyRef) {
            this.policyRefs.add(policyRef);
            return this;
        }

        public Builder idempotencyKey(String idempotencyKey) {
            this.idempotencyKey = idempotencyKey;
            return this;
        }

        public Builder correlationId(String correlationId) {
            this.correlationId = correlationId;
            return this;
        }

        public Builder shadowMode(boolean shadowMode) {
            this.shadowMode = shadowMode;
            return this;
        }

        public Builder enforcementMode(String enforcementMode) {
            this.enforcementMode = enforcementMode == null ? "enforce" : enforcementMode;
            return this;
        }

        /**
         * Each call makes a new request from the builder's current state, so one builder can
         * produce several requests.
         */
        public DecisionRequest build() {
            return new DecisionRequest(this);
        }
    }
}
