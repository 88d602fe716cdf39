package kr.co.dravibex;

/**
 * Concrete subclass of DravibexBase with no members of its own.
 */
public final class DravibexStub extends DravibexBase {}
