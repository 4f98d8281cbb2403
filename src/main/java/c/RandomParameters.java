/*
 * Abstract base that keeps the SecureRandom after passing it through CryptoServicesRegistrar.getSecureRandom, plus a strength fixed
 * at 255, and exposes both through getters.
 */
package c;

import java.security.SecureRandom;

public abstract class RandomParameters
{
    private SecureRandom random;
    private int strength;

    public RandomParameters(SecureRandom random)
    {
        this.random = org.bouncycastle.crypto.CryptoServicesRegistrar.getSecureRandom(random);
        this.strength = 255;
    }

    public SecureRandom getRandom()
    {
        return this.random;
    }

    public int getStrength()
    {
        return this.strength;
    }
}
