/*
 * Outcomes a decision can carry; only ALLOW counts as allowed in DecisionResponse.
 */
package com.eldarix;

public enum DecisionStatus {
    ALLOW,
    BLOCK,
    ESCALATE,
    REVIEW_REQUIRED,
    ERROR
}
