/*
 * Contract for a long-lived service: report whether it runs, and stop it.
 */
package oz.zomg.fileaxy._common.service;

import oz.zomg.fileaxy._common.Design;

public interface Serviceable
    extends Design.Service
{
    boolean isBegun();

    void end();
    }
