/*
 * Generates the TLS keys once per class with the JDK's keytool and points the JVM trust store at
 * them. Each test then starts an agent on a free port, with the shared key file or a TLS key
 * store, and runs SMConnector's testConfiguration and account aggregation against it. The key
 * store paths and the trust store system properties are static and shared by all tests, set in
 * @BeforeAll and cleared in @AfterAll. Every test must assign agent, because @AfterEach stops it.
 */
package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import branobex.connector.ConnectorException;
import branobex.object.ResourceObject;
import standin.agent.AgentServer;

/**
 * Test connection and account aggregation with Encryption E (DES) and T (TDES) and over TLS (one- and
 * two-way) against the stand-in agent; a wrong key file and a wrong certificate subject are refused.
 */
class SMConnectorSecureTest {

    /**
     * Relative to the working directory; the agent and the connector are both given this file, so
     * both sides hold the same keys.
     */
    private static final String KEYS = "example/keys.txt";
    private static final String PW = "changeit";

    @TempDir
    static Path dir;
    /** One self-signed key pair (CN=standin-agent): agent key, connector client key and connector trust store. */
    private static Path keystore;
    /** An agent key issued to the name this machine's address resolves to, trusted through keystore. */
    private static Path hostKeystore;

    private AgentServer agent;

    /**
     * Runs keytool from the running JDK's java.home rather than from PATH, with all its output
     * written to keytool.log, and fails the setup on any non-zero exit code.
     */
    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(dir.resolve("keytool.log").toFile()).start();
        assertEquals(0, p.waitFor(), () -> "keytool failed");
    }

    @BeforeAll
    static void makeKeystore() throws Exception {
        keystore = dir.resolve("agent.p12");
        // The CN matches the CGCertSubject used by the TLS tests; the certificate is valid for two
        // days, enough for one run.
        keytool("-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=standin-agent", "-validity", "2",
                "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PW);
        hostKeystore = dir.resolve("host.p12");
        // The CN is the canonical name of the local host, which is what the name check in the last
        // test compares against.
        keytool("-genkeypair", "-alias", "host", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=" + InetAddress.getLocalHost().getCanonicalHostName(),
                "-keystore", hostKeystore.toString(), "-storetype", "PKCS12", "-storepass", PW);
        // Exporting the host certificate and importing it into keystore makes keystore, used as
        // the trust store, trust both the agent certificate and the host certificate.
        keytool("-exportcert", "-alias", "host", "-keystore", hostKeystore.toString(), "-storepass", PW,
                "-file", dir.resolve("host.cer").toString());
        keytool("-importcert", "-noprompt", "-alias", "host", "-file", dir.resolve("host.cer").toString(),
                "-keystore", keystore.toString(), "-storepass", PW);
        // as the example's -Djavax.net.ssl.trustStore: SSLSocketFactory.getDefault() reads them once per JVM
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PW);
    }

    @AfterAll
    static void dropTrustStore() {
        // Clearing these keeps later test classes from inheriting the path; per the note above, a
        // default factory that has already been built keeps the values it read.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    private static AgentServer start(boolean keyFile, boolean tls, boolean clientAuth) throws Exception {
        // Passing null means the agent runs without TLS.
        return start(keyFile, tls ? keystore : null, clientAuth);
    }

    private static AgentServer start(boolean keyFile, Path tlsKeystore, boolean clientAuth) throws Exception {
        AgentServer.Options o = new AgentServer.Options();
        o.keyFile = keyFile ? Paths.get(KEYS) : null;
        o.keyStore = tlsKeystore;
        o.storePass = PW;
        o.clientAuth = clientAuth;
        // Port 0 lets the system pick a free port; SMTestSupport copies agent.getPort() into the
        // application's "port" attribute.
        return AgentServer.start(0, SMTestSupport.SEED, o);
    }

    private void testAndAggregate(Map<String, Object> overrides) throws Exception {
        // The connection test and the aggregation use two separately built connectors with the
        // same overrides, so aggregation does not rely on a session left open by the test.
        SMTestSupport.connector(agent, overrides).testConfiguration();
        List<String> ids = new ArrayList<>();
        for (ResourceObject o : SMTestSupport.drain(SMTestSupport.connector(agent, overrides)
                .iterateObjects("account", null, new HashMap<>()))) {
            ids.add(o.getIdentity());
        }
        // List equality, so the seed accounts must also arrive in this order.
        assertEquals(List.of("ALICE", "BOB", "CAROL", "DAVE"), ids);
    }

    @ParameterizedTest
    @ValueSource(strings = { "E", "T" })
    void encryptedTestConnectionAndAggregation(String encryption) throws Exception {
        // The agent decrypts with the same key file; TLS stays off, so only Encryption E or T
        // protects the traffic.
        agent = start(true, false, false);
        testAndAggregate(Map.of("Encryption", encryption, "EncryptionKeyFileName", KEYS));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void tlsTestConnectionAndAggregation(boolean twoWay) throws Exception {
        agent = start(false, true, twoWay);
        // One-way TLS: the agent presents the CN=standin-agent certificate, and CGCertSubject
        // names that CN.
        Map<String, Object> o = new HashMap<>(Map.of("TLSEnabled", "true", "CGCertSubject", "standin-agent"));
        if (twoWay) {
            // Two-way TLS: the connector presents the same self-signed key pair as its client key,
            // which the agent, requiring client authentication, accepts because both sides use one
            // store.
            o.putAll(Map.of("enablePE2TLSAuth", "true", "keystorePath", keystore.toString(),
                    "keystorePassword", PW, "keyPassword", PW));
        }
        testAndAggregate(o);
    }

    @Test
    void wrongOrMissingKeyFileIsRefused() throws Exception {
        agent = start(true, false, false);
        // The agent still holds KEYS, so a request encrypted with these different keys fails on
        // its side with CTS1201E.
        Path wrong = Files.writeString(dir.resolve("wrong-keys.txt"), "0002\n0123456789ABCDEF\nFEDCBA9876543210\n");
        ConnectorException e = assertThrowsExactly(ConnectorException.class, () -> SMTestSupport.connector(agent,
                Map.of("Encryption", "T", "EncryptionKeyFileName", wrong.toString())).testConfiguration());
        assertTrue(e.getMessage().contains("CTS1201E Decryption failed"), e.getMessage());

        e = assertThrowsExactly(ConnectorException.class, () -> SMTestSupport.connector(agent,
                Map.of("Encryption", "E", "EncryptionKeyFileName", dir.resolve("none.txt").toString()))
                .testConfiguration());
        // A missing key file surfaces as the cause of the ConnectorException rather than as its
        // own exception type.
        assertInstanceOf(FileNotFoundException.class, e.getCause());

        // a key file without keys: the request cannot be encrypted, and nothing waits for a reply to it
        Path noKeys = Files.writeString(dir.resolve("no-keys.txt"), "0000\n");
        e = assertThrowsExactly(ConnectorException.class, () -> SMTestSupport.connector(agent,
                Map.of("Encryption", "E", "EncryptionKeyFileName", noKeys.toString())).testConfiguration());
        assertTrue(e.getMessage().contains("Error while encrypting data"), e.getMessage());
    }

    @Test
    void wrongCertificateSubjectIsRefusedUnlessHostnameVerificationIsDisabled() throws Exception {
        agent = start(false, true, false);
        // The certificate is trusted but its CN is standin-agent, so the subject check fails; the
        // map is mutable so the same overrides can be reused with one flag added.
        Map<String, Object> o = new HashMap<>(Map.of("TLSEnabled", "true", "CGCertSubject", "other-agent"));
        ConnectorException e = assertThrowsExactly(ConnectorException.class,
                () -> SMTestSupport.connector(agent, o).testConfiguration());
        assertTrue(e.getMessage().contains("Could not find valid certificate in certificate chain"), e.getMessage());

        o.put("disableHostnameVerification", "true");
        // With the subject check switched off, the same trusted certificate is accepted.
        SMTestSupport.connector(agent, o).testConfiguration();
    }

    @Test
    void withoutCertSubjectTheCertificateMustNameTheConfiguredHost() throws Exception {
        // the configured host is 127.0.0.1; the certificate names what that address resolves to
        agent = start(false, hostKeystore, false);
        // The host certificate is trusted through keystore, so this refusal comes from the name
        // comparison and not from trust.
        assertThrowsExactly(ConnectorException.class,
                () -> SMTestSupport.connector(agent, Map.of("TLSEnabled", "true")).testConfiguration());
    }
}
