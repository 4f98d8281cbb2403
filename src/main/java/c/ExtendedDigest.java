/*
 * Adds getByteLength to the Digest contract; everything else is inherited.
 */
package c;

public interface ExtendedDigest extends Digest
{
  public int getByteLength();
}
