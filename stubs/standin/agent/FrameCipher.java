/*
 * Stand-in for the mainframe security agent (the server the SM connector talks to): the hook through which the
 * agent decrypts and encrypts frames sent with Encryption T (TDES) or E (DES), keyed by SIID from the same key
 * file the connector uses (the project's SMEncrypt does the real work; see AgentServer.setCipherFactory).
 */
package standin.agent;

/** Decrypts / encrypts the part of a frame after b[33] (the first 33 body bytes stay clear). */
public interface FrameCipher {

    /** alg: 'T' (TDES) or 'E' (DES); siid: b[1..9] of the frame; data: the encrypted bytes after b[33]. */
    byte[] decrypt(char alg, String siid, byte[] data) throws Exception;

    /** The reverse of decrypt, for replies. */
    byte[] encrypt(char alg, String siid, byte[] data) throws Exception;
}
