package branobex.connector.sm;

import connector.common.Util;
import connector.common.logging.Untraced;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Configuration;
import branobex.tools.GeneralException;
import branobex.tools.Message;

/**
 * This class provides methods to connect to SM on the the socket
 * 
 */
@Untraced
public class ConnectSM
{
	private static Log log = LogFactory.getLog(ConnectSM.class);
	// Socket connected to SM.
	private Socket m_ReadWriteSock;

	private SSLSocket m_sslReadWriteSock;
	// Input Stream for socket connected to SM
	private InputStream m_ReadStream;
	// Output Stream for socket connected to SM
	private OutputStream m_WriteStream;
	private boolean increment = true;
	private boolean decrement = false;

	// Host where PE2 is installed
	String m_strHost;
	String m_strMSCSName;
	String m_strMSCSType;
	String m_strMSCSAdmin;
	String m_strAppName;
	private String m_strAppUserName;
	private String m_strAppPassword;

	private String agentVersion = null;


	public String getAgentVersion()
	{
		return agentVersion;
	}

	public void setAgentVersion(String agentVersion)
	{
		this.agentVersion = agentVersion;
	}

	// Listen port of PE2 server
	int m_nPort;
	long TLSCommWait;
	boolean SSLEnabled;
	boolean isError = false;
	String m_strEncrypt; // used for Encryption option
	String m_strDesKeyFile;
	boolean socketClosed = false;

	long sm_timeout;
	private boolean limitNoOftrans = false;

	String m_ebcdicCharset;

	public boolean disableOnePhaseAggregation = false;
	
	
	private boolean disableHostnameVerification = false;
	private String cgCertSubject;

	private String certValidationLog;

	public String getCertValidationLog()
	{
		return certValidationLog;
	}

	public void setCertValidationLog(String certValidationLog)
	{
		this.certValidationLog = certValidationLog;
	}

	// Two way authentication
	private boolean enablePE2TLSAuth = false;
	private String keystorePath;
	private String keystorePassword;
	private String keyPassword;

	public String getCGCertSubject()
	{
		return cgCertSubject;
	}

	public boolean isDisableHostnameVerification()
	{
		return disableHostnameVerification;
	}

	public void setDisableHostnameVerification(
			boolean disableHostnameVerification)
	{
		this.disableHostnameVerification = disableHostnameVerification;
	}

	public void setCGCertSubject(String cGCertSubject)
	{
		cgCertSubject = cGCertSubject;
	}

	/**
	 * @return the m_strAppPassword
	 */
	public String getM_strAppPassword()
	{
		return m_strAppPassword;
	}

	/**
	 * @param m_strAppPassword
	 *            the m_strAppPassword to set
	 */
	public void setM_strAppPassword(String m_strAppPassword)
	{
		this.m_strAppPassword = m_strAppPassword;
	}

	/**
	 * @return the m_strAppUserName
	 */
	public String getM_strAppUserName()
	{
		return m_strAppUserName;
	}

	/**
	 * @param m_strAppUserName
	 *            the m_strAppUserName to set
	 */
	public void setM_strAppUserName(String m_strAppUserName)
	{
		this.m_strAppUserName = m_strAppUserName;
	}

	public String getEbcdicCharset()
	{
		return m_ebcdicCharset;
	}

	StringBuffer m_strSocketBuffer;
	byte[] m_byteSocketBuffer;

	private String smSocketConnectRetry; // number of retry for socket
											// connection after that connection
											// error will be thrown

	private String strMaxActiveTrans = null;

	/**
	 * Constructor - Initializes the ConnectSM objects against the configuration
	 * passed It then calls the Init method that sets up the socket to PE2
	 * 
	 */
	public ConnectSM(String appName, String strHost, int nPort,
			String strMSCSName, String strMSCSType, String strMSCSAdmin,
			String strEncrypt, String desKeyFileName, long nTimeout,
			boolean limitNoOftrans, String ebcdicCharset,
			boolean isSSLEnabled, boolean disableOnePhaseAggregation,
			String smSocketConnectRetry, String strMaxActiveTrans,
			String appUserName, String appPassword,
			boolean disableHostnameVerification, String cgCertSubject,
			boolean enablePE2TLSAuth, String keystorePath,
			String keystorePassword, String keyPassword) throws GeneralException
	{

		this.m_strAppName = appName;
		this.m_strHost = strHost;
		this.m_nPort = nPort;
		this.m_strMSCSAdmin = strMSCSAdmin;
		this.m_strMSCSName = strMSCSName;
		this.m_strMSCSType = strMSCSType;
		this.m_strEncrypt = strEncrypt;
		this.m_strDesKeyFile = desKeyFileName;
		this.m_strAppUserName = appUserName;
		this.m_strAppPassword = appPassword;
		this.sm_timeout = nTimeout * 60 * 1000;
		this.limitNoOftrans = limitNoOftrans;
		m_ebcdicCharset = SMCommon.getCharacterSet(ebcdicCharset).name();
		SSLEnabled = isSSLEnabled;

		this.disableOnePhaseAggregation = disableOnePhaseAggregation;

		this.smSocketConnectRetry = smSocketConnectRetry;
		this.strMaxActiveTrans = strMaxActiveTrans;
		this.disableHostnameVerification = disableHostnameVerification;
		this.cgCertSubject = cgCertSubject;

		this.enablePE2TLSAuth = enablePE2TLSAuth;
		this.keystorePath = keystorePath;
		this.keyPassword = keyPassword;
		this.keystorePassword = keystorePassword;

		Init();
	}

