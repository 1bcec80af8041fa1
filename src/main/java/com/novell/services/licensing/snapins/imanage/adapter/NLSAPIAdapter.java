package com.novell.services.licensing.snapins.imanage.adapter;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.common.util.EndianInputStream;
import com.novell.admin.common.util.EndianOutputStream;
import com.novell.admin.ns.nds.NDSNCPExtension;
import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.emframe.dev.AuthenticationBroker;
import com.novell.emframe.dev.TaskContext;
import com.novell.services.licensing.snapins.imanage.AuditDetailsInfo;
import com.novell.services.licensing.snapins.imanage.LRUPStats;
import com.novell.services.licensing.snapins.imanage.MeterConfigInfo;
import com.novell.services.licensing.snapins.imanage.MeterDetailsInfo;
import com.novell.services.licensing.snapins.imanage.MeterProductCountInfo;
import com.novell.services.licensing.snapins.imanage.MeterProductInfo;
import com.novell.services.licensing.snapins.imanage.NLSAPI;
import com.novell.services.licensing.snapins.imanage.NLSAPIException;
import com.novell.services.licensing.snapins.imanage.NLSCertificateInfo;
import com.novell.services.licensing.snapins.imanage.NLSContainerInfo;
import com.novell.services.licensing.snapins.imanage.NLSLSPInfo;
import com.novell.services.licensing.snapins.imanage.NLSUserInfoList;
import com.novell.services.licensing.snapins.imanage.NodalDetailsInfo;
import com.novell.services.licensing.snapins.imanage.RecommendCollectorInfo;
import com.novell.services.licensing.snapins.imanage.ServerConfigInfo;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

public class NLSAPIAdapter implements NLSAPI
{
    /**
     * Ordered oldest to newest. The constructor probes from the end and records the index of the
     * match, which isMeteringSupported compares with METERING_SUPPORTED_VERSION_OFFSET, so new
     * names must be appended at the end.
     */
    private static final String[] NCPExtensionName={
      "NLSAPI Java Remote Adapter v1.02",
      "NLSAPI Java Remote Adapter v1.3" };

    /**
     * Must equal the length of NCPExtensionName, because the constructor indexes the array from
     * MAX_VERSIONS-1 down to 0.
     */
    private static final int MAX_VERSIONS = 2;
    /**
     * Index in NCPExtensionName of the first name whose adapter supports metering.
     */
    private static final int METERING_SUPPORTED_VERSION_OFFSET = 1;
    private static final int PING_REQUEST = -5;
    
    /**
     * Stays null only while the constructor is searching for a working extension name; it is
     * non-null on every constructed object.
     */
    private NCPExtensionAdapter adapter=null;
    /**
     * Set in the constructor only when a server is named; otherwise getNCPExtension fills it on
     * first use.
     */
    private NDSNCPExtension ncpext;
    private NDSNamespace ns;
    private String treeName;
    private TaskContext context;
    private String NCPServer;
    /**
     * Index in NCPExtensionName of the matched name.
     */
    private int foundVersionOffset;
    
    public NLSAPIAdapter(TaskContext context) throws NLSAPIException
    {
      this(context, null);
    }
    
    public NLSAPIAdapter(TaskContext context, String serverName) throws NLSAPIException
    {
        int i;  
        // Tries the extension names from newest to oldest and stops at the first one that answers.
        // The loop's i-- still runs after the successful pass, so i ends one below the index that
        // matched, or at -1 when none did.
        for(i=MAX_VERSIONS-1;(i>=0) && (adapter==null);i--) {
            adapter = new NCPExtensionAdapter(context, NCPExtensionName[i], serverName);
            // With no server named, the extension is fetched now as a probe, and a failure drops
            // this name so the next older one is tried. With a server named there is no probe, so
            // the newest name is always taken and foundVersionOffset is always MAX_VERSIONS-1.
            if(serverName==null) {
                try {
                    adapter.getNCPExtension();
                } catch (NLSAPIAdapterException e) {
                    adapter=null;
                }
            }
        }

        // adapter is null here only when every name failed the probe, so every constructed object
        // has a non-null adapter.
        if(adapter==null)
            throw new NLSAPIException();

        // Undoes that last decrement, so foundVersionOffset is the index of the matched name. A
        // match on "v1.3" leaves i at 0 and gives 1; a match on "v1.02" leaves i at -1 and gives
        // 0.
        foundVersionOffset=i+1;

        if(serverName!=null) {
            // A named server gets its server extension at once, so getNCPExtension never asks the
            // adapter for the default one.
            ncpext = adapter.getServerExtension();
            
            this.NCPServer = serverName;
        } else
            ncpext = null;

        // The tree name sent in every request comes from the "NDSNamespace" object held by the
        // context's authentication broker.
        AuthenticationBroker broker = context.getAuthenticationBroker();
        ObjectEntry treeOE = (ObjectEntry)broker.getAPIObject("NDSNamespace");

        ns = (NDSNamespace)treeOE.getNamespace();

        treeName = treeOE.getName();
        this.context = context;
    }
    

    /**
      *  isMeteringSupported is only valid after an object has been created of this class.
      *
      *  returns true if metering is supported in both the LRUP and the Java DLL
      *  false otherwise
    **/
    public boolean isMeteringSupported()
    {
        // Both the matched extension name and the server side must support metering. The version
        // test comes first, so the server is never asked when an older name was matched.
        if(this.foundVersionOffset>=METERING_SUPPORTED_VERSION_OFFSET && doesLRUPSupportMetering())
        {
            return true;
        }
        else
            return false;
    }

    private boolean doesLRUPSupportMetering()
    {
        boolean result = false;

        try {
            // Any failure to reach the extension counts as no metering support rather than as an
            // error.
            result = adapter.supportsMetering(getNCPExtension());
        } catch(NLSAPIAdapterException e) {
            result = false;
        }

        return result;
    }

    public boolean isLicensingSupported()
    {
        // The constructor throws when no adapter is found, so on any constructed object this is
        // always true.
        if(adapter!=null)
            return true;
        else
            return false;
    }

    /**
     * Only the type name "NLS:Product Container" selects a container delete; every other type is
     * deleted as a certificate. The iterator returns the full names of the removed objects, with
     * the container first when one was deleted.
     */
    public Iterator deleteLicenseObject(ObjectEntry licenseObject) throws NLSAPIException
        {
        String objectType = licenseObject.getTypeName();
        ArrayList deletedObjectList = new ArrayList();
        if(objectType.compareTo("NLS:Product Container")==0)
        {
            deleteContainer(licenseObject, deletedObjectList);
        }
        else
        {
            deleteCertificate(licenseObject, deletedObjectList);
        }
        return deletedObjectList.iterator();
    }



