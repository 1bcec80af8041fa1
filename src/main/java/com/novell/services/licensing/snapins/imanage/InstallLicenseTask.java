/*
 * Runs a multi-step web wizard that installs license certificates into a chosen directory
 * location, from either a single certificate file or an envelope holding several. execute reads
 * Task.NextState and dispatches. GetLicenseInfo parses the uploaded temp file with parseFile, then
 * goes to selectCerts for an envelope or getInstallCertificateInfo for a single certificate. The
 * info steps gather install location, activation key and server assignment from request parameters
 * and redisplay the form with error text until every required value is present, then call
 * installCertificate or installEnvelope. Fields such as cert, envelope, certStats, installLocation
 * and validateCount are set in one state and read in later ones, so the states depend on running
 * in that order.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.emframe.dev.TaskContext;
import com.novell.emframe.dev.eMFrameUtils;
import com.novell.nps.utils.Utils;
import com.novell.service.licensing.EnvelopeCertificate;
import com.novell.service.licensing.NLSCertificate;
import com.novell.service.licensing.NLSEnvelope;
import com.novell.service.licensing.ProductInfo;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapter;
import com.novell.services.licensing.snapins.imanage.adapter.NLSAPIAdapterException;
import com.novell.services.licensing.snapins.imanage.resources.NLSResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Instance fields hold the parsed license and the answers gathered so far; later states read what
 * earlier execute calls left in them.
 */
public class InstallLicenseTask extends NLSTask
{
  /**
   * Install status of one envelope entry. certStats keeps one CertStat at the same index as each
   * element of envelope.getCertificates(), so status, selection and checkbox value all share that
   * index.
   */
  class CertStat
  {
    // True if license object installed
    boolean installed = false;

    // True if user has selected this certificate for an envelope install
    boolean selected = false;

    // True if the install of this certificate failed
    boolean installFailed = false;

    // if install failed, we store the error message
    String failureMessage;

    CertStat()
    {
      // Reads the enclosing task's context field, which execute assigns first; this default text
      // stays unless installEnvelope replaces it with the actual error.
      failureMessage = NLSResources.getResourceString( context, "Installationfailed" );
    }
  }

  /**
   * Only getInstallCertificateInfo checks this limit. Each redo raises validateCount, so after
   * four redo prompts (counts 1 to 4) the fifth submission sees 4 > 3 and ends with
   * returnInstallCertificateError.
   */
  private static final int MAX_VALIDATE_COUNT = 3;
  HttpServletRequest req;
  TaskContext context;
  Properties resultStrings;

  NLSCertificate cert;
  NLSEnvelope envelope;
  /**
   * Rebuilt only by parseEnvelope for a valid envelope; it also holds entries for non-certificate
   * items so indexes match the envelope's list.
   */
  Vector certStats;

  String licenseFileName;
  /**
   * May come from certificate tag 35 data, the envelope, or text the user typed; null means no key
   * is known yet.
   */
  String activationKey = null;
  ObjectEntry installLocation;
  ObjectEntry serverAssignment;
  /**
   * Recomputed by the info steps on every pass; serverAssignmentNeeded is also set in
   * GetLicenseInfo so the first form already knows about the server prompt.
   */
  boolean activationKeyNeeded = false;
  boolean serverAssignmentNeeded = false;
  /**
   * Counts redo rounds. Zero marks the first display: no error text is shown, and in the envelope
   * path the checkbox selection is read only then.
   */
  int validateCount;

  public InstallLicenseTask()
  {
  }

