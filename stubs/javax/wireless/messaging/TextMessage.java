/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: only the member the game
 * calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String text);
}
