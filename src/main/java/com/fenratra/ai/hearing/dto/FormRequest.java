/*
 * Describes a form for the client to show; only the choice kind is built here, single-select
 * unless multi is passed.
 */
package com.fenratra.ai.hearing.dto;

import java.util.List;

public record FormRequest(String kind, List<String> choiceOptions, boolean multi) {

    public static final String KIND_CHOICE = "choice";

    public static FormRequest choice(List<String> choiceOptions) {
        return choice(choiceOptions, false);
    }

    public static FormRequest choice(List<String> choiceOptions, boolean multi) {
        return new FormRequest(KIND_CHOICE, choiceOptions, multi);
    }
}
