package com.fenratra.ai.qa.dto;

/**
 * Reference chip delivered to the UI, resolved from a path the model cited.
 *
 * @param title display label for the chip
 * @param path  cited path the chip links to
 * @param type  chip kind
 */
public record QaReference(String title, String path, String type)
{
}