	/**
	 * The init method creates the socket (SSL socket if SSL is enabled) used
	 * for sending and receiving data and connects it to the SM on the
	 * configured host and port. If the number of transactions is limited and
	 * the maximum number of active transactions for the application is
	 * reached, it retries after 1 second, up to smSocketConnectRetry times as
	 * configured or as mentioned in the system configuration.
	 * 
	 * @throws GeneralException
	 *             if the connection could not be set up
	 * 
	 * 
	 */
	private synchronized void Init() throws GeneralException
	{
		long ThreadId = 0;
		int countNoOfRetries = 0;
		int sm_socketConnectRetry = 10;
		ThreadId = Thread.currentThread().getId();
		try
		{
			boolean retryConnection = false;
			if (Util.isNullOrEmpty(smSocketConnectRetry))
				smSocketConnectRetry = (String) Configuration
						.getSystemConfig()
						.get("smSocketConnectRetry");

			if (Util.isNullOrEmpty(strMaxActiveTrans))
				strMaxActiveTrans = (String) Configuration.getSystemConfig()
						.get("smMaxActiveTransactions");

			int maxActiveTrans = 10;
			int noOfActiveTrans = 0;

			if (Util.isNotNullOrEmpty(strMaxActiveTrans))
				maxActiveTrans = Integer.parseInt(strMaxActiveTrans);
			if (maxActiveTrans <= 0)
				maxActiveTrans = 10;

			if (Util.isNotNullOrEmpty(smSocketConnectRetry))
				sm_socketConnectRetry = Integer.parseInt(smSocketConnectRetry);
			if (sm_socketConnectRetry <= 0)
				sm_socketConnectRetry = 10;

			do
			{
				retryConnection = false;

				if (limitNoOftrans)
					noOfActiveTrans = getActiveTransCount();

				if (limitNoOftrans
						&& (noOfActiveTrans >= maxActiveTrans))
				{
					// more than configured number of
					// transactions
					if (log.isDebugEnabled())
						log.debug("ThreadId: "
								+ ThreadId
								+ " noOfActiveTrans/maxActiveTrans for application ["
								+ m_strAppName
								+ "]: "
								+ noOfActiveTrans
								+ "/"
								+ maxActiveTrans
								+ " countNoOfRetries/sm_socketConnectRetry: "
								+ countNoOfRetries
								+ "/"
								+ sm_socketConnectRetry + " Retry after 1 sec.");
					retryConnection = true;
					Thread.sleep(1000);
					countNoOfRetries++;
				}
				else
				{
					if (limitNoOftrans)
						activeTransCount(increment);

					if (SSLEnabled)
					{
						if (log.isTraceEnabled())
							System.setProperty("javax.net.debug", "all");

						SSLSocketFactory sslSocketFactory = null;

						if (enablePE2TLSAuth)
						{
							sslSocketFactory = getSSLFactoryPE2Auth();
						}
						else
						{
							sslSocketFactory = (SSLSocketFactory) SSLSocketFactory
									.getDefault();
						}
						String hostname = m_strHost;
						if (isValidIPOrLocal(m_strHost))
						{
							
							hostname = getHostName(m_strHost);
							log.debug("Resolved the configured Host "
									+ m_strHost + " to : " + hostname);
						}

						m_sslReadWriteSock = (SSLSocket) sslSocketFactory
								.createSocket(hostname, m_nPort);
						m_sslReadWriteSock.setUseClientMode(true);

						// Certificate validation against the configured host, not
						// the name its address resolves to
						if (!validateSubject(m_strHost)
								&& !disableHostnameVerification)
						{
							throw new IOException(
									"Could not find valid certificate in certificate chain.");
						}

						m_ReadStream = m_sslReadWriteSock.getInputStream();
						m_WriteStream = m_sslReadWriteSock.getOutputStream();
					}
					else
					{
						m_ReadWriteSock = new Socket(this.m_strHost,
								this.m_nPort);
						m_ReadStream = m_ReadWriteSock.getInputStream();
						m_WriteStream = m_ReadWriteSock.getOutputStream();
					}
					if (log.isTraceEnabled())
					{
						String readWriteSocketAddress = null;
						if (SSLEnabled)
						{
							readWriteSocketAddress = m_sslReadWriteSock
									.getLocalSocketAddress()
									.toString();
						}
						else
						{
							readWriteSocketAddress = m_ReadWriteSock
									.getLocalSocketAddress()
									.toString();
						}
						log.trace("ThreadId: " + ThreadId
								+ " SocketAddress: "
								+ readWriteSocketAddress);
					}

				}
			} while (retryConnection
					&& (countNoOfRetries <= sm_socketConnectRetry));

			if (countNoOfRetries > sm_socketConnectRetry)
			{

				if ((SSLEnabled ? ((m_sslReadWriteSock == null) || (m_sslReadWriteSock
						.isClosed()))
						: ((m_ReadWriteSock == null) || (m_ReadWriteSock
								.isClosed()))))
				{
					SMConnector.activeTransMap.put(m_strAppName,
							++noOfActiveTrans);

					String errString = " Connector is busy hence, another transaction can not be initiated ";
					if (log.isErrorEnabled())
						log.error("ThreadId: "
								+ ThreadId
								+ errString
								+ "noOfActiveTrans/maxActiveTrans for application ["
								+ m_strAppName + "]: "
								+ noOfActiveTrans + "/" + maxActiveTrans);

					throw new InterruptedException(errString
							+ " for application [" + m_strAppName + "] ");
				}
			}

		}
		catch (UnknownHostException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " UnknownHostException in Init: "
						+ ex.getMessage(), ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(
					"Connection error:- Please check the host name and port configured");
		}
		catch (ConnectException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " ConnectException in Init: " + ex.getMessage(),
						ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}
		catch (SSLPeerUnverifiedException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " SSLPeerUnverifiedException in Init: "
						+ ex.getMessage(), ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}
		catch (SSLHandshakeException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error(
						"ThreadId: "
								+ ThreadId
								+ " SSLHandshakeException: Remote host closed connection during handshake "
								+ ex.getMessage(), ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}
		catch (IOException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " IOException in Init: " + ex.getMessage(), ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}
		catch (InterruptedException ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " SocketException in Init: " + ex.getMessage(),
						ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}

		catch (Exception ex)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " SocketException in Init: " + ex.getMessage(),
						ex);
				if (ex.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception - "
							+ ex.getCause());
			}

