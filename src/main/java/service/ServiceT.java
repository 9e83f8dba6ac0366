/*
 * Service whose creation adds an AppWorker with a null second argument; a failure to add is only
 * printed.
 */
package service;

import au.service.AUService;

public class ServiceT extends AUService  {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            _AddWorker(AppWorker.class, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
