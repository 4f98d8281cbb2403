/*
 * Digest contract: feed bytes through either update, then doFinal writes the result at outOff;
 * reset clears state.
 */
package c;

public interface Digest
{
  public String getAlgorithmName();
  public int getDigestSize();
  public void update(byte in);
  public void update(byte in[], int inOff, int len);
  public int doFinal(byte out[], int outOff);
  public void reset();
}
