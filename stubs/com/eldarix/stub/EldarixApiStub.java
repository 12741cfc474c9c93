/*
 * Runs a local HTTP server whose single synchronized handler checks the bearer key, dispatches on
 * method and path, and keeps all state in memory: bundles per lower-cased org id, answers per
 * idempotency key and dossiers under both evaluation and dossier id. Encoding reuses validate and
 * stores a bundle only when no errors come back. Evaluation picks the last active bundle for the
 * request's org id and lets the first matching rule decide the outcome, falling back to ESCALATE.
 * When a signing key was made at start-up, it returns a signed finished decision instead of the
 * protocol answer.
 */
package com.eldarix.stub;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A stand-in for the Eldarix decision API server, so the client can be tried on this machine. It
 * is not the real service: it serves only the five paths the client calls, keeps its state in
 * memory and computes every answer from the requests it receives.
 *
 * Settings, from the environment: ELDARIX_STUB_PORT (default 8080), ELDARIX_STUB_API_KEY (default
 * dev-key), and ELDARIX_STUB_PUBLIC_KEY_FILE: when set, the stand-in makes an Ed25519 key pair,
 * writes the public key there (X.509, Base64) and answers evaluations with signed decisions.
 */
public final class EldarixApiStub {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SERVICE = "eldarix-api-stand-in";
    private static final Map<String, String> OUTCOMES = Map.of(
        "auto_approve", "APPROVE", "auto_reject", "REJECT", "require_review", "REVIEW", "request_info", "ESCALATE");
    private static final Map<String, String> STATUSES = Map.of(
        "APPROVE", "ALLOW", "REJECT", "BLOCK", "REVIEW", "REVIEW_REQUIRED", "ESCALATE", "ESCALATE");

    private final String apiKey;
    private final PrivateKey signingKey;
    private final Map<String, List<JsonNode>> bundlesByOrg = new HashMap<>();
    private final Map<String, JsonNode> answersByIdempotencyKey = new HashMap<>();
    private final Map<String, JsonNode> dossiers = new HashMap<>();
    private long sequence;

    private EldarixApiStub(String apiKey, PrivateKey signingKey) {
        this.apiKey = apiKey;
        this.signingKey = signingKey;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> env = System.getenv();
        int port = Integer.parseInt(env.getOrDefault("ELDARIX_STUB_PORT", "8080"));
        PrivateKey signingKey = null;
        String publicKeyFile = env.get("ELDARIX_STUB_PUBLIC_KEY_FILE");
        if (publicKeyFile != null && !publicKeyFile.isBlank()) {
            KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
            Files.writeString(Path.of(publicKeyFile), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
            signingKey = keys.getPrivate();
        }
        EldarixApiStub stub = new EldarixApiStub(env.getOrDefault("ELDARIX_STUB_API_KEY", "dev-key"), signingKey);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Eldarix API stand-in listening on http://127.0.0.1:" + port
            + (signingKey == null ? "" : ", signing decisions; public key in " + publicKeyFile));
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String requestId = "req_" + UUID.randomUUID();
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path;
        String dossierKey = path.replaceFirst("^/v1/dossiers/", "");
        int status = 200;
        JsonNode answer;
        try {
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(raw);
            if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
                answer = error("Missing or invalid API key", requestId);
            } else if (route.equals("GET /v1/health")) {
                answer = object().put("status", "ok").put("service", SERVICE).put("time", Instant.now().toString());
            } else if (route.equals("POST /v1/policies/validate")) {
                List<String> errors = validate(body);
                answer = object().put("valid", errors.isEmpty()).set("errors", MAPPER.valueToTree(errors));
            } else if (route.equals("POST /v1/protocol/policies/bundles")) {
                answer = encode(body);
            } else if (route.equals("POST /v1/protocol/evaluate-decision")) {
                answer = evaluate(body, exchange.getRequestHeaders().getFirst("Idempotency-Key"));
            } else if (route.startsWith("GET /v1/dossiers/") && dossiers.containsKey(dossierKey)) {
                answer = dossiers.get(dossierKey);
            } else {
                status = 404;
                answer = error("Not found: " + route, requestId);
            }
        } catch (IOException | GeneralSecurityException exception) {
            status = 400;
            answer = error("Unable to handle request: " + exception.getMessage(), requestId);
        }
        byte[] out = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.getResponseHeaders().add("X-Request-ID", requestId);
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static List<String> validate(JsonNode bundle) {
        List<String> errors = new ArrayList<>();
        if (!bundle.path("org_id").asText().matches("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")) {
            errors.add("org_id must be a UUID");
        }
        if (text(bundle, "policy_version") == null) {
            errors.add("policy_version is required");
        }
        if (bundle.has("active") && !bundle.get("active").isBoolean()) {
            errors.add("active must be true or false");
        }
        JsonNode rules = bundle.path("rules");
        if (!rules.isArray() || rules.isEmpty()) {
            errors.add("rules must be a non-empty list");
        }
        for (int i = 0; i < rules.size(); i++) {
            JsonNode rule = rules.get(i);
            String at = "rules[" + i + "].";
            if (text(rule, "name") == null || text(rule, "rationale") == null) {
                errors.add(at + "name and rationale are required");
            }
            if (!OUTCOMES.containsKey(rule.path("action").asText())) {
                errors.add(at + "action must be one of " + OUTCOMES.keySet());
            }
            if (rule.has("decision_type") && text(rule, "decision_type") == null) {
                errors.add(at + "decision_type must be text");
            }
            if (rule.has("max_amount") && !rule.get("max_amount").isNumber()) {
                errors.add(at + "max_amount must be a number");
            }
        }
        return errors;
    }

