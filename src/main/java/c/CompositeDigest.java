/*
 * Combines ExtendedDigest with g.a_2 and declares no methods of its own.
 */
package c;

public interface CompositeDigest extends ExtendedDigest,g.a_2
{
}
