/*
 * Declares what the licensing snap-in tasks can ask of the NLS and LRUP services: numeric codes,
 * class names and address types, plus methods that manage license certificates and containers and
 * read or set metering data. Interface fields are implicitly public static final and the methods
 * implicitly public abstract, so an implementing class must supply every method. NLSAddressInfo
 * and MeterDetailsInfo parse replies using these constants and codes. MoveLicenseTask calls
 * moveCertificate, then calls deleteContainer when the old parent is left with no children.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;

import java.util.Calendar;
import java.util.Iterator;

/*
 * NLSAPI interface
 */
public interface NLSAPI
{
	/**
	 * NLS results and LRUP results are separate code spaces, and both use 0 for success.
	 */
	static final int NLS_SUCCESS  =			0;

	/*
	* NLS_SUCCESS - success
	* NLS_ERROR - generic failure
	*/

	static final int NLS_ERROR =			-(0x3FFFC000);

	/*
	 * LRUP error codes
	 */
	
	static final int LRUP_SUCCESS =			0;
	/**
	 * LRUP result codes run consecutively from 1 to 42. MeterDetailsInfo.parseReply reads past the
	 * handle only when the result equals 0, the LRUP_SUCCESS value.
	 */
	static final int LRUP_ERROR_WRONG_STRUCTSIZE =	1;
	static final int LRUP_ERROR_NO_MORE_DATA =	2;
	static final int LRUP_ERROR_NO_FREE_HANDLES =	3;
	static final int LRUP_ERROR_INVALID_HANDLE =	4;
	static final int LRUP_ERROR_INVALID_START_DATE =	5;
	static final int LRUP_ERROR_INVALID_END_DATE =	6;
	static final int LRUP_ERROR_NO_SERVICE =	7;
	static final int LRUP_ERROR_NO_CONNS_HANDLES =	8;
	static final int LRUP_ERROR_CANT_CONNECT =	9;
	static final int LRUP_ERROR_NO_MEMORY =	10;
	static final int LRUP_ERROR_FROM_SERVER =	11;
	static final int LRUP_ERROR_WRONG_TREE =	12;
	static final int LRUP_ERROR_FILE_SYSTEM_ERR =	13;
	static final int LRUP_ERROR_INTERRUPTED =	14;
	static final int LRUP_ERROR_TIMEOUT =		15;
	static final int LRUP_ERROR_GETTING_LIST =	16;
	static final int LRUP_ERROR_CANT_IMPORT_SYMBOL = 17;
	static final int LRUP_ERROR_INVALID_REG_TIME =	18;
	static final int LRUP_ERROR_NOT_MASTER =	19;
	static final int LRUP_ERROR_INVALID_ROLLUP_TIME =	20;
	static final int LRUP_ERROR_INCOMPATIBLE_NICI =	21;
	static final int LRUP_ERROR_CANT_USE_NICI =	22;
	static final int LRUP_ERROR_INVALID_DATA =	23;
	static final int LRUP_ERROR_BUFFER_TOO_SMALL =	24;
	static final int LRUP_ERROR_BUFFER_WRONG_SIZE =	25;
	static final int LRUP_ERROR_UNKNOWN_COMMAND =	26;
	static final int LRUP_ERROR_CANT_FIND_MASTER =	27;
	static final int LRUP_ERROR_CANT_DECODE =	28;
	static final int LRUP_ERROR_UNLOADING =		29;
	static final int LRUP_ERROR_GATHERING_DATA =	30;
	static final int LRUP_ERROR_FILE_CORRUPT =	31;
	static final int LRUP_ERROR_NO_SERVERS =	32;
	static final int LRUP_ERROR_NO_TREENAME =	33;
	static final int LRUP_ERROR_NO_DATA =		34;
	static final int LRUP_ERROR_CANT_COLLECT_NOW =	35;
	static final int LRUP_ERROR_CANT_DISABLE =	36;
	static final int LRUP_ERROR_CONFIG_WAIT =	37;
	static final int LRUP_ERROR_RESTARTING =	38;
	static final int LRUP_ERROR_CONFIG_INPROCESS =	39;
	static final int LRUP_ERROR_CANCELED =		40;
	static final int LRUP_ERROR_BUSY =		41;
	static final int LRUP_ERROR_NUMBER_TOO_LARGE =	42;

