// Stand-in for the host's work queue item; a batch lists the item itself and the items merged into it.
package org.talleto.workqueue;

import java.util.ArrayList;
import java.util.List;

public abstract class WorkItem {
    private final List<WorkItem> identicalWorkItems = new ArrayList<>(List.of(this));

    protected WorkItem() {
    }

    public abstract String getUniqueKey();

    public List<WorkItem> getIdenticalWorkItems() {
        return identicalWorkItems;
    }
}
