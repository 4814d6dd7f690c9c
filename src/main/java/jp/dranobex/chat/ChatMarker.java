/*
 * Declares an empty final class with no fields or methods.
 */
package jp.dranobex.chat;

public final class ChatMarker {
}
