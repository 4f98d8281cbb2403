/*
 * Marker interface that c.CompositeDigest extends; it declares no members.
 */
package g;

public interface a_2
{
}