  /**
   * 
   * The Main function called by the task engine
   * 
   * @param context
   * @param resultStrings
   * @return
   */
  public boolean execute( TaskContext context, Properties resultStrings )
  {
    // Kept in fields because helpers such as CertStat, getValidLocation and setServerAssignment
    // use context and the request without receiving them as arguments.
    this.context = context;
    this.resultStrings = resultStrings;

    req = context.getHttpServletRequest();

    String contentType = req.getContentType();

    // When licensing is reported unsupported the call succeeds at once, without changing any
    // wizard state.
    if ( !isLicensingSupported( context, resultStrings ) )    
    {
      //  Licensing is not supported; nothing more to do
      return true;
    }
    // Done before any parameter is read, because the later states read the upload fields
    // licenseFile and licenseFile.tempFile.
    if ( contentType != null && contentType.startsWith( "multipart/form-data" ) )
      parseMultipartFormData( req, null );

    String nextState = req.getParameter( "Task.NextState" );

    // A missing state or GetLicenseFile is the start screen: the back-navigation values are
    // cleared and validateCount is zeroed so the next info step starts without error text.
    if ( nextState == null || nextState.compareTo( "GetLicenseFile" ) == 0 )
    {
      resultStrings.setProperty( "previousMerge", "" );
      resultStrings.setProperty( "previousState", "" );
      validateCount = 0;

      return true;
    }
    else if ( nextState.compareTo( "GetLicenseInfo" ) == 0 )
    {
      // Records the upload page and its state as the step to return to from the following screen.
      resultStrings.setProperty( "previousMerge", "nls.getInstallFile" );
      resultStrings.setProperty( "previousState", "GetLicenseFile" );

      licenseFileName = req.getParameter( "licenseFile" );
      // licenseFile is only kept for display as licenseFileName and envelopeName;
      // licenseFile.tempFile is the path that parseFile opens.
      String licenseDataFile = req.getParameter( "licenseFile.tempFile" );

      int rCode = 0;
      try
      {
        // On return either envelope is set (with certStats rebuilt) or envelope is null and cert
        // holds the parsed certificate.
        rCode = parseFile( licenseDataFile );

        //  Unless an envelope was read, throw an exception if the certificate isn't valid
        if ( envelope == null )
        {
          // For a single certificate, 0 and the one code -1073725406 both continue the wizard; any
          // other code is raised and reported under the Installationfailed title.
          if ( rCode != 0 && rCode != -1073725406 )
            throw new NLSAPIAdapterException( context, rCode );
          //  Does this cert permit server assignment?
          serverAssignmentNeeded = cert.containsTag( 49 );

          // The single-certificate path goes straight to the info form, with
          // serverAssignmentNeeded already set from tag 49.
          return getInstallCertificateInfo( context, resultStrings );
        }

        // An envelope must parse with exactly 0; no other code is tolerated here.
        if ( rCode != 0 )
          throw new NLSAPIAdapterException( context, rCode );

        // Shows the checkbox page; envelope is known to be non-null at this point.
        return selectCerts( context, resultStrings );
      } catch ( Exception ex )
      {
        // Any failure, whether from parseFile, file access or the adapter exception, is shown
        // through setErrorMessage and execute returns false.
        String title = NLSResources.getResourceString( context, "Installationfailed" );

        setErrorMessage( title, ex, context );

        return false;
      }
    }
    else if ( nextState.compareTo( "getInstallCertificateInfo" ) == 0 )
    {
      resultStrings.setProperty( "previousMerge", "nls.getInstallFile" );
      resultStrings.setProperty( "previousState", "GetLicenseFile" );

      // Reached on each submission of the single-certificate info form; it relies on cert set by
      // an earlier GetLicenseInfo.
      return getInstallCertificateInfo( context, resultStrings );
    }
    else if ( nextState.compareTo( "getInstallEnvelopeInfo" ) == 0 )
    {
      resultStrings.setProperty( "previousMerge", "nls.selectFromEnvelope" );
      resultStrings.setProperty( "previousState", "selectCerts" );

      // Reached on each submission of the envelope info form; it relies on envelope and certStats
      // from an earlier parse.
      return getInstallEnvelopeInfo( context, resultStrings );
    }
    else if ( nextState.compareTo( "selectCerts" ) == 0 )
    {
      resultStrings.setProperty( "previousMerge", "nls.getInstallFile" );
      resultStrings.setProperty( "previousState", "GetLicenseFile" );
      // Returning to the selection page starts over: validateCount 0 makes getInstallEnvelopeInfo
      // read licensesChosen again, and resetCertStats clears only the selected flags, so installed
      // and failed icons still show.
      validateCount = 0;
      resetCertStats();

      return selectCerts( context, resultStrings );
    }
    else if ( nextState.compareTo( "getCertList" ) == 0 )
    {
      int rCode = 0;
      try
      {
        // This state parses the uploaded file again rather than using the fields, so it needs
        // licenseFile.tempFile on the request.
        String licenseDataFile = req.getParameter( "licenseFile.tempFile" );

        if ( licenseDataFile == null )
          throw new NLSAPIAdapterException( context, -1073725427 );

        // Example: a certificate returning -1073725406 passes, while an envelope with any nonzero
        // code, or a certificate with any other nonzero code, throws and goes to the nls.GenErr
        // page.
        rCode = parseFile( licenseDataFile );

        // A certificate that is not validated yet is accepted here
        if ( rCode != 0
            && ( envelope != null || rCode != -1073725406 ) )
          throw new NLSAPIAdapterException( context, rCode );

      } catch ( Exception ex )
      {
        String failure = NLSResources.getResourceString( context, "NLSError" );

        // The error page is chosen through the merge parameter, and the exception text is shown in
        // bold as the message body.
        context.getHttpServletRequest().setParameter( "merge", "nls.GenErr" );
        resultStrings.put( "GeneralMsg.MsgTitle", failure );
        resultStrings.put( "GeneralMsg.MsgBody", "<B>" + ex.getMessage() + "</B>" );

        return false;
      }

      // When there is an envelope, go get the certificate list
      if ( envelope != null )
      {
        // Builds HTML option lines for a drop-down; each value counts only type-1 entries rather
        // than using the index in certs. Example: for entries [other, cert, cert] the two
        // certificates get values 0 and 1.
        String certOptionList = "";

        Vector certs = envelope.getCertificates();
        int certCount = certs.size();

        // Skip over any non-certificates: such as other envelopes
        // We count the number of NLS certificates in the envelope
        int nlsCertCount = 0;

        for ( int i = 0; i < certCount; i++ )
        {
          EnvelopeCertificate ecert = (EnvelopeCertificate) certs.get( i );

          // Entries of type 1 are listed and counted; all other entries are skipped without taking
          // a number.
          if ( ecert.getCertificateType() == 1 )
          {
            // pull the product name from the certificate when the envelope
            // does not
            // have one. This justs produces a junk description in the case
            // that the
            // certificate is invalid
            String description = ecert.getDescription();
            if ( description == null || description.length() < 1 )
            {
              // This local cert shadows the field, so the parsed certificate held by the task is
              // not changed.
              NLSCertificate cert = new NLSCertificate( ecert.getCertificateData() );
              ProductInfo info = cert.getProductInfo();
              description = info.fVendor + "+" + info.fProduct + "+" + info.fVersion;
            }

            // Example: the second listed certificate with description X produces "<option value=1>
            // X" followed by a newline.
            certOptionList += "<option value=" + Integer.toString( nlsCertCount ) + "> " + description + "\n";

            nlsCertCount += 1;
          }
        }
        // Only set when an envelope was parsed; for a single certificate this state returns true
        // without putting certOptionList.
        resultStrings.put( "certOptionList", certOptionList );
      }
    }
    else if ( nextState.compareTo( "getPolicyData" ) == 0 )
    {
      NLSCertificate showPolicyCert = null;

      // When there is an envelope, attempt to set up a certificate
      // for the user to see the policy for
      if ( envelope != null )
      {
        // certNo is expected to be an option value from getCertList; when absent the first type-1
        // entry is used.
        String certNo = req.getParameter( "certNo" );
        int offset = 0;

        if ( certNo != null )
          offset = Integer.parseInt( certNo );

        Vector certs = envelope.getCertificates();
        int certCount = certs.size();

        // Skip over any non-certificates: such as other envelopes
        // We count the number of NLS certificates in the envelope
        int nlsCertCount = 0;
        EnvelopeCertificate ecert = null;

        // Uses the same type-1 counting as getCertList, so an option value maps back to its entry.
        // Example: certNo 1 with entries [other, cert, cert] selects index 2, because index 1
        // counts as 0 and index 2 as 1.
        for ( int i = 0; i < certCount; i++ )
        {
          ecert = (EnvelopeCertificate) certs.get( i );

          if ( ecert.getCertificateType() == 1 )
          {
            if ( nlsCertCount == offset )
            {
              showPolicyCert = new NLSCertificate( ecert.getCertificateData() );
              // Setting i to certCount ends the loop after this pass, so later matches are not
              // considered.
              i = certCount;
            }

            nlsCertCount += 1;
          }
        }
      }
      else
        showPolicyCert = cert;

      // Without an envelope the stored single certificate is shown; if no entry matched the
      // offset, showPolicyCert is still null when passed here.
      NLSPolicyInfo.setPolicyInfo( showPolicyCert, context, resultStrings );
    }
    else
      return false;

    return true;
  }

