/*
 * Marker interface that ThreadLocalHolder implements; it declares no members.
 */
package c;

interface o
{
}
