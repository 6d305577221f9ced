/*
 * Stand-in for the WMA (JSR 120) interface, which no registry serves: only the member the game
 * calls. The emulator has no sms: service, so no message is ever sent through it.
 */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);
}
