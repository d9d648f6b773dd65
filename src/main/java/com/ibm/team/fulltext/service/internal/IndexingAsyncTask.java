/*
 * Indexes a batch of information artifacts once the outermost transaction has finished. Both
 * callbacks read the first data element as an AsyncParam whose parameter is the artifact
 * collection. On success the batch goes to the IndexManagerImpl singleton, and the per-type
 * modification times collected while indexing are then stored as the last indexed times. On
 * failure nothing is indexed. In both cases any ContentInformationArtifact in the batch is
 * disposed at the end.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.foundation.common.internal.model.AsyncParam;
import com.ibm.team.fulltext.common.FulltextException;
import com.ibm.team.fulltext.service.internal.index.IIndexManager;
import com.ibm.team.fulltext.service.internal.index.IndexManagerImpl;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.fulltext.service.ContentInformationArtifact;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.migration.AwareOfApplicationMigrationMode;
import com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * Indexes information artifacts asynchronously once the outermost
 * transaction has completed.
 */
@AwareOfApplicationMigrationMode
public class IndexingAsyncTask extends AbstractPostOutermostTransactionTask {

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.INestedService#getTaskId()
     */
    public String getTaskId() {
        return "asyncIndexing"; //$NON-NLS-1$
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask#transactionFailed(org.eclipse.emf.ecore.EObject[])
     */
    public void transactionFailed(EObject[] data) {
        // Only data[0] is read, and the cast of its parameter to a collection is unchecked.
        AsyncParam param = (AsyncParam) data[0];
        Collection<IInformationArtifact> artifacts = (Collection<IInformationArtifact>) param.getParameter();
        dispose(artifacts);
    }

    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.async.AbstractPostOutermostTransactionTask#transactionSucceeded(org.eclipse.emf.ecore.EObject[], boolean)
     */
    public void transactionSucceeded(EObject[] data, boolean wasReadOnly) {
        AsyncParam param = (AsyncParam) data[0];
        Collection<IInformationArtifact> artifacts = (Collection<IInformationArtifact>) param.getParameter();
        
        try {
			//Index the information artifacts and record the last indexed times.
            final IIndexManager indexManager = IndexManagerImpl.getInstance();
            // The index call fills this map, and storeLastIndexedTime then writes it out, so the
            // two calls must stay in this order.
            Map<String, Long> mapTypeToModified = new HashMap<String, Long>();
			indexManager.index(artifacts, false, getService(IContextManagerService.class), mapTypeToModified, null);
			indexManager.storeLastIndexedTime(mapTypeToModified);
		} catch (FulltextException e) {
		    // A FulltextException is logged rather than rethrown, so control still reaches
		    // dispose; other exceptions escape before it.
		    getLog().error(Messages.getString("IndexingAsyncTask.ERROR_ASYNC_INDEXING"), e); //$NON-NLS-1$
		}
		dispose(artifacts);
    }
    
    private void dispose(Collection<IInformationArtifact> artifacts) {
        //if any of the artifacts implement disposable, dispose
        for (IInformationArtifact artifact : artifacts) {
            // Only ContentInformationArtifact instances are disposed; artifacts of any other type
            // are left as they are.
            if( artifact instanceof ContentInformationArtifact ) {
                ((ContentInformationArtifact)artifact).dispose();
            }
        }
    }
    
}
