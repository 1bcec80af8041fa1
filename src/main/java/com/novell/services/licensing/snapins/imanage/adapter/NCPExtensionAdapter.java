/*
 * Finds a directory server that offers the named NCP extension so that requests can be sent
 * through it. The constructor counts the entries findServers returns for the tree object and, when
 * a server name is given, binds straight to that server's extension. Otherwise getNCPExtension
 * searches outward from the user's container to its partition root and then to the tree root. It
 * prefers servers that pass supportsMetering, which depends on that count, and keeps the first
 * failing one as a fallback.
 */
package com.novell.services.licensing.snapins.imanage.adapter;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.common.util.EndianInputStream;
import com.novell.admin.common.util.EndianOutputStream;
import com.novell.admin.ns.nds.NDSNCPExtension;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ResultModifier;
import com.novell.application.console.snapin.ResultModifierFilterEntry;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.services.licensing.snapins.imanage.NLSAPI;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.io.ByteArrayOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * NCPExtensionAdapter
 *
 */
class NCPExtensionAdapter {
  /**
   * Still empty when rmfEntry is built below; the later assignment in the constructor replaces
   * this field but not the string already held by rmfEntry.
   */
  private String nameFilter = "";

  private static final String NCPServerObjectClassName = "NCP Server";

  private static final String [] typeFilter = new String [] {
                                              NCPServerObjectClassName
    };

  private ResultModifierFilterEntry rmfEntry;

  private ResultModifier resultModifier;

  private TaskContext context;

  private ObjectEntry currentUser;

  private AuthenticationBroker broker;

  private ObjectEntry treeOE;

  private NDSNamespace ns;

  private ObjectEntry currentNCPServer;

  private String NCPExtensionName;

  /**
   * First extension found that failed supportsMetering; getNCPExtension returns it only when no
   * metering server turns up, then clears it.
   */
  private NDSNCPExtension licensingBackup;

  private NDSNCPExtension serverExt;

  private int serverCount = 0;

  /**
   * Wraps servers in a list so a single named server can be passed to findNCPExtension as an
   * ObjectEntryEnumeration.
   */
  static class NCPServerArrayList extends ArrayList {
    private final NCPExtensionAdapter adapter;

    public NCPServerArrayList(NCPExtensionAdapter adapter, int initialCapacity) {
      super(initialCapacity);
      this.adapter = adapter;
    }

    public ObjectEntryEnumeration getEnumeration() {
      return new NCPServerArrayListEnumeration();
    }
    
    /**
     * Walks the list in insertion order by index; next casts each element, so the list must hold
     * only ObjectEntry values.
     */
    private class NCPServerArrayListEnumeration implements ObjectEntryEnumeration 
    {
      private int index = 0;

      public boolean hasMoreElements() {
        return index < size();
      }

      public Object nextElement() {
        return get(index++);
      }

      public ObjectEntry next() {
        return (ObjectEntry) nextElement();
      }
    }
  }

  public NCPExtensionAdapter(TaskContext context,
    String NCPExtensionName,
    String serverName)
    throws NLSAPIAdapterException {
    
    this.context = context;
    this.NCPExtensionName = NCPExtensionName;
    broker = context.getAuthenticationBroker();
    treeOE = (ObjectEntry) broker.getAPIObject("NDSNamespace");
    ns = (NDSNamespace) treeOE.getNamespace();
    rmfEntry = new ResultModifierFilterEntry(nameFilter, typeFilter);
    resultModifier = new ResultModifier("NLS Server Modifier", 0, 0, rmfEntry, true);

    // save the number of servers in the tree
    try {
      ObjectEntryEnumeration enumeration = findServers(treeOE);
      while (enumeration.hasMoreElements()) {
        enumeration.next();
        serverCount++;
      }
    } 
    catch (SPIException e) {

    // the server count keeps what was counted so far; unless it is exactly one,
    // supportsMetering asks the server directly

    }

    // a specific server was requested: look up its extension without the metering check
    if (null != serverName) {
      ObjectEntry server = null;
      try {
         // Any failure in the lookup or in the extension search resets server to null, which is
         // then reported as an unknown server.
         server = ns.getObjectEntry(serverName);
       
         NCPServerArrayList list = new NCPServerArrayList(this, 1);

         list.add(server);

         // Passing true skips the metering check, so any server with the extension is accepted and
         // licensingBackup stays untouched.
         serverExt = findNCPExtension(list.getEnumeration(), true);
      } 
      catch (Exception ex) {
        server = null;
      }

      if (null == server) {
        Object [] args = new Object[1];

        args[0] = serverName;
        String format =NLSResources.getResourceString(context, "Unabletofindserver");
        MessageFormat message = new MessageFormat(format);
        String errMessage = message.format( args );
        throw new NLSAPIAdapterException(errMessage);
      }

      // The server exists but has no such extension, so the error uses the nometeringTitle text.
      if (null == serverExt) {
        String errMessage = eMFrameUtils.getLocalizedString ( 
                        "MeterResources", 
                        "nometeringTitle", context );        
        throw new NLSAPIAdapterException(errMessage);
      }

      currentNCPServer = serverExt.getNCPExtensionServerOE();
      context.addToHistory(server);
      nameFilter = server.getName();
    } 
  }

