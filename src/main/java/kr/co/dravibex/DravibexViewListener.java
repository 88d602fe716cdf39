/*
 * A callback through which a view reports a contents event.
 */
package kr.co.dravibex;

public interface DravibexViewListener {
	void onTrigger(DravibexConstans.ContentsEvent event);
}
