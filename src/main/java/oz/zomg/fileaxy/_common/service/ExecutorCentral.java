/*
 * Holds one shared cached thread pool, which creates threads on demand and reuses idle ones.
 */
package oz.zomg.fileaxy._common.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorCentral
{
    private ExecutorCentral() {}
    
    public static final ExecutorService UNLIMITED_SERVICE = Executors.newCachedThreadPool();
    }
