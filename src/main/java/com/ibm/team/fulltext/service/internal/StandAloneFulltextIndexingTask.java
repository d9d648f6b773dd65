/*
 * Scheduled task that checks whether the full-text index base directory exists and, if it is
 * missing, asks the text indexer service to rebuild the text indexes. After one rebuild attempt it
 * sets a flag that makes the fixed delay -1.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.internal.index.IndexConfig;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.migration.textindex.ITextIndexerService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;

import java.io.File;

import org.apache.log4j.Logger;

@AwareOfApplicationMigrationMode
public class StandAloneFulltextIndexingTask extends AbstractAutoScheduledTask {
    private static final String ID = "standAloneIndexingTask";

    /**
     * Returns 15 until a rebuild has been attempted, then -1.
     */
    public long getFixedDelay() {
        if (disabled) {
            return -1;
        } else {
            return 15;
        }
    }

    // Set once a rebuild has been attempted, so the task is not scheduled again
    private boolean disabled = false;

    @Override
    public String getTaskId() {
        return ID;
    }

    @Override
    protected void runTask() {
        if (isIndexMissing()) {
            try {
                getService(ITextIndexerService.class).rebuildTextIndexes(true);
            } catch (TeamRepositoryException e) {
                Logger.getLogger(StandAloneFulltextIndexingTask.class).error(e.getMessage(), e);
            } finally {
                // Set in finally so a rebuild that throws also disables the task; the error is
                // only logged and never retried.
                disabled = true;
            }
        }
    }

    private boolean isIndexMissing() {
        String indexBaseLocation = IndexConfig.getIndexLocation(null);
        File indexBaseDir = new File(indexBaseLocation);
        // A path that exists but is a regular file also counts as missing and triggers a rebuild.
        if (indexBaseDir.exists() && indexBaseDir.isDirectory()) {
            return false;
        }
        return true;
    }

}
