/*
 * Callback that takes each sensor reading as a mode tag and a text value.
 */
package kr.co.dravibex.sensor;

public interface ReadingListener {
    void onReading(String mode, String value);
}
