/*
 * Builds an action description as an ordered string-keyed map whose first entry is always "type".
 * Callers start with of() and chain the setters, each of which writes one key and returns the same
 * instance.
 */
package com.eldarix;

import java.util.LinkedHashMap;

/**
 * Action builder helper.
 */
public final class Action extends LinkedHashMap<String, Object> {

    private Action(String type) {
        super();
        // Putting "type" in the constructor makes it the first key, since a LinkedHashMap iterates
        // keys in insertion order.
        put("type", type);
    }

    public static Action of(String type) {
        return new Action(type);
    }

    public Action resource(String resource) {
        // Calling a setter again replaces the value but keeps the key in its original position.
        put("resource", resource);
        return this;
    }

    public Action amount(Number amount) {
        put("amount", amount);
        return this;
    }

    public Action currency(String currency) {
        put("currency", currency);
        return this;
    }

    public Action instrument(String instrument) {
        put("instrument", instrument);
        return this;
    }

    public Action side(String side) {
        put("side", side);
        return this;
    }

    public Action notional(Number notional) {
        put("notional", notional);
        return this;
    }

    public Action leverage(Number leverage) {
        put("leverage", leverage);
        return this;
    }
}
