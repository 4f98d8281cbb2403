/*
 * Marker interface that DefaultImpl implements; it declares no members.
 */
package c;

interface c_2
{
}
