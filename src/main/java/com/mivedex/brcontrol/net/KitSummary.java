/*
 * Immutable kit description holding an id, a display name and the icon stack as a string.
 */
package com.mivedex.brcontrol.net;

public record KitSummary(String id, String displayName, String iconStack) {
}
