package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ObjectType;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;

import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class MoveLicenseTask extends NLSTask
{
	public MoveLicenseTask()
	{
	}

	/**
	 * Handles the wizard state in Task.NextState. Null or "init" does nothing, and "moveTo" fills
	 * the confirmation page. "move" performs the moves, and any other value returns false. When
	 * licensing is unsupported it returns true untouched.
	 */
	public boolean execute(TaskContext context, Properties resultStrings)
	{
		boolean returnVal = true;  // assume that everything will be OK

		// determine the user's selection

		HttpServletRequest req = context.getHttpServletRequest();
	
		if (!isLicensingSupported(context, resultStrings))
		{
			// pass it through
		}
		else
		{
			// determine nextState

			String nextState = req.getParameter("Task.NextState");
	        	
			// The null test comes first so compareTo is never called on null.
			if (nextState == null || nextState.compareTo("init") == 0)
			{
				// do nothing
			}
			else if (nextState.compareTo("moveTo") == 0)
			{
				try
				{
					// obtain object for selected NLS object
					String objectName = req.getParameter("licenseObjectName");

					ObjectEntry licenseObject = null;
					// With no licenseObjectName the entry stays null, and ValidateLicenseObject
					// rejects it below.
					if (objectName != null)
					{
						NDSNamespace namespace = getNDSNamespace(context);

						// convert string name to object
						licenseObject = namespace.getObjectEntry(objectName);
					}

					// assure that name is valid
					if (!ValidateLicenseObject(licenseObject))
					{
						String titleString = eMFrameUtils.getLocalizedString("NLSResources", "NLSError", context);
						String messageString= eMFrameUtils.getLocalizedString("NLSResources", "InvalidNLSObject", context);
						eMFrameUtils.setMessage("error",titleString,messageString,context);
						return false;
					}

					// parent is the same for a container and for a license
					//certificate
					ObjectEntry fromLocation = licenseObject.getParent();
					
					// obtain array of selected licenses
					String[] licensesChosen = req.getParameterValues("licensesChosen");

					// determine if this is a license product container
					String objectType = licenseObject.getTypeName();

					// return to simple UI					
					resultStrings.setProperty("previousMerge", "nls.moveLicense");
					resultStrings.setProperty("previousState", "init");

			        String previousSelected = req.getParameter("previousSelected");
			        // A "true" here discards the chosen names, so the object itself is treated as
			        // the container or the single certificate.
			        if (previousSelected != null && previousSelected.compareTo("true") == 0)
			        {
						licensesChosen = null;
					}
					         	
					if (licensesChosen != null)
					{
						// check if this is a product container.  If so, make the multiple select UI the "back"
						// for back functionality
						if (objectType.compareTo( "NLS:Product Container" ) == 0)
						{
							resultStrings.setProperty("previousMerge", "nls.moveLicenseContainer");
							resultStrings.setProperty("previousState", "moveTo");
						}
						
						int length = licensesChosen.length;

						String certificateList = new String();

						// Indexed properties, e.g. two picks give licensesChosen.length "2",
						// licensesChosen.0 and licensesChosen.1.
						resultStrings.setProperty("licensesChosen.length", String.valueOf(length));
						
						for (int i = 0; i < length; i++)
						{
							// Each name is made relative to the container ("cert.container") and
							// escaped before the markup is added.
							certificateList = certificateList + escapeHtml(licensesChosen[i] + "." + objectName) + "<br>";

							resultStrings.setProperty("licensesChosen." + String.valueOf(i), licensesChosen[i]);
						}

						resultStrings.setProperty("certificateList", certificateList);
					} // end if we have selected objects
					else
					{						
						// the object to be moved is a container
						if (objectType.compareTo("NLS:Product Container") == 0)
						{
							NDSNamespace namespace = getNDSNamespace(context);

							ObjectEntryEnumeration children = namespace.getChildren(licenseObject);

							resultStrings.setProperty("licenseObjectName", objectName);

							// returns the list of objects to be moved
							setMoveCertificateList(children, resultStrings);

							// Shows the multi-select container page instead of the confirmation
							// page.
							context.getHttpServletRequest().setParameter("merge", "nls.moveLicenseContainer");
							
						}
						else
						{
							// object to be moved is a single certificate
							// for that matter, parent is container

							resultStrings.setProperty("licensesChosen.length", "1");

							String licenseChosen = licenseObject.getName();

							resultStrings.setProperty("licensesChosen.0", licenseChosen);

							// From here licenseObject and objectName refer to the container, so
							// "move" later builds "cert.container" names. fromLocation moves up to
							// the grandparent.
							licenseObject = licenseObject.getParent();

							NDSNamespace namespace = getNDSNamespace(context);

							objectName = namespace.getUnrootedName(licenseObject);

							resultStrings.setProperty("licenseObjectName", objectName);							
							
							resultStrings.setProperty("certificateList",
								escapeHtml(licenseChosen + "." + objectName));

							// move from location is the parent's parent

							fromLocation = licenseObject.getParent();
						}

					} // end else no selected licenses				
			
					// obtain "FROM" location
					NDSNamespace namespace = getNDSNamespace(context);
			
					// Uses fromLocation as last set, either the parent or, for a single
					// certificate, the grandparent.
					String fromLocationString = namespace.getUnrootedName(fromLocation);
					resultStrings.setProperty("fromLocation", fromLocationString);
				} // end try
				catch (Exception ex)
				{
					setNLSErrorMessage(ex, context);
					return false;
				}
			} // end moveTo
			else if (nextState.compareTo("move") == 0)
			{
				// obtain license object name and new location name

				String objectName = req.getParameter("licenseObjectName");

				String newLocationName = req.getParameter("newLocation");
				
				ObjectEntry newLocation = null;

				// A lookup failure counts as a missing location and gets the error below.
				try
				{
					NDSNamespace namespace = getNDSNamespace(context);

					// convert new location string to object
					newLocation = namespace.getObjectEntry(newLocationName);					
				}
				catch(Exception ex)
				{
					// we didn't get the new location. Object probably doesn't exist
					
					newLocation = null;
				}

				// validate the location and if invalid, set error message and exit

				if (newLocation == null)
				{
					String titleString = eMFrameUtils.getLocalizedString("NLSResources", "NLSError", context);
					String messageString= eMFrameUtils.getLocalizedString("NLSResources", "InvalidDSObject", context);
					eMFrameUtils.setMessage("error",titleString,messageString,context);
					return false;
				}

				// obtain list of certificates to be moved

				String[] certificateNames = req.getParameterValues("licensesChosen");

				// get vector of certificates
				Vector certVector = getCertificateList(certificateNames);

				// Each certificate is tried on its own. A failure is recorded and the loop goes on
				// to the next one.
				Vector movedCerts = new Vector(); // keep track of what we've done
				
				int size = certVector.size();
				for(int i = 0; i < size; i++)
				{
					MovedCert movedCert = new MovedCert();

					// get the name for this certificate
					movedCert.certName = (String)(certVector.get(i)) + "." + objectName;
					
					// obtain current object for this cert
					try
					{
						NDSNamespace namespace = getNDSNamespace(context);

						ObjectEntry certObject = namespace.getObjectEntry(movedCert.certName);
						
						moveCertificate(context, certObject, newLocation);
						
						movedCert.moved = true;
					}
					catch (Exception ex)
					{
						//we failed to move this certificate

						movedCert.moved = false;
						movedCert.moveError = ex.getMessage();
					}

					// add to vector
					movedCerts.add(movedCert);
				}

				// return done screen with success and failure items
				returnMoveDone(context, movedCerts, resultStrings);
			}
			else
			{
				returnVal = false;
			} 
		} //end else licensing is supported

		return returnVal;
	}

	/**
	 * Copies the names into a Vector, keeping their order. It expects a non-null array.
	 */
	Vector getCertificateList(String[] certificatesChosen)
	{
		int length = certificatesChosen.length;

		Vector certVector = new Vector();

		for (int i = 0; i < length; i++)
		{
			certVector.add(certificatesChosen[i]);
		}

		return certVector;
	}
		
	/**
	 * One checkbox row per child. The field name licensesChosen is what later requests read back.
	 */
	void setMoveCertificateList(ObjectEntryEnumeration children, Properties resultStrings)
	{
		String certificateList = "";

		while (children.hasMoreElements())
		{
			ObjectEntry child = children.next();

			certificateList = certificateList +
				"<tr><td><input type='checkbox' name='licensesChosen' " +
				"value ='" + escapeHtml(child.getName()) + "' onclick='checkCleared(this)'>" +
				escapeHtml(child.getName()) + "</td></tr>\n";
		}

		resultStrings.setProperty("certificateList", certificateList);
	}

	// this method called once for each certificate to be moved
	
	void moveCertificate(TaskContext context, ObjectEntry certificate, ObjectEntry newLocation)
		throws NLSAPIException
	{
		// The parent is read before the move so the original container is the one checked
		// afterwards.
		ObjectEntry parent = certificate.getParent();			
	
		// move the certificate
		NLSAPI api = getNLSAPI(context);

		api.moveCertificate(certificate, newLocation);

		// check for container
		try
		{
			NDSNamespace namespace = getNDSNamespace(context);

			// Deletes the original container once it has no children. Any failure here is
			// rethrown, so the caller marks the certificate failed even though it was moved.
			ObjectEntryEnumeration children = namespace.getChildren(parent);
	
			// cleanup container if no children

			if (children == null || !children.hasMoreElements())
			{
				api.deleteContainer(parent);
			}
		}
		catch(Exception ex)
		{
			throw new NLSAPIException (ex.getMessage());
		}
	}

	/**
	 * Builds table rows for moved and failed certificates. A failure adds a second row with its
	 * error. Each list is set only when non-empty.
	 */
	private void returnMoveDone(TaskContext context, Vector movedCerts, Properties resultStrings)
	{
		String certsMovedSuccessList = new String();
		String certsMovedFailureList = new String();
		
		int certCount = movedCerts.size();
		
		for (int i = 0; i < certCount; i++)
		{
			MovedCert cert = (MovedCert) movedCerts.get(i);

			String description = escapeHtml(cert.certName);

			String nameCell =
				"<tr>\n" +
				"<td valign='top' nowrap><div style='text-indent: .125in;'>\n" +
				description +
				"\n" +
				"</div></td>\n";

			if (cert.moved)
			{
				certsMovedSuccessList = certsMovedSuccessList +
					nameCell +
					"</tr>\n";
			}
			else
			{
				certsMovedFailureList = certsMovedFailureList +
					nameCell +
					"</tr>\n" +
					"<tr>\n" +
					"<td><div style='color: red; margin-left: 0.2in'>\n" +
					escapeHtml(cert.moveError) +
					"\n" +
					"</div></td>\n" +
					"</tr>\n";
			}			
		}		

		if (certsMovedSuccessList.length() > 0)
			resultStrings.put("certsMovedSuccessList",certsMovedSuccessList);
			
		if (certsMovedFailureList.length() > 0)
			resultStrings.put("certsMovedFailureList",certsMovedFailureList);
			
		context.getHttpServletRequest().setParameter("merge", "nls.moveCertsDone");
	}

	/**
	 * Returns null for null. Replaces & < > " and ' with entities, e.g. "a<b" becomes "a&lt;b".
	 */
	private static String escapeHtml(String text)
	{
		if (text == null) return null;

		StringBuffer buffer = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '&': buffer.append("&amp;"); break;
				case '<': buffer.append("&lt;"); break;
				case '>': buffer.append("&gt;"); break;
				case '"': buffer.append("&quot;"); break;
				case '\'': buffer.append("&#39;"); break;
				default: buffer.append(c);
			}
		}
		return buffer.toString();
	}

	/**
	 * Accepts only product containers and license certificates, matched by exact type name.
	 */
	private boolean ValidateLicenseObject(ObjectEntry licenseObject)
	{
		if (licenseObject == null) return false;

		// determine if license object
		ObjectType type = licenseObject.getObjectType();

		String typeName = type.getName();
		
		if (typeName.compareTo("NLS:Product Container") == 0)
		{
			return true;
		}
				
		if (typeName.compareTo("NLS:License Certificate") == 0)
		{
			return true;
		}
				
		return false;
	}	
	
	/**
	 * Outcome of one move attempt: the relative name, whether it moved, and the exception message
	 * if not.
	 */
	private class MovedCert
	{
		public String certName;
		public boolean moved;
		public String moveError;
	}
}
