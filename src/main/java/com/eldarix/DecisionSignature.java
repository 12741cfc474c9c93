package com.eldarix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown fields are ignored, like DecisionResponse; the value is Base64 of the signature bytes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DecisionSignature {
    private String algorithm;
    private String value;

    public String getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