  /**
   * 
   * parseFile() - parse a file containing a certificate or an envelope
   * 
   * @param fileName
   *          String name of the file.
   * @return
   * @throws FileNotFoundException
   * @throws IOException
   */
  private int parseFile( String fileName ) throws NLSAPIAdapterException, FileNotFoundException, IOException
  {
    // A null path returns the same code the certificate check uses for an invalid certificate,
    // instead of throwing.
    if ( fileName == null )
      return -1073725427;

    File file = new File( fileName );

    // Get a byte array representing the entire file
    int fileLength = (int) file.length();
    FileInputStream fis = new FileInputStream( file );
    // The buffer is sized from the file length cast to int, and the whole file is read into it in
    // one call.
    byte buffer[] = new byte[fileLength];
    fis.read( buffer, 0, fileLength );
    fis.close();

    // Try the file as an envelope first
    int rCode = parseEnvelope( buffer );

    if ( rCode != 0 )
    {
      // A result of 102 means the file is not an envelope.
      // Treat it like a certificate.
      if ( rCode != 102 )
        throw new NLSAPIAdapterException( context, rCode );

      // It is an NLS certificate
      envelope = null;
      // parseEnvelope left envelope holding the invalid object, so it is cleared first; callers
      // test envelope == null to pick the certificate path. certStats keeps whatever an earlier
      // envelope left.
      rCode = parseCertificate( buffer );
    }

    // Returns 0 for a valid envelope, otherwise the result of parseCertificate.
    return rCode;
  }

  /**
   * 
   * resetCertStats() - clear the selection of certificates in certStats
   * 
   */
  private void resetCertStats()
  {
    // Needs certStats from an earlier envelope parse.
    int count = certStats.size();

    for ( int i = 0; i < count; i++ )
    {
      CertStat stat = (CertStat) certStats.get( i );

      // Only the selection is cleared; installed, installFailed and failureMessage stay so
      // selectCerts can still show earlier results.
      stat.selected = false;
    }
  }

