package au.alrevo;

import android.app.Service;

/**
 * Implemented by the activity with the service class it starts as T; the activity reads T from its
 * declaration.
 */
public interface EMILauncherController<T extends Service> {
}
