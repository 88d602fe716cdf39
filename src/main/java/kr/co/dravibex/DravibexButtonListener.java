package kr.co.dravibex;

public interface DravibexButtonListener
{
	/**
	 * v is the button index: 0 close, 1 replay, 2 sound.
	 */
	void onButtonClick(int v);
}
