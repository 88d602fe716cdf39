/*
 * Empty abstract base class that declares no fields or methods.
 */
package kr.co.dravibex;

public abstract class DravibexBase
{

}
