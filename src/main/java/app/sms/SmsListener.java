/*
 * Notified after each send attempt with the stripped number, text, port and outcome.
 */
package app.sms;

public interface SmsListener {
    public void onSent(final String number,final String message,final String port,final boolean result);
}