			closeSockets();
			throw new GeneralException(ex);
		}
	}

	private SSLSocketFactory getSSLFactoryPE2Auth()
			throws NoSuchAlgorithmException, KeyStoreException,
			GeneralException, IOException, CertificateException,
			UnrecoverableKeyException, KeyManagementException
	{

		SSLContext context = null;
		context = SSLContext.getInstance("TLS");

		KeyStore keyStore = null;
		KeyManagerFactory kmf = null;

		keyStore = KeyStore.getInstance("JKS"); // Java Key Store
		kmf = KeyManagerFactory.getInstance(KeyManagerFactory
				.getDefaultAlgorithm());

		String filepath = this.keystorePath;
		if (filepath == null)
		{
			throw new GeneralException("KeyStore Path can not be null");
		}
		if (this.keystorePassword == null)
		{
			throw new GeneralException("keystorePassword can not be null");
		}

		if (this.keyPassword == null)
		{
			throw new GeneralException("keyPassword can not be null");
		}

		InputStream keyStoreIS = new FileInputStream(filepath);
		try
		{
			keyStore.load(keyStoreIS, this.keystorePassword.toCharArray());
		}
		finally
		{
			if (keyStoreIS != null)
			{
				keyStoreIS.close();
			}
		}

		kmf.init(keyStore, this.keyPassword.toCharArray());
		context.init(kmf.getKeyManagers(), null, null);

		return context.getSocketFactory();
	}

	private String getHostName(String host) throws UnknownHostException
	{
		// Resolves the host to its canonical host name; localhost resolves to
		// the canonical name of the local machine
		String fqdn = "";
		if (host.trim().equalsIgnoreCase("localhost") || host.trim().equalsIgnoreCase("127.0.0.1"))
			fqdn = InetAddress.getLocalHost().getCanonicalHostName();
		else
			fqdn = InetAddress.getByName(host).getCanonicalHostName();
		return fqdn;
	}

	/*
	 * This is method is used to validate whether the host is a valid IP or not.
	 */
	public static boolean isValidIPOrLocal(String host)
	{
		try
		{
			if (host == null || host.trim().isEmpty())
				return false;
			host = host.trim();
			if (host.equalsIgnoreCase("localhost"))
			{
				log.debug("Configured localhost as host.");
				return true;
			}
			if (host.endsWith("."))
				return false;
			String[] parts = host.split("\\.");
			if (parts.length != 4)
				return false;
			for (String str : parts)
			{
				int i = Integer.parseInt(str);
				if ((i < 0) || (i > 255))
				{
					return false;
				}
			}
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * The closeSockets closes all sockets and input and output streams
	 * Decrements the number of active transactions
	 * 
	 * 
	 */
	public void closeSockets()
	{
		long ThreadId = Thread.currentThread().getId();
		try
		{
			if (SSLEnabled)
			{
				if (!socketClosed)
				{
					if (m_sslReadWriteSock != null)
					{
						m_sslReadWriteSock.close();
					}
					socketClosed = true;
				}
			}
			else
			{
				if (m_ReadWriteSock != null)
				{
					m_ReadWriteSock.close();
				}
			}
			if (m_ReadStream != null)
				m_ReadStream.close();
			if (m_WriteStream != null)
				m_WriteStream.close();

			if (limitNoOftrans)
			{
				activeTransCount(decrement);
				if (log.isDebugEnabled())
					log.debug("ThreadId: "
							+ ThreadId
							+ " (Close) - Number of active transactions for application ["
							+ m_strAppName + "] - " + getActiveTransCount());

			}
		}
		catch (IOException e)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " IOException in closeSockets ( " + ThreadId
						+ "): " + e.getMessage(), e);
				if (e.getCause() != null)
					log.error("ThreadId: " + ThreadId
							+ " The root cause in exception ( " + ThreadId
							+ "): " + e.getCause());
			}
		}
	}

	/*
	 * Method will get the Number of Active Transactions for the application
	 * 
	 * @return the numbers of Active Transactions at time that method is called
	 */
	public int getActiveTransCount()
	{
		int numOfActiveTrans = 0;
		if ((SMConnector.activeTransMap != null)
				&& !SMConnector.activeTransMap.isEmpty()
				&& SMConnector.activeTransMap.containsKey(m_strAppName))
		{
			numOfActiveTrans = SMConnector.activeTransMap.get(m_strAppName)
					.intValue();
		}

		return numOfActiveTrans;
	}

	/*
	 * Method is used to increment/decrement number of active transactions. If
	 * the argument is true, then number of active transactions will be
	 * incremented by one, else it will be decremented by one
	 * 
	 * @param operation, boolean value denoting if active transaction should be
	 * increased or decreased
	 * 
	 * @return updated number of active transactions
	 */
	public int activeTransCount(boolean operation)
	{
		long ThreadId = Thread.currentThread().getId();
		int numOfActiveTrans = 0;
		// The map is shared by every connection, so its count is read and
		// written back under its lock
		synchronized (SMConnector.activeTransMap)
		{
			if ((SMConnector.activeTransMap != null)
					&& !SMConnector.activeTransMap.isEmpty()
					&& SMConnector.activeTransMap.containsKey(m_strAppName))
			{
				numOfActiveTrans = SMConnector.activeTransMap.get(m_strAppName)
						.intValue();
			}

			if (increment == operation)
				SMConnector.activeTransMap.put(m_strAppName, ++numOfActiveTrans);

			else
				SMConnector.activeTransMap.put(m_strAppName, --numOfActiveTrans);

			// Setting number of transaction to zero again in case it is less than
			// 0.(negative)
			if (numOfActiveTrans < 0)
			{
				log.info("ThreadId: "
						+ ThreadId
						+ " Setting number of transaction count to zero.");

				numOfActiveTrans = 0;
				SMConnector.activeTransMap.put(m_strAppName, numOfActiveTrans);
			}
		}
		return numOfActiveTrans;
	}

	/**
	 * Returns host name
	 * 
	 * @return HostName of CGS
	 */
	public String GetHostName()
	{
		return m_strHost;
	}

	/**
	 * Returns Encryption Type to be used by connector
	 * 
	 * @return Encryption type
	 */
	public String GetEncryptionType()
	{
		if (Util.isNullOrEmpty(m_strEncrypt))
			m_strEncrypt = "-";
		return m_strEncrypt;
	}

	/**
	 * Returns DesKeyFileName to be used
	 * 
	 * @return desKeyFileName
	 */
	public String GetDesKeyFileName()
	{
		return m_strDesKeyFile;
	}

	/**
	 * Returns Socket timeout passed for connector's read call
	 * 
	 * @return Socket timeout for read call in milliseconds
	 */
	long getSMTimeOut()
	{
		return sm_timeout;
	}

	/**
	 * Returns the MSCS name where the connector is hosted
	 * 
	 * @return MSCS name
	 */
	public String GetMSCSName()
	{
		return m_strMSCSName;
	}

	/**
	 * Returns the MSCS type of mainframe in CGS
	 * 
	 * @return MSCS type
	 */
	public String GetMSCSType()
	{
		return m_strMSCSType;
	}

	/**
	 * Returns the MSCS Admin
	 * 
	 * @return The MSCSAdmin passed by connector at the time of initialization
	 */
	public String GetMSCSAdmin()
	{
		return m_strMSCSAdmin;
	}

	/**
	 * Returns the port number on which connection is to be made by connector
	 * 
	 * @return The PortNumber to be used by connector
	 */
	public int GetSMPort()
	{
		return m_nPort;
	}

	/**
	 * The encrypt method used to encrypt the message passed the key is retrieved
	 * using the passed deskeyfilename and SIID. This key is then used to encrypt
	 * the passed string
	 * 
	 * 
	 * @param deskeyFileName
	 *            Path of desKey file
	 * @param SIID
	 *            The SIID to be used for retrieving specific key from key file
	 * @param dataToEncrypt
	 *            The string to encrypt
	 * @param encType
	 *            Encryption algorithmn to be used for encryption
	 * @param isLastMessage
	 *            flag whether this is the last message
	 * @param encoding
	 *            character set to use for encryption
	 * @return Return the encrypted string
	 * 
	 */
	public byte[] Encrypt(String deskeyFileName, String SIID,
			byte[] dataToEncrypt, int encType, boolean isLastMessage,
			String encoding) throws FileNotFoundException
	{
		SMEncrypt encObj = null;
		ENC_KEYS_rec_typ keyList = null;
		byte[] encryptedData = null;
		long ThreadId = Thread.currentThread().getId();
		encObj = new SMEncrypt(deskeyFileName);
		keyList = encObj.getDesKeyListFromMap(deskeyFileName);
		if (keyList != null)
		{
			ENC_SYNC_DTLS_rec_typ key = null;
			key = encObj.getKeyFromMap(SIID, keyList, encoding);

			if (key != null)
			{
				if (log.isTraceEnabled())
				{
					log.trace("ThreadId: " + ThreadId
							+ " SIID used in Encryption is " + SIID);
					log.trace("ThreadId: " + ThreadId
							+ " Key used in Encryption is " + key);
				}

				encryptedData = encObj
						.EncryptString(
								dataToEncrypt,
								key,
								EncConstants.ENC_ENCR_ALGRTM
										.encTypeFromInt(encType));
				if (encryptedData == null)
				{
					if (log.isErrorEnabled())
						log.error("ThreadId: " + ThreadId
								+ " Encryption failed:- Encryption method returned null."
								+ "Key used " + key);
				}
			}
			else
			{
				if (log.isErrorEnabled())
				{
					log.error("ThreadId: " + ThreadId
							+ " Encryption failed :- Did not get valid key for SIID "
							+ SIID);
				}

			}
		}
		else
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " Unable to encrypt :- Error while retrieving "
						+ "desKeyList.Key file name is " + deskeyFileName);
			}
		}
		return encryptedData;
	}

	/**
	 * The Decrypt method is used to decrypt the message. The key used for
	 * decrypting is retrieved from deskeyfile. The File containing list of
	 * various keys is passed in desKeyFileName. The key to be retrieved is
	 * identified by SIID. Once key is retrieved encrypted string is then
	 * decrypted using that key The Encryption algorithmn used is passed by
	 * encType
	 * 
	 * 
	 * @param desKeyFileName
	 *            The file that has the keys
	 * @param SIID
	 *            is used for locating a specific key from a list of desKeys
	 * @param dataToDecrypt
	 *            String to be decrypted
	 * @param encType
	 *            algorithmn to be used for decrypting
	 * @param encoding
	 *            character set to be used
	 * @return decrypted string
	 * 
	 */
	public byte[] Decrypt(String desKeyFileName, String SIID,
			byte[] dataToDecrypt, int encType, String encoding)
			throws FileNotFoundException, SMException
	{
		long ThreadId = Thread.currentThread().getId();
		SMEncrypt encObj = new SMEncrypt(desKeyFileName);
		ENC_KEYS_rec_typ keyList = null; // List of desKeys
		byte[] decryptedData = null;

		keyList = encObj.getDesKeyListFromMap(desKeyFileName);
		if (keyList != null)
		{
			ENC_SYNC_DTLS_rec_typ key = null;
			key = encObj.getKeyFromMap(SIID, keyList, encoding); // The actual
																	// key to
																	// be used
																	// for
																	// decrypting
			if (key != null)
			{

				if (dataToDecrypt.length >= 1)
				{
					decryptedData = encObj
							.DecryptString(
									dataToDecrypt,
									key,
									EncConstants.ENC_ENCR_ALGRTM
											.encTypeFromInt(encType));
					if (decryptedData == null)
					{
						if (log.isErrorEnabled())
							log.error("ThreadId: "
									+ ThreadId
									+ " Decryption failed:- Native method returned null."
									+ "Key used " + key);
					}
					else if (decryptedData.length == 0)
					{
						if (log.isErrorEnabled())
							log.error("ThreadId: "
									+ ThreadId
									+ " Decryption failed:- Could not decrypt data. \n"

									+ "Could be that data is corrupted or invalid key was used.Key used "
									+ key);
					}
				}
				else
				{
					decryptedData = new byte[1];
					decryptedData[0] = '\0';
				}

			}
			else
			{
				if (log.isErrorEnabled())
					log.error("ThreadId: "
							+ ThreadId
							+ " Decryption failed: Did not get valid key for SIID "
							+ SIID);
			}
		}
		else
		{
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId
						+ " Unable to decrypt: Error while retrieving "
						+ "desKeyList.Key file name is " + desKeyFileName);
		}

		return decryptedData;
	}

	/*
	 * This function will be called to convert the message from asci to ebcdic
	 */
	private byte[] ASCIIToEBCDIC(String strMsg)
			throws UnsupportedEncodingException
	{
		try
		{
			// The 10 byte header is kept in the default encoding, the rest
			// of the message is encoded with the configured character set.
			byte[] bEncoded = strMsg.getBytes(m_ebcdicCharset);
			for (int i = 0; i < 10; i++)
				bEncoded[i] = strMsg.getBytes()[i];
			return bEncoded;
		}
		catch (UnsupportedEncodingException e)
		{
			log.warn(e.getMessage(), e);
			throw e;
		}
	}

	/*
	 * This function will be called to convert the message from ebcdic to asci
	 */
	private String EBCDICToASCII(String strBuffer)
			throws UnsupportedEncodingException
	{
		/* A message starting with a plain header is returned unchanged */
		long ThreadId = Thread.currentThread().getId();

		if ((strBuffer.length() > 5) && (strBuffer.charAt(0) == 'a')
				&& (strBuffer.charAt(1) == ' ') && (strBuffer.charAt(2) == '0')
				&& (strBuffer.charAt(3) == '0') && (strBuffer.charAt(4) == '0'))
		{
			return strBuffer;
		}

		String strOut = "";
		try
		{
			strOut = new String(strBuffer.getBytes(m_ebcdicCharset),
					m_ebcdicCharset);
		}
		catch (UnsupportedEncodingException e)
		{
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId + " " + e.getMessage(),
						e);

			throw e;
		}
		strOut = strOut.replace((char) 26, 'a');
		return strOut;
	}

	/**
	 * The send method sends the passed string to CGS If encryption option is ON,
	 * "Encrypt" method is called to encrypt the string.
	 * 
	 * 
	 * @param strMsg
	 *            The string to be sent to CGS
	 * @throws IOException
	 *             if the message could not be sent
	 * 
	 */
	public void Send(String strMsg) throws IOException
	{
		try
		{
			String SIID = strMsg.substring(11, 20);
			String MsgType = strMsg.substring(41, 43);
			String encAlg = strMsg.substring(40, 41); // get the encyption
			long ThreadId = Thread.currentThread().getId();

			if (log.isDebugEnabled())
			{
				printLog(strMsg, true, ThreadId, null);
			}
			byte[] msgInBytes = null;
			if (MsgType.equals("CG"))
			{
				msgInBytes = strMsg.getBytes("ISO-8859-1");
			}
			else
			{
				msgInBytes = ASCIIToEBCDIC(strMsg);
			}

			if (log.isTraceEnabled())
			{
				log.trace("ThreadId: "
						+ ThreadId
						+ " Sending request for [ "
						+ SIID
						+ " ]from "
						+ (SSLEnabled ? m_sslReadWriteSock.getLocalPort()
								: m_ReadWriteSock.getLocalPort())
						+ " to "
						+ (SSLEnabled ? m_sslReadWriteSock.getPort()
								: m_ReadWriteSock.getPort()));

				log.trace("ThreadId: "
						+ ThreadId
						+ " Expecting response for [ "
						+ SIID
						+ " ] at "
						+ (SSLEnabled ? m_sslReadWriteSock.getLocalPort()
								: m_ReadWriteSock.getLocalPort())
						+ " on socket address "
						+ (SSLEnabled ? m_sslReadWriteSock
								.getLocalSocketAddress() : m_ReadWriteSock
								.getLocalSocketAddress()));
			}

			int encType = -1;
			if (!encAlg.equals("-")) // If encryption is ON
			{
				if (encAlg.equals("T"))
					encType = 2;
				else if (encAlg.equals("E"))
					encType = 0;
				else
				{
					encType = -1;

					if (log.isErrorEnabled())
					{
						log.error("ThreadId: "
								+ ThreadId
								+ " Unable to send request: Unsupported encryption algorithm ( Encryption algorithm "
								+ "passed is " + encType + ")");
					}

					throw new IOException(
							"Unable to send request: Unsupported encryption algorithm "
									+ encAlg);
				}

				int lenToEncrypt = msgInBytes.length - 43;
				byte[] toEncrypt = new byte[lenToEncrypt];
				System.arraycopy(msgInBytes, 43, toEncrypt, 0, lenToEncrypt);
				int len = toEncrypt.length;

				if (log.isTraceEnabled())
				{
					log.trace("ThreadId: " + ThreadId
							+ " Length of message to encrypt is " + len);
				}

				byte[] encMsgInBytes = null;
				if (len >= 1)
				{
					String desKeyFileName = GetDesKeyFileName();

					encMsgInBytes = Encrypt(desKeyFileName, SIID, toEncrypt,
							encType, true, m_ebcdicCharset);

					if ((encMsgInBytes == null) || (encMsgInBytes.length == 0))
					{
						if (log.isErrorEnabled())

						{
							StringBuilder sb = new StringBuilder(
									"Unable to send request: Error while encrypting data ");

							sb.append("(Key file = " + desKeyFileName);
							sb.append(",key = " + desKeyFileName);
							sb.append(",SIID passed = " + SIID);
							sb.append(",lenght of data to encrypt = "
									+ lenToEncrypt + ")");

							log.error("ThreadId: " + ThreadId + " "
									+ sb.toString());
						}
						throw new IOException(
								"Unable to send request: Error while encrypting data (Key file = "
										+ desKeyFileName + ", SIID passed = " + SIID + ")");
					}

				}
				else
				{
					if (MsgType.equalsIgnoreCase("FF"))
					{
						if (log.isTraceEnabled())
						{
							log.trace("ThreadId: " + ThreadId
									+ " Releasing key for SIID " + SIID);
						}
						SMEncrypt encObj = new SMEncrypt(); // Dummy object
						if (!encObj.removeKeyFromMap(SIID))
						{
							if (log.isErrorEnabled())
								log.error("ThreadId: " + ThreadId
										+ " Failed to release key for SIID "
										+ SIID);
						}
					}
				}

				int encMsgLen = 0;
				if (encMsgInBytes != null)
				{
					encMsgLen = encMsgInBytes.length;
				}

				byte[] finalEncMsg = new byte[43 + encMsgLen];
				finalEncMsg[0] = 97;
				finalEncMsg[1] = 32;
				byte[] totalMsgLength = SMConstants.ConvertToHexString(
						33 + encMsgLen, 8).getBytes();

				System.arraycopy(totalMsgLength, 0, finalEncMsg, 2,
						totalMsgLength.length);
				System.arraycopy(msgInBytes, 10, finalEncMsg, 10, 33);

				if (encMsgInBytes != null)
				{
					System.arraycopy(encMsgInBytes, 0, finalEncMsg, 43,
							encMsgLen);
				}

				if (SSLEnabled ? m_sslReadWriteSock.isClosed()
						: m_ReadWriteSock.isClosed())
				{
					try
					{
						Init(); // reinitialize the socket if closed
					}
					catch (GeneralException e)
					{
						if (log.isErrorEnabled())
							log.error("ThreadId: "
									+ ThreadId
									+ " Exception in init before send: "
									+ e.getMessage(), e);
						throw new IOException(e.getMessage());
					}
				}

				m_WriteStream.write(finalEncMsg, 0, finalEncMsg.length);
			}
			else
			// encryption is not ON
			{
				if (SSLEnabled ? m_sslReadWriteSock.isClosed()
						: m_ReadWriteSock.isClosed())
				{
					try
					{
						Init(); // reinitialize the socket if closed
					}
					catch (GeneralException e)
					{
						if (log.isErrorEnabled())
							log.error("ThreadId: "
									+ ThreadId
									+ " Exception in init before send: "
									+ e.getMessage(), e);
						throw new IOException(e.getMessage());
					}
				}
				try
				{
					m_WriteStream.write(msgInBytes, 0, msgInBytes.length);

				}
				catch (IOException e)
				{
					Message msg = new Message(Message.Type.Error,
							"pe2_err_connection_broken");
					throw new IOException(msg.getMessage());
				}

			}
		}
		catch (IOException ex)
		{
			if (log.isErrorEnabled())
			{
				long ThreadId = Thread.currentThread().getId();
				log.error("ThreadId: " + ThreadId
						+ " IOException in Send: " + ex.getMessage(), ex);
			}
			throw ex;
		}
	}

	private String CheckIfError(String strMSG)
	{
		String error = "";
		long ThreadId = 0;
		if (log.isDebugEnabled())
		{
			ThreadId = Thread.currentThread().getId();
		}

		if (log.isTraceEnabled())
		{
			log.trace("ThreadId: " + ThreadId + " Header received: "
					+ strMSG.substring(0, 33));
		}

		if (strMSG.substring(31, 32).equalsIgnoreCase("E"))
		{
			if (strMSG.substring(31, 33).equalsIgnoreCase("EE"))
			{
				StringBuffer errorMSG = new StringBuffer(strMSG);
				errorMSG.delete(0, 69);
				error = new String(errorMSG);
				if (log.isErrorEnabled())
					log.error("ThreadId: " + ThreadId + " error: " + error);
			}
			else
			{
				StringBuffer errorMSG = new StringBuffer(strMSG);
				errorMSG.delete(0, 45);
				error = new String(errorMSG);
				if (log.isErrorEnabled())
					log.error("ThreadId: " + ThreadId + " error: " + error);
			}
		}
		return error;
	}

	/**
	 * Receives the next response message from CGS. Keep alive messages are
	 * skipped. <br>
	 * When CGS detects a failure condition in processing the request it sends
	 * back the error message, which is thrown as an exception. <br>
	 * 
	 * @return The Response Message from CGS
	 * @throws Exception
	 *             if reading fails, times out or CGS returns an error
	 * 
	 * 
	 */
	public String Receive() throws Exception
	{
		String strMessage = "";
		String strMSG = "";
		long timeout = sm_timeout;
		long startTimeinMillis = System.currentTimeMillis();
		long ThreadId = Thread.currentThread().getId();

		try
		{
			boolean isMsgKeepAlive = false;
			do
			{
				String strHeader = GetPartialMSG(10, true, timeout);

				String strTempHeader = null;

				strTempHeader = EBCDICToASCII(strHeader);

				if (log.isTraceEnabled())
				{
					log.trace("ThreadId: " + ThreadId + "Header read - "
							+ strHeader);
				}

				StringBuffer strTempHeaderBuffer = new StringBuffer(
						strTempHeader);
				strTempHeaderBuffer.delete(0, 2);
				String strMsgLen = strTempHeaderBuffer.substring(0, 8)
						.toString();
				int nMsgDataLen = Integer.valueOf(strMsgLen, 16);
				strMessage = GetPartialMSG(nMsgDataLen, false, timeout);

				if (strMessage.length() > 33
						&& strMessage.substring(31, 33).equals("CG"))
				{
					strMSG = strMessage;
				}
				else
				{
					strMSG = EBCDICToASCII(strMessage);
				}

				if (log.isDebugEnabled())
					printLog(strMSG, false, ThreadId, strTempHeader);

				// Determine whether this is a Keep alive message from the PE2
				// agent
				isMsgKeepAlive = false;
				if (strMSG.contains("KEEPALIVE_MESSAGE"))
				{
					isMsgKeepAlive = true;
				}
				else if (strTempHeader.startsWith("a 0000002C"))
				{
					/*
					 * Checking the length of LR and fields in the KeepAlive
					 * message,(E.g. *a 0000002C*0000000000 1.3.672 LR- 40101
					 * <PE2EX:4>PE2I<PE2ME:69>KeepAlive agent message)
					 */
					if ((strMSG.charAt(29) == 'L') && (strMSG.charAt(31) == 'R'))
						isMsgKeepAlive = true;
				}

				if (isMsgKeepAlive)
				{
					log.debug("Ignoring Keep Alive message.");
					// Set timeout value before continuing with getting message.
					// Keep Alive message should not be making program to wait
					// for timeout and wait*number of keep alive messages for
					// actual response
					if (limitNoOftrans)
					{
						long diff = System.currentTimeMillis()
								- startTimeinMillis;
						timeout -= diff;
						if (timeout < 0)
						{
							timeout = 0;
						}
						startTimeinMillis = System.currentTimeMillis();
					}
				}
			}
			while (isMsgKeepAlive);

			if (CheckIfError(strMSG) != "")
			{
				if (strMSG.charAt(29) == 'L')
				{					
					throw new SMException(strMSG);
				}
				throw new Exception(CheckIfError(strMSG));
			}
			return strMSG;
		}
		catch (java.lang.NumberFormatException e)
		{
			SMExceptionHandler.checkException(e);
			throw e;
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				if (e.getCause() != null)
					log.error("ThreadId: " + ThreadId + " Cause of error : "
							+ e.getCause());

				log.error("ThreadId: " + ThreadId + " Exception in receive: "
						+ e.getMessage(), e);
			}
			throw e;
		}
	}

	public static String byteArrayToHexString(byte[] b)
	{
		if (b == null)
			return "";

		StringBuffer sb = new StringBuffer(b.length * 2);
		for (int i = 0; i < b.length; i++)
		{
			int v = (b[i]) & 0xff;
			if (v < 16)
			{
				sb.append('0');
			}
			sb.append(Integer.toHexString(v));
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * This function will decrypt the receieved message if encryption option is "ON".
	 * 
	 * @param msgInBytes
	 *            ,byte array containg complete message from PE2
	 * @return String, decrypted message
	 */
	private String GetDecryptedMsg(byte[] msgInBytes)
			throws FileNotFoundException, SMException
	{
		String strEncType = null;
		String SIID = null;

		int encType;
		long ThreadId = Thread.currentThread().getId();

		try
		{
			strEncType = EBCDICToASCII(new String(msgInBytes, 30, 1,
					m_ebcdicCharset));
			SIID = EBCDICToASCII(new String(msgInBytes, 1, 9, m_ebcdicCharset));

		}
		catch (UnsupportedEncodingException e)
		{
			log.warn("ThreadId: " + ThreadId + " " + e.getMessage(), e);
		}

		if (strEncType.equalsIgnoreCase("T"))
			encType = 2;
		else if (strEncType.equalsIgnoreCase("E"))
			encType = 0;
		else
			encType = -1;

		if (encType != -1)
		{
			if (msgInBytes.length < 34)
			{
				try
				{
					return new String(msgInBytes, m_ebcdicCharset);
				}
				catch (UnsupportedEncodingException e)
				{
					return new String(msgInBytes);
				}
			}

			byte[] toDecrypt = new byte[msgInBytes.length - 33];

			System.arraycopy(msgInBytes, 33, toDecrypt, 0,
					msgInBytes.length - 33);

			StringBuffer decMsg = null;

			try
			{
				decMsg = new StringBuffer(new String(msgInBytes, 0, 33,
						m_ebcdicCharset));
			}
			catch (Exception e)
			{
				log.warn(e.getMessage(), e);
				return "";
			}

			String desKeyFileName = GetDesKeyFileName();

			byte[] decryptedData = Decrypt(desKeyFileName, SIID, toDecrypt,
					encType, m_ebcdicCharset);
			if ((decryptedData != null) && (decryptedData.length != 0))
			{
				try
				{
					decMsg.append(new String(decryptedData, m_ebcdicCharset));
				}
				catch (UnsupportedEncodingException e)
				{
					if (log.isErrorEnabled())
						log.error("ThreadId: " + ThreadId + " "
								+ e.getMessage(), e);
					decMsg.append(new String(decryptedData));
				}
				return decMsg.toString();
			}
			else
			{
				if (log.isErrorEnabled())
				{
					log.error("ThreadId: " + ThreadId
							+ " Error occured while decrypting the message."
							+ "Unable to proceed");
				}
				return decMsg.toString();
			}
		}
		else
		{
			if (log.isErrorEnabled())
				log.error("ThreadId: " + ThreadId
						+ " Unsupported encryption algorithm");

			if (log.isTraceEnabled())
				log.trace("ThreadId: " + ThreadId + " Encryption Type is "
						+ encType);
		}

		return "";
	}

	/**
	 * This function will read complete message from PE2 inlcuding header.It will
	 * decrypt the message if encryption option is "ON".
	 * 
	 * @param Len
	 *            , length of message
	 * @param initialPacket
	 *            , indicates the header message
	 * @param timeout
	 *            ,message reading timeout in millis, after which reading will be
	 *            interrupted
	 * @return String , the complete message from PE2
	 */
	private String GetPartialMSG(int Len, boolean initialPacket, long timeout)
			throws IOException, TimeoutException, ExecutionException,
			InterruptedException, SMException
	{
		String strReturnMSG = "";
		int bytesRead = 0;
		long ThreadId = Thread.currentThread().getId();

		// use a functional wrapper to invoke classic input stream read
		// invoked read wrapper in such a way that can set a timeout for the
		// call

		ReadSocket(Len, bytesRead, timeout);

		if (nBytesRead != -1)
		{
			bytesRead += nBytesRead;
		}
		else
		{
			Message msg = new Message(Message.Type.Error,
					"pe2_err_connection_broken");
			log.error("ThreadId: " + ThreadId + " Error message: "
					+ msg.getMessage());
			throw new IOException(msg.getMessage());

		}
		while (bytesRead != Len)
		{
			ReadSocket(Len, bytesRead, timeout);

			if (nBytesRead != -1)
			{
				bytesRead += nBytesRead;
			}
			else
			{
				// the peer closed the connection before the whole message came
				Message msg = new Message(Message.Type.Error,
						"pe2_err_connection_broken");
				log.error("ThreadId: " + ThreadId + " Error message: "
						+ msg.getMessage());
				throw new IOException(msg.getMessage());
			}

		}

		if (initialPacket) // if it is initial packet with header 10 bytes
		{
			strReturnMSG = new String(bBuffer);
		}
		else
		// if it is a message packet, message Length comes from header
		{
			if (bBuffer.length < 30)
			{
				strReturnMSG = new String(bBuffer);
			}
			else
			{
				String strEncType = null;
				// a CG reply comes in ISO-8859-1, as its request went out
				String charset = m_ebcdicCharset;
				strReturnMSG = new String(bBuffer);
				if (strReturnMSG.length() > 33
						&& strReturnMSG.substring(31, 33).equals("CG"))
				{
					strEncType = new String(bBuffer, 30, 1);
					charset = "ISO-8859-1";
				}
				else
				{
					try
					{
						strEncType = EBCDICToASCII(new String(bBuffer, 30, 1,
								m_ebcdicCharset));
					}
					catch (UnsupportedEncodingException e)
					{
						if (log.isErrorEnabled())
							if (e.getCause() != null)
								log.error("ThreadId: " + ThreadId
										+ e.getCause());
						log.warn(e.getMessage(), e);
					}

				}
				if (log.isTraceEnabled())
					log.trace("ThreadId: " + ThreadId + " EncType " + strEncType);

				if (strEncType.equalsIgnoreCase("-") || strEncType.equalsIgnoreCase(" ")) // -:
					// No
					// Encryption
					strReturnMSG = new String(bBuffer, charset);
				else
					strReturnMSG = GetDecryptedMsg(bBuffer);
			}
		}
		return strReturnMSG;
	}

	// byte buffer to save data read from the socket input stream
	int nBytesRead = 0;
	int nBytesAlreadyUsed = 0;
	byte[] bBuffer = null;

	// initial capacity of the read buffer, it grows as data arrives
	private static final int READ_BUFFER_SIZE = 8192;

	/**
	 * Read the data from the input stream with timeout
	 * @param Len total length of the data to read
	 * @param bytesRead number of bytes already read into the buffer
	 * @param timeout read timeout in milliseconds
	 * @return the buffer holding the data read so far
	 * @throws IOException
	 * @throws TimeoutException
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	byte[] ReadSocket(final int Len, final int bytesRead, long timeout)
			throws IOException, TimeoutException, ExecutionException,
			InterruptedException
	{
		if (Len < 0)
			throw new IOException("Invalid message length: " + Len);

		// create a buffer for socket read if this is the first read, and
		// grow it when it is full and more data is expected
		if (bytesRead == 0)
			bBuffer = new byte[Math.min(Len, READ_BUFFER_SIZE)];
		else if ((bBuffer.length == bytesRead) && (bytesRead < Len))
			bBuffer = Arrays.copyOf(bBuffer,
					(int) Math.min((long) Len, 2L * bBuffer.length));

		ExecutorService executor = Executors.newCachedThreadPool();

		// define an task based on the callable interface for the socket read
		Callable<Object> task = new Callable<Object>()
		{
			@Override
			public Object call() throws IOException
			{
				try
				{
					
					if (SSLEnabled ? m_sslReadWriteSock.isClosed()
							: m_ReadWriteSock.isClosed())
					{
						try
						{
							Init(); // reinitialize the socket if closed
						}
						catch (GeneralException e)
						{
							if (log.isErrorEnabled())
								log.error("Exception in init before receive: "
								+ e.getMessage(), e);
							throw new IOException(e.getMessage());
						}
					}

					
					
					// call the socket stream, bytes read will be saved in the passed
					// in buffer starting from location "bytesRead"
					nBytesRead = m_ReadStream.read(bBuffer, bytesRead,
							bBuffer.length - bytesRead);
					
				}
				catch (IOException e)
				// socket connection exception
				{
					throw e;
				}
				return new Integer(nBytesRead);
			}
		};

		// submit the task to start execution
		Future<Object> future = executor.submit(task);

		try
		{
			// wait until timeout
			future.get(timeout, TimeUnit.MILLISECONDS);

		}
		catch (TimeoutException e)
		{
			log.warn(e.getMessage(), e);
			throw e;
		}
		catch (InterruptedException e)
		{
			log.warn(e.getMessage(), e);
			throw e;
		}
		catch (ExecutionException e)
		{
			log.warn(e.getMessage(), e);
			// if e is caused by an IO Exception in the read call,
			// rethrow that IOException instead of the ExecutionException
			if (e.getCause() != null)
			{
				throw (IOException) e.getCause();
			}
			throw e;
		}
		finally
		{
			future.cancel(true); // interrupt the read task if still running

		}

		executor.shutdown();
		return bBuffer;
	}

	/**
	 *  Certificate subject validation
	 * @param serverName host name
	 * @return true if a certificate in the chain has the expected subject
	 * @throws SSLPeerUnverifiedException
	 * @throws IOException
	 */
	private boolean validateSubject(String serverName)
			throws SSLPeerUnverifiedException, IOException
	{
		boolean isReadWriteSocketSubjectValidated = false;
		StringBuilder subjectList = new StringBuilder();
		String subjectToValidate = cgCertSubject;
		boolean isFirstValue = true;

		if (Util.isNullOrEmpty(cgCertSubject))
			subjectToValidate = serverName;

		X509Certificate[] peerChain = (X509Certificate[]) m_sslReadWriteSock
				.getSession().getPeerCertificates();

		for (X509Certificate cert : peerChain)
		{
			String cgSubject = getCNFromDN(cert.getSubjectDN().getName());

			if (Util.isNotNullOrEmpty(cgSubject))
			{
				if (isFirstValue)
				{
					subjectList.append(cgSubject);
					isFirstValue = false;
				}
				else
					subjectList.append(", " + cgSubject);
			}

			if (subjectToValidate.equals(cgSubject))
			{
				isReadWriteSocketSubjectValidated = true;
				break;
			}
		}

		if (!isReadWriteSocketSubjectValidated)
		{
			setCertValidationLog("disableHostnameVerification : "
					+ disableHostnameVerification + ". CGCertSubject : "
					+ cgCertSubject + ". Validating against Host : "
					+ subjectToValidate
					+ ". Cert Subject is invalid. List of Subjects : "
					+ subjectList);

			log.debug("disableHostnameVerification : "
					+ disableHostnameVerification + ". CGCertSubject : "
					+ cgCertSubject + ". Validating against Host : "
					+ subjectToValidate
					+ ". Cert Subject is invalid. List of Subjects : "
					+ subjectList);

			return false;
		}

		setCertValidationLog("disableHostnameVerification : "
				+ disableHostnameVerification + ". CGCertSubject : "
				+ cgCertSubject + ". Validating against Host : "
				+ subjectToValidate + ". Cert Subject is valid.");

		log.debug("disableHostnameVerification : "
				+ disableHostnameVerification + ". CGCertSubject : "
				+ cgCertSubject + ". Validating against Host : "
				+ subjectToValidate + ". Cert Subject is valid.");

		return true;
	}

	/**
	 * @param dn Get CN of certiticate from SMS server
	 * @return the CN, or an empty string if none is found
	 */
	private String getCNFromDN(String dn)
	{
		if (Util.isNotNullOrEmpty(dn))
		{
			try
			{
				LdapName ldapName = new LdapName(dn);

				for (Rdn rdn : ldapName.getRdns())
				{
					if (rdn.getType().equalsIgnoreCase("CN"))
					{
						return rdn.getValue().toString();
					}
				}
			}
			catch (IndexOutOfBoundsException ex)
			{
				log.error("Error while getting CN of certificate : "
						+ ex.toString());
			}
			catch (InvalidNameException e)
			{
				log.error("Invalid DN" + e.toString());
			}
		}
		return "";
	}

	public void printLog(String msg, boolean isSend, long ThreadId,
			String strHeader)
	{
		int currIndex = 0;
		String msgType = null;
		String sentRecMsg;
		String logMsg = null;

		try
		{
			if (isSend)
			{
				msgType = msg.substring(41, 43);
				sentRecMsg = "Sent";
			}
			else
			{
				msgType = msg.substring(31, 33);
				sentRecMsg = "Received";
			}

			if (!isSend)
			{
				if (msg.substring(0, 1).equals("U") && msgType.equals("PA"))
				{
					currIndex += Integer.valueOf(msg.substring(52, 55), 16)
							+ 51;

					int count = 0;
					while (++count <= 3)
					{
						currIndex += Integer.valueOf(msg.substring(currIndex,
								currIndex + 3), 16) + 3;
					}
					currIndex++;
					count = 0;
					while (++count <= 3)
					{
						currIndex += Integer.valueOf(msg.substring(currIndex,
								currIndex + 3), 16) + 3;
					}

					logMsg = msg.substring(0, currIndex + 3)
							+ "*****"
							+ msg.substring(currIndex
									+ Integer.valueOf(msg.substring(
											currIndex, currIndex + 3), 16) + 3);
				}
				else
					logMsg = msg;

				if (Util.isNotNullOrEmpty(strHeader))
				{
					logMsg = strHeader.concat(logMsg);
				}

			}
			else
			{
				if (msgType.equals("AA") || msgType.equals("PA")
						|| msgType.equals("UT") || msgType.equals("UA")
						|| msgType.equals("RS"))
				{
					currIndex = Integer.valueOf(msg.substring(58, 61), 16)
							+ 61;

					if (!msgType.equals("UT"))
					{
						currIndex += Integer.valueOf(msg.substring(currIndex,
								currIndex + 3), 16) + 3;

						currIndex += Integer.valueOf(msg.substring(currIndex,
								currIndex + 3), 16) + 3;

						if (msgType.equals("RS")) // RS - can have callback
													// password
						{
							currIndex = msg.indexOf("PE2EX:", currIndex);
							currIndex += 7;
							currIndex += Integer.valueOf(msg.substring(
									currIndex, currIndex + 3), 16) + 3;
						}
					}

					int passwordLength = Integer.valueOf(
							msg.substring(currIndex, currIndex + 3), 16);

					if (passwordLength < 1
							|| (msgType.equals("UA") && msg
									.charAt(currIndex + 3) == '\\'))
						logMsg = msg;
					else
						logMsg = msg.substring(0, currIndex + 3)
								+ "*****"
								+ msg.substring(currIndex + passwordLength + 3);
				}
				else
					logMsg = msg;

			}

			log.debug("ThreadId: " + ThreadId + ": " + sentRecMsg + " ("
					+ logMsg.substring(11, 20) + "): " + logMsg);
		}
		catch (Exception e)
		{
			if (log.isErrorEnabled())
			{
				log.error("ThreadId: " + ThreadId
						+ " Error while logging msg of type: " + msgType);
				if (e.getMessage() != null)
				{
					log.error("ThreadId: " + ThreadId
							+ " Exception in printLog: " + e.getMessage());
				}
			}
		}
	}
}