    public void deleteCertificate(ObjectEntry licenseCertificate) throws NLSAPIException {
        deleteCertificate(licenseCertificate, null);
    }
        
    /**
     * Request 1 carries the tree name, the unrooted context of the container's parent, the
     * container's publisher, product and version, and then the certificate name as id. The 4-byte
     * reply is just the status int. A null deletedObjectList records nothing.
     */
    public void deleteCertificate(ObjectEntry licenseCertificate, ArrayList deletedObjectList) throws NLSAPIException {
        int result=NLS_ERROR;
        try
        {
            ObjectEntry licenseContainer = licenseCertificate.getParent();
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            // Integers go out low byte first and strings through writeLoHiChars. Each field is
            // read in the order it is written, so reordering any of them shifts every later field.
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPIDeleteCertificate;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            String id = licenseCertificate.getName();
            dataOut.writeLoHiChars(id);


            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            // Any failure while building or sending the request, including null ContainerParts,
            // surfaces as NLSAPIException carrying the original message.
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
        // Reached only after checkReturnValue accepted the status, so only names that were
        // actually deleted are recorded.
        if(deletedObjectList!=null)
        {
            String deletedCertificateName = licenseCertificate.getFullName();
            deletedObjectList.add(deletedCertificateName);
        }
    }
 
    /**
     * Uses the same layout as a certificate delete, under request 12, with the unrooted target
     * context appended after the id.
     */
    public void moveCertificate(ObjectEntry licenseCertificate, ObjectEntry newContext) throws NLSAPIException
    {
        int result=NLS_ERROR;
        try
        {
            ObjectEntry licenseContainer = licenseCertificate.getParent();
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());
            String unrootedNewContext = ns.getUnrootedName(newContext);


            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPIMoveCertificate;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            String id = licenseCertificate.getName();
            dataOut.writeLoHiChars(id);
            dataOut.writeLoHiChars(unrootedNewContext);


            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);

    }
    /**
     * Holds the three '+'-separated parts of a product container name. Every request that names a
     * container sends them as separate fields.
     */
    class ContainerParts
    {
        public String publisher;
        public String product;
        public String version;
    }

    /**
      * Returns an object containing the product container's 
      * publisher, product and version parts of the product container's name
      *
      *@param licenseObject is the product container (NOT the certificate!) For which
      * the publisher, product and version are required.
      *
      *@return ContainerParts which contains the name parts, or null if the name cannot be split
      *
     **/

    public ContainerParts getContainerNameInfo(ObjectEntry licenseObject)
    {
        ContainerParts result = null;
            
       try
       {
               
           result = new ContainerParts();
           String objectName = licenseObject.getName();

           //set the offsets before the first part
           int startOffset = 0;

           // Get the first part from the startOffset to the next '+' offset
           int endOffset = objectName.indexOf('+',startOffset);
           // Splits "Pub+Prod+v1" into "Pub", "Prod" and "v1". Any '+' after the second stays in
           // the version, so "A+B+C+D" gives the version "C+D".
           result.publisher =  objectName.substring(startOffset, endOffset);

           //move the startOffset past the '+' sign.
           startOffset=endOffset+1;

           // Get the second part from the startOffset to the next '+' offset
           endOffset = objectName.indexOf('+',startOffset);
           result.product =  objectName.substring(startOffset, endOffset);

           //move the startOffset past the '+' sign.
           startOffset=endOffset+1;

           //Get the last part. Just get the rest of the string.
           //No need for an endOffset
           result.version =  objectName.substring(startOffset);
       }

       catch(Exception ex)
       {
           // A null name, an empty name or a name with fewer than two '+' throws in indexOf or
           // substring. The whole result then becomes null, never a partly filled object.
           result = null;
       }
       return result;
    }

    /**
     * Same split as the ObjectEntry overload, applied to a bare container name such as the one
     * getContainerName cuts out of a full name.
     */
    public ContainerParts getContainerNameInfo(String licenseObjectName)
    {
        ContainerParts result = null;
       
       try
       {
           result = new ContainerParts();
           String objectName = licenseObjectName;

           //set the offsets before the first part
           int startOffset = 0;

           // Get the first part from the startOffset to the next '+' offset
           int endOffset = objectName.indexOf('+',startOffset);
           result.publisher =  objectName.substring(startOffset, endOffset);

           //move the startOffset past the '+' sign.
           startOffset=endOffset+1;

           // Get the second part from the startOffset to the next '+' offset
           endOffset = objectName.indexOf('+',startOffset);
           result.product =  objectName.substring(startOffset, endOffset);

           //move the startOffset past the '+' sign.
           startOffset=endOffset+1;

           //Get the last part. Just get the rest of the string.
           //No need for an endOffset
           result.version =  objectName.substring(startOffset);
       }

       catch(Exception ex)
       {
           result = null;
       }
       return result;
    }

