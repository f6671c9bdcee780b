/*
 * Routes transactions and file transfers to communication modules, creating each module lazily and
 * caching one per Module type. The constructor loads the shared configurator and logger that every
 * module is built with. completeTransaction dispatches to OnlineIF modules, while sendFile,
 * receiveFile and deleteFromServer dispatch to BatchIF modules. getModule creates modules under a
 * class-wide lock, and reloadConfiguration empties the cache so later requests rebuild modules
 * from the new configuration. close shuts down the cached online modules, and the two-argument
 * close targets one batch's connection.
 */
package com.teltavel.sdk.comm;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.configurator.ConfiguratorIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.filer.FileWriterIF;
import com.teltavel.sdk.filer.FilerException;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class CommManager implements CommManagerIF
{

    private ConfiguratorIF configurator;
    private Logger commLogger;
    /**
     * Keyed by the Module constants themselves; since those are singletons, lookup goes by
     * identity.
     */
    private Map<CommIF.Module, CommIF> modules = new ConcurrentHashMap<CommIF.Module, CommIF>();
    /**
     * Static, so module creation is serialized across every CommManager instance, not just this
     * one.
     */
    private static Object modulesSync = new Object();
    /**
     * Static flag that is set while some thread is inside the creation block; while it is true,
     * getModule takes the locked path even on a cache hit.
     */
    private static boolean inProcess = false;

    public CommManager() throws CommException
    {
        // The field has no initializer, so this check always passes and the configuration is
        // always loaded on construction.
        if ( configurator == null )
            reloadConfiguration();

        commLogger.debug( "********** Constructed a new CommManager Object **********" );
    }

    public void reloadConfiguration() throws CommException
    {
        try
        {
            configurator = Configurator.getInstance();
        }catch(ConfiguratorException ex)
        {
            // Wraps the configurator failure as INITIALIZATION_FAILURE and keeps it as the cause.
            throw new CommException( CommIF.Error.INITIALIZATION_FAILURE,
                   "Configuration object not initialized",
                   ex );
        }
        
        if ( configurator == null )
        {
            throw new CommException( CommIF.Error.INITIALIZATION_FAILURE,
                                     "Configuration object not initialized" );
        }

        commLogger = configurator.getCommonEngineLogger();
        
        // Hands the logger to CommUtils only when one was provided.
        if ( commLogger != null )
            com.teltavel.sdk.comm.CommUtils.setLogger( commLogger );

        // Drops modules built from the previous configuration, so getModule constructs fresh ones
        // on their next use.
        if ( !modules.isEmpty() )
            modules.clear();
    }

    public CommArgs completeTransaction( CommArgs args ) throws CommException
    {
        CommArgs retval = null;
        // The target module comes from the protocol manager inside args, so args must carry one.
        CommIF.Module which = args.getProtocolMan().getModule();

        CommIF module = getModule( which );
        if ( module == null )
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE,
                                     "Unknown module type: " + which );
        }
        
        // Only online modules can complete a transaction; any other module type here is rejected
        // as MODULE_UNAVAILABLE.
        if ( module instanceof OnlineIF )
        {
            OnlineIF which_mod = (OnlineIF)module;
            retval = which_mod.completeTransaction( args );
        }
        else
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE,
                   "Inappropriate module type: " + which.toString() +
                   " for method completeTransaction" );
        }

        return retval;
    }

    public void sendFile( FileReaderIF ofile, com.teltavel.sdk.comm.CommIF.Module whichModule )
        throws CommException
    {
        // getModule may construct the module on this first use; a null result means the type has
        // no constructor branch, as with UNKNOWN.
        CommIF module = getModule( whichModule );
        if ( module == null )
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, 
                                     "Unknown module type: " + whichModule );
        }

        if ( module instanceof BatchIF )
        {
            BatchIF which_mod = (BatchIF)module;
            
            which_mod.sendFile( ofile );


        }
        else
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, 
                   "Inappropriate module type: " + whichModule.toString() +
                   " for method sendFile" );
        }
        
    }

    public int receiveFile( FileWriterIF ifile, byte[] reqMessage, com.teltavel.sdk.comm.CommIF.Module whichModule )
        throws CommException, FilerException
    {
        int recCount = 0;
        
        CommIF module = getModule( whichModule );
        if ( module == null )
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, "Unknown module type: " + whichModule );
        }

        if ( module instanceof BatchIF )
        {
            BatchIF which_mod = (BatchIF)module;
            // Returns the count that the module reports for this request message.
            recCount = which_mod.receiveFile( ifile, reqMessage );
        }
        else
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, 
                   "Inappropriate module type: " + whichModule.toString() +
                   " for method receiveFile" );
        }
        
        return recCount;
    }

    public boolean deleteFromServer( com.teltavel.sdk.framework.ProtocolManager prot, 
                                     String fileName, 
                                     com.teltavel.sdk.comm.CommIF.Module whichModule )
        throws CommException
    {
        CommIF module = getModule( whichModule );
        if ( module == null )
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, 
                                     "Unknown module type: " + whichModule );
        }

        if ( module instanceof BatchIF )
        {
            BatchIF which_mod = (BatchIF)module;
            return( which_mod.deleteFromServer( prot, fileName ) );
        }
        else
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE, 
                   "Inappropriate module type: " + whichModule.toString() +
                   " for method sendFile" );
        }
    }

    public synchronized void close()
    {
        if ( modules != null )
        {
            Iterator<Entry<CommIF.Module, CommIF>> iter = modules.entrySet().iterator();
            Entry<CommIF.Module, CommIF> entry;
            CommIF module;

            // A failing close is logged and the loop continues, so one module's error does not
            // stop the others; batch modules are not closed here.
            while ( iter.hasNext() )
            {
                entry = iter.next();
                module = entry.getValue();

                try
                {
                    if ( module instanceof OnlineIF )
                    {
                        ( (OnlineIF)module ).close();
                    }
                }catch( CommException ex )
                {
                    commLogger.info( "Failure during close of comm module" + ex );
                }
            }

        }
    }

    public synchronized void close( com.teltavel.sdk.comm.CommIF.Module whichModule, String batchUID )
    {
        // Reads the cache directly instead of calling getModule, so a module that was never
        // created is not built just to be closed.
        CommIF module = modules.get( whichModule );
        // Appends the calling thread's numeric id to batchUID; for example, "B7" on thread 12
        // gives "B712", so the key depends on which thread calls.
        String batchID = batchUID + Thread.currentThread().getId();

        if ( module != null )
        {
            try
            {
                // Only HTTPS and PNS connections have a per-batch close; other module types are
                // ignored.
                if ( module instanceof HTTPSConnect )
                {
                    ( (HTTPSConnect)module ).close( batchID );
                }
                if ( module instanceof PNSConnect )
                {
                    ( (PNSConnect)module ).close( batchID );
                }
            }catch( CommException ex )
            {
                commLogger.info( "Failure during close of comm module" + ex );
            }
        }
    }

    /**
     * Closes the cached modules when the manager is garbage collected.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
        if ( modules != null )
        {
            close();
        }
    }

    // Returns the cached module of the given type, creating it on first use
    private CommIF getModule( CommIF.Module which ) throws CommException
    {
        CommIF which_comm = modules.get( which );
        // Fast path: a cache hit skips the lock unless another thread is currently creating a
        // module.
        if ( ( which_comm == null ) || inProcess )
        {
            synchronized( modulesSync )
            {
                inProcess = true;
                // Looks up the cache again under the lock, because another thread may have created
                // the module between the first lookup and acquiring the lock.
                which_comm = modules.get( which );
                if ( which_comm == null )
                {
                    if ( which.compareTo( CommIF.Module.TCP_CONNECT ) == 0 )
                    {
                        which_comm = new TCPConnect( configurator, commLogger );
                    }
                    else if ( which.compareTo( CommIF.Module.TCP_BATCH ) == 0 )
                    {
                        which_comm = new TCPBatch( configurator, commLogger );
                    }
                    else if ( which.compareTo( CommIF.Module.SFTP_BATCH ) == 0 )
                    {
                        which_comm = new SFTPBatch( configurator, commLogger );
                    }
                    else if ( which.compareTo( CommIF.Module.PNS_CONNECT ) == 0 )
                    {
                        which_comm = new PNSConnect( configurator, commLogger );
                    }
                    else if ( which.compareTo( CommIF.Module.HTTPS_CONNECT ) == 0 )
                    {
                        try
                        {
                            which_comm = new HTTPSConnect( configurator, commLogger );
                        }catch(ConfiguratorException e)
                        {
                            // A ConfiguratorException from HTTPSConnect's constructor is rewrapped
                            // as INITIALIZATION_FAILURE.
                            throw new CommException( CommIF.Error.INITIALIZATION_FAILURE,
                                                     e.getMessage(),
                                                     e );
                        }
                    }


                    // Only successful constructions are cached; UNKNOWN leaves which_comm null,
                    // and the caller reports the failure.
                    if ( which_comm != null )
                        modules.put( which, which_comm );
                }
                inProcess = false;
            }
        }
        return which_comm;
    }
    
    public boolean getEncrypt(CommIF.Module which) throws CommException
    {
    	// Checks only modules already cached, so it throws until the module has been used once;
    	// the module must also extend ModuleBase for the cast to succeed.
    	ModuleBase which_comm = (ModuleBase)modules.get( which );
    	if ( which_comm == null )
        {
            throw new CommException( CommIF.Error.MODULE_UNAVAILABLE,
                    "Specified module type: " + which + " not available" );
        }
    	else
    	{
    		return( which_comm.getEncrypt() );
    	}
    }
}