    private JsonNode encode(JsonNode bundle) throws IOException {
        List<String> errors = validate(bundle);
        ObjectNode answer = object().put("accepted", errors.isEmpty()).put("service", SERVICE).put("protocol_version", "1");
        if (!errors.isEmpty()) {
            return answer.set("errors", MAPPER.valueToTree(errors));
        }
        String orgId = bundle.get("org_id").asText().toLowerCase();
        bundlesByOrg.computeIfAbsent(orgId, key -> new ArrayList<>()).add(bundle);
        return answer.put("artifact", Base64.getEncoder().encodeToString(MAPPER.writeValueAsBytes(bundle)))
            .put("artifact_id", "art_" + ++sequence)
            .put("org_id", orgId)
            .put("received_at", Instant.now().toString());
    }

    private JsonNode evaluate(JsonNode request, String idempotencyKey) throws IOException, GeneralSecurityException {
        if (idempotencyKey != null && answersByIdempotencyKey.containsKey(idempotencyKey)) {
            return answersByIdempotencyKey.get(idempotencyKey);
        }
        long started = System.nanoTime();
        List<JsonNode> bundles = bundlesByOrg.getOrDefault(request.path("org_id").asText().toLowerCase(), List.of());
        JsonNode bundle = null;
        for (JsonNode candidate : bundles) {
            if (candidate.path("active").asBoolean(true)) {
                bundle = candidate;
            }
        }
        long number = ++sequence;
        String evaluationId = "eval_" + number;
        String dossierId = "dos_" + number;
        ObjectNode answer = object().put("evaluation_id", evaluationId).put("dossier_id", dossierId);
        String outcome = "ESCALATE";
        String reason;
        String explanation;
        if (bundle == null) {
            reason = bundles.isEmpty() ? "missing_org_policy_bundle" : "no_active_org_policy_bundle";
            explanation = "No active policy bundle for this organization.";
            answer.putObject("policy_guard").put("reason", reason);
        } else {
            JsonNode rule = matchingRule(bundle, request);
            reason = rule == null ? "no_matching_rule" : "matched_rule";
            ObjectNode evaluation = answer.putObject("policy_evaluation").put("resolution", reason);
            explanation = "No rule of policy " + bundle.get("policy_version").asText() + " matched.";
            if (rule != null) {
                outcome = OUTCOMES.get(rule.get("action").asText());
                explanation = rule.get("name").asText() + ": " + rule.get("rationale").asText();
                evaluation.put("selected_rule_name", rule.get("name").asText())
                    .put("selected_rule_rationale", rule.get("rationale").asText())
                    .put("selected_rule_action", rule.get("action").asText());
            }
            answer.put("policy_version", bundle.get("policy_version").asText());
        }
        answer.put("outcome", outcome).set("mode", request.get("mode"));
        JsonNode given = signingKey == null ? answer : signed(answer, outcome, reason, explanation, started);
        ObjectNode dossier = object().put("evaluation_id", evaluationId).put("dossier_id", dossierId);
        dossier.set("request", request);
        dossier.set("answer", given);
        dossiers.put(evaluationId, dossier);
        dossiers.put(dossierId, dossier);
        if (idempotencyKey != null) {
            answersByIdempotencyKey.put(idempotencyKey, given);
        }
        return given;
    }

    /**
     * The first rule whose conditions all hold; a max_amount holds only for a request amount at
     * most that high.
     */
    private static JsonNode matchingRule(JsonNode bundle, JsonNode request) {
        for (JsonNode rule : bundle.get("rules")) {
            boolean typeHolds = !rule.has("decision_type")
                || rule.get("decision_type").asText().equals(request.path("decision_type").asText());
            boolean amountHolds = !rule.has("max_amount")
                || request.path("amount").isNumber() && request.get("amount").asDouble() <= rule.get("max_amount").asDouble();
            if (typeHolds && amountHolds) {
                return rule;
            }
        }
        return null;
    }

    /**
     * The finished-decision form, signed over its fields in this order, as the client rebuilds
     * them.
     */
    private ObjectNode signed(ObjectNode answer, String outcome, String reason, String explanation, long started)
        throws IOException, GeneralSecurityException {
        ObjectNode decision = object().put("decision_id", answer.get("evaluation_id").asText()).put("status", STATUSES.get(outcome));
        decision.putArray("reason_codes").add("OUTCOME_" + outcome).add(reason.toUpperCase());
        decision.put("explanation", explanation).put("latency_ms", (System.nanoTime() - started) / 1_000_000);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        signer.update(MAPPER.writeValueAsBytes(decision));
        decision.putObject("signature").put("algorithm", "Ed25519").put("value", Base64.getEncoder().encodeToString(signer.sign()));
        return decision;
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isTextual() && !value.asText().isBlank() ? value.asText() : null;
    }

    private static ObjectNode error(String message, String requestId) {
        return object().put("message", message).put("request_id", requestId);
    }

    private static ObjectNode object() {
        return MAPPER.createObjectNode();
    }
}
