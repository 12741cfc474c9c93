/*
 * Walks through the client end to end: it posts a two-rule payment policy bundle, evaluates
 * payments of 40 and 2500 EUR and prints each outcome, then enforces both with a callback. The
 * allowed payment returns the callback's value; the blocked one throws, and its decision id then
 * fetches the dossier.
 */
package com.eldarix.example;

import com.eldarix.Action;
import com.eldarix.Actor;
import com.eldarix.DecisionRequest;
import com.eldarix.DecisionResponse;
import com.eldarix.EldarixBlockedException;
import com.eldarix.EldarixClient;
import com.eldarix.EldarixExecutionResult;
import com.eldarix.PolicyEncodingResponse;

import java.util.List;
import java.util.Map;

/**
 * Encodes a policy bundle, evaluates two payments and enforces them. Settings, from the
 * environment: ELDARIX_BASE_URL (default http://127.0.0.1:8080) and ELDARIX_API_KEY (default
 * dev-key), which are the API stand-in's defaults.
 */
public final class QuickStart {
    private static final String ORG_ID = "3f2b8c1e-4d5a-4b6c-8d7e-9f0a1b2c3d4e";

    public static void main(String[] args) {
        EldarixClient client = EldarixClient.builder()
            .baseUrl(System.getenv().getOrDefault("ELDARIX_BASE_URL", "http://127.0.0.1:8080"))
            .apiKey(System.getenv().getOrDefault("ELDARIX_API_KEY", "dev-key"))
            .build();

        // Rules are tried first to last in EldarixApiStub, so order matters: small-payments
        // catches amounts up to and including 100, and large-payments, having no max_amount, takes
        // every other payment.
        PolicyEncodingResponse encoded = client.policies().encode(Map.of(
            "org_id", ORG_ID,
            "policy_version", "payments-v1",
            "rules", List.of(
                Map.of("name", "small-payments", "rationale", "Payments up to 100 EUR may run unattended",
                    "action", "auto_approve", "decision_type", "payment", "max_amount", 100),
                Map.of("name", "large-payments", "rationale", "Larger payments need a person",
                    "action", "auto_reject", "decision_type", "payment"))));
        System.out.println("Bundle accepted: " + encoded.isAccepted() + " as " + encoded.getArtifactId());

        // With the rules above, 40 falls under small-payments (auto_approve), while 2500 fails its
        // max_amount and lands on large-payments, whose auto_reject comes back as BLOCK.
        for (int amount : new int[] {40, 2500}) {
            DecisionResponse decision = client.evaluate(payment(amount));
            System.out.println(amount + " EUR: " + decision.getStatus() + " " + decision.getReasonCodes()
                + " " + decision.getExplanation());
        }

        EldarixExecutionResult<String> paid = client.enforce(payment(40), decision -> "paid 40 EUR");
        System.out.println("Allowed and run: " + paid.getResult());
        try {
            // The 2500 payment is blocked, so enforce throws EldarixBlockedException and the
            // callback never runs; the exception carries the decision id used for the dossier
            // call.
            client.enforce(payment(2500), decision -> "paid 2500 EUR");
        } catch (EldarixBlockedException blocked) {
            System.out.println("Blocked: " + blocked.getExplanation());
            System.out.println("Dossier: " + client.createDossier(blocked.getDecisionId()));
        }
    }

    private static DecisionRequest payment(int amount) {
        return DecisionRequest.builder()
            .tenantId(ORG_ID)
            .actor(Actor.aiAgent("payments-agent"))
            .action(Action.of("payment").amount(amount).currency("EUR"))
            .build();
    }
}
