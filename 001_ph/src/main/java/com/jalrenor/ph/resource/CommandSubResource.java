/*
 * Gives command-style endpoints the servlet request, the shared package-handler service and a root
 * command string, all fixed at construction. Unlike repository-bound endpoints, it holds no
 * repository.
 */
package com.jalrenor.ph.resource;

import com.jalrenor.ph.repository.PackageDiscriminator;
import com.jalrenor.ph.service.PackageHandlerService;

import javax.servlet.http.HttpServletRequest;

/**
 * Base class for a command endpoint of the package-handler APIs.
 * @param <T> Repository type that the command should be executed on.
 */
public abstract class CommandSubResource<T extends PackageDiscriminator> extends SubResource<T> {

    public static final String COMMAND = "command";
    protected final PackageHandlerService packageHandlerService;
    protected final String rootCommand;


    /**
     * Stores both references exactly as passed, with no null checks.
     */
    protected CommandSubResource(HttpServletRequest request, PackageHandlerService packageHandlerService, String rootCommand) {
        super(request);
        this.packageHandlerService = packageHandlerService;
        this.rootCommand = rootCommand;
    }
}
