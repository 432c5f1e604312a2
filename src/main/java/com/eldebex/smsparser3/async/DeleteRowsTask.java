/*
 * Resets the first given variable in the database by its uuid, off the main thread. When done, it
 * runs the optional callback on the main thread. execute() needs at least one variable.
 */
package com.eldebex.smsparser3.async;

import android.os.AsyncTask;

import com.eldebex.smsparser3.database.DatabaseManager;
import com.eldebex.smsparser3.model2.Variable2;

public final class DeleteRowsTask extends AsyncTask<Variable2, Void, Object> {

    private Runnable callback;

    public DeleteRowsTask(Runnable callback) {
        this.callback = callback;
    }

    private static Void deleteRows(Variable2... vars) {
        DatabaseManager.getInstance().resetVariable(vars[0].getUuid());
        return null;
    }

    @Override
    protected final Object doInBackground(Variable2... objArr) {
        return deleteRows(objArr);
    }

    @Override
    protected final void onPostExecute(Object obj) {
        if (this.callback != null) {
            this.callback.run();
        }
    }
}