    public void deleteContainer(ObjectEntry licenseContainer) throws NLSAPIException {
        deleteContainer(licenseContainer, null);
    }
    
    
    /**
     * Deletes every certificate under the container, one by one, before request 2 removes the
     * container itself. The first certificate that fails throws, so the container request is never
     * sent and the certificates already deleted stay deleted.
     */
    public void deleteContainer(ObjectEntry licenseContainer, ArrayList deletedObjectList) throws NLSAPIException {
        int result=0;
        try
        {
            //For each of the Containers's children, delete the certificate
            ObjectEntryEnumeration children = ns.getChildren( licenseContainer);
            while(children.hasMoreElements())
            {
                ObjectEntry childObject = children.next();
                deleteCertificate(childObject, deletedObjectList);
            }

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);

            //write request
            int requestCode = NLSAPIDeleteContainer;
            dataOut.writeLoHiInt(requestCode);

            //write tree name 
            dataOut.writeLoHiChars(treeName);

            ///write container
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());
            dataOut.writeLoHiChars(unrootedContext);

            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
        if(deletedObjectList!=null)
        {
            String deletedContainerName = licenseContainer.getFullName();
            deletedObjectList.add(0, deletedContainerName);//Add the container as the first item. The cert deleting may have put some objects in the list
        }
    }

    /**
     * Request 3 carries the certificate bytes with their length in front, then the activation key
     * with its length in front. bufferLen, not buffer.length, decides how many bytes are sent.
     */
    public void installCertificate(byte[] buffer, int bufferLen, String activationKey, ObjectEntry location) throws NLSAPIException
    {
        int result=NLS_ERROR;
        try
        {     
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(location);

            // Format the send buffer.
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);             

            //write request
            int requestCode=NLSAPIInstallCertificate;
            dataOut.writeLoHiInt(requestCode);

            //write tree name 
            dataOut.writeLoHiChars(treeName);

            ///write container
            dataOut.writeLoHiChars(unrootedContext);

            //write the certificate info
            dataOut.writeLoHiInt(bufferLen);
            dataOut.write(buffer, 0, bufferLen);

            int activationKeyLength = 0;
            // A null key is sent as length 0 with no key bytes, the same as an empty key.
            if(activationKey!=null)
                activationKeyLength=activationKey.length();
            dataOut.writeLoHiInt(activationKeyLength);
            if(activationKeyLength>0)
            {
                // Unlike the name fields, the key goes out through writeBytes rather than
                // writeLoHiChars, after a length counted in characters.
                dataOut.writeBytes(activationKey);
            }

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
    }

    /**
     * Request 4 addresses the certificate the same way a delete does, but expects a string reply
     * of up to 1024 bytes.
     */
    public String getServerAssignment(ObjectEntry certificate) throws NLSAPIException
    {
        String result = null;
        try
        {
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPIGetServerAssignment;
            dataOut.writeLoHiInt(requestCode);

            dataOut.writeLoHiChars(treeName);
            //Paste together the container part
            ObjectEntry parent = certificate.getParent();
            //write container
            String unrootedContext = ns.getUnrootedName(parent.getParent());
            dataOut.writeLoHiChars(unrootedContext);
            // A null result from a container name without two '+' makes the next line throw inside
            // the try, which here ends in the generic failure code.
            ContainerParts parts = getContainerNameInfo(parent);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            dataOut.writeLoHiChars(certificate.getName());

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 1024);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiChars();
        }
        catch(Exception ex)
        {
            //report any failure as a generic adapter error
            checkReturnValue(-1073725405);
        }
        
        // Reached only on success: the catch always throws, because the code it passes is nonzero.
        return result;
    }

    /**
     * Request 5 ends with the unrooted name of the assigned server. A null server is sent as an
     * empty name, so the field is always present.
     */
    public void setServerAssignment(ObjectEntry certificate, ObjectEntry assignedServer) throws NLSAPIException{
        int result = NLS_ERROR;
        try
        {
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPISetServerAssignment;
            dataOut.writeLoHiInt(requestCode);

            dataOut.writeLoHiChars(treeName);
            //Paste together the container part
            ObjectEntry parent = certificate.getParent();
            //write container
            String unrootedContext = ns.getUnrootedName(parent.getParent());
            dataOut.writeLoHiChars(unrootedContext);
            ContainerParts parts = getContainerNameInfo(parent);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            dataOut.writeLoHiChars(certificate.getName());
            //write server
            String unrootedServer = "";
            if(assignedServer!=null)
                unrootedServer=ns.getUnrootedName(assignedServer);
            dataOut.writeLoHiChars(unrootedServer); //this should be not-null all the time

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
    }   
    
    /**
     * Sends the same request 5 as the ObjectEntry overload, but the caller supplies the unrooted
     * context and the three name parts directly, so no parent lookup is made.
     */
    public void setServerAssignment(String contextName, String publisher, String product, String version, String id, ObjectEntry assignedServer) throws NLSAPIException{
        int result = NLS_ERROR;
        try
        {
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPISetServerAssignment;
            dataOut.writeLoHiInt(requestCode);

            dataOut.writeLoHiChars(treeName);

            //write container
            dataOut.writeLoHiChars(contextName);
            //write publisher
            dataOut.writeLoHiChars(publisher);
            //write product
            dataOut.writeLoHiChars(product);
            //write version
            dataOut.writeLoHiChars(version);
            //write id
            dataOut.writeLoHiChars(id);
            //write server
            String unrootedServer = "";
            if(assignedServer!=null)
                unrootedServer=ns.getUnrootedName(assignedServer);
            dataOut.writeLoHiChars(unrootedServer); //this should be not-null all the time

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
    }   

    /**
     * Works from the certificate's full dotted name instead of walking its parents. For
     * "ID1.Pub+Prod+v1.Sales.Org.Country" it sends the context "Sales", the parts "Pub", "Prod"
     * and "v1" and the id "ID1", and asks for a 1052-byte reply.
     */
    public NLSCertificateInfo getCertificateInfo(ObjectEntry certificate) throws NLSAPIException 
    {
        NLSCertificateInfo result = null;
        try
        {
            String certificateName = certificate.getFullName();
            String licenseContainerName = getContainerName(certificateName);
            String unrootedContextName = getUnrootedContextName(certificateName);
            
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSAPIGetCertificateInfo;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);
            
            //write the unrooted context
            dataOut.writeLoHiChars(unrootedContextName);
            
            ContainerParts parts = getContainerNameInfo(licenseContainerName);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            String id = getIDFromName(certificateName);
            dataOut.writeLoHiChars(id);
            
            NDSNCPExtension ext = getNCPExtension();
            
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 1052);
            
            // The name parts are copied from the request into the result before the reply is
            // parsed.
            result = new NLSCertificateInfo();
            result.publisher=parts.publisher;
            result.product=parts.product;
            result.version=parts.version;
            result.id=id;
            boolean parseWorked = result.parseReply(reply);
            if(!parseWorked)
            {
                // This call always throws; the catch below rewraps the exception with the same
                // message.
                checkReturnValue(-1073725405);
            }

        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return result;
    }

    /**
     * Returns the text before the first dot. A name without a dot throws
     * StringIndexOutOfBoundsException.
     */
    private String getIDFromName(String objectName) {
        int index = objectName.indexOf(".");
        //The first part is the id
        String result = objectName.substring(0, index);
        return result;
    }

    /**
     * Returns the text between the first and second dots, so "ID1.Pub+Prod+v1.Sales" gives
     * "Pub+Prod+v1". A name with fewer than two dots throws.
     */
    private String getContainerName(String objectName) {
        // First find the index of the 1st dot which signals the end of the id
        int index = objectName.indexOf(".");
        // Then find the index of the 2nd dot which signals the end of the containerName
        int index2 = objectName.indexOf(".", index+1);
        // the substring between the index and the index2 markers is the name of the container
        String result = objectName.substring(index+1, index2);
        return result;
    }

    /**
     * Drops the id, then the container, then the last two dotted parts, so
     * "ID1.Pub+Prod+v1.Sales.Org.Country" gives "Sales". If fewer than three parts are left after
     * the container, the second lastIndexOf returns -1 and substring throws.
     */
    private String getUnrootedContextName(String objectName) {
        //remove the id
        String containerName = findParentFromName(objectName);
        //remove the container name
        String context = findParentFromName(containerName);
        // We have the context here, but it's all rooted: context.organization.country
        // Get the index of the last dot
        int index=context.lastIndexOf(".");
        //the unrooted context is the context name up to 2 dots before the end
        index=context.lastIndexOf(".", index-1);
        String result = context.substring(0, index);
        return result;
    }

    /**
     * With no dot, indexOf returns -1 and the whole name comes back unchanged.
     */
    private String findParentFromName(String objectName) {
        //find the first '.' separator
        int index = objectName.indexOf(".");
        //The new parent is the original name without the stuff up to the 1st dot
        String result = objectName.substring(index+1);
        return result;
    }
    
    
    /**
     * The caller chooses the reply size. A null reply is reported with the generic failure code;
     * otherwise the raw reply is returned without parsing.
     */
    public byte[] getCertificateData(ObjectEntry certificate, int dataSize) throws NLSAPIException 
    {
        byte[] result = null;
        try
        {            
            ///Get the Container that the object lives in
            ObjectEntry licenseContainer = certificate.getParent();
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());


            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);                
            //write request
            int requestCode = NLSAPIGetCertificateData;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            String id = certificate.getName();
            dataOut.writeLoHiChars(id);
  
            NDSNCPExtension ext = getNCPExtension();
            
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), dataSize);
            
            if(reply ==null)
            {
                checkReturnValue(-1073725405);
            }
            else
                result=reply;
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return result;
    }

