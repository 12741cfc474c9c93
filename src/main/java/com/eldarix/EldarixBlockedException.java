/*
 * An exception built from a blocked decision's response, with its explanation as the message. The
 * constructor reads the response's identifier, status, reason codes, explanation and dossier URL
 * into fields and also keeps the whole response.
 */
package com.eldarix;

import java.util.List;

/**
 * Thrown when a decision is blocked.
 */
public class EldarixBlockedException extends EldarixException {

    private final String decisionId;
    private final DecisionStatus status;
    private final List<String> reasonCodes;
    private final String explanation;
    private final String dossierUrl;
    private final DecisionResponse response;

    public EldarixBlockedException(DecisionResponse response) {
        // The response must not be null, because the constructor calls its getters.
        super(response.getExplanation());
        this.decisionId = response.getDecisionId();
        this.status = response.getStatus();
        this.reasonCodes = response.getReasonCodes();
        this.explanation = response.getExplanation();
        this.dossierUrl = response.getDossierUrl();
        // The whole response is kept so callers can reach response data that has no field of its
        // own here.
        this.response = response;
    }

    public String getDecisionId() {
        return decisionId;
    }

    public DecisionStatus getStatus() {
        return status;
    }

    public List<String> getReasonCodes() {
        return reasonCodes;
    }

    public String getExplanation() {
        return explanation;
    }

    public String getDossierUrl() {
        return dossierUrl;
    }

    public DecisionResponse getResponse() {
        return response;
    }
}
