/*
 * Copies one entity off the main thread and passes the copy to an optional listener on the main
 * thread. Only the first argument is copied, with copy(true). If the copy throws
 * CloneNotSupportedException, the trace is printed and the listener receives null.
 */
package com.eldebex.smsparser3.async;

import android.os.AsyncTask;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.eldebex.smsparser3.model2.Entity;

public final class CloneTask extends AsyncTask<Entity, Void, Object> {

    private CloneListener listener;

    public interface CloneListener {
        void onCloned(Entity entity);
    }

    public CloneTask(CloneListener listener) {
        this.listener = listener;
    }

    private static Entity cloneItems(Entity... items) {
        // execute() needs at least one entity; an empty argument array throws here.
        Entity item = items[0];
        try {
            return item.copy(true);
        } catch (CloneNotSupportedException e) {
            ThrowableExtension.printStackTrace(e);
            return null;
        }
    }


    @Override
    protected final Object doInBackground(Entity... items) {
        return cloneItems(items);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Entity item = (Entity) result;
        // The listener is optional; with none, the copy is dropped.
        if (listener != null) {
            listener.onCloned(item);
        }
    }
}
