package com.novell.services.licensing.snapins.imanage;

import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ObjectType;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.util.Iterator;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

/**
 * Implements a task to delete the selected NLS license object from the ConsoleOne namespace.
 * 
 */
public class DeleteLicenseTask extends NLSTask
{
	/**
	 * Kept on the instance so helpers such as returnDeleteSuccess can read the context of the
	 * current call.
	 */
	HttpServletRequest req;
	TaskContext context;
	Properties resultStrings;
	
	/**
     * Executes the task to delete the selected NLS license object from the ConsoleOne namespace.
     * A NLSAPI call is used to delete NLS licenses from the Novell eDirectory.
     * 
     * @param context   The task context.
     * @param resultStrings
     *          Message/Properties object that allows the task to pass back messages to the console.
     * @return boolean  True if the task succeeded.
     */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
		this.context = context;
		this.resultStrings = resultStrings;
		this.req = context.getHttpServletRequest();

		String nextState;

		if(!isLicensingSupported(context, resultStrings))
			return true;
		
		nextState = req.getParameter("Task.NextState");
		// Without a state nothing is deleted and the task succeeds. An unrecognized state fails.
		if(nextState == null)
			return true;
			
		if( nextState.compareTo("doDeleteLicense") == 0 )
		{
			String objectName;
			Iterator deletedLicenseList;
			// get the requested object name
			try
			{
				// Only presence is checked; any value marks the container deletion as confirmed.
				String confirmed = req.getParameter("DeleteLicenseContainerConfirmed");
	        
				objectName = req.getParameter("LicenseObjectName");
	
				ObjectEntry licenseObject = getNDSNamespace(context).getObjectEntry(objectName);
	       
				if( !ValidateLicenseObject(licenseObject) )
				{
					String errorHeading = eMFrameUtils.getLocalizedString("NLSResources", "NLSError", context);
					String errorMsg = eMFrameUtils.getLocalizedString("NLSResources", "InvalidNLSObject", context);
					eMFrameUtils.setMessage("error", 
					                        errorHeading, 
					                        errorMsg,context);
					context.getHttpServletRequest().setParameter("error", "dev.GenErr");
					return false;
				}
				String objectType = licenseObject.getTypeName();
				// 	if the selected delete object is a container 
				//  then there may be certificate objects under the container that need to be deleted too.
				if((objectType.compareTo("NLS:Product Container") == 0) && confirmed == null)
				{
					// A container with children and no confirmation gets the confirmation page
					// listing them, and nothing is deleted in this request. An empty container is
					// deleted directly.
					ObjectEntryEnumeration children = getNDSNamespace(context).getChildren(licenseObject);
					if(children.hasMoreElements()) 
					{
						// list the certificate names to be deleted so the user doesn't accidentally 
						// delete a container.
						setDeleteCertificateList(children, resultStrings);
						context.getHttpServletRequest().setParameter("merge", "nls.confirmDelete");
						return true;
					}
				}
				deletedLicenseList = getNLSAPI(context).deleteLicenseObject(licenseObject);
			}
	    	catch (Exception ex)
	    	{
	    		String failure = NLSResources.getResourceString(context, "DeleteLicenseFailed");
	    		setErrorMessage(failure, ex, context);
				return false;
	    	}		
			returnDeleteSuccess(objectName, deletedLicenseList, resultStrings);
		}
		else
			return false;	// invalid state

		// everything went fine	
		return true;
	}
	
	/**
	 * Consumes the enumeration. Names are escaped because the list is inserted into the page as
	 * HTML.
	 */
	private void setDeleteCertificateList(ObjectEntryEnumeration enumeration, Properties resultStrings)
	{
            String certificateList = "";	
            
            while( enumeration.hasMoreElements())
            {
            	ObjectEntry cert = enumeration.next();
            	String certName = cert.getFullName();
            	certificateList += "<LI> " + escapeHtml(certName) + "\n";
            }
            resultStrings.put("DeleteCertificateList", certificateList);		
	}
	
	private void returnDeleteSuccess(String objectName, Iterator deletedLicenseList, Properties resultStrings)
	{
		String success = NLSResources.getResourceString(context, "DeleteLicenseSucceeded");
		resultStrings.put("GeneralMsg.MsgTitle", success);
		String label = NLSResources.getResourceString(context, "Thefollowinghavebeendeleted");
		String message = "<b>" + label + "</b>" + "\n<BR>\n<UL style='list-style: none'>\n";		
		// With a null list only the title is set, and no message body is returned.
		if( deletedLicenseList != null)
		{
			while( deletedLicenseList.hasNext() )
			{
				String licenseObjectName = (String)deletedLicenseList.next();
				if( licenseObjectName != null )
					message += "<LI> " + escapeHtml(licenseObjectName) + "\n";
				else
				{
					// A null name in the list is shown as a localized placeholder instead of being
					// skipped.
					String errorNoLicenseObject = NLSResources.getResourceString(context, "Errornolicenseobjectreturned");
					message += "<LI> " + errorNoLicenseObject + "\n";
				}
			}
			message += "</UL>\n";
			resultStrings.put("GeneralMsg.MsgBody", message);
		}
	}
	
	/**
	 * Escapes the five HTML-significant characters; e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;.
	 * Null gives "".
	 */
	private static String escapeHtml(String text)
	{
		if( text == null )
			return "";
		StringBuffer out = new StringBuffer(text.length());
		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt(i);
			switch( c )
			{
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '&': out.append("&amp;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Only product containers and license certificates may be deleted. Null fails.
	 */
	private boolean ValidateLicenseObject(ObjectEntry licenseObject)
	{
		if( licenseObject == null )
			return false;
		ObjectType type = licenseObject.getObjectType();
		String typeName = type.getName();
		if( typeName.compareTo("NLS:Product Container") == 0 )
			return true;
		if( typeName.compareTo("NLS:License Certificate") == 0 )
			return true;
		return false;
	}
}
