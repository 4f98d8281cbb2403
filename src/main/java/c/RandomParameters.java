/*
 * Abstract base that keeps the SecureRandom after passing it through h_2.b, plus a strength fixed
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
        this.random = h_2.b(random);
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
