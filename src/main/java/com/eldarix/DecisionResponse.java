/*
 * Receives a decision result that Jackson fills through its setters; JSON fields with no matching
 * property are ignored rather than failing. Besides the decision id and status it keeps reason
 * codes, explanation, dossier link, signature, latency and the raw protocol node, and isAllowed
 * reduces the status to a yes or no.
 */
package com.eldarix;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DecisionResponse {
    /**
     * Read from decision_id, or from decisionId when the payload uses that spelling.
     */
    @JsonProperty("decision_id")
    @JsonAlias("decisionId")
    private String decisionId;
    private DecisionStatus status;
    @JsonProperty("reason_codes")
    private List<String> reasonCodes = new ArrayList<>();
    private String explanation;
    @JsonProperty("dossier_url")
    private String dossierUrl;
    private DecisionSignature signature;
    @JsonProperty("latency_ms")
    private Long latencyMs;
    /**
     * Left as an untyped tree, so its shape is not checked here.
     */
    private JsonNode protocol;

    public String getDecisionId() {
        return decisionId;
    }

    public void setDecisionId(String decisionId) {
        this.decisionId = decisionId;
    }

    public DecisionStatus getStatus() {
        return status;
    }

    public void setStatus(DecisionStatus status) {
        this.status = status;
    }

    public List<String> getReasonCodes() {
        return reasonCodes;
    }

    /**
     * A null from the payload becomes an empty list, so getReasonCodes never returns null.
     */
    public void setReasonCodes(List<String> reasonCodes) {
        this.reasonCodes = reasonCodes == null ? new ArrayList<>() : reasonCodes;
    }

    public String getExplanation() {
        return explanation;
    }

    public void setExplanation(String explanation) {
        this.explanation = explanation;
    }

    public String getDossierUrl() {
        return dossierUrl;
    }

    public void setDossierUrl(String dossierUrl) {
        this.dossierUrl = dossierUrl;
    }

    public DecisionSignature getSignature() {
        return signature;
    }

    public void setSignature(DecisionSignature signature) {
        this.signature = signature;
    }

    public Long getLatencyMs() {
        return latencyMs;
    }

    public void setLatencyMs(Long latencyMs) {
        this.latencyMs = latencyMs;
    }

    public JsonNode getProtocol() {
        return protocol;
    }

    public void setProtocol(JsonNode protocol) {
        this.protocol = protocol;
    }

    /**
     * Excluded from serialization; false when status is null or anything other than ALLOW.
     */
    @JsonIgnore
    public boolean isAllowed() {
        return status == DecisionStatus.ALLOW;
    }
}
