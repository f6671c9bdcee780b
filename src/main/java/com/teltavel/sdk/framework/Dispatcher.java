package com.teltavel.sdk.framework;

import com.teltavel.sdk.comm.CommException;
import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.FileHandler;
import com.teltavel.sdk.common.FileName;
import com.teltavel.sdk.common.TextFileIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.configurator.BatchDirectories;
import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.configurator.ConfiguratorException;
import com.teltavel.sdk.converter.ConverterIF;
import com.teltavel.sdk.filer.FileReaderIF;
import com.teltavel.sdk.framework.core.BatchProcessorIF;
import com.teltavel.sdk.framework.core.DispatcherBase;
import com.teltavel.sdk.framework.core.FileWrapperIF;
import com.teltavel.sdk.framework.core.OnlineProcessorIF;
import com.teltavel.sdk.framework.core.TemplateIF;
import com.teltavel.sdk.framework.exceptions.DispatcherException;
import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.exceptions.ResponseException;
import com.teltavel.sdk.framework.exceptions.SubmissionException;
import com.teltavel.sdk.framework.factory.DispatcherFactory;
import com.teltavel.sdk.framework.factory.DispatcherFactoryIF;
import com.teltavel.sdk.framework.interfaces.DispatcherIF;
import com.teltavel.sdk.framework.interfaces.HTTPSSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherExIF;
import com.teltavel.sdk.framework.interfaces.InternetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.IntranetDispatcherExIF;
import com.teltavel.sdk.framework.interfaces.IntranetDispatcherIF;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.PNSDispatcherIF;
import com.teltavel.sdk.framework.interfaces.RequestIF;
import com.teltavel.sdk.framework.interfaces.ResponseDescriptorIF;
import com.teltavel.sdk.framework.interfaces.ResponseIF;
import com.teltavel.sdk.framework.interfaces.SFTPSecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SecurityManagerIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorExIF;
import com.teltavel.sdk.framework.interfaces.SubmissionDescriptorIF;
import com.teltavel.sdk.framework.interfaces.TCPSecurityManagerIF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The "main" class of the Dispatcher Library. This is the Merchant's entry
 * point for all the API.
 */
