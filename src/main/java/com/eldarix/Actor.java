/*
 * Builds actor descriptions as small maps holding an "id" and a "type". The three named factories
 * pass fixed type strings to of().
 */
package com.eldarix;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Actor type convenience builder.
 */
public final class Actor {

    /**
     * The private constructor stops instantiation, so only the static factories are used.
     */
    private Actor() {
    }

    public static Map<String, Object> aiAgent(String id) {
        return of(id, "AI_AGENT");
    }

    public static Map<String, Object> tradingBot(String id) {
        return of(id, "TRADING_BOT");
    }

    public static Map<String, Object> service(String id) {
        return of(id, "SERVICE");
    }

    public static Map<String, Object> of(String id, String type) {
        // With a LinkedHashMap, "id" always iterates before "type".
        Map<String, Object> actor = new LinkedHashMap<>();
        actor.put("id", id);
        actor.put("type", type);
        return actor;
    }
}
