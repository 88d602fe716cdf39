package kr.co.dravibex;

public interface DravibexFinishListener {
	/**
	 * Called once a dravibex sequence finishes.
	 */
	void onFinished();
}