public class Dispatcher extends DispatcherBase implements DispatcherIF,
		IntranetDispatcherIF, PNSDispatcherIF, InternetDispatcherIF,
		InternetDispatcherExIF, IntranetDispatcherExIF {
	/**
	 * Constructor that creates an <code>IntranetDispatcher</code>.
	 * 
	 * @exception DispatcherException
	 *                If SPECTRUM_HOME environment variable is not set, or is
	 *                set to a directory that does not exist; also on other
	 *                unexpected conditions.
	 */
	public Dispatcher() throws DispatcherException {
		this(null, NetMode.INTRANET, new DispatcherFactory());
	}

	/**
	 * Constructor that creates an <code>IntranetDispatcher</code> (allowing
	 * the specification of the SPECTRUM_HOME directory).
	 * 
	 * @param sdkHomePath
	 *            The SPECTRUM_HOME directory or null.
	 * @exception DispatcherException
	 *                If SPECTRUM_HOME environment variable is not set, or is
	 *                set to a directory that does not exist; also on other
	 *                unexpected conditions.
	 */
	public Dispatcher(String sdkHomePath) throws DispatcherException {
		this(sdkHomePath, NetMode.INTRANET, new DispatcherFactory());
	}

	/**
	 * Constructor that creates a dispatcher.
	 * 
	 * This version of the constructor allows you to choose the operating mode
	 * (internet/intranet) and specify the location of the SDK_HOME directory
	 * (as well as other parameters).
	 * 
	 * @param sdkHomePath
	 *            The SPECTRUM_HOME directory or null.
	 * @param mode
	 *            The operating mode (internet/intranet)
	 * 
	 * @exception DispatcherException
	 *                If SPECTRUM_HOME environment variable is not set, or is
	 *                set to a directory that does not exist; also on other
	 *                unexpected conditions.
	 */
	public Dispatcher(String sdkHomePath, NetMode mode)
			throws DispatcherException {
		this(sdkHomePath, mode, new DispatcherFactory());
	}

	/**
	 * Constructor that creates a/an <code>InternetDispatcher</code>/<code>IntranetDispatcher</code>.
	 * 
	 * @param mode
	 *            The operating mode (i.e., internet or intranet).
	 * 
	 * @exception DispatcherException
	 *                If SPECTRUM_HOME environment variable is not set, or is
	 *                set to a directory that does not exist; also on other
	 *                unexpected conditions.
	 */
	public Dispatcher(NetMode mode) throws DispatcherException {
		this(null, mode, new DispatcherFactory());
	}

	/**
	 * Constructor that creates a dispatcher using the given factory. All the
	 * other constructors delegate to this one.
	 * 
	 * @param sdkHomePath
	 *            Spectrum SDK Home path
	 * @param mode
	 *            Operating Mode of the Dispatcher
	 * @param factory
	 *            Dispatcher Factory Object
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions
	 */
	public Dispatcher(String sdkHomePath, NetMode mode,
			DispatcherFactoryIF factory) throws DispatcherException {

		// Stored first because reload and the other members work through this factory.
		this.factory = factory;

		if (mode == null) {
			throw makeError(Error.INVALID_COMM_MODULE,
					"The NetMode must not be null.");
		}

		// netMode must be set before reload, which maps it to the online and batch modules.
		netMode = mode;
		factory.setNetMode(mode);

		// The home is validated and set before reload, so the configuration is read from it.
		factory.validateAndSetSpectrumHome(sdkHomePath);
		// First load: no configuration, template or converter reset.
		this.reload(false);

		// onlineModule and batchModule were set by reload just above; both must be non-null here.
		debug("Using the NetMode \"", mode.toString(), "\", " + "Online Module: ",
				(onlineModule.toString() + ", " + "Batch Module: " + batchModule
						.toString()));

		// The SDK home in FileHandler changes only for an explicit path; null keeps its present
		// setting.
		if (sdkHomePath != null) {
			FileHandler.setSDKHome(sdkHomePath);
		}
	}

	/**
	 * Create the security manager object for the given module. This object is
	 * used to transmit the special fields when sending a batch using the
	 * sendSubmission method.
	 * 
	 * @return The newly created security manager object.
	 * 
	 * @exception DispatcherException
	 *                If any unexpected conditions occur.
	 */
	public SecurityManager createSecurityManager(CommIF.Module module)
			throws DispatcherException {
		if (module == null) {
			throw makeError(Error.INVALID_COMM_MODULE,
					"The module is null.");
		}

		// TCP_CONNECT is refused here. Any other non-null module goes to the factory, and the
		// result must be a SecurityManager.
		if (module.equals(CommIF.Module.TCP_CONNECT)) {
			String msg = Utils.concat("This method does not support \"",
					module.toString(), "\".");

			throw makeError(Error.INVALID_COMM_MODULE, msg);
		}

		SecurityManagerIF mgr = factory.makeSecurityManager(module);
		return (SecurityManager) mgr;
	}

	/**
	 * Get the ProtocolManager object from the configuration. This object can be
	 * used to fill in various fields.
	 * 
	 * @return The fully populated ProtocolManagerIF object.
	 * 
	 * @exception DispatcherException
	 *                If any unexpected conditions occur.
	 */
	public ProtocolManager getProtocolManager(CommIF.Module module)
			throws DispatcherException {
		try {
			// Configuration errors are reported as INITIALIZATION_ERROR.
			return getConfig().getProtocolManager(module);
		} catch (ConfiguratorException ex) {
			throw makeError(Error.INITIALIZATION_ERROR,
					ex.getMessage(), ex);
		}
	}

	/**
	 * Sets a flag on the Dispatcher indicating that an upload has begun. This
	 * call is required for a successful upload. Once the upload has begun, a
	 * response will be returned to the requestor that must be verified.
	 * 
	 * Note: the Dispatcher does a "best" attempt to validate the MID/TID
	 * combination if one is contained in the protocol manager.
	 * 
	 * @param request
	 *            A RequestIF object that contains various merchant authentication
	 *            data to complete the HTTPS request header fields.
	 * 
	 * @exception DispatcherException
	 *                This exception may be thrown for invalid
	 *                RequestIF/MessageType combinations.
	 */
	public synchronized ResponseIF startPNSUpload(RequestIF request)
			throws DispatcherException {
		String key = null;

		try {
			ProtocolManager protocol = request.getProtocolManager(onlineModule);
			// The key is built first because the message type check below closes the connection
			// under this key when the type is wrong.
			key = buildPNSUploadKey(request, protocol); // build key for upload

			// verify that the message type is correct for header
			validatePNSUploadMessageType(request, "Headers", key);

			if (pnsUploads == null) {
				pnsUploads = new ArrayList<>();
			}

			// A second start for the same MID/TID closes that connection and drops the key before
			// failing. The next startPNSUpload for that pair then begins from a clean state.
			if (pnsUploads.contains(key)) {
				String msg = String
						.format("An upload has already been started for this thread. MID=%s, TID=%s",
								protocol.getAuthMID(), protocol.getAuthTID());
				comm.close(onlineModule, key);
				pnsUploads.remove(key);

				throw makeError(Error.INVALID_REQUEST, msg);
			}

			// The header flag is set before sending because validatePNSUpload reads it on the
			// PNS_CONNECT path. There a 1500-and-up header or trailer without the upload flag is
			// refused.
			protocol.isPNSBatchHeader(true);
			protocol.setField("IsUpload", "true");
			// The key must be in the list before processPNSUpload runs, because that method
			// rejects any key it cannot find with INVALID_OPERATION.
			pnsUploads.add(key); // add key to list

			engineLogger.info(String.format("*** Starting a PNS Upload [%s]",
					key));

			ResponseIF response = processPNSUpload(request);
			validatePNSResponseCode(response, key);
			return response;
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		} catch (DispatcherException ex) {
			throw ex;
		}
	}

	/**
	 * Post-send check shared by the start, process and end steps of a PNS upload. It acts only
	 * when the response code is not zero.
	 */
	private void validatePNSResponseCode(ResponseIF response, String key)
			throws DispatcherException {
		try {
			String respCode = response.getField("/Bit39/ResponseCode");

			// if the response code is non-zero, close the batch and raise
			// error
			if (Utils.stringToInt(respCode, -1) != 0) {
				String msg = String
						.format("The request returned a response code of %s. Closing batch.",
								respCode);

				engineLogger.error(msg);

				comm.close(onlineModule, key);
				pnsUploads.remove(key);
			}
		} catch (ResponseException ex) {
			throw new DispatcherException(ex);
		}
	}

	/**
	 * Processes the request as a single record upload. startPNSUpload must be
	 * called before calling this method. That process sets the local upload
	 * flag.
	 * 
	 * Note: the Dispatcher does a "best" attempt to validate the MID/TID
	 * combination if one is contained in the protocol manager.
	 * 
	 * @param request
	 *            The RequestIF to process.
	 * 
	 * @return <code>ResponseIF</code> which represents the result of the
	 *         batch upload request.
	 * 
	 * @exception DispatcherException
	 *                is thrown for various or unexpected conditions.
	 */
	public synchronized ResponseIF processPNSUpload(RequestIF request)
			throws DispatcherException {
		String key = null;

		try {
			ProtocolManager protocol = request.getProtocolManager(onlineModule);
			key = buildPNSUploadKey(request, protocol); // build key for upload

			// A list that was never created and a key not in the list both mean no startPNSUpload
			// was made for this MID/TID.
			if (pnsUploads == null || !pnsUploads.contains(key)) {
				String msg = String
						.format("No upload has been started on this thread for MID: %s, and TID: %s. Call startPNSUpload first.",
								protocol.getAuthMID(), protocol.getAuthTID());
				throw makeError(Error.INVALID_OPERATION, msg);
			}

			// Unlike the check in buildPNSUploadKey, a mismatch found here also closes the
			// connection and drops the key.
			validatePNSUploadMidTid(request, key);

			protocol.setField("IsUpload", "true");

			ResponseIF response = processRequest(request);
			validatePNSResponseCode(response, key);

			return response;
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.REQUEST_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Signals that the upload once started using startPNSUpload() has
	 * completed.
	 * 
	 * @param request
	 *            <code>RequestIF</code> which contains the ending
	 *            information of the upload.
	 * 
	 * @return <code>ResponseIF</code> which represents the result
	 *         of the ending request.
	 * 
	 * @exception DispatcherException
	 *                is thrown for various or unexpected conditions.
	 */
	public synchronized ResponseIF endPNSUpload(RequestIF request)
			throws DispatcherException {
		String key = null;

		try {
			ProtocolManager protocol = request.getProtocolManager(onlineModule);
			key = buildPNSUploadKey(request, protocol); // build key for upload

			// verify that the message type is correct for trailers
			validatePNSUploadMessageType(request, "Trailers", key);

			protocol.isPNSBatchTrailer(true);
			protocol.setField("IsUpload", "true");

			// Goes through processPNSUpload, so endPNSUpload also fails with INVALID_OPERATION
			// unless startPNSUpload registered the same MID/TID key.
			ResponseIF response = processPNSUpload(request);
			validatePNSResponseCode(response, key);

			return response;
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		} finally {
			if (pnsUploads != null) {
				// Runs whether the end step succeeded or failed, so no upload can continue after
				// endPNSUpload. The key is still null if it could not be built;
				// ArrayList.remove(null) then removes nothing.
				pnsUploads.remove(key); // remove the key whether success or failure
			}
		}
	}

	/*
	 * builds the key for PNS batch upload
	 */
	private String buildPNSUploadKey(RequestIF request,
			ProtocolManager protocol) throws RequestException,
			DispatcherException {

		String requestMID = request.getField("/Bit42/CardAcquirerId");
		String requestTID = request.getField("/Bit41/CardAcquirerTerminalId");

		// MID and TID are reconciled only when the request carries both. An empty side of the
		// protocol manager is filled from the request, and a differing value is an INVALID_FIELD
		// error. If either request field is missing, the protocol manager values are used
		// unchanged.
		if (requestMID != null && requestTID != null) {
			String pmanMID = protocol.getAuthMID();
			String pmanTID = protocol.getAuthTID();

			if (pmanMID == null) {
				protocol.setAuthMID(request
						.getField("/Bit42/CardAcquirerId"));
			} else if (!pmanMID.equals(requestMID)) {
				throw makeError(
						DispatcherIF.Error.INVALID_FIELD,
						"MID in request: " + requestMID
								+ " does not match MID in protocol manager: "
								+ pmanMID);
			}

			if (pmanTID == null) {
				protocol.setAuthTID(request
						.getField("/Bit41/CardAcquirerTerminalId"));
			} else if (!pmanTID.equals(requestTID)) {
				throw makeError(
						DispatcherIF.Error.INVALID_FIELD,
						"TID in request: " + requestTID
								+ " does not match TID in protocol manager: "
								+ pmanTID);
			}
		}

		// build key from MID and TID in protocol manager
		String key = String.format("%s%s", protocol.getAuthMID(),
				protocol.getAuthTID());

		// Example: AuthMID "123456" and AuthTID "001" give the key "123456001". String.format
		// renders a null part as "null", so a manager with neither value yields "nullnull".
		return key;
	}

	/*
	 * validates the message type as it applies to the upload
	 */
	private void validatePNSUploadMessageType(RequestIF request, String type,
			String key) throws DispatcherException {
		// verify that the message type is correct for upload
		try {
			// Header and trailer messages alike must carry MessageType 1500; the type argument
			// only changes the error text. The connection under the key is closed before the error
			// is thrown.
			if (!request.getField("/MessageHeader/MessageType").equals("1500")) {
				String msg = String.format(
						"Invalid MessageType. The MessageType for Upload %s must be 1500.",
						type);
				comm.close(onlineModule, key);

				throw makeError(Error.INVALID_FIELD, msg);
			}
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	/*
	 * validates the MID and TID in the pnsBatch messages
	 */
	private void validatePNSUploadMidTid(RequestIF request, String key)
			throws DispatcherException {
		try {
			String authMid = request.getField("/Bit42/CardAcquirerId");
			String authTid = request.getField("/Bit41/CardAcquirerTerminalId");

			ProtocolManager protocol = request.getProtocolManager(onlineModule);

			// An empty MID or TID in the protocol manager turns off the matching comparison.
			if (!isEmpty(protocol.getAuthMID())
					&& !authMid.equals(protocol.getAuthMID())) {
				StringBuilder msg = new StringBuilder();

				msg.append("The Auth-MID set in the ProtocolManager [");
				msg.append(protocol.getAuthMID());
				msg.append("] does not match the Auth-MID set in the Request [");
				msg.append(authMid);
				msg.append("].");

				comm.close(onlineModule, key);
				pnsUploads.remove(key);

				throw makeError(Error.INVALID_REQUEST, msg.toString());
			}

			if (!isEmpty(protocol.getAuthTID())
					&& !authTid.equals(protocol.getAuthTID())) {
				StringBuilder msg = new StringBuilder();

				msg.append("The Auth-TID set in the ProtocolManager [");
				msg.append(protocol.getAuthTID());
				msg.append("] does not match the Auth-TID set in the Request [");
				msg.append(authTid);
				msg.append("].");

				comm.close(onlineModule, key);
				pnsUploads.remove(key);

				throw makeError(Error.INVALID_REQUEST, msg.toString());
			}
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	/**
	 * Creates a RequestIF. This is a template describing the allowed fields for
	 * a given type.
	 * 
	 * Usage: the template is already filled in with the field names and data
	 * type requirements associated with the transaction type. All fields are
	 * cleared of data initially.
	 * 
	 * @param transactionType
	 *            The Message Type that represents the transaction type (e.g.,
	 *            "1200" -- a Merchant Request for Authorization) or the English
	 *            equivalent.
	 * 
	 * @return A RequestIF with the fields filled in for the appropriate
	 *         transaction type.
	 * 
	 * @exception DispatcherException
	 *                Thrown for invalid transaction types, a bad template for
	 *                the transaction type, or other conditions.
	 */
	public RequestIF createRequest(String transactionType)
			throws DispatcherException {
		if (transactionType == null) {
			throw makeError(Error.INVALID_PARAMETER,
					"The transaction type is null.");
		}

		try {
			return factory.makeRequest(transactionType, netMode);
		} catch (RequestException ex) {
			// A RequestException is wrapped with its details. Anything else becomes UNKNOWN_ERROR.
			throw new DispatcherException(ex);
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Process an <code>InternetRequestIF</code>. In addition to fields used in
	 * <code>IntranetRequestIF</code>s, data is required in the custom header
	 * block such as the division number, etc. This data is obtained from the
	 * <code>ProtocolManager</code>.
	 * 
	 * @param request
	 *            The request to process.
	 * @param module
	 *            The communication module
	 * 
	 * @return <code>InternetResponseIF</code> containing the response from
	 *         Teltavel.
	 * 
	 * @exception DispatcherException
	 *                Thrown for RequestIF or online processing errors.
	 */
	public ResponseIF processRequest(RequestIF request,
			CommIF.Module module) throws DispatcherException {

		// The module is checked first, so batch and UNKNOWN modules fail before the request is
		// inspected. The PNS upload rules then run before any protocol manager check.
		validateConnectMode(module);
		testForNull(request, DispatcherIF.Error.INVALID_REQUEST,
				"Request");
		validatePNSUpload(request, module);

		try {
			// Online sends use the receive rule set. For HTTPS_CONNECT in INTERNET mode it
			// requires DivisionNumber, UserName and UserPassword; other online modules get no
			// field checks.
			validateProtocolManager(request.getProtocolManager(module),
					module, true, null);

			// Additional-format requests are refused on this path. validateAdditionalFormats below
			// then checks the template of every other request.
			if (request.isAdditionalFormat()) {
				String msg = "This method is not allowed for this Request type.";
				throw new DispatcherException(Error.INVALID_REQUEST, msg);
			}

			validateAdditionalFormats(request);

			OnlineProcessorIF processor = factory
					.makeOnlineProcessor(Utils.getCommType(
							module, netMode));

			return processor.processRequest(request);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Process an <code>InternetRequestIF</code>. In addition to fields used in
	 * <code>IntranetRequestIF</code>s, data is required in the custom header
	 * block such as the division number, etc. This data is obtained from the
	 * <code>ProtocolManager</code>.
	 * 
	 * @param request
	 *            The request to process.
	 * @param manager
	 *            The object containing security and other related data.
	 * 
	 * @return <code>InternetResponseIF</code> containing the response from
	 *         Teltavel.
	 * 
	 * @exception DispatcherException
	 *                Thrown for RequestIF or online processing errors.
	 */
	public ResponseIF processRequest(RequestIF request,
			HTTPSSecurityManagerIF manager) throws DispatcherException {
		// The manager is attached to the request before sending. The module still comes from
		// getOnlineMode, not from the manager.
		request.setProtocolManager(manager);
		return this.processRequest(request, getOnlineMode());
	}

	/**
	 * Send a Request to Teltavel.
	 * 
	 * @param request
	 *            The RequestIF containing the transaction data. It is up to the
	 *            client application to set the appropriate flag(s).
	 * 
	 * @return The Response from Teltavel in the format of the IntranetResponseIF.
	 *         The <tt>TransactionStatus</tt> field indicates the status.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public ResponseIF processRequest(RequestIF request)
			throws DispatcherException {
		return this.processRequest(request, getOnlineMode());
	}

	/**
	 * Sends an application-level heartbeat and returns a Response. For this
	 * method to work correctly, you must send a valid heartbeat request, not a
	 * normal request. The time and sequence number fields are filled in if
	 * they are not set. If it fails validation from Teltavel, your
	 * application must deal with it.
	 * 
	 * @param request
	 *            The heartbeat request.
	 * @param module
	 *            The communication module
	 * 
	 * @return The Response from Teltavel. The <tt>TransactionStatus</tt>
	 *         field indicates the status.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public ResponseIF sendHeartbeat(RequestIF request,
			CommIF.Module module) throws DispatcherException {

		// Only TCP_CONNECT carries heartbeats. The module is checked before the request, so a
		// wrong module is reported even when the request is null.
		if (!module.equals(CommIF.Module.TCP_CONNECT)) {
			StringBuffer msg = new StringBuffer(
					"The specified comm module \"");
			msg.append(module.toString());
			msg.append("\" is not allowed for sendHeartBeat. ");
			msg.append("This method only applies to \"TCPConnect.\"");

			throw makeError(Error.INVALID_COMM_MODULE, msg.toString());
		}

		// The type must be exactly "HeartBeat"; letter case matters.
		if (request == null || (!request.getType().equals("HeartBeat"))) {
			throw makeError(Error.INVALID_HEARTBEAT,
					"The heartbeat request must have a type of HeartBeat.",
					true);
		}

		try {
			String timeField = null;

			// A field the template lacks counts the same as an empty one, because the lookup
			// exception is ignored.
			try {
				timeField = request.getField("CurrentGMTTime");
			} catch (RequestException ex) {
			}

			// set the time if not already set
			if (timeField == null || timeField.length() == 0) {
				// The time is filled in only when empty, so a caller may supply its own timestamp.
				setRequestField(request, "CurrentGMTTime", Utils
						.getCurrentGMTTimeString(),
						"Exception setting the Time field for a heartbeat.");
			}

			String sequenceField = null;

			try {
				sequenceField = request.getField("SequenceNumber");
			} catch (RequestException ex) {
			}

			// set the sequence number if not already set
			if (sequenceField == null || sequenceField.length() == 0) {
				// Example: the counter at 41 becomes 42 and is sent as "00000042", zero-padded to
				// eight digits.
				heartbeatSequenceNumber++; // advance heartbeat number

				String sequence = Integer
						.toString(heartbeatSequenceNumber);
				sequence = "00000000".substring(0, 8 - sequence.length())
						+ sequence;

				setRequestField(
						request,
						"SequenceNumber",
						sequence,
						"Exception setting the SequenceNumber field for a heartbeat.");
			}

			// Goes through processRequest, so the connect-mode, PNS and protocol manager checks
			// apply to heartbeats too.
			return this.processRequest(request, module);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Sends an application-level heartbeat and returns a Response. For this
	 * method to work correctly, you must send a valid heartbeat request, not a
	 * normal request. If it fails validation from Teltavel, your
	 * application must deal with it.
	 * 
	 * @param request
	 *            The heartbeat request.
	 * 
	 * @return The Response from Teltavel. The <tt>TransactionStatus</tt>
	 *         field indicates the status.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public ResponseIF sendHeartbeat(RequestIF request)
			throws DispatcherException {
		return this.sendHeartbeat(request, getOnlineMode());
	}

	/**
	 * Get a Submission object. This submission can then be used to set header
	 * level fields, set up batch trailers, and to add a batch record to send to
	 * Teltavel for processing. The file that is produced may be transmitted
	 * using the Dispatcher or by the user's own means.
	 * This version uses a user application-specific file naming scheme. The name
	 * is sanity checked to ensure the file does not exist.
	 * 
	 * @param fileName
	 *            The name of the file. This must be a unique identifier. If
	 *            you provide a path, it must be fully qualified
	 *            (/usr/myinfo/myfile). Based on your environment, the
	 *            combination of prodID and your extra buffer could exceed the
	 *            maximum file name length (it is specific to your machine).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine. If you open this submission
	 *            again, you will need the same password. If another application
	 *            opened the submission and created the encrypted information
	 *            with a different password, you may get an error stating that
	 *            you were unable to initialize the stream.
	 * 
	 * @return An initialized SubmissionDescriptorIF.
	 * 
	 * @exception DispatcherException
	 *                If the file exists or if other unexpected conditions.
	 */
	public synchronized SubmissionDescriptorIF createSubmission(String fileName,
			String password) throws DispatcherException {
		return getSubmission(fileName, password);
	}

	/**
	 * Returns a submission that is contained in the cache; if not in the cache,
	 * makes a new submission based on the filename and password parameters. The
	 * method is exactly like createSubmission, except that it returns an
	 * existing submission if the submission exists and it is not closed.
	 * 
	 * @param fileName
	 *            The name of the file. This must be a unique identifier. If you
	 *            provide a path, it must be fully qualified
	 *            (/usr/myinfo/myfile). Based on your environment, the
	 *            combination of prodID and your extra buffer could exceed the
	 *            maximum file name length (it is specific to your machine).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine. If you open this submission
	 *            again, you will need the same password. If another application
	 *            opened the submission and created the encrypted information
	 *            with a different password, you may get an error stating that
	 *            you were unable to initialize the stream.
	 * 
	 * @return An initialized SubmissionDescriptorIF.
	 * 
	 * @exception DispatcherException
	 *                If the file exists or if other unexpected conditions.
	 */
	public SubmissionDescriptorIF getSubmission(String fileName,
			String password) throws DispatcherException {
		// The null check runs outside the lock. Everything that touches the submission cache below
		// runs under the static lock.
		if (fileName == null) {
			throw makeError(Error.INVALID_FILE_NAME,
					"The filename is null.");
		}

		synchronized (lock) {
			try {
				// The cache key is only the name and extension, so "/a/batch.dat" and
				// "/b/batch.dat" share one cached submission.
				String name = FileName.getNameAndExtension(fileName);
				SubmissionDescriptorIF sub = factory.getSubmission(name);

				if (sub == null) {
					// A password is needed only when a new submission must be made. For a cached
					// one, a null password skips the password comparison.
					if (password == null) {
						throw makeError(Error.INVALID_PARAMETER,
								"The password is null.");
					}

					// A new submission is refused if its response file already exists, before any
					// file is created.
					verifyResponseFileDoesNotExist(fileName);
					return makeNewSubmission(fileName, password);
				}

				return validateSubmission(sub, fileName, password);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex.getMessage(), ex);
			}
		}
	}

	private SubmissionDescriptorIF makeNewSubmission(String fileName,
			String password) throws DispatcherException {
		// Fails early when SPECTRUM_HOME is unset and the configured outgoing directory is not
		// absolute, unless the name itself is absolute.
		verifyCanResolveBatchDir("outgoing", fileName);

		// See if directory is all set up. If not, assume they want
		// the single create feature; so just bank on the file
		// name they gave.
		String path = fileName;

		// Absolute paths are used as given. Any other name is resolved through the directory
		// property.
		if (!Utils.isAbsolutePath(path)) {
			FileWrapperIF wrapper = factory.makeFileWrapper();

			// guessing it is a new filename, not full pathname
			path = wrapper.getPathFromDirProperty(fileName, 2);
		}

		FileWrapperIF file = factory.makeFileWrapper(path);

		// The submission file must not exist yet. An existing file is never reused or overwritten
		// here.
		if (file.exists()) {
			String msg = "The file \"" + path + "\" already exists. "
					+ "Choose a different name.";
			throw makeError(Error.FILE_EXISTS, msg);
		}

		SubmissionDescriptorIF sub = factory.makeSubmission(batchModule,
				path, password);
		// Registered under the submission's own name, so later getSubmission calls by that name
		// return this object.
		factory.addSubmission(sub.getName(), sub);

		return sub;
	}

	private SubmissionDescriptorIF makeNewSubmission(File file, String password)
			throws DispatcherException {
		SubmissionDescriptorIF sub = factory.makeSubmission(batchModule,
				file, password);
		factory.addSubmission(sub.getName(), sub);

		return sub;
	}

	private SubmissionDescriptorIF validateSubmission(SubmissionDescriptorIF sub,
			String fileName, String password) throws DispatcherException {
		// A null password accepts the cached submission without comparing passwords.
		if (password != null && !password.equals(sub.getPassword())) {
			String msg = "Submission file with the same name already "
					+ "exists with a different password.";
			throw makeError(DispatcherIF.Error.FILE_EXISTS, msg);
		}

		// A closed batch is dropped from the cache and a new submission is made under the same
		// name. makeNewSubmission still fails if that file is on disk.
		if (sub.isBatchClosed()) {
			factory.removeSubmission(sub.getName());
			return makeNewSubmission(fileName, password);
		}

		return sub;
	}

	/**
	 * Returns the current submission. A non null value is returned ONLY if
	 * the batch is not closed.
	 * 
	 */
	public SubmissionDescriptorIF getSubmission() {
		synchronized (lock) {
			// Returns the submission the factory holds first. A closed one yields null but, unlike
			// getSubmission(String), stays in the cache.
			SubmissionDescriptorIF sub = factory.getFirstSubmission();

			if (isBatchOpen(sub)) {
				return sub;
			}

			return null;
		}
	}

	/**
	 * If the batch is not closed, returns the current submission with the
	 * matching name.
	 * 
	 */
	public SubmissionDescriptorIF getSubmission(String name) {
		synchronized (lock) {
			String realName = FileName.getNameAndExtension(name);
			SubmissionDescriptorIF sub = factory.getSubmission(realName);

			if (sub == null) {
				return null;
			}

			if (isBatchOpen(sub)) {
				return sub;
			}

			// A closed submission found here is evicted, so the next lookup by this name misses
			// the cache.
			factory.removeSubmission(realName);
			return null;
		}
	}

	/**
	 * Get a Submission object. This submission can then be used to set header
	 * level fields, set up batch trailers, and to add a batch record to send to
	 * Teltavel for processing. The file that is produced may be transmitted
	 * by the user's own means.
	 * 
	 * @param file
	 *            The file of the submission. If no cached submission exists
	 *            for it, the file must exist.
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine. If you open this submission
	 *            again, you will need the same password. If another application
	 *            opened the submission and created the encrypted information
	 *            with a different password, you may get an error stating that
	 *            you were unable to initialize the stream.
	 * 
	 * @return An initialized SubmissionDescriptorIF.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public SubmissionDescriptorExIF getSubmission(File file, String password)
			throws DispatcherException {

		// Both checks run before the lock. Unlike the String version, a null password is always an
		// error here.
		testForNull(file,
				DispatcherIF.Error.INVALID_PARAMETER, "File");
		testForNull(password,
				DispatcherIF.Error.INVALID_PARAMETER, "password");

		synchronized (lock) {
			try {
				String name = FileName.getNameAndExtension(file
						.getAbsolutePath());
				SubmissionDescriptorIF sub = factory.getSubmission(name);

				if (sub == null) {
					// The reverse of the String version: with no cached entry, the file must
					// already exist.
					if (!file.exists()) {
						throw makeError(DispatcherIF.Error.FILE_NOT_FOUND,
								"The file does not exist.");
					}

					verifyResponseFileDoesNotExist(file.getName());
					// The factory result must implement SubmissionDescriptorExIF. A
					// ClassCastException is caught below and reported as UNKNOWN_ERROR.
					return (SubmissionDescriptorExIF) makeNewSubmission(file,
							password);
				}

				return (SubmissionDescriptorExIF) validateSubmission(sub,
						file.getAbsolutePath(), password);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Open an existing Submission object. The object is then used to provide
	 * error status and/or to obtain a response for a completed submission. The
	 * Submission file may be transmitted using a Dispatcher or by the user's
	 * own means.
	 * 
	 * @param fileName
	 *            This file indicated by a fully qualified path or prodID to be
	 *            opened. If a relative path is given for the file, then it is
	 *            relative to the batch outgoing directory. If it cannot be
	 *            resolved there, the name is used as given.
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine. If the password does not match,
	 *            or if another application opened the submission and created the
	 *            encrypted information with a different password, you may get
	 *            an error stating that you were unable to initialize the
	 *            stream.
	 * 
	 * @return An initialized SubmissionDescriptorIF.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public SubmissionDescriptorIF openSubmission(String fileName,
			String password) throws DispatcherException {
		if (fileName == null) {
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME,
					"File name is null.");
		}

		if (password == null) {
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
					"Password is null.");
		}

		FileWrapperIF file = factory.makeFileWrapper();

		try {
			// A relative name is resolved through the directory property. A null result means it
			// could not be resolved, and the name is then tried as given.
			String path = file.getPathFromDirProperty(fileName, 2);

			if (path == null) { // fall back to the name as given
				path = fileName;
			}

			file = factory.makeFileWrapper(path);

			if (!file.exists()) {
				StringBuffer msg = new StringBuffer("The file \"");
				msg.append(path);
				msg.append("\" could not be found.");

				throw makeError(Error.FILE_NOT_FOUND,
						msg.toString());
			}

			// Unlike createSubmission, the opened submission is not added to the submission cache.
			SubmissionDescriptorIF sub = factory.openSubmission(
					batchModule, path, password);

			return sub;
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Open an existing Submission object. The object is then used to provide
	 * error status and/or to obtain a response for a completed submission. The
	 * Submission file may be transmitted using the Dispatcher or by the
	 * user's own means.
	 * 
	 * @param file
	 *            The encrypted submission file to be opened.
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine. If the password does not match,
	 *            or if another application opened the submission and created the
	 *            encrypted information with a different password, you may get
	 *            an error stating that you were unable to initialize the
	 *            stream.
	 * 
	 * @return An initialized SubmissionDescriptorExIF.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public SubmissionDescriptorExIF openSubmission(File file, String password)
			throws DispatcherException {
		if (password == null) {
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
					"Password is null.");
		}

		// The file must exist and must not be empty.
		validateFileExists(file, false);

		try {
			SubmissionDescriptorIF sub = factory.openSubmission(batchModule,
					file, password);
			return (SubmissionDescriptorExIF) sub;
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Create a header object. Populate any mandatory and optional fields; then
	 * add this object to the Submission.
	 * 
	 * @param headerName
	 *            The Name used in your BatchConfig.xml file for the TCPBatch
	 *            mode.
	 * 
	 * @return A header object that must be populated with valid values.
	 * 
	 * @exception DispatcherException
	 *                the template or header info block name is invalid.
	 */
	public RequestIF createSubmissionHeader(String headerName)
			throws DispatcherException {
		// The name must exist as a HeaderInfo block for the batch module; otherwise the error is
		// INVALID_HEADER.
		verifyHeaderTrailerInfoExists("HeaderInfo", headerName, batchModule,
				DispatcherIF.Error.INVALID_HEADER);

		RequestIF header = createRequestFromHeaderInfo(headerName,
				getConfig().getSpecialTemplateNames().getHeader(),
				batchModule);

		// The info name is stored on the header's underlying template.
		factory.requestToTemplate(header).setHeaderInfoName(headerName);
		return header;
	}

	/**
	 * Create a header object. Populate any mandatory and optional fields; then
	 * add this object to the Submission.
	 * 
	 * @return A header object that must be populated with valid values.
	 * 
	 * @exception DispatcherException
	 *                the template or header info block name is invalid.
	 */
	public RequestIF createSubmissionHeader(String headerName,
			CommIF.Module module) throws DispatcherException {
		verifyHeaderTrailerInfoExists("HeaderInfo", headerName, module,
				DispatcherIF.Error.INVALID_HEADER);

		RequestIF header = createRequestFromHeaderInfo(headerName,
				getConfig().getSpecialTemplateNames().getHeader(),
				module);

		factory.requestToTemplate(header).setHeaderInfoName(headerName);
		return header;
	}

	/**
	 * Creates a trailer object. Populate any mandatory and optional fields;
	 * then—when ready to close the submission—add this object to the
	 * Submission.
	 * 
	 * @param trailerName
	 *            The Name used in your BatchConfig.xml file for the TCPBatch
	 *            mode.
	 * 
	 * @return A trailer object that must be populated with valid values.
	 * 
	 * @exception DispatcherException
	 *                If the template or trailer info block name is invalid;
	 *                or for unexpected conditions.
	 */
	public RequestIF createSubmissionTrailer(String trailerName)
			throws DispatcherException {
		CommIF.Module module = getConfig().getGeneralData()
				.getBatchCommunicationMode();

		// When no batch communication mode is configured, trailers default to TCP_BATCH.
		if (module.equals(CommIF.Module.UNKNOWN)) { // no mode specified
			module = CommIF.Module.TCP_BATCH;
		}

		return createRequestFromHeaderInfo(trailerName, getConfig()
				.getSpecialTemplateNames().getTrailer(), module);
	}

	/**
	 * Creates a Request For Response object used to build the RFR batch and to
	 * get the trained response.
	 * 
	 * @param rfrName
	 *            The RFR Name used in your BatchConfig.xml file for the TCPBatch
	 *            mode.
	 * 
	 * @exception DispatcherException
	 *                If the template or RFR info block name is invalid; or for
	 *                unexpected conditions.
	 */
	public RequestIF createRFR(String rfrName) throws DispatcherException {
		// RFR and RFS requests are always built for TCP_BATCH, whatever the net mode.
		RequestIF rfr = createRequestFromHeaderInfo(rfrName, getConfig()
				.getSpecialTemplateNames().getRFR(), CommIF.Module.TCP_BATCH);

		factory.requestToTemplate(rfr).setHeaderInfoName(rfrName);
		return rfr;
	}

	/**
	 * Creates a Request for Status object used to build the RFS batch and to
	 * receive the Status of a specific batch/rfr.
	 * 
	 * @param rfsName
	 *            The RFS Name used in your BatchConfig.xml file for the TCPBatch
	 *            mode.
	 * 
	 * @return The RFS request object.
	 * 
	 * @exception DispatcherException
	 *                If the template or RFS info block name is invalid; or for
	 *                unexpected conditions.
	 */
	public RequestIF createRFS(String rfsName) throws DispatcherException {
		RequestIF rfr = createRequestFromHeaderInfo(rfsName, getConfig()
				.getSpecialTemplateNames().getRFS(), CommIF.Module.TCP_BATCH);

		factory.requestToTemplate(rfr).setHeaderInfoName(rfsName);
		return rfr;
	}

	/**
	 * Send a Submission. You may also do all the data transmission on
	 * your own.
	 * 
	 * @param submission
	 *            An opened submission to be sent.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(SubmissionDescriptorIF submission,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		// The SFTP manager is attached to the submission, where shipSubmission looks before it
		// falls back to a configured manager.
		submission.setProtocolManager(manager);
		shipSubmission(submission, null, getBatchMode());
	}

	/**
	 * Send a Submission using a custom PGP File.
	 * 
	 * @param submission
	 *            An opened submission to be sent.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * @param file
	 *            The file to be sent to the Teltavel/Host Server. A check to
	 *            ensure that the file exists and is empty will be performed
	 *            first.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(SubmissionDescriptorIF submission,
			SFTPSecurityManagerIF manager, File file)
			throws DispatcherException {
		submission.setProtocolManager(manager);
		// The custom PGP file must exist and be empty before shipping.
		validateFileExists(file, true);
		shipSubmission(submission, file, getBatchMode());
	}

	/**
	 * Send a Submission using a custom PGP File.
	 * 
	 * @param submission
	 *            An opened submission to be sent.
	 * @param file
	 *            The file to be sent to the Teltavel/Host Server. A check to
	 *            ensure that the file exists and is empty will be performed
	 *            first.
	 * 
	 * @exception DispatcherException
	 *                If the submission file does not exist or if other
	 *                unexpected conditions.
	 */
	public void sendSubmission(SubmissionDescriptorIF submission, File file)
			throws DispatcherException {
		validateFileExists(file, true);
		shipSubmission(submission, file, getBatchMode());
	}

	/**
	 * Send a Submission.
	 * 
	 * @param submission
	 *            An opened submission to be sent.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions or BatchProcessor errors.
	 */
	public void sendSubmission(SubmissionDescriptorIF submission)
			throws DispatcherException {
		try {
			// Unlike the other overloads, this one uses batchModule from reload rather than
			// getBatchMode.
			shipSubmission(submission, null, batchModule);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Send a Submission.
	 * 
	 * @param submission
	 *            An opened submission to be sent.
	 * @param module
	 *            The communication module
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions or BatchProcessor errors.
	 */
	public void sendSubmission(SubmissionDescriptorIF submission,
			CommIF.Module module) throws DispatcherException {
		shipSubmission(submission, null, module);
	}

	/**
	 * Send an already encrypted file. This method would be used if you
	 * encrypted the file outside of the SDK. You should make sure to have the
	 * correct items such as the AES password in the security manager.
	 * 
	 * @param aesFile
	 *            An encrypted file to be sent.
	 * @param pgpFile
	 *            The encrypted PGP file.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(File aesFile, File pgpFile,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		sendSubmission(aesFile, pgpFile, manager.toProtocolManager());
	}

	/**
	 * Send an already encrypted file. This method would be used if you
	 * encrypted the file outside of the SDK. You should make sure to have the
	 * correct items such as the AES password in the security manager.
	 * 
	 * @param aesFile
	 *            An encrypted file to be sent.
	 * @param pgpFile
	 *            The encrypted PGP file.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(File aesFile, File pgpFile,
			ProtocolManager manager) throws DispatcherException {
		try {
			// A null AES file means a PGP file is sent on its own, with no submission.
			if (aesFile == null) { // For NTFYRQST
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(batchModule,
								netMode));
				processor.sendSubmission(null, manager, pgpFile);
			} else {
				// Opening needs the AES file to exist and hold data, and the manager's AES
				// password to open it. The descriptor is closed before it is shipped.
				SubmissionDescriptorIF submission = openSubmission(aesFile,
						manager.getAESPassword());

				submission.close();
				shipSubmission(submission, pgpFile, batchModule);
			}
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex.getMessage(), ex);
		}
	}

	/**
	 * Send an already encrypted file. This could be the aesFile or the pgpFile.
	 * This method would be used if you encrypted the file outside of the SDK.
	 * You should make sure to have the correct items such as the AES password
	 * in the security manager.
	 * 
	 * @param fileName
	 *            The AES or encrypted PGP file to send.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(String fileName, SFTPSecurityManagerIF manager)
			throws DispatcherException {
		sendSubmission(fileName, manager.toProtocolManager());
	}

	/**
	 * Send an already encrypted file. This could be the aesFile or the pgpFile.
	 * This method would be used if you encrypted the file outside of the SDK.
	 * You should make sure to have the correct items such as the AES password
	 * in the security manager.
	 * 
	 * @param fileName
	 *            The AES or encrypted PGP file to send.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void sendSubmission(String fileName, ProtocolManager manager)
			throws DispatcherException {
		testForNull(fileName,
				DispatcherIF.Error.INVALID_FILE_NAME, "file name");
		testForNull(manager,
				DispatcherIF.Error.INVALID_SECURITY_MANAGER, "SecurityManager");
		// The PID rule applies only when the batch module is SFTP_BATCH.
		assertValidPID(manager);
		assertFileExists(fileName);

		File file = new File(fileName);

		// Only the start of the file decides the route. An ASCII-armoured PGP message is sent as
		// the PGP part with no submission. Anything else is opened as the AES submission.
		if (isSubmissionPGP(fileName)) {
			sendSubmission(null, file, manager);
		} else {
			sendSubmission(file, null, manager);
		}
	}

	/**
	 * Classifies the file as an ASCII-armoured PGP message or an AES submission.
	 */
	private boolean isSubmissionPGP(String fileName)
			throws DispatcherException {
		String data = null;

		try {
			TextFileIF file = factory.makeTextFile();
			file.open(fileName, "r");

			try {
				// At most 128 characters are read. The armour header "BEGIN PGP MESSAGE" must
				// appear within them.
				data = file.read(128);
			} finally {
				file.close();
			}
		} catch (IOException ex) {
			// A read failure is reported as BATCH_NOT_CLOSED with an "in use" message, not as an
			// I/O error.
			String msg = Utils.concat("The submission \"", fileName,
					"\" is in use.");
			throw makeError(Error.BATCH_NOT_CLOSED,
					msg, ex);
		}

		if ((data != null) && (data.indexOf("BEGIN PGP MESSAGE") != -1)) {
			return true;
		}

		return false;
	}

	private void assertFileExists(String fileName) throws DispatcherException {
		FileWrapperIF file = factory.makeFileWrapper(fileName);

		if (!file.exists()) {
			String msg = "The file \"" + fileName + "\" does not exist.";

			throw makeError(DispatcherIF.Error.FILE_NOT_FOUND,
					msg);
		}
	}

	private void assertValidPID(ProtocolManager manager)
			throws DispatcherException {
		if (batchModule != CommIF.Module.SFTP_BATCH) {
			return; // only SFTP requires a PID
		}

		testForNull(manager.getPID(),
				DispatcherIF.Error.INVALID_PID, "PID in the SecurityManager");

		// The PID must be present and numeric: "123456" passes, "12A4" fails.
		if (!Utils.isInteger(manager.getPID())) {
			throw makeError(Error.INVALID_PID,
					"The PID is not numeric.");
		}
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained from
	 *            createRFR()).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * @param module
	 *            The communication module
	 * @param manager
	 *            The object containing security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest,
			String password, CommIF.Module module,
			TCPSecurityManagerIF manager) throws DispatcherException {
		rfrRequest.setProtocolManager(manager);
		return receiveResponse(rfrRequest, password, module);
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained
	 *            from createRFR()).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * @param module
	 *            The communication module
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest,
			String password, CommIF.Module module) throws DispatcherException {

		long startTime = System.currentTimeMillis();
		boolean error = false;
		ResponseDescriptorIF response = null;

		try {
			// Only TCP_BATCH is accepted, and this is checked before any argument.
			if (!module.equals(CommIF.Module.TCP_BATCH)) {
				throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE,
						("This module is not supported for "
								+ module.toString()), false);
			}

			if (rfrRequest == null) {
				throw makeError(DispatcherIF.Error.INVALID_REQUEST,
						"The Request is null.");
			}

			// An empty password is rejected as well as null.
			if (password == null || password.length() == 0) {
				throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
						"The password is null or empty.");
			}

			ProtocolManager manager = rfrRequest.getProtocolManager(module);
			// The password is also set on the request's protocol manager when one is attached.
			if (manager != null) {
				manager.setAESPassword(password);
			}

			// The incoming directory must be resolvable before a processor is made.
			verifyCanResolveBatchDir("incoming", null);

			try {
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(
								module, netMode));
				response = processor
						.receiveResponse(rfrRequest, password);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}
		} catch (DispatcherException e) {
			// The flag only selects the log text in the finally block. The exception itself is
			// rethrown or wrapped.
			error = true;
			throw e;
		} catch (RequestException e) {
			error = true;

			throw new DispatcherException(e);
		} finally {
			// The elapsed time is logged on success and failure alike.
			long end = System.currentTimeMillis();

			String msg = null;

			if (error) {
				msg = "Attempt to receive the response failed, "
						+ "elapsed time: ";
			} else {
				try {
					if (response != null) {
						String name = response.getName();

						if (name == null) {
							msg = "Finished receiving the response "
									+ ("file=" + response.getFileName() + ", "
											+ "elapsed time: ");
						} else {
							msg = "Finished receiving the response for "
									+ ("submission \"" + name + "\", "
											+ "file=" + response.getFileName()
											+ ", " + "elapsed time: ");
						}
					} else {
						msg = "Attempt to receive file complete, "
								+ "elapsed time: ";
					}
				} catch (SubmissionException ex) {
				}
			}
			info(Utils.concat(msg, Utils.elapsedTime(startTime, end)));
		}

		return response;
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained from
	 *            createRFR()).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * @param responseFile
	 *            The File to contain the AES encrypted response.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest,
			String password, File responseFile) throws DispatcherException {

		long startTime = System.currentTimeMillis();

		try {
			// This overload takes no module and requires getBatchMode to be TCP_BATCH.
			if (!getBatchMode().equals(CommIF.Module.TCP_BATCH)) {
				throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE,
						("This module is not supported for "
								+ getBatchMode().toString()), false);
			}

			if (rfrRequest == null) {
				throw makeError(DispatcherIF.Error.INVALID_REQUEST,
						"The Request is null.");
			}

			if (password == null || password.length() == 0) {
				throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
						"The password is null or empty.");
			}

			// The response file must exist and be empty; it is the target the processor writes.
			validateFileExists(responseFile, true);
			verifyCanResolveBatchDir("incoming", null);

			try {
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(
								getBatchMode(), netMode));

				return processor.receiveResponse(rfrRequest, password,
						responseFile);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}
		} finally {
			long end = System.currentTimeMillis();

			info(Utils.concat("Finished receiving the response, "
					+ "elapsed time: ", Utils.elapsedTime(startTime, end)));
		}
	}

	/**
	 * Get a Response for a submission that has been completed.
	 * 
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF manager)
			throws DispatcherException {
		return receiveResponse(manager.toProtocolManager());
	}

	/**
	 * Get a Response for a submission that has been completed.
	 * 
	 * @param manager
	 *            The object containing security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(ProtocolManager manager)
			throws DispatcherException {

		long startTime = System.currentTimeMillis();

		try {
			// The receive rules apply: for SFTP_BATCH, PGPTeltavelPublicKey and AESPassword; for
			// TCP_BATCH, only AESPassword.
			validateProtocolManager(manager, getBatchMode(), true, null);
			verifyCanResolveBatchDir("incoming", null);

			try {
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(
								getBatchMode(), netMode));

				return processor.receiveResponse(manager);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}
		} finally {
			long end = System.currentTimeMillis();

			info(Utils.concat("Finished receiving the response, "
					+ "elapsed time: ", Utils.elapsedTime(startTime, end)));
		}
	}

	/**
	 * Get an NTFYRQST for manually created response files.
	 * 
	 * @param manager
	 *            The manager object for SFTP.
	 * 
	 * @return The ResponseIF for the call if error occurs
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseIF receiveNetConnectError(SFTPSecurityManagerIF manager)
			throws DispatcherException {
		return receiveNetConnectError(manager.toProtocolManager());
	}

	/**
	 * Get an NTFYRQST for manually created response files.
	 * 
	 * @param manager
	 *            The manager object for SFTP.
	 * 
	 * @return The ResponseIF for the call if error occurs.
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseIF receiveNetConnectError(ProtocolManager manager)
			throws DispatcherException {
		try {
			return receiveNetConnectError(manager, null);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Get an NTFYRQST for manually created response files.
	 * 
	 * @param manager
	 *            The manager object for SFTP.
	 * @param file
	 *            The pgp File to convert or null to look for the file in the
	 *            'incoming' directory.
	 * 
	 * @return The ResponseIF for the call if error occurs
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseIF receiveNetConnectError(SFTPSecurityManagerIF manager,
			File file) throws DispatcherException {
		return receiveNetConnectError(manager.toProtocolManager(), file);
	}

	/**
	 * Get an NTFYRQST for manually created response files.
	 * 
	 * @param manager
	 *            The manager object for SFTP.
	 * @param file
	 *            The pgp File to convert or null to look for the file in the
	 *            'incoming' directory.
	 * 
	 * @return The ResponseIF for the call if error occurs.
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseIF receiveNetConnectError(ProtocolManager manager, File file)
			throws DispatcherException {
		// The incoming directory is checked before the file, so a directory problem is reported
		// first.
		verifyCanResolveBatchDir("incoming", null);

		try {
			if (file != null) {
				// A supplied PGP file must exist and be empty. Null is passed on as is.
				validateFileExists(file, true);
			}

			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							getBatchMode(), netMode));

			return processor.receiveNetConnectError(manager, file);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Get an NTFYRQST for manually created response files.
	 * 
	 * @return The ResponseIF for the call if error occurs.
	 * @exception DispatcherException
	 *                for bad parameters or other unexpected conditions.
	 */
	public ResponseIF receiveNetConnectError() throws DispatcherException {
		return receiveNetConnectError(getProtocolManager(getBatchMode()), null);
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained from
	 *            createRFR()).
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest,
			String password) throws DispatcherException {
		return receiveResponse(rfrRequest, password, batchModule);
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained from
	 *            createRFR()).
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest)
			throws DispatcherException {
		try {
			// The AES password comes from the request's own batch protocol manager.
			return receiveResponse(rfrRequest, rfrRequest.getProtocolManager(
					batchModule).getAESPassword(), batchModule);
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	/**
	 * Get a Response for a Submission that has been completed. This Submission
	 * object must exist and must be closed with the appropriate trailer.
	 * 
	 * @param rfrRequest
	 *            The Request to use for the Request for Response (obtained
	 *            from createRFR()).
	 * @param manager
	 *            The object containing TCP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the files do not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(RequestIF rfrRequest,
			TCPSecurityManagerIF manager) throws DispatcherException {
		return receiveResponse(rfrRequest, manager.getAESPassword(),
				batchModule, manager);
	}

	/**
	 * Get a Response for a submission that has been completed. An Exception is
	 * thrown if response is not available.
	 * 
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * @param module
	 *            The communication module
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the response file object does not exist or if other
	 *                unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(String password,
			CommIF.Module module) throws DispatcherException {

		long startTime = System.currentTimeMillis();
		ResponseDescriptorIF response = null;

		try {
			ProtocolManager manager = getProtocolManager(module);

			// The password is set on the configured protocol manager for the module before
			// receiving.
			manager.setAESPassword(password);
			verifyCanResolveBatchDir("incoming", null);

			try {
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(
								module, netMode));
				response = processor.receiveResponse(manager);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}
		} finally {
			long end = System.currentTimeMillis();

			info(Utils.concat("Finished receiving the response, "
					+ "elapsed time: ", Utils.elapsedTime(startTime, end)));
		}

		return response;
	}

	/**
	 * Get a Response for a submission that has been completed, using the
	 * batch communication module. An Exception is thrown if response is not
	 * available.
	 * 
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the response file object does not exist or if other
	 *                unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(String password)
			throws DispatcherException {
		return receiveResponse(password, batchModule);
	}

	/**
	 * Get a RDT conversion for a submission that has been completed. An
	 * Exception is thrown if response is not available. The type
	 * must match a configured type in the configuration file.
	 * 
	 * @param responseType
	 *            This value is a name of an entry in the branded config
	 *            XPATH="SpectrumConfig/ResponseTypes" file. A error is thrown
	 *            if not found.
	 * @param password
	 *            The password for the AES encryption that is used to protect
	 *            merchant data on your machine.
	 * 
	 * @return A ResponseIF derived object that can return typed fields.
	 * 
	 * @exception DispatcherException
	 *                for I/O errors.
	 */
	public ResponseDescriptorIF receiveResponse(String responseType,
			String password) throws DispatcherException {
		ProtocolManager manager = getProtocolManager(batchModule);
		manager.setAESPassword(password);

		return receiveResponse(responseType, manager);
	}

	/**
	 * Opens an existing response descriptor file.
	 * 
	 * @param fileName
	 *            The name of the response descriptor file.
	 * @param password
	 *            The password for the AES encryption.
	 * 
	 * @return The opened ResponseDescriptorIF.
	 * 
	 * @exception DispatcherException
	 *                for invalid parameters or other unexpected conditions.
	 */
	public ResponseDescriptorIF openDescriptor(String fileName, String password)
			throws DispatcherException {
		if (fileName == null) {
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME,
					"File name is null.");
		}

		if (password == null) {
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
					"Password is null.");
		}

		try {
			// Null arguments are rejected here before DispatcherBase is called.
			return super.openDescriptor(fileName, password);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	public ResponseDescriptorIF openDescriptor(File file, String password)
			throws DispatcherException {
		if (password == null) {
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
					"Password is null.");
		}

		// The file must exist and must not be empty.
		validateFileExists(file, false);

		try {
			return factory.makeResponseDescriptor(file, password,
					batchModule);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Get a RDT conversion for a submission that has been completed. An
	 * Exception is thrown if response is not available. The type
	 * must match a configured type in the configuration file.
	 * 
	 * @param responseType
	 *            This value is a name of an entry in the branded config
	 *            XPATH="SpectrumConfig/ResponseTypes" file. A error is thrown
	 *            if not found.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF derived object that can return typed fields.
	 * 
	 * @exception DispatcherException
	 *                for I/O errors.
	 */
	public ResponseDescriptorIF receiveResponse(String responseType,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return receiveResponse(responseType, manager.toProtocolManager());
	}

	/**
	 * Get a RDT conversion for a submission that has been completed. An
	 * Exception is thrown if response is not available. The type
	 * must match a configured type in the configuration file.
	 * 
	 * @param responseType
	 *            This value is a name of an entry in the branded config
	 *            XPATH="SpectrumConfig/ResponseTypes" file. A error is thrown
	 *            if not found.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF derived object that can return typed fields.
	 * 
	 * @exception DispatcherException
	 *                for I/O errors.
	 */
	public ResponseDescriptorIF receiveResponse(String responseType,
			ProtocolManager manager) throws DispatcherException {

		long startTime = System.currentTimeMillis();

		try {
			validateProtocolManager(manager, getBatchMode(), true, null);
			verifyCanResolveBatchDir("incoming", null);

			try { // make sure responseType exists
				// The response type is tried through the converter manager first. Any failure
				// there becomes INVALID_RESPONSE_TYPE, so nothing is fetched for an unknown type.
				factory.makeConverterMgr(Utils.getCommType(
						batchModule, netMode)).getResponseAttr(responseType,
						batchModule);
			} catch (Exception ex) {
				String msg = Utils.concat("The Response Type \"", responseType,
						"\" is not valid for this operation.");
				throw makeError(DispatcherIF.Error.INVALID_RESPONSE_TYPE,
						msg, ex);
			}

			try {
				BatchProcessorIF proc = factory.makeBatchProcessor(Utils
						.getCommType(getBatchMode(), netMode));

				return proc.receiveResponse(responseType, manager);

			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}
		} finally {
			long end = System.currentTimeMillis();
			info(Utils.concat("Finished receiving the response, "
					+ "elapsed time: ", Utils.elapsedTime(startTime, end)));
		}
	}

	/**
	 * Get a Response for a submission that has been completed. An Exception is
	 * thrown if response is not available. This method is only used for
	 * manually generated response files. Use this method only for SFTP.
	 * 
	 * @param pgpFile
	 *            The pgp file to create the response information from.
	 * @param aesFile
	 *            The decrypted aes file that is created.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the AES or PGP file does not exist or if other
	 *                unexpected conditions.
	 */
	public ResponseDescriptorIF receiveResponse(SFTPSecurityManagerIF manager,
			File pgpFile, File aesFile) throws DispatcherException {
		return receiveResponse("Response", manager
				.toProtocolManager(), pgpFile, aesFile);
	}

	/**
	 * Get a Response for a submission that has been completed. An Exception is
	 * thrown if response is not available. This method is only used for
	 * manually generated response files. Use this method only for SFTP.
	 * 
	 * @param pgpFile
	 *            The pgp file to create the response information from.
	 * @param aesFile
	 *            The decrypted aes file that is created.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseDescriptorIF receiveResponse(ProtocolManager manager,
			File pgpFile, File aesFile) throws DispatcherException {
		return receiveResponse("Response", manager,
				pgpFile, aesFile);
	}

	/**
	 * Get a RDT conversion for a submission that has been completed. An
	 * Exception is thrown if response is not available. The type
	 * must match a configured type in the configuration file. This method is
	 * only used for manually generated response files. Use this method only
	 * for SFTP.
	 * 
	 * @param responseType
	 *            This value is a name of an entry in the branded config
	 *            XPATH="SpectrumConfig/ResponseTypes" file.
	 * @param pgpFile
	 *            The pgp file to create the response information from.
	 * @param aesFile
	 *            The decrypted aes file that is created.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF derived object that can return typed fields.
	 * 
	 * @exception DispatcherException
	 *                for I/O errors.
	 */
	public ResponseDescriptorIF receiveResponse(String responseType,
			SFTPSecurityManagerIF manager, File pgpFile, File aesFile)
			throws DispatcherException {
		return receiveResponse(responseType, manager.toProtocolManager(),
				pgpFile, aesFile);
	}

	/**
	 * Get a RDT conversion for a submission that has been completed. An
	 * Exception is thrown if response is not available. The type
	 * must match a configured type in the configuration file. This method is
	 * only used for manually generated response files. Use this method only
	 * for SFTP.
	 * 
	 * @param responseType
	 *            This value is a name of an entry in the branded config
	 *            XPATH="SpectrumConfig/ResponseTypes" file.
	 * @param pgpFile
	 *            The pgp file to create the response information from.
	 * @param aesFile
	 *            The decrypted aes file that is created.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF derived object that can return typed fields.
	 * 
	 * @exception DispatcherException
	 *                for I/O errors.
	 */
	public ResponseDescriptorIF receiveResponse(String responseType,
			ProtocolManager manager, File pgpFile, File aesFile)
			throws DispatcherException {
		long startTime = System.currentTimeMillis();

		try {
			// The manager is checked before the files. Both files must exist and be empty.
			if (manager == null) {
				String msg = "The SecurityManager is null.";
				throw makeError(DispatcherIF.Error.INVALID_SECURITY_MANAGER,
						msg);
			}

			validateFileExists(pgpFile, true);
			validateFileExists(aesFile, true);

			// The passphrase, AES password and private key are all required, checked in this
			// order. Only the first missing one is reported.
			if (manager.getPGPMerchantPassPhrase() == null) {
				String msg = "PGPMerchantPassPhrase is missing.";
				throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
			}

			if (manager.getAESPassword() == null) {
				String msg = "AESPassword is missing.";
				throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
			}

			if (manager.getPGPMerchantPrivateKey() == null) {
				String msg = "PGPMerchantPrivateKey is missing.";
				throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
			}

			try {
				BatchProcessorIF processor = factory
						.makeBatchProcessor(Utils.getCommType(
								batchModule, netMode));

				return processor.receiveResponse(responseType, manager,
						pgpFile, aesFile);
			} catch (DispatcherException ex) {
				throw ex;
			} catch (Exception ex) {
				throw makeError(Error.UNKNOWN_ERROR, ex
						.getMessage(), ex);
			}

		} finally {
			long end = System.currentTimeMillis();

			info(Utils.concat("Finished receiving the response, "
					+ "elapsed time: ", Utils.elapsedTime(startTime, end)));
		}
	}

	/**
	 * Create a ResponseDescriptorIF for an already existing response file. This
	 * must be in the Spectrum incoming directory.
	 * 
	 * @param filename
	 *            This should be the filename that is found in the incoming
	 *            directory. This is a file in the incoming directory ready to
	 *            be converted.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions. If PGPMerchantPrivateKey is missing, then an
	 *                error will be thrown.
	 */
	public ResponseDescriptorIF createResponseDescriptor(String filename)
			throws DispatcherException {
		return createResponseDescriptor(filename, getProtocolManager(batchModule));
	}

	/**
	 * Create a ResponseDescriptorIF for an already existing response file. This
	 * must be in the Spectrum incoming directory. You should close the object
	 * using "ResponseDescriptorIF.close".
	 * 
	 * @param filename
	 *            The filename is the name of the response file that can be
	 *            dropped in the configured incoming directory.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions. If PGPMerchantPrivateKey is missing, then an
	 *                error will be thrown.
	 */
	public ResponseDescriptorIF createResponseDescriptor(String filename,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return createResponseDescriptor(filename, manager.toProtocolManager());
	}

	/**
	 * Create a ResponseDescriptorIF for an already existing response file. This
	 * must be in the Spectrum incoming directory. You should close the object
	 * using "ResponseDescriptorIF.close".
	 * 
	 * @param filename
	 *            The filename is the name of the response file that can be
	 *            dropped in the configured incoming directory. The name of the
	 *            file with a .response extension is used for the AES file.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions. If PGPMerchantPrivateKey is missing, then an
	 *                error will be thrown.
	 */
	public ResponseDescriptorIF
			createResponseDescriptor(String filename, ProtocolManager manager)
					throws DispatcherException {
		try {

			validateProtocolManager(manager, getBatchMode(), true, null);

			// The name is resolved under the configured incoming directory; null means it is not
			// found there.
			String path = factory.getFilePath(filename, getConfig().getBatchDirectories().getIncoming());

			if (path == null) {
				StringBuffer msg = new StringBuffer("The file \"");
				msg.append(filename);
				msg.append("\" could not be found.");

				throw makeError(Error.FILE_NOT_FOUND,
						msg.toString());
			}

			File responseFile = new File(path);
			factory.makeFileWrapper(responseFile).createNewFile();

			// The AES file is the response path plus ".response". Example: "incoming/resp.pgp"
			// gives "incoming/resp.pgp.response".
			File aesFile = new File(path + ".response");
			factory.makeFileWrapper(aesFile).createNewFile();

			// This descriptor is used only to read the batch name and file names. It is closed,
			// and the returned descriptor is built from those values and the manager's AES
			// password.
			ResponseDescriptorIF resp = createResponseDescriptor(responseFile,
					aesFile, manager);

			String batchName = null;

			try {
				batchName = resp.getName();
			} catch (SubmissionException e) {
				throw new DispatcherException(e);
			}

			resp.close(); // done with it for now

			return buildResponseDescriptor(resp.getFileName(), resp
					.getSFTPFilename(), manager.getAESPassword(), resp
					.getResponseType(), batchName);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Create a ResponseDescriptorIF for an already existing response file.
	 * 
	 * @param responseFile
	 *            The encrypted response file. It must exist and must not be
	 *            empty.
	 * @param aesFile
	 *            The AES file to be filled. It must exist and must be empty.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseDescriptorIF object that facilitates obtaining the
	 *         response.
	 * 
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions. If PGPMerchantPrivateKey is missing, then an
	 *                error will be thrown.
	 */
	public ResponseDescriptorIF createResponseDescriptor(File responseFile,
			File aesFile, SFTPSecurityManagerIF manager)
			throws DispatcherException {
		return createResponseDescriptor(responseFile, aesFile, manager
				.toProtocolManager());
	}

	/**
	 * Checks run in this order: null arguments, private key, then the files.
	 */
	public ResponseDescriptorIF createResponseDescriptor(File responseFile,
			File aesFile, ProtocolManager manager) throws DispatcherException {
		if (responseFile == null) {
			String msg = "The response file parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		if (aesFile == null) {
			String msg = "The aes file parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		if (manager == null) {
			String msg = "The Security Manager parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_SECURITY_MANAGER, msg);
		}

		if (manager.getPGPMerchantPrivateKey() == null) {
			String msg = Utils.concat("The following fields are null and ",
					"must be filled in: PGPMerchantPrivateKey");
			throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
		}

		// The response file must hold data. The AES file must exist and be empty because it is the
		// one to be filled.
		validateFileExists(responseFile, false);
		validateFileExists(aesFile, true);

		try {
			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							getBatchMode(), netMode));

			return processor.createResponseDescriptor(responseFile, aesFile, manager);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, ex.getMessage(),
					ex);
		}
	}

	/**
	 * Creates an error response from the given PGP file. Only valid for SFTP
	 * batch.
	 * 
	 * @param pgpFile
	 *            The PGP file. It must exist and must not be empty.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF object that contains the response fields for errors.
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseIF createNetConnectError(File pgpFile,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return createNetConnectError(pgpFile, manager.toProtocolManager(), false);
	}

	/**
	 * Creates an error response from the given PGP file. Only valid for SFTP
	 * batch.
	 * 
	 * @param pgpFile
	 *            The PGP file. It must exist and must not be empty.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF object that contains the response fields for errors.
	 * @exception DispatcherException
	 *                If the file does not exist or if other unexpected
	 *                conditions.
	 */
	public ResponseIF createNetConnectError(File pgpFile,
			ProtocolManager manager) throws DispatcherException {
		return createNetConnectError(pgpFile, manager, false);
	}

	/*
	 * Creates the error response from the PGP file (internal helper).
	 */
	private ResponseIF createNetConnectError(File pgpFile,
			ProtocolManager manager, boolean deleteFile)
			throws DispatcherException {
		// Valid only when batchModule is SFTP_BATCH, and this is checked before any argument.
		if (!batchModule.equals(CommIF.Module.SFTP_BATCH)) {
			String msg = Utils.concat("The comm module \"",
					batchModule.toString(), "\" is invalid for this operation.");

			throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
		}

		if (pgpFile == null) {
			String msg = "The PGP File parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		if (manager == null) {
			String msg = "The Security Manager parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_SECURITY_MANAGER, msg);
		}

		if (manager.getPGPMerchantPrivateKey() == null) {
			String msg = Utils.concat("The following fields are null and ",
					"must be filled in: PGPMerchantPrivateKey");
			throw makeError(DispatcherIF.Error.INVALID_FIELD, msg);
		}

		// The PGP file must exist and must not be empty.
		validateFileExists(pgpFile, false);

		CommIF.Module module = CommIF.Module.SFTP_BATCH;

		try {
			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							module, netMode));

			return processor.createNetConnectError(manager, pgpFile, false);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, ex.getMessage(),
					ex);
		}
	}

	/**
	 * Creates an error response from the named PGP file, using the configured
	 * batch protocol manager.
	 * 
	 * @param filename
	 *            The name of the PGP file.
	 * 
	 * @return A ResponseIF object that contains the response fields for errors.
	 * @exception DispatcherException
	 *                For invalid parameters or other unexpected conditions.
	 */
	public ResponseIF createNetConnectError(String filename)
			throws DispatcherException {
		return createNetConnectError(filename, getProtocolManager(batchModule));
	}

	/**
	 * Creates an error response from the named PGP file.
	 * 
	 * @param filename
	 *            This filename can be an absolute path or just the filename. If
	 *            a relative path is given, it is resolved by the factory.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF object that contains the response fields for errors.
	 * @exception DispatcherException
	 *                If the parameters are bad, the files don't exist, or other
	 *                unexpected conditions.
	 */
	public ResponseIF createNetConnectError(String filename,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return createNetConnectError(filename, manager.toProtocolManager());
	}

	/**
	 * Creates an error response from the named PGP file.
	 * 
	 * @param filename
	 *            This filename can be an absolute path or just the filename. If
	 *            a relative path is given, it is resolved by the factory.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return A ResponseIF object that contains the response fields for errors.
	 * @exception DispatcherException
	 *                If the parameters are bad, the files don't exist, or other
	 *                unexpected conditions.
	 */
	public ResponseIF createNetConnectError(String filename,
			ProtocolManager manager) throws DispatcherException {
		if (filename == null) {
			String msg = "The filename parameter is null.";
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME, msg);
		}

		// Relative names are resolved by factory.getFilePath with no directory given. Absolute
		// names are used as given.
		if (!Utils.isAbsolutePath(filename)) {
			String fname = factory.getFilePath(filename, null);

			if (fname == null) {
				String msg = Utils.concat("The file ", filename,
						" could not be found.");
				throw makeError(DispatcherIF.Error.FILE_NOT_FOUND, msg);
			}

			filename = fname;
		}

		try {
			File pgpFile = new File(filename);
			FileWrapperIF filer = factory.makeFileWrapper(pgpFile);

			// A resolved file that does not exist is reported as INVALID_FILE_NAME, not
			// FILE_NOT_FOUND.
			if (!filer.exists()) {
				String msg = Utils.concat("The file \"", filename,
						"\" doesn't exist.");
				throw makeError(DispatcherIF.Error.INVALID_FILE_NAME, msg);
			}

			ResponseIF response = createNetConnectError(pgpFile, manager,
					true);

			return response;
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure here is reported as FILE_CREATION_FAILURE.
			throw makeError(Error.FILE_CREATION_FAILURE, ex
					.getMessage(), ex);
		}
	}

	/**
	 * Closes the communication manager.
	 */
	public void dispose() {
		// Does nothing when no comm manager was obtained.
		if (comm != null) {
			comm.close();
		}
	}

	/**
	 * Decrypts an encrypted file into a file with the "clear" extension.
	 * 
	 * @param filename
	 *            The encrypted file; if not found, it is looked up under the
	 *            SDK home.
	 * @param password
	 *            The password for the AES encryption.
	 * @param sdkHome
	 *            The SDK home or null to use the configured one.
	 * 
	 * @return The name of the decrypted file.
	 * @exception DispatcherException
	 *                If the file is not found or other unexpected conditions.
	 */
	public String decryptFile(String filename, String password, String sdkHome)
			throws DispatcherException {
		if (filename == null) {
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME,
					"Filename is null.");
		}

		// A null home falls back to the factory's SPECTRUM_HOME. The home is used only when
		// filename is not found as given.
		if (sdkHome == null) {
			sdkHome = factory.getSpectrumHome();
		}

		FileWrapperIF file = factory.makeFileWrapper(filename);

		if (!file.exists()) {
			// Example: "out/batch.dat" not found as given is retried as the home, "/", then
			// "out/batch.dat".
			filename = Utils.concat(sdkHome, "/", filename);
			file = factory.makeFileWrapper(filename);

			if (!file.exists()) {
				throw makeError(DispatcherIF.Error.FILE_NOT_FOUND,
						"File does not exist.");
			}
		}

		FileReaderIF encrypted = factory.makeFileReader(filename, password,
				null);

		FileName source = new FileName(filename);
		// The clear copy keeps the source path, with its extension set to "clear".
		source.setExtension("clear");
		String clearFilename = source.toString();

		TextFileIF dest = null;

		try {
			dest = factory.makeTextFile();
			dest.open(clearFilename, "w");

			while (encrypted.hasNextRecord()) {
				byte[] record = encrypted.getNextRecord();
				// Each record is decoded with the platform default charset.
				String line = new String(record);
				dest.write(line);
			}

			dest.close();
		} catch (Exception ex) {
			encrypted.close();
			throw makeError(Error.FILE_CREATION_FAILURE, ex.getMessage(), ex);
		}

		encrypted.close();
		return dest.getFileName();
	}

	/**
	 * Reloads the configuration using the given spectrum home.
	 * 
	 * @param spectrumHome
	 *            The SDK root directory.
	 * 
	 * @exception DispatcherException
	 *                For an invalid directory or other unexpected conditions.
	 */
	public void reloadConfiguration(String spectrumHome)
			throws DispatcherException {
		// The new home is validated and set before reloading, so the configuration is read from
		// it.
		factory.validateAndSetSpectrumHome(spectrumHome);
		reload(true);
	}

	/**
	 * Reloads the configuration.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	public void reloadConfiguration() throws DispatcherException {
		reload(true);
	}

	/**
	 * Delete a file from the server.
	 * 
	 * @param filename
	 *            The name of the file to delete.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return true if the file was deleted.
	 * @exception DispatcherException
	 *                For invalid parameters or other unexpected conditions.
	 */
	public boolean deleteServerFile(String filename,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return deleteServerFile(filename, manager.toProtocolManager());
	}

	/**
	 * Delete a file from the server. Only SFTP batch is supported.
	 * 
	 * @param filename
	 *            The name of the file to delete.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return true if the file was deleted.
	 * @exception DispatcherException
	 *                For invalid parameters or other unexpected conditions.
	 */
	public boolean deleteServerFile(String filename, ProtocolManager manager)
			throws DispatcherException {
		if (filename == null) {
			String msg = "The filename is null.";
			throw makeError(DispatcherIF.Error.INVALID_FILE_NAME, msg);
		}

		// Only SFTP batch is supported. A null name is reported first.
		if (!getBatchMode().equals(CommIF.Module.SFTP_BATCH)) {
			throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE,
					"This method only supports SFTP Batch.", false);
		}

		try {
			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							getBatchMode(), netMode));

			return processor.deleteServerFile(filename, manager);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, ex.getMessage(),
					ex);
		}
	}

	/**
	 * Delete a file from the server, using the configured batch protocol
	 * manager.
	 * 
	 * @param filename
	 *            The name of the file to delete.
	 * 
	 * @return true if the file was deleted.
	 * @exception DispatcherException
	 *                For invalid parameters or other unexpected conditions.
	 */
	public boolean deleteServerFile(String filename) throws DispatcherException {
		return deleteServerFile(filename, getProtocolManager(batchModule));
	}

	/**
	 * Get fully qualified path of the SFTP file to manually send to Teltavel.
	 * 
	 * @param submission
	 *            The Submission that is closed.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * 
	 * @return The fully qualified file name.
	 * @exception DispatcherException
	 *                The Submission is still open or other unexpected
	 *                conditions.
	 */
	public String getFileToSendManually(SubmissionDescriptorIF submission,
			SFTPSecurityManagerIF manager) throws DispatcherException {
		return getFileToSendManually(submission, manager, batchModule);
	}

	/**
	 * Get fully qualified path of the SFTP file to manually send to Teltavel.
	 * 
	 * @param submission
	 *            The Submission that is closed.
	 * @param manager
	 *            The object containing SFTP security and other related data.
	 * @param module
	 *            Must be SFTP
	 * 
	 * @return The fully qualified file name.
	 * @exception DispatcherException
	 *                The Submission is still open or other unexpected
	 *                conditions.
	 */
	private String getFileToSendManually(SubmissionDescriptorIF submission,
			SFTPSecurityManagerIF manager, CommIF.Module module)
			throws DispatcherException {
		// The manager is attached to the submission first; the checks below read it back from
		// there.
		submission.setProtocolManager(manager);
		return getFileToSendManually(submission, module);
	}

	/*
	 * Returns the SFTP Filename for manual send.
	 */
	private String getFileToSendManually(SubmissionDescriptorIF submission,
			CommIF.Module module) throws DispatcherException {
		if (submission == null) {
			String msg = "The SubmissionDescriptor is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		ProtocolManager manager = null;

		try {
			manager = submission.getProtocolManager();
		} catch (SubmissionException ex) {
			throw makeError(DispatcherIF.Error.INITIALIZATION_ERROR, ex
					.getMessage(), ex);
		}

		if (manager == null) {
			String msg = "The ProtocolManager is null.";
			throw makeError(DispatcherIF.Error.INVALID_SECURITY_MANAGER, msg);
		}

		// Checks run in this order: manager, Teltavel public key, module, then the batch must be
		// closed.
		if (manager.getPGPTeltavelPublicKey() == null) {
			String msg = "The PGP Teltavel Public Key is null.";
			throw makeError(DispatcherIF.Error.INVALID_SECURITY_MANAGER, msg);
		}

		if (!module.equals(CommIF.Module.SFTP_BATCH)) {
			throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE,
					"This method only supports SFTP Batch.", false);
		}

		if (submission.isBatchOpen()) {
			String msg = "The submission must be closed first.";
			throw makeError(DispatcherIF.Error.BATCH_NOT_CLOSED, msg);
		}

		try {
			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							module, netMode));

			return processor.getFileToSendManually(submission);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(DispatcherIF.Error.UNKNOWN_ERROR, ex.getMessage(),
					ex);
		}
	}

	/**
	 * Get the Spectrum Home used by the Dispatcher.
	 * 
	 * @return The SDK root directory or null.
	 */
	public String getSpectrumHome() {
		return factory.getSpectrumHome();
	}

	/**
	 * Get fully qualified path of the SFTP file to manually send to Teltavel.
	 * 
	 * @param submission
	 *            The Submission that is closed.
	 * 
	 * @return The fully qualified file name.
	 * @exception DispatcherException
	 *                The Submission is still open or other unexpected
	 *                conditions.
	 */
	public String getFileToSendManually(SubmissionDescriptorIF submission)
			throws DispatcherException {
		return getFileToSendManually(submission, batchModule);
	}

	/*
	 * Sends a Submission using the given comm module.
	 */
	private void shipSubmission(SubmissionDescriptorIF submission, File file,
			CommIF.Module module) throws DispatcherException {
		if (submission == null) {
			String msg = "The SubmissionDescriptor is null.";
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		// A manager attached to the submission takes precedence. The configured manager for the
		// module is used only when none is attached.
		ProtocolManager manager = getProtocolManager(submission);

		long sendSubmissionStartTime = System.currentTimeMillis();
		info("Starting to send the batch.");

		if (manager == null) {
			manager = getProtocolManager(module);
		}

		// The submission's password always overwrites the manager's AES password, so the fallback
		// password given to validation is the same value.
		manager.setAESPassword(submission.getPassword());
		// Sending validates with the receive rule set, so for SFTP_BATCH only
		// PGPTeltavelPublicKey and AESPassword are required here.
		validateProtocolManager(manager, module, true, manager
				.getAESPassword());

		try {
			if (!submission.isBatchCreated()) {
				String msg = Utils.concat("The submission has not been "
						+ "created yet.", "Call SubmissionDescriptorIF.createBatch() first.");
				throw makeError(DispatcherIF.Error.BATCH_NOT_OPEN, msg);
			}

			// An open batch is closed before sending. A batch that was never created is an error
			// instead.
			if (submission.isBatchOpen()) {
				submission.closeBatch();
			}

			// The send is refused if a response for this submission already exists.
			verifyResponseFileDoesNotExist(submission);

			BatchProcessorIF processor = factory
					.makeBatchProcessor(Utils.getCommType(
							module, netMode));
			processor.sendSubmission(submission, manager, file);
		} catch (DispatcherException ex) {
			throw ex;
		} catch (Exception ex) {
			throw makeError(Error.UNKNOWN_ERROR, ex
					.getMessage(), ex);
		} finally {
			// The elapsed time is logged whether the send succeeded or failed.
			long end = System.currentTimeMillis();
			info(Utils.concat("Finished sending the submission, "
					+ "elapsed time: ", Utils.elapsedTime(
					sendSubmissionStartTime, end)));
		}
	}

	private void validateConnectMode(CommIF.Module module)
			throws DispatcherException {
		// Batch modules and UNKNOWN cannot carry online requests. Reaching any of the three means
		// no online mode is in effect.
		if ((module.equals(CommIF.Module.SFTP_BATCH))
				|| (module.equals(CommIF.Module.TCP_BATCH))
				|| (module.equals(CommIF.Module.UNKNOWN))) {
			String msg = "The OnlineCommunicationMode was not set in "
					+ "SpectrumConfig.xml.";

			throw makeError(DispatcherIF.Error.INVALID_COMM_MODULE, msg);
		}
	}

	/**
	 * Reloads the Dispatcher -- the Configurator and the CommManager attached.
	 * 
	 * @param doReset
	 *            Whether to reset the configuration, templates and converters.
	 * 
	 * @exception DispatcherException
	 *                On unexpected conditions.
	 */
	private void reload(boolean doReset) throws DispatcherException {
		// The comm manager is fetched on every reload, including the constructor's first one.
		comm = factory.getCommManager();

		if (doReset) {
			// Static Configurator state is reset first, then the factory templates. The
			// constructor's first load skips both.
			Configurator.reset();
			factory.resetTemplates();
		}

		engineLogger = factory.getEngineLogger();

		// INTERNET maps to HTTPS_CONNECT online and SFTP_BATCH batch. INTRANET maps to TCP_CONNECT
		// and TCP_BATCH. PNS_INTRANET uses PNS_CONNECT for both, and PNS_INTERNET uses
		// HTTPS_CONNECT for both. Any other NetMode leaves both modules as they were.
		if (netMode.equals(NetMode.INTERNET)) {
			onlineModule = CommIF.Module.HTTPS_CONNECT;
			batchModule = CommIF.Module.SFTP_BATCH;
		} else if (netMode.equals(NetMode.INTRANET)) {
			onlineModule = CommIF.Module.TCP_CONNECT;
			batchModule = CommIF.Module.TCP_BATCH;
		} else if (netMode.equals(NetMode.PNS_INTRANET)) {
			onlineModule = CommIF.Module.PNS_CONNECT;
			batchModule = CommIF.Module.PNS_CONNECT;
		} else if (netMode.equals(NetMode.PNS_INTERNET)) {
			onlineModule = CommIF.Module.HTTPS_CONNECT;
			batchModule = CommIF.Module.HTTPS_CONNECT;
		}

		if (doReset) {
			// Both TCP converters are reset on every reload with reset, whatever the net mode.
			ConverterIF converter = factory
					.makeConverter(CommType.TCP_CONNECT);
			converter.reset();

			converter = factory.makeConverter(CommType.TCP_BATCH);
			converter.reset();

			// With no comm manager loaded there is no comm configuration to reload, so the reset
			// stops here.
			if (!factory.isCommManagerLoaded()) {
				return;
			}

			try {
				comm.reloadConfiguration();
			} catch (CommException ex) {
				throw makeError(ex);
			}
		}
	}

	/*
	 * Validates additional formatted request data.
	 */
	private void validateAdditionalFormats(RequestIF request)
			throws DispatcherException {
		try {
			TemplateIF template = factory.requestToTemplate(request);
			template.validateAdditionalFormats();
		} catch (RequestException ex) {
			throw new DispatcherException(ex);
		}
	}

	/*
	 * sets the field value in the request (internal helper).
	 */
	private void setRequestField(RequestIF request, String name, String value,
			String errorMessage) throws DispatcherException {
		try {
			request.setField(name, value);
		} catch (RequestException ex) {
			throw makeError(Error.INVALID_HEARTBEAT,
					ex.getMessage(), ex);
		}
	}

	/**
	 * Checks the protocol manager for proper fields.
	 */
	private void validateProtocolManager(ProtocolManager manager,
			CommIF.Module module, boolean receive, String aesPassword)
			throws DispatcherException {
		if (manager == null) {
			throw makeError(Error.INVALID_SECURITY_MANAGER,
					"The ProtocolManager is null.",
					false);
		}

		boolean isError = false;
		StringBuffer msg = new StringBuffer(
				"The following fields are null and must be set in the ProtocolManager/");
		String value = null;

		// Rule sets: an SFTP send needs the merchant private key, the passphrase and the AES
		// password. An SFTP receive needs the Teltavel public key and the AES password.
		// TCP_BATCH needs only the AES password. HTTPS_CONNECT in INTERNET mode needs the division
		// number, user name and user password. Any other module, PNS_INTERNET's HTTPS_CONNECT
		// included, passes with no field checks.
		if (module.equals(CommIF.Module.SFTP_BATCH) && !receive) {
			msg.append("SFTPBatch section of the config file: ");

			value = manager.getPGPMerchantPrivateKey();
			isError = testForNull(value, "PGPMerchantPrivateKey", isError, msg);

			value = manager.getPGPMerchantPassPhrase();
			isError = testForNull(value, "PGPMerchantPassPhrase", isError, msg);

			value = manager.getAESPassword();

			// This first check only decides whether to try the fallback password. Its result is
			// not kept in isError. The second check, which passes no message buffer, records the
			// outcome.
			if (testForNull(value, "AESPassword", isError, msg)) {
				manager.setAESPassword(aesPassword);
				value = manager.getAESPassword();
				
				isError = testForNull(value, "AESPassword", isError, null);
			}
		} else if (module.equals(CommIF.Module.SFTP_BATCH) && receive) {
			msg.append("SFTPBatch section of the config file: ");

			value = manager.getPGPTeltavelPublicKey();
			isError = testForNull(value, "PGPTeltavelPublicKey", isError, msg);

			value = manager.getAESPassword();

			if (testForNull(value, "AESPassword", isError, msg)) {
				manager.setAESPassword(aesPassword);
				value = manager.getAESPassword();

				isError = testForNull(value, "AESPassword", isError, null);
			}
		} else if (module.equals(CommIF.Module.TCP_BATCH)) {
			msg.append("TCPBatch section of the config file: ");

			value = manager.getAESPassword();

			if (testForNull(value, "AESPassword", isError, msg)) {
				manager.setAESPassword(aesPassword);
				value = manager.getAESPassword();

				isError = testForNull(value, "AESPassword", isError, null);
			}
		} else if (module.equals(CommIF.Module.HTTPS_CONNECT)
				&& netMode.equals(NetMode.INTERNET)) {
			msg.append("HTTPSConnect section of the config file: ");

			value = manager.getDivisionNumber();
			isError = testForNull(value, "DivisionNumber", isError, msg);

			value = manager.getUserName();
			isError = testForNull(value, "UserName", isError, msg);

			value = manager.getUserPassword();
			isError = testForNull(value, "UserPassword", isError, msg);
		}

		// All missing fields are reported in one INVALID_FIELD error. Example: "...SFTPBatch
		// section of the config file: PGPMerchantPrivateKey, PGPMerchantPassPhrase".
		if (isError) {
			throw makeError(Error.INVALID_FIELD,
					msg.toString(), false);
		}
	}

	/*
	 * internal helper function
	 */
	private boolean testForNull(String value, String name, boolean isError,
			StringBuffer msg) {
		// Returns true once any field has failed, so calls can be chained. ", " is added only when
		// an earlier name is already in the message.
		if (value == null) {
			if (isError && (msg != null)) {
				msg.append(", ");
			}

			if (msg != null) {
				msg.append(name);
			}

			isError = true;
		}

		return isError;
	}

	/*
	 * internal helper function
	 */
	private void testForNull(Object testObject, Error error, String name)
			throws DispatcherException {
		if (testObject == null) {
			String msg = Utils.concat("The ", name, " is null.");
			throw makeError(error, msg);
		}
	}

	/*
	 * Verifies that a header or trailer info block exists (internal helper).
	 */
	private void verifyHeaderTrailerInfoExists(String infoType,
			String headerName, CommIF.Module module, Error error)
			throws DispatcherException {
		try {
			// A null lookup means the module has no info block of that name. The message names the
			// module's config file.
			if (getConfig().getHeaderInfo(headerName, module) == null) {
				StringBuffer msg = new StringBuffer("The ");
				msg.append(infoType);
				msg.append(" name \"");
				msg.append(headerName);
				msg.append("\" does not exist in "
						+ module.toString() + "Config.xml.");

				throw makeError(error, msg.toString(), false);
			}
		} catch (ConfiguratorException ex) {
			throw makeError(Error.INVALID_HEADER, ex
					.getMessage(), ex);
		}
	}

	/*
	 * Returns true if batch is open;
	 */
	private boolean isBatchOpen(SubmissionDescriptorIF sub) {
		synchronized (lock) {
			// A null submission counts as not open.
			if ((sub != null) && (!sub.isBatchClosed())) {
				return true;
			}

			return false;
		}
	}

	/*
	 * Verify that we can resolve the directory.
	 */
	private void verifyCanResolveBatchDir(String dir, String filename)
			throws DispatcherException {
		// An absolute filename needs no batch directory, so no check is made.
		if ((filename != null) && Utils.isAbsolutePath(filename)) {
			return;
		}

		// Relative batch directories are resolved against SPECTRUM_HOME. Without it, the
		// configured directory must be absolute.
		if (factory.getSpectrumHome() == null) {
			String path = null;
			BatchDirectories dirs = getConfig().getBatchDirectories();

			// Any value other than "outgoing", in any letter case, selects the incoming directory.
			if ((dir.toLowerCase()).equals("outgoing")) {
				path = dirs.getOutgoing();
			} else {
				path = dirs.getIncoming();
			}

			if (!Utils.isAbsolutePath(path)) {
				String msg = Utils.concat("You must specify an absolute path "
						+ "for the <", dir, "> entry in the SpectrumConfig.xml ",
						"because SPECTRUM_HOME is not defined.");
				throw makeError(Error.INITIALIZATION_ERROR, msg);
			}
		}
	}

	/*
	 * A helper routine for testing File existence and its preconditions.
	 * File must be non-null and exist; if verifyIsEmpty is set to true the file
	 * should be empty, otherwise, it should be non-empty.
	 */
	private void validateFileExists(File fileToTest, boolean verifyIsEmpty)
			throws DispatcherException {
		if (fileToTest == null) {
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER,
					"File object is null.");
		}

		String filePath = fileToTest.getAbsolutePath();

		FileWrapperIF file = factory.makeFileWrapper(fileToTest);

		if (!file.exists()) {
			String msg = Utils.concat("The file \"", filePath,
					"\" could not be found.");

			throw makeError(DispatcherIF.Error.FILE_NOT_FOUND,
					msg.toString());
		}

		// verifyIsEmpty true marks a target file, which must be empty. False marks a source file,
		// which must hold data.
		if (!verifyIsEmpty && (file.length() == 0)) {
			String msg = Utils.concat("The file \"", filePath, "\" is empty.");
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}

		if (verifyIsEmpty && file.length() != 0) {
			String msg = Utils
					.concat("The file \"", filePath, "\" is not empty.");
			throw makeError(DispatcherIF.Error.INVALID_PARAMETER, msg);
		}
	}

	/*
	 * Gets the ProtocolManager from the submission descriptor.
	 */
	private ProtocolManager getProtocolManager(SubmissionDescriptorIF submission)
			throws DispatcherException {
		try {
			return submission.getProtocolManager();
		} catch (SubmissionException ex) {
			throw new DispatcherException(ex);
		}
	}

	/*
	 * validates the request has the correct type and format for an upload.
	 * internal helper used only for the PNS connect communication module.
	 */
	private void validatePNSUpload(RequestIF request, CommIF.Module module)
			throws DispatcherException {
		// check only for the PNS connect channel
		if (!module.equals(CommIF.Module.PNS_CONNECT)) {
			return;
		}

		boolean isUpload = false;
		boolean isHeaderTrailer = false;

		// If the protocol manager cannot be read, both flags stay false.
		try {
			ProtocolManager mgr = request.getProtocolManager(module);
			isUpload = mgr.isPNSUpload();
			isHeaderTrailer = mgr.isPNSBatchHeader() || mgr.isPNSBatchTrailer();
		} catch (RequestException e) {
		}

		int msgType = 0;

		try {
			String type = request.getField("/MessageHeader/MessageType");

			// A missing or non-numeric type becomes 0 and passes both rules below.
			msgType = Utils.stringToInt(type, 0);
		} catch (RequestException e) {
		}

		// Message types 1300 and 1320 are refused unless the protocol manager marks the request as
		// an upload.
		if ((msgType == 1300 || msgType == 1320) && !isUpload) {
			throw makeError(
					DispatcherIF.Error.INVALID_REQUEST,
					"All batch upload requests must use the special PNSUpload methods.");
		}

		// From 1500 upward, a header or trailer message is refused unless the upload flag is set.
		if ((msgType >= 1500) && !isUpload && isHeaderTrailer) {
			throw makeError(
					DispatcherIF.Error.INVALID_REQUEST,
					"All batch upload requests must use the special PNSUpload methods.");
		}
	}

	/**
	 * Static, so one counter runs across all Dispatcher instances for the life of the class. It is
	 * advanced only when a heartbeat arrives without its own SequenceNumber. The lock string below
	 * is static too, so every instance guards the submission cache with the same object.
	 */
	private static int heartbeatSequenceNumber = 0; // sequence number for
													// heartbeats

	private static String lock = "DispatcherLock";

	/**
	 * Static, so one list is shared by every Dispatcher in the class loader. Each entry is the key
	 * of an active PNS upload, built as AuthMID followed by AuthTID. The list is created on the
	 * first startPNSUpload. A key is added only in startPNSUpload. It is removed by endPNSUpload,
	 * by a second start for the same key, by a MID/TID mismatch and by any non-zero response code.
	 */
	private static List<String> pnsUploads = null; // list of keys for active
													// PNS uploads
}