  /**
   * 
   * getInstallEnvelopeInfo() - prompt for any information needed to install an
   * envelope.
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean getInstallEnvelopeInfo( TaskContext context, Properties resultStrings )
  {
    // Form input is read first so the checks below see the latest location, key and server values.
    boolean redo = false;
    getInstallResponseVars();
    // Error text appears only after at least one redo, and not when the request comes back from
    // the object selector, so the first display and a return from browsing show no complaints.
    String fromObjectSelector = req.getParameter( "OS.ReturningToAnchor" );
    boolean checkForError = ( validateCount > 0 && fromObjectSelector == null );
    String tmp;

    // Selection is read only on the first pass; later redo rounds keep the selected flags already
    // set.
    if ( validateCount == 0 )
      getEnvelopeSelectionInfo();

    Vector certs = envelope.getCertificates();
    int certCount = certs.size();

    if ( certCount < 1 )
    {
      tmp = NLSResources.getResourceString( context, "Nocertificatestoinstall" );
      String header = NLSResources.getResourceString( context, "NLSError" );
      eMFrameUtils.setMessage( "error", header, tmp, context );
      return false;
    }

    // Both flags are rebuilt from scratch on each pass, from the selected certificates only.
    activationKeyNeeded = false;
    serverAssignmentNeeded = false;

    for ( int i = 0; i < certCount; i++ )
    {
      CertStat stat = (CertStat) certStats.get( i );

      if ( stat.selected )
      {
        // Activation key is needed if any one certificate requires it
        EnvelopeCertificate cert = (EnvelopeCertificate) certs.get( i );

        // A selected certificate whose data has tag 61 but not tag 35 needs a user key; because of
        // |= one such certificate is enough to require it.
        activationKeyNeeded |= ( NLSCertificate.containsTag( cert.getCertificateData(), 61 ) && !NLSCertificate
            .containsTag( cert.getCertificateData(), 35 ) );

        // Does this certificate permit server assignment?
        if ( NLSCertificate.containsTag( cert.getCertificateData(), 49 ) )
          serverAssignmentNeeded = true;
      }
    }

    // An install location is required for every envelope install, whatever was selected.
    if ( installLocation == null )
    {
      redo = true;

      if ( checkForError )
      {
        tmp = NLSResources.getResourceString( context, "Notavalidlocation" );

        resultStrings.put( "locationError", tmp );
      }
    }

    // Server assignment is required only when some selected certificate has tag 49.
    if ( serverAssignmentNeeded && serverAssignment == null )
    {
      redo = true;
      if ( checkForError )
      {
        tmp = NLSResources.getResourceString( context, "Notavalidserver" );

        resultStrings.put( "serverAssignmentError", tmp );
      }
    }

    if ( activationKeyNeeded && activationKey == null )
    {
      redo = true;
      if ( checkForError )
      {
        tmp = NLSResources.getResourceString( context, "Notavalidactivationkey" );
        resultStrings.put( "activationKeyError", tmp );
      }
    }

    // Unlike the certificate path, no limit applies here; the same state is requested again with
    // the form values and error text filled in.
    if ( redo )
    {
      validateCount++;
      setInstallResponseVars( resultStrings );
      resultStrings.put( "Task.NextState", "getInstallEnvelopeInfo" );
      context.getHttpServletRequest().setParameter( "merge", "nls.installInfo" );

      return true;
    }

    // Reset before installing so a later envelope starts from a first display.
    validateCount = 0;

    return installEnvelope( context, resultStrings );
  }

  /**
   * 
   * getEnvelopeSelectionInfo() - get and validate information collected on the
   * certificate selection screen
   * 
   */
  void getEnvelopeSelectionInfo()
  {
    // Each value is an envelope index written by formatCertificateSelection.
    String[] licensesChosen = req.getParameterValues( "licensesChosen" );

    // With no box checked every selected flag stays as it was, so the install may find nothing
    // selected.
    if ( licensesChosen == null )
      return;

    int arrayIndex = 0;
    for ( int i = 0; i < licensesChosen.length; i++ )
    {
      // A non-numeric value makes parseInt throw NumberFormatException out of this method.
      arrayIndex = Integer.parseInt( licensesChosen[i] );

      CertStat stat = null;

      // Vector.get throws ArrayIndexOutOfBoundsException for an index at or past the end; that
      // case is handled by inserting a new entry.
      try
      {
        stat = (CertStat) certStats.get( arrayIndex );
      } catch ( ArrayIndexOutOfBoundsException ex )
      {
        // Vector.add(index, element) inserts at that position and shifts any later entries up by
        // one.
        stat = new CertStat();
        certStats.add( arrayIndex, stat );
      }

      // A repeated index only sets the same flag again.
      stat.selected = true;
    }
  }

  /**
   * 
   * parseCertificate() - parse the specified data to see if it is an NLS
   * certificate and that it is valid. Sets cert and activationKey.
   * 
   * @param buffer
   *          License certificate data.
   * @throws FileNotFoundException
   * @throws IOException
   */
  int parseCertificate( byte[] buffer ) throws FileNotFoundException, IOException
  {
    int result = 0;

    // cert is replaced even when the data turns out invalid.
    cert = new NLSCertificate( buffer );

    // Invalid data gives -1073725427; valid data overwrites activationKey with tag 35 data,
    // replacing any key from an earlier parse.
    if ( !cert.isValid() )
      result = -1073725427;
    else
      activationKey = (String) cert.getTagData( 35 );

    return result;
  }

