/*
 * Applies a collection of mask-editing commands to a stored index file and saves the edited file.
 */
package com.jalrenor.ph.index.index;

import com.jalrenor.ph.acl.exception.PackageException;
import com.jalrenor.ph.index.command.ModifyIndexCommand;

import java.io.IOException;
import java.util.Collection;

public interface IndexEditor {

	void applyOperationToMask(Collection<ModifyIndexCommand> maskOperations) throws IOException, PackageException;
}
