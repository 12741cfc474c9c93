/*
 * Drives EldarixClient against a TestServer on a local port: each test queues the server's replies
 * in the order the client will make its requests, makes the calls, then checks the recorded
 * method, path, headers and JSON body alongside the parsed result. The fixtures cover the protocol
 * answer form (an outcome with policy_evaluation or policy_guard) and the finished form (decision
 * id, status, reason codes). They also cover request defaults and fallbacks, enforcement with and
 * without callbacks, signature checks, error mapping with retries, and builder checks.
 */
package com.eldarix;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EldarixClientTest {
    /**
     * Upper-case on purpose: the request checks expect the client to send it lower-cased, as in
     * the dossier URL.
     */
    private static final String ORG = "3F2B8C1E-4D5A-4B6C-8D7E-9F0A1B2C3D4E";
    /**
     * A protocol-form REJECT answer with a matched rule; the client is expected to turn it into a
     * BLOCK decision with id eval_1 and a dossier link for dos_1.
     */
    private static final String REJECTED = """
        {"outcome": "REJECT", "evaluation_id": "eval_1", "dossier_id": "dos_1", "policy_version": "v7",
         "policy_evaluation": {"resolution": "matched_rule", "selected_rule_name": "large-payments",
           "selected_rule_rationale": "Payments above 100 need a person", "selected_rule_action": "auto_reject"}}""";
    private static final String APPROVED = """
        {"outcome": "APPROVE", "evaluation_id": "eval_2", "policy_evaluation": {"resolution": "matched_rule",
         "selected_rule_name": "small-payments", "selected_rule_action": "auto_approve"}}""";

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * server and reply queue.
     */
    private final TestServer server = new TestServer();

    EldarixClientTest() throws Exception {
    }

    @AfterEach
    void stop() {
        server.close();
    }

    /**
     * Returns the builder, not a request, so tests can add context, keys or modes before build().
     */
    private static DecisionRequest.Builder payment(double amount) {
        return DecisionRequest.builder()
            .tenantId("acme")
            .actor(Actor.aiAgent("agent-7"))
            .action(Action.of("payment").amount(amount).currency("EUR"));
    }

    @Test
    void evaluateSendsTheProtocolRequestAndBuildsTheDecisionFromItsAnswer() {
        server.reply(200, REJECTED);
        EldarixClient client = server.client().build();

        DecisionResponse decision = client.evaluate(payment(250)
            .context("org_id", ORG)
            .idempotencyKey("idem-1").correlationId("corr-1").build());

        TestServer.Received sent = server.last();
        assertEquals("POST /v1/protocol/evaluate-decision", sent.method() + " " + sent.path());
        assertEquals("Bearer test-key", sent.headers().getFirst("Authorization"));
        assertEquals("idem-1", sent.headers().getFirst("Idempotency-Key"));
        assertEquals("corr-1", sent.headers().getFirst("X-Correlation-ID"));
        JsonNode body = sent.body();
        // The org id comes from the org_id context entry, lower-cased; the tenant id acme travels
        // only inside context.
        assertEquals(ORG.toLowerCase(), body.get("org_id").asText());
        assertEquals("payment", body.get("decision_type").asText());
        assertEquals(250.0, body.get("amount").asDouble());
        // No shadow or enforcement mode was set, so the mode defaults to ENFORCEMENT.
        assertEquals("ENFORCEMENT", body.get("mode").asText());
        assertEquals("idem-1", body.get("idempotency_key").asText());
        JsonNode context = body.get("context");
        assertEquals("acme", context.get("tenant_id").asText());
        assertEquals("agent-7", context.at("/actor/id").asText());
        assertEquals("EUR", context.at("/action/currency").asText());
        assertEquals("eldarix-java", context.get("sdk_surface").asText());
        assertEquals("corr-1", context.get("correlation_id").asText());

        assertEquals("eval_1", decision.getDecisionId());
        assertEquals(DecisionStatus.BLOCK, decision.getStatus());
        // Codes are derived in order from outcome, resolution and rule action: REJECT,
        // matched_rule and auto_reject give the three values below.
        assertEquals(List.of("PROTOCOL_OUTCOME_REJECT", "POLICY_MATCHED", "POLICY_ACTION_AUTO_REJECT"), decision.getReasonCodes());
        // The explanation joins the selected rule's name and rationale with a colon.
        assertEquals("large-payments: Payments above 100 need a person", decision.getExplanation());
        // Built from the base URL, dos_1 and the lower-cased org id.
        assertTrue(decision.getDossierUrl().endsWith("/v1/protocol/dossiers/dos_1?org_id=" + ORG.toLowerCase()));
        assertEquals("v7", decision.getProtocol().get("policy_version").asText());
    }

    @Test
    void evaluateReadsGuardsExplicitCodesAndFinishedDecisions() {
        // Four replies, one per evaluate call below: a policy guard, an unknown outcome with
        // explicit codes, an empty object and a finished decision.
        server.reply(200, """
                {"outcome": "ESCALATE", "dossier_id": "dos_2", "policy_guard": {"reason": "missing_org_policy_bundle"}}""")
            .reply(200, """
                {"outcome": "SOMETHING_NEW", "reason_codes": ["LIMIT", " ", 4, "LIMIT", "VELOCITY"], "policy_version": "v9"}""")
            .reply(200, "{}")
            .reply(200, """
                {"decisionId": "dec_9", "status": "ALLOW", "reason_codes": ["OK"], "explanation": "fine", "latency_ms": 4}""");
        EldarixClient client = server.client().build();

        DecisionResponse guarded = client.evaluate(payment(10).build());
        assertEquals("dos_2", guarded.getDecisionId());
        assertEquals(DecisionStatus.ESCALATE, guarded.getStatus());
        // The guard reason missing_org_policy_bundle is upper-cased and appended after the outcome
        // code.
        assertEquals(List.of("PROTOCOL_OUTCOME_ESCALATE", "MISSING_ORG_POLICY_BUNDLE"), guarded.getReasonCodes());
        assertTrue(guarded.getExplanation().startsWith("Eldarix requires an active organization policy bundle"));
        assertNull(guarded.getDossierUrl(), "no org id was sent, so no dossier URL");

        DecisionResponse unknown = client.evaluate(payment(10).build());
        // An outcome the client does not know maps to ERROR.
        assertEquals(DecisionStatus.ERROR, unknown.getStatus());
        // Explicit reason_codes replace the derived ones; the blank entry, the number 4 and the
        // second LIMIT are dropped.
        assertEquals(List.of("LIMIT", "VELOCITY"), unknown.getReasonCodes());
        // With no explanation given, the text is built from status, decision type and policy
        // version.
        assertEquals("Eldarix returned ERROR for payment under v9.", unknown.getExplanation());

        DecisionResponse empty = client.evaluate(payment(10).build());
        // An answer with no id and no outcome gets the placeholder id dec_unknown and ESCALATE.
        assertEquals("dec_unknown", empty.getDecisionId());
        assertEquals(DecisionStatus.ESCALATE, empty.getStatus());

        DecisionResponse finished = client.evaluate(payment(10).build());
        // The finished form is read as is: decisionId, status and latency_ms map straight onto the
        // response.
        assertEquals("dec_9", finished.getDecisionId());
        assertTrue(finished.isAllowed());
        assertEquals(4L, finished.getLatencyMs());
    }

    @Test
    void protocolRequestFallsBackToTenantPolicyRefAndShadowModes() {
        String tenant = "8d3e4f5a-1b2c-4d3e-9f4a-5b6c7d8e9f0a";
        // Client-wide defaults: the tenant UUID fills in when the request gives no usable org id,
        // and the first policy ref becomes the policy version.
        EldarixClient client = server.client().tenantId(tenant).policyRefs(List.of("pol-3")).build();
        // A blank tenant id, a non-UUID org_id context value and an out-of-range risk score each
        // exercise a fallback; the builder is reused, so later settings pile onto these.
        DecisionRequest.Builder request = DecisionRequest.builder()
            .tenantId(" ")
            .actor(Actor.service("billing"))
            .action(Map.of("type", "trade", "notional", "1e3"))
            .context("org_id", "not-a-uuid")
            .context("risk_score", 1.5);

        client.evaluate(request.build());
        JsonNode body = server.last().body();
        assertEquals(tenant, body.get("org_id").asText());
        // The amount is taken from the action's notional, and the string 1e3 parses as 1000.0.
        assertEquals(1000.0, body.get("amount").asDouble());
        assertFalse(body.has("risk_score"), "a risk score outside 0..1 is dropped");
        assertEquals("pol-3", body.get("policy_version").asText());
        assertEquals("pol-3", body.at("/context/policy_refs/0").asText());

        // The builder is shared, so shadowMode(true) from this call stays set until the next call
        // turns it off; dry_run then maps to PARALLEL.
        client.evaluate(request.shadowMode(true).build());
        assertEquals("SHADOW", server.last().body().get("mode").asText());
        client.evaluate(request.shadowMode(false).enforcementMode("dry_run").build());
        assertEquals("PARALLEL", server.last().body().get("mode").asText());
        // A mode given in the context wins over the builder's dry_run setting, which is still set
        // here.
        client.evaluate(request.context("mode", "ENFORCEMENT").build());
        assertEquals("ENFORCEMENT", server.last().body().get("mode").asText());
    }

    @Test
    @SuppressWarnings("deprecation")
    void enforceGateAndGuardThrowWhenBlockedExceptInShadowOrDryRun() {
        // Six replies for the six calls: one approval, then a rejection for each call on the
        // blocked path.
        server.reply(200, APPROVED).reply(200, REJECTED).reply(200, REJECTED).reply(200, REJECTED)
            .reply(200, REJECTED).reply(200, REJECTED);
        EldarixClient client = server.client().build();

        assertEquals("eval_2", client.enforce(payment(5).build()).getDecisionId());
        EldarixBlockedException blocked = assertThrows(EldarixBlockedException.class, () -> client.enforce(payment(500).build()));
        assertEquals(DecisionStatus.BLOCK, blocked.getStatus());
        assertEquals("eval_1", blocked.getDecisionId());
        assertEquals("large-payments: Payments above 100 need a person", blocked.getMessage());
        // gate and guard are deprecated, hence the suppression on this test, and they block the
        // same way as enforce.
        assertThrows(EldarixBlockedException.class, () -> client.gate(payment(500).build()));
        assertThrows(EldarixBlockedException.class, () -> client.guard(payment(500).build()));

        // In shadow mode or dry run a BLOCK comes back as a decision instead of an exception.
        assertEquals(DecisionStatus.BLOCK, client.enforce(payment(500).shadowMode(true).build()).getStatus());
        assertEquals(DecisionStatus.BLOCK, client.enforce(payment(500).enforcementMode("dry_run").build()).getStatus());
    }

    @Test
    void enforceWithCallbackRunsItOnlyWhenAllowedOrInShadow() {
        server.reply(200, APPROVED).reply(200, REJECTED).reply(200, REJECTED);
        EldarixClient client = server.client().build();

        EldarixExecutionResult<String> allowed = client.enforce(payment(5).build(), decision -> "paid " + decision.getDecisionId());
        assertEquals("paid eval_2", allowed.getResult());
        assertTrue(allowed.isExecuted());
        assertFalse(allowed.isShadowMode());

        AtomicBoolean ran = new AtomicBoolean();
        assertThrows(EldarixBlockedException.class, () -> client.enforce(payment(500).build(), decision -> ran.getAndSet(true)));
        assertFalse(ran.get());

        // Passing true runs in shadow mode: the request is sent as SHADOW and the callback runs
        // even though the decision is BLOCK.
        EldarixExecutionResult<String> shadow = client.enforce(payment(500).build(), true, decision -> "ran anyway");
        assertEquals("ran anyway", shadow.getResult());
        assertTrue(shadow.isShadowMode());
        assertEquals(DecisionStatus.BLOCK, shadow.getDecision().getStatus());
        assertEquals("SHADOW", server.last().body().get("mode").asText());
    }

    @Test
    void dossierAndHealthCallsGetTheirPaths() {
        server.reply(200, "{\"dossier_id\": \"dos_1\"}").reply(200, "{\"status\": \"ok\"}").reply(200, "");
        EldarixClient client = server.client().build();

        assertEquals("dos_1", client.createDossier("eval_1").get("dossier_id").asText());
        assertEquals("GET /v1/dossiers/eval_1", server.last().method() + " " + server.last().path());
        assertEquals("ok", client.health().get("status").asText());
        assertEquals("/v1/health", server.last().path());
        assertTrue(client.ping().isEmpty(), "a blank body reads as an empty object");
        assertEquals("GET /v1/health", server.last().method() + " " + server.last().path());
    }

    @Test
    void policiesValidateAndEncodePostTheBundle() {
        Map<String, Object> bundle = Map.of("org_id", ORG, "policy_version", "v1", "rules", List.of());
        // Replies in call order: a failed validation, an accepted encoding with an extra unknown
        // field that must not break parsing, and a rejected encoding.
        server.reply(200, "{\"valid\": false, \"errors\": [\"rules must not be empty\"]}")
            .reply(200, """
                {"accepted": true, "artifact": "e30=", "artifact_id": "art_1", "org_id": "o", "received_at": "2026-01-01T00:00:00Z", "extra": 1}""")
            .reply(200, "{\"accepted\": false}");
        EldarixClient client = server.client().build();

        JsonNode validation = client.policies().validate(bundle);
        assertFalse(validation.get("valid").asBoolean());
        assertEquals("POST /v1/policies/validate", server.last().method() + " " + server.last().path());
        assertEquals("v1", server.last().body().get("policy_version").asText());

        // The three-argument encode puts the idempotency and correlation ids in headers.
        PolicyEncodingResponse encoded = client.policies().encode(bundle, "idem-7", "corr-7");
        assertTrue(encoded.isAccepted());
        assertEquals("art_1", encoded.getArtifactId());
        assertEquals("2026-01-01T00:00:00Z", encoded.getReceivedAt());
        assertEquals("/v1/protocol/policies/bundles", server.last().path());
        assertEquals("idem-7", server.last().headers().getFirst("Idempotency-Key"));
        assertEquals("corr-7", server.last().headers().getFirst("X-Correlation-ID"));

        // encodePolicy is a shortcut on the client for the same POST, sent without an
        // Idempotency-Key header.
        assertFalse(client.encodePolicy(bundle).isAccepted());
        assertEquals("/v1/protocol/policies/bundles", server.last().path());
        assertFalse(server.last().headers().containsKey("Idempotency-Key"));
    }

    @Test
    void verifySignatureChecksEd25519OverTheRebuiltFields() throws Exception {
        // A fresh Ed25519 key pair per run; the public half goes to the client through publicKey.
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(keys.getPrivate());
        // The signed bytes are the compact JSON of decision_id, status, reason_codes, explanation
        // and latency_ms in that order, which the client must rebuild from the parsed decision.
        signer.update("""
            {"decision_id":"dec_1","status":"ALLOW","reason_codes":["OK"],"explanation":"fine","latency_ms":3}"""
            .strip().getBytes(StandardCharsets.UTF_8));
        // URL-safe Base64 without padding; the check passing shows the client accepts this form.
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(signer.sign());
        String signed = "{\"decision_id\": \"dec_1\", \"status\": \"ALLOW\", \"reason_codes\": [\"OK\"], \"explanation\": \"fine\","
            + " \"latency_ms\": 3, \"signature\": {\"algorithm\": \"Ed25519\", \"value\": \"" + value + "\"}}";
        // Replies: a signed decision for the keyed client, the same for a client without a key,
        // then an unsigned approval.
        server.reply(200, signed).reply(200, signed).reply(200, APPROVED);
        EldarixClient client = server.client().publicKey(keys.getPublic()).build();

        DecisionResponse decision = client.evaluate(payment(5).build());
        assertTrue(client.verifySignature(decision));
        // Changing one signed field after parsing makes the rebuilt bytes differ, so the check
        // fails.
        decision.setExplanation("changed");
        assertFalse(client.verifySignature(decision));
        assertFalse(server.client().build().verifySignature(client.evaluate(payment(5).build())), "no key");
        assertFalse(client.verifySignature(client.evaluate(payment(5).build())), "unsigned");
    }

    @Test
    void errorsBecomeTheMatchingExceptions() {
        assertThrows(EldarixAuthenticationException.class, () -> EldarixClient.builder().apiKey(" ").build());
        EldarixClient client = server.client().build();

        server.reply(401, "{\"message\": \"bad key\", \"request_id\": \"req_body\"}");
        EldarixAuthenticationException unauthorized = assertThrows(EldarixAuthenticationException.class, client::health);
        // Message and request id come from the JSON body's message and request_id fields.
        assertEquals("bad key", unauthorized.getMessage());
        assertEquals(401, unauthorized.getStatusCode());
        assertEquals("req_body", unauthorized.getRequestId());
        // A 403 with a plain-text body also maps to the authentication exception, with the raw
        // text as message.
        server.reply(403, "not yours");
        assertEquals("not yours", assertThrows(EldarixAuthenticationException.class, client::health).getMessage());

        // Cleared so the count below covers only the calls that follow.
        server.received.clear();
        // Three 429s in a row: three requests arrive before the client gives up and throws, since
        // a fourth would have got the default 200. The message comes from error, and the request
        // id from the X-Request-ID header because the body has none.
        server.reply(429, "{}").reply(429, "{}").reply(429, "{\"error\": \"slow down\"}");
        EldarixRateLimitException limited = assertThrows(EldarixRateLimitException.class, client::health);
        assertEquals("slow down", limited.getMessage());
        assertEquals("req_header", limited.getRequestId());
        assertEquals(3, server.received.size());

        server.received.clear();
        // A 503 is retried: the second attempt gets 200, so two requests arrive.
        server.reply(503, "{}").reply(200, "{\"status\": \"ok\"}");
        assertEquals("ok", client.health().get("status").asText());
        assertEquals(2, server.received.size());

        server.received.clear();
        // A 400 is not retried and surfaces as the base API exception with the body kept verbatim.
        server.reply(400, "{\"message\": \"bad bundle\"}");
        EldarixApiException rejected = assertThrows(EldarixApiException.class, client::health);
        assertEquals(400, rejected.getStatusCode());
        assertEquals("{\"message\": \"bad bundle\"}", rejected.getResponseBody());
        assertEquals(1, server.received.size());

        // The server holds this reply for one second, past the client's 100 ms timeout; with no
        // retries the first timeout is thrown.
        server.replyAfter(1000, "{}");
        EldarixClient impatient = server.client().timeout(Duration.ofMillis(100)).maxRetries(0).build();
        assertThrows(EldarixTimeoutException.class, impatient::health);
    }

    @Test
    void decisionRequestBuildRequiresTenantActorAndAction() {
        assertEquals("tenantId is required", assertThrows(NullPointerException.class,
            () -> payment(1).tenantId(null).build()).getMessage());
        assertEquals("actor is required", assertThrows(NullPointerException.class,
            () -> payment(1).actor(null).build()).getMessage());
        assertEquals("action is required", assertThrows(NullPointerException.class,
            () -> payment(1).action(null).build()).getMessage());
    }
}
