/*
 * Package-private implementation of o that holds one ThreadLocal, new for each holder.
 */
package c;

final class ThreadLocalHolder implements o
{
    final ThreadLocal threadLocal;

    ThreadLocalHolder()
    {
        this.threadLocal = new ThreadLocal();
    }
}
