/*
 * Keeps the running plugin reachable through a static field and collects the contributions to the
 * indexing participant extension point. The constructor stores the instance in that field and stop
 * clears it, so getDefault returns null before construction and after stop.
 * getIndexingParticipants asks the extension registry for the extension point and wraps each
 * configuration element of each extension in an IndexingParticipantProxy, together with the
 * element's type attribute. The proxy creates the participant only when getIndexingParticipant is
 * first called, from the element's first extensionService child, and then caches it.
 */
package com.ibm.team.fulltext.service.internal;

import com.ibm.team.fulltext.service.IIndexingParticipant;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.RegistryFactory;
import org.osgi.framework.BundleContext;

/**
 * Some friendly services and plugin startup.
 *
 */
public class FulltextServicePlugin extends Plugin {
    /** Plug-in id */
    public static final String PLUGIN_ID = "com.ibm.team.fulltext.service"; //$NON-NLS-1$

    /**
     * Assigned in the constructor and reset to null in stop; getDefault returns whatever it holds
     * at that moment.
     */
    private static FulltextServicePlugin fgPlugin;
        
    /**
     * Id of the extension point that getIndexingParticipants reads; the constants below name the
     * child element and attributes inside each contribution.
     */
    private static final String INDEX_PARTICIPANT_EXTENSION_POINT_ID = "com.ibm.team.fulltext.service.indexingParticipant"; //$NON-NLS-1$
    private static final String EXTENSIONSERVICE_EXTENSION_NAME = "extensionService"; //$NON-NLS-1$
    private static final String INDEX_PARTICIPANT_ID_ATTRIBUTE = "id"; //$NON-NLS-1$
    private static final String INDEX_PARTICIPANT_TYPE_ATTRIBUTE = "type";  //$NON-NLS-1$
    
    /**
     * Default constructor
     */
    public FulltextServicePlugin() {
        // The plugin framework creates this instance, so the static field is set before start
        // runs.
        fgPlugin = this;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Cleared before super.stop so that getDefault no longer hands out a stopping plugin.
        fgPlugin = null;
        super.stop(context);
    }
    
    /**
     * @return the singleton plugin instance.
     */
    public static FulltextServicePlugin getDefault() {
        return fgPlugin;
    }


    /**
     * @return a collection of the registered <code>IIndexingParticipant</code>s.
     * @throws CoreException
     * @throws TeamServiceRegistryException
     */
    public Collection<IndexingParticipantProxy> getIndexingParticipants() 
            throws CoreException, TeamServiceRegistryException {
        // Built afresh on every call, so each call yields new proxies whose cached participants
        // are not shared with proxies from earlier calls; the proxy defines no equals, so no
        // element is dropped as a duplicate.
        Collection<IndexingParticipantProxy> indexingParticipants = new HashSet<IndexingParticipantProxy>();
        
        IExtensionRegistry registry = RegistryFactory.getRegistry();
        IExtensionPoint indexingParticipantExt = registry.getExtensionPoint(INDEX_PARTICIPANT_EXTENSION_POINT_ID);
        
        // When nothing defines the extension point, the loop is skipped and an empty set is
        // returned instead of an error.
        if( indexingParticipantExt != null ) {
            for (IExtension extension : indexingParticipantExt.getExtensions()) {
                for (IConfigurationElement configurationElement : extension.getConfigurationElements()) {
                    // The Eclipse registry returns null for a missing attribute, in which case
                    // getType on the proxy returns null.
                    final String participantType = configurationElement.getAttribute(INDEX_PARTICIPANT_TYPE_ATTRIBUTE);
                    IndexingParticipantProxy participant = new IndexingParticipantProxy(configurationElement, participantType);
                    indexingParticipants.add(participant);
                }
            }
        }
        return indexingParticipants;
    }
    
    /**
     * Wrapper around the indexing participant
     */
    public static class IndexingParticipantProxy {
        private final IConfigurationElement fIndexingParticipant;
        private IIndexingParticipant fInstantiatedIndexingParticipant;
        private final String fType;
        
        /**
         * Constructor, lazy loads the provider extension on demand.
         * 
         * @param indexingParticipant the indexingParticipant to wrap
         * @param type the participant type
         */
        IndexingParticipantProxy(IConfigurationElement indexingParticipant, String type) {
            this.fIndexingParticipant = indexingParticipant;
            this.fType = type;
        }
        
        /**
         * @return the index participant.
         */
        public IIndexingParticipant getIndexingParticipant() 
            throws CoreException, TeamServiceRegistryException {
            // The participant is created only on the first call and reused after that.
            if( fInstantiatedIndexingParticipant == null ) {
                ExtensionServiceElementDescriptor<IIndexingParticipant> indexParticipantDescriptor;
                // Uses only the first extensionService child; an element without one makes the [0]
                // access throw ArrayIndexOutOfBoundsException.
                indexParticipantDescriptor = 
                    new ExtensionServiceElementDescriptor<IIndexingParticipant>(
                            fIndexingParticipant.getChildren(EXTENSIONSERVICE_EXTENSION_NAME)[0], IIndexingParticipant.class);
                indexParticipantDescriptor.start();
                // The field is assigned only after start and getImplementation both return, so if
                // either throws it stays null and the next call tries again.
                fInstantiatedIndexingParticipant = indexParticipantDescriptor.getImplementation();
            }
            return fInstantiatedIndexingParticipant;
        }
        
        /**
         * @return the type
         */
        public String getType() {
            return fType;
        }  
    }    
}
