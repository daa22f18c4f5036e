/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * the game calls. The emulator has no "sms" connection, so Connector.open("sms://...") fails and
 * no message is ever sent: the SMS billing answers unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
