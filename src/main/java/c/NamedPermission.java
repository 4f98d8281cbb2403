/*
 * Permission whose identity is a set holding only its name, added once by the constructor.
 * Equality, hash code and the actions string are all taken from that set. A NamedPermission
 * implies another when the names are equal or this set contains all of the other's names.
 */
package c;

import java.security.Permission;
import java.util.HashSet;

public final class NamedPermission extends Permission
{
    private final HashSet names = new HashSet();

    public NamedPermission(String name)
    {
        super(name);
        this.names.add(name);
    }

    public final boolean equals(Object obj)
    {
        if (obj instanceof NamedPermission)
        {
            NamedPermission other = (NamedPermission)obj;

            if (this.names.equals(other.names))
            {
                return true;
            }
        }

        return false;
    }

    public final String getActions()
    {
        // The set's toString output: a permission named "read" reports "[read]".
        return this.names.toString();
    }

    public final int hashCode()
    {
        return this.names.hashCode();
    }

    public final boolean implies(Permission permission)
    {
        if (permission instanceof NamedPermission)
        {
            NamedPermission other = (NamedPermission)permission;

            if (this.getName().equals(other.getName()))
            {
                return true;
            }

            if (this.names.containsAll(other.names))
            {
                return true;
            }
        }

        return false;
    }
}