	// network address constants
	static final int NLSNDS_NETADDR_SIZE 	= 100; // Network Address Size in Bytes
	/**
	 * NLSAddressInfo switches on these two transport types, formatting IPX as hex and IP as dotted
	 * decimal; any other type gets no formatted address.
	 */
	static final int NLS_TRAN_TYPE_IPX  	= 1;
	static final int NLS_TRAN_TYPE_IP	= 8;

	// search methods
	static final int NLS_SEARCH_TO_TREE_ROOT	= 0;
	/**
	 * setSearchMethod takes its method as a plain int, so its signature does not limit it to these
	 * two values.
	 */
	static final int NLS_SEARCH_TO_PARTITION_ROOT	= 1;

	// define operation codes
	final static int NLSAPIDeleteCertificate	= 1;
	/**
	 * Operation codes 1 to 15 and control commands 200 to 220 use separate ranges and share no
	 * value.
	 */
	final static int NLSAPIDeleteContainer		= 2;
	final static int NLSAPIInstallCertificate	= 3;
	final static int NLSAPIGetServerAssignment	= 4;
	final static int NLSAPISetServerAssignment	= 5;
	final static int NLSAPIGetCertificateInfo	= 6;
	final static int NLSAPIGetCertificateData	= 7;
	final static int NLSAPIGetContainerInfo		= 8;
	final static int NLSAPIGetUserCount		= 9;
	final static int NLSAPIGetUsers			= 10;
	final static int NLSAPIRelease			= 11;

	final static int NLSAPIMoveCertificate		= 12;
	final static int NLSAPIMoveContainer		= 13;

	final static int NLSAPIGetLSPInfo		= 14;
	final static int NLSAPISetLSPSearchMethod	= 15;

	// define control commands
	final static int NLSGetMeteredProductsSize	= 200;
	/**
	 * The products reply carries no count of its own, so MeterProductInfo.parseReply must be given
	 * one, such as the count that MeterProductCountInfo parses.
	 */
	final static int NLSGetMeteredProducts		= 201;
	final static int NLSGetMeterConfig		= 202;
	final static int NLSGetMeterSummary		= 203;
	final static int NLSGetMeterSummaryWaitInfo	= 204;
	final static int NLSSetMeterConfig		= 205;
	final static int NLSGetServerConfig		= 206;
	final static int NLSSetServerConfig		= 207;
	final static int NLSGetMeterDetails		= 208;
	/**
	 * A method below is also named NLSSendLRUPCommand; Java keeps field and method names apart, so
	 * both compile.
	 */
	final static int NLSSendLRUPCommand		= 209;
	final static int NLSGetMeterServerListLen	= 210;
	final static int NLSGetMeterServerList		= 211;
	final static int NLSGetMeteringStats		= 212;
	final static int NLSMeterRecommendCollector	= 213;
	final static int NLSGetAuditDetails		= 214;
	final static int NLSGetNodalAuditDetails	= 215;
	final static int NLSGetNodalDetails		= 216;
	final static int NLSGetDetailsEnd		= 217;
	final static int NLSGetNotFoundServerListLen	= 218;
	final static int NLSGetNotFoundServerList	= 219;
	final static int NLSDoesLRUPSupportCollection	= 220;

	// define LRUP types
	final static int LRUP_COLLECT_NOW		= 1;
	/**
	 * NLSSendLRUPCommand accepts any int, so its signature does not enforce these three command
	 * types.
	 */
	final static int LRUP_ENROLL_NOW		= 2;
	final static int LRUP_CANCEL_LOCAL_SETTINGS	= 3;

	// define classes
	final static String NLSContainerClassName	= "NLS:Product Container";
	/**
	 * MoveLicenseTask compares type names against its own literal copies of these strings, so
	 * changing a value here does not change those checks.
	 */
	final static String NLSCertificateClassName	= "NLS:License Certificate";

	// define LS types
	final static String LS_ANY					= "";
	
	// define methods
	Iterator deleteLicenseObject(ObjectEntry licenseObject)
		throws NLSAPIException;