  /**
   * 
   * getInstallCertificateInfo() - Ask the user for other attributes based on
   * what has already been set and what is valid.
   * 
   * 
   * @param context
   * @param resultStrings
   */
  boolean getInstallCertificateInfo( TaskContext context, Properties resultStrings )
  {
    boolean redo = false;
    getInstallResponseVars();
    String fromObjectSelector;
    String tmp;
    boolean checkForError;

    fromObjectSelector = req.getParameter( "OS.ReturningToAnchor" );
    checkForError = ( validateCount > 0 && fromObjectSelector == null );

    // Checked before any validation, so even complete input is refused once the limit is passed.
    if ( validateCount > MAX_VALIDATE_COUNT )
      return returnInstallCertificateError( context, resultStrings );

    // Set early so the next state stays here even on the error return path; it is set again below
    // on a redo.
    resultStrings.put( "Task.NextState", "getInstallCertificateInfo" );

    // We need a valid install location
    if ( installLocation == null )
    {
      redo = true;

      if ( checkForError )
      {
        tmp = NLSResources.getResourceString( context, "Notavalidlocation" );
        resultStrings.put( "locationError", tmp );
      }
    }

    // We need an activation key if the certificate wants one and we don't
    // have one already
    activationKeyNeeded = cert.containsTag( 61 )
        && !cert.containsTag( 35 );
    if ( activationKeyNeeded && activationKey == null )
    {
      redo = true;

      if ( checkForError )
      {
        tmp = NLSResources.getResourceString( context, "Notavalidactivationkey" );
        resultStrings.put( "activationKeyError", tmp );
      }
    }

    // Does this certificate permit server assignment?
    Long fsAssignmentRequired = (Long) cert.getTagData( 49 );
    // Here the tag 49 value must equal 1, while GetLicenseInfo only tested that the tag is
    // present.
    if ( fsAssignmentRequired.longValue() == 1 )
    {
      // The server is read again here, after getInstallResponseVars already did so with the same
      // parameter.
      String serverAssignmentInput = req.getParameter( "serverAssignment" );

      if ( serverAssignmentInput != null )
        serverAssignment = getValidServer( serverAssignmentInput );

      // Reached for a missing parameter or a name that getValidServer could not resolve.
      if ( serverAssignment == null )
      {
        redo = true;
        if ( checkForError )
        {
          tmp = NLSResources.getResourceString( context, "Notavalidserver" );
          resultStrings.put( "serverAssignmentError", tmp );
        }
      }
    }

    // On a redo the form is refilled, and validateCount grows toward MAX_VALIDATE_COUNT.
    if ( redo )
    {
      validateCount++;
      setInstallResponseVars( resultStrings );
      resultStrings.put( "Task.NextState", "getInstallCertificateInfo" );
      context.getHttpServletRequest().setParameter( "merge", "nls.installInfo" );

      return true;
    }
    else
    {
      validateCount = 0;

      // envelope non-null means this single-certificate form was used with an envelope, so the
      // envelope installer runs instead.
      if ( envelope == null )
        return installCertificate( context, resultStrings );
      else
        return installEnvelope( context, resultStrings );
    }
  }

  /**
   * 
   * getInstallResponseVars() - pick up data entered on the install screen
   * 
   */
  void getInstallResponseVars()
  {
    // The activation key may have been entered by the user
    String activationKeyChoice = req.getParameter( "activationKeyChoice" );
    // A typed key is used only when the choice is "text"; otherwise a key already taken from the
    // file is kept, and an empty text field may set activationKey to null.
    if ( activationKeyChoice != null && activationKeyChoice.compareTo( "text" ) == 0 )
      activationKey = req.getParameter( "activationKeyText" );

    // The install location may have been changed in the uploadLicense screen
    // Validate the entered value
    String locationName = req.getParameter( "installLocation" );

    // An invalid name yields null, which clears a location that was valid before; a missing
    // parameter leaves it as it was.
    if ( locationName != null )
      installLocation = getValidLocation( locationName );

    // The server to assign the license to may have changed
    String serverName = req.getParameter( "serverAssignment" );
    // Same rule as the location: present but unresolvable clears it, absent keeps it.
    if ( serverName != null )
      serverAssignment = getValidServer( serverName );
  }

  /**
   * 
   * setInstallResponseVars() - set data as needed to present install screen
   * 
   * @param resultStrings
   */
  void setInstallResponseVars( Properties resultStrings )
  {
    // Needs cert for a single certificate, or envelope and certStats for an envelope.
    if ( licenseFileName != null )
      resultStrings.put( "licenseFileName", licenseFileName );

    // Text that says what is being installed on the screen
    String installLicenseList = "";
    // A single certificate is listed as licenseID.vendor+product+version; envelope lines come from
    // getInstallEnvelopeList with a colon after the ID.
    if ( envelope == null )
    {
      ProductInfo info = cert.getProductInfo();
      installLicenseList += cert.getLicenseID() + "." + info.fVendor + "+" + info.fProduct + "+" + info.fVersion
          + "<br>\n";
    }
    else
      installLicenseList += getInstallEnvelopeList();

    resultStrings.put( "installLicenseList", installLicenseList );

    if ( installLocation != null )
      resultStrings.put( "installLocation", installLocation );
    if ( serverAssignment != null )
      resultStrings.put( "serverAssignment", serverAssignment );

    // The prompt is shown only while a key is still missing. Example: a key is needed but one came
    // from the file, so the value is "false".
    resultStrings.put( "activationKeyNeeded", String.valueOf( activationKeyNeeded && activationKey == null ) );
    resultStrings.put( "serverAssignmentNeeded", String.valueOf( serverAssignmentNeeded ) );

  }

  /**
   * 
   * getInstallEnvelopeList() - return a list of selected envelope certificates
   * 
   * @return String
   */
  String getInstallEnvelopeList()
  {
    // Walks certStats by index and reads the certificate at the same index, so both lists must
    // have the same length.
    String result = new String();
    int certCount = certStats.size();
    Vector certs = envelope.getCertificates();

    for ( int i = 0; i < certCount; i++ )
    {
      CertStat stat = (CertStat) certStats.get( i );

      if ( stat.selected )
      {
        // Local cert shadows the field; only a selected entry is parsed and listed.
        EnvelopeCertificate ecert = (EnvelopeCertificate) certs.get( i );
        NLSCertificate cert = new NLSCertificate( ecert.getCertificateData() );
        ProductInfo info = cert.getProductInfo();

        result += cert.getLicenseID() + ":" + info.fVendor + "+" + info.fProduct + "+" + info.fVersion + "<br>\n";
      }
    }

    return result;
  }

