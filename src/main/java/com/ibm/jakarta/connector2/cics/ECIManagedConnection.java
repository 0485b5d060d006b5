package com.ibm.jakarta.connector2.cics;

import com.ibm.ctg.client.Callbackable;
import com.ibm.ctg.client.Gateway;
import com.ibm.ctg.client.ProgramRequest;
import com.ibm.ctg.client.XARequest;
import com.ibm.ctg.security.SecureString;

import jakarta.resource.ResourceException;
import jakarta.resource.cci.ConnectionMetaData;
import jakarta.resource.cci.InteractionSpec;
import jakarta.resource.cci.Record;
import jakarta.resource.cci.Streamable;
import jakarta.resource.spi.CommException;
import jakarta.resource.spi.ConnectionEvent;
import jakarta.resource.spi.ConnectionEventListener;
import jakarta.resource.spi.ConnectionRequestInfo;
import jakarta.resource.spi.DissociatableManagedConnection;
import jakarta.resource.spi.LocalTransaction;
import jakarta.resource.spi.ManagedConnectionMetaData;
import jakarta.resource.spi.ResourceAdapterInternalException;
import jakarta.resource.spi.security.PasswordCredential;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.security.auth.Subject;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * One physical connection to the back end: a gateway opened with every connection setting of its
 * factory, through which ECIConnection handles flow their requests. It signs requests on with the
 * credentials of the latest allocation, and runs them in the transaction it is in: by itself, in
 * an extended unit of work for a local transaction, or in the XA branch SPIXAResource started.
 */
public final class ECIManagedConnection extends CICSManagedConnection implements DissociatableManagedConnection {

	/** Transaction modes besides the local ones (2 begun by the container, 3 through the CCI). */
	static final int NO_TRAN = 0;
	private static final int XA_TRAN = 1;

	private ECIManagedConnectionFactory mcf;
	/** The connection's own names, its factory's when it was made. */
	private final String tranName;
	private final String tpnName;
	private final Gateway gateway;
	private final ArrayList<CICSConnection> handles = new ArrayList<>();
	private String userName;
	private SecureString password;
	private int tranMode = NO_TRAN;
	/** The back end's token for the extended unit of work; 0 until its first call. */
	private long luwToken = 0;
	private boolean dirty = false;
	private SPILocalTransaction localTxn;
	private SPIXAResource xaResource;

	ECIManagedConnection(ECIManagedConnectionFactory mcf, Subject subject, ConnectionRequestInfo cri)
		throws ResourceException {
		this.mcf = mcf;
		tranName = mcf.getTranName();
		tpnName = mcf.getTPNName();
		setAuth("ECIManagedConnection()", subject, cri);
		try {
			gateway = new Gateway(settings(mcf));
		} catch (IOException e) {
			CommException ce = new CommException(CICSMessageHelper.getString("ECI_ERR_NO_SERVER", new Object[] { getServer() }), e);
			getLogHelper().traceEx(this, ce);
			throw ce;
		}
	}

	/** Every connection setting of the factory that has a value. */
	private static Properties settings(ECIManagedConnectionFactory f) {
		String[][] pairs = {
			{ "connectionURL", f.getConnectionURL() }, { "serverName", f.getServerName() },
			{ "portNumber", f.getPortNumber() }, { "userName", f.getUserName() }, { "password", f.getPassword() },
			{ "keyRingClass", f.getKeyRingClass() }, { "keyRingPassword", f.getKeyRingPassword() },
			{ "cipherSuites", f.getCipherSuites() }, { "requestExits", f.getRequestExits() },
			{ "applid", f.getApplid() }, { "applidQualifier", f.getApplidQualifier() },
			{ "socketConnectTimeout", f.getSocketConnectTimeout() }, { "clientSecurity", f.getClientSecurity() },
			{ "serverSecurity", f.getServerSecurity() }, { "interceptPlugin", f.getInterceptPlugin() },
			{ "ipicSendSessions", String.valueOf(f.getIpicSendSessions()) },
			{ "ipicHeartbeatInterval", String.valueOf(f.getIpicHeartbeatInterval()) },
			{ "xaSupport", f.getXaSupport() } };
		Properties p = new Properties();
		for (String[] pair : pairs) {
			if (pair[1] != null) {
				p.setProperty(pair[0], pair[1]);
			}
		}
		return p;
	}

