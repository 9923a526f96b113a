/*
 * Pairs an attribute name with the class used to cast its stored value.
 */
package com.fenratra.ai.session;

public record SessionAttributeKey<T>(String name, Class<T> type) {
}