  /**
   * 
   * returnInstallCertificateError() - do not install the certificate and set
   * text on the install screen
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean returnInstallCertificateError( TaskContext context, Properties resultStrings )
  {
    // Fills the general message and the install form values, then returns false so the task
    // reports failure.
    String failure = NLSResources.getResourceString( context, "Installationfailed" );
    String message = NLSResources.getResourceString( context, "Pleaseloginagaintocontinueinstallinglicenses" );

    resultStrings.put( "GeneralMsg.MsgTitle", failure );
    resultStrings.put( "GeneralMsg.MsgBody", message );

    setInstallResponseVars( resultStrings );

    return false;
  }

  /**
   * 
   * returnInstallEnvelopeDone() - report the results of an envelope install
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean returnInstallEnvelopeDone( TaskContext context, Properties resultStrings )
  {
    String certsInstalledSuccessList = new String();
    String certsInstalledFailureList = new String();
    Vector certs = envelope.getCertificates();
    // Loops over certStats, using the same index into certs for descriptions.
    int certCount = certStats.size();

    for ( int i = 0; i < certCount; i++ )
    {
      EnvelopeCertificate ecert = (EnvelopeCertificate) certs.get( i );
      String description = ecert.getDescription();
      NLSCertificate cert = new NLSCertificate( ecert.getCertificateData() );
      ProductInfo info = cert.getProductInfo();

      // let the user know something about this certificate
      if ( description == null || description.length() == 0 )
        description = info.fVendor + "+" + info.fProduct + "+" + info.fVersion;

      // The row shows description-licenseID; the description falls back to vendor+product+version
      // when the envelope gives none.
      String certName = "<tr>\n" + "<td valign='top' nowrap><div style='text-indent: .125in;'>\n" + description + "-"
          + cert.getLicenseID() + "\n" + "</div></td>\n";

      CertStat stat = (CertStat) certStats.get( i );
      // Selected entries that neither installed nor failed appear in neither list.
      if ( stat.selected )
      {
        if ( stat.installed )
        {
          certsInstalledSuccessList += certName + "</tr>\n";
        }
        else if ( stat.installFailed )
        {
          certsInstalledFailureList += certName + "</tr>\n<tr>\n" + "<td><div style='color: red; margin-left: 0.2in'>\n"
              + stat.failureMessage + "\n</div></td>\n</tr>\n";
        }
        // Selection is cleared after reporting, while installed and failed flags stay for the
        // icons on the selection page.
        stat.selected = false;
      }
    }

    resultStrings.put( "envelopeName", licenseFileName );
    resultStrings.put( "certsInstalledSuccessList", certsInstalledSuccessList );
    // The failure list is put only when it has content, so the page can leave that section out.
    if ( certsInstalledFailureList.length() > 0 )
      resultStrings.put( "certsInstalledFailureList", certsInstalledFailureList );

    context.getHttpServletRequest().setParameter( "merge", "nls.installedFromEnvelope" );

    // forget location and server so a subsequent envelope will prompt
    serverAssignment = null;
    installLocation = null;

    return true;
  }

  /**
   * 
   * getValidLocation() - return install location object entry or null if
   * invalid
   * 
   * @param locationName
   * @return ObjectEntry
   */
  ObjectEntry getValidLocation( String locationName )
  {
    ObjectEntry location = null;

    try
    {
      // Any lookup exception becomes null, which the callers treat as an invalid name.
      location = getNDSNamespace( context ).getObjectEntry( locationName );
    } catch ( Exception ex )
    {
      location = null;
    }
    return location;
  }

  /**
   * 
   * getValidServer() - return server object entry or null if invalid
   * 
   * @param serverName
   * @return ObjectEntry
   */
  ObjectEntry getValidServer( String serverName )
  {
    ObjectEntry server = null;

    try
    {
      server = getNDSNamespace( context ).getObjectEntry( serverName );
    } catch ( Exception ex )
    {
      server = null;
    }
    return server;
  }

  /**
   * 
   * installCertificate()
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean installCertificate( TaskContext context, Properties resultStrings )
  {
    try
    {
      // Uses the certificate data, its length, the known activation key and the chosen location.
      getNLSAPI( context ).installCertificate( cert.getCertificateData(), cert.getCertificateData().length,
          activationKey, installLocation );

      // A setServerAssignment failure removes the license again and throws, which lands in the
      // generic catch below.
      if ( cert.containsTag( 49 ) )
        setServerAssignment( cert );
    } catch ( NLSAPIException ex )
    {
      String failure = "Install License Failed";
      resultStrings.put( "GeneralMsg.MsgTitle", failure );
      resultStrings.put( "GeneralMsg.MsgBody", "<B>" + ex.getMessage() + "</B>" );

      return false;
    } catch ( Exception ex )
    {
      String failure = "InstallLicenseFailed";
      resultStrings.put( "GeneralMsg.MsgTitle", failure );
      resultStrings.put( "GeneralMsg.MsgBody", "<B>" + ex.getMessage() + "</B>" );

      return false;
    }

    // Success text is built only when install and any server assignment both completed.
    returnInstallSuccess( context, resultStrings );

    return true;
  }

  /**
   * 
   * returnInstallSuccess()
   * 
   * @param context
   * @param resultStrings
   */
  private void returnInstallSuccess( TaskContext context, Properties resultStrings )
  {
    String success = NLSResources.getResourceString( context, "InstallLicenseSucceeded" );

    resultStrings.put( "GeneralMsg.MsgTitle", success );

    String label = NLSResources.getResourceString( context, "Thefollowinglicenseshavebeeninstalled" );
    String message = "<b>" + label + "</b>" + "\n<BR>\n<UL style='list-style: none'>\n";

    // cert is set for a single certificate, so the installed license is named as
    // licenseID.vendor+product+version.
    if ( cert != null )
    {
      ProductInfo info = cert.getProductInfo();

      message += "<LI>" + cert.getLicenseID() + "." + info.fVendor + "+" + info.fProduct + "+" + info.fVersion + "\n";
    }
    else
    {
      message = "<LI>" + NLSResources.getResourceString( context, "Licenseobjectsinstalled" );
    }
    message += "</UL>\n";

    resultStrings.put( "GeneralMsg.MsgBody", message );

    return;
  }