	public synchronized Object getConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {
		getLogHelper().traceEntry(this, "getConnection()", String.valueOf(cri));
		// Each allocation may come with other credentials, and the requests made through this
		// handle go with them.
		setAuth("getConnection()", subject, cri);
		ECIConnection handle = new ECIConnection(this);
		handles.add(handle);
		getLogHelper().traceExit(this, "getConnection()", handle.toString());
		return handle;
	}

	public synchronized void associateConnection(Object connection) throws ResourceException {
		getLogHelper().traceEntry(this, "associateConnection()", String.valueOf(connection));
		if (!(connection instanceof ECIConnection)) {
			ResourceAdapterInternalException e = new ResourceAdapterInternalException(CICSMessageHelper.getString("ECI_CONN_HANDLE_NOT_ECI"));
			getLogHelper().traceEx(this, e);
			throw e;
		}
		CICSConnection handle = (CICSConnection) connection;
		if (handle.mc instanceof ECIManagedConnection && handle.mc != this) {
			((ECIManagedConnection) handle.mc).dropHandle(handle);
		}
		handle.mc = this;
		handles.add(handle);
		getLogHelper().traceExit(this, "associateConnection()", null);
	}

	/** The handles stay open but hold no connection until they are used again. */
	public synchronized void dissociateConnections() throws ResourceException {
		getLogHelper().traceEntry(this, "dissociateConnections()", null);
		for (CICSConnection handle : handles) {
			handle.setDisassociated(true);
			handle.mc = null;
		}
		handles.clear();
		getLogHelper().traceExit(this, "dissociateConnections()", null);
	}

	private synchronized void dropHandle(CICSConnection handle) {
		handles.remove(handle);
	}

	void connectionClosed(CICSConnection handle) {
		dropHandle(handle);
		fireEvent(ConnectionEvent.CONNECTION_CLOSED, null, handle);
	}

	/** The server takes the connection back: the handles still on it are closed. */
	public synchronized void cleanup() throws ResourceException {
		getLogHelper().traceEntry(this, "cleanup()", null);
		for (CICSConnection handle : handles) {
			handle.closed = true;
		}
		handles.clear();
		getLogHelper().traceExit(this, "cleanup()", null);
	}

	public synchronized void destroy() throws ResourceException {
		getLogHelper().traceEntry(this, "destroy()", null);
		cleanup();
		gateway.close();
		getLogHelper().traceExit(this, "destroy()", null);
	}

	public ManagedConnectionMetaData getMetaData() {
		return new MetaData();
	}

	public synchronized LocalTransaction getLocalTransaction() {
		if (localTxn == null) {
			localTxn = new SPILocalTransaction(this);
		}
		return localTxn;
	}

	public synchronized XAResource getXAResource() {
		if (xaResource == null) {
			xaResource = new SPIXAResource();
			xaResource.setManagedConnection(this);
		}
		return xaResource;
	}

	void fireEvent(int type, Exception e) {
		fireEvent(type, e, null);
	}

