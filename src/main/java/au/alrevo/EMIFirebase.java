package au.alrevo;

import java.util.HashMap;

/**
 * Implemented by the activity that takes Firebase pushes: the parameters that register its token
 * with the backend and the notification channels to create.
 */
public interface EMIFirebase {

    HashMap<String, Object> _GetTokenParams();

    HashMap<String, HashMap<String, String>> _GetNotificationsConfig();
}