  /**
   * 
   * parseEnvelope() - parse the specified data to see if it is an NLS envelope
   * and that it is valid. Sets envelope, activationKey, and certStats.
   * 
   * @param buffer
   *          License file data.
   * 
   * @throws FileNotFoundException
   * @throws IOException
   */

  int parseEnvelope( byte[] buffer ) throws FileNotFoundException, IOException
  {
    // envelope is assigned even for invalid data; parseFile clears it in that case.
    envelope = new NLSEnvelope( buffer );

    // 102 is returned for anything that is not a valid envelope.
    int result = 102;

    if ( envelope.isValid() )
    {
      activationKey = envelope.getActivationKey();

      // Make an entry for each certificate contained in the envelope
      certStats = new Vector();

      // One CertStat per entry, including non-certificate entries, so indexes match
      // envelope.getCertificates().
      int certCount = envelope.getCertificates().size();

      for ( int i = 0; i < certCount; i++ )
      {
        CertStat stat = new CertStat();

        certStats.add( i, stat );
      }

      result = 0;
    }

    return result;
  }

  /**
   * 
   * selectCerts() - allow user to chose which certificates to install
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean selectCerts( TaskContext context, Properties resultStrings )
  {
    // Needs a valid envelope and the certStats built by parseEnvelope.
    resultStrings.put( "envelopeDescription", envelope.getDescription() );

    Vector certs = envelope.getCertificates();
    int certCount = certs.size();

    // Builds a quoted, comma-separated list of the type-1 descriptions, e.g. "A","B".
    String certsDescriptionArray = "\"";
    String certsOptionList = "";

    Utils utils = new Utils( context.getHttpServletRequest() );

    for ( int i = 0; i < certCount; i++ )
    {
      EnvelopeCertificate ecert = (EnvelopeCertificate) certs.get( i );

      // Only type-1 entries get a row, but each keeps its real envelope index i.
      if ( ecert.getCertificateType() == 1 )
      {
        certsDescriptionArray += ecert.getDescription() + "\"";

        // The comma test uses the index in the full list, so it compares with the last entry of
        // certs rather than the last type-1 entry.
        if ( i != certCount - 1 )
          certsDescriptionArray += ",\"";

        String installInfoImage = new String();

        String imagePath = utils.getModulesUrl() + "/dev/images";

        // Status icon: success for installed, error with the stored message for failed, none
        // otherwise.
        CertStat stat = (CertStat) certStats.get( i );
        if ( stat.installed )
        {
          installInfoImage = "<img src='" + imagePath + "/success16.gif' alt=\""
              + NLSResources.getResourceString( context, "hasbeeninstalled" ) + "\"> ";
        }
        else if ( stat.installFailed )
        {
          installInfoImage = "<img src='" + imagePath + "/error16.gif' alt=\"" + stat.failureMessage + "\"> ";
        }

        // Each row is the status cell plus the checkbox cell from formatCertificateSelection.
        certsOptionList += "<tr valign='middle'>\n" + "<td> " + installInfoImage + "</td>\n"
            + formatCertificateSelection( ecert, i ) + "</tr>";
      }
    }

    resultStrings.put( "certsDescriptionArray", certsDescriptionArray );
    resultStrings.put( "certsOptionList", certsOptionList );

    // The merge parameter selects the envelope selection page for the response.
    context.getHttpServletRequest().setParameter( "merge", "nls.selectFromEnvelope" );

    return true;
  }

  /**
   * 
   * formatCertificateSelection() - return html code for item on the
   * selectFromEnvelope screen
   * 
   * @param ecert
   * @param offset
   * @return String
   */
  String formatCertificateSelection( EnvelopeCertificate ecert, int offset )
  {
    String index = Integer.toString( offset );
    String description = ecert.getDescription();
    NLSCertificate cert = new NLSCertificate( ecert.getCertificateData() );
    ProductInfo info = cert.getProductInfo();

    // pull the product name from the certificate when the envelope does not
    // have one. This justs produces a junk description in the case that the
    // certificate is invalid
    if ( description == null || description.length() < 1 )
    {
      description = info.fVendor + "+" + info.fProduct + "+" + info.fVersion;
    }

    // The checkbox value is the envelope index, which getEnvelopeSelectionInfo reads back.
    // Example: offset 2 gives value '2'.
    String result = "<td><input type='checkbox' name='licensesChosen' value ='" + index + "'>" + description + " - "
        + cert.getLicenseID() + "</td>";

    return result;
  }

