/*
 * Package-private class that implements c_2 and adds no members.
 */
package c;

final class DefaultImpl implements c_2
{
}