  public NDSNCPExtension getNCPExtension()
    throws NLSAPIAdapterException {
    NDSNCPExtension result = null;
    ObjectEntry startingContext = null;
    ObjectEntryEnumeration enumeration = null;
  
    // The user identity is looked up once and cached; a failed lookup leaves it null so the next
    // call tries again.
    if (null == currentUser) {
      try {
         currentUser = ns.getAuthenticatedIdentity(treeOE);
      } catch (Exception ex) {
        currentUser = null;
      }
    }
      
    if (null != currentUser) {
      // find nls extensions in the current user's context
      startingContext = currentUser.getParent();
      try {
         enumeration = findServers(startingContext);
         result = findNCPExtension(enumeration);
      } 
      catch (Exception ex) {
        result = null;
      }
    }
  
    if (null == result) {
      // Skipped when the user's container already is its partition root; with no user,
      // startingContext is null and this step ends in the exception handler.
      try {

        // Now try and find servers in the partition root of the user's context
        String partitionRootName = ns.getPartitionService(startingContext).getPartitionRoot(startingContext);
            
        if (!partitionRootName.equals(startingContext.getFullName())) {
          startingContext = ns.getObjectEntry(partitionRootName);
          enumeration = findServers(startingContext);
          result = findNCPExtension(enumeration);
        }
      }
      catch (Exception ex) {
        result = null;
      }
    }
  

    if (null == result) {
      try {  
        // The tree root is searched last, and only when it differs from the container searched
        // before it.
        ObjectEntry root = startingContext.getRoot();
    
        if (!root.getFullName().equals(startingContext.getFullName())) {
          enumeration = findServers(root);
          result = findNCPExtension(enumeration);
        }
      } 
      catch (Exception ex) {
        result = null;
      }
    }

    

    // Clearing the fallback lets a later search record a fresh one, since findNCPExtension only
    // fills it while it is null.
    if (null == result) {
      result = licensingBackup;
      licensingBackup = null;
    }
        
    if (null == result) {
      // no server with the extension was found anywhere
      String message = NLSResources.getResourceString(context, "NLSrequestfailednoNCPclientadapterfound");   
      throw new NLSAPIAdapterException(message);
    }

    // Each successful search moves currentNCPServer to the server that owns the returned
    // extension.
    currentNCPServer = result.getNCPExtensionServerOE();
          
    return result;
  }

  /**
   * currentNCPServer is set only by the constructor's named-server branch or a successful
   * getNCPExtension; before either it is null.
   */
  public String getCurrentNCPServer() {
    return currentNCPServer.getName();
  }

  public NDSNCPExtension getServerExtension() {
    return serverExt;
  }

  /**
   * Sends the NLSGetMeteringStats code as a low-byte-first int with request number 1914 and reads
   * the first int of the reply. An exception or the reply 10001 means not loaded; any other reply
   * means loaded.
   */
  public boolean isMeteringLoaded(NDSNCPExtension ext) {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    EndianOutputStream dataOut = new EndianOutputStream(byteOut);

    int result = 0;

    try {
      dataOut.writeLoHiInt(NLSAPI.NLSGetMeteringStats);

      byte [] reply =
        ext .sendNCPRequest(byteOut.toByteArray(), 1914);

      EndianInputStream dataIn = 
        new EndianInputStream(reply);

      result = dataIn.readLoHiInt();
    } catch (Exception e) {
        return false;
    }
    if (result == 10001)
      return false; // not loaded

    return true; //loaded 
  }

  // This tests whether the server supports metering
  public boolean supportsMetering(NDSNCPExtension ext) {
    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
    EndianOutputStream dataOut = new EndianOutputStream(byteOut);

    int result = 0;
    // serverCount comes from the constructor; zero, from an empty tree or an early failure while
    // counting, takes the collection query below.
    boolean isOneServerTree = (serverCount == 1);
      
    // in a one-server tree, only check whether NLS is loaded
    if (isOneServerTree) {
      return isMeteringLoaded(ext);
    }


    // Any exception leaves result at 0, and only a reply of 1 counts as support, so a failed
    // request reports no metering.
    try {
      dataOut.writeLoHiInt(NLSAPI.NLSDoesLRUPSupportCollection);

      byte [] reply =
        ext .sendNCPRequest(byteOut.toByteArray(), 04);

      EndianInputStream dataIn = 
        new EndianInputStream(reply);

      result = dataIn.readLoHiInt();
    } 
    catch (Exception e) {
    }

    if (result == 1)
      return true;

    return false;
  }

  private NDSNCPExtension findNCPExtension(ObjectEntryEnumeration enumeration) {
    return findNCPExtension(enumeration, false);
  }

  /**
   * Stops at the first server whose extension is found and, unless serverOnly is set, passes
   * supportsMetering. For example, servers A (extension, no metering), B (no extension) and C
   * (extension with metering) give licensingBackup A and result C. An SPIException on one server
   * moves on to the next.
   */
  private NDSNCPExtension findNCPExtension(ObjectEntryEnumeration enumeration, boolean serverOnly) {
    NDSNCPExtension result = null;

    if (null == enumeration) {
      return null;
    }

    while (enumeration.hasMoreElements() && null == result) {
      ObjectEntry testServer = enumeration.next();
      try {
        result = ns.getNCPExtension(NCPExtensionName, testServer);

        if ( (null != result) && (!serverOnly) && (!supportsMetering(result))) {
          if (null == licensingBackup) {
             licensingBackup = result;
          }

          result = null;
        }
      } catch (SPIException ex) {
        result = null;
      }
    }

    return result;
  }

  /**
   * Returns the children of the given entry that pass resultModifier, which limits them to the NCP
   * Server class.
   */
  public ObjectEntryEnumeration findServers(ObjectEntry context) throws SPIException {
    return ns.getChildren(context,
          resultModifier);
  }
}