  /**
   * 
   * installEnvelope() - install all the needed certificates using information
   * collected
   * 
   * @param context
   * @param resultStrings
   * @return boolean
   */
  boolean installEnvelope( TaskContext context, Properties resultStrings )
  {
    Vector certs = envelope.getCertificates();
    int certCount = certs.size();
    CertStat stat;
    String errorMessage;

    // An empty envelope returns false with no report.
    if ( certCount == 0 )
      return false;

    // Install all the selected certs in the envelope.
    // Failures are recorded per certificate and reported afterwards.
    for ( int i = 0; i < certCount; i++ )
    {
      // Only selected entries are installed; a failure on one is recorded and the loop goes on to
      // the rest.
      stat = (CertStat) certStats.get( i );
      if ( stat.selected )
      {
        EnvelopeCertificate ecert = (EnvelopeCertificate) certs.get( i );

        // Grab the activation key collected from user, if it exists,
        // otherwise, use the one from the envelope if it exists.
        String actKey = activationKey;
        // A key the user entered or the envelope gave takes priority over the per-certificate key.
        if ( actKey == null )
          actKey = ecert.getActivationKey();

        try
        {
          getNLSAPI( context ).installCertificate( ecert.getCertificateData(), ecert.getCertificateData().length,
              actKey, installLocation );

          // Parsed only to check tag 49 and to supply product data for the server assignment.
          NLSCertificate cert = new NLSCertificate( ecert.getCertificateData() );

          if ( cert.containsTag( 49 ) )
            setServerAssignment( cert );

          stat.installed = true;
          stat.installFailed = false;
        } catch ( Exception ex )
        {
          errorMessage = NLSResources.getResourceString( context, "InstallLicenseFailed" );
          // Stored as the failureMessage that selectCerts and returnInstallEnvelopeDone display
          // later.
          String failure = errorMessage + " " + ex.getMessage() + "";
          stat.installed = false;
          stat.installFailed = true;
          stat.failureMessage = failure;
        }
      }
    }

    // The report is built even when every install failed.
    return returnInstallEnvelopeDone( context, resultStrings );
  }

  /**
   * 
   * setServerAssignment() - set the server assignment within the specified
   * container and within the specified license.
   * 
   * If the server assignment cannot be set, then the license is uninstalled and
   * an exception is thrown.
   * 
   * @param cert
   * @throws Exception if it does not succeed
   */
  void setServerAssignment( NLSCertificate cert ) throws Exception
  {
    Exception assignmentException = null;
    boolean assigned = false;
    String errorMessage;
    try
    {
      // Lookups are inside the try, so a failure to get the namespace or API also counts as a
      // failed assignment.
      NDSNamespace ns = getNDSNamespace( context );
      NLSAPI api = getNLSAPI( context );

      //  The container name must be unrooted for this method
      ProductInfo info = cert.getProductInfo();
      ( (NLSAPIAdapter) api ).setServerAssignment( ns.getUnrootedName( installLocation ), info.fVendor,
          info.fProduct, info.fVersion, cert.getLicenseID(), serverAssignment );
      // Reached only if the adapter call returned without throwing.
      assigned = true;
    } catch ( Exception ex )
    {
      assignmentException = ex;
    }
    // The license just installed is removed before throwing; if undoInstall itself throws, its
    // exception replaces the ones below.
    if ( !assigned )
    {
      undoInstall( cert );

      // A null serverAssignment gets its own message; otherwise the adapter's error text is
      // appended after " - ".
      if ( serverAssignment == null )
      {
        errorMessage = NLSResources.getResourceString( context, "Invalidservernameforassignment" );
        throw new Exception( errorMessage );
      }
      else
      {
        errorMessage = NLSResources.getResourceString( context, "Serverassignmenterror" );
        errorMessage += " - ";
        throw new Exception( errorMessage + assignmentException.getMessage() );
      }
    }
  }

  /**
   * 
   * undoInstall() - uninstall the license object because it was not fully
   * installed by setting the server assignment in it.
   * 
   * @param cert
   * @throws Exception
   */
  void undoInstall( NLSCertificate cert ) throws Exception
  {
    ProductInfo info = cert.getProductInfo();
    // The object name is licenseID.vendor+product+version followed by the unrooted container.
    // Example: ID A, vendor V, product P, version 1 in container C gives A.V+P+1.C.
    String certObjectName = cert.getLicenseID() + "." + info.fVendor + "+" + info.fProduct + "+" + info.fVersion + "."
        + getNDSNamespace( context ).getUnrootedName( installLocation );

    try
    {
      // The name is resolved again to an entry before deletion.
      ObjectEntry certOE = getNDSNamespace( context ).getObjectEntry( certObjectName );
      getNLSAPI( context ).deleteCertificate( certOE );
    } catch ( Exception ex )
    {
      //  Hopefully, we'll never end up here
      String error = NLSResources.getResourceString( context,
          "InternalerrorInvalidlicenseinstalledPleasedeletemanually" );
      // Any lookup or delete failure is replaced by a generic message asking for manual deletion;
      // the original exception text is dropped.
      throw new Exception( error );
    }
  }
}
