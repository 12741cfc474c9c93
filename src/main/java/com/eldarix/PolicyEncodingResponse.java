/*
 * Holds the reply to a policy bundle submission, filled by Jackson from a JSON tree; unknown
 * fields are skipped so extra fields in the reply do not break conversion.
 */
package com.eldarix;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyEncodingResponse {
    /**
     * Primitive, so a reply without an accepted field reads as false rather than null.
     */
    private boolean accepted;
    private String service;
    /**
     * Each annotated field binds a snake_case JSON name, such as protocol_version, to its
     * camelCase accessor pair.
     */
    @JsonProperty("protocol_version")
    private String protocolVersion;
    private String artifact;
    @JsonProperty("artifact_id")
    private String artifactId;
    @JsonProperty("org_id")
    private String orgId;
    /**
     * Kept as the raw string from the reply; no date parsing happens here.
     */
    @JsonProperty("received_at")
    private String receivedAt;

    public boolean isAccepted() {
        return accepted;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getArtifact() {
        return artifact;
    }

    public void setArtifact(String artifact) {
        this.artifact = artifact;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(String receivedAt) {
        this.receivedAt = receivedAt;
    }
}
