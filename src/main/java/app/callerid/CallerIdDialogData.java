/*
 * Mutable holder for a dialog's title, its message and the CallerIdActivity.DialogCallback tied to
 * it. All three start null and are read and written through plain accessors with no checks.
 */
package app.callerid;

import com.calldorado.android.ui.CallerIdActivity;

public final class CallerIdDialogData
{
    private CallerIdActivity.DialogCallback callback;
    private String title;
    private String message;

    public final CallerIdActivity.DialogCallback getCallback()
    {

        return this.callback;
    }

    public final void setCallback(CallerIdActivity.DialogCallback callback)
    {
        this.callback = callback;
    }

    public final String getTitle()
    {

        return this.title;
    }

    public final void setTitle(String title)
    {
        this.title = title;
    }

    public final String getMessage()
    {

        return this.message;
    }

    public final void setMessage(String message)
    {
        this.message = message;
    }
}
