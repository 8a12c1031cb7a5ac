/*
 * Observable subclass that makes the protected setChanged public, so outside code can mark a
 * change before calling notifyObservers.
 */
package app.callerid;

import java.util.Observable;

public final class ChangeNotifier extends Observable
{
    public final void markChanged()
    {
        this.setChanged();
    }
}
