package com.jalvilia.rapiddeploy.plugins.transport.remoting.core;

import com.jalvilia.rapiddeploy.utilities.io.FileServices;
import com.jalvilia.rapiddeploy.utilities.os.OsUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared base for remoting classes: log, transport name, host token and port list helpers.
 */
public abstract class AbstractRemoting 
{
    protected Log log = LogFactory.getLog(getClass());
    protected String transport;

    protected String getHostname() throws UnknownHostException 
    {
        return(OsUtils.getHostname());
    }

    /**
     * 
     * @param username
     * @param guiToken
     * @param uuid
     * @return
     */
    protected String getToken(String username, boolean guiToken, UUID uuid) throws UnknownHostException 
    {
        // A GUI token adds the UUID between the username and the local hostname, e.g. "bob" + uuid
        // + "host1"; uuid must not be null in that case.
        if(guiToken == true)
        {
            return username + uuid.toString() + getHostname();
        } 
        else
        {
            return username + getHostname();
        }
    }

    /**
     * Appends the string to the log file, or logs it when there is no file.
     * 
     * @param logFile
     * @param appendString
     */
    protected void addContents(File logFile, String appendString)
    {
        // A null file means no log file, so the text goes to the info log instead of being
        // dropped.
        if(logFile != null)
        {
            try
            {
                FileServices.addContents(logFile, appendString);
            } 
            catch (FileNotFoundException e1)
            {
                // Write failures are logged and not rethrown, so callers keep going after a failed
                // append.
                log.error(e1.getStackTrace(), e1);
            }
            catch (IOException e1)
            {
                log.error(e1.getStackTrace(), e1);
            }
        }
        else
        {
            log.info(appendString);
        }
    }
    
    /**
     * Will return a boolean indicating if the agent is using
     * the SSL bisocket transport.
     * 
     * @return
     */
    protected boolean isSslBisocketTransport()
    {
        // Throws NullPointerException if the transport was never set.
        if(getTransport().equals("sslbisocket"))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * @return the transport
     */
    public String getTransport()
    {
        return transport;
    }

    /**
     * @param transport the transport to set
     */
    public void setTransport(String transport)
    {
        this.transport = transport;
    }

    /**
     * 
     * @param ports
     * @return list of ports separated by ! 
     */
    public static String convertToJBossPorts(String ports)
    {
        // Example: " 4446, 4447 " gives "4446!4447". Blank or null input gives "".
        StringBuilder sb = new StringBuilder();
        
        if(StringUtils.isNotBlank(ports))
        {
            String[] array = ports.split(",");
            
            for(int i = 0; i < array.length; i++)
            {
                // The separator goes before every entry but the first, so there is no leading or
                // trailing "!".
                if(i != 0)
                {
                    sb.append("!");
                }

                sb.append(array[i].trim());
            }
        }
        
        return sb.toString();
    }
    
}
