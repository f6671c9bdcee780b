package stubs;

import java.nio.file.Paths;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.config.keys.AuthorizedKeysAuthenticator;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * The SFTP gateway stand-in: Apache MINA SSHD on 127.0.0.1 with SFTP rooted at a folder.
 * Arguments: port folder hostKeyFile authorizedKeysFile. The host key file is made on the first
 * start and kept; the login keys are the public keys listed in authorizedKeysFile.
 */
public class SftpHost
{
	public static SshServer start(int port, String folder, String hostKeyFile, String authorizedKeysFile) throws Exception
	{
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		sshd.setPort(port);
		sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get(hostKeyFile)));
		sshd.setPublickeyAuthenticator(new AuthorizedKeysAuthenticator(Paths.get(authorizedKeysFile)));
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(Paths.get(folder).toAbsolutePath()));
		sshd.start();
		return sshd;
	}

	/** The host key's MD5 fingerprint as the SDK's configuration holds it: xx:xx:...:xx. */
	public static String fingerprint(SshServer sshd) throws Exception
	{
		KeyPair key = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
		return KeyUtils.getFingerPrint(BuiltinDigests.md5, key.getPublic()).substring("MD5:".length());
	}

	public static void main(String[] args) throws Exception
	{
		SshServer sshd = start(Integer.parseInt(args[0]), args[1], args[2], args[3]);
		System.out.println("SFTP host on 127.0.0.1:" + args[0] + ", folder " + args[1] + ", host key MD5 fingerprint " + fingerprint(sshd));
		Thread.currentThread().join();
	}
}
