package branobex.connector.sm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrowsExactly;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileNotFoundException;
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

    private static final String KEYS = "example/keys.txt";
    private static final String PW = "changeit";

    @TempDir
    static Path dir;
    /** One self-signed key pair (CN=standin-agent): agent key, connector client key and connector trust store. */
    private static Path keystore;

    private AgentServer agent;

    @BeforeAll
    static void makeKeystore() throws Exception {
        keystore = dir.resolve("agent.p12");
        Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "agent", "-keyalg", "RSA", "-dname", "CN=standin-agent", "-validity", "2",
                "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PW)
                .redirectErrorStream(true).redirectOutput(dir.resolve("keytool.log").toFile()).start();
        assertEquals(0, p.waitFor(), () -> "keytool failed");
        // as the example's -Djavax.net.ssl.trustStore: SSLSocketFactory.getDefault() reads them once per JVM
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PW);
    }

    @AfterAll
    static void dropTrustStore() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @AfterEach
    void stop() {
        agent.stop();
    }

    private static AgentServer start(boolean keyFile, boolean tls, boolean clientAuth) throws Exception {
        AgentServer.Options o = new AgentServer.Options();
        o.keyFile = keyFile ? Paths.get(KEYS) : null;
        o.keyStore = tls ? keystore : null;
        o.storePass = PW;
        o.clientAuth = clientAuth;
        return AgentServer.start(0, SMTestSupport.SEED, o);
    }

    private void testAndAggregate(Map<String, Object> overrides) throws Exception {
        SMTestSupport.connector(agent, overrides).testConfiguration();
        List<String> ids = new ArrayList<>();
        for (ResourceObject o : SMTestSupport.drain(SMTestSupport.connector(agent, overrides)
                .iterateObjects("account", null, new HashMap<>()))) {
            ids.add(o.getIdentity());
        }
        assertEquals(List.of("ALICE", "BOB", "CAROL", "DAVE"), ids);
    }

    @ParameterizedTest
    @ValueSource(strings = { "E", "T" })
    void encryptedTestConnectionAndAggregation(String encryption) throws Exception {
        agent = start(true, false, false);
        testAndAggregate(Map.of("Encryption", encryption, "EncryptionKeyFileName", KEYS));
    }

    @ParameterizedTest
    @ValueSource(booleans = { false, true })
    void tlsTestConnectionAndAggregation(boolean twoWay) throws Exception {
        agent = start(false, true, twoWay);
        Map<String, Object> o = new HashMap<>(Map.of("TLSEnabled", "true", "CGCertSubject", "standin-agent"));
        if (twoWay) {
            o.putAll(Map.of("enablePE2TLSAuth", "true", "keystorePath", keystore.toString(),
                    "keystorePassword", PW, "keyPassword", PW));
        }
        testAndAggregate(o);
    }

    @Test
    void wrongOrMissingKeyFileIsRefused() throws Exception {
        agent = start(true, false, false);
        Path wrong = Files.writeString(dir.resolve("wrong-keys.txt"), "0002\n0123456789ABCDEF\nFEDCBA9876543210\n");
        ConnectorException e = assertThrowsExactly(ConnectorException.class, () -> SMTestSupport.connector(agent,
                Map.of("Encryption", "T", "EncryptionKeyFileName", wrong.toString())).testConfiguration());
        assertTrue(e.getMessage().contains("CTS1201E Decryption failed"), e.getMessage());

        e = assertThrowsExactly(ConnectorException.class, () -> SMTestSupport.connector(agent,
                Map.of("Encryption", "E", "EncryptionKeyFileName", dir.resolve("none.txt").toString()))
                .testConfiguration());
        assertInstanceOf(FileNotFoundException.class, e.getCause());
    }

    @Test
    void wrongCertificateSubjectIsRefusedUnlessHostnameVerificationIsDisabled() throws Exception {
        agent = start(false, true, false);
        Map<String, Object> o = new HashMap<>(Map.of("TLSEnabled", "true", "CGCertSubject", "other-agent"));
        ConnectorException e = assertThrowsExactly(ConnectorException.class,
                () -> SMTestSupport.connector(agent, o).testConfiguration());
        assertTrue(e.getMessage().contains("Could not find valid certificate in certificate chain"), e.getMessage());

        o.put("disableHostnameVerification", "true");
        SMTestSupport.connector(agent, o).testConfiguration();
    }
}