	/**
	 * After each move, MoveLicenseTask calls this on the certificate's former parent once that
	 * parent lists no children.
	 */
	void deleteContainer(ObjectEntry container)
		throws NLSAPIException;
	
	void deleteCertificate(ObjectEntry certificate)
		throws NLSAPIException;

	/**
	 * MoveLicenseTask calls this once per chosen certificate and records each failure without
	 * stopping the rest of the batch.
	 */
	void moveCertificate(ObjectEntry certificate, ObjectEntry newLocation)
		throws NLSAPIException;
		
	void installCertificate(byte[] certificateData, int dataSize, String installer, ObjectEntry location)
		throws NLSAPIException;

	String getServerAssignment(ObjectEntry certificate)
		throws NLSAPIException;

	void setServerAssignment(ObjectEntry certificate, ObjectEntry server)
		throws NLSAPIException;

	NLSCertificateInfo getCertificateInfo(ObjectEntry certificate)
		throws NLSAPIException;

	/**
	 * The caller supplies the size. NLSCertificateInfo.certificateDataSize, parsed from the
	 * getCertificateInfo reply, is one such figure.
	 */
	byte[] getCertificateData(ObjectEntry certificate, int dataSize)
		throws NLSAPIException;

	NLSContainerInfo getContainerInfo(ObjectEntry container)
		throws NLSAPIException;

	NLSUserInfoList getUsers(ObjectEntry certificate)
		throws NLSAPIException;

	void release(ObjectEntry certificate, int units)
		throws NLSAPIException;
	
	NLSLSPInfo getLSPInfo(ObjectEntry object)
		throws NLSAPIException;
	
	void setSearchMethod(ObjectEntry object, int method)
		throws NLSAPIException;
		
	//metering only APIs
	//metered products
	String[] getMeteredProducts()
		throws NLSAPIException, SPIException;

	//meter config info
	MeterConfigInfo getMeterConfigInfo()
		throws NLSAPIException, SPIException;
	void setMeterConfigInfo(MeterConfigInfo meterConfigInfo)
		throws NLSAPIException, SPIException;

	//meterServerConfig
	ServerConfigInfo getServerConfigInfo()
		throws NLSAPIException, SPIException;
	void setServerConfigInfo(ServerConfigInfo serverConfigInfo)
		throws NLSAPIException, SPIException;

	//meter details info
	MeterDetailsInfo getMeterDetailInfo(int LRUPhandle, String[] products, Calendar startDate, Calendar endDate,
		boolean getDetails, String filter)  throws NLSAPIException, SPIException;

	//send LRUP command
	void NLSSendLRUPCommand(int commandType)
		throws NLSAPIException, SPIException;

	//meter server list
	String[] getMeterServerList()
		throws NLSAPIException, SPIException;

	//LRUP stats
	RecommendCollectorInfo recommendCollector()
		throws NLSAPIException, SPIException;

	LRUPStats getLRUPStats()
		throws NLSAPIException, SPIException;

	//audit info
	AuditDetailsInfo getAuditDetailInfo(int LRUPhandle, Calendar startDate, Calendar endDate,
		boolean getDetails, String filter)  throws NLSAPIException, SPIException;

	//token info
	AuditDetailsInfo getNodalAuditDetailInfo(int LRUPhandle, Calendar startDate, Calendar endDate,
		boolean getDetails, String filter)  throws NLSAPIException, SPIException;

	//nodal info
	NodalDetailsInfo getNodalDetailInfo(int LRUPhandle, String[] products, Calendar startDate,
		Calendar endDate, boolean getDetails, String filter)
		throws NLSAPIException, SPIException;

	/**
	 * This method declares no checked exceptions, so it cannot throw NLSAPIException or
	 * SPIException.
	 */
	void getDetailsEnd(int LRUPhandle);
	
	/**
	 * Unlike getMeterServerList, this returns a single String for a caller-given count.
	 */
	String getNotFoundServerList(int count)
		throws NLSAPIException, SPIException;

	//License Checks
	boolean isMeteringSupported();
		
	/**
	 * Neither support check declares any exception.
	 */
	boolean isLicensingSupported();
}
