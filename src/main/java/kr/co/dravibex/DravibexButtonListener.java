package kr.co.dravibex;

public interface DravibexButtonListener
{
	/**
	 * The button index: 0 close, 1 replay, 2 sound.
	 */
	void onButtonClick(int index);
}