/**
 * Request 8 names only the container, with no id, and expects a 24-byte reply.
 */
public NLSContainerInfo getContainerInfo(ObjectEntry container) throws NLSAPIException 
    {
        NLSContainerInfo result = null;
        try
        {            
             //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(container.getParent());

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);                
            //write request
            int requestCode = NLSAPIGetContainerInfo;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(container);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
  
            NDSNCPExtension ext = getNCPExtension();
            
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 24);

            result = new NLSContainerInfo();
            result.publisher=parts.publisher;
            result.product=parts.product;
            result.version=parts.version;
        
            boolean parseWorked = result.parseReply(reply);
            if(!parseWorked)
            {
                checkReturnValue(-1073725405);
            }

        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return result;
    }


    /**
     * First asks for the user count with request 9, then sizes the reply to request 10 from it: 3
     * users need 3 x 1140 = 3420 bytes, and a count of zero asks for an empty reply. Errors from
     * the count request are thrown before the try below.
     */
    public NLSUserInfoList getUsers(ObjectEntry license) throws NLSAPIException 
    {
        NLSUserInfoList userInfoList = new NLSUserInfoList();
        int userCount = getUserCount(license);
        boolean isContainer = false;
        String objectType = license.getTypeName();
        if(objectType.compareTo("NLS:Product Container")==0)
            isContainer = true;

        try
        {
            ObjectEntry licenseContainer ;
            String id;
            // A container is addressed by its own name parts with an empty id; a certificate is
            // addressed by its parent's parts, with its own name as the id.
            if(isContainer)
            {
                   licenseContainer=license;
                   id="";
            }
            else
            {
                //Get the Container that the object lives in
                licenseContainer = license.getParent();
                //get the object's ID
                id = license.getName();
            }
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);     
            
            //write request
            int requestCode = NLSAPIGetUsers;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            dataOut.writeLoHiChars(id); 
            //write count
            dataOut.writeLoHiInt(userCount);
  
            NDSNCPExtension ext = getNCPExtension();
            
            //The reply is a packed structure, so it is read into a buffer which
            //is then divided into its individual pieces.
            int packedStructSize = 1140; // number of bytes per user entry in the reply
            int bufferSize = packedStructSize * userCount;
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(),bufferSize);

            boolean parseWorked = userInfoList.parseReply(reply, userCount);
            if(!parseWorked)
            {
                checkReturnValue(-1073725405);
            }
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return userInfoList;
    }
    /**
     * Request 11 addresses the license the way getUsers does, but writes the handle where the
     * other requests write an id.
     */
    public void release(ObjectEntry license, int handle) throws NLSAPIException
    {
        int result = NLS_ERROR;
        boolean isContainer = false;
        String objectType = license.getTypeName();
        if(objectType.compareTo("NLS:Product Container")==0)
            isContainer = true;

        try
        {
            ObjectEntry licenseContainer ;
            String id;
            if(isContainer)
            {
                   licenseContainer=license;
                   id="";
            }
            else
            {
                //Get the Container that the object lives in
                licenseContainer = license.getParent();
                //get the object's ID
                id = license.getName();
            }
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);     
            
            //write request
            int requestCode = NLSAPIRelease;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write handle
            dataOut.writeLoHiInt(handle);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
    }
    
    /**
     * Returns whatever int comes back, without checkReturnValue, so a nonzero reply is a value
     * here, not an error.
     */
    public int ping(int returnValue) throws NLSAPIException
    {
        int result = 0;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            dataOut.writeLoHiInt(PING_REQUEST);
            //write the value that we want the ping function to not change
            dataOut.writeLoHiInt(returnValue);
            
            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);

            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();

        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return result;
    }

    /**
     * Request 9 uses the layout of request 10 with a count of 0. Its 4-byte reply is the count
     * itself rather than a status.
     */
    private int getUserCount(ObjectEntry license) throws NLSAPIException
    {
        int result = 0;
        boolean isContainer = false;
        String objectType = license.getTypeName();
        if(objectType.compareTo("NLS:Product Container")==0)
            isContainer = true;

        try
        {
            ObjectEntry licenseContainer ;
            String id;
            if(isContainer)
            {
                   licenseContainer=license;
                   id="";
            }
            else
            {
                //Get the Container that the object lives in
                licenseContainer = license.getParent();
                //get the object's ID
                id = license.getName();
            }
            //get the part of the context that is under the tree
            String unrootedContext = ns.getUnrootedName(licenseContainer.getParent());

            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);     
            
            //write request code
            int requestCode = NLSAPIGetUserCount;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);
            //Paste together the container part
            ContainerParts parts = getContainerNameInfo(licenseContainer);    
            //write publisher
            dataOut.writeLoHiChars(parts.publisher);
            //write product
            dataOut.writeLoHiChars(parts.product);
            //write version
            dataOut.writeLoHiChars(parts.version);
            //write id
            dataOut.writeLoHiChars(id); 
            //write count
            dataOut.writeLoHiInt(0);

            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);

            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();

        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }

        return result;
    }

    /**
     * Zero means success. Any other code is turned into a message by NLSAPIAdapterException, which
     * is also given the current server, and is rethrown as NLSAPIException. This method never
     * returns for a nonzero code.
     */
    private void checkReturnValue(int result) throws NLSAPIException
    {
        if(result==0) return;
        NLSAPIAdapterException ex;
        ex=new NLSAPIAdapterException(context, result, adapter.getCurrentNCPServer());
        throw new NLSAPIException(ex.getMessage());
    }

    /**
     * Returns the cached extension and asks the adapter for one only on first use, when the
     * constructor did not get a server-specific one. Every call overwrites NCPServer with the
     * adapter's current server, so getCurrentNCPServer reports the server of the last request
     * rather than the name given to the constructor.
     */
    public NDSNCPExtension getNCPExtension() throws NLSAPIAdapterException
    {
        //try to get the original one from the adapter
        if(ncpext==null)
            ncpext=adapter.getNCPExtension();
        NCPServer = adapter.getCurrentNCPServer();
        return ncpext;
    }

    public String getCurrentNCPServer()
    {
        return NCPServer;
    }

    public NLSLSPInfo getLSPInfo(ObjectEntry lspObject) throws NLSAPIException
    {
        NLSLSPInfo result = null;
        try
        {            
            
            String unrootedContext = ns.getUnrootedName(lspObject);
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);                
            //write request
            int requestCode = NLSAPIGetLSPInfo;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            dataOut.writeLoHiChars(unrootedContext);

  
            NDSNCPExtension ext = getNCPExtension();
            
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 1032);

            
            result = new NLSLSPInfo();
        
            boolean parseWorked = result.parseReply(reply);
            if(!parseWorked)
            {
                checkReturnValue(-1073725405);
            }

        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        return result;
    }

    public void setSearchMethod(ObjectEntry lspObject, int searchMethod) throws NLSAPIException{
        int result = NLS_ERROR;
        try
        {            
            // Format the send buffer
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);                
            //write request
            int requestCode = NLSAPISetLSPSearchMethod;
            dataOut.writeLoHiInt(requestCode);
            //write tree name 
            dataOut.writeLoHiChars(treeName);                
            ///write container
            String unrootedContext = ns.getUnrootedName(lspObject);
            dataOut.writeLoHiChars(unrootedContext);
            
            //write the search method
            dataOut.writeLoHiInt(searchMethod);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4);
            EndianInputStream dataIn = new EndianInputStream(reply);

            result = dataIn.readLoHiInt();
        }
        catch(Exception ex)
        {
            throw new NLSAPIException(ex.getMessage());
        }
        checkReturnValue(result);
    }
    
  //Metering Functions
  /*/// This method retrieves the list of monitored products. If no products are currently being metered then this function will
  /// return a null. Otherwise it will return a listing of the Monitored Products.  
  /// All of the exceptions will contain a readable text error message in them.  This message can be used without
  /// any more processing than outputting it.*/
    public String[] getMeteredProducts() throws NLSAPIException, SPIException
    {
        // Request 200 returns the product count and total size first. A size of 0 returns null
        // without sending request 201.
        MeterProductCountInfo countInfo = getMeteredProductsCount();

        MeterProductInfo info = null;

        //check if there are no products. IF no products, no reason to get them
        if(countInfo.size==0) return null;

        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSGetMeteredProducts;
            dataOut.writeLoHiInt(requestCode);

            NDSNCPExtension ext = getNCPExtension();

            // The size is the length of the string returned by Products, as well as the length of the Internal return value
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), (countInfo.size + 4));

           /* As the buffer returned is a variable size, this buffer needs to pull out each
              of the reply values individually.*/
            info = new MeterProductInfo();
            // The count from request 200 tells the parser how many product strings to read from
            // the reply.
            boolean parseWorked = info.parseReply(countInfo.count,reply);

            if(!parseWorked)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            // A reply that parses can still carry a nonzero server status, which is reported as
            // LRUPException.
            if(info.result!=0)
                throw new LRUPException(info.result, context);
        }
        catch(IOException ex)
        {
            // Only IOException is translated here; NLSAPIException, LRUPException and SPIException
            // thrown above pass through unchanged.
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }

        return info.products;
    }

    private MeterProductCountInfo getMeteredProductsCount() throws NLSAPIException, SPIException
    {
        MeterProductCountInfo info = null;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSGetMeteredProductsSize;
            dataOut.writeLoHiInt(requestCode);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 12);

            boolean parseWorked;
            info = new MeterProductCountInfo();
            parseWorked = info.parseReply(reply);
            if(!parseWorked)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            if(info.result!=0)
                throw new LRUPException(info.result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
        return info;
    }

    /// This method returns the metering configuration. It will return all meter settings. 
    /// All of the exceptions will contain a readable text error message in them.  This message can be used without
    /// any more processing than outputting it.
    /// return A MeterConfigInfo with the current Configuration.
    public MeterConfigInfo getMeterConfigInfo() throws NLSAPIException, SPIException{
        MeterConfigInfo info = null;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSGetMeterConfig;
            dataOut.writeLoHiInt(requestCode);
            NDSNCPExtension ext = getNCPExtension();

            // The 140-byte reply size must match what MeterConfigInfo.parseReply reads.
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 140);

            boolean parseWorked;
            info = new MeterConfigInfo();
            parseWorked = info.parseReply(reply);
            if(!parseWorked)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            if(info.result!=0)
                throw new LRUPException(info.result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }

        return info;
    }

    /// This method sets the metering configuration. It will set all meter settings.
    /// All of the exceptions will contain a readable text error message in them.  This message can be used without
    /// any more processing than outputting it.
    public void setMeterConfigInfo(MeterConfigInfo info) throws NLSAPIException, SPIException{
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            int requestCode = NLSSetMeterConfig;
            dataOut.writeLoHiInt(requestCode);
            
            // The fields go out in this fixed order: booleans and flags as single bytes, delays,
            // times and the month count as LoHi ints, and ports and sockets as LoHi shorts.
            // Changing the order or the size of any field shifts every field after it.
            dataOut.writeBoolean(info.isMaster);
            dataOut.writeBoolean(info.doRollup);
            dataOut.writeByte(info.rollupFlag);
            dataOut.writeLoHiInt(info.rollupDelay);
            dataOut.writeLoHiInt(info.fixedRollupTime);
            dataOut.writeLoHiInt(info.fixedRegistrationTime);
            dataOut.writeLoHiInt(info.registrationDelay);
            dataOut.writeBoolean(info.advertiseSAP);
            dataOut.writeBoolean(info.advertiseSLP);
            dataOut.writeBoolean(info.advertiseNDS);
            dataOut.writeByte(info.registrationFlag);
            dataOut.writeLoHiInt(info.monthsFromEndDate);
            dataOut.writeLoHiShort(info.ipPortIn);
            dataOut.writeLoHiShort(info.ipPortOut);
            dataOut.writeLoHiShort(info.ipxSocketIn);
            dataOut.writeLoHiShort(info.ipxSocketOut);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 
                                                      4);

            int result = LRUP_ERROR_INVALID_DATA;
            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();
            if(result!=0)
                throw new LRUPException(result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
    }

    /// This method Gets the Metering server configuration information.
    /// All of the exceptions will contain a readable text error message in them.  This message can be used without
    /// any more processing than outputting it.
    /// return A ServerConfigInfo with the current Configuration.
    public ServerConfigInfo getServerConfigInfo() throws NLSAPIException, SPIException {
        ServerConfigInfo info = null;
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            //write request
            int requestCode = NLSGetServerConfig;
            dataOut.writeLoHiInt(requestCode);
            NDSNCPExtension ext = getNCPExtension();

            // 4+1+1+2+2+2+2 = 14 bytes: the status, two one-byte flags, then four two-byte port
            // and socket values.
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 
                /* returnCode, advertiseSAP, advertiseSLP, four port and socket values */
                4+1+1+2+2+2+2);

            boolean parseWorked;
            info = new ServerConfigInfo();
            parseWorked = info.parseReply(reply);
            if(!parseWorked)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            if(info.result!=0)
                throw new LRUPException(info.result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }

        return info;
    }

    /// This method Sets the Metering server configuration information.
    /// All of the exceptions will contain a readable text error message in them.  This message can be used without
    /// any more processing than outputting it.
    public void setServerConfigInfo(ServerConfigInfo info) throws NLSAPIException, SPIException{
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            int requestCode = NLSSetServerConfig;
            dataOut.writeLoHiInt(requestCode);
            
            // Uses the same field order as the reply to request 206 after its status: two flag
            // bytes, then the four ports and sockets.
            dataOut.writeByte(info.advertiseSAP);
            dataOut.writeByte(info.advertiseSLP);
            dataOut.writeLoHiShort(info.ipPortIn);
            dataOut.writeLoHiShort(info.ipPortOut);
            dataOut.writeLoHiShort(info.ipxSocketIn);
            dataOut.writeLoHiShort(info.ipxSocketOut);

            NDSNCPExtension ext = getNCPExtension();

            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 
                                                      4);

            int result=LRUP_ERROR_INVALID_DATA;
            EndianInputStream dataIn = new EndianInputStream(reply);
            result = dataIn.readLoHiInt();
            if(result!=0)
                throw new LRUPException(result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }        
    }

    /// This method retrieves the meter details for the given products and date range.
    /// @param detailsHandle - the handle of the details query.
    /// @param products - A string array of product names to get the metering usage information for.
    /// @param startDate - the start of the date range to look for meter information in.
    /// @param endDate - the end of the date range to look for meter information in.
    /// @param getFromAllServers - whether the data is gathered from all servers.
    /// @param serverList A list of servers which metering data is to be gathered from.
    /// @return a MeterDetailsInfo object that contains all of the returned data. After a failure the detailsHandle 
    /// should be ended by calling the getDetailsEnd function. All of the exceptions will contain a readable text error message in them.  This message 
    /// can be used without any more processing than outputting it.
    public MeterDetailsInfo getMeterDetailInfo(int detailsHandle, String[] products, Calendar startDate, Calendar endDate, boolean getFromAllServers, String serverList) throws NLSAPIException, SPIException
    {
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            dataOut.writeLoHiInt(NLSGetMeterDetails);//write the command that we want to execute
            
            // Each date goes out as three single bytes: the year minus 1900, the month plus 1, and
            // the day. A year of 2005 is sent as 105, and Calendar.MONTH 0 is sent as 1.
            // write(int) keeps only the low eight bits, so the year offset must stay within
            // 0..255.
            dataOut.write(startDate.get(Calendar.YEAR)-1900);
            dataOut.write(startDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(startDate.get(Calendar.DAY_OF_MONTH));
            dataOut.write(endDate.get(Calendar.YEAR)-1900);
            dataOut.write(endDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(endDate.get(Calendar.DAY_OF_MONTH));

            dataOut.writeLoHiInt(detailsHandle);
            
            int getFromAllServersNum=0;
            if(getFromAllServers) getFromAllServersNum=1;
            // The flag goes out as a full LoHi int, 1 or 0, not as a byte.
            dataOut.writeLoHiInt(getFromAllServersNum);
            dataOut.writeLoHiChars(serverList);
            // The count comes before the product strings, so the strings can be read off one after
            // another.
            dataOut.writeLoHiInt(products.length);//externally, numProducts is an int
            
            // The product names are staged in their own buffer and then appended whole, after the
            // count.
            ByteArrayOutputStream prodsOut = new ByteArrayOutputStream();
            EndianOutputStream prodDataOut=new EndianOutputStream(prodsOut);  
            for(int i=0;i<products.length;i++){
                prodDataOut.writeLoHiChars(products[i]);
            }
            int prodsLen = prodsOut.size();
            dataOut.write(prodsOut.toByteArray(), 0, prodsLen);
            
            NDSNCPExtension ext = getNCPExtension();
            // The reply buffer is fixed at 4096 bytes, whatever the number of products.
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4096);
            
            MeterDetailsInfo info = new MeterDetailsInfo();
            boolean parseWorked = info.parseReply(reply);
            if(!parseWorked) {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            if(info.result!=0) {
                throw new LRUPException(info.result, context);
            }
            
            return info;
        } catch (IOException ex) {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
    }

    /// This method retrieves the nodal details for the given products and date range.
    /// @param detailsHandle - the handle of the details query.
    /// @param products - A string array of product names to get the usage information for.
    /// @param startDate - the start of the date range to look for information in.
    /// @param endDate - the end of the date range to look for information in.
    /// @param getFromAllServers - whether the data is gathered from all servers.
    /// @param serverList A list of servers which data is to be gathered from.
    /// @return a NodalDetailsInfo object that contains all of the returned data. After a failure the detailsHandle 
    /// should be ended by calling the getDetailsEnd function. All of the exceptions will contain a readable text error message in them.  This message 
    /// can be used without any more processing than outputting it.
    public NodalDetailsInfo getNodalDetailInfo(int detailsHandle, String[] products, Calendar startDate, Calendar endDate, boolean getFromAllServers, String serverList) throws NLSAPIException, SPIException
    {
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            // Request 216 uses exactly the same layout as request 208 in getMeterDetailInfo.
            dataOut.writeLoHiInt(NLSGetNodalDetails);//write the command that we want to execute

            dataOut.write(startDate.get(Calendar.YEAR)-1900);
            dataOut.write(startDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(startDate.get(Calendar.DAY_OF_MONTH));
            dataOut.write(endDate.get(Calendar.YEAR)-1900);
            dataOut.write(endDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(endDate.get(Calendar.DAY_OF_MONTH));

            dataOut.writeLoHiInt(detailsHandle);
            
            int getFromAllServersNum=0;
            if(getFromAllServers) getFromAllServersNum=1;
            dataOut.writeLoHiInt(getFromAllServersNum);
            dataOut.writeLoHiChars(serverList);
            
            dataOut.writeLoHiInt(products.length);//externally, numProducts is an int
            ByteArrayOutputStream prodsOut = new ByteArrayOutputStream();
            EndianOutputStream prodDataOut=new EndianOutputStream(prodsOut);  
            for(int i=0;i<products.length;i++){
                prodDataOut.writeLoHiChars(products[i]);
            }
            int prodsLen = prodsOut.size();
            dataOut.write(prodsOut.toByteArray(), 0, prodsLen);
            
            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4096);

            NodalDetailsInfo info = new NodalDetailsInfo();
            boolean parseWorked = info.parseReply(reply);
            if(!parseWorked) {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }
            if(info.result!=0)
                throw new LRUPException(info.result, context);

            return info;
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
    }


    /// This method retrieves the audit details for the given date range.
    /// @param detailsHandle - the handle of the details query.
    /// @param startDate - the start of the date range to look for information in.
    /// @param endDate - the end of the date range to look for information in.
    /// @param getFromAllServers - whether the data is gathered from all servers.
    /// @param serverList A list of servers which data is to be gathered from.
    /// @return an AuditDetailsInfo object that contains all of the returned data. After a failure the detailsHandle 
    /// should be ended by calling the getDetailsEnd function.
    public AuditDetailsInfo getAuditDetailInfo(int detailsHandle, Calendar startDate, Calendar endDate, boolean getFromAllServers, String serverList) throws NLSAPIException, SPIException
    {
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);

            // Request 214 uses the date, handle and server-list layout of request 208, without a
            // product list.
            dataOut.writeLoHiInt(NLSGetAuditDetails);//write the command that we want to execute
            
            dataOut.write(startDate.get(Calendar.YEAR)-1900);
            dataOut.write(startDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(startDate.get(Calendar.DAY_OF_MONTH));
            dataOut.write(endDate.get(Calendar.YEAR)-1900);
            dataOut.write(endDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(endDate.get(Calendar.DAY_OF_MONTH));

            dataOut.writeLoHiInt(detailsHandle);
            
            int getFromAllServersNum=0;
            if(getFromAllServers) getFromAllServersNum=1;
            dataOut.writeLoHiInt(getFromAllServersNum);
            dataOut.writeLoHiChars(serverList);
            
            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4096);
            
            AuditDetailsInfo info = new AuditDetailsInfo();
            boolean parseWorked = info.parseReply(reply);
            // A parse failure here throws NLSAPIException without a message, unlike the other
            // metering calls.
            if(!parseWorked)
                throw new NLSAPIException();// no more information
            if(info.result!=0)
                throw new LRUPException(info.result, context);
            
            return info;
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
    }

 public AuditDetailsInfo getNodalAuditDetailInfo(int detailsHandle, Calendar startDate, Calendar endDate, boolean getFromAllServers, String serverList) throws NLSAPIException, SPIException
    {
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            // Request 215 uses the same layout as request 214.
            dataOut.writeLoHiInt(NLSGetNodalAuditDetails);//get nodal audit info command code
            
            dataOut.write(startDate.get(Calendar.YEAR)-1900);
            dataOut.write(startDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(startDate.get(Calendar.DAY_OF_MONTH));
            dataOut.write(endDate.get(Calendar.YEAR)-1900);
            dataOut.write(endDate.get(Calendar.MONTH)+1);// Java months are 0-11, NT_TIME is 1-12 
            dataOut.write(endDate.get(Calendar.DAY_OF_MONTH));

            dataOut.writeLoHiInt(detailsHandle);
            
            int getFromAllServersNum=0;
            if(getFromAllServers) getFromAllServersNum=1;
            dataOut.writeLoHiInt(getFromAllServersNum);
            dataOut.writeLoHiChars(serverList);

            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 4096);
            
            AuditDetailsInfo info = new AuditDetailsInfo();
            boolean parseWorked = info.parseReply(reply);
            if(!parseWorked)
                throw new NLSAPIException();// no more information
            if(info.result!=0)
                throw new LRUPException(info.result, context);
            
            return info;
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }
    }
    /// This method is used when all of the desired information has been retrieved (or there is a failure) and the resources 
    /// held for the details handle must be freed. Errors are ignored.
    public void getDetailsEnd(int detailsHandle)
    {
        // The reply size is 0 and no status is read. Every failure is swallowed, so this call can
        // run during cleanup after an earlier error.
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            int requestCode = NLSGetDetailsEnd;//end details command code
            dataOut.writeLoHiInt(requestCode);
            dataOut.writeLoHiInt(detailsHandle);
            
            NDSNCPExtension ext = getNCPExtension();
            ext.sendNCPRequest(byteOut.toByteArray(), 0);
        }
        catch(IOException ex)
        {
        }
        catch(NLSAPIAdapterException ex)
        {
        }
        catch(SPIException ex)
        {
        }
    }

    private int getNotFoundServerListLen(int detailsHandle) throws NLSAPIException, SPIException
    {
        int result = 0;
        try{
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);

            dataOut.writeLoHiInt(NLSGetNotFoundServerListLen);//write the command that we want to execute
            dataOut.writeLoHiInt(detailsHandle);
            
            NDSNCPExtension ext = getNCPExtension();
            // The 8-byte reply is a status int followed by the length of the server-list string.
            byte []reply = ext.sendNCPRequest(byteOut.toByteArray(), 8);

            /* returnValue:		the result from the NCP call
               stringLen:		the length of the string*/
            EndianInputStream dataIn = new EndianInputStream(reply);

            int returnValue = dataIn.readLoHiInt();
            if(returnValue != 0)
                throw new LRUPException(returnValue, context);
            result = dataIn.readLoHiInt();//result is now the length of the server list
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }        
        return result;
    }

    /// This method gets the list of servers that are part of the query but could not be reached,
    /// with one server per line. Returns null if there are none. All of the exceptions 
    /// will contain a readable text error message in them.  This message can be
    /// used without any more processing than outputting it.
    public String getNotFoundServerList(int detailsHandle) throws NLSAPIException, SPIException
    {
        String result = null;
        // The length comes from request 218. A length of 0 or less skips request 219 and returns
        // null.
        int length = getNotFoundServerListLen(detailsHandle);

        //If no notfound servers, skip it
        if(length>0)
        {
            try{
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                EndianOutputStream dataOut=new EndianOutputStream(byteOut);

                dataOut.writeLoHiInt(NLSGetNotFoundServerList);//write the command that we want to execute
                dataOut.writeLoHiInt(detailsHandle);

                NDSNCPExtension ext = getNCPExtension();
                // the return value followed by the string
                byte []reply = ext.sendNCPRequest(byteOut.toByteArray(), (4+length));

                EndianInputStream dataIn = new EndianInputStream(reply);

                int returnValue = dataIn.readLoHiInt();
                if(returnValue != 0)
                    throw new LRUPException(returnValue, context);
                result = dataIn.readLoHiChars();
                
                //replace the ',' with '\n'
                StringBuffer buf = new StringBuffer(result);
                
                // Each replacement swaps one character for one, so buf and result keep the same
                // length and offsets found in result stay valid in buf. "A,B,C" becomes "A\nB\nC".
                int startOffset = 0;
                while(startOffset>=0)
                {
                    int offset = result.indexOf(",", startOffset);
                    // Because the test is offset>0, a comma at position 0 ends the loop, and that
                    // comma and every later one stay as they are.
                    if(offset>0)
                    {
                        buf.replace(offset, offset+1, "\n");
                        startOffset = offset+1;
                        continue;
                    }
                    startOffset = -1;
                }
                result = buf.toString();
                
            }
            catch(IOException ex)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);
            }        
        }
        return result;
    }

    public void NLSSendLRUPCommand(int command) throws NLSAPIException, SPIException{
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            
            dataOut.writeLoHiInt(NLSSendLRUPCommand);//write the command that we want to execute
            // The LRUP command code follows request code 209; the only reply is a status int.
            dataOut.writeLoHiInt(command);

            NDSNCPExtension ext = getNCPExtension();
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 
                                                      4);
        
            EndianInputStream dataIn = new EndianInputStream(reply);

            int result = dataIn.readLoHiInt();
            if(result !=0)
                throw new LRUPException(result, context);
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }        
    }

    private int getMeterServerListLen() throws NLSAPIException, SPIException{
        int result = 0;
        try{
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            
            dataOut.writeLoHiInt(NLSGetMeterServerListLen);//write the command that we want to execute

            NDSNCPExtension ext = getNCPExtension();
            byte []reply = ext.sendNCPRequest(byteOut.toByteArray(), 8);

            /* returnValue:		the result from the NCP call
               count:		the number of servers*/
            EndianInputStream dataIn = new EndianInputStream(reply);

            int returnValue = dataIn.readLoHiInt();
            if(returnValue != 0)
                throw new LRUPException(returnValue, context);
            result = dataIn.readLoHiInt();//result is now the number of servers in the list
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }        
        return result;
    }

    /// This method gets the meter server list as an array of server names. All of the exceptions 
    /// will contain a readable text error message in them.  This message can be
    /// used without any more processing than outputting it.
    public String[] getMeterServerList() throws NLSAPIException, SPIException 
    {
        // The count returned by request 210 is sent back in request 211.
        int length = getMeterServerListLen();
        
        try
        {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            
            dataOut.writeLoHiInt(NLSGetMeterServerList);//write the command that we want to execute
            //Returned value from the getMeterServerListLen 
            dataOut.writeLoHiInt(length);


            NDSNCPExtension ext = getNCPExtension();

            // Allows 100 bytes per server name plus 4 for the status, so 5 servers need a 504-byte
            // reply.
            byte []reply = ext.sendNCPRequest(byteOut.toByteArray(), 4 + (length*100));


            EndianInputStream dataIn = new EndianInputStream(reply);

            int returnValue = dataIn.readLoHiInt();

            if(returnValue != 0)
                throw new LRUPException(returnValue, context);

            // The array is sized by the count in the reply, not by the length sent in the request.
            int serverListLen = dataIn.readLoHiInt();
            String result[] = new String[serverListLen];
            
            for(int i = 0; i < serverListLen; i++)
                result[i] = dataIn.readLoHiChars();
            
            return result;
        }
        catch(IOException ex)
        {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);
        }        
    }

    public RecommendCollectorInfo recommendCollector() throws NLSAPIException, SPIException
    {
        RecommendCollectorInfo info = null;

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            
            dataOut.writeLoHiInt(NLSMeterRecommendCollector);//write the command that we want to execute

            NDSNCPExtension ext = getNCPExtension();    
            // The 108-byte reply size must match what RecommendCollectorInfo.parseReply reads.
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 108);
        
            boolean parseWorked;
            info = new RecommendCollectorInfo();
            parseWorked = info.parseReply(reply);
            if(!parseWorked) {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);            }
            if(info.result!=0)
                throw new LRUPException(info.result, context);
        }
        catch (IOException ex) {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);        
        }
        return info;    
    }

    public LRUPStats getLRUPStats() throws NLSAPIException, SPIException
    {
        LRUPStats stats = null;        

        try {
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            EndianOutputStream dataOut=new EndianOutputStream(byteOut);
            dataOut.writeLoHiInt(NLSGetMeteringStats);//write the command that we want to execute

            NDSNCPExtension ext = getNCPExtension();    
            // The 1914-byte reply size must match what LRUPStats.parseReply reads.
            byte[] reply = ext.sendNCPRequest(byteOut.toByteArray(), 1914);
            stats = new LRUPStats();
            boolean parseWorked = stats.parseReply(reply);
            if(!parseWorked)
            {
                String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
                throw new NLSAPIException(packetError);            
            }
            if(stats.result!=0)
                throw new LRUPException(stats.result, context);
        }
        catch (IOException ex) {
            String packetError = NLSResources.getResourceString(context, "Internalpacketerror");
            throw new NLSAPIException(packetError);        
        }
        return stats;
    }


}
