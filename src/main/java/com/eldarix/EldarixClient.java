/*
 * Turns a caller's decision request into a protocol payload, sends it as JSON to a remote decision
 * endpoint, and maps the reply back into a DecisionResponse. Both evaluate and enforce run the
 * same steps. First, applyDefaults merges client-wide settings into the request. Then
 * protocolDecisionRequest picks scalar fields out of the context and action maps, requestJson
 * sends the call with retry and backoff, and decisionResponseFrom either accepts an already-shaped
 * reply or translates a raw protocol outcome. The enforce variants also throw a blocked exception
 * on a non-allowed decision unless shadow or dry_run applies. An optional public key lets callers
 * check Ed25519 signatures over a rebuilt JSON rendering of a decision.
 */
package com.eldarix;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * All configuration fields are final and fixed at construction, and every instance shares the one
 * static mapper.
 */
public final class EldarixClient {
    /**
     * Maps serialized through this mapper are written in sorted key order, so the same map
     * contents always produce the same JSON text.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true);
    /**
     * Accepts hyphenated UUIDs with a version digit of 1 to 5 and a variant digit of 8, 9, a or b,
     * in either letter case. firstUuid lowercases whatever matches.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
        Pattern.CASE_INSENSITIVE
    );
    private final String apiKey;
    private final URI baseUrl;
    private final Duration timeout;
    private final int maxRetries;
    private final Duration retryBackoff;
    private final String tenantId;
    /**
     * These client-wide defaults (tenant, policy refs, shadow flag, enforcement mode) are applied
     * by applyDefaults only when a request leaves the matching field unset.
     */
    private final List<String> policyRefs;
    private final boolean shadowMode;
    private final String enforcementMode;
    private final PublicKey publicKey;
    private final HttpClient httpClient;
    private final PolicyClient policies;

