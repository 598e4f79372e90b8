/*
 * Declares a final class with no members, so it carries no behaviour.
 */
package jp.ralvovik.model;

public final class ImportanceLevels {
}
