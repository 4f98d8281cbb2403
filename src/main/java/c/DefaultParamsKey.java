/*
 * Fixed set of typed keys, each pairing a string name with a parameter class. The constructor is
 * private, so the two constants below are the only instances.
 */
package c;

public final class DefaultParamsKey
{
    public static final DefaultParamsKey DH_DEFAULT_PARAMS = new DefaultParamsKey("dhDefaultParams", org.bouncycastle.crypto.params.DHParameters.class);
    public static final DefaultParamsKey DSA_DEFAULT_PARAMS = new DefaultParamsKey("dsaDefaultParams", org.bouncycastle.crypto.params.DSAParameters.class);
    final String name;
    final Class paramsClass;

    private DefaultParamsKey(String name, Class paramsClass)
    {
        this.name = name;
        this.paramsClass = paramsClass;
    }
}