    private EldarixClient(Builder builder) {
        // A missing or blank key fails at build time, before any field is assigned. Status 0 and
        // the null request id and body show that no HTTP call took place.
        if (builder.apiKey == null || builder.apiKey.isBlank()) {
            throw new EldarixAuthenticationException("Eldarix API key is required", 0, null, null);
        }
        this.apiKey = builder.apiKey;
        this.baseUrl = URI.create(builder.baseUrl.replaceAll("/$", ""));
        this.timeout = builder.timeout;
        this.maxRetries = builder.maxRetries;
        this.retryBackoff = builder.retryBackoff;
        this.tenantId = builder.tenantId;
        this.policyRefs = List.copyOf(builder.policyRefs);
        this.shadowMode = builder.shadowMode;
        this.enforcementMode = builder.enforcementMode;
        this.publicKey = builder.publicKey;
        // When no client is injected, the connect timeout reuses the per-request timeout, so the
        // connection phase gets the same limit as the whole exchange.
        this.httpClient = builder.httpClient == null
            ? HttpClient.newBuilder().connectTimeout(builder.timeout).build()
            : builder.httpClient;
        this.policies = new PolicyClient(this);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Does not throw on BLOCK or any other non-allowed status; callers must inspect the result.
     * The idempotency key and correlation id travel both as headers and inside the JSON body.
     */
    public DecisionResponse evaluate(DecisionRequest request) {
        DecisionRequest normalized = applyDefaults(request);
        ObjectNode protocolRequest = protocolDecisionRequest(normalized);
        JsonNode response = requestJson("POST", "/v1/protocol/evaluate-decision", protocolRequest, normalized.getIdempotencyKey(), normalized.getCorrelationId());
        return decisionResponseFrom(response, protocolRequest);
    }

    @Deprecated(forRemoval = false)
    public DecisionResponse enforce(DecisionRequest request) {
        // Defaults are applied here so the shadow check below sees the client settings. evaluate
        // applies them again, and since each default only fills a still-unset field, the second
        // pass changes nothing.
        DecisionRequest normalized = applyDefaults(request);
        DecisionResponse decision = evaluate(normalized);
        // In shadow or dry_run mode a non-allowed decision is returned instead of thrown, so
        // callers must check isAllowed themselves in that case.
        if (!decision.isAllowed() && !isShadowEnforcement(normalized)) {
            throw new EldarixBlockedException(decision);
        }
        return decision;
    }

    /**
     * A null override leaves the request's own shadow settings and the client defaults in effect.
     */
    public <T> EldarixExecutionResult<T> enforce(DecisionRequest request, Function<DecisionResponse, T> execute) {
        return enforce(request, null, execute);
    }

    /**
     * An explicit flag overrides both fields on the request: true sets shadowMode with
     * enforcementMode 'shadow', and false clears shadowMode and sets 'enforce'.
     */
    public <T> EldarixExecutionResult<T> enforce(DecisionRequest request, boolean shadow, Function<DecisionResponse, T> execute) {
        return enforce(request, Boolean.valueOf(shadow), execute);
    }

    private <T> EldarixExecutionResult<T> enforce(
        DecisionRequest request,
        Boolean shadowOverride,
        Function<DecisionResponse, T> execute
    ) {
        // Checked before any network call, so a missing callback fails without spending an
        // evaluation.
        Objects.requireNonNull(execute, "execute callback is required");
        // The override is applied before the defaults, so an explicit false keeps 'enforce' as the
        // mode. A client built with shadowMode true still switches shadowMode back on inside
        // applyDefaults, and the request is then treated as shadow.
        DecisionRequest normalized = applyDefaults(withShadowOverride(request, shadowOverride));
        DecisionResponse decision = evaluate(normalized);
        if (!decision.isAllowed() && !isShadowEnforcement(normalized)) {
            throw new EldarixBlockedException(decision);
        }
        // Runs only for allowed decisions or shadow evaluations. It receives the decision, so it
        // can see a BLOCK status while shadowing. Exceptions from the callback propagate
        // unchanged.
        T result = execute.apply(decision);
        // The literal true is passed on every path that reaches this line. The final flag records
        // whether shadow or dry_run handling applied.
        return new EldarixExecutionResult<>(decision, result, true, isShadowEnforcement(normalized));
    }

    @Deprecated(forRemoval = false)
    public DecisionResponse gate(DecisionRequest request) {
        return enforce(request);
    }

    @Deprecated(forRemoval = false)
    public DecisionResponse guard(DecisionRequest request) {
        return enforce(request);
    }

    /**
     * Despite the name, this only issues a GET for an existing dossier. The id is concatenated
     * into the path exactly as given.
     */
    public JsonNode createDossier(String decisionId) {
        return requestJson("GET", "/v1/dossiers/" + decisionId, null, null, null);
    }

    public JsonNode health() {
        return requestJson("GET", "/v1/health", null, null, null);
    }

    public JsonNode ping() {
        return health();
    }

    public PolicyClient policies() {
        return policies;
    }

    public PolicyEncodingResponse encodePolicy(Map<String, Object> bundle) {
        return policies.encode(bundle);
    }

    public PolicyEncodingResponse encodePolicy(Map<String, Object> bundle, String idempotencyKey, String correlationId) {
        return policies.encode(bundle, idempotencyKey, correlationId);
    }

    /**
     * Package-level access to the shared key-sorting mapper, for other classes in this package.
     */
    static ObjectMapper mapper() {
        return MAPPER;
    }

    /**
     * Rebuilds the signed bytes from the parsed fields. Verification therefore succeeds only if
     * the server signed exactly the JSON that canonicalDecisionPayload reproduces.
     */
    public boolean verifySignature(DecisionResponse decision) {
        return verifySignature(decision, canonicalDecisionPayload(decision));
    }

    public boolean verifySignature(DecisionResponse decision, byte[] payload) {
        // A missing signature or an unconfigured key returns false rather than throwing, so false
        // does not distinguish an unsigned decision from a bad signature.
        if (decision.getSignature() == null || publicKey == null) {
            return false;
        }
        // Only the Ed25519 label is accepted; any other algorithm name, including null, returns
        // false.
        if (!"Ed25519".equals(decision.getSignature().getAlgorithm())) {
            return false;
        }
        // Malformed Base64 surfaces from the decoder as IllegalArgumentException and, like
        // provider or key errors, is reported as a failed verification.
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey);
            verifier.update(payload);
            return verifier.verify(decodeSignature(decision.getSignature().getValue()));
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException | IllegalArgumentException exception) {
            return false;
        }
    }

    /**
     * Sends one JSON call, making up to maxRetries extra attempts, so maxRetries 2 allows three
     * tries in total. Retriable statuses, timeouts and I/O errors wait and then retry;
     * non-retriable statuses throw at once.
     */
    JsonNode requestJson(String method, String path, Object body, String idempotencyKey, String correlationId) {
        // The body is serialized once, outside the loop, so every attempt sends identical bytes
        // under the same idempotency key. It stays empty when body is null.
        String requestBody = "";
        if (body != null) {
            try {
                requestBody = MAPPER.writeValueAsString(body);
            } catch (JsonProcessingException exception) {
                throw new EldarixException("Unable to serialize Eldarix request", exception);
            }
        }

        for (int attempt = 0; attempt <= maxRetries; attempt++) {
            // The request is rebuilt on each attempt. Because baseUrl has no trailing slash, path
            // must start with '/'.
            HttpRequest.Builder requestBuilder = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(timeout)
                .header("Authorization", "Bearer " + apiKey)
                .header("Content-Type", "application/json")
                .header("User-Agent", "eldarix-java/0.2.0");

            if (idempotencyKey != null && !idempotencyKey.isBlank()) {
                requestBuilder.header("Idempotency-Key", idempotencyKey);
            }
            if (correlationId != null && !correlationId.isBlank()) {
                requestBuilder.header("X-Correlation-ID", correlationId);
            }
            // Only GET is special-cased; every other verb, DELETE included, is sent with the
            // string body, which may be empty.
            if ("GET".equals(method)) {
                requestBuilder.GET();
            } else {
                requestBuilder.method(method, HttpRequest.BodyPublishers.ofString(requestBody));
            }

            try {
                HttpResponse<String> response = httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                // Any status below 400 counts as success. An empty or blank body becomes an empty
                // object, so callers never receive null.
                if (response.statusCode() < 400) {
                    if (response.body() == null || response.body().isBlank()) {
                        return MAPPER.createObjectNode();
                    }
                    // Malformed JSON in a success body raises JsonProcessingException, which is an
                    // IOException, so it is caught below and retried like a network failure.
                    return MAPPER.readTree(response.body());
                }

                // Example with maxRetries 2: a 503 on attempts 0 and 1 sleeps and retries, while a
                // 503 on attempt 2 throws. A 400 throws on attempt 0.
                if (!isRetriable(response.statusCode()) || attempt >= maxRetries) {
                    throw errorFromResponse(response);
                }
                sleep(attempt);
            } catch (HttpTimeoutException exception) {
                if (attempt >= maxRetries) {
                    throw new EldarixTimeoutException("Eldarix request timed out", exception);
                }
                sleep(attempt);
            } catch (IOException exception) {
                if (attempt >= maxRetries) {
                    throw new EldarixException("Eldarix request failed", exception);
                }
                sleep(attempt);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
                throw new EldarixException("Eldarix request interrupted", exception);
            }
        }

        // Reached only when the loop never runs, that is when maxRetries is negative, because the
        // last attempt always returns or throws.
        throw new EldarixException("Eldarix request failed");
    }

    /**
     * Top-level scalars are looked up across snake_case and camelCase keys in context and action,
     * and the first usable value wins. The full context, actor, action and policy refs are nested
     * under 'context'.
     */
    private ObjectNode protocolDecisionRequest(DecisionRequest request) {
        ObjectNode node = MAPPER.createObjectNode();
        // org_id is sent only if some candidate is a well-formed UUID. A tenantId of 'acme' is
        // skipped, while a context org_id of '3F2504E0-4F89-41D3-9A0C-0902B3D5B5E4' is sent
        // lowercased.
        String orgId = firstUuid(
            request.getContext().get("org_id"),
            request.getContext().get("orgId"),
            request.getAction().get("org_id"),
            request.getAction().get("orgId"),
            request.getTenantId()
        );
        if (orgId != null) {
            node.put("org_id", orgId);
        }
        String workflowKey = firstString(
            request.getContext().get("workflow_key"),
            request.getContext().get("workflowKey"),
            request.getContext().get("workflow")
        );
        // Numeric strings count too, so "0.7" is accepted. Values outside 0 to 1 are dropped
        // entirely, not clamped.
        Double riskScore = firstNumber(
            request.getContext().get("risk_score"),
            request.getContext().get("riskScore"),
            request.getAction().get("risk_score"),
            request.getAction().get("riskScore")
        );
        if (riskScore != null && (riskScore < 0 || riskScore > 1)) {
            riskScore = null;
        }
        // The action type takes priority over context. With neither present, the fixed gate type
        // is used, so decision_type is always present.
        node.put("decision_type", firstString(
            request.getAction().get("type"),
            request.getContext().get("decision_type"),
            request.getContext().get("decisionType"),
            "SDK_EXECUTION_GATE"
        ));
        // putNumber omits NaN and infinities, which parseDouble yields for strings such as 'NaN'
        // or 'Infinity'.
        putNumber(node, "amount", firstNumber(
            request.getAction().get("amount"),
            request.getAction().get("notional"),
            request.getContext().get("amount"),
            request.getContext().get("notional")
        ));
        putNumber(node, "risk_score", riskScore);
        putText(node, "channel", firstString(
            request.getContext().get("channel"),
            request.getContext().get("source_system"),
            request.getContext().get("sourceSystem"),
            request.getContext().get("source")
        ));
        // Falls back to the first policy ref, so only index 0 of the list affects policy_version.
        putText(node, "policy_version", firstString(
            request.getContext().get("policy_version"),
            request.getContext().get("policyVersion"),
            request.getPolicyRefs().isEmpty() ? null : request.getPolicyRefs().get(0)
        ));
        node.put("objective_profile", firstString(
            request.getContext().get("objective_profile"),
            request.getContext().get("objectiveProfile"),
            "governance_default"
        ));
        node.put("mode", protocolMode(request));
        putText(node, "decision_band", firstString(
            request.getContext().get("decision_band"),
            request.getContext().get("decisionBand"),
            request.getAction().get("decision_band")
        ));
        putText(node, "transaction_type", firstString(
            request.getContext().get("transaction_type"),
            request.getContext().get("transactionType"),
            request.getAction().get("transaction_type")
        ));
        putText(node, "workflow_key", workflowKey);
        // With no explicit pack, the resolved workflow key is reused as vertical_pack.
        putText(node, "vertical_pack", firstString(
            request.getContext().get("vertical_pack"),
            request.getContext().get("verticalPack"),
            workflowKey
        ));

        ObjectNode context = MAPPER.createObjectNode();
        // Every context entry is copied, including keys already lifted to the top level, so the
        // server sees both.
        request.getContext().forEach((key, value) -> context.set(key, MAPPER.valueToTree(value)));
        // The fixed keys written after the copy overwrite same-named context entries. For example,
        // a caller's context 'tenant_id' is replaced by the request's tenant id, even when that is
        // null.
        context.put("tenant_id", request.getTenantId());
        context.set("actor", MAPPER.valueToTree(request.getActor()));
        context.set("action", MAPPER.valueToTree(request.getAction()));
        context.set("policy_refs", MAPPER.valueToTree(request.getPolicyRefs()));
        context.put("sdk_surface", "eldarix-java");
        if (request.getCorrelationId() != null) {
            context.put("correlation_id", request.getCorrelationId());
        }
        node.set("context", context);
        if (request.getIdempotencyKey() != null) {
            node.put("idempotency_key", request.getIdempotencyKey());
        }
        return node;
    }

    /**
     * A reply that already carries a status and a decision id is mapped directly. Anything else is
     * treated as a raw protocol result and translated.
     */
    private DecisionResponse decisionResponseFrom(JsonNode response, ObjectNode protocolRequest) {
        if (response.hasNonNull("status") && (response.hasNonNull("decision_id") || response.hasNonNull("decisionId"))) {
            return MAPPER.convertValue(response, DecisionResponse.class);
        }

        // A missing or non-text outcome defaults to ESCALATE, not ERROR.
        String outcome = text(response, "outcome", "ESCALATE");
        String status = protocolStatus(outcome);
        String dossierId = text(response, "dossier_id", null);
        String orgId = text(protocolRequest, "org_id", null);
        ObjectNode node = MAPPER.createObjectNode();
        // Prefers evaluation_id, then dossier_id, then a fixed placeholder, so decision_id is
        // never null.
        node.put("decision_id", firstString(text(response, "evaluation_id", null), dossierId, "dec_unknown"));
        node.put("status", status);
        node.putPOJO("reason_codes", protocolReasonCodes(response, outcome));
        node.put("explanation", protocolExplanation(response, protocolRequest, status));
        // The link needs both a dossier id from the reply and the org id that was sent; otherwise
        // it is omitted.
        if (dossierId != null && orgId != null) {
            node.put("dossier_url", baseUrl + "/v1/protocol/dossiers/" + dossierId + "?org_id=" + orgId);
        }
        // The raw reply is kept under 'protocol' for fields this mapping does not carry over.
        node.set("protocol", response);
        return MAPPER.convertValue(node, DecisionResponse.class);
    }

    /**
     * Each default fills only an unset or blank field, so a request's own value always wins. The
     * client shadow setting can turn shadowMode on but never off.
     */
    private DecisionRequest applyDefaults(DecisionRequest request) {
        Objects.requireNonNull(request, "request is required");
        DecisionRequest.Builder builder = request.toBuilder();
        if ((request.getPolicyRefs() == null || request.getPolicyRefs().isEmpty()) && !policyRefs.isEmpty()) {
            builder.policyRefs(policyRefs);
        }
        if (!request.isShadowMode() && shadowMode) {
            builder.shadowMode(true);
        }
        if ((request.getEnforcementMode() == null || request.getEnforcementMode().isBlank()) && enforcementMode != null) {
            builder.enforcementMode(enforcementMode);
        }
        if ((request.getTenantId() == null || request.getTenantId().isBlank()) && tenantId != null) {
            builder.tenantId(tenantId);
        }
        return builder.build();
    }

    private DecisionRequest withShadowOverride(DecisionRequest request, Boolean shadowOverride) {
        if (shadowOverride == null) {
            return request;
        }
        return request
            .toBuilder()
            .shadowMode(shadowOverride)
            .enforcementMode(shadowOverride ? "shadow" : "enforce")
            .build();
    }

    /**
     * Either the boolean flag or a mode string is enough. 'dry_run' bypasses blocking here even
     * though protocolMode maps it to PARALLEL rather than SHADOW.
     */
    private boolean isShadowEnforcement(DecisionRequest request) {
        return request.isShadowMode() || "shadow".equals(request.getEnforcementMode()) || "dry_run".equals(request.getEnforcementMode());
    }

    private static void putText(ObjectNode node, String field, String value) {
        if (value != null && !value.isBlank()) {
            node.put(field, value);
        }
    }

    private static void putNumber(ObjectNode node, String field, Double value) {
        if (value != null && Double.isFinite(value)) {
            node.put(field, value);
        }
    }

    /**
     * An explicit context mode wins only on an exact match with one of the three uppercase values.
     * A lowercase 'shadow' falls through to the flag checks.
     */
    private static String protocolMode(DecisionRequest request) {
        String explicit = firstString(request.getContext().get("mode"), request.getContext().get("protocol_mode"));
        if ("SHADOW".equals(explicit) || "PARALLEL".equals(explicit) || "ENFORCEMENT".equals(explicit)) {
            return explicit;
        }
        if (request.isShadowMode() || "shadow".equals(request.getEnforcementMode())) {
            return "SHADOW";
        }
        if ("dry_run".equals(request.getEnforcementMode())) {
            return "PARALLEL";
        }
        return "ENFORCEMENT";
    }

    /**
     * Any other outcome, including lowercase spellings, maps to ERROR.
     */
    private static String protocolStatus(String outcome) {
        return switch (outcome) {
            case "APPROVE" -> "ALLOW";
            case "REJECT" -> "BLOCK";
            case "REVIEW" -> "REVIEW_REQUIRED";
            case "ESCALATE" -> "ESCALATE";
            default -> "ERROR";
        };
    }

    /**
     * Server-supplied codes win when at least one is non-blank text. Otherwise codes are
     * synthesized: outcome REJECT with guard reason 'missing_org_policy_bundle' yields
     * PROTOCOL_OUTCOME_REJECT and MISSING_ORG_POLICY_BUNDLE.
     */
    private static List<String> protocolReasonCodes(JsonNode response, String outcome) {
        JsonNode explicitCodes = response.path("reason_codes");
        if (explicitCodes.isArray()) {
            List<String> codes = new ArrayList<>();
            explicitCodes.forEach(code -> {
                if (code.isTextual() && !code.asText().isBlank()) {
                    codes.add(code.asText());
                }
            });
            if (!codes.isEmpty()) {
                return codes.stream().distinct().toList();
            }
        }

        List<String> codes = new ArrayList<>();
        codes.add("PROTOCOL_OUTCOME_" + outcome);

        JsonNode guard = response.path("policy_guard");
        if (guard.isObject() && guard.hasNonNull("reason")) {
            codes.add(reasonCode(guard.get("reason").asText()));
        }

        JsonNode evaluation = response.path("policy_evaluation");
        if (evaluation.isObject()) {
            if (evaluation.hasNonNull("resolution")) {
                codes.add(reasonCode(evaluation.get("resolution").asText()));
            }
            if (evaluation.hasNonNull("selected_rule_action")) {
                // Example: action 'require_review' becomes POLICY_ACTION_REQUIRE_REVIEW. A
                // resolution of 'require review' maps to the same code, and distinct() below keeps
                // only one copy.
                codes.add(reasonCode("POLICY_ACTION_" + evaluation.get("selected_rule_action").asText()));
            }
        }

        return codes.stream().distinct().toList();
    }

    /**
     * Precedence is the two known guard reasons, then rule name with rationale, then rule name
     * alone, then a generic line such as "Eldarix returned BLOCK for SDK_EXECUTION_GATE under
     * active policy."
     */
    private static String protocolExplanation(JsonNode response, ObjectNode protocolRequest, String status) {
        JsonNode guard = response.path("policy_guard");
        if (guard.isObject() && guard.hasNonNull("reason")) {
            String reason = guard.get("reason").asText();
            if ("missing_org_policy_bundle".equals(reason)) {
                return "Eldarix requires an active organization policy bundle before this execution can be authorized.";
            }
            if ("no_active_org_policy_bundle".equals(reason)) {
                return "Eldarix found policy bundles for this organization, but none are active for this execution.";
            }
        }

        JsonNode evaluation = response.path("policy_evaluation");
        if (evaluation.isObject()) {
            // text() returns null for non-string values, so a numeric rule name is treated as
            // absent.
            String ruleName = text(evaluation, "selected_rule_name", null);
            String rationale = text(evaluation, "selected_rule_rationale", null);
            if (ruleName != null && rationale != null) {
                return ruleName + ": " + rationale;
            }
            if (ruleName != null) {
                return "Eldarix selected " + ruleName + " for this execution.";
            }
        }

        String decisionType = text(protocolRequest, "decision_type", "SDK_EXECUTION_GATE");
        // policy_version here is read from the reply, not from the request that was sent.
        String policyVersion = text(response, "policy_version", "active policy");
        return "Eldarix returned " + status + " for " + decisionType + " under " + policyVersion + ".";
    }

    /**
     * Non-string values such as numbers are skipped, and the result is trimmed, so '  x ' yields
     * 'x'.
     */
    private static String firstString(Object... values) {
        for (Object value : values) {
            if (value instanceof String text && !text.isBlank()) {
                return text.trim();
            }
        }
        return null;
    }

    /**
     * Position decides, not type: an unparsable string is skipped and scanning continues, so
     * ('abc', 5) returns 5.0.
     */
    private static Double firstNumber(Object... values) {
        for (Object value : values) {
            if (value instanceof Number number) {
                return number.doubleValue();
            }
            if (value instanceof String text && !text.isBlank()) {
                try {
                    return Double.parseDouble(text);
                } catch (NumberFormatException ignored) {
                    // Keep scanning for a parsable value.
                }
            }
        }
        return null;
    }

    /**
     * Non-strings are ignored, and each candidate is trimmed by firstString before matching.
     */
    private static String firstUuid(Object... values) {
        for (Object value : values) {
            String text = firstString(value);
            if (text != null && UUID_PATTERN.matcher(text).matches()) {
                return text.toLowerCase();
            }
        }
        return null;
    }

    /**
     * Returns the fallback for a missing, null or non-text field; numbers are not coerced to text.
     */
    private static String text(JsonNode node, String field, String fallback) {
        if (node == null || !node.hasNonNull(field) || !node.get(field).isTextual()) {
            return fallback;
        }
        return node.get(field).asText();
    }

    /**
     * Collapses each run of non-alphanumerics to one underscore, trims edge underscores and
     * uppercases. For example, 'no matching rule!' becomes NO_MATCHING_RULE, which is then renamed
     * to POLICY_MISMATCH.
     */
    private static String reasonCode(String value) {
        String code = value.replaceAll("[^a-zA-Z0-9]+", "_").replaceAll("^_+|_+$", "").toUpperCase();
        return switch (code) {
            case "MATCHED_RULE" -> "POLICY_MATCHED";
            case "NO_MATCHING_RULE" -> "POLICY_MISMATCH";
            case "REQUIRE_REVIEW" -> "POLICY_ACTION_REQUIRE_REVIEW";
            case "AUTO_APPROVE" -> "POLICY_ACTION_AUTO_APPROVE";
            case "AUTO_REJECT" -> "POLICY_ACTION_AUTO_REJECT";
            case "REQUEST_INFO" -> "POLICY_ACTION_REQUEST_INFO";
            default -> code;
        };
    }

    private void sleep(int attempt) {
        try {
            // The delay doubles per attempt: with a 250 ms backoff, attempt 0 waits 250 ms and
            // attempt 1 waits 500 ms.
            Thread.sleep(retryBackoff.toMillis() * (long) Math.pow(2, attempt));
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new EldarixException("Eldarix retry interrupted", exception);
        }
    }

    /**
     * Conflicts (409) are retried along with timeouts, throttling and gateway errors. Other codes,
     * such as 400 or 501, fail at once.
     */
    private static boolean isRetriable(int statusCode) {
        return statusCode == 408
            || statusCode == 409
            || statusCode == 429
            || statusCode == 500
            || statusCode == 502
            || statusCode == 503
            || statusCode == 504;
    }

    /**
     * The message prefers JSON 'message', then 'error', then the raw body when it is not JSON. A
     * request id in the body overrides the header value.
     */
    private static EldarixApiException errorFromResponse(HttpResponse<String> response) {
        String requestId = response.headers().firstValue("X-Request-ID").orElse(null);
        String message = "Eldarix API request failed";
        try {
            JsonNode body = MAPPER.readTree(response.body());
            if (body.hasNonNull("message")) {
                message = body.get("message").asText();
            } else if (body.hasNonNull("error")) {
                message = body.get("error").asText();
            }
            if (body.hasNonNull("request_id")) {
                requestId = body.get("request_id").asText();
            }
        } catch (Exception ignored) {
            if (response.body() != null && !response.body().isBlank()) {
                message = response.body();
            }
        }

        // The status code picks the subtype: 401 or 403 gives an authentication error, 429 a
        // rate-limit error, and anything else the generic API error.
        if (response.statusCode() == 401 || response.statusCode() == 403) {
            return new EldarixAuthenticationException(message, response.statusCode(), requestId, response.body());
        }
        if (response.statusCode() == 429) {
            return new EldarixRateLimitException(message, response.statusCode(), requestId, response.body());
        }
        return new EldarixApiException(message, response.statusCode(), requestId, response.body());
    }

    /**
     * Fields are written in a fixed order, and the optional ones only when present, so
     * verification matches only if the signer used the same order and omissions. Status is
     * rendered by its enum name.
     */
    private static byte[] canonicalDecisionPayload(DecisionResponse decision) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("decision_id", decision.getDecisionId());
        node.put("status", decision.getStatus().name());
        node.putPOJO("reason_codes", decision.getReasonCodes());
        node.put("explanation", decision.getExplanation());
        if (decision.getDossierUrl() != null) {
            node.put("dossier_url", decision.getDossierUrl());
        }
        if (decision.getLatencyMs() != null) {
            node.put("latency_ms", decision.getLatencyMs());
        }
        try {
            return MAPPER.writeValueAsBytes(node);
        } catch (JsonProcessingException exception) {
            throw new EldarixException("Unable to canonicalize Eldarix decision", exception);
        }
    }

    // Accepts URL-safe or unpadded Base64 by converting to the standard alphabet and restoring padding.
    private static byte[] decodeSignature(String value) {
        String normalized = value.replace('-', '+').replace('_', '/');
        // An unpadded 64-byte Ed25519 signature is 86 characters, so (4 - 2) % 4 adds two '='. An
        // 88-character value gets none.
        int padding = (4 - normalized.length() % 4) % 4;
        return Base64.getDecoder().decode(normalized + "=".repeat(padding));
    }

    /**
     * Defaults are a 10-second timeout, two retries, a 250 ms backoff, 'enforce' mode and no
     * tenant or policy refs. The API key is checked only when build() runs.
     */
    public static final class Builder {
        private String apiKey;
        private String baseUrl = "https://api.eldarix.com";
        private Duration timeout = Duration.ofSeconds(10);
        private int maxRetries = 2;
        private Duration retryBackoff = Duration.ofMillis(250);
        private String tenantId;
        private List<String> policyRefs = List.of();
        private boolean shadowMode;
        /**
         * Because this default is non-null, applyDefaults fills every request with a blank mode
         * with 'enforce' unless it is set to null here.
         */
        private String enforcementMode = "enforce";
        private PublicKey publicKey;
        private HttpClient httpClient;

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder timeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder retryBackoff(Duration retryBackoff) {
            this.retryBackoff = retryBackoff;
            return this;
        }

        public Builder tenantId(String tenantId) {
            this.tenantId = tenantId;
            return this;
        }

        public Builder policyRefs(List<String> policyRefs) {
            // Null becomes an empty list. The list is copied, so later changes to the caller's
            // list have no effect, and null elements are rejected by List.copyOf.
            this.policyRefs = policyRefs == null ? List.of() : List.copyOf(policyRefs);
            return this;
        }

        public Builder shadowMode(boolean shadowMode) {
            this.shadowMode = shadowMode;
            return this;
        }

        public Builder enforcementMode(String enforcementMode) {
            this.enforcementMode = enforcementMode;
            return this;
        }

        public Builder publicKey(PublicKey publicKey) {
            this.publicKey = publicKey;
            return this;
        }

        public Builder httpClient(HttpClient httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        /**
         * Each call constructs a new client, which creates its own HttpClient unless one was
         * injected.
         */
        public EldarixClient build() {
            return new EldarixClient(this);
        }
    }
}