	private void fireEvent(int type, Exception e, Object handle) {
		ConnectionEvent event = new ConnectionEvent(this, type, e);
		event.setConnectionHandle(handle);
		ArrayList<ConnectionEventListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<>(listeners);
		}
		for (ConnectionEventListener listener : copy) {
			switch (type) {
				case ConnectionEvent.CONNECTION_CLOSED:
					listener.connectionClosed(event);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_STARTED:
					listener.localTransactionStarted(event);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_COMMITTED:
					listener.localTransactionCommitted(event);
					break;
				case ConnectionEvent.LOCAL_TRANSACTION_ROLLEDBACK:
					listener.localTransactionRolledback(event);
					break;
				default:
					listener.connectionErrorOccurred(event);
			}
		}
	}

	void setManagedConnectionFactory(ECIManagedConnectionFactory mcf) {
		this.mcf = mcf;
	}

	ECIManagedConnectionFactory getManagedConnectionFactory() {
		return mcf;
	}

	/**
	 * Takes the credentials requests go with: the Subject's PasswordCredential for this factory,
	 * else the request info's user and password, else the factory's defaults. A server hands a
	 * credential with a blank user when its pool names none; like a blank setting, that is none.
	 */
	synchronized void setAuth(String caller, Subject subject, ConnectionRequestInfo cri) {
		String user = mcf.getUserName();
		String pw = mcf.getPassword();
		PasswordCredential credential = null;
		if (subject != null) {
			for (PasswordCredential pc : subject.getPrivateCredentials(PasswordCredential.class)) {
				if (mcf.equals(pc.getManagedConnectionFactory()) && pc.getUserName() != null && !pc.getUserName().isBlank()) {
					credential = pc;
				}
			}
		}
		if (credential != null) {
			user = credential.getUserName();
			pw = new String(credential.getPassword());
		} else if (cri instanceof CICSConnectionRequestInfo && ((CICSConnectionRequestInfo) cri).getUserName() != null) {
			user = ((CICSConnectionRequestInfo) cri).getUserName();
			pw = ((CICSConnectionRequestInfo) cri).getPassword();
		}
		userName = user;
		password = new SecureString(pw);
		getLogHelper().traceDebug(this, caller + " signs requests on as " + user);
	}

	/** The given name, else the connection's own. */
	String getTranName(String name) {
		return (name != null) ? name : tranName;
	}

	String getTPNName(String name) {
		return (name != null) ? name : tpnName;
	}

	boolean isLocal() {
		return mcf.isLocal();
	}

	boolean isWasZOS() {
		return mcf.isWasZOS();
	}

	synchronized int getTranMode() {
		return tranMode;
	}

	/** A dirty connection is in an unknown state, and is never matched again. */
	void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	boolean isDirty() {
		return dirty;
	}

	CICSLogHelper getLogHelper() {
		return mcf.getLogHelper();
	}

	String getTrackingToken() {
		return mcf.getTrackingtoken();
	}

	String getServer() {
		return mcf.getServerName();
	}

	/**
	 * Flows one request. SYNC_SEND_RECEIVE waits for the reply and puts it in the output record;
	 * SYNC_SEND returns at once with the Callbackable the reply will reach, and SYNC_RECEIVE waits
	 * for the reply on that handle, no longer than the spec's timeout when one is set.
	 */
	synchronized Callbackable call(ECIConnection conn, ECIInteractionSpec spec, Record input, Record output,
		Callbackable async, boolean nonManaged, byte[] networkDetails, String[] xctCommands) throws ResourceException {
		getLogHelper().traceEntry(this, "call()", spec + " nonManaged=" + nonManaged);
		checkRecord(input);
		checkRecord(output);
		if (spec.getInteractionVerb() == InteractionSpec.SYNC_RECEIVE) {
			takeReply(((PendingReply) async).await(spec.getExecuteTimeout()), output);
			getLogHelper().traceExit(this, "call()", null);
			return null;
		}
		ProgramRequest request = new ProgramRequest();
		request.program = spec.getFunctionName();
		if (input instanceof ECIChannelRecord) {
			// With no channel record to take it, as for a SYNC_SEND, the reply comes back into the
			// channel that was sent.
			request.channel = ((ECIChannelRecord) input).getChannel();
			request.replyChannel = (output instanceof ECIChannelRecord) ? ((ECIChannelRecord) output).getChannel() : request.channel;
		} else {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				if (input != null) {
					((Streamable) input).write(bytes);
				}
			} catch (IOException e) {
				throw new ResourceException(e);
			}
			request.commarea = bytes.toByteArray();
			request.commareaLength = (spec.getCommareaLength() < 0) ? request.commarea.length : spec.getCommareaLength();
			request.replyLength = spec.getReplyLength();
		}
		request.timeout = spec.getExecuteTimeout();
		request.tranName = getTranName(spec.getTranName());
		request.tpnName = getTPNName(spec.getTPNName());
		request.userId = userName;
		request.password = password.getString();
		request.jwtToken = spec.getJWTToken();
		request.networkDetails = networkDetails;
		request.xctCommands = xctCommands;
		if (tranMode == XA_TRAN) {
			request.xid = xaResource.getCurrentXid();
		} else if (tranMode != NO_TRAN) {
			request.extendedLuw = true;
			request.luwToken = luwToken;
		}
		if (spec.getInteractionVerb() == InteractionSpec.SYNC_SEND) {
			PendingReply pending = new PendingReply();
			gateway.flow(request, pending);
			getLogHelper().traceExit(this, "call()", pending.toString());
			return pending;
		}
		gateway.flow(request);
		takeReply(request, output);
		getLogHelper().traceExit(this, "call()", null);
		return null;
	}

	/** A record is a Streamable COMMAREA or an ECIChannelRecord; none at all is an empty COMMAREA. */
	private void checkRecord(Record record) throws CICSUserInputException {
		if (record != null && !(record instanceof Streamable) && !(record instanceof ECIChannelRecord)) {
			CICSUserInputException e = new CICSUserInputException(CICSMessageHelper.getString("ECI_INT_RECORD_TYPE", new Object[] { record.getRecordName() }));
			getLogHelper().traceEx(this, e);
			throw e;
		}
	}

	/** Turns a failed request into its exception, else puts the reply COMMAREA in the output record. */
	private void takeReply(ProgramRequest reply, Record output) throws ResourceException {
		if (reply.extendedLuw) {
			luwToken = reply.luwToken;
		}
		ResourceException e;
		switch (reply.rc) {
			case ProgramRequest.OK:
				if (reply.commarea != null && output instanceof Streamable) {
					try {
						((Streamable) output).read(new ByteArrayInputStream(reply.commarea));
					} catch (IOException ioe) {
						throw new ResourceException(ioe);
					}
				}
				return;
			case ProgramRequest.ERR_NO_SERVER:
				e = new CommException(CICSMessageHelper.getString("ECI_ERR_NO_SERVER", new Object[] { getServer() }));
				break;
			case ProgramRequest.ERR_NO_PROGRAM:
				e = new ResourceException(CICSMessageHelper.getString("ECI_ERR_NO_PROGRAM", new Object[] { reply.program }), Integer.toString(reply.rc));
				break;
			case ProgramRequest.ERR_ABEND:
				e = new ResourceException(CICSMessageHelper.getString("ECI_ERR_ABEND", new Object[] { reply.program, reply.abendCode }), reply.abendCode);
				break;
			case ProgramRequest.ERR_JWT_INVALID:
				e = new JWTTokenInvalidException(CICSMessageHelper.getString("ECI_ERR_JWT_INVALID"), Integer.toString(reply.rc));
				break;
			case ProgramRequest.ERR_JWT_EXPIRED:
				e = new JWTTokenExpiredException(CICSMessageHelper.getString("ECI_ERR_JWT_EXPIRED"), Integer.toString(reply.rc));
				break;
			default:
				e = new ResourceException(CICSMessageHelper.getString("ECI_ERR_RC", new Object[] { reply.program, reply.rc }), Integer.toString(reply.rc));
		}
		getLogHelper().traceEx(this, e);
		throw e;
	}

	/** Discards a reply that nobody collected. */
	void cleanupCallback(Callbackable async) {
		getLogHelper().traceEntry(this, "cleanupCallback()", String.valueOf(async));
		if (async instanceof PendingReply) {
			((PendingReply) async).discard();
		}
	}

	/** From now on calls run in one extended unit of work, until endLocal. */
	synchronized void beginLocal(int mode) {
		getLogHelper().traceEntry(this, "beginLocal()", Integer.toString(mode));
		tranMode = mode;
		luwToken = 0;
	}

	/**
	 * Commits (action 1) or rolls back (2) the connection's unit of work; both callers pass the
	 * marker for the current one. Answers the back end's return code.
	 */
	synchronized int endLocal(int action, int marker) throws ResourceException {
		getLogHelper().traceEntry(this, "endLocal()", action + " " + marker);
		if (tranMode == NO_TRAN || tranMode == XA_TRAN) {
			throw new LocalTransactionNotStartedException(CICSMessageHelper.getString("ECI_TRAN_NOT_STARTED"), null);
		}
		long token = luwToken;
		tranMode = NO_TRAN;
		luwToken = 0;
		// No call was made, so the back end holds no unit of work to end.
		if (token == 0) {
			return 0;
		}
		ProgramRequest request = new ProgramRequest();
		request.action = (action == 1) ? ProgramRequest.COMMIT : ProgramRequest.BACKOUT;
		request.luwToken = token;
		int rc = gateway.flow(request);
		if (rc == ProgramRequest.ERR_NO_SERVER) {
			CommException ce = new CommException(CICSMessageHelper.getString("ECI_ERR_NO_SERVER", new Object[] { getServer() }));
			getLogHelper().traceEx(this, ce);
			throw ce;
		}
		getLogHelper().traceExit(this, "endLocal()", Integer.toString(rc));
		return rc;
	}

	/** Calls from now on run in the XA branch that SPIXAResource started. */
	synchronized void beginXA() {
		tranMode = XA_TRAN;
	}

	synchronized void endXA() throws XAException {
		if (tranMode != XA_TRAN) {
			XAException e = new XAException(XAException.XAER_PROTO);
			getLogHelper().traceEx(this, e);
			throw e;
		}
		tranMode = NO_TRAN;
	}

	/** Read-only and OK come back in the request; any other answer is thrown with its XA code. */
	void flowXARequest(XARequest request) throws XAException {
		gateway.flow(request);
		int rc = request.getXa_rc();
		if (rc != XAResource.XA_OK && rc != XAResource.XA_RDONLY) {
			XAException e = new XAException(CICSMessageHelper.getString("ECI_TRAN_XA_FAILED", new Object[] { rc }));
			e.errorCode = rc;
			getLogHelper().traceEx(this, e);
			throw e;
		}
	}

	@Override
	public String toString() {
		return "ECIManagedConnection@" + Integer.toHexString(System.identityHashCode(this)) + " Server=" + getServer()
			+ " TranName=" + tranName + " TPNName=" + tpnName + " TranMode=" + tranMode + " Dirty=" + dirty;
	}

	/** Both the server's and the application's view of the connection. */
	private final class MetaData implements ManagedConnectionMetaData, ConnectionMetaData {

		public String getEISProductName() {
			return CICSResourceAdapterMetaData.CONNECTOR.eisType();
		}

		public String getEISProductVersion() {
			return gateway.getServerVersion();
		}

		public int getMaxConnections() {
			return 0;
		}

		public String getUserName() {
			return userName;
		}
	}

	/** Receives the reply to a SYNC_SEND on the gateway's thread, for a SYNC_RECEIVE to take. */
	private static final class PendingReply implements Callbackable {

		private final CountDownLatch arrived = new CountDownLatch(1);
		private volatile ProgramRequest reply;
		private volatile boolean discarded;

		public void replyArrived(ProgramRequest reply) {
			if (!discarded) {
				this.reply = reply;
			}
			arrived.countDown();
		}

		/** Waits for the reply; a timeout of 0 waits as long as it takes. */
		ProgramRequest await(int timeoutMillis) throws ResourceException {
			try {
				if (timeoutMillis == 0) {
					arrived.await();
				} else if (!arrived.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
					throw new ResourceException(CICSMessageHelper.getString("ECI_INT_REPLY_TIMEOUT", new Object[] { timeoutMillis }));
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new ResourceException(e);
			}
			return reply;
		}

		void discard() {
			discarded = true;
			reply = null;
		}
	}
}
